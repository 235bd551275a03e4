package y.layout.hierarchic;

import y.layout.hierarchic.incremental.HierarchicLayouter;

/**
 * The layered layout of package {@link y.layout.hierarchic.incremental} under the name of this package.
 */
public class IncrementalHierarchicLayouter extends HierarchicLayouter {
    /**
     * Key of the node data provider that gives each node its
     * {@link y.layout.hierarchic.incremental.SwimLaneDescriptor}.
     */
    public static final Object SWIMLANE_DESCRIPTOR_DPKEY = HierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY;
}
