/*
 * Checks the grouping support: the constructor registers node maps that mark group nodes and each
 * node's parent, and it makes each node its own ID. The helpers node and group build the
 * hierarchy. The row layouter stands in for a real core: it records which nodes each of its runs
 * sees in runs and lines them up from x = 0. The tests count those runs and look at the group
 * rectangles afterwards to see how GroupNodeHider, RecursiveGroupLayouter, ComponentLayouter and
 * Grouping treat groups.
 */
package y.layout.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.ComponentLayouter;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.util.DataProviderAdapter;

public class GroupingTest {
  private final DefaultLayoutGraph g = new DefaultLayoutGraph();
  private final NodeMap isGroup = g.createNodeMap();
  private final NodeMap parent = g.createNodeMap();
  /** The visible nodes of each run of the core. */
  private final List runs = new ArrayList();

  public GroupingTest() {
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parent);
    // Returning the node itself as its ID lets the parent map store plain group Node objects as
    // parent IDs.
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object node) {
        return node;
      }
    });
  }

  private Node node(Node group) {
    Node v = g.createNode();
    // A null group makes v a top-level node.
    parent.set(v, group);
    return v;
  }

  private Node group(Node group) {
    Node v = node(group);
    isGroup.setBool(v, true);
    return v;
  }

  /** Puts the visible nodes in a row at the origin. */
  private final Layouter row = new Layouter() {
    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      // Copies the visible node set before placing, so each entry of runs is a snapshot of one
      // core call and runs.size() counts the calls.
      runs.add(new NodeList(graph.nodes()));
      double x = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        graph.setLocation(nc.node(), x, 0);
        // Leaves a gap of 30 after each node: a node 30 wide at x = 0 puts the next one at x = 60.
        x += graph.getWidth(nc.node()) + 30;
      }
    }
  };

  private boolean encloses(Node group, Node v) {
    // The top-left corner must lie in the group's bounding box and the bottom-right corner in the
    // group's rectangle.
    return g.getRectangle(group).getBoundingBox().contains(g.getX(v), g.getY(v))
           && g.getRectangle(group).contains(g.getX(v) + g.getWidth(v), g.getY(v) + g.getHeight(v));
  }

  private Rectangle2D rect(Node v) {
    return new Rectangle2D.Double(g.getX(v), g.getY(v), g.getWidth(v), g.getHeight(v));
  }

  @Test
  public void groupNodeHiderHidesGroupsFromTheCore() {
    Node group = group(null);
    Node a = node(group);
    Node b = node(group);
    Node c = node(null);
    g.createEdge(a, c);
    new GroupNodeHider(row).doLayout(g);
    // One core run, and it saw the children but not the group node.
    assertEquals(1, runs.size());
    assertFalse(((NodeList) runs.get(0)).contains(group));
    // The group is hidden only during the core run and is back in the graph afterwards.
    assertTrue(g.contains(group));
    assertTrue(encloses(group, a) && encloses(group, b));
    assertFalse(encloses(group, c));
  }

  @Test
  public void groupNodeHiderQueryKeepsTheLayoutAndUnhideFitsTheGroups() {
    Node group = group(null);
    Node a = node(group);
    Node b = node(group);
    // Moving b away makes the group no longer fit its children, so the later unhide has something
    // to fix.
    g.setLocation(b, 200, 0);
    Rectangle2D before = rect(group);
    GroupNodeHider hider = new GroupNodeHider(row);
    // The query alone must not change the group's rectangle.
    assertTrue(hider.canLayout(g));
    assertEquals(before, rect(group));
    hider.hideGroupNodes(g);
    hider.unhideGroupNodes(g);
    assertTrue(encloses(group, a) && encloses(group, b));
  }

  @Test
  public void recursiveGroupLayouterWorksFromTheInnermostGroupOutwards() {
    Node outer = group(null);
    Node inner = group(outer);
    Node a = node(inner);
    Node b = node(inner);
    Node x = node(outer);
    Node c = node(null);
    g.createEdge(a, c);
    new RecursiveGroupLayouter(row).doLayout(g);
    // Three core runs, innermost first: the content of inner, then the content of outer with inner
    // in it, then the top level with outer.
    assertEquals(3, runs.size());
    assertTrue(((NodeList) runs.get(0)).contains(a));
    assertTrue(((NodeList) runs.get(1)).contains(inner));
    assertTrue(((NodeList) runs.get(2)).contains(outer));
    assertTrue(encloses(inner, a) && encloses(inner, b));
    assertTrue(encloses(outer, inner) && encloses(outer, x));
    // Siblings at each level must not overlap: the two leaves, inner with x, and outer with c.
    assertFalse(rect(a).intersects(rect(b)) || rect(inner).intersects(rect(x)) || rect(outer).intersects(rect(c)));
    // The recursive run must leave the node and edge counts as they were.
    assertEquals(6, g.nodeCount());
    assertEquals(1, g.edgeCount());
  }

  @Test
  public void groupAndContentFormOneComponent() {
    Node group = group(null);
    node(group);
    node(null);
    new ComponentLayouter(row).doLayout(g);
    // Two components give two core runs; the first holds the group together with its child.
    assertEquals(2, runs.size());
    assertEquals(2, ((NodeList) runs.get(0)).size());
    Grouping grouping = new Grouping(g);
    // The root's children are the group and the lone node; the group's child hangs below the
    // group.
    assertEquals(2, grouping.getChildren(grouping.getRoot()).size());
    assertEquals(grouping.getRoot(), grouping.getParent(group));
  }
}
