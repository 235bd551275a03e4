package y.layout;

/**
 * The interface every layout algorithm implements: it checks whether it can
 * lay out a graph and then assigns coordinates to the nodes and edges of it.
 */
public interface Layouter
{
  /**
   * DataProvider key that marks the nodes a layouter should handle (boolean per node).
   */
  public static final Object SELECTED_NODES = "y.layout.Layouter.SELECTED_NODES";

  /**
   * DataProvider key that marks the edges a layouter should handle (boolean per edge).
   */
  public static final Object SELECTED_EDGES = "y.layout.Layouter.SELECTED_EDGES";

  /**
   * DataProvider key that gives each node a unique id object.
   */
  public static final Object NODE_ID_DPKEY = "y.layout.Layouter.NODE_ID_DPKEY";

  /**
   * Returns whether this layouter can lay out the given graph.
   */
  public boolean canLayout(LayoutGraph graph);

  /**
   * Assigns a new layout to the given graph.
   */
  public void doLayout(LayoutGraph graph);
}
