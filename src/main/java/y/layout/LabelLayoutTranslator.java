/*
 * Wraps a core layouter so that it sees node and edge labels as plain LabelLayoutData arrays
 * instead of label-model parameters. doLayout first records each label's size and the offset of
 * its model-computed placement from its owner's center, in maps registered under the
 * LabelLayoutKeys keys. It then runs the core layouter. Next it asks each label's model for a new
 * parameter that matches the resulting bounds. Finally it removes and disposes only the maps it
 * created itself. The two map fields carry that ownership from one step to the next, so one
 * instance must not run two layouts at the same time.
 */
package y.layout;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Adapter for translating <code>LayoutGraph</code> instances
 * whose label <code>NodeLabelLayout</code> and
 * <code>EdgeLabelLayout</code> objects are accessed using
 * <code>NodeLabelModel</code> and <code>EdgeLabelModel</code>
 * objects. 
 * Instances of this class actually transform the
 * <code>LayoutGraph</code> by temporarily adding information about the labels 
 * to the graph using data providers that have the keys
 * <code>LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY</code> and
 * <code>LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY</code>.
 * Thus the labels can be simply treated independently from their models by
 * other Layout algorithms. After layout calculation, this
 * information is used to update the
 * <code>NodeLabelLayout</code> and
 * <code>EdgeLabelLayout</code>
 * objects. Note that this class does <i>not</i> place edge labels by itself.
 * To do that the layouting algorithm has to explicitly find suitable
 * locations.
 */
public class LabelLayoutTranslator implements LayoutStage {
  /**
   * Delegate that computes the layout; while it is null, doLayout changes nothing and canLayout
   * answers false.
   */
  private Layouter coreLayouter;
  private DataProvider labelDataProvider;
  /**
   * Edge map that this instance registered in translateLabels; it is non-null only until
   * removeLabelData, which uses it to tell its own provider apart from one the caller supplied.
   */
  private EdgeMap edgeLabelData;
  private DataProvider graphDataProvider;
  /**
   * Node counterpart of edgeLabelData, with the same ownership rule.
   */
  private NodeMap nodeLabelData;
  /**
   * Defaults: edge labels are translated and written back, node labels are neither.
   */
  private boolean translateNodeLabelsEnabled = false;
  private boolean translateEdgeLabelsEnabled = true;
  private boolean writeBackNodeLabelsEnabled = false;
  private boolean writeBackEdgeLabelsEnabled = true;

  public LabelLayoutTranslator() {
  }


  /**
   * Sets the layout stage that performs the actual layout calculation.
   */
  public void setCoreLayouter(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  /**
   * Returns the layout stage that performs the actual layout calculation.
   */
  public Layouter getCoreLayouter() {
    return coreLayouter;
  }

  public void doLayout(LayoutGraph graph) {
    if (coreLayouter != null) {
      if (this.isTranslateEdgeLabelsEnabled() || this.isTranslateNodeLabelsEnabled()) {
        // Skipped when both translation flags are off; the core layouter then only sees label data
        // that was registered before this call.
        translateLabels(graph);
      }
      coreLayouter.doLayout(graph);
      // Runs even when nothing was translated here, so providers the caller registered are written
      // back as well.
      writeBackLabels(graph);
      // Must follow the write-back, which reads the very providers that this step removes.
      removeLabelData(graph);
    }
  }

  public boolean canLayout(LayoutGraph graph) {
    return (coreLayouter != null) ? coreLayouter.canLayout(graph) : false;
  }

  private boolean hasDataProvider() {
    return labelDataProvider != null;
  }

  /**
   * Adds LabelLayoutData providers to the given layout graph.
   */
  private void translateLabels(LayoutGraph graph) {
    // An already registered provider wins: nothing is created, edgeLabelData stays null, and
    // removeLabelData later leaves that provider in place.
    if (graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) == null && this.isTranslateEdgeLabelsEnabled()) {
      edgeLabelData = graph.createEdgeMap();      
      graph.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, edgeLabelData);

      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        NodeLayout srcLayout = graph.getNodeLayout(edge.source());
        NodeLayout tgtLayout = graph.getNodeLayout(edge.target());
        EdgeLayout edgeLayout = graph.getEdgeLayout(edge);
        EdgeLabelLayout[] labels = graph.getEdgeLabelLayout(edge);
        LabelLayoutData[] labelData = new LabelLayoutData[labels.length];
        for (int i = 0; i < labels.length; i++) {
          YRectangle labelBox = labels[i].getBox();
          // Only the box size and the preferred placement are carried over here; the position is
          // set a few lines below.
          labelData[i] = new LabelLayoutData(labelBox.getWidth(), labelBox.getHeight(), labels[i].getPreferredPlacement());
          // get the location of the label using label model
          YPoint labelLocation = labels[i].getLabelModel().getLabelPlacement(labelBox, edgeLayout, srcLayout, tgtLayout, labels[i].getModelParameter());
          // store the location of the label relative to the source node center
          labelData[i].setLocation(labelLocation.x - (srcLayout.getX() + srcLayout.getWidth() * 0.5d), labelLocation.y - (srcLayout.getY() + srcLayout.getHeight() * 0.5d));
        }
        // Example of a stored offset: a source node at (10, 20) with size 40 x 30 has center (30,
        // 35), so a placement point of (50, 60) is stored as (20, 25). Every edge gets an entry,
        // which is an empty array when the edge has no labels.
        edgeLabelData.set(edge, labelData);
      }
    }

    // Node labels follow the same rule of not replacing an existing provider, and they are only
    // translated when explicitly enabled.
    if (graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY) == null && this.isTranslateNodeLabelsEnabled()) {
      nodeLabelData = graph.createNodeMap();
      graph.addDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, nodeLabelData);

      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        NodeLayout nodeLayout = graph.getNodeLayout(node);
        NodeLabelLayout[] labels = graph.getNodeLabelLayout(node);
        LabelLayoutData[] labelData = new LabelLayoutData[labels.length];
        for (int i = 0; i < labels.length; i++) {
          YRectangle labelBox = labels[i].getBox();
          // Unlike edge labels, no preferred placement is passed for node labels.
          labelData[i] = new LabelLayoutData(labelBox.getWidth(), labelBox.getHeight());
          // get the location of the label using label model
          YPoint labelLocation = labels[i].getLabelModel().getLabelPlacement(labelBox, nodeLayout, labels[i].getModelParameter());
          // store the relative location of the label
          labelData[i].setLocation(labelLocation.x - (nodeLayout.getX() + nodeLayout.getWidth() * 0.5d), labelLocation.y - (nodeLayout.getY() + nodeLayout.getHeight() * 0.5d));
        }
        // Here the offsets are taken from the node's own center, computed the same way as for
        // edges.
        nodeLabelData.set(node, labelData);
      }
    }
  }

  /**
   * Removes LabelLayoutData providers from the given layout graph.
   */
  private void removeLabelData(LayoutGraph graph) {
    // Only a map created by translateLabels is removed, so a provider that was already in the
    // graph survives the layout.
    if (edgeLabelData != null) {
      graph.removeDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
      // Disposed only after its key is unregistered, so no registered provider refers to a
      // disposed map.
      graph.disposeEdgeMap(edgeLabelData);
      // Cleared so that the next doLayout starts without ownership and a repeated call does
      // nothing.
      edgeLabelData = null;
    }
    if (nodeLabelData != null) {
      graph.removeDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
      graph.disposeNodeMap(nodeLabelData);
      nodeLabelData = null;
    }
  }

  /**
   * Writes label data back into labels of the given layout graph.
   */
  private void writeBackLabels(LayoutGraph graph) {
    // Read from the graph rather than from the fields, so data from any registered provider is
    // written back, including one the caller supplied.
    DataProvider edgeLabelData = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    DataProvider nodeLabelData = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
    if (edgeLabelData == null && nodeLabelData == null) {
      return;
    }
    if (!this.writeBackEdgeLabelsEnabled && !this.writeBackNodeLabelsEnabled) {
      return;
    }

    // Edges are reached through each node's outgoing edges; since every edge has exactly one
    // source, each edge is written exactly once.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (nodeLabelData != null && this.writeBackNodeLabelsEnabled) {
        LabelLayoutData[] labelData = (LabelLayoutData[]) nodeLabelData.get(node);
        NodeLabelLayout[] labels = graph.getNodeLabelLayout(node);
        // An entry whose array is missing, or whose length differs from the current label count,
        // is skipped as a whole, so all of that owner's labels keep their old parameters.
        if (labelData != null && labels != null && labelData.length == labels.length) {
          for (int i = 0; i < labels.length; i++) {
            writeBackNodeLabel(graph, node, labels[i], labelData[i]);
          }
        }
      }

      if (edgeLabelData != null && this.writeBackEdgeLabelsEnabled) {
        for (Edge adjacentEdge = node.firstOutEdge(); adjacentEdge != null; adjacentEdge = adjacentEdge.nextOutEdge()) {
          LabelLayoutData[] labelData = (LabelLayoutData[]) edgeLabelData.get(adjacentEdge);
          EdgeLabelLayout[] labels = graph.getEdgeLabelLayout(adjacentEdge);
          if (labelData != null && labels != null && labelData.length == labels.length) {
            for (int i = 0; i < labels.length; i++) {
              writeBackEdgeLabel(graph, adjacentEdge, labels[i], labelData[i]);
            }
          }
        }
      }
    }
  }

  /**
   * Converts the bounds computed during layout back into a parameter of the label's own model. The
   * bounds are measured against the edge's and end nodes' layouts as they stand after the core
   * layout, so this must run after coreLayouter.doLayout.
   */
  private void writeBackEdgeLabel(LayoutGraph graph, Edge edge, EdgeLabelLayout label, LabelLayoutData labelLayout) {
    label.setModelParameter(label.getLabelModel().createModelParameter(absolute(labelLayout, graph.getCenter(edge.source())), graph.getEdgeLayout(edge), graph.getNodeLayout(edge.source()), graph.getNodeLayout(edge.target())));
  }

  /**
   * Same conversion for a node label, measured against the node's final layout.
   */
  private void writeBackNodeLabel(LayoutGraph graph, Node node, NodeLabelLayout label, LabelLayoutData labelLayout) {
    label.setModelParameter(label.getLabelModel().createModelParameter(absolute(labelLayout, graph.getCenter(node)), graph.getNodeLayout(node)));
  }

  /**
   * The stored bounds are relative to the owner's center, as translateLabels wrote them.
   */
  private static YRectangle absolute(LabelLayoutData labelLayout, YPoint center) {
    YRectangle r = labelLayout.getBounds();
    return new YRectangle(r.x + center.x, r.y + center.y, r.width, r.height);
  }

  /**
   * Specifies whether modified edge label layout information is written back 
   * to the corresponding labels.
   */
  public boolean isWriteBackEdgeLabelsEnabled() {
    return writeBackEdgeLabelsEnabled;
  }

  /**
   * Read by writeBackLabels on every doLayout; when false, edge data is still translated and
   * available to the core layouter, but the labels keep their old parameters.
   */
  public void setWriteBackEdgeLabelsEnabled(boolean writeBackEdgeLabelsEnabled) {
    this.writeBackEdgeLabelsEnabled = writeBackEdgeLabelsEnabled;
  }


  /**
   * Specifies whether modified node label layout information is written back 
   * to the corresponding labels.
   */
  public boolean isWriteBackNodeLabelsEnabled() {
    return writeBackNodeLabelsEnabled;
  }

  /**
   * Defaults to false, so node labels are not updated unless this is switched on in addition to
   * node label translation.
   */
  public void setWriteBackNodeLabelsEnabled(boolean writeBackNodeLabelsEnabled) {
    this.writeBackNodeLabelsEnabled = writeBackNodeLabelsEnabled;
  }

  /**
   * Specifies whether node labels should be considered by the algorithm.
   */
  public boolean isTranslateNodeLabelsEnabled() {
    return translateNodeLabelsEnabled;
  }

  /**
   * Enabling this alone only supplies node label data to the core layouter; writing the results
   * back also needs setWriteBackNodeLabelsEnabled.
   */
  public void setTranslateNodeLabelsEnabled(boolean translateNodeLabelsEnabled) {
    this.translateNodeLabelsEnabled = translateNodeLabelsEnabled;
  }


  /**
   * Specifies whether edge labels should be considered by the algorithm.
   */
  public boolean isTranslateEdgeLabelsEnabled() {
    return translateEdgeLabelsEnabled;
  }

  /**
   * When both translation flags are off, doLayout skips translateLabels completely.
   */
  public void setTranslateEdgeLabelsEnabled(boolean translateEdgeLabelsEnabled) {
    this.translateEdgeLabelsEnabled = translateEdgeLabelsEnabled;
  }
}
