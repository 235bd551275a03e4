package y.layout.organic.stage;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.LayoutGraph;

/**
 * The layout state of a graph during an organic layout: a {@link NodeState} per node (position,
 * size, weight, temperature) and an {@link EdgeState} per edge (preferred length).
 * The forces move the states; {@link #applyTo(LayoutGraph)} writes the positions to a graph.
 */
public class LayoutGraphState implements GraphView
{
  private LayoutGraph graph;
  private Map nodeStates = new HashMap();
  private Map edgeStates = new HashMap();
  private NodeState[] nodes = new NodeState[0];

  /**
   * Creates the state of the given graph from its current layout.
   */
  public LayoutGraphState(LayoutGraph graph)
  {
    this.graph = graph;
    refresh();
  }

  public LayoutGraph getGraph()
  {
    return graph;
  }

  public NodeInfo getNodeInfo(Node node)
  {
    return getNodeState(node);
  }

  /**
   * Returns the state of the given node, or <code>null</code> if the node has none.
   */
  public NodeState getNodeState(Node node)
  {
    return (NodeState) nodeStates.get(node);
  }

  /**
   * Returns the state of the given edge, or <code>null</code> if the edge has none.
   */
  public EdgeState getEdgeData(Edge edge)
  {
    return (EdgeState) edgeStates.get(edge);
  }

  /**
   * Returns the states of all nodes of the graph.
   */
  public NodeState[] getNodeStates()
  {
    return nodes;
  }

  /**
   * Returns the sum of the temperatures of all nodes.
   */
  public double getTotalTemperature()
  {
    double sum = 0;
    for (int i = 0; i < nodes.length; i++) {
      sum += nodes[i].getTemperature();
    }
    return sum;
  }

  /**
   * Brings the states in line with the structure of the graph: nodes and edges that were added get
   * a new state from their layout, the states of removed ones are dropped.
   */
  public void refresh()
  {
    Map oldNodes = nodeStates;
    Map oldEdges = edgeStates;
    nodeStates = new HashMap();
    edgeStates = new HashMap();
    nodes = new NodeState[graph.N()];
    int i = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next(), i++) {
      Node node = nc.node();
      NodeState state = (NodeState) oldNodes.get(node);
      nodes[i] = state != null ? state : createNodeState(node);
      nodeStates.put(node, nodes[i]);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      EdgeState state = (EdgeState) oldEdges.get(edge);
      edgeStates.put(edge, state != null ? state : new EdgeState());
    }
  }

  /**
   * Creates the state of a node; subclasses may return their own kind of state.
   */
  protected NodeState createNodeState(Node node)
  {
    return new NodeState(graph, node);
  }

  /**
   * Moves the nodes of the given graph that have a state to the positions of their states.
   */
  public void applyTo(LayoutGraph graph)
  {
    for (int i = 0; i < nodes.length; i++) {
      Node node = nodes[i].getNode();
      if (graph.contains(node)) {
        graph.setCenter(node, nodes[i].getX(), nodes[i].getY());
      }
    }
  }

  /**
   * Drops the look-up of the states by node and edge; the node states stay for {@link #applyTo(LayoutGraph)}.
   */
  public void dispose()
  {
    nodeStates.clear();
    edgeStates.clear();
  }

  /**
   * The layout state of a node.
   */
  public static class NodeState implements NodeInfo
  {
    private final LayoutGraph graph;
    private final Node node;
    private double x;
    private double y;
    private double width;
    private double height;
    private double radius;
    private double weight = 1;
    private double temperature;
    private NodeStyle style;
    private double lastDx;
    private double lastDy;

    /**
     * Creates the state of the given node from its layout in the graph.
     */
    public NodeState(LayoutGraph graph, Node node)
    {
      this.graph = graph;
      this.node = node;
      invalidate();
    }

    /**
     * Reads position and size of the node from the graph again and makes the node hot,
     * so that it finds its place anew.
     */
    public void invalidate()
    {
      x = graph.getCenterX(node);
      y = graph.getCenterY(node);
      width = graph.getWidth(node);
      height = graph.getHeight(node);
      radius = (width + height) / 4.0;
      temperature = 0.5;
      lastDx = lastDy = 0;
    }

    public Node getNode()
    {
      return node;
    }

    public double getX()
    {
      return x;
    }

    public double getY()
    {
      return y;
    }

    public void setX(double x)
    {
      this.x = x;
    }

    public void setY(double y)
    {
      this.y = y;
    }

    /** Sets the position of the node's center; the layout is planar, so z is not used. */
    public void setPosition(double x, double y, double z)
    {
      this.x = x;
      this.y = y;
    }

    /**
     * Moves the node by the given offset and remembers the step for the temperature update.
     * @return the distance moved
     */
    public double moveBy(double dx, double dy)
    {
      x += dx;
      y += dy;
      lastDx = dx;
      lastDy = dy;
      return Math.sqrt(dx * dx + dy * dy);
    }

    /** Returns the x part of the last step. */
    public double getLastDx()
    {
      return lastDx;
    }

    /** Returns the y part of the last step. */
    public double getLastDy()
    {
      return lastDy;
    }

    public double getWidth()
    {
      return width;
    }

    /** Sets the width; the radius follows the size. */
    public void setWidth(double width)
    {
      this.width = width;
      this.radius = (width + height) / 4.0;
    }

    public double getHeight()
    {
      return height;
    }

    /** Sets the height; the radius follows the size. */
    public void setHeight(double height)
    {
      this.height = height;
      this.radius = (width + height) / 4.0;
    }

    /** Makes the node a square of the given size. */
    public void setSize(double size)
    {
      width = height = size;
      radius = size / 2.0;
    }

    public double getRadius()
    {
      return radius;
    }

    /** Sets the radius of the circle that stands for the node. */
    public void setRadius(double radius)
    {
      this.radius = radius;
    }

    public double getWeight()
    {
      return weight;
    }

    /** Sets the weight; heavier nodes move less. */
    public void setWeight(double weight)
    {
      this.weight = weight;
    }

    public double getTemperature()
    {
      return temperature;
    }

    /** Sets the temperature, in units of the edge length. */
    public void setTemperature(double temperature)
    {
      this.temperature = temperature;
    }

    /** Returns the style whose force this node gets in addition, or <code>null</code>. */
    public NodeStyle getStyle()
    {
      return style;
    }

    /** Sets a style whose force this node gets in addition to the forces of the layouter. */
    public void setStyle(NodeStyle style)
    {
      this.style = style;
    }
  }

  /**
   * The layout state of an edge: its preferred length (0 while unset).
   */
  public static class EdgeState
  {
    private double length;

    public double getLength()
    {
      return length;
    }

    public void setLength(double length)
    {
      this.length = length;
    }
  }
}
