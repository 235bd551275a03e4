/*
 * Groups nodes by their custom-group key, joins each later node of a group to the first node met
 * in that group with temporary edges, and runs the wrapped stage on the enlarged graph. This
 * stage's core layouter is wrapped so that, when the hide flag is set, the temporary edges are
 * hidden only while that core runs. After the wrapped stage finishes, the temporary edges are
 * removed and the wrapped stage gets this stage's own core layouter.
 */
package y.layout.circular;

import java.util.Hashtable;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.Layouter;

class CustomGroupStage extends AbstractLayoutStage
{
  LayoutStage wrappedStage;

  boolean getHideAugmentationEdges()
  {
    return hideAugmentationEdges;
  }

  void setHideAugmentationEdges(boolean hideAugmentationEdges)
  {
    this.hideAugmentationEdges = hideAugmentationEdges;
  }

  private boolean hideAugmentationEdges = false;

  public CustomGroupStage(LayoutStage wrappedStage)
  {
    this.wrappedStage = wrappedStage;
  }

  public boolean canLayout(LayoutGraph graph)
  {
    return true;
  }

  public void doLayout(LayoutGraph graph)
  {
    /** additional data structures needed to be able to delete
    the augmentation edges from the original graph correctly. */
    final EdgeMap groupAugmentationEdges = graph.createEdgeMap();
    final EdgeList edgeList = new EdgeList();

    DataProvider groupData = graph.getDataProvider(CircularLayouter.CIRCULAR_CUSTOM_GROUPS_DPKEY);
    if (groupData != null) {
      //treat the groups
      Hashtable groups = new Hashtable();
      for (NodeCursor
           nc = graph.nodes();
           nc.ok(); nc.next()) {
        Node n = nc.node();
        Object group = groupData.get(n);
        if (group != null) {
          // The Hashtable keeps only the first node seen per group, so every later member is
          // linked to that one node, giving a star per group.
          if (groups.containsKey(group)) {
            Node previous = (Node)groups.get(group);
            // An edge is added only if no edge already joins the two nodes, so existing edges are
            // never duplicated or later removed.
            if (n.getEdge(previous) == null) { //connect to the first node of the group
              Edge edge = graph.createEdge(n, previous);
              groupAugmentationEdges.setBool(edge, true);
              edgeList.add(edge);
            }
          } else {
            groups.put(group, n);
          }
        }
      }
    }

    final Layouter previousCore = getCoreLayouter();
    final AbstractLayoutStage newCore = new AbstractLayoutStage()
    {
      public boolean canLayout(LayoutGraph graph)
      {
        return true;
      }

      public void doLayout(LayoutGraph graph)
      {
        EdgeList hiddenEdgesList = new EdgeList();
        if (hideAugmentationEdges) {
          EdgeCursor ec = graph.edges();
          while (ec.ok()) {
            Edge edge = ec.edge();
            if (groupAugmentationEdges.getBool(edge)) {
              hiddenEdgesList.add(edge);
              // Hidden edges are collected so that exactly these are unhidden after the core runs,
              // letting the wrapped stage see them again in its post-processing.
              graph.hide(edge);
            }
            ec.next();
          }
        }
        previousCore.doLayout(graph);
        if (hideAugmentationEdges) {
          for (EdgeCursor ec = hiddenEdgesList.edges(); ec.ok(); ec.next()) {
            graph.unhide(ec.edge());
          }
        }
      }
    };
    wrappedStage.setCoreLayouter(newCore);

    wrappedStage.doLayout(graph);
    // Only edges created above are removed, found via edgeList rather than the edge map.
    for (EdgeCursor ec = edgeList.edges(); ec.ok(); ec.next()) {
      graph.removeEdge(ec.edge());
    }
    graph.disposeEdgeMap(groupAugmentationEdges);
    wrappedStage.setCoreLayouter(previousCore);
  }
};
