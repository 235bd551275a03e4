package y.layout.tree;

import java.util.Comparator;

import y.algo.Trees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.layout.CanonicMultiStageLayouter;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;

/**
 * Lay out directed trees. The layout is drawn in vertically/horizontally
 * oriented layers
 */
public class HVTreeLayouter extends CanonicMultiStageLayouter
{
  public static final Object SUBTREE_ORIENTATION = "y.layout.tree.HVTreeLayouter.SUBTREE_ORIENTATION";
  public static final Object HORIZONTAL_SUBTREE = "y.layout.tree.HVTreeLayouter.HORIZONTAL_SUBTREE";
  public static final Object VERTICAL_SUBTREE = "y.layout.tree.HVTreeLayouter.VERTICAL_SUBTREE";

  private double horizontalSpace = 10.0;
  private double verticalSpace = 10.0;

  protected LayoutGraph graph;
  private TreeInfo treeInfo;
  private Comparator successorComparator;
  private NodeMap boundsMap;


  /**
   * Sets the horizontal space between nodes in the layout
   */
  public void setHorizontalSpace(double space)
  {
    this.horizontalSpace = space;
  }

  /**
   * Returns the current horizontal space in the layout
   */
  public double getHorizontalSpace()
  {
    return this.horizontalSpace;
  }

  /**
   * Sets the vertical space between nodes in the layout
   */
  public void setVerticalSpace(double space)
  {
    this.verticalSpace = space;
  }

  /**
   * Returns the current vertical space in the layout
   */
  public double getVerticalSpace()
  {
    return this.verticalSpace;
  }


  /**
   * Does the layout
   */
  public void doLayoutCore(LayoutGraph graph)
  {
    if(!Trees.isTree(graph)){
      throw new WrongGraphStructure("Graph is not a tree");
    }
    LayoutTool.resetPaths(graph);
    this.graph = graph;
    EdgeList reverseEdges = Trees.directTree(graph);
    treeInfo = new TreeInfo(graph);
    Node root = treeInfo.getRoot();
    boundsMap = graph.createNodeMap();
    measureSubtree(root);
    placeSubtree(root);
    graph.disposeNodeMap(boundsMap);

    while (!reverseEdges.isEmpty()){
      Edge e = reverseEdges.popEdge();
      graph.reverseEdge(e);
      LayoutTool.reverseEdgeLayout(graph.getLayout(e));
    }
  }

  /**
   * Test if the specified graph can be layouted
   */
  public boolean canLayoutCore(LayoutGraph graph)
  {
    return Trees.isTree(graph);
  }

  /**
   * Determine if the specified node is the root of a vertical subtree.
   * Returns true if the specified node has an associated subtree
   * orientation of VERTICAL_SUBTREE, otherwise the method returns false.
   */
  protected boolean isVerticalRoot(Node node)
  {
    DataProvider p = graph.getDataProvider(SUBTREE_ORIENTATION);
    if (p == null){
      return false;
    }
    Object val = p.get(node);
    return val == VERTICAL_SUBTREE;
  }

  /**
   * Determine if the specified node is the root of a horizontal subtree.
   * Returns true if no subtree orientations are registered or if the
   * specified node has an associated subtree orientation of
   * HORIZONTAL_SUBTREE, otherwise the method returns false.
   */
  protected boolean isHorizontalRoot(Node node)
  {
    DataProvider p = graph.getDataProvider(SUBTREE_ORIENTATION);
    if (p == null){
      return true;
    }
    Object val = p.get(node);
    return  val == HORIZONTAL_SUBTREE;
  }


  void placeSubtree(Node node)
  {
    if (isVerticalRoot(node)) {
      placeVerticalChildren(node);
    } else if (isHorizontalRoot(node)) {
      placeHorizontalChildren(node);
    }
  }

  void measureSubtree(Node node)
  {
    if (isVerticalRoot(node)) {
      measureVertical(node);
    } else if (isHorizontalRoot(node)) {
      measureHorizontal(node);
    }
  }

  void measureHorizontal(Node node)
  {
    SubtreeBounds bounds = new SubtreeBounds();
    bounds.width = graph.getWidth(node);
    bounds.height = graph.getHeight(node);
    boundsMap.set(node, bounds);

    if(treeInfo.isLeaf(node)){
      return;
    }


    double maxHeight = 0;
    double max = 0;

    for (NodeCursor nc = getSuccessors(node); nc.ok(); nc.next()) {
      Node child = nc.node();
      measureSubtree(child);
      SubtreeBounds cb = (SubtreeBounds)boundsMap.get(child);
      maxHeight = Math.max(maxHeight, cb.height);
      max += cb.width + horizontalSpace;
    }
    bounds.height += verticalSpace + maxHeight;
    bounds.width += max;
  }

  void measureVertical(Node node)
  {
    SubtreeBounds bounds = new SubtreeBounds();
    bounds.width = graph.getWidth(node);
    bounds.height = graph.getHeight(node);
    boundsMap.set(node, bounds);

    if(treeInfo.isLeaf(node)){
      return;
    }


    double maxWidth = 0;
    double max = 0;

    for (NodeCursor nc = getSuccessors(node); nc.ok(); nc.next()) {
      Node child = nc.node();
      measureSubtree(child);
      SubtreeBounds cb = (SubtreeBounds)boundsMap.get(child);
      maxWidth = Math.max(maxWidth, cb.width);
      max += cb.height + verticalSpace;
    }
    bounds.width += horizontalSpace + maxWidth;
    bounds.height += max;
  }

  protected NodeCursor getSuccessors(Node node)
  {
    if(successorComparator != null){
      node.sortOutEdges(successorComparator);
    }
    return node.successors();
  }

  /**
   * Returns the comparator used to sort the outgoing edges
   * of every node before its subtrees are measured.
   */
  public Comparator getComparator()
  {
    return successorComparator;
  }

  /**
   * Sets the comparator used to sort the outgoing edges
   * of every node before its subtrees are measured.
   * null may be passed in, denoting that the outgoing edges should be 
   * left unchanged.
   */
  public void setComparator(Comparator c)
  {
    this.successorComparator = c;
  }

  void placeVerticalChildren(Node node)
  {
    SubtreeBounds nb = (SubtreeBounds)boundsMap.get(node);
    double pos_y = graph.getY(node) + graph.getHeight(node) + verticalSpace;
    double pos_x = graph.getX(node) + graph.getWidth(node) + horizontalSpace;

    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node child = e.target();
      SubtreeBounds cb = (SubtreeBounds)boundsMap.get(child);
      graph.setLocation(child, pos_x, pos_y);
      pos_y+=cb.height + verticalSpace;
      placeSubtree(child);
      EdgeLayout el = graph.getLayout(e);
      el.clearPoints();
      el.addPoint(graph.getCenterX(node), graph.getCenterY(child));
    }
  }


  void placeHorizontalChildren(Node node)
  {
    SubtreeBounds nb = (SubtreeBounds)boundsMap.get(node);
    double pos_y = graph.getY(node) + graph.getHeight(node) + verticalSpace;
    double pos_x = graph.getX(node) + graph.getWidth(node) + horizontalSpace;

    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node child = e.target();
      SubtreeBounds cb = (SubtreeBounds)boundsMap.get(child);
      graph.setLocation(child, pos_x, pos_y);
      pos_x += cb.width + horizontalSpace;
      placeSubtree(child);
      EdgeLayout el = graph.getLayout(e);
      el.clearPoints();
      el.addPoint(graph.getCenterX(child), graph.getCenterY(node));
    }
  }


  static class SubtreeBounds
  {
    double width;
    double height;
    double extraA;
    double extraB;
  }

}
