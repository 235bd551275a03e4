/*
 * Orders all nodes of a graph along a cycle. nodes() first adds temporary edges so the graph is
 * connected and biconnected, unless the connected flag says it already is. buildNodeOrder then
 * removes a minimum-degree node each round and links its neighbors, recording their edges in M. It
 * hides M's edges and walks a long path through what is left, then unhides the edges.
 * orderAlongCycle inserts any node still missing from the walk. The graph field, set by nodes(),
 * is shared by all steps, so nodes() must be the entry point.
 */
package y.layout.circular;

import y.algo.GraphConnectivity;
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
import y.util.GraphHider;
import y.util.pq.ListIntNodePQ;

/**
 * Sequences the nodes of a graph along a cycle.
 */
class CircularNodeSequencer implements y.algo.NodeSequencer{
    Graph graph;
    
    boolean connected = false;
    boolean biconnected = false;
    
    public CircularNodeSequencer() {
    }

    public NodeCursor nodes(Graph graph) {
	this.graph = graph;
	EdgeList tmp = null;
	// Edges added here and at the next step are gathered in tmp so they can be removed once the
	// order is built.
	if (!isConnected()) tmp = GraphConnectivity.makeConnected(graph);
	if (!isBiconnected()) {
	    EdgeList tmp2 = GraphConnectivity.makeBiconnected(graph);
	    if (tmp == null) tmp = tmp2;
	    else tmp.splice(tmp2);
	}
	NodeList nl = buildNodeOrder();
	while (tmp != null && !tmp.isEmpty()) {
            // Dropping the auxiliary edges returns the caller's graph to its input edge set; the
            // node order stays valid.
            graph.removeEdge(tmp.popEdge());
        }
	return nl.nodes();
    }
    public void setBiconnected(boolean biconnected) {
	this.biconnected = biconnected;
	// Clearing biconnectivity also clears connectivity; setting connectivity below forces
	// biconnectivity on, so the two flags never contradict.
	if(!this.biconnected) this.connected = false;
    }
    public boolean isConnected() {
	return connected;
    }
    public void setConnected(boolean connected) {
	this.connected = connected;
	if(this.connected) this.biconnected = true;
    }
    public boolean isBiconnected() {
	//biconnectivity is only assumed if the graph is declared connected
	return this.connected;
    }
    NodeList buildNodeOrder() {
	// With fewer than three nodes any order is already a cycle.
	if(graph.nodeCount() < 3){
	    //trivial case
	    return new NodeList(graph.nodes());
	}
	NodeMap level = graph.createNodeMap();
	NodeMap marked = graph.createNodeMap();
	
	EdgeMap newEdges = graph.createEdgeMap();
	
	// Priorities start at each node's degree and lie between 0 and the maximum degree; the
	// decrements and increments below keep them equal to the current degree.
	ListIntNodePQ pq = new ListIntNodePQ(graph,new DegreeProvider(), 0, maxDegree(graph));
	int k = graph.nodeCount();
	EdgeList M = new EdgeList();
	EdgeList A = new EdgeList(); //temporary structure
	GraphHider hider = new GraphHider(graph);
	// One node is removed per round until three remain. k doubles as this round's stamp in level;
	// since k strictly falls, stale stamps from earlier rounds never match.
	while(k > 3){
	    Node v = pq.popMinNode();
	    //mark neighbors of v
	    Integer current = new Integer(k);
	    NodeCursor nc = v.neighbors();
	    while(nc.ok()){
		Node t = nc.node();
		level.set(t,current);
		marked.setBool(t,false);
		nc.next();
	    }
	    //find marked neigbors of v
	    nc = v.neighbors();
	    while(nc.ok()){
		EdgeCursor ec = nc.node().outEdges();
		while(ec.ok()){
		    Edge e = ec.edge();
		    // The source is the neighbor being scanned, so a target stamped k means the edge joins
		    // two neighbors of v.
		    if(level.getInt(e.target()) == k){
			A.add(e);
			marked.setBool(e.source(),true);
			marked.setBool(e.target(),true);
		    }
		    ec.next();
		}
		nc.next();
	    }
	    // Fewer than degree-1 edges among the neighbors means they may not be linked. Unmarked
	    // neighbors are paired: with unmarked a, b, c, edge a–b is added and c is left in last.
	    if(A.size() < v.degree() - 1){
		//insert new egdes
		Node last = null;
		nc = v.neighbors();
		while(nc.ok()){
		    Node t = nc.node();
		    if(level.getInt(t) == k){
			if(!marked.getBool(t)){
			    //insert edge
			    if(last == null) last = t;
			    else{
				Edge ne = graph.createEdge(last,t);
				newEdges.setBool(ne,true);
				A.add(ne);
				last = null;
			    }
			}
		    }
		    nc.next();
		}
		// An odd leftover is joined to the first neighbor it has no edge to yet.
		if(last != null){
		    nc = v.neighbors();
		    while(nc.ok()){
			Node t = nc.node();
			if(t != last){
			    if(t.getEdge(last) == null){
				//insert edge
				Edge l = graph.createEdge(last,t);
				newEdges.setBool(l,true);
				A.add(l);
				break;
			    }
			}
			nc.next();
		    }
		}
		if(A.size() < v.degree() - 1){
		    //insert additional edges
		    int minDeg = Integer.MAX_VALUE;
		    Node minDegNode = null;
		    nc = v.neighbors();
		    while(nc.ok()){
			Node t = nc.node();
			if(t.degree() < minDeg){
			    minDeg = t.degree();
			    minDegNode = t;
			}
			nc.next();
		    }
		    nc = v.neighbors();
		    while(nc.ok()){
			Node t = nc.node();
			if(minDegNode.getEdge(t) == null){
			    if(minDegNode != t){
				//insert edge
				Edge l = graph.createEdge(minDegNode,t);
				newEdges.setBool(l,true);
				A.add(l);
				if(A.size() >= v.degree() - 1) break;
			    }
			}
			nc.next();
		    }
		}
	    }
	    nc = v.neighbors();
	    //change priorities
	    while(nc.ok()){
		Node t = nc.node();
		// Removing v lowers each neighbor's degree by one.
		pq.decrementPriority(t);
		nc.next();
	    }
	    //raise priorities for inserted edges and add the edges to M
	    EdgeCursor ec = A.edges();
	    while(ec.ok()){
		Edge e = ec.edge();
		if(newEdges.getBool(e)){
		    pq.incrementPriority(e.source());
		    pq.incrementPriority(e.target());
		}
		ec.next();
	    }
	    // splice moves A's edges into M and empties A for the next round.
	    M.splice(A);
	    //hide v
	    hider.hide(v);
	    --k;
	}
	
	//unhide all nodes
	hider.unhideAll();
	pq.dispose();
	
	//remove inserted edges, hide the others
	EdgeCursor ec = M.edges();
	while(ec.ok()){
	    Edge e = ec.edge(); 
	    // An edge can enter M in more than one round; the check skips one already removed or
	    // hidden.
	    if(e.getGraph() != null){
		if(newEdges.getBool(e)){
		    graph.removeEdge(e);
		}
		else graph.hide(e);
	    }
	    ec.next();
	}
	EdgeList cycle = y.algo.Paths.findLongPath(graph);
	NodeList result = new NodeList();
	
	// The start is the endpoint of the first edge not shared with the second: for (a,b),(b,c), b
	// is shared, so the walk starts at a.
	Edge firstEdge = (Edge)cycle.elementAt(0);
	Edge secondEdge = (Edge)cycle.elementAt(1);
	Node current = null;
	if(firstEdge.source() != secondEdge.source() && firstEdge.source() != secondEdge.target()) {
	    current = firstEdge.source();
	} else {
	    current = firstEdge.target();
	}			
	    
	result.add(current);
	ec = cycle.edges();
	while(ec.ok()){
	    // Each step moves to the far end of the next edge, so the list holds one node more than
	    // the path has edges.
	    current = ec.edge().opposite(current);
	    result.add(current);
	    ec.next();
	}
	
	//restore edges
	ec = M.edges();
	while(ec.ok()){
	    Edge e = ec.edge(); 
	    if(!newEdges.getBool(e)){
		if(e.getGraph() == null){
		    graph.unhide(e);
		}
	    }
	    ec.next();
	}
	
	graph.disposeNodeMap(marked);
	graph.disposeEdgeMap(newEdges);
	graph.disposeNodeMap(level);
	
	orderAlongCycle(result);
	return result;
    }
    
    void orderAlongCycle(NodeList cycle){
	// mappedNodes maps each placed node to its list cell. The provider's getBool is true just for
	// unplaced nodes, and its count of placed neighbors is the priority.
	if(cycle.size() < graph.nodeCount()){
	    NodeMap mappedNodes = graph.createNodeMap();
	    ListCell c = cycle.firstCell();
	    while(c != null){
		Node v = (Node)c.getInfo();
		mappedNodes.set(v,c);
		c = c.succ();
	    }
	    ListIntNodePQ pq = new ListIntNodePQ(graph,new MappedNeighborProvider(mappedNodes),0,cycle.size(),new MappedNeighborProvider(mappedNodes));
	    while(!pq.isEmpty()){
		// The unplaced node with the most placed neighbors is placed first. It goes before its
		// first placed neighbor t if it is adjacent to t's cyclic predecessor, so it sits between
		// two neighbors; otherwise it goes after t.
		Node v = pq.popMaxNode();
		NodeCursor nc = v.neighbors();
		while(nc.ok()){
		    Node t = nc.node();
		    if(mappedNodes.get(t) != null){
			ListCell cell = (ListCell)mappedNodes.get(t);
			ListCell pred = cycle.cyclicPred(cell);
			Node pt = (Node)pred.getInfo();
			ListCell vc = null;
			if(v.getEdge(pt) != null){
			    vc = cycle.insertBefore(v,cell);
			}
			else{
			    vc = cycle.insertAfter(v,cell);
			}
			mappedNodes.set(v,vc);
			break;
		    }
		    nc.next();
		}
		nc = v.neighbors();
		while(nc.ok()){
		    Node t = nc.node();
		    if(mappedNodes.get(t) == null){
			// Placing v gives each unplaced neighbor one more placed neighbor, matching the
			// provider's count.
			pq.incrementPriority(t);
		    }
		    nc.next();
		}
	    }
	    graph.disposeNodeMap(mappedNodes);
	    pq.dispose();
	}
    }
  
    int maxDegree(Graph graph){
	int maxDegree = 0;
	NodeCursor nc = graph.nodes();
	while(nc.ok()){
	    Node v = nc.node();
	    maxDegree = Math.max(maxDegree,v.degree());
	    nc.next();
	}
	return maxDegree;
    }

    static class DegreeProvider extends y.util.DataProviderAdapter{
		public int getInt(Object obj) {
			return ((Node)obj).degree();
		}
    }
    
    class MappedNeighborProvider extends y.util.DataProviderAdapter{
	NodeMap mappedNodes;
	MappedNeighborProvider(NodeMap mappedNodes){
	    this.mappedNodes = mappedNodes;
	}
	public int getInt(Object obj) {
	    Node v = (Node)obj;
	    int result = 0;
	    NodeCursor nc = v.neighbors();
	    while(nc.ok()){
		Node t = nc.node();
		if(mappedNodes.get(t) != null) result += 1;
		nc.next();
	    }
	    return result;
	}
	public boolean getBool(Object obj) {
	    Node v = (Node)obj;
	    return mappedNodes.get(v) == null;
	}
    }
}
