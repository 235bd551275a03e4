/*
 * Temporarily replaces grouping-related data providers and auto bounds settings on a Graph2D, so
 * that a grouping-aware layout sees the hierarchy manager's structure, then puts the previous
 * state back. Each prepare method saves the provider currently registered under its key in a field
 * and installs its own. The matching restore method re-registers the saved provider, or removes
 * the key if none was saved. prepareAll and restoreAll run the four pairs; a restore without a
 * prior prepare finds nothing saved and removes the key. Every method does nothing when the graph
 * has no hierarchy manager.
 */
package y.view.hierarchy;

import java.awt.Insets;
import java.util.HashMap;

import y.base.DataProvider;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YDimension;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;
import y.view.Graph2D;
import y.view.SizeConstraintProvider;

/**
 * Facility class that cares about setting up data providers of a {@link y.view.Graph2D}
 * and a {@link y.view.hierarchy.HierarchyManager} in order to configure layout
 * algorithms that support grouping (cf. {@link y.layout.grouping.GroupingKeys}).
 */
public class GroupLayoutConfigurator
{

  private Graph2D graph;
  private HierarchyManager hierarchyManager;

  private DataProvider groupDataProvider;
  private DataProvider nodeIdDataProvider;
  private DataProvider parentNodeIdDataProvider;
  private DataProvider groupNodeInsetsProvider;
  private DataProvider minNodeSizeProvider;
  /**
   * Set by prepareAutoBoundsFeatures to the nodes whose auto bounds were already off, and null
   * otherwise; restore skips these nodes.
   */
  private HashMap autoBoundsNodes;

  /**
   * Creates a group layout configurator
   * that deals with the specified graph.
   */
  public GroupLayoutConfigurator(Graph2D graph)
  {
    this.graph = graph;
    // May be null; every method checks it and does nothing in that case.
    this.hierarchyManager = HierarchyManager.getInstance(graph);
  }

  /**
   * Replaces the data providers of the graph that hold tree information required
   * by certain layout algorithms with data providers from the {@link y.view.hierarchy.HierarchyManager}
   * associated with the graph.
   *
   * <p>This method overwrites the {@link y.layout.grouping.GroupingKeys#GROUP_DPKEY},
   * the {@link y.layout.grouping.GroupingKeys#NODE_ID_DPKEY}, and the {@link y.layout.grouping.GroupingKeys#PARENT_NODE_ID_DPKEY}
   * data providers of the registry of <code>graph</code>.</p>
   */
  public void prepareGroupDataProviders()
  {
    if (hierarchyManager != null) {
      this.groupDataProvider = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
      this.nodeIdDataProvider = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
      this.parentNodeIdDataProvider = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);

      // The old providers were saved just above; restoreGroupDataProviders puts them back.
      if (this.groupDataProvider != null) graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
      if (this.nodeIdDataProvider != null) graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
      if (this.parentNodeIdDataProvider != null) graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);

      graph.addDataProvider(GroupingKeys.GROUP_DPKEY, hierarchyManager.getGroupNodeDataProvider());
      graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, hierarchyManager.getParentNodeIdDataProvider());
      graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, hierarchyManager.getNodeIdDataProvider());
    }
  }

  /**
   * Replaces a possibly existing data provider for {@link y.layout.grouping.GroupingKeys#GROUP_NODE_INSETS_DPKEY}
   * with one that returns the auto bounds insets of a node's realizer, or
   * default insets of 15 if the realizer has no auto bounds feature.
   */
  public void prepareGroupNodeInsets()
  {
    if (hierarchyManager != null) {
      // The old provider, possibly null, is saved here for restoreGroupNodeInsets.
      this.groupNodeInsetsProvider = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
      graph.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, new DataProviderAdapter() {
        // One Insets object is shared by every node without an auto bounds feature, so a caller
        // that changes it changes the value for all such nodes.
        private Insets defaultInsets = new Insets(15, 15, 15, 15);

        public Object get(Object dataHolder)
        {
          // dataHolder must be a Node of this graph; the realizer's auto bounds insets are
          // returned as they are.
          AutoBoundsFeature autoBounds = graph.getRealizer((Node) dataHolder)
              .getAutoBoundsFeature();
          if (autoBounds != null) {
            return autoBounds.getAutoBoundsInsets();
          }
          return defaultInsets;
        }
      });
    }
  }

  /**
   * Replaces a possibly existing data provider for {@link y.layout.grouping.GroupingKeys#MINIMUM_NODE_SIZE_DPKEY}
   * with a default data provider that supports SizeConstraint.
   * @see MinNodeSizeDataProvider
   */
  public void prepareMinGroupNodeSizes()
  {
    if (hierarchyManager != null) {
      this.minNodeSizeProvider = graph.getDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
      graph.addDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY, new MinNodeSizeDataProvider(graph));
    }
  }

  /*
   * Restores the group data providers of the graph that existed before
   * prepareGroupDataProviders was called
   */

  public void restoreGroupDataProviders()
  {
    if (hierarchyManager != null) {
      // A null saved provider means the key was empty before preparing, so the key is removed
      // rather than set.
      if (this.groupDataProvider == null) graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
      else
        graph.addDataProvider(GroupingKeys.GROUP_DPKEY, this.groupDataProvider);
      if (this.parentNodeIdDataProvider == null) graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      else
        graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, this.parentNodeIdDataProvider);
      if (this.nodeIdDataProvider == null) graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
      else
        graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, this.nodeIdDataProvider);

      // Clearing the saved providers makes a second restore remove the keys.
      this.groupDataProvider = null;
      this.nodeIdDataProvider = null;
      this.parentNodeIdDataProvider = null;
    }
  }

  /**
   * Disables the {@link AutoBoundsFeature} of all the nodes of the associated
   * graph, remembering the nodes where it was already disabled.
   */

  public void prepareAutoBoundsFeatures()
  {
    if (hierarchyManager != null) {
      toggleAutoBounds(true);
    }
  }

  /**
   * Restores the group node insets data provider that existed before
   * prepareGroupNodeInsets was called.
   */

  public void restoreGroupNodeInsets()
  {
    if (hierarchyManager != null) {
      // The saved provider is not cleared here, so a repeated restore reinstalls it.
      if (this.groupNodeInsetsProvider != null) {
        graph.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, this.groupNodeInsetsProvider);
      } else {
        graph.removeDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
      }
    }
  }

  /**
   * Restores the minimum node size data provider that existed before
   * prepareMinGroupNodeSizes was called.
   */

  public void restoreMinGroupNodeSizes()
  {
    if (hierarchyManager != null) {
      if (this.minNodeSizeProvider != null) {
        graph.addDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY, this.minNodeSizeProvider);
      } else {
        graph.removeDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
      }
    }
  }

  /** Restores the Auto bounds feature for all nodes of the graph.
   */

  public void restoreAutoBoundsFeatures()
  {
    if (hierarchyManager != null) {
      toggleAutoBounds(false);
    }
  }

  private void toggleAutoBounds(boolean disable)
  {
    // Preparing always starts a fresh map. Restoring without a map, because nothing was prepared
    // or it was already restored, returns at once.
    if (disable) {
      this.autoBoundsNodes = new HashMap();
    } else if ((this.autoBoundsNodes == null)) {
      return;
    }
    NodeCursor cursor = graph.nodes();
    while (cursor.ok()) {
      Node currentNode = cursor.node();
      AutoBoundsFeature autoBoundsFeature = graph.getRealizer(currentNode).getAutoBoundsFeature();
      if (autoBoundsFeature != null) {
        if (disable) {

          // Example: node n1 enabled and n2 disabled. Prepare turns n1 off and records n2; restore
          // turns n1 back on and leaves n2 off.
          if (autoBoundsFeature.isAutoBoundsEnabled()) {
            autoBoundsFeature.setAutoBoundsEnabled(false);
          } else {
            // remember nodes whose auto bounds were disabled already
            this.autoBoundsNodes.put(currentNode, Boolean.TRUE);
          }
        } else {
          // Every node with the feature that is not in the map is enabled, including nodes added
          // after preparing.
          if (this.autoBoundsNodes.get(currentNode) != Boolean.TRUE) {
            autoBoundsFeature.setAutoBoundsEnabled(true);
          }
        }
      }
      cursor.next();
    }
    if (!disable) {
      // Dropping the map makes a second restore a no-op.
      this.autoBoundsNodes = null;
    }
  }

  /**
   * Performs all the preparation steps.
   */
  public void prepareAll()
  {
    if (hierarchyManager != null) {
      prepareGroupDataProviders();
      prepareGroupNodeInsets();
      prepareAutoBoundsFeatures();
      prepareMinGroupNodeSizes();
    }
  }

  /**
   * Restores all the values prepared by {@link #prepareAll()} method.
   */
  public void restoreAll()
  {
    if (hierarchyManager != null) {
      // The restores run in a different order from the prepares; each pair touches only its own
      // key or setting.
      restoreAutoBoundsFeatures();
      restoreGroupNodeInsets();
      restoreGroupDataProviders();
      restoreMinGroupNodeSizes();
    }
  }

  /**
   * Supplies minimum node sizes for a layout: the minimum from the realizer's
   * SizeConstraintProvider if it has one, otherwise a zero size.
   */
  public static class MinNodeSizeDataProvider extends DataProviderAdapter
  {
    private final Graph2D graph;
    private YDimension minSize = new YDimension(0, 0);

    public MinNodeSizeDataProvider(Graph2D graph)
    {
      this.graph = graph;
    }

    @Override
    public Object get(Object dataHolder)
    {

      Node node = (Node) dataHolder;
      final SizeConstraintProvider scp = graph.getRealizer(node).getSizeConstraintProvider();
      if (scp != null) {
        return scp.getMinimumSize();
      }
      // The same zero YDimension instance is returned for every unconstrained node.
      return minSize;
    }
  }
}
