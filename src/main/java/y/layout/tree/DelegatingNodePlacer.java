/*
 * Lays out a root's children as two groups, each handled by its own placer, then fits both group
 * layouts back around the root. The ChildSplitter processor prepares the graph first. It inserts
 * two helper nodes with the root's size and position, hangs the first half of the children under
 * one helper and the rest under the other, and assigns one of the two placers to each helper.
 * postProcess undoes this after layout. placeSubtree aligns each helper's laid-out subtree against
 * the root's bounds, side by side or stacked depending on orientation, and merges both into one
 * shape.
 */
package y.layout.tree;

import java.util.ArrayList;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.base.NodeList;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;

/**
 * This class places a subtree with a delegating node placer. The children of the 
 * root are partitioned in two sets and other node placers are used to place these groups.
 * The children are split in two halves with orientation HORIZONTAL or VERTICAL.<br>
 * If horizontal orientation is used the upper left and lower right subtrees, built
 * by the lower and upper half of the children,
 * are joined horizontally. Otherwise they are joined vertically
*/
public class DelegatingNodePlacer extends AbstractRotatableNodePlacer
{
    /**
     * Any orientation value other than HORIZONTAL selects the vertical joining in placeSubtree.
     * The field is never given an initial value, so a new placer starts as HORIZONTAL.
     */
    public static final byte HORIZONTAL=0;
    public static final byte VERTICAL=1;


    /**
     * A leaf returns its node shape unchanged. For an inner node the root's bounds are read into
     * locals once, before any merge, so every child is aligned against the root alone and not
     * against the groups already merged into rootContext.
     */
    public GenericTreeLayouter.SubtreeShape placeSubtree(DataProvider nodeShapeDp,
        DataProvider subtreeShapeDp,LayoutGraph graph, Node node, byte connector)
    {
        if(node.outDegree() == 0)
        {
            return(GenericTreeLayouter.SubtreeShape)nodeShapeDp.get(node);

        }
        // These are stored in inherited fields, and createdChildren is reset for this root, before
        // createRootNodeShape or createSubtreeShape is called.
        this.nodeShapeProvider = nodeShapeDp;
        this.subtreeShapeProvider = subtreeShapeDp;
        this.graph = graph;
        createdChildren = new ArrayList();

        SubtreeContext rootContext = createRootNodeShape(node);
        // The local names do not match what they hold. upperY and lowerY hold the root's min x and
        // min y. rightX and leftX hold its max x and max y. upperX and lowerX hold its center x
        // and center y. Read them by source, not by name.
        double upperY = rootContext.getMinX();
        double lowerY = rootContext.getMinY();
        double rightX = rootContext.getMaxX();
        double leftX = rootContext.getMaxY();

        double upperX = rootContext.getCenterX();
        double lowerX = rootContext.getCenterY();

        // Once ChildSplitter.preProcess has run, the root's only out-edges lead to the two helper
        // nodes, so halfDegree is 1 and each list holds one helper. Without the splitter, the
        // lists divide the real children.
        NodeList upperLeft = getUpperLeftChildren(node);
        NodeList lowerRight = getLowerRightChildren(node);

        for(int i = 0; i < upperLeft.size(); ++i)
        {
            Node target = (Node) upperLeft.get(i);
            SubtreeContext subtreeContext = createSubtreeShape(target);
            SubtreeContext rootShape = createRootNodeShape(target);

            // Horizontal joining aligns this group's min x and center y with the root. Vertical
            // joining aligns center x and min y. For example, a root with min x 10 and a child
            // root shape with min x 40 give moveX(-40 + 10) = -30.
            if(orientation == HORIZONTAL)
            {
                subtreeContext.moveX(-rootShape.getMinX() + upperY);
                subtreeContext.moveY(-rootShape.getCenterY() + lowerX);
            } else
            {
                subtreeContext.moveX(-rootShape.getCenterX() + upperX);
                subtreeContext.moveY(-rootShape.getMinY() + lowerY);
            }
            rootContext.mergeWith(subtreeContext);

        }
        for(int i = 0; i < lowerRight.size(); ++i)
        {
            Node target = (Node) lowerRight.get(i);
            SubtreeContext subtreeContext = createSubtreeShape(target);
            SubtreeContext rootShape = createRootNodeShape(target);
            // The second group aligns against the opposite edge: max x in horizontal mode, max y
            // in vertical mode, centred on the other axis as before. A helper that still matches
            // the root's bounds gets an offset of zero.
            if(orientation == HORIZONTAL)
            {
                subtreeContext.moveX(-rootShape.getMaxX() + rightX);
                subtreeContext.moveY(-rootShape.getCenterY() + lowerX);
            } else
            {
                subtreeContext.moveX(-rootShape.getCenterX() + upperX);
                subtreeContext.moveY(-rootShape.getMaxY() + leftX);
            }
            rootContext.mergeWith(subtreeContext);

        }

        // Bounds are recomputed once, after both loops, so the returned shape covers both groups.
        rootContext.updateBounds();

        return rootContext.toSubtreeShape();
    }


    /**
     * The children of node which are in the lower right part.
     * @param node
     * @return a (new) list containing those children placed in the lower right.
     */
    protected NodeList getLowerRightChildren(Node node)
    {
        NodeList list = new NodeList();
        // Integer division decides the split. With 5 children halfDegree is 2, so this list takes
        // the first 2 and getUpperLeftChildren takes the last 3. An odd child always goes to the
        // other list, and with one child this list is empty.
        int halfDegree = node.outDegree() / 2;
        int n = 0;

        for(Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge())
        {
            if(n >= halfDegree)
            {
                break;
            }
            list.add(edge.target());
            n++;

        }

        return list;
    }


    /**
     * The children of node which are in the upper left part.
     * @param node
     * @return a (new) list containing those children placed in the upper left.
     */
    protected NodeList getUpperLeftChildren(Node node)
    {
        NodeList list = new NodeList();
        int halfDegree = node.outDegree() / 2;
        int n = 0;

        // Takes every child from index halfDegree onward, the complement of getLowerRightChildren.
        // Both methods walk the out-edges in the same order, so together they cover each child
        // exactly once.
        for(Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge())
        {

            if(n >= halfDegree)
            {
                list.add(edge.target());
            }
            n++;

        }

        return list;

    }


    /**
     * Both hooks throw unconditionally. This class computes its placement in the public
     * placeSubtree overload above.
     */
    protected SubtreeContext placeSubtree(Node node, byte nodeToParentEdgeDirection)
    {
        throw new IllegalArgumentException("Should not reach");
    }


    protected byte determineChildConnector(Node child)
    {
        throw new IllegalArgumentException("Should not reach");
    }


    /**
     * Both are supplied once in the constructor and never reassigned. preProcess hands them to the
     * helper nodes through nodePlacerMap.
     */
    private final NodePlacer lowerRightPlacer;
    private final NodePlacer upperLeftPlacer;
    private byte orientation;


    public DelegatingNodePlacer(Matrix matrix, NodePlacer upperLeftPlacer, NodePlacer lowerRightPlacer)
    {
        super(matrix);
        this.upperLeftPlacer = upperLeftPlacer;
        this.lowerRightPlacer = lowerRightPlacer;
    }


    public void setOrientation(byte o)
    {
        orientation = o;
    }


    public byte getOrientation()
    {
        return orientation;
    }


    public NodePlacer getPlacerLowerRight()
    {
        return lowerRightPlacer;
    }


    public NodePlacer getPlacerUpperLeft()
    {
        return upperLeftPlacer;
    }


    /**
     * Leaves connectorMap untouched for every child.
     */
    public void determineChildConnectors
        (Node node, DataMap connectorMap)
    {
    }


    /**
     * Each call returns a new splitter bound to this graph and root, so its helper nodes belong to
     * one layout run.
     */
    public Processor createProcessor
        (GenericTreeLayouter gtl, LayoutGraph graph, Node currentRoot)
    {
        return new ChildSplitter(graph,currentRoot);

    }

    
    private class ChildSplitter implements Processor
    {
        private LayoutGraph graph;
        private Node node;
        /**
         * The helper nodes are created in preProcess and read by postProcess, so postProcess must
         * run after preProcess on the same instance.
         */
        private Node upperNode;
        private Node lowerNode;
        ChildSplitter(LayoutGraph graph, Node node)
        {
            this.graph=graph;
            this.node=node;
        }

        public void preProcess(DataMap nodePlacerMap,DataMap sideDecisionProvider,DataMap connectorShapeMap)
        {
            NodeLayout nl=graph.getNodeLayout(node);
            upperNode=graph.createNode();
            NodeLayout upl=graph.getLayout(upperNode);
            upl.setSize(nl.getWidth(),nl.getHeight());
            upl.setLocation(nl.getX(),nl.getY());
            nodePlacerMap.set(upperNode,upperLeftPlacer);
            lowerNode=graph.createNode();
            NodeLayout lnl=graph.getLayout(lowerNode);
            lnl.setSize(nl.getWidth(),nl.getHeight());
            lnl.setLocation(nl.getX(),nl.getY());
            nodePlacerMap.set(lowerNode,lowerRightPlacer);
            // Children are moved in out-edge order. The first halfDegree go under upperNode with
            // the upper-left placer, and the rest go under lowerNode. For example, 5 children
            // split into 2 and 3.
            int halfDegree = node.outDegree() / 2;
            int n = 0;
            Edge e;
            Edge nextEdge;
            for(e = node.firstOutEdge(); e != null; e = nextEdge)
            {

                // The next edge is read before changeEdge, because changeEdge takes e off this
                // node's out-edge list.
                nextEdge=e.nextOutEdge();
                if(n<halfDegree)  
                {
                    graph.changeEdge(e,upperNode,e.target());
                }
                else
                {
                    graph.changeEdge(e,lowerNode,e.target());
                }
                n++;
            }
            // These edges are added after the loop so the loop never meets them, and they become
            // the root's only out-edges.
            graph.createEdge(node,upperNode);
            graph.createEdge(node,lowerNode);

        }

        public void postProcess()
        {
            Edge nextEdge;
            // Every child edge is handed back to the original root before its helper is removed.
            // nextEdge is read first for the same reason as in preProcess.
            for(Edge e=upperNode.firstOutEdge();e!=null;e=nextEdge)
            {
                nextEdge=e.nextOutEdge();
                graph.changeEdge(e,node,e.target());
            }
            graph.removeNode(upperNode);
            for(Edge e=lowerNode.firstOutEdge();e!=null;e=nextEdge)
            {
                nextEdge=e.nextOutEdge();
                graph.changeEdge(e,node,e.target());
            }
            graph.removeNode(lowerNode);
    
        }
        
    }
    
}
