package y.view;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;

/**
 * Key handling of the in-place label editor of a {@link Graph2DCanvas}:
 * Enter ends the edit and applies the text, Shift+Enter inserts a line break,
 * Escape ends the edit and discards the text. If <code>grow</code> is set,
 * the editor grows with its text.
 */
class Graph2DCanvasClosure extends KeyAdapter
{
  private final Graph2DCanvas canvas;
  private final boolean grow;
  private final JTextArea editor;

  Graph2DCanvasClosure(Graph2DCanvas canvas, boolean grow, JTextArea editor)
  {
    this.canvas = canvas;
    this.grow = grow;
    this.editor = editor;
  }

  public void keyPressed(KeyEvent e)
  {
    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      e.consume();
      canvas.finishLabelEdit(false);
    } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
      e.consume();
      if (e.isShiftDown()) {
        editor.insert("\n", editor.getCaretPosition());
      } else {
        canvas.finishLabelEdit(true);
      }
    }
  }

  public void keyReleased(KeyEvent e)
  {
    if (grow && editor.getParent() != null) {
      editor.setSize(editor.getPreferredSize());
    }
  }
}
