package y.layout.hierarchic.incremental;

import java.util.Arrays;
import java.util.Comparator;

import y.base.Edge;
import y.base.ListCell;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/**
 * This {@link Sequencer} implements
 * a sequencing algorithm based on the nodes' initial positions.
 * The initial positions of all nodes determine the order of the nodes within a layer in the following way:
 * Nodes with larger x-coordinates are placed further to the right in the same layer.
 * Before the nodes are ordered, this sequencer moves the nodes of the handled non-zero types to the vertical
 * center of their layer and to an x-coordinate derived from the paths of their associated edges
 * or from the bounds of their group.
 */
public class AsIsSequencer implements Sequencer
   {
   private GroupingSupport groupingSupport;

   /**
    * Implementation of {@link Sequencer#sequenceNodeLayers(y.layout.LayoutGraph, Layers, LayoutDataProvider, ItemFactory)}
    */
   public void sequenceNodeLayers( final LayoutGraph graph, Layers layers, final LayoutDataProvider nodeDataProvider,
           ItemFactory itemFactory )
       {
       this.groupingSupport = (GroupingSupport) graph.getDataProvider( HierarchicLayouter.groupingSupportDpKey )
               .get( graph );

       int layerCount = layers.size();
       double[] top = new double[layerCount];
       double[] bottom = new double[layerCount];
       Arrays.fill( top, Double.MAX_VALUE );
       Arrays.fill( bottom, -Double.MAX_VALUE );

       //first we compute the vertical bounds of every layer
       for( int layerIndex = 0; layerIndex < layerCount; layerIndex++ )
           {
           // Outer loop iterates over all layers of the graph.
           // The current layer is represented by the Layer object at position layerIndex in the layers sequence.
           Layer layer = layers.getLayer( layerIndex );
           for( ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ() )
               {
               Node node = (Node) cell.getInfo();
               NodeData nd = nodeDataProvider.getNodeData( node );
               // Inner loop iterates over all nodes on the current layer.
               if( nd.getType() == 0 )
                   {
                   // Only nodes of type 0 define the bounds of a layer.
                   double h = graph.getHeight( node );
                   double y = graph.getY( node );
                   double b = y + h;
                   if( bottom[layerIndex] < b )
                       {
                       bottom[layerIndex] = b;
                       }
                   if( top[layerIndex] > y )
                       {
                       top[layerIndex] = y;
                       }
                   }
               }
           }

       for( int i = 0; i < layerCount; i++ )
           {
           //layer i has no top bound yet, derive it from its own bottom or from the layer above
           if( top[i] == Double.MAX_VALUE )
               {
               if( i < 1 )
                   {
                   //no upper layer available; move bottom one unit up
                   top[i] = bottom[i] - 1.0d;
                   }
               else if( bottom[i - 1] != -Double.MAX_VALUE )
                   {
                   //upper layer has a bottom bound, start one unit below it
                   top[i] = bottom[i - 1] + 1.0;
                   }
               else
                   {
                   top[i] = top[i - 1] + 1.0d;
                   }
               }
           }

       //layers without a bottom bound end at the top of the next layer
       for( int i = layerCount - 1; i >= 0; i-- )
           {
           if( bottom[i] == -Double.MAX_VALUE )
               {
               if( i < layerCount - 1 )
                   {
                   bottom[i] = top[i + 1];
                   }
               else //last layer
                   {
                   bottom[i] = top[i] + 1.0;
                   }
               }
           }

       //compute the vertical center of each layer
       double[] layerCenter = new double[layerCount];
       for( int layerIndex = 0; layerIndex < layerCount; layerIndex++ )
           {
           //outer loop
           Layer layer = layers.getLayer( layerIndex );
           switch( layer.getType() )
               {
               case 2:
                   {
                   if( layers.getLayer( layerIndex + 1 ).getType() == 3 )
                       {
                       layerCenter[layerIndex] = 0.25d * (3.0d * bottom[layerIndex - 1] + top[layerIndex + 2]);
                       }
                   else
                       {
                       layerCenter[layerIndex] = 0.5d * (bottom[layerIndex - 1] + top[layerIndex + 1]);
                       }

                   break;
                   }
               case 3:
                   {
                   if( layers.getLayer( layerIndex - 1 ).getType() == 2 )
                       {
                       layerCenter[layerIndex] = 0.25d * (bottom[layerIndex - 2] + 3.0d * top[layerIndex + 1]);
                       }
                   else
                       {
                       layerCenter[layerIndex] = 0.5d * (bottom[layerIndex - 1] + top[layerIndex + 1]);
                       }
                   break;
                   }
               default:
                   {
                   layerCenter[layerIndex] = 0.5d * (top[layerIndex] + bottom[layerIndex]);
                   break;
                   }
               }
           }

       //now we place the nodes of the handled types on the center of their layer
       for( int layerIndex = 0; layerIndex < layerCount; layerIndex++ )
           {
           //outer loop
           Layer layer = layers.getLayer( layerIndex );
           int lay0;
           int lay1;

           if( layer.getType() == 2 )
               {
               lay0 = layerIndex - 1;
               lay1 = layers.getLayer( layerIndex + 1 ).getType() == 3 ? layerIndex + 2 : layerIndex + 1;
               }
           else if( layer.getType() == 3 )
               {
               lay1 = layerIndex + 1;
               lay0 = layers.getLayer( layerIndex - 1 ).getType() == 2 ? layerIndex - 2 : layerIndex - 1;
               }
           else
               {
               lay0 = layerIndex - 1;
               lay1 = layerIndex + 1;
               }

           double l = layerCenter[layerIndex];
           for( ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ() )
               {
               Node node = (Node) cell.getInfo();
               NodeData nd = nodeDataProvider.getNodeData( node );
               double cx = graph.getCenterX( node );
               switch( nd.getType() )
                   {
                   case 6:
                       {
                       //compute x value from source: interpolated from the paths of the incoming edges
                       double fx = 0.0d;
                       for( Edge e = node.firstInEdge(); e != null; e = e.nextInEdge() )
                           {
                           //we have to use the path list of the real edge here
                           Edge ae = nodeDataProvider.getEdgeData( e ).getAssociatedEdge();
                           EdgeData ed = nodeDataProvider.getEdgeData( ae );
                           if( ed != null && ed.getAssociatedEdge() != null )
                               {
                               ae = ed.getAssociatedEdge();
                               }
                           YList ylPoints = graph.getPathList( ae );
                           // precondition: ylPoints.size() >= 2
                           fx += interpolateX( ylPoints, ((YPoint) ylPoints.first()).y, top[lay1], l );
                           }
                       cx = fx / node.inDegree();
                       break;
                       }
                   case 7:
                       {
                       //compute x value from target: interpolated from the paths of the outgoing edges
                       double fx = 0.0d;
                       for( Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge() )
                           {
                           //we have to use the path list of the real edge here
                           Edge ae = nodeDataProvider.getEdgeData( e ).getAssociatedEdge();
                           EdgeData ad = nodeDataProvider.getEdgeData( ae );
                           if( ad != null && ad.getAssociatedEdge() != null )
                               {
                               ae = ad.getAssociatedEdge();
                               }
                           YList yl = graph.getPathList( ae );
                           // precondition: yl.size() >= 2
                           fx += interpolateX( yl, bottom[lay0], ((YPoint) yl.last()).y, l );
                           }
                       cx = fx / node.outDegree();
                       break;
                       }
                   case 8:
                       {
                       Edge associatedEdge = nd.getAssociatedEdge();
                       //maybe it is assigned to some other edge which should be used instead
                       EdgeData ad = nodeDataProvider.getEdgeData( associatedEdge );
                       if( ad.getAssociatedEdge() != null )
                           {
                           associatedEdge = ad.getAssociatedEdge();
                           }
                       YList ylPoints = graph.getPointList( associatedEdge );
                       ylPoints.addFirst( graph.getSourcePointAbs( (Edge) nd.getFirstSameLayerEdgeCell().getInfo() ) );
                       ylPoints.addLast( graph.getTargetPointAbs( associatedEdge ) );

                       YPoint p1 = ((YPoint) ylPoints.last());
                       YPoint p0 = ((YPoint) ylPoints.first());

                       for( ListCell cell1 = ylPoints.lastCell().pred(); cell1 != null; cell1 = cell1.pred() )
                           {
                           YPoint p2 = (YPoint) cell1.getInfo();
                           if( p2.y < p0.y && p2.y < l )
                               {
                               p0 = p2;
                               p1 = ((YPoint) cell1.succ().getInfo());
                               break;
                               }
                           }

                       cx = p0.x + (p1.x - p0.x) * ((l - p0.y) / (p1.y - p0.y));
                       break;
                       }
                   case 9:
                       {
                       Edge associatedEdge = nd.getAssociatedEdge();
                       //maybe it is assigned to some other edge which should be used instead
                       EdgeData ad = nodeDataProvider.getEdgeData( associatedEdge );
                       if( ad.getAssociatedEdge() != null )
                           {
                           associatedEdge = ad.getAssociatedEdge();
                           }
                       YList ylPoints = graph.getPointList( associatedEdge );
                       ylPoints.addLast( graph.getTargetPointAbs( (Edge) nd.getFirstSameLayerEdgeCell().getInfo() ) );

                       ylPoints.addFirst( graph.getSourcePointAbs( associatedEdge ) );

                       YPoint p1 = (YPoint) ylPoints.last();
                       YPoint p0 = (YPoint) ylPoints.first();

                       for( ListCell cell1 = ylPoints.firstCell().succ(); cell1 != null; cell1 = cell1.succ() )
                           {
                           YPoint p2 = (YPoint) cell1.getInfo();
                           if( p2.y > p1.y && p2.y > l )
                               {
                               p1 = p2;
                               p0 = ((YPoint) cell1.pred().getInfo());
                               break;
                               }
                           }
                       cx = p0.x + (p1.x - p0.x) * ((l - p0.y) / (p1.y - p0.y));
                       break;
                       }
                   case 10:
                       {
                       Edge associatedEdge = nd.getAssociatedEdge();
                       //position in between of inner-path
                       PortConstraint spc = nodeDataProvider.getEdgeData( associatedEdge ).getSPC();
                       PortConstraint tpc = nodeDataProvider.getEdgeData( associatedEdge ).getTPC();
                       boolean upwardsPath = spc != null && spc.isAtNorth() || tpc != null && tpc.isAtSouth();

                       YList pathList = graph.getPointList( associatedEdge );
                       Edge e0 = (Edge) nd.getFirstSameLayerEdgeCell().getInfo();
                       Edge e1 = (Edge) nd.getFirstSameLayerEdgeCell().succ().getInfo();
                       if( e0.opposite( node ) == associatedEdge.source() )
                           {
                           pathList.addFirst( graph.getSourcePointAbs( e0 ) );
                           pathList.addLast( graph.getTargetPointAbs( e1 ) );
                           }
                       else
                           {
                           pathList.addFirst( graph.getSourcePointAbs( e1 ) );
                           pathList.addLast( graph.getTargetPointAbs( e0 ) );
                           }

                       YPoint y0 = (YPoint) pathList.first();
                       YPoint y1 = (YPoint) pathList.last();
                       double ymed = 0.5d * (y0.y + y1.y);

                       for( ListCell cell0 = pathList.firstCell().succ(); cell0 != null; cell0 = cell0.succ() )
                           {
                           YPoint y0temp = (YPoint) cell0.pred().getInfo();
                           YPoint y1temp = (YPoint) cell0.getInfo();

                           if( upwardsPath == y1temp.y > y0temp.y )
                               { //if the inner path is actually part of an upward path we have to search for "down dashes" and vice-versa
                               y0 = y1temp.y < y0temp.y ? y1temp : y0temp;
                               y1 = y1temp.y > y0temp.y ? y1temp : y0temp;

                               if( y0.y < ymed && y1.y >= ymed )
                                   {
                                   break;  // the segment crosses the middle height, so we can stop
                                   }
                               }
                           }
                       cx = y0.x + (y1.x - y0.x) * ((l - y0.y) / (y1.y - y0.y));
                       break;
                       }
                   case 1:
                       {
                       //the edge from which this node was derived
                       Edge associatedEdge = nd.getAssociatedEdge();
                       EdgeData ad = nodeDataProvider.getEdgeData( associatedEdge );
                       Node gs = associatedEdge.source();
                       Node gt = associatedEdge.target();
                       //we use the NodeData for the source and target of the edge
                       NodeData source = nodeDataProvider.getNodeData( gs );
                       NodeData target = nodeDataProvider.getNodeData( gt );

                       YPoint ps2 = null;
                       YPoint pt2 = null;
                       Node gs1 = gs;
                       Node gt1 = gt;
                       if( ad.getType() == 3 )
                           {
                           //use the associated edge; if there is none, search an edge at the source or target
                           //whose groups match the groups of source and target
                           Edge eae = ad.getAssociatedEdge();
                           if( eae == null )
                               {
                               Edge eit = associatedEdge.source().firstInEdge();
                               eae = nodeDataProvider.getEdgeData( eit ).getAssociatedEdge();
                               EdgeData eat = nodeDataProvider.getEdgeData( eae );
                               while( eit != null )
                                   {
                                   if( !(source.getGroupId().equals( eat.getSourceGroup() )) || !(target.getGroupId().equals( eat.getTargetGroup() )) )
                                       {
                                       eit = eit.nextInEdge();
                                       eae = nodeDataProvider.getEdgeData( eit ).getAssociatedEdge();
                                       eat = nodeDataProvider.getEdgeData( eae );
                                       }
                                   else
                                       {
                                       break;
                                       }
                                   }
                               if( eit == null )
                                   {
                                   eit = associatedEdge.target().firstOutEdge();
                                   eae = nodeDataProvider.getEdgeData( eit ).getAssociatedEdge();
                                   eat = nodeDataProvider.getEdgeData( eae );
                                   while( eit != null )
                                       {
                                       if( !(source.getGroupId().equals( eat.getSourceGroup() )) || !(target.getGroupId().equals( eat.getTargetGroup() )) )
                                           {
                                           eit = eit.nextOutEdge();
                                           eae = nodeDataProvider.getEdgeData( eit ).getAssociatedEdge();
                                           eat = nodeDataProvider.getEdgeData( eae );
                                           }
                                       else
                                           {
                                           break;
                                           }
                                       }
                                   }
                               }
                           gs1 = associatedEdge.source();
                           gt1 = associatedEdge.target();
                           associatedEdge = eae;
                           ps2 = graph.getSourcePointAbs( associatedEdge );
                           pt2 = graph.getTargetPointAbs( associatedEdge );
                           }
                       else
                           {
                           if( source.getType() == 6 || source.getType() == 7 )
                               {
                               //the source is of type 6 or 7, continue with the edge associated to the current one
                               gs1 = associatedEdge.source();
                               associatedEdge = nodeDataProvider.getEdgeData( associatedEdge ).getAssociatedEdge();
                               gt1 = associatedEdge.target();
                               ps2 = graph.getSourcePointAbs( associatedEdge );
                               }
                           if( target.getType() == 6 || target.getType() == 7 )
                               {
                               //the target is of type 6 or 7, continue with the edge associated to the current one
                               gt1 = associatedEdge.target();
                               associatedEdge = nodeDataProvider.getEdgeData( associatedEdge ).getAssociatedEdge();
                               gs1 = associatedEdge.source();
                               pt2 = graph.getTargetPointAbs( associatedEdge );
                               }
                           }

                       //add the source and target point to the bends of the edge
                       YList ylPoints = graph.getPointList( associatedEdge );
                       if( ps2 != null )
                           {
                           ylPoints.addFirst( ps2 );
                           }
                       else
                           {
                           // the source point is not known yet, so we follow the first in-edges back to gs1
                           Edge ei1 = node.firstInEdge();
                           while( ei1 != null )
                               {
                               if( ei1.source() == gs1 )
                                   {
                                   break;
                                   }
                               ei1 = ei1.source().firstInEdge();
                               }
                           if( ei1 != null )
                               {
                               ylPoints.addFirst( graph.getSourcePointAbs( ei1 ) );
                               }
                           }
                           
                           if( pt2 != null )
                               {
                               ylPoints.addLast( pt2 );
                               }
                           else
                               {
                               // the target point is not known yet, so we follow the first out-edges forward to gt1
                               Edge ei1 = node.firstOutEdge();
                               while( ei1!= null)
                                   {
                                   if( ei1.target() == gt1)
                                       {
                                       break;
                                       }
                                   ei1 = ei1.target().firstOutEdge();
                                   }
                               if( ei1 != null)
                                   {
                                   ylPoints.addLast( graph.getTargetPointAbs( ei1 ) );
                                   }
                               }
                           //we now interpolate the new x from the collected points
                           cx = interpolateX( ylPoints, top[layerIndex], bottom[layerIndex], l );
                           break;
                       }
                   case 12:
                       cx = groupingSupport.getGroupLayout( nd.getGroupNode() ).bounds.x;
                       break;
                   case 13:
                       {
                       GroupLayout layout = groupingSupport.getGroupLayout( nd.getGroupNode() );
                       cx = layout.bounds.x + layout.bounds.width;
                       break;
                       }
                   default:
                       //nodes of other types keep their position
                       continue;
                   }
                graph.setCenter( node, cx, l );
               }
           }
       //finally order the nodes of each layer from left to right by their center x-coordinate
       GivenSequenceSequencer givenSequenceSequencer = new GivenSequenceSequencer();
       givenSequenceSequencer.setSequenceComparator( new Comparator(){
        public int compare(Object o1, Object o2) {
            double x = graph.getCenterX((Node) o1) - graph.getCenterX((Node) o2);
            return x > 0.0d ? 1 : x < 0.0d ? -1 : 0;
        }
    } );
       givenSequenceSequencer.sequenceNodeLayers( graph, layers, nodeDataProvider, itemFactory );
       groupingSupport.updateLayers( layers );
       }

   private static final double interpolateX( YList ylPoints, double top, double bottom, double l )
       {
       // precondition: ylPoints.size() >= 2
       if( ylPoints.size() < 3 )
           {
           // if there are only source and target points, just interpolate the coordinates
           YPoint p0 = (YPoint) ylPoints.first();
           YPoint p1 = (YPoint) ylPoints.last();
           if( p1.y != p0.y )
               {
               return p0.x + (p1.x - p0.x) * ((l - p0.y) / (p1.y - p0.y));
               }
           else
               {
               return 0.5d * (p0.x + p1.x);
               }
           }
       else
           {
           //find the first inner point that does not lie above top
           ListCell edgeFirstCell = ylPoints.firstCell().succ();
           for( ; edgeFirstCell.succ() != null && ((YPoint) edgeFirstCell.getInfo()).y < top;
                edgeFirstCell = edgeFirstCell.succ() )
               {
               //intentionally empty
               }

           //find the last inner point that does not lie below bottom
           ListCell edgeLastCell = ylPoints.lastCell().pred();
           for( ; edgeLastCell.pred() != null && ((YPoint) edgeLastCell.getInfo()).y > bottom;
                edgeLastCell = edgeLastCell.pred() )
               {
               // intentionally empty
               }

           if( edgeLastCell == edgeFirstCell )
               {
               //both searches found the same point, use its x-coordinate
               return ((YPoint) edgeFirstCell.getInfo()).x;
               }
           else
               {
               //starting one point earlier, locate the segment that reaches the height l
               for( edgeFirstCell = edgeFirstCell.pred(); edgeFirstCell.succ() != null && ((YPoint) edgeFirstCell.getInfo()).y < l; edgeFirstCell = edgeFirstCell.succ() )
                   {
                   //intentionally empty
                   }

               if( edgeFirstCell.pred() == null )
                   {
                   return ((YPoint) edgeFirstCell.getInfo()).x;
                   }
               else
                   {
                   YPoint p0 = (YPoint) edgeFirstCell.pred().getInfo();
                   YPoint p1 = (YPoint) edgeFirstCell.getInfo();

                   if( p0.y != p1.y )
                       {
                       return p0.x + (p1.x - p0.x) * ((l - p0.y) / (p1.y - p0.y));
                       }
                   else
                       {
                       // both points lie on the same level, return average of x coordinates
                       return 0.5d * (p0.x + p1.x);
                       }
                   }
               }
           }
       }
   }
