package y.layout.organic.stage;

import y.base.Edge;
import y.base.Node;

/**
 * Maps the nodes and edges a caller of the interactive engine {@link InteractiveOrganicEngine} names to those of the
 * graph the engine lays out. This one maps each to itself.
 */
public class ElementMapper
{
  Node map(Node node)
  {
    return node;
  }

  Edge map(Edge edge)
  {
    return edge;
  }
}
