package y.base;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

import y.util.Bootstrap;

public class YList implements Collection, List {
	int count;
	ListCell head;
	ListCell tail;
	int modCount;

	static {
		// created once when the class is loaded
		new Bootstrap( );
	}

	public YList( )	{
		modCount = Integer.MIN_VALUE;
	}
	public YList( Collection coll ) { 
		this( coll.iterator( ));
	}
	public YList( final Iterator iter ) {
		while( iter.hasNext( ))
			addLast(iter.next());
		modCount = Integer.MIN_VALUE;
	}
	public YList( YCursor cursor ) {
		for( cursor.toFirst(); cursor.ok(); cursor.next() )
			addLast( cursor.current() );
		modCount = Integer.MIN_VALUE;
	}
	public YList( YCursor cursor,  DataProvider selection ) {
		for( cursor.toFirst(); cursor.ok(); cursor.next() )
			if( selection.getBool( cursor.current() ) )
				addLast( cursor.current() );
		modCount = Integer.MIN_VALUE;
	}
	public YList( Object elem[] ) {
		for( int i = elem.length-1; i >= 0; i-- )
			addFirst( elem[ i ] );
		modCount = Integer.MIN_VALUE;
	}
	public ListCell addFirst( Object info ) {
		ListCell c = newCell(info);
		if (head == null) {
			tail = c;
			head = c;
		} else {
			head.prev = c;
			c.next = head;
			head = c;
		}
		count++;
		modCount++;
		return c;
	}
	public ListCell addLast( Object info ) {
		ListCell c = newCell(info);
		if (tail == null) {
			tail = c;
			head = c;
		} else {
			tail.next = c;
			c.prev = tail;
			tail = c;
		}
		count++;
		modCount++;
		return c;
	}
	public void addLastCell( ListCell cell ) {
		cell.prev = cell.next = null;
		if( tail == null ) {
			tail = cell;
			head = cell;
		} else {
			tail.next = cell;
			cell.prev = tail;
			tail = cell;
		}
		modCount++;
		count++;
	}
	public void addFirstCell( ListCell cell ) {
		cell.prev = cell.next = null;
		if( head == null ) {
			tail = cell;
			head = cell;
		} else {
			head.prev = cell;
			cell.next = head;
			head = cell;
		}
		modCount++;
		count++;
	}
	/**
	 * Appends elem at the end of the list.
	 * @param elem object to be appended.
	 * @return always true.
	 */
	public boolean add( Object elem ) {
		addLast( elem );
		return true;
	}
	/**
	 * Appends all of the elements contained in the collection passed as
	 * argument at the end of the list.
	 * @param coll all elements in this collection are appended to the list.
	 * @return true if this list changed as cause of the execution of this
	 * method, false otherwise.
	 */
	public boolean addAll( Collection coll ) {
		boolean ret = false;
		if ( coll instanceof YList ) {
			final ListCell last = ( ( YList ) coll ).lastCell( );
			for ( ListCell cell = ( ( YList ) coll ).firstCell( );
				cell != null; cell = cell == last ? null : cell.succ( ) ) {
				if ( add( cell.getInfo( ) ) ) {
					ret = true;
				}
			}
		} else {
			for ( Iterator iter = coll.iterator( ); iter.hasNext( ); ) {
				if ( add( iter.next( ) ) ) {
					ret = true;
				}
			}
		}
		return ret;
	}
	/**
	 * Appends all elements of c at the end of this list.
	 * @param c cursor container
	 */
	public void addAll( YCursor c ) {
		while( c.ok( ) ) {
			addLast( c.current( ) );
			c.next( );
		}
	}
	public ListCell insertBefore( Object info, ListCell cell ) {
		if ( cell == head ) {
			return addFirst( info );
		} else if( cell == null ) {
			return addLast( info );
		} else {
			ListCell newCell = newCell( info );
			insertCellBefore( newCell, cell );
			return newCell;
		}
	}
	public void insertCellBefore( ListCell cell,  ListCell elem ) {
		if( elem == null )
			addFirstCell( cell );
		else if( elem == head )
			addFirstCell( cell );
		else {
			if( tail == null ) {
				cell.prev = cell.next = null;
				tail = cell;
				head = cell;
			} else {
				ListCell c = elem.prev;
				elem.prev = cell;
				cell.next = elem;

				c.next = cell;
				cell.prev = c;
			}
			count++;
			modCount++;
		}
	}
	public void insertCellAfter( ListCell cell,  ListCell elem ) {
		if( elem == null )
			addLastCell( cell );
		else if( elem == tail )
			addLastCell( cell );
		else {
			if( head == null ) {
				cell.prev = cell.next = null;
				tail = cell;
				head = cell;
			} else {
				ListCell c = elem.next;
				elem.next = cell;
				cell.next = c;

				c.prev = cell;
				cell.prev = elem;
			}
			count++;
			modCount++;
		}
	}
	public ListCell insertAfter( Object info, ListCell cell ) {
		if ( cell == tail ) {
			return addLast( info );
		} else if( cell == null ) {
			return addFirst( info );
		} else {
			ListCell newCell = newCell( info );
			insertCellAfter( newCell, cell );
			return newCell;
		}
	}
	public int size() {
		return count;
	}
	public boolean isEmpty() {
		return count == 0;
	}
	public void clear() {
		if( count > 0 ) {
			head = tail = null;
			count = 0;
			modCount++;
		}
	}
	public Object first() {
		return head.info;
	}
	public Object pop() {
		Object ret = first();
		removeCell( firstCell() );
		return ret;
	}
	public ListCell push( Object elem ) {
		return addFirst( elem );
	}
	public Object peek() {
		return first();
	}
	public Object last() {
		return tail.info;
	}
	public Object popLast() {
		return removeCell( tail );
	}
	public Object elementAt( int index ) {
		if( index < 0 || index >= size() )
			return null;

		int i = 0;
		for( ListCell cell = head; cell != null; i++, cell = cell.next )
			if( index == i )
				return cell.info;
		return null;
	}
	public int indexOf( Object elem ) {
		int i = 0;
		for( ListCell cell = head; cell != null; i++, cell = cell.next )
			if( cell.info == elem || ( cell.info != null && cell.info.equals( elem ) ) )
				return i;
		return -1;
	}
	public ListCell firstCell() {
		return head;
	}
	public ListCell lastCell() {
		return tail;
	}
	public ListCell succCell( ListCell elem ) {
		return elem.next;
	}
	public ListCell predCell( ListCell elem ) {
		return elem.prev;
	}
	public ListCell cyclicSucc( ListCell elem ) {
		if ( elem.next == null )
			return head;
		else
			return elem.next;
	}
	public ListCell cyclicPred( ListCell elem ) {
		if ( elem.prev == null )
			return tail;
		else
			return elem.prev;
	}
	public Object getInfo( ListCell cell ) {
		return cell.info;
	}
	public void setInfo( ListCell cell,  Object info ) {
		cell.info = info;
	}
	/**
	 * Removes the first occurrence of the given object
	 * in this list.
	 * @param elem object to remove.
	 * @return true if the list contained the specified element.
	 */
	public boolean remove( Object elem ) {
		final ListCell cell = findCell( elem );
		if( cell != null ) {
			removeCell( cell );
			return true;
		} else
			return false;
	}
	public boolean removeAll( Collection coll ) {
		int buf = size();
		final Set set = coll instanceof Set ? ( Set )coll :	new HashSet( coll );;
		for ( ListCell e = firstCell(); e != null; e = e.succ( ) ) {
			if( set.contains( e.getInfo( ) ) ) {
				removeCell( e );
			}
		}
		return buf != size( );
	}
	public boolean retainAll(Collection coll ) {
		int buf = size();
		final Set set = coll instanceof Set ? ( Set )coll : new HashSet( coll );;
		for ( ListCell e = firstCell(); e != null; e = e.succ( ) ) {
			if( !set.contains( e.getInfo( ) ) ) {
				removeCell( e );
			}
		}
		return buf != size( );
	}
	public Object removeCell( ListCell cell ) {
		if( cell != head )
			cell.prev.next = cell.next;
		else
			head = cell.next;
		if( cell != tail )
			cell.next.prev = cell.prev;
		else
			tail = cell.prev;
		modCount++;
		count--;
		return cell.info;
	}
	public Object removeAt( YCursor cursor ) {
		final ListCursorImpl cui = ( ListCursorImpl )cursor;
		return removeCell( cui.cell );
	}
	public YCursor cursor() {
		return new ListCursorImpl( );
	}
	public Iterator iterator() {
		return new CellIterator( this, head );
	}
	public ListIterator listIterator() {
		return new YListIterator( this, 0, head );
	}
	public boolean contains( Object elem ) {
		return( findCell( elem ) != null );
	}
	public boolean containsAll( Collection coll ) {
		for ( Iterator iter = coll.iterator( ); iter.hasNext( ); ) {
			if( !contains( iter.next( ) ) )
				return false;
		}
		return true;
	}
	public ListCell findCell( Object elem ) {
		for( ListCell cell = head; cell != null; cell = cell.next )
			if( cell.info == elem || cell.info != null && cell.info.equals( elem ) )
				return cell;
		return null;
	}
	public String toString() {
		final StringBuffer buf = new StringBuffer( 80 );
		buf.append( '[' );
		for( ListCell elem = head; elem != tail; elem = elem.next ) {
			buf.append( elem.info );
			buf.append( ',' );
		}
		if( tail != null )
		    buf.append( tail.info );
		buf.append( ']' );
		return buf.toString( );
	}
	public Object[ ] toArray( ) {
		int i = 0;
		final Object[ ] ret = new Object[ size( ) ];
		for ( ListCell e = head; e != null; e = e.next, i++ ) {
			ret[ i ] = e.info;
		}
		return ret;
	}
	public Object[ ] toArray( Object arr[] ) {
		if ( arr.length < count ) {
			arr = ( Object[] ) Array.newInstance( arr.getClass( ).
				getComponentType( ), count );
		}

		int i = 0;
		for ( ListCell e = head; e != null; e = e.next ) {
			arr[ i++ ] = e.info;
		}

		if ( arr.length > i ) {
			arr[ i ] = null;
		}
		return arr;
	}
	public Vector toVector( ) {
		final Vector ret = new Vector( size( ) );
		for ( ListCell e = head; e != null; e = e.next ) {
			ret.addElement( e.info );
		}
		return ret;
	}
	public void reverse() {
		for( ListCell elem = head; elem != null; elem = elem.prev ) {
			ListCell tmp = elem.next;
			elem.next = elem.prev;
			elem.prev = tmp;
		}
		ListCell tmp = head;
		head = tail;
		tail = tmp;
		modCount++;
	}
	/**
	* Sorts the list according to the order induced by the specified
	* comparator.
	*
	* @param comp the comparator to determine the ordering of the list.
	*/
	public void sort( final Comparator comp ) {
		if ( count > 1 ) {
			if ( count == 2 && comp != null ) {
				if ( comp.compare( head.info, tail.info ) > 0 ) {
					final Object tmp = head.info;
					head.info = tail.info;
					tail.info = tmp;
				}
			} else {
				final Object arr[] = toArray( );
				Arrays.sort( arr, comp );
				int i = 0;
				for ( ListCell e = head; e != null; e = e.next, i++ ) {
					e.info = arr[ i ];
				}
			}
		}
	}
	/**
	 * Sorts the list according to the natural ordering given by the
	 * 'compareTo' method of the elements.
	 */
	public void sort() {
		if ( count > 1 ) {
			final Object arr[] = toArray( );
			Arrays.sort( arr );
			int i = 0;
			for ( ListCell e = head; e != null; e = e.next, i++ ) {
				e.info = arr[ i ];
			}
		}
	}
	public void splice( final YList y ) {
		if( y.count > 0 ) {
			if( head == null ) {
				head = y.head;
				tail = y.tail;
			} else if( y.head != null ) {
				tail.next = y.head;
				y.head.prev = tail;
				tail = y.tail;
			}
			count += y.count;
			y.head = y.tail = null;
			y.count = 0;
			y.modCount++;
			modCount++;
		}
	}
	/**
	 * Returns a new ListCell encapsulating the given Object.
	 * @param elem the object to encapsulate.
	 * @return the ListCell encapsulating the given Object.
	 */
	private ListCell newCell( final Object elem )
	{
		return new ListCell( elem );
	}

	/**
	 * Inserts all of the elements in the specified Collection elements
	 * into the List at the specified position.
	 */
	public boolean addAll( final int index, final Collection coll ) {
		if ( index == count ) {
			for ( Iterator iter = coll.iterator( ); iter.hasNext( );
				add( iter.next( ) ) );
		} else {
			final ListCell cur = getCell( index );
			for ( Iterator iter = coll.iterator( ); iter.hasNext( ); ) {
				insertBefore( iter.next( ), cur );
			}
		}
		return !coll.isEmpty( );
	}

	/**
	 * Gets the cell of the corresponding index. The semantic of the parameter
	 * index and the return are the same as in <code>List.get</code>
	 *
	 * @param index the index of the cell. The constraints stated in
	 * <code>List.get</code> also hold for this method.
	 * @return the cell of the position of the index.
	 */
	public final ListCell getCell( final int index ) {
		if ( index < 0 || index >= count ) {
			throw new IndexOutOfBoundsException( Integer.toString( index ) );
		}
		ListCell cell = null;
		if ( index <= count / 2 ) {
			cell = head;
			for ( int i = index; i > 0; i-- ) {
				cell = cell.next;
			}
		} else {
			cell = tail;
			for ( int i = count - 1; i > index; i-- ) {
				cell = cell.prev;
			}
		}
		return cell;
	}

	/**
	 * Gets the index of the last occurrence of the given Object
	 * in this list.
	 */
	public int lastIndexOf( final Object elem ) {
		int key = count - 1;
		for ( ListCell cur = tail; cur != null; key--, cur = cur.prev ) {
			if ( cur.info == elem || ( cur.info != null && cur.info.equals( elem ) ) ) {
				return key;
			}
		}
		return -1;
	}

	/**
	 * Inserts the element elem into this list at the by position specified
	 * index. The semantic of the parameters are the same as in
	 * <code>List.add</code>
	 *
	 * @param index the position, where the information elem should be inserted.
	 * For the other constraints this method also holds the constraints from
	 * <code>List.add</code>.
	 */
	public void add( final int index, final Object elem ) {
		if ( index == count ) {
			addLast( elem );
		} else {
			insertBefore( elem, getCell( index ) );
		}
	}

	/**
	 * Replaces the info of the cell at the position index with the info elem.
	 * For an explanation of index and the return, compare with
	 * <code>List.set( )</code>.
	 *
	 * @return the replaced info.
	 */
	public Object set( final int index, final Object elem ) {
		final ListCell curCell = getCell( index );
		final Object buf = curCell.info;
		curCell.info = elem;
		return buf;
	}

	/**
	 * Removes and returns the element at the given index.
	 */
	public Object remove( final int index ) {
		return removeCell( getCell( index ) );
	}

	/**
	 * Gets the info of the <code>index</code>th Object.
	 * The constraints and the return are the same as in <code>List.get( )</code>.
	 *
	 * @return the info of the <code>index</code>th Object.
	 */
	public Object get( final int index ) {
		return getCell( index ).info;
	}

	/**
	 * For an explanation of the parameter index const constraints compare to
	 * <code>List.listIterator( int )</code>.
	 */
	public ListIterator listIterator( final int index ) {
		if ( index == count ) {
			if ( tail == null ) {
				// empty list: nothing to step over
				return new YListIterator( this, index, null );
			}
			final YListIterator iter = new YListIterator( this, index - 1,
				tail );
			iter.next( );
			return iter;
		} else {
			return new YListIterator( this, index, getCell( index ) );
		}
	}

	/**
	 * Not implemented.
	 */
	public List subList( final int fromIndex, final int toIndex ) {
		throw new UnsupportedOperationException( );
	}

	/**
	 * Compares the specified object with this list for equality.
	 * Returns true if the given object is also a list, both lists have the
	 * same size, and all corresponding pairs of elements in the two
	 * lists are equal. In other words, two lists are defined to be
	 * equal if they contain the same elements in the same order.
	 * A list is only equal to another list, it contains the same
	 * elements.
	 *
	 * @param obj the object to be compared for equality with this list.
	 * @return true if the specified object is equal to this list.
	 */
	public boolean equals( final Object obj ) {
		if ( !( obj instanceof List ) ) {
			return false;
		} else if ( obj == this ) {
			return true;
		} else {
			final List other = ( List ) obj;
			if ( other.size( ) != this.count ) {
				return false;
			} else { //lastly see, if all entries are equal
				ListCell cell = head;
				for ( Iterator iter = other.iterator( ); iter.hasNext( ); cell = cell.next ) {
					Object element = iter.next( );
					if ( cell.info != element &&
						 (element == null || !element.equals( cell.info )) ) {
						return false;
					}
				}
				return true;
			}
		}
	}

	/**
	 * Returns the hash code value for this list.
	 * It is computed from the hash codes of the elements in list order,
	 * as specified by <code>List.hashCode( )</code>.
	 */
	public int hashCode( ) {
		int hc = 1;
		for ( ListCell cell = head; cell != null; cell = cell.succ( ) ) {
			Object element = cell.info;
			if ( element == null ) {
				hc *= 31;
			} else {
				hc = hc * 31 + element.hashCode( );
			}
		}
		return hc;
	}

	public class ListCursorImpl implements YCursor {

		ListCell cell;

		protected ListCursorImpl() { toFirst(); }

		public boolean ok() { return cell != null; }
		public void next() { cell = cell.next; }
		public void prev() { cell = cell.prev; }
		public void toFirst() { cell = head; }
		public void toLast() { cell = tail; }
		public int size() { return count; }
		public Object current() { return cell.info; }
	}
	/**
	 * Iterator implementation.
	 */
	static final class CellIterator implements Iterator {
		private ListCell nextCell;
		private final YList list;
		private int expectedModCount;

		CellIterator( final YList list, final ListCell nextCell ) {
			this.nextCell = nextCell;
			this.list = list;
			//save the expected modification count
			this.expectedModCount = list.modCount;
		}

		private final void checkForComodification( ) {
			if ( this.expectedModCount != list.modCount ) {
				throw new ConcurrentModificationException( );
			}
		}

		public final boolean hasNext( ) {
			checkForComodification( );
			return nextCell != null;
		}

		public final void remove( ) {
			checkForComodification( );
			if ( nextCell == null ) {
				//remove last cell
				if ( list.tail == null ) {
					throw new IllegalStateException( );
				}
				list.removeCell( list.tail );
				//update the expected mod-count
				expectedModCount = list.modCount;
			} else {
				if ( nextCell.prev == null ) {
					throw new IllegalStateException( );
				}
				list.removeCell( nextCell.prev );
				//update the expected mod-count
				expectedModCount = list.modCount;
			}
		}

		public final Object next( ) {
			checkForComodification( );
			if ( nextCell != null ) {
				final Object ret = nextCell.getInfo( );
				nextCell = nextCell.succ( );
				return ret;
			} else {
				throw new NoSuchElementException( );
			}
		}
	}

	/**
	 * ListIterator implementation.
	 */
	static final class YListIterator implements ListIterator {
		private int index;
		private int expectedModCount;
		final YList list;
		private ListCell next;
		private ListCell lastReturned;

		YListIterator( final YList list, final int index,
					  final ListCell next ) {
			this.list = list;
			this.index = index;
			this.next = next;
			this.expectedModCount = list.modCount;
		}

		private final void checkForComodification( ) {
			if ( this.expectedModCount != list.modCount ) {
				throw new ConcurrentModificationException( );
			}
		}

		/**
		 * Replaces the current element in the collection with the object elem.
		 *
		 * @param elem object to replace the current element in the collection.
		 * @exception IllegalStateException either next or previous was not
		 * called or remove or add was called after the last call to next or
		 * previous.
		 */
		public void set( final Object elem ) {
			checkForComodification( );
			if ( lastReturned != null ) {
				lastReturned.setInfo( elem );
			} else {
				throw new IllegalStateException( );
			}
		}

		/**
		 * Inserts the object before the element that the next call to next
		 * would return.
		 *
		 * @param elem the object to add to the collection.
		 */
		public void add( final Object elem ) {
			checkForComodification( );
			if ( next != null ) {
				list.insertBefore( elem, next );
			} else {
				list.add( elem );
			}
			//update the expected mod count
			expectedModCount = list.modCount;
			index++;
			lastReturned = null;
		}

		/**
		 * Removes from the collection the element, that is returned in the last
		 * call to next or previous. Invalidates the set and remove operation
		 * until the next call to next or previous.
		 *
		 * @exception IllegalStateException either next or previous was not
		 * called or remove or add was called after the last call to next or
		 * previous.
		 */
		public void remove( ) {
			checkForComodification( );
			if ( lastReturned != null ) {
				if ( lastReturned.next == next ) {
					//the removed element was returned by next( ) and
					//lies before the cursor
					index--;
				}
				if ( lastReturned == next ) {
					//the removed element was returned by previous( );
					//the cursor moves on to its successor
					next = lastReturned.next;
				}

				list.removeCell( lastReturned );
				lastReturned = null;
				//update the expectedModCount
				expectedModCount = list.modCount;
			} else {
				throw new IllegalStateException( );
			}
		}

		/**
		 * Returns the index of the element that a call to previous would
		 * return. This is -1 at the beginning of the list.
		 *
		 * @return the index of the element that a call to previous would
		 * return.
		 */
		public int previousIndex( ) {
			checkForComodification( );
			return index - 1;
		}

		/**
		 * Returns the previous element in the iteration.
		 *
		 * @exception NoSuchElementException if the iteration has no
		 * previous element.
		 */
		public Object previous( ) {
			checkForComodification( );
			if ( next != null ) {
				if ( next.prev != null ) {
					next = next.prev;
					lastReturned = next;
					index--;
					return next.info;
				} else {
					throw new NoSuchElementException( );
				}
			} else {
				next = list.tail;
				if ( next != null ) {
					lastReturned = next;
					index--;
					return next.info;
				} else {
					throw new NoSuchElementException( );
				}
			}
		}

		/**
		 * Returns the index of the element that a call to next would return.
		 * This is 0 before the first call to next and list.size( )
		 * after the last call to next.
		 *
		 * @return the index of the element that a call to next would return.
		 */
		public int nextIndex( ) {
			checkForComodification( );
			return index;
		}

		/**
		 * Returns the next element in the iteration.
		 *
		 * @exception NoSuchElementException if the iteration has no
		 * more elements.
		 */
		public Object next( ) {
			checkForComodification( );
			if ( next != null ) {
				final Object ret = next.getInfo( );
				lastReturned = next;
				index++;
				next = next.succ( );
				return ret;
			} else {
				throw new NoSuchElementException( );
			}
		}

		/**
		 * Returns true, if there exits a previous element in the iteration.
		 *
		 * @return true if there exists a previous element in the iteration,
		 * false otherwise.
		 */
		public boolean hasPrevious( ) {
			checkForComodification( );
			return ( next == null && list.tail != null ) || ( next != null && next.prev != null );
		}

		/**
		 * Returns true, if there exits a next element in the iteration.
		 *
		 * @return true if there exists a next element in the iteration,
		 * false otherwise.
		 */
		public boolean hasNext( ) {
			checkForComodification( );
			return next != null;
		}
	}
}
