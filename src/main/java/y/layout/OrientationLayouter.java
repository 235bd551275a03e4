package y.layout;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.NodeCursor;
import y.base.YCursor;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.util.DataProviderAdapter;

/**
 * A stage for core layouters that work top-to-bottom: it turns the graph so
 * that the core sees the wanted orientation as top-to-bottom, runs the core and
 * turns the result back. Nodes, bends, ports, port constraints and the label
 * data under {@link LabelLayoutKeys} are turned. Left-to-right maps the top of a
 * top-to-bottom layout to the left and its left to the bottom; right-to-left maps
 * the top to the right and the left to the top; bottom-to-top mirrors it vertically.
 */
public class OrientationLayouter extends AbstractLayoutStage
{
  /** Orientation: layers from top to bottom, the identity. */
  public static final byte TOP_TO_BOTTOM = 0;
  /** Orientation: layers from left to right. */
  public static final byte LEFT_TO_RIGHT = 1;
  /** Orientation: layers from bottom to top. */
  public static final byte BOTTOM_TO_TOP = 2;
  /** Orientation: layers from right to left. */
  public static final byte RIGHT_TO_LEFT = 3;

  private static final Object[] PC_KEYS = {
    PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY};

  private final byte orientation;
  private final DataProvider[] savedPortConstraints = new DataProvider[2];

  /**
   * Creates a stage for the given orientation.
   */
  public OrientationLayouter(byte orientation)
  {
    this.orientation = orientation;
  }

  public boolean canLayout(LayoutGraph graph)
  {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph)
  {
    prepareOrientationChange(graph);
    try {
      doLayoutCore(graph);
    } finally {
      completeOrientationChange(graph);
    }
  }

  /**
   * Turns the graph from its orientation into top-to-bottom space.
   */
  public void prepareOrientationChange(LayoutGraph graph)
  {
    transform(graph, true);
    for (int i = 0; i < PC_KEYS.length; i++) {
      final DataProvider dp = graph.getDataProvider(PC_KEYS[i]);
      savedPortConstraints[i] = dp;
      if (dp != null) {
        graph.addDataProvider(PC_KEYS[i], new DataProviderAdapter() {
          public Object get(Object edge)
          {
            PortConstraint pc = (PortConstraint) dp.get(edge);
            return pc == null ? null
                   : PortConstraint.create(mapSide(orientation, true, pc.getSide()), pc.isStrong());
          }
        });
      }
    }
  }

  /**
   * Turns the graph from top-to-bottom space back into its orientation.
   */
  public void completeOrientationChange(LayoutGraph graph)
  {
    for (int i = 0; i < PC_KEYS.length; i++) {
      if (savedPortConstraints[i] != null) {
        graph.addDataProvider(PC_KEYS[i], savedPortConstraints[i]);
        savedPortConstraints[i] = null;
      }
    }
    transform(graph, false);
  }

  private void transform(LayoutGraph graph, boolean prepare)
  {
    boolean swap = orientation == LEFT_TO_RIGHT || orientation == RIGHT_TO_LEFT;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      NodeLayout nl = graph.getLayout(nc.node());
      YPoint c = map(orientation, prepare, nl.getX() + nl.getWidth() / 2, nl.getY() + nl.getHeight() / 2);
      if (swap) {
        nl.setSize(nl.getHeight(), nl.getWidth());
      }
      nl.setLocation(c.x - nl.getWidth() / 2, c.y - nl.getHeight() / 2);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeLayout el = graph.getLayout(ec.edge());
      for (int i = 0; i < el.pointCount(); i++) {
        YPoint p = el.getPoint(i);
        p = map(orientation, prepare, p.x, p.y);
        el.setPoint(i, p.x, p.y);
      }
      YPoint sp = el.getSourcePoint();
      YPoint tp = el.getTargetPoint();
      if (sp != null) {
        el.setSourcePoint(map(orientation, prepare, sp.x, sp.y));
      }
      if (tp != null) {
        el.setTargetPoint(map(orientation, prepare, tp.x, tp.y));
      }
    }
    transformLabels(graph, graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY), graph.nodes(), prepare);
    transformLabels(graph, graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY), graph.edges(), prepare);
  }

  private void transformLabels(LayoutGraph graph, DataProvider labels, YCursor elements, boolean prepare)
  {
    if (labels == null) {
      return;
    }
    for (; elements.ok(); elements.next()) {
      LabelLayoutData[] data = (LabelLayoutData[]) labels.get(elements.current());
      for (int i = 0; data != null && i < data.length; i++) {
        YRectangle box = data[i].getBounds();
        YPoint p1 = map(orientation, prepare, box.x, box.y);
        YPoint p2 = map(orientation, prepare, box.x + box.width, box.y + box.height);
        data[i] = new LabelLayoutData(Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y), data[i].getPreferredPlacement());
        data[i].setLocation(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y));
      }
    }
  }

  /**
   * Maps a point, or a vector, from the given orientation into top-to-bottom
   * space (prepare) or back.
   */
  static YPoint map(byte orientation, boolean prepare, double x, double y)
  {
    switch (orientation) {
      case LEFT_TO_RIGHT:
        return prepare ? new YPoint(-y, x) : new YPoint(y, -x);
      case RIGHT_TO_LEFT:
        return prepare ? new YPoint(y, -x) : new YPoint(-y, x);
      case BOTTOM_TO_TOP:
        return new YPoint(x, -y);
      default:
        return new YPoint(x, y);
    }
  }

  /**
   * Maps a side (NORTH, SOUTH, EAST or WEST of {@link PortConstraint}) like {@link #map}.
   */
  static byte mapSide(byte orientation, boolean prepare, byte side)
  {
    YPoint v;
    switch (side) {
      case PortConstraint.NORTH: v = map(orientation, prepare, 0, -1); break;
      case PortConstraint.SOUTH: v = map(orientation, prepare, 0, 1); break;
      case PortConstraint.EAST: v = map(orientation, prepare, 1, 0); break;
      case PortConstraint.WEST: v = map(orientation, prepare, -1, 0); break;
      default: return side;
    }
    return v.x > 0 ? PortConstraint.EAST : v.x < 0 ? PortConstraint.WEST
           : v.y > 0 ? PortConstraint.SOUTH : PortConstraint.NORTH;
  }
}
