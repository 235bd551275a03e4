package y.layout;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;
import y.base.YCursor;
import y.geom.YRectangle;
import y.util.GraphCopier;
import y.util.Maps;

/**
 * A layout graph that stores the layouts of its elements itself: a
 * {@link DefaultNodeLayout} per node (30 x 30 at the origin when created), a
 * {@link DefaultEdgeLayout} per edge (no bends, ends at the node centers) and
 * arrays of label layouts, empty until set.
 */
public class DefaultLayoutGraph extends LayoutGraph
{
  private static final NodeLabelLayout[] NO_NODE_LABELS = new NodeLabelLayout[0];
  private static final EdgeLabelLayout[] NO_EDGE_LABELS = new EdgeLabelLayout[0];

  // created on first use, since the copy constructors fill them before the fields are initialized
  private NodeMap nodeLayouts;
  private EdgeMap edgeLayouts;
  private NodeMap nodeLabels;
  private EdgeMap edgeLabels;
  private Map labelOwners;

  /**
   * Creates an empty graph.
   */
  public DefaultLayoutGraph()
  {
  }

  /**
   * Creates a copy of the given graph with the layouts of its nodes, edges and labels.
   */
  public DefaultLayoutGraph(LayoutGraph graph)
  {
    super(graph);
  }

  /**
   * Creates a copy of the subgraph induced by the given nodes, with their layouts.
   */
  public DefaultLayoutGraph(LayoutGraph graph, YCursor nodeSelection)
  {
    super(graph, nodeSelection);
  }

  public Graph createGraph()
  {
    return new DefaultLayoutGraph();
  }

  protected GraphCopier.CopyFactory createGraphCopyFactory()
  {
    return new LayoutCopyFactory();
  }

  public NodeLayout getLayout(Node v)
  {
    NodeLayout layout = (NodeLayout) nodeLayouts().get(v);
    if (layout == null) {
      layout = new DefaultNodeLayout();
      nodeLayouts.set(v, layout);
    }
    return layout;
  }

  public EdgeLayout getLayout(Edge e)
  {
    EdgeLayout layout = (EdgeLayout) edgeLayouts().get(e);
    if (layout == null) {
      layout = new DefaultEdgeLayout();
      edgeLayouts.set(e, layout);
    }
    return layout;
  }

  private NodeMap nodeLayouts()
  {
    if (nodeLayouts == null) {
      nodeLayouts = Maps.createHashedNodeMap();
    }
    return nodeLayouts;
  }

  private EdgeMap edgeLayouts()
  {
    if (edgeLayouts == null) {
      edgeLayouts = Maps.createHashedEdgeMap();
    }
    return edgeLayouts;
  }

  public NodeLabelLayout[] getLabelLayout(Node v)
  {
    NodeLabelLayout[] labels = nodeLabels == null ? null : (NodeLabelLayout[]) nodeLabels.get(v);
    return labels != null ? labels : NO_NODE_LABELS;
  }

  public EdgeLabelLayout[] getLabelLayout(Edge e)
  {
    EdgeLabelLayout[] labels = edgeLabels == null ? null : (EdgeLabelLayout[]) edgeLabels.get(e);
    return labels != null ? labels : NO_EDGE_LABELS;
  }

  /**
   * Sets the label layouts of the given node.
   */
  public void setLabelLayout(Node v, NodeLabelLayout[] labels)
  {
    if (nodeLabels == null) {
      nodeLabels = Maps.createHashedNodeMap();
    }
    nodeLabels.set(v, labels);
    setOwner(labels, v);
  }

  /**
   * Sets the label layouts of the given edge.
   */
  public void setLabelLayout(Edge e, EdgeLabelLayout[] labels)
  {
    if (edgeLabels == null) {
      edgeLabels = Maps.createHashedEdgeMap();
    }
    edgeLabels.set(e, labels);
    setOwner(labels, e);
  }

  private void setOwner(Object[] labels, Object owner)
  {
    if (labelOwners == null) {
      labelOwners = new HashMap();
    }
    for (int i = 0; i < labels.length; i++) {
      labelOwners.put(labels[i], owner);
    }
  }

  public Node getFeature(NodeLabelLayout label)
  {
    return labelOwners == null ? null : (Node) labelOwners.get(label);
  }

  public Edge getFeature(EdgeLabelLayout label)
  {
    return labelOwners == null ? null : (Edge) labelOwners.get(label);
  }

  /**
   * Creates a node with a copy of the layout and the labels of a node of another graph.
   */
  Node copyNode(LayoutGraph source, Node v)
  {
    Node copy = createNode();
    nodeLayouts().set(copy, new DefaultNodeLayout(source.getLayout(v)));
    NodeLabelLayout[] labels = source.getLabelLayout(v);
    NodeLabelLayout[] copies = new NodeLabelLayout[labels.length];
    for (int i = 0; i < labels.length; i++) {
      NodeLabelLayoutImpl label = new NodeLabelLayoutImpl();
      label.setBox(copyBox(labels[i]));
      label.setLabelModel(labels[i].getLabelModel());
      label.setModelParameter(labels[i].getModelParameter());
      copies[i] = label;
    }
    setLabelLayout(copy, copies);
    return copy;
  }

  /**
   * Creates an edge between the given nodes with a copy of the layout and the
   * labels of an edge of another graph.
   */
  Edge copyEdge(LayoutGraph source, Edge e, Node s, Node t)
  {
    Edge copy = createEdge(s, t);
    edgeLayouts().set(copy, new DefaultEdgeLayout(source.getLayout(e)));
    EdgeLabelLayout[] labels = source.getLabelLayout(e);
    EdgeLabelLayout[] copies = new EdgeLabelLayout[labels.length];
    for (int i = 0; i < labels.length; i++) {
      EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
      label.setBox(copyBox(labels[i]));
      label.setLabelModel(labels[i].getLabelModel());
      label.setModelParameter(labels[i].getModelParameter());
      label.setPreferredPlacement(labels[i].getPreferredPlacement());
      copies[i] = label;
    }
    setLabelLayout(copy, copies);
    return copy;
  }

  private static YRectangle copyBox(LabelLayout label)
  {
    YRectangle box = label.getBox();
    return new YRectangle(box.x, box.y, box.width, box.height);
  }

  /**
   * Copies nodes and edges of a layout graph together with their layouts and labels.
   */
  static class LayoutCopyFactory implements GraphCopier.CopyFactory
  {
    public Node copyNode(Graph target, Node v)
    {
      return ((DefaultLayoutGraph) target).copyNode((LayoutGraph) v.getGraph(), v);
    }

    public Edge copyEdge(Graph target, Node source, Node target2, Edge e)
    {
      return ((DefaultLayoutGraph) target).copyEdge((LayoutGraph) e.getGraph(), e, source, target2);
    }

    public Graph createGraph()
    {
      return new DefaultLayoutGraph();
    }

    public void preCopyGraphData(Graph source, Graph target)
    {
    }

    public void postCopyGraphData(Graph source, Graph target, Map nodeMap, Map edgeMap)
    {
    }
  }
}
