package y.layout.hierarchic.incremental;

/**
 * Collects constraints on the order of nodes within their layers, for a graph handed to
 * {@link HierarchicLayouter#createSequenceConstraintFactory(y.base.Graph)}.
 * Nodes are given as themselves or by their {@link y.layout.Layouter#NODE_ID_DPKEY} ids.
 * The constraints hold for nodes of the same layer.
 */
public interface SequenceConstraintFactory {
  /**
   * Places <code>before</code> to the left of <code>reference</code>.
   */
  void addPlaceNodeBeforeConstraint(Object reference, Object before);

  /**
   * Places <code>after</code> to the right of <code>reference</code>.
   */
  void addPlaceNodeAfterConstraint(Object reference, Object after);

  /**
   * Places the node at the left end of its layer.
   */
  void addPlaceNodeAtHeadConstraint(Object node);

  /**
   * Places the node at the right end of its layer.
   */
  void addPlaceNodeAtTailConstraint(Object node);

  /**
   * Removes the constraints from the graph.
   */
  void dispose();
}
