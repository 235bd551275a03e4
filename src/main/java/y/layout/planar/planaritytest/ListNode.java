package y.layout.planar.planaritytest;

/**
 * A cell of a {@link CircularList}: holds an item and links to its neighbours.
 */
class ListNode {
  ListNode next;
  ListNode prev;
  private ListItem info;

  ListNode(ListItem info, ListNode prev, ListNode next) {
    this.info = info;
    this.prev = prev;
    this.next = next;
  }

  ListItem getInfo() { return info; }
  ListNode getNext() { return next; }
  ListNode getPrev() { return prev; }
  void setNext(ListNode next) { this.next = next; }
  void setPrev(ListNode prev) { this.prev = prev; }

  /** Inserts a new cell holding the item after this one and returns it. */
  ListNode insertAfter(ListItem item) {
    ListNode node = new ListNode(item, null, null);
    insertNodeAfter(node);
    return node;
  }

  /** Links the given cell in after this one. */
  void insertNodeAfter(ListNode node) {
    node.prev = this;
    node.next = next;
    next.prev = node;
    next = node;
  }

  /** Moves all cells of the list in after this one; the list is empty afterwards. */
  void insertListAfter(CircularList list) {
    if (list.isEmpty()) {
      return;
    }
    ListNode first = list.sentinel.next;
    ListNode last = list.sentinel.prev;
    last.next = next;
    next.prev = last;
    next = first;
    first.prev = this;
    list.sentinel.next = list.sentinel;
    list.sentinel.prev = list.sentinel;
  }

  /** Unlinks this cell from its list. */
  void remove() {
    prev.next = next;
    next.prev = prev;
  }
}
