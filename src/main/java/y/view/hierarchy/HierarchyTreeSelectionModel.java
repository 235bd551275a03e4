/*
 * Keeps the selection of the hierarchy tree and the node selection of the hierarchy's graphs in
 * step, in both directions. The constructor registers one listener on the root graph for selection
 * and graph events, and another listener on this model itself. Tree changes are pushed into each
 * node's own graph. Graph changes become tree paths, built from the hierarchy manager's path for
 * the node with the node appended. Changes that arrive inside bracketed graph event sequences are
 * buffered and applied when the outermost sequence ends. Each side changes the other only when
 * their states differ, so the two listeners do not keep re-triggering each other.
 */
package y.view.hierarchy;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

import y.base.EdgeCursor;
import y.base.GraphEvent;
import y.base.GraphListener;
import y.base.Node;
import y.view.Graph2D;
import y.view.Graph2DSelectionEvent;
import y.view.Graph2DSelectionListener;

/**
 * Selection Model for Hierarchy Tree.
 * This Model automatically synchronizes selections in the folders of the
 * tree with the selections of the nodes in the graph views of underlying
 * hierarchy manager.
 */
public class HierarchyTreeSelectionModel
        extends DefaultTreeSelectionModel
{
  HierarchyManager hierarchyManager;
  /**
   * When false, selecting a node through the tree first deselects every edge in that node's graph,
   * so tree selection does not leave edges selected alongside the new node.
   */
  private boolean mixedSelectionAllowed;

  public boolean isMixedSelectionAllowed()
  {
    return mixedSelectionAllowed;
  }

  public void setMixedSelectionAllowed(boolean mixedSelectionAllowed)
  {
    this.mixedSelectionAllowed = mixedSelectionAllowed;
  }

  public HierarchyTreeSelectionModel(HierarchyManager hierarchyManager)
  {
    super();
    this.hierarchyManager = hierarchyManager;
    // Listeners are attached to the root graph only, and the cast requires it to be a Graph2D,
    // otherwise ClassCastException is thrown.
    Graph2D g = (Graph2D)hierarchyManager.getRootGraph();
    GraphSelectionSyncListener gl = new GraphSelectionSyncListener();
    g.addGraph2DSelectionListener(gl);
    g.addGraphListener(gl);
    this.addTreeSelectionListener(new TreeSelectionSyncListener());
  }

  //removes paths that contain detached nodes
  void removeDetachedPaths(Collection paths)
  {
    Object o;
    Node node;

    // A path is dropped as soon as any Node component has no graph, checking from the leaf upward.
    // Components that are not nodes are ignored. For example, [root, F, n] is removed when F has
    // no graph, even if n still belongs to one.
    Iterator iterator = paths.iterator();
    while (iterator.hasNext())
    {
      boolean hasNull = false;
      TreePath p = (TreePath)iterator.next();
      while (p != null && !hasNull)
      {
        o = p.getLastPathComponent();
        if (o instanceof Node)
        {
          node = (Node)o;
          if (node.getGraph() == null)
          {
            iterator.remove();
            // Ends the walk for this path, so iterator.remove is called at most once per element;
            // a second call would throw IllegalStateException.
            hasNull = true;
          }
        }
        p = p.getParentPath();
      }
    }
  }

  private class TreeSelectionSyncListener
          implements TreeSelectionListener
  {
    /**
     * Mirrors each added or removed tree path onto its leaf node within that node's own graph.
     * Paths that end in something other than a node, or in a node without a graph, are skipped.
     */
    public void valueChanged(TreeSelectionEvent treeSelectionEvent)
    {
      TreePath[] paths = treeSelectionEvent.getPaths();
      TreePath path;
      Object o;
      Node node;
      EdgeCursor ec;
      Graph2D graph;
      // graphs whose views have to be updated
      Set updateViewSet = new HashSet();

      for (int i = 0; i < paths.length; i++)
      {
        path = paths[i];
        o = path.getLastPathComponent();
        if (o instanceof Node)
        {
          node = (Node)o;
          graph = (Graph2D)node.getGraph();
          if (graph != null)
          {
            if (treeSelectionEvent.isAddedPath(path))
            {
              // This check stops echoes: when the graph listener added this path because the node
              // became selected, the node is already selected, so nothing changes and no graph
              // event is fired back.
              if (!graph.isSelected(node))
              {
                if (!HierarchyTreeSelectionModel.this.mixedSelectionAllowed)
                {
                  for (ec = graph.selectedEdges(); ec.ok(); ec.next())
                    graph.setSelected(ec.edge(), false);
                }
                graph.setSelected(node, true);
                // add graph to set of graphs whose views have
                // to be updated later
                updateViewSet.add(graph);
              }
            } else if (graph.isSelected(node))
            {
              graph.setSelected(node, false);
              // add graph to set of graphs whose views have
              // to be updated later
              updateViewSet.add(graph);
            }
          }
        }
      }
      // Views are refreshed once per affected graph after the whole event is handled, not once per
      // node.
      if (updateViewSet.size() > 0)
      {
        for (Iterator iterator = updateViewSet.iterator(); iterator.hasNext();)
          ((Graph2D)iterator.next()).updateViews();
      }
    }

  }


  private class GraphSelectionSyncListener
          implements Graph2DSelectionListener, GraphListener
  {
    /**
     * Nesting level of open event sequences; while it is above zero, path changes are buffered
     * instead of applied to the tree.
     */
    int depth = 0;
    /**
     * HashSet relies on TreePath equality by components, so repeated changes to one node keep a
     * single entry.
     */
    Collection pendingAddedPaths = new HashSet();
    Collection pendingRemovedPaths = new HashSet();

    public void onGraph2DSelectionEvent(Graph2DSelectionEvent event)
    {
      if (event.getSubject() instanceof Node)
      {
        TreePath newEntry;
        Node n = (Node)event.getSubject();
        //create tree path
        newEntry = new TreePath(
                HierarchyTreeSelectionModel.this.hierarchyManager.getTreePath(n));
        newEntry = newEntry.pathByAddingChild(n);

        // The state is read from the graph rather than from the event, so the tree follows the
        // node's current selection.
        if (event.getGraph2D().isSelected(n))
        {
          if (depth > 0)
          {
            // buffer insertion
            pendingAddedPaths.add(newEntry);
            // Removing the opposite entry makes the latest change win: a node selected and then
            // deselected within one sequence ends up only in the removed set.
            pendingRemovedPaths.remove(newEntry);
          } else
          {
            addSelectionPath(newEntry);
          }
        } else
        {
          if (depth > 0)
          {
            // buffer removal
            pendingRemovedPaths.add(newEntry);
            pendingAddedPaths.remove(newEntry);
          } else
          {
            removeSelectionPath(newEntry);
          }
        }
      }

    }

    public void onGraphEvent(GraphEvent graphEvent)
    {
      if (graphEvent.getType() == 12)
      {
        // start of a (possibly nested) event sequence
        depth = depth + 1;
      } else if (graphEvent.getType() == 13)
      {
        // end of a (possibly nested) event sequence
        depth = depth - 1;
        // Only the end of the outermost sequence flushes the buffers; inner ends just lower the
        // count.
        if (depth == 0)
        {
          // we have reached a depth of 0.
          removeDetachedPaths(pendingAddedPaths);
          if (!pendingAddedPaths.isEmpty())
          {
            // after removing paths with nodes that are no longer in a graph,
            // add the remaining buffered paths to the selection.
            addSelectionPaths(
                    (TreePath[])pendingAddedPaths.toArray(
                            new TreePath[pendingAddedPaths.size()]));
            pendingAddedPaths.clear();
          }
          // Each path is in at most one of the two sets, so applying additions before removals
          // cannot cancel a buffered change.
          removeDetachedPaths(pendingRemovedPaths);
          if (!pendingRemovedPaths.isEmpty())
          {
            // after removing paths with nodes that are no longer in a graph,
            // remove the remaining buffered paths from the selection.
            removeSelectionPaths(
                    (TreePath[])pendingRemovedPaths.toArray(
                            new TreePath[pendingRemovedPaths.size()]));
            pendingRemovedPaths.clear();
          }
        }
      } else if (graphEvent.getType() == 6)
      {
        // the node's selection state may have changed; sync the tree selection
        Node n = (Node)graphEvent.getData();
        // The same buffering rules as in onGraph2DSelectionEvent apply, so both kinds of event
        // feed the same pending sets.
        Graph2D g = (Graph2D)n.getGraph();
        TreePath newEntry;
        //create tree path
        newEntry = new TreePath(
                HierarchyTreeSelectionModel.this.hierarchyManager.getTreePath(n));
        newEntry = newEntry.pathByAddingChild(n);

        if (g.isSelected(n))
        {
          if (depth > 0)
          {
            // buffer insertion
            pendingAddedPaths.add(newEntry);
            pendingRemovedPaths.remove(newEntry);
          } else
          {
            addSelectionPath(newEntry);
          }
        } else
        {
          if (depth > 0)
          {
            // buffer removal
            pendingRemovedPaths.add(newEntry);
            pendingAddedPaths.remove(newEntry);
          } else
          {
            removeSelectionPath(newEntry);
          }
        }
      }

    }

  }
}
