/*
 * Tests helpers in Selections. One test checks that a selection observer updates only when the
 * outermost of nested pre/post event blocks closes. The other checks which members an extended
 * grouping selection reports for a selected group that has a selected child.
 */
package y.view;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Node;
import y.base.NodeList;
import y.view.hierarchy.HierarchyManager;

public class SelectionsTest {
  private final Graph2D g = new Graph2D();

  @Test
  public void observerUpdatesOnceTheOutermostBlockEnds() {
    final int[] updates = new int[1];
    g.addGraphListener(new Selections.SelectionStateObserver() {
      protected void updateSelectionState(Graph2D graph) {
        updates[0]++;
      }
    });
    // Two nested blocks are opened. The inner post event must not trigger an update; the outer one
    // triggers exactly one.
    g.firePreEvent();
    g.firePreEvent();
    g.createNode(0, 0);
    g.firePostEvent();
    assertEquals(0, updates[0]);
    g.firePostEvent();
    assertEquals(1, updates[0]);
  }

  @Test
  public void selectedGroupYieldsMembersWhenASelectedChildComesFirst() {
    HierarchyManager hm = new HierarchyManager(g);
    Node selectedChild = g.createNode(0, 0);
    Node group = g.createNode(0, 0);
    Node child = g.createNode(50, 0);
    hm.groupSubgraph(new NodeList(new Node[]{selectedChild, child}), group);
    g.setSelected(selectedChild, true);
    g.setSelected(group, true);
    NodeList members = new NodeList();
    // The group and selectedChild are both selected, and only the unselected child comes back as a
    // member.
    Selections.findExtendedGroupingSelection(g, members, new NodeList(), new BendList());
    assertEquals(1, members.size());
    assertSame(child, members.firstNode());
  }
}
