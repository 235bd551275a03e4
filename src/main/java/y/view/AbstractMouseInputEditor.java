package y.view;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A {@link MouseInputEditor} that keeps the editing state and tells its
 * listeners when it changes. Subclasses decide which events start editing
 * and what to do with them.
 */
public abstract class AbstractMouseInputEditor implements MouseInputEditor {
  private boolean editing;
  private final List listeners = new ArrayList();

  public boolean isInterestedInEvents() {
    return true;
  }

  public boolean isEditing() {
    return editing;
  }

  public void startEditing() {
    setEditing(true);
  }

  public void stopEditing() {
    setEditing(false);
  }

  private void setEditing(boolean editing) {
    if (this.editing != editing) {
      this.editing = editing;
      ChangeEvent ce = new ChangeEvent(this);
      Object[] ls = listeners.toArray();
      for (int i = 0; i < ls.length; i++) {
        ((ChangeListener) ls[i]).stateChanged(ce);
      }
    }
  }

  public void addChangeListener(ChangeListener l) {
    listeners.add(l);
  }

  public void removeChangeListener(ChangeListener l) {
    listeners.remove(l);
  }
}
