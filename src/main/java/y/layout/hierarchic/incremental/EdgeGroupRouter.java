package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.util.WrappedObjectDataProvider;

/**
 * This class provides functionality to insert dummy-nodes for edge groups in the graph
 * by inspecting the continuous bundles of edges with identical group key. To do so,
 * it inserts additional layers for an edge group.
 * It also provides a method to reconstruct a continuous edge path from the inserted dummy
 * nodes for the edge bundle.
 */
class EdgeGroupRouter {
  /**
   * A group of continuous dummy edges.
   */
  static final class EdgeGroup {
    /**
     * The user-supplied group key.
     */
    public Object group;
    /**
     * The set of edges being part of this group. Determined in {@link EdgeGroupRouter#insertEdgeGroupNodes}.
     */
    public YList edges;
    /**
     * The backlog of proper edges that were assigned to this source group whose target have not yet fallen within a target group.
     */
    public Set pendingEdges;
    /**
     * The dummy node assigned to this group.
     */
    public Node node;
    /**
     * The connector edge between this group node and the node of the next group.
     */
    public Edge upConnector;
    /**
     * The connector edge between this group node and the node of the previous group.
     */
    public Edge downConnector;
    /**
     * The group with the same key in the closest earlier group layer.
     */
    public EdgeGroup previous;
    /**
     * The group with the same key in the closest later group layer.
     */
    public EdgeGroup next;
    /**
     * The dummy edges assigned to the proper edge which is the key.
     */
    public Map dummyEdges;

    public EdgeGroup(Object group) {
      this.edges = new YList();
      this.pendingEdges = new HashSet();
      this.dummyEdges = new HashMap();
      this.group = group;
    }
  }

  /**
   * All edge groups formed by source group keys.
   */
  private YList upGroups;
  /**
   * All edge groups formed by target group keys.
   */
  private YList downGroups;
  /**
   * Stores the label layout data of the dummy edges.
   */
  private EdgeMap labelEdgeMap;
  private DataProvider nodeGroupProvider;

  /**
   * Data provider that provides the label-layout information for the proper edges of the graph.
   * This provider will also be used for the dummy edges when inserting dummy-nodes for edge-groups.
   */
  private WrappedObjectDataProvider edgeLabelProvider;
  /**
   * The mapping from an up-group node to the corresponding up-group instance.
   */
  private Map upperGroupsByNode;
  /**
   * The mapping from a down-group node to the corresponding down-group instance.
   */
  private Map lowerGroupsByNode;
  private SwimLaneInfo swimLanes;

  /**
   * Creates a new instance of {@link EdgeGroupRouter}.
   */
  public EdgeGroupRouter() {
  }

  /**
   * Returns the SwimLaneInfo that provides a description of the existing swimlanes in the given graph or <code>null</code>
   * if no such descriptions exist.
   * @return the SwimLaneInfo that provides a description of the existing swimlanes in the given graph or <code>null</code>
   * if no such descriptions exist.
   */
  SwimLaneInfo getSwimLanes() {
    return swimLanes;
  }

  /**
   * Specifies the SwimLaneInfo that provides a description of the existing swimlanes in the given graph or <code>null</code>
   * if no such descriptions exist.
   * @param swimLanes the SwimLaneInfo that provides a description of the existing swimlanes in the given graph or <code>null</code>
   * if no such descriptions exist.
   */
  void setSwimLanes(SwimLaneInfo swimLanes) {
    this.swimLanes = swimLanes;
  }

  /**
   * Inserts the dummy nodes to represent edges with identical group key
   * and the dummy edges from a dummy node to the end nodes of the grouped edges.
   * The proper edges of such groups are hidden afterwards and must not be considered for the layering algorithm anymore.
   * Their routes are restored when <code>restoreEdgeRoutes()</code> is called.
   * @param graph the graph
   * @param layerer the layers, in which the additional group layers are inserted
   * @param ldp the data provider for the node and edge data
   * @param ifac the ItemFactory to be used for creation of dummy nodes/edges
   */
  public void insertEdgeGroupNodes(LayoutGraph graph, Layers layerer, LayoutDataProvider ldp, ItemFactory ifac) {
    DataProvider dp = graph.getDataProvider(HierarchicLayouter.groupingSupportDpKey);
    boolean swimLanesEnabled = (dp != null) && ((GroupingSupport) dp.get(graph)).isActive() && (swimLanes != null);

    if (graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) != null) {
      this.labelEdgeMap = graph.createEdgeMap();
      this.edgeLabelProvider = new WrappedObjectDataProvider(labelEdgeMap, graph, LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    }

    upperGroupsByNode = new HashMap();
    lowerGroupsByNode = new HashMap();

    List edgesToHide = new ArrayList(255);
    Set seenSet = new HashSet();

    upGroups = new YList();
    downGroups = new YList();

    Map prevUpGroups = new HashMap();
    Map prevDownGroups = new HashMap();
    Map groupMap = new HashMap();
    List allGroups = new ArrayList(255);
    List labelData = new ArrayList();
    List labelData2 = new ArrayList();
    List dummyEdgeInfo = new ArrayList();
    List edgeLabels = new ArrayList();

    for (int i = 0; i < layerer.size() - 1; i++) {
      Layer topLayer = layerer.getLayer(i);
      Layer lowerLayer = layerer.getLayer(i + 1);

      groupMap.clear();
      allGroups.clear();
      for (ListCell cell = topLayer.getList().firstCell(); cell != null; cell = cell.succ()) {
        Node n = (Node) cell.getInfo();
        for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          if (ldp.getNodeData(e.target()).getLayer() > topLayer.getIndex()) {
            Object group = ldp.getEdgeData(e).getSourceGroup();
            if (group != null) {
              EdgeGroup eg = (EdgeGroup) groupMap.get(group);
              if (eg == null) {
                eg = new EdgeGroup(group);
                groupMap.put(group, eg);
                allGroups.add(eg);
              }
              eg.edges.add(e);
            }
          }
        }
      }


      if (groupMap.size() > 0) {
        // insert a new dummy layer for the found groups
        i++;
        Layer dummyLayer = layerer.insert((byte) 2, i);

        for (int k = allGroups.size() - 1; k >= 0; k--) {
          EdgeGroup g = (EdgeGroup) allGroups.get(k);

          upGroups.add(g);

          Node dummyNode = ifac.createEdgeGroupNode(dummyLayer, g.group);
          g.node = dummyNode;
          upperGroupsByNode.put(dummyNode, g);

          EdgeGroup prev = (EdgeGroup) prevUpGroups.get(g.group);
          if (prev != null) {
            //There is an upwards group with the same group key from this group at one of these upper layers.
            // We connect that one with the current group by a group connector edge.
            Edge theProperEdge = prev.pendingEdges.isEmpty() ? null : (Edge) prev.pendingEdges.iterator().next();
            Edge reference = ifac.createGroupNodeConnectorEdge(prev.node, dummyNode, theProperEdge);

            g.downConnector = reference;
            prev.upConnector = reference;

            g.previous = prev;
            prev.next = g;

            g.pendingEdges.addAll(prev.pendingEdges);
            prev.pendingEdges.clear();
            prev.pendingEdges = null;
          }

          SwimLaneDescriptor topSourceMin = null;
          SwimLaneDescriptor topSourceMax = null;
          SwimLaneDescriptor bottomTargetMin = null;
          SwimLaneDescriptor bottomTargetMax = null;
          Edge theFirstDummyEdge = null;

          labelData.clear();
          //now insert the dummy edges
          for (ListCell cell = g.edges.firstCell(); cell != null; cell = cell.succ()) {
            final Edge actual = (Edge) cell.getInfo();
            dummyEdgeInfo.clear();
            Node src = actual.source();
            if (theFirstDummyEdge == null || src != theFirstDummyEdge.source()) {
              if (labelData.size() > 0 && theFirstDummyEdge != null) {
                labelEdgeMap.set(theFirstDummyEdge, labelData.toArray(new LabelLayoutData[labelData.size()]));
                labelData.clear();
              }

              theFirstDummyEdge = ifac.createDummyEdge(src, dummyNode, actual, true, false);
              if (swimLanesEnabled) {
                NodeData nd = ldp.getNodeData(src);
                if (nd != null) {
                  SwimLaneDescriptor mcd = nd.getSwimLaneDescriptor();
                  if (mcd != null) {
                    int min = mcd.getComputedLaneIndex();
                    if (topSourceMin == null || topSourceMin.getComputedLaneIndex() > min)
                      topSourceMin = mcd;
                    if (topSourceMax == null || topSourceMax.getComputedLaneIndex() < min)
                      topSourceMax = mcd;
                  }
                }
              }
            }
            if (labelEdgeMap != null) {
              LabelLayoutData[] dats = (LabelLayoutData[]) edgeLabelProvider.get(actual);
              if (dats != null && dats.length > 0) {
                for (int j = dats.length - 1; j >= 0; j--) {
                  if ((dats[j].getPreferredPlacement() & 1) != 0) {
                    labelData.add(dats[j]);
                  } else {
                    dummyEdgeInfo.add(dats[j]);
                  }
                }
              }
            }
            if (ldp.getEdgeData(actual).getTargetGroup() == null) {
              // if the edge has no target group, connect the dummy group node directly to the actual edge's target
              Edge dummyEdge = ifac.createDummyEdge(dummyNode, actual.target(), actual, false, true);
              g.dummyEdges.put(actual, dummyEdge);
              if (dummyEdgeInfo.size() > 0) {
                labelEdgeMap.set(dummyEdge, dummyEdgeInfo.toArray(new LabelLayoutData[dummyEdgeInfo.size()]));
              }
            } else {
              //otherwise add the edge to the backlog
              g.pendingEdges.add(actual);
            }
            if (swimLanesEnabled) {
              NodeData nd = ldp.getNodeData(actual.target());
              if (nd != null) {
                SwimLaneDescriptor mcd = nd.getSwimLaneDescriptor();
                if (mcd != null) {
                  int min = mcd.getComputedLaneIndex();
                  if (bottomTargetMin == null || bottomTargetMin.getComputedLaneIndex() > min)
                    bottomTargetMin = mcd;
                  if (bottomTargetMax == null || bottomTargetMax.getComputedLaneIndex() < min)
                    bottomTargetMax = mcd;
                }
              }
            }
            // Register this actual edge to be hidden
            if (seenSet.add(actual)) {
              edgesToHide.add(actual);
            }
          }

          if (labelData.size() > 0 && theFirstDummyEdge != null) {
            labelEdgeMap.set(theFirstDummyEdge, labelData.toArray(new LabelLayoutData[labelData.size()]));
            labelData.clear();
          }


          //This group still has pending edge routes proceeding upward. So place it in the map under its group key
          if (!g.pendingEdges.isEmpty()) {
            prevUpGroups.put(g.group, g);
          }

          if (swimLanesEnabled) {
            int lane = -1;
            final int minIdx = (topSourceMin == null ? -1 : topSourceMin.getComputedLaneIndex());
            final int maxIdx = (topSourceMax == null ? -1 : topSourceMax.getComputedLaneIndex());
            final int min2 = (bottomTargetMin == null ? -1 : bottomTargetMin.getComputedLaneIndex());
            final int max2 = (bottomTargetMax == null ? -1 : bottomTargetMax.getComputedLaneIndex());
            if (bottomTargetMin != null) {
              lane = (min2 + max2) / 2;
              if (topSourceMin != null) {
                // keep the lane of the group node within the range of the source lanes
                if (lane < minIdx) lane = minIdx;
                else if (lane > maxIdx) lane = maxIdx;
              }
            } else {
              if (topSourceMin != null) {
                lane = minIdx;
              }
            }
            if (lane > -1) {
              // now add this lane index to the group node
              SwimLaneDescriptor mcd = swimLanes.getDescriptor(lane);
              if (mcd != null) {
                HierarchicLayouter.MutableNodeData nodeData = (HierarchicLayouter.MutableNodeData) ldp.getNodeData(dummyNode);
                nodeData.setSwimLaneDescriptor(mcd);
              }
            }
          }

        }
      }

      //          inspect incoming edges
      groupMap.clear();
      allGroups.clear();

      for (ListCell cell = lowerLayer.getList().firstCell(); cell != null; cell = cell.succ()) {
        final Node n = (Node) cell.getInfo();
        for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
          if (ldp.getNodeData(e.source()).getLayer() < lowerLayer.getIndex()) {
            Object group = ldp.getEdgeData(e).getTargetGroup();
            if (group != null) {
              EdgeGroup eg = (EdgeGroup) groupMap.get(group);
              if (eg == null) {
                eg = new EdgeGroup(group);
                groupMap.put(group, eg);
                allGroups.add(eg);
              }
              eg.edges.add(e);
            }
          }
        }
      }

      // if at least one group was found, we insert a new layer
      if (groupMap.size() > 0) {
        i++;
        Layer dummyLayer = layerer.insert((byte) 3, i);

        for (int k = allGroups.size() - 1; k >= 0; k--) {
          EdgeGroup g2 = (EdgeGroup) allGroups.get(k);

          downGroups.add(g2);

          final Node dummyNode = ifac.createEdgeGroupNode(dummyLayer, g2.group);
          g2.node = dummyNode;
          lowerGroupsByNode.put(dummyNode, g2);

          EdgeGroup prev = (EdgeGroup) prevDownGroups.get(g2.group);
          if (prev != null) {
            //There is a downwards group with the same group key from this group at one of the earlier layers.
            // We link them with each other.
            prev.next = g2;
            g2.previous = prev;
          }

          prevDownGroups.put(g2.group, g2);

          SwimLaneDescriptor topSourceMin = null;
          SwimLaneDescriptor topSourceMax = null;
          SwimLaneDescriptor bottomTargetMin = null;
          SwimLaneDescriptor bottomTargetMax = null;
          Edge theFirstDummyEdge = null;

          labelData2.clear();
          //now insert the dummy edges
          for (ListCell cell = g2.edges.firstCell(); cell != null; cell = cell.succ()) {
            dummyEdgeInfo.clear();
            labelData.clear();

            Edge actual = (Edge) cell.getInfo();

            Node trg = actual.target();
            if (theFirstDummyEdge == null || trg != theFirstDummyEdge.target()) {
              if (labelData2.size() > 0 && theFirstDummyEdge != null) {
                labelEdgeMap.set(theFirstDummyEdge, labelData2.toArray(new LabelLayoutData[labelData2.size()]));
                labelData2.clear();
              }
              theFirstDummyEdge = ifac.createDummyEdge(dummyNode, trg, actual, false, true);
              if (swimLanesEnabled) {
                NodeData nd = ldp.getNodeData(trg);
                if (nd != null) {
                  SwimLaneDescriptor mcd = nd.getSwimLaneDescriptor();
                  if (mcd != null) {
                    int min = mcd.getComputedLaneIndex();
                    if (bottomTargetMin == null || bottomTargetMin.getComputedLaneIndex() > min)
                      bottomTargetMin = mcd;
                    if (bottomTargetMax == null || bottomTargetMax.getComputedLaneIndex() < min)
                      bottomTargetMax = mcd;
                  }
                }
              }
            }
            if (labelEdgeMap != null) {
              LabelLayoutData[] dats = (LabelLayoutData[]) edgeLabelProvider.get(actual);
              if (dats != null && dats.length > 0) {
                for (int j = dats.length - 1; j >= 0; j--) {
                  final byte placement = dats[j].getPreferredPlacement();
                  if ((placement & 7) == 2) {
                    labelData2.add(dats[j]);
                  } else if ((placement & 1) != 0) {
                    labelData.add(dats[j]);
                  } else {
                    dummyEdgeInfo.add(dats[j]);
                  }
                }
              }
            }

            Object group = ldp.getEdgeData(actual).getSourceGroup();
            EdgeGroup gCrawl2 = g2;
            if (group == null) {
              // if the edge has no source group, connect its source directly to the dummy group node
              Edge dummyEdge = ifac.createDummyEdge(actual.source(), gCrawl2.node, actual, true, false);
              gCrawl2.dummyEdges.put(actual, dummyEdge);
              if (dummyEdgeInfo.size() > 0) {
                if (labelData.size() > 0) {
                  labelData.addAll(dummyEdgeInfo);
                  labelEdgeMap.set(dummyEdge, labelData.toArray(new LabelLayoutData[labelData.size()]));
                } else {
                  labelEdgeMap.set(dummyEdge, dummyEdgeInfo.toArray(new LabelLayoutData[dummyEdgeInfo.size()]));
                }
              } else if (labelData.size() > 0) {
                labelEdgeMap.set(dummyEdge, labelData.toArray(new LabelLayoutData[labelData.size()]));
              }
            } else {
              //The actual edge also belongs to a source group, so connect the node of that group
              // with this group chain
              EdgeGroup gCrawl = (EdgeGroup) prevUpGroups.get(group);
              int upperLayer = ldp.getNodeData(gCrawl.node).getLayer();

              //Support the multiedge hierarchy up to the upper most respective group node
              while (gCrawl2.previous != null && ldp.getNodeData(gCrawl2.previous.node).getLayer() > upperLayer) {
                if (gCrawl2.downConnector == null) {
                  // There is no connector to the previous group yet, so create one.
                  Edge reference = ifac.createGroupNodeConnectorEdge(gCrawl2.previous.node, gCrawl2.node, actual);
                  gCrawl2.downConnector = reference;
                  gCrawl2.previous.upConnector = reference;
                }
                gCrawl2 = gCrawl2.previous;
              }

              //Reuse or create the connector edge between the source group and the target group
              Edge connector = gCrawl.node.getEdgeTo(gCrawl2.node);
              if (connector == null) {
                connector = ifac.createGroupNodeConnectorEdge(gCrawl.node, gCrawl2.node, actual);
                if (dummyEdgeInfo.size() > 0) {
                  labelEdgeMap.set(connector, dummyEdgeInfo.toArray(new LabelLayoutData[dummyEdgeInfo.size()]));
                }
              } else if (dummyEdgeInfo.size() > 0) {
                LabelLayoutData[] old = (LabelLayoutData[]) labelEdgeMap.get(connector);
                if (old != null) {
                  for (int j = old.length - 1; j >= 0; j--) {
                    dummyEdgeInfo.add(old[j]);
                  }
                }
                labelEdgeMap.set(connector, dummyEdgeInfo.toArray(new LabelLayoutData[dummyEdgeInfo.size()]));
              }

              gCrawl.dummyEdges.put(actual, connector);
              gCrawl2.dummyEdges.put(actual, connector);

              //Once the source group has no pending edge routes left, remove it from the map
              gCrawl.pendingEdges.remove(actual);
              if (gCrawl.pendingEdges.isEmpty()) {
                prevUpGroups.remove(group);
              }
            }
            if (swimLanesEnabled) {
              NodeData nd = ldp.getNodeData(actual.source());
              if (nd != null) {
                SwimLaneDescriptor mcd = nd.getSwimLaneDescriptor();
                if (mcd != null) {
                  int min = mcd.getComputedLaneIndex();
                  if (topSourceMin == null || topSourceMin.getComputedLaneIndex() > min) {
                    topSourceMin = mcd;
                  }
                  if (topSourceMax == null || topSourceMax.getComputedLaneIndex() < min) {
                    topSourceMax = mcd;
                  }
                }
              }
            }
            // Register this actual edge to be hidden
            if (seenSet.add(actual)) {
              edgesToHide.add(actual);
            }

          }
          if (labelData2.size() > 0 && theFirstDummyEdge != null) {
            labelEdgeMap.set(theFirstDummyEdge, labelData2.toArray(new LabelLayoutData[labelData2.size()]));
            labelData2.clear();
          }

          if (swimLanesEnabled) {
            int lane = -1;
            int minIdx = (topSourceMin == null ? -1 : topSourceMin.getComputedLaneIndex());
            int maxIdx = (topSourceMax == null ? -1 : topSourceMax.getComputedLaneIndex());
            int min2 = (bottomTargetMin == null ? -1 : bottomTargetMin.getComputedLaneIndex());
            int max2 = (bottomTargetMax == null ? -1 : bottomTargetMax.getComputedLaneIndex());
            if (topSourceMin != null) {
              lane = (minIdx + maxIdx) / 2;
              if (bottomTargetMin != null) {
                // keep the lane of the group node within the range of the target lanes
                if (lane < min2) lane = min2;
                else if (lane > max2) lane = max2;
              }
            } else {
              if (bottomTargetMin != null) {
                lane = min2;
              }
            }
            if (lane > -1) {
              // now add this lane index to the group node
              SwimLaneDescriptor mcd = swimLanes.getDescriptor(lane);
              if (mcd != null) {
                HierarchicLayouter.MutableNodeData nodeData = (HierarchicLayouter.MutableNodeData) ldp.getNodeData(dummyNode);
                nodeData.setSwimLaneDescriptor(mcd);
              }
            }
          }

        }

      }
    }

    //Remove all affected edges from graph
    for (int k = edgesToHide.size() - 1; k >= 0; k--) {
      graph.hide((Edge) edgesToHide.get(k));
    }
  }

  /**
   * Removes the dummy nodes for edge groups and restores continuous routes for the edges replaced by the dummy nodes and edges.
   */
  public void restoreEdgeRoutes(LayoutGraph theGraph, Layers layerer, LayoutDataProvider ldp) {

    //Reconstruct the edge routes for upwards groups
    for (ListCell cell = upGroups.firstCell(); cell != null; cell = cell.succ()) {
      EdgeGroup g = (EdgeGroup) cell.getInfo();

      for (ListCell cell2 = g.edges.firstCell(); cell2 != null; cell2 = cell2.succ()) {
        final Edge actual = (Edge) cell2.getInfo();
        EdgeLayout el;

        if (!theGraph.contains(actual)) {
          theGraph.unhide(actual);
          el = theGraph.getEdgeLayout(actual);
          el.clearPoints();
        } else {
          el = theGraph.getEdgeLayout(actual);
        }

        Edge e = g.node.getEdgeFrom(actual.source());
        while (e != null) {
          final EdgeLayout el2 = theGraph.getEdgeLayout(e);
          if (e.source() == actual.source()) {
            el.setSourcePoint(el2.getSourcePoint());
          } else {
            YPoint pt = theGraph.getSourcePointAbs(e);
            el.addPoint(pt.x, pt.y);
          }

          for (int k = 0; k < el2.pointCount(); k++) {
            YPoint pt = el2.getPoint(k);
            el.addPoint(pt.x, pt.y);
          }

          if (e.target() == actual.target()) {
            el.setTargetPoint(el2.getTargetPoint());
          } else {
            YPoint pt = theGraph.getTargetPointAbs(e);
            el.addPoint(pt.x, pt.y);
          }

          //find the next upwards dummy edge
          e = findNextUpwardEdge(e.target(), actual);
        }
      }
    }

    List pathPoints = new ArrayList(50);

    //Reconstruct the edge routes for downward groups
    for (ListCell cell = downGroups.firstCell(); cell != null; cell = cell.succ()) {
      EdgeGroup g = (EdgeGroup) cell.getInfo();

      for (ListCell cell2 = g.edges.firstCell(); cell2 != null; cell2 = cell2.succ()) {
        final Edge actual = (Edge) cell2.getInfo();

        EdgeLayout el;

        if (!theGraph.contains(actual)) {
          theGraph.unhide(actual);
          el = theGraph.getEdgeLayout(actual);
          el.clearPoints();
        } else {
          el = theGraph.getEdgeLayout(actual);
        }

        Edge e = g.node.getEdgeTo(actual.target());

        pathPoints.clear();
        while (e != null) {
          final EdgeLayout el2 = theGraph.getEdgeLayout(e);
          if (e.target() == actual.target()) {
            el.setTargetPoint(el2.getTargetPoint());

          } else {
            pathPoints.add(theGraph.getTargetPointAbs(e));
          }
          for (int k = el2.pointCount() - 1; k >= 0; k--) {
            pathPoints.add(el2.getPoint(k));
          }
          if (e.source() == actual.source()) {
            el.setSourcePoint(el2.getSourcePoint());
          } else {
            pathPoints.add(theGraph.getSourcePointAbs(e));
          }

          //find the next downwards dummy edge
          e = findNextDownwardEdge(e.source(), actual);
        }

        //Add the point in reverse order to the edge layout
        for (int k = pathPoints.size() - 1; k >= 0; k--) {
          YPoint pt = (YPoint) pathPoints.get(k);
          el.addPoint(pt.x, pt.y);
        }
      }
    }
    //Remove the dummy nodes from graph in a final step as this also removes the dummy edges
    for (ListCell cell = upGroups.firstCell(); cell != null; cell = cell.succ()) {
      Node n = ((EdgeGroup) cell.getInfo()).node;
      if (theGraph.contains(n)) {
        theGraph.removeNode(n);
      }
    }
    for (ListCell cell = downGroups.firstCell(); cell != null; cell = cell.succ()) {
      Node n = ((EdgeGroup) cell.getInfo()).node;
      if (theGraph.contains(n)) {
        theGraph.removeNode(n);
      }
    }
  }

  private Edge findNextUpwardEdge(Node currentNode, Edge actual) {
    if (currentNode == actual.target()) {
      return null;
    }
    EdgeGroup g = (EdgeGroup) upperGroupsByNode.get(currentNode);
    if (g == null) {
      return null;
    }

    Edge result = (Edge) g.dummyEdges.get(actual);
    if (result == null) {
      result = g.upConnector;
    }
    return result;
  }

  private Edge findNextDownwardEdge(Node currentNode, Edge actual) {
    if (currentNode == actual.source()) {
      return null;
    }
    EdgeGroup g = (EdgeGroup) lowerGroupsByNode.get(currentNode);
    if (g == null) {
      return null;
    }

    Edge result = (Edge) g.dummyEdges.get(actual);
    if (result == null) {
      result = g.downConnector;
    }
    if (result != null && upperGroupsByNode.containsKey(result.source())) {
      return null;
    }
    return result;
  }

  public void dispose(LayoutGraph graph) {
    if (edgeLabelProvider != null) {
      edgeLabelProvider.unwrap();
      graph.disposeEdgeMap(labelEdgeMap);
      labelEdgeMap = null;
      edgeLabelProvider = null;
    }
    upperGroupsByNode = null;
    lowerGroupsByNode = null;
    upGroups = null;
    downGroups = null;
  }
}
