/*
 * Tests the Graph2D model: realizers holding centres, sizes, bends and labels, selection events
 * and removal, and moving the whole drawing. It also covers a layouter transforming the graph in
 * place, undo and redo through Graph2DUndoManager, and a ModelViewManager view graph kept in step
 * with the model in both directions. The remaining tests cover grouping with HierarchyManager, the
 * traversal order and selection helpers that follow groups, and backward traversal. Two list
 * helpers turn arrays and iterators into lists so that orders can be compared with equals.
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeList;
import y.layout.transformer.GraphTransformer;
import y.view.hierarchy.HierarchyManager;

/** The graph model, undo and redo, model and view graphs, selections and traversal. */
public class Graph2DTest {
  private final Graph2D g = new Graph2D();

  @Test
  public void nodesAndEdgesHoldRealizersBendsLabelsAndSelection() {
    Node a = g.createNode(10, 20, "a");
    // This overload also sets the node's width to 40 and height to 30.
    Node b = g.createNode(200, 20, 40, 30, "b");
    Edge e = g.createEdge(a, b);
    Bend bend = g.getRealizer(e).appendBend(100, 100);
    g.setLabelText(e, "e");
    assertEquals(10, g.getRealizer(a).getCenterX(), 0);
    assertEquals(40, g.getWidth(b), 0);
    assertEquals("b", g.getLabelText(b));
    // Each label layout leads back to its own edge or node through getFeature.
    assertSame(e, g.getFeature(g.getLabelLayout(e)[0]));
    assertSame(a, g.getFeature(g.getLabelLayout(a)[0]));
    final List subjects = new ArrayList();
    g.addGraph2DSelectionListener(new Graph2DSelectionListener() {
      public void onGraph2DSelectionEvent(Graph2DSelectionEvent ev) {
        subjects.add(ev.getSubject());
      }
    });
    g.setSelected(a, true);
    bend.setSelected(true);
    g.getRealizer(e).getLabel().setSelected(true);
    // One event for each newly selected subject: the node, the bend and the edge label.
    assertEquals(3, subjects.size());
    assertSame(bend, g.selectedBends().bend());
    assertFalse(g.isSelectionSingleton());
    // Removing the selection deletes the selected node a, which leaves only b.
    g.removeSelection();
    assertEquals(1, g.nodeCount());
    assertTrue(g.isSelectionEmpty());
  }

  @Test
  public void setLocationMovesTheWholeDrawing() {
    g.createNode(100, 100);
    Node b = g.createNode(300, 200);
    Bend bend = g.getRealizer(g.createEdge(g.firstNode(), b)).appendBend(300, 100);
    Rectangle before = g.getBoundingBox();
    // The bounding box moves to the origin and keeps its size, so every point shifts by the old
    // box position; the bend and b at x 300 both end up at 300 minus before.x.
    g.setLocation(0, 0);
    Rectangle after = g.getBoundingBox();
    assertEquals(new Rectangle(0, 0, before.width, before.height), after);
    assertEquals(300 - before.x, bend.getX(), 0);
    assertEquals(300 - before.x, g.getCenterX(b), 0);
  }

  @Test
  public void aLayouterReadsAndWritesTheGraphAsLayoutGraph() {
    Node a = g.createNode(0, 0);
    Node b = g.createNode(200, 100);
    Edge e = g.createEdge(a, b);
    g.getRealizer(e).appendBend(50, 100);
    g.getRealizer(e).getSourcePort().setOffsets(5, 3);
    GraphTransformer mirror = new GraphTransformer();
    mirror.setOperation(GraphTransformer.MIRROR_YAXIS);
    // After mirroring, x differences change sign: b was 200 to the right of a and is now 200 to
    // its left, the bend moves from 50 right of a to 50 left, and the port offset goes from 5 to
    // -5. The y values stay unchanged.
    mirror.doLayout(g);
    assertEquals(200, g.getCenterX(a) - g.getCenterX(b), 1e-9);
    assertEquals(50, g.getCenterX(a) - g.getRealizer(e).getBend(0).getX(), 1e-9);
    assertEquals(-5, g.getRealizer(e).getSourcePort().getOffsetX(), 1e-9);
    assertEquals(100, g.getCenterY(b), 1e-9);
  }

  @Test
  public void undoManagerUndoesAndRedoesCreationRemovalAndMoves() {
    Graph2DUndoManager um = new Graph2DUndoManager();
    g.addGraphListener(um);
    g.setBackupRealizersHandler(um);
    Node a = g.createNode(10, 10);
    Node b = g.createNode(100, 10);
    g.createEdge(a, b);
    // The last step, creating the edge, is the one undone.
    um.undo();
    assertEquals(0, g.edgeCount());
    um.redo();
    assertEquals(1, g.edgeCount());
    g.removeNode(b);
    // Undoing the node removal also brings back its edge.
    um.undo();
    assertEquals(2, g.nodeCount());
    assertEquals(1, g.edgeCount());
    // The realizers are backed up before the move so that undo can restore a's old position.
    g.backupRealizers(new NodeList(a).nodes());
    g.setCenter(a, 50, 60);
    um.undo();
    assertEquals(10, g.getCenterX(a), 0);
    // The edge's source end follows the restored node back to y 10.
    assertEquals(10, g.getRealizer(g.firstEdge()).getSourceIntersection().getY(), 1e-6);
    um.redo();
    assertEquals(60, g.getCenterY(a), 0);
    // These three undos take back the move, the edge and b's creation, which leaves only a.
    um.undo();
    um.undo();
    um.undo();
    assertEquals(1, g.nodeCount());
    assertFalse(g.contains(b));
  }

  @Test
  public void modelViewManagerKeepsViewAndModelInStep() {
    Node m1 = g.createNode(10, 10);
    ModelViewManager mvm = ModelViewManager.getInstance(g);
    Graph2D view = (Graph2D) mvm.createViewGraph(null, null, true);
    Node v1 = mvm.getViewNode(m1, view);
    assertEquals(10, view.getCenterX(v1), 0);
    // The view node gets its own realizer, separate from the model's.
    assertNotSame(g.getRealizer(m1), view.getRealizer(v1));
    Node m2 = g.createNode(50, 50);
    Node v2 = mvm.getViewNode(m2, view);
    assertEquals(2, view.nodeCount());
    Edge ve = view.createEdge(v1, v2);
    // An edge created in the view graph is also created in the model.
    assertEquals(1, g.edgeCount());
    assertSame(ve, mvm.getViewEdge(g.firstEdge(), view));
    view.removeNode(v1);
    // Removing v1 in the view removes its model node as well.
    assertEquals(1, g.nodeCount());
    assertSame(m2, mvm.getModelNode(v2));
  }

  @Test
  public void removingASelectedNodeLabelWithExchangedBackupsStripsTheShownRealizer() {
    Graph2DUndoManager um = new Graph2DUndoManager();
    um.setExchangeRealizersOnBackup(true);
    g.setBackupRealizersHandler(um);
    Node a = g.createNode(10, 10, "a");
    Edge e = g.createEdge(a, g.createNode(100, 10));
    g.setLabelText(e, "e");
    g.getRealizer(a).getLabel().setSelected(true);
    g.getRealizer(e).getLabel().setSelected(true);
    // The selected labels are deleted from the realizers the graph now holds, even though backups
    // swap realizers.
    g.removeSelection();
    assertEquals(0, g.getRealizer(a).labelCount());
    assertEquals(0, g.getRealizer(e).labelCount());
    // Undo brings node a's label back.
    um.undo();
    assertEquals("a", g.getLabelText(a));
  }

  @Test
  public void subgraphMovedOutOfTheModelAndBackReinsertsTheViewEdge() {
    Node a = g.createNode(10, 10);
    Node b = g.createNode(100, 10);
    Edge e = g.createEdge(a, b);
    ModelViewManager mvm = ModelViewManager.getInstance(g);
    Graph2D view = (Graph2D) mvm.createViewGraph(null, null, true);
    Edge ve = mvm.getViewEdge(e, view);
    NodeList moved = new NodeList(new Node[]{a, b});
    // Moving both nodes into a fresh graph empties the view graph.
    g.moveSubGraph(moved, new Graph2D());
    assertEquals(0, view.nodeCount());
    // a.getGraph() is now the temporary graph; moving the nodes back must bring back the same view
    // edge object, not a new one.
    a.getGraph().moveSubGraph(moved, g);
    assertEquals(1, view.edgeCount());
    assertSame(ve, view.firstEdge());
    assertSame(ve, mvm.getViewEdge(e, view));
  }

  @Test
  public void selectionsAndTraversalFollowTheGroups() {
    HierarchyManager hm = new HierarchyManager(g);
    Node c1 = g.createNode(0, 0);
    Node group = g.createNode(0, 0);
    Node c2 = g.createNode(0, 0);
    Node other = g.createNode(200, 0);
    Edge loop = g.createEdge(other, other);
    g.getRealizer(loop).appendBend(200, -50);
    Edge inner = g.createEdge(c1, c2);
    g.getRealizer(inner).appendBend(5, 5);
    // c1 and c2 become children of group, together with the edge and bend between them.
    hm.groupSubgraph(new NodeList(new Node[]{c1, c2}), group);
    assertSame(group, hm.getParentNode(c1));

    DefaultGraph2DTraversal t = new DefaultGraph2DTraversal();
    // Forward order visits the group before its children and other after them; backward order is
    // the exact reverse.
    assertEquals(list(new Object[]{group, c1, c2, other}), list(t.firstToLast(g, Graph2DTraversal.NODES)));
    assertEquals(list(new Object[]{other, c2, c1, group}), list(t.lastToFirst(g, Graph2DTraversal.NODES)));

    // Selecting other also selects the bend of its self-loop.
    Selections.selectNodeAndSelfLoopBends(g, other);
    g.setSelected(group, true);
    assertTrue(g.getRealizer(loop).getBend(0).isSelected());
    assertTrue(Selections.createSelectionDataProvider(g).getBool(group));
    NodeList members = new NodeList();
    NodeList groups = new NodeList();
    BendList bends = new BendList();
    // Selecting the group extends to its members c1 and c2 and to the bend of the edge between
    // them.
    Selections.findExtendedGroupingSelection(g, members, groups, bends);
    assertEquals(list(new Object[]{c1, c2}), list(members.iterator()));
    assertSame(g.getRealizer(inner).getBend(0), bends.firstBend());
  }

  @Test
  public void backwardTraversalIsTheReverseOfForwardTraversal() {
    Node a = g.createNode(0, 0);
    Node b = g.createNode(100, 0);
    Edge ab = g.createEdge(a, b);
    Edge ba = g.createEdge(b, a);
    DefaultGraph2DTraversal t = new DefaultGraph2DTraversal();
    int types = Graph2DTraversal.NODES | Graph2DTraversal.EDGES;
    assertEquals(list(new Object[]{a, b, ab, ba}), list(t.firstToLast(g, types)));
    // Backward order lists the edges in reverse before the nodes in reverse.
    assertEquals(list(new Object[]{ba, ab, b, a}), list(t.lastToFirst(g, types)));
  }

  private static List list(Object[] items) {
    List l = new ArrayList();
    for (int i = 0; i < items.length; i++) {
      l.add(items[i]);
    }
    return l;
  }

  private static List list(Iterator it) {
    List l = new ArrayList();
    while (it.hasNext()) {
      l.add(it.next());
    }
    return l;
  }
}
