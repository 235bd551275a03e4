package y.algo;

import java.util.ArrayList;
import java.util.Stack;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.pq.ArrayIntNodePQ;

/**
 * Computes node rankings.
 * It constructs an <em>initial spanning tree</em> and then uses pivots for
 * finding an <em>optimal spanning tree</em>.
 */
class NetworkSimplex {
  private Graph graph;
  private int[] weight;
  private int[] minLength;
  private int[] rank;
  private Node root;
  private int dfsCounter;
  private int[] postOrder;
  private int[] preOrder;
  private Edge[] treeEdge;
  private int[] depth;
  private EdgeList2[] children;
  private EdgeEntry cursor;
  private boolean[] inTree;
  private EdgeList2 treeEdges;
  private int[] cutValue;
  private int nodeCount;   // just a convenience
  private int edgeCount;   // just a convenience
  private boolean[] reversed;
  private int[] dfsState;
  private int[] stack;
  private int[] offset;
  private Edge[] edgeArray;
  private int[] sourceIndex;
  private int[] targetIndex;
  private EdgeEntry[] childEntries;
  private EdgeEntry[] treeEntries;
  private ArrayList cycleEdges;
  private ArrayList pendingEdges;

  /**
   * Computes the ranking.
   */
  public int computeRanking(Graph graph, NodeMap rank,
               DataProvider weight,
               DataProvider minLength) {
    return computeRanking(graph, rank,weight,minLength,null,null,false);
  }

  /**
   * Computes the ranking.
   */
  public int computeRanking(Graph graph, NodeMap rank,
               DataProvider weight,
               DataProvider minLength,
               DataProvider treeEdgeMarks,
               Node rootNode,
               boolean rankIsFeasible) {

    if (graph.nodeCount() < 1) {
      return 0;
    } else if (graph.nodeCount() == 1) {
      rank.setInt(graph.firstNode(), 0);
      return 1;
    }

    this.graph = graph;
    // initialize data structures
    initialize(rank, weight, minLength, rankIsFeasible, rootNode, treeEdgeMarks);

    // iterate pivots until no leaving edge is available
    Edge leaveEdge;
    while ((leaveEdge = findLeavingEdge()) != null) {
      Edge enterEdge = findEnteringEdge(leaveEdge);
      exchangeTreeEdge(leaveEdge, enterEdge);
    }

    // normalize ranks to start from 0, return number of rank groups in graph
    int maxRank = normalizeRanks();

    // copy ranks to the NodeMap
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      rank.setInt(nc.node(),this.rank[nc.node().index()]);
      nc.next();
    }

    return maxRank;
  }

  /** 
   * Allocates and initializes internal data structures,
   * constructs an intial spanning tree.
   */
  private void initialize(NodeMap rank, DataProvider weight, 
                          DataProvider minLength, boolean isFeasible,
                          Node rootNode, DataProvider treeEdgeMarks) {

    nodeCount = graph.nodeCount();
    edgeCount = graph.edgeCount();

    // copy edge weights into field
    this.weight = new int[edgeCount];
    if (weight != null) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        this.weight[edge.index()] = weight.getInt(edge);
      }
    } else {
      for (int i = 0; i < this.weight.length; i++) {
        this.weight[i] = 1;
      }
    }

    // copy minimal edge length into field
    this.minLength = new int[edgeCount];
    if (minLength != null) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        this.minLength[edge.index()] = minLength.getInt(edge);
      }
    } else {
      for (int i = 0; i < this.weight.length; i++) {
        this.minLength[i] = 1;
      }
    }

    // copy initial node ranks into field
    this.rank = new int[nodeCount];
    if (isFeasible) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        this.rank[node.index()] = rank.getInt(node);
      }
    } else {
      computeInitialRanks();
    }

    // allocate internal fields
    postOrder = new int[nodeCount];
    preOrder = new int[nodeCount];
    depth = new int[nodeCount];
    treeEdge = new Edge[nodeCount];
    cutValue = new int[edgeCount];
    treeEdges = new EdgeList2();

    // take first node as root node of spanning tree if no root node has 
    // been specified
    if(rootNode == null) {
      this.root = graph.nodes().node();
    } else {
      this.root = rootNode;
    }

    childEntries = new EdgeEntry[edgeCount];
    treeEntries = new EdgeEntry[edgeCount];
    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      Edge edge = ec.edge();
      int index = edge.index();
      childEntries[index] = new EdgeEntry(index,edge);
      treeEntries[index] = new EdgeEntry(index,edge);
      ec.next();
    }

    children = new EdgeList2[nodeCount];
    for (int i = 0; i < children.length; i++) {
      children[i] = new EdgeList2();
    }
    this.inTree = new boolean[edgeCount];
    
    if(treeEdgeMarks != null) {
      // take the spanning tree edges from the given marks
      for(EdgeCursor ce = graph.edges(); ce.ok(); ce.next()) {
        Edge edge = ce.edge(); 
        if(treeEdgeMarks.getBool(edge)) inTree[edge.index()] = true;
      }
    } else {
      // construct a spanning tree
      initSpanningTree();
    }

    buildSpanningTree();

    cursor = treeEdges.first;
    this.reversed = new boolean[edgeCount];

    this.dfsState = new int[nodeCount];
    this.offset = new int[nodeCount];
    sourceIndex = new int[edgeCount];
    targetIndex = new int[edgeCount];
    edgeArray = graph.getEdgeArray();
    for(int i = 0; i < edgeCount; i++) {
      Edge edge = edgeArray[i];
      sourceIndex[i] = edge.source().index();
      targetIndex[i] = edge.target().index();
    }
    cycleEdges = new ArrayList(nodeCount);
    pendingEdges = new ArrayList(nodeCount);

    stack = new int[nodeCount];
    // compute cut values
    computeCutValues();
  }

  /**
   * Computes a set of initial ranks for all nodes of the graph.
   * This method is executed if no initial ranks were solicited 
   * for input.
   */
  private void computeInitialRanks() {
    NodeCursor nc = NodeOrders.topological(graph).nodes();
    while (nc.ok()) {
      Node node = nc.node();
      int newRank = rank[node.index()];
      EdgeCursor ec = node.outEdges();
      while (ec.ok()) {
        Edge edge = ec.edge();
        if (newRank + minLength[edge.index()] > rank[edge.target().index()]) {
          rank[edge.target().index()] = newRank + minLength[edge.index()];
        }
        ec.next();
      }
      nc.next();
    }
  }

  /**
   * Constructs an initial spanning tree for the graph.
   */
  private void initSpanningTree() {
    // feasibility
    new RankTightener().tighten(graph, rank, minLength);

    Stack nodeStack = new Stack();
    nodeStack.push(root);
    boolean[] visited = new boolean[nodeCount];
    EdgeCursor[] currentEdge = new EdgeCursor[nodeCount];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      currentEdge[nc.node().index()] = nc.node().edges();
    }
    while (!nodeStack.isEmpty()) {
      Node node = (Node) nodeStack.peek();
      visited[node.index()] = true;
      EdgeCursor ec = currentEdge[node.index()];
      while (ec.ok()) {
        Edge edge = ec.edge();
        Node opp = edge.opposite(node);
        if (!visited[opp.index()] && rank[edge.target().index()]
                - rank[edge.source().index()] - minLength[edge.index()] == 0) {
          inTree[edge.index()] = true;
          nodeStack.push(opp);
          break;
        }
        ec.next();
      }
      if (nodeStack.peek() == node) {
        nodeStack.pop();
      }
    }
  }

  /**
   * Sets up the parent-children relationships for the nodes
   * and the list of tree edges according to the initial spanning tree.
   */
  private void buildSpanningTree() {
    Stack nodeStack = new Stack();
    nodeStack.push(root);
    boolean[] visited = new boolean[nodeCount];
    EdgeCursor[] currentEdge = new EdgeCursor[nodeCount];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      currentEdge[nc.node().index()] = nc.node().edges();
    }
    while (!nodeStack.isEmpty()) {
      Node node = (Node) nodeStack.peek();
      visited[node.index()] = true;
      EdgeCursor ec = currentEdge[node.index()];
      while (ec.ok()) {
        Edge edge = ec.edge();
        Node opp = edge.opposite(node);
        if (!visited[opp.index()] && inTree[edge.index()]) {
          EdgeEntry entry = childEntries[edge.index()];
          entry.childIndex = opp.index();
          children[node.index()].append2(entry);
          treeEdge[opp.index()] = edge;
          treeEdges.append2(treeEntries[edge.index()]);
          nodeStack.push(opp);
          break;
        }
        ec.next();
      }
      if (nodeStack.peek() == node) {
        nodeStack.pop();
      }
    }
  }

  /** 
   * Computes the pre/post order numbering and depth labels
   * and then the cut values of all tree edges.
   */
  private void computeCutValues() {
    // compute post order
    relabelSubtree(root, null, 1, 0);
    // compute cut values iteratively
    int s = graph.nodeCount();
    ArrayIntNodePQ pq = new ArrayIntNodePQ(graph, s + 1);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      pq.add(node, s - depth[node.index()]);
    }
    while (!pq.isEmpty()) {
      computeCutValue(pq.removeMin());
    }
    pq.dispose();
  }

  /** 
   * Computes a cut value for the edge from <code>d</code> to its
   * parent according to the initial spanning tree.
   */
  private void computeCutValue(Node d) {
    if(d == root) return;
    Edge td = treeEdge[d.index()];
    int cutVal = weight[td.index()];
    for (EdgeCursor ec = d.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      int index = edge.index();
      if (this.inTree[index]) {
        if (edge != td) {
          if (isOppositeDirection(edge, td)) {
            cutVal += cutValue[index] - weight[index];
          } else {
            cutVal += weight[index] - cutValue[index];
          }
        }
      } else if (isOppositeDirection(td, edge)) {
        cutVal -= weight[index];
      } else {
        cutVal += weight[index];
      }
    }
    cutValue[td.index()] = cutVal;
  }

  /**
   * Determines if two edges are directed in opposite directions.  
   */
  private boolean isOppositeDirection(Edge edge1, Edge edge2) {
    return (edge1.source() == edge2.target()) 
         || (edge1.target() == edge2.source());
  }

  /** 
   * Relables the subtree rooted by <code>d</code>.
   * During the relabeling, the rank values will be kept consistent 
   * with the edge lengths for edges that do not connect two subtrees. 
   * This kind of edge can be identified by the method {@link #isOutsideSubtree}.
   *
   * @param   d       The root of the subtree to relabel.
   * @param   parent  The direct ancestor of <code>d</code> within the spanning tree.
   * @param   start   Start value for the pre/post order numbering.
   * @param   offset  Depth of <code>d</code> within the spanning tree.
   */
  private void relabelSubtree(Node d, Node parent, int start, int offset) {
    relabelSubtreeIterative(d, parent, start, offset);
  }

  /**
   * Recursive implementation of {@link #relabelSubtree(Node,Node,int,int)}.
   */
  private void relabelFrom(Node d, Node next, int start, int offset) {
    this.dfsCounter = start;
    relabelRecursive(d.index(), next.index(), offset, 0);
  }

  /**
   * Recursive implementation of {@link #relabelSubtree(Node,Node,int,int)}.
   */
  private void relabelRecursive(int currentIndex, int nextIndex, int currentDepth, int offset) {
    preOrder[currentIndex] = dfsCounter;
    depth[currentIndex] = currentDepth;
    if (currentIndex == nextIndex) {
      Edge tmp = treeEdge[nextIndex];
      Node parent = tmp.source();
      offset = (parent.index() == nextIndex) ? 
                     -(minLength[tmp.index()]) 
                   - rank[parent.index()] + rank[tmp.target().index()] :
                  + minLength[tmp.index()]
                   + rank[parent.index()] - rank[tmp.target().index()];
    }
    rank[currentIndex] += offset;
    ++currentDepth;
    for (EdgeEntry entry = children[currentIndex].first;
         entry != null;
         entry = entry.next) {
      relabelRecursive(entry.childIndex, nextIndex, currentDepth, offset);
    }
    postOrder[currentIndex] = dfsCounter++;
  }

  /** 
   * Iterative implementation for {@link #relabelSubtree(Node,Node,int,int)}
   */
  private void relabelSubtreeIterative(Node d, Node parent, int start, int offset) {
    this.dfsCounter = start;
    int sp = 0;
    int nextIndex = (parent == null) ? -1 : parent.index();
    int currentIndex = d.index();
    stack[sp] = currentIndex;
    this.offset[currentIndex] = 0;
    while (sp >= 0) {
      currentIndex = stack[sp];
      if(dfsState[currentIndex] % 2 == 0) {
        int currentOffset = this.offset[currentIndex];
        ++dfsState[currentIndex];
        preOrder[currentIndex] = dfsCounter;
        depth[currentIndex] = offset;
        if(currentIndex == nextIndex) {
          Edge tmp = treeEdge[nextIndex];
          Node parentNode = tmp.source();
          currentOffset = (parentNode == parent) ? 
                         -(minLength[tmp.index()]) 
                       - rank[parentNode.index()] + rank[tmp.target().index()] :
                      + minLength[tmp.index()]
                       + rank[parentNode.index()] - rank[tmp.target().index()];
        }
        rank[currentIndex] += currentOffset;
        ++offset;
        for(EdgeEntry entry = children[currentIndex].first;
             entry != null;
             entry = entry.next) {
          this.offset[entry.childIndex] = currentOffset;
          stack[++sp] = entry.childIndex;
        }
      } else {
        ++dfsState[currentIndex];
        postOrder[currentIndex] = this.dfsCounter++;
        --sp;
        --offset;
      }
    }
  }

  /** 
   * Determines whether an edge lies outside the subtree rooted by <code>node</code> 
   * according to the initial spanning tree.
   */
  private boolean isOutsideSubtree(Edge edge, Node node) {
    return !isBelowEdge(edge, node, root);
  }

  /** 
   * Determines whether exactly one of two nodes lies somewhere below
   * an edge in the spanning tree.
   *
   * @param   edge    The edge that is im sight.
   * @param   node    The node whose position should be checked.
   * @param   anchor  The root node of the spanning tree.
   * @return  <code>true</code> if exactly one of the nodes <code>node</code> and
   *          <code>anchor</code> lies in the subtree below the edge <code>edge</code>;
   *          otherwise <code>false</code>.
   */
  private boolean isBelowEdge(Edge edge, Node node, Node anchor) {
    return isBelowEdgeIndices(edge.target().index(),edge.source().index(),node.index(),anchor.index());
  }

  /** 
   * Determines whether exactly one of two nodes lies somewhere below
   * an edge in the spanning tree.
   *
   * @param   target  The index of the target node of the edge.
   * @param   source  The index of the source node of the edge.
   * @param   node    The index of the node whose position should be checked.
   * @param   anchor  The index of the root node of the spanning tree.
   * @return  <code>true</code> if exactly one of the nodes <code>node</code> and
   *          <code>anchor</code> lies in the subtree below the edge;
   *          otherwise <code>false</code>.
   */
  private boolean isBelowEdgeIndices(int target, int source, int node, int anchor) {
    int lowPostOrder;
    int lowPreOrder;
    if (postOrder[target] > postOrder[source]) {
      lowPostOrder = postOrder[source];
      lowPreOrder = preOrder[source];
    } else {
      lowPostOrder = postOrder[target];
      lowPreOrder = preOrder[target];
    }
    int pNode = postOrder[node];
    int pAnchor = postOrder[anchor];
    return !((lowPreOrder <= pNode && lowPreOrder <= pAnchor
              && lowPostOrder >= pNode && lowPostOrder >= pAnchor)
             || ((lowPreOrder > pNode || lowPostOrder < pNode)
                 && (lowPreOrder > pAnchor || lowPostOrder < pAnchor)));
  }

  /** 
   * Finds all edges that lie on the path between two given nodes
   * in the spanning tree.
   * All these cycle edges will be stored in the <code>ArrayList</code> <code>retVal</code>
   * given as a parameter, in the order of the walk from <code>nodeA</code> to <code>nodeB</code>. <br>
   * For each collected edge, the boolean array <code>reverse</code> is set to
   * <code>true</code> if the edge points against the direction of that walk.
   * 
   * @return The node where the two tree paths meet.
   */
  private Node collectCycleEdges(Node nodeA, Node nodeB, ArrayList retVal, boolean[] reverse) {
    int nodeAIdx = nodeA.index();
    int nodeBIdx = nodeB.index();

    pendingEdges.clear();
    while (depth[nodeAIdx] < depth[nodeBIdx]) {
      Edge tmp = treeEdge[nodeBIdx];
      pendingEdges.add(tmp);
      reverse[tmp.index()] = tmp.target() != nodeB;
      nodeB = tmp.opposite(nodeB);
      nodeBIdx = nodeB.index();
    }
    while (depth[nodeAIdx] > depth[nodeBIdx]) {
      Edge tmp = treeEdge[nodeAIdx];
      retVal.add(tmp);
      reverse[tmp.index()] = tmp.source() != nodeA;
      nodeA = tmp.opposite(nodeA);
      nodeAIdx = nodeA.index();
    }
    while (nodeA != nodeB) {
      Edge tmp = treeEdge[nodeAIdx];
      retVal.add(tmp);
      reverse[tmp.index()] = tmp.source() != nodeA;
      nodeA = tmp.opposite(nodeA);
      nodeAIdx = nodeA.index();
      tmp = treeEdge[nodeBIdx];
      pendingEdges.add(tmp);
      reverse[tmp.index()] = tmp.target() != nodeB;
      nodeB = tmp.opposite(nodeB);
      nodeBIdx = nodeB.index();
    }
    for (int i = pendingEdges.size() - 1; i >= 0; i--) {
      retVal.add(pendingEdges.get(i));
    }
    return nodeA;
  }

  /** 
   * Finds a leaving edge according to the optimal strategy.
   */
  private Edge findLeavingEdge() {
    int counter = 0;
    while (counter++ < nodeCount) {
      if (cursor == null) {
        cursor = treeEdges.first;
      }
      Edge tEdge = cursor.edge;
      int index = cursor.index;
      cursor = cursor.next;
      if (cutValue[index] < 0) {
        return tEdge;
      }
    }
    return null;
  }

  /** 
   * Finds an entering edge according to the optimal strategy.
   */
  private Edge findEnteringEdge(Edge leave) {
    int minIndex = -1;
    int minSlack = Integer.MAX_VALUE;
    Node target = leave.target();
    int sourceIndex = leave.source().index();
    int targetIndex = target.index();
    int postTarget = postOrder[targetIndex];
    int minPost;
    int minPre;
    if (postOrder[sourceIndex] > postOrder[targetIndex]) {
      minPost = postOrder[targetIndex];
      minPre = preOrder[targetIndex];
    } else {
      minPost = postOrder[sourceIndex];
      minPre = preOrder[sourceIndex];
    }
    for (int i = this.edgeCount-1; i >= 0; i--) {
      int seIndex = this.sourceIndex[i];
      int teIndex = this.targetIndex[i];
      int ps = postOrder[seIndex];
      int pt = postOrder[teIndex];
      // exactly one end of the edge lies below the leaving edge
      if ((minPre > ps || minPre > pt || minPost < ps || minPost < pt)
          && ((minPre <= ps && minPost >= ps) || (minPre <= pt && minPost >= pt))
          // the edge's target and the leaving edge's target lie on different sides
          && (minPre > postTarget || minPre > pt || minPost < postTarget || minPost < pt)
          && ((minPre <= postTarget && minPost >= postTarget) || (minPre <= pt && minPost >= pt))) {
        int slack = rank[this.targetIndex[i]]
                     - rank[this.sourceIndex[i]] - minLength[i];
        if (minSlack > slack) {
          minSlack = slack;
          minIndex = i;
        }
      }
    }
    return this.edgeArray[minIndex];
  }

  /** 
   * Inserts a new edge in to the spanning tree, thereby updating all
   * internal dtructures, and deletes the leaving edge.
   */
  private void exchangeTreeEdge(Edge leave, Edge enter) {
    cycleEdges.clear();
    Node oldNode;
    Node currentNode;
    Edge currentEdge;
    int leaveCutVal;
    boolean fromHeadToTail;
    int leaveIdx = leave.index();
    int enterIdx = enter.index();
    Node enterSource = enter.source();
    Node enterTarget = enter.target();
    if (isOutsideSubtree(leave, enterTarget)) {
      currentNode = enterSource;
      reversed[enterIdx] = true;
      oldNode = collectCycleEdges(enterSource, enterTarget, cycleEdges, reversed);
    } else {
      currentNode = enterTarget;
      reversed[enterIdx] = false;
      oldNode = collectCycleEdges(enterTarget, enterSource, cycleEdges, reversed);
    }
    currentEdge = enter;
    fromHeadToTail = true;
    leaveCutVal = cutValue[leaveIdx];
    boolean rev = reversed[leaveIdx];
    int currentNodeIdx = currentNode.index();
    for (int i = 0; i < cycleEdges.size(); i++) {
      Edge tmp = (Edge) cycleEdges.get(i);
      int tmpIdx = tmp.index();
      if (reversed[tmpIdx] == rev) {
        cutValue[tmpIdx] -= leaveCutVal;
      } else {
        cutValue[tmpIdx] += leaveCutVal;
      }
      if (fromHeadToTail) {
        treeEdge[currentNodeIdx] = currentEdge;
        Node tmpNode = currentNode;
        currentNode = tmp.opposite(currentNode);
        currentNodeIdx = currentNode.index();
        EdgeEntry entry = childEntries[tmpIdx];
        children[currentNodeIdx].remove(entry);
        if (tmp != leave) {
          children[tmpNode.index()].append2(entry);
          entry.childIndex = currentNodeIdx;
          currentEdge = tmp;
        } else {
          fromHeadToTail = false;
        }
      }
    }
    int enterCutVal = rev == reversed[enterIdx] ? -leaveCutVal : leaveCutVal;
    cutValue[enterIdx] = enterCutVal;
    this.inTree[leaveIdx] = false;
    this.inTree[enterIdx] = true;

    treeEdges.remove(treeEntries[leaveIdx]);
    treeEdges.append2(treeEntries[enterIdx]);

    int roIndex = oldNode.index();

    EdgeEntry entry = childEntries[enterIdx];
    if (isOutsideSubtree(leave, enterSource)) {
      entry.childIndex = enterTarget.index();
      children[enterSource.index()].append2(entry);
      relabelSubtree(oldNode, enterTarget, preOrder[roIndex], depth[roIndex]);
    } else {
      entry.childIndex = enterSource.index();
      children[enterTarget.index()].append2(entry);
      relabelSubtree(oldNode, enterSource, preOrder[roIndex], depth[roIndex]);
    }
  }

  /** 
   * Normalizes the set of ranks to start with a minimum rank value of 0.
   * @return  the number of rank groups in the graph, or (maximum integer rank value) - (minimum integer rank value) + 1,
   *          to be precise
   */
  private int normalizeRanks() {
    int minRank = Integer.MAX_VALUE;
    int maxRank = (Integer.MIN_VALUE + 1);
    for (int i = 0; i < this.rank.length; i++) {
      int tmp = this.rank[i];
      if (tmp < minRank) {
        minRank = tmp;
      }
      if (tmp > maxRank) {
        maxRank = tmp;
      }
    }
    if (minRank != 0) {
      for (int i = 0; i < this.rank.length; i++) {
        this.rank[i] -= minRank;
      }
      maxRank -= minRank;
    }
    return maxRank + 1;
  }

  /** Simple consistency check for the spanning tree structure.*/
  private void checkConsistency() {
    NodeList stack = new NodeList();
    stack.add(root);
    boolean consistent = true;
    boolean[] visited = new boolean[nodeCount];
    while (!stack.isEmpty()) {
      Node node = stack.popNode();
      visited[node.index()] = true;
      for (EdgeEntry entry = children[node.index()].first;
           entry != null; entry = entry.next)
      {
        Edge edge = edgeArray[entry.index];
        stack.push(edge.opposite(node));
        if (treeEdge[edge.opposite(node).index()] != edge) {
          consistent = false;
          System.out.println("Parent inconsistent");
        }
        if (!this.inTree[entry.index]) {
          consistent = false;
          System.out.println("treeEdge mark inconsistent");
        }
        if(visited[edge.opposite(node).index()]) {
          consistent = false;
          System.out.println("Loop !");
        }
        if (rank[edge.target().index()] - rank[edge.source().index()] - minLength[edge.index()] != 0) {
          consistent = false;
          System.out.println("Slack int Tree != 0");
        }
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      if (rank[edge.target().index()] - rank[edge.source().index()] - minLength[edge.index()] < 0) {
        consistent = false;
        System.out.println("Slack < 0");
      }
    }
    for(int i = 0; i < nodeCount; i++) {
      if(!visited[i]) {
        consistent = false;
        System.out.println("Node not visited !");
      }
    }
    System.out.println("Conistent:" + consistent);
  }

  static final class EdgeList2 {
    public EdgeEntry first;
    public EdgeEntry last;

    public void append2(EdgeEntry entry) {
      entry.prev = null;
      entry.next = null;
      if (this.last == null) {
        this.last = entry;
        this.first = entry;
      } else {
        this.last.next = entry;
        entry.prev = this.last;
        this.last = entry;
      }
    }
    public void remove(EdgeEntry entry) {
      if (entry != this.first) {
        entry.prev.next = entry.next;
      } else {
        this.first = entry.next;
      }
      if (entry != this.last) {
        entry.next.prev = entry.prev;
      } else {
        this.last = entry.prev;
      }
    }
    public void clear() {
      this.last = null;
      this.first = null;
    }
  }

  final static class EdgeEntry {
    EdgeEntry next;
    EdgeEntry prev;
    final int index;
    int childIndex;
    final Edge edge;
    EdgeEntry(int index, Edge edge) {
      this.index = index;
      this.edge = edge;
    }
  }
}
