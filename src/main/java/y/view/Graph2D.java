package y.view;

import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.GraphEvent;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YCursor;
import y.base.YList;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.NodeLayout;
import y.util.GraphCopier;
import y.view.hierarchy.HierarchyManager;

/**
 * The main class containing representations of visual properties of nodes, edges and labels.
 * This class is used together with {@link y.view.Graph2DView} and {@link y.view.Drawable}.
 * Each node and edge of the graph holds a realizer which stores its shape, coordinates,
 * labels and selection state.
 */
public class Graph2D extends LayoutGraph {
  private NodeRealizer defaultNodeRealizer;
  private EdgeRealizer defaultEdgeRealizer;
  private YList views;
  private YList drawables;

  private View currentView;

  private URL url;

  private HierarchyManager hm;
  private BackupRealizersHandler backupRealizersHandler;

  private ArrayList graph2DSelectionListeners;
  private ArrayList graph2DListeners;


  /** Creates a copy factory to be used when copies of this graph are created.
   * @return instance of a copy factory that produces proper instances of graphs and nodes.
   */
  protected GraphCopier.CopyFactory createGraphCopyFactory() {
    return new Graph2DCopyFactory.HierarchicGraph2DCopyFactory();
  }

  /**
   * Create a new empty Graph2D.
   */
  public Graph2D() {
    super();
    initRealizers(new ShapeNodeRealizer(), new PolyLineEdgeRealizer());
  }

  /**
   * Create a new Graph2D as a copy of a given Graph2D.
   * @param graph the source graph for creating the copy.
   */
  public Graph2D(Graph2D graph) {
    this(graph, graph.nodes());
  }

  /**
   * Create a new Graph2D from an existing Graph2D, restricted to the nodes
   * of the given cursor. The default realizers of the source graph are copied.
   * @param graph the source graph for creating the copy.
   * @param subgraphNodes a NodeCursor for creating a subgraph copy.
   */
  public Graph2D(Graph2D graph, YCursor subgraphNodes) {
    super(graph, subgraphNodes);

    initRealizers(graph.defaultNodeRealizer.createCopy(),
                graph.defaultEdgeRealizer.createCopy());
  }


  private void initRealizers(
      NodeRealizer defaultNodeRealizer,
      EdgeRealizer defaultEdgeRealizer
    ) {
    this.defaultNodeRealizer = defaultNodeRealizer;
    this.defaultEdgeRealizer = defaultEdgeRealizer;

    views = new YList();
    drawables = new YList();

    graph2DSelectionListeners = new ArrayList();
    graph2DListeners = new ArrayList();
  }

  /**
   * Creates a copy of this graph.
   * @return a new Graph2D holding a copy of this graph.
   * @see y.base.Graph#createCopy()
   */
  public Graph createCopy() {
    return new Graph2D(this);
  }

  public Graph createGraph() {
    return new Graph2D();
  }

  public void changeEdge(Edge edge,
                         Node            newSrc,
                         Edge            newSrcPort,
                         int             newSrcType,
                         Node            newTgt,
                         Edge            newTgtPort,
                         int             newTgtType) {
    super.changeEdge(edge,
                     newSrc,
                     newSrcPort,
                     newSrcType,
                     newTgt,
                     newTgtPort,
                     newTgtType);

    EdgeRealizer r = getRealizer(edge);
    if (r != null) {
      r.setDirty();
    }
  }

  public void changeEdge(Edge edge, Node newSrc, Node newTgt)
  {
    super.changeEdge(edge,newSrc,newTgt);
    EdgeRealizer r = getRealizer(edge);
    if (r != null) {
      r.setDirty();
    }
  }

  public void setHierarchyManager(HierarchyManager hm) {
    this.hm = hm;
  }

  public HierarchyManager getHierarchyManager() {
    return hm;
  }

  public Edge createEdge(Node src, Node tgt) {
    return createEdge(src, tgt, defaultEdgeRealizer.createCopy());
  }

  public Edge createEdge(Node src, Node tgt, EdgeRealizer realizer) {
    return createEdge(src, null, tgt, null, 0, 0, realizer);
  }

  public Edge createEdge(Node src, Edge srcPort, Node tgt, Edge tgtPort,
                         int srcType, int tgtType) {
    return createEdge(src, srcPort, tgt, tgtPort, srcType, tgtType,
                      defaultEdgeRealizer.createCopy());
  }

  public Edge createEdge(Node src, Edge srcPort, Node tgt, Edge tgtPort,
                         int srcType, int tgtType, EdgeRealizer realizer) {
    Graph2DEdge e = new Graph2DEdge(this, src, srcPort, tgt, tgtPort,
                              srcType, tgtType, realizer);
    if (hasListeners())
      fireGraphEvent(new GraphEvent(this, (byte) 1, e));
    return e;
  }

  public Node createNode() {
    return createNode(defaultNodeRealizer.createCopy());
  }

  public Node createNode(double x, double y) {
    NodeRealizer r = defaultNodeRealizer.createCopy();
    r.setCenter(x, y);
    return createNode(r);
  }

  public Node createNode(double x, double y, String label) {
     NodeRealizer r = defaultNodeRealizer.createCopy();
     r.setCenter(x, y);
     r.setLabelText(label);
     return createNode(r);
   }

  public Node createNode(double x, double y, double w, double h, String label) {
    NodeRealizer r = defaultNodeRealizer.createCopy();
    r.setSize(w, h);
    r.setCenter(x, y);
    r.setLabelText(label);
    return createNode(r);
  }

  public Node createNode(NodeRealizer r) {
    Graph2DNode n = new Graph2DNode(this, r);
    if (hasListeners()) {
      fireGraphEvent(new GraphEvent(this, (byte) 0, n));
    }
    return n;
  }

  public Rectangle getBoundingBox() {
    Rectangle bounds = new Rectangle(0, 0, -1, -1);
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      getRealizer(nc.node()).calcUnionRect(bounds);
    }
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      getRealizer(ec.edge()).calcUnionRect(bounds);
    }
    return bounds;
  }

  public Rectangle getBoundingBox(byte layer) {
    Rectangle bounds = new Rectangle(0, 0, -1, -1);
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      getRealizer(nc.node()).calcUnionRect(bounds, layer);
    }

    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      EdgeRealizer er = getRealizer(ec.edge());
      if (er.getLayer() == layer) {
        er.calcUnionRect(bounds);
      }
    }
    return bounds;
  }

  public void setLayerAll(byte layer) {
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      getRealizer(nc.node()).setLayer(layer);
    }
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      getRealizer(ec.edge()).setLayer(layer);
    }
  }

  public Rectangle setLocation(double x, double y) {
    Rectangle bounds = getBoundingBox();
    double dx = x-bounds.getX();
    double dy = y-bounds.getY();
    moveNodes(nodes(), dx, dy);
    moveBends(bends(), dx, dy);
    bounds.setLocation((int)x, (int)y);
    return bounds;
  }

  public BendCursor bends() {
    return new Graph2DBendCursor(this);
  }


  //--------------------------------------------------------------------------
  //  API for Realizer Management
  //--------------------------------------------------------------------------

  public void setDefaultNodeRealizer(NodeRealizer defaultNodeRealizer) {
    this.defaultNodeRealizer = defaultNodeRealizer;
  }

  public void setDefaultEdgeRealizer(EdgeRealizer defaultEdgeRealizer) {
    this.defaultEdgeRealizer = defaultEdgeRealizer;
  }

  public NodeRealizer getDefaultNodeRealizer() {
    return defaultNodeRealizer;
  }

  public EdgeRealizer getDefaultEdgeRealizer() {
    return defaultEdgeRealizer;
  }

  public NodeRealizer getRealizer(Node node) {
    return ((Graph2DNode)node).nodeRealizer;
  }

  public EdgeRealizer getRealizer(Edge edge) {
    return ((Graph2DEdge)edge).edgeRealizer;
  }

  public void setRealizer(Node n, NodeRealizer newRealizer) {
    NodeRealizer oldRealizer = ((Graph2DNode)n).nodeRealizer;

    newRealizer.bindNode(n);
    ((Graph2DNode)n).nodeRealizer = newRealizer;

    fireGraph2DEvent(n, "realizer", oldRealizer, newRealizer);
  }

  public void setRealizer(Edge e, EdgeRealizer newRealizer) {
    EdgeRealizer oldRealizer = ((Graph2DEdge)e).edgeRealizer;

    newRealizer.bindEdge(e);
    ((Graph2DEdge)e).edgeRealizer = newRealizer;

    fireGraph2DEvent(e, "realizer", oldRealizer, newRealizer);
  }

  public NodeLayout getLayout(Node n) {
    return getRealizer(n);
  }

  public EdgeLayout getLayout(Edge e) {
    return getRealizer(e);
  }

  public NodeLabelLayout[] getLabelLayout(Node n) {
    NodeRealizer r = getRealizer(n);
    NodeLabelLayout[] lf = new NodeLabelLayout[r.labelCount()];
    for (int i = 0; i < lf.length; i++) {
      lf[i] = r.getLabel(i);
    }
    return lf;
  }

  public EdgeLabelLayout[] getLabelLayout(Edge e) {
    EdgeRealizer r = getRealizer(e);
    EdgeLabelLayout[] lf = new EdgeLabelLayout[r.labelCount()];
    for (int i = 0; i < lf.length; i++) {
      lf[i] = r.getLabel(i);
    }
    return lf;
  }

  public Node getFeature(NodeLabelLayout label) {
    return ((NodeLabel)label).getNode();
  }

  public Edge getFeature(EdgeLabelLayout label) {
    return ((EdgeLabel)label).getEdge();
  }

  //--------------------------------------------------------------------------
  //  API for Selection Management
  //--------------------------------------------------------------------------

  /**
   * Gets a value indicating whether the selection is empty.
   * This method will return true if none of the nodes, edges, labels, bends
   * are selected, and false otherwise.
   * @return True, if none of the nodes, edges, labels, bends are selected;
   * false otherwise.
   */
  public boolean isSelectionEmpty() {
    Node v;
    Edge e;
    NodeCursor nc = nodes();
    EdgeCursor ec;
    BendCursor bc;
    NodeRealizer vrealizer;
    EdgeRealizer erealizer;

    while(nc.ok())
    {
      v = nc.node();
      vrealizer = this.getRealizer(v);

      if(vrealizer.isSelected())
      {
        return false;
      }

      if(vrealizer.labelCount() > 0)
      {
        NodeLabel label;
        for(int i = 0;i<vrealizer.labelCount();i++)
        {
          label = vrealizer.getLabel(i);
          if(label.isSelected())
          {
            return false;
          }
        }
      }

      nc.next();
    }

    ec = edges();
    while(ec.ok())
    {
      e = ec.edge();
      erealizer = this.getRealizer(e);

      if(erealizer.isSelected())
      {
        return false;
      }

      if(erealizer.bendCount() > 0)
      {
        bc = erealizer.bends();
        while(bc.ok())
        {
          if(bc.bend().isSelected())
          {
            return false;
          }
          bc.next();
        }
      }

      if(erealizer.labelCount() > 0)
      {
        EdgeLabel label;
        for(int i = 0;i<erealizer.labelCount();i++)
        {
          label = erealizer.getLabel(i);
          if(label.isSelected())
          {
            return false;
          }
        }
      }

      ec.next();
    }

    bc = bends();
    while(bc.ok())
    {
      if(bc.bend().isSelected())
        return false;
      bc.next();
    }

    return true;
  }

  /**
   * Determines whether there is exactly one object
   * currently selected. Note that only bends and nodes are considered;
   * selected labels and edges are ignored.
   * @return <code>true</code> if exactly one node or bend is
   * currently selected; <code>false</code> if none
   * or more than one is selected
   */
  public boolean isSelectionSingleton()
  {
    int n = selectedNodes().size();
    int b = selectedBends().size();
    return n + b == 1;
  }

  /**
   * Returns a cursor of the currently selected nodes of this graph.
   * @return a cursor of the currently selected nodes of this graph.
   */
  public NodeCursor selectedNodes() {
    NodeList result = new NodeList();
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      if (getRealizer(nc.node()).isSelected()) {
    	result.addLast(nc.node());
      }
    }
    return result.nodes();
  }

  /**
   * Returns a cursor of the edges selected.
   * @return a cursor of the currently selected edges of this graph.
   */
  public EdgeCursor selectedEdges() {
    EdgeList result = new EdgeList();
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      if (getRealizer(ec.edge()).isSelected()) {
    	result.addLast(ec.edge());
      }
    }
    return result.edges();
  }

  /**
   * Returns a cursor of the currently selected labels of this graph.
   * @return a cursor of the currently selected labels of this graph.
   */
  public YCursor selectedLabels() {
    YList result = new YList();

    for (EdgeCursor ec = this.edges(); ec.ok(); ec.next()) {
      EdgeRealizer er = getRealizer(ec.edge());

      if (er.labelCount() > 0) {
        for (int i = 0; i < er.labelCount(); i++) {
          EdgeLabel e = er.getLabel(i);
          if (e.isSelected()) {
            result.add(e);
          }
        }
      }
    }

    for (NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
      NodeRealizer nr = this.getRealizer(nc.node());

      if (nr.labelCount() > 0) {
        for (int i = 0; i < nr.labelCount(); i++) {
          NodeLabel n = nr.getLabel(i);
          if (n.isSelected()) {
            result.add(n);
          }
        }
      }
    }

    return result.cursor();
  }

  /**
   * Returns a cursor of the currently selected bends of this graph.
   * @return a cursor of the currently selected bends of this graph.
   */
  public BendCursor selectedBends() {
    BendList result = new BendList();
    for (BendCursor bc = bends(); bc.ok(); bc.next()) {
      if (bc.bend().isSelected()) {
        result.addLast(bc.bend());
      }
    }
    return result.bends();
  }

  /**
   * Unselects all objects.
   */
  public void unselectAll() {
    firePreEvent();

    for (NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
      NodeRealizer nr = getRealizer(nc.node());
      nr.setSelected(false);
      if (nr.labelCount() > 0) {
        for (int i = 0; i < nr.labelCount(); i++) {
          NodeLabel nl = nr.getLabel(i);
          nl.setSelected(false);
        }
      }
    }

    for (EdgeCursor ec = this.edges(); ec.ok(); ec.next()) {
      EdgeRealizer er = getRealizer(ec.edge());
      er.setSelected(false);

      if (er.labelCount() > 0) {
        for (int i = 0; i < er.labelCount(); i++) {
          EdgeLabel el = er.getLabel(i);
          el.setSelected(false);
        }
      }
      for (BendCursor bc = er.bends(); bc.ok(); bc.next()) {
        bc.bend().setSelected(false);
      }
    }

    firePostEvent();
  }


  /**
   * Unselects all nodes.
   */
  public void unselectNodes() {
    firePreEvent();
    for (NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
      getRealizer(nc.node()).setSelected(false);
    }
    firePostEvent();
  }

  /**
   * Unselects all edges.
   */
  public void unselectEdges() {
    firePreEvent();
    for (EdgeCursor ec = this.edges(); ec.ok(); ec.next()) {
      getRealizer(ec.edge()).setSelected(false);
    }
    firePostEvent();
  }

  /**
   * Unselects all bends.
   */
  public void unselectBends() {
    firePreEvent();
    for (BendCursor bc = bends(); bc.ok(); bc.next()) {
      bc.bend().setSelected(false);
    }
    firePostEvent();
  }

  /**
   * Unselects all labels.
   */
  public void unselectLabels() {
    firePreEvent();

    for (NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
      NodeRealizer nr = getRealizer(nc.node());

      if (nr.labelCount() > 0) {
        for (int i = 0; i < nr.labelCount(); i++) {
          NodeLabel nl = nr.getLabel(i);
          nl.setSelected(false);
        }
      }
    }

    for (EdgeCursor ec = this.edges(); ec.ok(); ec.next()) {
      EdgeRealizer er = getRealizer(ec.edge());

      if (er.labelCount() > 0) {
        for (int i = 0; i < er.labelCount(); i++) {
          EdgeLabel el = er.getLabel(i);
          el.setSelected(false);
        }
      }
    }

    firePostEvent();

  }

  public void moveNodes(NodeCursor nc, double dx, double dy) {
    for (nc.toFirst(); nc.ok(); nc.next()) {
      getRealizer(nc.node()).moveBy(dx, dy);
    }
  }

  public void moveBends(BendCursor bc, double dx, double dy) {
    for (bc.toFirst(); bc.ok(); bc.next()) {
      bc.bend().moveBy(dx, dy);
    }
  }

  /**
   * Removes all selected objects from the graph.
   */
  public void removeSelection() {
    if (hasListeners()) {
      firePreEvent();
    }

    try {
      for (EdgeCursor ec = edges(); ec.ok(); ) {
        EdgeRealizer er = getRealizer(ec.edge());
        boolean bendsSelected = false;
        for (BendCursor bc = er.bends(); bc.ok(); bc.next()) {
          if (bc.bend().isSelected()) {
            bendsSelected = true;
            break;
          }
        }
        boolean labelsSelected = false;
        if (er.labelCount() > 0) {
          for (int i = 0; i < er.labelCount(); i++) {
            if (er.getLabel(i).isSelected()) {
              labelsSelected = true;
              break;
            }
          }
        }
        if (bendsSelected || labelsSelected) {
          EdgeRealizer oldEr = er;
          backupRealizers(new EdgeList(ec.edge()).edges());
          er = getRealizer(ec.edge());

          // now it's safe to modify the bend and the label structure
          for (BendCursor bc = er.bends(); bc.ok(); bc.next()) {
            if (bc.bend().isSelected()) {
              er.removeBend(bc.bend());
            }
          }
          // label copies made by the backup are unselected, so the selection is read by index
          // from the realizer as it was before the backup
          for (int i = er.labelCount() - 1; i >= 0; i--) {
            if (oldEr.getLabel(i).isSelected()) {
              er.removeLabel(er.getLabel(i));
            }
          }
        }

        if (er.isSelected()) {
          removeEdge(ec.edge());
        }
        ec.next();
      }

      // back up and strip the selected labels of the nodes, then remove selected nodes
      for (NodeCursor nc = nodes(); nc.ok(); ) {
        Node n = nc.node();
        NodeRealizer nr = getRealizer(n);

        boolean doRemove = false;
        if (nr.labelCount() > 0) {
          for (int i = 0; i < nr.labelCount(); i++) {
            if (nr.getLabel(i).isSelected()) {
              doRemove = true;
              break;
            }
          }
        }
        if (doRemove) {
          NodeRealizer oldNr = nr;
          backupRealizers(new NodeList(n).nodes());
          nr = getRealizer(n);

          // now it's safe to modify the label structure; as for edges, the selection is read
          // from the realizer as it was before the backup
          for (int i = nr.labelCount() - 1; i >= 0; i--) {
            if (oldNr.getLabel(i).isSelected()) {
              nr.removeLabel(nr.getLabel(i));
            }
          }
        }
        if (nr.isSelected()) {
          removeNode(n);
        }
        nc.next();
      }
    } finally {
      if (hasListeners()) {
        firePostEvent();
      }
    }
  }

  /**
   * Selects all nodes whose realizer lies in the specified
   * rectangular area, together with the bends of their self loops.
   * Additionally, all bends that reside within the box are selected.
   * For labels, this is not done.
   * @param box the rectangle to be used as a filter parameter.
   * @see #selectBoxContent(double, double, double, double)
   */
  public void selectBoxContent(Rectangle box) {
    selectBoxContent(box.getX(),
                     box.getY(),
                     box.getWidth(),
                     box.getHeight());
  }

  /**
   * Selects all nodes whose realizer lies in the specified
   * rectangular area, together with the bends of their self loops.
   * Additionally, all bends that reside within the box are selected.
   * For labels, this is not done.
   * @param x the x coordinate of the top-left corner of the rectangle.
   * @param y the y coordinate of the top-left corner of the rectangle.
   * @param width the width of the rectangle.
   * @param height the height of the rectangle.
   * @see #selectBoxContent(Rectangle)
   */
  public void selectBoxContent(double x, double y, double width, double height) {
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      NodeRealizer realizer = getRealizer(n);
      if (realizer.isInBox(x, y, width, height)) {
        Selections.selectNodeAndSelfLoopBends(this, n);
      }
    }
    for (BendCursor bc = bends(); bc.ok(); bc.next()) {
      Bend b = bc.bend();
      if (b.isInBox(x, y, width, height)) {
        b.setSelected(true);
      }
    }
  }

  /**
   * Determines the objects to be found at
   * the given location within this graph.
   * The location is specified in graph coordinates.
   *
   * @param x the x graph coordinate to be used for the query.
   * @param y the y graph coordinate to be used for the query.
   * @param exhaustive flag passed on to the created hit information.
   * @return an instance containing information about the objects
   * found at location (x, y).
   */
  public HitInfo getHitInfo(double x, double y, boolean exhaustive) {
    return new HitInfo(this, x, y,
		       exhaustive,
		       0,
		       1,
		       2,
		       3,
		       4,
		       5
	);
  }

  /**
   * Determines the objects to be found at
   * the given location within this graph.
   * This method is equivalent to <code>getHitInfo(x, y, true)</code>.
   *
   * @param x the x graph coordinate to be used for the query.
   * @param y the y graph coordinate to be used for the query.
   * @return an instance containing information about the objects
   * found at location (x, y).
   * @see Graph2D#getHitInfo(double, double, boolean)
   * @see HitInfo
   */
  public HitInfo getHitInfo(double x, double y) {
    return getHitInfo(x, y, true);
  }


  //--------------------------------------------------------------------------
  //  API for label handling
  //--------------------------------------------------------------------------



  /**
   * Sets the label text of <code>node</code>.
   * This method is synonymous to
   * <code>getRealizer(node).setLabelText(newText)</code>.
   * @param node the node whose labeltext should be changed.
   * @param newText the new text for the label of the node.
   * @see NodeRealizer#setLabelText(String)
   */
  public void setLabelText(Node node, String newText) {
    getRealizer(node).setLabelText(newText);
  }

  /**
   * Gets the label text of <code>node</code>.
   * @param node the node whose labeltext is needed.
   * @return the label text of the node's realizer.
   * @see y.view.NodeRealizer#getLabelText()
   */
  public String getLabelText(Node node) {
    return getRealizer(node).getLabelText();
  }

  /**
   * Sets the label text of <code>edge</code>.
   * This method is synonymous to
   * <code>getRealizer(edge).setLabelText(newText)</code>.
   * @param edge the edge whose labeltext should be changed.
   * @param newText the new text for the label of the edge.
   * @see y.view.EdgeRealizer#setLabelText(String)
   */
  public void setLabelText(Edge edge, String newText) {
    getRealizer(edge).setLabelText(newText);
  }

  /**
   * Gets the label text of <code>edge</code>.
   * @param edge the edge whose labeltext is needed.
   * @return the label text of the edge's realizer.
   * @see y.view.EdgeRealizer#getLabelText()
   */
  public String getLabelText(Edge edge) {
    return getRealizer(edge).getLabelText();
  }


  //--------------------------------------------------------------------------
  //  API for graph elements handling
  //--------------------------------------------------------------------------


  /**
   * Sets a new <CODE>isSelected</CODE> value.
   * This method is synonymous to
   * <code>getRealizer(edge).setSelected(newIsSelected)</code>.
   * @param edge the edge whose flag is to be changed.
   * @param newIsSelected the new state of the selected
   * flag for this edge.
   * @see EdgeRealizer#setSelected
   */
  public void setSelected(Edge edge, boolean newIsSelected) {
    getRealizer(edge).setSelected(newIsSelected);
  }

  /**
   * Sets a new <CODE>isSelected</CODE> value.
   * This method is synonymous to
   * <code>label.setSelected(newIsSelected)</code>.
   * @param label the label whose flag is to be changed.
   * @param newIsSelected the new state of the selected flag for this label.
   */
  public void setSelected(YLabel label, boolean newIsSelected) {
    label.setSelected(newIsSelected);
  }

  public void setSelected(EdgeCursor ec, boolean newIsSelected) {
    if (!ec.ok()) {
      return;
    }
    firePreEvent();
    for (; ec.ok(); ec.next()) {
      getRealizer(ec.edge()).setSelected(newIsSelected);
    }
    firePostEvent();
  }

  /**
   * Sets a new <CODE>isSelected</CODE> value.
   * This method is synonymous to
   * <code>getRealizer(node).setSelected(newIsSelected)</code>.
   * @param node the node whose flag is to be changed.
   * @param newIsSelected the new state of the selected
   * flag for this node.
   * @see #getRealizer
   * @see NodeRealizer#setSelected
   */
  public void setSelected(Node node, boolean newIsSelected) {
    getRealizer(node).setSelected(newIsSelected);
  }

  /**
   * Sets new <CODE>isSelected</CODE> values.
   * This method is equivalent to iterating over all nodes and calling
   * <CODE>getRealizer(n).setSelected(isSelected)</CODE>.
   * @param nc a cursor containing the nodes whose flag is to be changed.
   * @param isSelected the new state of the selected
   * flag for the nodes contained in the cursor.
   */
  public void setSelected(NodeCursor nc, boolean isSelected) {
    if (!nc.ok()) {
      return;
    }
    firePreEvent();
    for (; nc.ok(); nc.next()) {
      getRealizer(nc.node()).setSelected(isSelected);
    }
    firePostEvent();
  }

  /**
   * Sets a new <CODE>isSelected</CODE> value for bends.
   * This method is equivalent to iterating over all bends and calling
   * <CODE>bend.setSelected(isSelected)</CODE>.
   * @param bc a cursor containing the bends whose flag is to be changed.
   * @param isSelected the new state of the selected
   * flag for the bends contained in the cursor.
   */
  public void setBendsSelected(BendCursor bc, boolean isSelected) {
    if (!bc.ok()) {
      return;
    }
    firePreEvent();
    for (; bc.ok(); bc.next()) {
      bc.bend().setSelected(isSelected);
    }
    firePostEvent();
  }

  /**
   * Sets a new <CODE>isSelected</CODE> value for all bends of an edge.
   * @param edge the edge whose bend flags are to be changed.
   * @param isSelected the new state of the selected
   * flag for this edge's bends.
   */
  public void setBendsSelected(Edge edge, boolean isSelected) {
    setBendsSelected(getRealizer(edge).bends(), isSelected);
  }

  /**
   * Sets a new <CODE>isSelected</CODE> value for bends
   * for all the edges contained in <code>ec</code>.
   * This methods is equivalent to iterating over <code>ec</code>
   * and invoking <CODE>setBendsSelected(ec.edge(), isSelected)</CODE>.
   * @param ec an EdgeCursor containing the edges whose bend flags are to be
   * changed.
   * @param isSelected the new state of the selected flag for the bends of all
   * edges contained in the cursor.
   */
  public void setBendsSelected(EdgeCursor ec, boolean isSelected) {
    if (!ec.ok()) {
      return;
    }
    firePreEvent();
    for (; ec.ok(); ec.next()) {
      setBendsSelected(ec.edge(), isSelected);
    }
    firePostEvent();
  }

  public void selectAllNodesAndBends(boolean isSelected) {
    firePreEvent();
    setSelected(nodes(), isSelected);
    setBendsSelected(edges(), isSelected);
    firePostEvent();
  }

  /**
   * Returns a value indicating whether a given edge is selected.
   * This method is equivalent to
   * <code>getRealizer(e).isSelected()</code>.
   * @param e the object to be queried.
   * @return True, if the edge is selected; false otherwise.
   * @see EdgeRealizer#isSelected
   */
  public boolean isSelected(Edge e) {
    return getRealizer(e).isSelected();
  }

  /**
   * Returns a value indicating whether a label is selected.
   * This method is used to aquire the current value of the
   * <emph>Selected</emph> property.
   * @param label the object to be queried.
   * @return True, if the label is selected;false otherwise.
   */
  public boolean isSelected(YLabel label) {
    return label.isSelected();
  }

  /**
   * Returns a value indicating whether a given node is selected.
   * This method is synonymous to
   * <code>getRealizer(n).isSelected()</code>.
   * @param n the object to be queried.
   * @return True, if the node is selected; false otherwise.
   * @see NodeRealizer#isSelected
   */
  public boolean isSelected(Node n) {
    return getRealizer(n).isSelected();
  }


  //--------------------------------------------------------------------------
  //  API for positioning elements
  //--------------------------------------------------------------------------

  /**
   * Returns the node's center x-coordinate.
   * This method is synonymous to
   * <code>getRealizer(n).getCenterX()</code>.
   * @param n the node whose center coordinate is to be returned.
   * @return the node's center x-coordinate.
   * @see NodeRealizer#getCenterX()
   */
  public double getCenterX(Node n) {
    return getRealizer(n).getCenterX();
  }

  /**
   * Returns the node's center y-coordinate.
   * This method is synonymous to
   * <code>getRealizer(n).getCenterY()</code>.
   * @param n the node whose center coordinate is to be returned.
   * @return the node's center y-coordinate.
   * @see   NodeRealizer#getCenterY()
   */
  public double getCenterY(Node n) {
    return getRealizer(n).getCenterY();
  }

  /**
   * Gets the node's x-coordinate.
   * @param n the node whose x-coordinate is to be returned.
   * @return the x-coordinate of the of the upper left corner
   * of the node's bounding box
   */
  public double getX(Node n) {
    return getRealizer(n).getX();
  }

  /**
   * Gets the node's y-coordinate.
   * @param n the node whose y-coordinate is to be returned.
   * @return the y-coordinate of the of the upper left corner
   * of the node's bounding box
   */
  public double getY(Node n) {
    return getRealizer(n).getY();
  }

  /**
   * Returns the node's width.
   * <p>
   * This method is synonymous to
   * <code>getRealizer(n).getWidth()</code>.
   * </p>
   * @param n the node whose width is to be returned.
   * @return the node's width.
   * @see   NodeRealizer#getWidth()
   */
  public double getWidth(Node n) {
    return getRealizer(n).getWidth();
  }

  /**
   * Returns the node's height.
   * <p>
   * This method is synonymous to
   * <code> getRealizer(n).getHeight()</code>.
   * </p>
   * @param n the node whose height is to be returned.
   * @return the node's height.
   * @see NodeRealizer#getHeight()
   */
  public double getHeight(Node n) {
    return getRealizer(n).getHeight();
  }

  /**
   * Sets a new center position for a node.
   * This method is synonymous to
   * <code>getRealizer(n).setCenter(centerX,centerY)</code>.
   * @param n the node to be relocated.
   * @param centerX the needed center's x-coordinate of the node.
   * @param centerY the needed center's y-coordinate of the node.
   * @see #getRealizer
   * @see NodeRealizer#setCenter
   */
  public void setCenter(Node n, double centerX, double centerY) {
    getRealizer(n).setCenter(centerX, centerY);
  }

  /**
   * Sets a new size for a node.
   * This method is synonymous to
   * <code>getRealizer(n).setSize(w,h)</code>.
   * @param n the node to be resized.
   * @param w the node's new width.
   * @param h the node's new height.
   * @see NodeRealizer#setSize
   */
  public void setSize(Node n, double w, double h) {
    getRealizer(n).setSize(w, h);
  }

  /**
   * Sets a new upper left corner position for the node's
   * bounding box.
   * This method is synonymous to
   * <code>getRealizer(n).setLocation(x,y)</code>
   * @param n the node to be relocated.
   * @param x the needed x-coordinate of the node's upper left
   * corner's position.
   * @param y the needed y-coordinate of the node's upper left
   * corner's position.
   * @see NodeRealizer#setLocation(double, double)
   */
  public void setLocation(Node n, double x, double y) {
    getRealizer(n).setLocation(x, y);
  }

  //--------------------------------------------------------------------------
  //  API for typical Graph2D methods
  //--------------------------------------------------------------------------


  public void setURL(URL url) {
    URL old  = getURL();
    this.url = url;
    fireGraph2DEvent(this, "URL", old, url);
  }

  public URL getURL() {
    return url;
  }

  /**
   * Adds a new drawable to the internal drawablelist.
   * @param d the drawable to be added.
   */
  public void addDrawable(Drawable d) {
    drawables.addLast(d);
  }

  /**
   * Returns a YCursor for iterating over this graph's drawables.
   * @return a YCursor for iterating over this graph's drawables.
   * @see Drawable
   */
  public YCursor drawables() {
    return drawables.cursor();
  }

  /**
   * Removes a specified drawable from the drawable list of this Graph2D.
   * @param d the drawable to be removed from the list.
   */
  public void removeDrawable(Drawable d) {
    drawables.remove(d);
  }

  /**
   * Returns a YCursor for iterating over the views registered at this graph.
   * @see YCursor
   * @see View
   * @return The YCursor.
   */
  public YCursor getViews() {
    return views.cursor();
  }

  /**
   * Returns the current view, or else the first view registered at this graph.
   * @return One of the Views registered at this graph, or <code>null</code> if there is none.
   */
  public View getCurrentView() {
    if (currentView != null) {
      return currentView;
    } else if (views.size() > 0) {
      return (View) views.first();
    }
    return null;
  }

  /**
   * Sets the specified view as current view.
   * @param view The View to be set as current view.
   */
  public void setCurrentView(View view) {
    this.currentView = view;
  }

  /**
   * Registers a view at this graph.
   * @param view The View to be registered at this graph.
   */
  public void registerView(View view) {
    views.addLast(view);
  }

  /**
   * Removes a specified view from this graph.
   * @param view The View to be removed from this graph.
   */
  public void removeView(View view) {
    // do not allow invalid current views.
    if (getCurrentView() == view) {
      setCurrentView(null);
    }
    views.remove(view);
  }

  /**
   * Call this to update the view content after changes.
   *
   * @see View#updateView()
   */
  public void updateViews() {
    for (YCursor yc = views.cursor(); yc.ok(); yc.next()) {
      ((View)yc.current()).updateView();
    }
  }

  /**
   * Call this to update the given area of the view content after changes.
   *
   * @see View#updateView(double, double, double, double)
   */
  public void updateViews(double x, double y, double w, double h) {
      for (YCursor yc = views.cursor(); yc.ok(); yc.next()) {
        ((View)yc.current()).updateView(x, y, w, h);
      }
  }

  /**
   * Fits the current Graph2D view, if it is a Graph2DView.
   * If the current view is not a Graph2DView instance, the method returns
   * immediately.
   * @see Graph2DView#fitContent()
   */
  public void fitGraph2DView() {
    if (!(getCurrentView() instanceof Graph2DView)) {
      return;
    }
    ((Graph2DView)getCurrentView()).fitContent();
  }


  //--------------------------------------------------------------------------
  // BackupRealizers support
  //--------------------------------------------------------------------------


  /**
   * Sets a BackupRealizersHandler
   * @see Graph2D#getBackupRealizersHandler()
   */
  public void setBackupRealizersHandler(BackupRealizersHandler ps) {
    this.backupRealizersHandler = ps;
  }

  /**
   * Returns the BackupRealizersHandler for this Graph2D
   * @return the BackupRealizersHandler for this Graph2D
   * @see Graph2D#setBackupRealizersHandler(Graph2D.BackupRealizersHandler)
   * @see Graph2D#backupRealizers()
   */
  public BackupRealizersHandler getBackupRealizersHandler() {
    return backupRealizersHandler;
  }

  /**
   * Backups the realizers of all nodes and edges.
   */
  public void backupRealizers() {
    firePreEvent();
    backupRealizers(this.nodes());
    backupRealizers(this.edges());
    firePostEvent();
  }

  /**
   * Backups the realizers of the specified edges.
   */
  public void backupRealizers(final EdgeCursor ec) {
    if (backupRealizersHandler != null) {
      backupRealizersHandler.backupRealizers(this, ec);
    }
  }

  /**
   * Backups the realizers of the specified nodes.
   */
  public void backupRealizers(final NodeCursor nc) {
    if (backupRealizersHandler != null) {
      backupRealizersHandler.backupRealizers(this, nc);
    }
  }


  /** A handler for backing up realizers.
   * A handler may be registered with the graph to be used for backing up the
   * realizers for the nodes and edges, for example to create an "undo" facility.
   * The graph calls it through {@link Graph2D#backupRealizers(EdgeCursor)} and
   * {@link Graph2D#backupRealizers(NodeCursor)} before changing realizer data.
   */
  public interface BackupRealizersHandler {

    /**
     * Backups the realizers of the specified subset of the edges of the specified graph.
     * @param graph The Graph instance
     * @param ec The edges for which their realizers have to be backuped.
     */
    public void backupRealizers(Graph2D graph, EdgeCursor ec);

    /**
     * Backups the realizers of the specified subset of the nodes of the specified graph.
     * @param graph The Graph instance
     * @param nc The nodes for which their realizers have to be backuped.
     */
    public void backupRealizers(Graph2D graph, NodeCursor nc);
  }

  /**
   * {@link Graph2DSelectionListener} API.
   */

  /**
   * Adds the specified selection listener to this graph.
   *
   * @param listener the selection listener
   */
  public void addGraph2DSelectionListener(Graph2DSelectionListener listener) {
    graph2DSelectionListeners.add(listener);
  }

  /**
   * Removes the specified selection listener from this graph.
   *
   * @param listener the selection listener
   */
  public void removeGraph2DSelectionListener(Graph2DSelectionListener listener) {
    graph2DSelectionListeners.remove(listener);
  }

  /**
   * @return all selection listeners registered with this graph
   */
  public Iterator getGraph2DSelectionListeners() {
    return graph2DSelectionListeners.iterator();
  }

  /**
   * Sends a selection event for the given item to all registered selection listeners.
   *
   * @param item the item of this event
   */
  public void fireGraph2DSelectionEvent(Object item) {
    Graph2DSelectionEvent evt = new Graph2DSelectionEvent(this, item);
    for(int i=0;i<graph2DSelectionListeners.size();i++) {
      ((Graph2DSelectionListener)graph2DSelectionListeners.get(i)).onGraph2DSelectionEvent(evt);
    }
  }

  /**
   * {@link Graph2DListener} API.
   */

  /**
   * Adds the specified canvas listener to this graph.
   *
   * @param listener the canvas listener
   */
  public void addGraph2DListener(Graph2DListener listener) {
    graph2DListeners.add(listener);
  }

  /**
   * Removes the specified canvas listener from this graph.
   *
   * @param listener the canvas listener
   */
  public void removeGraph2DListener(Graph2DListener listener) {
    graph2DListeners.remove(listener);
  }

  /**
   * @return all canvas listeners registered with this graph
   */
  public Iterator getGraph2DListeners() {
    return graph2DListeners.iterator();
  }

  /**
   * Sends an event about a changed property to all registered Graph2D listeners.
   *
   * @param owner the owner of this event
   * @param property the name of the changed property
   * @param oldValue the old value
   * @param newValue the new value
   */
  public void fireGraph2DEvent(Object owner, String property,
                         Object oldValue, Object newValue) {
    Graph2DEvent evt = new Graph2DEvent(this, owner, property, oldValue, newValue);
    for(int i=0;i<graph2DListeners.size();i++) {
      ((Graph2DListener)graph2DListeners.get(i)).onGraph2DEvent(evt);
    }
  }
}
