package y.view;

import java.util.Iterator;

import y.base.Edge;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;

/**
 * Tells which elements of a {@link Graph2D} lie at a point in world coordinates.
 * The element types are asked for by number, in order of priority:
 * 0 bends, 1 ports, 2 edge labels, 3 edges, 4 nodes, 5 node labels.
 * Within each type the topmost element comes first.
 * An exhaustive hit info finds every element of the asked types at the point;
 * otherwise it keeps only the topmost element of the first type that has one.
 */
public class HitInfo
{
  private static final int[] TRAVERSAL_TYPES = {
    Graph2DTraversal.BENDS, Graph2DTraversal.PORTS, Graph2DTraversal.EDGE_LABELS,
    Graph2DTraversal.EDGES, Graph2DTraversal.NODES, Graph2DTraversal.NODE_LABELS
  };

  private final YList[] hits = new YList[6];

  /**
   * Finds the elements of the given type at (x, y) in the graph of a view.
   */
  public HitInfo(Graph2DView view, double x, double y, boolean exhaustive, int type)
  {
    this(view.getGraph2D(), x, y, exhaustive, new int[]{type});
  }

  /**
   * Finds the elements of the six given types at (x, y), the first type first.
   */
  public HitInfo(Graph2D graph, double x, double y, boolean exhaustive,
                 int t0, int t1, int t2, int t3, int t4, int t5)
  {
    this(graph, x, y, exhaustive, new int[]{t0, t1, t2, t3, t4, t5});
  }

  private HitInfo(Graph2D graph, double x, double y, boolean exhaustive, int[] types)
  {
    int mask = 0;
    for (int i = 0; i < hits.length; i++) {
      hits[i] = new YList();
    }
    for (int i = 0; i < types.length; i++) {
      mask |= TRAVERSAL_TYPES[types[i]];
    }
    Iterator it = new DefaultGraph2DTraversal().firstToLast(graph, mask);
    while (it.hasNext()) {
      Object o = it.next();
      int type = typeOf(o);
      if ((mask & TRAVERSAL_TYPES[type]) != 0 && isHit(graph, o, x, y)) {
        hits[type].addFirst(o);
      }
    }
    if (!exhaustive) {
      boolean found = false;
      for (int i = 0; i < types.length; i++) {
        YList list = hits[types[i]];
        if (found) {
          list.clear();
        } else if (!list.isEmpty()) {
          found = true;
          while (list.size() > 1) {
            list.popLast();
          }
        }
      }
    }
  }

  private static int typeOf(Object o)
  {
    if (o instanceof Bend) {
      return 0;
    } else if (o instanceof Port) {
      return 1;
    } else if (o instanceof EdgeLabel) {
      return 2;
    } else if (o instanceof Edge) {
      return 3;
    } else if (o instanceof Node) {
      return 4;
    }
    return 5;
  }

  private static boolean isHit(Graph2D graph, Object o, double x, double y)
  {
    if (o instanceof Node) {
      NodeRealizer nr = graph.getRealizer((Node) o);
      return nr.isVisible() && nr.contains(x, y);
    } else if (o instanceof Edge) {
      EdgeRealizer er = graph.getRealizer((Edge) o);
      return er.isVisible() && er.contains(x, y);
    } else if (o instanceof Bend) {
      return ((Bend) o).contains(x, y);
    } else if (o instanceof Port) {
      return ((Port) o).contains(x, y);
    } else {
      YLabel label = (YLabel) o;
      return label.isVisible() && label.contains(x, y);
    }
  }

  /** Returns the topmost hit node or <code>null</code>. */
  public Node getHitNode()
  {
    return (Node) first(4);
  }

  /** Returns the topmost hit edge or <code>null</code>. */
  public Edge getHitEdge()
  {
    return (Edge) first(3);
  }

  /** Returns the topmost hit bend or <code>null</code>. */
  public Bend getHitBend()
  {
    return (Bend) first(0);
  }

  /** Returns the topmost hit port or <code>null</code>. */
  public Port getHitPort()
  {
    return (Port) first(1);
  }

  /** Returns the topmost hit edge label or <code>null</code>. */
  public EdgeLabel getHitEdgeLabel()
  {
    return (EdgeLabel) first(2);
  }

  /** Returns the topmost hit node label or <code>null</code>. */
  public NodeLabel getHitNodeLabel()
  {
    return (NodeLabel) first(5);
  }

  /** Returns a cursor over all hit node labels, the topmost first. */
  public YCursor hitNodeLabels()
  {
    return hits[5].cursor();
  }

  /** Whether anything was hit. */
  public boolean hasHits()
  {
    for (int i = 0; i < hits.length; i++) {
      if (!hits[i].isEmpty()) {
        return true;
      }
    }
    return false;
  }

  private Object first(int type)
  {
    return hits[type].isEmpty() ? null : hits[type].first();
  }
}
