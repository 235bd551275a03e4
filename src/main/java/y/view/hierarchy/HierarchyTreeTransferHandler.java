/*
 * Lets a JTree showing the hierarchy move nodes by drag and drop. Dragging wraps the tree's
 * selected paths in a transferable that is local to the JVM. Dropping moves the nodes at the ends
 * of those paths under the folder or group node the tree's selection points to, or to the top
 * level when it points to a graph or to a normal node without a parent. After an import, every
 * view of the root graph and of each folder node's inner graph is refreshed.
 */
package y.view.hierarchy;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.view.Graph2D;

/**
 * Allows to move graph entities via drag and drop in the hierarchy tree.
 */
public class HierarchyTreeTransferHandler extends TransferHandler
{

  private HierarchyManager hierarchyManager;

  public HierarchyTreeTransferHandler(HierarchyManager hierarchyManager)
  {
    this.hierarchyManager = hierarchyManager;
  }

  protected Transferable createTransferable(JComponent c)
  {
    // The paths array is carried by reference within the JVM, not serialized.
    TreePath[] paths = ((JTree)c).getSelectionPaths();
    return new SelectionTransferable(paths);
  }

  public int getSourceActions(JComponent c)
  {
    // Only moves are offered, never copies or links.
    return TransferHandler.MOVE;
  }

  public boolean importData(JComponent src,
                            Transferable t)
  {
    if (canImport(src, t.getTransferDataFlavors()))
    {
      try
      {
        TreePath[] paths = (TreePath[])t.getTransferData(
                SelectionTransferable.flavor);

        // The drop target is the tree's current selection path; if there is none, nothing is
        // moved, but the views are still refreshed and true is returned.
        TreePath targetPath = ((JTree)src).getSelectionPath();
        if (targetPath != null)
        {
          NodeList list = new NodeList();
          // Only path ends that are nodes are moved; all other path ends are skipped.
          for (int i = 0; i < paths.length; i++)
          {
            Object o = paths[i].getLastPathComponent();
            if (o instanceof Node)
            {
              list.add((Node)o);
            }
          }
          Object target = targetPath.getLastPathComponent();
          Node targetNode;
          if (target instanceof Node)
          {
            targetNode = (Node)target;
            // A normal node is not used as the parent. For example, dropping on node n inside
            // group G moves the nodes into G, while dropping on a normal node with no parent moves
            // them to the top level.
            if (hierarchyManager.isNormalNode(targetNode))
            {
              Node parentNode = hierarchyManager.getParentNode(targetNode);
              if (parentNode == null)
              {
                // a normal node without parent stands for its graph
                target = targetNode.getGraph();
              } else
              {
                targetNode = parentNode;
              }
            }
            if (hierarchyManager.isFolderNode(targetNode) || hierarchyManager.isGroupNode(targetNode))
            {
              hierarchyManager.setParentNode(list, targetNode);
            }
          }
          if (target instanceof Graph)
          {
            // A null parent places the dragged nodes at the top level.
            hierarchyManager.setParentNode(list, null);
          }
        }

        updateAllViews();
        return true;
      }
      catch (UnsupportedFlavorException ufe)
      {
      }
      catch (IOException ioe)
      {
      }
    }
    return false;
  }


  /**
   * Refreshes the root graph and then the inner graph of each folder node returned for the root
   * graph, since a move can change what any of them shows.
   */
  private void updateAllViews()
  {
    ((Graph2D)hierarchyManager.getRootGraph()).updateViews();
    NodeCursor nc = hierarchyManager.getFolderNodes(
            hierarchyManager.getRootGraph(),
            true).nodes();
    while (nc.ok())
    {
      Node node = nc.node();
      ((Graph2D)hierarchyManager.getInnerGraph(node)).updateViews();
      nc.next();
    }
  }


  public boolean canImport(JComponent c,
                           DataFlavor[] flavors)
  {
    // Accepts as soon as any offered flavor equals the TreePath-array flavor.
    for (int i = 0; i < flavors.length; i++)
    {
      if (SelectionTransferable.flavor.equals(flavors[i]))
      {
        return true;
      }
    }
    return false;
  }


  static class SelectionTransferable implements Transferable
  {
    private TreePath[] paths;
    static DataFlavor flavor;

    static
    {
      try
      {
        // A JVM-local object-reference flavor whose representation class is TreePath[], so the
        // data is only exchanged within one JVM.
        flavor = new DataFlavor("application/x-java-jvm-local-objectref; class=\"" + (new TreePath[0]).getClass().getName() + "\"");
      }
      catch (ClassNotFoundException e)
      {
        e.printStackTrace();
      }
    }

    SelectionTransferable(TreePath[] paths)
    {
      this.paths = paths;
    }

    public DataFlavor[] getTransferDataFlavors()
    {
      return new DataFlavor[]{flavor};
    }

    public boolean isDataFlavorSupported(DataFlavor dataFlavor)
    {
      return flavor.equals(dataFlavor);
    }

    public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException,
            IOException
    {
      // Returns the stored array itself; any other flavor is rejected with
      // UnsupportedFlavorException.
      if (flavor.equals(dataFlavor))
      {
        return paths;
      }
      throw new UnsupportedFlavorException(dataFlavor);
    }
  }


}
