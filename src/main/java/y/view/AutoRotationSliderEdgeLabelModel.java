/*
 * Places an edge label on the edge path clipped at the node bounds. The label is rotated to the
 * path direction at its anchor plus a fixed extra angle. A LabelParameter picks the spot, either
 * as a ratio of the total path length (negative index) or as a ratio within one segment (index
 * zero or more). computePlacement turns it into a PlacementState holding the anchor point, shifted
 * sideways by distance, and the tangent angle. computeLabelBox rotates the label around the point
 * given by the anchor ratios and returns the axis-aligned bounds. getLabelCandidates samples
 * several such positions per segment, with their count scaled by density.
 */
package y.view;

import y.base.YList;
import y.geom.LineSegment;
import y.geom.YDimension;
import y.geom.YLineSegmentCursor;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.EdgeLayout;
import y.layout.LabelCandidate;
import y.layout.LayoutTool;
import y.layout.NodeLayout;

/**
 * Label model base class that defines placement along a polyline path
 * and the orientation is given as a fixed angle plus an optional offset
 * to adapt the angle to match the tangent of the associated edge. To
 * allow for more diversity the generic label model defines a relative
 * x/y-position of the rotation anchor.
 */
public class AutoRotationSliderEdgeLabelModel implements EdgeLabelModel {
  /**
   * Sideways offset of the anchor from the path, applied along the normal (-diry, dirx).
   */
  private double distance = 0.0;
  /**
   * Fraction of the label width (and of its height, in the next field) at which the rotation point
   * lies; 0.5 means the centre.
   */
  private double anchorRatioX = .5;
  private double anchorRatioY = .5;
  /**
   * Extra rotation in radians, added to the path angle.
   */
  private double angle;
  private double clipOffset = 0.0d;
  /**
   * Multiplies the number of candidates sampled per segment.
   */
  private double density = 1.0;

  public AutoRotationSliderEdgeLabelModel() {
    super();
  }

  public double getDensity() {
    return density;
  }

  public void setDensity(double density) {
    this.density = density;
  }

  public double getAngle() {
    return angle;
  }

  public void setAngle(double angle) {
    this.angle = angle;
  }

  public double getAnchorRatioX() {
    return anchorRatioX;
  }

  public void setAnchorRatioX(double ratioX) {
    this.anchorRatioX = ratioX;
  }

  public double getAnchorRatioY() {
    return anchorRatioY;
  }

  public void setAnchorRatioY(double ratioY) {
    this.anchorRatioY = ratioY;
  }

  public double getDistance() {
    return distance;
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }


  public Object getDefaultParameter() {
    // An index of -1 selects absolute placement, so the default is the midpoint of the whole path
    // length.
    return new LabelParameter(0.5d, -1);
  }

  
  protected YPointPath getPointPath(
    EdgeLayout edgeLayout,
    NodeLayout sourceNode,
    NodeLayout targetNode)
  {
    // Clipping at the node boxes makes ratios measure only the visible part of the edge between
    // node borders.
    return LayoutTool.getEdgeClippedOnBB(edgeLayout, sourceNode, targetNode, clipOffset);
  }


  /**
   * Returns radians; for example, direction (0, 1) gives π/2.
   */
  protected double determineRotationAngle(double dirx, double diry) {
    return Math.atan2(diry, dirx);
  }

  /**
   * Calculates the label placement for this label layout model.
   */
  public y.geom.YPoint getLabelPlacement(
    y.geom.YDimension labelSize,
    EdgeLayout edge,
    NodeLayout sourceNode,
    NodeLayout targetNode,
    Object modelParameter) {
    // A null or foreign parameter is replaced by the default parameter.
    if (!(modelParameter instanceof LabelParameter)) {
      modelParameter = getDefaultParameter();
    }

    LabelParameter parameter = (LabelParameter) modelParameter;

    PlacementState localPlacement = new PlacementState();
    
    computePlacement(edge, sourceNode, targetNode, parameter, localPlacement);

    // Returns the upper-left corner of the axis-aligned bounds, not a corner of the rotated label
    // itself.
    return computeLabelBox(labelSize.width, labelSize.height, localPlacement).getLocation();
  }

  /**
   * Expresses each corner relative to the rotation point, rotates it with the usual rotation
   * matrix and takes the min/max of the four results. For a 40x20 label, ratios 0.5 and angle π/2,
   * the corners become (10,-20), (10,20), (-10,20) and (-10,-20), giving a 20x40 box at
   * (anchorX-10, anchorY-20).
   */
  YRectangle computeLabelBox(double labelWidth, double labelHeight, PlacementState localPlacement) {
    double angle = localPlacement.angle + getAngle();

    double anchorX = -labelWidth * getAnchorRatioX();
    double anchorY = -labelHeight * getAnchorRatioY();

    double sin = Math.sin(angle);
    double cos = Math.cos(angle);

    double ulx = anchorX * cos + anchorY * (-sin);
    double uly = anchorX * sin + anchorY * cos;

    double minX = ulx, maxX = ulx,minY = uly, maxY = uly;

///////////////////////
    //ur
    double width = anchorX + labelWidth;
    double urx = width * cos + anchorY * (-sin);
    double ury = width * sin + anchorY * cos;
 
    minX = Math.min(minX, urx);
    minY = Math.min(minY, ury);
    maxX = Math.max(maxX, urx);
    maxY = Math.max(maxY, ury);
///////////////////////

///////////////////////
    //br
    double height = anchorY + labelHeight;
    double brx = width * cos + height * (-sin);
    double bry = width * sin + height * cos;
 
    minX = Math.min(minX, brx);
    minY = Math.min(minY, bry);
    maxX = Math.max(maxX, brx);
    maxY = Math.max(maxY, bry);
///////////////////////

///////////////////////
    //bl
    width -= labelWidth;
    double blx = width * cos + height * (-sin);
    double bly = width * sin + height * cos;
 
    minX = Math.min(minX, blx);
    minY = Math.min(minY, bly);
    maxX = Math.max(maxX, blx);
    maxY = Math.max(maxY, bly);
///////////////////////

    return new YRectangle(
      localPlacement.anchorX + minX, 
      localPlacement.anchorY + minY, 
      maxX - minX, 
      maxY - minY);
  }

  void computePlacement(EdgeLayout edge, NodeLayout sourceNode, NodeLayout targetNode, LabelParameter parameter, PlacementState localPlacement) {
    int segment = parameter.getIndex();
    YPointPath edgePath =  getPointPath(edge, sourceNode, targetNode);
    if(segment < 0){
      //absolute placement
      double distance = edgePath.calculateLength() * parameter.getRatio();
      double tmp = 0.0d;

      YPointCursor points = edgePath.points();
      YPoint start = points.point();

      // Walks the segments while accumulating length in tmp and interpolates inside the first
      // segment that reaches the target. With segments of 30 and 70 and ratio 0.5, the target is
      // 50, tmp becomes 30, and factor = (50 - 30) / 70 = 2/7.
      for (points.next();points.ok();points.next()) {
        YPoint end = points.point();
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double length = Math.sqrt(dx*dx + dy*dy);
        
        if(tmp + length >= distance){
          double factor = length > 0.0 ? (distance - tmp)/length : 0.0;
          double anchorX = start.x*(1.0 - factor) + end.x*(factor);
          double anchorY = start.y*(1.0 - factor) + end.y*(factor);
          double dirx, diry;
          if(length > 0.0){
            dirx = dx/length;
            diry = dy/length;
          }else{
            // A segment of zero length has no direction, so the label is oriented along +x.
            dirx = 1.0;
            diry = 0.0;
          }
          setPlacement(localPlacement, anchorX, anchorY, dirx, diry);
          return ;
        }else{
          start = end;
          tmp += length;
        }
      }
      
      // Reached only if the loop never hits the target length; the anchor falls back to the last
      // point, oriented horizontally.
      setPlacement(localPlacement, start.x, start.y, 1.0, 0.0);
      return ;

    }else{
      //relative placement
      LineSegment sel = edgePath.getLineSegment(Math.min(segment, edgePath.length() - 2));
      YPoint b = sel.getFirstEndPoint();
      YPoint e = sel.getSecondEndPoint();
      double anchorX = b.x * (1.0 - parameter.getRatio()) + e.x * parameter.getRatio();
      double anchorY = b.y * (1.0 - parameter.getRatio()) + e.y * parameter.getRatio();
      double dx = e.x - b.x;
      double dy = e.y - b.y;
      double dirx, diry;
      double length = Math.sqrt(dx*dx + dy*dy);

      if(length > 0.0){
        dirx = dx / length;
        diry = dy/ length;
      }else{
        dirx = 1.0;
        diry = 0.0;
      }
      setPlacement(localPlacement, anchorX, anchorY, dirx, diry);
      return ;
    }
  }

  void setPlacement(PlacementState localPlacement, double anchorX, double anchorY, double dirx, double diry) {
    // For direction (1, 0), the anchor moves by +distance in y only.
    localPlacement.anchorX = anchorX - diry*getDistance();
    localPlacement.anchorY = anchorY + dirx*getDistance();
    localPlacement.angle = determineRotationAngle(dirx, diry);
  }


  /**
   * Returns all possible label candidates for this model.
   */
  public YList getLabelCandidates(
    EdgeLabelLayout label,
    EdgeLayout edge,
    NodeLayout sourceNode,
    NodeLayout targetNode) {

    YList listOfCandidates = new YList();

    // Only the label's size is used; its current position is ignored.
    YRectangle labelBox = label.getBox();
    PlacementState localPlacement = new PlacementState();
    YPointPath edgePath = getPointPath(edge, sourceNode, targetNode);

    int segment = 0;
    double labelWidth = labelBox.getWidth();
    double labelHeight = labelBox.getHeight();

    for (YLineSegmentCursor segments = edgePath.lineSegments();segments.ok();segments.next()) {
      YPoint start = segments.lineSegment().getFirstEndPoint();
      YPoint end = segments.lineSegment().getSecondEndPoint();

      double length = segments.lineSegment().length();
      
      // Segments of 0.1 or less get no candidates, but segment still increments below, so the
      // stored indices match those used by getLineSegment in computePlacement.
      if(length > 0.1d){
        double dx = end.x - start.x;
        double dy = end.y - start.y;

        setPlacement(
          localPlacement, 
          start.x, start.y,
          dx/length, dy/length);

        LabelParameter startParam = new LabelParameter(0.0, segment);
        YRectangle startBox = computeLabelBox(labelWidth, labelHeight, localPlacement);
        listOfCandidates.add(
          new LabelCandidate(
            startBox.getLocation(),
            new YDimension(startBox.getWidth(), startBox.getHeight()),
            startParam,
            label));

        double height;
        // Estimates the spacing between candidates from the extra angle and the label size. At
        // angle 0, distance is 0 and height equals the label width.
        double distance = Math.abs(Math.tan(getAngle()))*labelWidth;
        if(distance <= labelHeight){
          height = Math.sqrt(distance*distance + labelWidth*labelWidth);
        }else{
          distance = (labelWidth / distance)*labelHeight;
          height = Math.sqrt(distance*distance + labelHeight*labelHeight);
        }

        // At most 100 inner candidates. With a width of 40, length 200 and density 1, number = 4
        // and the factors are 0.2, 0.4, 0.6 and 0.8. If number is 0 or less, the loop is
        // skipped.
        int number = Math.min(100, (int)Math.floor(density * length / height) - 1);
        double ratio = 1.0/(number + 1);
        double factor = ratio;
        for(int i = 0; i < number; ++i, factor += ratio){
          setPlacement(
            localPlacement,
            start.x*(1.0-factor) + end.x*factor,
            start.y*(1.0-factor) + end.y*factor,
            dx/length,
            dy/length);
          LabelParameter param = new LabelParameter(factor, segment);
          YRectangle candidateBox = computeLabelBox(labelWidth, labelHeight, localPlacement);
          listOfCandidates.add(
            new LabelCandidate(
              candidateBox.getLocation(),
              new YDimension(candidateBox.getWidth(), candidateBox.getHeight()),
              param,
              label));
        }

        setPlacement(localPlacement, end.x, end.y, dx/length, dy/length);
        LabelParameter endParam = new LabelParameter(1.0, segment);
        YRectangle endBox = computeLabelBox(labelWidth, labelHeight, localPlacement);
        listOfCandidates.add(
          new LabelCandidate(
            endBox.getLocation(),
            new YDimension(endBox.getWidth(), endBox.getHeight()),
            endParam,
            label));
      }
      ++segment;
    }

    // When every segment is too short, one candidate is still produced, at the path midpoint given
    // by the default parameter.
    if(listOfCandidates.isEmpty()){
      LabelParameter param = (LabelParameter)getDefaultParameter();
      computePlacement(edge, sourceNode, targetNode, param, localPlacement);
      YRectangle box = computeLabelBox(labelWidth, labelHeight, localPlacement);
      listOfCandidates.add(new LabelCandidate(box.getLocation(),
                                              new YDimension(box.getWidth(), box.getHeight()),
                                              param,
                                              label));
    }

    return listOfCandidates;
  }


  /**
   * Creates a new model-specific parameter object describing the specified label
   * placement for this label layout model. This implementation always returns
   * the default parameter.
   * @param box The desired bounding box data for the label to place.
   * @param edge The edge layout associated with the label.
   * @param sourceNode The source node layout associated with the labeled edge.
   * @param targetNode The target node layout associated with the labeled edge.
   * @return never <code>null</code>
   */
  public Object createModelParameter(YRectangle box, EdgeLayout edge,
      NodeLayout sourceNode, NodeLayout targetNode) {
    // The box and layouts are ignored.
    return getDefaultParameter();
  }


  /**
   * Determines the rotation angle of the given 
   * {@link EdgeLabel edge label}.
   * 
   * @param edgeLabel the edge label whose orientation is to be determined
   * @return the angle of the label's orientation
   */
  public double getRotationAngle(EdgeLabel edgeLabel) {
    // A null label fails at once instead of yielding an angle.
    if (edgeLabel == null) {
      throw new NullPointerException();
    }

    EdgeRealizer edge = edgeLabel.getOwner();
    if (edge != null) {
      NodeRealizer source = edge.getSourceRealizer();

      if (source != null) {
        NodeRealizer target = edge.getTargetRealizer();

        if (target != null) {
          return getRotationAngle(edge, source, target, edgeLabel.getModelParameter());
        }
      }
    }

    // When the owner or either node realizer is missing, the result is 0, without this model's
    // extra angle.
    return 0.0d;
  }


  
  /**
   * Returns the rotation angle of a label for the given labeled edge, its
   * node entities and the specified label model parameter. The angle is the
   * direction of the edge at the label position plus this model's angle.
   * If the specified model parameter does not belong to this model,
   * the default parameter is considered.
   */
  public double getRotationAngle(EdgeLayout edge, NodeLayout sourceNode,
     NodeLayout targetNode, Object modelParameter) {
    
    if (!(modelParameter instanceof LabelParameter)) {
      modelParameter = getDefaultParameter();
    }
    
    LabelParameter lmp = (LabelParameter)modelParameter;
    PlacementState localPlacement = new PlacementState();
    
    computePlacement(edge, sourceNode, targetNode, lmp, localPlacement);
    // Path angle plus the fixed angle, both in radians.
    return localPlacement.angle + getAngle();
  }

  /**
   * A negative index means ratio is a fraction of the whole path length; otherwise index selects a
   * segment and ratio interpolates between its end points.
   */
  static final class LabelParameter {

    public LabelParameter(double ratio, int index) {
      this.index = index;
      this.ratio = ratio;
    }

    public int getIndex() {
      return index;
    }

    public void setIndex(int index) {
      this.index = index;
    }

    public double getRatio() {
      return ratio;
    }

    public void setRatio(double ratio) {
      this.ratio = ratio;
    }

    int index;
    double ratio;
  }

  /**
   * Scratch result that computePlacement fills and computeLabelBox reads; each public call makes
   * its own instance.
   */
  static final class PlacementState{
    double anchorY;
    double anchorX;
    double angle;
  }
}
