package y.layout.circular;

import java.util.Comparator;
import java.util.Hashtable;

import y.algo.Bfs;
import y.algo.GraphConnectivity;
import y.algo.Groups;
import y.algo.Paths;
import y.algo.SpanningTrees;
import y.algo.Trees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.DefaultLayoutGraph;
import y.util.D;
import y.util.GraphHider;
import y.util.GraphPartitionManager;
import y.util.Maps;

/**
 * This class is an encapsulation of a <code>DefaultLayoutGraph</code>. It enables to
 * hide a certain set of <code>Node</code>s and <code>Edge</code>s. Therefore "super" <code>Node</code>s need to be
 * defined (i.e. certain <code>Node</code>s of the <code>DefaultLayoutGraph</code> will be represented by a single <code>Node</code> of
 * this graph. The same holds for <code>Edge</code>s.
 */
class CircularGroupLayouter extends DefaultLayoutGraph {
  // maps nodes to Nodelists, which contains a subset of
  // nodes belonging to this node
  private NodeMap groupMembers;

  // maps group nodes to the edges of the underlying graph
  // that connect members of the same group
  private NodeMap groupEdges;

  //maps nodes of the underlying graph to their group nodes
  private NodeMap nodeToGroup;

  //maps group nodes to lists of underlying nodes. Filled by
  //buildChildLists
  private NodeMap childLists;
    
  private NodeMap visitedNodes;  //used internally

  // Maps edges to EdgeLists, which contain the underlying
  // edges represented by this edge.
  private EdgeMap edgeGroups;

  //store the underlying graph
  private Graph graph;

  //stores order for the target of the edge within the
  //source node. Only used temporarily. Must be created
  //with createEdgeMap
  private EdgeMap edgeOrder;

  //used for grouping the edges, contains all the edges
  //that have to be removed later
  private Hashtable addedEdges;

  //indicates grouping mode
  byte groupingMode;

  //not used
  byte unusedMode;

  // GROUPING_BICONNECTED groups the nodes according to their biconnected
  // components.
  public static final byte GROUPING_BICONNECTED = 0;

  // GROUPING_BLOCKS groups the nodes according to the blocks of the graph.
  public static final byte GROUPING_BLOCKS = 1;
    
  // GROUPING_DATA_PROVIDER groups the nodes according to the given
  // dataprovider. 
  public static final byte GROUPING_DATA_PROVIDER = 2;

  //denote the rooted node of the tree.
  private Node rootNode;

  //used for hiding the non-tree edges of this graph
  private GraphHider hider;

  //used for hiding the partitioning
  private GraphPartitionManager partitionManager;

  //Used to hide back edges.
  private EdgeList hiddenEdges;

  public static final Object CUSTOM_GROUPS_KEY = "y.layout.circular.CircularLayouter.CIRCULAR_CUSTOM_GROUPS_DPKEY";

  /**
   * This method initializes a new Partition structure to which nodes and edges
   * of the underlying graph can be added.
   * @param graph the underlying graph.
   */
  public CircularGroupLayouter(Graph graph) {

    this.graph = graph;

    //initializes the node and edge maps.
    this.groupMembers = this.createNodeMap();
    this.edgeGroups = this.createEdgeMap();
  }

  /**
   * This Method returns all <code>Node</code>s of the graph represented by the
   * <code>Node</code> n.
   *
   * @param n contains the nodes in the original graph which are represented by the
   *          <code>Node</code> n. n must be an instance of this Partition class!!
   * @return returns a set of <code>Node</code>s. Those <code>Node</code>s belong to the graph
   *         as well.
   */
  NodeList getGroupMembers(Node n) {
    return (NodeList) this.groupMembers.get(n);
  }


  /**
   * Suppose n is a <code>Node</code> which represents some <code>Node</code>s of the graph. This
   * method allows the user to specify those <code>Node</code>s in question.
   *
   * @param n the node which represents a set of <code>Node</code>s.
   * @param l a set of <code>Node</code>s which are represented by the node <code>Node</code> n.
   */
  void setGroupMembers(Node n, NodeList l) {
    this.groupMembers.set(n, l);
  }

  NodeList getChildNodes(Node n) {
    return (NodeList) this.childLists.get(n);
  }

  /**
   * Sets the underlying edges that are represented by the edge e.
   */
  void setEdgeGroup(Edge e, EdgeList e2) {
    this.edgeGroups.set(e, e2);
  }

  /**
   * Computes for each group node the edges of the underlying graph
   * whose source and target both belong to that group.
   */
  public void computeGroupEdges() {

    if (groupEdges == null) {
      groupEdges = createNodeMap();
    }

    //map nodes of underlying graph onto integer
    int[] nodeToInt = new int[graph.nodeCount()+1];

    //Contains the next group number. Starts
    //with 1, since 0 means node does not belong to any group.
    int groupNumber = 1;

    //Look at all nodes, compute their edges.
    NodeCursor nc = nodes();

    while (nc.ok()) {

      NodeList members = getGroupMembers(nc.node());

      //set up groupnumbers
      NodeCursor members2 = members.nodes();

      while (members2.ok()) {
        nodeToInt[ members2.node().index()] = groupNumber;
        members2.next();
      }

      //construct the edges and insert them
      EdgeList groupEdges = new EdgeList();

      NodeCursor nc2 = members.nodes();

      while (nc2.ok()) {
        Node v = nc2.node();

        //take the current number of the group
        int vGroup = nodeToInt[v.index()];

        //check the edges of the original graph.
        //if the target is in the group of the
        //source, add the edge to the list
        EdgeCursor ec = v.outEdges();

        while (ec.ok()) {
          Edge e = ec.edge();

          int wGroup = nodeToInt[e.target().index()];

          if (wGroup == vGroup) {
            groupEdges.push(e);
          }

          ec.next();
        }

        nc2.next();
      }

      //groupEdges now contains all the edges
      this.groupEdges.set(nc.node(), groupEdges);

      nc.next();

      //increase groupnumber
      groupNumber++;
    }
  }

  /**
   * Adds each underlying node that is an end point of a represented edge
   * to the child list of its own group node.
   */
  void buildChildLists() {

    //create neccesary maps
    childLists = createNodeMap();

    visitedNodes = graph.createNodeMap();

    //insert an empty child list for each node
    NodeCursor nc = this.nodes();

    while (nc.ok()) {
      Node v = nc.node();

      NodeList childLists = new NodeList();
      this.childLists.set(v, childLists);

      nc.next();
    }

    //loop through edges and add underlying nodes
    EdgeCursor ec = this.edges();

    while (ec.ok()) {
      Edge e = ec.edge();

      EdgeCursor ec2 = getEdgeGroup(e).edges();

      //each e is represented by several edges in the orig. graph
      while (ec2.ok()) {
        e = ec2.edge();

        Node u = e.source();
        Node v = e.target();

        Node childNode = u;

        if(!visitedNodes.getBool(childNode)){
         (getChildNodes((Node)nodeToGroup.get(childNode))).add(childNode);
         visitedNodes.setBool(childNode,true);
        }
        childNode = v;

        if(!visitedNodes.getBool(childNode)){
          (getChildNodes((Node)nodeToGroup.get(childNode))).add(childNode);
          visitedNodes.setBool(childNode,true);
        }

        ec2.next();
      }

      ec.next();
    }    
  }

  /**
   * Returns for each node the corresponding set of underlying edges.
   * In other words an edge is in this list, if and only if
   * the source node AND the target node of this edge
   * are also represented in the set of nodes.
   */
  EdgeList getGroupEdges(Node n) {
    return (EdgeList) groupEdges.get(n);
  }

  /**
   * Returns the underlying edges that are represented by the edge e.
   */
  EdgeList getEdgeGroup(Edge e) {
    return (EdgeList) edgeGroups.get(e);
  }

  /**
   * Method to compute the edges of a tree-like L(G), as well as the edges of the
   * <code>Partition</code>s. The behaviour of this method depends on the given <code>groupingMode</code>.
   * This can be one of  <code>GROUPING_BICONNECTED</code> ,
   * <code>GROUPING_BLOCKS</code>  and <code>GROUPING_DATA_PROVIDER</code> .
   */
  public void setGroupingMode(byte mode) {
    this.groupingMode = mode;

    nodeToGroup = graph.createNodeMap();

    switch (mode) {
      case GROUPING_BICONNECTED : {

        //if grouping biconnected components, then use
        //dataprovider implementation
        NodeMap nm = graph.createNodeMap();
        Groups.biconnectedComponentGrouping(graph,nm);
        groupByProvider(nm);
        graph.disposeNodeMap(nm);
      }
        break;
      case GROUPING_BLOCKS :
        groupByBiconnectedComponents();
        break;
      case GROUPING_DATA_PROVIDER :
        DataProvider provider =  graph.getDataProvider(CUSTOM_GROUPS_KEY);
        groupByProvider(provider);
        break;
      default :
        break;
    }

    partitionManager = new GraphPartitionManager( graph, nodeToGroup );
    buildChildLists();
    //groups edges and makes edges match.
    initGrouping();
    //This method computes the edgegroups.
    computeGroupEdges();

    //finally orient the tree
    orientTree();
  }

  /**
   * Groups the graph according to the given data provider.
   * All <code>Node</code> with same <code>key</code> in data provider belong to same group.
   */
  protected void groupByProvider(DataProvider groups) {
    // compute the actual subgraphs
    groupByData(groups);
    // hides all but the edges of a spanning tree
    hideNonTreeEdges();
  }

  /**
   * Groups the graph w.r.t. the grouping info in the data provider, and
   * adds all computes edges of the original graph to the regarding partition.
   * @param groups provides the group key of each node of the underlying graph
   */
  void groupByData(DataProvider groups) {
    Hashtable localNodeGroups = new Hashtable();

    NodeCursor nc = graph.nodes();
    //group all nodes together, based on their value in the data provider
    while (nc.ok()) {
      Node v = nc.node();

      Object nodeData = groups.get(v);

      // null means that this node should be a separate node in the layout
      if (nodeData != null) {
        //get group-node that is stored in the hashtable
        if (!localNodeGroups.containsKey(nodeData)) {
          Node group = this.createNode();

          localNodeGroups.put(nodeData, group);

          //append the node to the set of underlying nodes of this group.
          NodeList nc2 = new NodeList();
          this.groupMembers.set(group, nc2);
          nc2.add(v);

          this.nodeToGroup.set(v, group);
        }
        //there already exists a group-node - add this node
        else {
          Object group = localNodeGroups.get(nodeData);

          NodeList nc2 = (NodeList) this.groupMembers.get(group);
          nc2.add(v);

          this.nodeToGroup.set(v, group);
        }
      }
      //add a group node containing just this node.
      else {
        Node group = this.createNode();

        NodeList nc2 = new NodeList();
        this.groupMembers.set(group, nc2);
        nc2.add(v);

        this.nodeToGroup.set(v, group);
      }

      nc.next();
    }

    //create the edges for the Laying Out graph topology
    EdgeCursor ec = graph.edges();

    while (ec.ok()) {
      Edge e = ec.edge();

      //get the group-nodes of the edge's source and target
      Node u = (Node) this.nodeToGroup.get(e.source());
      Node v = (Node) this.nodeToGroup.get(e.target());

      //edges inside a group get no group edge
      if(u == v){
        ec.next();
        continue;
      }
      Edge edgeExist = null;

      if ((edgeExist = u.getEdge(v)) == null) {
        Edge newEdge = this.createEdge(u, v);

        //insert the correspondent EdgeList.
        EdgeList nc2 = new EdgeList();
        nc2.add(e);

        this.setEdgeGroup(newEdge, nc2);
      }
      //there is already a LG-Edge defined. add this edge to the underlying graph edges
      else {
        this.getEdgeGroup(edgeExist).add(e);
      }

      ec.next();
    }
  }

  /**
   * Suppose <code>this</code> is a partitionned graph that is not already a tree.
   * This method hides all non-tree edges of a spanning tree of the partitionned graph.
   */
  protected void hideNonTreeEdges(){
    //computes a spanning tree with minimum costs
    //putting 1 / (edgeList.size * edgeList.size)
    EdgeMap edgeWeight = createEdgeMap();
    EdgeCursor ec = edges();
    while(ec.ok()){
      Edge e = ec.edge();
      int costs = getEdgeGroup(e).size();
      edgeWeight.setDouble( e , 1.0 / (costs * costs));
      ec.next();
    }

    EdgeList spanningTree = SpanningTrees.minimum(this, edgeWeight);
    boolean[] treeEdge = new boolean[E()];
    hiddenEdges = new EdgeList();
    EdgeCursor cursor = spanningTree.edges();
    while(cursor.ok()){
      treeEdge[cursor.edge().index()] = true;
      cursor.next();
    }
    cursor = edges();
    while(cursor.ok()){
      Edge e = cursor.edge();
      if(!treeEdge[e.index()]){
        hiddenEdges.add(e);
      }
      cursor.next();
    }

    hider = new GraphHider(this);
    hider.hide(hiddenEdges);
    disposeEdgeMap(edgeWeight);
  }
  /**
   * Modifies the graph structure by grouping the nodes based on biconnected components
   */
  void groupByBiconnectedComponents() {
    NodeMap cutNodes = graph.createNodeMap();
    EdgeMap biconnectedComponentMap = Maps.createIndexEdgeMap(new int[graph.E()]);

    //contains the number of biconnected components there are reported
    int numberOfComponents = GraphConnectivity.biconnectedComponents(graph, biconnectedComponentMap, cutNodes);
    EdgeList[] components = GraphConnectivity.toEdgeListArray(graph,
        biconnectedComponentMap,
        numberOfComponents);

    Hashtable componentToBlock = new Hashtable();

    //contains all nodes that are associated with a group
    boolean[] associatedNodes = new boolean[graph.nodeCount()];

    // collect all cutnodes in the graph, and set them apart of any group node
    NodeCursor nc = graph.nodes();

    while (nc.ok()) {
      // current node is cutnode, associate new group node to it!
      Node v = nc.node();

      if (cutNodes.getBool(v)) {
        Node groupNode = this.createNode();

        //append the node to the set of underlying nodes of this group.
        NodeList nc2 = new NodeList();
        nc2.add(v);
        this.groupMembers.set(groupNode, nc2);

        componentToBlock.put(v, groupNode);
        this.nodeToGroup.set(v, groupNode);
      }
      nc.next();
    }

    for (int i = 0; i < components.length; i++) {
      EdgeList component = components[i];

      // a component consisting of a single edge between two cutnodes
      // is represented by an edge between their group nodes

      //u,v are group nodes!
      if(component.size() == 1 &&
          (cutNodes.getBool(component.firstEdge().source())&&
              cutNodes.getBool(component.firstEdge().target()))){

            Node u = (Node)componentToBlock.get(component.firstEdge().source());

            Node v = (Node)componentToBlock.get(component.firstEdge().target());

            Edge newEdge = (Edge) this.createEdge(u, v);

            //the only one edge in the edge list should be associated with this
            //new edge
            EdgeList nc3 = new EdgeList();
            nc3.add(component.firstEdge());
            this.setEdgeGroup(newEdge, nc3);

            continue;
      }
      // new component, first determine group node of it
      Node groupNode = this.createNode();

      //append the node to the set of underlying nodes of this group.
      NodeList nc2 = new NodeList();

      /*collect all non-cutnodes of the component, and associate them to the
       current partition
       */
      EdgeCursor ec = component.edges();

      while (ec.ok()) {
        Edge e = ec.edge();

        if (!associatedNodes[e.source().index()]) {
          if(!cutNodes.getBool(e.source())){ //ignore nodes that are already in group
            nc2.add(e.source());
            associatedNodes[e.source().index()] = true;

            this.nodeToGroup.set(e.source(), groupNode);
          }
        }

        if (!associatedNodes[e.target().index()]) {
          if(!cutNodes.getBool(e.target())){  //ignore nodes that are already in group
            nc2.add(e.target());
            associatedNodes[e.target().index()] = true;

            this.nodeToGroup.set(e.target(), groupNode);
          }
        }

        ec.next();
      }
      this.groupMembers.set(groupNode, nc2);

      componentToBlock.put(component, groupNode);
    }

    EdgeList[] contains = new EdgeList[graph.edgeCount()];
    Node[] nodes = new Node[2];
    //create the edges
    for (int i = 0; i < components.length; i++) {
      EdgeList currentComponent = components[i];

      //group nodes are lying in the hashtable
      Node currentGroupNode = (Node) componentToBlock.get(currentComponent);

      if (currentGroupNode != null) {
        //indicates that this component was large enough.
        EdgeCursor ec = currentComponent.edges();

        while (ec.ok()) {
          contains[ec.edge().index()] = currentComponent;

          ec.next();
        }
        ec = currentComponent.edges();

        while (ec.ok()) {
          nodes[0] = ec.edge().source();
          nodes[1] = ec.edge().target();

          //check whether one of the source node or target node is a
          //cutnode and has not yet established a link to its component
          for (int j = 0; j < 2; j++) {
            Node v = nodes[j];

            //associated other group node
            Node otherGroupNode = (Node) componentToBlock.get(v);

            if(cutNodes.getBool(v)){

              if(otherGroupNode.getEdge(currentGroupNode) == null){

                //get all the edges in the component, containing this node, and add
                //them to an edge list, that holds the representations
                //of this newly created edge
                EdgeList groupHolder = new EdgeList();

                EdgeCursor toGetRepresentants = v.edges();

                while(toGetRepresentants.ok()){
                  Edge ee = toGetRepresentants.edge();

                  if(!cutNodes.getBool(ee.opposite(v))){
                    if(contains[ee.index()] == currentComponent)
                      groupHolder.add(ee);
                  }

                  toGetRepresentants.next();
                }

                //we have to determine out, which of the edges in the graph are
                //formed by the edge v - currentGroupNode
                Edge groupEdge = (Edge) this.createEdge(currentGroupNode , otherGroupNode);

                //insert the correspondent EdgeList.
                this.setEdgeGroup(groupEdge, groupHolder);
              }

            }

          }

          ec.next();
        }

      }
    }
    graph.disposeNodeMap(cutNodes);
  }

  /**
   * Just for debugging purposes.
   */
  void printNodesAndEdges() {
    D.bug("   Nodes " + new NodeList(graph.nodes()));
    D.bug("   Edges " + new EdgeList(graph.edges()));
  }

  /**
   * Initiates the grouping of the graph. In block grouping mode, the underlying
   * nodes of each group edge with several representatives are connected
   * consecutively by additional edges in the original graph, which are
   * recorded for later removal.
   */
  void initGrouping() {
    addedEdges = new Hashtable();

    if (groupingMode == GROUPING_BLOCKS) {
      EdgeCursor ec = edges();

      while (ec.ok()) {
        Edge e = ec.edge();

        EdgeList representants = getEdgeGroup(e);

        if (representants.size() > 1) {

          EdgeCursor ec2 = representants.edges();
          // connect the nodes of this path
          // consecutively by adding edges
          // to translate the path into a tree-graph

          //start with the first node
          Node pathWalker = getGroupMembers(e.target()).firstNode();

          Node lastNode = ec2.edge().opposite(pathWalker);
          ec2.next();

          //append edges to the current graph for simulating a tree.
          while (ec2.ok()) {

            Node currentNode = ec2.edge().opposite(pathWalker);

            //add the edge if it not yet (anymore) exists
            if (lastNode.getEdge(currentNode) == null) {
              Edge newEdge = graph.createEdge(lastNode, currentNode);

              addedEdges.put(newEdge, Boolean.TRUE);
            }

            lastNode = currentNode;

            ec2.next();
          }
        }
        ec.next();
      }
    }
    //initialize the partitions
    this.partitionManager.initPartitions( nodeToGroup );
  }
  /**
   * Just for debugging purposes.
   */
  void printHierarchy() {

    NodeCursor nc = this.nodes();

    while (nc.ok()) {
      Node i = nc.node();
      D.bu("node " + i + ", subnodes-> [");
      NodeCursor nc2 = this.getGroupMembers(i).nodes();

      while (nc2.ok()) {
        D.bu(" " + nc2.node());

        nc2.next();
      }
      D.bug("]");
      nc.next();
    }

    EdgeCursor ec = this.edges();

    while (ec.ok()) {
      Edge e = ec.edge();

      D.bu("edge "  + e + ", subedges-> [");

      EdgeCursor ecDebug = this.getEdgeGroup(e).edges();

      while (ecDebug.ok()) {
        D.bu(" " + ecDebug.edge());

        ecDebug.next();
      }
      D.bug("]");

      ec.next();
    }
  }

  void removeAddedEdges() {
    EdgeCursor ec = graph.edges();

    while (ec.ok()) {
      if (this.addedEdges.containsKey(ec.edge()))
        graph.removeEdge(ec.edge());

      ec.next();
    }
  }

  /**
   * Iterates over an array of EdgeLists and returns the largest one.
   */
  EdgeList findLargestEdgeList(NodeMap m, EdgeList[] lists) {
    EdgeList result = null;

    int currentMax = -1;

    for (int i = 0; i < lists.length; i++) {
      EdgeList l = lists[i];

      if (l.size() > currentMax) {
        result = l;

        currentMax = result.size();
      }
    }

    return result;
  }
  /**
   * Removes the added edges and disposes the NodeMaps registered at the underlying graph.
   */
  void disposeMaps() {
    removeAddedEdges();

    graph.disposeNodeMap(nodeToGroup);
    graph.disposeNodeMap(visitedNodes);
  }

  protected void findRootNode(){
    //find out which component has the most nodes
    int oldSize = -1;
    Node rootNode = null;

    NodeCursor partCursor = nodes();

    while(partCursor.ok()){
      Node part = partCursor.node();

      if(getGroupMembers(part).size() > oldSize){
        rootNode = part;
        oldSize = getGroupMembers(part).size();
      }

      partCursor.next();
    }

    this.rootNode = rootNode;
  }

  public Node getRootNode(){
    return rootNode;
  }

  /**
   * Determines the root node and directs the tree from it.
   */
  void orientTree(){
    findRootNode();

    Trees.directTree(this, rootNode);
  }

  /**
   * Sorts edges incident to common nodes
   * according to order in edgeOrder.
   */
  void sortEdgesByOrder(){
    Comparator c = new Comparator(){
      public int compare(Object a, Object b){
        Edge e = (Edge)a;
        Edge f = (Edge)b;
        int sourceEdge = edgeOrder.getInt(e);
        int targetEdge = edgeOrder.getInt(f);
        if(sourceEdge > targetEdge){
          return 1;
        }
        else if(sourceEdge < targetEdge){
          return -1;
        }
        else{
          return 0;
        }
      }
    };
    sortEdges(null, c);
  }

  /**
   * Computes the order in which the edges of the given graph
   * are processed during the layout phase.
   * According to this order Layouters can order their edgegroups
   * or align their groups.
   */
  private void computeChildOrder() {
    if(!Trees.isRootedTree(this))
      throw new IllegalArgumentException("Graph must be rooted tree!");
    NodeMap parents = this.createNodeMap();
    NodeCursor nc = nodes();
    while(nc.ok()){
      Node v = nc.node();
      if(v != rootNode)
        parents.set(v, v.predecessors().node());
      nc.next();
    }
    NodeMap nodeDepth = this.createNodeMap();
    NodeList sourceList = new NodeList();
    sourceList.add(rootNode);
    NodeList[] layers = Bfs.getLayers(this, sourceList, nodeDepth);
    NodeList rootNodes = new NodeList(nodes());
    D.bug("Now calculating child order:");
    hider.unhideAll();
    GraphPartitionManager manager = new GraphPartitionManager(this, parents);
    edgeOrder = this.createEdgeMap();
    NodeMap positionInLayer = this.createNodeMap();
    for(int i = 0; i < layers.length; i++){
      NodeCursor layer = layers[i].nodes();
      while(layer.ok()){
        Node v = layer.node();
        //display the detected partition
        manager.displayPartition(v);
        D.bug("   Visiting node "+v);
        D.bug("   Current partition ");
        printHierarchy();
        D.bug("-----------------------------------");
        //order all children
        orderChildren(positionInLayer);
        layer.next();
      }
    }
    manager.unhideAll();
    hider.hide(hiddenEdges);
    nc = nodes();
    while(nc.ok()){
      Node v = nc.node();
      Edge e = v.firstOutEdge();
      while(e != null){
        edgeOrder.setInt(e, positionInLayer.getInt(e.target()));
        e = e.nextOutEdge();
      }
      nc.next();
    }
    disposeNodeMap(positionInLayer);
  }

  private void orderChildren(NodeMap nc){
    //Avoid that nodes in same layer but different connected
    //components are interleaved. Each connected component
    //is displayed and ordered separately.
    NodeMap component = createNodeMap();
    int n = GraphConnectivity.connectedComponents(this, component);
    D.bug("    - Reordering children");
    GraphPartitionManager man = new GraphPartitionManager(this, component);
    int count = 0;
    for(int i = 0; i < n; i++){
      man.displayPartition(new Integer(i));
      D.bug("    - Current Component "+i);
      printHierarchy();
      D.bug("---------------------------");
      assignPositions(nc, count);
      count += N();
    }
    man.unhideAll();
    printHierarchy();
    disposeNodeMap(component);
  }

  private void assignPositions(NodeMap positionInLayer, int start){
    //Algorithm for arranging children:
    //1. find a long path and use its nodes as rank reference
    //2. fill free ranks before and after this long path
    //   with the other nodes such that edges are roughly parallel
    //   to path
    NodeList longPath = Paths.constructNodePath(Paths.findLongPath(this));
    D.bug(3, "      - Found path "+longPath);
    NodeList rank = new NodeList();
    boolean[] visited;
    visited = new boolean[N()];
    int[] position;
    position = new int[N()];
    int r = 0;
    NodeCursor path = longPath.nodes();
    while(path.ok()){
      Node v = path.node();
      visited[v.index()] = true;
      position[v.index()] = r;
      path.next();
      r++;
    }
    int freeLeft = -1;
    int freeRight = longPath.size();
    NodeCursor nc = nodes();
    while(nc.ok()){
      Node v = nc.node();
      int left = 0, right = 0;
      if(!visited[v.index()]){
        D.bug(4, "      - Augmenting node "+v);
        NodeCursor preds = v.neighbors();
        while(preds.ok()){
          Node u = preds.node();
          if(visited[u.index()]){
            left += position[u.index()] - freeLeft;
            right += freeRight - position[u.index()];
          }
          preds.next();
        }
        D.bug("       + Weight for front is "+left);
        D.bug("       + Weight for back is "+right);
        if(left < right){
          position[v.index()] = freeLeft;
          freeLeft--;
        }
        else{
          position[v.index()] = freeRight;
          freeRight++;
        }
        D.bug("       + Set to position "+position[v.index()]);
        visited[v.index()] = true;
        D.bug("       + Free positions at "+freeLeft+" and "+freeRight);
      }
      nc.next();
    }
    NodeCursor counting = nodes();
    while(counting.ok()){
      Node v = counting.node();
      positionInLayer.setInt(v, position[v.index()]-freeLeft-1+start);
      D.bug("      - Current order for "+v+" is "+positionInLayer.getInt(v));
      counting.next();
    }
  }

  /**
   * All partitions are hidden.
   */
  public void hideAllPartitions(){
    partitionManager.hideAll();
  }
  /**
   * All hidden partitions are unhidden.
   */
  public void unhideAllPartitions(){
    partitionManager.unhideAll();
  }
  /**
   * Retrieve the graph structure of the subpartition that is
   * represented by group node v. Only use this method if the
   * current graph is not already unhidden and tree structure
   * of the whole graph is not yet broken.
   */
  public void unhidePartition(Node v){
    partitionManager.unhidePartition(v);
  }
  /**
   * Hide the graph structure of the subpartition that is
   * represented by group node v. Only use this method if you
   * have unhidden a part by using unhidePartition.
   */
  public void hidePartition(Node v){
    partitionManager.hidePartition(v);
  }

  public Node getGroupNode(Node v){
    return (Node)nodeToGroup.get(v);
  }
}
