/*
 * Lays out a grouped graph in two passes: an optional core layouter first arranges the whole
 * graph, then a RecursiveGroupLayouter applies the shuffle layouter to the contents of the groups.
 * The shuffle layouter and the group bounds calculator are not kept in this class. They live in
 * the recursive group layouter, so every getter and setter for them delegates to it.
 */
package y.layout.organic;

import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.grouping.GroupBoundsCalculator;
import y.layout.grouping.RecursiveGroupLayouter;

/**
 * A layout stage that first runs its core layouter and then applies the shuffle layouter
 * recursively to the contents of the groups of the graph.
 */
public class GroupedShuffleLayouter extends AbstractLayoutStage {

  private Layouter shuffleCore;
  /**
   * Holds the shuffle layouter as its core layouter, and holds the bounds calculator; both
   * constructors create it before anything else touches it.
   */
  private RecursiveGroupLayouter groupLayouter;

  /**
   * Creates a new <code>GroupedShuffleLayouter</code> instance with a <code>ShuffleLayouter</code> as its
   * shuffle layouter.
   */
  public GroupedShuffleLayouter() {
    // Must be created before setShuffleLayouter runs, since that method writes into groupLayouter
    // and would otherwise throw a NullPointerException.
    groupLayouter = new RecursiveGroupLayouter();
    setShuffleLayouter(new ShuffleLayouter());
  }

  /**
   * Creates a new <code>GroupedShuffleLayouter</code> instance with the specified shuffle layouter.
   * @param shuffleLayouter the <code>Layouter</code> that is applied to the contents of the groups
   */
  public GroupedShuffleLayouter(final Layouter shuffleLayouter) {
    groupLayouter = new RecursiveGroupLayouter();
    setShuffleLayouter(shuffleLayouter);
  }

  /**
   * Checks whether the graph is not null, the core layouter (if any) can handle it
   * and a shuffle layouter is set.
   */
  public boolean canLayout(final LayoutGraph graph) {
    // A missing core layouter is allowed because doLayout simply skips it, but a missing shuffle
    // layouter makes the graph unlayoutable.
    return graph != null 
      && (getCoreLayouter() == null || getCoreLayouter().canLayout(graph))
      && getShuffleLayouter() != null;
  }

	/**
	 * Runs the core layouter, if one is set, on the whole graph, and then runs the recursive group
	 * pass on the same graph object; canLayout is not checked here.
	 */
	public void doLayout(final LayoutGraph graph) {
    final Layouter coreLayouter = getCoreLayouter();
    if (coreLayouter != null) {
      coreLayouter.doLayout(graph);
    }
    groupLayouter.doLayout(graph);
  }

  /**
   * Returns a <code>GroupBoundsCalculator</code> that is used to calculate group bounds and positions.
   * @return a <code>GroupBoundsCalculator</code> instance
   */
  public GroupBoundsCalculator getGroupBoundsCalculator() {
    return groupLayouter.getGroupBoundsCalculator();
  }

  /**
   * Sets a <code>GroupBoundsCalculator</code> that is used to calculate group bounds and positions.
   * @param gbc the <code>GroupBoundsCalculator</code> instance to set
   */
  public void setGroupBoundsCalculator(GroupBoundsCalculator gbc) {
    groupLayouter.setGroupBoundsCalculator(gbc);
  }

  /**
   * Returns the <code>Layouter</code> that is applied recursively to the contents of the groups.
   * @return the shuffle core algorithm
   */
  public Layouter getShuffleLayouter() {
    // This is null when no shuffle layouter has been set, and canLayout then reports false.
    return groupLayouter.getCoreLayouter();
  }

  /**
   * Sets the <code>Layouter</code> that is applied recursively to the contents of the groups.
   * @param layouter the shuffle core algorithm
   */
  public void setShuffleLayouter(final Layouter layouter) {
    groupLayouter.setCoreLayouter(layouter);
  }
}
