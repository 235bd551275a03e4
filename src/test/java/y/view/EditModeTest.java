/*
 * Drives EditMode on a 400x300 view by dispatching synthetic mouse events to the canvas at world
 * coordinates, using Graph2DViewTest's helpers. The tests cover creating nodes and edges,
 * selecting by click and by box, moving selected nodes together with their selected bends, and
 * resizing through a hot spot. They also cover undo with Graph2DUndoManager as backup handler, and
 * editing a label in the text area that a double click opens, committed by feeding Enter to its
 * key listeners.
 */
package y.view;

import static org.junit.Assert.*;
import static y.view.Graph2DViewTest.drag;
import static y.view.Graph2DViewTest.mouse;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.JTextArea;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;

/** Editing with EditMode by mouse events sent to the canvas. */
public class EditModeTest {
  private final Graph2DView view = Graph2DViewTest.view();
  private final Graph2D g = view.getGraph2D();

  public EditModeTest() {
    view.addViewMode(new EditMode());
  }

  /**
   * Sends press, release and click in that order, all with the same click count, as a real click
   * would.
   */
  private void click(double x, double y, int clicks) {
    mouse(view, MouseEvent.MOUSE_PRESSED, x, y, 1, clicks);
    mouse(view, MouseEvent.MOUSE_RELEASED, x, y, 1, clicks);
    mouse(view, MouseEvent.MOUSE_CLICKED, x, y, 1, clicks);
  }

  @Test
  public void clickOnEmptyCanvasCreatesNode() {
    click(50, 60, 1);
    assertEquals(1, g.nodeCount());
    // A tolerance of 1 allows for the world point being rounded to whole canvas pixels.
    assertEquals(50, g.getRealizer(g.firstNode()).getCenterX(), 1);
    assertEquals(60, g.getRealizer(g.firstNode()).getCenterY(), 1);
  }

  @Test
  public void clickSelectsTheTopmostOfOverlappingNodes() {
    Node a = g.createNode(100, 100);
    Node b = g.createNode(110, 100);
    // The point (105,100) lies between the two centres; b was created later and is expected to be
    // the one picked.
    click(105, 100, 1);
    assertTrue(g.isSelected(b));
    assertFalse(g.isSelected(a));
  }

  @Test
  public void dragFromNodeToNodeCreatesEdge() {
    Node a = g.createNode(50, 50);
    Node b = g.createNode(250, 50);
    // A press on a, a drag to b and a release there form an edge from a to b.
    drag(view, 50, 50, 250, 50);
    assertEquals(1, g.edgeCount());
    Edge e = g.firstEdge();
    assertSame(a, e.source());
    assertSame(b, e.target());
  }

  @Test
  public void draggingSelectedNodesMovesThemWithTheirBends() {
    Node a = g.createNode(50, 50);
    Node b = g.createNode(250, 50);
    EdgeRealizer er = g.getRealizer(g.createEdge(a, b));
    Bend bend = er.appendBend(150, 120);
    g.setSelected(a, true);
    g.setSelected(b, true);
    bend.setSelected(true);
    // The drag offset is (30,20): a moves from (50,50) to (80,70), b from x 250 to 280, and the
    // bend from (150,120) to (180,140).
    drag(view, 50, 50, 80, 70);
    assertEquals(80, g.getRealizer(a).getCenterX(), 1e-9);
    assertEquals(70, g.getRealizer(a).getCenterY(), 1e-9);
    assertEquals(280, g.getRealizer(b).getCenterX(), 1e-9);
    assertEquals(180, er.getBend(0).getX(), 1e-9);
    assertEquals(140, er.getBend(0).getY(), 1e-9);
  }

  @Test
  public void undoManagerAsBackupHandlerUndoesAMoveNotTheCreationBefore() {
    Graph2DUndoManager undo = new Graph2DUndoManager();
    g.addGraphListener(undo);
    g.setBackupRealizersHandler(undo);
    undo.setViewContainer(view);
    Node a = g.createNode(50, 50);
    g.setSelected(a, true);
    drag(view, 50, 50, 80, 70);
    // A single undo takes back only the move; the node created earlier stays.
    undo.getUndoAction().actionPerformed(null);
    assertEquals(1, g.nodeCount());
    assertEquals(50, g.getRealizer(a).getCenterX(), 1e-9);
  }

  @Test
  public void draggingHotSpotResizes() {
    Node n = g.createNode(100, 100, 30, 20, "");
    g.setSelected(n, true);
    // A 30x20 node centred at (100,100) has its lower-right corner at (115,110). Dragging that
    // corner by (20,10) keeps the top-left at (85,90) and makes the node 50 by 30.
    drag(view, 115, 110, 135, 120);
    NodeRealizer nr = g.getRealizer(n);
    assertEquals(85, nr.getX(), 1e-9);
    assertEquals(90, nr.getY(), 1e-9);
    assertEquals(50, nr.getWidth(), 1e-9);
    assertEquals(30, nr.getHeight(), 1e-9);
  }

  @Test
  public void draggingHotSpotResizesTheShownRealizerWithExchangedBackups() {
    Graph2DUndoManager undo = new Graph2DUndoManager();
    // With exchanged realizers on backup, the resize must still show on the realizer the graph
    // holds, and undo must bring the width back to 30.
    undo.setExchangeRealizersOnBackup(true);
    g.setBackupRealizersHandler(undo);
    Node n = g.createNode(100, 100, 30, 20, "");
    g.setSelected(n, true);
    drag(view, 115, 110, 135, 120);
    assertEquals(50, g.getRealizer(n).getWidth(), 1e-9);
    undo.undo();
    assertEquals(30, g.getRealizer(n).getWidth(), 1e-9);
  }

  @Test
  public void selectionBoxSelectsWhatItEncloses() {
    Node a = g.createNode(50, 50);
    Node b = g.createNode(120, 100);
    Node c = g.createNode(300, 250);
    // The box from (10,10) to (160,140) holds a at (50,50) and b at (120,100), but not c at
    // (300,250).
    drag(view, 10, 10, 160, 140);
    assertTrue(g.isSelected(a));
    assertTrue(g.isSelected(b));
    assertFalse(g.isSelected(c));
  }

  @Test
  public void doubleClickEditsLabel() {
    Node n = g.createNode(100, 100, "old");
    // The first click selects the node, and the following double click opens the label editor.
    click(100, 100, 1);
    click(100, 100, 2);
    // The editor is expected to be the canvas's first child component.
    JTextArea editor = (JTextArea) view.getCanvasComponent().getComponent(0);
    assertEquals("old", editor.getText());
    editor.setText("new");
    KeyEvent enter = new KeyEvent(editor, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
    KeyListener[] listeners = editor.getKeyListeners();
    for (int i = 0; i < listeners.length; i++) {
      // Enter is handed straight to the editor's key listeners, with no focus or event queue
      // involved.
      listeners[i].keyPressed(enter);
    }
    assertEquals("new", g.getLabelText(n));
    // Committing the edit removes the editor from the canvas.
    assertNull(editor.getParent());
  }
}
