/*
 * Keeps every child subtree where it already is. For a root with children, it merges each child's
 * shape into the root's and routes the connecting edge. It then constrains the root's connector to
 * its parent by port side and edge direction. Its processor writes this placer into the placer map
 * for every descendant of the current root, so the whole subtree below is laid out the same way.
 */
package y.layout.tree;

import y.base.DataMap;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/**
 * This class does not move the children of the root node; it only merges
 * their shapes and routes their connectors.
 */
public class FreePlacer extends AbstractRotatableNodePlacer
{

    public FreePlacer()
    {
        // Uses Matrix.DEFAULT; no constructor takes a matrix.
        super(Matrix.DEFAULT);
    }


    protected byte determineChildConnector(Node child)
    {
        // Every child gets connector -2, where DoubleLinePlacer returns 0.
        return (byte) - 2;
    }


    protected SubtreeContext placeSubtree
        (Node node, byte nodeToParentEdgeDirection)
    {
        SubtreeContext rootSC = createRootNodeShape(node);
        if(node.outDegree() == 0) // rootShape is the only shape
        {
            // orient the root according to ports
            applyPortConstraints(node, nodeToParentEdgeDirection, rootSC);
            return rootSC;
        }
        // Each child is merged into rootSC before its connector is routed, and its shape is
        // refreshed before routing. No move call is made, so children keep their positions.
        EdgeCursor ec = node.outEdges();
        while(ec.ok())
        {
            Edge childEdge = ec.edge();
            SubtreeContext childSC = createSubtreeShape(childEdge.target());
            rootSC.mergeWith(childSC);
            ConstraintSet.ConnectorRouter childConnectorRouter = createConnectorRouter(childEdge,childSC);
            childConnectorRouter.setDirection(0);
            childSC.refreshShape();
            childConnectorRouter.route();
            ec.next();
        }
        // orient the root according to ports
        applyPortConstraints(node, nodeToParentEdgeDirection, rootSC);
        return rootSC;
    }


    /**
     * Sets the port constraints for the root.
     */
    private void applyPortConstraints(Node node, byte nodeToParentEdgeDirection, SubtreeContext rootSC)
    {
        // A root without a parent returns here, before any constraint pair is created or the shape
        // is refreshed.
        if(node.firstInEdge() == null)
        {
            return;
        }
        PortConstraint portConstraint = getPortConstraint(node);
        ConstraintSet.Pair constraints = createConstraintPair(node,rootSC);
        // Each direction adds constraints chosen by the port's side and then applies one final
        // side with 1. The choices differ from DoubleLinePlacer; for example, direction 0 with
        // side 2 constrains South and West here. Unlisted sides add nothing.
        switch(nodeToParentEdgeDirection )
        {
            case 0:
                switch(portConstraint.getSide())
                {
                case 2:
                    constraints.constrainSouth(0,true);
                    constraints.constrainWest(0,true);
                    break;

                case 4:
                    constraints.constrainEast(0,true);
                    break;

                case 8:
                    constraints.constrainWest(0,true);
                    break;

                default:
                    // nothing to be done here
                    break;
                }
                constraints.applyNorth(1);
                break;

            case 1:
                switch(portConstraint.getSide())
                {
                case 1:
                    constraints.constrainNorth(1,true);
                    break;

                case 2:
                    constraints.constrainSouth(0,true);
                    break;

                case 8:
                    constraints.constrainWest(0,true);
                    constraints.constrainNorth(1,true);
                    break;

                default:
                    // nothing to be done here
                    break;
                }
                constraints.applyEast(1);
                break;

            case 2:
                switch(portConstraint.getSide())
                {
                case 1:
                    constraints.constrainNorth(0,true);
                    constraints.constrainWest(1,true);
                    break;

                case 4:
                    constraints.constrainEast(0,true);
                    break;

                case 8:
                    constraints.constrainWest(1,true);
                    break;

                default:
                    // nothing to be done here
                    break;
                }
                constraints.applySouth(1);
                break;

            case 3:
                switch(portConstraint.getSide())
                {
                case 1:
                    constraints.constrainNorth(0,true);
                    break;

                case 2:
                    constraints.constrainSouth(0,true);
                    break;

                case 4:
                    constraints.constrainEast(0,true);
                    constraints.constrainNorth(1,true);
                    break;

                default:
                    break;
                }
                constraints.applyWest(1);
                break;

            default:
                break;
        }
        rootSC.refreshShape();
    }


    /**
     * All descendants of the current root receive this FreePlacer as placer.
     */
    public Processor createProcessor
        (GenericTreeLayouter gtl, LayoutGraph graph, final Node currentRoot)
    {
        // Returns a new processor per call. currentRoot is captured, so the map entries are
        // written from that root downward.
        return new Processor()
        {
            public void preProcess(DataMap placerDp,DataMap shapeDp, DataMap connectorShapeDp)
            {
                // The current root itself is not assigned; only its descendants receive this
                // placer.
                assignPlacer(currentRoot,placerDp);
            }
            // Recurses depth first along out-edges, one call per node, so it relies on the
            // out-edges below currentRoot forming a tree.
            private void assignPlacer(Node n, DataMap dp)
            {
                for(Edge e=n.firstOutEdge();e!=null;e=e.nextOutEdge())
                {
                    dp.set(e.target(),FreePlacer.this);
                    assignPlacer(e.target(),dp);
                }
            }

            // Does nothing, so the placer assignments stay in the map after layout.
            public void postProcess()
            {
            }
        };
    }
}
