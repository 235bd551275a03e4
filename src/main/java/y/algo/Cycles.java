package y.algo;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.util.DataProviders;
import y.util.Maps;
import y.util.pq.BHeapDoubleNodePQ;

/**
 * Utility class for cycle search.
 */
public class Cycles {
	
  /**
   * Finds a feedback edge set for graph g using a greedy heuristic that
   * tries to keep its size small and stores it in $em. In other words, it
   * determines a set of edges, that makes g free of cycles, if all edges in
   * the set are removed and stores them in $em.
   */
  public static void findCycleEdges(Graph g, EdgeMap em) {
    findCycleEdges(g, em, DataProviders.createConstantDataProvider(new
    Double(1)));
  }
  
  /**
   * Finds a feedback edge set for graph g using a greedy heuristic that
   * tries to keep its weight small and stores it in $em. In other words, it
   * determines a set of edges, that makes g free of cycles, if all edges in
   * the set are removed and stores them in $em. The weight of edges is
   * described by the EdgeWeightDP $ewd.
   */
  public static void findCycleEdges(Graph g, EdgeMap em, DataProvider ewd) {
    EdgeCursor ec = g.edges();
    while(ec.ok()) {
      em.setBool(ec.edge(), false);
      ec.next();
    }
    boolean[] isVisited = new boolean[g.E()];
    
    double[] incomingWeights = new double[g.N()];
    double[] emittingWeights = new double[g.N()];
    
    BHeapDoubleNodePQ q = new BHeapDoubleNodePQ(g);
    NodeCursor nc = g.nodes();
    while(nc.ok()) {
      Node v = nc.node();
      Edge e;
      
      double emW = 0;
      for (e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        emW += ewd.getDouble(e);
      }
      
      double incW = 0;
      for (e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
        incW += ewd.getDouble(e);
      }
      
      q.add(v, Math.min(emW, incW));
      
      emittingWeights[v.index()] = emW;
      incomingWeights[v.index()] = incW;
      
      nc.next();
    }
    
    while(!q.isEmpty()) {
      Node v = q.removeMin();
      Edge e;
      int vInd = v.index();
      
      if ( incomingWeights[vInd] >= emittingWeights[vInd] ) {
        for (e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          int eInd = e.index();
          if (!isVisited[eInd]) {
            Node w = e.target();
            int wInd = w.index();
            
            incomingWeights[wInd] -= ewd.getDouble(e);
            em.setBool(e, true);
            q.changePriority(w, Math.min(incomingWeights[wInd],
            emittingWeights[wInd]));
            
            isVisited[eInd] = true;
          }
        }
        for (e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
          int eInd = e.index();
          if (!isVisited[eInd]) {
            Node w = e.source();
            int wInd = w.index();
            
            emittingWeights[wInd] -= ewd.getDouble(e);
            q.changePriority(w, Math.min(incomingWeights[wInd],
            emittingWeights[wInd]));
            
            isVisited[eInd] = true;
          }
        }
      } else {
        for (e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          int eInd = e.index();
          if (!isVisited[eInd]) {
            Node w = e.target();
            int wInd = w.index();
            
            incomingWeights[wInd] -= ewd.getDouble(e);
            q.changePriority(w, Math.min(incomingWeights[wInd],
            emittingWeights[wInd]));
            
            isVisited[eInd] = true;
          }
        }
        for (e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
          int eInd = e.index();
          if (!isVisited[eInd]) {
            Node w = e.source();
            int wInd = w.index();
            
            emittingWeights[wInd] -= ewd.getDouble(e);
            em.setBool(e, true);
            q.changePriority(w, Math.min(incomingWeights[wInd],
            emittingWeights[wInd]));
            
            isVisited[eInd] = true;
          }
        }
      } // if...else
    }
  }
  
  /**
   *  Finds a feedback edge set for graph g using a depth first search and
   *	stores it in $em. In other words, it determines a set of edges, that
   *  makes g free of cycles, if all edges in the set are removed and stores
   *  them in $em.
   */
  public static void findCycleEdgesDFS(Graph g, EdgeMap em) {
		int[] order = new int[g.N()];
		NodeOrders.dfsCompletion(g,order);
		
		EdgeCursor ec = g.edges();
		while(ec.ok()) {
			Edge e = ec.edge();
			em.setBool(e,false);
			if (order[e.source().index()] < order[e.target().index()]) {
	  		em.setBool(e,true);
			}
			ec.next();
		}
  }
  	
  /**
   * Returns the edge list of a cycle in g. If directed is true
   * <b>g</b> will be treated as directed graph. Returns an empty list if g
   * is acyclic.
   */
  public static EdgeList findCycle(Graph g, boolean directed) {
    final EdgeList cycle = new EdgeList();
    Dfs dfs = new Dfs() {
      boolean cycleFound = false;
      
      public void preTraverse(Edge e, Node t, boolean directMode) {
        if(!cycleFound) {
          if(stateMap.get(t) == GRAY) {
            cycleFound = true;
            int f = cycle.size();
            EdgeCursor ec = cycle.edges();
            ec.toLast();
            while(ec.ok() && (ec.edge().source() != t) &&
            (ec.edge().target() != t)) {
              ec.prev();
              f--;
            }
            if(e.isSelfLoop()) {
              cycle.clear();
            } else {
              while(--f > 0) cycle.pop();
            }
            cycle.addLast(e);
          }
          else if(directMode) {
            cycle.addLast(e);
          }
        }
      }
      
      public void postTraverse(Edge e, Node t) {
        if(!cycleFound) cycle.removeCell(cycle.lastCell());
      }
    };
    dfs.setDirectedMode(directed);
    dfs.start(g);
    return cycle;
  }
  
  
  /**
   * Returns a set of all edges on cycles in <code>g</code>.
   * The edges in <code>g</code> are partitioned into strong components if
   * <code>directed==true</code> and biconnected components otherwise.
   */
  public final static EdgeList findAllCycleEdges(Graph graph, boolean directed) {
    EdgeList backEdges = new EdgeList();
    
    // find strong or biconnected components
    NodeMap components = Maps.createIndexNodeMap(new int[graph.N()]);
    if (directed)
      GraphConnectivity.stronglyConnectedComponents(graph, components);
    else {
      EdgeMap bcc = Maps.createIndexEdgeMap(new int[graph.E()]);
      int[] size = new int[GraphConnectivity.biconnectedComponents(graph, bcc,
          Maps.createIndexNodeMap(new boolean[graph.N()]))];
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        int c = bcc.getInt(ec.edge());
        if (c >= 0) size[c]++;
      }
      // a self-loop has component -1; any other edge lies on a cycle unless it is a bridge
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        int c = bcc.getInt(ec.edge());
        if (c < 0 || size[c] > 1) {
          backEdges.add(ec.edge());
        }
      }
      return backEdges;
    }
    
    // collect each edge whose end nodes lie in the same component
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      if (components.getInt(edge.source()) ==
      components.getInt(edge.target())) {
        backEdges.add(edge);
      }
    }
    
    return backEdges;
  }
}
