/*
 * Makes sure that every edge path starts on or inside its source node and ends on or inside its
 * target node. doLayout checks the first and last path points of each edge against the bounds of
 * the node at that end. A point outside the bounds is clamped onto the nearest border position by
 * clampToNodeBorder, and the path is written back to the edge. The core layouter is never called
 * here.
 */
package y.layout.router;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.NodeLayout;

/**
 * Maintaining the connectivity requirement of edge paths.
 * This stage is a simple clean up stage for the ensemble of implemented routers.<br>
 * This stage just snaps path starting and ending points on the border of the
 * connected nodes.
 * <p>
 * The stage does not invoke a core layouter, so it can be used
 * without one.
 *
 * @see AbstractLayoutStage#getCoreLayouter()
 */
public class SnapOuterPortsToNodeBorderStage extends AbstractLayoutStage
{
  /**
   * Determines if a layout can be performed with the specified configuration.
   * This stage checks the core layouter for its support.
   * @see Layouter#canLayout(LayoutGraph)
   * @see AbstractLayoutStage#getCoreLayouter()
   */
  public boolean canLayout(LayoutGraph graph)
  {
    Layouter coreLayouter = getCoreLayouter();
    // With no core layouter, any graph is accepted, because doLayout does not depend on one.
    return (coreLayouter == null) || coreLayouter.canLayout(graph);
  }
  
  /**
   * Calculates an element-wise correction step.
   * @see Layouter#doLayout(LayoutGraph)
   */
  public void doLayout(LayoutGraph graph)
  {
    // Each edge is met twice, once from each end node, and each time only the end at the current
    // node is checked.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      Node checkNode = nc.node();
      
      EdgeCursor ec = checkNode.edges();
      while (ec.ok()  )
      {
        Edge currentEdge = ec.edge();
        
        // The cells of this list are changed in place; setPath below stores the result on the
        // edge.
        YList targetPathList = graph.getPathList(currentEdge);
        
        //First Point on Edge connected to checkNode?
        if (currentEdge.source() == checkNode)
        {
          // Cell 0 holds the source end of the path.
          ListCell startCell = targetPathList.getCell(0);
          YPoint startPoint = (YPoint) startCell.getInfo();
          
          
          //Connection point is not inside the rectangle of the checkNode
          NodeLayout nl = graph.getNodeLayout(checkNode);
          // The bounds are inclusive, so a point lying exactly on the border counts as inside and
          // is not moved.
          if (!(startPoint.getY() >= nl.getY()) ||
            !(startPoint.getY() <= (nl.getY() + nl.getHeight())) ||
            !(startPoint.getX() >= nl.getX()) ||
            !(startPoint.getX() <= (nl.getX() + nl.getWidth())))
          {
            clampToNodeBorder(nl, startCell);
            
          }
        }
        
        //last Point on Edge connected to checkNode?
        if  (currentEdge.target() == checkNode)
        {
          // The last cell holds the target end; for a self-loop, both this and the source branch
          // run in the same pass.
          ListCell endCell = targetPathList.getCell(targetPathList.size() -1);
          YPoint endPoint = (YPoint) endCell.getInfo();
          
          //Connection point is not inside the rectangle of the checkNode
          NodeLayout nl = graph.getNodeLayout(checkNode);
          if (!(endPoint.getY() >= nl.getY()) ||
            !(endPoint.getY() <= (nl.getY() + nl.getHeight())) ||
            !(endPoint.getX() >= nl.getX()) ||
            !(endPoint.getX() <= (nl.getX() + nl.getWidth())))
          {
            clampToNodeBorder(nl, endCell);
            
          }
        }
        
        // Paths are stored again even when no point was moved.
        graph.setPath(currentEdge, targetPathList);
        ec.next();
      }
    }
  }
  
  /**
   *
   * Moves a point that lies outside the specified node layout onto
   * the nearest position on the node's border.
   *
   * @param layout The node layout to verify.
   * @param cell The docking point.
   *
   */
  private void clampToNodeBorder(NodeLayout layout, ListCell cell)
  {
    // Each coordinate is clamped separately into the node's range, which moves an outside point to
    // the nearest border point; for a node at (0,0) of size 20x10, the point (25,-3) becomes
    // (25,0) and then (20,0).
    YPoint point = (YPoint) cell.getInfo();
    
    if (point.getY() < layout.getY())
    {
      point = new YPoint(point.x, layout.getY());
      cell.setInfo(point);
    }
    if (point.getX() < layout.getX())
    {
      point = new YPoint(layout.getX(), point.y);
      cell.setInfo(point);
    }
    // These checks use the point already clamped by the checks above, so a point outside at a
    // corner ends up on that corner.
    if (point.getY() > (layout.getY() + layout.getHeight()))
    {
      point = new YPoint(point.x, layout.getY() + layout.getHeight());
      cell.setInfo(point);
    }
    if (point.getX() > (layout.getX() + layout.getWidth()))
    {
      point = new YPoint(layout.getX() + layout.getWidth(), point.y);
      cell.setInfo(point);
    }
  }
}
