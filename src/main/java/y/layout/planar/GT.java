package y.layout.planar;

import java.util.ArrayList;
import java.util.Comparator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.DefaultEdgeLayout;
import y.layout.DefaultGraphLayout;
import y.layout.DefaultNodeLayout;
import y.util.D;
import y.util.EdgeMapAdapter;

/**
 * Computes an initial planar subgraph based on a vertex ordering and
 * two maximum independent sets of edges.
 */
public class GT implements InitialPlanarSubgraph {
  protected EdgeListComparator edgeListComparator;
  protected MIS1Comparator mis1Comparator;
  protected MIS2Comparator mis2Comparator;
  protected PlanarInformation planar;
  protected Graph graph;
  protected boolean isValid;
  protected VertexOrder vertexOrder;

  protected EdgeMap weight;
  protected Edge outerFaceDeterminationEdge = null;
  protected Node outerFaceDeterminationNode = null;
  protected EdgeList hiddenEdges;
  protected Node globalSource = null;
  protected Node globalSink = null;

  private int iterations = 50;
  private boolean allowRandomization;

  /**
   * Creates a new instance of the algorithm.
   */
  public GT() {
    isValid = false;
    this.mis1Comparator = new MIS1Comparator();
    this.mis2Comparator = new MIS2Comparator();
    this.edgeListComparator = new EdgeListComparator();
    this.vertexOrder = new VertexOrder();
    this.weight = new EdgeMapAdapter() {
      public int getInt(Object key) {
        return 1;
      }
    };


  }

  /**
   * Specifies if the computation of the subgraph should contain parts
   * of randomization.
   * @param allowRandomization <code>true</code> if randomization should be allowed;
   * <code>false</code> otherwise.
   */
  public void setAllowRandomization(boolean allowRandomization) {
    this.allowRandomization = allowRandomization;
  }

  /**
   * Returns true, iff randomization is allowed.
   * @return Returns true, iff randomization is allowed.
   */
  public boolean getAllowRandomization() {
    return allowRandomization;
  }

  /**
   * Sets the number of iterations of randomization to <code>iterations</code>.
   * @param iterations The new number of iterations.
   */
  public void setIterations(int iterations) {
    this.iterations = iterations;
  }

  /**
   * Returns the number of iterations of randomization.
   */
  public int getIterations() {
    return iterations;
  }


  /**
   * Returns all edges that are hidden from the computation in either one stage.
   */
  public EdgeList getHiddenEdges() {
    if (isValid) {
      return hiddenEdges;
    } else {
      throw new RuntimeException("Invalid Execution Order: call 'createPlanarization' first!");
    }
  }

  /**
   * Returns the first node of the computed vertex ordering.
   */
  public Node getSource() {
    if (isValid) {
      return globalSource;
    } else {
      throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
    }
  }

  /**
   * Returns the last node of the computed vertex ordering.
   */
  public Node getSink() {
    if (isValid) {
      return globalSink;
    } else {
      throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
    }
  }

  /**
   * Creates a planarization of the input graph.
   * @param planar An object containing the graphs topological information.
   */
  public void createPlanarization(PlanarInformation planar){
    this.planar = planar;
    graph = planar.getGraph();

    if (graph.nodeCount() == 0 || graph.edgeCount() == 0) {
      hiddenEdges = new EdgeList();
      isValid = true;
    } else {
      vertexOrder.setGraph(graph);
      outerFaceDeterminationEdge = null;

      vertexOrder.setAllowRandomization(allowRandomization);

      int[] vertexOrdering = new int[graph.N()];

      OverlapGraphMIS operator = new OverlapGraphMIS(graph, weight);

      //find vertex ordering
      NodeList erg = calcOrdering(vertexOrdering, operator);

      //find mis1 and mis2
      operator.computeMaximumIndependentSets(erg, vertexOrdering);
      hiddenEdges = operator.getHiddenEdges();

      //now create node maps and set the predecessor and successor of each node
      NodeMap precursor = graph.createNodeMap();
      NodeMap successor = graph.createNodeMap();
      initOrdering(precursor, successor, erg);

      //order the incident edges of each node
      createCircularEdgeOrder(new EdgeList(operator.getMIS1().iterator()), new EdgeList(operator.getMIS2().iterator()), precursor, successor, vertexOrdering);

      graph.disposeNodeMap(precursor);
      graph.disposeNodeMap(successor);

      planar.calcFaces();

      //perform specific treatment for nodes of degree 0
      if (outerFaceDeterminationEdge == null) {
        outerFaceDeterminationEdge = graph.firstEdge();
      }

      planar.setOuterFace(planar.faceOf(outerFaceDeterminationEdge));
      isValid = true;

      this.dispose();
    }
  }

  /**
   * Computes the vertex ordering used for the subsequent MIS computation.
   * If randomization is allowed, the ordering with a minimal number of hidden
   * edges among <code>iterations</code> orderings is chosen.
   * @param index An array that contains the ordering to be computed.
   * @param operator A twosided-maximum-independent-set-algorithm, which returns
   * the number of hidden edges with respect to a given ordering of the nodes.
   * @return A NodeList containing all nodes in the correct orientation.
   */
  protected NodeList calcOrdering(int[] index, OverlapGraphMIS operator) {
    NodeList erg = new NodeList();
    NodeList ergClone = null;

    //with randomization, try several orderings and keep a copy of the one
    //with the fewest hidden edges in ergClone
    if (this.allowRandomization) {
      int minimumHidden = Integer.MAX_VALUE;

      for (int i = 0; ((i < iterations) && (minimumHidden > 0)); i++) {
        vertexOrder.computeVertexOrder(erg);

        //set index
        int j = 1;
        NodeCursor nc = erg.nodes();
        while (nc.ok()) {
          index[nc.node().index()] = j++;
          nc.next();
        }
        operator.computeMaximumIndependentSets(erg, index);
        hiddenEdges = operator.getHiddenEdges();

        if (minimumHidden > hiddenEdges.size()) {
          minimumHidden = hiddenEdges.size();
          ergClone = new NodeList();
          NodeCursor nc2 = erg.nodes();
          while (nc2.ok()) {
            ergClone.addLast(nc2.node());
            nc2.next();
          }
        }

        EdgeCursor ecc = hiddenEdges.edges();
        while (ecc.ok()) {
          graph.unhide(ecc.edge());
          ecc.next();
        }
      }
      erg = ergClone;
    } else {
      vertexOrder.computeVertexOrder(erg);
      ergClone = erg;
    }

    //set index
    int j = 1;
    NodeCursor nc = ergClone.nodes();
    while (nc.ok()) {
      index[nc.node().index()] = j++;
      nc.next();
    }

        //set up the source and the sink of the whole graph
        NodeCursor nc0 = erg.nodes();
        nc0.toFirst();
        globalSource = nc0.node();
        nc0.toLast();
        globalSink = nc0.node();

        //The node determining the outer face can be any node of the graph,
        //but it is better, when it has degree of at least 1; so...
        NodeCursor nc3 = erg.nodes();
        while (nc3.ok()) {
          Node next = nc3.node();
          if (next.degree() != 0) {
            outerFaceDeterminationNode = next;
            break;
          } else {
            nc3.next();
          }
        }


    return erg;
  }

  protected void initOrdering(NodeMap precursor, NodeMap successor, NodeList vertexOrdering) {
    //initialize maps precursor and successor
    NodeCursor nc1 = vertexOrdering.nodes();
    while (nc1.ok()) {
      Node nextNode = nc1.node();
      //set precursor and successor of nextNode to null
      precursor.set(nextNode, null);
      successor.set(nextNode, null);

      nc1.next();
    }

    NodeCursor nc = vertexOrdering.nodes();
    while (nc.ok()) {
      Node nextNode = nc.node();
      ListCell nextCell = vertexOrdering.findCell(nextNode);
      EdgeCursor ec = nextNode.edges();
      while (ec.ok()) {
        Edge nextEdge = ec.edge();

        if (nextNode != (Node)vertexOrdering.first()) {
          Node potOp = nextEdge.opposite(nextNode);
          if (potOp == (Node)vertexOrdering.predCell(nextCell).getInfo()) {
            precursor.set(nextNode, nextEdge);

            ec.next();
            continue;
          }
        }

        if (nextNode != (Node)vertexOrdering.last()) {
          Node potOp = nextEdge.opposite(nextNode);
          if (potOp == (Node)vertexOrdering.succCell(nextCell).getInfo()) {
            successor.set(nextNode, nextEdge);

            ec.next();
            continue;
          }
        }
        ec.next();
      }
      nc.next();
    }

  }


  protected void calcMISIncidents(EdgeList mis, NodeMap misIncidents) {
    EdgeCursor ecMis = mis.edges();
    while (ecMis.ok()) {
      Edge nextMis = ecMis.edge();
      Node mSrc = nextMis.source();
      Node mTgt = nextMis.target();
      if (misIncidents.get(mSrc) == null) {
        EdgeList phany = new EdgeList();
        phany.add(nextMis);
        misIncidents.set(mSrc, phany);
      } else {
        ((EdgeList)misIncidents.get(mSrc)).add(nextMis);
      }
      if (misIncidents.get(mTgt) == null) {
        EdgeList phany = new EdgeList();
        phany.add(nextMis);
        misIncidents.set(mTgt, phany);
      } else {
        ((EdgeList)misIncidents.get(mTgt)).add(nextMis);
      }
      ecMis.next();
    }
  }

  protected void createCircularEdgeOrder(EdgeList mis1, EdgeList mis2, NodeMap precursor, NodeMap successor, int[] vertexOrdering) {
    //create node maps in which all incident edges of mis1 and mis2 are set
    //and assign each node a circular edge order; order edges with respect
    //to ordering given by vertexOrdering

    NodeMap mis1Incidents = graph.createNodeMap();
    NodeMap mis2Incidents = graph.createNodeMap();

    calcMISIncidents(mis1, mis1Incidents);
    calcMISIncidents(mis2, mis2Incidents);

    createReverseEdges();

    mis1Comparator.setOrderNumbers(vertexOrdering);
    mis2Comparator.setOrderNumbers(vertexOrdering);

    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node nextNode = nc.node();

      //sort mis-edge-lists
      EdgeList order = new EdgeList();

      EdgeList nextNodeList = (EdgeList)mis1Incidents.get(nextNode);
      if (nextNodeList != null) {
        mis1Comparator.setCurrentNode(nextNode);
        nextNodeList.sort(mis1Comparator);
      }
      EdgeList nextNodeList2 = (EdgeList)mis2Incidents.get(nextNode);
      if (nextNodeList2 != null) {
        mis2Comparator.setCurrentNode(nextNode);
        nextNodeList2.sort(mis2Comparator);
      }


      //add precursors for this node, which have been induced previously
      Edge nextEdge = (Edge)precursor.get(nextNode);
      if (nextEdge != null) {
        if (nextEdge.source() == nextNode) {
          order.add(nextEdge);
        } else {
          order.add(planar.getReverse(nextEdge));
        }
      }


      //add mis1-edges for nextNode, using the reverse edge where nextNode
      //is not the source (with respect to the vertex ordering given by vertexOrdering)
      if (nextNodeList != null) {
        EdgeCursor ec = nextNodeList.edges();
        while (ec.ok()) {
          Edge next1Edge = ec.edge();

          if (next1Edge.source() == nextNode) {
            order.add(next1Edge);
          } else {
            order.add(planar.getReverse(next1Edge));
          }
          //treat nodes with degree zero -> find an edge to compute the outer face
          if ((nextNode == outerFaceDeterminationNode) && (outerFaceDeterminationEdge == null)) {
            outerFaceDeterminationEdge = (Edge)order.last();
          }

          ec.next();
        }
      }


      //add successors for this node, which have been added previously
      nextEdge = (Edge)successor.get(nextNode);
      if (nextEdge != null) {
        if (nextEdge.source() == nextNode) {
          order.add(nextEdge);
        } else {
          order.add(planar.getReverse(nextEdge));
        }
        //treat nodes with degree zero -> find an edge to compute the outer face
        if ((nextNode == outerFaceDeterminationNode) && (outerFaceDeterminationEdge == null)) {
          outerFaceDeterminationEdge = (Edge)order.last();
        }

      }


      //add mis2-edges for nextNode
      if (nextNodeList2 != null) {
        EdgeCursor ec2 = nextNodeList2.edges();
        while (ec2.ok()) {
          Edge next2Edge = ec2.edge();

          if (next2Edge.source() == nextNode) {
            order.add(next2Edge);
          } else {
            order.add(planar.getReverse(next2Edge));
          }

          //perform specific treatment for nodes with degree zero
          if ((nextNode == outerFaceDeterminationNode) && (outerFaceDeterminationEdge == null)) {
            outerFaceDeterminationEdge = (Edge)order.last();
          }

          ec2.next();
        }
      }


      EdgeListComparator elComp =  edgeListComparator;
      elComp.setEdgeList(order);
      nextNode.sortOutEdges(elComp);

      nc.next();
    }

    graph.disposeNodeMap(mis1Incidents);
    graph.disposeNodeMap(mis2Incidents);
  }

  protected void createReverseEdges() {
    EdgeCursor ec4 = new EdgeList(graph.edges()).edges();
    while (ec4.ok()) {
      planar.createReverse(ec4.edge());
      ec4.next();
    }
  }

  /**
   * Called after a planarization of a non-empty graph has been computed.
   * Does nothing by default.
   */
  public void dispose() {
  }

  protected void showVertexOrder(int[] vertexOrdering){
    D.bug(0, "VERTEX ORDER");
    NodeCursor nc5 = graph.nodes();
    while (nc5.ok()) {
      Node next = nc5.node();
      D.bug(0, "Node: " + next + " index: " + vertexOrdering[next.index()]);

      nc5.next();
    }
  }

  protected void showEdgePartitionResult(ArrayList l1, ArrayList l2){
    D.bug(0, "EDGE PARTITION RESULT");
    D.bug(0, "SET ONE");
    for (int i = 0; i < l1.size(); i++) {
      D.bug(0, " edge: " + l1.get(i));
    }
    D.bug(0, "SET TWO");
    for (int i = 0; i < l2.size(); i++) {
      D.bug(0, " edge: " + l2.get(i));
    }
    D.bug(0, "HIDDEN EDGES");

    EdgeCursor ec = hiddenEdges.edges();
    while (ec.ok()) {
      D.bug(0, " edge: " + ec.edge());
      ec.next();
    }
  }

  protected void showGraphicDebug(EdgeList mis1, EdgeList mis2, int[] vertexOrdering){
    //graphic Debug
    DefaultGraphLayout dgl = new DefaultGraphLayout();
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node next = nc.node();
      DefaultNodeLayout dnl = new DefaultNodeLayout();
      dnl.setSize(20, 20);
      dnl.setLocation(vertexOrdering[next.index()] * 40, 0);
      dgl.setNodeLayout(next, dnl);
      nc.next();
    }
    EdgeCursor ec = mis1.edges();
    while (ec.ok()) {
      DefaultEdgeLayout del = new DefaultEdgeLayout();
      int h = vertexOrdering[ec.edge().target().index()] - vertexOrdering[ec.edge().source().index()];
      del.addPoint(vertexOrdering[ec.edge().source().index()] * 40 + h * 20 + 10, -h * 20);

      dgl.setEdgeLayout(ec.edge(), del);
      ec.next();
    }
    EdgeCursor ec2 = mis2.edges();
    while (ec2.ok()) {
      DefaultEdgeLayout del = new DefaultEdgeLayout();
      int h = vertexOrdering[ec2.edge().target().index()] - vertexOrdering[ec2.edge().source().index()];
      del.addPoint(vertexOrdering[ec2.edge().source().index()] *
                   40 + h * 20 + 10, h * 20);


      dgl.setEdgeLayout(ec2.edge(), del);
      ec2.next();
    }

  }

  protected void showIncidentEdges(NodeMap mis1Incidents, NodeMap mis2Incidents, EdgeMap precursor, EdgeMap successor){
    D.bug(0, "INCIDENT EDGES");

    NodeCursor nc6 = graph.nodes();
    while (nc6.ok()) {
      Node next = nc6.node();
      D.bug(0, " Node: " + next + " ->: " + (Edge)successor.get(next));
      D.bug(0, " Node: " + next + " <-: " + (Edge)precursor.get(next));

      EdgeList misForNode = (EdgeList)mis1Incidents.get(next);
      if (misForNode != null) {
        EdgeCursor ec = misForNode.edges();
        while (ec.ok()) {
          D.bug(0, "  MIS1: Node: " + next + " Edge: " + ec.edge());
          ec.next();
        }
      }

      EdgeList mis2ForNode = (EdgeList)mis2Incidents.get(next);
      if (mis2ForNode != null) {
        EdgeCursor ec2 = mis2ForNode.edges();
        while (ec2.ok()) {
          D.bug(0, "  MIS2: Node: " + next + " Edge: " + ec2.edge());
          ec2.next();
        }
      }

      nc6.next();
    }

  }

  /**
     the class is used to sort out-edges of a node according to the
     order of the edges in a reference list.
   */
    public static class EdgeListComparator implements Comparator {
      EdgeList identArray;

      /**
       * Sets the reference order of the edges.
       * @param identArray A list containing the incident edges of some node
       * in the order they should be sorted into.
       */
      public void setEdgeList(EdgeList identArray) {
        this.identArray = identArray;
      }

      public int compare(Object o1,Object o2) {
          Edge e1 = (Edge) o1;
          Edge e2 = (Edge) o2;

          int diff = identArray.indexOf(e1)-identArray.indexOf(e2);
          return diff;
      }
    }

    /**
      this class is used to sort the mis2 edges of each node with respect to its
      vertex order.
    */
    public static class MIS2Comparator implements Comparator {
      Node node;
      int[] identFCol;

      public void setCurrentNode(Node node) {
        this.node = node;
      }
      public void setOrderNumbers(int[] identFCol) {
        this.identFCol = identFCol;
      }

      public int compare(Object o1,Object o2) {
        //fall1: d1 > 0 und d2 > 0; d1 = index - index2 -> aufsteigend sortieren
        //fall2: d1 < 0 und d2 < 0; d1 = index - index2 -> aufsteigend sortieren

        //fall3: d1 > 0 und d2 < 0; d1 = index - index2 -> absteigend sortieren
        Edge e1 = (Edge)o1;
        Edge e2 = (Edge)o2;

        final int current = identFCol[node.index()];
        final int d1 = identFCol[e1.opposite(node).index()] - current;
        final int d2 = identFCol[e2.opposite(node).index()] - current;

        if (((d1 > 0) && (d2 > 0))
        || (((d1 < 0) && (d2 < 0)))) {
          if (d1 > d2) {
            return +1;
          }
          if (d1 < d2) {
            return -1;
          }
          return 0;
        } else {
          if (d1 > d2) {
            return -1;
          }
          if (d1 < d2) {
            return +1;
          }
          return 0;
        }
      }
    }

    /**
      this class is used to sort the mis1 edges of each node with respect to its
      vertex order.
    */
    public static class MIS1Comparator implements Comparator {
      Node node;
      int[] identFCol;

      /**
       * Set the vertex order.
       * @param identFCol
       */
      public void setOrderNumbers(int[] identFCol) {
        this.identFCol = identFCol;
      }
      /**
       * Sets the current node.
       * @param node
       */
      public void setCurrentNode(Node node) {
        this.node = node;
      }

      public int compare(Object o1,Object o2) {
        //fall1: d1 > 0 und d2 > 0; d1 = index - index2 -> absteigend sortieren
        //fall2: d1 < 0 und d2 < 0; d1 = index - index2 -> absteigend sortieren
        //fall3: d1 > 0 und d2 < 0; d1 = index - index2 -> aufsteigend sortieren

        Edge e1 = (Edge)o1;
        Edge e2 = (Edge)o2;

        final int current = identFCol[node.index()];
        final int d1 = identFCol[e1.opposite(node).index()] - current;
        final int d2 = identFCol[e2.opposite(node).index()] - current;

        if (((d1 > 0) && (d2 > 0))
        || ((d1 < 0) && (d2 < 0))) {
          if (d1 > d2) {
            return -1;
          }
          if (d1 < d2) {
            return 1;
          }
          return 0;
        }
        if (d1 > d2) {
          return +1;
        }
        if (d1 < d2) {
          return -1;
        }
        return 0;

      }
    }


}
