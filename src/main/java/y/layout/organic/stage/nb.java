package y.layout.organic.stage;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.CopiedLayoutGraph;

/**
 * Maps the nodes and edges of the original graph to those of the {@link CopiedLayoutGraph} the
 * engine lays out. The table is rebuilt when a lookup misses, for example after the copy was
 * brought in line with the original.
 */
public class nb extends hc
{
  private final ic engine;
  private final Map copies = new HashMap();

  public nb(ic engine)
  {
    this.engine = engine;
  }

  Node map(Node node)
  {
    return (Node) lookup(node);
  }

  Edge map(Edge edge)
  {
    return (Edge) lookup(edge);
  }

  private synchronized Object lookup(Object original)
  {
    Object copy = copies.get(original);
    if (copy == null && engine.graph() instanceof CopiedLayoutGraph) {
      CopiedLayoutGraph graph = (CopiedLayoutGraph) engine.graph();
      copies.clear();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        copies.put(graph.getOriginalNode(nc.node()), nc.node());
      }
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        copies.put(graph.getOriginalEdge(ec.edge()), ec.edge());
      }
      copy = copies.get(original);
    }
    return copy;
  }
}
