/*
 * Links option items and groups in both directions: the group keeps a set of its items, and each
 * item's ATTRIBUTE_GROUPS attribute keeps a collection of the groups it belongs to. addItem and
 * removeItem update both sides together, so membership should change only through them. Group
 * attributes such as the title, and the listener registrations, live in a PropertyHolder.
 */
package app.option;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Provides a mechanism for assigning a Collection of OptionItem instances to a
 * common group.
 */
public class OptionGroup implements PropertyChangeReporter {

	/**
	 * Attribute key for the title of this group.
	 */
	public static final String ATTRIBUTE_TITLE = "OptionGroup.title"; //$NON-NLS-1$

	/**
	 * Created on the first addItem; null means the group has never held an item.
	 */
	private Collection items = null;
	private final PropertyHolder attributes = new PropertyHolder(this);

	/**
	 * Adds the supplied item to this group.
	 */
	public OptionItem addItem(OptionItem item) {
		if (items == null) {
			items = new HashSet();
		}
		// HashSet ignores a duplicate add, and the group joins the item's set the same way, so
		// adding twice leaves one entry on each side.
		items.add(item);
		final Object groups = item.getAttribute(OptionItem.ATTRIBUTE_GROUPS);
		// An existing collection is changed in place rather than through setAttribute, so only the
		// first group an item joins goes through setAttribute.
		if (groups instanceof Collection) {
			((Collection) groups).add(this);
		} else {
			final Collection s = new HashSet();
			s.add(this);
			item.setAttribute(OptionItem.ATTRIBUTE_GROUPS, s);
		}
		return item;
	}

	/**
	 * Removes the supplied item from this group.
	 */
	public void removeItem(OptionItem item) {
		if (item == null || items == null)
			return;
		items.remove(item);
		final Object groups = item.getAttribute(OptionItem.ATTRIBUTE_GROUPS);
		if (groups instanceof Collection) {
			final Collection s = (Collection) groups;
			s.remove(this);
			// Drops the attribute once the last group is gone, so no empty collection stays on the
			// item.
			if (s.isEmpty()) {
				item.removeAttribute(OptionItem.ATTRIBUTE_GROUPS);
			}
		}
	}

	/**
	 * Determines whether the supplied item is associated with this group.
	 */
	public boolean containsItem(OptionItem item) {
		return items != null && items.contains(item);
	}

	/**
	 * Provides an <code>Iterator</code> over the <code>OptionItem</code>
	 * instances associated with this group.
	 * 
	 * @return an <code>Iterator</code> over the instances of
	 *         <code>OptionItem</code> that are associated with this
	 *         <code>OptionGroup</code>.
	 */
	public Iterator items() {
		if (items == null) {
			return Collections.EMPTY_LIST.iterator();
		} else {
			// Wraps the live set so callers cannot remove items behind the group's back, which
			// would leave the item's groups attribute out of step.
			return new Iterator() {
				final Iterator it = items.iterator();

				public void remove() {
					throw new UnsupportedOperationException();
				}

				public boolean hasNext() {
					return it.hasNext();
				}

				public Object next() {
					return it.next();
				}
			};
		}
	}

	public Object getAttribute(String key) {
		return this.attributes.getProperty(key);
	}

	public void removeAttribute(String key) {
		this.attributes.removeProperty(key);
	}

	public void setAttribute(String key, Object value) {
		this.attributes.setProperty(key, value);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.attributes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.attributes.removePropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
		this.attributes.addPropertyChangeListener(name, listener);
	}

	public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
		this.attributes.removePropertyChangeListener(name, listener);
	}

}
