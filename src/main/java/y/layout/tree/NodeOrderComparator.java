/*
 * Orders tree edges by the values a node-order data provider holds for their target nodes, for use
 * wherever edges are sorted through a Comparator.
 */
package y.layout.tree;

import java.util.Comparator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;

/**
 * Compares two edges in dependence of their target nodes and the node order data
 * provider that is associated with the corresponding graph.<br>
 * If the graph has no data provider registered under {@link #NODE_ORDER_DPKEY},
 * all edges compare as equal.
 */
public class NodeOrderComparator implements Comparator {

    /**
     * Constant for the key of a DataProvider
     * that holds order information for individual {@link y.base.Node Nodes}.
     * The associated data provider will be used to compare nodes via the
     * {@link Comparable#compareTo(Object) Comparable.compareTo()} method for
     * pairwise comparison.
     */
    public static final Object NODE_ORDER_DPKEY = "y.layout.tree.TreeLayouter.NODE_ORDER_DPKEY";

    public int compare(final Object e1, final Object e2) {
        final Node v1 = ((Edge) e1).target();
        final Node v2 = ((Edge) e2).target();

        // The provider is looked up on the graph of the first edge's target, so both edges are
        // expected to belong to one graph.
        final DataProvider nodeOrder = v1.getGraph().getDataProvider(NODE_ORDER_DPKEY);
        if (nodeOrder == null) {
            return 0;
        }
        final Object o1 = nodeOrder.get(v1);
        final Object o2 = nodeOrder.get(v2);
        if (o1 instanceof Comparable) {
            final Comparable obj1 = (Comparable) o1;
            // A Comparable value sorts after a missing or non-comparable one: o1 = 5 and o2 = null
            // gives 1.
            return (o2 instanceof Comparable) ? obj1.compareTo(o2) : 1;
        }
        // Neither comparable gives 0; only o2 comparable gives -1.
        return (o2 instanceof Comparable) ? -1 : 0;
    }
}
