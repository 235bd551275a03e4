package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import y.base.Edge;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/**
 * A default implementation of the <code>PortAllocator</code> interface that
 * assigns ports to all edges of the processed graph.
 */
public class DefaultPortAllocator implements PortAllocator{
  private PortBuffer portBuffer;
  private PortSlotProvider portProvider;

  private double defaultPortBorderGapRatio = 0.5;
  
  void setPortBuffer(PortBuffer portBuffer) {
    this.portBuffer = portBuffer;
  }
  void setPortProvider(PortSlotProvider portProvider) {
    this.portProvider = portProvider;
  }
  
  public void assignPorts(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory itemFactory) {
    portBuffer.resetPorts();

    List dummyNodes = new ArrayList(64);
    
    int sameLayerEdgesCount = 0;
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      sameLayerEdgesCount += ldp.getNodeData(nc.node()).sameLayerEdgeCount();
    }
    
    int[] layers_by_index
      = new int[graph.N() + (sameLayerEdgesCount / 2)];
    int[] layer_pos
      = new int[graph.N() + (sameLayerEdgesCount / 2)];
    int first_dummy_node_index = graph.N();
    Edge[] lower_dummy_edges = new Edge[(sameLayerEdgesCount / 2)];
    int maxNodeEdgeCount = 2;
    //----------------------------------------------------
    // INSERT DUMMY NODES FOR SAME LAYER EDGES
    //----------------------------------------------------
    for(int i=0; i<layers.size(); ++i) {
      Layer layer = layers.getLayer(i);
      int pi = 0;
      for(ListCell lc = layer.getList().firstCell(); lc != null; lc = lc.succ(), ++pi) {
        Node n = (Node)lc.getInfo();
        layers_by_index[n.index()] = i;
        layer_pos      [n.index()] = pi;
        NodeData nd = ldp.getNodeData(n);
        if(nd.sameLayerEdgeCount() > 0) {
          for(ListCell elc = nd.getFirstSameLayerEdgeCell(); elc != null; elc = elc.succ()) {
            Edge sle = (Edge)elc.getInfo();
            if(sle.source() == n) {
              // insert a dummy node for sle
              Node dummy = graph.createNode();
              EdgeData ed = ldp.getEdgeData(sle);
              int maxDeg;
              dummyNodes.add(dummy);
              if (ed.isUpperSameLayerEdge()) {
                itemFactory.createReverseDummyEdge(dummy, n, sle, false, true);
                itemFactory.createDummyEdge       (dummy, sle.target(), sle, false, true);
                maxDeg = Math.max(maxNodeEdgeCount, sle.target().inDegree());
              } else {
                itemFactory.createDummyEdge       (n, dummy, sle, true, false);
                itemFactory.createReverseDummyEdge(sle.target(), dummy, sle, true, false);
                maxDeg = Math.max(maxNodeEdgeCount, sle.target().outDegree());
              }
              maxNodeEdgeCount = Math.max(2, maxDeg);
              layer_pos      [dummy.index()] = -1;
              layers_by_index[dummy.index()] = -(i+1);
              lower_dummy_edges[dummy.index() - first_dummy_node_index] = sle;
            }
          }
        }
        maxNodeEdgeCount = Math.max(maxNodeEdgeCount, Math.max(n.inDegree(), n.outDegree()));
      }
    }
    
    //-------------------------------
    // INIT: CREATE THE EDGE COMPARATORS
    //-------------------------------

    byte[] sd = new byte[graph.E()];
    byte[] td = new byte[graph.E()];
    int[]  so = new int [graph.E()];
    int[]  to = new int [graph.E()];

    AbstractComparatorProvider comparators = AbstractComparatorProvider.createFromGraph(
         graph, layers, ldp, layers_by_index, layer_pos, sd, so, td, to, (byte) 1, (byte) 0);
    Comparator g_osc_sameLayerOnly    = comparators.getSideFirstComparator(true);
    Comparator g_osc_notSameLayerOnly = comparators.getSideFirstComparator(false);
    Comparator g_esc_sameLayerOnly    = comparators.getPortSideComparator(true);
    Comparator g_esc_notSameLayerOnly = comparators.getPortSideComparator(false);
    
    comparators = AbstractComparatorProvider.create(layers_by_index, layer_pos, sd, so, td, to, (byte) 3, (byte) 3);
    Comparator l_sameLayerOnly    = comparators.getPortSideComparator(true);
    Comparator l_notSameLayerOnly = comparators.getPortSideComparator(false);

    Edge[] allAdjacentEdges = new Edge[maxNodeEdgeCount];
    YList portEdges = new YList();
    YList spareEdges = new YList();
    
    for(int i=0; i<layers.size(); ++i) {
      Layer layer = layers.getLayer(i);
      int pi = 0;
      for(ListCell lc = layer.getList().firstCell(); lc != null; lc = lc.succ(), ++pi) {
        Node n = (Node)lc.getInfo();
        
        PortSlots pd = null;
        if(portProvider.hasPortSlots(n)) {
          pd = portProvider.getPortSlots(graph, n);
        }
        byte nodeType = ldp.getNodeData(n).getType();
        if(nodeType == 0 || nodeType == 12 || nodeType == 13) {
          AllocatedPortSlots nl = new AllocatedPortSlots(graph.getNodeLayout(n));
          PortSlotGroup inNorth = nl.getCenterGroup(0);
          PortSlotGroup inEast  = nl.getFirstGroup (1);
          PortSlotGroup inWest  = nl.getSecondGroup( 3);
          int inPortCount = 0;
          //---------------------------------------
          // INDEX INGOING EDGES OF THIS NODE OF WHICH THE CURRENT NODE IS THE TARGET
          //---------------------------------------
          for(Edge inEdge = n.firstInEdge(); inEdge != null; inEdge = inEdge.nextInEdge()) {
            allAdjacentEdges[inPortCount++] = inEdge;
          }
          if(inPortCount > 0) {
            
            // we initialize the port edges sequences
            Arrays.sort(allAdjacentEdges, 0, inPortCount, g_osc_notSameLayerOnly);
            Arrays.sort(allAdjacentEdges, 0, inPortCount, g_esc_notSameLayerOnly);
            
            // first, copy the edges into an empty list that may contain some spare ListCells of the right size
            ListCell portEdgeCursor = portEdges.firstCell();
            for(int i2=0; i2<inPortCount; ++i2) {
              if(portEdgeCursor == null) {
                if(spareEdges.isEmpty()) {
                  portEdgeCursor = portEdges.addLast(null);
                } else {
                  portEdgeCursor = spareEdges.firstCell();
                  spareEdges.removeCell(portEdgeCursor);
                  portEdges.addLastCell(portEdgeCursor);
                }
              }
              portEdgeCursor.setInfo(allAdjacentEdges[i2]);
              portEdgeCursor = portEdgeCursor.succ();
            }
            // now, remove all superfluous list cells and reuse them later
            while(portEdgeCursor != null) {
              ListCell superfluousLC = portEdgeCursor.succ();
              portEdges.removeCell(portEdgeCursor);
              spareEdges.addLastCell(portEdgeCursor);
              portEdgeCursor = superfluousLC;
            }
            sortPortEdges(portEdges, l_sameLayerOnly, td, to);

            // we assign all port constraints
            assignPortConstraints(itemFactory, portEdges, l_sameLayerOnly, td, to, false);
            // now we read the port constraints and store the indices of the ports in the respective orders
            portEdgeCursor = portEdges.firstCell();
            for(int posInList = 0; portEdgeCursor != null; portEdgeCursor = portEdgeCursor.succ()) {
              Edge e = (Edge)portEdgeCursor.getInfo();
              PortConstraint pc = ldp.getEdgeData(e).getTPC();
              if(pc==null || pc.isAtAnySide() || pc.isAtNorth()) {
                if(pc==null || !pc.isStrong()) {
                  inNorth.addLast(e);
                }
                td[e.index()] = 0;
              } else if(pc.isAtEast()) {
                if(!pc.isStrong()) {
                  inEast.addLast(e);
                }
                td[e.index()] = 1;
              } else if(pc.isAtWest()) {
                if(!pc.isStrong()) {
                  inWest.addFirst(e);
                }
                td[e.index()] = -1;
              }
              to[e.index()] = ++posInList;
            }
          }
          
          //-----------------------------------------
          // INDEX OUTGOING EDGES OF THIS NODE OF WHICH THE CURRENT NODE IS THE SOURCE
          //-----------------------------------------

          PortSlotGroup outNorth = nl.getCenterGroup(2);
          PortSlotGroup outEast  = nl.getSecondGroup( 1);
          PortSlotGroup outWest  = nl.getFirstGroup (3);
          
          int portCount = 0;
          for(Edge outEdge = n.firstOutEdge(); outEdge != null; outEdge = outEdge.nextOutEdge()) {
            allAdjacentEdges[portCount++] = outEdge;
          }
          if(portCount > 0) {
            // we set up the port edges sequences
            Arrays.sort(allAdjacentEdges, 0, portCount, g_osc_sameLayerOnly);
            Arrays.sort(allAdjacentEdges, 0, portCount, g_esc_sameLayerOnly);

            // first, copy the edges into an empty list that may contain some spare ListCells of the right size
            ListCell portEdgeCursor = portEdges.firstCell();
            for(int i2=0; i2<portCount; ++i2) {
              if(portEdgeCursor == null) {
                if(spareEdges.isEmpty()) {
                  portEdgeCursor = portEdges.addLast(null);
                } else {
                  portEdgeCursor = spareEdges.firstCell();
                  spareEdges.removeCell(portEdgeCursor);
                  portEdges.addLastCell(portEdgeCursor);
                }
              }
              portEdgeCursor.setInfo(allAdjacentEdges[i2]);
              portEdgeCursor = portEdgeCursor.succ();
            }
            // now, remove all superfluous list cells and reuse them later
            while(portEdgeCursor != null) {
              ListCell superfluousLC = portEdgeCursor.succ();
              portEdges.removeCell(portEdgeCursor);
              spareEdges.addLastCell(portEdgeCursor);
              portEdgeCursor = superfluousLC;
            }
            
            sortPortEdges(portEdges, l_notSameLayerOnly, sd, so);
            assignPortConstraints(itemFactory, portEdges, l_notSameLayerOnly, sd, so, true);

            // now we read the port constraints and store the indices of the ports in the respective orders
            // (the position counter advances twice per edge)
            portEdgeCursor = portEdges.firstCell();
            for(int posInList = 0; portEdgeCursor != null; portEdgeCursor = portEdgeCursor.succ(), ++posInList) {
              Edge e = (Edge)portEdgeCursor.getInfo();
              PortConstraint pc = ldp.getEdgeData(e).getSPC();
              if(pc==null || pc.isAtAnySide() || pc.isAtSouth()) {
                if(pc==null || !pc.isStrong()) {
                  outNorth.addFirst(e);
                }
                sd[e.index()] = 0;
              } else if(pc.isAtEast()) {
                if(!pc.isStrong()) {
                  outEast.addLast(e);
                }
                sd[e.index()] = 1;
              } else if(pc.isAtWest()) {
                if(!pc.isStrong()) {
                  outWest.addFirst(e);
                }
                sd[e.index()] = -1;
              }
              so[e.index()] = ++posInList;
            }
          }
          
          //-----------------------------------------
          // DISTRIBUTE THE PORTS ALONG EACH SIDE
          //-----------------------------------------

          for(int r=0; r<4; ++r) {
            PortSlotGroup portNorth = nl.getFirstGroup(r);
            PortSlotGroup portEast  = nl.getCenterGroup(r);
            PortSlotGroup portWest  = nl.getSecondGroup(r);

            double availableSpaceForPorts = nl.getSideLength(r);

            PortSlotGroup reversedInNorth = null;
            PortSlotGroup reversedInWest  = null;
            PortSlotGroup reversedInEast  = null;
            
            int portCountNorth = portNorth.getEdgeCount();
            int portCountEast  = portEast .getEdgeCount();
            int portCountWest  = portWest .getEdgeCount();
            int totalPortCount = portCountNorth + portCountEast  + portCountWest;
            if(pd != null) {
              // reserve slots for the ports of the port provider
              reversedInNorth = pd.getFirstGroup(r);
              reversedInEast  = pd.getCenterGroup(r);
              reversedInWest  = pd.getSecondGroup(r);
              totalPortCount += reversedInNorth.getEdgeCount();
              totalPortCount += reversedInEast .getEdgeCount();
              totalPortCount += reversedInWest .getEdgeCount();
            }
            if(totalPortCount > 0) {
              double borderGap = getPortBorderGap(graph, ldp, n, r, availableSpaceForPorts, totalPortCount);
              double deltaBetweenPorts = getPortDistanceDelta(graph, ldp, n, r, availableSpaceForPorts, totalPortCount, borderGap);

              // apply general port settings
              portNorth.setDeltaPosition(deltaBetweenPorts);
              portEast .setDeltaPosition(deltaBetweenPorts);
              portWest .setDeltaPosition(deltaBetweenPorts);
              if(pd != null) {
                reversedInNorth.setDeltaPosition(deltaBetweenPorts);
                reversedInEast .setDeltaPosition(deltaBetweenPorts);
                reversedInWest .setDeltaPosition(deltaBetweenPorts);

                // apply border gaps and special deltas
                reversedInNorth.resetFirstPosition(borderGap);
                
                reversedInEast .resetFirstPosition(reversedInNorth.nextFirstPosition());
                portNorth.resetFirstPosition(reversedInEast.nextFirstPosition());

                reversedInWest .resetFirstPosition(borderGap);
                portWest.resetFirstPosition      (reversedInWest.nextFirstPosition());

              } else {
                portNorth.resetFirstPosition      (borderGap);
                portWest.resetFirstPosition       (borderGap);
              }

              // apply port offsets
              applyPortOffsets(graph, portNorth, n);
              
              portEast .resetFirstPosition(portNorth.nextFirstPosition());
              applyPortOffsets(graph, portEast  , n);

              applyPortOffsets(graph, portWest, n);
            }
          }
        }
      }
    }
    
    // restore the original same layer edges and take over the ports of their dummy edges
    for(int i=0; i<dummyNodes.size(); ++i) {
      Node dummy = (Node)dummyNodes.get(i);
      Edge e = lower_dummy_edges[dummy.index() - first_dummy_node_index];

      graph.unhide(e);
      
      EdgeData ed = ldp.getEdgeData(e);
      if(dummy.outDegree() > 0) {
        Edge po1 = dummy.firstOutEdge();
        Edge po2 = dummy.lastOutEdge();

        EdgeData ed1 = ldp.getEdgeData(po1);
        EdgeData ed2 = ldp.getEdgeData(po2);

        if(po1.target() == e.source()) {
          if (ed1.getTPC() != ed.getSPC()) {
            ed = itemFactory.setTemporaryPortConstraint(e, true, ed1.getTPC());
          }
          if (ed2.getTPC() != ed.getTPC()) {
            itemFactory.setTemporaryPortConstraint(e, false, ed2.getTPC());
          }
          graph.setSourcePointRel(e, graph.getTargetPointRel(po1));
          graph.setTargetPointRel(e, graph.getTargetPointRel(po2));
        } else {
          if (ed2.getTPC() != ed.getSPC()) {
            ed = itemFactory.setTemporaryPortConstraint(e, true, ed2.getTPC());
          }
          if (ed1.getTPC() != ed.getTPC()) {
            itemFactory.setTemporaryPortConstraint(e, false, ed1.getTPC());
          }
          graph.setSourcePointRel(e, graph.getTargetPointRel(po2));
          graph.setTargetPointRel(e, graph.getTargetPointRel(po1));
        }
      } else { // there are no out edges; the points are taken from the in edges
        Edge pi1 = dummy.firstInEdge();
        Edge pi2 = dummy.lastInEdge();

        EdgeData ed1 = ldp.getEdgeData(pi1);
        EdgeData ed2 = ldp.getEdgeData(pi2);
        
        if(pi1.source() == e.source()) {
          if (ed1.getSPC() != ed.getSPC()) {
            ed = itemFactory.setTemporaryPortConstraint(e, true, ed1.getSPC());
          }
          if (ed2.getSPC() != ed.getTPC()) {
            itemFactory.setTemporaryPortConstraint(e, false, ed2.getSPC());
          }
          graph.setSourcePointRel(e, graph.getSourcePointRel(pi1));
          graph.setTargetPointRel(e, graph.getSourcePointRel(pi2));
        } else {
          if (ed2.getSPC() != ed.getSPC()) {
            ed = itemFactory.setTemporaryPortConstraint(e, true, ed2.getSPC());
          }
          if (ed1.getSPC() != ed.getTPC()) {
            itemFactory.setTemporaryPortConstraint(e, false, ed1.getSPC());
          }
          graph.setSourcePointRel(e, graph.getSourcePointRel(pi2));
          graph.setTargetPointRel(e, graph.getSourcePointRel(pi1));
        }
      }
      
      graph.hide(e);
    }
    for(int i=0; i<dummyNodes.size(); ++i) {
      graph.removeNode((Node)dummyNodes.get(i));
    }
  }	  
  
  /**
   * Returns the distance from <code>paddingLow</code> and the first port as well as
   * the distance from <code>paddingHigh</code> and the last port.
   * @param graph            the graph
   * @param ldp              the <code>NodeData</code> and <code>EdgeData</code>
   * @param n                the <code>Node</code> to which the ports belong
   * @param side             the side index relative to the orientation of the layout
   * @param availableSpaceForPorts the available space between <code>paddingLow </code>
   *                         and <code>paddingHigh</code>
   * @param totalPortCount   the number of available ports
   * @return the distance from <code>paddingLow</code> and the first port as well as 
   *         the distance from <code>paddingHigh</code> and the last port
   * @see   #getPortDistanceDelta(LayoutGraph, LayoutDataProvider, Node, int, double, int, double)
   */
  protected double getPortBorderGap(LayoutGraph graph, LayoutDataProvider ldp, Node n, int side, double availableSpaceForPorts, int totalPortCount) {
    if(totalPortCount <= 1) return availableSpaceForPorts * 0.5;
    double borderGapRatio = getPortBorderGapRatio(graph, ldp, n, side, availableSpaceForPorts, totalPortCount);
    if (borderGapRatio == Double.POSITIVE_INFINITY) {
      return availableSpaceForPorts * 0.5;
    } else {
      // the border gap relates to the distance between two ports as borderGapRatio : 1
      return borderGapRatio*(availableSpaceForPorts / (totalPortCount - 1 + 2.0 * borderGapRatio));
    }
  }
  
  /**
   * Returns the distance between two consecutive ports.
   * @param graph            the graph
   * @param ldp              the <code>NodeData</code> and <code>EdgeData</code>
   * @param n                the <code>Node</code> to which the ports belong
   * @param side             the side index relative to the orientation of the layout
   * @param availableSpaceForPorts the available space between <code>paddingLow </code> 
   *                         and <code>paddingHigh</code>
   * @param totalPortCount   the number of available ports
   * @param portBorderGap    the return value of a call of <code>getPortBorderGap(n, side, ...)</code>
   * @return the distance between two consecutive ports
   * @see #getPortBorderGap(LayoutGraph, LayoutDataProvider, Node, int, double, int)
   */
  protected double getPortDistanceDelta(LayoutGraph graph, LayoutDataProvider ldp, Node n, int side, double availableSpaceForPorts, int totalPortCount, double portBorderGap) {
    if(totalPortCount <= 1) return 0.0;
    return (availableSpaceForPorts - 2.0 * portBorderGap) / (totalPortCount - 1);
  }

  /**
   * Returns the ratio of <code>portBorderGap : portDistanceDelta : portBorderGap</code>
   * for the specified node, and the specified side. The first element is thus the border
   * gap to the paddingLow, the middle element is the distance between the ports, and the
   * last element is the distance between the last port and paddingHigh.
   * @param graph            the graph
   * @param ldp              the <code>NodeData</code> and <code>EdgeData</code>
   * @param n                the <code>Node</code> to which the ports belong
   * @param side             the side index relative to the orientation of the layout
   * @param availableSpaceForPorts the available space between <code>paddingLow </code> 
   *                         and <code>paddingHigh</code>
   * @param totalPortCount   the number of available ports
   * @return the ratio <tt>r</tt> of the border gap to the distance between two consecutive
   * ports, i.e. <tt>r:1:r</tt>, or <code>Double.POSITIVE_INFINITY</code>
   * if all ports should be placed in the middle of the side
   */
  protected double getPortBorderGapRatio(LayoutGraph graph, LayoutDataProvider ldp, Node n, int side, double availableSpaceForPorts, int totalPortCount) {
    NodeLayoutDescriptor descriptor = ldp.getNodeData(n).getNodeLayoutDescriptor();
    return descriptor != null ? descriptor.getPortBorderGapRatio(side) : defaultPortBorderGapRatio;
  }
  
  private static final void applyPortOffsets(LayoutGraph layout, PortSlotGroup port, Node n) {
    if(port.getEdgeCount() > 0) {
      for(ListCell portLC = port.getEdges().firstCell(); portLC != null; portLC = portLC.succ()) {
        Edge pe = (Edge)portLC.getInfo();
        double pp   = port.nextPosition();
        double poff = .0;
        if(pe.source() == n) {
          layout.setSourcePointRel(pe, port.calcPoint(pp, poff));
        } else {
          layout.setTargetPointRel(pe, port.calcPoint(pp, poff));
        }
      }
    }
  }
  
  static final int sideToIndex(byte side, int defaultSide) {
    switch(side) {
      case 1: return 0;
      case 2: return 2;
      case 4: return 1;
      case 8: return 3;
      default: return defaultSide;
    }
  }
  
  static final int constraintToIndex(PortConstraint pc, int defaultSide) {
    if (pc == null) {
      return defaultSide;
    }
    return sideToIndex(pc.getSide(), defaultSide);
  }
  
  private void sortPortEdges(YList portEdges, Comparator sequence, byte[] constraints, int[] orig_positions) {
    if(portEdges.size() > 1) {
      ListCell portEdgeCursor = portEdges.firstCell();
      byte currentConstraint;
      for(byte neededConstraintValue = -1; neededConstraintValue <= 1; neededConstraintValue = (byte)(currentConstraint + 1)) {
        ListCell firstCursor;
        for(firstCursor = portEdgeCursor; firstCursor != null && constraints[((Edge)firstCursor.getInfo()).index()] < neededConstraintValue; firstCursor = firstCursor.succ()) ;
        if(firstCursor == null) return;
        currentConstraint = constraints[((Edge)firstCursor.getInfo()).index()];
        if(orig_positions[((Edge)firstCursor.getInfo()).index()] > 0) {
          portEdgeCursor = firstCursor;
        } else {
          ListCell movingCursor = firstCursor;
          int count = 1;
          ListCell referenceCursor;
          //determine reference position and count edges without position
          for(referenceCursor = movingCursor.succ(); referenceCursor != null; referenceCursor = referenceCursor.succ()) {
            if(constraints[((Edge)referenceCursor.getInfo()).index()] != currentConstraint) break;
            if(orig_positions[((Edge)referenceCursor.getInfo()).index()] != 0) break;
            ++count;
          }
          if(referenceCursor == null) return;
          if (constraints[((Edge)referenceCursor.getInfo()).index()] != currentConstraint) {
            // no reference edge with the same constraint, we keep the order
            portEdgeCursor = referenceCursor;
          } else {
            // find the end of the reference edges with the same constraint
            for(portEdgeCursor = referenceCursor.succ(); portEdgeCursor != null; portEdgeCursor = portEdgeCursor.succ()) {
              if(constraints[((Edge)portEdgeCursor.getInfo()).index()] != currentConstraint) break;
              if(orig_positions[((Edge)portEdgeCursor.getInfo()).index()] <= 0) break;
            }
            // now we have a reference and can analyze possible switch positions of all edges without position
            for(; count > 0; --count) {
              ListCell minimalPositionCursor = referenceCursor;
              int currentPos = 0;
              int minimalPos = 0;
              Edge referenceEdge = (Edge)movingCursor.getInfo();
              ListCell switchPosCursor = referenceCursor;
              for( ; switchPosCursor != portEdgeCursor; switchPosCursor = switchPosCursor.succ()) {
                int cmp = sequence.compare(switchPosCursor.getInfo(), referenceEdge);
                if(cmp < 0) {
                  if(--currentPos < minimalPos) {
                    minimalPos = currentPos;
                    minimalPositionCursor = switchPosCursor.succ();
                  }
                } else if(cmp > 0) {
                  ++currentPos;
                }
              }
              switchPosCursor = movingCursor;
              movingCursor = movingCursor.succ();
              
              if(minimalPositionCursor != movingCursor) {
                portEdges.removeCell(switchPosCursor);
                if(minimalPositionCursor == null) {
                  portEdges.addLastCell(switchPosCursor);
                } else {
                  portEdges.insertCellBefore(switchPosCursor, minimalPositionCursor);
                }
              }
              referenceCursor = minimalPositionCursor;
            }
          }
        }
      }
    }
  }
  
  private void assignPortConstraints(ItemFactory itemFactory, YList portEdges, Comparator sequence, byte[] constraints, int[] orig_positions, boolean lowerNodes) {
    if(portEdges.size() > 1) {
      ListCell portEdgeCursor = portEdges.firstCell();
      ListCell referenceCursor;
      // first, count the leading ports with constraint value -2
      int portEdgeCount = 0;
      for( ; portEdgeCursor != null; portEdgeCursor = portEdgeCursor.succ(), ++portEdgeCount) {
        if(constraints[((Edge)portEdgeCursor.getInfo()).index()] != -2) {
          break;
        }
      }

      if(portEdgeCount == 0 || portEdgeCount == portEdges.size()) return;
      // now move each of these ports into the sequence of the remaining ports
      referenceCursor = portEdgeCursor;
      portEdgeCursor = portEdges.firstCell();
      for( ; portEdgeCount > 0; --portEdgeCount) {
        int minPosRef = 0;
        int posRef    = 0;
        ListCell changeBeforeLC = referenceCursor;
        Edge portEdge = (Edge)portEdgeCursor.getInfo();
        byte lastConstraintValue = -1;
        for(ListCell referenceLC = referenceCursor; referenceLC != null; referenceLC = referenceLC.succ()) {
          Edge referencePortEdge = (Edge)referenceLC.getInfo();
          byte currentConstraintValue = constraints[referencePortEdge.index()];
          int cmp = sequence.compare(referencePortEdge, portEdge);
          if(cmp < 0) {
            if(--posRef < minPosRef) {
              changeBeforeLC = referenceLC.succ();
              minPosRef = posRef;
            }
          } else if(cmp > 0) {
            ++posRef;
          } else if(minPosRef == posRef) {
            if(lastConstraintValue <= 0 && currentConstraintValue >= 0) changeBeforeLC = referenceLC;
          }
          lastConstraintValue = currentConstraintValue;
        }
        
        // now, the port edge will be moved before changeBeforeLC
        ListCell lastCell               = portEdgeCursor;
        ListCell nextCell               = portEdgeCursor.succ();
        ListCell changeBeforeCell       = changeBeforeLC;

        byte preferedConstraintValue = 0;

        if (changeBeforeCell != nextCell) {
          portEdges.removeCell(lastCell);
          if(changeBeforeCell == null) {
            byte lastCellConstraintValue = constraints[((Edge)portEdges.lastCell().getInfo()).index()];
            if(lastCellConstraintValue > 0) preferedConstraintValue = lastCellConstraintValue;
            portEdges.addLastCell(lastCell);
          } else {
            byte firstConstraintValue = -1;
            if(changeBeforeCell.pred() != null) {
              firstConstraintValue = constraints[((Edge)changeBeforeCell.pred().getInfo()).index()];
            }
            byte lastCellConstraintValue = constraints[((Edge)changeBeforeCell.getInfo()).index()];
            portEdges.insertCellBefore(lastCell, changeBeforeCell);
            if(firstConstraintValue  > 0) preferedConstraintValue = firstConstraintValue;
            if(lastCellConstraintValue < 0) preferedConstraintValue = lastCellConstraintValue;
          }
        } else {
          // the edge stays in place
          byte lastCellConstraintValue = constraints[((Edge)changeBeforeCell.getInfo()).index()];
          if(lastCellConstraintValue < 0) preferedConstraintValue = lastCellConstraintValue;
        }
        itemFactory.setTemporaryPortConstraint(portEdge, lowerNodes, (preferedConstraintValue == 0)?PortConstraint.create(lowerNodes?(byte)2:(byte)1):(preferedConstraintValue < 0)?PortConstraint.create((byte)8):PortConstraint.create((byte)4));
        
        constraints[portEdge.index()] = preferedConstraintValue;
        
        referenceCursor = changeBeforeCell;
        portEdgeCursor = nextCell;
      }
    }
  }
  
  /**
   * Returns the ratio of the border gap to the distance between two consecutive ports.
   * This ratio is for nodes that do not provide a specialized gap via NodeData.
   * @return the ratio <tt>r</tt> of the border gap to the distance between two consecutive
   * ports, i.e. <tt>r:1:r</tt>, or <code>Double.POSITIVE_INFINITY</code>
   * if all ports should be placed in the middle of the side
   */
  public double getDefaultPortBorderGapRatio() {
    return defaultPortBorderGapRatio;
  }
  
  /**
   * Sets the ratio of the border gap to the distance between two consecutive ports.
   * This ratio is for nodes that do not provide a specialized gap via NodeData.
   * @param defaultPortBorderGapRatio the ratio <tt>r</tt> of the border gap to the distance
   * between two consecutive ports, i.e. <tt>r:1:r</tt>, or <code>Double.POSITIVE_INFINITY</code>
   * if all ports should be placed in the middle of the side
   */
  public void setDefaultPortBorderGapRatio(double defaultPortBorderGapRatio) {
    this.defaultPortBorderGapRatio = defaultPortBorderGapRatio;
  }
}
