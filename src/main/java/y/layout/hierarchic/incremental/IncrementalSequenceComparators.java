/*
 * Builds node and edge comparators for ordering a layered graph. They read per-node layer and
 * in-layer position arrays and per-edge port-side and order-number arrays. createFromGraph walks
 * every layer, records each node's layer and position, turns each edge end's port constraint into
 * a side byte, and numbers strongly constrained ends by port coordinate before passing the arrays
 * to create. create picks a side comparator and an order-number comparator for each edge end from
 * the two mode bytes and stores them with layer and position comparators. The getters combine
 * these shared comparators into composite edge comparators that group edges by source or target
 * node and place nodes with a negative layer entry by way of a neighbouring edge. Every comparator
 * keeps a reference to its arrays and indexes them by node or edge index, so the arrays must cover
 * the graph and stay unchanged while sorting.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import y.base.Edge;
import y.base.ListCell;
import y.base.Node;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/**
 * A class which provides comparators for node ordering, edge ordering,
 * and edge sequencing.
 */
final class IncrementalSequenceComparators extends AbstractComparatorProvider {
  /**
   * Side value stored for an edge end that has no port constraint
   * or a port constraint at any side.
   */
  public static final byte NO_PORT = -2;
  
  /**
   * Side value stored for an edge end that is constrained to the west side
   * of its node.
   */
  public static final byte WEST = -1;
  
  /**
   * Side value stored for an edge end that is constrained to a side
   * other than east or west.
   */
  public static final byte CENTER = 0;
  
  /**
   * Side value stored for an edge end that is constrained to the east side
   * of its node.
   */
  public static final byte EAST = 1;

  
  /**
   * Comparators shared by every composite the getters build. In a set made by create, the two edge
   * slots hold side comparators and the two port slots hold order-number comparators, so
   * composites consult the side before the order number.
   */
  private final Comparator layerComparator,
    nodeIndexComparator,
    sourceEdgeComparator,
    targetEdgeComparator,
    sourcePortComparator,
    targetPortComparator;
  /**
   * Layer per node index, shared with the composite comparators, which take their neighbour-edge
   * branch for any node whose entry is negative.
   */
  private final int[] nodeLayers;


  /**
   * Port constraint mode in which an unconstrained side is compared
   * as if its side value were zero.
   */
  public final static byte MODE_REVERSED = 0;
  
  /**
   * Port constraint mode in which unconstrained sides are ordered
   * before constrained ones.
   */
  public final static byte MODE_NULL_FIRST = 1;
  
  /**
   * Port constraint mode in which unconstrained sides are ordered
   * after constrained ones.
   */
  public final static byte MODE_NULL_LAST = 2;

  /**
   * Port constraint mode in which sides are only compared if both are
   * constrained; otherwise they are considered equal.
   */
  public final static byte MODE_OPTIONAL = 3;
  
  /**
   * Edge order mode in which edges without a positive order number
   * are ordered first.
   */
  public final static byte EDGE_ORDER_NEGATIVE = 0;

  /**
   * Edge order mode in which edges with a positive order number
   * are ordered first.
   */
  public final static byte EDGE_ORDER_POSITIVE = 1;

  /**
   * Edge order mode in which order numbers are only compared if both are
   * positive; otherwise the edges are considered equal.
   */
  public final static byte EDGE_ORDER_POSITIVE_ONLY = 3;

  /**
   * Creates a set of comparators from the given node layers, node positions,
   * port sides and edge order numbers.
   */
  public static IncrementalSequenceComparators create(
      int[] nodeLayers,
      int[] nodePositions,
      byte[] sourceSides,
      int[] sourceEdgePositions,
      byte[] targetSides,
      int[] targetEdgePositions,
      byte portConstraintMode, 
      byte edgeOrderMode) {
    
    Comparator sourceSideComparator;
    Comparator targetSideComparator;
    
    // Any mode byte other than MODE_REVERSED, MODE_NULL_LAST or MODE_OPTIONAL falls to the
    // default, so MODE_NULL_FIRST and every unknown value give null-first side ordering.
    switch (portConstraintMode) {
      case MODE_REVERSED:
        sourceSideComparator = new ReversedNullableByteComparator(sourceSides);
        targetSideComparator = new ReversedNullableByteComparator(targetSides);
        break;
      case MODE_NULL_LAST:
        sourceSideComparator = new NullLastByteComparator(sourceSides);
        targetSideComparator = new NullLastByteComparator(targetSides);
        break;
      case MODE_OPTIONAL:
        sourceSideComparator = new OptionalByteComparator(sourceSides);
        targetSideComparator = new OptionalByteComparator(targetSides);
        break;
      default:
        sourceSideComparator = new NullFirstByteComparator(sourceSides);
        targetSideComparator = new NullFirstByteComparator(targetSides);
        break;
    }
    
    Comparator sourceEdgeOrderComparator, targetEdgeOrderComparator;
    
    // EDGE_ORDER_NEGATIVE and any unmatched value, such as 2, fall to the default and give
    // negative-first ordering of order numbers.
    switch (edgeOrderMode) {
      case EDGE_ORDER_POSITIVE:
        sourceEdgeOrderComparator = new PositiveFirstEdgeComparator(sourceEdgePositions);
        targetEdgeOrderComparator = new PositiveFirstEdgeComparator(targetEdgePositions);
        break;
      case EDGE_ORDER_POSITIVE_ONLY:
        sourceEdgeOrderComparator= new PositiveOnlyEdgeComparator(sourceEdgePositions);
        targetEdgeOrderComparator= new PositiveOnlyEdgeComparator(targetEdgePositions);
        break;
      default:
        sourceEdgeOrderComparator = new NegativeFirstEdgeComparator(sourceEdgePositions);
        targetEdgeOrderComparator = new NegativeFirstEdgeComparator(targetEdgePositions);
        break;
    }

    // Arguments follow the private constructor's order: side comparators go into the edge slots
    // and order-number comparators into the port slots.
    return new IncrementalSequenceComparators(
        nodeLayers,
        new NodeLayerComparator(nodeLayers),
        new NodeIndexComparator(nodePositions),
        sourceSideComparator,
        sourceEdgeOrderComparator,
        targetSideComparator,
        targetEdgeOrderComparator);
  }
  
  /**
   * Computes node layers, node positions, port sides and edge order numbers
   * from the given graph and layers and creates a set of comparators from them.
   */
  public static IncrementalSequenceComparators createFromGraph(
      LayoutGraph graph, 
      Layers layers, 
      LayoutDataProvider ldp, 
      int[] nodeLayers, 
      int[] nodePositions, 
      byte[] sourceSides, 
      int[] sourceEdgePositions, 
      byte[] targetSides, 
      int[] targetEdgePositions, 
      byte portMode,
      byte edgeOrderMode) {

    // Scratch array for sorting one bucket at a time. Because it is sized to the edge count,
    // toArray copies into it instead of allocating, and only the first size entries are sorted and
    // read.
    Edge[] nest = new Edge[graph.E()];
    ArrayList sourceEast = new ArrayList(31),
              sourceWest = new ArrayList(31),
              sourceCenter = new ArrayList(31);
    // EdgePointComparator sorts in descending coordinate order, so each numbering loop below sets
    // its direction by walking the sorted range forward or backward.
    EdgePointComparator sourceEast_Y = new EdgePointComparator(graph, true, false),
                        sourceWest_Y = new EdgePointComparator(graph, true, false),
                        sourceCenter_X = new EdgePointComparator(graph, true, true),
                        targetEast_Y = new EdgePointComparator(graph, false, false),
                        targetWest_Y = new EdgePointComparator(graph, false, false),
                        targetCenter_X = new EdgePointComparator(graph, false, true);
    // Last coordinate seen in the current bucket. Each loop resets it to -Double.MAX_VALUE, so the
    // first edge always opens a new group.
    double py_s;                    
    // Null side or order arrays are allocated here. nodeLayers and nodePositions are written
    // without a null check, so they must be non-null and hold an entry for every node index.
    if (sourceSides == null) {
      sourceSides = new byte[graph.edgeCount()];
    }
    // Every side entry is reset to NO_PORT. The order-number arrays are not cleared, so ends that
    // get no number below keep their earlier entry, which is zero for arrays allocated here.
    Arrays.fill(sourceSides, (byte) -2);
    if (sourceEdgePositions == null) {
      sourceEdgePositions = new int[graph.edgeCount()];
    }

    if (targetSides == null) {
      targetSides = new byte[graph.edgeCount()];
    }
    Arrays.fill(targetSides, (byte) -2);
    if (targetEdgePositions == null) {
      targetEdgePositions = new int[graph.edgeCount()];
    }

    // i is the layer index. k counts each node's place in the layer's list and becomes its
    // position, so positions restart at 0 in every layer.
    for (int i = 0; i < layers.size(); ++i) {
      Layer layer = layers.getLayer(i);
      int k = 0;
      for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ(), ++k) {
        Node node = (Node)cell.getInfo();
        int nodeIndex = node.index();
        nodeLayers[nodeIndex] = i;
        nodePositions[nodeIndex] = k;
        // The buckets are cleared for each node so that only the current node's edge ends are
        // numbered together.
        sourceEast.clear();
        sourceWest.clear();
        sourceCenter.clear();
        // order numbers grow by this amount for each distinct port coordinate
        int stretch = node.degree() + 1;
        // Out-edges classify source ends. A missing or any-side constraint stays NO_PORT, a weak
        // one only gets a side, and a strong one also goes into the bucket for its side to be
        // numbered.
        for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
          int i2 = edge.index();
          PortConstraint c = ldp.getEdgeData(edge).getSPC();
          if (c == null || c.isAtAnySide()) {
            sourceSides[i2] = -2;
          } else {
          
            // determine incidence side                          
            if (c != null) {              
              if (!c.isStrong()) {
                if (c.isAtEast()) {
                  sourceSides[i2] = IncrementalSequenceComparators.EAST; 
                } else if (c.isAtWest()) {
                  sourceSides[i2] = IncrementalSequenceComparators.WEST;
                } else {
                  sourceSides[i2] = IncrementalSequenceComparators.CENTER;
                }
              } else {
                if (c.isAtEast()) {
                  sourceSides[i2] = IncrementalSequenceComparators.EAST; 
                  sourceEast.add(edge);
                } else if (c.isAtWest()) {
                  sourceSides[i2] = IncrementalSequenceComparators.WEST;
                  sourceWest.add(edge);
                } else {
                  sourceSides[i2] = IncrementalSequenceComparators.CENTER;
                  sourceCenter.add(edge);
                }  
              }
            }                    
          }        
        }
        
        // East source ends are numbered by walking the descending sort forward, so the largest y
        // gets the smallest number. Example: at a node of degree 3 (stretch 4), y values 5, 0, 5,
        // -3 sort as 5, 5, 0, -3 and get 4, 4, 8, 12.
        if (sourceEast.size() > 0) {
          sourceEast.toArray(nest);
          Arrays.sort(nest, 0, sourceEast.size(), sourceEast_Y);
          // Numbering starts at stretch rather than 0, which keeps every numbered end positive;
          // the order-number comparators use the sign to tell numbered ends from unnumbered ones.
          int di = 0;
          py_s = -Double.MAX_VALUE;
          for (int q = 0; q < sourceEast.size(); ++q) {
            Edge e = nest[q];
            double py_t = graph.getSourcePointRel(e).y;
            // Only a change of coordinate bumps the number, so adjacent ends with equal
            // coordinates share one number.
            if (py_t != py_s) {
              py_s = py_t;
              di += stretch;
            }
            sourceEdgePositions[e.index()] = di;
          }
        }
        
        // West source ends walk the sorted range backward, so the smallest y gets the smallest
        // number. This is the reverse of the east side.
        if (sourceWest.size() > 0) {
          sourceWest.toArray(nest);
          Arrays.sort(nest, 0, sourceWest.size(), sourceWest_Y);
          int di = 0;
          py_s = -Double.MAX_VALUE;
          for (int q = sourceWest.size() - 1; q >= 0; --q) {
            Edge e = nest[q];
            double py_t = graph.getSourcePointRel(e).y;
            if (py_t != py_s) {
              py_s = py_t;
              di += stretch;
            }
            sourceEdgePositions[e.index()] = di;
          }
        }
        
        // Center source ends are keyed by x and walk backward, so ascending x gets ascending
        // numbers.
        if (sourceCenter.size() > 0) {
          sourceCenter.toArray(nest);
          Arrays.sort(nest, 0, sourceCenter.size(), sourceCenter_X);
          int di = 0;
          py_s = -Double.MAX_VALUE;
          for (int q = sourceCenter.size() - 1; q >= 0; --q) {
            Edge e = nest[q];
            double py_t = graph.getSourcePointRel(e).x;
            if (py_t != py_s) {
              py_s = py_t;
              di += stretch;
            }
            sourceEdgePositions[e.index()] = di;
          }
        }
        
        // The same three buckets are reused for the target ends of this node's in-edges.
        sourceEast.clear();
        sourceWest.clear();
        sourceCenter.clear();
          
        // In-edges classify target ends by the same rules as the out-edge loop, reading the target
        // constraint and writing targetSides.
        for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
          int i2 = edge.index();
          PortConstraint c = ldp.getEdgeData(edge).getTPC();
          if (c == null || c.isAtAnySide()) {
            targetSides[i2] = -2;            
          } else {
            if (c != null) {
              if (c.isStrong()) {
                if (c.isAtEast()) {
                  targetSides[i2] = IncrementalSequenceComparators.EAST;
                  sourceEast.add(edge);
                } else if (c.isAtWest()) {
                  targetSides[i2] = IncrementalSequenceComparators.WEST;
                  sourceWest.add(edge);
                } else {
                  targetSides[i2] = IncrementalSequenceComparators.CENTER;
                  sourceCenter.add(edge);
                }
              } else {
                if (c.isAtEast()) {
                  targetSides[i2] = IncrementalSequenceComparators.EAST;
                } else if (c.isAtWest()) {
                  targetSides[i2] = IncrementalSequenceComparators.WEST;
                } else {
                  targetSides[i2] = IncrementalSequenceComparators.CENTER;
                }
              }
            }
          }
        }    
        
        // East target ends walk backward, so ascending y gets ascending numbers. This is the
        // reverse of east source ends.
        if (sourceEast.size() > 0) {
          sourceEast.toArray(nest);
          Arrays.sort(nest, 0, sourceEast.size(), targetEast_Y);
          int di = 0;
          py_s = -Double.MAX_VALUE;
          for (int q = sourceEast.size() - 1; q >= 0; --q) {
            Edge e = nest[q];
            double py_t = graph.getTargetPointRel(e).y;
            if (py_t != py_s) {
              py_s = py_t;
              di += stretch;
            }
            targetEdgePositions[e.index()] = di;
          }
        }
        
        // West target ends walk forward, so the largest y gets the smallest number. This is the
        // reverse of west source ends.
        if (sourceWest.size() > 0) {
          sourceWest.toArray(nest);
          Arrays.sort(nest, 0, sourceWest.size(), targetWest_Y);
          int di = 0;
          py_s = -Double.MAX_VALUE;
          for (int q = 0; q < sourceWest.size(); ++q) {
            Edge e = nest[q];
            double py_t = graph.getTargetPointRel(e).y;
            if (py_t != py_s) {
              py_s = py_t;
              di += stretch;
            }
            targetEdgePositions[e.index()] = di;
          }
        }
        
        // Center target ends, like center source ends, get ascending numbers for ascending x.
        if (sourceCenter.size() > 0) {
          sourceCenter.toArray(nest);
          Arrays.sort(nest, 0, sourceCenter.size(), targetCenter_X);
          int di = 0;
          py_s = -Double.MAX_VALUE;
          for (int q = sourceCenter.size() - 1; q >= 0; --q) {
            Edge e = nest[q];
            double py_t = graph.getTargetPointRel(e).x;
            if (py_t != py_s) {
              py_s = py_t;
              di += stretch;
            }
            targetEdgePositions[e.index()] = di;
          }
        }
        
      }
    }
    
    // The arrays filled here, including any the caller passed in, are the ones the new comparators
    // read.
    return create(
        nodeLayers, 
        nodePositions, 
        sourceSides, 
        sourceEdgePositions, 
        targetSides, 
        targetEdgePositions, 
        portMode, 
        edgeOrderMode);
  }

  /**
   * Creates a set of comparators from the given comparators.
   */
  public static IncrementalSequenceComparators createWithComparators(
      int[] nodeLayers,
      Comparator layerComparator,
      Comparator nodeComparator,
      Comparator sourceEdgeComparator,
      Comparator targetEdgeComparator,
      Comparator sourcePortComparator,
      Comparator targetPortComparator) {
    
    // The caller supplies every comparator. The parameter list gives both edge comparators before
    // both port comparators, while the constructor takes source and target pairs in turn, and this
    // call reorders the arguments to match.
    return new IncrementalSequenceComparators(
        nodeLayers,
        layerComparator,
        nodeComparator,
        sourceEdgeComparator,
        sourcePortComparator,
        targetEdgeComparator,
        targetPortComparator);
  }
  
  /**
   * Stores the given references only. Later changes to the arrays or comparators are seen by every
   * composite built from this set.
   */
  private IncrementalSequenceComparators(
      int[] nodeLayers,
      Comparator layerComparator,
      Comparator nodeIndexComparator,
      Comparator sourceEdgeComparator,
      Comparator sourcePortComparator,
      Comparator targetEdgeComparator,
      Comparator targetPortComparator) {
    
    this.layerComparator = layerComparator;
    this.nodeLayers = nodeLayers;
    this.nodeIndexComparator = nodeIndexComparator;
    this.sourceEdgeComparator = sourceEdgeComparator;
    this.targetEdgeComparator = targetEdgeComparator;
    this.sourcePortComparator = sourcePortComparator;
    this.targetPortComparator = targetPortComparator;
  }
  
  /**
   * true yields a comparator grouping out-edges by source node; false yields one grouping in-edges
   * by target node. For a set made by create, edges at one node are ranked by side and then by
   * order number. Each call builds a new instance over the shared fields.
   */
  public Comparator getEdgeComparator(boolean west) {
    if (west) {
      return new SourceOutEdgeOrderComparator(
          nodeLayers,
          nodeIndexComparator,
          sourceEdgeComparator,
          sourcePortComparator);
    } else {
      return new TargetInEdgeComparator(
          nodeLayers,
          nodeIndexComparator,
          targetEdgeComparator,
          targetPortComparator);      
    }
  }
  
  /**
   * true yields a comparator over in-edges that first ranks by the source-end pair and then groups
   * by target; false yields one over out-edges that first ranks by the target-end pair and then
   * groups by source. The opposite pair breaks ties after the node order.
   */
  public Comparator getOrderComparator(boolean west) {
    if (west) {
      return new TargetInEdgeOrderComparator(
          nodeLayers,
          layerComparator,
          nodeIndexComparator,
          sourceEdgeComparator,
          sourcePortComparator,
          targetEdgeComparator,
          targetPortComparator);
    } else {
      return new TargetOutEdgeComparator(
          nodeLayers,
          layerComparator,
          nodeIndexComparator,
          targetEdgeComparator,
          targetPortComparator,
          sourceEdgeComparator,
          sourcePortComparator);
    }
  }
  
  /**
   * The groupings match getOrderComparator, but the leading edge checks are left out: the first
   * pair only ranks neighbour edges of negative-layer nodes, and the second pair is consulted
   * after the node order.
   */
  public Comparator getSequenceComparator(boolean west) {
    if (west) {
      return new SourceInEdgeComparator(
        nodeLayers,
        layerComparator, 
        nodeIndexComparator,
        sourceEdgeComparator,
        sourcePortComparator,
        targetEdgeComparator,
        targetPortComparator);
    } else {
      return new SourceOutEdgeComparator(
          nodeLayers,
          layerComparator,
          nodeIndexComparator,
          targetEdgeComparator,
          targetPortComparator,
          sourceEdgeComparator,
          sourcePortComparator);
    }
  }
  
  /**
   * Orders edges by a float key made of the target node's position from the layout data plus a
   * small offset for the target port. Both keys are computed again on each compare.
   */
  final static class TargetPortPositionComparator implements Comparator {
    private final LayoutDataProvider ldp;
    private final LayoutGraph graph;
    private final Layers layers;
    
    public TargetPortPositionComparator(
        LayoutGraph graph,
        Layers layers, 
        LayoutDataProvider ldp) {
      
      this.graph = graph;
      this.ldp = ldp;
      this.layers = layers;
    }
   
    final float getTargetPosition(Edge e) {
      
      PortConstraint c = ldp.getEdgeData(e).getTPC();
      YPoint targetPort = graph.getTargetPointRel(e);   
      float port;
      
      // A missing or any-side constraint, and any side other than east or west, offsets by
      // x/10000. East adds 0.3 plus y/10000; west subtracts 0.3 plus y/10000. Example: position 4
      // with an east port at y 50 gives 4.305, and a west port at y 50 gives 3.695.
      if (c == null || c.isAtAnySide()) {
        port = (float)(targetPort.x / 10000.);
      } else {
        switch (c.getSide()) {
          case PortConstraint.EAST:
            port = 0.3f + (float)(targetPort.y / 10000.);
            break;
          case PortConstraint.WEST:
            port = -0.3f - (float)(targetPort.y / 10000.);
            break;
          default:
            port = (float)(targetPort.x / 10000.);
        }
      }
      return ((float) (ldp.getNodeData(e.target()).getPosition())) + port;
    }
    
    public int compare(Object edge1, Object edge2) {
      float result = getTargetPosition((Edge) edge1) - getTargetPosition((Edge) edge2);
      // The float difference is reduced to its sign, so the result is always -1, 0 or 1.
      return (result < 0f) ? -1 : (result > 0f) ? 1 : 0;
    }
  }

  /**
   * Computes the same kind of key once for each in-edge when built and compares the stored keys.
   * It uses the node's place in its layer list rather than the position in the node data.
   */
  final static class PrecomputedTargetPositionComparator implements Comparator {
    private final float[] positions;
    
    public PrecomputedTargetPositionComparator(
        LayoutGraph graph,
        Layers layers, 
        LayoutDataProvider ldp) {
      
      // Entries for edges that are not reached as an in-edge of a node in the layers stay 0.
      positions = new float[graph.edgeCount()];
      for (int l = 0; l < layers.size(); ++l) {
        Layer layer = layers.getLayer(l);
        int pos = 0;
        for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ(), ++pos) {
          Node n = (Node)cell.getInfo();
          for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
            PortConstraint c = ldp.getEdgeData(e).getTPC();
            YPoint targetPort = graph.getTargetPointRel(e);
            float port;
            if (c == null || c.isAtAnySide()) {
              port = (float)(targetPort.x / 10000.);
            } else {
              switch (c.getSide()) {
                case PortConstraint.EAST:
                  port = 0.3f + (float)(targetPort.y / 10000.);
                  break;
                case PortConstraint.WEST:
                  port = -0.3f - (float)(targetPort.y / 10000.);
                  break;
                default:
                  port = (float)(targetPort.x / 10000.);
              }
            }
            positions[e.index()] = (float) (pos + port);
          }
        }
      }
    }
    
    public int compare(Object edge1, Object edge2) {
      float result = positions[((Edge) edge1).index()] - positions[((Edge) edge2).index()];
      return (result < 0f) ? -1 : (result > 0f) ? 1 : 0;
    }
  }
  
  /**
   * Source-port counterpart of TargetPortPositionComparator with the y terms' signs reversed. East
   * is 0.3 - y/10000 and west is -0.3 + y/10000. Example: position 2 with an east port at y 50
   * gives 2.295.
   */
  final static class SourcePortPositionComparator implements Comparator {
    private final LayoutDataProvider ldp;
    private final LayoutGraph graph;
    private final Layers layers;
    
    public SourcePortPositionComparator(
        LayoutGraph graph,
        Layers layers, 
        LayoutDataProvider ldp) {
      
      this.graph = graph;
      this.ldp = ldp;
      this.layers = layers;
    }
   
    final float getSourcePosition(Edge e) {
      
      PortConstraint c = ldp.getEdgeData(e).getSPC();
      YPoint sourcePort = graph.getSourcePointRel(e);   
      float port;
      
      if (c == null || c.isAtAnySide()) {
        port = (float)(sourcePort.x / 10000.);
      } else {
        switch (c.getSide()) {
          case PortConstraint.EAST:
            port = 0.3f - (float)(sourcePort.y / 10000.);
            break;
          case PortConstraint.WEST:
            port = -0.3f + (float)(sourcePort.y / 10000.);
            break;
          default:
            port = (float)(sourcePort.x / 10000.);
        }
      }
      return ((float) (ldp.getNodeData(e.source()).getPosition())) + port;
    }
    
    public int compare(Object edge1, Object edge2) {
      float result = getSourcePosition((Edge) edge1) - getSourcePosition((Edge) edge2);
      return (result < 0f) ? -1 : (result > 0f) ? 1 : 0;
    }
  }
    
  /**
   * Stores the source key for each out-edge once, using the node's place in its layer list, and
   * compares the stored keys.
   */
  final static class PrecomputedSourcePositionComparator implements Comparator {
    private final float[] positions;
    
    public PrecomputedSourcePositionComparator(
        LayoutGraph graph,
        Layers layers, 
        LayoutDataProvider ldp) {
      
      positions = new float[graph.edgeCount()];
      for (int l = 0; l < layers.size(); ++l) {
        Layer layer = layers.getLayer(l);
        int pos = 0;
        for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ(), ++pos) {
          Node n = (Node)cell.getInfo();
          for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            PortConstraint c = ldp.getEdgeData(e).getSPC();
            YPoint sourcePort = graph.getSourcePointRel(e);   
            float port;
            if (c == null || c.isAtAnySide()) {              
              port = (float)(sourcePort.x / 10000.);
            } else {
              switch (c.getSide()) {
                case PortConstraint.EAST:
                  port = 0.3f - (float)(sourcePort.y / 10000.);
                  break;
                case PortConstraint.WEST:
                  port = -0.3f + (float)(sourcePort.y / 10000.);
                  break;
                default:
                  port = (float)(sourcePort.x / 10000.);
              }
            }
            positions[e.index()] = (float) (pos + port);
          }
        }
      }
    }
    
    public int compare(Object edge1, Object edge2) {
      float result = positions[((Edge) edge1).index()] - positions[((Edge) edge2).index()];
      return (result < 0f) ? -1 : (result > 0f) ? 1 : 0;
    }
  }
     
  /**
   * Compares one coordinate of the source or target port of two edges, chosen by the two flags.
   * The second edge's value minus the first's is taken, so sorting yields descending order: y
   * values 3, 7, 5 sort as 7, 5, 3.
   */
  final static class EdgePointComparator implements Comparator {
    boolean source, horizontal;
    LayoutGraph graph;
    EdgePointComparator(LayoutGraph graph, boolean source, boolean horizontal) {
      this.source = source;
      this.graph = graph;
      this.horizontal = horizontal;
    }
    public int compare(Object edge1, Object edge2) {
      double result;
      Edge dh = (Edge) edge2;
      Edge dh2 = (Edge) edge1;
      if (source) {
        if (horizontal) {
          result = graph.getSourcePointRel(dh).x - graph.getSourcePointRel(dh2).x;
        } else {
          result = graph.getSourcePointRel(dh).y - graph.getSourcePointRel(dh2).y;
        }
      } else {
        if (horizontal) {
          result = graph.getTargetPointRel(dh).x - graph.getTargetPointRel(dh2).x;
        } else {
          result = graph.getTargetPointRel(dh).y - graph.getTargetPointRel(dh2).y;
        }
      }
      // Only the sign of the double difference is returned, so large coordinate gaps are never
      // cast to int.
      return (result > 0) ? 1 : (result < 0) ? -1 : 0;
    }
  }
    
  /**
   * Orders nodes by layer number. Example: a stored -3 decodes to 2 and compares equal to a stored
   * 2.
   */
  final static class NodeLayerComparator implements Comparator {
    final int[] layers;
    NodeLayerComparator(int[] layers) {
      this.layers = layers; 
    }
    
    public int compare(Object node1, Object node2) {
      int i1 = layers[((Node) node1).index()];
      int i2 = layers[((Node) node2).index()];
      // negative values encode the layer as -(layer + 1)
      if (i1 < 0) {
        i1 = -(i1 + 1);
      }
      if (i2 < 0) {
        i2 = -(i2 + 1);
      }
      // Decoded layers are never negative, so this difference can't overflow.
      return i1 - i2;
    }
  }

  /**
   * Positive order numbers come first in ascending order; every zero or negative number ties with
   * the others and goes last. Example: 8, 0, 4 sort as 4, 8, 0.
   */
  final static class PositiveFirstEdgeComparator implements Comparator {
    final int[] positions;
    PositiveFirstEdgeComparator(int[] positions) {
      this.positions = positions; 
    }
    
    public int compare(Object node1, Object node2) {
      int i1 = positions[((Edge) node1).index()];
      int i2 = positions[((Edge) node2).index()];
      if (i1 > 0) {
        if (i2 > 0) {
          // Both values are positive here, so the difference can't overflow.
          return i1 - i2;
        } else {
          return -1;
        }
      } else {
        if (i2 > 0) {
          return 1;
        } else {
          return 0;
        }
      }
    }
  }

  /**
   * Zero and negative order numbers come first and all tie; positive ones follow in ascending
   * order. Example: 8, 0, 4 sort as 0, 4, 8.
   */
  final static class NegativeFirstEdgeComparator implements Comparator {
    final int[] positions;
    NegativeFirstEdgeComparator(int[] positions) {
      this.positions = positions; 
    }
    
    public int compare(Object node1, Object node2) {
      int i1 = positions[((Edge) node1).index()];
      int i2 = positions[((Edge) node2).index()];
      if (i1 > 0) {
        if (i2 > 0) {
          return i1 - i2;
        } else {
          return 1;
        }
      } else {
        if (i2 > 0) {
          return -1;
        } else {
          return 0;
        }
      }
    }
  }

  /**
   * Ranks two edges only when both order numbers are positive; if either is zero or negative, the
   * edges tie.
   */
  final static class PositiveOnlyEdgeComparator implements Comparator {
    final int[] positions;
    
    PositiveOnlyEdgeComparator(int[] positions) {
      this.positions = positions;
    }
    
    public int compare(Object edge1, Object edge2) {
      int i1 = positions[((Edge) edge1).index()];
      int i2 = positions[((Edge) edge2).index()];
      if (i1 <= 0 || i2 <= 0) {
        return 0;
      }
      return i1 - i2;
    }    
  }
  
  /**
   * NO_PORT counts as 0. Against WEST (-1) it gives 0 - (-1) = 1, so unconstrained ends sort after
   * west ends, before east ends, and tie with center ends.
   */
  final static class ReversedNullableByteComparator implements Comparator {
    final byte[] sides;
    ReversedNullableByteComparator(byte[] sides) {
      this.sides = sides;
    }
    public int compare(Object edge1, Object edge2) {
      byte i1 = sides[((Edge) edge1).index()];
      byte i2 = sides[((Edge) edge2).index()];
      return (i1 == IncrementalSequenceComparators.NO_PORT) ? (
          (i2 == IncrementalSequenceComparators.NO_PORT) ? 0 : (0 - i2)) : (
              (i2 == IncrementalSequenceComparators.NO_PORT) ? (i1 - 0) : (i1 - i2));
    }
  }
  
  /**
   * NO_PORT sorts after every constrained side. Constrained sides compare by value, so west comes
   * before center and center before east.
   */
  final static class NullLastByteComparator implements Comparator {
    final byte[] sides;
    NullLastByteComparator(byte[] sides) {
      this.sides = sides;
    }
    
    public int compare(Object edge1, Object edge2) {
      byte i1 = sides[((Edge) edge1).index()];
      byte i2 = sides[((Edge) edge2).index()];
      return (i1 == IncrementalSequenceComparators.NO_PORT) ? (
          (i2 == IncrementalSequenceComparators.NO_PORT) ? 0 : 1) : (
              (i2 == IncrementalSequenceComparators.NO_PORT) ? -1 : (i1 - i2));
    }
  }

  /**
   * NO_PORT sorts before every constrained side, and constrained sides compare by value as in the
   * null-last case.
   */
  final static class NullFirstByteComparator implements Comparator {
    final byte[] sides;
    NullFirstByteComparator(byte[] sides) {
      this.sides = sides;
    }
    
    public int compare(Object edge1, Object edge2) {
      byte i1 = sides[((Edge) edge1).index()];
      byte i2 = sides[((Edge) edge2).index()];
      return (i1 == IncrementalSequenceComparators.NO_PORT) ? (
          (i2 == IncrementalSequenceComparators.NO_PORT) ? 0 : -1) : (
              (i2 == IncrementalSequenceComparators.NO_PORT) ? 1 : (i1 - i2));
    }
  }
  
  /**
   * Returns 0 whenever either side is NO_PORT, so only two constrained sides are ever ranked
   * against each other.
   */
  final static class OptionalByteComparator implements Comparator {
    final byte[] sides;
    OptionalByteComparator(byte[] sides) {
      this.sides = sides;
    }
    
    public int compare(Object edge1, Object edge2) {
      byte i1 = sides[((Edge) edge1).index()];
      byte i2 = sides[((Edge) edge2).index()];
      return (i1 == IncrementalSequenceComparators.NO_PORT) ? (
          0) : (
              (i2 == IncrementalSequenceComparators.NO_PORT) ? 0 : (i1 - i2));
          
    }
  }
  
  /**
   * Orders nodes by the position array; when the set comes from createFromGraph, that is each
   * node's index in its layer's list.
   */
  final static class NodeIndexComparator implements Comparator {
    final int[] positions;
    NodeIndexComparator(int[] positions) {
      this.positions = positions;
    }
    
    public int compare(Object node1, Object node2) {
      int i1 = positions[((Node) node1).index()];
      int i2 = positions[((Node) node2).index()];
      return i1 - i2;
    }
  }
  
  /**
   * Orders out-edges grouped by source node. It first checks the first two edge comparators on the
   * edges themselves. Then it places sources with a negative layer entry through a neighbouring
   * out-edge, and otherwise orders by source position, the port comparator, the tie-break
   * comparator and finally the edge index.
   */
  final static class TargetOutEdgeComparator implements Comparator {
    private final Comparator orderComparator;
    private final Comparator nodeComparator;
    private final Comparator sourceEdgeComparator;
    private final Comparator targetEdgeComparator;
    private final Comparator portComparator;
    private final Comparator tieBreakComparator;
    private final int[] layers;
    
    TargetOutEdgeComparator(
        int[] layers,
        Comparator orderComparator,
        Comparator nodeComparator,
        Comparator sourceEdgeComparator,
        Comparator targetEdgeComparator,
        Comparator portComparator,
        Comparator tieBreakComparator) { 
      
      this.layers = layers;
      this.orderComparator = orderComparator;
      this.nodeComparator = nodeComparator;
      this.sourceEdgeComparator = sourceEdgeComparator;
      this.targetEdgeComparator = targetEdgeComparator;
      this.tieBreakComparator = tieBreakComparator;
      this.portComparator = portComparator;         
    }
    
    public int compare(Object edge1, Object edge2) {
      Edge o1 = (Edge) edge1;
      Edge o2 = (Edge) edge2;
      Node w1 = o1.target(),
           w2 = o2.target();
      int result;
      // These two checks run before any node is compared, so they rank edges from different
      // sources as well.
      if ((result = sourceEdgeComparator.compare( o1, o2 )) != 0) {
        return result;
      }
      if ((result = targetEdgeComparator.compare( o1, o2 )) != 0) {
        return result;
      }
      
      Node v1 = o1.source(),
           v2 = o2.source();
      
      // A negative-layer source is placed through f1, the next out-edge of the same source or, for
      // its last out-edge, the previous one. The source must have a second out-edge for f1 to
      // exist.
      if (layers[v1.index()] < 0) {
        Edge f1 = (o1.nextOutEdge() == null) ? o1.prevOutEdge() : o1.nextOutEdge();
        Node b1 = f1.target();
        if (layers[v2.index()] < 0) {
          Edge f2 = (o2.nextOutEdge() == null) ? o2.prevOutEdge() : o2.nextOutEdge();
          Node b2 = f2.target();
          
          // r1 and r2 tell whether each edge's target lies before or after its neighbour's target.
          // Example: w1 at 2 and b1 at 5 give r1 < 0; w2 at 7 and b2 at 4 give r2 > 0, so o1 sorts
          // after o2.
          int r1 = nodeComparator.compare(w1, b1);
          int r2 = nodeComparator.compare(w2, b2);
          if (r1 < 0) {
            if (r2 > 0) {
              return 1;
            }
          } else {
            if (r2 < 0) {
              return -1;
            }
          }
          
          // When both edges lie on the same side of their neighbours, the neighbours decide in
          // reverse order: b2 against b1, then f2 against f1.
          result = nodeComparator.compare(b2, b1);
          if (result == 0) {
            result = sourceEdgeComparator.compare(f2, f1);
            if (result == 0) {
              result = targetEdgeComparator.compare(f2, f1);
              
              if (result == 0) {
                // As a last resort, the source node indices decide, with the sign set by r1. The
                // result is 0 when r1 is 0.
                return (v1.index() - v2.index()) * r1;
              } else {
                return result;
              }
            } else {
              return result;
            }
          } else {
            return result;
          }
        } else {  
          // Only o1's source is negative, so only o1 matters: o1 sorts after o2 when b1 lies after
          // w1.
          return nodeComparator.compare(b1, w1);
        }
      } else {
        if (layers[v2.index()] < 0) {
          Node b2 = (o2.nextOutEdge() == null) ? o2.prevOutEdge().target() : o2.nextOutEdge().target();
          // Only o2's source is negative: o1 sorts after o2 when w2 lies after b2.
          return nodeComparator.compare(w2, b2);
        }
      }
      
      // Neither source is negative: rank by source position, then by the port and tie-break
      // comparators.
      result = nodeComparator.compare(v1, v2);
      if (result == 0) {
        result = portComparator.compare(o1, o2);
        if (result == 0) {
          result = tieBreakComparator.compare(o1, o2);
          if (result == 0) {
            // Edge indices keep distinct edges from tying at this final step.
            return o1.index() - o2.index();
          } else {
            return result;
          }
        } else {
          return result;
        }
      } else {
        return result;
      }
      
    }
    
  }
  
  /**
   * Same ordering as TargetOutEdgeComparator without the two leading checks. Its first two edge
   * comparators rank only neighbour edges of negative-layer sources, so edges are grouped by
   * source position before the port and tie-break comparators apply.
   */
  final static class SourceOutEdgeComparator implements Comparator {
    private final Comparator orderComparator;
    private final Comparator nodeComparator;
    private final Comparator sourceEdgeComparator;
    private final Comparator targetEdgeComparator;
    private final Comparator portComparator;
    private final Comparator tieBreakComparator;
    private final int[] layers;
    
    SourceOutEdgeComparator(
        int[] layers,
        Comparator orderComparator,
        Comparator nodeComparator,
        Comparator sourceEdgeComparator,
        Comparator targetEdgeComparator,
        Comparator portComparator,
        Comparator tieBreakComparator) { 
      
      this.layers = layers;
      this.orderComparator = orderComparator;
      this.nodeComparator = nodeComparator;
      this.sourceEdgeComparator = sourceEdgeComparator;
      this.targetEdgeComparator = targetEdgeComparator;
      this.tieBreakComparator = tieBreakComparator;
      this.portComparator = portComparator;         
    }
    
    public int compare(Object edge1, Object edge2) {
      Edge o1 = (Edge) edge1;
      Edge o2 = (Edge) edge2;
      Node w1 = o1.target(),
           w2 = o2.target();
      int result;

      Node v1 = o1.source(),
           v2 = o2.source();
      
      // A negative-layer source needs a second out-edge, which serves as its neighbour f1.
      if (layers[v1.index()] < 0) {
        Edge f1 = (o1.nextOutEdge() == null) ? o1.prevOutEdge() : o1.nextOutEdge();
        Node b1 = f1.target();
        if (layers[v2.index()] < 0) {
          Edge f2 = (o2.nextOutEdge() == null) ? o2.prevOutEdge() : o2.nextOutEdge();
          Node b2 = f2.target();
          
          int r1 = nodeComparator.compare(w1, b1);
          int r2 = nodeComparator.compare(w2, b2);
          if (r1 < 0) {
            if (r2 > 0) {
              return 1;
            }
          } else {
            if (r2 < 0) {
              return -1;
            }
          }
          
          result = nodeComparator.compare(b2, b1);
          if (result == 0) {
            result = sourceEdgeComparator.compare(f2, f1);
            if (result == 0) {
              result = targetEdgeComparator.compare(f2, f1);
              
              if (result == 0) {
                // The index difference of the two sources, signed by r1, settles the order once
                // the neighbours tie.
                return (v1.index() - v2.index()) * r1;
              } else {
                return result;
              }
            } else {
              return result;
            }
          } else {
            return result;
          }
        } else {  
          return nodeComparator.compare(b1, w1);
        }
      } else {
        if (layers[v2.index()] < 0) {
          Node b2 = (o2.nextOutEdge() == null) ? o2.prevOutEdge().target() : o2.nextOutEdge().target();
          return nodeComparator.compare(w2, b2);
        }
      }
      
      // Ordinary sources: position first, then port, tie-break and edge index.
      result = nodeComparator.compare(v1, v2);
      if (result == 0) {
        result = portComparator.compare(o1, o2);
        if (result == 0) {
          result = tieBreakComparator.compare(o1, o2);
          if (result == 0) {
            return o1.index() - o2.index();
          } else {
            return result;
          }
        } else {
          return result;
        }
      } else {
        return result;
      }
      
    }
  }
  
  /**
   * Groups in-edges by target. Edges sharing a target are ranked by the edge comparator and then
   * the tie-break comparator, and they may still tie. Otherwise negative-layer targets are placed
   * through a neighbouring in-edge's source, and all others by target position alone.
   */
  final static class TargetInEdgeComparator implements Comparator {
    final Comparator nodeComparator, sourceEdgeComparator, tieBreakComparator;
    final int[] layers;
     
    TargetInEdgeComparator(
        int[] layers,
        Comparator nodeComparator,
        Comparator sourceEdgeComparator,
        Comparator tieBreakComparator) { 
      
      this.layers = layers;
      this.nodeComparator = nodeComparator;
      this.sourceEdgeComparator = sourceEdgeComparator;
      this.tieBreakComparator = tieBreakComparator;            
    }
    
    public int compare(Object edge1, Object edge2) {
      Edge o1 = (Edge) edge1;
      Edge o2 = (Edge) edge2;
      Node w1 = o1.target(),
           w2 = o2.target();
      int result;
      
      // This shortcut skips the layer test, so edges into the same negative-layer target never use
      // the neighbour branch.
      if (w1 == w2) {
        result = sourceEdgeComparator.compare( o1, o2 );
        if (result == 0) {
          return tieBreakComparator.compare(o1, o2);
        } else {
          return result;
        }
      }
      
      if (layers[w1.index()] < 0) {
        // f1 is the next in-edge of the same target or, for its last in-edge, the previous one, so
        // the target must have a second in-edge.
        Edge f1 = (o1.nextInEdge() == null) ? o1.prevInEdge() : o1.nextInEdge();
        Node b1 = f1.source();
        if (layers[w2.index()] < 0) {
          Edge f2 = (o2.nextInEdge() == null) ? o2.prevInEdge() : o2.nextInEdge();
          Node b2 = f2.source();
          
          // r1 and r2 compare each edge's source with its neighbour's source, mirroring the
          // out-edge case.
          int r1 = nodeComparator.compare(o1.source(), b1);
          int r2 = nodeComparator.compare(o2.source(), b2);
          if (r1 < 0) {
            if (r2 > 0) {
              return 1;
            }
          } else {
            if (r2 < 0) {
              return -1;
            }
          }
          
          result = nodeComparator.compare(b2, b1);
          if (result == 0) {
            result = sourceEdgeComparator.compare(f2, f1);
            if (result == 0) {
              result = tieBreakComparator.compare(f2, f1);
              
              if (result == 0) {
                return (w1.index() - w2.index()) * r1;
              } else {
                return result;
              }
            } else {
              return result;
            }
          } else {
            return result;
          }
        } else {  
          // Only o1's target is negative: o1 sorts after o2 when b1 lies after o1's source.
          return nodeComparator.compare(b1, o1.source());
        }
      } else {
        if (layers[w2.index()] < 0) {
          Node b2 = (o2.nextInEdge() == null) ? o2.prevInEdge().source() : o2.nextInEdge().source();
          return nodeComparator.compare(o2.source(), b2);
        } else {  
          // There is no index fallback, so edges into distinct targets with equal positions tie.
          return nodeComparator.compare(w1, w2);
        }      
      }      
    }
  }
  
  /**
   * In-edge counterpart of TargetOutEdgeComparator: two leading edge checks, then negative-layer
   * targets placed through a neighbouring in-edge, then target position, port, tie-break and edge
   * index.
   */
  final static class TargetInEdgeOrderComparator implements Comparator {
    private final Comparator orderComparator,
                             nodeComparator,
                             sourceEdgeComparator,
                             targetEdgeComparator,
                             portComparator,
                             tieBreakComparator;
    private final int[] layers;
    
    TargetInEdgeOrderComparator(
        int[] layers,
        Comparator orderComparator,
        Comparator nodeComparator,
        Comparator sourceEdgeComparator,
        Comparator targetEdgeComparator,
        Comparator portComparator,
        Comparator tieBreakComparator) { 
      
      this.layers = layers;
      this.orderComparator = orderComparator;
      this.nodeComparator = nodeComparator;
      this.sourceEdgeComparator = sourceEdgeComparator;
      this.targetEdgeComparator = targetEdgeComparator;
      this.tieBreakComparator = tieBreakComparator;
      this.portComparator = portComparator;         
    }
    
    public int compare(Object edge1, Object edge2) {
      Edge o1 = (Edge) edge1;
      Edge o2 = (Edge) edge2;
      Node v1 = o1.source(),
           v2 = o2.source();
      int result;
      if ((result = sourceEdgeComparator.compare( o1, o2 )) != 0) {
        return result;
      }
      if ((result = targetEdgeComparator.compare( o1, o2 )) != 0) {
        return result;
      }
      
      Node w1 = o1.target(),
           w2 = o2.target();
      
      // A negative-layer target needs a second in-edge, which serves as its neighbour f1, whose
      // source b1 is compared with v1.
      if (layers[w1.index()] < 0) {
        Edge f1 = (o1.nextInEdge() == null) ? o1.prevInEdge() : o1.nextInEdge();
        Node b1 = f1.source();
        if (layers[w2.index()] < 0) {
          Edge f2 = (o2.nextInEdge() == null) ? o2.prevInEdge() : o2.nextInEdge();
          Node b2 = f2.source();
          
          int r1 = nodeComparator.compare(v1, b1);
          int r2 = nodeComparator.compare(v2, b2);
          if (r1 < 0) {
            if (r2 > 0) {
              return 1;
            }
          } else {
            if (r2 < 0) {
              return -1;
            }
          }
          
          result = nodeComparator.compare(b2, b1);
          if (result == 0) {
            result = sourceEdgeComparator.compare(f2, f1);
            if (result == 0) {
              result = targetEdgeComparator.compare(f2, f1);
              
              if (result == 0) {
                // Target node indices, signed by r1, decide last among neighbour ties.
                return (w1.index() - w2.index()) * r1;
              } else {
                return result;
              }
            } else {
              return result;
            }
          } else {
            return result;
          }
        } else {  
          return nodeComparator.compare(b1, v1);
        }
      } else {
        if (layers[w2.index()] < 0) {
          Node b2 = (o2.nextInEdge() == null) ? o2.prevInEdge().source() : o2.nextInEdge().source();
          return nodeComparator.compare(v2, b2);
        }
      }
      
      result = nodeComparator.compare(w1, w2);
      if (result == 0) {
        result = portComparator.compare(o1, o2);
        if (result == 0) {
          result = tieBreakComparator.compare(o1, o2);
          if (result == 0) {
            return o1.index() - o2.index();
          } else {
            return result;
          }
        } else {
          return result;
        }
      } else {
        return result;
      }
      
    }
  
  }
  
  /**
   * In-edge counterpart of SourceOutEdgeComparator. There are no leading checks, and the first two
   * edge comparators rank only neighbour in-edges of negative-layer targets.
   */
  final static class SourceInEdgeComparator implements Comparator {
    private final Comparator orderComparator,
                             nodeComparator,
                             sourceEdgeComparator,
                             targetEdgeComparator,
                             portComparator,
                             tieBreakComparator;
    private final int[] layers;
    
    SourceInEdgeComparator(
        int[] layers,
        Comparator orderComparator,
        Comparator nodeComparator,
        Comparator sourceEdgeComparator,
        Comparator targetEdgeComparator,
        Comparator portComparator,
        Comparator tieBreakComparator) { 
      
      this.layers = layers;
      this.orderComparator = orderComparator;
      this.nodeComparator = nodeComparator;
      this.sourceEdgeComparator = sourceEdgeComparator;
      this.targetEdgeComparator = targetEdgeComparator;
      this.tieBreakComparator = tieBreakComparator;
      this.portComparator = portComparator;         
    }
    
    public int compare(Object edge1, Object edge2) {
      Edge o1 = (Edge) edge1;
      Edge o2 = (Edge) edge2;
      Node v1 = o1.source(),
           v2 = o2.source();
      int result;

      Node w1 = o1.target(),
           w2 = o2.target();
      
      if (layers[w1.index()] < 0) {
        Edge f1 = (o1.nextInEdge() == null) ? o1.prevInEdge() : o1.nextInEdge();
        Node b1 = f1.source();
        if (layers[w2.index()] < 0) {
          Edge f2 = (o2.nextInEdge() == null) ? o2.prevInEdge() : o2.nextInEdge();
          Node b2 = f2.source();
          
          int r1 = nodeComparator.compare(v1, b1);
          int r2 = nodeComparator.compare(v2, b2);
          if (r1 < 0) {
            if (r2 > 0) {
              return 1;
            }
          } else {
            if (r2 < 0) {
              return -1;
            }
          }
          
          result = nodeComparator.compare(b2, b1);
          if (result == 0) {
            result = sourceEdgeComparator.compare(f2, f1);
            if (result == 0) {
              result = targetEdgeComparator.compare(f2, f1);
              
              if (result == 0) {
                return (w1.index() - w2.index()) * r1;
              } else {
                return result;
              }
            } else {
              return result;
            }
          } else {
            return result;
          }
        } else {  
          return nodeComparator.compare(b1, v1);
        }
      } else {
        if (layers[w2.index()] < 0) {
          Node b2 = (o2.nextInEdge() == null) ? o2.prevInEdge().source() : o2.nextInEdge().source();
          return nodeComparator.compare(v2, b2);
        }
      }
      
      // Ordinary targets: position first, then port, tie-break and edge index.
      result = nodeComparator.compare(w1, w2);
      if (result == 0) {
        result = portComparator.compare(o1, o2);
        if (result == 0) {
          result = tieBreakComparator.compare(o1, o2);
          if (result == 0) {
            return o1.index() - o2.index();
          } else {
            return result;
          }
        } else {
          return result;
        }
      } else {
        return result;
      }
      
    }
  }
  
  /**
   * Out-edge counterpart of TargetInEdgeComparator. Edges of one source are ranked by the edge and
   * then the tie-break comparator, negative-layer sources are placed through a neighbouring
   * out-edge, and other sources compare by position only.
   */
  final static class SourceOutEdgeOrderComparator implements Comparator {
    final int[] layers;
    final Comparator nodeComparator,
                     edgeComparator,
                     tieBreakComparator;
    
    SourceOutEdgeOrderComparator(
        int[] layers,
        Comparator nodeComparator,
        Comparator edgeComparator,
        Comparator tieBreakComparator) { 
      
      this.layers = layers;
      this.nodeComparator = nodeComparator;
      this.edgeComparator = edgeComparator;
      this.tieBreakComparator = tieBreakComparator;
    }
    
    public int compare(Object edge1, Object edge2) {
      Edge o1 = (Edge) edge1;
      Edge o2 = (Edge) edge2;
      Node v1 = o1.source(),
           v2 = o2.source();
      if (v1 == v2) {
        int result = edgeComparator.compare( o1, o2 );
        if (result == 0) {
          return tieBreakComparator.compare( o1, o2 );
        } else {
          return result;
        }
      }
      
      int result;
      if (layers[v1.index()] < 0) {
        // A negative-layer source needs a second out-edge, which serves as its neighbour f1.
        Edge f1 = (o1.nextOutEdge() == null) ? o1.prevOutEdge() : o1.nextOutEdge();
        Node b1 = f1.target();
        if (layers[v2.index()] < 0) {
          Edge f2 = (o2.nextOutEdge() == null) ? o2.prevOutEdge() : o2.nextOutEdge();
          Node b2 = f2.target();
          
          int r1 = nodeComparator.compare(o1.target(), b1);
          int r2 = nodeComparator.compare(o2.target(), b2);
          if (r1 < 0) {
            if (r2 > 0) {
              return 1;
            }
          } else {
            if (r2 < 0) {
              return -1;
            }
          }
          
          result = nodeComparator.compare(b2, b1);
          if (result == 0) {
            result = edgeComparator.compare(f2, f1);
            if (result == 0) {
              result = tieBreakComparator.compare(f2, f1);
              
              if (result == 0) {
                return (v1.index() - v2.index()) * r1;
              } else {
                return result;
              }
            } else {
              return result;
            }
          } else {
            return result;
          }
        } else {  
          return nodeComparator.compare(b1, o1.target());
        }
      } else {
        if (layers[v2.index()] < 0) {
          Node b2 = (o2.nextOutEdge() == null) ? o2.prevOutEdge().target() : o2.nextOutEdge().target();
          return nodeComparator.compare(o2.target(), b2);
        }
      }
      
      // There is no further tie-break, so edges from distinct sources with equal positions tie.
      return nodeComparator.compare(v1, v2);
      
    }
  }
}
