/*
 * Computes a minimum cost flow on a Graph by successive shortest paths with capacity scaling,
 * using Dijkstra on reduced costs that node potentials keep non-negative. minCostFlow first copies
 * the providers into arrays indexed by Edge.index() and Node.index() through initialize. It then
 * temporarily adds a high-cost edge pair between every node and the first node, shifts lower
 * bounds into node excesses and reverses negative-cost edges. Next it halves a threshold delta
 * from a power of two down to 1; each phase saturates or empties edges whose reduced cost has the
 * wrong sign, then pushes excess along paths found by findAugmentingPath, which also updates the
 * potentials. Finally it undoes the reversals, removes the extra edges, fails if any of them
 * carried flow, writes flows and shifted potentials, and can verify the result with a Bellman-Ford
 * cycle search. All arrays and the queue are instance fields reused by every run, so one instance
 * must not serve two calls at once.
 */
package y.algo;

import java.util.ArrayList;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.util.Timer;
import y.util.pq.IntNodePQ;
import y.util.pq.TreeIntNodePQ;

/**
 *  Computes a <b>min cost</b> flow fitting all basic constraints
 *  for a network.
 *  @see #minCostFlow(Graph, DataProvider, DataProvider, DataProvider, DataProvider, EdgeMap, NodeMap)
 *  @see #minCostFlowZeroLower(Graph, DataProvider, DataProvider, DataProvider, EdgeMap, NodeMap)
 *  @see #minCostFlowBetween(Graph, Node, Node, DataProvider, DataProvider, EdgeMap, NodeMap)
 */
public class MinCostFlow {

  /**
   * Graph of the current run; minCostFlow adds edges to it and reverses some of its edges, and
   * undoes both before it returns or reports infeasibility.
   */
  private Graph graph;

	/**
	 * Bound arrays sized to the edge count of the graph as passed in; only real edges are looked
	 * up in them.
	 */
	private int [] lowerBound;
	private int [] upperBound;

  /**
   * cost keeps the original signed costs, which are used again for the returned total and for the
   * optional check; supply holds the per-node supplies.
   */
  private int [] cost;
  private int [] supply;

  //  array for Dijkstra distances
  //  in the augmenting path computation
	private int [] distance;

  //	vector for node potentials (dual variables)
  private int [] potential;

  //	vector for the edge flows
  private int [] flow;

  //  number of edges in the graph
  private int edgeCount;

  //  number of nodes in the graph
  private int nodeCount;

  //  value to determine an infinite edge capacity
  private int infiniteCapacity;

	//	encapsulates statistics for the min cost flow
  private MinCostFlowStatistics statistics = new MinCostFlowStatistics();

  //	if checking is enabled or not
	private boolean checkEnabled = false;

  //	priority queue for the Diikstra shortest path
  //	computation in augmenting path
  private IntNodePQ queue;

  //  flag whether to use a user given
  //  priority queue or creating a default
  //  queue for each computation
  private boolean useDefaultQueue = true;

  /**
   *  Default Constructor
   */
  public MinCostFlow() {
  }

  /**
   * Reports the counters and time of the latest run; if that run threw, the time still reads "0"
   * because stop is only reached at the end of a successful run.
   */
  public String getStatistics(){
    return statistics.toString();
  }

  /**
   *  Enables checking of results
   *  By calling this method with <code>true</code> checking
   *  is enabled after each calculation. The default
   *  parameter is <code>false</code> which disables checking.
   *  Note that if checking is enabled and an error is detected
   *  an unchecked exception with an explanatory message
   *  will be thrown.
   */
  public void setCheckEnabled(boolean enabled){
    checkEnabled = enabled;
  }

  /**
   *  Use an user priority queue instance
   *  in each run of the computation.
   */
  public void setPriorityQueue(IntNodePQ queue){
    // After this call every later run reuses this queue, cleared at the start of each path search,
    // instead of building a new TreeIntNodePQ; no method here sets useDefaultQueue back to true.
    useDefaultQueue = false;
    this.queue = queue;
  }

  /**
   *  Compute a <b>minCost</b> flow satisfying given basic constraints for a Graph.
   *  Note that in order to work correctly the upper and lower bounds as well as the
   *  supply values must be non deficient and the supplies must sum to zero.  In particular
   *  for each edge <i>e</i> of the Graph G the following expressions must hold:
   *  <ol>
   *  <li>uCap[e] >= 0</li>
   *  <li>lCap[e] >= 0</li>
   *  <li>lCap[e] <= uCap[e]</li>
   *  </ol>
   *  In addition the following equation must hold:
   *  SUM(v in G | supply[v]) = 0
   *  <p>
   *  The result is communicated by <i>flow</i> and <i>potential</i> values. The
   *  result <i>flow</i> is provided for each edge <i>e</i> by <code>flowMap.getInt(e)</code>
   *  after calling this algorithm and the <i>potential</i> of each node <i>v</i> is provided
   *  by <code>potentialMap.getInt(v)</code>.
   *  <p>
   *  The parameter values <code>uCap, cost</code> and <code>supply</code> must be
   *  non-null. If <code>lCap</code> is null, all lower bounds are zero.
   *
   * @param graph the Graph for which we look for a min cost flow.
   * @param lCap Provider object that stores the lower bounds for each edge of G.
   * @param uCap Provider object that stores the upper bounds for each edge of G.
   * @param cost Provider object that stores the cost (or weight) for each edge of G.
   * @param supply Provider object that stores the integral supply value for each node of G.
   * @param flowMap EdgeMap instance where the result for the <b>flow</b> will be stored for each edge.
   * @param potentialMap NodeMap instance that where the result for the <b>potential</b> will be stored
   * for each node. <b>Note:</b> This value may be null. In this case the corresponding values of the result
   * are not stored and can not be retrieved later.
   * @return the resulting cost of the minimum cost flow, that is the sum of flow on each edge times
   * the weight of this edge.
   */
	public int minCostFlow(
		Graph graph,
		DataProvider lCap,
		DataProvider uCap,
		DataProvider cost,
		DataProvider supply,
		EdgeMap flowMap,
		NodeMap potentialMap)
	{
    // The statistics are reset before any input check, so they always describe the latest call,
    // including one that fails.
    statistics.reset();
		//  initialize the data arrays with the values available
		//  and check the correctness of the graph
		initialize(graph, lCap, uCap, cost, supply);

		//	to avoid overflow some computations are done
		//	take first the maximum of cost, capacity and supply
		int maxCost = 0;
		int maxCap = 0;
		for(EdgeCursor ec = this.graph.edges(); ec.ok(); ec.next()){
      int i = ec.edge().index();
			int m = java.lang.Math.abs(this.cost[i]);
			if (m > maxCost)
				maxCost = m;
			if (this.upperBound[i] > maxCap)
				maxCap = this.upperBound[i];
		}

		// maxPathCost becomes the cost of every helper edge and must fit in an int; dividing
		// instead of multiplying tests this without overflowing. Example: 1000 nodes allow a
		// maximum absolute cost of 2147483. An empty graph makes this division throw
		// ArithmeticException.
		if ((Integer.MAX_VALUE / this.nodeCount) < maxCost)
			throw new RuntimeException("MinCostFlow Error: maxPathCost overflow!");

		// A simple path has fewer than nodeCount edges, each costing at most maxCost, so one
		// helper edge is never cheaper than a path of real edges.
		int maxPathCost = maxCost * this.nodeCount;

		EdgeList dummyEdges = new EdgeList();

		// The first node acts as hub: every other node gets one edge to it and one edge from it,
		// so the helper edges alone join any two nodes within two steps.
		Node root = this.graph.firstNode();

		//	add bidirectional dummy edges from all nodes to the root node
		//	with edge cost = maxPathCost
		//	this will ensure a flow from each node to the root node (and back)
		//	with maximum capacity but 'high' cost -> theses dummy edges will only
		//	be used if no 'real' flow can be found
		for(NodeCursor nc = this.graph.nodes(); nc.ok(); nc.next()){
			Node n = nc.node();
			if (n != root){
				Edge e;
				e = this.graph.createEdge(n, root);
				dummyEdges.add(e);
				e = this.graph.createEdge(root, n);
				dummyEdges.add(e);
			}
		}

    // edgeCount now also counts the 2 * (nodeCount - 1) helper edges, so the arrays allocated
    // below cover them as well.
    this.edgeCount = this.graph.edgeCount();

		//	initialize node potentials with zero
		this.potential = new int[this.nodeCount];

		// locally used vectors (arrays)
		 //	vector for the edge flows
		this.flow = new int[this.edgeCount];

		// vector for excess nodes
		int  [] excess = new int [this.nodeCount];
		// vector for the shortest path predecessor tree
		Edge [] pred   = new Edge[this.nodeCount];

		// local counterparts of *upperBound and *cost, resp.
		int [] uCapVector = new int [this.edgeCount];
		int [] eCost      = new int [this.edgeCount];

		// vector for the residual capacities
		int [] residualCap = new int[this.edgeCount];

		//	stores reversed edges
		EdgeList reversedEdges = new EdgeList();

		//	initialize the excess of each node with its supply
		//	and include the supplies in the maximum capacity
		NodeCursor nc = this.graph.nodes();
		// Each excess starts at the node's supply; absolute supplies also raise maxCap, so the
		// starting delta is large enough for them.
		while (nc.ok()){
			int i = nc.node().index();
			int m = this.supply[i];
			int a = Math.abs(m);
			if(a > maxCap)
				maxCap = a;
			excess[i] = m;
			nc.next();
		}

		//	initialize dummy edges
		for(EdgeCursor ec = dummyEdges.edges(); ec.ok(); ec.next()){
      int i = ec.edge().index();
			// Helper edges get unbounded capacity and the high cost; their uCapVector value of
			// Integer.MAX_VALUE is how the next loop recognizes them.
			uCapVector[i] = Integer.MAX_VALUE;
			eCost[i] = maxPathCost;
			residualCap[i] = Integer.MAX_VALUE;
		}

		//	initialize all 'real' edges, reduce the excess by lower bounds
		//	and reverse edges with negative cost,
		//	this will ensure that initially all remaining edges
		//	have non-negative cost
		for(EdgeCursor ec = this.graph.edges(); ec.ok(); ec.next()){

			Edge edge = ec.edge();

			int i = edge.index();
			int src = edge.source().index();
			int tgt = edge.target().index();

			// Real edges still read 0 in the freshly allocated uCapVector, so only the helper
			// edges marked above are skipped here.
			if (uCapVector[i] != Integer.MAX_VALUE){

        // local counterparts of *upperBound and *cost, resp.
				uCapVector[i] = this.upperBound[i];
				eCost      [i] = this.cost    [i];

				// A lower bound is sent in advance: it leaves the source's excess, enters the
				// target's and is taken off the capacity, so the rest of the run only decides flow
				// above the bound. Example: lower 2, upper 5 leaves capacity 3, with the source's
				// excess lowered by 2 and the target's raised by 2; the bound is added back at the
				// end.
				int m = this.lowerBound[i];
				if (m != 0){
					excess[src]	 -= m;
					excess[tgt]	 += m;
					uCapVector[i] -= m;
				}
				residualCap[i] = uCapVector  [i];
				// A negative-cost edge is treated as fully used: its remaining capacity moves from
				// source to target excess, and the edge is reversed with the negated cost, so flow
				// on the reversed edge means flow withdrawn from the original. Example: cost -4,
				// capacity 3 becomes a cost 4 edge; a final flow of 1 on it means 2 on the
				// original edge.
				if (eCost[i] < 0){
					reversedEdges.add(edge);
					excess		  [src] -= uCapVector[i];
					excess        [tgt] += uCapVector[i];
					eCost         [i]    = -eCost[i];
					this.graph.reverseEdge(edge);
				}
			}
		}

		//	initialize deltaRange
		int delta = 1;
		{
			// delta starts as the smallest power of two above maxCap * edgeCount / nodeCount².
			// Example: maxCap 10, edgeCount 20 and nodeCount 4 give tmp 12, so delta goes 1, 2, 4,
			// 8, 16 and starts at 16. If tmp is 0, delta stays 1 and only one phase runs.
			int tmp = (maxCap * this.edgeCount) / (this.nodeCount * this.nodeCount);
			while (tmp >= delta)
				delta = delta * 2;
		}

		//	start capacity scaling improve solution
		while (delta > 0) {

      // One scaling phase per pass; the last phase runs with delta 1 and moves single units, so
      // integer data end with an exact result.
      statistics.scalings ++;

			//	saturate edges with negative reduced cost and
			//	residual cap >= delta or positive reduced
			//	cost and flow >= delta

			//	maintain excess of nodes
			for(EdgeCursor ec = this.graph.edges(); ec.ok(); ec.next()){

				Edge e = ec.edge();
        int j = e.index();

				int tgt  = e.target().index();
				int src  = e.source().index();

				// Reduced cost in the same form findAugmentingPath uses; Dijkstra there needs it
				// non-negative on every arc that can carry at least delta.
				int redCost = eCost[j] + this.potential[src] - this.potential[tgt];

				// An arc with negative reduced cost and at least delta residual capacity is
				// filled, and an edge with positive reduced cost and at least delta flow is
				// emptied. Both move the amount between the end nodes' excesses and restore the
				// optimality condition for the current delta after the potentials changed.
				if (residualCap[j] >= delta && redCost < 0){
					excess        [tgt] += residualCap[j];
					excess        [src] -= residualCap[j];
					this.flow     [j]	 = uCapVector  [j];
					residualCap   [j]	 = 0;
				}
				else{
					if (this.flow[j] >= delta && redCost > 0){
						excess        [src] += this.flow    [j];
						excess        [tgt] -= this.flow    [j];
						this.flow     [j]    = 0;
						residualCap   [j]    = uCapVector  [j];
					}
				}
			}

			//	correct negative/positive excess deficits using
			//	the current delta
			for(NodeCursor ncursor = this.graph.nodes(); ncursor.ok(); ncursor.next()){

				Node v = ncursor.node();
        int j  = v.index();

        //  while the node has enough excess
				while (excess[j] >= delta){

          statistics.augmentations ++;

					// root2 has excess at most -delta; pred now holds, for every reached node, the
					// edge through which it was last relaxed, which traces the path back to v.
					Node root2 = findAugmentingPath(v, delta, eCost, residualCap, this.flow, excess, pred);

          //  found no more shortest paths
					if(root2 == null)
						break;

					int root2Index = root2.index();

					//	start with the excess of the current node
					//	and reduce it to the bottleneck of the path
					int flowVal = excess[j];

					//	set flow using the shortest paths
					for (Node w = root2; w != v;){

						Edge e  = pred  [w.index()];
						int  k  = e.index();

						int temp;
						// If w is the edge's target, the path used the edge forward and is limited
						// by its residual capacity; otherwise it used it backward and can only
						// cancel the flow already on it.
						if (w == e.target()) {
							temp = residualCap[k];
							w = e.source();
						}
						else{
							temp = this.flow    [k];
							w = e.target();
						}
						if (temp < flowVal) flowVal = temp;
					}

					//	check if we may send more than needed by the
					//	demand node root2
					if (flowVal > -excess[root2Index])
						flowVal = -excess[root2Index];

					//	reset flow path now with the value flowVal passing it
					for (Node w = root2; w != v;){

						Edge e  = pred  [w.index()];
						int  k  = e.index();

						// The same direction test decides whether the path adds flow or cancels
						// it; residualCap always moves by the opposite amount, so flow plus
						// residualCap stays equal to uCapVector.
						if(w == e.target()){
							this.flow     [k] += flowVal;
							residualCap   [k] -= flowVal;
							w = e.source();
						}
						else{
							this.flow     [k] -= flowVal;
							residualCap   [k] += flowVal;
							w = e.target();
						}
					}
					//	reduce excess of source node and add it to sink node
					excess   [j] -= flowVal;
					excess   [root2Index] += flowVal;
				}
			}
			// Integer halving: after the phase with delta 1, delta becomes 0 and the loop ends.
			delta = delta / 2;
		}

		//	reverse again all reversed edges
		for(EdgeCursor rec = reversedEdges.edges(); rec.ok(); rec.next()){
			// The reversed edge was counted as fully used, so the original edge carries its
			// capacity minus the flow on the reversal; reversing again restores the original
			// direction.
			Edge e = rec.edge();
			int i = e.index();
			this.flow[i] = uCapVector[i] - this.flow[i];
			this.graph.reverseEdge(e);
		}

		//	check, if graph is feasible (all flows of
		//	dummy edges equal zero)
		boolean feasible  = true;
		// Flow left on a helper edge means supply could only be balanced through the artificial
		// edges, so the real bounds and supplies allow no flow.
		for(EdgeCursor ec = dummyEdges.edges(); ec.ok(); ec.next()){
			Edge e = ec.edge();
			if (this.flow[e.index()] != 0)
				feasible = false;
		}

		//	delete all dummy edges
		for(EdgeCursor rec = dummyEdges.edges(); rec.ok(); rec.next()){
			// The helper edges are removed before the infeasibility exception, so the caller's
			// graph is restored on that path as well.
			Edge e = rec.edge();
			this.graph.removeEdge(e);
		}

		if (feasible == false)
			throw new RuntimeException("MinCostFlow Error: no feasible flow found!");

		//	compute the whole cost of the flow
		//	add the lower bound to the flow
		int flowCost = 0;
		// The lower bound shifted out at the start is added back, and the total uses the original
		// signed costs, so negative-cost edges lower it.
		for(EdgeCursor fc = this.graph.edges(); fc.ok(); fc.next()){
			Edge e = fc.edge();
			int i = e.index();
			this.flow[i] += this.lowerBound[i];
			flowCost += this.flow[i] * this.cost[i];
			flowMap.setInt(e, this.flow[i]);
		}

		// maxPotential ends as the smallest potential; subtracting it makes the smallest written
		// potential 0. Example: -5, -2, 0 are written as 0, 3, 5.
		int maxPotential = Integer.MAX_VALUE;
		for (int j=0; j < this.nodeCount; j++)
			if (this.potential[j] < maxPotential)
				maxPotential = this.potential[j];

		if(potentialMap != null){
			for(NodeCursor potCursor = this.graph.nodes(); potCursor.ok(); potCursor.next()){
				Node n = potCursor.node();
				int j = n.index();
				potentialMap.setInt(n, this.potential[j] - maxPotential);
			}
		}

    //	for optional internal check
		if (checkEnabled){
			// vector marks nodes already reached by a search; a new Bellman-Ford search starts
			// only at unreached nodes, so every node is covered at least once.
			int [] vector = new int[this.nodeCount];
			for (int i=0; i < this.nodeCount; i++)
				if (vector[i] == 0)
					if (hasNoNegativeCycle(i, vector) == false)
						throw new RuntimeException("MinCostFlow check Error: found negative cost cycle!");
		}

    statistics.stop();

		return flowCost;
	}

  /**
   *  Specialized variant of <code>minCostFlow(..)</code>
   *  that supposes that for each edge the lower bound
   *  lCap is zero.
   *  @see #minCostFlow(Graph, DataProvider, DataProvider, DataProvider, DataProvider, EdgeMap, NodeMap)
   */
	public int minCostFlowZeroLower(Graph graph, DataProvider uCap, DataProvider cost,
          DataProvider supply, EdgeMap flowMap, NodeMap potentialMap){

    // The lower bounds come from a newly created edge map that this method never writes.
    EdgeMap lCap = graph.createEdgeMap();
    try {
      return minCostFlow( graph,
                          lCap,
                          uCap,
                          cost,
                          supply,
                          flowMap,
                          potentialMap );
    } finally {
      graph.disposeEdgeMap(lCap);
    }
	}


  /**
   *  Specialized variant of <code>minCostFlow(..)</code>
   *  that uses a first max flow computation between
   *  source and target and afterwards computes an
   *  minimal cost flow with given upper bounds and
   *  given cost by <code>uCap</code> and <code>cost</code>.
   *  @see #minCostFlow(Graph, DataProvider, DataProvider, DataProvider, DataProvider, EdgeMap, NodeMap)
   */
  public int minCostFlowBetween(Graph graph, Node source, Node target, DataProvider uCap,
            DataProvider cost, EdgeMap flowMap, NodeMap potentialMap){

    MaxFlow maxFlow = new MaxFlow();
    // The max flow value becomes the source's supply and the target's demand; every other node
    // keeps an unwritten entry. The flows MaxFlow stores in flowMap are then overwritten by the
    // min cost run.
    int flow = maxFlow.calcMaxFlow(graph, source, target, uCap, flowMap);

    NodeMap supply = graph.createNodeMap();
    supply.setInt(source, flow);
    supply.setInt(target, -flow);

    try {
      return minCostFlowZeroLower(graph, uCap, cost, supply, flowMap, potentialMap);
    } finally {
      graph.disposeNodeMap(supply);
    }
  }


	/*
		Initializes the data arrays from the providers
		and checks the integrity of the graph
	*/
	private void initialize(
				Graph graph,
				DataProvider lCap,
				DataProvider uCap,
				DataProvider cost,
				DataProvider supply)
	{
    // Only the input arrays and distance are sized here; potential and flow are allocated in
    // minCostFlow once the helper edges exist.
    this.graph = graph;
    this.edgeCount = this.graph.edgeCount();
    this.nodeCount = this.graph.nodeCount();

		this.lowerBound = new int[this.edgeCount];
		this.upperBound = new int[this.edgeCount];
		this.cost       = new int[this.edgeCount];
		this.supply     = new int[this.nodeCount];
		this.distance   = new int[this.nodeCount];

    // The default queue is built for each run before the helper edges are added; those edges add
    // no nodes, so it still covers every node.
    if(useDefaultQueue){
      this.queue = new TreeIntNodePQ(this.graph);
    }

		int supplySum = 0;
		// infiniteCapacity ends as 1 plus the sum of positive supplies and replaces each upper
		// bound equal to Integer.MAX_VALUE. Example: supplies 3, -1, -2 give 4.
		this.infiniteCapacity = 1;

		for(NodeCursor nc = this.graph.nodes(); nc.ok(); nc.next()){
			Node n = nc.node();
			int i = n.index();
			this.supply[i] = supply.getInt(n);
			supplySum += this.supply[i];
			if(this.supply[i] > 0)
				this.infiniteCapacity += this.supply[i];
		}

		// An unbalanced supply only prints a warning; the run continues.
		if (supplySum != 0){
			System.err.println("Warning: supply constraint broken!");
		}

		for(EdgeCursor ec = this.graph.edges(); ec.ok(); ec.next()){
			Edge e = ec.edge();
			int i = e.index();
			this.cost[i] = cost.getInt(e);
			if (lCap != null) this.lowerBound[i] = lCap.getInt(e);
			this.upperBound[i] = uCap.getInt(e);

			//	general integrity checking of the graph
			//	check for negative capacity
			if ((this.lowerBound[i] < 0) ||
				(this.upperBound[i] < 0))
				throw new WrongGraphStructure("found negative capacity");
			//	check if lower capacity is less then upper capacity
			if (this.lowerBound[i] > this.upperBound[i])
				throw new WrongGraphStructure("found lCap > uCap");
			// check for infinite capacity
			if (this.upperBound[i] == Integer.MAX_VALUE){
				this.upperBound[i] = this.infiniteCapacity;
				//	infinite lower bound is not supported
				if (this.lowerBound[i] == Integer.MAX_VALUE)
				throw new WrongGraphStructure("found infinite lCap");
			}
		}
	}


	/*
		Computes a shorted path tree in the residual network
		rooted at <i>root</i> that only uses non-saturated
		edges (with residual capacity >= curCapRange).
		The algorithm is on the basis of Dijkstras algorithm.
		Returns the demand node reached, or null if there is none.
	*/
	private Node findAugmentingPath (Node root,
																	 int curCapRange,
																	 int [] cost,
																	 int [] residualCap,
																	 int [] flow,
																	 int [] excess,
																	 Edge [] pred)
	{
    //reset the pq
    this.queue.clear();

		int      dMinimal;
		Node     miniPtr;

		//	reset distance array
		for (int i=0; i < this.nodeCount; i++)
			this.distance[i] = Integer.MAX_VALUE;

		// miniPtr stays null unless a node with excess at most -curCapRange leaves the queue.
		miniPtr	 = null;

		//	vector for storing the figured minimal cost paths
		//	to extract them after the algorithm is done
		ArrayList minCostPaths = new ArrayList(200);

    //	set distance of start node to zero
    this.distance[ root.index() ] = 0;
    // add the source node to the priority queue
    this.queue.add(root,0);

		//	while PQ is not empty
		while (queue.isEmpty() == false){

      //  update statistics
      this.statistics.extractMins ++;

			//	get the minimal element and save it in the vector minclist
			Node u = queue.removeMin();
      int  i = u.index();

			// Nodes leave the queue in increasing distance, and this list records them in that
			// order; only these settled nodes get new potentials below.
			minCostPaths.add(u);

			// The search stops at the first demand node removed, which is the one closest to root
			// in reduced cost.
			if (excess[i] <= -curCapRange) {
				//	demand node reached
				miniPtr	  = u;
				break;
			}

			//	use i distance as base here
			int iDist = this.distance[i] + this.potential[i];

			//	relax all outgoing and processing nodes of the node found
			for(Edge e = u.firstOutEdge(); e != null; e = e.nextOutEdge()){

				int j = e.index();

				// only consider nonsaturated edges
				if (residualCap[j] >= curCapRange){

					Node vn = e.target();
					int v = vn.index();

					// Distance through e: distance of u plus the reduced cost cost + potential[u]
					// - potential[v].
					dMinimal = iDist - this.potential[v] + cost[j];

					//	a relaxing possible
					if (dMinimal < this.distance[v]){

						//	update distance of node j

            //	if j has no distance , its distance value is infinity (Integer.MAX_VALUE), so add
						//	it to the queue we add it) , otherwise decrease its key
						if (this.distance[v] == Integer.MAX_VALUE)
							queue.add(vn, dMinimal);
						else
							queue.decreasePriority(vn, dMinimal);

		 			  // distance is written only after the queue call, because the
		 			  // Integer.MAX_VALUE test above needs the old value to choose between
		 			  // insertion and decrease.
		 			  this.distance[v] = dMinimal;
					  pred       [v] = e;
					}
				}
			}

			//	relax incoming edges
			for (Edge e = u.firstInEdge(); e != null; e = e.nextInEdge()) {

				int i2 = e.index();

				//	consider only edges whose flow can be reduced
				if(flow[i2] >= curCapRange) {

					Node vn = e.source();
					int v = vn.index();

					// An incoming edge with enough flow lets flow go back from u to its source at
					// the negated cost, so its reduced cost is -(cost + potential[v] -
					// potential[u]).
					dMinimal = iDist - this.potential[v] - cost[i2];

					//	a relaxing possible
					if (dMinimal < this.distance[v]){

						//	update distance of node j

            //	if j has no distance , its distance value is infinity (Integer.MAX_VALUE), so add
						//	it to the queue we add it) , otherwise decrease its key
						if (this.distance[v] == Integer.MAX_VALUE)
							queue.add(vn, dMinimal);
						else
							queue.decreasePriority(vn, dMinimal);

						this.distance[v] = dMinimal;
						pred       [v] = e;
					}
				}
			}
		}

		//	update potential (u_closed)
		if (miniPtr != null){

			// Each settled node k gets distance[k] - dMinimal, which is zero or negative because
			// nodes leave in distance order; this shift keeps reduced costs of the scanned arcs
			// non-negative. Example: dMinimal 7 and distance 3 lower the potential by 4.
			dMinimal = this.distance[miniPtr.index()];

			for (int l=0; l < minCostPaths.size(); l++){

				int k = ((Node)minCostPaths.get(l)).index();

				this.potential[k] += this.distance[k] - dMinimal;
			}
		}

		// Returns null when no node with a deficit of at least curCapRange is reachable through
		// such arcs; potentials then stay unchanged.
		return miniPtr;
	}


	//	finds negative cycles in a graph
	//	for the byProduct proof of optimality
	//	of a flow (to check) of all nodes from
	//	one common root with index <i>source</i>
	private boolean hasNoNegativeCycle (int source, int [] vector){

		//	reset distance array
		for (int i=0; i < this.nodeCount; i++)
			this.distance[i] = Integer.MAX_VALUE;

		//	set start node
		this.distance[source] = 0;
		// The start node is marked reached; later relaxations mark every node they reach, and the
		// caller reuses these marks across searches.
		vector   [source] = 1;

		//	for n times, n = nodeCount
		for (int nodes=0; nodes <= graph.nodeCount()-1; nodes++){

			//	relax all edges using Bellmann-Ford
			for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()){

        Edge e = ec.edge();
        int j  = e.index();

				// A forward arc exists while flow is below the upper bound, with the edge's cost;
				// a backward arc exists while flow is above the lower bound, with the negated cost. Unreached
				// nodes are never relaxed from, so Integer.MAX_VALUE is never added to.
				int src = e.source().index();
				int tgt = e.target().index();

				//	forward edge
				if ((flow[j] < this.upperBound[j]) &&
					(this.distance[src] != Integer.MAX_VALUE))
				{
					int dist = this.distance[src] + cost[j];
					if (this.distance[tgt] > dist){
						this.distance[tgt] = dist;
						vector [tgt] = 1;
					}
				}
				//	reverse edge
				if ((flow[j] > this.lowerBound[j]) &&
					(this.distance[tgt] != Integer.MAX_VALUE))
				{
					int dist = this.distance[tgt] - cost[j];
					if (this.distance[src] > dist){
						this.distance[src] = dist;
						vector [src] = 1;
					}
				}
			}
		}

		//	for all edges
		for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()){

      // After nodeCount rounds the distances are final unless a negative cycle is reachable; any
      // arc that could still shorten one proves such a cycle.
      Edge e = ec.edge();
      int j  = e.index();

      int src = e.source().index();
			int tgt = e.target().index();

			if ((this.distance[src] != Integer.MAX_VALUE) &&
				  (flow[j] < this.upperBound[j]) &&
					(this.distance[tgt] > this.distance[src] + cost[j]))
			{
				return false;
			}
			if ((this.distance[tgt] != Integer.MAX_VALUE) &&
				  (flow[j] > this.lowerBound[j]) &&
					(this.distance[src] > this.distance[tgt] - cost[j]))
			{
				return false;
			}
		}
		return true;
	}


  /**
   *  inner class for statistical reasons
   *  encapsulating the information
   */
  private class MinCostFlowStatistics {

    /**
     * Text of the timer after stop, "0" until then.
     */
    private String time;
    private Timer timer= new Timer();

    /**
     * Counts of scaling phases, calls of findAugmentingPath including those returning null, and
     * queue removals.
     */
    int scalings;
    int augmentations;
    int extractMins;

    public MinCostFlowStatistics(){

    }

    public void reset(){

      this.scalings     = 0;
      this.augmentations= 0;
      this.extractMins  = 0;
      this.time         = "0";

      this.timer.start();
      this.timer.reset();
    }

    /**
     *  stops the timer
     *  and sets the string representation of
     *  resulting time into local variable
     */
    public void stop(){
      // Captures the timer text once, at the end of a successful run.
      this.time = timer.toString();
    }

    /**
     *  overrides the default string representation
     *  of this class
     */
    public String toString(){
      return new StringBuffer("\nMinCostFlow-Statistics:\n")
                .append("   Time: ")
                .append(time)
                .append("\n   Scalings: ")
                .append(scalings)
                .append("\n   Augmentations : ")
                .append(augmentations)
                .append("\n   ExtractMins: ")
                .append(extractMins).toString();
    }
  }
}
