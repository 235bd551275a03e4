package y.layout;

import y.base.EdgeCursor;
import y.base.NodeCursor;

/**
 * A stage that runs its core on a {@link CopiedLayoutGraph} of the graph, so
 * that the graph itself stays untouched until the result is written back.
 */
public class BufferedLayouter extends AbstractLayoutStage
{
  /**
   * Creates a buffered layouter for the given core.
   */
  public BufferedLayouter(Layouter core)
  {
    super(core);
  }

  public boolean canLayout(LayoutGraph graph)
  {
    return canLayoutCore(graph);
  }

  /**
   * Lays out a copy of the graph and writes the result back into the graph.
   */
  public void doLayout(LayoutGraph graph)
  {
    LayoutTool.applyGraphLayout(graph, calcLayout(graph));
  }

  /**
   * Lays out a copy of the graph and returns the result, keyed by the nodes and
   * edges of the graph; the graph itself is not changed.
   */
  public GraphLayout calcLayout(LayoutGraph graph)
  {
    CopiedLayoutGraph copy = new CopiedLayoutGraph(graph);
    doLayoutCore(copy);
    DefaultGraphLayout result = new DefaultGraphLayout();
    for (NodeCursor nc = copy.nodes(); nc.ok(); nc.next()) {
      Object original = copy.getOriginalNode(nc.node());
      if (original != null) {
        result.setNodeLayout(original, copy.getLayout(nc.node()));
        result.setNodeLabelLayout(original, copy.getLabelLayout(nc.node()));
      }
    }
    for (EdgeCursor ec = copy.edges(); ec.ok(); ec.next()) {
      Object original = copy.getOriginalEdge(ec.edge());
      if (original != null) {
        result.setEdgeLayout(original, copy.getLayout(ec.edge()));
        result.setEdgeLabelLayout(original, copy.getLabelLayout(ec.edge()));
      }
    }
    return result;
  }
}
