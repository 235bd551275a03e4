package y.algo;

import java.util.Arrays;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.base.YList;
import y.util.Maps;

/**
 * Utility methods for tree like graphs.
 */
public class Trees
{
    private Trees()
    {
    }

    /**
     * Returns the edges of the forest.
     * Each edge is part of a tree of a given forest.
     * The returned array of edge lists represents all trees of the given forest.
     * This simply calls {@link #getTreeEdges(y.base.Graph, NodeList[])}
     * with the arguments <code>g</code> and <code>getTreeNodes(g)</code>.
     * @param g the forest graph
     * @return the edges of the respective trees
     */
    public static EdgeList[] getTreeEdges ( final Graph g )
    {
        return getTreeEdges( g, getTreeNodes( g ) );
    }

    /**
     * Returns the edges of the forest.
     * Each edge is part of a tree of a given forest.
     * The returned array of edge lists represents all trees of <code>g</code>.
     * The <code>nodeLists</code> must represent all disjoint trees of the forest <code>g</code>.
     * @param g the forest graph
     * @param nodeLists descripts the trees of the given forest
     * @return the edges of the respective trees
     */
    public static EdgeList[] getTreeEdges ( final Graph g, final NodeList[] nodeLists )
    {
        final EdgeList[] ret = new EdgeList[nodeLists.length];
        final int[] mark = new int[g.nodeCount()];
        int currentMark = 1;
        for ( int i = 0; i < nodeLists.length; i++, currentMark++ )
        {
            final NodeList nodeList = nodeLists[i];
            final EdgeList edgeList = new EdgeList();
            //mark nodes to be in the processed tree
            for ( NodeCursor nc = nodeList.nodes(); nc.ok(); nc.next() )
            {
                final Node v = nc.node();
                mark[v.index()] = currentMark;
            }
            //collect edges
            for ( NodeCursor nc = nodeList.nodes(); nc.ok(); nc.next() )
            {
                final Node v = nc.node();
                for ( EdgeCursor oec = v.outEdges(); oec.ok(); oec.next() )
                {
                    final Edge e = oec.edge();
                    if ( mark[e.opposite( v ).index()] == currentMark && !e.isSelfLoop() )
                    {
                        edgeList.push( e );
                    }
                }
            }
            ret[i] = edgeList;
        }
        return ret;
    }

    /**
     * Returns the nodes of a composition of trees.
     * A composition of trees is a graph, such that when directing all edges appropriately, a composition of trees results.
     * This method will return the nodes, such that each returned list of nodes corresponds to a tree in
     * the given composition of trees.
     * @param directedGraph a forest graph, all edges are directed, representing an antiarborescence.
     * @return the nodes of the respective trees.
     * @see y.algo.Arborescences
     */
    public static NodeList[] getTreeNodes ( final Graph directedGraph )
    {
        // first compute all leaves
        final int[] outDegrees = new int[directedGraph.nodeCount()];
        final YList treeNodeList = new YList();

        final NodeList deleteList = new NodeList();
        int currentIndex = 0;
        for ( NodeCursor nc = directedGraph.nodes(); nc.ok(); nc.next(), currentIndex++ )
        {
            final Node node = nc.node();
            outDegrees[node.index()] = node.outDegree();
            if ( node.outDegree() == 0 && node.inDegree() == 1 )
            {
                deleteList.addLast( node );
            }
        }
        // iteratively remove leaves and colapse them with parents.
        while ( !deleteList.isEmpty() )
        {
            final Node node = deleteList.popNode();
            if ( node.inDegree() > 0 )
            {
                final Node parent = node.firstInEdge().source();
                outDegrees[parent.index()]--;
                // new leaf?
                if ( parent.inDegree() <= 1 && outDegrees[parent.index()] == 0 )
                {
                    deleteList.addLast( parent );
                }
            }
        }

        for ( NodeCursor nc = directedGraph.nodes(); nc.ok(); nc.next() )
        {
            final Node node = nc.node();
            final int outDeg = outDegrees[node.index()];
            if ( outDeg == 0 && node.inDegree() != 1 && node.outDegree() > 0 )
            { // this is a roots of a tree
                final NodeList treeNodes = new NodeList();
                treeNodes.addLast( node );
                //now walk down and get all nodes of the tree
                collectDescendants( node, treeNodes );
                treeNodeList.addLast( treeNodes );
            }
            else
            {
                if ( outDeg > 0 && outDeg < node.outDegree() )
                { // there are still original out edges, but the coresponding subtree has been removed already
                    final NodeList treeNodes = new NodeList();
                    treeNodes.addLast( node );
                    for ( NodeCursor soc = node.successors(); soc.ok(); soc.next() )
                    {
                        final Node succ = soc.node();

                        if ( outDegrees[succ.index()] == 0 && succ.inDegree() == 1 )
                        {
                            treeNodes.addLast( succ );
                            collectDescendants( succ, treeNodes );
                        }
                    }
                    treeNodeList.addLast( treeNodes );
                }
            }
        }

        final NodeList[] treeNodeArray = new NodeList[treeNodeList.size()];
        return (NodeList[]) treeNodeList.toArray( treeNodeArray );
    }

    /**
     * Returns groups of nodes that are the trees in the graph.
     * Each node group represents the nodes of an undirected subgraph
     * of the given forest graph. If the forest graph is rooted,
     * the result is equivalent to {@link #getTreeNodes(y.base.Graph)}. Instead of
     * leaves the root nodes are gathered in each group.
     * @param undirectedGraph a forest graph with undirected edges
     * @return the nodes of the respective trees.
     */
    public static NodeList[] getUndirectedTreeNodes( final Graph undirectedGraph ){
        final NodeList[] treeNodeListMap = new NodeList[undirectedGraph.nodeCount()];
        final EdgeList[] treeDegreeList = new EdgeList[undirectedGraph.nodeCount()];
        final YList treeNodeList = new YList();

        // first compute all leaves
        final NodeList deleteList = new NodeList();
        for (int i = 0; i < undirectedGraph.nodeCount(); i++) {
            treeNodeListMap[i] = new NodeList();
        }
        for ( NodeCursor nc = undirectedGraph.nodes(); nc.ok(); nc.next() )
        {
            final int index = nc.node().index();
            treeNodeListMap[index] = new NodeList();
            treeDegreeList[index] = new EdgeList();
            for( EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next() ){
                treeDegreeList[index].add(ec.edge());
            }
            if (treeDegreeList[index].size() == 1){
                deleteList.addLast(nc.node());
            }
        }
        // iteratively remove leaves and collapse them with parents.
        while ( !deleteList.isEmpty() )
        {
            final Node node = deleteList.popNode();
            if (treeDegreeList[node.index()].size() == 0){
                continue;
            }
            Edge treeEdge = treeDegreeList[node.index()].edges().edge();
            Node parent = treeEdge.opposite(node);
            treeNodeListMap[parent.index()].splice(treeNodeListMap[node.index()]);
            treeNodeListMap[parent.index()].addLast(node);
            treeDegreeList[parent.index()].remove(treeEdge);
            // new leaf?
            if ( treeDegreeList[parent.index()].size() == 1 )
            {
                deleteList.addLast( parent );
            }
        }
        for ( NodeCursor nc = undirectedGraph.nodes(); nc.ok(); nc.next() )
        {
            int index = nc.node().index();
            if(treeNodeListMap[index].size() > 0){
                treeNodeListMap[index].addFirst(nc.node());
                treeNodeList.add(treeNodeListMap[index]);
            }
        }
        final NodeList[] treeNodeArray = new NodeList[treeNodeList.size()];
        return (NodeList[])treeNodeList.toArray( treeNodeArray );
    }

    /**
     * Determines whether a given graph is an n-ary tree.
     * This method returns true if and only if the given graph is a tree for
     * which maximum out degree is smaller than or equal to <code>n</code>.
     * @param directedGraph A directed graph to check.
     * @param n the maximum allowed out degree.
     * @return True if the graph is an n-ary tree; otherwise, false.
     * @see Arborescences#isArborescence(y.base.Graph)
     * @see #isRootedTree(y.base.Graph)
     */
    public static boolean isNaryTree( final Graph directedGraph, final int n )
    {
        if ( isRootedTree( directedGraph ) )
        {
            // check the nodes for degree
            for ( NodeCursor nc = directedGraph.nodes(); nc.ok(); nc.next() )
            {
                if ( nc.node().outDegree() > n )
                {
                    return false;
                }
            }
            return true;
        }
        else
        {
            // not a (directed) tree
            return false;
        }
    }

    /**
     * Determines whether the given directed graph is an arborescence.
     * An arborescence is a rooted tree for which all edges have the same direction.
     * @param directedGraph The graph to test
     * @return <code>true</code> if <code>directedGraph</code> is an arborescence.
     * @see Arborescences#isArborescence(y.base.Graph)
     * @see #isNaryTree(y.base.Graph, int)
     */
    public static boolean isRootedTree( final Graph directedGraph )
    {
        if( directedGraph.isEmpty() )
        {
            return true;
        }
        if( directedGraph.N() != directedGraph.E() + 1 )
        {
            return false;
        }
        boolean root = false;
        for( NodeCursor nc = directedGraph.nodes(); nc.ok(); nc.next() )
        {
            final Node node = nc.node();
            if( node.inDegree() == 0)
            {
                if (root)
                {
                    return false; // two roots found
                }
                root = true;
            }
            else if( node.inDegree() != 1)
            {
                return false;
            }
        }
        return GraphConnectivity.isConnected( directedGraph ) && root;
    }

    /**
     * Determines whether a given graph is a tree graph.
     * This method ignores the direction of edges and returns <code>true</code> if and
     * only if the graph is connected and doesn't contain any cycle.
     * @param undirectedGraph An undirected graph.
     * @return <code>true</code> if <code>undirectedGraph</code> is a tree.
     */
    public static boolean isTree( final Graph undirectedGraph )
    {
        if( undirectedGraph.isEmpty() )
        {
            return true;
        }
        if( undirectedGraph.N() != undirectedGraph.E() + 1 )
        {
            return false;
        }

        TreeStructureChecker structureChecker = new TreeStructureChecker();
        try
        {
            structureChecker.start( undirectedGraph );
            // no exception was thrown.
            return true;
        }
        catch( WrongGraphStructure wgs )
        {
            return false;
        }
    }

    /**
     * Determines whether a given graph is a forest.
     * @param directedGraph A directed graph.
     * @return true, if the directed graph is a forest, otherwise false.
     * @see Arborescences#isArborescence(y.base.Graph)
     * @see #isTree(y.base.Graph)
     * @see #isRootedTree(y.base.Graph)
     */
    public static boolean isForest( final Graph directedGraph )
    {
        if( directedGraph.isEmpty() )
        {
            return true;
        }
        boolean root = false;
        int roots = 0;
        for( NodeCursor nc = directedGraph.nodes(); nc.ok(); nc.next() )
        {
            final Node node = nc.node();
            if( node.inDegree() == 0)
            {
                root = true; //we at least have one root.
                roots++;
            }
            else if( node.inDegree() != 1)
            {
                return false;
            }
        }
        // each connected component must contain exactly one root, otherwise it contains a cycle
        return root && roots == GraphConnectivity.connectedComponents( directedGraph ).length;
    }

    /**
     * Returns all leaf nodes of a given graph.
     * If the given graph is directed, all nodes
     * that have an out degree of 0 are returned.
     * Otherwise all nodes with degree one are returned.
     * @param g An undirected graph.
     * @param directed Indicates whether to handle the graph as directed graph
     * @return The leaf nodes.
     */
    public static NodeList getLeafNodes( final Graph g, final boolean directed )
    {
        final NodeList leafs = new NodeList();
        for( NodeCursor nc = g.nodes(); nc.ok(); nc.next() )
        {
            final Node n = nc.node();
            if( (directed && n.outDegree() == 0) || (!directed && n.degree() == 1) )
            {
                leafs.add( n );
            }
        }
        return leafs;
    }

    /**
     * Returns a center root node of an undirected tree graph.
     * @param undirectedGraph the tree graph
     * @return a node that has minimum depth.
     */
    public static Node getCenterRoot( final Graph undirectedGraph )
    {
        if (undirectedGraph.N() == 1)
        {
            return undirectedGraph.firstNode();
        }
        //chose leaf nodes
        final NodeList stopNodes = getLeafNodes( undirectedGraph, false );
        // get bfs layers
        final NodeList[] layers = Bfs.getLayers( undirectedGraph, stopNodes );
        // chose the last layer
        // with an even number of nodes, parts of the tree could only trace to one of the two nodes in the last layer
        final NodeList last = layers[layers.length - 1];
        return last.firstNode();
    }


  /**
   * Returns the root of this tree graph.
   * If there is a single source node (with respect to the edge direction), this node
   * will be the root. Otherwise, if there is a single sink node, that node will be the root.
   * Otherwise the weighted center node will be the root.
   * This implementation uses the function {@link #getWeightedCenterNode(Graph) getWeightedCenterNode}
   * to get the weighted center node.
   * @param directedGraph a tree graph directed (or undirected)
   * @return the root node of the tree.
   */
    public static Node getRoot( final Graph directedGraph )
    {
        final NodeCursor cursor = directedGraph.nodes();
        Node root = null;
        int roots = 0;
        for( cursor.toFirst(); cursor.ok(); cursor.next() )
        {
            if( cursor.node().inDegree() == 0 )
            {
                root = cursor.node();
                roots++;
            }
        }
        if( roots == 1 )
        {
            // we found the root
            return root;
        }
        int sinks = 0;
        for( cursor.toFirst(); cursor.ok(); cursor.next() )
        {
            if( cursor.node().outDegree() == 0 )
            {
                root = cursor.node();
                sinks++;
            }
        }
        if( sinks == 1 )
        {
            // we found the root
            return root;
        }

        return getWeightedCenterNode( directedGraph );
    }

    /**
     * Direct all edges of a given tree graph away from the root node determined by {@link #getRoot(Graph)}.
     * @param tree The undirected tree graph
     * @return the edges that have been reversed.
     * @see #getWeightedCenterNode(y.base.Graph)
     * @see #getWeightedCenterNode(y.base.Graph, y.base.NodeMap)
     */
    public static EdgeList directTree( final Graph tree )
    {
        return directTree( tree, getRoot( tree ) );
    }

    /**
     * Returns the weighted center node of a tree graph.
     * The weight of a node v is the number of pairs of other nodes whose connecting
     * path passes through v; the node with the maximum weight is returned.
     * @param undirectedGraph an undirected tree graph
     * @return the node with the maximum weight.
     * @see #getWeightedCenterNode(y.base.Graph, y.base.NodeMap)
     */
    public static Node getWeightedCenterNode( final Graph undirectedGraph )
    {
        return getWeightedCenterNode( undirectedGraph, Maps.createIndexNodeMap( new int[undirectedGraph.nodeCount()] ) );
    }

    /**
     * Returns the weighted center node of a tree graph.
     * The weight of a node v is the number of pairs of other nodes whose connecting
     * path passes through v; the node with the maximum weight is returned. Additionally,
     * each node will be marked with its weight in the specified <code>NodeMap</code>.
     * @param undirectedGraph an undirected tree graph
     * @param weightMap the map will contain the node weights, the weight of node <code>v</code> is stored as <code>int</code>.
     * @return the node with the maximum weight.
     */
    public static Node getWeightedCenterNode( final Graph undirectedGraph, final NodeMap weightMap )
    {
        Node root = undirectedGraph.firstNode();
        Node[] minimum = new Node[1];
        int[] sizes = new int[undirectedGraph.nodeCount()];
        Arrays.fill(sizes, -1);
        EdgeList edges = directTree( undirectedGraph, root ); // create temporary directed graph
        computeWeightedCenter( root, weightMap, minimum, sizes, -1 );
        for( EdgeCursor ec = edges.edges(); ec.ok(); ec.next() ) // revert temporary graph to undirected
        {
            undirectedGraph.reverseEdge( ec.edge() );
        }
        return minimum[0];
    }
    private static int computeWeightedCenter( final Node root, final NodeMap weightMap, final Node[] minimum, final int[] sizes, int min )
    {
        int subtreeSize = 0;
        for( Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge() )
        {
            Node outEdge = e.target();
            //Compute the weight of the children recursively.
            int actualWeight = computeWeightedCenter( outEdge, weightMap, minimum, sizes, min );
            if ( actualWeight > min )
            {
                min = actualWeight;
            }
            subtreeSize += sizes[outEdge.index()];
        }
        final int size = root.getGraph().N() - 1;
        int weight = subtreeSize * (size - subtreeSize);
        for( Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge() )
        {
            Node target = e.target();
            for( Edge e2 = e.nextOutEdge(); e2 != null; e2 = e2.nextOutEdge() )
            {
              Node target2 = e2.target();
              weight += sizes[target.index()] * sizes[target2.index()];
            }
        }
        weightMap.setInt( root, weight );
        sizes[root.index()] = subtreeSize + 1;
        if ( weight > min )
        {
            // we found a better (= closer to center) root
            min = weight;
            minimum[0] = root;
        }
        return min;
    }

    /**
     * Direct all edges of a given undirected tree graph away from <code>root</code> node.
     * @param tree an undirected tree graph
     * @param root a node that will be the root of the given tree graph.
     * @return the edges that have been reversed.
     */
    public static EdgeList directTree( final Graph tree, final Node root )
    {
        final EdgeList undirectedEdges = new EdgeList();
        Dfs dfs = new Dfs(){
          protected void preTraverse(Edge edge, Node other, boolean firstVisit) {
            if(firstVisit){
              if(edge.source()==other)
                undirectedEdges.push(edge);
            }
          }
        };
        dfs.setDirectedMode(false);
        dfs.start(tree, root);
        for( EdgeCursor ec = undirectedEdges.edges(); ec.ok(); ec.next() )
        {
            tree.reverseEdge( ec.edge() );
        }
        return undirectedEdges;
    }

    /**
     * Collect all successor nodes of <code>node</code> and its successors and so forth into <code>treeNodeList</code>.
     */
    private static void collectDescendants( final Node node, final NodeList treeNodeList )
    {
        for ( NodeCursor soc = node.successors(); soc.ok(); soc.next() )
        {
            final Node succ = soc.node();
            treeNodeList.addLast( succ );
            collectDescendants( succ, treeNodeList );
        }
    }

    /**
     * Returns the nearest common ancestor (or descendant in undirected tree) of a
     * set of roots in a given tree graph.
     * @param tree a tree graph that is directed (or reverse directed when undirected)
     * @param root a node that is an ancestor (or descendant in undirected tree) of all nodes in <code>nodes</code>
     * @param directed indicates whether the edges of <code>tree</code> are directed
     * @param nodes a list of divisible nodes
     * @return the node <code>n</code> of <code>nodes</code> such that all paths from <code>n</code> to <code>root</code> do not have further intersection with paths from other nodes of <code>nodes</code>.
     */
    public static Node getNearestCommonAncestor( final Graph tree, final Node root, final boolean directed, final NodeList nodes )
    {
        if (nodes.size() == 0)
        {
            return null; // wrong input
        }
        // 0 illegal (unvisited), 1 visited, >2 others (length counter)
        final int[] history = new int[tree.N()];
        final NodeCursor nc = nodes.nodes();
        Node leaf = nc.node();
        Node parent = null;
        int counter = 1;
        if (leaf == root)
        {
            return root; // one element list ==> this is the only existing parent
        }
        while( leaf != root ) // we stop at the root
        {
            history[leaf.index()] = counter++;
            leaf = stepAlongTree( leaf, directed );
        }
        history[leaf.index()] = counter;

        parent = stepAlongTree( nc.node(), directed );
        nc.next();
        //Now, check all other leaves
        while( parent != root && nc.ok() )
        {
            Node actual = nc.node();
            if (actual == root) // the target was already reached ==> done.
            {
                return root;
            }
            if (history[actual.index()] < history[parent.index()])
            {
                // if the current leaf has not been visited or was visited but its length wasn't smaller (not allowed to step along same tree!)
                while( history[actual.index()] == 0 )
                { // this path is not explored yet, explore it now
                    history[actual.index()] = 1; // mark node as visited
                    actual = stepAlongTree( actual, directed );
                }
                if( history[actual.index()] != 1 &&
                    history[actual.index()] > history[parent.index()] )
                {
                    // we found a node that is on several paths ==> possible parent.
                    parent = actual;
                }
            }
            else
            {
                parent = stepAlongTree( actual, directed );
            }

            nc.next();
        }
        return parent;
    }

    /**
     * Get the parent/child in this tree.
     * @param n the node that has a parent/child
     * @param directed indicates whether the edges are directed
     * @return the parent/child
     */
    private static Node stepAlongTree( Node n, boolean directed )
    {
        return directed ? n.firstInEdge().source() : n.firstOutEdge().target();
    }

    /**
     * Annotates all nodes of a given tree with the actual subtree depth.
     * @param graph the tree graph
     * @param nm the map that receives the depths as <code>int</code>
     */
    public static void getSubTreeDepths( final Graph graph, final NodeMap nm )
    {
        computeSubTreeDepth( getRoot( graph ), nm );
    }

    /**
     * Annotates all nodes of a given tree with the size of the respective
     * rooted subtree. 
     * The size of a tree is given by the number of its nodes, including
     * its root.
     * @param graph the tree graph
     * @param nm the map that receives the sizes as <code>int</code>
     */
    public static void getSubTreeSizes( final Graph graph, final NodeMap nm )
    {  
        computeSubTreeSize( getRoot( graph ), nm );
    }

    private static int computeSubTreeSize( final Node parent, final NodeMap nm )
    {

        int subTreeSize = 1;

        for( Edge e = parent.firstOutEdge(); e != null; e = e.nextOutEdge() )
        {
            Node child = e.target();
            subTreeSize += computeSubTreeSize( child, nm );
        }

        nm.setInt( parent, subTreeSize );
        return subTreeSize;
    }



    private static int computeSubTreeDepth( final Node parent, final NodeMap nm )
    {

        int maxSubTreeDepth = 0;

        for( Edge e = parent.firstOutEdge(); e != null; e = e.nextOutEdge() )
        {
            Node child = e.target();
            int subTreeDepth = computeSubTreeDepth( child, nm );
            if( subTreeDepth > maxSubTreeDepth )
            {
                maxSubTreeDepth = subTreeDepth;
            }
        }

        nm.setInt( parent, maxSubTreeDepth + 1 );
        return maxSubTreeDepth + 1;
    }

    /**
     * Instances of this class perform a DFS to determine if the
     * graph represents a tree.
     */
    static class TreeStructureChecker extends Dfs
    {
        TreeStructureChecker()
        {
            setDirectedMode( false );
        }

        protected void preTraverse(Edge edge, Node lastNode, boolean firstVisit)
        {
            if (!firstVisit)
                throw new WrongGraphStructure(null);
        }

        protected void lookFurther(Node node)
        {
                throw new WrongGraphStructure(null);
        }
    }

}
