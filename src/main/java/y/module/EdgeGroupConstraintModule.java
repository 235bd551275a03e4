package y.module;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortConstraintKeys;
import app.option.ConstraintManager;
import app.option.OptionHandler;
import y.util.DataProviders;
import y.util.EdgeMapAdapter;
import y.util.Maps;
import y.util.Tuple;
import y.util.pq.BHeapIntNodePQ;
import y.view.Graph2D;
import y.view.Selections;

/**
 * Determines groups of edges that show similar incident edges for 
 * the same node.
 */
public class EdgeGroupConstraintModule extends LayoutModule
{           
    //////////////////// User Interface Strings ////////////////////
    static final String MODULE_NAME = "EDGE_GROUPS";
    
    // configuration method
    static final String CONFIGURATION_METHOD_OPTION = "CONFIGURATION_METHOD";
    static final String FROM_SKETCH_VALUE = "FROM_SKETCH";
    static final String ENTER_MANUALLY_VALUE = "ENTER_MANUALLY";
    static final String AUTOMATIC_VALUE = "AUTOMATIC";
    static final String ALL_VALUE = "ALL";
    static final String SELECTED_EDGES_VALUE = "SELECTED_EDGES";
    static final String SELECTED_NODES_VALUE = "SELECTED_NODES";
    static final String GROUP_AT_SOURCE_OPTION = "GROUP_AT_SOURCE";
    static final String GROUP_AT_TARGET_OPTION = "GROUP_AT_TARGET";
    
    // clear attributes
    static final String SPHERE_OF_ACTION_OPTION = "SPHERE_OF_ACTION";
    static final String REMOVE_ALL_OPTION = "REMOVE_ALL";
    
    static final String[] CONFIGURATION_METHOD_VALUES = new String[]
    {
        FROM_SKETCH_VALUE, ENTER_MANUALLY_VALUE, AUTOMATIC_VALUE };
    static final String[] SPHERE_OF_ACTION_VALUES = new String[]
    {
        ALL_VALUE, SELECTED_EDGES_VALUE, SELECTED_NODES_VALUE };
    
    //////////////////// Members ////////////////////
    /** The graph used with this module. */
    private Graph2D graph;
    /** Contains the group info for the sources of edges. */
    private EdgeMap sourceGroups;
    /** Contains the group info for the targets of edges. */
    private EdgeMap targetGroups;
    
    /**
     * Creates a new EdgeGroupConstraintModule instance.
     */
    public EdgeGroupConstraintModule()
    {
        super(MODULE_NAME, "Example Corp", "Configures edge group constraints.");
    }
    
    /**
     * Initializes the option handler by adding appropriate entries.
     */
    protected OptionHandler createOptionHandler()
    {
        OptionHandler oh = new OptionHandler(getModuleName());
        oh.addEnum(CONFIGURATION_METHOD_OPTION, CONFIGURATION_METHOD_VALUES, 0);
        oh.addString(GROUP_AT_SOURCE_OPTION, "");
        oh.addString(GROUP_AT_TARGET_OPTION, "");
        oh.addEnum(SPHERE_OF_ACTION_OPTION, SPHERE_OF_ACTION_VALUES, 0);
        oh.addBool(REMOVE_ALL_OPTION, false);
        
        
        ConstraintManager cm = new ConstraintManager(oh);
        cm.setEnabledOnValueEquals(REMOVE_ALL_OPTION, Boolean.FALSE,
            CONFIGURATION_METHOD_OPTION);
        cm.setEnabledOnValueEquals(REMOVE_ALL_OPTION, Boolean.FALSE,
            GROUP_AT_SOURCE_OPTION);
        cm.setEnabledOnValueEquals(REMOVE_ALL_OPTION, Boolean.FALSE,
            GROUP_AT_TARGET_OPTION);
        cm.setEnabledOnValueEquals(REMOVE_ALL_OPTION, Boolean.FALSE,
            SPHERE_OF_ACTION_OPTION);
        
        return oh;
    }
    
    /**
     * Assigns or removes edge group constraints according to the options.
     */
    protected void mainrun()
    {
        initGroupMaps();
        
        OptionHandler oh = getOptionHandler();
      
        boolean remove = oh.getBool(REMOVE_ALL_OPTION);
        
        if (remove)
        {
            // Remove all group constraints from graph by
            // clearing sourceGroups and targetGroups.
            clearGroupMaps();
            return;
        }
      
        EdgeMap oldSourceGroups = null;
        EdgeMap oldTargetGroups  = null;
        
        EdgeCursor eCursor;
        
        String sphere = oh.getString(SPHERE_OF_ACTION_OPTION);
        if (sphere.equals(ALL_VALUE))
        {
            eCursor = graph.edges();
        }
        else if (sphere.equals(SELECTED_EDGES_VALUE))
        {
            eCursor = graph.selectedEdges();
        }
        else
        {
            // Change sourceGroups and targetGroups so that
            // assignments happen only inside the sphere of influence.
            oldSourceGroups = sourceGroups;
            oldTargetGroups = targetGroups;
            sourceGroups = new FilteredEdgeMap(sourceGroups, 
                DataProviders.createSourceDataProvider(
                Selections.createSelectionDataProvider(graph)));
            targetGroups = new FilteredEdgeMap(targetGroups,
                DataProviders.createTargetDataProvider(
                Selections.createSelectionDataProvider(graph)));
            
            eCursor = graph.edges();
        }
        
        String method = oh.getString(CONFIGURATION_METHOD_OPTION);
        if (method.equals(FROM_SKETCH_VALUE))
        {
            assignSketchGroups(graph, eCursor);
        }
        else if (method.equals(ENTER_MANUALLY_VALUE))
        {
            String sg = oh.getString(GROUP_AT_SOURCE_OPTION);
            if ((sg != null) && (sg.length() < 1))
            {
                sg = null;
            }
            String tg = oh.getString(GROUP_AT_TARGET_OPTION);
            if ((tg != null) && (tg.length() < 1))
            {
                tg = null;
            }

            assignManualGroups(graph, eCursor, sourceGroups, sg,
                    targetGroups, tg);
        }
        else
        {
            assignAutomaticGroups(graph, eCursor, sourceGroups, targetGroups);
        }
        
        if (oldSourceGroups != null)
        {
            sourceGroups = oldSourceGroups;
            oldSourceGroups = null;
            targetGroups = oldTargetGroups;
            oldTargetGroups = null;
        }
    }
    
    /**
     * @param graph the graph whose edges shall be grouped
     * @param edges an EdgeCursor that can be used to iterate to
     *  all edges that shall be grouped.
     */
    private void assignAutomaticGroups(Graph2D graph, EdgeCursor edges,
        EdgeMap sourceGroups, EdgeMap targetGroups)
    {
        // Create selected edge map.
        EdgeMap selected = Maps.createIndexEdgeMap(new boolean[graph.E()]);
        for (; edges.ok(); edges.next())
        {
            selected.setBool(edges.edge(), true);
        }
        
        // Clear sourceGroups and targetGroups for selected edges.
        edges = graph.edges();
        while (edges.ok())
        {
            Edge e = edges.edge();
            if (selected.getBool(e))
            {
                sourceGroups.set(e, null);
                targetGroups.set(e, null);
            }
            edges.next();
        }
        
        // Initialize priority queues.
        BHeapIntNodePQ outgoing = new BHeapIntNodePQ(graph);
        BHeapIntNodePQ incoming = new BHeapIntNodePQ(graph);
        
        // Get priorities right
        NodeCursor nc = graph.nodes();
        while (nc.ok())
        {
            Node v = nc.node();
        
            int outDeg = 0;
            // Edges outgoing from v.
            EdgeCursor ec = v.outEdges();
            while (ec.ok())
            {
                Edge e = ec.edge();
                // Consider only selected, non-loops.
                if ((selected.getBool(e)) && (!e.isSelfLoop()))
                {
                    outDeg++;
                }
                ec.next();
            }
            // Add to queue with "degree" as priority.
            outgoing.add(v, -outDeg);
        
        
            int inDeg = 0;
            // Edges incoming to v.
            ec = v.inEdges();
            while (ec.ok())
            {
                Edge e = ec.edge();
                // Only selected, non-loop edges are considered.
                if ((selected.getBool(e)) && (!e.isSelfLoop()))
                {
                    inDeg++;
                }
                ec.next();
            }
            // Add to queue with "degree" as priority.
            incoming.add(v, -inDeg);
            
            nc.next();
        }
        
        
        // Handle nodes in queue
        while (!outgoing.isEmpty() && !incoming.isEmpty())
        {
            int priIn = 0;
            int priOut = 0;

            if (!outgoing.isEmpty())
            {
                priOut = -outgoing.getMinPriority();
            }
            if (!incoming.isEmpty())
            {
                priIn = -incoming.getMinPriority();
            }

            // When the incoming "degree" is greater...
            if (priIn > priOut)
            {
                // handle incoming nodes.
                Node n = incoming.removeMin();

                // Inspect all incoming edges of this node.
                EdgeCursor ec = n.inEdges();
                while (ec.ok())
                {
                    Edge e = ec.edge();
                    // Consider selected edges only.
                    if ((sourceGroups.get(e) == null) &&
                        (selected.getBool(e))  && 
                        (!e.isSelfLoop()))
                    {
                        // Assign to the same targetGroup.
                        targetGroups.set(e, "" + n.index());
                        // Update outgoing queue.
                        outgoing.changePriority(e.source(),
                            outgoing.getPriority(e.source()) + 1);
                    }
                    ec.next();
                }
            }
            else
            {
                // handle outgoing nodes analogously
                Node n = outgoing.removeMin();
                EdgeCursor ec = n.outEdges();
                while (ec.ok())
                {
                    Edge e = ec.edge();
                    if ((targetGroups.get(e) == null) &&  
                        (selected.getBool(e)) && (!e.isSelfLoop()))
                    {
                        sourceGroups.set(e, "" + n.index());
                        incoming.increasePriority(e.target(),
                            incoming.getPriority(e.target()) + 1);
                    }
                    ec.next();
                }
            }
        }
    }
    
    /**
     * Initializes the edge maps that store the group information.
     */
    private void initGroupMaps()
    {
        graph = getGraph2D();
        
        if (sourceGroups == null)
        {
            DataProvider dp = 
                graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
            if ((dp == null) || !(dp instanceof EdgeMap))
            {
                sourceGroups = 
                    Maps.createEdgeMap(new WeakHashMap());
                graph.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, 
                    sourceGroups);
            }
            else
            {
                sourceGroups = (EdgeMap) dp;
            }
        }
        if (targetGroups == null)
        {
            DataProvider dp = 
                graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
            if ((dp == null) || !(dp instanceof EdgeMap))
            {
                targetGroups = 
                    Maps.createEdgeMap(new WeakHashMap());
                graph.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY,
                    targetGroups);
            }
            else
            {
                targetGroups = (EdgeMap) dp;
            }
        }
    }

    /**
     * Removes all group constraints from the graph by disposing the edge maps.
     */
    private void clearGroupMaps()
    {
        graph = getGraph2D();
        
        // First, clear reference to the edge maps which reside in the 
        // graph's data provider container.
        if (graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY) != null)
        {
            graph.removeDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
        }
        if (graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY) != null)
        {
            graph.removeDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
        }
        if (sourceGroups != null)
        {
            graph.disposeEdgeMap(sourceGroups);
            sourceGroups = null;
        }
        if (targetGroups != null)
        {
            graph.disposeEdgeMap(targetGroups);
            targetGroups = null;
        }
    }
    
    
    /**
     * Assigns groups to all edges that have same sketch points.
     * @param graph the graph whose edges shall be grouped
     * @param edges an EdgeCursor that can be used to iterate to
     *  all edges that shall be grouped.
     */
    private void assignSketchGroups(LayoutGraph graph, EdgeCursor edges)
    {
        // Create selected edge map.
        EdgeMap selected = Maps.createIndexEdgeMap(new boolean[graph.E()]);
        for (; edges.ok(); edges.next())
        {
            selected.setBool(edges.edge(), true);
        }
        
        // Maps a sketch point to the last edge seen with that point.
        Map edgeTmpPoint = new HashMap();
        
        NodeCursor nodes = graph.nodes();
        while (nodes.ok())
        {
            Node node = nodes.node();
            
            // Look for same source points to get edge groups.
            //
            edgeTmpPoint.clear();
            EdgeCursor outEdges = node.outEdges();
            while (outEdges.ok())
            {
                Edge edge = outEdges.edge();
                // For selected edges that have a sketch point...
                if (selected.getBool(edge))
                {
                    // get relative source point.
                    YPoint p = graph.getSourcePointRel(edge);
                    if (!p.equals(YPoint.ORIGIN))
                    {
                        // Check whether an edge with same sketch point already
                        // assigned.
                        Edge edgeWithSamePoint = (Edge) edgeTmpPoint.get(p);
                        // If the same sketch point was already assigned 
                        // to "edgeWithSamePoint".
                        if (edgeWithSamePoint != null)
                        {
                            // Create source point information from node and point.
                            Object snp = Tuple.create(node, p);
                            // Assign the same source point information to the edges.
                            sourceGroups.set(edgeWithSamePoint, snp);
                            sourceGroups.set(edge, snp);
                        }
                        edgeTmpPoint.put(p, edge);
                    }
                }
                outEdges.next();
            }
            
            // For target points:
            // Quite the same as for source points, but with source replaced 
            // by target.
            //
            edgeTmpPoint.clear();
            EdgeCursor inEdges = node.inEdges();
            while (inEdges.ok())
            {
                Edge edge = inEdges.edge();
                if (selected.getBool(edge))
                {
                    YPoint p = graph.getTargetPointRel(edge);
                    if (!p.equals(YPoint.ORIGIN))
                    {
                        Edge edgeWithSamePoint = (Edge) edgeTmpPoint.get(p);
                        if (edgeWithSamePoint != null)
                        {
                            Object tnp = Tuple.create(node, p);
                            targetGroups.set(edgeWithSamePoint, tnp);
                            targetGroups.set(edge, tnp);
                        }
                        edgeTmpPoint.put(p, edge);
                    }
                }
                inEdges.next();
            }
            nodes.next();
        }
    }
    
    /**
     * Configures the *Groups maps according to <code>sourceGroup</code>
     * and <code>targetGroup</code>.
     * @param graph the graph whose edges shall be grouped
     * @param edges an EdgeCursor that can be used to iterate to
     *  all edges that shall be grouped.
     *  @param sourceGroups {@link EdgeMap} with information about source groups.
     *  @param sourceGroup ID of the source group for all edges.
     *  @param targetGroups {@link EdgeMap} with information about target groups.
     *  @param targetGroup ID of the target group for all edges.
     */
    private void assignManualGroups(LayoutGraph graph, EdgeCursor edges,
        EdgeMap sourceGroups, Object sourceGroup, EdgeMap targetGroups,
        Object targetGroup)
    {
        for (; edges.ok(); edges.next())
        {
            Edge e = edges.edge();
            sourceGroups.set(e, sourceGroup);
            targetGroups.set(e, targetGroup);
        }
    }
    
    /**
     * Overwrites {@link #set(Object, Object)} to make sure that only
     * "selected" elements (edges or source/target nodes) are considered.
     */
    class FilteredEdgeMap extends EdgeMapAdapter
    {
        EdgeMap delegate;
        DataProvider selection;

        /**
         * @param delegate the original edge map
         * @param selection a data provider with selection information.
         */ 
        FilteredEdgeMap(EdgeMap delegate, DataProvider selection)
        {
            this.delegate = delegate;
            this.selection = selection;
        }

        /**
         * Sets the value of the given edge in the underlying edge map
         * if the selection data provider reports the
         * element as selected.
         */
        public void set(Object key, Object value)
        {
            if (selection.getBool(key))
            {
                delegate.set(key, value);
            }
        }

        /** Returns the value of the given edge in the underlying edge map. */
        public Object get(Object key)
        {
            return delegate.get(key);
        }

    }
}
