/*
 * Lays out a tree as a dendrogram. All children of a node share one level, and the node sits a
 * fixed distance above the highest child. Each edge rises from its child to a shared horizontal
 * line halfway between the children and the node. Children are packed left to right against a
 * running contour. The root is then moved over the middle of that row, the edge paths are written,
 * and every child shape is merged into the root's shape. When the node has a parent, target points
 * for the connector to that parent are added according to the edge direction.
 */
package y.layout.tree;

import java.util.Comparator;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.base.YList;
import y.geom.BorderLine;
import y.layout.LayoutGraph;

/**
 * This class places a tree in the spirit of dendrograms.
 * Each non leaf node is placed a defined distance above the contour
 * of its children. The children themselves are all placed on one level.
 */
public class DendrogramPlacer implements NodePlacer
{
    /**
     * Gap kept between neighbouring subtrees, also used as the connector's overhang. No range
     * check is made.
     */
    private double minimumSubtreeDistance = 30.0D;
    /**
     * Vertical gap between the root's max y and the smallest min y of its children.
     */
    private double minimumRootDistance = 30.0D;

    public DendrogramPlacer()
    {
    }


    public double getMinimumRootDistance()
    {
        return minimumRootDistance;
    }


    public void setMinimumRootDistance(double minimumRootDistance)
    {
        this.minimumRootDistance = minimumRootDistance;
    }


    public double getMinimumSubtreeDistance()
    {
        return minimumSubtreeDistance;
    }


    public void setMinimumSubtreeDistance(double minimumSubtreeDistance)
    {
        this.minimumSubtreeDistance = minimumSubtreeDistance;
    }


    /**
     * This method returns <code>null</code>; this placer uses no processor.
     */
    public Processor createProcessor
        (GenericTreeLayouter gtl, LayoutGraph graph, Node currentRoot)
    {
        return null;
    }


    /**
     * assigns 0 to all children.
     */
    public void determineChildConnectors
        (Node node, DataMap connectorMap)
    {
        // Writes 0 for every child, overwriting any earlier value in connectorMap.
        for(Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge())
        {
            connectorMap.setInt(edge.target(), 0);
        }

    }

    /**
     * Returns a new comparator on each call.
     */
    public Comparator createComparator()
    {
        return new XCoordComparator();
    }
    

    public GenericTreeLayouter.SubtreeShape placeSubtree
        (DataProvider nodeShapeDp, DataProvider subtreeShapeDp,
        LayoutGraph graph, Node node, byte nodeToParentEdgeDirection)
    {
        GenericTreeLayouter.SubtreeShape rootShape = 
            (GenericTreeLayouter.SubtreeShape)nodeShapeDp.get(node);
        if(node.outDegree() == 0) // rootShape is the only shape
        {
            return rootShape;
        }
        // Running contour of the children placed so far. It starts at 0, so the first child is
        // packed against 0.
        BorderLine lineVarX = new BorderLine(0.0D);// the value of this line varies
        BorderLine base = new BorderLine(0.0D);
        double minimumDistance = minimumSubtreeDistance;
        GenericTreeLayouter.SubtreeShape treeShape;
        double yMin=Double.MAX_VALUE;
        
        // place children
        Edge edge = node.firstOutEdge();
        for(; edge != null; edge = edge.nextOutEdge())
        {
            Node child = edge.target();
            // Clears the edge's existing points so that the points added below form its whole
            // path.
            graph.setPoints(edge,new YList());
            treeShape =
                (GenericTreeLayouter.SubtreeShape)subtreeShapeDp.get(child);
            treeShape.move(0.0D,treeShape.getBorderLine(2)
                .getDistanceTo(base));
            // move treeShape next to the shape of all previous subtrees
            treeShape.move
                (-(Math.min(lineVarX.getDistanceTo(treeShape.getBorderLine(3)),
                        treeShape.getConnectorX() - lineVarX.getMaxValue()) - minimumDistance),
                    0.0D);
            lineVarX.mergeWithMax(treeShape.getBorderLine(1));
            // the connector shape may extend rightwards
            lineVarX.mergeWithMax(new BorderLine
                (-java.lang.Double.MAX_VALUE, 20, treeShape.getConnectorX()));
            // yMin ends as the smallest min y over all children, the level that the root is placed
            // above.
            yMin=Math.min(yMin,treeShape.getMinY());
        }
        // place root node centered
        double newXCoord = (lineVarX.getMaxValue() + minimumDistance) * 0.5;
        // newXCoord is half of the contour maximum plus minimumDistance, e.g. (170 + 30) * 0.5 =
        // 100. Subtracting the root's current center x moves its centre there. Vertically, its max
        // y moves to yMin - minimumRootDistance, e.g. 200 - 30 = 170.
        double rootX = graph.getCenterX(node);
        double oldY = rootShape.getMaxY();
        double newY = yMin - minimumRootDistance; 
        rootShape.move(newXCoord - rootX, newY  -  oldY);
        // place edge paths so that the horizontal line section is half
        // the minimumRootDistance above the children
        oldY+=newY -  oldY;
        // The horizontal line sits halfway between the children and the root. With yMin 200 and
        // minimumRootDistance 30, it lies at 185.
        newY = yMin - minimumRootDistance*0.5;
        edge = node.firstOutEdge();
        for(; edge != null; edge = edge.nextOutEdge())
        {
            treeShape=(GenericTreeLayouter.SubtreeShape)subtreeShapeDp.get(edge.target());
            // For each child, this adds a segment from its connector up to that line, a target
            // point there, a segment ending on that line at the root's source-port x, and a target
            // point there. The points are appended to the edge layout, then the child shape is
            // merged into the root's.
            treeShape.addLineSegment
                (treeShape.getConnectorX(), treeShape.getConnectorY(), treeShape.getConnectorX(),newY);
            treeShape.addTargetPoint
                (treeShape.getConnectorX(),newY);
            treeShape.addLineSegment
                (treeShape.getConnectorX(), newY, graph.getSourcePointAbs(edge).x,newY);
            treeShape.addTargetPoint
                (graph.getSourcePointAbs(edge).x,newY);
            treeShape.appendTargetPoints
                (graph.getEdgeLayout(edge));
            rootShape.mergeWith(treeShape);
        }
        
        // Connector points are added only for a node with a parent, and direction values other
        // than 1, 2 and 3 add nothing. Each case first goes to minY - minimumSubtreeDistance at
        // the connector x. Case 1 then goes to maxX, case 3 to minX, and case 2 to minX -
        // minimumSubtreeDistance and back to maxY. The connector shape is rebuilt afterwards.
        if(node.inDegree() > 0)
        {
            // add connector shape
            switch(nodeToParentEdgeDirection)
            {
                case 1:
                    rootShape.addTargetPoint
                        (rootShape.getConnectorX(), rootShape.getMinY() - getMinimumSubtreeDistance());
                    rootShape.addTargetPoint(rootShape.getMaxX(), rootShape.getConnectorY());
                    rootShape.updateConnectorShape();
                    break;

                case 2: 
                    rootShape.addTargetPoint
                        (rootShape.getConnectorX(), rootShape.getMinY() - getMinimumSubtreeDistance());
                    rootShape.addTargetPoint
                        (rootShape.getMinX() - getMinimumSubtreeDistance(), rootShape.getConnectorY());
                    rootShape.addTargetPoint(rootShape.getConnectorX(), rootShape.getMaxY());
                    rootShape.updateConnectorShape();
                    break;
                    
                case 3: 
                    rootShape.addTargetPoint
                        (rootShape.getConnectorX(), rootShape.getMinY() - getMinimumSubtreeDistance());
                    rootShape.addTargetPoint(rootShape.getMinX(), rootShape.getConnectorY());
                    rootShape.updateConnectorShape();
                    break;
            }
        }
        
        return rootShape;
    }

}
