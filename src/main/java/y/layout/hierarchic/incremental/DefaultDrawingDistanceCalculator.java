package y.layout.hierarchic.incremental;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * The default {@link DrawingDistanceCalculator} for the {@link HierarchicLayouter}.<br>
 * The distances between two <i>items</i> are based on the values of
 * {@link #setNode2NodeDistance(double)}, {@link #setNode2EdgeDistance(double)}, and {@link #setEdge2EdgeDistance(double)}.
 * The result combines the queries of different calculators:
 * <ul>
 *   <li>{@link EdgeDistanceCalculator}: its value is used if it is positive and does not exceed the edge2edge distance.</li>
 *   <li>{@link TypeBasedDrawingDistanceCalculator}: is used otherwise.</li>
 *   <li>{@link PortDistanceCalculator}: its value is added to the distance, unless it is negative.</li>
 *   <li>{@link EdgeBendDistanceCalculator}: its value is a lower bound of the result.</li>
 * </ul>
 */
public class DefaultDrawingDistanceCalculator implements DrawingDistanceCalculator
   {
   private double node2NodeDistance = 30.0d;
   private double node2EdgeDistance = 15.0d;
   private double edge2EdgeDistance = 20.0d;

   private TypeBasedDrawingDistanceCalculator typeBasedCalculator = new TypeBasedDrawingDistanceCalculator();
   private EdgeDistanceCalculator edgeDistanceCalculator = new EdgeDistanceCalculator();
   private PortDistanceCalculator portDistanceCalculator = new PortDistanceCalculator();
   private EdgeBendDistanceCalculator edgeBendDistanceCalculator = new EdgeBendDistanceCalculator();
   private boolean swimLaneOptimizationEnabled;

   /**
    * Implementation of {@link DrawingDistanceCalculator#initialize(y.layout.LayoutGraph, Layers, LayoutDataProvider)}
    */
   public void initialize( LayoutGraph graph, Layers layers, LayoutDataProvider readOnlyLayoutDataProvider )
       {
       this.typeBasedCalculator.setEdge2EdgeDistance( this.getEdge2EdgeDistance() );
       this.typeBasedCalculator.setNode2NodeDistance( this.getNode2NodeDistance() );
       this.typeBasedCalculator.setNode2EdgeDistance( this.getNode2EdgeDistance() );
       this.typeBasedCalculator.initialize( graph, layers, readOnlyLayoutDataProvider );
       edgeDistanceCalculator.setMinDistance( Math.max( this.getEdge2EdgeDistance(), this.getNode2EdgeDistance() ) );
       this.edgeDistanceCalculator.initialize( graph, layers, readOnlyLayoutDataProvider );
       this.portDistanceCalculator.initialize( graph, layers, readOnlyLayoutDataProvider );
       this.edgeBendDistanceCalculator.initialize( graph, layers, readOnlyLayoutDataProvider );
       }

   /**
    * Implementation of {@link DrawingDistanceCalculator#dispose(y.layout.LayoutGraph, Layers, LayoutDataProvider)}
    */
   public void dispose( LayoutGraph graph, Layers layers, LayoutDataProvider readOnlyLayoutDataProvider )
       {
       this.typeBasedCalculator.dispose( graph, layers, readOnlyLayoutDataProvider );
       this.edgeDistanceCalculator.dispose( graph, layers, readOnlyLayoutDataProvider );
       this.portDistanceCalculator.dispose( graph, layers, readOnlyLayoutDataProvider );
       this.edgeBendDistanceCalculator.dispose( graph, layers, readOnlyLayoutDataProvider );
       }

   /**
    * Calculates the minimum distance between two nodes.
    * <p>
    * If one of the nodes is missing and the other one is of type 15, the edge2edge distance is returned.
    * If swim lane distance optimization is enabled and both nodes lie in different swim lanes, the distance is 0.
    * </p>
    *
    * <p>
    * Otherwise the value of the EdgeDistanceCalculator is used, or the value of the
    * TypeBasedDrawingDistanceCalculator if the former is not positive or exceeds the edge2edge distance.
    * Then, the current minimum distance is adjusted by querying the PortDistanceCalculator.
    * </p>
    *
    * <p>
    * Finally, the EdgeBendDistanceCalculator is queried and its value serves as a lower bound.
    * </p>
    */
   public double getMinDistance( LayoutGraph graph, Layer layer, LayoutDataProvider nodeDataProvider, Node node1, Node node2 )
       {
       if( node1 == null || node2 == null )
           {
           //one of the nodes is missing; a present node of type 15 only needs the edge2edge distance
           if( node1 != null )
               {
               if( nodeDataProvider.getNodeData( node1 ).getType() == 15 )
                   {
                   return getEdge2EdgeDistance();
                   }
               }
           if( node2 != null )
               {
               if( nodeDataProvider.getNodeData( node2 ).getType() == 15 )
                   {
                   return getEdge2EdgeDistance();
                   }
               }
           }
       if (swimLaneOptimizationEnabled) {
           if (node1 != null && node2 != null) {
               NodeData nodeData1 = nodeDataProvider.getNodeData(node1);
               NodeData nodeData2 = nodeDataProvider.getNodeData(node2);
               SwimLaneDescriptor swimLaneDescriptor1 = nodeData1.getSwimLaneDescriptor();
               SwimLaneDescriptor swimLaneDescriptor2 = nodeData2.getSwimLaneDescriptor();
               if (swimLaneDescriptor1 != null && swimLaneDescriptor2 != null
                       && swimLaneDescriptor1.getComputedLaneIndex() != swimLaneDescriptor2.getComputedLaneIndex()) {
                   return 0.0;
               }
           }
       }
       double value = this.edgeDistanceCalculator.getMinDistance( graph, layer, nodeDataProvider, node1, node2 );
       value = value > getEdge2EdgeDistance() ? 0.0 : value;
       if( value == Double.MAX_VALUE || value <= 0.0 )
           {
           value = typeBasedCalculator.getMinDistance( graph, layer, nodeDataProvider, node1, node2 );
           }
       value = Math.max( value, value + this.portDistanceCalculator.getMinDistance( graph, layer, nodeDataProvider, node1,
               node2 ) );
       return Math.max( value, edgeBendDistanceCalculator.getMinDistance( graph, layer, nodeDataProvider, node1, node2 ) );
       }

   /**
    * getter for property {@link #node2NodeDistance}
    */
   public double getNode2NodeDistance()
       {
       return node2NodeDistance;
       }

   /**
    * setter for property {@link #node2NodeDistance}
    * @param node2NodeDistance minimum distance between two nodes
    */
   public void setNode2NodeDistance( double node2NodeDistance )
       {
       this.node2NodeDistance = node2NodeDistance;
       }

   /**
    * getter for property {@link #node2EdgeDistance}
    */
   public double getNode2EdgeDistance()
       {
       return node2EdgeDistance;
       }

   /**
    * setter for property {@link #node2EdgeDistance}
    * @param node2EdgeDistance  minimum distance between a node and an edge.
    */
   public void setNode2EdgeDistance( double node2EdgeDistance )
       {
       this.node2EdgeDistance = node2EdgeDistance;
       }

   /**
    * getter for property {@link #edge2EdgeDistance}
    */
   public double getEdge2EdgeDistance()
       {
       return edge2EdgeDistance;
       }

   /**
    * setter for property {@link #edge2EdgeDistance}
    * @param edge2EdgeDistance minimum distance between two edges.
    */
   public void setEdge2EdgeDistance( double edge2EdgeDistance )
       {
       this.edge2EdgeDistance = edge2EdgeDistance;
       }

    public void setSwimLaneDistanceOptimizationEnabled(boolean swimLaneDistanceOptimizationEnabled) {
        swimLaneOptimizationEnabled = swimLaneDistanceOptimizationEnabled;
    }

    public boolean isSwimLaneDistanceOptimizationEnabled() {
        return swimLaneOptimizationEnabled;
    }

}
