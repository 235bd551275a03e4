package y.layout.labeling;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.AffineLine;
import y.geom.IntersectionAlgorithm;
import y.geom.LineSegment;
import y.geom.PlaneObject;
import y.geom.YLineSegmentCursor;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.geom.YVector;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.FreeEdgeLabelModel;
import y.layout.FreeNodeLabelModel;
import y.layout.LabelLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.NodeLayout;
import y.util.Timer;

/**
 * Provides a greedy algorithm for label placement.
 * For each label we construct an appropriate search space -
 * a region near the node or edge, where we are allowed to move the label. 
 * During the search we try to place the label as close as possible 
 * to its anchor - node center or nearest edge point.
 */
class LabelPlacer {
    // the graph whose labels are to be placed
  private LayoutGraph graph;
    // list of all items added to the placer: nodes, node labels, edges and edge labels
  private YList items;
  
    // we calculate the possible placements on a discrete grid
  private double gridSize = 15;
  // we search in a region within this distance around the anchor
  private double maxDistance = 4*gridSize;
  // distance by which the search radius grows in each step
  private double margin = 5;
  
  // whether the position with the least overlap is taken when no free position is found
  private boolean commitPlacement = true;
  // whether to reposition only labels which are part of an overlapping construction
  private boolean overlapOnly = true;
  // whether center placed edge labels are skipped and the search region of side placed ones is restricted
  private boolean skipFreeLabels = true;

  public boolean isSkipFreeLabels(){ return this.skipFreeLabels; }
  public void setSkipFreeLabels(boolean skipFreeLabels){ this.skipFreeLabels = skipFreeLabels; }

  public double getMargin(){ return margin; }
  public void setMargin(double newMargin){margin = newMargin;}

  public boolean isOverlapOnly(){return overlapOnly;}
  public void setOverlapOnly(boolean isOverlapOnly) { overlapOnly = isOverlapOnly; }

  public boolean isCommitPlacement(){return commitPlacement;}
  public void setCommitPlacement(boolean isCommitPlacement){commitPlacement = isCommitPlacement;}

  public double getMaxDistance(){return maxDistance;}
  public void setMaxDistance(double newMaxDistance){maxDistance = newMaxDistance;}

  public double getGridSize(){return gridSize;}    
  public void setGridSize(double newGridSize){gridSize = newGridSize;}    

  
  public void placeLabels(LayoutGraph g, YList oList) {

    graph = g;

    collectItems(oList);
    YCursor itemsToProcess = items.cursor();
    while (itemsToProcess.ok()) {
        PlacementItem placeItem = (PlacementItem)itemsToProcess.current();
        if (placeItem.isLabel() && placeItem.movable) tryPlace(placeItem);
        itemsToProcess.next();
    }

  }

   public void placeLabels(LayoutGraph g) {

    new Timer().reset();

    graph = g;

    collectItems(null);

    // retrieve labels that have overlaps
    YList itemsToProcess = collectOverlapItems(overlapOnly);
    // sort the labels by descending overlap count
    itemsToProcess.sort(new Comparator() { 
                public int compare(Object o1, Object o2) {
                  PlacementItem pi1 = (PlacementItem) o1;
                  PlacementItem pi2 = (PlacementItem) o2;
                  if (pi1.overlapCount > pi2.overlapCount) return -1;
                  else if (pi1.overlapCount < pi2.overlapCount)
                    return 1;
                  else
                    return 0;
        }
           }); 
    // try to place these labels
    YCursor itemsToPlace = itemsToProcess.cursor();
    while (itemsToPlace.ok()) {
      PlacementItem placeItem = (PlacementItem) itemsToPlace.current();
      tryPlace(placeItem);
      itemsToPlace.next();
    }

  }

  private boolean isClearOfNode(NodeLabelLayout ll)
  {
    Node node = (Node) graph.getFeature(ll);
    YRectangle nr = graph.getRectangle(node);
    return !YRectangle.intersects(nr, ll.getBox());
  }

  private boolean isFreeNodeLabel(NodeLabelLayout ll)
  {
    return (ll.getLabelModel() instanceof FreeNodeLabelModel);
  }
  private boolean isFreeEdgeLabel(EdgeLabelLayout ll)
  {
    return (ll.getLabelModel() instanceof FreeEdgeLabelModel);
  }

  private void collectItems(YList list) {
    Map addToMap = null;
    if (list != null) {
      addToMap = new HashMap(list.size());
      YCursor cursor = list.cursor();
      while (cursor.ok()) {
        addToMap.put(cursor.current(), cursor.current());
        cursor.next();
      }
    }
    items = new YList();

    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node n = nc.node();
      items.add(new PlacementItem(n, n, PlacementItem.NODE, false));

      // figure out which labels are movable
      NodeLabelLayout[] nLayouts = graph.getNodeLabelLayout(n);
      for (int i = 0; i < nLayouts.length; ++i) {
        NodeLabelLayout ll = nLayouts[i];
        boolean movable = (((list == null)||(addToMap.containsKey(ll))) && isFreeNodeLabel(ll) && isClearOfNode(ll));
        items.add(new PlacementItem(ll, n, PlacementItem.NODE_LABEL, movable));
      }
      nc.next();
    }

    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      Edge e = ec.edge();
      // add all segments of the edge path
      YPointCursor ppc = graph.getPath(e).points();
      YPoint p1 = ppc.point();
      ppc.next();
      while (ppc.ok()) {
        YPoint p2 = ppc.point();
        LineSegment seg = new LineSegment(p1, p2);
        items.add(new PlacementItem(seg, e,
                PlacementItem.SEGMENT, false));
        p1 = p2;
        ppc.next();
      }
      // add edge label
      EdgeLabelLayout[] eLayouts = graph.getEdgeLabelLayout(e);
      for (int i = 0; i < eLayouts.length; ++i) {
        EdgeLabelLayout ll = eLayouts[i];
        boolean movable = (((list == null)||(addToMap.containsKey(ll))) && isFreeEdgeLabel(ll));
        items.add(new PlacementItem(ll, e,
                PlacementItem.EDGE_LABEL, movable));
      }
      ec.next();
    }
  }

  // We characterize this labeling item by a circle around its bounding rectangle center.
  // We return the radius of that circle.
  private double getLabelRadius(LabelLayout ll) {
    YRectangle rect = ll.getBox();
    double labelDiagLen = Math.sqrt(rect.getWidth()*rect.getWidth() + rect.getHeight()*rect.getHeight());
    double labelRadius = gridSize + labelDiagLen * .5;
    return labelRadius;
  }

  // for each movable label, this finds objects that it might overlap
  private YList findObstacles(LabelRegion placementRegion, PlacementItem movableItem) {
    YList result = new YList();
    double labelRadius = getLabelRadius((LabelLayout) movableItem.object);
    YCursor it = items.cursor();
    while (it.ok()) {
      PlacementItem pItem = (PlacementItem) it.current();
      if (pItem != movableItem) { // be strict!
        if (pItem.type == PlacementItem.SEGMENT) { // segment
          LineSegment seg = (LineSegment) pItem.object;
            if (placementRegion.intersectsSegment(seg, labelRadius))
              result.add(pItem);

        } else { // planeobject
          YRectangle rect = pItem.getBoundingBox();
            if (placementRegion.intersectsRectangle(rect, labelRadius))
              result.add(pItem);
        }

      }
      it.next();
    }
    return result;
  }

  // returns all movable labels; if overlapOnly is set, only those that
  // collide with another item
  private YList collectOverlapItems(boolean overlapOnly) {
    IntersectionAlgorithm.intersect(items, new IntersectionCollector());
    YList result = new YList();
    YCursor it = items.cursor();
    while (it.ok()) {
      PlacementItem item = (PlacementItem) it.current();
      if (item.isLabel() && item.movable && (!overlapOnly || (item.overlapCount > 0))) {
        result.add(item);
      }
      it.next();
    }
    return result;
  }

  private YPoint getItemCenter(PlacementItem placementItem) {
     YRectangle rect = placementItem.getBoundingBox();
     YPoint anchor = new YPoint(rect.getX() + rect.getWidth()*.5,rect.getY()+rect.getHeight()*.5);
    // special cases for edge labels on bent edges and diagonal segments
    if (placementItem.type == PlacementItem.EDGE_LABEL) {
        Edge edge = (Edge) placementItem.owner;
        double[] result = PathProjector.nearestPointOnPath(
                graph.getPath(edge), anchor);
        return new YPoint(result[0], result[1]);
      } // if we start on a node label, we need the node's center
      else if (placementItem.type == PlacementItem.NODE_LABEL) {
        Node n = (Node) placementItem.owner;
        return graph.getCenter(n);
      } else { // all other items are anchored at their bounding box center
        return anchor;
      }
  }


  private LabelRegion createRegion(YPoint anchor, YPoint placementAnchor, LabelLayout movableItem) {

    LabelRegion placementRegion = null;

    if (skipFreeLabels && isCenterPlacement(movableItem)) return null; // only do default placement for this one

    // Create the placement region.
    // If the anchor point equals the placement anchor we have no direction for the fat line, so we simply create
    // a rectangle region in diagonal direction.
    if (anchor.equals(placementAnchor)) {
      anchor = new YPoint(anchor.getX() - maxDistance, anchor.getY() + maxDistance);
      placementRegion = new LabelRegion(anchor,
          maxDistance * 2, maxDistance * 2, new YVector(0,-1));
      // now the placement region is a rectangle (fat line with zero length)
    } else {
      // We have a direction for the phantomanchor -> placement anchor, so create a fat line that incorporates all movement possibilities for the label anchor.

      // part of that fat line is the free space between the two anchors (which might be negative)
      YVector phantomManchorToPlacementAnchor = new YVector(placementAnchor, anchor);
      double rubberBandLength = phantomManchorToPlacementAnchor.length();
      double deltaPathLen = Math.max(maxDistance - rubberBandLength, 0);
      phantomManchorToPlacementAnchor.norm();
      YVector normal = YVector.orthoNormal(phantomManchorToPlacementAnchor);
      anchor = YVector.add(anchor, new YVector(-normal.getX()*maxDistance, -normal.getY()*maxDistance));
      if (deltaPathLen > 0) anchor = YVector.add(anchor, new YVector(-phantomManchorToPlacementAnchor.getX()*deltaPathLen,-phantomManchorToPlacementAnchor.getY()*deltaPathLen));

      placementRegion = new LabelRegion(anchor,
          maxDistance + deltaPathLen, 2*maxDistance, phantomManchorToPlacementAnchor);
      // when we are allowed to skip free edge labels -> restrict search region along edges to actual edge/plus visibility length
      if (skipFreeLabels && maxDistance > rubberBandLength && isSidePlacement(movableItem)) {
        placementRegion = new LabelRegion(anchor,
          rubberBandLength + deltaPathLen, 2*maxDistance, phantomManchorToPlacementAnchor);
      }
    }
    return placementRegion;
  }

  private boolean isSidePlacement(LabelLayout movableItem) {
    if (movableItem instanceof EdgeLabelLayout) {
      int pp = ((EdgeLabelLayout)movableItem).getPreferredPlacement();
      return ((pp&0x38)==16)||((pp&0x38)==32);
    }
    return false;
  }
  private boolean isCenterPlacement(LabelLayout movableItem) {
    if (movableItem instanceof EdgeLabelLayout) {
      int pp = ((EdgeLabelLayout)movableItem).getPreferredPlacement();
      return ((pp&0x38)==8);
    }
    return false;
  }

  private boolean tryPlace(PlacementItem placeItem) {

    LabelLayout movableItem = (LabelLayout) placeItem.object;

    YRectangle labelRect = movableItem.getBox();
    YPoint rects2 = new YPoint(labelRect.getX() + labelRect.getWidth()*.5,labelRect.getY() + labelRect.getHeight() * .5);
    // as the anchor we take the label's phantom center
    YPoint anchor = rects2;
    YPoint placementAnchor = getItemCenter(placeItem);

    // For node and edge labels we need to reduce the anchor, since we track the label only by its center.
    // Also edge labels are not placed along a straight line so we need to project onto the edge path and use
    // a corresponding point as sole anchor.

    LabelRegion placementRegion = createRegion(anchor, placementAnchor, movableItem);

    if (placementRegion == null) return false;

    YList obstacles = findObstacles(placementRegion, placeItem);
    OccupancyGrid occupancy = buildGrid(obstacles);

    OccupancyGrid movableItemGrid = createOccupancy(movableItem, rects2);


    placementRegion.scale(gridSize);
    YPoint searchCenter = anchor;
    boolean actuallyPlaced = movableItemGrid.placeWithin(occupancy,(int) Math.floor(searchCenter.x / gridSize),(int) Math.floor(searchCenter.y / gridSize), (int) Math.max(1,Math.ceil(margin / gridSize)), (int) Math.floor(maxDistance / gridSize),placementRegion, commitPlacement);

    // move movable item to its new position
    if (actuallyPlaced) applyPosition(movableItem,
            rects2.getX() - .5 * movableItem.getBox().getWidth() + movableItemGrid.getShiftX() * gridSize,
            rects2.getY() - .5 * movableItem.getBox().getHeight() + movableItemGrid.getShiftY() * gridSize, placeItem.owner);

    return actuallyPlaced;
  }


  private void applyPosition(LabelLayout movableItem, double newX, double newY, Object owner) {
    if (movableItem instanceof EdgeLabelLayout) {
      EdgeLabelLayout eLabel = (EdgeLabelLayout) movableItem;
      YRectangle box = eLabel.getBox();
      YRectangle newBox = new YRectangle(newX, newY, box.getWidth(),
              box.getHeight());
      EdgeLabelModel elModel = eLabel.getLabelModel();
      Edge e = (Edge) owner;
            eLabel.setModelParameter(elModel.createModelParameter(newBox, graph.getEdgeLayout(e),
                            graph.getNodeLayout(e.source()), graph.getNodeLayout(e.target())));
    } else if (movableItem instanceof NodeLabelLayout) {
      NodeLabelLayout nLabel = (NodeLabelLayout) movableItem;
      YRectangle box = nLabel.getBox();
      YRectangle newBox = new YRectangle(newX, newY, box.getWidth(),
              box.getHeight());
      nLabel.setModelParameter(nLabel.getLabelModel().createModelParameter(
              newBox, graph.getNodeLayout(owner)));
    }
  }

  private OccupancyGrid createOccupancy(LabelLayout movableItem, YPoint labelPivot) {
      int minX = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int minY = Integer.MAX_VALUE;
      int maxY = Integer.MIN_VALUE;

      YRectangle movableItemBox = movableItem.getBox();
      double boxWidth = movableItemBox.getWidth();
      double boxHeight = movableItemBox.getHeight();
      double boxX = labelPivot.getX()- .5* boxWidth;
      double boxY = labelPivot.getY()- .5* boxHeight;

      // find the grid cells covered by the label box
        minX = Math.min((int) Math.floor(boxX / gridSize), minX);
        minY = Math.min((int) Math.floor(boxY / gridSize), minY);
        maxX = Math.max((int) Math.floor((boxX + boxWidth) / gridSize), maxX);
        maxY = Math.max((int) Math.floor((boxY + boxHeight) / gridSize), maxY);

      // assure a margin of at least two cells
      minX -= 2;
      minY -= 2;
      maxX += 2;
      maxY += 2;

      OccupancyGrid result = new OccupancyGrid(minX, minY, maxX - minX, maxY - minY);

    // mark each cell covered by the label box as occupied
      result.markRect((int) Math.floor(boxX / gridSize), (int) Math.floor(boxY / gridSize),
                  1 + (int) Math.floor((boxX + boxWidth) / gridSize), 1 + (int) Math.floor((boxY + boxHeight) / gridSize));
      return result;
  }

  private OccupancyGrid buildGrid(YList obstacles) {
      int minX = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int minY = Integer.MAX_VALUE;
      int maxY = Integer.MIN_VALUE;

      Rectangle2D.Double bounds = new Rectangle2D.Double();

      // Find grid cells for each obstacle
      YCursor obstacleIt = obstacles.cursor();
      while (obstacleIt.ok()) {
        PlacementItem item = (PlacementItem) obstacleIt.current();
        if (item.type == PlacementItem.SEGMENT) { // segment
          LineSegment seg = (LineSegment) item.object;
          minX = Math.min(minX, (int) Math.floor(seg.getFirstEndPoint().x / gridSize));
          maxX = Math.max(maxX, (int) Math.floor(seg.getFirstEndPoint().x / gridSize));
          minY = Math.min(minY, (int) Math.floor(seg.getFirstEndPoint().y / gridSize));
          maxY = Math.max(maxY, (int) Math.floor(seg.getFirstEndPoint().y / gridSize));
          minX = Math.min(minX, (int) Math.floor(seg.getSecondEndPoint().x / gridSize));
          maxX = Math.max(maxX, (int) Math.floor(seg.getSecondEndPoint().x / gridSize));
          minY = Math.min(minY, (int) Math.floor(seg.getSecondEndPoint().y / gridSize));
          maxY = Math.max(maxY, (int) Math.floor(seg.getSecondEndPoint().y / gridSize));
        } else { // planeobject
          YRectangle rect = item.getBoundingBox();
          bounds.setFrame(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
          minX = Math.min((int) Math.floor(bounds.x / gridSize), minX);
          minY = Math.min((int) Math.floor(bounds.y / gridSize), minY);
          maxX = Math.max((int) Math.floor((bounds.x + bounds.width) / gridSize), maxX);
          maxY = Math.max((int) Math.floor((bounds.y + bounds.height) / gridSize), maxY);
        }
        obstacleIt.next();
      }
      // assure a margin of at least two cells
      minX -= 2;
      minY -= 2;
      maxX += 2;
      maxY += 2;

      OccupancyGrid result = new OccupancyGrid(minX, minY, maxX - minX, maxY - minY);

      // Mark each cell representing an obstacle as occupied
      obstacleIt = obstacles.cursor();
      while (obstacleIt.ok()) {
        PlacementItem item = (PlacementItem) obstacleIt.current();
        if (item.type == PlacementItem.SEGMENT) { // segment
          LineSegment seg = (LineSegment) item.object;
          rasterizeSegment(result, seg.getFirstEndPoint().x,seg.getFirstEndPoint().y,seg.getSecondEndPoint().x,seg.getSecondEndPoint().y,gridSize);
        }  else { // planeobject
          YRectangle rect = item.getBoundingBox();
          bounds.setFrame(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
          result.markRect((int) Math.floor(bounds.x / gridSize), (int) Math.floor(bounds.y / gridSize),
                  1 + (int) Math.floor((bounds.x + bounds.width) / gridSize), 1 + (int) Math.floor((bounds.y + bounds.height) / gridSize));
        }
        obstacleIt.next();
      }
      return result;
  }

  static void  rasterizeSegment(OccupancyGrid realGrid, double s1_x, double s1_y, double s2_x, double s2_y, double gridSize) {
    double deltaX = s2_x - s1_x;
    double deltaY = s2_y - s1_y;

    double horizontalThreshold = .1;
    if (gridSize > 1) {
      int dec = (int)Math.rint(gridSize)+1;
      while(dec > 0){ horizontalThreshold/=10; dec /= 10; };
    }
    horizontalThreshold = Math.min(horizontalThreshold,1e-5);
    double verticalThreshold = .1;
    if (gridSize > 1) {
      int dec = (int)Math.rint(gridSize)+1;
      while(dec > 0){ verticalThreshold/=10; dec /= 10; };
    }
    verticalThreshold = Math.min(verticalThreshold,1e-5);

    int rgx0 = (int) Math.floor(s1_x / gridSize);
    int rgy0 = (int) Math.floor(s1_y / gridSize);
    int rgx1 = (int) Math.floor(s2_x / gridSize);
    int rgy1 = (int) Math.floor(s2_y / gridSize);

    int rgdx = rgx1 - rgx0;
    int rgdy = rgy1 - rgy0;

    // vertical line
    if ((rgdx == 0)||(Math.abs(deltaX) < horizontalThreshold)) {
       realGrid.markRect(rgx0,Math.min(rgy0, rgy1), rgx0 + 1,Math.max(rgy0, rgy1) + 1);
    } // horizontal line
    else if ((rgdy == 0)||(Math.abs(deltaY) < verticalThreshold)) {
       realGrid.markRect(Math.min(rgx0, rgx1), rgy0,Math.max(rgx0, rgx1) + 1, rgy0 + 1);
    }
      // narrow mostly horizontal line
    else if (Math.abs(rgdx) > Math.abs(rgdy)) { 
      if (rgx0 > rgx1) { // iterate from right to left
        double deltaDir = deltaY/deltaX;
        double currY = s2_y;
        double nextY = s2_y + ((Math.floor(s2_x / gridSize)+1)*gridSize - s2_x)*deltaDir;
        double incrY = (gridSize)*deltaDir;
        for (int x = rgx1; x < rgx0; ++x) {
          int rgcy0 = (int)Math.floor(currY / gridSize);
          int rgcy1 = (int)Math.floor(nextY / gridSize);
          realGrid.setCell(x,rgcy0,true);
          if (rgcy0 != rgcy1) {
             if (x < rgx0) realGrid.setCell(x,rgcy1,true);
          }
          currY = nextY;
          nextY += incrY;
        }
        int rgy0a = (int)Math.floor(currY / gridSize);
        realGrid.setCell(rgx0,rgy0a,true);
        if (rgy0a != rgy0) realGrid.setCell(rgx0,rgy0,true);
        
      } else { // iterate from left to right
        double deltaDir = deltaY/deltaX;
        double currY = s1_y;
        double nextY = s1_y + ((Math.floor(s1_x / gridSize)+1)*gridSize - s1_x)*deltaDir;
        double incrY = (gridSize)*deltaDir;
        for (int x = rgx0; x < rgx1; ++x) {
          int rgcy0 = (int)Math.floor(currY / gridSize);
          int rgcy1 = (int)Math.floor(nextY / gridSize);
          realGrid.setCell(x,rgcy0,true);
          if (rgcy0 != rgcy1) {
             realGrid.setCell(x,rgcy1,true);
          }
          currY = nextY;
          nextY += incrY;
        }
        int rgy1a = (int)Math.floor(currY / gridSize);
        realGrid.setCell(rgx1,rgy1a,true);
        if (rgy1a != rgy1) realGrid.setCell(rgx1,rgy1,true);
      }
    }
    else { // mostly vertical line
      if (rgy0 > rgy1) { // iterate from bottom to top
        double deltaDir = deltaX/deltaY;
        double currX = s2_x;
        double nextX = s2_x + ((Math.floor(s2_y / gridSize)+1)*gridSize - s2_y)*deltaDir;
        double incrX = (gridSize)*deltaDir;
        for (int y = rgy1; y < rgy0; ++y) {
          int rgcx0 = (int)Math.floor(currX / gridSize);
          int rgcx1 = (int)Math.floor(nextX / gridSize);
          realGrid.setCell(rgcx0,y,true);
          if (rgcx0 != rgcx1) {
             realGrid.setCell(rgcx1,y,true);
          }
          currX = nextX;
          nextX += incrX;
        }
        int rgcx0b = (int)Math.floor(currX / gridSize);
        realGrid.setCell(rgcx0b,rgy0,true);
        if (rgcx0b != rgx0) realGrid.setCell(rgx0,rgy0,true);
      } else { // iterate from top to bottom
        double deltaDir = deltaX/deltaY;
        double currX = s1_x;
        double nextX = s1_x + ((Math.floor(s1_y / gridSize)+1)*gridSize - s1_y)*deltaDir;
        double incrX = (gridSize)*deltaDir;
        for (int y = rgy0; y < rgy1; ++y) {
          int rgcx0 = (int)Math.floor(currX / gridSize);
          int rgcx1 = (int)Math.floor(nextX / gridSize);
          realGrid.setCell(rgcx0,y,true);
          if (rgcx0 != rgcx1) {
             realGrid.setCell(rgcx1,y,true);
          }
          currX = nextX;
          nextX += incrX;
        }
        int rgcx1a = (int)Math.floor(currX / gridSize);
        realGrid.setCell(rgcx1a,rgy1,true);
        if (rgcx1a != rgx1) realGrid.setCell(rgx1,rgy1,true);
      }
    }

  }

  final static class OccupancyGrid {
    int width, height, originX, originY; // occupancyRegion coordinates
    int shiftX,shiftY;
    private CellBitSet cells;

    /**
     * Creates an empty occupancyRegion grid.
     */
    OccupancyGrid(int originX, int originY, int width, int height) {
      this.width = width;
      this.height = height;
      this.originX = originX;
      this.shiftX = 0;
      this.originY = originY;
      this.shiftY = 0;
      this.cells = new CellBitSet(width * height);
    }

    /**
     * Method returns shiftX.
     *
     * @return int
     */
    int getShiftX()
    {
      return shiftX;
    }

    /**
     * Method returns shiftY.
     *
     * @return int
     */
    int getShiftY()
    {
      return shiftY;
    }

    void markRect(int x1, int y1, int x2, int y2) {
      for (int y = y1; y < y2; ++y) {
        setCellRange(x1,x2,y,true);
      }
    }


    private int bestCost;
    private int bestDX;
    private int bestDY;


    void spreadFrom(OccupancyGrid occupancy, int startX, int startY,
            double spreadRatio, boolean useDistanceTransform) {
      // find space for this grid by searching the
      // neighborhood of its start position in 'occupancy'

      // first we have to move this grid to its preferred start position
      shiftBy(startX - (originX + width / 2), startY - (originY + height / 2));
      if (useDistanceTransform) {
        for (int radius = 0;!placeWithin(occupancy, 0, 0, radius);radius++);
        occupancy.absorb(this);
        return;
      } else {
        // counts the steps into each direction
        int xSteps = 0;
          int ySteps = 0;
        if (placeAt(occupancy, 0, 0)) {
          occupancy.absorb(this);
          return;
        }
          double xDensity,yDensity,xQuot,yQuot;
        search:
        while (true) {
          xDensity = (double) (xSteps + 1) / ySteps;
          yDensity = (double) xSteps / (ySteps + 1);

          // resize to achieve desired differential spreading
          xDensity /= spreadRatio;
          yDensity /= spreadRatio;

          // get the quotients again
          xQuot = (xDensity < 1) ? 1 / xDensity : xDensity;
          yQuot = (yDensity < 1) ? 1 / yDensity : yDensity;

          if (xQuot < yQuot) { // widen the search horizontally
            ++xSteps;
            if (placeAt(occupancy, -xSteps, 0)
                    || placeAt(occupancy, xSteps, 0))
              break;
            int ytest = 1;
            while (ytest <= ySteps) {
              if (placeAt(occupancy, -xSteps, -ytest)
                      || placeAt(occupancy, -xSteps, ytest)
                      || placeAt(occupancy, xSteps, -ytest)
                      || placeAt(occupancy, xSteps, ytest))
                break search;
              ++ytest;
            }
          } else { // widen the search vertically
            ++ySteps;
            if (placeAt(occupancy, 0, -ySteps)
                    || placeAt(occupancy, 0, ySteps))
              break;
            for (int xtest = 1; xtest <= xSteps; ++xtest) {
              if (placeAt(occupancy, xtest, -ySteps)
                      || placeAt(occupancy, xtest, ySteps)
                      || placeAt(occupancy, -xtest, -ySteps)
                      || placeAt(occupancy, -xtest, ySteps))
                break search;
            }
          }
        }
        occupancy.absorb(this);
      }
    }


    boolean placeWithin(OccupancyGrid occupancy,int startX, int startY, int gridRadius, int maxDist, LabelRegion region, boolean commit) {
      this.bestCost = Integer.MAX_VALUE;
      this.bestDX = 0;
      this.bestDY = 0;
      // first we have to move this grid to its preferred start position
      shiftBy(startX - (originX + width / 2), startY - (originY + height / 2));
      // next we gradually increase the radius around the start position
        for (int radius = 0; radius < maxDist;radius+=gridRadius) {
        boolean mustContinue = placeWithin(occupancy, 0, 0, radius,region, commit);
        if (mustContinue) {
          if (radius != 0) return true; else return false;
        }
      }
      if (commit) {
        if ((bestDX != 0)||(bestDY != 0)) {
          originX+=bestDX;
          originY+=bestDY;
          shiftX += bestDX;
          shiftY += bestDY;
          return true;
        }

      }
      return false;
    }

    // tries to place this grid on the circle of the given radius around the start offset
    boolean placeWithin(OccupancyGrid occupancyRegions, int startX, int startY,
            int maxLevel) {
      return placeWithin(occupancyRegions, startX, startY, maxLevel, false);
    }

    boolean placeWithin(OccupancyGrid occupancyRegions, int startX, int startY,
            int maxLevel, boolean commit) {
      return placeWithin(occupancyRegions, startX, startY, maxLevel, null,
              commit);
    }

    // implements Bresenham's algorithm to efficiently search the edge
    // of a filled circle to layout
    boolean placeWithin(OccupancyGrid occupancyRegions, int startX, int startY,
            int maxLevel, LabelRegion region, boolean commit) {
      if (maxLevel == 0)
        return placeAt(occupancyRegions, startX, startY, region, commit);

      int x, y, xChange, yChange, radiusError;

      y = maxLevel;
      x = 0;
      radiusError = (maxLevel * maxLevel);

      while (y >= x) { // each iteration generates 8-way symmetric discrete
              // 'points'
        if (placeAt(occupancyRegions, startX + y, startY + x, region, commit))
          return true;
        if (placeAt(occupancyRegions, startX + y, startY - x, region, commit))
          return true;
        if (placeAt(occupancyRegions, startX - y, startY + x, region, commit))
          return true;
        if (placeAt(occupancyRegions, startX - y, startY - x, region, commit))
          return true;
        if (placeAt(occupancyRegions, startX + x, startY + y, region, commit))
          return true;
        if (placeAt(occupancyRegions, startX + x, startY - y, region, commit))
          return true;
        if (placeAt(occupancyRegions, startX - x, startY + y, region, commit))
          return true;
        if (placeAt(occupancyRegions, startX - x, startY - y, region, commit))
          return true;

        if (radiusError < maxLevel * maxLevel) {
            radiusError += 1 + 2 * (x++);
          } else {
            radiusError += 2 + 2 * (x++) - 2 * (y--);
        }
      }
      return false;
    }

    /**
     * Tries to move this grid by the given offset.
     */
        private boolean placeAt(OccupancyGrid occupancyRegions, int dx, int dy,
            boolean commit) {
      return placeAt(occupancyRegions, dx, dy, null, commit);
    }

      private boolean placeAt(OccupancyGrid occupancyRegions, int dx, int dy,
                              LabelRegion region, boolean commit) {
      if (region != null) {
        YPoint offs = new YPoint(dx+originX+width*.5,dy+originY+height*.5);
          if (!region.containsPoint(offs,1.)) return false;
          
      }
      if (!commit) return placeAt(occupancyRegions, dx, dy);

      originX+=dx;
      originY+=dy;
      int curCost = countOverlap(occupancyRegions);
      if (curCost < bestCost) { //remember as best
        bestCost = curCost;
        bestDX = dx;
        bestDY = dy;
      }
      if (curCost == 0) {
        shiftX+=dx;
        shiftY+=dy;
        return true;
      }
      else {
        originX-=dx;
        originY-=dy;
        return false;
      }
    }

    private final boolean placeAt(OccupancyGrid occupancyRegions, int dx, int dy) {
      originX+=dx;
      originY+=dy;
      if (!intersects2(occupancyRegions)) {  //abort when a hint of a collision is found
        shiftX+=dx;
        shiftY+=dy;
        return true;
      }
      else {
        originX-=dx;
        originY-=dy;
        return false;
      }
    }


    private int countOverlap(OccupancyGrid occupancyRegions) {
      int overlap = 0;
      for (int y = originY; y < originY + height; ++y) {
        for (int x = originX; x < originX + width; ++x) {
          try {
            if (isSet(x,y) && occupancyRegions.isSet(x,y))
              overlap++;
          } catch (IndexOutOfBoundsException ex) {
          }
        }
      }
      return overlap;
    }


    /**
     * Method returns true if the cell with coordinates ( <b>x,y</b>) is
     * occupied. Otherwise it returns false.
     * 
     * @param x
     *                X-coordinate of the cell to look up. Valid values range
     *                from originX to originX+width-1.
     * @param y
     *                Y-coordinate of the cell to look up. Valid values range
     *                from originY to originY+height-1.
     */
    public boolean isSet(int x, int y) {
      if ((x >= originX) && (x < originX + width) && (y >= originY)
              && (y < originY + height)) {
        int index = (y-originY) * width + (x - originX);
        return cells.get(index);
      }

        throw new IndexOutOfBoundsException();
    }

    /**
     * Method sets the cell with coordinates ( <b>x,y</b>) to
     * <b>mark </b>.
     * 
     * @param x
     *                X-coordinate of the cell to set. Valid values range from
     *                originX to originX+width-1.
     * @param y
     *                Y-coordinate of the cell to set. Valid values range from
     *                originY to originY+height-1.
     * @param mark
     *                A value of <b>true </b> marks the cell as occupied, a value
     *                of <b>false </b> clears it.
     */
    public void setCell(int x, int y, boolean mark) {
            if ((x >= originX) && (x < originX + width) && (y >= originY)
              && (y < originY + height)) {
        int index = (y - originY) * width + (x - originX);
        if (mark) {
          cells.set(index);
        } else {
          cells.clear(index);
        }
      } else {
          throw new IndexOutOfBoundsException();
      }
    }

    /**
     * Method sets a range in row <b>y </b> from column <b>x0</b> to
     * column <b>x1 </b> (exclusive) to <b>mark </b>.
     * 
     * @param x0
     *                X-coordinate of the first element in the cell range to set.
     * @param x1
     *                X-coordinate of one past the last element in the cell range
     *                to set (exclusive!).
     * @param y
     *                Y-coordinate of the row in which to set the range.
     * @param mark
     *                A value of <b>true </b> marks the cells as occupied, a value
     *                of <b>false </b> clears them.
     */
    public void setCellRange(int x0, int x1, int y, boolean mark) {
            if ((x0 >= originX) && (x1 < (originX + width)) && (y >= originY)
              && (y < originY + height)) {
        int index0 = (y - originY) * width + (x0 - originX);
        int index1 = (y - originY) * width + (x1 - originX);
        if (mark) {
          cells.set(index0,index1);
        } else {
          cells.clear(index0,index1);
        }
      } else {
          throw new IndexOutOfBoundsException();
      }
    }

    public void shiftBy(int dx, int dy) {
      originX += dx;
      originY += dy;
      shiftX += dx;
      shiftY += dy;
    }


    public void absorb(OccupancyGrid other) {
      if (other.originX < originX
        || other.originX >= originX + width
        || other.originY < originY
        || other.originY >= originY + height
        || other.originX + other.width > originX + width
        || other.originY + other.height > originY + height){
            resize(Math.min(other.originX,originX),Math.min(other.originY,originY),
              Math.max(other.originX+other.width,originX+width),Math.max(other.originY+other.height,originY+height));
      }

      int index = other.cells.nextSetBit(0);
      while(index >=0) {
        int otherX = (index % other.width) + other.originX;
        int otherY = (index / other.width) + other.originY;
        int thisIndex = (otherX - originX) + (otherY - originY) * width;
        cells.set(thisIndex);
        index = other.cells.nextSetBit(index + 1);
      }
    }


    void resize(int newOriginX, int newOriginY, int newRight, int newBottom)
    {
      int newWidth = newRight - newOriginX;
      CellBitSet newCells = new CellBitSet(newWidth*(newBottom-newOriginY));

      int index = cells.nextSetBit(0);
      while(index >=0) {
        int x = (index%width) + originX;
        int y = (index/width) + originY;
        int newIndex = (x - newOriginX) + (y - newOriginY)*newWidth;
        newCells.set(newIndex);
        index = cells.nextSetBit(index + 1);
      }
      cells = newCells;

      originX = newOriginX;
      originY = newOriginY;
      width = newWidth;
      height = newBottom - newOriginY;

    }


    public boolean intersects2(OccupancyGrid occupancyRegion) {
      if (occupancyRegion.originX >= originX + width ||
        occupancyRegion.originY >= originY + height ||
        occupancyRegion.originX + occupancyRegion.width <= originX ||
        occupancyRegion.originY + occupancyRegion.height <= originY) return false;
      OccupancyGrid a = this;
      OccupancyGrid b = occupancyRegion;
      // Calc intersection rectangle
      int ax0 = Math.max(a.originX, b.originX);
      int ax1 = Math.min(a.originX + a.width, b.originX + b.width);
      int ay0 = Math.max(a.originY, b.originY);
      int ay1 = Math.max(a.originY + a.height, b.originY + b.height);
      if (ax0 >= ax1 || ay0 >= ay1) return false;
      int ai = a.nextCell(ax0, ay0, ax0, ay0, ax1, ay1);
      int bi = b.nextCell(ax0, ay0, ax0, ay0, ax1, ay1);

      while (ai >= 0 && bi >= 0) {
        int axa = ai%a.width + a.originX;
        int axb = bi%b.width + b.originX;
        int aya = ai/a.width + a.originY;
        int ayb = bi/b.width + b.originY;
        if (aya == ayb) {  // ai and bi are (potentially) in the same row
          if (axa == axb) return true;  // aha, a collision
          else if (axa < axb) ai = a.nextCell(axb, ayb, ax0, ay0, ax1, ay1);
          else bi = b.nextCell(axa, aya, ax0, ay0, ax1, ay1);
        } else if (aya < ayb) { // ai is still above bi, move ai
          ai = a.nextCell(axb, ayb, ax0, ay0, ax1, ay1);
        } else bi = b.nextCell(axa, aya, ax0, ay0, ax1, ay1); // bi is above ai -> move bi
      }
      return false;
    }


      final static int nextCell(OccupancyGrid a, int x, int y, int ax0, int ay0, int ax1, int ay1) {
       int i = (x- a.originX)+(y- a.originY)*a.width;
       ax0 -= a.originX;
       ax1 -= a.originX;
       ay0 -= a.originY;
       ay1 -= a.originY;
       boolean inside = i >= 0 && (i % a.width) >= ax0 && (i % a.width) < ax1 && (i / a.width) >= ay0 && (i / a.width) < ay1;

        do {
          if (!inside) {
            if ((i % a.width) < ax0) {
              i += ax0 - i%a.width;
            } else {
              i += a.width - i%a.width;
            }
            }
          i = a.cells.nextSetBit(i);
          if (i < 0) return -1;
          inside = (i % a.width) >= ax0 && (i % a.width) < ax1 && (i / a.width) >= ay0 && (i / a.width) < ay1;
          } while (!inside);
      return i;
      }

    final int nextCell(int x, int y, int ax0, int ay0, int ax1, int ay1) {
      int i = (x- originX)+(y- originY)*width;
      ax0 -= originX;
      ax1 -= originX;
      ay0 -= originY;
      ay1 -= originY;
      boolean inside = i >= 0 && (i % width) >= ax0 && (i % width) < ax1 && (i / width) >= ay0 && (i / width) < ay1;

      do {
        if (!inside) {
          if ((i % width) < ax0) {
            i += ax0 - i%width;
          } else {
            i += width - i%width;
          }
        }
        i = cells.nextSetBit(i);
        if (i < 0) return -1;
        inside = (i % width) >= ax0 && (i % width) < ax1 && (i / width) >= ay0 && (i / width) < ay1;
      } while (!inside);
      return i;
    }


    

    /**
     * Method returns a string representation of this occupancyRegion. Occupied
     * cells are marked with a '#' character, unoccupied cells with a '.'.
     * 
     * @return String representation of this grid.
     */
    public String toString() {
      StringBuffer sb = new StringBuffer(width * height + height + 1);
      int index = 0;
      for (int y = 0; y < height; ++y) {
        for (int x = 0; x < width; ++x) {
          if (cells.get(index)) {
              sb.append('#');
          }
          else sb.append('.');
          index++;
        }
        sb.append('\n');
      }
        return "x: " + originX + " y: " + originY + "\n" + sb.toString();
    }
  }

  class LabelRegion {

    // the anchor for the placement operation is the anchor of the noderect or otherItem
    // (or the projected point along the edge path)
     private YPoint center;
      private YVector direction;
      private double width, length;

      LabelRegion(YPoint anchor, double searchSpaceLength, double searchSpaceWidth, YVector direction) {
        this.center = anchor;
        this.length = searchSpaceLength;
        this.width = searchSpaceWidth;
        this.direction = direction;
    }

    public void scale(double scaleFactor) {
      this.center = new YPoint(center.x/scaleFactor,center.y/scaleFactor);
      length /= scaleFactor;
      width /= scaleFactor;
    }

    boolean intersectsSegment(LineSegment seg, double delta) {
      if (seg.length() == 0) return false; // skip zero-length segments
      if ((width < 0) || (length < 0)) return false;  // skip invalid regions

      double dX = (direction.getX());
      double dY = (direction.getY());
      double anchorX = (center.x);
      double anchorY = (center.y);

      if (dX == 0 && dY == -1) {
         return seg.intersects(new YRectangle(anchorX,anchorY-length,width,length));
      }
      if (containsPoint(seg.getFirstEndPoint(), delta) || containsPoint(seg.getSecondEndPoint(), delta))
        return true;
      if (LineSegment.getIntersection(seg, edgeSegment(anchorX, anchorY,
              anchorX + dX * length, anchorY + dY * length)) != null)
          return true;
      if (LineSegment.getIntersection(seg, edgeSegment(anchorX, anchorY,
          anchorX - dY * width, anchorY + dX * width)) != null)
          return true;
      if (LineSegment.getIntersection(seg, edgeSegment(anchorX + dX * length
          - dY * width, anchorY + dY * length + dX * width, anchorX - dY * width,
          anchorY + dX * width)) != null)
          return true;
      if (LineSegment.getIntersection(seg, edgeSegment(anchorX + dX * length
          - dY * width, anchorY + dY * length + dX * width, anchorX + dX
          * length, anchorY + dY * length)) != null)
          return true;
      return false;
      }


    private LineSegment edgeSegment(double x1,double y1, double x2, double y2) {
      return new LineSegment(new YPoint(x1,y1), new YPoint(x2,y2));
    }

    public String toString() {
      YPoint ulcorner = new YPoint(center.x - direction.getY() * width, center.y + direction.getX() * width);
     YPoint ulcornerToBR = new YPoint(center.x + direction.getX()*length - direction.getY() * width,
           center.y + direction.getY()*length + (direction.getX()) * width);
     YPoint brcorner = new YPoint(center.x + direction.getX()*length,center.y + direction.getY()*length);
      return "" + ((YPoint)center) + "; " + ((YPoint)ulcorner) + "; " + ((YPoint)ulcornerToBR) + "; " + ((YPoint)brcorner);
    }

    YPoint getCenter(){
      double dX = (direction.getX());
      double dY = (direction.getY());
      double halfLength = length*.5;
      double halfWidth = width*.5;
      double cx = (center.getX()) + dX * halfLength - dY * halfWidth;
      double cy = (center.getY()) + dY * halfLength + dX * halfWidth;
      return new YPoint(cx, cy);
    }

    boolean intersectsRectangle(YRectangle rect, double delta) {
      double rw = rect.width;
      double rh = rect.height;
      if (rw < 0 || rh < 0) return false;

      if ((width < 0) || (length < 0)) return false;

      // when an edge of the given Rectangle intersects the placementRegion, we have a collision
      if (containsWithMargin(rect, center, delta)) return true;
      if (containsPoint(new YPoint(rect.x + rw*.5, rect.y + rh*.5), delta)) return true;

      double dX =(direction.getX());
      double dY =(direction.getY());
      double anchorX =(center.x);
      double anchorY =(center.y);

      if (dX == 0 && dY == -1) {
         return YRectangle.intersects(new YRectangle(anchorX,anchorY-length,width,length),rect);
      }


      if (segmentHitsRectangle(anchorX, anchorY,
        anchorX + dX * length, anchorY + dY * length, rect, delta))
        return true;

      if (segmentHitsRectangle(anchorX, anchorY,
        anchorX - dY * width, anchorY + dX * width, rect, delta))
        return true;

      if (segmentHitsRectangle(anchorX + dX * length - dY * width,
        anchorY + dY * length + dX * width, anchorX - dY * width,
        anchorY + dX * width, rect, delta)) return true;

      if (segmentHitsRectangle(anchorX + dX * length - dY * width,
        anchorY + dY * length + dX * width, anchorX + dX * length,
        anchorY + dY * length, rect, delta)) return true;


      return false;
      }

    boolean containsPoint(YPoint p, double delta) {
      double dX = direction.getX();
        double dY = direction.getY();
      if (dX == 0 && dY == -1) {
          YRectangle rect = new YRectangle(center.getX()-delta,center.getY()-length-delta,width+2*delta,length+2*delta);
        return rect.contains(p);
      }
        double cx = p.getX();
        double cy = p.getY();
        if ((width < 0) || (length < 0)) return false;
        double dx = cx - center.getX();
        double dy = cy - center.getY();
        double max = Math.max(width,length);

        if ((dx < -max)||(dx > max)||(dy < -max)||(dy > max)) return false;
        YRectangle rect = new YRectangle(0,0,width,length);
        YPoint t = new YPoint(dx*-dY+dy*(dX), dx*(dX)+dy*dY);
      return containsWithMargin(rect,t,delta);
      }

    /**
    * Clips a given line specified by two points inside a
    * given <code>YRectangle</code> with a Cohen-Sutherland algorithm.
    * @param   rect    <code>YRectangle</code> for clipping
    * @return             <code> true </code> when the line is in, otherwise false
    */

    private boolean clipSegment(YRectangle rect, double x1, double y1,
            double x2, double y2) {
      double xmin = rect.x;
    double xmax = xmin + rect.width;
    double ymin = rect.y;
    double ymax = ymin + rect.height;
      int outcode1 = outcode(xmin, ymin, xmax, ymax, x1, y1);

    if (outcode1== 0) return true;
      int outcode2 = outcode(xmin, ymin, xmax, ymax, x2, y2);
    if (outcode2 == 0) return true;

    while (outcode1 != 0) {
        if ((outcode1 & outcode2) != 0)
          return false;
      double x, y;
        if ((outcode1 & 3) != 0) {
// clip left or right
            x = xmin;
        if ((outcode1  & 2) != 0) x = xmax;
        y = y1 + (x - x1) * (y2 - y1) / (x2 - x1);
            x1 = x;
        y1 = y;
      } else {
// clip top or bottom
        y = ymin;
        if ((outcode1 & 8) != 0) y = ymax;
        x = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
            x1 = x;
        y1 = y;
      }
      outcode1 = outcode(xmin, ymin, xmax, ymax, x1, y1);
    }
    return true;
  }

  // for use in clipSegment() method
  private int outcode(double xmin, double ymin, double xmax, double ymax,
                      double x1, double y1) {
    int outcode = 0;
    if (x1 < xmin)
      outcode |= 1;
    else if (x1 > xmax)
      outcode |= 2;
    if (y1 < ymin)
      outcode |= 4;
    else if (y1 > ymax)
      outcode |= 8;
    return outcode;
  }


    private boolean segmentHitsRectangle(double x1, double y1, double x2, double y2, YRectangle rect, double delta) {
      rect = new YRectangle(rect.x-delta,rect.y-delta,rect.width + 2*delta,rect.height+2*delta);
      return clipSegment(rect, x1, y1, x2, y2);
    }

  private boolean contains2(YRectangle rect, YPoint p) {
    if ((rect.getWidth() < 0) || (rect.getHeight() < 0)) {
      return false;
    }
    return ((p.x >= rect.x)&&(p.y >= rect.y)&&(p.x <= (rect.x + rect.width)) && (p.y <= (rect.y + rect.height)));
  }

  private boolean containsWithMargin(YRectangle rect, YPoint p, double delta) {
    if ((rect.width < 0) || (rect.height < 0)) {
      return false;
    }
    rect = new YRectangle(rect.x-delta,rect.y-delta,rect.width + 2*delta,rect.height+2*delta);
      return contains2(rect, p);
    }

  }

  static class PathProjector {

  private PathProjector() {
  }


  // The method calculates the nearest point to a given point on a
  // YPointPath. The result holds the coordinates of that point, its
  // distance to the given point, the index of the segment it lies on,
  // its length ratio on that segment (in [0,1]) and its length ratio
  // along the whole path.
  // Returns null for a path without segments.

  static double[] nearestPointOnPath( YPointPath p, YPoint query )
  {
    YLineSegmentCursor
      slc = p.lineSegments();
    double[]
      result = new double[ 6 ];
    double
      length = 0,
      len,
      cProd,
      disCand,
      dis;
    int
      i = 0;
    
    if ( slc.ok() )
    {
      YPoint
        s = slc.lineSegment().getFirstEndPoint(),
        e,
        drawAnchor;

      dis = YPoint.distance( query.getX(), query.getY(),
                             s.getX(), s.getY() );
      result[ 0 ] = s.getX();
      result[ 1 ] = s.getY();
      result[ 2 ] = dis;
      result[ 3 ] = 0;
      result[ 4 ] = 0;
      result[ 5 ] = 0;
      
      while ( slc.ok() )
      {
        LineSegment
          ls = slc.lineSegment();
        YVector v;
        
        s = ls.getFirstEndPoint();
        e = ls.getSecondEndPoint();
        v = new YVector( e, s );
        len = v.length();
        length += len;
        v.norm();
        
        AffineLine A, B;
        YPoint P;

        // use standard algebra to intersect affine lines
        A = new AffineLine( s, v );
        B = new AffineLine( query, YVector.orthoNormal( v ) );
        P = AffineLine.getCrossing( A, B );

        YVector cross = new YVector( P, s );
        double legLength = YVector.scalarProduct(new YVector(e, s), v); // the length of the segment
        double crossingLegLength = YVector.scalarProduct(cross, v); // the length of the perpendicular leg *on* the segment
        if (crossingLegLength <= 0) { // the crossing is not even on the segment -> take its first endpoint
          disCand = YPoint.distance(query, s);
          drawAnchor = s;
          cProd = 0;
        }
        else if (crossingLegLength >= legLength) {
            disCand = YPoint.distance( query, e );
            drawAnchor = e;
            cProd = 1;
          }
          else {
            disCand = YPoint.distance(query, P);
            drawAnchor = P;
            cProd = crossingLegLength / legLength;
          }

        if ( disCand < dis )
        {
          result[ 0 ] = drawAnchor.getX();
          result[ 1 ] = drawAnchor.getY();
          result[ 2 ] = disCand;
          result[ 3 ] = i;
          result[ 4 ] = cProd;
          result[ 5 ] = length-len + cProd*len;
          dis = disCand;
        }
        i++;
        
        slc.next();
      }
      
      if ( length > 0 )
        result[ 5 ] /= length;
      else
        result[ 5 ] = 0;
    }
    else
      return null;
    return result;
  }
  }

  class PlacementItem implements PlaneObject {

    // object is either a plane partition like a Node or Edge segment,
    // or a label layout (NodeLabelLayout, EdgeLabelLayout)
    Object object;

    // for labels and segments, this is the corresponding node or edge
    // for nodes themselves, this is the node as well
    Object owner;

    // 0=Node, 1=Segment, 2=NodeLabel, 3=EdgeLabel
    byte type;
    static final byte NODE = 0, SEGMENT = 1, NODE_LABEL = 2, EDGE_LABEL = 3;

    // how often this item is involved in an overlap
    int overlapCount = 0;

    // whether this item may be moved
    boolean movable = false;

    PlacementItem(Object obj, Object owner, byte type, boolean movable) {
      this.object = obj;
      this.owner = owner;
      this.type = type;
      this.movable = movable;
    }

    public boolean isLabel() {
      return (type == NODE_LABEL) || (type == EDGE_LABEL);
    }

    // the following method is required by PlaneObject, the interface
    // providing the bounding rectangle of an object we want to hand to
    // the IntersectionAlgorithm
    public YRectangle getBoundingBox() {
      if (type == SEGMENT) {
        return ((LineSegment) object).getBoundingBox();
      } else if (type == EDGE_LABEL) {
        return ((EdgeLabelLayout) object).getBox();
      } else if (type == NODE_LABEL) {
        return ((NodeLabelLayout) object).getBox();
      }
      else {
        NodeLayout nl = graph.getNodeLayout(object);
        return new YRectangle(nl.getX(), nl.getY(), nl.getWidth(), nl
                .getHeight());
      }
    }
  }

  class IntersectionCollector implements
          IntersectionAlgorithm.IntersectionHandler {
    public void checkIntersection(Object P1, Object P2) {
      PlacementItem it1 = (PlacementItem) P1;
      PlacementItem it2 = (PlacementItem) P2;
      boolean updateOverlapCount = false;
      if ((it1.type == PlacementItem.SEGMENT)&&(it2.type == PlacementItem.SEGMENT)) {
        LineSegment s1 = (LineSegment) it1.object;
        LineSegment s2 = (LineSegment) it2.object;
        updateOverlapCount = (LineSegment.getIntersection(s1, s2) != null);
      }
      else {
        if ((it1.type == PlacementItem.SEGMENT)||(it2.type == PlacementItem.SEGMENT)) {
          LineSegment seg = (LineSegment)(it1.type == PlacementItem.SEGMENT ? it1.object : it2.object);
          YRectangle r = (it2.type == PlacementItem.SEGMENT ? it1.getBoundingBox() : it2.getBoundingBox());
          updateOverlapCount = seg.intersects(r);
        }
        else {
          updateOverlapCount = (it1.owner != it2.object) && (it2.owner != it1.object);
        }
      }
      if (updateOverlapCount) {
          it1.overlapCount++;
          it2.overlapCount++;
      }
    }
  }

}
