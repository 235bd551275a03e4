package y.layout;

import java.util.HashMap;
import java.util.Map;

/**
 * A graph layout that stores the layouts it is given, keyed by node and edge.
 */
public class DefaultGraphLayout implements GraphLayout
{
  private final Map nodeLayouts = new HashMap();
  private final Map edgeLayouts = new HashMap();
  private final Map nodeLabelLayouts = new HashMap();
  private final Map edgeLabelLayouts = new HashMap();

  /** Sets the layout of the given node. */
  public void setNodeLayout(Object node, NodeLayout layout)
  {
    nodeLayouts.put(node, layout);
  }

  /** Sets the layout of the given edge. */
  public void setEdgeLayout(Object edge, EdgeLayout layout)
  {
    edgeLayouts.put(edge, layout);
  }

  /** Sets the label layouts of the given node. */
  public void setNodeLabelLayout(Object node, NodeLabelLayout[] layouts)
  {
    nodeLabelLayouts.put(node, layouts);
  }

  /** Sets the label layouts of the given edge. */
  public void setEdgeLabelLayout(Object edge, EdgeLabelLayout[] layouts)
  {
    edgeLabelLayouts.put(edge, layouts);
  }

  public NodeLayout getNodeLayout(Object node)
  {
    return (NodeLayout) nodeLayouts.get(node);
  }

  public EdgeLayout getEdgeLayout(Object edge)
  {
    return (EdgeLayout) edgeLayouts.get(edge);
  }

  public NodeLabelLayout[] getNodeLabelLayout(Object node)
  {
    return (NodeLabelLayout[]) nodeLabelLayouts.get(node);
  }

  public EdgeLabelLayout[] getEdgeLabelLayout(Object edge)
  {
    return (EdgeLabelLayout[]) edgeLabelLayouts.get(edge);
  }
}
