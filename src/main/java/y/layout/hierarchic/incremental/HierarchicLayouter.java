/*
 * Computes a layered drawing of a LayoutGraph. doLayoutCore attaches a NodeData or EdgeData record
 * to every original element through a DataItemFactory, assigns layers, and reverses edges so none
 * runs from a higher to a lower layer. It then adds bend, proxy, label and group-border nodes,
 * orders the layers, assigns ports and coordinates, routes the edges, and finally removes the
 * helpers and restores edge directions and groups. The six phase objects are created lazily by
 * protected factory methods and may be replaced through setters, while an algorithm-property map
 * switches optional steps such as recursive group layering. The nested classes supply the record
 * variants, the default Layers list, the edge reverser and the group and swimlane layering
 * helpers, all sharing the node and edge maps that a run creates and disposes.
 */
package y.layout.hierarchic.incremental;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.BorderLine;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.CopiedLayoutGraph;
import y.layout.EdgeLayout;
import y.layout.LabelLayoutTranslator;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.PortCandidate;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.ConstraintLayerer;
import y.layout.hierarchic.GivenLayersLayerer;
import y.layout.hierarchic.WeightedLayerer;
import y.util.D;
import y.util.DataProviderAdapter;
import y.util.DataProviders;
import y.util.GraphPartitionManager;
import y.util.Maps;
import y.util.Tuple;

public class HierarchicLayouter extends CanonicMultiStageLayouter {
   /**
    * Built on the first createIncrementalHintsFactory call and returned by every later call; its
    * methods ignore their argument and hand out the shared IncrementalHint constants.
    */
   private IncrementalHintsFactory incrementalHintsFactory;
   /**
    * The phase fields stay null until their getter runs the matching create method, so an
    * overridden create method only takes effect when no setter stored an object first and the
    * getter has not yet been called.
    */
   private Layerer layerer;
   private Sequencer sequencer;
   private PortAllocator portAllocator;
   private PortConstraintOptimizer portConstraintOptimizer;
   private DrawingDistanceCalculator drawingDistanceCalculator;
   private NodePlacer nodePlacer;
   /**
    * Option switches read through getAlgorithmProperty. doLayoutCore reads several of them
    * directly, and the helper factories pass this map object itself to setAlgorithmProperties
    * rather than a copy made here.
    */
   private Map algorithmProperties;
   /**
    * Keys of graph data providers. Most are read from registrations the caller makes before a run;
    * INCREMENTAL_NODES_DPKEY is registered by doLayoutCore itself for the length of a run and
    * removed again in its finally block.
    */
   public static final Object INCREMENTAL_HINTS_DPKEY;
   public static final Object EDGE_LAYOUT_DESCRIPTOR_DPKEY;
   public static final Object NODE_LAYOUT_DESCRIPTOR_DPKEY;
   public static final Object SWIMLANE_DESCRIPTOR_DPKEY;
   public static final Object LAYER_VALUE_HOLDER_DPKEY;
   public static final Object INCREMENTAL_NODES_DPKEY;
   /**
    * Package keys under which doLayoutCore publishes its NodeConstraints and GroupingSupport
    * objects as constant providers, letting GroupedLayerCompactor and RecursiveGroupLayerer fetch
    * the grouping support from the graph instead of receiving it as an argument.
    */
   static final Object constraintSupportDpKey;
   static final Object groupingSupportDpKey;
   /**
    * Matches the text that the edge data classes place as the first element of the Tuple that
    * wraps a group id when an edge becomes reversed; those classes write the literal rather than
    * reading this field.
    */
   static final String reversedEdgeGroupPrefix = "HierarchicLayouter.REVERSED_EDGE_GROUP_PREFIX";

   static {
      INCREMENTAL_HINTS_DPKEY = "y.layout.hierarchic.incremental.HierarchicLayouter.INCREMENTAL_HINTS_DPKEY";
      EDGE_LAYOUT_DESCRIPTOR_DPKEY = "y.layout.hierarchic.incremental.HierarchicLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY";
      NODE_LAYOUT_DESCRIPTOR_DPKEY = "y.layout.hierarchic.incremental.HierarchicLayouter.NODE_LAYOUT_DESCRIPTOR_DPKEY";
      SWIMLANE_DESCRIPTOR_DPKEY = "y.layout.hierarchic.incremental.HierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY";
      LAYER_VALUE_HOLDER_DPKEY = "y.layout.hierarchic.incremental.HierarchicLayouter.LAYER_VALUE_HOLDER_DPKEY";
      INCREMENTAL_NODES_DPKEY = "y.layout.hierarchic.incremental.HierarchicLayouter.INCREMENTAL_NODES_DPKEY";
      constraintSupportDpKey = "y.layout.hierarchic.incremental.HierarchicLayouter.constraintSupport_DPKEY";
      groupingSupportDpKey = "groupingSupport";
   }

   /**
    * Disables the parallel-edge, self-loop, component and group-node-hiding stages of the base
    * class; doLayoutCore removes and routes self-loops through its DbLayerSequencer and hides and
    * restores group nodes through GroupingSupport itself. A label stage is installed and switched
    * on only when createLabelLayouter returns something other than null.
    */
   public HierarchicLayouter() {
      this.algorithmProperties = new HashMap();
      this.setParallelEdgeLayouterEnabled(false);
      this.setSelfLoopLayouterEnabled(false);
      this.setComponentLayouterEnabled(false);
      this.setGroupNodeHidingEnabled(false);
      LayoutStage stage = this.createLabelLayouter();
      this.setLabelLayouter(stage);
      // A subclass may return null from createLabelLayouter; the stage is then stored as null and
      // the enabling call is skipped.
      if (stage != null) {
         this.setLabelLayouterEnabled(true);
      }

   }

   /**
    * Node labels are translated but not written back by this stage; a subclass can return null to
    * run without any label stage.
    */
   protected LayoutStage createLabelLayouter() {
      LabelLayoutTranslator translator = new LabelLayoutTranslator();
      translator.setWriteBackNodeLabelsEnabled(false);
      translator.setTranslateNodeLabelsEnabled(true);
      return translator;
   }

   /**
    * The default wraps a WeightedLayerer twice, first in OldLayererWrapper and then in
    * MultiComponentLayerer; getLayerer calls this only while no layerer is stored.
    */
   protected Layerer createLayerer() {
      return new MultiComponentLayerer(new OldLayererWrapper(new WeightedLayerer()));
   }

   protected Sequencer createSequencer() {
      return new DefaultLayerSequencer();
   }

   protected DrawingDistanceCalculator createDrawingDistanceCalculator() {
      return new DefaultDrawingDistanceCalculator();
   }

   protected PortAllocator createPortAllocator() {
      return new DefaultPortAllocator();
   }

   /**
    * Null here means that no optimizer runs by default: assignTemporaryPortConstraints and
    * optimizePortsAfterSequencing both skip a null optimizer, and getPortConstraintOptimizer calls
    * this method again on each access while it keeps returning null.
    */
   protected PortConstraintOptimizer createPortConstraintOptimizer() {
      return null;
   }

   protected NodePlacer createNodePlacer() {
      return new SimplexNodePlacer();
   }

   /**
    * Null is refused with NullPointerException, so a caller cannot reset the field;
    * setPortConstraintOptimizer is the one setter here that accepts null.
    */
   public void setLayerer(Layerer layerer) {
      if (layerer == null) {
         throw new NullPointerException();
      } else {
         this.layerer = layerer;
      }
   }

   /**
    * Creates and caches the default on first access, so later calls, including those made by
    * doLayoutCore in later runs, return the same instance.
    */
   public Layerer getLayerer() {
      if (this.layerer == null) {
         this.layerer = this.createLayerer();
      }

      return this.layerer;
   }

   public void setSequencer(Sequencer sequencer) {
      if (sequencer == null) {
         throw new NullPointerException();
      } else {
         this.sequencer = sequencer;
      }
   }

   public Sequencer getSequencer() {
      if (this.sequencer == null) {
         this.sequencer = this.createSequencer();
      }

      return this.sequencer;
   }

   public void setNodePlacer(NodePlacer nodePlacer) {
      if (nodePlacer == null) {
         throw new NullPointerException();
      } else {
         this.nodePlacer = nodePlacer;
      }
   }

   public NodePlacer getNodePlacer() {
      if (this.nodePlacer == null) {
         this.nodePlacer = this.createNodePlacer();
      }

      return this.nodePlacer;
   }

   public void setPortAllocator(PortAllocator portAllocator) {
      if (portAllocator == null) {
         throw new NullPointerException();
      } else {
         this.portAllocator = portAllocator;
      }
   }

   public PortAllocator getPortAllocator() {
      if (this.portAllocator == null) {
         this.portAllocator = this.createPortAllocator();
      }

      return this.portAllocator;
   }

   /**
    * Accepts null; the next getPortConstraintOptimizer call then asks
    * createPortConstraintOptimizer again.
    */
   public void setPortConstraintOptimizer(PortConstraintOptimizer portConstraintOptimizer) {
      this.portConstraintOptimizer = portConstraintOptimizer;
   }

   public PortConstraintOptimizer getPortConstraintOptimizer() {
      if (this.portConstraintOptimizer == null) {
         this.portConstraintOptimizer = this.createPortConstraintOptimizer();
      }

      return this.portConstraintOptimizer;
   }

   public void setDrawingDistanceCalculator(DrawingDistanceCalculator drawingDistanceCalculator) {
      if (drawingDistanceCalculator == null) {
         throw new NullPointerException();
      } else {
         this.drawingDistanceCalculator = drawingDistanceCalculator;
      }
   }

   public DrawingDistanceCalculator getDrawingDistanceCalculator() {
      if (this.drawingDistanceCalculator == null) {
         this.drawingDistanceCalculator = this.createDrawingDistanceCalculator();
      }

      return this.drawingDistanceCalculator;
   }

   /**
    * Every graph is accepted here; doLayoutCore itself returns without doing anything for a null
    * or empty graph.
    */
   public boolean canLayoutCore(LayoutGraph layoutGraph) {
      return true;
   }

   /**
    * Answers null for unset options; the callers in this class compare with Boolean.TRUE, so a
    * missing entry behaves like false.
    */
   public Object getAlgorithmProperty(Object option) {
      return this.algorithmProperties.get(option);
   }

   /**
    * Storing null removes the entry instead of keeping a null value, so the map holds only
    * non-null settings.
    */
   public void setAlgorithmProperty(Object option, Object value) {
      if (value == null) {
         this.algorithmProperties.remove(option);
      } else {
         this.algorithmProperties.put(option, value);
      }

   }

   /**
    * Runs the full pipeline once. The steps inside the try block depend on their order, since
    * later helpers read the dummy nodes, reversed flags, layer lists and hidden elements that
    * earlier ones leave behind.
    */
   public void doLayoutCore(LayoutGraph graph) {
      // A null or empty graph is left untouched and nothing is registered on it.
      if (graph != null && !graph.isEmpty()) {
         // These two maps store every NodeData and EdgeData record of the run; the
         // NodeEdgeDataProvider reads them and the DataItemFactory writes them, so both see one
         // storage, which the finally block disposes.
         EdgeMap edgeMap = graph.createEdgeMap();
         NodeMap nodeMap = graph.createNodeMap();
         NodeEdgeDataProvider dataProvider = new NodeEdgeDataProvider(nodeMap, edgeMap);
         // DefaultLayers keeps the provider because DefaultLayer.add writes each node's layer and
         // position into its record.
         Layers layers = this.createLayers(dataProvider);
         EdgeReverser edgeReverser = this.createEdgeReverser();
         DataProvider incrementalHintsDp = this.getIncrementalHints(graph);
         // When grouping providers are present, group members without their own swimlane
         // descriptor inherit one from an enclosing group; see wrapSwimLaneProvider.
         DataProvider swimLanesDp = this.wrapSwimLaneProvider(graph, this.getSwimLaneDescriptors(graph));
         // The factory captures the descriptor, swimlane and hint providers here; every record it
         // creates during the run reads them from these references.
         DataItemFactory dataItemFactory = new DataItemFactory(graph, layers, dataProvider, edgeReverser, nodeMap, edgeMap, this.getNodeLayoutDescriptors(graph), this.getEdgeLayoutDescriptors(graph), swimLanesDp, incrementalHintsDp);
         Layerer incrementalLayerer = this.createIncrementalLayerer();
         // Every node and edge gets its first record before grouping support and the helpers are
         // built, so later phases find data for each original element.
         this.createItemData(graph, dataItemFactory);
         // Grouping support receives the possibly rewritten swimlane provider, so it sees the
         // inherited descriptors as well.
         GroupingSupport groupingSupport = this.createGroupingSupport(graph, dataProvider, swimLanesDp);
         DbLayerSequencer dbLayerSequencer = this.createDbLayerSequencer();
         KLayoutHelper kLayoutHelper = this.createKLayoutHelper(dataProvider, dataItemFactory);
         EdgeGroupRouter edgeGroupRouter = this.createVLayoutHelper();
         DLayoutHelper dLayoutHelper = this.createDLayoutHelper();
         JLayoutHelper jLayoutHelper = this.createJLayoutHelper();
         SLayoutHelper sLayoutHelper = this.createSLayoutHelper(kLayoutHelper, dbLayerSequencer, edgeGroupRouter, groupingSupport);
         Sequencer subgraphLayerSequencer = this.createSubgraphLayerSequencer();
         Layerer layerer = this.getLayerer();
         Sequencer sequencer = this.getSequencer();
         NodePlacer nodePlacer = this.getNodePlacer();
         DrawingDistanceCalculator drawingDistanceCalculator = this.getDrawingDistanceCalculator();
         PortAllocator portAllocator = this.getPortAllocator();
         // Only a DefaultPortAllocator is wired to the kLayoutHelper and the DbLayerSequencer; an
         // allocator of another class receives neither.
         if (portAllocator instanceof DefaultPortAllocator) {
            ((DefaultPortAllocator)portAllocator).setPortBuffer(kLayoutHelper);
            ((DefaultPortAllocator)portAllocator).setPortProvider(dbLayerSequencer);
         }

         PortConstraintOptimizer portConstraintOptimizer = this.getPortConstraintOptimizer();
         XLayoutHelper xLayoutHelper = this.createXLayoutHelper();
         TLayoutHelper tLayoutHelper = this.createTLayoutHelper();
         edgeGroupRouter.setSwimLanes(tLayoutHelper);
         // The factory delegates to these helpers, for example insertEdge to dbLayerSequencer,
         // kLayoutHelper, dLayoutHelper and sLayoutHelper, and createGroupBorderNode to
         // groupingSupport, so they are set before any phase calls the factory.
         dataItemFactory.setSLayoutHelper(sLayoutHelper);
         dataItemFactory.setDLayoutHelper(dLayoutHelper);
         dataItemFactory.setDbLayerSequencer(dbLayerSequencer);
         dataItemFactory.setKLayoutHelper(kLayoutHelper);
         dataItemFactory.setEdgeGroupRouter(edgeGroupRouter);
         dataItemFactory.setGroupingSupport(groupingSupport);
         // Each option counts as on only when stored as Boolean.TRUE; an absent entry or any other
         // value reads as false.
         boolean considerNodeLabelsForSelfloops = Boolean.TRUE.equals(this.getAlgorithmProperty("HierarchicLayouter.considerNodeLabelsForSelfloops"));
         boolean considerNodeLabelsForDrawing = Boolean.TRUE.equals(this.getAlgorithmProperty("HierarchicLayouter.considerNodeLabelsForDrawing"));
         boolean considerNodeLabelsForRouting = Boolean.TRUE.equals(this.getAlgorithmProperty("HierarchicLayouter.considerNodeLabelsForRouting"));
         boolean keepLayeringForGroupsWithSwimlanes = Boolean.TRUE.equals(this.getAlgorithmProperty("HierarchicLayouter.keepLayeringForGroupsWithSwimlanes"));
         // Marks the nodes that are layered incrementally; it is registered under
         // INCREMENTAL_NODES_DPKEY for other classes and handed to groupingSupport before
         // incremental sequencing.
         NodeMap incrementalNodes = graph.createNodeMap();
         graph.addDataProvider(INCREMENTAL_NODES_DPKEY, incrementalNodes);
         graph.addDataProvider(groupingSupportDpKey, DataProviders.createConstantDataProvider(groupingSupport));
         // Null unless nodes carry values under SwimLaneKeys.SWIMLANE_DPKEY and no
         // SwimLaneDescriptor provider exists, which is why every enforceConstraints call below
         // checks for null.
         NodeConstraints nodeConstraints = this.createNodeConstraints(graph);
         graph.addDataProvider(constraintSupportDpKey, DataProviders.createConstantDataProvider(nodeConstraints));

         // The finally block disposes the constraints, grouping support, edge group router, maps
         // and registered providers even when a phase throws.
         try {
            // Group nodes stay hidden from layering onwards; the layering code unhides them only
            // for the moments it needs them, and unhideGroupNodes near the end brings them back
            // for placement.
            groupingSupport.hideGroupNodes();
            dbLayerSequencer.removeSelfLoops(graph);
            // With the recursive option each group's content is layered on its own and merged into
            // the parent's layers, and optional layer compaction runs afterwards; otherwise
            // assignLayers layers all nodes in one pass.
            if (this.isRecursiveGroupLayererEnabled()) {
               (new RecursiveGroupLayerer(layerer, incrementalLayerer, incrementalHintsDp, incrementalNodes, this.isInterEdgePromotionEnabled())).assignLayers(graph, layers, dataProvider);
               if (this.isLayerCompactionEnabled()) {
                  (new GroupedLayerCompactor()).compact(graph, layers, dataProvider);
               }
            } else {
               this.assignLayers(graph, incrementalHintsDp, layerer, layers, dataProvider, incrementalLayerer, incrementalNodes, groupingSupport);
            }

            // updateGroupLayers is repeated after the steps that insert or change layers, such as
            // swimlane adjustment, edge normalization, edge group insertion and incremental
            // restoring.
            groupingSupport.updateGroupLayers(layers);
            // Swimlanes are assigned once the layering is final; unless
            // keepLayeringForGroupsWithSwimlanes is on, layers are then adjusted to the lanes and
            // the group layers updated again.
            tLayoutHelper.assignSwimLanes(graph, layers, dataProvider);
            if (!keepLayeringForGroupsWithSwimlanes) {
               groupingSupport.adjustLayersForSwimLanes(layers);
               groupingSupport.updateGroupLayers(layers);
            }

            // Temporary port constraints are set while edges still run in their input direction,
            // so each end is chosen from the sign of the layer difference; see
            // assignTemporaryPortConstraints.
            this.assignTemporaryPortConstraints(portConstraintOptimizer, graph, layers, dataProvider, dataItemFactory);
            groupingSupport.insertGroupLayers(layers, dataItemFactory);
            // Afterwards no edge runs from a higher to a lower layer; each reversed edge has its
            // reversed flag toggled, and restoreEdgeDirections near the end reverses exactly the
            // flagged edges back.
            edgeReverser.normalizeEdges(graph, dataProvider);
            groupingSupport.updateGroupLayers(layers);
            sLayoutHelper.prepareEdges(graph, layers, dataProvider, dataItemFactory);
            groupingSupport.assignDummyNodesToGroups(layers);
            groupingSupport.assignProxyNodesToGroups(layers);
            edgeGroupRouter.insertEdgeGroupNodes(graph, layers, dataProvider, dataItemFactory);
            groupingSupport.assignEdgeGroupNodesToGroups(layers);
            groupingSupport.updateGroupLayers(layers);
            kLayoutHelper.prepareSameLayerEdges(graph);
            // Edges spanning more than one layer are split only after edge groups and same-layer
            // edges are prepared; joinLongEdges later merges the pieces again.
            dLayoutHelper.splitLongEdges(graph, layers, dataProvider, dataItemFactory);
            groupingSupport.assignBorderNodesToGroups(layers);
            groupingSupport.cleanUpLayers(layers);
            groupingSupport.createGroupBorderNodes(layers, dataItemFactory);
            groupingSupport.createGroupBorderEdges(layers, dataItemFactory);
            // With hints present, nodes hinted for incremental layering or sequencing, and the
            // dummies tied to them, are taken out of the layers before sequencing, so the
            // sequencer orders the remaining part first.
            HierarchicLayouter.HiddenElements incrementalHH = null;
            if (incrementalHintsDp != null) {
               incrementalHH = this.hideLayerElements(graph, layers, dataProvider, dataItemFactory, incrementalHintsDp, groupingSupport);
            }

            // Each ordering pass runs after the previous one, so constraint enforcement comes
            // last; the same group ordering, swimlane sort and constraint enforcement are repeated
            // after label nodes and again after same-layer proxies are inserted.
            sequencer.sequenceNodeLayers(graph, layers, dataProvider, dataItemFactory);
            groupingSupport.orderByGroups(layers);
            tLayoutHelper.sortBySwimLanes(graph, layers, dataProvider);
            if (nodeConstraints != null) {
               nodeConstraints.enforceConstraints(graph, layers, dataProvider);
            }

            // Hidden nodes return to the end of their recorded layers and are marked in
            // incrementalNodes; subgraphLayerSequencer then sequences them into place.
            if (incrementalHH != null) {
               groupingSupport.setIncrementalNodes(incrementalNodes);
               groupingSupport.prepareIncrementalSequencing();
               this.restoreHiddenElements(incrementalHH, incrementalNodes, graph, layers, dataProvider, dataItemFactory);
               groupingSupport.updateGroupLayers(layers);
               groupingSupport.cleanUpLayers(layers);
               groupingSupport.orderByGroups(layers);
            }

            subgraphLayerSequencer.sequenceNodeLayers(graph, layers, dataProvider, dataItemFactory);
            this.optimizePortsAfterSequencing(portConstraintOptimizer, graph, layers, dataProvider, dataItemFactory);
            // The returned list goes back into placeLabels later, so the label layers inserted
            // here must stay until removeLabelLayers runs.
            List dbLayerSequencerHints = xLayoutHelper.insertLabelLayers(graph, layers, dataProvider, dataItemFactory);
            groupingSupport.assignLabelNodesToGroups(layers, dataItemFactory);
            groupingSupport.orderLabelNodes(layers);
            tLayoutHelper.sortBySwimLanes(graph, layers, dataProvider);
            if (nodeConstraints != null) {
               nodeConstraints.enforceConstraints(graph, layers, dataProvider);
            }

            kLayoutHelper.insertSameLayerEdges(graph, layers, dataProvider, dataItemFactory);
            kLayoutHelper.createSameLayerProxies(graph, layers, dataProvider, dataItemFactory);
            groupingSupport.orderSameLayerProxies(layers);
            tLayoutHelper.sortBySwimLanes(graph, layers, dataProvider);
            if (nodeConstraints != null) {
               nodeConstraints.enforceConstraints(graph, layers, dataProvider);
            }

            // Self-loop and group port preparation run before port assignment, and self-loops are
            // placed only after ports are assigned.
            dbLayerSequencer.prepareSelfLoops(graph, dataProvider);
            groupingSupport.prepareGroupPorts(layers);
            portAllocator.assignPorts(graph, layers, dataProvider, dataItemFactory);
            // The jLayoutHelper is configured three times with different byte arguments, before
            // self-loop placement, before sequence coordinates and before routing, each switched
            // by its own consider-node-labels property.
            jLayoutHelper.configureNodeLabels(graph, dataProvider, (byte)1, considerNodeLabelsForSelfloops);
            dbLayerSequencer.placeSelfLoops(graph, layers, dataProvider);
            // Layer coordinates are assigned first; the distance calculator is initialized just
            // for the sequence coordinate pass and disposed in a finally block even if placement
            // throws.
            nodePlacer.assignLayerCoordinates(graph, dataProvider, layers);
            sLayoutHelper.assignLayerPorts(graph, layers, dataProvider, dataItemFactory);
            jLayoutHelper.configureNodeLabels(graph, dataProvider, (byte)2, considerNodeLabelsForDrawing);
            drawingDistanceCalculator.initialize(graph, layers, dataProvider);

            try {
               nodePlacer.assignSequenceCoordinates(graph, dataProvider, layers, drawingDistanceCalculator);
            } finally {
               drawingDistanceCalculator.dispose(graph, layers, dataProvider);
            }

            // Sequence ports are assigned only after sequence coordinates exist; routing and
            // same-layer routing follow, and same-layer edges are restored before routing
            // finishes.
            sLayoutHelper.assignSequencePorts(graph, layers, dataProvider, dataItemFactory);
            jLayoutHelper.configureNodeLabels(graph, dataProvider, (byte)3, considerNodeLabelsForRouting);
            sLayoutHelper.routeEdges(graph, layers, dataProvider);
            sLayoutHelper.routeSameLayerEdges(graph, layers, dataProvider, dataItemFactory);
            kLayoutHelper.restoreSameLayerEdges(graph);
            sLayoutHelper.finishRouting(graph, layers, dataProvider, dataItemFactory);
            // Clean-up undoes the earlier insertions: labels are placed, long edges joined, edge
            // group routes restored, label layers removed, bends reduced and edge directions
            // restored; then group nodes come back and are placed, and self-loops are restored and
            // routed last.
            xLayoutHelper.placeLabels(graph, layers, dataProvider, dataItemFactory, dbLayerSequencerHints);
            dLayoutHelper.joinLongEdges(graph, dataProvider);
            edgeGroupRouter.restoreEdgeRoutes(graph, layers, dataProvider);
            sLayoutHelper.cleanUp(graph, layers, dataProvider, dataItemFactory);
            xLayoutHelper.removeLabelLayers(graph, layers, dataProvider);
            this.reduceBendCount(graph);
            edgeReverser.restoreEdgeDirections(graph, dataProvider);
            groupingSupport.unhideGroupNodes();
            groupingSupport.removeGroupBorderNodes(layers);
            groupingSupport.restoreGroups();
            groupingSupport.placeGroupNodes(layers);
            dbLayerSequencer.restoreSelfLoops(graph);
            dbLayerSequencer.routeSelfLoops(graph, layers, dataProvider);
            xLayoutHelper.finishLabels(graph, layers, dataProvider);
            // Layer numbers are published only after the label layers are gone; publishLayers also
            // skips group node layers.
            this.publishLayers(graph, layers);
         } finally {
            // Helper state is released first, then the maps, then the provider registrations made
            // at the start of the run.
            if (nodeConstraints != null) {
               nodeConstraints.dispose();
            }

            if (groupingSupport != null) {
               groupingSupport.dispose();
            }

            if (edgeGroupRouter != null) {
               edgeGroupRouter.dispose(graph);
            }

            graph.disposeEdgeMap(edgeMap);
            graph.disposeNodeMap(nodeMap);
            graph.disposeNodeMap(incrementalNodes);
            graph.removeDataProvider(INCREMENTAL_NODES_DPKEY);
            graph.removeDataProvider(constraintSupportDpKey);
            graph.removeDataProvider(groupingSupportDpKey);
         }

      }
   }

   private void assignLayers(LayoutGraph graph, DataProvider incrementalHintsDp, Layerer layerer, Layers layers, LayoutDataProvider dataProvider, Layerer incrementalLayerer, NodeMap incrementalNodes, GroupingSupport groupingSupport) {
      // Layers the visible graph with the given layerer while incrementally hinted elements are
      // hidden, then lets the incremental layerer place the hidden nodes. With
      // considerGroupNodeEdges and active grouping, edges at group nodes are first replaced by
      // edges to the groups' descendants so the layerer accounts for them, and the substitutes are
      // removed again at the end.
      EdgeList groupEdges = new EdgeList();
      EdgeList hiddenGroupEdges = new EdgeList();
      // Marks the substitute edges so hideIncrementalElements does not collect them among hinted
      // or sequence-related edges.
      EdgeMap eMap = Maps.createHashedEdgeMap();
      if (this.isConsiderGroupNodeEdgesEnabled() && groupingSupport != null && groupingSupport.isActive()) {
         // Group nodes are unhidden only while hideGroupEdges inspects their edges and hierarchy,
         // then hidden again so layering runs without them.
         groupingSupport.unhideGroupNodes();
         this.hideGroupEdges(graph, groupEdges, hiddenGroupEdges, groupingSupport, (Node)null, eMap);
         groupingSupport.hideGroupNodes();
      }

      HierarchicLayouter.HiddenElements hiddenElements = this.hideIncrementalElements(graph, incrementalHintsDp, groupingSupport, eMap);
      layerer.assignLayers(graph, layers, dataProvider);
      // The restore step receives the incremental layerer, which runs only when layer-hinted nodes
      // were actually hidden.
      this.restoreLayerHiddenElements(incrementalLayerer, graph, layers, dataProvider, hiddenElements, incrementalHintsDp, incrementalNodes);
      if (this.isConsiderGroupNodeEdgesEnabled() && groupingSupport != null && groupingSupport.isActive()) {
         groupingSupport.unhideGroupNodes();
         // As when hiding, group nodes are visible while the substitutes are removed and the
         // original group edges unhidden.
         this.restoreGroupEdges(graph, groupEdges, hiddenGroupEdges, groupingSupport);
         groupingSupport.hideGroupNodes();
      }

   }

   private void restoreGroupEdges(LayoutGraph graph, EdgeList groupEdges, EdgeList hiddenGroupEdges, GroupingSupport groupingSupport) {
      // Substitute edges are deleted before the originals are unhidden, so the edge set matches
      // the state before hideGroupEdges.
      EdgeCursor ec = groupEdges.edges();

      while(ec.ok()) {
         graph.removeEdge(ec.edge());
         ec.next();
      }

      ec = hiddenGroupEdges.edges();

      while(ec.ok()) {
         graph.unhide(ec.edge());
         ec.next();
      }

   }

   // replaces the edges of group nodes by edges to all descendants of the group
   private void hideGroupEdges(LayoutGraph graph, EdgeList groupEdges, EdgeList hiddenGroupEdges, GroupingSupport groupingSupport, Node group, EdgeMap groupEdgesMap) {
      // For an edge between this group and an outside node, one substitute edge is made between
      // that node and each descendant of the group, or between each pair of descendants when the
      // outside end is itself a group; the original edge is then hidden. Example: an edge a→G
      // where G has descendants b and c becomes a→b and a→c, with a→G hidden. Self-loops at the
      // group are left alone.
      if (group != null) {
         NodeList nl = groupingSupport.getDecendants(group);
         // The incident edges are copied into a list first because the loop hides edges of the
         // group while walking them.
         EdgeCursor ec = (new EdgeList(group.inEdges())).edges();

         while(ec.ok()) {
            Edge e = ec.edge();
            Node source = e.source();
            if (source != group) {
               if (groupingSupport.isGroupNode(source)) {
                  for(NodeCursor ncs = groupingSupport.getDecendants(source).nodes(); ncs.ok(); ncs.next()) {
                     this.createGroupEdges(nl, graph, ncs.node(), groupEdges, groupEdgesMap, true);
                  }
               } else {
                  this.createGroupEdges(nl, graph, source, groupEdges, groupEdgesMap, true);
               }

               hiddenGroupEdges.add(e);
               graph.hide(e);
            }

            ec.next();
         }

         ec = (new EdgeList(group.outEdges())).edges();

         while(ec.ok()) {
            Edge e = ec.edge();
            Node target = e.target();
            if (target != group) {
               if (groupingSupport.isGroupNode(target)) {
                  for(NodeCursor ncs = groupingSupport.getDecendants(target).nodes(); ncs.ok(); ncs.next()) {
                     this.createGroupEdges(nl, graph, ncs.node(), groupEdges, groupEdgesMap, false);
                  }
               } else {
                  this.createGroupEdges(nl, graph, target, groupEdges, groupEdgesMap, false);
               }

               hiddenGroupEdges.add(e);
               graph.hide(e);
            }

            ec.next();
         }
      }

      // With group null only this loop runs, starting the walk at the top-level children; nested
      // groups are reached through the recursion.
      for(NodeCursor nc = groupingSupport.getChildren(group).nodes(); nc.ok(); nc.next()) {
         Node child = nc.node();
         if (groupingSupport.isGroupNode(child)) {
            this.hideGroupEdges(graph, groupEdges, hiddenGroupEdges, groupingSupport, child, groupEdgesMap);
         }
      }

   }

   private void createGroupEdges(NodeList nl, LayoutGraph graph, Node node, EdgeList groupEdges, EdgeMap groupEdgesMap, boolean inEdge) {
      // Creates one edge between node and every member of nl except node itself, directed into the
      // member when inEdge is true and out of it otherwise, and records each new edge in the list
      // and the map so that removal and hint filtering can both find it.
      for(NodeCursor nc = nl.nodes(); nc.ok(); nc.next()) {
         Node n = nc.node();
         if (n != node) {
            Edge e;
            if (inEdge) {
               e = graph.createEdge(node, n);
            } else {
               e = graph.createEdge(n, node);
            }

            groupEdges.add(e);
            groupEdgesMap.setBool(e, true);
         }
      }

   }

   protected Grouping createGrouping(LayoutGraph graph) {
      // Null signals a flat graph, one without grouping structure.
      return !Grouping.isFlat(graph) ? new Grouping(graph) : null;
   }

   /**
    * These protected lookups are where doLayoutCore reads the public descriptor and hint keys, so
    * a subclass can serve providers from another source by overriding them.
    */
   protected DataProvider getIncrementalHints(LayoutGraph graph) {
      return graph.getDataProvider(INCREMENTAL_HINTS_DPKEY);
   }

   protected DataProvider getEdgeLayoutDescriptors(LayoutGraph graph) {
      return graph.getDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY);
   }

   protected DataProvider getNodeLayoutDescriptors(LayoutGraph graph) {
      return graph.getDataProvider(NODE_LAYOUT_DESCRIPTOR_DPKEY);
   }

   protected DataProvider getSwimLaneDescriptors(LayoutGraph graph) {
      return graph.getDataProvider(SWIMLANE_DESCRIPTOR_DPKEY);
   }

   private DataProvider wrapSwimLaneProvider(LayoutGraph graph, DataProvider swimLaneProvider) {
      // Null input yields null; the rewrite needs all three grouping providers and otherwise
      // returns the given provider unchanged. With them, the result is a new hashed map in which
      // each plain node carries its own descriptor or, failing that, the descriptor of its closest
      // enclosing group that has one.
      if (swimLaneProvider != null) {
         DataProvider nodeIdProvider = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
         DataProvider parentNodeIdProvider = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
         DataProvider groupNodeProvider = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
         if (nodeIdProvider != null && parentNodeIdProvider != null && groupNodeProvider != null) {
            HierarchicLayouter.SwimLaneNodeGrouper grouper = new HierarchicLayouter.SwimLaneNodeGrouper(graph, swimLaneProvider, groupNodeProvider);
            grouper.groupNodes(graph, nodeIdProvider, parentNodeIdProvider);
            // Only group nodes without a resolvable parent are roots; top-level plain nodes
            // already received their own descriptor inside groupNodes. Example: a root group G
            // with lane L1 holding a without a lane and b with lane L2 gives a L1 and b L2.
            NodeCursor nc = grouper.rootNodes();

            while(nc.ok()) {
               Node root = nc.node();
               SwimLaneDescriptor d = grouper.descriptorOf(root);
               grouper.assignDescriptor(root, d);
               nc.next();
            }

            // The child lists live in a graph node map, which is disposed here, while the returned
            // descriptor map is a hashed map that stays valid.
            grouper.disposeGroups(graph);
            return grouper.descriptors;
         } else {
            return swimLaneProvider;
         }
      } else {
         return null;
      }
   }

   protected void createItemData(LayoutGraph graph, ItemFactory itemFactory) {
      // Visiting edges through each node's out-edge list reaches every edge exactly once, at its
      // source.
      DataProvider groupNodeDp = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);

      for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
         Node v = nc.node();
         itemFactory.createNormalNodeData(v);

         for(Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            itemFactory.createNormalEdgeData(e);
         }
      }

   }

   protected Sequencer createSubgraphLayerSequencer() {
      // This sequencer receives the algorithm-property map, as do the kLayoutHelper, the
      // MLayoutHelper and the incremental layerer created by the factories below.
      SubgraphLayerSequencer result = new SubgraphLayerSequencer();
      result.setAlgorithmProperties(this.algorithmProperties);
      return result;
   }

   protected Layers createLayers(LayoutDataProvider dp) {
      return new DefaultLayers(dp);
   }

   /**
    * Package-private factory; a new DbLayerSequencer is made for each doLayoutCore run, and
    * RecursiveGroupLayerer creates separate instances of its own for self-loop handling.
    */
   DbLayerSequencer createDbLayerSequencer() {
      return new DbLayerSequencer();
   }

   KLayoutHelper createKLayoutHelper(LayoutDataProvider dp, ItemFactory itemFactory) {
      KLayoutHelper result = new KLayoutHelper(dp, itemFactory);
      result.setAlgorithmProperties(this.algorithmProperties);
      return result;
   }

   GroupingSupport createGroupingSupport(LayoutGraph graph, LayoutDataProvider nep, DataProvider swimLanes) {
      return new GroupingSupport(graph, nep, swimLanes);
   }

   JLayoutHelper createJLayoutHelper() {
      return new JLayoutHelper();
   }

   XLayoutHelper createXLayoutHelper() {
      return new XLayoutHelper();
   }

   TLayoutHelper createTLayoutHelper() {
      return new TLayoutHelper();
   }

   NodeConstraints createNodeConstraints(LayoutGraph graph) {
      // Constraints are built only for swimlanes given as plain values under
      // SwimLaneKeys.SWIMLANE_DPKEY; with no such values, or with SwimLaneDescriptor objects
      // registered, null is returned.
      if (graph.getDataProvider(SwimLaneKeys.SWIMLANE_DPKEY) == null) {
         return null;
      } else if (this.getSwimLaneDescriptors(graph) != null) {
         return null;
      } else {
         // The keepInterGroupConstraints option is read once here and fixed into the constraints
         // object for the run.
         boolean keepInterGroupConstraints = Boolean.TRUE.equals(this.getAlgorithmProperty("HierarchicLayouter.keepInterGroupConstraints"));
         return new InterGroupConstraints(keepInterGroupConstraints);
      }
   }

   SLayoutHelper createSLayoutHelper(KLayoutHelper kLayoutHelper, DbLayerSequencer dbSequencer, EdgeGroupRouter edgeGroupRouter, GroupingSupport groupingSupport) {
      // The helper returned is an MLayoutHelper built from the kLayoutHelper, the DbLayerSequencer
      // and the grouping support, and it gets the shared property map.
      MLayoutHelper result = new MLayoutHelper(kLayoutHelper, dbSequencer, groupingSupport);
      result.setAlgorithmProperties(this.algorithmProperties);
      return result;
   }

   protected Layerer createIncrementalLayerer() {
      // The incremental layerer runs after hidden nodes are unhidden during layering; it gets the
      // shared property map.
      TopologicalIncrementalLayerer result = new TopologicalIncrementalLayerer();
      result.setAlgorithmProperties(this.algorithmProperties);
      return result;
   }

   EdgeGroupRouter createVLayoutHelper() {
      return new EdgeGroupRouter();
   }

   DLayoutHelper createDLayoutHelper() {
      return new DLayoutHelper();
   }

   protected EdgeReverser createEdgeReverser() {
      return new DefaultEdgeReverser();
   }

   ILayoutHelper createILayoutHelper() {
      return new ILayoutHelper();
   }

   private void assignTemporaryPortConstraints(PortConstraintOptimizer optimizer, LayoutGraph graph, Layers layers, LayoutDataProvider dataProvider, ItemFactory itemFactory) {
      // The optional optimizer runs first, so the temporary constraints below fill only ends that
      // still have no constraint or an any-side one afterwards.
      if (optimizer != null) {
         optimizer.optimizeAfterLayering(graph, layers, dataProvider, itemFactory);
      }

      // Four shared constraint objects: the strong pair is used when the existing end constraint
      // is strong, the weak pair otherwise, including ends with no constraint at all.
      PortConstraint temporarySCNorth = PortConstraint.create((byte)2, true);
      PortConstraint temporarySCSouth = PortConstraint.create((byte)1, true);
      PortConstraint temporaryWeakSCNorth = PortConstraint.create((byte)2, false);
      PortConstraint temporaryWeakSCSouth = PortConstraint.create((byte)1, false);
      EdgeCursor ec = graph.edges();

      while(ec.ok()) {
         Edge e = ec.edge();
         EdgeData ed = dataProvider.getEdgeData(e);
         NodeData sourceND = dataProvider.getNodeData(e.source());
         NodeData targetND = dataProvider.getNodeData(e.target());
         // Only edges between different layers are handled; same-layer edges keep whatever
         // constraints they have.
         int layerDelta = targetND.getLayer() - sourceND.getLayer();
         if (layerDelta != 0) {
            EdgeLayoutDescriptor descriptor = ed.getEdgeLayoutDescriptor();
            // A source end gets a temporary constraint when port optimization is not enabled for
            // it and it has no constraint or an any-side one. It receives temporarySCNorth or its
            // weak twin when the target lies in a higher-numbered layer, the south variant
            // otherwise, and the target end gets the opposite variant. Example: source in layer 2,
            // target in layer 5 gives layerDelta 3, so an unconstrained source end gets
            // temporaryWeakSCNorth and an unconstrained target end temporaryWeakSCSouth.
            if ((descriptor == null || !descriptor.isSourcePortOptimizationEnabled()) && (ed.getSPC() == null || ed.getSPC().isAtAnySide())) {
               if (ed.getSPC() != null && ed.getSPC().isStrong()) {
                  // ed is reassigned because setTemporaryPortConstraint may replace the record;
                  // the target-end check below must read the record now stored for the edge.
                  ed = itemFactory.setTemporaryPortConstraint(e, true, layerDelta > 0 ? temporarySCNorth : temporarySCSouth);
               } else {
                  ed = itemFactory.setTemporaryPortConstraint(e, true, layerDelta > 0 ? temporaryWeakSCNorth : temporaryWeakSCSouth);
               }
            }

            if ((descriptor == null || !descriptor.isTargetPortOptimizationEnabled()) && (ed.getTPC() == null || ed.getTPC().isAtAnySide())) {
               if (ed.getTPC() != null && ed.getTPC().isStrong()) {
                  itemFactory.setTemporaryPortConstraint(e, false, layerDelta > 0 ? temporarySCSouth : temporarySCNorth);
               } else {
                  itemFactory.setTemporaryPortConstraint(e, false, layerDelta > 0 ? temporaryWeakSCSouth : temporaryWeakSCNorth);
               }
            }
         }

         ec.next();
      }
   }

   private void optimizePortsAfterSequencing(PortConstraintOptimizer optimizer, LayoutGraph graph, Layers layers, LayoutDataProvider dataProvider, ItemFactory itemFactory) {
      if (optimizer != null) {
         optimizer.optimizeAfterSequencing(graph, layers, dataProvider, itemFactory);
      }

   }

   // hides the incrementally hinted nodes, the dummies depending on them and the hinted edges before sequencing
   private HierarchicLayouter.HiddenElements hideLayerElements(LayoutGraph graph, Layers layers, LayoutDataProvider dataProvider, ItemFactory itemFactory, DataProvider incrementalHintsDp, GroupingSupport groupingSupport) {
      // Marks nodes in four passes over the layers, then hides marked nodes with their edges and
      // finally every remaining edge that carries a hint. The passes run in a fixed order because
      // each later test reads marks set by earlier ones: hinted normal nodes, then same-layer
      // proxies, then nodes of types 6 and 7, then bends, same-layer proxies and switch nodes.
      HierarchicLayouter.HiddenElements hiddenElements = new HierarchicLayouter.HiddenElements();
      NodeMap remove = graph.createNodeMap();

      for(int i = 0; i < layers.size(); ++i) {
         for(ListCell cell = layers.getLayer(i).getList().firstCell(); cell != null; cell = cell.succ()) {
            Node node = (Node)cell.getInfo();
            NodeData nd = dataProvider.getNodeData(node);
            // Type 0 nodes carrying a layer-incrementally or sequence-incrementally hint seed the
            // removal; other nodes are marked only through their relation to a marked node or a
            // hinted edge.
            if (nd.getType() == 0 && (nd.getIncrementalHint().getType() == 0 || nd.getIncrementalHint().getType() == 1)) {
               remove.setBool(node, true);
            }
         }
      }

      for(int i = 0; i < layers.size(); ++i) {
         for(ListCell cell = layers.getLayer(i).getList().firstCell(); cell != null; cell = cell.succ()) {
            Node node = (Node)cell.getInfo();
            if (isSameLayerProxyHidden(node, dataProvider.getNodeData(node), dataProvider, incrementalHintsDp, remove)) {
               remove.setBool(node, true);
            }
         }
      }

      for(int i = 0; i < layers.size(); ++i) {
         for(ListCell cell = layers.getLayer(i).getList().firstCell(); cell != null; cell = cell.succ()) {
            Node node = (Node)cell.getInfo();
            if (isConnectorProxyHidden(node, dataProvider.getNodeData(node), dataProvider, incrementalHintsDp, remove)) {
               remove.setBool(node, true);
            }
         }
      }

      for(int i = 0; i < layers.size(); ++i) {
         for(ListCell cell = layers.getLayer(i).getList().firstCell(); cell != null; cell = cell.succ()) {
            Node node = (Node)cell.getInfo();
            if (isNodeHidden(node, dataProvider.getNodeData(node), dataProvider, incrementalHintsDp, remove)) {
               remove.setBool(node, true);
            }
         }
      }

      // Grouping support adds its own marks after the passes, using the marks collected so far.
      groupingSupport.markRemovedGroupNodes(layers, remove);
      // Edges touching a marked node are hidden before marked nodes are taken out, and each is
      // recorded for restoreHiddenElements.
      EdgeCursor ec = graph.edges();

      while(ec.ok()) {
         Edge e = ec.edge();
         if (remove.getBool(e.source()) || remove.getBool(e.target())) {
            graph.hide(e);
            hiddenElements.edges.add(e);
         }

         ec.next();
      }

      for(int i = 0; i < layers.size(); ++i) {
         YList list = layers.getLayer(i).getList();

         for(ListCell cell = list.firstCell(); cell != null; cell = cell.succ()) {
            Node node = (Node)cell.getInfo();
            if (remove.getBool(node)) {
               for(Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
                  graph.hide(e);
                  hiddenElements.edges.add(e);
               }

               for(Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                  graph.hide(e);
                  hiddenElements.edges.add(e);
               }

               // A marked node is hidden and unlinked from its layer list, and recorded in
               // layerNodes so restoreHiddenElements can append it to the layer still named in its
               // record.
               graph.hide(node);
               list.removeCell(cell);
               hiddenElements.layerNodes.add(node);
            }
         }
      }

      // Edges carrying any hint are hidden even when both ends stay, so the sequencer orders the
      // layers without them.
      ec = graph.edges();

      while(ec.ok()) {
         Edge e = ec.edge();
         if (incrementalHintsDp.get(e) != null) {
            graph.hide(e);
            hiddenElements.edges.add(e);
         }

         ec.next();
      }

      // Grouping support's cleanUpLayers runs on the reduced layers, and the mark map is disposed
      // before returning.
      groupingSupport.cleanUpLayers(layers);
      graph.disposeNodeMap(remove);
      return hiddenElements;
   }

   private static final boolean isConnectorProxyHidden(Node node, NodeData nd, LayoutDataProvider dataProvider, DataProvider incrementalHintsDp, NodeMap remove) {
      // Type 6 is what TopEdgeGroupNodeData reports and type 7 what BottomEdgeGroupNodeData
      // reports. A type 6 node is marked when every in-edge qualifies: its source is marked, or
      // the edge its record is associated with has a marked target, a source that qualifies by the
      // same test, or a hint. Type 7 checks out-edges the same way with the ends swapped. One
      // failing edge gives false, and a node without such edges also gives false.
      if (nd.getType() == 6) {
         if (remove.getBool(node)) {
            return true;
         } else {
            boolean remove_node = false;

            // Example: a type 6 node with in-edges from a marked node and from an unmarked node
            // whose associated edge carries a hint returns true; if the second edge had neither,
            // the loop would break and return false.
            for(Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
               boolean removeEdge = remove.getBool(e.source());
               if (!removeEdge) {
                  Edge ae = dataProvider.getEdgeData(e).getAssociatedEdge();
                  removeEdge = remove.getBool(ae.target()) || isConnectorProxyHidden(ae.source(), dataProvider.getNodeData(ae.source()), dataProvider, incrementalHintsDp, remove);
                  if (!removeEdge) {
                     removeEdge = incrementalHintsDp.get(ae) != null;
                  }
               }

               if (!removeEdge) {
                  remove_node = false;
                  break;
               }

               remove_node = true;
            }

            return remove_node;
         }
      } else if (nd.getType() == 7) {
         if (remove.getBool(node)) {
            return true;
         } else {
            boolean remove_node = false;

            for(Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
               boolean removeEdge = remove.getBool(e.target());
               if (!removeEdge) {
                  Edge ae = dataProvider.getEdgeData(e).getAssociatedEdge();
                  removeEdge = remove.getBool(ae.source()) || isConnectorProxyHidden(ae.target(), dataProvider.getNodeData(ae.target()), dataProvider, incrementalHintsDp, remove);
                  if (!removeEdge) {
                     removeEdge = incrementalHintsDp.get(ae) != null;
                  }
               }

               if (!removeEdge) {
                  remove_node = false;
                  break;
               }

               remove_node = true;
            }

            return remove_node;
         }
      } else {
         return false;
      }
   }

   private static final boolean isSameLayerProxyHidden(Node node, NodeData nd, LayoutDataProvider dataProvider, DataProvider incrementalHintsDp, NodeMap remove) {
      // Types 8 and 9 are the values reported by SourceSameLayerProxyData and
      // TargetSameLayerProxyData, and both are treated alike. The proxy is marked when its
      // associated node or either end of its associated edge is marked, when that edge carries a
      // hint, or when the edge named by that edge's own record carries a hint.
      boolean remove_node;
      if (nd.getType() == 8) {
         remove_node = remove.getBool(nd.getAssociatedNode()) || remove.getBool(nd.getAssociatedEdge().source()) || remove.getBool(nd.getAssociatedEdge().target());
         if (!remove_node) {
            Edge ae = nd.getAssociatedEdge();
            remove_node = incrementalHintsDp.get(ae) != null;
            if (!remove_node) {
               EdgeData ed = dataProvider.getEdgeData(ae);
               // The second-level lookup is skipped when the associated edge has no record or its
               // record names no edge.
               if (ed != null && ed.getAssociatedEdge() != null) {
                  remove_node = incrementalHintsDp.get(ed.getAssociatedEdge()) != null;
               }
            }
         }

         return remove_node;
      } else if (nd.getType() == 9) {
         remove_node = remove.getBool(nd.getAssociatedNode()) || remove.getBool(nd.getAssociatedEdge().source()) || remove.getBool(nd.getAssociatedEdge().target());
         if (!remove_node) {
            Edge ae = nd.getAssociatedEdge();
            remove_node = incrementalHintsDp.get(ae) != null;
            if (!remove_node) {
               EdgeData ed = dataProvider.getEdgeData(ae);
               if (ed != null && ed.getAssociatedEdge() != null) {
                  remove_node = incrementalHintsDp.get(ed.getAssociatedEdge()) != null;
               }
            }
         }

         return remove_node;
      } else {
         return false;
      }
   }

   private static final boolean isNodeHidden(Node node, NodeData nd, LayoutDataProvider dataProvider, DataProvider incrementalHintsDp, NodeMap remove) {
      // Marks the remaining dummy kinds. Type 1, reported by BendNodeData, follows its edge: a
      // hint on it or a marked end. Types 8 and 9 follow their associated node, a hint on their
      // edge, and the source or target of their first same-layer edge. Type 10, reported by
      // SameLayerSwitchNodeData, checks its edge's hint and then the hints and opposite ends of
      // its first two same-layer edges. Other types answer false, which leaves earlier marks in
      // place since callers only set marks.
      boolean remove_node = false;
      switch(nd.getType()) {
      case 1:
         Edge ae = nd.getAssociatedEdge();
         remove_node = incrementalHintsDp.get(ae) != null;
         if (!remove_node) {
            remove_node = remove.getBool(ae.source()) || remove.getBool(ae.target());
         }
         break;
      case 8:
         remove_node = remove.getBool(nd.getAssociatedNode());
         if (!remove_node) {
            remove_node = (IncrementalHint)incrementalHintsDp.get(nd.getAssociatedEdge()) != null;
            if (!remove_node) {
               remove_node = remove.getBool(((Edge)nd.getFirstSameLayerEdgeCell().getInfo()).source());
            }
         }
         break;
      case 9:
         remove_node = remove.getBool(nd.getAssociatedNode());
         if (!remove_node) {
            remove_node = (IncrementalHint)incrementalHintsDp.get(nd.getAssociatedEdge()) != null;
            if (!remove_node) {
               remove_node = remove.getBool(((Edge)nd.getFirstSameLayerEdgeCell().getInfo()).target());
            }
         }
         break;
      case 10:
         if (incrementalHintsDp.get(nd.getAssociatedEdge()) != null) {
            remove_node = true;
         } else {
            // The second cell is read without a check, so a type 10 node reaching this branch must
            // have at least two registered same-layer edges.
            ListCell lc = nd.getFirstSameLayerEdgeCell();
            Edge slf = (Edge)lc.getInfo();
            remove_node = (IncrementalHint)incrementalHintsDp.get(slf) != null;
            if (!remove_node) {
               remove_node = remove.getBool(slf.opposite(node));
               if (!remove_node) {
                  slf = (Edge)lc.succ().getInfo();
                  remove_node = (IncrementalHint)incrementalHintsDp.get(slf) != null;
                  if (!remove_node) {
                     remove_node = remove.getBool(slf.opposite(node));
                  }
               }
            }
         }
         break;
      default:
         return false;
      }

      return remove_node;
   }

   private void restoreHiddenElements(HierarchicLayouter.HiddenElements hiddenElements, NodeMap affectedNodes, LayoutGraph graph, Layers layers, LayoutDataProvider dataProvider, ItemFactory itemFactory) {
      int i;
      Node node;
      // Nodes are appended to the layer their record still names and marked in affectedNodes;
      // nodes already back in the graph are skipped.
      for(i = 0; i < hiddenElements.layerNodes.size(); ++i) {
         node = (Node)hiddenElements.layerNodes.get(i);
         if (!graph.contains(node)) {
            graph.unhide(node);
            layers.getLayer(dataProvider.getNodeData(node).getLayer()).add(node);
            affectedNodes.setBool(node, true);
         }
      }

      // Restored edges lose their old bend points, so their routes come only from the later
      // routing steps.
      for(i = 0; i < hiddenElements.edges.size(); ++i) {
         Edge e = (Edge)hiddenElements.edges.get(i);
         graph.unhide(e);
         graph.getEdgeLayout(e).clearPoints();
      }

   }

   protected void publishLayers(LayoutGraph graph, Layers layers) {
      // Publishes layer numbers only when a LAYER_VALUE_HOLDER_DPKEY provider is registered, and
      // writes only into values that are IntValueHolder objects.
      DataProvider dp = graph.getDataProvider(LAYER_VALUE_HOLDER_DPKEY);
      if (dp != null) {
         int layer = 0;

         for(int i = 0; i < layers.size(); ++i) {
            Layer l = layers.getLayer(i);
            // Layers of types 2 and 3, the types insertGroupNodeLayer creates, are skipped and not
            // counted. Example: layer types 0, 2, 0, 3, 0 publish 0, 1 and 2 for the three type 0
            // layers, while nodes in the skipped layers get no value.
            if (l.getType() != 2 && l.getType() != 3) {
               YList list = l.getList();

               for(ListCell cell = list.firstCell(); cell != null; cell = cell.succ()) {
                  Node node = (Node)cell.getInfo();
                  Object obj = dp.get(node);
                  if (obj instanceof IntValueHolder) {
                     ((IntValueHolder)obj).setValue(layer);
                  }
               }

               ++layer;
            }
         }

      }
   }

   private HierarchicLayouter.HiddenElements hideIncrementalElements(LayoutGraph graph, DataProvider incrementalHintsDp, GroupingSupport groupingSupport, EdgeMap groupEdgesMap) {
      // With no hint provider an empty record is returned, so the following restore has nothing to
      // unhide and does not run the incremental layerer.
      HierarchicLayouter.HiddenElements hiddenElements = new HierarchicLayouter.HiddenElements();
      if (incrementalHintsDp != null) {
         NodeCursor nc = graph.nodes();

         while(nc.ok()) {
            Node node = nc.node();
            // Group nodes are not collected, so hints on them have no effect here.
            if (groupingSupport == null || !groupingSupport.isGroupNode(node)) {
               IncrementalHint ih = (IncrementalHint)incrementalHintsDp.get(node);
               if (ih != null) {
                  // Layer-hinted nodes are hidden with all their edges before layering;
                  // sequence-hinted nodes stay for layering but lose their edges, except the
                  // substitute group edges, so those edges do not influence the layering.
                  if (ih.type == 0) {
                     hiddenElements.nodes.add(node);
                  } else if (ih.type == 1) {
                     hiddenElements.layerNodes.add(node);
                  }
               }
            }

            nc.next();
         }

         for(int i = 0; i < hiddenElements.nodes.size(); ++i) {
            Node node = (Node)hiddenElements.nodes.get(i);

            for(EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
               Edge e = ec.edge();
               hiddenElements.nodeEdges.add(e);
               graph.hide(e);
            }

            graph.hide(node);
         }

         for(int i = 0; i < hiddenElements.layerNodes.size(); ++i) {
            Node node = (Node)hiddenElements.layerNodes.get(i);

            for(EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
               Edge e = ec.edge();
               if (!groupEdgesMap.getBool(e)) {
                  hiddenElements.edges.add(e);
                  graph.hide(e);
               }
            }
         }

         // Remaining hinted edges are hidden too: sequence-hinted ones go to edges, which come
         // back after incremental layering, and edges with any other hint go to nodeEdges, which
         // come back before it.
         EdgeCursor ec = graph.edges();

         while(ec.ok()) {
            Edge e = ec.edge();
            IncrementalHint eih = (IncrementalHint)incrementalHintsDp.get(e);
            if (!groupEdgesMap.getBool(e) && eih != null) {
               if (eih.type == 1) {
                  hiddenElements.edges.add(e);
                  graph.hide(e);
               } else {
                  hiddenElements.nodeEdges.add(e);
                  graph.hide(e);
               }
            }

            ec.next();
         }
      }

      return hiddenElements;
   }

   private HierarchicLayouter.HiddenElements hideLayerHintedElements(LayoutGraph graph, DataProvider incrementalHintsDp) {
      // Variant used per group by RecursiveGroupLayerer: only layer-hinted nodes are hidden, plus
      // edges with any hint other than the sequence hint, so sequence-hinted nodes keep their
      // edges.
      HierarchicLayouter.HiddenElements hiddenElements = new HierarchicLayouter.HiddenElements();
      if (incrementalHintsDp != null) {
         NodeCursor nc = graph.nodes();

         while(nc.ok()) {
            Node node = nc.node();
            IncrementalHint ih = (IncrementalHint)incrementalHintsDp.get(node);
            if (ih != null && ih.type == 0) {
               hiddenElements.nodes.add(node);
            }

            nc.next();
         }

         for(int i = 0; i < hiddenElements.nodes.size(); ++i) {
            Node node = (Node)hiddenElements.nodes.get(i);

            for(EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
               Edge e = ec.edge();
               hiddenElements.nodeEdges.add(e);
               graph.hide(e);
            }

            graph.hide(node);
         }

         EdgeCursor ec = graph.edges();

         while(ec.ok()) {
            Edge e = ec.edge();
            IncrementalHint eih = (IncrementalHint)incrementalHintsDp.get(e);
            if (eih != null && eih.type != 1) {
               hiddenElements.nodeEdges.add(e);
               graph.hide(e);
            }

            ec.next();
         }
      }

      return hiddenElements;
   }

   private void restoreLayerHiddenElements(Layerer incrementalLayerer, LayoutGraph graph, Layers layers, LayoutDataProvider dataProvider, HierarchicLayouter.HiddenElements hiddenElements, DataProvider incrementalHintsDp, NodeMap incrementalNodes) {
      // Step one: layer-hinted nodes return to the graph and are marked incremental.
      for(Node node : (List<Node>)hiddenElements.nodes) {
         graph.unhide(node);
         incrementalNodes.setBool(node, true);
      }

      int ix = 0;

      // Node edges whose ends are both visible again are unhidden and dropped from the list, and
      // the index advances only past entries that stay. Example: entries e1, e2 where both ends of
      // e1 are back: e1 is removed and e2 is then checked at index 0.
      while(ix < hiddenElements.nodeEdges.size()) {
         Edge e = (Edge)hiddenElements.nodeEdges.get(ix);
         if (e != null && graph.contains(e.source()) && graph.contains(e.target())) {
            graph.unhide(e);
            hiddenElements.nodeEdges.remove(ix);
         } else {
            ++ix;
         }
      }

      // The incremental layerer runs only when some node was hidden; it sees the restored node
      // edges but not yet the sequence-related edges.
      if (hiddenElements.nodes.size() > 0) {
         incrementalLayerer.assignLayers(graph, layers, dataProvider);
      }

      ix = 0;

      // Sequence-related edges come back last, after layering is complete, and only when both ends
      // are visible.
      while(ix < hiddenElements.edges.size()) {
         Edge e = (Edge)hiddenElements.edges.get(ix);
         if (graph.contains(e.source()) && graph.contains(e.target())) {
            graph.unhide(e);
            hiddenElements.edges.remove(ix);
         } else {
            ++ix;
         }
      }

   }

   private void restoreGroupHiddenElements(Layerer layerer, LayoutGraph graph, Layers layers, LayoutDataProvider dataProvider, HierarchicLayouter.HiddenElements hiddenElements, DataProvider incrementalHintsDp, NodeMap incrementalNodes, GroupingSupport groupingSupport, Node group) {
      // Same three steps as restoreLayerHiddenElements, but only hidden nodes whose parent is the
      // given group are unhidden, and edges stay hidden until both their ends are back; the
      // layerer argument is the incremental layerer passed by the caller.
      NodeList unhiddenNodes = new NodeList();

      for(Node node : (List<Node>)hiddenElements.nodes) {
         if (groupingSupport.getParentNode(node) == group) {
            graph.unhide(node);
            incrementalNodes.setBool(node, true);
         }
      }

      int ix = 0;

      while(ix < hiddenElements.nodeEdges.size()) {
         Edge e = (Edge)hiddenElements.nodeEdges.get(ix);
         if (e != null && graph.contains(e.source()) && graph.contains(e.target())) {
            graph.unhide(e);
            hiddenElements.nodeEdges.remove(ix);
         } else {
            ++ix;
         }
      }

      if (hiddenElements.nodes.size() > 0) {
         layerer.assignLayers(graph, layers, dataProvider);
      }

      ix = 0;

      while(ix < hiddenElements.edges.size()) {
         Edge e = (Edge)hiddenElements.edges.get(ix);
         if (graph.contains(e.source()) && graph.contains(e.target())) {
            graph.unhide(e);
            hiddenElements.edges.remove(ix);
         } else {
            ++ix;
         }
      }

   }

   protected void reduceBendCount(LayoutGraph graph) {
      // Removes bends that lie on the line from the last kept point to the point after them,
      // walking the full path including source and target points; edges without bends are skipped.
      EdgeCursor ec = graph.edges();

      while(ec.ok()) {
         Edge e = ec.edge();
         EdgeLayout el = graph.getLayout(e);
         if (el.pointCount() > 0) {
            List newPoints = new ArrayList(el.pointCount());
            YCursor pc = graph.getPath(e).cursor();
            YPoint bp = (YPoint)pc.current();
            pc.next();
            double bpx = bp.getX();
            double bpy = bp.getY();
            if (pc.ok()) {
               YPoint cp = (YPoint)pc.current();
               double cpx = cp.getX();
               double cpy = cp.getY();
               pc.next();

               // For points b, c, e the test computes the x on the line b–e at c's y and drops c
               // when c.x is within 0.5 of it. Example: b=(0,0), c=(5,10), e=(10,20) gives
               // (−10)(−10)/(−20)+10−5 = 0, so c is dropped. b advances only when c is kept, so a
               // run of collinear bends is measured against the last kept point.
               while(pc.ok()) {
                  YPoint ep = (YPoint)pc.current();
                  double epx = ep.getX();
                  double epy = ep.getY();
                  // keep the middle point only if it deviates from the line through its neighbors
                  if (Math.abs((bpx - epx) * (cpy - epy) / (bpy - epy) + epx - cpx) > 0.5D) {
                     // Only middle points are collected; the source and target points never enter
                     // newPoints.
                     newPoints.add(cp);
                     bpx = cpx;
                     bpy = cpy;
                  }

                  cp = ep;
                  cpx = epx;
                  cpy = epy;
                  pc.next();
               }
            }

            // The layout is rewritten only when at least one bend was dropped.
            if (newPoints.size() < el.pointCount()) {
               el.clearPoints();

               for(int i = 0; i < newPoints.size(); ++i) {
                  YPoint np = (YPoint)newPoints.get(i);
                  el.addPoint(np.x, np.y);
               }
            }
         }

         ec.next();
      }
   }

   private boolean isRecursiveGroupLayererEnabled() {
      // Each switch reads true only when the property holds Boolean.TRUE.
      return Boolean.TRUE.equals(this.getAlgorithmProperty("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.enabled"));
   }

   private boolean isInterEdgePromotionEnabled() {
      return Boolean.TRUE.equals(this.getAlgorithmProperty("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.interEdgePromotionEnabled"));
   }

   private boolean isConsiderGroupNodeEdgesEnabled() {
      return Boolean.TRUE.equals(this.getAlgorithmProperty("y.layout.hierarchic.incremental.HierarchicLayouter.considerGroupNodeEdges"));
   }

   private boolean isLayerCompactionEnabled() {
      return Boolean.TRUE.equals(this.getAlgorithmProperty("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.compactionEnabled"));
   }

   private byte getRecursiveGroupAlignment() {
      // The value is unboxed, so the alignment property must hold a Byte whenever recursive group
      // layering runs on a grouped graph; the layerer reads it when creating its merger and again
      // while merging.
      return (Byte)this.getAlgorithmProperty("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.alignment");
   }

   public IncrementalHintsFactory createIncrementalHintsFactory() {
      // Created once and cached; each method ignores its argument and returns a shared constant,
      // so every node or edge hinted the same way receives the identical object. Edge hints reuse
      // the node constants for layer and sequence hints.
      if (this.incrementalHintsFactory == null) {
         this.incrementalHintsFactory = new IncrementalHintsFactory() {
            public Object createLayerIncrementallyHint(Object node) {
               return IncrementalHint.LAYER_INCREMENTALLY_HINT;
            }

            public Object createSequenceIncrementallyHint(Object node) {
               return IncrementalHint.SEQUENCE_INCREMENTALLY_HINT;
            }

            public Object createLayerEdgeHint(Edge edge) {
               return IncrementalHint.LAYER_INCREMENTALLY_HINT;
            }

            public Object createSequenceEdgeHint(Edge edge) {
               return IncrementalHint.SEQUENCE_INCREMENTALLY_HINT;
            }

            public Object createUseExactCoordinatesHint(Object item) {
               return IncrementalHint.USE_EXACT_COORDINATES;
            }

            public Object createUseExactLayerCoordinatesHint(Object item) {
               return IncrementalHint.USE_EXACT_LAYER_COORDINATES;
            }

            public Object createUseExactSequenceCoordinatesHint(Object item) {
               return IncrementalHint.USE_EXACT_SEQUENCE_COORDINATES;
            }
         };
      }

      return this.incrementalHintsFactory;
   }

   public SequenceConstraintFactory createSequenceConstraintFactory(Graph graph) {
      // A null graph is rejected with IllegalArgumentException; each call creates a new factory.
      if (graph == null) {
         throw new IllegalArgumentException("null");
      } else {
         return new SequenceConstraintFactoryImpl(graph);
      }
   }

   /**
    * Rebuilds the group tree from node ids and parent ids and gives each plain node a swimlane
    * descriptor, inheriting one from the closest enclosing group that has one when the node lacks
    * its own.
    */
   private static final class SwimLaneNodeGrouper {
      private final DataProvider provider;
      /**
       * Result of the grouping, a hashed map that outlives the grouper; childLists is a graph node
       * map freed by disposeGroups.
       */
      private final NodeMap descriptors;
      private final DataProvider groupProvider;
      private final NodeList rootList;
      private final NodeMap childLists;

      private SwimLaneNodeGrouper(LayoutGraph graph, DataProvider provider, DataProvider groupProvider) {
         this.provider = provider;
         this.descriptors = Maps.createHashedNodeMap();
         this.groupProvider = groupProvider;
         this.rootList = new NodeList();
         this.childLists = graph.createNodeMap();
      }

      SwimLaneDescriptor descriptorOf(Node node) {
         return (SwimLaneDescriptor)this.provider.get(node);
      }

      void setDescriptor(Node n, SwimLaneDescriptor desc) {
         this.descriptors.set(n, desc);
      }

      NodeCursor rootNodes() {
         return this.rootList.nodes();
      }

      NodeCursor childNodes(Node n) {
         // Expects a node that has a child list; groupNodes creates one, possibly empty, for every
         // group.
         return ((NodeList)this.childLists.get(n)).nodes();
      }

      boolean isGroup(Node node) {
         return this.groupProvider.getBool(node);
      }

      void groupNodes(LayoutGraph graph, DataProvider nodeIdProvider, DataProvider parentNodeIdProvider) {
         // The first pass indexes nodes by id; if two nodes share an id, the later one in node
         // order wins the entry.
         Map nodeIdToObj = new HashMap();

         Node n;
         for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            n = nc.node();
            nodeIdToObj.put(nodeIdProvider.get(n), n);
         }

         // Second pass: each node is added under the node whose id equals its parent id. Nodes
         // with no resolvable parent become roots only when they are groups. Plain nodes get their
         // own descriptor now, possibly null, which assignDescriptor may later replace.
         for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            n = nc.node();
            Node parent = (Node)nodeIdToObj.get(parentNodeIdProvider.get(n));
            NodeList childList;
            if (parent != null) {
               childList = (NodeList)this.childLists.get(parent);
               if (childList == null) {
                  childList = new NodeList();
                  this.childLists.set(parent, childList);
               }

               childList.add(nc.node());
            } else if (this.isGroup(nc.node())) {
               this.rootList.add(nc.node());
            }

            if (!this.isGroup(nc.node())) {
               this.descriptors.set(nc.node(), this.provider.get(nc.node()));
            } else if (this.childLists.get(nc.node()) == null) {
               childList = new NodeList();
               this.childLists.set(nc.node(), childList);
            }
         }

      }

      void disposeGroups(LayoutGraph graph) {
         graph.disposeNodeMap(this.childLists);
      }

      void assignDescriptor(Node node, SwimLaneDescriptor d) {
         // A group without children takes d itself. Otherwise each child uses its own descriptor
         // or, lacking one, d; groups pass that value down and plain children store it. Example:
         // d=L1 and a child group H without a lane holding x with L3: H passes L1 on, and x keeps
         // L3.
         NodeCursor nc = this.childNodes(node);
         if (nc.size() == 0) {
            this.setDescriptor(node, d);
         } else {
            while(nc.ok()) {
               Node n = nc.node();
               SwimLaneDescriptor desc = this.descriptorOf(n);
               if (desc == null) {
                  desc = d;
               }

               if (this.isGroup(n)) {
                  this.assignDescriptor(n, desc);
               } else {
                  this.setDescriptor(n, desc);
               }

               nc.next();
            }
         }

      }
   }

   /**
    * Recomputes the layering of a grouped graph with a ConstraintLayerer whose constraints come
    * from the current layers: edges keep their relative direction, groups are either framed or
    * kept as they are, and groups joined by edges keep their relative position. The solved
    * layering replaces the content of Layers, and node and edge order are restored afterwards.
    */
   private static class GroupedLayerCompactor {
      /**
       * Provider of keep-layers marks read by isKeepLayers, looked up from the graph at each
       * compaction.
       */
      private DataProvider keepLayers;
      DataProvider nodeIdProvider;

      private GroupedLayerCompactor() {
      }

      public void compact(LayoutGraph graph, Layers layers, LayoutDataProvider dataProvider) {
         // Without a published grouping support nothing happens.
         DataProvider groupingProvider = graph.getDataProvider(HierarchicLayouter.groupingSupportDpKey);
         if (groupingProvider == null) {
            return;
         }

         // Answers a node with the node itself, so constraint ids are the nodes; it is installed
         // under Layouter.NODE_ID_DPKEY only while the ConstraintLayerer runs.
         this.nodeIdProvider = new DataProviderAdapter() {
            public Object get(Object dataHolder) {
               return dataHolder instanceof Node ? dataHolder : null;
            }
         };
         GroupingSupport groupingSupport = (GroupingSupport)groupingProvider.get(graph);
         // Group nodes are visible while constraints are built, and both branches hide them again.
         groupingSupport.unhideGroupNodes();
         if (groupingSupport.isActive() && !Grouping.isFlat(graph)) {
            this.keepLayers = graph.getDataProvider("y.layout.hierarchic.incremental.LayerCompactor.KEEP_LAYERS_DPKEY");
            NodeMap groupNodeMap = graph.createNodeMap();
            NodeMap nodeMap = graph.createNodeMap();
            NodeMap originalNodeOrder = graph.createNodeMap();
            EdgeMap originalSourceOrder = graph.createEdgeMap();
            EdgeMap originalTargetOrder = graph.createEdgeMap();
            // original keeps references to the current layers' node lists so their nodes can be
            // redistributed after the old layers are removed from Layers.
            NodeList[] original = new NodeList[layers.size()];

            for(int i = 0; i < layers.size(); ++i) {
               NodeList currentLayer = layers.getLayer(i).getList();
               original[i] = currentLayer;

               for(NodeCursor nc = currentLayer.nodes(); nc.ok(); nc.next()) {
                  Node n = nc.node();
                  // Node indices and in- and out-edge positions are saved before frame nodes are
                  // added or edges reversed, and restored at the end.
                  originalNodeOrder.setInt(n, n.index());
                  int sourceIndex = 0;

                  for(Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                     originalSourceOrder.setInt(e, sourceIndex);
                     ++sourceIndex;
                  }

                  int targetIndex = 0;

                  for(Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
                     originalTargetOrder.setInt(e, targetIndex);
                     ++targetIndex;
                  }
               }
            }

            ConstraintLayerer cl = new ConstraintLayerer();
            ConstraintLayerer.ConstraintFactory constraintFactory = ConstraintLayerer.createConstraintFactory(graph);
            NodeList stashedNodes = new NodeList();
            NodeMap stemporaries = graph.createNodeMap();
            this.addGroupConstraints(graph, constraintFactory, groupingSupport, dataProvider, (Node)null, groupNodeMap, nodeMap, stashedNodes, stemporaries);
            this.addEdgeConstraints(graph, constraintFactory, groupingSupport, dataProvider);
            this.addInterGroupConstraints(graph, groupingSupport, groupNodeMap, nodeMap, dataProvider, constraintFactory, stemporaries);
            // Groups are hidden again before solving, so the ConstraintLayerer works on the
            // layered nodes plus the stashed frame nodes.
            groupingSupport.hideGroupNodes();
            NodeMap layer = graph.createNodeMap();
            EdgeList reversed = new EdgeList();
            cl.setAllowSameLayerEdges(true);
            DataProvider nodeIdBackup = graph.getDataProvider(Layouter.NODE_ID_DPKEY);
            // The previous NODE_ID_DPKEY provider, if any, is put back in the finally block even
            // when the solve throws.
            graph.addDataProvider(Layouter.NODE_ID_DPKEY, this.nodeIdProvider);

            try {
               cl.assignNodeLayer(graph, layer, reversed);
            } finally {
               graph.removeDataProvider(Layouter.NODE_ID_DPKEY);
               if (nodeIdBackup != null) {
                  graph.addDataProvider(Layouter.NODE_ID_DPKEY, nodeIdBackup);
               }

            }

            // Edges the solver reported as reversed are turned back to their previous direction.
            EdgeCursor ec = reversed.edges();

            while(ec.ok()) {
               graph.reverseEdge(ec.edge());
               ec.next();
            }

            // The stashed frame nodes exist only for the solve and are deleted before the layers
            // are rebuilt.
            for(NodeCursor nc = stashedNodes.nodes(); nc.ok(); nc.next()) {
               graph.removeNode(nc.node());
            }

            NodeMap newOrder = graph.createNodeMap();
            // normalize maps the solved layer values onto consecutive indices in newOrder and
            // returns how many layers result.
            int newLayerCount = (new GivenLayersLayerer()).normalize(graph, layer, newOrder);
            int layerCount = layers.size();

            // All old layers are removed and newLayerCount type 0 layers inserted; each node from
            // the saved lists is then added to its new layer, so within a layer nodes follow the
            // order of the old layer scan.
            for(int g = 0; g < layerCount; ++g) {
               layers.remove(0);
            }

            for(int g = 0; g < newLayerCount; ++g) {
               layers.insert((byte)0, 0);
            }

            for(int i = 0; i < original.length; ++i) {
               NodeCursor nc = original[i].nodes();

               while(nc.ok()) {
                  Node n = nc.node();
                  layers.getLayer(newOrder.getInt(n)).add(n);
                  nc.next();
               }
            }

            constraintFactory.dispose();
            graph.disposeNodeMap(layer);
            graph.disposeNodeMap(newOrder);
            graph.disposeNodeMap(stemporaries);
            // Node order and each node's edge order are restored from the saved indices.
            graph.sortNodes(new Comparator() {
               public int compare(Object first, Object second) {
                  return originalNodeOrder.getInt(first) - originalNodeOrder.getInt(second);
               }
            });

            for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
               Node n = nc.node();
               n.sortOutEdges(new Comparator() {
                  public int compare(Object left, Object right) {
                     return originalSourceOrder.getInt(left) - originalSourceOrder.getInt(right);
                  }
               });
               n.sortInEdges(new Comparator() {
                  public int compare(Object left, Object right) {
                     return originalTargetOrder.getInt(left) - originalTargetOrder.getInt(right);
                  }
               });
            }

            graph.disposeNodeMap(originalNodeOrder);
            graph.disposeEdgeMap(originalSourceOrder);
            graph.disposeEdgeMap(originalTargetOrder);
            graph.disposeNodeMap(nodeMap);
            graph.disposeNodeMap(groupNodeMap);
         } else {
            groupingSupport.hideGroupNodes();
         }

      }

      protected void addInterGroupConstraints(LayoutGraph graph, GroupingSupport groupingSupport, NodeMap groupNodeMap, NodeMap nodeMap, LayoutDataProvider dataProvider, ConstraintLayerer.ConstraintFactory constraintFactory, NodeMap stemporaries) {
         // For each group with a recorded top and bottom, every edge from the group to a node
         // outside it gets constraints between the group's layer span and the opposite node's
         // span. The edge map ensures an edge between two groups is handled from one side only.
         // Edges where one end contains the other are skipped, as are edges whose two ends both
         // lie in kept-layer groups.
         EdgeMap interGroupEdgesMap = graph.createEdgeMap();
         NodeCursor nc = graph.nodes();

         while(nc.ok()) {
            Node node = nc.node();
            if (groupingSupport.isGroupNode(node)) {
               Node sourceGroup = (Node)groupNodeMap.get(node);
               Node targetGroup = (Node)nodeMap.get(node);
               if (sourceGroup != null && targetGroup != null) {
                  int sourceLayer = stemporaries.getInt(sourceGroup);
                  int targetLayer = stemporaries.getInt(targetGroup);
                  EdgeCursor ec = (new EdgeList(node.edges())).edges();

                  while(ec.ok()) {
                     Edge e = ec.edge();
                     if (!interGroupEdgesMap.getBool(e)) {
                        Node opposite1 = e.opposite(node);
                        Node ancestor = groupingSupport.getNearestCommonAncestor(node, opposite1);
                        if (ancestor != node && ancestor != opposite1 && (!this.isKeepLayers(groupingSupport.getParentNode(node), graph, groupingSupport) || !this.isKeepLayers(groupingSupport.getParentNode(opposite1), graph, groupingSupport))) {
                           Node opposite2 = opposite1;
                           Node group3 = opposite1;
                           int oppositeLayerDown;
                           int oppositeLayerUp;
                           // For an opposite group, its top and bottom give the span, falling back
                           // to its own layer when a frame is missing; a plain opposite node spans
                           // just its layer.
                           if (groupingSupport.isGroupNode(opposite1)) {
                              Node oppositeTop = (Node)groupNodeMap.get(opposite1);
                              if (oppositeTop != null) {
                                 opposite2 = oppositeTop;
                                 oppositeLayerDown = stemporaries.getInt(opposite2);
                              } else {
                                 oppositeLayerDown = dataProvider.getNodeData(opposite1).getLayer();
                              }

                              Node oppositeBottom = (Node)nodeMap.get(opposite1);
                              if (oppositeBottom != null) {
                                 group3 = oppositeBottom;
                                 oppositeLayerUp = stemporaries.getInt(group3);
                              } else {
                                 oppositeLayerUp = dataProvider.getNodeData(opposite1).getLayer();
                              }
                           } else {
                              oppositeLayerDown = dataProvider.getNodeData(opposite2).getLayer();
                              oppositeLayerUp = dataProvider.getNodeData(group3).getLayer();
                           }

                           // Spans that do not overlap get a distance-1 constraint keeping their
                           // order; overlapping spans get distance-0 constraints keeping tops and
                           // bottoms ordered as they are now. Example: a group span 3–5 and an
                           // opposite node at 7 gives 5 < 7, so one constraint with distance 1; an
                           // opposite node at 4 overlaps, so the top gets a below constraint and
                           // the bottom an above constraint, both with distance 0.
                           if (targetLayer < oppositeLayerDown) {
                              constraintFactory.addPlaceNodeBelowConstraint(this.nodeIdProvider.get(targetGroup), this.nodeIdProvider.get(opposite2), 1);
                           } else if (oppositeLayerUp < sourceLayer) {
                              constraintFactory.addPlaceNodeBelowConstraint(this.nodeIdProvider.get(group3), this.nodeIdProvider.get(sourceGroup), 1);
                           } else {
                              if (sourceLayer < oppositeLayerDown) {
                                 constraintFactory.addPlaceNodeBelowConstraint(this.nodeIdProvider.get(sourceGroup), this.nodeIdProvider.get(opposite2), 0);
                              } else if (sourceLayer > oppositeLayerDown) {
                                 constraintFactory.addPlaceNodeAboveConstraint(this.nodeIdProvider.get(sourceGroup), this.nodeIdProvider.get(opposite2), 0);
                              }

                              if (targetLayer < oppositeLayerUp) {
                                 constraintFactory.addPlaceNodeBelowConstraint(this.nodeIdProvider.get(targetGroup), this.nodeIdProvider.get(group3), 0);
                              } else if (targetLayer > oppositeLayerUp) {
                                 constraintFactory.addPlaceNodeAboveConstraint(this.nodeIdProvider.get(targetGroup), this.nodeIdProvider.get(group3), 0);
                              }
                           }

                           interGroupEdgesMap.setBool(e, true);
                        } else {
                           interGroupEdgesMap.setBool(e, true);
                        }
                     }

                     ec.next();
                  }
               }
            }

            nc.next();
         }

         graph.disposeEdgeMap(interGroupEdgesMap);
      }

      protected void addGroupConstraints(LayoutGraph graph, ConstraintLayerer.ConstraintFactory constraintFactory, GroupingSupport groupingSupport, LayoutDataProvider dataProvider, Node group, NodeMap groupNodeMap, NodeMap nodeMap, NodeList stashedNodes, NodeMap stemporaries) {
         // A group inside a kept-layer group, or the root when the graph itself is marked, keeps
         // its layering; other groups are framed by new top and bottom nodes.
         if (this.isKeepLayers(group, graph, groupingSupport)) {
            this.addKeptGroupConstraints(graph, constraintFactory, groupingSupport, dataProvider, group, groupNodeMap, nodeMap, stashedNodes, stemporaries);
         } else {
            this.addGroupBorderConstraints(groupingSupport, group, graph, constraintFactory, dataProvider, groupNodeMap, nodeMap, stashedNodes, stemporaries);
         }

      }

      // encloses the children of the group between a new top and a new bottom node
      private void addGroupBorderConstraints(GroupingSupport groupingSupport, Node group, LayoutGraph graph, ConstraintLayerer.ConstraintFactory constraintFactory, LayoutDataProvider dataProvider, NodeMap groupNodeMap, NodeMap nodeMap, NodeList stashedNodes, NodeMap stemporaries) {
         // Child groups are processed first so their frames exist when this group's frame refers
         // to them.
         for(NodeCursor nc = groupingSupport.getChildren(group).nodes(); nc.ok(); nc.next()) {
            Node child = nc.node();
            if (groupingSupport.isGroupNode(child)) {
               this.addGroupConstraints(graph, constraintFactory, groupingSupport, dataProvider, child, groupNodeMap, nodeMap, stashedNodes, stemporaries);
            }
         }

         // The root, passed as null, gets no frame of its own.
         if (group != null) {
            Node top = graph.createNode();
            Node bottom = graph.createNode();
            groupNodeMap.set(group, top);
            nodeMap.set(group, bottom);
            stashedNodes.add(top);
            stashedNodes.add(bottom);
            // The span starts empty: a group without children keeps minLayer at Integer.MAX_VALUE
            // and maxLayer at 0.
            int minLayer = Integer.MAX_VALUE;
            int maxLayer = 0;

            for(NodeCursor nc = groupingSupport.getChildren(group).nodes(); nc.ok(); nc.next()) {
               Node child = nc.node();
               if (!groupingSupport.isGroupNode(child)) {
                  // Each plain child is constrained between top and bottom with distance 0; a
                  // child group's top and bottom are constrained the same way, so frames nest.
                  constraintFactory.addPlaceNodeBelowConstraint(this.nodeIdProvider.get(top), this.nodeIdProvider.get(child), 0);
                  constraintFactory.addPlaceNodeAboveConstraint(this.nodeIdProvider.get(bottom), this.nodeIdProvider.get(child), 0);
                  minLayer = Math.min(minLayer, dataProvider.getNodeData(child).getLayer());
                  maxLayer = Math.max(maxLayer, dataProvider.getNodeData(child).getLayer());
               } else {
                  Node childTop = (Node)groupNodeMap.get(child);
                  constraintFactory.addPlaceNodeBelowConstraint(this.nodeIdProvider.get(top), this.nodeIdProvider.get(childTop), 0);
                  Node childBottom = (Node)nodeMap.get(child);
                  constraintFactory.addPlaceNodeAboveConstraint(this.nodeIdProvider.get(bottom), this.nodeIdProvider.get(childBottom), 0);
                  minLayer = Math.min(minLayer, stemporaries.getInt(childTop));
                  maxLayer = Math.max(maxLayer, stemporaries.getInt(childBottom));
               }
            }

            // A weighted constraint between top and bottom; the weight grows with the edge count,
            // so a graph with 30 edges uses 30000.
            constraintFactory.addPlaceNodeBelowConstraint(this.nodeIdProvider.get(top), this.nodeIdProvider.get(bottom), 0, graph.E() * 1000);
            // The frame nodes record the span of the group's current layers for
            // addInterGroupConstraints.
            stemporaries.setInt(top, minLayer);
            stemporaries.setInt(bottom, maxLayer);
         }

      }

      // keeps the relative layering of the descendants of a group whose layers must be kept
      private void addKeptGroupConstraints(LayoutGraph graph, ConstraintLayerer.ConstraintFactory constraintFactory, GroupingSupport groupingSupport, LayoutDataProvider ldp, Node group, NodeMap groupNodeMap, NodeMap nodeMap, NodeList stashedNodes, NodeMap stemporaries) {
         // After the group's extremes are recorded, plain descendants on one current layer are
         // tied to the first one seen on that layer; the representatives, sorted by layer, are
         // chained by distance-1 constraints weighted 1000 per edge and capped at 2147483646.
         // Example: descendants a and b on layer 2 and c on layer 4: b is tied to a, and c gets a
         // below constraint from a with distance 1.
         this.collectGroupExtremes(graph, group, groupingSupport, ldp, groupNodeMap, nodeMap, stemporaries);
         NodeList descendants = groupingSupport.getDecendants(group);
         HashMap layerRepresentatives = new HashMap();

         for(NodeCursor nc = descendants.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            if (!groupingSupport.isGroupNode(n)) {
               Integer layerKey = new Integer(ldp.getNodeData(n).getLayer());
               Node representative = (Node)layerRepresentatives.get(layerKey);
               if (representative != null) {
                  constraintFactory.addPlaceNodeInSameLayerConstraint(this.nodeIdProvider.get(representative), this.nodeIdProvider.get(n));
               } else {
                  layerRepresentatives.put(layerKey, n);
               }
            }
         }

         if (layerRepresentatives.size() > 0) {
            Collection values = layerRepresentatives.values();
            Node[] nodes = (Node[])values.toArray(new Node[values.size()]);
            Arrays.sort(nodes, new Comparator() {
               public int compare(Object first, Object second) {
                  return ldp.getNodeData((Node)first).getLayer() - ldp.getNodeData((Node)second).getLayer();
               }
            });
            if (nodes.length > 1) {
               for(int i = 1; i < nodes.length; ++i) {
                  Node n = nodes[i];
                  constraintFactory.addPlaceNodeBelowConstraint(this.nodeIdProvider.get(nodes[i - 1]), this.nodeIdProvider.get(n), 1, Math.min(1000 * graph.E(), 2147483646));
               }
            }
         }

      }

      // stores the topmost and bottommost descendants of each group together with their layers
      private void collectGroupExtremes(LayoutGraph graph, Node group, GroupingSupport groupingSupport, LayoutDataProvider dataProvider, NodeMap groupNodeMap, NodeMap nodeMap, NodeMap stemporaries) {
         // Recurses depth-first; for a group, the child or child frame with the smallest layer
         // becomes its top and the one with the largest its bottom, and on ties the earlier child
         // keeps the place. Unlike addGroupBorderConstraints, top and bottom here are real
         // descendants, and their layers are written to stemporaries.
         Node topNode = null;
         Node bottomNode = null;
         int minLayer = Integer.MAX_VALUE;
         int maxLayer = -1;

         for(NodeCursor nc = groupingSupport.getChildren(group).nodes(); nc.ok(); nc.next()) {
            Node child = nc.node();
            Node childTop;
            Node childBottom;
            int childMinLayer;
            int childMaxLayer;
            if (groupingSupport.isGroupNode(child)) {
               this.collectGroupExtremes(graph, child, groupingSupport, dataProvider, groupNodeMap, nodeMap, stemporaries);
               childTop = (Node)groupNodeMap.get(child);
               childBottom = (Node)nodeMap.get(child);
               childMinLayer = stemporaries.getInt(childTop);
               childMaxLayer = stemporaries.getInt(childBottom);
            } else {
               childBottom = child;
               childTop = child;
               childMinLayer = childMaxLayer = dataProvider.getNodeData(child).getLayer();
            }

            if (childMaxLayer > maxLayer) {
               bottomNode = childBottom;
               maxLayer = childMaxLayer;
            }

            if (childMinLayer < minLayer) {
               topNode = childTop;
               minLayer = childMinLayer;
            }
         }

         if (group != null) {
            groupNodeMap.set(group, topNode);
            nodeMap.set(group, bottomNode);
            stemporaries.setInt(topNode, minLayer);
            stemporaries.setInt(bottomNode, maxLayer);
         }

      }

      protected void addEdgeConstraints(LayoutGraph graph, ConstraintLayerer.ConstraintFactory constraintFactory, GroupingSupport groupingSupport, LayoutDataProvider dataProvider) {
         // Constraints between plain nodes only. Within one non-kept group, a forward edge gets a
         // distance-1 constraint weighted 100 per edge, a backward one an unweighted distance-1
         // constraint, and a same-layer edge a same-layer constraint. Edges across groups, unless
         // both groups keep layers, get the same constraints without weight. Edges inside a kept
         // group get none, as the kept-group constraints already tie them. Example: with 20 edges
         // a forward edge inside a group weighs 2000.
         for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Node source = e.source();
            Node target = e.target();
            NodeData sourceData = dataProvider.getNodeData(source);
            NodeData targetData = dataProvider.getNodeData(target);
            if (sourceData != null && targetData != null && !groupingSupport.isGroupNode(source) && !groupingSupport.isGroupNode(target)) {
               int sourceLayer = sourceData.getLayer();
               int targetLayer = targetData.getLayer();
               Node sourceParent = groupingSupport.getParentNode(source);
               Node targetParent = groupingSupport.getParentNode(target);
               Object sourceId = this.nodeIdProvider.get(source);
               Object targetId = this.nodeIdProvider.get(target);
               if (sourceParent == targetParent && !this.isKeepLayers(sourceParent, graph, groupingSupport)) {
                  if (sourceLayer < targetLayer) {
                     constraintFactory.addPlaceNodeBelowConstraint(sourceId, targetId, 1, 100 * graph.E());
                  } else if (targetLayer < sourceLayer) {
                     constraintFactory.addPlaceNodeBelowConstraint(targetId, sourceId, 1);
                  } else {
                     constraintFactory.addPlaceNodeInSameLayerConstraint(sourceId, targetId);
                  }
               } else if (sourceParent != targetParent && (!this.isKeepLayers(sourceParent, graph, groupingSupport) || !this.isKeepLayers(targetParent, graph, groupingSupport))) {
                  if (sourceLayer < targetLayer) {
                     constraintFactory.addPlaceNodeBelowConstraint(sourceId, targetId, 1);
                  } else if (targetLayer < sourceLayer) {
                     constraintFactory.addPlaceNodeBelowConstraint(targetId, sourceId, 1);
                  } else {
                     constraintFactory.addPlaceNodeInSameLayerConstraint(sourceId, targetId);
                  }
               }
            }
         }

      }

      private boolean isKeepLayers(Node group, Graph graph, GroupingSupport groupingSupport) {
         // True when the keep-layers provider marks the group or any ancestor; the root is checked
         // with the graph object as key. Without a provider the answer is false.
         if (this.keepLayers == null) {
            return false;
         } else if (group == null) {
            return this.keepLayers.getBool(graph);
         } else {
            return this.keepLayers.getBool(group) || this.isKeepLayers(groupingSupport.getParentNode(group), graph, groupingSupport);
         }
      }
   }

   /**
    * Layers the graph group by group: the children of one group, with nested groups standing in
    * for their descendants and carrying their redirected edges, are layered by the core layerer;
    * each layer holding a nested group is then replaced by the merged layers of that group's own
    * recursive result.
    */
   private class RecursiveGroupLayerer implements Layerer {
      private Layerer coreLayerer;
      private LayeredComponentsMerger componentsMerger;
      private Layerer incrementalLayerer;
      private DataProvider incrementalHintsDp;
      private NodeMap incrementalNodes;
      /**
       * Original ends of edges redirected at the current level; both maps are replaced on every
       * redirectGroupEdges call, so each level restores its redirections before descending into
       * nested groups.
       */
      private Map inEdgeTargets;
      private Map outEdgeSources;
      private boolean interEdgePromotion;

      public RecursiveGroupLayerer(Layerer coreLayerer, Layerer incrementalLayerer, DataProvider incrementalHintsDp, NodeMap incrementalNodes, boolean interEdgePromotion) {
         this.coreLayerer = coreLayerer;
         this.incrementalLayerer = incrementalLayerer;
         this.incrementalHintsDp = incrementalHintsDp;
         this.incrementalNodes = incrementalNodes;
         this.interEdgePromotion = interEdgePromotion;
      }

      public void assignLayers(LayoutGraph graph, Layers layers, LayoutDataProvider dataProvider) {
         DataProvider groupingProvider = graph.getDataProvider(HierarchicLayouter.groupingSupportDpKey);
         // Without published grouping support, and further below for flat or inactive grouping, it
         // falls back to the regular assignLayers.
         if (groupingProvider == null) {
            HierarchicLayouter.this.assignLayers(graph, this.incrementalHintsDp, this.coreLayerer, layers, dataProvider, this.incrementalLayerer, this.incrementalNodes, (GroupingSupport)null);
            return;
         }

         GroupingSupport groupingSupport = (GroupingSupport)groupingProvider.get(graph);
         groupingSupport.unhideGroupNodes();
         if (groupingSupport.isActive() && !Grouping.isFlat(graph)) {
            // A new merger for each call, configured with the alignment property.
            this.componentsMerger = new DefaultLayeredComponentsMerger(HierarchicLayouter.this.getRecursiveGroupAlignment());
            // The partition id of a node is its parent node from grouping support.
            DataProviderAdapter parentProvider = new DataProviderAdapter() {
               public Object get(Object dataHolder) {
                  if (dataHolder == null) {
                     return null;
                  }
                  return groupingSupport.getParentNode((Node)dataHolder);
               }
            };
            GraphPartitionManager manager = new GraphPartitionManager(graph, parentProvider);
            EdgeList promotedEdges = new EdgeList();
            // With inter-edge promotion, every edge that Grouping does not report as normal gets
            // an extra edge between the representatives of its two ends in a common group computed
            // from their parent chains; the extra edges are removed after layering.
            if (this.interEdgePromotion) {
               Grouping grouping = new Grouping(graph);

               try {
                  List sourcePath = new ArrayList();
                  List targetPath = new ArrayList();
                  EdgeCursor ec = (new EdgeList(graph.edges())).edges();

                  while(ec.ok()) {
                     Edge e = ec.edge();
                     if (!grouping.isNormalEdge(e)) {
                        sourcePath.clear();
                        targetPath.clear();
                        Node source = e.source();
                        Node target = e.target();

                        for(Node parent = grouping.getParent(source); parent != grouping.getRoot(); parent = grouping.getParent(parent)) {
                           sourcePath.add(parent);
                        }

                        for(Node parent = grouping.getParent(target); parent != grouping.getRoot(); parent = grouping.getParent(parent)) {
                           targetPath.add(parent);
                        }

                        int i;
                        for(i = 0; i < sourcePath.size() && i < targetPath.size() && sourcePath.get(i) == targetPath.get(i); ++i) {
                        }

                        Node commonGroup = i > 0 ? (Node)sourcePath.get(i - 1) : grouping.getRoot();
                        promotedEdges.add(graph.createEdge(grouping.getRepresentative(source, commonGroup), grouping.getRepresentative(target, commonGroup)));
                     }

                     ec.next();
                  }
               } finally {
                  grouping.dispose();
               }
            }

            // The recursion starts at the root, represented by null.
            this.assignLayersRecursively(graph, (Node)null, layers, groupingSupport, manager, dataProvider);
            EdgeCursor ec = promotedEdges.edges();

            while(ec.ok()) {
               graph.removeEdge(ec.edge());
               ec.next();
            }

            groupingSupport.hideGroupNodes();
            return;
         }

         groupingSupport.hideGroupNodes();
         HierarchicLayouter.this.assignLayers(graph, this.incrementalHintsDp, this.coreLayerer, layers, dataProvider, this.incrementalLayerer, this.incrementalNodes, groupingSupport);
      }

      private void printLayers(LayoutGraph graph, Layers layers) {
         for(int i = 0; i < layers.size(); ++i) {
            Layer layer = layers.getLayer(i);
            D.bu(new StringBuffer().append("Nodes in Layer ").append(i).append(" : ").toString());

            for(NodeCursor nc = layer.getList().nodes(); nc.ok(); nc.next()) {
               Node node = nc.node();
               Node original = node;
               if (graph instanceof CopiedLayoutGraph) {
                  original = (Node)((CopiedLayoutGraph)graph).getOriginalNode(node);
               }

               D.bu(new StringBuffer().append(original).append(" ").toString());
            }

            D.bug("");
         }

         for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();

            for(Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
               Node source = e.source();
               Node target = e.target();
               Edge original = e;
               if (graph instanceof CopiedLayoutGraph) {
                  original = (Edge)((CopiedLayoutGraph)graph).getOriginalEdge(e);
                  source = (Node)((CopiedLayoutGraph)graph).getOriginalNode(source);
                  target = (Node)((CopiedLayoutGraph)graph).getOriginalNode(target);
               }

               D.bug(new StringBuffer().append("Edge ").append(target).append(" <- ").append(source).append(", original:").append(original).toString());
            }

            for(Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
               Node source = e.source();
               Node target = e.target();
               Edge original = e;
               if (graph instanceof CopiedLayoutGraph) {
                  original = (Edge)((CopiedLayoutGraph)graph).getOriginalEdge(e);
                  source = (Node)((CopiedLayoutGraph)graph).getOriginalNode(source);
                  target = (Node)((CopiedLayoutGraph)graph).getOriginalNode(target);
               }

               D.bug(new StringBuffer().append("Edge ").append(source).append(" -> ").append(target).append(", original:").append(original).toString());
            }

            D.bug("");
         }

         D.bug("-----------------------------");
      }

      // layers the content of the group and replaces each layer holding subgroups by the merged layers of those subgroups
      private void assignLayersRecursively(LayoutGraph graph, Node group, Layers layers, GroupingSupport groupingSupport, GraphPartitionManager manager, LayoutDataProvider dataProvider) {
         // Order inside a level: redirect edges, display this group's partition, remove
         // self-loops, hide layer-hinted elements, layer, restore hidden elements, self-loops and
         // the full graph, and undo the redirections; only then do nested groups recurse.
         this.redirectGroupEdges(graph, groupingSupport, groupingSupport.getChildren(group));
         manager.displayPartition(group);
         DbLayerSequencer selfLoops = new DbLayerSequencer();
         selfLoops.removeSelfLoops(graph);
         HierarchicLayouter.HiddenElements hiddenElements = HierarchicLayouter.this.hideLayerHintedElements(graph, this.incrementalHintsDp);
         this.coreLayerer.assignLayers(graph, layers, dataProvider);
         // The root is not a group node, so the top level restores every hidden node while a group
         // restores only its own children.
         if (groupingSupport.isGroupNode(group)) {
            HierarchicLayouter.this.restoreGroupHiddenElements(this.incrementalLayerer, graph, layers, dataProvider, hiddenElements, this.incrementalHintsDp, this.incrementalNodes, groupingSupport, group);
         } else {
            HierarchicLayouter.this.restoreLayerHiddenElements(this.incrementalLayerer, graph, layers, dataProvider, hiddenElements, this.incrementalHintsDp, this.incrementalNodes);
         }

         selfLoops.restoreSelfLoops(graph);
         manager.unhideAll();
         this.restoreGroupEdges(graph, groupingSupport);
         int i = 0;

         // The loop condition reads the current size because layers are inserted and removed as it
         // goes.
         while(i < layers.size()) {
            NodeList layerNodes = layers.getLayer(i).getList();
            Layers mergedLayers = layers.createInstance();
            NodeList plainNodes = new NodeList();
            NodeList groupNodes = new NodeList();

            for(NodeCursor nc = layerNodes.nodes(); nc.ok(); nc.next()) {
               Node node = nc.node();
               if (groupingSupport.isGroupNode(node)) {
                  Layers groupLayers = layers.createInstance();
                  this.assignLayersRecursively(graph, node, groupLayers, groupingSupport, manager, dataProvider);
                  // A group whose recursion produced no layers is treated as a plain node.
                  if (groupLayers.size() > 0) {
                     this.componentsMerger.merge(graph, dataProvider, groupLayers, mergedLayers);
                     groupNodes.add(node);
                  } else {
                     plainNodes.add(node);
                  }
               } else {
                  plainNodes.add(node);
               }
            }

            // Plain nodes of the layer join one of the merged layers: case 18 picks the first, 34
            // the last, 66 the middle at size/2, and any other value the first. Example: three
            // merged layers with 66 put the plain nodes into merged layer 1.
            if (groupNodes.size() > 0) {
               int size = mergedLayers.size();
               int targetLayer = 0;
               switch(HierarchicLayouter.this.getRecursiveGroupAlignment()) {
               case 18:
                  targetLayer = 0;
                  break;
               case 34:
                  targetLayer = size - 1;
                  break;
               case 66:
                  targetLayer = size / 2;
                  break;
               default:
                  break;
               }

               for(NodeCursor nc = plainNodes.nodes(); nc.ok(); nc.next()) {
                  Node node = nc.node();
                  mergedLayers.getLayer(targetLayer).add(node);
               }

               // The merged layers go in at positions i to i+size−1, pushing the old layer to
               // i+size, where it is removed, and scanning continues there. Example: layer 3
               // replaced by three merged layers occupies 3–5, the old one at 6 is removed, and
               // the next scan starts at 6.
               for(int j = 0; j < size; ++j) {
                  Layer merged = mergedLayers.getLayer(j);
                  Layer inserted = layers.insert(merged.getType(), i + j);

                  for(NodeCursor nc = merged.getList().nodes(); nc.ok(); nc.next()) {
                     inserted.add(nc.node());
                  }
               }

               i += size;
               layers.remove(i);
            } else {
               ++i;
            }
         }

      }

      // temporarily attaches the edges of all descendants of each group to the group node itself
      private void redirectGroupEdges(LayoutGraph graph, GroupingSupport groupingSupport, NodeList nodes) {
         // For each child group, in-edges of its descendants whose source is not the group are
         // retargeted at the group, and out-edges whose target is not the group are resourced from
         // it, recording the previous end each time. Example: x→d with d inside G becomes x→G with
         // d stored for that edge.
         this.inEdgeTargets = new HashMap();
         this.outEdgeSources = new HashMap();

         for(NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            if (groupingSupport.isGroupNode(node)) {
               // The edge lists are collected before any edge is changed, because changeEdge
               // alters the adjacency the loops would otherwise walk.
               NodeList descendants = new NodeList();
               this.collectDescendants(groupingSupport, node, descendants);
               EdgeList outEdges = new EdgeList();
               EdgeList inEdges = new EdgeList();

               for(NodeCursor dc = descendants.nodes(); dc.ok(); dc.next()) {
                  Node descendant = dc.node();
                  inEdges.addAll(descendant.inEdges());
                  outEdges.addAll(descendant.outEdges());
               }

               for(EdgeCursor ec = inEdges.edges(); ec.ok(); ec.next()) {
                  Edge e = ec.edge();
                  if (e.source() != node) {
                     this.inEdgeTargets.put(e, e.target());
                     graph.changeEdge(e, e.source(), node);
                  }
               }

               for(EdgeCursor ec = outEdges.edges(); ec.ok(); ec.next()) {
                  Edge e = ec.edge();
                  if (e.target() != node) {
                     this.outEdgeSources.put(e, e.source());
                     graph.changeEdge(e, node, e.target());
                  }
               }
            }
         }

      }

      private void collectDescendants(GroupingSupport groupingSupport, Node group, NodeList descendants) {
         // Depth-first collection of all descendants, groups included.
         for(NodeCursor nc = groupingSupport.getChildren(group).nodes(); nc.ok(); nc.next()) {
            Node child = nc.node();
            descendants.add(child);
            if (groupingSupport.isGroupNode(child)) {
               this.collectDescendants(groupingSupport, child, descendants);
            }
         }

      }

      private void restoreGroupEdges(LayoutGraph graph, GroupingSupport groupingSupport) {
         // Sources are restored in a first pass over a copy of the edge list and targets in a
         // second, each using the end recorded when the edge was redirected.
         EdgeList edges = new EdgeList(graph.edges());

         for(EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Node source = (Node)this.outEdgeSources.get(e);
            if (source != null) {
               graph.changeEdge(e, source, e.target());
            }
         }

         for(EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Node target = (Node)this.inEdgeTargets.get(e);
            if (target != null) {
               graph.changeEdge(e, e.source(), target);
            }
         }

      }
   }

   /**
    * Holds what a hide step took out so a restore step can put it back. nodes: layer-hinted nodes
    * hidden before layering; layerNodes: sequence-hinted nodes whose edges were hidden, or nodes
    * taken out of layers before sequencing; nodeEdges: edges restored before incremental layering;
    * edges: edges restored after it or after sequencing.
    */
   static final class HiddenElements {
      final List nodes = new ArrayList(120);
      final List layerNodes = new ArrayList(120);
      final List nodeEdges = new ArrayList(120);
      final List edges = new ArrayList(120);
   }

   /**
    * Layer list whose indices are renumbered lazily: an insert before the end or a removal before
    * the last layer sets indicesDirty, and the next getIndex call renumbers every layer.
    */
   static final class DefaultLayers implements Layers {
      final List layers = new ArrayList();
      final LayoutDataProvider dataProvider;
      boolean indicesDirty;

      DefaultLayers(LayoutDataProvider dataProvider) {
         this.dataProvider = dataProvider;
      }

      public Layers createInstance() {
         return new DefaultLayers(this.dataProvider);
      }

      public Layer getLayer(int index) {
         return (Layer)this.layers.get(index);
      }

      public Layer insert(byte type, int index) {
         // Inserting inside the list marks indices dirty; the new layer starts with the requested
         // index while later layers keep stale ones until renumbered. Example: with three layers,
         // inserting at 1 leaves the old layers 1 and 2 reporting 1 and 2 until getIndex renumbers
         // them to 2 and 3. Appending at index == size shifts nothing, and larger indices throw
         // IndexOutOfBoundsException.
         if (this.layers.size() > index) {
            DefaultLayer layer = new DefaultLayer(type, index);
            this.layers.add(index, layer);
            this.indicesDirty = true;
            return layer;
         } else if (this.layers.size() == index) {
            DefaultLayer layer = new DefaultLayer(type, index);
            this.layers.add(layer);
            return layer;
         } else {
            throw new IndexOutOfBoundsException();
         }
      }

      public void remove(int index) {
         // Removing the last layer shifts no other layer, so indices stay valid; the removed
         // layer's index becomes −1, which makes its own remove() throw IllegalStateException.
         if (index < this.layers.size() - 1) {
            this.indicesDirty = true;
         }

         ((DefaultLayer)this.layers.remove(index)).index = -1;
      }

      public int size() {
         return this.layers.size();
      }

      void updateIndices() {
         if (this.indicesDirty) {
            for(int i = 0; i < this.layers.size(); ++i) {
               ((DefaultLayer)this.layers.get(i)).index = i;
            }

            this.indicesDirty = false;
         }

      }

      /**
       * A layer's node list, type and same-layer edges; the positions stored in the node records
       * follow the list order.
       */
      final class DefaultLayer implements Layer {
         int index;
         NodeList nodes = new NodeList();
         byte type;
         EdgeList sameLayerEdges = new EdgeList();

         public void remove() {
            if (this.index < 0) {
               throw new IllegalStateException();
            } else {
               DefaultLayers.this.remove(this.getIndex());
            }
         }

         public DefaultLayer(byte type, int index) {
            this.index = index;
            this.type = type;
         }

         /**
          * Appends the node and writes this layer and the next position into its record, so the
          * node must already have a mutable record.
          */
         public void add(Node node) {
            MutableNodeData nodeData = (MutableNodeData)DefaultLayers.this.dataProvider.getNodeData(node);
            nodeData.setLayer(this);
            nodeData.setPosition(this.nodes.size());
            this.nodes.add(node);
         }

         public int getIndex() {
            // A dirty flag renumbers all layers before answering, so the index returned is
            // current.
            if (DefaultLayers.this.indicesDirty) {
               DefaultLayers.this.updateIndices();
            }

            return this.index;
         }

         public NodeList getList() {
            return this.nodes;
         }

         public byte getType() {
            return this.type;
         }

         /**
          * Overwrites the cells in place with the new order and sets positions 0, 1, 2 and so on;
          * the sizes must match or IllegalArgumentException is thrown.
          */
         public void setNodeOrder(YList list) {
            if (list.size() != this.nodes.size()) {
               throw new IllegalArgumentException();
            } else {
               ListCell cell = list.firstCell();
               ListCell ownCell = this.nodes.firstCell();

               for(int i = 0; cell != null; ownCell = ownCell.succ()) {
                  Node node = (Node)cell.getInfo();
                  ownCell.setInfo(node);
                  ((MutableNodeData)DefaultLayers.this.dataProvider.getNodeData(node)).setPosition(i);
                  ++i;
                  cell = cell.succ();
               }

            }
         }

         /**
          * Removes the node and renumbers the remaining positions in the same pass. Example: a, b,
          * c without b gives a position 0 and c position 1.
          */
         public void remove(Node node) {
            int i = 0;

            for(ListCell cell = this.nodes.firstCell(); cell != null; cell = cell.succ()) {
               if ((Node)cell.getInfo() == node) {
                  this.nodes.removeCell(cell);
               } else {
                  ((MutableNodeData)DefaultLayers.this.dataProvider.getNodeData((Node)cell.getInfo())).setPosition(i);
                  ++i;
               }
            }

         }

         public YList getSameLayerEdges() {
            return this.sameLayerEdges;
         }

         public void addSameLayerEdge(Edge edge) {
            this.sameLayerEdges.add(edge);
         }
      }
   }

   /**
    * View over the two maps of a run; elements without a stored record yield null.
    */
   static final class NodeEdgeDataProvider implements LayoutDataProvider {
      NodeMap nodeData;
      EdgeMap edgeData;

      public NodeEdgeDataProvider(NodeMap nodeData, EdgeMap edgeData) {
         this.nodeData = nodeData;
         this.edgeData = edgeData;
      }

      public EdgeData getEdgeData(Edge edge) {
         return (EdgeData)this.edgeData.get(edge);
      }

      public NodeData getNodeData(Node node) {
         return (NodeData)this.nodeData.get(node);
      }
   }

   /**
    * Reverses edges so they point downward in layer order and back again, flipping the edge
    * geometry and the reversed flag of the edge's record together.
    */
   static final class DefaultEdgeReverser implements EdgeReverser {
      public void normalizeEdges(LayoutGraph graph, LayoutDataProvider provider) {
         for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            // Edges whose source layer index exceeds the target's are reversed; same-layer edges
            // stay.
            if (provider.getNodeData(edge.source()).getLayer() > provider.getNodeData(edge.target()).getLayer()) {
               this.reverse(graph, provider, edge);
            }
         }

      }

      /**
       * Swaps source and target points, reverses the bend order in place by swapping from both
       * ends inward, reverses the edge in the graph and toggles the flag. Example: bends p0, p1,
       * p2, p3 become p3, p2, p1, p0. The record must support setReversed; DummyEdgeData and
       * GroupConnectorEdgeData throw UnsupportedOperationException.
       */
      public void reverse(LayoutGraph graph, LayoutDataProvider provider, Edge edge) {
         EdgeLayout edgeLayout = graph.getEdgeLayout(edge);
         YPoint sourcePoint = edgeLayout.getSourcePoint();
         edgeLayout.setSourcePoint(edgeLayout.getTargetPoint());
         edgeLayout.setTargetPoint(sourcePoint);
         if (edgeLayout.pointCount() > 0) {
            int last = edgeLayout.pointCount() - 1;

            for(int first = 0; first < last; --last) {
               YPoint firstPoint = edgeLayout.getPoint(first);
               YPoint lastPoint = edgeLayout.getPoint(last);
               edgeLayout.setPoint(first, lastPoint.x, lastPoint.y);
               edgeLayout.setPoint(last, firstPoint.x, firstPoint.y);
               ++first;
            }
         }

         graph.reverseEdge(edge);
         MutableEdgeData edgeData = (MutableEdgeData)provider.getEdgeData(edge);
         edgeData.setReversed(!edgeData.isReversed());
      }

      /**
       * Reverses exactly the edges whose record reports reversed, and the toggle clears their flag
       * again.
       */
      public void restoreEdgeDirections(LayoutGraph graph, LayoutDataProvider provider) {
         for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            if (provider.getEdgeData(edge).isReversed()) {
               this.reverse(graph, provider, edge);
            }
         }

      }
   }

   /**
    * Port-constraint record with group ids; the group ids are swapped and wrapped on reversal,
    * while the constraints stay in their input-direction slots and are swapped by the getters.
    */
   static class GroupedPortConstraintEdgeData extends PortConstraintEdgeData {
      Object sourceGroup;
      Object targetGroup;

      GroupedPortConstraintEdgeData(Edge edge, EdgeLayoutDescriptor descriptor, Object sourceGroup, Object targetGroup, PortConstraint sourceConstraint, Collection sourceCandidates, PortConstraint targetConstraint, Collection targetCandidates) {
         super(edge, descriptor, sourceConstraint, sourceCandidates, targetConstraint, targetCandidates);
         this.sourceGroup = sourceGroup;
         this.targetGroup = targetGroup;
      }

      public Object getSourceGroup() {
         return this.sourceGroup;
      }

      public Object getTargetGroup() {
         return this.targetGroup;
      }

      public void setReversed(boolean reversed) {
         // Reversing wraps each id in a Tuple whose first element is the prefix text and swaps
         // them; reversing back unwraps the second element. Example: source A, target B becomes
         // source (prefix, B) and target (prefix, A), and reversing again restores A and B.
         if (this.reversed != reversed) {
            if (this.reversed) {
               Object oldSource = this.sourceGroup;
               this.sourceGroup = this.targetGroup != null ? ((Tuple)this.targetGroup).o2 : null;
               this.targetGroup = oldSource != null ? ((Tuple)oldSource).o2 : null;
            } else {
               Object oldSource = this.sourceGroup;
               this.sourceGroup = this.targetGroup != null ? Tuple.create("HierarchicLayouter.REVERSED_EDGE_GROUP_PREFIX", this.targetGroup) : null;
               this.targetGroup = oldSource != null ? Tuple.create("HierarchicLayouter.REVERSED_EDGE_GROUP_PREFIX", oldSource) : null;
            }
         }

         super.setReversed(reversed);
      }

      /**
       * Changes this record in place and returns it; the constraint goes into the raw slot that
       * the getters map to the requested end under the current direction.
       */
      public EdgeData withPortConstraint(boolean source, PortConstraint constraint) {
         if (source) {
            if (this.reversed) {
               this.targetConstraint = constraint;
            } else {
               this.sourceConstraint = constraint;
            }
         } else if (this.reversed) {
            this.sourceConstraint = constraint;
         } else {
            this.targetConstraint = constraint;
         }

         return this;
      }
   }

   /**
    * Record for edges with group ids but no constraints; reversal handles the ids as
    * GroupedPortConstraintEdgeData does.
    */
   static class GroupedEdgeData extends NormalEdgeData {
      Object sourceGroup;
      Object targetGroup;

      GroupedEdgeData(Edge edge, EdgeLayoutDescriptor descriptor, Object sourceGroup, Object targetGroup) {
         super(edge, descriptor);
         this.sourceGroup = sourceGroup;
         this.targetGroup = targetGroup;
      }

      public Object getSourceGroup() {
         return this.sourceGroup;
      }

      public Object getTargetGroup() {
         return this.targetGroup;
      }

      public void setSourceGroup(Object sourceGroup) {
         this.sourceGroup = sourceGroup;
      }

      public void setTargetGroup(Object targetGroup) {
         this.targetGroup = targetGroup;
      }

      public void setReversed(boolean reversed) {
         if (this.reversed != reversed) {
            if (this.reversed) {
               Object oldSource = this.sourceGroup;
               this.sourceGroup = this.targetGroup != null ? ((Tuple)this.targetGroup).o2 : null;
               this.targetGroup = oldSource != null ? ((Tuple)oldSource).o2 : null;
            } else {
               Object oldSource = this.sourceGroup;
               this.sourceGroup = this.targetGroup != null ? Tuple.create("HierarchicLayouter.REVERSED_EDGE_GROUP_PREFIX", this.targetGroup) : null;
               this.targetGroup = oldSource != null ? Tuple.create("HierarchicLayouter.REVERSED_EDGE_GROUP_PREFIX", oldSource) : null;
            }
         }

         super.setReversed(reversed);
      }

      /**
       * Returns a new grouped port-constraint record. For a reversed edge the constraint goes into
       * the opposite raw slot and the reversed field is set directly, not through setReversed, so
       * the already-wrapped group ids are not wrapped a second time.
       */
      public EdgeData withPortConstraint(boolean source, PortConstraint constraint) {
         GroupedPortConstraintEdgeData data;
         if (this.isReversed()) {
            data = new GroupedPortConstraintEdgeData(this.getAssociatedEdge(), this.getEdgeLayoutDescriptor(), this.getSourceGroup(), this.getTargetGroup(), source ? null : constraint, (Collection)null, source ? constraint : null, (Collection)null);
            data.reversed = true;
         } else {
            data = new GroupedPortConstraintEdgeData(this.getAssociatedEdge(), this.getEdgeLayoutDescriptor(), this.getSourceGroup(), this.getTargetGroup(), source ? constraint : null, (Collection)null, source ? null : constraint, (Collection)null);
         }

         return data;
      }
   }

   /**
    * Constraints and candidates are stored in input direction; the getters swap source and target
    * while the reversed flag is set.
    */
   static class PortConstraintEdgeData extends NormalEdgeData {
      PortConstraint sourceConstraint;
      PortConstraint targetConstraint;
      Collection sourceCandidates;
      Collection targetCandidates;

      PortConstraintEdgeData(Edge edge, EdgeLayoutDescriptor descriptor, PortConstraint sourceConstraint, Collection sourceCandidates, PortConstraint targetConstraint, Collection targetCandidates) {
         super(edge, descriptor);
         this.targetCandidates = targetCandidates;
         this.sourceCandidates = sourceCandidates;
         this.sourceConstraint = sourceConstraint;
         this.targetConstraint = targetConstraint;
      }

      public PortConstraint getSPC() {
         return this.reversed ? this.targetConstraint : this.sourceConstraint;
      }

      public Collection getSourceCandidates() {
         return this.reversed ? this.targetCandidates : this.sourceCandidates;
      }

      public PortConstraint getTPC() {
         return this.reversed ? this.sourceConstraint : this.targetConstraint;
      }

      public Collection getTargetCandidates() {
         return this.reversed ? this.sourceCandidates : this.targetCandidates;
      }

      /**
       * The source constraint decides first, then the target constraint, and only then the
       * fallback flag. Example: an any-side source constraint and a target constraint at north
       * give true.
       */
      public boolean isUpperSameLayerEdge() {
         PortConstraint spc = this.getSPC();
         PortConstraint tpc = this.getTPC();
         if (spc != null) {
            if (spc.isAtNorth()) {
               return true;
            }

            if (spc.isAtSouth()) {
               return false;
            }
         }

         if (tpc != null) {
            if (tpc.isAtNorth()) {
               return true;
            }

            if (tpc.isAtSouth()) {
               return false;
            }
         }

         return this.isFallbackUpperSameLayerEdge();
      }

      /**
       * Changes this record in place and returns it, writing into the slot the getters map to the
       * requested end.
       */
      public EdgeData withPortConstraint(boolean source, PortConstraint constraint) {
         if (source) {
            if (this.reversed) {
               this.targetConstraint = constraint;
            } else {
               this.sourceConstraint = constraint;
            }
         } else if (this.reversed) {
            this.sourceConstraint = constraint;
         } else {
            this.targetConstraint = constraint;
         }

         return this;
      }
   }

   /**
    * Basic edge record without constraints, candidates or groups; it does not keep the edge, so
    * getAssociatedEdge returns null.
    */
   static class NormalEdgeData implements MutableEdgeData {
      boolean fallbackUpperSameLayerEdge;
      boolean reversed;
      final EdgeLayoutDescriptor descriptor;

      public void setFallbackUpperSameLayerEdge(boolean fallbackUpperSameLayerEdge) {
         this.fallbackUpperSameLayerEdge = fallbackUpperSameLayerEdge;
      }

      public boolean isFallbackUpperSameLayerEdge() {
         return this.fallbackUpperSameLayerEdge;
      }

      NormalEdgeData(Edge edge, EdgeLayoutDescriptor descriptor) {
         this.descriptor = descriptor;
      }

      public EdgeLayoutDescriptor getEdgeLayoutDescriptor() {
         return this.descriptor;
      }

      public Edge getAssociatedEdge() {
         return null;
      }

      public Node getAssociatedNode() {
         return null;
      }

      public Object getGroup() {
         return null;
      }

      public Object getSourceGroup() {
         return null;
      }

      public Object getTargetGroup() {
         return null;
      }

      public byte getType() {
         return 0;
      }

      public boolean isReversed() {
         return this.reversed;
      }

      public void setAssociatedEdge(Edge edge) {
         throw new UnsupportedOperationException();
      }

      public void setAssociatedNode(Node node) {
         throw new UnsupportedOperationException();
      }

      public void setReversed(boolean reversed) {
         this.reversed = reversed;
      }

      public PortConstraint getSPC() {
         return null;
      }

      public Collection getSourceCandidates() {
         return null;
      }

      public PortConstraint getTPC() {
         return null;
      }

      public Collection getTargetCandidates() {
         return null;
      }

      public boolean isUpperSameLayerEdge() {
         return this.isFallbackUpperSameLayerEdge();
      }

      /**
       * Returns a new port-constraint record holding the single constraint. For a reversed edge
       * the constraint goes into the opposite raw slot and the flag is set, so getSPC or getTPC
       * report it on the requested end. Example: reversed edge with source true: the raw target
       * slot receives it, and getSPC, which reads that slot while reversed, returns it.
       */
      public EdgeData withPortConstraint(boolean source, PortConstraint constraint) {
         PortConstraintEdgeData data;
         if (this.isReversed()) {
            data = new PortConstraintEdgeData(this.getAssociatedEdge(), this.getEdgeLayoutDescriptor(), source ? null : constraint, (Collection)null, source ? constraint : null, (Collection)null);
            data.setReversed(true);
         } else {
            data = new PortConstraintEdgeData(this.getAssociatedEdge(), this.getEdgeLayoutDescriptor(), source ? constraint : null, (Collection)null, source ? null : constraint, (Collection)null);
         }

         return data;
      }
   }

   /**
    * Segment running against its original edge; its reversed flag is the negation of the
    * original's.
    */
   static final class ReversedDummyEdgeData extends DummyEdgeData {
      ReversedDummyEdgeData(Edge edge, EdgeData data) {
         super(edge, data);
      }

      public boolean isReversed() {
         return !this.original.isReversed();
      }

      public EdgeData withPortConstraint(boolean source, PortConstraint constraint) {
         PortConstraintEdgeData data;
         if (this.isReversed()) {
            data = new PortConstraintEdgeData(this.getAssociatedEdge(), this.getEdgeLayoutDescriptor(), source ? null : constraint, (Collection)null, source ? constraint : null, (Collection)null);
            data.setReversed(true);
         } else {
            data = new PortConstraintEdgeData(this.getAssociatedEdge(), this.getEdgeLayoutDescriptor(), source ? constraint : null, (Collection)null, source ? null : constraint, (Collection)null);
         }

         return data;
      }
   }

   /**
    * Record for a helper segment of an original edge: the descriptor, reversed flag and fallback
    * flag come from the original record, while constraints, candidates and groups stay absent
    * unless a subclass exposes one end of the original.
    */
   static class DummyEdgeData implements MutableEdgeData {
      final Edge associatedEdge;
      final EdgeData original;

      DummyEdgeData(Edge associatedEdge, EdgeData original) {
         this.associatedEdge = associatedEdge;
         this.original = original;
      }

      public EdgeLayoutDescriptor getEdgeLayoutDescriptor() {
         return this.original.getEdgeLayoutDescriptor();
      }

      public Edge getAssociatedEdge() {
         return this.associatedEdge;
      }

      public Node getAssociatedNode() {
         return null;
      }

      public Object getGroup() {
         return null;
      }

      public PortConstraint getSPC() {
         return null;
      }

      public Collection getSourceCandidates() {
         return null;
      }

      public Object getSourceGroup() {
         return null;
      }

      public PortConstraint getTPC() {
         return null;
      }

      public Collection getTargetCandidates() {
         return null;
      }

      public Object getTargetGroup() {
         return null;
      }

      public byte getType() {
         return 0;
      }

      public boolean isReversed() {
         return this.original.isReversed();
      }

      public boolean isUpperSameLayerEdge() {
         return this.isFallbackUpperSameLayerEdge();
      }

      /**
       * Segments cannot be reversed, so the edge reverser must not be applied to them.
       */
      public void setReversed(boolean reversed) {
         throw new UnsupportedOperationException();
      }

      /**
       * Builds a new port-constraint record bound to the associated original edge and copies the
       * fallback flag into it.
       */
      public EdgeData withPortConstraint(boolean source, PortConstraint constraint) {
         PortConstraintEdgeData data;
         if (this.isReversed()) {
            data = new PortConstraintEdgeData(this.getAssociatedEdge(), this.getEdgeLayoutDescriptor(), source ? null : constraint, (Collection)null, source ? constraint : null, (Collection)null);
            data.setReversed(true);
         } else {
            data = new PortConstraintEdgeData(this.getAssociatedEdge(), this.getEdgeLayoutDescriptor(), source ? constraint : null, (Collection)null, source ? null : constraint, (Collection)null);
         }

         data.setFallbackUpperSameLayerEdge(this.isFallbackUpperSameLayerEdge());
         return data;
      }

      /**
       * The fallback flag lives in the original record, so all segments of one edge share it.
       */
      public void setFallbackUpperSameLayerEdge(boolean fallbackUpperSameLayerEdge) {
         this.original.setFallbackUpperSameLayerEdge(fallbackUpperSameLayerEdge);
      }

      public boolean isFallbackUpperSameLayerEdge() {
         return this.original.isFallbackUpperSameLayerEdge();
      }
   }

   /**
    * Record of type 11 for a placeholder node; it keeps the node's original position and the edges
    * whose bends move with it in destroyDistanceNode.
    */
   static class DistanceNodeData extends TypedNodeData {
      final Edge[] edges;
      final double originalY;
      final double originalX;

      DistanceNodeData(double originalX, double originalY, Edge[] edges, SwimLaneDescriptor descriptor) {
         super((byte)11, (NodeLayoutDescriptor)null, descriptor, (IncrementalHint)null);
         this.edges = edges;
         this.originalY = originalY;
         this.originalX = originalX;
      }
   }

   /**
    * Record of type 3 for a connector edge of a group; it reports no reversal, refuses to be
    * reversed or to take port constraints, and its fallback flag stays false.
    */
   static class GroupConnectorEdgeData implements MutableEdgeData {
      private Object sourceGroup;
      private Object targetGroup;
      private Edge associatedEdge;
      private EdgeLayoutDescriptor descriptor;

      GroupConnectorEdgeData(Object sourceGroup, Object targetGroup, Edge associatedEdge, EdgeLayoutDescriptor descriptor) {
         this.descriptor = descriptor;
         this.sourceGroup = sourceGroup;
         this.targetGroup = targetGroup;
         this.associatedEdge = associatedEdge;
      }

      public EdgeLayoutDescriptor getEdgeLayoutDescriptor() {
         return this.descriptor;
      }

      public Edge getAssociatedEdge() {
         return this.associatedEdge;
      }

      public Node getAssociatedNode() {
         return null;
      }

      public Object getGroup() {
         return null;
      }

      public PortConstraint getSPC() {
         return null;
      }

      public Collection getSourceCandidates() {
         return null;
      }

      public Object getSourceGroup() {
         return this.sourceGroup;
      }

      public PortConstraint getTPC() {
         return null;
      }

      public Collection getTargetCandidates() {
         return null;
      }

      public Object getTargetGroup() {
         return this.targetGroup;
      }

      public byte getType() {
         return 3;
      }

      public boolean isReversed() {
         return false;
      }

      public void setReversed(boolean reversed) {
         throw new UnsupportedOperationException();
      }

      public boolean isUpperSameLayerEdge() {
         return this.isFallbackUpperSameLayerEdge();
      }

      public EdgeData withPortConstraint(boolean source, PortConstraint constraint) {
         throw new UnsupportedOperationException("group node connector may not have portconstraints");
      }

      public void setFallbackUpperSameLayerEdge(boolean fallbackUpperSameLayerEdge) {
      }

      public boolean isFallbackUpperSameLayerEdge() {
         return false;
      }
   }

   /**
    * Target end of a reversed segment: it exposes the original's source-side constraint,
    * candidates and group at its target, and the original's source constraint decides the
    * same-layer side.
    */
   static class ReversedTargetDummyEdgeData extends DummyEdgeData {
      ReversedTargetDummyEdgeData(Edge edge, EdgeData data) {
         super(edge, data);
      }

      public PortConstraint getTPC() {
         return this.original.getSPC();
      }

      public Collection getTargetCandidates() {
         return this.original.getSourceCandidates();
      }

      public Object getGroup() {
         return this.original.getGroup();
      }

      public Object getTargetGroup() {
         return this.original.getSourceGroup();
      }

      public boolean isReversed() {
         return !this.original.isReversed();
      }

      public boolean isUpperSameLayerEdge() {
         PortConstraint spc = this.original.getSPC();
         if (spc != null) {
            if (spc.isAtNorth()) {
               return true;
            }

            if (spc.isAtSouth()) {
               return false;
            }
         }

         return this.isFallbackUpperSameLayerEdge();
      }
   }

   /**
    * Target end of a segment in the original direction: the target constraint, candidates and
    * groups come from the original, whose target constraint also decides the same-layer side.
    */
   static class TargetDummyEdgeData extends DummyEdgeData {
      TargetDummyEdgeData(Edge edge, EdgeData data) {
         super(edge, data);
      }

      public PortConstraint getTPC() {
         return this.original.getTPC();
      }

      public Collection getTargetCandidates() {
         return this.original.getTargetCandidates();
      }

      public Object getGroup() {
         return this.original.getGroup();
      }

      public Object getTargetGroup() {
         return this.original.getTargetGroup();
      }

      public boolean isUpperSameLayerEdge() {
         PortConstraint tpc = this.original.getTPC();
         if (tpc != null) {
            if (tpc.isAtNorth()) {
               return true;
            }

            if (tpc.isAtSouth()) {
               return false;
            }
         }

         return this.isFallbackUpperSameLayerEdge();
      }
   }

   /**
    * Record of type 6 for edges between group border nodes; it carries nothing, its setters do
    * nothing, and withPortConstraint returns the same object unchanged.
    */
   static class GroupBorderEdgeData implements MutableEdgeData {
      public byte getType() {
         return 6;
      }

      public Node getAssociatedNode() {
         return null;
      }

      public Edge getAssociatedEdge() {
         return null;
      }

      public PortConstraint getSPC() {
         return null;
      }

      public Collection getSourceCandidates() {
         return null;
      }

      public PortConstraint getTPC() {
         return null;
      }

      public Collection getTargetCandidates() {
         return null;
      }

      public Object getSourceGroup() {
         return null;
      }

      public Object getTargetGroup() {
         return null;
      }

      public Object getGroup() {
         return null;
      }

      public boolean isReversed() {
         return false;
      }

      public boolean isUpperSameLayerEdge() {
         return false;
      }

      public EdgeLayoutDescriptor getEdgeLayoutDescriptor() {
         return null;
      }

      public void setFallbackUpperSameLayerEdge(boolean fallbackUpperSameLayerEdge) {
      }

      public boolean isFallbackUpperSameLayerEdge() {
         return false;
      }

      public void setReversed(boolean reversed) {
      }

      public EdgeData withPortConstraint(boolean source, PortConstraint constraint) {
         return this;
      }
   }

   /**
    * Source end of a reversed segment, exposing the original's target-side constraint, candidates
    * and group at its source.
    */
   static class ReversedSourceDummyEdgeData extends DummyEdgeData {
      ReversedSourceDummyEdgeData(Edge edge, EdgeData data) {
         super(edge, data);
      }

      public PortConstraint getSPC() {
         return this.original.getTPC();
      }

      public Collection getSourceCandidates() {
         return this.original.getTargetCandidates();
      }

      public Object getGroup() {
         return this.original.getGroup();
      }

      public Object getSourceGroup() {
         return this.original.getTargetGroup();
      }

      public boolean isUpperSameLayerEdge() {
         PortConstraint tpc = this.original.getTPC();
         if (tpc != null) {
            if (tpc.isAtNorth()) {
               return true;
            }

            if (tpc.isAtSouth()) {
               return false;
            }
         }

         return this.isFallbackUpperSameLayerEdge();
      }

      public boolean isReversed() {
         return !this.original.isReversed();
      }
   }

   /**
    * Source end of a segment in the original direction; the source-side data come from the
    * original.
    */
   static class SourceDummyEdgeData extends DummyEdgeData {
      SourceDummyEdgeData(Edge edge, EdgeData data) {
         super(edge, data);
      }

      public PortConstraint getSPC() {
         return this.original.getSPC();
      }

      public Collection getSourceCandidates() {
         return this.original.getSourceCandidates();
      }

      public Object getGroup() {
         return this.original.getGroup();
      }

      public Object getSourceGroup() {
         return this.original.getSourceGroup();
      }

      public boolean isUpperSameLayerEdge() {
         PortConstraint spc = this.original.getSPC();
         if (spc != null) {
            if (spc.isAtNorth()) {
               return true;
            }

            if (spc.isAtSouth()) {
               return false;
            }
         }

         return this.isFallbackUpperSameLayerEdge();
      }
   }

   /**
    * Wrapper of type 4 that turns a node into a label node while keeping its previous record as
    * original; layer, position and same-layer edges pass through to it, and unconvertToLabelNode
    * puts the original back.
    */
   static final class LabelNodeData implements MutableNodeData {
      final NodeData original;
      BorderLine[] borderLines;

      LabelNodeData(Node node, NodeData original) {
         this.original = original;
      }

      public IncrementalHint getIncrementalHint() {
         return IncrementalHint.NONE;
      }

      public SwimLaneDescriptor getSwimLaneDescriptor() {
         return this.original.getSwimLaneDescriptor();
      }

      public NodeLayoutDescriptor getNodeLayoutDescriptor() {
         return null;
      }

      public NodeData getOriginal() {
         return this.original;
      }

      public ListCell addSameLayerEdge(Edge edge) {
         return ((MutableNodeData)this.original).addSameLayerEdge(edge);
      }

      public void removeSameLayerEdge(ListCell cell) {
         ((MutableNodeData)this.original).removeSameLayerEdge(cell);
      }

      public BorderLine createBorderLine(int side, NodeLayout layout) {
         // Border lines are created lazily, one per side, and kept in this wrapper rather than in
         // the original. Sides 0 and 2 span the width, 1 and 3 the height; sides 1 and 2 are
         // offset by width or height, while 0 and 3 sit at 0. Example: a 40 by 20 layout gives
         // side 1 a line from 0 to 20 at 40. Sides must be 0 to 3, as the array has four slots.
         if (this.borderLines == null) {
            this.borderLines = new BorderLine[4];
         }

         if (this.borderLines[side] == null) {
            switch(side) {
            case 0:
               this.borderLines[side] = new BorderLine(0.0D, layout.getWidth(), 0.0D);
               break;
            case 1:
               this.borderLines[side] = new BorderLine(0.0D, layout.getHeight(), layout.getWidth());
               break;
            case 2:
               this.borderLines[side] = new BorderLine(0.0D, layout.getWidth(), layout.getHeight());
               break;
            case 3:
               this.borderLines[side] = new BorderLine(0.0D, layout.getHeight(), 0.0D);
               break;
            default:
               break;
            }
         }

         return this.borderLines[side];
      }

      public BorderLine getNormalizedBorderLine(int side) {
         return this.borderLines == null ? null : this.borderLines[side];
      }

      public Edge getAssociatedEdge() {
         return this.original.getAssociatedEdge();
      }

      public Node getAssociatedNode() {
         return this.original.getAssociatedNode();
      }

      public ListCell getFirstSameLayerEdgeCell() {
         return this.original.getFirstSameLayerEdgeCell();
      }

      public Object getGroupId() {
         return this.original.getGroupId();
      }

      public Node getGroupNode() {
         return this.original.getGroupNode();
      }

      public void setGroupNode(Node node) {
         throw new UnsupportedOperationException("group cannot be set");
      }

      public Layers getGroupLayers() {
         return this.original.getGroupLayers();
      }

      public int getLayer() {
         return this.original.getLayer();
      }

      public Node getParentGroupNode() {
         return this.original.getParentGroupNode();
      }

      public int getPosition() {
         return this.original.getPosition();
      }

      public byte getType() {
         return 4;
      }

      public int sameLayerEdgeCount() {
         return this.original.sameLayerEdgeCount();
      }

      public void setLayer(Layer layer) {
         ((MutableNodeData)this.original).setLayer(layer);
      }

      public void setPosition(int position) {
         ((MutableNodeData)this.original).setPosition(position);
      }

      public void setSwimLaneDescriptor(SwimLaneDescriptor descriptor) {
         throw new UnsupportedOperationException("swimlane cannot be set");
      }
   }

   /**
    * Record of type 7 for an edge group node, chosen by createEdgeGroupNode for layers not of type
    * 2.
    */
   static class BottomEdgeGroupNodeData extends AbstractNodeData {
      private Object groupId;

      BottomEdgeGroupNodeData(Node node, Object groupId, SwimLaneDescriptor descriptor) {
         super((NodeLayoutDescriptor)null, descriptor);
         this.groupId = groupId;
      }

      public Object getGroupId() {
         return this.groupId;
      }

      public byte getType() {
         return 7;
      }
   }

   /**
    * Record of type 6 for an edge group node, chosen by createEdgeGroupNode when its layer is of
    * type 2.
    */
   static class TopEdgeGroupNodeData extends AbstractNodeData {
      private Object groupId;

      TopEdgeGroupNodeData(Node node, Object groupId, SwimLaneDescriptor descriptor) {
         super((NodeLayoutDescriptor)null, descriptor);
         this.groupId = groupId;
      }

      public Object getGroupId() {
         return this.groupId;
      }

      public byte getType() {
         return 6;
      }
   }

   /**
    * Record of type 1 for a bend node; the associated edge is the edge being split.
    */
   static class BendNodeData extends AbstractNodeData {
      private Edge edge;

      BendNodeData(Node node, Edge edge, SwimLaneDescriptor descriptor) {
         super((NodeLayoutDescriptor)null, descriptor);
         this.edge = edge;
      }

      public Edge getAssociatedEdge() {
         return this.edge;
      }

      public byte getType() {
         return 1;
      }

      public YList getEdgeList() {
         return null;
      }
   }

   /**
    * Record of type 10 for a switch node; it keeps its same-layer edges in insertion order, and
    * isNodeHidden reads the first two.
    */
   static class SameLayerSwitchNodeData extends AbstractNodeData implements MutableNodeData {
      private YList sameLayerEdges = new YList();
      private Edge edge;

      SameLayerSwitchNodeData(Edge edge, SwimLaneDescriptor descriptor) {
         super((NodeLayoutDescriptor)null, descriptor);
         this.edge = edge;
      }

      public byte getType() {
         return 10;
      }

      public ListCell getFirstSameLayerEdgeCell() {
         return this.sameLayerEdges.firstCell();
      }

      public ListCell addSameLayerEdge(Edge edge) {
         return this.sameLayerEdges.addLast(edge);
      }

      public int sameLayerEdgeCount() {
         return this.sameLayerEdges.size();
      }

      public Edge getAssociatedEdge() {
         return this.edge;
      }
   }

   /**
    * Record of type 9; it holds at most one same-layer edge in a private one-cell list, and a
    * second add throws UnsupportedOperationException. The proxy edge argument is not stored.
    */
   static class TargetSameLayerProxyData extends AbstractNodeData implements MutableNodeData {
      ListCell sameLayerEdgeCell;
      private Node node;
      private Edge edge;

      TargetSameLayerProxyData(Edge edge, Edge proxyEdge, Node node, SwimLaneDescriptor descriptor) {
         super((NodeLayoutDescriptor)null, descriptor);
         this.edge = edge;
         this.node = node;
      }

      public byte getType() {
         return 9;
      }

      public ListCell getFirstSameLayerEdgeCell() {
         return this.sameLayerEdgeCell;
      }

      public ListCell addSameLayerEdge(Edge edge) {
         if (this.sameLayerEdgeCell == null) {
            this.sameLayerEdgeCell = (new YList()).addLast(edge);
            return this.sameLayerEdgeCell;
         } else {
            throw new UnsupportedOperationException();
         }
      }

      public int sameLayerEdgeCount() {
         return this.sameLayerEdgeCell != null ? 1 : 0;
      }

      public Node getAssociatedNode() {
         return this.node;
      }

      public Edge getAssociatedEdge() {
         return this.edge;
      }
   }

   /**
    * Record of type 8, mirroring TargetSameLayerProxyData for the source end.
    */
   static class SourceSameLayerProxyData extends AbstractNodeData implements MutableNodeData {
      ListCell sameLayerEdgeCell;
      private Node node;
      private Edge edge;

      SourceSameLayerProxyData(Edge edge, Edge proxyEdge, Node node, SwimLaneDescriptor descriptor) {
         super((NodeLayoutDescriptor)null, descriptor);
         this.edge = edge;
         this.node = node;
      }

      public byte getType() {
         return 8;
      }

      public ListCell getFirstSameLayerEdgeCell() {
         return this.sameLayerEdgeCell;
      }

      public ListCell addSameLayerEdge(Edge edge) {
         if (this.sameLayerEdgeCell == null) {
            this.sameLayerEdgeCell = (new YList()).addLast(edge);
            return this.sameLayerEdgeCell;
         } else {
            throw new UnsupportedOperationException();
         }
      }

      public int sameLayerEdgeCount() {
         return this.sameLayerEdgeCell != null ? 1 : 0;
      }

      public Node getAssociatedNode() {
         return this.node;
      }

      public Edge getAssociatedEdge() {
         return this.edge;
      }
   }

   /**
    * Record of type 3 for a side proxy, naming the real node and edge it stands for.
    */
   static class SideProxyNodeData extends AbstractNodeData implements MutableNodeData {
      Node node;
      Edge edge;

      SideProxyNodeData(Node node, Edge edge, SwimLaneDescriptor descriptor) {
         super((NodeLayoutDescriptor)null, descriptor);
         this.node = node;
         this.edge = edge;
      }

      public byte getType() {
         return 3;
      }

      public Node getAssociatedNode() {
         return this.node;
      }

      public Edge getAssociatedEdge() {
         return this.edge;
      }
   }

   /**
    * Record of type 5 for group nodes, with no descriptors and no hint.
    */
   static class GroupNodeData extends NormalNodeData implements MutableNodeData {
      GroupNodeData() {
         super((NodeLayoutDescriptor)null, (SwimLaneDescriptor)null, (IncrementalHint)null);
      }

      public byte getType() {
         return 5;
      }
   }

   /**
    * Record for group border nodes with a caller-given type, assigned to its group and layer at
    * construction; the same-layer list is dropped when its last edge is removed.
    */
   static class GroupBorderNodeData extends AbstractNodeData implements MutableNodeData {
      byte type;
      private YList sameLayerEdges;

      GroupBorderNodeData(SwimLaneDescriptor descriptor, Node groupNode, Layer layer, byte type) {
         super((NodeLayoutDescriptor)null, descriptor);
         this.type = type;
         this.setGroupNode(groupNode);
         this.setLayer(layer);
      }

      public byte getType() {
         return this.type;
      }

      public Node getAssociatedNode() {
         return this.getGroupNode();
      }

      public ListCell getFirstSameLayerEdgeCell() {
         return this.sameLayerEdges != null ? this.sameLayerEdges.firstCell() : null;
      }

      public ListCell addSameLayerEdge(Edge edge) {
         if (this.sameLayerEdges == null) {
            this.sameLayerEdges = new YList();
         }

         return this.sameLayerEdges.addLast(edge);
      }

      public void removeSameLayerEdge(ListCell cell) {
         this.sameLayerEdges.removeCell(cell);
         if (this.sameLayerEdges.isEmpty()) {
            this.sameLayerEdges = null;
         }

      }

      public int sameLayerEdgeCount() {
         return this.sameLayerEdges != null ? this.sameLayerEdges.size() : 0;
      }
   }

   /**
    * Record of type 2 for a proxy that takes over one end of an edge.
    */
   static class ProxyNodeData extends AbstractNodeData implements MutableNodeData {
      Node node;
      Edge edge;

      ProxyNodeData(Node node, Edge edge, SwimLaneDescriptor descriptor) {
         super((NodeLayoutDescriptor)null, descriptor);
         this.node = node;
         this.edge = edge;
      }

      public byte getType() {
         return 2;
      }

      public Node getAssociatedNode() {
         return this.node;
      }

      public Edge getAssociatedEdge() {
         return this.edge;
      }
   }

   /**
    * Record of type 0 for original nodes; a null hint becomes IncrementalHint.NONE, so
    * getIncrementalHint never returns null.
    */
   static class NormalNodeData extends AbstractNodeData implements MutableNodeData {
      YList sameLayerEdges;
      BorderLine[] borderLines;
      final IncrementalHint hint;

      NormalNodeData(NodeLayoutDescriptor descriptor, SwimLaneDescriptor swimLaneDescriptor, IncrementalHint hint) {
         super(descriptor, swimLaneDescriptor);
         if (hint == null) {
            hint = IncrementalHint.NONE;
         }

         this.hint = hint;
      }

      public IncrementalHint getIncrementalHint() {
         return this.hint;
      }

      public byte getType() {
         return 0;
      }

      public ListCell getFirstSameLayerEdgeCell() {
         return this.sameLayerEdges != null ? this.sameLayerEdges.firstCell() : null;
      }

      public ListCell addSameLayerEdge(Edge edge) {
         if (this.sameLayerEdges == null) {
            this.sameLayerEdges = new YList();
         }

         return this.sameLayerEdges.addLast(edge);
      }

      public void removeSameLayerEdge(ListCell cell) {
         this.sameLayerEdges.removeCell(cell);
      }

      public int sameLayerEdgeCount() {
         return this.sameLayerEdges != null ? this.sameLayerEdges.size() : 0;
      }

      /**
       * Same lazy per-side border lines as in LabelNodeData, with sides limited to 0 to 3.
       */
      public BorderLine createBorderLine(int side, NodeLayout layout) {
         if (this.borderLines == null) {
            this.borderLines = new BorderLine[4];
         }

         if (this.borderLines[side] == null) {
            switch(side) {
            case 0:
               this.borderLines[side] = new BorderLine(0.0D, layout.getWidth(), 0.0D);
               break;
            case 1:
               this.borderLines[side] = new BorderLine(0.0D, layout.getHeight(), layout.getWidth());
               break;
            case 2:
               this.borderLines[side] = new BorderLine(0.0D, layout.getWidth(), layout.getHeight());
               break;
            case 3:
               this.borderLines[side] = new BorderLine(0.0D, layout.getHeight(), 0.0D);
               break;
            default:
               break;
            }
         }

         return this.borderLines[side];
      }

      public BorderLine getNormalizedBorderLine(int side) {
         return this.borderLines == null ? null : this.borderLines[side];
      }
   }

   /**
    * Record with a caller-chosen type, used here for types 11 and 14; a null hint becomes NONE.
    */
   static class TypedNodeData extends AbstractNodeData implements MutableNodeData {
      final byte type;
      final IncrementalHint hint;

      TypedNodeData(byte type, NodeLayoutDescriptor descriptor, SwimLaneDescriptor swimLaneDescriptor, IncrementalHint hint) {
         super(descriptor, swimLaneDescriptor);
         this.type = type;
         if (hint == null) {
            hint = IncrementalHint.NONE;
         }

         this.hint = hint;
      }

      public IncrementalHint getIncrementalHint() {
         return this.hint;
      }

      public byte getType() {
         return this.type;
      }
   }

   /**
    * Wrapper of type 4 marking a same-layer edge as directly connected; all other queries go to
    * the delegate.
    */
   static class DirectSameLayerEdgeData implements MutableEdgeData {
      private MutableEdgeData delegate;

      DirectSameLayerEdgeData(MutableEdgeData delegate) {
         this.delegate = delegate;
      }

      public EdgeLayoutDescriptor getEdgeLayoutDescriptor() {
         return this.delegate.getEdgeLayoutDescriptor();
      }

      public Edge getAssociatedEdge() {
         return this.delegate.getAssociatedEdge();
      }

      public Node getAssociatedNode() {
         return this.delegate.getAssociatedNode();
      }

      public Object getGroup() {
         return this.delegate.getGroup();
      }

      public PortConstraint getSPC() {
         return this.delegate.getSPC();
      }

      public Collection getSourceCandidates() {
         return this.delegate.getSourceCandidates();
      }

      public Object getSourceGroup() {
         return this.delegate.getSourceGroup();
      }

      public PortConstraint getTPC() {
         return this.delegate.getTPC();
      }

      public Collection getTargetCandidates() {
         return this.delegate.getTargetCandidates();
      }

      public Object getTargetGroup() {
         return this.delegate.getTargetGroup();
      }

      public byte getType() {
         return 4;
      }

      public boolean isReversed() {
         return this.delegate.isReversed();
      }

      public boolean isUpperSameLayerEdge() {
         return this.delegate.isUpperSameLayerEdge();
      }

      /**
       * When the delegate yields a new record, the wrapper keeps it and returns itself, so the map
       * entry stays the wrapper.
       */
      public EdgeData withPortConstraint(boolean source, PortConstraint constraint) {
         this.delegate = (MutableEdgeData)this.delegate.withPortConstraint(source, constraint);
         return this;
      }

      public void setReversed(boolean reversed) {
         this.delegate.setReversed(reversed);
      }

      public void setFallbackUpperSameLayerEdge(boolean fallbackUpperSameLayerEdge) {
         this.delegate.setFallbackUpperSameLayerEdge(fallbackUpperSameLayerEdge);
      }

      public boolean isFallbackUpperSameLayerEdge() {
         return this.delegate.isFallbackUpperSameLayerEdge();
      }
   }

   /**
    * Shared base of node records holding descriptors, layer and position; operations that do not
    * apply throw UnsupportedOperationException and same-layer queries answer empty.
    */
   abstract static class AbstractNodeData implements MutableNodeData {
      Layer layer;
      int position;
      final NodeLayoutDescriptor nodeLayoutDescriptor;
      SwimLaneDescriptor swimLaneDescriptor;
      Node groupNode;

      AbstractNodeData(NodeLayoutDescriptor nodeLayoutDescriptor, SwimLaneDescriptor swimLaneDescriptor) {
         this.nodeLayoutDescriptor = nodeLayoutDescriptor;
         this.swimLaneDescriptor = swimLaneDescriptor;
      }

      public IncrementalHint getIncrementalHint() {
         return IncrementalHint.NONE;
      }

      public final SwimLaneDescriptor getSwimLaneDescriptor() {
         return this.swimLaneDescriptor;
      }

      public final NodeLayoutDescriptor getNodeLayoutDescriptor() {
         return this.nodeLayoutDescriptor;
      }

      public Edge getAssociatedEdge() {
         throw new UnsupportedOperationException();
      }

      public Node getAssociatedNode() {
         throw new UnsupportedOperationException();
      }

      /**
       * Reads the index from the layer object, so the node must have been added to a layer first;
       * DefaultLayer may renumber its layers here.
       */
      public int getLayer() {
         return this.layer.getIndex();
      }

      public Node getParentGroupNode() {
         return null;
      }

      public int getPosition() {
         return this.position;
      }

      public void setAssociatedEdge(Edge edge) {
         throw new UnsupportedOperationException();
      }

      public void setAssociatedNode(Node node) {
         throw new UnsupportedOperationException();
      }

      public void setLayer(Layer layer) {
         this.layer = layer;
      }

      public void setPosition(int position) {
         this.position = position;
      }

      public Layers getGroupLayers() {
         return null;
      }

      public Object getGroupId() {
         return null;
      }

      public Node getGroupNode() {
         return this.groupNode;
      }

      public void setGroupNode(Node groupNode) {
         this.groupNode = groupNode;
      }

      public ListCell getFirstSameLayerEdgeCell() {
         return null;
      }

      public ListCell addSameLayerEdge(Edge edge) {
         throw new UnsupportedOperationException();
      }

      public void removeSameLayerEdge(ListCell cell) {
         throw new UnsupportedOperationException();
      }

      public int sameLayerEdgeCount() {
         return 0;
      }

      public BorderLine getNormalizedBorderLine(int side) {
         return null;
      }

      public BorderLine createBorderLine(int side, NodeLayout layout) {
         throw new UnsupportedOperationException();
      }

      public void setSwimLaneDescriptor(SwimLaneDescriptor swimLaneDescriptor) {
         this.swimLaneDescriptor = swimLaneDescriptor;
      }
   }

   /**
    * Record of type 15 for a connector proxy of a group; the group node and layer are set at
    * construction, and the same-layer list is dropped when its last edge is removed.
    */
   static class ConnectorProxyNodeData extends AbstractNodeData {
      YList sameLayerEdges;
      private final Node node;
      private final Edge edge;

      public ListCell getFirstSameLayerEdgeCell() {
         return this.sameLayerEdges != null ? this.sameLayerEdges.firstCell() : null;
      }

      public ListCell addSameLayerEdge(Edge edge) {
         if (this.sameLayerEdges == null) {
            this.sameLayerEdges = new YList();
         }

         return this.sameLayerEdges.addLast(edge);
      }

      public void removeSameLayerEdge(ListCell cell) {
         this.sameLayerEdges.removeCell(cell);
         if (this.sameLayerEdges.isEmpty()) {
            this.sameLayerEdges = null;
         }

      }

      public int sameLayerEdgeCount() {
         return this.sameLayerEdges != null ? this.sameLayerEdges.size() : 0;
      }

      ConnectorProxyNodeData(SwimLaneDescriptor descriptor, Node node, Layer layer, Edge edge) {
         super((NodeLayoutDescriptor)null, descriptor);
         this.node = node;
         this.edge = edge;
         this.setGroupNode(node);
         this.setLayer(layer);
      }

      public Edge getAssociatedEdge() {
         return this.edge;
      }

      public Node getAssociatedNode() {
         return this.node;
      }

      public byte getType() {
         return 15;
      }
   }

   /**
    * Creates helper nodes, edges and their records on behalf of the phases and writes every record
    * into the run's shared maps. It also remembers the relative ports of edges moved onto proxies,
    * in sourcePoints and targetPoints, until destroyProxyNode puts them back.
    */
   static final class DataItemFactory implements ItemFactory {
      private final LayoutGraph graph;
      private final LayoutDataProvider dataProvider;
      private EdgeReverser edgeReverser;
      private final Layers layers;
      private final NodeMap nodeDataMap;
      private final EdgeMap edgeDataMap;
      private DLayoutHelper dLayoutHelper;
      private SLayoutHelper sLayoutHelper;
      private EdgeGroupRouter edgeGroupRouter;
      private KLayoutHelper kLayoutHelper;
      private DbLayerSequencer dbLayerSequencer;
      private GroupingSupport groupingSupport;
      private final DataProvider sourcePortConstraints;
      private final DataProvider targetPortConstraints;
      private final DataProvider sourcePortCandidates;
      private final DataProvider targetPortCandidates;
      private final DataProvider sourceGroupIds;
      private final DataProvider targetGroupIds;
      private final DataProvider edgeLayoutDescriptors;
      private final DataProvider nodeLayoutDescriptors;
      private final DataProvider swimLaneDescriptors;
      private final DataProvider incrementalHints;
      private static final double ZERO_SIZE = 0.0D;
      private final Map sourcePoints = new HashMap();
      private final Map targetPoints = new HashMap();
      /**
       * Comparators are created on first use by splitEdgesIntoLayer and reused for later splits.
       */
      Comparator outEdgeComparator;
      Comparator inEdgeComparator;

      public DataItemFactory(LayoutGraph graph, Layers layers, LayoutDataProvider dataProvider, EdgeReverser edgeReverser, NodeMap nodeDataMap, EdgeMap edgeDataMap, DataProvider nodeLayoutDescriptors, DataProvider edgeLayoutDescriptors, DataProvider swimLaneDescriptors, DataProvider incrementalHints) {
         this.graph = graph;
         this.layers = layers;
         this.dataProvider = dataProvider;
         this.edgeReverser = edgeReverser;
         this.edgeDataMap = edgeDataMap;
         this.nodeDataMap = nodeDataMap;
         this.sourcePortConstraints = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
         this.targetPortConstraints = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
         this.sourcePortCandidates = graph.getDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY);
         this.targetPortCandidates = graph.getDataProvider(PortCandidate.TARGET_PCLIST_DPKEY);
         this.sourceGroupIds = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
         this.targetGroupIds = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
         this.incrementalHints = incrementalHints;
         this.nodeLayoutDescriptors = nodeLayoutDescriptors;
         this.edgeLayoutDescriptors = edgeLayoutDescriptors;
         this.swimLaneDescriptors = swimLaneDescriptors;
      }

      void setDLayoutHelper(DLayoutHelper dLayoutHelper) {
         this.dLayoutHelper = dLayoutHelper;
      }

      void setSLayoutHelper(SLayoutHelper sLayoutHelper) {
         this.sLayoutHelper = sLayoutHelper;
      }

      void setGroupingSupport(GroupingSupport groupingSupport) {
         this.groupingSupport = groupingSupport;
      }

      void setKLayoutHelper(KLayoutHelper kLayoutHelper) {
         this.kLayoutHelper = kLayoutHelper;
      }

      void setDbLayerSequencer(DbLayerSequencer dbLayerSequencer) {
         this.dbLayerSequencer = dbLayerSequencer;
      }

      void setEdgeGroupRouter(EdgeGroupRouter edgeGroupRouter) {
         this.edgeGroupRouter = edgeGroupRouter;
      }

      public Node createDummyNode(Object item) {
         throw new UnsupportedOperationException();
      }

      /**
       * A label node is a bend node whose record is then wrapped in LabelNodeData.
       */
      public Node createLabelNode(Layer layer, Edge edge) {
         Node node = this.createBendNode(layer, edge);
         this.convertToLabelNode(node);
         return node;
      }

      public void convertToLabelNode(Node node) {
         this.createLabelNodeData(node);
      }

      public void unconvertToLabelNode(Node node) {
         // Only a LabelNodeData is unwrapped; any other record stays as it is.
         NodeData nodeData = this.dataProvider.getNodeData(node);
         if (nodeData instanceof LabelNodeData) {
            NodeData original = ((LabelNodeData)nodeData).getOriginal();
            this.nodeDataMap.set(node, original);
         }

      }

      /**
       * Zero-size proxy placed at the absolute port of the edge's end at node and added to the
       * given layer; its record names that end node.
       */
      public Node createSameLayerSideProxy(Layer layer, Node node, Edge edge) {
         Node proxy = this.graph.createNode();
         this.graph.setSize(proxy, 0.0D, 0.0D);
         int atSource = node == edge.source() ? 1 : 0;
         YPoint point = atSource != 0 ? this.graph.getSourcePointAbs(edge) : this.graph.getTargetPointAbs(edge);
         this.graph.setLocation(proxy, point.x, point.y);
         this.createSideProxyNodeData(proxy, atSource != 0 ? edge.source() : edge.target(), edge);
         layer.add(proxy);
         return proxy;
      }

      public void destroySameLayerSideProxy(Node node) {
         // Keeps the proxy's position as a bend: at the source end a new first bend at the proxy's
         // x and the source port's y is inserted by shifting all bends one place; at the target
         // end one is appended at the target port's y. Example: bends p, q at the source end
         // become (x, sy), p, q.
         NodeData nodeData = this.dataProvider.getNodeData(node);
         Layer layer = this.layers.getLayer(nodeData.getLayer());
         Node associatedNode = nodeData.getAssociatedNode();
         Edge associatedEdge = nodeData.getAssociatedEdge();
         EdgeLayout edgeLayout = this.graph.getEdgeLayout(associatedEdge);
         if (associatedEdge.source() == associatedNode) {
            edgeLayout.addPoint(0.0D, 0.0D);

            for(int i = edgeLayout.pointCount() - 1; i >= 1; --i) {
               YPoint point = edgeLayout.getPoint(i - 1);
               edgeLayout.setPoint(i, point.x, point.y);
            }

            edgeLayout.setPoint(0, this.graph.getCenterX(node), this.graph.getSourcePointAbs(associatedEdge).getY());
         } else {
            edgeLayout.addPoint(this.graph.getCenterX(node), this.graph.getTargetPointAbs(associatedEdge).getY());
         }

         layer.remove(node);
         this.graph.removeNode(node);
      }

      /**
       * The proxy shares the layer of the end it replaces; the edge's relative port is saved and
       * reset to the origin before the edge is attached to the proxy.
       */
      public Node createProxyNode(Edge edge, boolean source) {
         int layer = this.dataProvider.getNodeData(source ? edge.source() : edge.target()).getLayer();
         Node node = this.graph.createNode();
         this.graph.setSize(node, 0.0D, 0.0D);
         YPoint point = source ? this.graph.getSourcePointAbs(edge) : this.graph.getTargetPointAbs(edge);
         this.graph.setLocation(node, point.x, point.y);
         this.createProxyNodeData(node, source ? edge.source() : edge.target(), edge);
         this.layers.getLayer(layer).add(node);
         if (source) {
            this.sourcePoints.put(edge, this.graph.getSourcePointRel(edge));
            this.graph.setSourcePointRel(edge, YPoint.ORIGIN);
            this.graph.changeEdge(edge, node, edge.target());
         } else {
            this.targetPoints.put(edge, this.graph.getTargetPointRel(edge));
            this.graph.setTargetPointRel(edge, YPoint.ORIGIN);
            this.graph.changeEdge(edge, edge.source(), node);
         }

         return node;
      }

      public Edge destroyProxyNode(Node node) {
         // A proxy with an out-edge stood at the source end: the edge returns to the real node,
         // its saved port is restored, and a bend at the proxy's x is prepended; at the target end
         // the bend is appended. Only the first edge is handled, so a proxy is expected to hold
         // one edge.
         NodeData nodeData = this.dataProvider.getNodeData(node);
         Layer layer = this.layers.getLayer(nodeData.getLayer());
         Edge edge;
         if (node.outDegree() > 0) {
            this.graph.changeEdge(edge = node.firstOutEdge(), nodeData.getAssociatedNode(), node.firstOutEdge().target());
            this.graph.setSourcePointRel(edge, (YPoint)this.sourcePoints.get(edge));
            EdgeLayout edgeLayout = this.graph.getEdgeLayout(edge);
            edgeLayout.addPoint(0.0D, 0.0D);

            for(int i = edgeLayout.pointCount() - 1; i >= 1; --i) {
               YPoint point = edgeLayout.getPoint(i - 1);
               edgeLayout.setPoint(i, point.x, point.y);
            }

            edgeLayout.setPoint(0, this.graph.getCenterX(node), this.graph.getSourcePointAbs(edge).getY());
         } else {
            this.graph.changeEdge(edge = node.firstInEdge(), node.firstInEdge().source(), nodeData.getAssociatedNode());
            this.graph.setTargetPointRel(edge, (YPoint)this.targetPoints.get(edge));
            this.graph.getEdgeLayout(edge).addPoint(this.graph.getCenterX(node), this.graph.getTargetPointAbs(edge).getY());
         }

         layer.remove(node);
         this.graph.removeNode(node);
         return edge;
      }

      /**
       * Re-inserts a hidden edge with a fresh normal record, replacing any earlier one. Self-loops
       * go to the DbLayerSequencer and same-layer edges to the kLayoutHelper, both returning null;
       * an edge to the next layer comes back alone in a list, and a longer one is split into a
       * chain whose first and last segments get their ends prepared.
       */
      public EdgeList insertEdge(Edge edge) {
         this.graph.unhide(edge);
         EdgeData data = this.createNormalEdgeData(edge);
         Node source = edge.source();
         Node target = edge.target();
         if (source == target) {
            this.dbLayerSequencer.addSelfLoop(this.graph, edge);
            return null;
         } else {
            NodeData sourceData = this.dataProvider.getNodeData(source);
            int layerDelta = this.dataProvider.getNodeData(target).getLayer() - sourceData.getLayer();
            // An edge pointing to a lower layer is reversed first, so the delta is positive
            // afterwards. Example: source in layer 5, target in layer 2 gives −3; after reversal
            // it is 3, so the edge is split into a chain.
            if (layerDelta < 0) {
               this.edgeReverser.reverse(this.graph, this.dataProvider, edge);
               layerDelta = -layerDelta;
            }

            if (layerDelta == 0) {
               this.kLayoutHelper.addSameLayerEdge(this.graph, edge);
               return null;
            } else if (layerDelta == 1) {
               return new EdgeList(edge);
            } else {
               EdgeList list = this.dLayoutHelper.splitEdge(this.graph, edge, this.layers, this.dataProvider, this, true);
               if (layerDelta == 0) {
                  this.sLayoutHelper.prepareSameLayerEdgeEnd(this.graph, this.layers.getLayer(sourceData.getLayer()), data, this, source, edge);
               } else if (layerDelta == 1) {
                  this.sLayoutHelper.prepareEdgeEnd(this.graph, this.layers.getLayer(this.dataProvider.getNodeData(source).getLayer()), data, this, source, edge);
                  this.sLayoutHelper.prepareEdgeEnd(this.graph, this.layers.getLayer(this.dataProvider.getNodeData(target).getLayer()), data, this, target, edge);
               } else {
                  Edge first = list.firstEdge();
                  Node firstSource = first.source();
                  this.sLayoutHelper.prepareEdgeEnd(this.graph, this.layers.getLayer(this.dataProvider.getNodeData(firstSource).getLayer()), data, this, firstSource, first);
                  Edge last = list.lastEdge();
                  Node lastTarget = last.target();
                  this.sLayoutHelper.prepareEdgeEnd(this.graph, this.layers.getLayer(this.dataProvider.getNodeData(lastTarget).getLayer()), data, this, lastTarget, last);
               }

               return list;
            }
         }
      }

      /**
       * Zero-size bend node added to the layer with a record tied to the edge.
       */
      public Node createBendNode(Layer layer, Edge edge) {
         Node node = this.graph.createNode();
         this.graph.setSize(node, 0.0D, 0.0D);
         this.createBendNodeData(node, edge);
         layer.add(node);
         return node;
      }

      public Layer insertGroupNodeLayer(boolean above, int index) {
         // Above: the index must be positive, a type 2 layer is inserted and the out-edges of the
         // layer just before it are split into it. Below: the index must be less than the layer
         // count and a type 3 layer is inserted. Other cases throw IllegalArgumentException.
         if (above) {
            if (index > 0) {
               Layer layer = this.layers.insert((byte)2, index);
               this.splitEdgesIntoLayer(this.layers.getLayer(index - 1), true, layer);
               return layer;
            } else {
               throw new IllegalArgumentException();
            }
         } else if (index < this.layers.size()) {
            Layer layer = this.layers.insert((byte)3, index);
            this.splitEdgesIntoLayer(this.layers.getLayer(index + 2), true, layer);
            return layer;
         } else {
            throw new IllegalArgumentException();
         }
      }

      public Layer insertLabelNodeLayer(boolean above, int index) {
         // A type 1 layer is inserted either way. Above, the out-edges of the layer before it are
         // split into it; below, the in-edges of the layer two places after the new one are split.
         if (above) {
            Layer layer = this.layers.insert((byte)1, index);
            this.splitEdgesIntoLayer(this.layers.getLayer(index - 1), true, layer);
            return layer;
         } else {
            Layer layer = this.layers.insert((byte)1, index);
            this.splitEdgesIntoLayer(this.layers.getLayer(index + 2), false, layer);
            return layer;
         }
      }

      public void destroyLabelNodeLayer(Layer layer, boolean above) {
         this.removeLayer(layer, above);
      }

      private void removeLayer(Layer layer, boolean above) {
         // The layer leaves Layers before its bend nodes are removed one by one through the
         // dLayoutHelper.
         this.layers.remove(layer.getIndex());

         for(ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
            Node node = (Node)cell.getInfo();
            this.dLayoutHelper.removeBendNode(this.graph, this.layers, node, this.dataProvider, this);
         }

      }

      // splits all edges between the given layer and its neighbor by a node in the new layer
      private void splitEdgesIntoLayer(Layer layer, boolean outgoing, Layer newLayer) {
         // The edges of each node are sorted first, so new nodes enter the new layer in that
         // order; the next edge is saved because splitting relinks or removes the current one.
         if (outgoing) {
            if (this.outEdgeComparator == null) {
               this.outEdgeComparator = new EdgeOrderComparators.OutEdgeComparator(this.graph, this.layers, this.dataProvider);
            }

            for(ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
               Node node = (Node)cell.getInfo();
               node.sortOutEdges(this.outEdgeComparator);

               Edge next;
               for(Edge e = node.firstOutEdge(); e != null; e = next) {
                  next = e.nextOutEdge();
                  this.splitEdge(e, newLayer, outgoing);
               }
            }
         } else {
            if (this.inEdgeComparator == null) {
               this.inEdgeComparator = new EdgeOrderComparators.InEdgeComparator(this.graph, this.layers, this.dataProvider);
            }

            for(ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
               Node node = (Node)cell.getInfo();
               node.sortInEdges(this.inEdgeComparator);

               Edge next;
               for(Edge e = node.firstInEdge(); e != null; e = next) {
                  next = e.nextInEdge();
                  this.splitEdge(e, newLayer, outgoing);
               }
            }
         }

      }

      /**
       * Splits one edge by a node in the given layer. When an end is a bend node, the edge is
       * rerouted through a new bend of that end's chain and a dummy edge covers the rest, keeping
       * the edge's slot in the adjacency order. When neither end is a bend, a new bend with a
       * source and a target segment replaces the edge, or, for sources of types 12 and 13, a new
       * border node of the same type with border edges does.
       */
      private void splitEdge(Edge edge, Layer layer, boolean outgoing) {
         EdgeData data = (EdgeData)this.edgeDataMap.get(edge);
         NodeData sourceData = (NodeData)this.nodeDataMap.get(edge.source());
         NodeData targetData = (NodeData)this.nodeDataMap.get(edge.target());
         int sourceIsBend = sourceData.getType() == 1 ? 1 : 0;
         int targetIsBend = targetData.getType() == 1 ? 1 : 0;
         if (sourceIsBend != 0 && targetIsBend != 0) {
            Node bend = this.createBendNode(layer, sourceData.getAssociatedEdge());
            Node target = edge.target();
            Edge prev = edge.prevOutEdge();
            if (prev == null) {
               // The edge keeps its place among the source's out-edges: it is linked relative to
               // its previous out-edge, or to its next one when it was first.
               this.graph.changeEdge(edge, edge.source(), edge.nextOutEdge(), 1, bend, (Edge)null, 0);
            } else {
               this.graph.changeEdge(edge, edge.source(), prev, 0, bend, (Edge)null, 0);
            }

            this.createDummyEdge(bend, target, edge, false, false);
         } else if (sourceIsBend != 0 && targetIsBend == 0) {
            Node bend = this.createBendNode(layer, sourceData.getAssociatedEdge());
            Node source = edge.source();
            if (edge.prevInEdge() == null) {
               this.graph.changeEdge(edge, bend, (Edge)null, 0, edge.target(), edge.nextInEdge(), 1);
            } else {
               this.graph.changeEdge(edge, bend, (Edge)null, 0, edge.target(), edge.prevInEdge(), 0);
            }

            this.createDummyEdge(source, bend, edge, false, false);
         } else if (targetIsBend != 0 && sourceIsBend == 0) {
            Node bend = this.createBendNode(layer, targetData.getAssociatedEdge());
            Node target = edge.target();
            Edge prev = edge.prevOutEdge();
            if (prev == null) {
               this.graph.changeEdge(edge, edge.source(), edge.nextOutEdge(), 1, bend, (Edge)null, 0);
            } else {
               this.graph.changeEdge(edge, edge.source(), prev, 0, bend, (Edge)null, 0);
            }

            this.createDummyEdge(bend, target, edge, false, false);
         } else {
            Object sourceGroup = null;
            Object targetGroup = null;
            if (sourceData.getType() != 12 && sourceData.getType() != 13) {
               Node bend = this.createBendNode(layer, edge);
               Edge first = this.createDummyEdge(edge.source(), bend, edge, true, false);
               // The first segment is moved next to the original in the source's out-edge order
               // before the original is removed.
               this.graph.changeEdge(first, first.source(), edge, 0, first.target(), (Edge)null, 1);
               this.createDummyEdge(bend, edge.target(), edge, false, true);
            } else {
               Node border = this.createGroupBorderNode(sourceData.getGroupNode(), layer, sourceData.getType());
               // createGroupBorderNode does not add the node to a layer, so it is added here.
               layer.add(border);
               this.createGroupBorderEdge(edge.source(), border);
               this.createGroupBorderEdge(border, edge.target());
            }

            this.graph.removeEdge(edge);
         }

      }

      public EdgeData createSelfLoopEdgeData(Edge edge) {
         throw new UnsupportedOperationException();
      }

      public EdgeData createSameLayerEdgeData(Edge edge) {
         throw new UnsupportedOperationException();
      }

      public NodeData createBendNodeData(Node node, Edge edge) {
         EdgeData edgeData = this.dataProvider.getEdgeData(edge);
         // The swimlane comes from the node that was the edge's target in input direction: the
         // current source when the edge is reversed, the current target otherwise.
         BendNodeData data = new BendNodeData(node, edge, this.dataProvider.getNodeData(edgeData.isReversed() ? edge.source() : edge.target()).getSwimLaneDescriptor());
         this.nodeDataMap.set(node, data);
         return data;
      }

      public EdgeData createNormalEdgeData(Edge edge) {
         // Reads the edge's constraints, candidate lists, group ids and descriptor from the
         // registered providers and picks the record class that holds exactly what is present.
         // Example: only a source constraint gives PortConstraintEdgeData, only group ids give
         // GroupedEdgeData, and both give GroupedPortConstraintEdgeData.
         PortConstraint sourceConstraint = null;
         PortConstraint targetConstraint = null;
         Collection sourceCandidates = null;
         Collection targetCandidates = null;
         Object sourceGroup = null;
         Object targetGroup = null;
         Object group = null;
         EdgeLayoutDescriptor descriptor = null;
         if (this.sourcePortConstraints != null) {
            sourceConstraint = (PortConstraint)this.sourcePortConstraints.get(edge);
         }

         if (this.targetPortConstraints != null) {
            targetConstraint = (PortConstraint)this.targetPortConstraints.get(edge);
         }

         if (this.sourcePortCandidates != null) {
            sourceCandidates = (Collection)this.sourcePortCandidates.get(edge);
            if (sourceCandidates != null) {
               // Candidate collections are copied, so the record does not share the provider's
               // collection.
               sourceCandidates = new ArrayList(sourceCandidates);
            }
         }

         if (this.targetPortCandidates != null) {
            targetCandidates = (Collection)this.targetPortCandidates.get(edge);
            if (targetCandidates != null) {
               targetCandidates = new ArrayList(targetCandidates);
            }
         }

         if (this.sourceGroupIds != null) {
            sourceGroup = this.sourceGroupIds.get(edge);
         }

         if (this.targetGroupIds != null) {
            targetGroup = this.targetGroupIds.get(edge);
         }

         DataProvider groupNodeDp = this.graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
         // Ends at group nodes drop their constraint, candidates and group id.
         if (groupNodeDp != null) {
            if (groupNodeDp.getBool(edge.source())) {
               sourceCandidates = null;
               sourceGroup = null;
               sourceConstraint = null;
            }

            if (groupNodeDp.getBool(edge.target())) {
               targetCandidates = null;
               targetGroup = null;
               targetConstraint = null;
            }
         }

         if (this.edgeLayoutDescriptors != null) {
            Object value = this.edgeLayoutDescriptors.get(edge);
            // Values of another type are ignored, leaving no descriptor.
            if (value instanceof EdgeLayoutDescriptor) {
               descriptor = (EdgeLayoutDescriptor)value;
            }
         }

         NormalEdgeData data;
         if (sourceConstraint == null && targetConstraint == null && sourceCandidates == null && targetCandidates == null) {
            if (sourceGroup == null && targetGroup == null) {
               data = new NormalEdgeData(edge, descriptor);
            } else {
               data = new GroupedEdgeData(edge, descriptor, sourceGroup, targetGroup);
            }
         } else if (sourceGroup == null && targetGroup == null) {
            data = new PortConstraintEdgeData(edge, descriptor, sourceConstraint, sourceCandidates, targetConstraint, targetCandidates);
         } else {
            data = new GroupedPortConstraintEdgeData(edge, descriptor, sourceGroup, targetGroup, sourceConstraint, sourceCandidates, targetConstraint, targetCandidates);
         }

         this.edgeDataMap.set(edge, data);
         return data;
      }

      public NodeData createNormalNodeData(Node node) {
         // Descriptor, swimlane and hint are taken only when the provider value has the expected
         // class; NormalNodeData turns a missing hint into NONE.
         NodeLayoutDescriptor descriptor = null;
         if (this.nodeLayoutDescriptors != null) {
            Object value = this.nodeLayoutDescriptors.get(node);
            if (value instanceof NodeLayoutDescriptor) {
               descriptor = (NodeLayoutDescriptor)value;
            }
         }

         SwimLaneDescriptor swimLaneDescriptor = null;
         if (this.swimLaneDescriptors != null) {
            Object value = this.swimLaneDescriptors.get(node);
            if (value instanceof SwimLaneDescriptor) {
               swimLaneDescriptor = (SwimLaneDescriptor)value;
            }
         }

         IncrementalHint hint = null;
         if (this.incrementalHints != null) {
            Object value = this.incrementalHints.get(node);
            if (value instanceof IncrementalHint) {
               hint = (IncrementalHint)value;
            }
         }

         NormalNodeData data = new NormalNodeData(descriptor, swimLaneDescriptor, hint);
         this.nodeDataMap.set(node, data);
         return data;
      }

      public NodeData createDistanceNodeData(Node node, double x, double y, Edge[] edges) {
         DistanceNodeData data = new DistanceNodeData(x, y, edges, (SwimLaneDescriptor)null);
         this.nodeDataMap.set(node, data);
         return data;
      }

      public NodeData createProxyNodeData(Node node, Node original, Edge edge) {
         ProxyNodeData data = new ProxyNodeData(original, edge, (SwimLaneDescriptor)null);
         this.nodeDataMap.set(node, data);
         return data;
      }

      public NodeData createSideProxyNodeData(Node node, Node original, Edge edge) {
         SideProxyNodeData data = new SideProxyNodeData(original, edge, (SwimLaneDescriptor)null);
         this.nodeDataMap.set(node, data);
         return data;
      }

      public NodeData createSameLayerProxyData(boolean atSource, Node node, Edge edge, Node original, Edge proxyEdge) {
         AbstractNodeData data;
         if (atSource) {
            // A source proxy takes the swimlane of the edge's target, and a target proxy that of
            // its source.
            data = new SourceSameLayerProxyData(edge, proxyEdge, original, this.dataProvider.getNodeData(edge.target()).getSwimLaneDescriptor());
         } else {
            data = new TargetSameLayerProxyData(edge, proxyEdge, original, this.dataProvider.getNodeData(edge.source()).getSwimLaneDescriptor());
         }

         this.nodeDataMap.set(node, data);
         return data;
      }

      public NodeData createGroupNodeData(Node node) {
         GroupNodeData data = new GroupNodeData();
         this.nodeDataMap.set(node, data);
         return data;
      }

      public Node createGroupBorderNode(Node groupNode, Layer layer, byte type) {
         // Size 1 by 1; type 12 takes the group's minimum swimlane, type 13 its maximum, and other
         // types none. The node is registered with the group's info but not added to a layer.
         Node node = this.graph.createNode();
         this.graph.setSize(node, 1.0D, 1.0D);
         SwimLaneDescriptor descriptor = null;
         switch(type) {
         case 12:
            descriptor = this.groupingSupport.getMinimumSwimLane(groupNode);
            break;
         case 13:
            descriptor = this.groupingSupport.getMaximumSwimLane(groupNode);
            break;
         default:
            break;
         }

         GroupBorderNodeData data = new GroupBorderNodeData(descriptor, groupNode, layer, type);
         this.nodeDataMap.set(node, data);
         this.groupingSupport.getGroupInfo(groupNode).addBorderNode(node);
         return node;
      }

      public Node createGroupLayerDummyNode() {
         // Type 14 dummy of size 1 by 1, not added to any layer here.
         Node node = this.graph.createNode();
         this.graph.setSize(node, 1.0D, 1.0D);
         TypedNodeData data = new TypedNodeData((byte)14, (NodeLayoutDescriptor)null, (SwimLaneDescriptor)null, (IncrementalHint)null);
         this.nodeDataMap.set(node, data);
         return node;
      }

      /**
       * The top or bottom record follows the layer type: type 2 gives the top record.
       */
      public Node createEdgeGroupNode(Layer layer, Object groupId) {
         Node node = this.graph.createNode();
         this.graph.setSize(node, 0.0D, 0.0D);
         this.createEdgeGroupNodeData(node, groupId, layer.getType() == 2);
         layer.add(node);
         return node;
      }

      public NodeData createEdgeGroupNodeData(Node node, Object groupId, boolean top) {
         AbstractNodeData data;
         if (top) {
            data = new TopEdgeGroupNodeData(node, groupId, (SwimLaneDescriptor)null);
         } else {
            data = new BottomEdgeGroupNodeData(node, groupId, (SwimLaneDescriptor)null);
         }

         this.nodeDataMap.set(node, data);
         return data;
      }

      public NodeData createSameLayerSwitchProxyData(Node node, Edge edge) {
         SameLayerSwitchNodeData data = new SameLayerSwitchNodeData(edge, this.dataProvider.getNodeData(edge.source()).getSwimLaneDescriptor());
         this.nodeDataMap.set(node, data);
         return data;
      }

      public NodeData createLabelNodeData(Node node) {
         // Wraps whatever record the node has now, so a later unconvertToLabelNode can restore it.
         LabelNodeData data = new LabelNodeData(node, (NodeData)this.nodeDataMap.get(node));
         this.nodeDataMap.set(node, data);
         return data;
      }

      public Edge createGroupBorderEdge(Node source, Node target) {
         Edge edge = this.graph.createEdge(source, target);
         GroupBorderEdgeData data = new GroupBorderEdgeData();
         this.edgeDataMap.set(edge, data);
         return edge;
      }

      public Node createConnectorProxyForGroup(Node groupNode, Object groupId, Layer layer, Edge edge) {
         // The swimlane comes from the opposite node's record or, lacking one, from the swimlane
         // provider, and is clamped into the group's lane range. Example: lanes ordered L1 < L2 <
         // L3 and a group spanning L2 to L3 with the opposite in L1 give L2. Without an opposite
         // lane the minimum is used; without a range, none.
         Node opposite = edge.opposite(groupNode);
         SwimLaneDescriptor descriptor = null;
         if (this.nodeDataMap.get(opposite) instanceof NodeData) {
            descriptor = ((NodeData)this.nodeDataMap.get(opposite)).getSwimLaneDescriptor();
         } else if (this.swimLaneDescriptors.get(opposite) instanceof SwimLaneDescriptor) {
            descriptor = (SwimLaneDescriptor)this.swimLaneDescriptors.get(opposite);
         }

         SwimLaneDescriptor minLane = this.groupingSupport.getMinimumSwimLane(groupNode);
         SwimLaneDescriptor maxLane = this.groupingSupport.getMaximumSwimLane(groupNode);
         if (minLane != null && maxLane != null) {
            if (descriptor != null) {
               if (minLane.compareTo(descriptor) > 0) {
                  descriptor = minLane;
               }

               if (maxLane.compareTo(descriptor) < 0) {
                  descriptor = maxLane;
               }
            } else {
               descriptor = minLane;
            }
         } else {
            descriptor = null;
         }

         Node proxy = this.graph.createNode();
         this.graph.setSize(proxy, 0.0D, 0.0D);
         ConnectorProxyNodeData data = new ConnectorProxyNodeData(descriptor, groupNode, layer, edge);
         this.nodeDataMap.set(proxy, data);
         layer.add(proxy);
         return proxy;
      }

      /**
       * atSource wins when both flags are set; the segment at an end copies that end's relative
       * port from the original.
       */
      public Edge createDummyEdge(Node source, Node target, Edge edge, boolean atSource, boolean atTarget) {
         Edge dummy = this.graph.createEdge(source, target);
         EdgeData edgeData = this.dataProvider.getEdgeData(edge);
         DummyEdgeData data;
         if (atSource) {
            data = new SourceDummyEdgeData(edge, edgeData);
            this.graph.setSourcePointRel(dummy, this.graph.getSourcePointRel(edge));
         } else if (atTarget) {
            data = new TargetDummyEdgeData(edge, edgeData);
            this.graph.setTargetPointRel(dummy, this.graph.getTargetPointRel(edge));
         } else {
            data = new DummyEdgeData(edge, edgeData);
         }

         this.edgeDataMap.set(dummy, data);
         return dummy;
      }

      /**
       * Segments run against the original: the source end copies the original's target port and
       * the target end its source port.
       */
      public Edge createReverseDummyEdge(Node source, Node target, Edge edge, boolean atSource, boolean atTarget) {
         Edge dummy = this.graph.createEdge(source, target);
         EdgeData edgeData = this.dataProvider.getEdgeData(edge);
         DummyEdgeData data;
         if (atSource) {
            data = new ReversedSourceDummyEdgeData(edge, edgeData);
            this.graph.setSourcePointRel(dummy, this.graph.getTargetPointRel(edge));
         } else if (atTarget) {
            data = new ReversedTargetDummyEdgeData(edge, edgeData);
            this.graph.setTargetPointRel(dummy, this.graph.getSourcePointRel(edge));
         } else {
            DummyEdgeData reversedData = new ReversedDummyEdgeData(edge, edgeData);
            data = reversedData;
         }

         this.edgeDataMap.set(dummy, data);
         return dummy;
      }

      /**
       * Group ids come from the end records, and the descriptor from the associated edge when one
       * is given.
       */
      public Edge createGroupNodeConnectorEdge(Node source, Node target, Edge edge) {
         Edge connector = this.graph.createEdge(source, target);
         NodeData sourceData = (NodeData)this.nodeDataMap.get(source);
         NodeData targetData = (NodeData)this.nodeDataMap.get(target);
         GroupConnectorEdgeData data = new GroupConnectorEdgeData(sourceData.getGroupId(), targetData.getGroupId(), edge, edge != null ? this.dataProvider.getEdgeData(edge).getEdgeLayoutDescriptor() : null);
         this.edgeDataMap.set(connector, data);
         return connector;
      }

      /**
       * Records the edge at its source, at its target and in the target's layer, in that order.
       */
      public void registerSameLayerEdge(Edge edge) {
         ((MutableNodeData)this.nodeDataMap.get(edge.source())).addSameLayerEdge(edge);
         MutableNodeData targetData = (MutableNodeData)this.nodeDataMap.get(edge.target());
         targetData.addSameLayerEdge(edge);
         this.layers.getLayer(targetData.getLayer()).addSameLayerEdge(edge);
      }

      /**
       * Moves the edge's end at node onto a new zero-size proxy: a proxy edge between node and
       * proxy takes the port, and the edge gets an origin port and is attached to the proxy. The
       * proxy edge's record is a source or target segment of the edge, and the proxy edge is
       * returned.
       */
      public Edge createSameLayerProxy(Layer layer, Edge edge, Node node) {
         boolean atSource = edge.source() == node;
         Node proxy = this.graph.createNode();
         this.graph.setSize(proxy, 0.0D, 0.0D);
         Edge proxyEdge;
         DummyEdgeData data;
         if (atSource) {
            proxyEdge = this.graph.createEdge(node, proxy);
            this.graph.setSourcePointRel(proxyEdge, this.graph.getSourcePointRel(edge));
            this.graph.setSourcePointRel(edge, YPoint.ORIGIN);
            this.graph.changeEdge(edge, proxy, edge.target());
            data = new SourceDummyEdgeData(edge, this.dataProvider.getEdgeData(edge));
         } else {
            proxyEdge = this.graph.createEdge(proxy, node);
            this.graph.setTargetPointRel(proxyEdge, this.graph.getTargetPointRel(edge));
            this.graph.setTargetPointRel(edge, YPoint.ORIGIN);
            this.graph.changeEdge(edge, edge.source(), proxy);
            data = new TargetDummyEdgeData(edge, this.dataProvider.getEdgeData(edge));
         }

         this.edgeDataMap.set(proxyEdge, data);
         this.createSameLayerProxyData(atSource, proxy, edge, node, proxyEdge);
         layer.add(proxy);
         return proxyEdge;
      }

      public Edge destroySameLayerProxy(Edge edge) {
         EdgeLayout edgeLayout = this.graph.getEdgeLayout(edge);
         Edge result;
         // The end is identified through the associated edge: when its source is this edge's
         // target, the proxy sat at the source end, and the proxy edge's bends are placed before
         // the edge's own by padding, shifting and copying; at the target end they are appended.
         // Example: proxy bends a, b and edge bends c give a, b, c.
         if ((this.dataProvider.getEdgeData(edge).getAssociatedEdge().source() == edge.target() ? 1 : 0) != 0) {
            Node proxy = edge.target();
            Node node = edge.source();
            this.graph.setSourcePointRel(proxy.firstOutEdge(), this.graph.getSourcePointRel(edge));
            EdgeLayout targetLayout = this.graph.getEdgeLayout(proxy.firstOutEdge());

            for(int i = 0; i < edgeLayout.pointCount(); ++i) {
               targetLayout.addPoint(0.0D, 0.0D);
            }

            for(int i = targetLayout.pointCount() - 1; i >= edgeLayout.pointCount(); --i) {
               YPoint point = targetLayout.getPoint(i - edgeLayout.pointCount());
               targetLayout.setPoint(i, point.x, point.y);
            }

            for(int i = 0; i < edgeLayout.pointCount(); ++i) {
               YPoint point = edgeLayout.getPoint(i);
               targetLayout.setPoint(i, point.x, point.y);
            }

            this.graph.changeEdge(result = proxy.firstOutEdge(), node, proxy.firstOutEdge().target());
            this.graph.removeNode(proxy);
         } else {
            Node proxy = edge.source();
            Node node = edge.target();
            this.graph.setTargetPointRel(proxy.firstInEdge(), this.graph.getTargetPointRel(edge));
            EdgeLayout targetLayout = this.graph.getEdgeLayout(proxy.firstInEdge());

            for(int i = 0; i < edgeLayout.pointCount(); ++i) {
               YPoint point = edgeLayout.getPoint(i);
               targetLayout.addPoint(point.x, point.y);
            }

            this.graph.changeEdge(result = proxy.firstInEdge(), proxy.firstInEdge().source(), node);
            this.graph.removeNode(proxy);
         }

         return result;
      }

      public Node createSameLayerSwitchProxy(Layer layer, Edge edge) {
         // Splits the edge into a source segment to the switch node and a target segment from it,
         // each copying its port, then removes the edge.
         Node node = this.graph.createNode();
         this.graph.setSize(node, 0.0D, 0.0D);
         Edge first = this.graph.createEdge(edge.source(), node);
         this.graph.setSourcePointRel(first, this.graph.getSourcePointRel(edge));
         SourceDummyEdgeData firstData = new SourceDummyEdgeData(edge, this.dataProvider.getEdgeData(edge));
         this.edgeDataMap.set(first, firstData);
         Edge second = this.graph.createEdge(node, edge.target());
         this.graph.setTargetPointRel(second, this.graph.getTargetPointRel(edge));
         TargetDummyEdgeData secondData = new TargetDummyEdgeData(edge, this.dataProvider.getEdgeData(edge));
         this.edgeDataMap.set(second, secondData);
         this.createSameLayerSwitchProxyData(node, edge);
         layer.add(node);
         this.graph.removeEdge(edge);
         return node;
      }

      public Edge destroySameLayerSwitchProxy(Node node) {
         // End nodes missing from the graph are re-inserted at the center of the switch node's
         // neighbour on that side before the edge is re-inserted.
         Edge associatedEdge = this.dataProvider.getNodeData(node).getAssociatedEdge();
         if (associatedEdge.source().getGraph() == null) {
            this.graph.reInsertNode(associatedEdge.source());
            this.graph.setCenter(associatedEdge.source(), this.graph.getCenter(node.firstInEdge().source()));
         }

         if (associatedEdge.target().getGraph() == null) {
            this.graph.reInsertNode(associatedEdge.target());
            this.graph.setCenter(associatedEdge.target(), this.graph.getCenter(node.firstOutEdge().target()));
         }

         this.graph.reInsertEdge(associatedEdge);
         // The rebuilt route is the in-segment bends, then the switch center, then the out-segment
         // bends. Example: bends p before and q after the switch give p, center, q.
         EdgeLayout edgeLayout = this.graph.getEdgeLayout(associatedEdge);
         edgeLayout.clearPoints();
         Edge inEdge = node.firstInEdge();
         this.graph.setSourcePointRel(associatedEdge, this.graph.getSourcePointRel(inEdge));
         EdgeLayout inLayout = this.graph.getEdgeLayout(inEdge);

         for(int i = 0; i < inLayout.pointCount(); ++i) {
            YPoint point = inLayout.getPoint(i);
            edgeLayout.addPoint(point.x, point.y);
         }

         YPoint center = this.graph.getCenter(node);
         edgeLayout.addPoint(center.x, center.y);
         Edge outEdge = node.firstOutEdge();
         EdgeLayout outLayout = this.graph.getEdgeLayout(outEdge);

         for(int i = 0; i < outLayout.pointCount(); ++i) {
            YPoint point = outLayout.getPoint(i);
            edgeLayout.addPoint(point.x, point.y);
         }

         this.graph.setTargetPointRel(associatedEdge, this.graph.getTargetPointRel(outEdge));
         this.graph.removeNode(node);
         return associatedEdge;
      }

      /**
       * A mutable record answers through withPortConstraint, which may return a new record or
       * itself. Otherwise a warning is printed and a replacement record built, which with no
       * record at all holds just the requested constraint. The result always replaces the map
       * entry.
       */
      public EdgeData setTemporaryPortConstraint(Edge edge, boolean source, PortConstraint constraint) {
         EdgeData data = (EdgeData)this.edgeDataMap.get(edge);
         EdgeData result;
         if (data instanceof MutableEdgeData) {
            result = ((MutableEdgeData)data).withPortConstraint(source, constraint);
         } else {
            System.err.println(new StringBuffer().append("warning : unidentified edge type ").append(data).append(" for ").append(edge).toString());
            if (data != null) {
               result = new GroupedPortConstraintEdgeData(edge, data.getEdgeLayoutDescriptor(), data.getSourceGroup(), data.getTargetGroup(), data.getSPC(), data.getSourceCandidates(), data.getTPC(), data.getTargetCandidates());
            } else {
               result = new PortConstraintEdgeData(edge, (EdgeLayoutDescriptor)null, source ? constraint : null, (Collection)null, source ? null : constraint, (Collection)null);
            }
         }

         this.edgeDataMap.set(edge, result);
         return result;
      }

      public Node createDistanceNode(Layer layer, Rectangle2D.Double bounds, Edge[] edges) {
         Node node = this.graph.createNode();
         this.graph.setSize(node, bounds.width, bounds.height);
         this.graph.setLocation(node, bounds.x, bounds.y);
         this.createDistanceNodeData(node, bounds.x, bounds.y, edges);
         layer.add(node);
         return node;
      }

      /**
       * The listed edges' bends move by the distance the node travelled. Example: original (10,
       * 20), now (15, 20) gives dx 5, so each bend shifts 5 in x.
       */
      public void destroyDistanceNode(Node node) {
         DistanceNodeData data = (DistanceNodeData)this.nodeDataMap.get(node);
         Layer layer = this.layers.getLayer(data.getLayer());
         NodeLayout nodeLayout = this.graph.getNodeLayout(node);
         double dx = nodeLayout.getX() - data.originalX;
         double dy = nodeLayout.getY() - data.originalY;

         for(int i = 0; i < data.edges.length; ++i) {
            Edge edge = data.edges[i];
            EdgeLayout edgeLayout = this.graph.getEdgeLayout(edge);

            for(int j = 0; j < edgeLayout.pointCount(); ++j) {
               YPoint point = edgeLayout.getPoint(j);
               edgeLayout.setPoint(j, point.x + dx, point.y + dy);
            }
         }

         layer.remove(node);
         this.graph.removeNode(node);
      }

      /**
       * The current record must be mutable; it is wrapped, not replaced.
       */
      public void setDirectlyConnectSameLayerEdge(Edge edge) {
         MutableEdgeData data = (MutableEdgeData)this.edgeDataMap.get(edge);
         DirectSameLayerEdgeData direct = new DirectSameLayerEdgeData(data);
         this.edgeDataMap.set(edge, direct);
      }
   }

   /**
    * Edge records that the factory and the reverser can change: reversal and port constraints.
    */
   interface MutableEdgeData extends EdgeData {
      void setReversed(boolean reversed);

      EdgeData withPortConstraint(boolean source, PortConstraint constraint);
   }

   /**
    * Node records that Layers and the factory can update.
    */
   interface MutableNodeData extends NodeData {
      void setLayer(Layer layer);

      void setPosition(int position);

      void setGroupNode(Node groupNode);

      void setSwimLaneDescriptor(SwimLaneDescriptor descriptor);

      ListCell addSameLayerEdge(Edge edge);

      void removeSameLayerEdge(ListCell cell);
   }

   /**
    * Hints exist only as the constants below, since the constructor is private, so hint instances
    * can be compared by type code.
    */
   public static final class IncrementalHint {
      public static final byte TYPE_NONE = -1;
      public static final byte TYPE_LAYER_INCREMENTALLY_HINT = 0;
      public static final byte TYPE_SEQUENCE_INCREMENTALLY_HINT = 1;
      public static final byte TYPE_PLACE_USING_EXACT_COORDINATES = 4;
      public static final byte TYPE_PLACE_USING_EXACT_SEQUENCE_COORDINATE = 5;
      public static final byte TYPE_PLACE_USING_EXACT_LAYER_COORDINATE = 6;
      public static final IncrementalHint NONE = new IncrementalHint((byte)-1);
      static final IncrementalHint LAYER_INCREMENTALLY_HINT = new IncrementalHint((byte)0);
      static final IncrementalHint SEQUENCE_INCREMENTALLY_HINT = new IncrementalHint((byte)1);
      static final IncrementalHint USE_EXACT_COORDINATES = new IncrementalHint((byte)4);
      static final IncrementalHint USE_EXACT_LAYER_COORDINATES = new IncrementalHint((byte)6);
      static final IncrementalHint USE_EXACT_SEQUENCE_COORDINATES = new IncrementalHint((byte)5);
      final byte type;

      private IncrementalHint(byte type) {
         this.type = type;
      }

      public byte getType() {
         return this.type;
      }
   }
}
