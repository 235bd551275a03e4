/*
 * Tests view modes by feeding synthetic mouse events to a view through the shared drag and mouse
 * helpers: orthogonal bend moving, port constraints recorded when an end bend is dragged, popups
 * on nodes, handing mouse events to a realizer's editor, and blocking until a node is clicked.
 * Each test adds its mode to the view and checks the graph, the maps or the editor afterwards.
 */
package y.view;

import static org.junit.Assert.*;
import static y.view.Graph2DViewTest.drag;
import static y.view.Graph2DViewTest.mouse;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

import org.junit.Test;

import y.base.DataMap;
import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.PortConstraint;
import y.util.Maps;

/** Orthogonal bend moving, port assignment, popups, mouse input editors, waiting for clicks. */
public class ViewModesTest {
  private final Graph2DView view = Graph2DViewTest.view();
  private final Graph2D g = view.getGraph2D();

  /**
   * Walks source point, bends and target point in order; each consecutive pair must share x or y,
   * so every segment is horizontal or vertical.
   */
  private static void assertOrthogonal(Graph2D g, Edge e) {
    EdgeRealizer er = g.getRealizer(e);
    YPoint p = g.getSourcePointAbs(e);
    for (int i = 0; i <= er.bendCount(); i++) {
      YPoint q = i < er.bendCount() ? new YPoint(er.getBend(i).getX(), er.getBend(i).getY()) : g.getTargetPointAbs(e);
      assertTrue("segment " + i, p.x == q.x || p.y == q.y);
      p = q;
    }
  }

  @Test
  public void orthogonalMoveBendsModeKeepsSegmentsOrthogonal() {
    Edge e = g.createEdge(g.createNode(0, 0), g.createNode(200, 100));
    EdgeRealizer er = g.getRealizer(e);
    er.appendBend(100, 0);
    er.appendBend(100, 100);
    view.addViewMode(new OrthogonalMoveBendsMode());
    // The first bend is dragged from (100, 0) toward (140, 10); its x follows the mouse to 140
    // while all segments stay orthogonal.
    drag(view, 100, 0, 140, 10);
    assertOrthogonal(g, e);
    assertEquals(140, er.getBend(0).getX(), 1e-9);
  }

  private Edge edgeWithSelectedFirstBend() {
    Edge e = g.createEdge(g.createNode(0, 0), g.createNode(200, 0));
    EdgeRealizer er = g.getRealizer(e);
    Bend first = er.appendBend(60, -60);
    er.appendBend(150, 60);
    // The bend next to the source is preselected so a drag on it moves that end bend.
    first.setSelected(true);
    return e;
  }

  @Test
  public void portAssignmentSetsSideOfDraggedEndBend() {
    Edge e = edgeWithSelectedFirstBend();
    DataMap spc = Maps.createHashedEdgeMap();
    DataMap tpc = Maps.createHashedEdgeMap();
    view.addViewMode(new PortAssignmentMoveSelectionMode(spc, tpc));
    // The bend ends at (45, 0), right of the source node centered at the origin, so an east
    // constraint is recorded for the source; the target map gets no entry.
    drag(view, 60, -60, 45, 0);
    assertTrue(((PortConstraint) spc.get(e)).isAtEast());
    assertNull(tpc.get(e));
  }

  @Test
  public void portAssignmentStoresNoSideShownAsInvalid() {
    Edge e = edgeWithSelectedFirstBend();
    DataMap spc = Maps.createHashedEdgeMap();
    view.addViewMode(new PortAssignmentMoveSelectionMode(spc, null) {
      // Only north is offered as valid, so the east side the drag points to is not stored.
      protected PortConstraint[] getValidPortConstraints(Edge edge, boolean isSource) {
        return new PortConstraint[]{PortConstraint.create(PortConstraint.NORTH)};
      }
    });
    drag(view, 60, -60, 45, 0);
    assertNull(spc.get(e));
  }

  @Test
  public void popupModeAsksForPopupOfClickedNode() {
    final Node[] asked = new Node[1];
    EditMode edit = new EditMode();
    edit.setPopupMode(new PopupMode() {
      public JPopupMenu getNodePopup(Node n) {
        asked[0] = n;
        return null;
      }
    });
    view.addViewMode(edit);
    Node n = g.createNode(100, 100);
    // A press and release on the node make the popup mode ask for that node's popup. A null menu
    // leaves the edit mode in place.
    mouse(view, MouseEvent.MOUSE_PRESSED, 100, 100, 3, 1);
    mouse(view, MouseEvent.MOUSE_RELEASED, 100, 100, 3, 1);
    assertSame(n, asked[0]);
    assertTrue(view.getViewModes().contains(edit));
  }

  @Test
  public void mouseInputModeHandsEventsToRealizersEditor() {
    final int[] events = new int[1];
    final MouseInputEditor editor = new AbstractMouseInputEditor() {
      public boolean startsEditing(Mouse2DEvent e) {
        return true;
      }
      public void mouse2DEventHappened(Mouse2DEvent e) {
        events[0]++;
        if (e.getId() == MouseEvent.MOUSE_RELEASED) {
          stopEditing();
        }
      }
    };
    addNodeWithEditorAndMouseInputMode(editor);
    mouse(view, MouseEvent.MOUSE_PRESSED, 100, 100, 1, 1);
    mouse(view, MouseEvent.MOUSE_RELEASED, 100, 100, 1, 1);
    // Both press and release reach the editor, and the release ends editing through stopEditing.
    assertEquals(2, events[0]);
    assertFalse(editor.isEditing());
  }

  @Test
  public void mouseInputModeStartsEditorOnlyOnTheEventItAccepts() {
    final MouseInputEditor editor = new AbstractMouseInputEditor() {
      public boolean startsEditing(Mouse2DEvent e) {
        return e.getId() == MouseEvent.MOUSE_PRESSED;
      }
      public void mouse2DEventHappened(Mouse2DEvent e) {
      }
    };
    addNodeWithEditorAndMouseInputMode(editor);
    // startsEditing refuses the move event, so editing begins only with the press.
    mouse(view, MouseEvent.MOUSE_MOVED, 100, 100, 1, 0);
    assertFalse(editor.isEditing());
    mouse(view, MouseEvent.MOUSE_PRESSED, 100, 100, 1, 1);
    assertTrue(editor.isEditing());
  }

  private void addNodeWithEditorAndMouseInputMode(final MouseInputEditor editor) {
    // The provider hands out the same editor for any point, so any event over the node can reach
    // it.
    NodeRealizer nr = new ShapeNodeRealizer() {
      public MouseInputEditorProvider getMouseInputEditorProvider() {
        return new MouseInputEditorProvider() {
          public MouseInputEditor findMouseInputEditor(Graph2DView v, double x, double y, HitInfo hi) {
            return editor;
          }
        };
      }
    };
    nr.setCenter(100, 100);
    g.createNode(nr);
    MouseInputMode mode = new MouseInputMode();
    // Node searching makes the mode look up editors on node realizers.
    mode.setNodeSearchingEnabled(true);
    view.addViewMode(mode);
  }

  @Test
  public void interactiveViewModeWaitsForClickOnNode() throws Exception {
    final Node n = g.createNode(100, 100);
    final InteractiveViewMode mode = new InteractiveViewMode();
    view.addViewMode(mode);
    final Node[] clicked = new Node[1];
    // getClickedNode blocks its caller until a node is clicked, so it runs on its own thread.
    Thread t = new Thread() {
      public void run() {
        clicked[0] = mode.getClickedNode();
      }
    };
    t.start();
    // The loop polls until that thread is blocked, so the clicks below come after it has started
    // waiting.
    while (t.getState() != Thread.State.WAITING) {
      Thread.sleep(5);
    }
    mouse(view, MouseEvent.MOUSE_PRESSED, 300, 250, 1, 1);
    mouse(view, MouseEvent.MOUSE_RELEASED, 300, 250, 1, 1);
    // A click on empty space at (300, 250) does not release the waiting thread.
    assertTrue(t.isAlive());
    mouse(view, MouseEvent.MOUSE_PRESSED, 100, 100, 1, 1);
    mouse(view, MouseEvent.MOUSE_RELEASED, 100, 100, 1, 1);
    // The bounded join keeps the test from hanging if the click on the node is not delivered.
    t.join(2000);
    assertSame(n, clicked[0]);
  }
}
