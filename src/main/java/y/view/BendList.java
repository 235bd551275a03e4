package y.view;

import y.base.YCursor;
import y.base.YList;

/**
 * A list of bends.
 */
public class BendList extends YList {
  public BendList() {
  }

  /** Creates a list of the bends of the given cursor. */
  public BendList(BendCursor bc) {
    super(bc);
  }

  /** Returns a cursor over the bends of this list. */
  public BendCursor bends() {
    final YCursor c = cursor();
    return new BendCursor() {
      public boolean ok() { return c.ok(); }
      public void next() { c.next(); }
      public void prev() { c.prev(); }
      public void toFirst() { c.toFirst(); }
      public void toLast() { c.toLast(); }
      public int size() { return c.size(); }
      public Object current() { return c.current(); }
      public Bend bend() { return (Bend) c.current(); }
    };
  }

  /** Returns the first bend, or <code>null</code> for an empty list. */
  public Bend firstBend() {
    return isEmpty() ? null : (Bend) first();
  }

  /** Returns the last bend, or <code>null</code> for an empty list. */
  public Bend lastBend() {
    return isEmpty() ? null : (Bend) last();
  }
}
