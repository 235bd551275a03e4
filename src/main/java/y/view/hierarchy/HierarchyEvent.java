package y.view.hierarchy;

import java.util.EventObject;

import y.base.Graph;

/**
 * Tells of a change of a hierarchy. The source is the {@link HierarchyManager}.
 */
public class HierarchyEvent extends EventObject {
  /** A node is about to change its type; the data is the node. */
  public static final int NODE_TYPE_CHANGED = 6;
  /** An edge is about to become an inter edge or a normal edge; the data is the edge. */
  public static final int INTER_EDGE_CONVERSION = 7;
  /** Nodes moved to another parent; the data is the list of nodes, the context their former parent. */
  public static final int PARENT_CHANGED = 8;
  /** A node has changed its type; the data is the node. */
  public static final int NODE_TYPE_CONVERTED = 9;

  private final int type;
  private final Graph graph;
  private final Object data;
  private final Object context;

  public HierarchyEvent(HierarchyManager source, int type, Graph graph, Object data, Object context) {
    super(source);
    this.type = type;
    this.graph = graph;
    this.data = data;
    this.context = context;
  }

  public int getType() {
    return type;
  }

  /** Returns the graph the change happened in. */
  public Graph getGraph() {
    return graph;
  }

  public Object getData() {
    return data;
  }

  public Object getContext() {
    return context;
  }
}
