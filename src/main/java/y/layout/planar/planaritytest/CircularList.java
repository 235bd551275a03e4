/*
 * A circular doubly linked list whose sentinel node marks both ends: sentinel.next is the first
 * node and sentinel.prev the last. Insertions at either end and whole-list splices are all made
 * through ListNode's insert methods, called on the sentinel or on the last node. The list is empty
 * exactly when the sentinel links to itself, which the constructor sets up.
 */
package y.layout.planar.planaritytest;

import java.util.Iterator;

/**
 * A circular doubly linked list that is anchored at a sentinel node.
 */

class CircularList {

	/**
	 * getFirst and getLast do not check for emptiness, so on an empty list they return the
	 * sentinel's own info.
	 */
	ListNode sentinel = new ListNode(null,null,null);

	CircularList(){
		sentinel.setNext(sentinel);
		sentinel.setPrev(sentinel);
	}

	boolean isEmpty(){
		return sentinel.getNext() == sentinel;
	}

	public Iterator iterator(){
		return new Iterator(){
			ListNode cursor = sentinel;
			public boolean hasNext(){ return cursor.next != sentinel;}
			public Object next(){ cursor = cursor.next; return cursor.getInfo();	}
			// Stepping the cursor back to the predecessor lets the following next() continue with
			// the removed node's successor.
			public void remove(){ ListNode tmp = cursor.prev; cursor.remove(); cursor = tmp; }
		};
	}

	ListNode addLast(ListItem item){ return sentinel.prev.insertAfter(item); }
	void addLastNode(ListNode node){ sentinel.prev.insertNodeAfter(node); }

	ListNode addFirst(ListItem item){ return sentinel.insertAfter(item); }
	void addFirstNode(ListNode node){ sentinel.insertNodeAfter(node); }

	void appendList(CircularList list) {
		getLastNode().insertListAfter(list);
	}
	void prependList(CircularList list) {
		sentinel.insertListAfter(list);
	}
	void appendReversedList(CircularList list) {
		// The argument list is reversed in place, so the caller's list changes order before it is
		// spliced in.
		list.reverse();
		appendList(list);
	}
	void prependReversedList(CircularList list) {
		list.reverse();
		prependList(list);
	}

	ListNode getFirstNode() 	{ 	return sentinel.next; }
	ListNode getLastNode() 		{ 	return sentinel.prev; 	}

	ListItem removeFirst(){
		ListNode node = sentinel.next;
		if (node != sentinel) {
			ListItem info = node.getInfo();
			node.remove();
			return info;
		} else throw new RuntimeException("List is empty! Cannot remove any elements!");
	}

	ListItem removeLast() {
		ListNode node = sentinel.prev;
		if (node != sentinel) {
			ListItem info = node.getInfo();
			node.remove();
			return info;
		} else throw new RuntimeException("List is empty! Cannot remove any elements!");
	}

	ListItem getFirst() { return sentinel.next.getInfo(); }
	ListItem getLast() { return sentinel.prev.getInfo(); }

	/**
	 * Swaps next and prev on every node, the sentinel included. After the swap getPrev holds the
	 * old next, so the walk still follows the original order until it is back at the sentinel; for
	 * example S-A-B-S becomes S-B-A-S.
	 */
	void reverse(){
		ListNode tmp = null, cur=sentinel;
		do {
			tmp = cur.getNext();
			cur.setNext(cur.getPrev());
			cur.setPrev(tmp);
			cur = cur.getPrev();
		} while (cur != sentinel);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("[");
		for (Iterator it = iterator(); it.hasNext();) {
			// A length of 1 means only "[" has been written so far, so no separator goes before
			// the first element.
			if (sb.length() != 1) sb.append(", ");
			sb.append("(").append(it.next().toString()).append(")");
		}
		sb.append("]");
		return sb.toString();
	}
}
