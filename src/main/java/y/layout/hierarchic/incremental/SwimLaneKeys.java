package y.layout.hierarchic.incremental;

/**
 * Data provider keys for node order constraints within layers.
 */
public interface SwimLaneKeys {
  /**
   * Key of a node data provider that gives each node a {@link Comparable} key or <code>null</code>:
   * in every layer the nodes with a key are ordered by their keys.
   * See {@link HierarchicLayouter#createSequenceConstraintFactory(y.base.Graph)}.
   */
  Object SWIMLANE_DPKEY = "y.layout.hierarchic.incremental.SwimLaneKeys.SWIMLANE_DPKEY";
}
