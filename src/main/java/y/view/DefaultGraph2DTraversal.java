/*
 * Produces lazy iterators over the nodes, node labels, edges, ports, bends and edge labels of a
 * Graph2D, in forward order or in the mirrored backward order. createIterator reads the bits of
 * the type mask (1 nodes, 0x10 node labels, 2 edges, 4 ports, 8 bends, 0x20 edge labels) and the
 * three mode fields, then picks a plain cursor walk, a hierarchy walk, a concatenation of the two,
 * or one of four nested walks. Every iterator fills a small buffer with the items of one element
 * at a time and serves them from it. The nested walks keep an explicit stack of resumable steps
 * and a visited bit set, so that each edge is placed near its end nodes.
 */
package y.view;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.util.Cursors;
import y.view.hierarchy.HierarchyManager;

/**
 * A default implementation for Graph2DTraversal.
 */
public class DefaultGraph2DTraversal implements Graph2DTraversal {
  /**
   * Shared, stateless iterator returned when the type mask asks for none of the six item kinds.
   */
  private static final Iterator EMPTY_ITERATOR = new Iterator() {
    public boolean hasNext() {
      return false;
    }

    public Object next() {
      throw new NoSuchElementException();
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  };

  /**
   * A pending unit of work on the traversal stack.
   * Returns <code>true</code> once the step is complete.
   */
  private interface Step {
    boolean execute();
  }

  /**
   * These three modes are read only inside createIterator, so changing them affects iterators
   * created afterwards and never one already returned.
   */
  private boolean edgesFirst = false;
  private boolean hierarchicOrder = true;
  private boolean nestedEdgeOrder = false;

  /**
   * Walks the graph's edge cursor, giving one edge's items per fill; its direction changes both
   * the item order inside an edge and the order in which edges are visited.
   */
  private static final class EdgeIterator extends AbstractGraphIterator {
    private final EdgeCursor cursor;
    private final boolean forward;

    EdgeIterator(final Graph2D graph, final int flags, final boolean forward) {
      super(graph, flags);
      cursor = graph.edges();
      if (!forward) {
        cursor.toLast();
      }
      this.forward = forward;
    }

    void fill() {
      // When the cursor is exhausted nothing is added, which leaves the buffer empty and makes
      // hasNext report the end.
      if (cursor.ok()) {
        final Edge edge = cursor.edge();
        if (forward) {
          cursor.next();
        } else {
          cursor.prev();
        }

        if (forward) {
          addEdge(edge);
        } else {
          addEdgeReversed(edge);
        }
      }
    }
  }

  /**
   * Gives one node's items per fill, taking nodes either from the graph's node cursor or from a
   * hierarchy walk started at the anchor node.
   */
  private static final class NodeIterator extends AbstractGraphIterator {
    private final Iterator iterator;
    private final boolean forward;

    NodeIterator(Graph2D graph, HierarchyManager manager, int flags, boolean forward) {
      // Forward walks the hierarchy in pre-order and backward in post-order, both starting at the
      // anchor node of this graph.
      this(graph, forward ? manager.preTraversal(manager.getAnchorNode(graph)) :
          manager.postTraversal(manager.getAnchorNode(graph)), flags, forward);
    }

    NodeIterator(final Graph2D graph, final int flags,
                 final boolean forward) {
      // Plain node order of the graph, used when there is no HierarchyManager or hierarchic order
      // is switched off; backward walks it from last to first.
      this(graph, Cursors.createIterator(forward ? graph.nodes() : reversedNodes(graph)), flags, forward);
    }

    private static NodeCursor reversedNodes(final Graph2D graph) {
      final NodeList nodes = new NodeList(graph.nodes());
      nodes.reverse();
      return nodes.nodes();
    }

    private NodeIterator(final Graph2D graph, final Iterator iterator,
                         final int flags, final boolean forward) {
      super(graph, flags);
      this.iterator = iterator;
      this.forward = forward;
    }

    void fill() {
      if (iterator.hasNext()) {
        final Node node = (Node) iterator.next();
        // Forward puts the node before its labels, labels in index order; backward puts labels
        // from last to first and then the node, so a node with labels 0 and 1 yields node, l0, l1
        // forward and l1, l0, node backward.
        if (forward) {
          if ((flags & 1) != 0) {
            buffer.add(node);
          }
          if ((flags & 0x10) != 0) {
            final NodeRealizer realizer = graph.getRealizer(node);
            final int labelCount = realizer.labelCount();
            for (int i = 0; i < labelCount; ++i) {
              buffer.add(realizer.getLabel(i));
            }
          }
        } else {
          if ((flags & 0x10) != 0) {
            final NodeRealizer realizer = graph.getRealizer(node);
            for (int i = realizer.labelCount() - 1; i >= 0; --i) {
              buffer.add(realizer.getLabel(i));
            }
          }
          if ((flags & 1) != 0) {
            buffer.add(node);
          }
        }
      }
    }
  }

  /**
   * Specifies whether edges are traversed before nodes.
   * If this flag is set to <code>true</code> then edges will be traversed
   * first, then nodes. If it is set to <code>false</code> then nodes
   * will be traversed first, then edges. For backward traversal the order
   * is reversed. It defaults to <code>false</code>.
   */
  public boolean isEdgesFirst() {
    return edgesFirst;
  }

  /**
   * Only affects the order between the node part and the edge part; see the xor in createIterator.
   */
  public void setEdgesFirst(boolean b) {
    edgesFirst = b;
  }

  /**
   * Specifies whether or not nodes are traversed following the hierarchy of
   * a grouped graph.
   * If this is <code>true</code> and the graph has a HierarchyManager,
   * nodes are traversed in pre-order for forward traversal and in post-order
   * for backward traversal. Otherwise the node order of the graph is used.
   * <p>
   * This mode is deactivated by nested edge order traversal.
   * </p>
   */
  public boolean isHierarchicOrder() {
    return hierarchicOrder;
  }

  public void setHierarchicOrder(boolean hierarchic) {
    this.hierarchicOrder = hierarchic;
  }

  /**
   * Specifies whether or not nodes and edges of a grouped graph are traversed
   * interleaved along the nesting hierarchy.
   * <p>
   * This applies if both node and edge types are traversed and the graph has
   * a HierarchyManager. Pre-order is used for forward traversal
   * [firstToLast] and post-order for backward traversal [lastToFirst].
   * </p>
   * 
   * <p>
   * This mode basically deactivates hierarchical order.
   * </p>
   *
   * @see #isHierarchicOrder()
   */
  public boolean isNestedEdgeOrder () {
    return nestedEdgeOrder;
  }

  /**
   * Sets whether or not to traverse edge-nestedness in a group-first way.
   *
   * @see #isNestedEdgeOrder()
   */
  public void setNestedEdgeOrder (boolean nestedEdgeOrder) {
    this.nestedEdgeOrder = nestedEdgeOrder;
  }

  /**
   * Returns an iterator that traverses the graph in forward direction.
   * @param graph the graph to be traversed
   * @param types the types of objects to be traversed, a bit-wise combination of
   * the type constants of Graph2DTraversal.
   * @return an iterator
   */
  public Iterator firstToLast(final Graph2D graph, final int types) {
    return createIterator(graph, types, true);
  }

  /**
   * Returns an iterator that traverses the graph in backwards direction.
   * @param graph the graph to be traversed
   * @param types the types of objects to be traversed, a bit-wise combination of
   * the type constants of Graph2DTraversal.
   * @return an iterator
   */
  public Iterator lastToFirst(final Graph2D graph, final int types) {
    return createIterator(graph, types, false);
  }

  /**
   * Chooses the iterator from the type mask and the modes. For example types 1|2 with a
   * HierarchyManager and hierarchic order on (nested order off) gives hierarchy-ordered nodes
   * concatenated with edges; types 0x10 alone gives only a NodeIterator; a mask with none of the
   * six bits gives EMPTY_ITERATOR.
   */
  private Iterator createIterator(final Graph2D graph, final int flags, final boolean forward) {
    final HierarchyManager hm = HierarchyManager.getInstance(graph);

    // nodes or node labels
    if (((flags & 1) | (flags & 0x10)) != 0) {

      // edges, ports, bends or edge labels
      if (((flags & 2) | (flags & 4) |
              (flags & 8) | (flags & 0x20)) != 0) {

        // Nested mode needs both node and edge kinds and a HierarchyManager; with edgesFirst true
        // the Nested...Iterator classes are used, with it false the EdgesFirst...Iterator classes,
        // and forward picks the pre-order variant.
        if (hm != null && nestedEdgeOrder) {
          if (edgesFirst) {
            if (forward) {
              return new NestedPreOrderIterator(graph,hm, flags);
            } else {
              return new NestedPostOrderIterator(graph,hm, flags);
            }
          } else {
            if (forward) {
              return new EdgesFirstPreOrderIterator(graph, hm, flags);
            } else {
              return new EdgesFirstPostOrderIterator(graph, hm, flags);
            }
          }
        } else {
          if (hm != null && hierarchicOrder) {
            // The third argument is edgesFirst ^ forward: forward with edgesFirst false gives
            // true, so nodes come before edges; backward with edgesFirst false gives false, so
            // edges come first and the whole sequence is the reverse of the forward one.
            return new ConcatenatedIterator(
                new NodeIterator(graph, hm, flags, forward),
                new EdgeIterator(graph, flags, forward),
                edgesFirst ^ forward);
          } else {
          return new ConcatenatedIterator(
                new NodeIterator(graph, flags, forward),
                new EdgeIterator(graph, flags, forward),
                edgesFirst ^ forward);
          }
        }

      } else {
        // Only node kinds were asked for, so no edge iterator is built.
        if (hm != null && hierarchicOrder) {
          return new NodeIterator(graph, hm, flags, forward);
        } else {
          return new NodeIterator(graph, flags, forward);
        }
      }
    } else if (((flags & 2) | (flags & 4) |
            (flags & 8) | (flags & 0x20)) != 0) {
      // Only edge kinds were asked for.
      return new EdgeIterator(graph, flags, forward);
    }
    return EMPTY_ITERATOR;
  }

  /**
   * Base of every buffered iterator: subclasses add the items of the next element in fill, and
   * hasNext serves the buffer before asking for more.
   */
  private static abstract class AbstractGraphIterator implements Iterator {
    final Graph2D graph;
    final int flags;
    /**
     * Created lazily by execute on the first hasNext; position is the index of the next item to
     * hand out.
     */
    ArrayList buffer;
    int position;

    AbstractGraphIterator(final Graph2D graph, final int flags) {
      this.graph = graph;
      this.flags = flags;
    }

    public boolean hasNext() {
      // The first call allocates the buffer (and, in hierarchy walks, the stack and visited set)
      // through execute.
      if (buffer == null) {
        execute();
      }
      // Once every buffered item has been handed out, the buffer is reset and refilled; for
      // example after serving node, l0, l1 the position is 3, past index 2, so fill runs again.
      if (position > buffer.size() - 1) {
        position = 0;
        buffer.clear();
        fill();
      }
      return !buffer.isEmpty();
    }

    public Object next() {
      // hasNext may refill the buffer, so it must run before reading at position.
      if (hasNext()) {
        return buffer.get(position++);
      }
      throw new NoSuchElementException();
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    /**
     * Adds an edge's items in the fixed order edge, source port, target port, bends along the bend
     * cursor, labels by index, each group only when its type bit is set.
     */
    void addEdge(final Edge e) {
      if ((flags & 2) != 0) {
        buffer.add(e);
      }

      final EdgeRealizer er = graph.getRealizer(e);
      if ((flags & 4) != 0) {
        buffer.add(er.getSourcePort());
        buffer.add(er.getTargetPort());
      }

      if ((flags & 8) != 0) {
        final BendCursor bc = er.bends();
        while (bc.ok()) {
          buffer.add(bc.bend());
          bc.next();
        }
      }

      if ((flags & 0x20) != 0) {
        final int labelCount = er.labelCount();
        for (int i = 0; i < labelCount; ++i) {
          buffer.add(er.getLabel(i));
        }
      }
    }

    /**
     * Exact mirror of addEdge: labels from last to first, bends from last to first, target port
     * before source port, and the edge itself last.
     */
    void addEdgeReversed(final Edge e) {
      final EdgeRealizer er = graph.getRealizer(e);

      if ((flags & 0x20) != 0) {
        for (int i = er.labelCount() - 1; i >= 0; --i) {
          buffer.add(er.getLabel(i));
        }
      }

      if ((flags & 8) != 0) {
        final BendCursor bc = er.bends();
        bc.toLast();
        while (bc.ok()) {
          buffer.add(bc.bend());
          bc.prev();
        }
      }

      if ((flags & 4) != 0) {
        buffer.add(er.getTargetPort());
        buffer.add(er.getSourcePort());
      }

      if ((flags & 2) != 0) {
        buffer.add(e);
      }
    }


    /**
     * Plain iterators need only the buffer; the hierarchy walks override this to also set up their
     * stack.
     */
    void execute() {
      buffer = new ArrayList();
    }

    abstract void fill();
  }

  /**
   * Runs two iterators one after the other; the flag decides whether a or b goes first.
   */
  private static final class ConcatenatedIterator implements Iterator {
    private final Iterator[] iterators;
    private int index;

    ConcatenatedIterator(final Iterator a, final Iterator b,
                         final boolean forward) {
      if (forward) {
        iterators = new Iterator[]{a, b};
      } else {
        iterators = new Iterator[]{b, a};
      }
      index = 0;
    }

    public boolean hasNext() {
      // index only moves forward past exhausted iterators, so once the second one is reached the
      // first is never asked again.
      while (index < iterators.length) {
        if (iterators[index].hasNext()) {
          return true; 
        }
        ++index;
      }
      return false;
    }

    public Object next() {
      if (hasNext()) {
        return iterators[index].next();
      } else {
        throw new NoSuchElementException();
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  //--------------------------------------------------------------------------
  //NestedIteration
  //--------------------------------------------------------------------------
  private static abstract class HierarchyTraversalBase extends AbstractGraphIterator {
    final HierarchyManager hierarchyManager;
    /**
     * Bit per node index, set when a node has been reached by the walk; the nested walks decide
     * from it which of a node's edges to emit now and which to leave for the other end node.
     */
    BitSet visited;
    ArrayList stack;

    HierarchyTraversalBase(Graph2D graph, HierarchyManager manager, int flags) {
      super(graph, flags);
      this.hierarchyManager = manager;
    }

    /**
     * Runs once, on the first hasNext, before any fill; pushSteps seeds the stack with the root
     * step.
     */
    void execute() {
      //allocate buffer
      buffer = new ArrayList();
      stack = new ArrayList();
      visited = new BitSet(graph.nodeCount());

      pushSteps();
    }

    void fill() {
      // Runs the top step until it produces items or the stack is empty. The index is taken before
      // execute because a step may push new steps above itself; removing by that index then
      // removes the finished step and keeps the new ones.
      while (buffer.isEmpty() && !stack.isEmpty()) {
        final int index = stack.size() - 1;
        if (((Step) stack.get(index)).execute()) {
          stack.remove(index);
        }
      }
    }

    abstract void pushSteps();
  }

  /**
   * Pre-order nested walk: nodes come in hierarchy pre-order and the edges of a group's children
   * are emitted right after the group is reached.
   */
  static class NestedPreOrderIterator extends HierarchyTraversalBase {
    private final Node anchorNode;

    NestedPreOrderIterator(Graph2D graph, HierarchyManager manager, final int flags) {
      super(graph, manager, flags);
      anchorNode = manager.getAnchorNode(graph);
    }

    void pushSteps() {
      // The root step only pushes the real work on its first run.
      stack.add(new ChildStep());
    }

    private final class ChildStep implements Step {
      public boolean execute() {
        // ChildrenStep for the anchor is pushed last, so it sits on top and handles the top-level
        // nodes' edges before PreOrderChildrenStep starts emitting nodes.
        stack.add(new PreOrderChildrenStep());
        stack.add(new ChildrenStep(anchorNode));
        return true;
      }
    }

    /**
     * Emits a node's in-edges whose source lies directly under the anchor or under an already
     * visited group, plus its self-loops; it stops after the first edge that adds items and
     * resumes from the cursor on the next call.
     */
    private final class InEdgeParentStep implements Step {
      private final EdgeCursor cursor;

      InEdgeParentStep(Node current) {
        cursor = current.inEdges();
      }

      public boolean execute() {
        while (cursor.ok() && buffer.isEmpty()) {
          //check parent
          final Edge edge = cursor.edge();

          Node parent = hierarchyManager.getParentNode(edge.source());
          // The anchor is compared first, so index() is only called on parents other than the
          // anchor.
          if (parent == anchorNode || visited.get(parent.index()) || edge.isSelfLoop()) {
            addEdge(edge);
          }

          cursor.next();
        }
        return !cursor.ok();
      }
    }

    /**
     * Emits a node's out-edges whose target lies under the anchor or a visited group, except
     * self-loops and edges whose target's parent is the group being expanded.
     */
    private final class OutEdgeChildStep implements Step {
      private final Node parent;
      private final EdgeCursor cursor;

      OutEdgeChildStep(Node parent, Node current) {
        this.parent = parent;
        cursor = current.outEdges();
      }

      public boolean execute() {
        while (cursor.ok() && buffer.isEmpty()) {
          //check parent
          final Edge edge = cursor.edge();

          final Node parent2 = hierarchyManager.getParentNode(edge.target());

          // Self-loops are left to InEdgeParentStep; a target under the same parent is a sibling
          // whose own InEdgeParentStep accepts the edge, since that parent is the anchor or
          // already visited, so both skips keep each edge from being emitted twice.
          if (!edge.isSelfLoop() && (parent2 == anchorNode || visited.get(parent2.index()))) {
            if (parent2 != parent)
              addEdge(edge);
          }

          cursor.next();
        }
        return !cursor.ok();
      }
    }

    /**
     * For every child of the node, pushes an out-edge step and then an in-edge step above it, so
     * in-edges come first, and tries to finish both at once.
     */
    private final class ChildrenStep implements Step {
      private final Node node;
      private final NodeCursor cursor;

      ChildrenStep(Node node) {
        this.node = node;
        this.cursor = hierarchyManager.getChildren(node);
      }

      public boolean execute() {
        // True while steps pushed for the current child are still on the stack; it is only true
        // when the buffer holds items, which also ends the loop.
        boolean bufferwreststack = false;
        while (cursor.ok() && buffer.isEmpty()) {
          //add child
          Node current = cursor.node();
          //push out edges
          Step outEdgeStep = new OutEdgeChildStep(node, current);
          stack.add(outEdgeStep);

          bufferwreststack = true;
          //push in edges
          Step inEdgeStep = new InEdgeParentStep(current);
          int ix = stack.size();
          stack.add(inEdgeStep);
          // Running the new steps inline lets a child with no matching edges be finished in the
          // same call instead of costing one fill each.
          if (inEdgeStep.execute()) {
            stack.remove(ix);
            if (buffer.isEmpty()) {
              if (outEdgeStep.execute()) {
                stack.remove(stack.size() - 1);
                bufferwreststack = false;
              }
            }
          }
          cursor.next();
        }
        // Reports done only when all children are handled and nothing it pushed is still pending;
        // otherwise it stays below those steps and is run again after they are popped.
        return !cursor.ok() && !bufferwreststack;
      }
    }

    /**
     * Walks the hierarchy in pre-order, emitting each node and its labels and marking it visited
     * before any of its children's edges are considered.
     */
    private final class PreOrderChildrenStep implements Step {
      private final Iterator iterator;

      PreOrderChildrenStep() {
        iterator = hierarchyManager.preTraversal(anchorNode);
      }

      public boolean execute() {
        boolean bufferwreststack = false;
        while (iterator.hasNext() && buffer.isEmpty()) {
          Node current = (Node) iterator.next();

          visited.set(current.index());
          if ((flags & 1) != 0) {
            buffer.add(current);
          }
          //add labels
          if ((flags & 0x10) != 0) {
            NodeRealizer r = graph.getRealizer(current);
            int n = r.labelCount();
            for (int i = 0; i < n; i++) {
              buffer.add(r.getLabel(i));
            }
          }
          // A group's ChildrenStep goes above this step, so the edges of its children are emitted
          // before the walk moves to the next node.
          if (hierarchyManager.isGroupNode(current)) {
            Step childrenStep = new ChildrenStep(current);
            int index = stack.size();
            stack.add(childrenStep);
            bufferwreststack = true;
            // Usually the buffer already holds the group, so the inline run does nothing and the
            // step stays; it finishes at once only when the group has no children.
            if (childrenStep.execute()) { //just in case the child set is empty as well
              stack.remove(index);
              bufferwreststack = false;
            }

          }
        }
        // Finished only when the pre-order is exhausted and no ChildrenStep it pushed is left
        // pending.
        return !iterator.hasNext() && !bufferwreststack;
      }
    }

  }

  /**
   * Backward counterpart of NestedPreOrderIterator: nodes follow hierarchy post-order, cursors run
   * from last to first, items are added reversed and the visited tests are inverted.
   */
  static class NestedPostOrderIterator extends HierarchyTraversalBase {

    private final Node anchorNode;

    NestedPostOrderIterator(Graph2D graph, HierarchyManager manager, final int flags) {
      super(graph, manager, flags);
      anchorNode = manager.getAnchorNode(graph);
    }

    void pushSteps() {
      stack.add(new ChildStepReverse());
    }

    private final class ChildStepReverse implements Step {
      public boolean execute() {
        // Pushed in the opposite order to ChildStep: the post-order step is on top and runs first,
        // and the anchor's top-level edges come last.
        stack.add(new ChildrenReverseStep(anchorNode));
        stack.add(new PostOrderReverseStep());
        return true;
      }
    }

    /**
     * Walks in-edges from last to first, keeping those whose source lies under the anchor or under
     * a group not yet visited, plus self-loops.
     */
    private final class InEdgeParentReverseStep implements Step {
      private final EdgeCursor cursor;

      InEdgeParentReverseStep(Node current) {
        cursor = current.inEdges();
        cursor.toLast();
      }

      public boolean execute() {
        while (cursor.ok() && buffer.isEmpty()) {
          //check parent
          final Edge edge = cursor.edge();

          Node parent = hierarchyManager.getParentNode(edge.source());
          // Inverted from the forward walk because here a node becomes visited only when it is
          // emitted, which in post-order is after its children's edges.
          if (parent == anchorNode || !visited.get(parent.index()) || edge.isSelfLoop()) {
            addEdgeReversed(edge);
          }

          cursor.prev();
        }
        return !cursor.ok();
      }
    }

    /**
     * Walks out-edges from last to first with the same skips as OutEdgeChildStep, but accepting
     * targets under groups not yet visited.
     */
    private final class OutEdgeChildReverseStep implements Step {
      private final Node parent;
      private final EdgeCursor cursor;

      OutEdgeChildReverseStep(Node parent, Node current) {
        this.parent = parent;
        cursor = current.outEdges();
        cursor.toLast();
      }

      public boolean execute() {
        while (cursor.ok() && buffer.isEmpty()) {
          //check parent
          final Edge edge = cursor.edge();

          final Node parent2 = hierarchyManager.getParentNode(edge.target());

          if (!edge.isSelfLoop() && (parent2 == anchorNode || !visited.get(parent2.index()))) {
            if (parent2 != parent)
              addEdgeReversed(edge);
          }

          cursor.prev();
        }
        return !cursor.ok();
      }
    }

    private final class ChildrenReverseStep implements Step {
      private final Node node;
      private final NodeCursor cursor;

      ChildrenReverseStep(Node node) {
        this.node = node;
        cursor = hierarchyManager.getChildren(node);
        cursor.toLast();
      }

      public boolean execute() {
        boolean bufferwreststack = false;
        while (cursor.ok() && buffer.isEmpty()) {
          //add child

          Node current = cursor.node();

          //push in edges
          Step inEdgeStep = new InEdgeParentReverseStep(current);
          // The in-edge step is pushed first and the out-edge step above it, so each child's
          // out-edges come before its in-edges, the reverse of ChildrenStep.
          stack.add(inEdgeStep);
          bufferwreststack = true;

          //push out edges
          Step outEdgeStep = new OutEdgeChildReverseStep(node, current);
          int ix = stack.size();
          stack.add(outEdgeStep);

          // Out-edges are tried inline first; the in-edge step only runs once they are done and
          // the buffer is still empty.
          if (outEdgeStep.execute()) {
            stack.remove(ix);
            if (buffer.isEmpty()) {
              if (inEdgeStep.execute()) {
                stack.remove(stack.size() - 1);
                bufferwreststack = false;
              }
            }
          }
          cursor.prev();
        }
        return !cursor.ok() && !bufferwreststack;
      }
    }

    /**
     * Walks the hierarchy in post-order; each node's own items are held in a NodeReverseStep below
     * the ChildrenReverseStep of a group, so a group's children's edges come before the group
     * itself.
     */
    private final class PostOrderReverseStep implements Step {

      private final Iterator iterator;


      PostOrderReverseStep() {
        iterator = hierarchyManager.postTraversal(anchorNode);
      }

      public boolean execute() {
        boolean bufferwreststack = false;
        while (iterator.hasNext() && buffer.isEmpty()) {
          Node current = (Node) iterator.next();

          //create nodestep
          Step nodeStep = new NodeReverseStep(current);
          int index = stack.size();
          stack.add(nodeStep);

          if (hierarchyManager.isGroupNode(current)) {
            Step childrenStep = new ChildrenReverseStep(current);
            int childrenIndex = stack.size();
            stack.add(childrenStep);
            bufferwreststack = true;
            if (childrenStep.execute()) { //just in case the child set is empty as well
              stack.remove(childrenIndex);
              bufferwreststack = false;
            }

          }

          // The node step is only run inline when no children step is pending above it; otherwise
          // fill reaches it after that step is popped.
          if (!bufferwreststack) {
            if (nodeStep.execute())
              stack.remove(index);
          }
        }
        return !iterator.hasNext() && !bufferwreststack;
      }
    }

    /**
     * Emits one node with its labels reversed and then the node, and marks it visited.
     */
    private final class NodeReverseStep implements Step {
      private final Node node;

      NodeReverseStep(Node node) {
        this.node = node;
      }

      public boolean execute() {
        // Visited is set at emission time, after the group's children's edges, which the inverted
        // tests in the reverse edge steps rely on.
        visited.set(node.index());
        if ((flags & 0x10) != 0) {
          final NodeRealizer realizer = graph.getRealizer(node);
          int labelCount = realizer.labelCount();
          while (labelCount-- > 0) {
            buffer.add(realizer.getLabel(labelCount));
          }
        }
        if ((flags & 1) != 0) {
          buffer.add(node);
        }
        return true;
      }
    }


  }

  /**
   * Pre-order walk in which nodes are gathered into runs that end before each group node; a run's
   * edges are emitted just before the group node that closes it, and the last run's edges after
   * the final node.
   */
  static class EdgesFirstPreOrderIterator extends HierarchyTraversalBase {
    EdgesFirstPreOrderIterator(Graph2D graph, HierarchyManager manager, final int flags) {
      super(graph, manager, flags);
    }

    void pushSteps() {
      stack.add(new PreOrderStep());
    }

    private final class PreOrderStep implements Step {
      private final Iterator iterator;
      /**
       * Nodes seen since the last group node (including that group node); replaced with a new list
       * each time it is handed to a NodeListStep, so the step owns the old one.
       */
      private ArrayList group;

      PreOrderStep() {
        iterator = hierarchyManager.preTraversal(hierarchyManager.getAnchorNode(graph));
        group = new ArrayList();
      }

      public boolean execute() {
        boolean bufferwreststack = false;
        while (iterator.hasNext() && buffer.isEmpty()) {
          Node current = (Node) iterator.next();

          //nodes
          Step nodeStep = new NodeStep(current);
          int index = stack.size();
          stack.add(nodeStep);

          // The list step is pushed above the current node's step, so the run's edges are emitted
          // before the group node itself.
          if (hierarchyManager.isGroupNode(current) && !group.isEmpty()) {
            Step nodesStep = new NodeListStep(group);
            int listIndex = stack.size();
            stack.add(nodesStep);
            bufferwreststack = true;
            if (nodesStep.execute()) {
              stack.remove(listIndex);
              bufferwreststack = false;
            }
            group = new ArrayList();
          }

          group.add(current);
          // The node is emitted inline only if no list step is still pending above it.
          if (!bufferwreststack && nodeStep.execute()) {
            stack.remove(index);
          }
        }

        // Flushes the final run once the pre-order is exhausted; when the buffer is already full
        // the inline run does nothing and the step stays pending.
        if (!iterator.hasNext() && !group.isEmpty()) {
          Step nodesStep = new NodeListStep(group);
          int index = stack.size();
          stack.add(nodesStep);
          bufferwreststack = true;
          if (nodesStep.execute()) {
            stack.remove(index);
            bufferwreststack = false;
          }
          group = new ArrayList();
        }
        return !iterator.hasNext() && !bufferwreststack;
      }
    }

    /**
     * For each node of a run, pushes an out-edge step and then an in-edge step above it and tries
     * to finish both inline; index persists between calls, so a resumed call continues with the
     * next node.
     */
    private final class NodeListStep implements Step {
      private final ArrayList nodes;
      private int index;

      NodeListStep(ArrayList nodes) {
        this.nodes = nodes;
      }

      public boolean execute() {
        boolean bufferwreststack = false;
        final int nodeCount = nodes.size();
        while (index < nodeCount && buffer.isEmpty()) {
          final Node node = (Node) nodes.get(index);
          //push outEdges Step
          final Step outEdgesStep = new OutEdgeStep(node);
          stack.add(outEdgesStep);
          bufferwreststack = true;
          //push inEdges Step
          final Step inEdgesStep = new InEdgeStep(node);
          int ix = stack.size();
          stack.add(inEdgesStep);

          if (inEdgesStep.execute()) {
            stack.remove(ix);
            if (buffer.isEmpty() && outEdgesStep.execute()) {
              stack.remove(stack.size() - 1);
              bufferwreststack = false;
            }
          }
          ++index;
        }
        // Done once every node of the run has been started and nothing it pushed is pending; for a
        // run of 3 nodes index must reach 3.
        return index > nodeCount - 1 && !bufferwreststack;
      }
    }

    /**
     * Emits in-edges from already visited sources, plus self-loops.
     */
    private final class InEdgeStep implements Step {
      private final EdgeCursor cursor;

      InEdgeStep(final Node node) {
        cursor = node.inEdges();
      }

      public boolean execute() {
        while (cursor.ok() && buffer.isEmpty()) {
          final Edge edge = cursor.edge();

          // A node is marked visited only after its own out-edge step ends, so an edge between two
          // nodes is emitted once, by the steps of the end node handled later; self-loops are
          // taken here and skipped by OutEdgeStep.
          if (visited.get(edge.source().index()) || edge.isSelfLoop()) {
            addEdge(edge);
          }

          cursor.next();
        }
        return !cursor.ok();
      }
    }

    /**
     * Emits out-edges to already visited targets, then marks the node visited once its cursor is
     * exhausted.
     */
    private final class OutEdgeStep implements Step {
      private final Node node;
      private final EdgeCursor cursor;

      OutEdgeStep(final Node node) {
        this.node = node;
        cursor = node.outEdges();
      }

      public boolean execute() {
        while (cursor.ok() && buffer.isEmpty()) {
          final Edge edge = cursor.edge();

          if (!edge.isSelfLoop() && visited.get(edge.target().index())) {
            addEdge(edge);
          }

          cursor.next();
        }
        if (!cursor.ok()) {
          visited.set(node.index());
        }

        return !cursor.ok();
      }
    }

    /**
     * Emits a node and then its labels in index order, in one call.
     */
    private final class NodeStep implements Step {
      private final Node node;

      NodeStep(final Node node) {
        this.node = node;
      }

      public boolean execute() {
        if ((flags & 1) != 0) {
          buffer.add(node);
        }
        if ((flags & 0x10) != 0) {
          final NodeRealizer realizer = graph.getRealizer(node);
          int labelCount = realizer.labelCount();
          for (int i = 0; i < labelCount; i++) {
            buffer.add(realizer.getLabel(i));
          }
        }
        return true;
      }
    }
  }

  /**
   * Backward counterpart of EdgesFirstPreOrderIterator over the hierarchy post-order: edges are
   * emitted by the end node reached first, and nodes are gathered into runs that end with a group
   * node.
   */
  static class EdgesFirstPostOrderIterator extends HierarchyTraversalBase {

    EdgesFirstPostOrderIterator(Graph2D graph, HierarchyManager manager,
                                final int flags) {
      super(graph, manager, flags);
    }

    void pushSteps() {
      stack.add(new PostOrderStep());
    }

    private final class OutEdgeReverseStep implements Step {
      private final EdgeCursor cursor;

      OutEdgeReverseStep(final Node node) {
        cursor = node.outEdges();
        cursor.toLast();
      }

      public boolean execute() {
        while (cursor.ok() && buffer.isEmpty()) {
          final Edge edge = cursor.edge();

          // Accepts out-edges whose target is not visited yet; the current node is already
          // visited, so self-loops are excluded explicitly and left to InEdgeReverseStep.
          if (!edge.isSelfLoop() && !visited.get(edge.target().index())) {
            addEdgeReversed(edge);
          }

          cursor.prev();
        }
        return !cursor.ok();
      }
    }

    private final class InEdgeReverseStep implements Step {
      private final EdgeCursor cursor;

      InEdgeReverseStep(final Node node) {
        cursor = node.inEdges();
        cursor.toLast();
      }

      public boolean execute() {
        while (cursor.ok() && buffer.isEmpty()) {
          final Edge edge = cursor.edge();

          // Accepts in-edges whose source is not visited yet; a self-loop's source is the visited
          // current node, hence the explicit loop test.
          if (!visited.get(edge.source().index()) || edge.isSelfLoop()) {
            addEdgeReversed(edge);
          }

          cursor.prev();
        }
        return !cursor.ok();
      }
    }

    /**
     * Emits the nodes of a run in list order, each as labels from last to first followed by the
     * node; it pushes nothing, so it is done once index reaches the list size.
     */
    private final class NodeListReverseStep implements Step {
      private final ArrayList nodes;
      private int index;

      NodeListReverseStep(ArrayList nodes) {
        this.nodes = nodes;
      }

      public boolean execute() {

        final int nodeCount = nodes.size();
        while (index < nodeCount && buffer.isEmpty()) {
          final Node node = (Node) nodes.get(index);
          //nodestep
          if ((flags & 0x10) != 0) {
            final NodeRealizer realizer = graph.getRealizer(node);
            int labelCount = realizer.labelCount();
            while (labelCount-- > 0) {
              buffer.add(realizer.getLabel(labelCount));
            }
          }

          if ((flags & 1) != 0) {
            buffer.add(node);
          }
          ++index;
        }
        return index > nodeCount - 1;
      }
    }

    /**
     * Drives the post-order: marks each node visited as soon as it is reached, runs its edge
     * steps, and hands the run to a NodeListReverseStep when a group node closes it.
     */
    private final class PostOrderStep implements Step {

      private final Iterator iterator;
      private ArrayList group;


      PostOrderStep() {
        iterator = hierarchyManager.postTraversal(hierarchyManager.getAnchorNode(graph));
        group = new ArrayList();
      }

      public boolean execute() {
        // Number of steps this call pushed that are still on the stack; it restarts at 0 on each
        // call because any steps left by an earlier call sit above this step and are popped by
        // fill first.
        int stepOverStack = 0;
        while (iterator.hasNext() && buffer.isEmpty()) {
          Node current = (Node) iterator.next();
          // Marking before the edge steps run means edges to this node are taken here only when
          // the other end node is not reached yet.
          visited.set(current.index());
          group.add(current);

          // group is never empty here since current was just added; the list step goes below the
          // edge steps, so the run's nodes come after the current node's edges.
          if (hierarchyManager.isGroupNode(current) && !group.isEmpty()) {
            //set node list step on stack

            Step nodesStep = new NodeListReverseStep(group);
            stack.add(nodesStep);
            stepOverStack++;
            group = new ArrayList();
          }

          //inEdges
          Step inEdgesStep = new InEdgeReverseStep(current);
          int ixIn = stack.size();
          stack.add(inEdgesStep);
          stepOverStack++;
          //outEdges
          Step outEdgesStep = new OutEdgeReverseStep(current);
          int ix = stack.size();
          stack.add(outEdgesStep);
          stepOverStack++;

          // Out-edges run first; the in-edge step is only tried once they are done, and ixIn stays
          // valid because the out-edge step above it has already been removed.
          if (outEdgesStep.execute()) {
            stack.remove(ix);
            stepOverStack--;
            if (buffer.isEmpty() && inEdgesStep.execute()) {
              stack.remove(ixIn);
              //outEdges stuff already done
              if (--stepOverStack > 0) {
                // If only the list step is left, run it inline so a run without items does not
                // need an extra fill.
                if (buffer.isEmpty()) {
                  ixIn = stack.size() - 1;
                  Step step = (Step) stack.get(ixIn);
                  if (step.execute()) {
                    stack.remove(ixIn);
                    --stepOverStack;
                  }
                }
              }
            }
          }
        }

        // Flushes the final run after the last node of the post-order.
        if (!iterator.hasNext() && !group.isEmpty()) {
          Step nodesStep = new NodeListReverseStep(group);
          int index = stack.size();
          stack.add(nodesStep);
          stepOverStack++;
          if (nodesStep.execute()) {
            stack.remove(index);
            stepOverStack--;
          }
          group = new ArrayList();
        }

        // Done only when the post-order is exhausted and every step this call pushed has been
        // removed.
        return !iterator.hasNext() && stepOverStack == 0;
      }
    }
  }
}
