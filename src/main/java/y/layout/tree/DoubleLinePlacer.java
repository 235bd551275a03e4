/*
 * Places a root's children on two parallel lines. The first, third, fifth child and so on form one
 * line just beyond the root's contour. The second, fourth and so on form a second line, each set
 * beyond the larger max y of its neighbours on the first line. Children are walked in out-edge
 * order, in pairs after the first. contourX tracks the placed subtrees and the reserved connector
 * corridors. Each connector is routed as its child is placed, and all child shapes collect in the
 * first child's context. Then the root is aligned, the segment joining the connectors is added,
 * and port constraints for the parent edge are applied.
 */
package y.layout.tree;

import y.base.Edge;
import y.base.Node;
import y.geom.BorderLine;
import y.layout.PortConstraint;

/**
 * This class places the children of the root node in pairs on two lines.
 */
public class DoubleLinePlacer extends AbstractRotatableNodePlacer
{


    public DoubleLinePlacer()
    {
        // Uses Matrix.DEFAULT.
        this(Matrix.DEFAULT);
    }

    public DoubleLinePlacer(Matrix matrix)
    {
        super(matrix);
    }
    
    
    protected byte determineChildConnector(Node child)
    {
        // Every child gets connector 0.
        return (byte)0;
    }

    protected SubtreeContext placeSubtree(Node node, byte nodeToParentEdgeDirection)
    {
        SubtreeContext rootSC = createRootNodeShape(node);
        // A leaf still gets port constraints applied before its shape is returned.
        if(node.outDegree() == 0) // rootShape is the only shape
        {
            applyPortConstraints(node, nodeToParentEdgeDirection, rootSC);
            return rootSC;
        }
        // contourY starts at 0 and is pushed out by the root plus spacing, so children land beyond
        // the root. placeBeside uses contourX, and upperY collects the children's upper contours.
        BorderLine contourY = new BorderLine(0.0D);
        BorderLine contourX = new BorderLine(0.0D);
        BorderLine upperY = new BorderLine(contourY.getMaxValue());
        
        rootSC.extendContour(contourY,spacing);
        rootSC.updateBounds();

        // outDegree is above 0 here, so the first out-edge is never null.
        Edge firstChildEdge = node.firstOutEdge();
        // place firstChild
        double firstChildY=0.0D;
        double maxY=-Double.MAX_VALUE;
        double minY=Double.MAX_VALUE;
        SubtreeContext childStc1 = createSubtreeShape(firstChildEdge.target());
        childStc1.refreshShape();
        childStc1.placeBeyond(contourY,spacing/2.0d);
        childStc1.placeBeside(contourX,spacing/2.0d);
        ConstraintSet.ConnectorRouter childConnectorRouter1 = createConnectorRouter(firstChildEdge,childStc1);
        childConnectorRouter1.setDirection(0);
        childConnectorRouter1.route();

        // minY and maxY collect the connector positions of all children and later bound the
        // segment merged into the root shape.
        minY=Math.min(minY,childStc1.getConnectorPosition());
        maxY=Math.max(maxY,childStc1.getConnectorPosition());
        // The y of the first child's routed connector point becomes the level of that segment.
        firstChildY=childConnectorRouter1.getConnectorPoint().getY();
        childStc1.refreshShape();
        childStc1.addToContour(contourX);
        childStc1.addToUpperContour(upperY);
        
        SubtreeContext previousStc=childStc1;
        // Each round takes the two children after currentEdge: nextEdge goes on the second line,
        // nextEdge2 on the first. Four children give rounds (2, 3) and (4, none), while three give
        // one round (2, 3).
        Edge currentEdge=node.firstOutEdge();
        // the remaining children are handled in pairs
        while (currentEdge!=null)
        {
            Edge nextEdge=currentEdge.nextOutEdge();
            // With an odd number of children the loop ends here, because the last child was
            // already placed on the first line.
            if (nextEdge == null)
            {
                break;
            }
            Edge nextEdge2=nextEdge.nextOutEdge();
            SubtreeContext childStc = createSubtreeShape(nextEdge.target());
            SubtreeContext nextChildStc = null;
            if (nextEdge2 != null)
            {
                nextChildStc = createSubtreeShape
                    (nextEdge2.target());
            }
            BorderLine contour;
            // The second-line child must clear the first-line child before it and, if present, the
            // one after it. Its base is therefore the larger of their max y values, or the
            // previous one's alone when there is no following child.
            if (nextChildStc != null)
            {
                nextChildStc.placeBeyond(contourY,spacing/2.0d);
               contour=new BorderLine(Math.max(
                   previousStc.getMaxY(),nextChildStc.getMaxY()));
            } else
            {
                contour=new BorderLine(previousStc.getMaxY());
            }
            childStc.placeBeyond(contour,spacing/2.0d);
            // The child is shifted by the smaller of two distances from contourX: to its border 3,
            // and to the connector corridor from contourY's maximum to the base line. Spacing / 2
            // is then subtracted; for example, distances 40 and 25 with spacing 20 give 15.
            childStc.shift
                (Math.min
                    (contourX.getDistanceTo(childStc.getBorder(3)),
                    contourX.getDistanceTo(new BorderLine(contourY.getMaxValue(), contour.getMaxValue(),childStc.getConnectorPosition())))
                - spacing/2.0d);
            // Reserves that corridor in contourX at the connector position, so the first-line
            // child placed next is put beside it.
            contourX.setMaxValue(contourY.getMaxValue(),contour.getMaxValue(),childStc.getConnectorPosition());
            if(nextChildStc != null)
            {
                nextChildStc.placeBeside(contourX,spacing/2.0d);
                ConstraintSet.ConnectorRouter childConnectorRouter2 = createConnectorRouter(nextEdge2,nextChildStc);
                childConnectorRouter2.setDirection(0);
                childConnectorRouter2.route();

                minY=Math.min(minY,nextChildStc.getConnectorPosition());
                maxY=Math.max(maxY,nextChildStc.getConnectorPosition());
                nextChildStc.refreshShape();
                nextChildStc.addToContour(contourX);
                nextChildStc.addToUpperContour(upperY);
                // All child shapes are merged into childStc1, which joins rootSC only once, after
                // the loop.
                childStc1.mergeWith(nextChildStc);
            }
            ConstraintSet.ConnectorRouter childConnectorRouter = createConnectorRouter(nextEdge,childStc);
            childConnectorRouter.setDirection(0);
            childConnectorRouter.route();

            minY=Math.min(minY,childStc.getConnectorPosition());
            maxY=Math.max(maxY,childStc.getConnectorPosition());
            childStc.refreshShape();
            childStc.addToUpperContour(upperY);
            childStc.addToContour(contourX);
            childStc1.mergeWith(childStc);
            // Skips ahead two children. previousStc becomes the first-line child just placed. It
            // is null only when currentEdge is null too, so it is never read as null.
            currentEdge=nextEdge2;
            previousStc=nextChildStc;
        }

        // rootAlignment positions the root against the created children with a gap of spacing / 2.
        rootAlignment.alignRoot(rootSC,createdChildren,spacing/2.0d);
        // The span also takes in rootSC's min x and max x, so the border line merged next covers
        // both the root and every connector. That line runs from minY to maxY at value
        // firstChildY.
        minY=Math.min(minY,rootSC.getMinX());
        maxY=Math.max(maxY,rootSC.getMaxX());
        rootSC.mergeBorderLine(new BorderLine(minY,maxY,firstChildY));
        rootSC.mergeWith(childStc1);
        applyPortConstraints(node,nodeToParentEdgeDirection,rootSC);
        
        return rootSC;

    }
    
    private void applyPortConstraints(Node node, byte nodeToParentEdgeDirection,SubtreeContext rootSC)
    {
         // The constraint pair is created and the shape refreshed even for a root without a
         // parent; only then does the method return early.
         ConstraintSet.Pair constraints = createConstraintPair(node,rootSC);
         rootSC.refreshShape();
         if(node.firstInEdge() == null)
         {
             return;
         }
         PortConstraint portConstraint = getPortConstraint(node);
         // Each direction adds side constraints chosen by the port's side and then applies one
         // final side with 1. Direction 0 adds nothing for unlisted sides. Directions 1, 2 and 3
         // add constrainNorth(0, true) in every branch, and direction 2 also constrains a second
         // side with index 1.
         switch(nodeToParentEdgeDirection)
         {
             case 0:
                 switch(portConstraint.getSide())
                 {
                     case 2:
                         constraints.constrainSouth(0,true);
                         constraints.constrainEast(0,true);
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
                     case 2:
                         constraints.constrainSouth(0,true);
                         constraints.constrainEast(0,true);
                         constraints.constrainNorth(0,true);
                         break;

                     case 4:
                         constraints.constrainEast(0,true);
                         constraints.constrainNorth(0,true);
                         break;

                     case 8:
                         constraints.constrainWest(0,true);
                         constraints.constrainNorth(0,true);
                         break;

                     default:
                         constraints.constrainNorth(0,true);
                         break;
                 }
                 constraints.applyEast(1);
                 break;

             case 2:
                 switch(portConstraint.getSide())
                 {
                     case 2:
                         constraints.constrainSouth(0,true);
                         constraints.constrainEast(0,true);
                         constraints.constrainNorth(0,true);
                         constraints.constrainEast(1,true);
                         break;

                     case 4:
                         constraints.constrainEast(0,true);
                         constraints.constrainNorth(0,true);
                         constraints.constrainEast(1,true);
                         break;

                     case 8:
                         constraints.constrainWest(0,true);
                         constraints.constrainNorth(0,true);
                         constraints.constrainWest(1,true);
                         break;

                     default:
                         constraints.constrainNorth(0,true);
                         constraints.constrainWest(1,true);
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
                         constraints.constrainWest(0,true);
                         constraints.constrainNorth(0,true);
                         break;

                     case 4:
                         constraints.constrainEast(0,true);
                         constraints.constrainNorth(0,true);
                         break;

                     default:
                         constraints.constrainWest(0,true);
                         constraints.constrainNorth(0,true);
                         break;
                 }
                 constraints.applyWest(1);
                 break;

             default:
                 break;
         }
         // Refreshed again so the returned shape reflects the applied constraints.
         rootSC.refreshShape();
     }
     
     /**
      * Defaults to CENTER. The setter accepts any value, and placeSubtree uses it for every inner
      * node.
      */
     private RootAlignment rootAlignment = RootAlignment.CENTER;

     public RootAlignment getRootAlignment()
     {
         return rootAlignment;
     }

     /**
      * Sets the alignment of the root node; the default is CENTER.
      */
     public void setRootAlignment(RootAlignment alignment)
     {
        this.rootAlignment=alignment;
     }

     }
