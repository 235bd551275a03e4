package y.view;

import javax.swing.event.ChangeListener;

/**
 * Edits something in a view through mouse events, e.g. a button painted onto a node.
 * {@link MouseInputMode} offers each mouse event to the editor while it is editing.
 */
public interface MouseInputEditor {
  /** Returns whether the given event starts an editing gesture of this editor. */
  public boolean startsEditing(Mouse2DEvent event);

  /** Handles a mouse event while editing. */
  public void mouse2DEventHappened(Mouse2DEvent event);

  /** Returns whether this editor wants to receive events. */
  public boolean isInterestedInEvents();

  /** Returns whether this editor is editing. */
  public boolean isEditing();

  /** Starts editing. */
  public void startEditing();

  /** Stops editing. */
  public void stopEditing();

  /** Adds a listener told when the editing state changes. */
  public void addChangeListener(ChangeListener l);

  public void removeChangeListener(ChangeListener l);
}
