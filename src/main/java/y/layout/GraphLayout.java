package y.layout;

/**
 * Layout information of a graph: node, edge and label layouts looked up by
 * the node or edge they belong to.
 */
public interface GraphLayout
{
  /**
   * Returns the layout of the given node, or <code>null</code>.
   */
  public NodeLayout getNodeLayout(Object node);

  /**
   * Returns the layout of the given edge, or <code>null</code>.
   */
  public EdgeLayout getEdgeLayout(Object edge);

  /**
   * Returns the label layouts of the given node, or <code>null</code>.
   */
  public NodeLabelLayout[] getNodeLabelLayout(Object node);

  /**
   * Returns the label layouts of the given edge, or <code>null</code>.
   */
  public EdgeLabelLayout[] getEdgeLabelLayout(Object edge);
}
