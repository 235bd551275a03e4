/*
 * Shows context menus for a graph view and then hands control back to the parent mode. A
 * right-button or popup-trigger press is converted to world coordinates, and the element under it
 * decides which menu factory is asked. Hits are checked in a fixed order: node, bend, edge label,
 * edge, node label, then background; the first match wins. A null or empty menu reactivates the
 * parent at once. The fields pendingReactivation and pressed coordinate the menu listener with
 * mouseReleased, so the parent is reactivated only once the button is up.
 */
package y.view;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import y.base.Edge;
import y.base.Node;

public abstract class PopupMode extends ViewMode
{

	private PopupMenuListener popupListener;

	private boolean selectSubject = true;
	private boolean pressed = false;

	/**
	 * Holds the reactivation scheduled when a menu closes; it is cleared when it runs, when
	 * mouseReleased handles it, or when another menu becomes visible.
	 */
	private Runnable pendingReactivation = null;
	
  public PopupMode()
  {
  	super();
  }

  public PopupMode(ViewContainer vc)
  {
  	super(vc);
  }

  public void mousePressed(MouseEvent e)
  {
  	pressed = true;
  	if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e))
    {
      showPopupAt(translateX(e.getX()), translateY(e.getY()));
    }
  }

  public void reactivateParent()
  {
    super.reactivateParent();
  }

  public void mouseReleased(MouseEvent e)
  {
  	pressed = false;
  	// A reactivation that the deferred task skipped because the button was still down runs here
  	// instead.
  	if (pendingReactivation != null)
  	{
  		pendingReactivation = null;
  		reactivateParent();
  	}
  }

  void showPopupAt(double px, double py)
  {
    final Graph2D graph2D = getGraph2D();
    
    // A new listener is made on each call and removes itself from its menu on close, so a reused
    // menu never collects stale listeners.
    PopupMenuListener popupDeactivator = new PopupMenuListener()
    {
      public void popupMenuCanceled(PopupMenuEvent e) { }

      public void popupMenuWillBecomeVisible(PopupMenuEvent e) 
      { 
      	// A menu becoming visible cancels any reactivation still pending from an earlier menu, so
      	// the mode stays active while the new menu is open.
      	pendingReactivation = null;
    	}
    	
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) 
      { 
        ((JPopupMenu)e.getSource()).removePopupMenuListener(this);
        pendingReactivation = new Runnable()
        {
	        public void run()
	        {
	        	// The identity check makes a task stale once a newer one has replaced it; if the
	        	// button is still down, mouseReleased takes over the reactivation.
	        	if(pendingReactivation == this && !pressed)
	        	{
		        	pendingReactivation = null;
		        	reactivateParent();
	        	}
	        }
        };
        SwingUtilities.invokeLater(pendingReactivation);
      }
    };

    HitInfo hitInfo = getHitInfo(px, py);
    
    Node node = hitInfo.getHitNode();
    // With several nodes selected the node menu is skipped; if nothing later matches, the
    // selection menu is shown because the selection is not empty.
    if (node != null && graph2D.selectedNodes().size()<=1)
    {
      JPopupMenu nodePopup = getNodePopup(node);
      // An empty menu counts as no menu: control returns to the parent without anything being
      // shown.
      if (nodePopup == null || nodePopup.getComponentCount() == 0)
      {
        reactivateParent();
      }
      else
      {
        nodePopup.addPopupMenuListener(popupDeactivator);
        if (selectSubject)
        {
          graph2D.unselectAll();
          graph2D.setSelected(node, true);
          graph2D.updateViews();
        }
        showPopup(nodePopup, px, py);
      }
      return;
    }

    Bend bend = hitInfo.getHitBend();
    if (bend != null)
    {
      JPopupMenu bendPopup = getBendPopup(bend);
      if (bendPopup == null || bendPopup.getComponentCount() == 0)
      {
        reactivateParent();
      }
      else
      {
        bendPopup.addPopupMenuListener(popupDeactivator);
        if (selectSubject)
        {
          graph2D.unselectAll();
          bend.setSelected(true);
          graph2D.updateViews();
        }
        showPopup(bendPopup, px, py);
      }
      return;
    }

    EdgeLabel edgeLabel = hitInfo.getHitEdgeLabel();
    if (edgeLabel != null)
    {
      JPopupMenu edgeLabelPopup = getEdgeLabelPopup(edgeLabel);
      if (edgeLabelPopup == null || edgeLabelPopup.getComponentCount() == 0)
      {
        reactivateParent();
      }
      else
      {
        edgeLabelPopup.addPopupMenuListener(popupDeactivator);
        if (selectSubject)
        {
          graph2D.unselectAll();
          edgeLabel.setSelected(true);
          graph2D.updateViews();
        }
        showPopup(edgeLabelPopup, px, py);
      }
      return;
    }

    Edge edge = hitInfo.getHitEdge();
    // As with nodes, more than one selected edge skips the edge menu and lets later checks decide.
    if (edge != null && graph2D.selectedEdges().size()<=1)
    {
      JPopupMenu edgePopup = getEdgePopup(edge);
      if (edgePopup == null || edgePopup.getComponentCount() == 0)
      {
        reactivateParent();
      }
      else
      {
        edgePopup.addPopupMenuListener(popupDeactivator);
        if (selectSubject)
        {
          graph2D.unselectAll();
          graph2D.setSelected(edge, true);
          graph2D.updateViews();
        }
        showPopup(edgePopup, px, py);
      }
      return;
    }
    
    NodeLabel nodeLabel = hitInfo.getHitNodeLabel();
    if (nodeLabel != null)
    {
      JPopupMenu nodeLabelPopup = getNodeLabelPopup(nodeLabel);
      if (nodeLabelPopup == null || nodeLabelPopup.getComponentCount() == 0)
      {
        reactivateParent();
      }
      else
      {
        nodeLabelPopup.addPopupMenuListener(popupDeactivator);
        if (selectSubject)
        {
          graph2D.unselectAll();
          nodeLabel.setSelected(true);
          graph2D.updateViews();
        }
        showPopup(nodeLabelPopup, px, py);
      }
      return;
    }

    JPopupMenu paperPopup;
		// Background clicks ask for the paper menu only when nothing is selected; this branch
		// never changes the selection, whatever selectSubject says.
		if(graph2D.isSelectionEmpty())
		{
    	paperPopup = getPaperPopup(px, py);
		}
		else
		{
			paperPopup = getSelectionPopup(px, py);
		}
    
    if (paperPopup == null || paperPopup.getComponentCount() == 0)
    {
      reactivateParent();
    }
    else
    {
      paperPopup.addPopupMenuListener(popupDeactivator);
      showPopup(paperPopup, px, py);
    }
  }

  void showPopup(JPopupMenu popup, double px, double py)
  {
    view.showPopup(popup, px, py);
  }

  /**
   * The defaults return an empty menu, which showPopupAt treats like null, so a subclass must
   * override these factories for any menu to appear.
   */
  public JPopupMenu getNodePopup(Node n)
  {
    return new JPopupMenu();
  }

  public JPopupMenu getBendPopup(Bend b)
  {
    return new JPopupMenu();
  }

  public JPopupMenu getEdgePopup(Edge e)
  {
    return new JPopupMenu();
  }

  public JPopupMenu getPaperPopup(double px, double py)
  {
    return new JPopupMenu();
  }

  public JPopupMenu getSelectionPopup(double px, double py)
  {
    return new JPopupMenu();
  }

	public JPopupMenu getEdgeLabelPopup(EdgeLabel label)
  {
    return new JPopupMenu();
  }

	public JPopupMenu getNodeLabelPopup(NodeLabel label)
  {
    return new JPopupMenu();
  }

  public void setSelectSubject(boolean b)
  {
    this.selectSubject = b;
  }

  public boolean getSelectSubject()
  {
    return selectSubject;
  }

}
