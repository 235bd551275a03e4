package y.base;

/**
 * A cell of a YList.
 */
public class ListCell {
	ListCell next;
	ListCell prev;
	Object info;

	public ListCell( Object info ) {
		this.info = info;
	}

	/** The next cell, or null. */
	public ListCell succ() {
		return next;
	}

	/** The previous cell, or null. */
	public ListCell pred() {
		return prev;
	}

	public Object getInfo() {
		return info;
	}

	public void setInfo( Object info ) {
		this.info = info;
	}
}
