package y.layout.tree;

import java.util.Comparator;

import y.base.Edge;
import y.layout.LayoutGraph;

/**
 * Orders edges by the x-coordinate of the centers of their target nodes, so that children keep
 * the order they have in the drawing.
 */
public class XCoordComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        Edge e1 = (Edge) o1;
        LayoutGraph graph = (LayoutGraph) e1.getGraph();
        double x1 = graph.getCenterX(e1.target());
        double x2 = graph.getCenterX(((Edge) o2).target());
        return x1 < x2 ? -1 : (x1 > x2 ? 1 : 0);
    }
}
