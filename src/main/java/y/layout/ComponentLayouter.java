package y.layout;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.grouping.GroupingKeys;
import y.util.GraphPartitionManager;
import y.util.Maps;

/**
 * A stage that lays out each connected component of the graph on its own with
 * the core layouter, then arranges the components side by side without
 * overlap. A group node and its content count as one component.
 */
public class ComponentLayouter extends AbstractLayoutStage
{
  /** Style: the components stay where the core put them. */
  public static final byte STYLE_NONE = 0;
  /** Style: the components are put in rows, biggest first, so that the whole gets near the preferred size. */
  public static final byte STYLE_ROWS = 1;
  /** Style: like rows, but the row width is chosen that fits the preferred size best. */
  public static final byte STYLE_PACKED_COMPACT_RECTANGLE = 5;
  /** Modifier: each component first returns to where it was before the layout. */
  public static final byte STYLE_MODIFIER_AS_IS = 32;
  /** Modifier: with STYLE_NONE, overlapping components are pushed to the right until they are apart. */
  public static final byte STYLE_MODIFIER_NO_OVERLAP = 64;

  private byte style = STYLE_ROWS;
  private double componentSpacing = 20;
  private double gridSpacing;
  private double preferredWidth = 600;
  private double preferredHeight = 400;

  /**
   * Creates a component layouter without core layouter.
   */
  public ComponentLayouter()
  {
  }

  /**
   * Creates a component layouter for the given core layouter.
   */
  public ComponentLayouter(Layouter core)
  {
    super(core);
  }

  /** Sets the style: a base style, optionally or-ed with modifiers. */
  public void setStyle(byte style)
  {
    this.style = style;
  }

  /** Sets the least distance between two components. */
  public void setComponentSpacing(double spacing)
  {
    this.componentSpacing = spacing;
  }

  /** Sets the grid the components are moved on; 0 for none. */
  public void setGridSpacing(double spacing)
  {
    this.gridSpacing = spacing;
  }

  /** Sets the size whose aspect ratio the arrangement aims at. */
  public void setPreferredLayoutSize(double width, double height)
  {
    this.preferredWidth = width;
    this.preferredHeight = height;
  }

  public boolean canLayout(LayoutGraph graph)
  {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph)
  {
    NodeList[] components = findComponents(graph);
    if (components.length < 2) {
      doLayoutCore(graph);
      return;
    }
    Object[] ids = new Object[graph.N()];
    for (int i = 0; i < components.length; i++) {
      for (NodeCursor nc = components[i].nodes(); nc.ok(); nc.next()) {
        ids[nc.node().index()] = new Integer(i);
      }
    }
    GraphPartitionManager partitions = new GraphPartitionManager(graph, Maps.createIndexNodeMap(ids));
    Rectangle2D[] sketch = new Rectangle2D[components.length];
    Rectangle2D[] boxes = new Rectangle2D[components.length];
    try {
      for (int i = 0; i < components.length; i++) {
        partitions.displayPartition(new Integer(i));
        sketch[i] = LayoutTool.getBoundingBox(graph, graph.nodes(), graph.edges());
        doLayoutCore(graph);
        boxes[i] = LayoutTool.getBoundingBox(graph, graph.nodes(), graph.edges());
      }
    } finally {
      partitions.unhideAll();
    }
    arrange(graph, components, boxes, sketch);
  }

  /**
   * Returns the connected components; nodes linked by an edge or by the
   * grouping hierarchy belong to the same component.
   */
  private static NodeList[] findComponents(LayoutGraph graph)
  {
    Node[] nodes = graph.getNodeArray();
    int[] parent = new int[graph.N()];
    for (int i = 0; i < parent.length; i++) {
      parent[i] = i;
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      union(parent, e.source().index(), e.target().index());
    }
    DataProvider nodeIds = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    DataProvider parentIds = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    if (nodeIds != null && parentIds != null) {
      Map idToNode = new HashMap();
      for (int i = 0; i < nodes.length; i++) {
        idToNode.put(nodeIds.get(nodes[i]), nodes[i]);
      }
      for (int i = 0; i < nodes.length; i++) {
        Object parentId = parentIds.get(nodes[i]);
        Node group = parentId == null ? null : (Node) idToNode.get(parentId);
        if (group != null) {
          union(parent, i, group.index());
        }
      }
    }
    Map roots = new HashMap();
    for (int i = 0; i < nodes.length; i++) {
      Integer root = new Integer(find(parent, i));
      NodeList list = (NodeList) roots.get(root);
      if (list == null) {
        list = new NodeList();
        roots.put(root, list);
      }
      list.add(nodes[i]);
    }
    NodeList[] components = (NodeList[]) roots.values().toArray(new NodeList[roots.size()]);
    Arrays.sort(components, new Comparator() {
      public int compare(Object o1, Object o2)
      {
        return ((NodeList) o1).firstNode().index() - ((NodeList) o2).firstNode().index();
      }
    });
    return components;
  }

  private static int find(int[] parent, int i)
  {
    while (parent[i] != i) {
      parent[i] = parent[parent[i]];
      i = parent[i];
    }
    return i;
  }

  private static void union(int[] parent, int i, int j)
  {
    parent[find(parent, i)] = find(parent, j);
  }

  /**
   * Moves the laid out components according to the style.
   */
  private void arrange(LayoutGraph graph, NodeList[] components, Rectangle2D[] boxes, Rectangle2D[] sketch)
  {
    int n = components.length;
    double[] x = new double[n];
    double[] y = new double[n];
    boolean asIs = (style & STYLE_MODIFIER_AS_IS) != 0;
    for (int i = 0; i < n; i++) {
      x[i] = asIs ? sketch[i].getCenterX() - boxes[i].getWidth() / 2 : boxes[i].getX();
      y[i] = asIs ? sketch[i].getCenterY() - boxes[i].getHeight() / 2 : boxes[i].getY();
    }
    int base = style & 31;
    if (base == STYLE_ROWS || base == STYLE_PACKED_COMPACT_RECTANGLE) {
      arrangeInRows(boxes, x, y, base == STYLE_PACKED_COMPACT_RECTANGLE);
    } else if ((style & STYLE_MODIFIER_NO_OVERLAP) != 0) {
      removeOverlaps(boxes, x, y);
    }
    for (int i = 0; i < n; i++) {
      double tx = gridSpacing > 0 ? Math.round(x[i] / gridSpacing) * gridSpacing : x[i];
      double ty = gridSpacing > 0 ? Math.round(y[i] / gridSpacing) * gridSpacing : y[i];
      LayoutTool.moveSubgraph(graph, components[i].nodes(), tx - boxes[i].getX(), ty - boxes[i].getY());
    }
  }

  /**
   * Puts the components in rows, biggest first, starting at the upper left
   * corner of their current extent. The row width is picked so that the whole
   * needs the least scaling to fit the preferred size; unless packed, it is
   * simply the width of a square of the components' area stretched to the
   * preferred aspect ratio.
   */
  private void arrangeInRows(final Rectangle2D[] boxes, double[] x, double[] y, boolean packed)
  {
    Integer[] order = new Integer[boxes.length];
    double area = 0;
    double maxWidth = 0;
    double originX = Double.MAX_VALUE;
    double originY = Double.MAX_VALUE;
    for (int i = 0; i < boxes.length; i++) {
      order[i] = new Integer(i);
      area += (boxes[i].getWidth() + componentSpacing) * (boxes[i].getHeight() + componentSpacing);
      maxWidth = Math.max(maxWidth, boxes[i].getWidth() + componentSpacing);
      originX = Math.min(originX, x[i]);
      originY = Math.min(originY, y[i]);
    }
    Arrays.sort(order, new Comparator() {
      public int compare(Object o1, Object o2)
      {
        return Double.compare(boxes[((Integer) o2).intValue()].getHeight(),
                              boxes[((Integer) o1).intValue()].getHeight());
      }
    });
    double rowWidth = Math.max(maxWidth, Math.sqrt(area * preferredWidth / preferredHeight));
    if (packed) {
      double bestScale = Double.MAX_VALUE;
      double width = 0;
      for (int k = 0; k < order.length; k++) {
        width += boxes[order[k].intValue()].getWidth() + componentSpacing;
        double[] extent = placeRows(boxes, order, Math.max(maxWidth, width), originX, originY, x, y);
        double scale = Math.max(extent[0] / preferredWidth, extent[1] / preferredHeight);
        if (scale < bestScale) {
          bestScale = scale;
          rowWidth = Math.max(maxWidth, width);
        }
      }
    }
    placeRows(boxes, order, rowWidth, originX, originY, x, y);
  }

  /**
   * Places the boxes in the given order in rows of at most the given width and
   * returns the width and height of the result.
   */
  private double[] placeRows(Rectangle2D[] boxes, Integer[] order, double rowWidth,
                             double originX, double originY, double[] x, double[] y)
  {
    double cx = 0;
    double cy = 0;
    double rowHeight = 0;
    double width = 0;
    for (int k = 0; k < order.length; k++) {
      Rectangle2D box = boxes[order[k].intValue()];
      if (cx > 0 && cx + box.getWidth() > rowWidth) {
        cx = 0;
        cy += rowHeight + componentSpacing;
        rowHeight = 0;
      }
      x[order[k].intValue()] = originX + cx;
      y[order[k].intValue()] = originY + cy;
      width = Math.max(width, cx + box.getWidth());
      cx += box.getWidth() + componentSpacing;
      rowHeight = Math.max(rowHeight, box.getHeight());
    }
    return new double[]{width, cy + rowHeight};
  }

  /**
   * Visits the components from left to right and moves each one right of any
   * earlier one it overlaps.
   */
  private void removeOverlaps(final Rectangle2D[] boxes, final double[] x, double[] y)
  {
    Integer[] order = new Integer[boxes.length];
    for (int i = 0; i < order.length; i++) {
      order[i] = new Integer(i);
    }
    Arrays.sort(order, new Comparator() {
      public int compare(Object o1, Object o2)
      {
        return Double.compare(x[((Integer) o1).intValue()], x[((Integer) o2).intValue()]);
      }
    });
    for (int k = 1; k < order.length; k++) {
      int i = order[k].intValue();
      for (int l = 0; l < k; l++) {
        int j = order[l].intValue();
        if (x[i] < x[j] + boxes[j].getWidth() + componentSpacing && x[j] < x[i] + boxes[i].getWidth() + componentSpacing
            && y[i] < y[j] + boxes[j].getHeight() + componentSpacing && y[j] < y[i] + boxes[i].getHeight() + componentSpacing) {
          x[i] = x[j] + boxes[j].getWidth() + componentSpacing;
          l = -1;
        }
      }
    }
  }
}
