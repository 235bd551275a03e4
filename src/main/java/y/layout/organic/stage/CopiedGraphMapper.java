package y.layout.organic.stage;

import y.base.Edge;
import y.base.Node;
import y.layout.CopiedLayoutGraph;

/**
 * Maps the nodes and edges of the original graph to their copies in the
 * {@link CopiedLayoutGraph} the engine lays out.
 */
public class CopiedGraphMapper extends ElementMapper
{
  private final InteractiveOrganicEngine engine;

  public CopiedGraphMapper(InteractiveOrganicEngine engine)
  {
    this.engine = engine;
  }

  Node map(Node node)
  {
    return engine.graph() instanceof CopiedLayoutGraph ? ((CopiedLayoutGraph) engine.graph()).getCopiedNode(node) : null;
  }

  Edge map(Edge edge)
  {
    return engine.graph() instanceof CopiedLayoutGraph ? ((CopiedLayoutGraph) engine.graph()).getCopiedEdge(edge) : null;
  }
}
