package y.layout;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * This {@link y.layout.Layouter} applies a given core {@link y.layout.Layouter}
 * to a sub-graph only.
 * The sub-graph is given through the {@link y.base.DataProvider} registered under
 * {@link Layouter#SELECTED_NODES}: only nodes for which it reports <code>true</code>
 * are laid out.
 * All other nodes and every edge with an end point outside the sub-graph are hidden
 * during the layout and restored afterwards.
 * If no such data provider is registered, the whole graph is laid out.
 */
public class SubgraphLayouter extends AbstractLayoutStage {
  EdgeList hiddenEdges;
  NodeList hiddenNodes;

  public SubgraphLayouter(Layouter coreLayouter) {
    this();
    setCoreLayouter(coreLayouter);
  }

  public SubgraphLayouter() {
    hiddenEdges = new EdgeList();
    hiddenNodes = new NodeList();
  }

  public void doLayout(LayoutGraph graph) {
    if (getCoreLayouter() != null) {
      hideUnselectedElements(graph);
      doLayoutCore(graph);
      restoreHiddenElements(graph);
    }
  }

  public boolean canLayout(LayoutGraph graph) {
    if (getCoreLayouter() != null) {
      hideUnselectedElements(graph);
      boolean res = getCoreLayouter().canLayout(graph);
      restoreHiddenElements(graph);
      return res;
    } else {
      return true;
    }
  }

  private void hideUnselectedElements(Graph graph) {
    DataProvider selectedNodes = graph.getDataProvider(Layouter.SELECTED_NODES);
    if (selectedNodes != null) {
      EdgeCursor ec = graph.edges();
      while (ec.ok()) {
        Edge e = ec.edge();
        if (!selectedNodes.getBool(e.source()) || !selectedNodes.getBool(e.target())) {
          hiddenEdges.push(e);
          graph.hide(e);
        }
        ec.next();
      }
      NodeCursor nc = graph.nodes();
      while (nc.ok()) {
        if (!selectedNodes.getBool(nc.node())) {
          hiddenNodes.push(nc.node());
          graph.hide(nc.node());
        }
        nc.next();
      }
    }
  }

  private void restoreHiddenElements(Graph graph) {
    while (!hiddenNodes.isEmpty()) {
      graph.unhide(hiddenNodes.popNode());
    }
    while (!hiddenEdges.isEmpty()) {
      graph.unhide(hiddenEdges.popEdge());
    }
  }
}
