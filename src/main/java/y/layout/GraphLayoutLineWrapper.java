/*
 * Wraps an already computed layout into several columns stacked one below another, so that the
 * drawing comes close to a target width-to-height ratio or a fixed width. doLayout runs the core
 * layouter and sweeps node events sorted by x to find ranges where nodes overlap, since a cut can
 * only fall between such ranges. createColumns makes the cut for one width, and computeColumns
 * binary-searches that width. After the final cut, a fixed pipeline assigns edge ends to columns,
 * inserts bends at cuts, collects crossings, sizes and stacks the columns, reroutes edges and
 * moves nodes; each step reads the Column and EdgeEvent state the previous one wrote. With
 * mirroring, odd columns are rotated by half a turn, so consecutive columns join on alternating
 * sides.
 */
package y.layout;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.Geom;
import y.geom.YPoint;

/**
 A layout stage that wraps the layout of its core layouter into several lines (or columns).
 This algorithm builds the final layout in a plane sweeping approach. The main objective
 is to achieve an "acceptable" aspect ratio for the output. This is achieved by a binary search over the
 available space.
 */
public class GraphLayoutLineWrapper extends AbstractLayoutStage {

  /**
   * Gap between stacked columns, and between a column and an edge channel routed past it.
   */
  private double spacing = 10d;
  /**
   * When set, each odd-indexed column is rotated by half a turn, so the joints between consecutive
   * columns alternate between the right and the left side.
   */
  private boolean mirroringEnabled = true;
  private boolean fixedWidthLineBreaks = false;
  /**
   * Desired width divided by height of the result; it is inverted in column mode.
   */
  private double targetRatio = 1d;
  /**
   * Column width used instead of a searched width when fixedWidthLineBreaks is set.
   */
  private double fixedWidth = 500d;
  private boolean columnMode = false;

  /**
   * Distance between neighbouring parallel lanes when several edges cross the same cut; a channel
   * for n edges takes (n - 1) * edgeSpacing plus spacing.
   */
  double edgeSpacing = 5;

  public double getEdgeSpacing() {
    return edgeSpacing;
  }

  public void setEdgeSpacing(double edgeSpacing) {
    this.edgeSpacing = edgeSpacing;
  }

  public boolean isColumnMode() {
    return columnMode;
  }

  /**
   * Default is false
   * @see #setMirroringEnabled(boolean)
   */
  public void setColumnMode(boolean columnMode) {
    this.columnMode = columnMode;
  }

  public double getSpacing() {
    return spacing;
  }

  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  public boolean isMirroringEnabled() {
    return mirroringEnabled;
  }

  public boolean isFixedWidthLineBreaks() {
    return fixedWidthLineBreaks;
  }

  public void setFixedWidthLineBreaks(boolean fixedWidthLineBreaks) {
    this.fixedWidthLineBreaks = fixedWidthLineBreaks;
  }

  public double getTargetRatio() {
    return targetRatio;
  }

  public void setTargetRatio(double targetRatio) {
    this.targetRatio = targetRatio;
  }

  public double getFixedWidth() {
    return fixedWidth;
  }

  public void setFixedWidth(double fixedWidth) {
    this.fixedWidth = fixedWidth;
  }

  /**
   * Default is true
   * @see #setColumnMode(boolean)
   */
  public void setMirroringEnabled(boolean mirroringEnabled) {
    this.mirroringEnabled = mirroringEnabled;
  }


  /**
   * Only the core layouter restricts which graphs are accepted; without one, every graph passes.
   */
  public boolean canLayout(LayoutGraph graph) {
    return getCoreLayouter() == null || getCoreLayouter().canLayout(graph);
  }

  public void doLayout(LayoutGraph graph) {
    // The core layouter runs first because the wrapping reads and rewrites the coordinates it
    // produced.
    if(getCoreLayouter() != null) {
      getCoreLayouter().doLayout(graph);
    }

    // An empty graph has no bounding box to measure, so nothing below runs for it.
    if((graph == null) || (graph.nodeCount() <= 0)) {
      return;
    }

    double targetRatio = this.targetRatio;

    OrientationLayouter olLef = null;
    OrientationLayouter olRig = null;
    // In column mode the graph is turned by two orientation layouters before wrapping and turned
    // back afterwards, and the ratio is inverted so the horizontal algorithm yields vertical
    // columns; the completions run in reverse order of the preparations.
    if(columnMode) {
      olLef = new OrientationLayouter((byte) 2);
      olRig = new OrientationLayouter((byte) 1);
      olLef.prepareOrientationChange(graph);
      olRig.prepareOrientationChange(graph);

      targetRatio = 1d / this.targetRatio;
    }

    // 1. calc aspect ratio of result:


    Rectangle bounds = graph.getBoundingBox();
    // Ratio of the current drawing. A drawing no wider than the target is left alone unless
    // fixed-width breaks are requested; for example, 800 by 200 gives 4, so a target of 1 triggers
    // wrapping.
    double actualRatio = (double)bounds.width / (double)bounds.height;

    // Every exit must complete the orientation change begun above, or the graph would stay turned.
    if(!(fixedWidthLineBreaks || targetRatio < actualRatio)) {
      // nothing to do
      if(columnMode) {
        olRig.completeOrientationChange(graph);
        olLef.completeOrientationChange(graph);
      }
      return;
    }

    // 1. Create event queue, do horizontal scan
    EdgeEvent[][] edgeEvents = new EdgeEvent[graph.E()][];
    // Only node events are queued at first: each node adds a BEGIN at its left x and an END at its
    // right x.
    final YList queue = createEvents(graph, edgeEvents);
    queue.sort();

    List blocks = new ArrayList();

    int count = 0;
    double blockPos = ((NodeEvent)queue.first()).position;
    BlockEvent blockEvent = null;
    // Sweeps the sorted node events with a counter of open nodes; a block is a maximal x-range
    // covered by overlapping nodes, bracketed in the queue by a begin and an end BlockEvent. The
    // begin event's extent is set to the block end, so createColumns sees the whole block at its
    // start and never cuts inside it.
    for(ListCell lc = queue.firstCell(); lc != null; lc = lc.succ()) {
      NodeEvent event = (NodeEvent)lc.getInfo();
      if(event.type == NodeEvent.BEGIN) {
        if(count == 0) {
          blockEvent = new BlockEvent(event.position, true);
          // Inserting before the current cell keeps the iteration on the node event itself.
          queue.insertBefore(blockEvent, lc);
          blockPos = event.position;
        }
        count++;
      } else {
        count--;
        if(count == 0) {
          // end block
          blockEvent.extent = event.position;
          blockEvent = null;

          // The cursor moves onto the inserted end block event; otherwise the next step would cast
          // it to NodeEvent.
          lc = queue.insertAfter(new BlockEvent(event.position, false), lc);
          blocks.add(new double[]{blockPos, event.position});
        }
      }
    }


    // With one block, overlapping nodes cover the whole width, so no cut is possible and the
    // layout stays as it is. Edge events are added only now so the block sweep saw nodes alone,
    // and the queue is sorted again to interleave them.
    if(blocks.size() > 1) {
      // we have something to work with:

      addEdgeEvents(graph, edgeEvents, queue);
      queue.sort();

      Column[] columns;

      // Filled by the last createColumns call with each node's column, indexed by node index.
      Column[] nodeColumns = new Column[graph.N()];
      if(fixedWidthLineBreaks) {
        columns = createColumns(queue, edgeEvents, nodeColumns, fixedWidth);
      }
      else {
        columns = computeColumns(queue, edgeEvents, nodeColumns, targetRatio);
      }

      // The order matters: bends at cuts need the column indices of the final split, crossings
      // need those bends, column bounds need the crossings, positions need the bounds, and edge
      // paths and node moves need the final offsets.
      assignColumns(graph, nodeColumns, edgeEvents);
      insertBends(graph, edgeEvents, columns);
      computeSpans(graph, edgeEvents);
      updateColumnBounds(columns);
      positionColumns(columns);
      buildEdgePaths(graph, edgeEvents, columns, nodeColumns);
      applyLayout(columns, graph);


      RemoveColinearBendsStage coli = new RemoveColinearBendsStage();
      coli.doLayout(graph);
    }

    if(columnMode) {
      olRig.completeOrientationChange(graph);
      olLef.completeOrientationChange(graph);
    }
  }

  /**
   * Binary search over the width w passed to createColumns, assuming a wider w gives a larger
   * width-to-height ratio. The narrowest setting (50) and one wider than the whole drawing are
   * tried first, and each is returned directly when the target lies beyond its ratio. Otherwise
   * the interval is halved up to 20 times, or until it is narrower than 10, keeping the width
   * whose ratio is relatively closest to the target.
   */
  private Column[] computeColumns(final YList queue, EdgeEvent[][] edgeEvents, Column[] nodeColumns, double targetRatio) {
    double minX = 50d;
    Column[] minCols = createColumns(queue, edgeEvents, nodeColumns, minX);
    Rectangle2D.Double minBounds = computeBounds(minCols);
    double minRatio = minBounds.width / minBounds.height;
    if (targetRatio < minRatio) {
      return minCols;
    }

    double graphWidth = ((Event)queue.lastCell().getInfo()).position -
                               ((Event)queue.firstCell().getInfo()).position;

    double maxX = graphWidth + 1000d;
    Column[] maxCols = createColumns(queue, edgeEvents, nodeColumns, maxX);
    Rectangle2D.Double maxBounds = computeBounds(maxCols);
    double maxRatio = maxBounds.width / maxBounds.height;
    if (targetRatio > maxRatio) {
      return maxCols;
    }

    double bestRatio;
    double minRatioX;
    // Closeness is the relative deviation |ratio / target - 1|; with target 1, ratios 0.5 and 3
    // deviate by 0.5 and 2, so the narrow width starts as best.
    if (Math.abs(minRatio / targetRatio - 1d) < Math.abs(maxRatio / targetRatio - 1d)) {
      bestRatio = minRatio;
      minRatioX = minX;
    } else {
      bestRatio = maxRatio;
      minRatioX = maxX;
    }

    for (int i = 0; i < 20; i++) {
      // Example: with bounds 50 and 1500 the first probe is 775; if its ratio exceeds the target,
      // 775 becomes the upper bound, otherwise the lower one.
      double midX = maxX * 0.5d + minX * 0.5d;
      Column[] midCols = createColumns(queue, edgeEvents, nodeColumns, midX);
      Rectangle2D.Double midBounds = computeBounds(midCols);
      double midRatio = midBounds.width / midBounds.height;

      if (Math.abs(midRatio / targetRatio - 1d) < Math.abs(bestRatio / targetRatio - 1d)) {
        bestRatio = midRatio;
        minRatioX = midX;
      }

      if (midRatio > targetRatio) {
        maxX = midX;
      } else {
        minX = midX;
      }

      if ((maxX - minX) < 10d) {
        break;
      }
    }

    // createColumns runs once more with the chosen width because every call overwrites nodeColumns
    // and the events' column fields, and the later steps must see the chosen split, not the last
    // probe.
    minCols = createColumns(queue, edgeEvents, nodeColumns, minRatioX);

    return minCols;
  }

  /**
   * Estimates the drawing size for one split. Columns are stacked with positionColumns, and each
   * column's bounds are moved by its offsets and widened by the channel for edges cut at its right
   * border (on the left for odd columns when mirrored). All are then united. Offsets are reset to
   * zero at the end so the next probe and the final positionColumns start from unmoved columns.
   */
  private Rectangle2D.Double computeBounds(Column[] columns) {
    positionColumns(columns);
    // Starts with the same negative size that Column.bounds uses to mean nothing added yet.
    Rectangle2D.Double union = new Rectangle2D.Double(0, 0, -1, -1);

    for (int i = 0; i < columns.length; i++) {
      Column column = columns[i];
      Rectangle2D.Double cr = (Rectangle2D.Double) column.bounds.clone();
      cr.x += column.offsetX;
      cr.y += column.offsetY;

      // account for edges (sort of)
      if (column.blocks != null && column.blocks.size() > 0) {
        if(!mirroringEnabled) {
          // Example: 4 edges cut at this column's border, edgeSpacing 5 and spacing 10 widen the
          // box by 30.
          cr.width += (edgeSpacing * column.blocks.size()) + spacing;
        }
        else if((i & 1) == 1) {
          cr.x -= (edgeSpacing * column.blocks.size()) + spacing;
          cr.width += (edgeSpacing * column.blocks.size()) + spacing;
        }
        else {
          cr.width += (edgeSpacing * column.blocks.size()) + spacing;
        }
      }
      // Without mirroring, the previous column's channel also runs beside this column: on its left
      // for even and on its right for odd indices.
      if(i > 0 && !mirroringEnabled) {
        Column prevCol = columns[i - 1];
        if (prevCol.blocks != null && prevCol.blocks.size() > 0) {
          if((i & 1) == 0) {
            cr.x -= (edgeSpacing * prevCol.blocks.size()) + spacing;
            cr.width += (edgeSpacing * prevCol.blocks.size()) + spacing;
          }
          else {
            cr.width += (edgeSpacing * prevCol.blocks.size()) + spacing;
          }
        }
      }

      Geom.calcUnion(union,cr,union);
    }
    for (int i = 0; i < columns.length; i++) {
      Column c = columns[i];
      c.offsetY = 0;
      c.offsetX = 0;
    }
    return union;
  }

  /**
   * Queues one BEGIN and one END event per node; the edge event table is filled later by
   * addEdgeEvents.
   */
  private YList createEvents(LayoutGraph graph, EdgeEvent[][] edgeEvents) {
    final YList queue = new YList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      NodeLayout nl = graph.getLayout(n);
      queue.add(new NodeEvent(n, nl.getX(), NodeEvent.BEGIN));
      queue.add(new NodeEvent(n, nl.getX() + nl.getWidth(), NodeEvent.END));
    }
    return queue;
  }

  /**
   * For each edge, builds an array with a SOURCE event at slot 0, one POINT event per bend at
   * slots 1 to k carrying index 0 to k - 1, and a TARGET event at slot k + 1 with index k, and
   * queues them all. Segment s runs from path point s to s + 1, and during the sweep an event with
   * index s marks an end of segment s.
   */
  private void addEdgeEvents(LayoutGraph graph, EdgeEvent[][] edgeEvents, YList queue) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      EdgeEvent[] eventList = new EdgeEvent[graph.getLayout(edge).pointCount() + 2];
      edgeEvents[edge.index()] = eventList;

      eventList[0] = new EdgeEvent(edge, graph.getSourcePointAbs(edge), 0, EdgeEvent.SOURCE);
      queue.add(eventList[0]);

      YList list = graph.getPointList(edge);
      int idx = 0;
      for (ListCell lc = list.firstCell(); lc != null; lc = lc.succ(), idx++) {
        YPoint p = (YPoint) lc.getInfo();
        EdgeEvent edgeEvent = new EdgeEvent(edge, p, idx, EdgeEvent.POINT);
        eventList[idx + 1] = edgeEvent;
        queue.add(edgeEvent);
      }

      eventList[idx + 1] = new EdgeEvent(edge, graph.getTargetPointAbs(edge), idx, EdgeEvent.TARGET);
      queue.add(eventList[idx + 1]);
    }
  }

  /**
   * Moves the nodes of every column after the first by the column offsets; column 0 keeps zero
   * offsets, so skipping it changes nothing. In odd columns with mirroring, nodes are rotated by
   * half a turn inside the column bounds instead. For example, bounds from x 0 to 200 and a node
   * at x 20 of width 40 give x 140 before the offset. Port offsets of all edges at such a node are
   * negated to follow the rotation.
   */
  private void applyLayout(Column[] columns, LayoutGraph graph) {
    for (int i = 1; i < columns.length; i++) {
      Column c = columns[i];

      if ((i & 1) == 0 || !mirroringEnabled) {
        double x = c.offsetX;
        double y = c.offsetY;
        for (ListCell lc = c.nodes.firstCell(); lc != null; lc = lc.succ()) {
          Node node = (Node) lc.getInfo();
          NodeLayout nl = graph.getLayout(node);
          nl.setLocation(nl.getX() + x, nl.getY() + y);
        }
      }
      else {
        for(ListCell lc = c.nodes.firstCell(); lc != null; lc = lc.succ()) {
          Node node = (Node)lc.getInfo();
          NodeLayout nl = graph.getLayout(node);
          nl.setLocation(c.bounds.x + c.offsetX + (c.bounds.getMaxX() - (nl.getX() + nl.getWidth())),
                         c.offsetY + c.bounds.y + (c.bounds.y + c.bounds.height) - (nl.getY() + nl.getHeight())
          );
          for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
            YPoint p = graph.getTargetPointRel(e);
            graph.setTargetPointRel(e, new YPoint(-p.x, -p.y));
          }
          for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            YPoint sourcePointRel = graph.getSourcePointRel(e);
            graph.setSourcePointRel(e, new YPoint(-sourcePointRel.x, -sourcePointRel.y));
          }
        }
      }
    }
  }

  /**
   * Rebuilds each edge's bend list in final coordinates, walking the bends together with their
   * events (event slot = bend index + 1). Before each bend, addRoutePoints adds a detour when the
   * column changed. The bend itself is then shifted by its column's offsets, or rotated like the
   * nodes in odd mirrored columns. Source and target points follow their nodes, but a last detour
   * is added when the target lies in another column than the last bend.
   */
  private void buildEdgePaths(LayoutGraph graph, EdgeEvent[][] edgeEvents, Column[] columns, Column[] nc) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int count = 1;
      YList pointList = graph.getPointList(e);
      YList newList = new YList();
      EdgeEvent[] ee = edgeEvents[e.index()];
      Column lastColumn = ee[0].column;
      YPoint lastPos = graph.getSourcePointAbs(e);
      for (ListCell lc = pointList.firstCell(); lc != null; lc = lc.succ()) {
        YPoint currentPoint = (YPoint) lc.getInfo();
        EdgeEvent edgeEvent = ee[count];
        Column currentColumn = edgeEvent.column;

        addRoutePoints(currentColumn, lastColumn, columns, lastPos, currentPoint, newList, edgeEvent.order);
        lastPos = currentPoint;
        lastColumn = currentColumn;
        if (mirroringEnabled) {
          if ((currentColumn.index & 1) == 0) {
            newList.add(new YPoint(currentPoint.x + currentColumn.offsetX, currentPoint.y + currentColumn.offsetY));
          }
          else {
            // Same half-turn mapping as applyLayout uses for nodes, applied to a single point.
            double cy = currentColumn.offsetY + currentColumn.bounds.y +
                        (currentColumn.bounds.y + currentColumn.bounds.height - currentPoint.y);
            double dx = currentColumn.bounds.x + currentColumn.offsetX + (currentColumn.bounds.getMaxX() -
                                                                          currentPoint.x);
            newList.add(new YPoint(dx, cy));
          }
        }
        else {
          newList.add(new YPoint(currentPoint.x + currentColumn.offsetX, currentPoint.y + currentColumn.offsetY));
        }
        count++;
      }
      YPoint target = graph.getTargetPointAbs(e);
      EdgeEvent lastEvent = ee[ee.length - 1];
      Column lastCol = lastEvent.column;
      if (ee[ee.length - 1].column != lastColumn) {
        addRoutePoints(lastCol, lastColumn, columns, lastPos, target, newList, lastEvent.order);
      }
      graph.setPoints(e, newList);
    }
  }

  /**
   * Stacks the columns: each column is shifted so its left bound lines up with the previous
   * column's shifted left bound, and its top sits spacing below the previous column's bottom.
   * Without mirroring, the horizontal channel under the previous column adds (n - 1) * edgeSpacing
   * + spacing; for 3 edges, edgeSpacing 5 and spacing 10 that is 20 extra. The second pass moves
   * columns right to leave room for a vertical channel: the previous column's channel without
   * mirroring, or the odd column's channel of each pair with mirroring.
   */
  private void positionColumns(Column[] columns) {
    for (int i = 1; i < columns.length; i++) {
      Column pc = columns[i - 1];
      Column cc = columns[i];
      cc.index = i;
      // Columns whose bounds were never extended keep a negative width and their existing offsets.
      if (!(cc.bounds.width < 0)) {
        double cy;
        double cx = pc.bounds.x + pc.offsetX - cc.bounds.x;
        if (mirroringEnabled) {
          cy = pc.bounds.getMaxY() + pc.offsetY - cc.bounds.y + spacing;
        }
        else { // account for edges...
          int delta = pc.blocks.size();
          if(delta > 0) {
            cy = (pc.offsetY + pc.bounds.getMaxY() - cc.bounds.y) +
                 (delta * edgeSpacing) - edgeSpacing + (2 * spacing);
          }
          else {
            cy = pc.offsetY + pc.bounds.getMaxY() - cc.bounds.y + spacing;
          }
        }
        cc.offsetX = cx;
        cc.offsetY = cy;
      }
    }

    if(!mirroringEnabled) {
      for (int i = 1; i < columns.length; i++) {
        Column pc = columns[i - 1];
        Column cc = columns[i];
        if (pc.blocks.size() > 0) {
          cc.offsetX += ((pc.blocks.size() * edgeSpacing) - edgeSpacing + spacing);
        }
      }
    }
    else {
      for (int i = 1; i < columns.length; i++) {
        Column pc = columns[(i & 1) == 1 ? i : i - 1];
        Column cc = columns[i];
        if (pc.blocks != null && pc.blocks.size() > 0) {
          cc.offsetX += ((pc.blocks.size() * edgeSpacing) - edgeSpacing + spacing);
        }
      }
    }
  }

  /**
   * Sorts each column's crossings by the y at which they pass its cut, and stores the rank as
   * order, which addRoutePoints turns into a lane offset. Then it widens the bounds so the span of
   * crossing y values is covered at the previous cut, at this cut and in the next column; detours
   * placed beyond the bounds then stay clear of the crossing points.
   */
  private void updateColumnBounds(Column[] columns) {
    for (int i = 0; i < columns.length; i++) {
      Column c = columns[i];
      c.crossings.sort(new Comparator() {
        public int compare(Object o, Object o1) {
          EdgeEvent e1 = (EdgeEvent)o;
          EdgeEvent e2 = (EdgeEvent)o1;
          double diff = (e1.key - e2.key);
          return diff > 0 ? 1 : diff < 0 ? -1 : 0;
        }
      });

      int order = 0;
      double maxy = -Double.MAX_VALUE;
      double miny = Double.MAX_VALUE;
      for (ListCell lc = c.crossings.firstCell(); lc != null; lc = lc.succ()) {
        EdgeEvent ee = (EdgeEvent)lc.getInfo();
        ee.order = order++;
        maxy = Math.max(maxy, ee.key);
        miny = Math.min(miny, ee.key);
      }
      if (c.crossings.size() > 0) {
        if (i > 0) {
          Geom.calcUnion(c.bounds,
              new Rectangle2D.Double(columns[i - 1].x, miny, 0, maxy - miny), c.bounds);
          Geom.calcUnion(c.bounds,
              new Rectangle2D.Double(c.x, miny, 0, maxy - miny), c.bounds);
        } else {
          Geom.calcUnion(c.bounds, new Rectangle2D.Double(c.x, miny, 0, maxy - miny), c.bounds);
        }
        if (i < columns.length - 1) {
          Geom.calcUnion(columns[i + 1].bounds,
              new Rectangle2D.Double(c.x, miny, 0, maxy - miny),
              columns[i + 1].bounds);
        }
      }

    }
  }

  /**
   * For each edge, every consecutive pair of events in different columns is a segment crossing a
   * cut. The later event gets as key the segment's y at the cut x of the left column of the pair,
   * and is recorded in that column's crossings. This relies on insertBends having left consecutive
   * events at most one column apart.
   */
  private void computeSpans(LayoutGraph graph, EdgeEvent[][] edgeEvents) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeEvent [] eventList = edgeEvents[ec.edge().index()];
      EdgeEvent pe = eventList[0];
      for (int j = 1; j < eventList.length; j++) {
        EdgeEvent p = eventList[j];
        int diff = p.column.index - pe.column.index;
        if (diff != 0) {
          YPoint pPnt = pe.point;
          YPoint cPnt = p.point;
          Column c;
          if (diff > 0) {
            c = pe.column;
          } else {
            c = p.column;
          }
          p.key = interpolateY(cPnt, pPnt, c);
          c.crossings.add(p);
        }
        pe = p;
      }
    }
  }

  /**
   * Splits segments whose ends lie more than one column apart, adding a bend at each cut in
   * between, so computeSpans and addRoutePoints only handle neighbouring columns. Each new bend
   * sits at the cut x with the interpolated y. It goes into both the event array and the graph's
   * bend list (event slot j matches bend j - 1), and the following events are renumbered. Example:
   * an edge from column 0 to column 3 gets bends at the cuts of columns 0 and 1, assigned to
   * columns 1 and 2.
   */
  private void insertBends(LayoutGraph graph, EdgeEvent[][] edgeEvents, Column[] columns) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeEvent[] eventList = edgeEvents[e.index()];
      EdgeEvent pe = eventList[0];
      for (int j = 1; j < eventList.length; j++) {
        EdgeEvent p = eventList[j];
        int diff = p.column.index - pe.column.index;
        while (diff > 1 || diff < -1) {
          if (diff > 0) {
            List newList = new ArrayList(Arrays.asList(eventList));
            Column column = columns[pe.column.index + 1];
            YPoint pPnt = pe.point;
            double dy = interpolateY(p.point, pPnt, pe.column);
            YPoint point = new YPoint(pe.column.x, dy);
            EdgeEvent ep = new EdgeEvent(e, point, j, EdgeEvent.POINT);
            ep.column = column;
            newList.add(j, ep);
            pe = ep;

            YList n = graph.getPointList(e);
            n.add(j - 1, point);
            graph.setPoints(e, n);
            for (int i1 = j + 1; i1 < newList.size(); i1++) {
              EdgeEvent edgeEvent = (EdgeEvent) newList.get(i1);
              edgeEvent.index = i1;
            }
            eventList = (EdgeEvent[]) newList.toArray(new EdgeEvent[newList.size()]);
            edgeEvents[e.index()] = eventList;
            // j follows the original event, which the insertion shifted one slot right, so
            // eventList[j] below is that event again.
            j++;
            diff--;
          } else {
            List newList = new ArrayList(Arrays.asList(eventList));
            Column column = columns[pe.column.index - 1];
            YPoint pPnt = pe.point;
            double dy = interpolateY(p.point, pPnt, column);
            YPoint point = new YPoint(column.x, dy);
            EdgeEvent ep = new EdgeEvent(e, point, j, EdgeEvent.POINT);
            ep.column = column;
            newList.add(j, ep);
            pe = ep;

            YList n = graph.getPointList(e);
            n.add(j - 1, point);
            graph.setPoints(e, n);
            for (int i1 = j + 1; i1 < newList.size(); i1++) {
              EdgeEvent edgeEvent = (EdgeEvent) newList.get(i1);
              edgeEvent.index = i1;
            }
            eventList = (EdgeEvent[]) newList.toArray(new EdgeEvent[newList.size()]);
            edgeEvents[e.index()] = eventList;
            j++;
            diff++;
          }
        }
        pe = eventList[j];
      }
    }
  }

  /**
   * Overrides the column of each edge's first and last event with its source or target node's
   * column, since a port can lie at an x that the sweep put into a column other than the node's.
   */
  private void assignColumns(LayoutGraph graph, Column[] columns, EdgeEvent[][] edgeEvents) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      Column c = columns[n.index()];
      for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
        EdgeEvent[] eventList = edgeEvents[e.index()];
        eventList[eventList.length - 1].column = c;
      }

      for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        edgeEvents[e.index()][0].column = c;
      }
    }
  }

  /**
   * Sweeps the sorted events once and cuts them into columns of about width w. A cut is considered
   * only at an event strictly right of the previous event and of everything reached so far; maxx
   * uses getPosition, so a node or block counts up to its right end. Edge segments open at a cut
   * are kept in the finished column's blocks and copied into the new column.
   */
  private Column[] createColumns(YList sortedEvents, EdgeEvent[][] edgeEvents, Column[] nc, double w) {
    ArrayList columns = new ArrayList();

    YList currentNodeList = new YList();
    YList edgeEvents_ = new YList();
    double prevX = -Double.MAX_VALUE;
    double minX = ((Event)sortedEvents.first()).position;
    double blockCompensation = 0d;
    Column current = new Column(Double.MAX_VALUE);
    columns.add(current);
    double maxx = minX;

    for (ListCell lc = sortedEvents.firstCell(); lc != null; lc = lc.succ()) {
      Event event = (Event)lc.getInfo();
      if (prevX < event.position && event.position > maxx) {
        // some nodes may span columns. care

        int delta = edgeEvents_.size();
        // The channel for the open segments, (n - 1) * edgeSpacing + spacing, is subtracted from
        // the available width, as is the previous cut's channel (blockCompensation); the width
        // never drops below 100. Example: w 500 with 3 open segments, edgeSpacing 5, spacing 10
        // and no previous channel gives 480.
        double blockWidth = 0;
        if(delta > 0) {
          blockWidth = (delta * edgeSpacing) - edgeSpacing + spacing;
        }
        double effW = Math.max((w - (blockCompensation)) - blockWidth, 100d);
        // A long stretch with no events can need several cuts in a row, each advancing the column
        // start by the effective width, so columns without nodes can arise.
        while (event.position >= (minX + effW)) {
          // the finished column keeps the open edge events, the new column continues with a copy
          YList closedEvents = edgeEvents_;
          edgeEvents_ = new YList(edgeEvents_);
          prevX = Math.max(prevX, minX + effW);
          blockCompensation = blockWidth;
          minX = Math.max(prevX, minX + effW);

          effW = Math.max((w - (blockCompensation)) - blockWidth, 100d);
          effW = Math.max(effW, minX - event.getPosition() + 1);
          current.blocks = closedEvents;
          current.x = prevX;
          current = newColumn(current, columns, edgeEvents_, prevX);
        }
        // The event starts inside the column but its right end (getPosition) passes the limit, so
        // the cut goes at the event's own x. A new column is made only if the current one already
        // holds something; otherwise the current column just starts here. Example: a column from 0
        // with effective width 400 and a node at 350 of width 100 reaching 450 is cut at 350.
        if(event.position > minX) {
          if(event.getPosition() > minX + effW) {
            YList closedEvents = edgeEvents_;
            edgeEvents_ = new YList(edgeEvents_);
            blockCompensation = blockWidth;
            minX = event.position;
            if(current.bounds.height >= 0) {
              effW = Math.max((w - (blockCompensation)) - blockWidth, 100d);
              effW = Math.max(effW, minX - event.getPosition() + 1);
              current.blocks = closedEvents;
              current.x = minX;
              current = newColumn(current, columns, edgeEvents_, minX);
            }
          }
        }
      }
      maxx = Math.max(maxx, event.getPosition());
      prevX = event.position;
      event.process(currentNodeList, edgeEvents_, current, edgeEvents, nc);
    }
    // The last column's cut x is the last event position.
    current.x = prevX;
    return (Column[])columns.toArray(new Column[columns.size()]);
  }

  /**
   * Appends a column whose index is its place in the list. For each open segment, the y at the
   * previous column's cut x is interpolated between the event point and the segment's other path
   * point: the next one for SOURCE events, the same-index one otherwise. Both columns' bounds are
   * extended over that y range, so the new column passes the height check in createColumns.
   */
  private Column newColumn(Column pc, ArrayList columns, YList edgeEvents_, double minX) {
    final Column c = new Column(Double.MAX_VALUE);
    c.index = columns.size();
    columns.add(c);
    if (edgeEvents_.size() > 0) {
      double miny = Double.MAX_VALUE;
      double maxy = -Double.MAX_VALUE;
      for (ListCell lc = edgeEvents_.firstCell(); lc != null; lc = lc.succ()) {
        EdgeEvent ee = (EdgeEvent)lc.getInfo();
        Edge e = ee.edge;
        YList pathList = ((LayoutGraph)e.getGraph()).getPathList(e);
        double dy = interpolateY(ee.point,
                                    (YPoint)(ee.kind == EdgeEvent.SOURCE ? pathList.get(ee.index + 1) : pathList.get(ee.index)),
                                    pc);
        miny = Math.min(miny, dy);
        maxy = Math.max(maxy, dy);
      }
      Rectangle2D.Double bounds = pc.bounds;
      Geom.calcUnion(bounds,
          new Rectangle2D.Double(pc.x, miny, 1, maxy - miny), bounds);
      c.bounds.setFrame(minX, miny, 1, maxy - miny);
    }
    return c;
  }

  /**
   * Linear interpolation of the segment's y at the column's x; a vertical segment gives the
   * midpoint of its ends. Example: (0,0) and (100,50) at x 40 give 20.
   */
  private double interpolateY(YPoint cPnt, YPoint pPnt, Column pc) {
    double dy;
    if (cPnt.x == pPnt.x) {
      dy = 0.5 * (pPnt.y + cPnt.y);
    } else {
      dy = pPnt.y + (cPnt.y - pPnt.y) * (pc.x - pPnt.x) / (cPnt.x - pPnt.x);
    }
    return dy;
  }

  // routes an edge segment around the columns between lastColumn and currentColumn
  private void addRoutePoints(Column currentColumn, Column lastColumn, Column[] columns, YPoint lastPos,
                              YPoint currentPoint, YList newList, int order) {
    // Walks each cut between the two columns. width is the lane span (crossings - 1) *
    // edgeSpacing, and offset = order * edgeSpacing picks this edge's lane, so edges crossing the
    // same cut stay apart. Example: 3 crossings with edgeSpacing 5 give width 10 and lanes at
    // offsets 0, 5 and 10.
    int diff = currentColumn.index - lastColumn.index;
    if (diff != 0) {
      double offset = order * edgeSpacing;
      if (diff > 0) {
        for (int ci = lastColumn.index; ci < currentColumn.index; ci++) {
          Column c = columns[ci];
          double width = c.crossings.size() * edgeSpacing - edgeSpacing;
          double y = interpolateY(lastPos, currentPoint, c);
          Column next = columns[ci + 1];
          Rectangle2D.Double cb = c.bounds;
          if (mirroringEnabled) {
            // Into an odd column the route leaves to the right, turns past the wider of both right
            // edges and re-enters the rotated next column at the mirrored y. Into an even column
            // it starts from the mirrored point and turns on the left side.
            if ((currentColumn.index & 1) == 1) {
              newList.add(new YPoint(c.x + c.offsetX, y + c.offsetY));
              double maxX = Math.max(c.bounds.getMaxX() + c.offsetX + spacing,
                                     next.bounds.getMaxX() + next.offsetX + spacing);
              newList.add(new YPoint(maxX + width - offset, y + c.offsetY));
              double my = next.offsetY + next.bounds.y + (next.bounds.y + next.bounds.height - y);
              newList.add(new YPoint(maxX + width - offset, my));
              newList.add(new YPoint(next.offsetX + next.bounds.x + (next.bounds.getMaxX() - c.x), my));
            }
            else {
              double my = cb.y + c.offsetY + (cb.y + cb.height - y);
              newList.add(new YPoint(c.bounds.x + c.offsetX + (cb.getMaxX() - c.x), my));
              double minX = Math.min(c.bounds.x + c.offsetX - spacing, next.bounds.x + next.offsetX - spacing);
              newList.add(new YPoint(minX - offset, my));
              double ny = y + next.offsetY;
              newList.add(new YPoint(minX - offset, ny));
              newList.add(new YPoint(c.x + next.offsetX, ny));
            }
          }
          else {
            // Without mirroring, the detour has six points: at the cut in the old column, right to
            // a lane past that column, down below it, left to a lane before the next column, to
            // the crossing height there, and onto the cut.
            newList.add(new YPoint(c.x + c.offsetX, y + c.offsetY));
            double rx = cb.getMaxX() + c.offsetX + spacing;
            newList.add(new YPoint(rx + width - offset, y + c.offsetY));
            double by = c.offsetY + cb.getMaxY() + spacing + width - offset;
            newList.add(new YPoint(rx + width - offset, by));
            newList.add(new YPoint(next.bounds.x + next.offsetX - spacing - offset, by));
            newList.add(new YPoint(next.bounds.x + next.offsetX - spacing - offset, y + next.offsetY));
            newList.add(new YPoint(c.x + next.offsetX, y + next.offsetY));
          }
        }
      }
      else {
        // Moving back to an earlier column: the crossing is stored in the left column prev, so
        // prev's crossings and cut x give the lane span and height, and the routes go round in the
        // opposite direction.
        for (int ci = lastColumn.index; ci > currentColumn.index; ci--) {
          Column c = columns[ci];
          Column prev = columns[ci - 1];
          double width = prev.crossings.size() * edgeSpacing - edgeSpacing;
          double y = interpolateY(currentPoint, lastPos, prev);
          if (mirroringEnabled) {
            Rectangle2D.Double pb = prev.bounds;
            if ((currentColumn.index & 1) == 1) {
              double my = pb.y + prev.offsetY + (pb.y + pb.height - y);
              newList.add(new YPoint(prev.x + c.offsetX, y + c.offsetY));
              double minX = Math.min(prev.bounds.x + prev.offsetX, c.bounds.x + c.offsetX);
              newList.add(new YPoint(minX - spacing - offset, y + c.offsetY));
              newList.add(new YPoint(minX - spacing - offset, my));
              newList.add(new YPoint(prev.offsetX + prev.bounds.x + (prev.bounds.getMaxX() - prev.x), my));
            }
            else {
              double ny = y + prev.offsetY;
              double my = c.offsetY + c.bounds.y + (c.bounds.y + c.bounds.height - y);
              double maxX = Math.max(c.bounds.getMaxX() + c.offsetX, prev.bounds.getMaxX() + prev.offsetX);
              newList.add(new YPoint(c.offsetX + c.x + c.bounds.getMaxX() - c.x, my));
              newList.add(new YPoint(maxX + spacing + width - offset, my));
              newList.add(new YPoint(maxX + spacing + width - offset, ny));
              newList.add(new YPoint(prev.x + prev.offsetX, ny));
            }
          }
          else {
            newList.add(new YPoint(prev.x + c.offsetX, y + c.offsetY));
            newList.add(new YPoint(c.bounds.x + c.offsetX - spacing - offset, y + c.offsetY));
            double by = prev.offsetY + prev.bounds.getMaxY() + spacing + width - offset;
            newList.add(new YPoint(c.bounds.x + c.offsetX - spacing - offset, by));
            newList.add(new YPoint(prev.bounds.getMaxX() + prev.offsetX + spacing + width - offset, by));
            newList.add(new YPoint(prev.bounds.getMaxX() + prev.offsetX + spacing + width - offset, y + prev.offsetY));
            newList.add(new YPoint(prev.x + prev.offsetX, y + prev.offsetY));
          }
        }
      }
    }
  }

  /**
   * State of one column. x is the cut position at its right end in original coordinates (MAX_VALUE
   * until set), and offsetX and offsetY are the translation applied when stacking. bounds unites
   * its contents in original coordinates, with negative size meaning nothing added. crossings
   * holds events of segments leaving it to the right, and blocks holds the segments open at its
   * right cut.
   */
  private static class Column {
    double x;
    double offsetX;
    double offsetY;
    int index;
    final YList nodes = new YList();
    final YList events = new YList();
    final YList crossings = new YList();
    final Rectangle2D.Double bounds = new Rectangle2D.Double(0, 0, -1, -1);
    YList blocks;

    public Column(double x) {
      this.x = x;
    }
  }

  /**
   * Sweep event ordered by its x. getPosition is the right-most x the event reaches, which
   * createColumns uses to avoid cutting through it; process updates the sweep state.
   */
  private static abstract class Event implements Comparable {
    double position;
    Column column;

    protected Event(double position) {
      this.position = position;
    }

    /**
     * Orders by x alone; subclasses break ties.
     */
    public int compareTo(Object o) {
      Event e = (Event) o;
      double diff = position - e.position;
      return diff > 0 ? 1 : diff < 0 ? -1 : 0;
    }

    public abstract double getPosition();

    public abstract void process(YList currentNodeList, YList edgeEvents_, Column current, EdgeEvent[][] edgeEvents, Column[] nc);
  }

  private static class NodeEvent extends Event {
    static final int BEGIN = 0;
    static final int END = 1;

    final Node node;
    final int type;

    public NodeEvent(Node node, double x, int type) {
      super(x);
      this.node = node;
      this.type = type;
    }

    /**
     * Ties at equal x: among node events the higher node index comes first, and for one node END
     * comes before BEGIN. Node events come after edge events. Against a block event the result
     * depends on whether both are begins.
     */
    public int compareTo(Object o) {
      int result = super.compareTo(o);
      if (result == 0) {
        if (o instanceof NodeEvent) {
          NodeEvent nb = (NodeEvent) o;
          int delta = nb.node.index() - node.index();
          if(delta == 0) {
            delta = nb.type - type;
          }
          return delta;
        } else if (o instanceof BlockEvent) {
          return ((BlockEvent)o).begin == (type == BEGIN) ? -1 : 1;
        }
        return 1;
      }
      return result;
    }

    /**
     * A BEGIN reaches the node's right edge, so the cut test sees the whole node width at its
     * start.
     */
    public double getPosition() {
      if (type == BEGIN) {
        return ((LayoutGraph)node.getGraph()).getNodeLayout(node).getWidth() + position;
      } else {
        return position;
      }
    }

    public String toString() {
      return "NodeEvent{" +
             "node=" + node +
             ", type=" + type +
             ", x=" + position +
             '}';
    }

    /**
     * The first event of a node puts it into the pending list; the second removes it, adds the
     * node to the current column and merges its rectangle into the column bounds. nc records the
     * current column at both events, so the later one stays.
     */
    public void process(YList currentNodeList, YList edgeEvents_, Column current, EdgeEvent[][] edgeEvents, Column[] nc) {
      nc[node.index()] = current;
      column = current;
      for (ListCell lc = currentNodeList.firstCell(); lc != null; lc = lc.succ()) {
        Node n = (Node) lc.getInfo();
        if (n == node) {
          currentNodeList.removeCell(lc);
          current.nodes.add(n);
          column = current;
          NodeLayout nl = ((LayoutGraph)n.getGraph()).getLayout(n);
          Geom.calcUnion(current.bounds,
              new Rectangle2D.Double(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight()), current.bounds);
          return;
        }
      }
      currentNodeList.add(node);
    }
  }

  private static class BlockEvent extends Event {
    boolean begin;
    double extent;

    protected BlockEvent(double x, boolean begin) {
      super(x);
      this.begin = begin;
      extent = x;
    }

    /**
     * The begin event's extent is the block end, so the whole block counts as reached once its
     * start is processed.
     */
    public double getPosition() {
      return extent;
    }

    public int compareTo(Object o) {
      int result = super.compareTo(o);
      if(result == 0) {
        if(o instanceof BlockEvent && ((BlockEvent)o).begin == begin) {
          return 0;
        }
        return begin ? -1 : 1;
      }
      return result;
    }

    public void process(YList currentNodeList, YList edgeEvents_, Column current, EdgeEvent[][] edgeEvents, Column[] nc) {

    }

    public String toString() {
      return "BlockEvent{" +
             "x = " + position +
             ", begin=" + begin +
             ", extent=" + extent +
             '}';
    }
  }

  private static class EdgeEvent extends Event {
    static final int SOURCE = 0;
    static final int POINT = 1;
    static final int TARGET = 2;

    private final Edge edge;
    private final YPoint point;
    private int index;
    private final int kind;
    double key;
    int order;


    public EdgeEvent(Edge edge, YPoint point, int index, int kind) {
      super(point.x);
      this.edge = edge;
      this.point = point;
      this.index = index;
      this.kind = kind;
    }

    /**
     * Ties: descending edge index, then descending event index, then descending kind; edge events
     * come before begin blocks and after end blocks.
     */
    public int compareTo(Object o) {
      int result = super.compareTo(o);
      if (result == 0) {
        if (o instanceof EdgeEvent) {
          EdgeEvent eb = (EdgeEvent) o;
          int delta = eb.edge.index() - edge.index();
          if (delta == 0) {
            delta = eb.index - index;
            if(delta == 0) {
              delta = eb.kind - kind;
            }
            return delta;
          }
          return delta;
        } else if (o instanceof BlockEvent) {
          return ((BlockEvent)o).begin ? -1 : 1;
        }
        return -1;
      }
      return result;
    }

    /**
     * A POINT reaches only its own x; a SOURCE or TARGET reaches at least the right edge of the
     * edge's source or target node respectively.
     */
    public double getPosition() {
      if (kind == POINT) {
        return position;
      } else if (kind == SOURCE) {
        Node n = edge.source();
        NodeLayout nl = ((LayoutGraph)n.getGraph()).getNodeLayout(n);
        return Math.max(position, nl.getX() + nl.getWidth());
      } else if (kind == TARGET) {
        Node n = edge.target();
        NodeLayout nl = ((LayoutGraph)n.getGraph()).getNodeLayout(n);
        return Math.max(position, nl.getX() + nl.getWidth());
      } else {
        return position;
      }
    }

    /**
     * Merges the point into the current column bounds, then pairs segment ends: if the matching
     * end is already open it is closed, otherwise this end stays open in edgeEvents_. A bend ends
     * segment index and starts segment index + 1, so it can match two open entries, and it opens a
     * SOURCE-kind event for the segment it starts when that segment is not open yet.
     */
    public void process(YList currentNodeList, YList edgeEvents_, Column current, EdgeEvent[][] edgeEvents, Column[] nc) {
      this.column = current;
      Rectangle2D.Double b = column.bounds;
      Geom.calcUnion(b,
          new Rectangle2D.Double(point.x, point.y, 1, 1), b);
      if (kind == SOURCE || kind == TARGET) {
        for (ListCell lc = edgeEvents_.firstCell(); lc != null; lc = lc.succ()) {
          EdgeEvent eb = (EdgeEvent) lc.getInfo();
          if (eb.edge == edge && eb.index == index) {
            edgeEvents_.removeCell(lc);
            current.events.add(this);
            return;
          }
        }
        edgeEvents_.add(this);
      } else if (kind == POINT) {
        edgeEvents[edge.index()][index + 1].column = current;
        boolean seen1 = false;
        boolean seen2 = false;
        for (ListCell lc = edgeEvents_.firstCell(); lc != null; lc = lc.succ()) {
          EdgeEvent eb = (EdgeEvent) lc.getInfo();
          if (eb.edge == edge) {
            if (eb.index == index) {
              edgeEvents_.removeCell(lc);
              current.events.add(this);
              seen1 = true;
              if (seen2) {
                return;
              }
            }
            if (eb.index == index + 1) {
              edgeEvents_.removeCell(lc);
              current.events.add(eb);
              seen2 = true;
              if (seen1) {
                return;
              }
            }
          }
        }
        if (!seen1) {
          edgeEvents_.add(this);
        }
        if (!seen2) {
          edgeEvents_.add(new EdgeEvent(edge, point, index + 1, SOURCE));
        }
      }
    }

    public String toString() {
      return "EdgeEvent{" +
             "edge=" + edge +
             ", point=" + point +
             ", index=" + index +
             ", type=" + kind +
             ", x=" + position +
             '}';
    }
  }
}
