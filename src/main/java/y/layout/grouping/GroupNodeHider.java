package y.layout.grouping;

import y.base.DataProvider;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.util.GraphHider;

/**
 * Hides group nodes in a layout graph.
 * This core layouter hides all group nodes in the layout 
 * graph before invoking the core layout algorithm, restores the hidden nodes 
 * afterwards and finally invokes a {@link y.layout.grouping.RecursiveGroupLayouter} 
 * to layout the group interiors.
 */
public class GroupNodeHider extends AbstractLayoutStage{
    private GraphHider groupHider;
    
    // Keys
    private DataProvider savedGroupProvider;
    private DataProvider savedNodeIdProvider;
    private DataProvider savedParentIdProvider;
    private RecursiveGroupLayouter recursiveLayouter = new RecursiveGroupLayouter();

    /**
     * Creates an empty layouter.
     * <br>
     * Call {@link AbstractLayoutStage#setCoreLayouter(y.layout.Layouter)} to 
     * specify the core layouter.
     */
    public GroupNodeHider(){}

    /**
     * Create a layouter with a core layouter specified.
     */
    public GroupNodeHider(Layouter coreLayouter){
	this();
	setCoreLayouter(coreLayouter);
    }

    /**
     * Hide all group nodes in this graph and the recursively 
     * contained group nodes.
     */
    public void hideGroupNodes(LayoutGraph graph){
	hideGroupNodesIn(graph);
        detachDataProviders(graph);
    }

    /**
     * Unhide all previously hidden group nodes and layout their interior.
     */
    public void unhideGroupNodes(LayoutGraph graph){
        reattachDataProviders(graph);
        unhideAndRelayout();
    }

    /**
     * Hides all group nodes in the specified graph.
     */
    void hideGroupNodesIn(Graph graph) {
        DataProvider groups = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
        if (groups == null) // no grouping info
          return;

        groupHider = new GraphHider(graph);

        // hide the group nodes
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
          Node node = nc.node();
          if (groups.getBool(node)) {
              groupHider.hide(node);
          }
          nc.next();
        }
    }

    /**
     * Unhides the previously hidden group nodes and relayouts their 
     * interior.
     */
    void unhideAndRelayout(){
	if(groupHider != null){
	    groupHider.unhideAll();
	    recursiveLayouter.doLayout((LayoutGraph)groupHider.getGraph());
	    groupHider = null;
	}
    }

    /**
     * Sets the calculator to use for adjusting group sizes during the 
     * recursive layout.
     */
    public void setGroupBoundsCalculator(GroupBoundsCalculator calculator){
        recursiveLayouter.setGroupBoundsCalculator(calculator);
    }

    /**
     * Returns the calculator that is used to adjust the group sizes
     * during the layout.
     */
    public GroupBoundsCalculator getGroupBoundsCalculator(){
        return recursiveLayouter.getGroupBoundsCalculator();
    }

    void detachDataProviders(Graph graph) {
        savedGroupProvider = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
        savedNodeIdProvider = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
        savedParentIdProvider = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);

        if (savedGroupProvider != null) {
            graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
        }
        if (savedNodeIdProvider != null) {
            graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
        }
        if (savedParentIdProvider != null) {
            graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
        }
    }

    void reattachDataProviders(Graph graph) {
        if (savedGroupProvider != null) {
            graph.addDataProvider(GroupingKeys.GROUP_DPKEY, savedGroupProvider);
        }
        if (savedNodeIdProvider != null) {
            graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, savedNodeIdProvider);
        }
        if (savedParentIdProvider != null) {
            graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, savedParentIdProvider);
        }

        savedGroupProvider = null;
        savedNodeIdProvider = null;
        savedParentIdProvider = null;
    }

    //behaves like AbstractLayoutStage
    public boolean canLayout(LayoutGraph graph) {
      boolean canLayout = true;
      if (getCoreLayouter() != null) {
        hideGroupNodesIn(graph);
        detachDataProviders(graph);

        canLayout = getCoreLayouter().canLayout(graph);

        reattachDataProviders(graph);
        if (groupHider != null) {
          groupHider.unhideAll();
          groupHider = null;
        }
      }

      return canLayout;
    }

    //does the layout
    public void doLayout(LayoutGraph graph)
    {
      if(getCoreLayouter() == null){
        return;
      }

      hideGroupNodesIn(graph);
      detachDataProviders(graph);

      //do the core layout
      getCoreLayouter().doLayout(graph);

      reattachDataProviders(graph);
      unhideAndRelayout();
    }
}
