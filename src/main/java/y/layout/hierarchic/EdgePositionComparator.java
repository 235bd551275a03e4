package y.layout.hierarchic;

import java.util.Comparator;

import y.base.Edge;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Orders edges for {@link EdgeRouter} by the positions of their nodes within their layers: mode 0 by target,
 * 1 by source, 3 by the x-offset of the source port and 4 by that of the target port.
 */
final class EdgePositionComparator implements Comparator {
    private final NodeMap position;
    private final byte mode;

    EdgePositionComparator(NodeMap position, byte mode) {
        this.position = position;
        this.mode = mode;
    }

    public int compare(Object o1, Object o2) {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        switch (mode) {
            case 0:
                return Double.compare(position.getDouble(e1.target()), position.getDouble(e2.target()));
            case 1:
                return Double.compare(position.getDouble(e1.source()), position.getDouble(e2.source()));
            case 3:
                return Double.compare(((LayoutGraph) e1.getGraph()).getSourcePointRel(e1).x,
                        ((LayoutGraph) e2.getGraph()).getSourcePointRel(e2).x);
            default:
                return Double.compare(((LayoutGraph) e1.getGraph()).getTargetPointRel(e1).x,
                        ((LayoutGraph) e2.getGraph()).getTargetPointRel(e2).x);
        }
    }
}
