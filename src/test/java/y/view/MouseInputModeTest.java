package y.view;

import static org.junit.Assert.*;
import static y.view.Graph2DViewTest.mouse;

import java.awt.event.MouseEvent;

import org.junit.Test;

public class MouseInputModeTest {
  private final Graph2DView view = Graph2DViewTest.view();
  private final Graph2D g = view.getGraph2D();

  @Test
  public void editorStartsOnlyOnTheEventItAccepts() {
    final MouseInputEditor editor = new AbstractMouseInputEditor() {
      public boolean startsEditing(Mouse2DEvent e) {
        return e.getId() == MouseEvent.MOUSE_PRESSED;
      }
      public void mouse2DEventHappened(Mouse2DEvent e) {
      }
    };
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
    mode.setNodeSearchingEnabled(true);
    view.addViewMode(mode);
    mouse(view, MouseEvent.MOUSE_MOVED, 100, 100, 1, 0);
    assertFalse(editor.isEditing());
    mouse(view, MouseEvent.MOUSE_PRESSED, 100, 100, 1, 1);
    assertTrue(editor.isEditing());
  }
}
