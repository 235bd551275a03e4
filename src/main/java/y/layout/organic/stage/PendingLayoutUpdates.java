package y.layout.organic.stage;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.Node;

/**
 * A base class for {@link LayoutUpdateSource}s that allows queuing of async update tasks.
 */
abstract class PendingLayoutUpdates implements LayoutUpdateSource
{
  private final List pendingTasks = new ArrayList();

  protected OrganicMultiStageLayouter layouter;

  private Map edgeValues = new HashMap();
  private Map nodeWidths = new HashMap();
  private Map nodeHeights = new HashMap();
  private Map nodeXs = new HashMap();
  private Map nodeYs = new HashMap();
  private Map nodeWeights = new HashMap();
  private Map nodeRadii = new HashMap();
  private List dirtyNodes = new ArrayList();
  private Map nodeStyles = new HashMap();
  private Map nodePositions = new HashMap();

  /**
   * Schedule a runnable object to be run during one of the next iterations.
   * Make sure that a) the run() method returns quickly and b) no damage is done by modifying
   * internal data structures within the update cycle.
   * Tasks are executed and removed in FIFO order.
   * @param runnable the task to run.
   */
  public void addTask(Runnable runnable)
  {
    synchronized (pendingTasks) {
      pendingTasks.add(runnable);
    }
  }

  /**
   * Run all pending tasks at the beginning of an iteration.
   * Tasks are cleared when they have been processed.
   */
  public void runTasks(LayoutContext context)
  {
    synchronized (pendingTasks) {
      if (pendingTasks.isEmpty()) return;

      while (!pendingTasks.isEmpty()) {
        try {
          Runnable runnable = (Runnable) pendingTasks.remove(0);
          runnable.run();
        } catch (Exception e) {
          throw new RuntimeException(e.getMessage(), e);
        }
      }
    }
    context.getGraphState().refresh();
  }

  /**
   * Set the ideal edge length for an edge during the next iteration.
   * For best results this should be called before a layout is actually calculated.
   * @param edge the edge to set the length value for.
   * @param value the new edge length.
   */
  public void setEdgeValue(Edge edge, double value)
  {
    synchronized (pendingTasks) {
      if (edge == null)
        throw new NullPointerException("Edge must not be null");
      edgeValues.put(edge, new Double(value));
    }
  }

  /**
   * Set the width of a node during the next iteration.
   * For best results this should be called before a layout is actually calculated.
   * @param node the node to set the width for.
   * @param value the new node width.
   */
  public void setNodeWidth(Node node, double value)
  {
    synchronized (pendingTasks) {
      if (node == null)
        throw new NullPointerException("Node must not be null");
      nodeWidths.put(node, new Double(value));
    }
  }


  /**
   * Set the height of a node during the next iteration.
   * For best results this should be called before a layout is actually calculated.
   * @param node the node to set the height for.
   * @param value the new node height.
   */
  public void setNodeHeight(Node node, double value)
  {
    synchronized (pendingTasks) {
      if (node == null)
        throw new NullPointerException("Node must not be null");
      nodeHeights.put(node, new Double(value));
    }
  }

  /**
   * Set the x coordinate of a node's center during the next iteration.
   * @param node the node to set the x value for.
   * @param value the node's new x value.
   */
  public void setNodeX(Node node, double value)
  {
    synchronized (pendingTasks) {
      if (node == null)
        throw new NullPointerException("Node must not be null");
      nodeXs.put(node, new Double(value));
    }
  }

  /**
   * Set the y coordinate of a node's center during the next iteration.
   * @param node the node to set the y value for.
   * @param value the node's new y value.
   */
  public void setNodeY(Node node, double value)
  {
    synchronized (pendingTasks) {
      if (node == null)
        throw new NullPointerException("Node must not be null");
      nodeYs.put(node, new Double(value));
    }
  }

  /**
   * Set the weight of a node during the next iteration.
   * For best results this should be called before a layout is actually calculated.
   * @param node the node to set the weight for.
   * @param value the new node weight.
   */
  public void setNodeWeight(Node node, double value)
  {
    synchronized (pendingTasks) {
      if (node == null)
        throw new NullPointerException("Node must not be null");
      nodeWeights.put(node, new Double(value));
    }
  }

  /**
   * Set the radius for a node explicitely.
   * For best results this should be called before a layout is actually calculated.
   * @param node the node to set the radius for.
   * @param value the new node radius.
   */
  public void setNodeRadius(Node node, double value)
  {
    synchronized (pendingTasks) {
      if (node == null)
        throw new NullPointerException("Node must not be null");
      nodeRadii.put(node, new Double(value));
    }
  }

  /**
   * Mark a node as dirty so that its state is invalidated during the next iteration.
   * @param node the node to mark.
   */
  public void markNodeDirty(Node node)
  {
    synchronized (pendingTasks) {
      if (node == null)
        throw new NullPointerException("Node must not be null");
      dirtyNodes.add(node);
    }
  }

  /**
   * Set the style for a node explicitely.
   * @param node the node to set the style for.
   * @param nodeStyle the new node style.
   */
  public void setNodeStyle(Node node, NodeStyle nodeStyle)
  {
    synchronized (pendingTasks) {
      if (node == null)
        throw new NullPointerException("Node must not be null");
      nodeStyles.put(node, nodeStyle);
    }
  }

  /**
   * Set the position for a node explicitely.
   * @param node the node to set the position for.
   * @param x the new x coordinate.
   * @param y the new y coordinate.
   */
  public void setNodePosition(Node node, double x, double y)
  {
    synchronized (pendingTasks) {
      if (node == null)
        throw new NullPointerException("Node must not be null");
      nodePositions.put(node, new Point2D.Double(x, y));
    }
  }

  public boolean hasPendingTasks()
  {
    boolean result;
    synchronized (pendingTasks) {
      result = pendingTasks.size() > 0;
    }
    return result;
  }

  public boolean hasPendingChanges()
  {
    boolean result;
    synchronized (pendingTasks) {
      result = !nodePositions.isEmpty() || nodeWeights.size() > 0 || nodeYs.size() > 0 || nodeXs.size() > 0 || nodeHeights.size() > 0 || nodeWidths.size() > 0 || edgeValues.size() > 0 || dirtyNodes.size() > 0 || nodeRadii.size() > 0 || nodeStyles.size() > 0;
    }
    return result;
  }

  public void applyPendingChanges(LayoutContext context)
  {
    synchronized (pendingTasks) {
      LayoutGraphState graphState = context.getGraphState();
      if (!nodeWidths.isEmpty()) {
        for (Iterator itt = nodeWidths.entrySet().iterator(); itt.hasNext();) {
          Map.Entry entry = (Map.Entry) itt.next();
          LayoutGraphState.NodeState nodeState = getNodeState(graphState,
                                                                  (Node) entry.
                                                                  getKey());
          if (nodeState == null) continue;
          nodeState.setWidth(((Double) entry.getValue()).doubleValue());
        }
        nodeWidths.clear();
      }
      if (!nodeHeights.isEmpty()) {
        for (Iterator itt = nodeHeights.entrySet().iterator(); itt.hasNext();) {
          Map.Entry entry = (Map.Entry) itt.next();
          LayoutGraphState.NodeState nodeState = getNodeState(graphState,
                                                                  (Node) entry.
                                                                  getKey());
          if (nodeState == null) continue;
          nodeState.setHeight(((Double) entry.getValue()).doubleValue());
        }
        nodeHeights.clear();
      }
      if (!nodeXs.isEmpty()) {
        for (Iterator itt = nodeXs.entrySet().iterator(); itt.hasNext(); ) {
          Map.Entry entry = (Map.Entry) itt.next();
          LayoutGraphState.NodeState nodeState = getNodeState(graphState,
                                                                  (Node) entry.
                                                                  getKey());
          if (nodeState == null) continue;
          nodeState.setX(((Double) entry.getValue()).doubleValue());
        }
        nodeXs.clear();
      }

      if (!nodePositions.isEmpty()) {
        for (Iterator itt = nodePositions.entrySet().iterator(); itt.hasNext();) {
          Map.Entry entry = (Map.Entry) itt.next();
          LayoutGraphState.NodeState nodeState = getNodeState(graphState,
                                                                  (Node) entry.
                                                                  getKey());
          if (nodeState == null) continue;
          Point2D.Double value = (Point2D.Double) entry.getValue();
          nodeState.setX(value.x);
          nodeState.setY(value.y);
        }
        nodePositions.clear();
      }

      if (!nodeYs.isEmpty()) {
        for (Iterator itt = nodeYs.entrySet().iterator(); itt.hasNext(); ) {
          Map.Entry entry = (Map.Entry) itt.next();
          LayoutGraphState.NodeState nodeState = getNodeState(graphState,
                                                                  (Node) entry.
                                                                  getKey());
          if (nodeState == null) continue;
          nodeState.setY(((Double) entry.getValue()).doubleValue());
        }
        nodeYs.clear();
      }

      if (!nodeWeights.isEmpty()) {
        for (Iterator itt = nodeWeights.entrySet().iterator(); itt.hasNext(); ) {
          Map.Entry entry = (Map.Entry) itt.next();
          LayoutGraphState.NodeState nodeState = getNodeState(graphState,
                                                                  (Node) entry.
                                                                  getKey());
          if (nodeState == null) continue;
          nodeState.setWeight(((Double) entry.getValue()).doubleValue());
        }
        nodeWeights.clear();
      }

      if (!nodeRadii.isEmpty()) {
        for (Iterator itt = nodeRadii.entrySet().iterator(); itt.hasNext(); ) {
          Map.Entry entry = (Map.Entry) itt.next();
          LayoutGraphState.NodeState nodeState = getNodeState(graphState,
                                                                  (Node) entry.
                                                                  getKey());
          if (nodeState == null) continue;
          nodeState.setRadius(((Double) entry.getValue()).doubleValue());
        }
        nodeRadii.clear();
      }

      if (!nodeStyles.isEmpty()) {
        for (Iterator itt = nodeStyles.entrySet().iterator(); itt.hasNext(); ) {
          Map.Entry entry = (Map.Entry) itt.next();
          LayoutGraphState.NodeState nodeState = getNodeState(graphState,
                                                                  (Node) entry.
                                                                  getKey());
          if (nodeState == null) continue;
          nodeState.setStyle((NodeStyle) entry.getValue());
        }
        nodeStyles.clear();
      }

      if (!edgeValues.isEmpty()) {
        for (Iterator itt = edgeValues.entrySet().iterator(); itt.hasNext();) {
          Map.Entry entry = (Map.Entry) itt.next();
          LayoutGraphState.EdgeState edgeState = getEdgeState(graphState,
              (Edge) entry.getKey());
          if (edgeState == null) continue;
          edgeState.setLength(((Double) entry.getValue()).doubleValue());
        }
        edgeValues.clear();
      }
      if (!dirtyNodes.isEmpty()) {
        for (Iterator itt = dirtyNodes.iterator(); itt.hasNext();) {
          Node node = (Node) itt.next();
          LayoutGraphState.NodeState nodeState = getNodeState(graphState, node);
          if (nodeState == null) continue;
          nodeState.invalidate();
        }
        dirtyNodes.clear();
      }
    }
  }
}
