/*
 * Shows an option item's text in a text area that wraps at word boundaries inside a scroll pane,
 * and the scroll pane is the component handed out. The public constructors create the text area,
 * then apply editability and an optional font size; the package constructor sets up wrapping and
 * the enabled state. Marking the value undefined clears the text and paints the undefined
 * background, and clearing the flag restores the enabled or inactive background.
 */
package app.option;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Editor that displays the text of an <code>OptionItem</code> in a
 * line-wrapping text area.
 */
class CommentEditor extends BaseItemEditor {
    /*
     * <code>JScrollPane</code> that holds the <code>JTextArea</code> that
     * displays the comment.
     */
    private JScrollPane scrollPane;

    public CommentEditor(OptionItem item, Map editorFactoryContexts) {
        this(item, editorFactoryContexts, true);
    }

    public CommentEditor(OptionItem item, Map editorFactoryContexts, boolean editable) {
        // The area starts with zero rows, and its text and column count are taken from the item
        // and the context map.
        this(item, editorFactoryContexts, new JTextArea(initialText(item, editorFactoryContexts), 0,
                initialColumns(item, editorFactoryContexts)));
        textArea.setEditable(editable);
        if (!editable) {
            // A null background makes the read-only area take its parent's background.
            textArea.setBackground(null);
        }
        final Object fontSize = item.getAttribute("CommentOptionItem.fontSize");
        // Only a numeric attribute is used; for example, 14 derives the current font at 14 points.
        if (fontSize instanceof Number) {
            textArea.setFont(textArea.getFont().deriveFont(((Number)fontSize).floatValue()));
        }
    }
    
    CommentEditor(OptionItem item, Map editorFactoryContexts, JTextArea textArea) {
        super(item, editorFactoryContexts, textArea);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        scrollPane = new JScrollPane(textArea);
        setEnabled(item.isEnabled());
    }

    public void setValueUndefined(boolean valueUndefined) {
        // Setting the state it already has does nothing and publishes no event.
        if (isValueUndefined() != valueUndefined) {
            boolean oldValue = this.valueUndefined;
            this.valueUndefined = valueUndefined;
            if (valueUndefined) {
                textArea.setBackground(UiDefaults.getUndefinedColor());                
                textArea.setText("");
            } else {
                textArea.setBackground(isEnabled() ?
                        UiDefaults.getColor("TextArea.background") :
                            UiDefaults.getColor("TextArea.inactiveBackground"));
            }
            publishValueUndefinedChange(oldValue, valueUndefined);
        }
    }
    
    public JComponent getComponent() {
        return scrollPane;
    }    
}
