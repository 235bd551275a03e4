package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Places the ends of the edges and routes the edges between and within the layers of a layered drawing.
 */
interface SLayoutHelper {
  /** Prepares the ends of all edges before the layers are sequenced. */
  void prepareEdges(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory);

  /** Prepares the end at the given node of an edge between two layers. */
  void prepareEdgeEnd(LayoutGraph graph, Layer layer, EdgeData data, ItemFactory factory, Node node, Edge edge);

  /** Prepares the end at the given node of an edge within a layer. */
  void prepareSameLayerEdgeEnd(LayoutGraph graph, Layer layer, EdgeData data, ItemFactory factory, Node node, Edge edge);

  /** Called after the layers got their y-coordinates. */
  void assignLayerPorts(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory);

  /** Called after the nodes got their x-coordinates. */
  void assignSequencePorts(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory);

  /** Routes the edges between neighbouring layers. */
  void routeEdges(LayoutGraph graph, Layers layers, LayoutDataProvider ldp);

  /** Routes the edges within the layers. */
  void routeSameLayerEdges(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory);

  /** Completes the routes of the edges. */
  void finishRouting(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory);

  /** Frees the data of the routing. */
  void cleanUp(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory);
}
