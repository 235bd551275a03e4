package y.view;

import java.util.Iterator;
import java.util.Map;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.util.GraphCopier;
import y.view.hierarchy.HierarchyManager;

/**
 * Copies the nodes and edges of a {@link Graph2D} into another one, each with a
 * copy of its realizer; the target also gets copies of the default realizers.
 */
public class Graph2DCopyFactory implements GraphCopier.CopyFactory {
  public Node copyNode(Graph target, Node n) {
    return ((Graph2D) target).createNode(((Graph2D) n.getGraph()).getRealizer(n).createCopy());
  }

  public Edge copyEdge(Graph target, Node source, Node target2, Edge e) {
    return ((Graph2D) target).createEdge(source, target2, ((Graph2D) e.getGraph()).getRealizer(e).createCopy());
  }

  public Graph createGraph() {
    return new Graph2D();
  }

  public void preCopyGraphData(Graph source, Graph target) {
    if (source instanceof Graph2D && target instanceof Graph2D) {
      ((Graph2D) target).setDefaultNodeRealizer(((Graph2D) source).getDefaultNodeRealizer().createCopy());
      ((Graph2D) target).setDefaultEdgeRealizer(((Graph2D) source).getDefaultEdgeRealizer().createCopy());
    }
  }

  public void postCopyGraphData(Graph source, Graph target, Map nodeMap, Map edgeMap) {
  }

  /**
   * Copies as its outer class does, and also the grouping of the copied nodes:
   * copies of group nodes are group nodes and copied children stay in their
   * copied group. A target without hierarchy gets one if there is a group to copy.
   */
  public static class HierarchicGraph2DCopyFactory extends Graph2DCopyFactory {
    public void postCopyGraphData(Graph source, Graph target, Map nodeMap, Map edgeMap) {
      HierarchyManager from = HierarchyManager.getInstance(source);
      if (from == null) {
        return;
      }
      HierarchyManager to = HierarchyManager.getInstance(target);
      for (Iterator it = nodeMap.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        Node n = (Node) entry.getKey();
        Node copy = (Node) entry.getValue();
        Node parent = (Node) nodeMap.get(from.getParentNode(n));
        if (parent != null || from.isGroupNode(n)) {
          if (to == null) {
            to = new HierarchyManager(target);
          }
          if (from.isGroupNode(n)) {
            to.convertToGroupNode(copy);
          }
          if (parent != null) {
            to.groupSubgraph(new NodeList(copy), parent);
          }
        }
      }
    }
  }
}
