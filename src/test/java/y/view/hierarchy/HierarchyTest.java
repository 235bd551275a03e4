/*
 * Tests group and folder nodes managed by a HierarchyManager over a viewer's graph. Covers group
 * bounds while editing in HierarchyEditMode, closing and opening groups by call and by clicking
 * the state icon, group-aware layout, undo and redo of hierarchy changes, a tree view kept in step
 * with the selection, and the realizers the hierarchy factory makes. Every test starts from the
 * three 30 x 30 nodes a, b and c and usually groups them through group().
 */
package y.view.hierarchy;

import static org.junit.Assert.*;
import static y.view.Graph2DViewTest.drag;
import static y.view.Graph2DViewTest.mouse;

import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeList;
import y.geom.YRectangle;
import y.layout.grouping.GroupingKeys;
import y.layout.grouping.RecursiveGroupLayouter;
import y.layout.random.RandomLayouter;
import y.view.GenericNodeRealizer;
import y.view.Graph2D;
import y.view.Graph2DView;
import y.view.Graph2DViewTest;
import y.view.NodeRealizer;

/** Group nodes in the viewer. */
public class HierarchyTest {
  private final Graph2DView view = Graph2DViewTest.view();
  private final Graph2D g = view.getGraph2D();
  private final HierarchyManager hm = new HierarchyManager(g);
  /**
   * Default nodes are 30 x 30, so a covers 85..115 on both axes.
   */
  private final Node a = g.createNode(100, 100);
  private final Node b = g.createNode(200, 150);
  private final Node c = g.createNode(150, 250);

  public HierarchyTest() {
    // The factory gives group nodes group realizers, and the listener updates their open or closed
    // state on hierarchy events.
    hm.setGraphFactory(new DefaultHierarchyGraphFactory());
    hm.addHierarchyListener(new GroupNodeRealizer.StateChangeListener());
  }

  /** Groups a, b and c; the group has the bounds (70, 70, 160, 210). */
  private Node group() {
    Node group = hm.createGroupNode(g);
    hm.groupSubgraph(new NodeList(new Node[]{a, b, c}), group);
    return group;
  }

  private static Rectangle2D box(double x, double y, double w, double h) {
    return new Rectangle2D.Double(x, y, w, h);
  }

  @Test
  public void groupEnclosesMovesWithAndFoldsItsChildren() {
    Node group = group();
    NodeRealizer gr = g.getRealizer(group);
    assertTrue(gr instanceof GroupNodeRealizer);
    // The children span x 85..215 and y 85..265; the group adds 15 on each side, giving (70, 70)
    // to (230, 280).
    assertEquals(box(70, 70, 160, 210), gr.getBoundingBox());

    view.addViewMode(new HierarchyEditMode());
    g.setSelected(group, true);
    // The press at (75, 200) is inside the group but on no child, so the drag moves the selected
    // group and its children by (50, 30).
    drag(view, 75, 200, 125, 230);
    assertEquals(150, g.getRealizer(a).getCenterX(), 1e-9);
    assertEquals(280, g.getRealizer(c).getCenterY(), 1e-9);
    assertEquals(box(120, 100, 160, 210), gr.getBoundingBox());

    // Closing moves the three children into the folder's inner graph, leaving the folder as the
    // only node in g.
    hm.closeGroup(group);
    assertEquals(1, g.nodeCount());
    assertTrue(hm.isFolderNode(group));
    assertTrue(((GroupNodeRealizer) gr).isGroupClosed());
    assertEquals(3, hm.getInnerGraph(group).nodeCount());
    hm.openFolder(group);
    assertEquals(4, g.nodeCount());
    assertSame(group, hm.getParentNode(b));
    assertFalse(((GroupNodeRealizer) gr).isGroupClosed());
    // Opening puts the children back where they were moved, and the group keeps its moved bounds.
    assertEquals(150, g.getRealizer(a).getCenterX(), 1e-9);
    assertEquals(box(120, 100, 160, 210), gr.getBoundingBox());
  }

  @Test
  public void hierarchyEditModeCreatesEdgesAtGroupsAndKeepsChildrenInside() {
    view.addViewMode(new HierarchyEditMode());
    Node group = group();
    Node out = g.createNode(400, 150);
    NodeRealizer gr = g.getRealizer(group);
    gr.getBoundingBox();
    // The drag starts on the group's border area, so it creates an edge from the group to out.
    drag(view, 72, 175, 400, 150);
    assertEquals(1, g.edgeCount());
    assertSame(group, g.firstEdge().source());
    // A drag on empty space inside the group moves the whole group down by 10 and makes no edge.
    drag(view, 150, 175, 150, 185);
    assertEquals(1, g.edgeCount());
    assertEquals(box(70, 80, 160, 210), gr.getBoundingBox());

    // an edge from out that passes a bend inside the group and ends at c
    drag(view, 400, 150, 150, 200);
    mouse(view, MouseEvent.MOUSE_PRESSED, 150, 260, 1, 1);
    mouse(view, MouseEvent.MOUSE_RELEASED, 150, 260, 1, 1);
    assertEquals(2, g.edgeCount());
    Edge e = g.lastEdge();
    assertSame(out, e.source());
    assertSame(c, e.target());
    assertEquals(150, g.getRealizer(e).getBend(0).getX(), 1e-9);

    g.unselectAll();
    g.setSelected(group, true);
    // (230, 290) is the group's lower-right corner, so dragging it to (270, 330) resizes the group
    // to 200 x 250.
    drag(view, 230, 290, 270, 330);
    assertEquals(box(70, 80, 200, 250), gr.getBoundingBox());
    // Shrinking past the children stops at the minimal auto bounds, the original 160 x 210.
    drag(view, 270, 330, 100, 100);
    assertEquals(gr.getAutoBoundsFeature().getMinimalAutoBounds(), gr.getBoundingBox());
    assertEquals(box(70, 80, 160, 210), gr.getBoundingBox());
  }

  @Test
  public void clickOnStateIconOfGenericGroupClosesAndOpensIt() {
    GenericNodeRealizer.getFactory().addConfiguration("group", GenericGroupNodeRealizer.createDefaultConfigurationMap());
    GenericGroupNodeRealizer gr = new GenericGroupNodeRealizer();
    gr.setConfiguration("group");
    Node group = group();
    g.setRealizer(group, gr);
    // The union with the children sizes the group realizer around them before its state icon is
    // located.
    gr.calcUnionRect(new Rectangle2D.Double());
    assertTrue(gr.getBoundingBox().contains(g.getRealizer(c).getBoundingBox()));
    GroupNodePainter painter = (GroupNodePainter) GenericNodeRealizer.getFactory()
        .getImplementation("group", GenericNodeRealizer.Painter.class);
    YRectangle icon = painter.getStateLabel(gr).getBox();
    view.addViewMode(new HierarchyEditMode());
    double x = icon.getX() + icon.getWidth() / 2;
    double y = icon.getY() + icon.getHeight() / 2;
    // Pressing, releasing and clicking at the icon's center closes the group; the same three
    // events open it again.
    int[] ids = {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED};
    for (int i = 0; i < ids.length; i++) {
      mouse(view, ids[i], x, y, 1, 1);
    }
    assertTrue(hm.isFolderNode(group));
    assertTrue(gr.isGroupClosed());
    assertEquals(1, g.nodeCount());
    for (int i = 0; i < ids.length; i++) {
      mouse(view, ids[i], x, y, 1, 1);
    }
    assertTrue(hm.isGroupNode(group));
    assertFalse(gr.isGroupClosed());
    assertEquals(4, g.nodeCount());
  }

  @Test
  public void openingMovedFolderByStateIconBringsItsContentsAlong() {
    GenericNodeRealizer.getFactory().addConfiguration("group", GenericGroupNodeRealizer.createDefaultConfigurationMap());
    GenericGroupNodeRealizer gr = new GenericGroupNodeRealizer();
    gr.setConfiguration("group");
    Node group = group();
    g.setRealizer(group, gr);
    hm.closeGroup(group);
    // The closed folder is moved to (150, 40) before being opened.
    g.setLocation(group, 150, 40);
    GroupNodePainter painter = (GroupNodePainter) GenericNodeRealizer.getFactory()
        .getImplementation("group", GenericNodeRealizer.Painter.class);
    YRectangle icon = painter.getStateLabel(gr).getBox();
    view.addViewMode(new HierarchyEditMode());
    int[] ids = {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED};
    for (int i = 0; i < ids.length; i++) {
      mouse(view, ids[i], icon.getX() + icon.getWidth() / 2, icon.getY() + icon.getHeight() / 2, 1, 1);
    }
    assertTrue(hm.isGroupNode(group));
    // After opening, the group keeps its upper-left corner at (150, 40), and its contents come
    // along inside.
    gr.calcUnionRect(new Rectangle2D.Double());
    assertEquals(150, gr.getBoundingBox().getX(), 1e-9);
    assertEquals(40, gr.getBoundingBox().getY(), 1e-9);
    assertTrue(gr.getBoundingBox().contains(g.getRealizer(c).getBoundingBox()));
  }

  @Test
  public void groupLayoutPutsChildrenInsideTheirGroups() {
    Node group = group();
    Node inner = hm.createGroupNode(g);
    hm.groupSubgraph(new NodeList(a), inner);
    hm.groupSubgraph(new NodeList(inner), group);
    g.createEdge(a, g.createNode(900, 900));
    g.createEdge(b, c);
    GroupLayoutConfigurator glc = new GroupLayoutConfigurator(g);
    // prepareAll registers the grouping data on the graph, and restoreAll below removes it again.
    glc.prepareAll();
    assertNotNull(g.getDataProvider(GroupingKeys.GROUP_DPKEY));
    new RecursiveGroupLayouter(new RandomLayouter()).doLayout(g);
    Rectangle2D groupBox = g.getRealizer(group).getBoundingBox();
    // The boxes are read before restoreAll, so they show the result of the layout itself.
    Rectangle2D innerBox = g.getRealizer(inner).getBoundingBox();
    glc.restoreAll();
    assertNull(g.getDataProvider(GroupingKeys.GROUP_DPKEY));
    assertTrue(innerBox.contains(g.getRealizer(a).getBoundingBox()));
    assertTrue(groupBox.contains(innerBox));
    assertTrue(groupBox.contains(g.getRealizer(b).getBoundingBox()));
    assertTrue(groupBox.contains(g.getRealizer(c).getBoundingBox()));
    assertTrue(g.getRealizer(group).getAutoBoundsFeature().isAutoBoundsEnabled());
    Rectangle2D after = g.getRealizer(group).getBoundingBox();
    // After restoring, the group's left side and bottom stay within 1 of the layout result.
    assertEquals(groupBox.getX(), after.getX(), 1);
    assertEquals(groupBox.getMaxY(), after.getMaxY(), 1);
  }

  @Test
  public void undoManagerUndoesAndRedoesGroupingUngroupingAndFolding() {
    Node x = g.createNode(400, 100);
    g.createEdge(a, x);
    Node group = g.createNode(0, 0);
    Graph2DHierarchyUndoManager um = new Graph2DHierarchyUndoManager(hm);
    g.addGraphListener(um);
    hm.addHierarchyListener(um);

    // The manager listens to both graph and hierarchy events, so one grouping call is one undoable
    // step.
    hm.groupSubgraph(new NodeList(new Node[]{a, b}), group);
    um.undo();
    assertTrue(hm.isNormalNode(group));
    assertNull(hm.getParentNode(a));
    um.redo();
    assertTrue(hm.isGroupNode(group));
    assertSame(group, hm.getParentNode(b));

    hm.convertToNormalNode(group);
    assertNull(hm.getParentNode(a));
    um.undo();
    assertTrue(hm.isGroupNode(group));
    assertSame(group, hm.getParentNode(a));
    um.redo();
    assertTrue(hm.isNormalNode(group));
    assertNull(hm.getParentNode(b));
    // This undo turns group back into a group of a and b before it is closed below.
    um.undo();

    hm.closeGroup(group);
    // Closing leaves the folder, c and x in g, and the edge from a to x now starts at the folder.
    assertEquals(3, g.nodeCount());
    assertSame(group, g.firstEdge().source());
    // The undo/redo pair runs twice to show it can be repeated. Undo restores five nodes and the
    // edge from a; redo puts a back into the inner graph and the edge back on the folder, with a
    // still as its real source.
    for (int i = 0; i < 2; i++) {
      um.undo();
      assertTrue(hm.isGroupNode(group));
      assertEquals(5, g.nodeCount());
      assertSame(group, hm.getParentNode(a));
      assertSame(a, g.firstEdge().source());
      assertFalse(hm.isInterEdge(g.firstEdge()));
      um.redo();
      assertTrue(hm.isFolderNode(group));
      assertSame(hm.getInnerGraph(group), a.getGraph());
      assertSame(group, g.firstEdge().source());
      assertSame(a, hm.getRealSource(g.firstEdge()));
    }
  }

  @Test
  public void treeSelectionFollowsGraphAndDropMovesNodeIntoGroup() {
    Node group = group();
    Node n = g.createNode(400, 400);
    HierarchyTreeSelectionModel model = new HierarchyTreeSelectionModel(hm);
    // The tree model has the graph as root and each node's hierarchy children as its children;
    // only normal nodes are leaves.
    JTree tree = new JTree(new DefaultTreeModel(null) {
      public Object getRoot() {
        return g;
      }

      public boolean isLeaf(Object o) {
        return o instanceof Node && hm.isNormalNode((Node) o);
      }

      public int getChildCount(Object o) {
        return hm.getChildren(o == g ? null : (Node) o).size();
      }

      public Object getChild(Object o, int i) {
        return new NodeList(hm.getChildren(o == g ? null : (Node) o)).elementAt(i);
      }

      public int getIndexOfChild(Object o, Object child) {
        return new NodeList(hm.getChildren(o == g ? null : (Node) o)).indexOf(child);
      }
    });
    tree.setSelectionModel(model);
    TreePath toN = new TreePath(new Object[]{g, n});
    TreePath toGroup = new TreePath(new Object[]{g, group});
    g.setSelected(a, true);
    // The selection model mirrors the graph's selection as a path through the group, and a tree
    // selection changes the graph's selection in turn.
    assertTrue(model.isPathSelected(new TreePath(new Object[]{g, group, a})));
    model.setSelectionPath(toN);
    assertFalse(g.isSelected(a));
    assertTrue(g.isSelected(n));

    HierarchyTreeTransferHandler handler = new HierarchyTreeTransferHandler(hm);
    // The transferable holds the selected node n; with the group then selected, importing it moves
    // n into the group.
    Transferable t = handler.createTransferable(tree);
    model.setSelectionPath(toGroup);
    assertTrue(handler.importData(tree, t));
    assertSame(group, hm.getParentNode(n));
  }

  @Test
  public void factoryGivesGroupAndFolderRealizers() {
    DefaultHierarchyGraphFactory f = (DefaultHierarchyGraphFactory) hm.getGraphFactory();
    assertFalse(((GroupNodeRealizer) f.createNodeRealizer(null)).isGroupClosed());
    f.setProxyNodeRealizerEnabled(true);
    // With proxy realizers enabled a folder gets a proxy realizer whose delegate is a closed group
    // realizer.
    Node folder = hm.createFolderNode(g);
    ProxyAutoBoundsNodeRealizer r = (ProxyAutoBoundsNodeRealizer) g.getRealizer(folder);
    assertTrue(((GroupNodeRealizer) r.getRealizerDelegate()).isGroupClosed());
    Graph2D inner = (Graph2D) hm.getInnerGraph(folder);
    assertSame(g.getDefaultNodeRealizer(), inner.getDefaultNodeRealizer());
    hm.foldSubgraph(new NodeList(a), folder);
    hm.openFolder(folder);
    assertFalse(((GroupNodeRealizer) r.getRealizerDelegate()).isGroupClosed());
    assertTrue(r.getAutoBoundsFeature().isAutoBoundsEnabled());
    // After a is folded in and the folder opened, its bounds are a's 85..115 plus 15 on each side:
    // (70, 70, 60, 60).
    assertEquals(box(70, 70, 60, 60), r.getBoundingBox());
  }
}
