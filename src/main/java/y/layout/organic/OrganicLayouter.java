/*
 * Computes a force-directed layout that moves nodes in three dimensions, one randomly picked node
 * per step, and at the end writes only the x and y centers back to the graph. For a grouped graph,
 * doLayoutCore first adds helper edges from nodes to their ancestor groups, hides edges inside
 * fixed groups and gives every edge a type code; for an ungrouped graph it goes straight to setup.
 * initLayout then builds a NodeState per node and the array of active nodes the loop may pick.
 * Each step sums random, gravity, Z-centering, spring and repulsion forces, adapts the node's
 * temperature from how its force direction changed, and moves the node by exactly that
 * temperature. The loop ends when the summed temperature is low enough, an iteration or time bound
 * is reached, or the run is aborted; positions are applied in every case and a grouped graph is
 * then restored. A prepended stage applies the group node policy around all of this.
 */
package y.layout.organic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.algo.AlgorithmAbortedException;
import y.algo.Bfs;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.CanonicMultiStageLayouter;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.ParallelEdgeLayouter;
import y.layout.grouping.GroupBoundsCalculator;
import y.layout.grouping.GroupNodeHider;
import y.layout.grouping.Grouping;
import y.layout.grouping.MinimumSizeGroupBoundsCalculator;
import y.layout.grouping.RecursiveGroupLayouter;
import y.util.Maps;
import y.util.Timer;
import y.util.YRandom;

/**
 * All per-run state lives in instance fields that doLayoutCore and its helpers read and write in
 * sequence during one layout.
 */
public class OrganicLayouter extends CanonicMultiStageLayouter {
   /**
    * Key of the node DataProvider whose boolean marks the selected nodes, read by the two
    * selection modes, by getEdgeLength and by smoothSphereNodes.
    */
   public static final Object SPHERE_OF_ACTION_NODES;
   /**
    * Key of a node DataProvider whose boolean marks group nodes that move as rigid blocks together
    * with their contents; GroupPolicyStage registers a temporary one under FIXED_GROUPS_POLICY
    * when none is present.
    */
   public static final Object FIXED_GROUP_NODES_DPKEY;
   /**
    * Initial placement codes read by NodeState: RANDOM scatters nodes in a cube, ZERO stacks them
    * at the origin, AS_IS keeps their current centers.
    */
   public static final byte RANDOM = 0;
   public static final byte ZERO = 1;
   public static final byte AS_IS = 2;
   /**
    * Group node policies handled by GroupPolicyStage; groupNodePolicy starts at 0,
    * LAYOUT_GROUPS_POLICY.
    */
   public static final byte LAYOUT_GROUPS_POLICY = 0;
   public static final byte FIXED_GROUPS_POLICY = 1;
   public static final byte IGNORE_GROUPS_POLICY = 2;
   /**
    * Defaults to ZERO; setSphereOfAction switches it to AS_IS for every mode except ALL.
    */
   private byte initialPlacement = 1;
   /**
    * Sphere-of-action modes: ALL moves every node outside fixed groups, MAINLY_SELECTION moves the
    * selection plus nodes in BFS layers up to 4, ONLY_SELECTION moves just the selection.
    */
   public static final byte ALL = 0;
   public static final byte MAINLY_SELECTION = 1;
   public static final byte ONLY_SELECTION = 2;
   /**
    * Key of an edge DataProvider whose positive int values replace preferredEdgeLength per edge;
    * its presence switches the loop to the per-edge weighted force methods.
    */
   public static final Object PREFERRED_EDGE_LENGTH_DATA;
   private byte sphereOfAction = 0;
   private static final int MAX_SPHERE_LAYER = 5;
   private double initialTemperature = 0.65;
   private static final double MAX_TEMPERATURE_FACTOR = 20.0;
   private static final double MIN_TEMPERATURE = 0.1;
   /**
    * Evaluates to 1.0; the loop stops once the temperature sum drops to finalTemperature squared
    * times the active node count.
    */
   private double finalTemperature = Math.max(0.1, 1.0);
   private static final double RANDOM_FORCE_FACTOR = 0.0001;
   private double squaredEdgeLength;
   private double preferredEdgeLength = 80.0;
   /**
    * Sum of the active nodes' temperatures, kept exact by updateTemperature subtracting the old
    * value and adding the new one; it drives the loop's stop test.
    */
   private double temperatureSum;
   /**
    * Sum of the squared active temperatures, used as the divisor of the Z-centering strength.
    */
   private double temperatureSquareSum;
   // sum of the positions of all active nodes
   private ForceVector positionSum;
   /**
    * Upper clamp of a node's temperature, max(20 × preferred length, 10), which is 1600 for the
    * default length 80.
    */
   private double maxTemperature;
   private double iterationFactor = 3.0;
   private boolean obeyNodeSize = true;
   /**
    * Pass counter: each edge-force pass takes a fresh value and stamps the node and the neighbours
    * it already handled, so the repulsion pass can skip them without any marks being cleared.
    */
   private int visitStamp;
   private LayoutGraph layoutGraph;
   /**
    * Indexed by node index; holds a state for every node, active or not.
    */
   private NodeState[] nodeStates;
   private int nodeCount;
   /**
    * Only these nodes are ever picked by selectNode; their count is the n in the iteration bound
    * and in the mean position used by gravity and Z-centering.
    */
   private NodeState[] activeNodes;
   private YRandom random;
   /**
    * Set false in initLayout only when no preferred-length provider exists and the mode is not
    * MAINLY_SELECTION; then the uniform spring and repulsion methods run instead of the weighted
    * ones.
    */
   private boolean useEdgeLengths = true;
   private long maximumDuration = 30000L;
   private double gravityFactor = 0.0;
   /**
    * gravityFactor / (6 × preferred length), set in initLayout; zero turns the gravity pull off.
    */
   private double gravityScale;
   private Timer timer;
   /**
    * preferredEdgeLength raised to -(attraction+1) and +(repulsion+1); at level 1 and length 80
    * these are 1/6400 and 6400, so a lone edge's spring d²/6400 and its repulsion 6400/d² balance
    * at d = 80.
    */
   private double attractionFactor;
   private double repulsionFactor;
   /**
    * The same two factors computed from each edge's own length, indexed by edge index; filled only
    * when useEdgeLengths is true.
    */
   private double[] attractionWeights;
   private double[] repulsionWeights;
   private boolean activateTreeBeautifier = false;
   private boolean activateDeterministicMode = false;
   private byte attraction = 1;
   private byte repulsion = 1;
   /**
    * Iterations between timer and abort checks, reset in initLayout to 1 + 100000 / node count,
    * for example 501 for 200 nodes.
    */
   private int checkInterval = 1000;
   private Grouping grouping;
   /**
    * Helper edges from a node to each of its ancestor groups below the root, created in
    * prepareGroups and removed in restoreGroupedGraph or after a failed init.
    */
   private List temporaryEdges;
   /**
    * Edges whose ends share the same nearest fixed ancestor; hidden for the run, then unhidden
    * with their bends shifted by the group's move.
    */
   private List hiddenEdges;
   /**
    * Upper-left location of each fixed group before the run, used to shift the bends of its hidden
    * edges afterwards.
    */
   private Map fixedGroupLocations;
   /**
    * Type code per edge index, null for ungrouped graphs; 0 marks a normal edge, the other codes
    * are listed below.
    */
   private byte[] edgeTypes;
   private static final byte edgeTypeNormal = 0;
   // helper edge from a node to its direct parent group
   private static final byte edgeTypeGroup = 1;
   // helper edge from a node to a further ancestor group
   private static final byte edgeTypeGroupToNode = 2;
   // edge that crosses group borders
   private static final byte edgeTypeInterGroup = 3;
   private static final byte edgeLengthNone = 0;
   private static final byte edgeLengthOne = 1;
   private static final byte edgeLengthThree = 3;
   /**
    * preferredEdgeLength^-(forceExponent+1); scales the attraction along inter-group edges and
    * along edges that cross into a fixed group.
    */
   private double forceScale;
   /**
    * Group strength times preferredEdgeLength^-(groupExponent+1); scales the pull between a group
    * and its direct children.
    */
   private double groupForceScale;
   private int forceExponent = 1;
   private int groupMode = 1;
   private int groupExponent = 1;
   private GroupBoundsCalculator groupBoundsCalculator = new MinimumSizeGroupBoundsCalculator();
   private double groupNodeCompactness = 0.2;
   /**
    * Per node index, the index of its nearest fixed ancestor group or -1; nodes with a value of 0
    * or more get no helper edges and are never active.
    */
   private int[] parentIndex;
   /**
    * 0 unless set, the layout-groups policy.
    */
   private byte groupNodePolicy;

   static {
      SPHERE_OF_ACTION_NODES = "SPHERE_OF_ACTION_NODES";
      FIXED_GROUP_NODES_DPKEY = "y.layout.organic.OrganicLayouter.FIXED_GROUP_NODES_DPKEY";
      PREFERRED_EDGE_LENGTH_DATA = "OrganicLayouter.EDGE_LENGTH_DATA";
   }

   /**
    * Prepends GroupPolicyStage to the stage chain, turns off the multi-stage group node hiding so
    * group nodes reach GroupPolicyStage and doLayoutCore, and has parallel edges share their end
    * points.
    */
   public OrganicLayouter() {
      super.prependStage(new GroupPolicyStage());
      setGroupNodeHidingEnabled(false);
      ((ParallelEdgeLayouter) getParallelEdgeLayouter()).setJoinEndsEnabled(true);
   }

   public int getRepulsion() {
      return this.repulsion;
   }

   /**
    * Level r makes repulsion fall off as length^(r+1) / d^(r+1); values outside 0..2 throw.
    */
   public void setRepulsion(int repulsion) {
      if (repulsion <= 2 && repulsion >= 0) {
         this.repulsion = (byte) repulsion;
      } else {
         throw new IllegalArgumentException("Repulsion must lie within [0,2]");
      }
   }

   public int getAttraction() {
      return this.attraction;
   }

   /**
    * Level a makes a spring grow as d^(a+1) / length^(a+1); values outside 0..2 throw.
    */
   public void setAttraction(int attraction) {
      if (attraction <= 2 && attraction >= 0) {
         this.attraction = (byte) attraction;
      } else {
         throw new IllegalArgumentException("Attraction must lie within [0,2]");
      }
   }

   public GroupBoundsCalculator getGroupBoundsCalculator() {
      return this.groupBoundsCalculator;
   }

   public void setGroupBoundsCalculator(GroupBoundsCalculator groupBoundsCalculator) {
      this.groupBoundsCalculator = groupBoundsCalculator;
   }

   public double getGroupNodeCompactness() {
      return this.groupNodeCompactness;
   }

   /**
    * Values outside [0,1] throw; prepareGroups maps the value to the group pull, for example 0.2
    * gives 0.011 + 10 × 0.008 = 0.091.
    */
   public void setGroupNodeCompactness(double groupNodeCompactness) {
      if (groupNodeCompactness >= 0.0 && groupNodeCompactness <= 1.0) {
         this.groupNodeCompactness = groupNodeCompactness;
      } else {
         throw new IllegalArgumentException("GroupNodeCompatcness must lie within [0,1]");
      }
   }

   public byte getGroupNodePolicy() {
      return this.groupNodePolicy;
   }

   /**
    * Accepts only the three policy codes; any other byte throws with that byte as message.
    */
   public void setGroupNodePolicy(byte groupNodePolicy) {
      if (groupNodePolicy != 1 && groupNodePolicy != 0 && groupNodePolicy != 2) {
         throw new IllegalArgumentException(Byte.toString(groupNodePolicy));
      } else {
         this.groupNodePolicy = groupNodePolicy;
      }
   }

   public double getInitialTemperature() {
      return this.initialTemperature;
   }

   /**
    * Multiplied by the preferred edge length in initLayout to give the start temperature, which is
    * a node's first step length.
    */
   public void setInitialTemperature(double initialTemperature) {
      this.initialTemperature = initialTemperature;
   }

   public double getFinalTemperature() {
      return this.finalTemperature;
   }

   public void setFinalTemperature(double finalTemperature) {
      this.finalTemperature = finalTemperature;
   }

   public void setActivateDeterministicMode(boolean activateDeterministicMode) {
      this.activateDeterministicMode = activateDeterministicMode;
   }

   public boolean getActivateDeterministicMode() {
      return this.activateDeterministicMode;
   }

   public void setActivateTreeBeautifier(boolean activateTreeBeautifier) {
      this.activateTreeBeautifier = activateTreeBeautifier;
   }

   public boolean getActivateTreeBeautifier() {
      return this.activateTreeBeautifier;
   }

   public void setGravityFactor(double gravityFactor) {
      this.gravityFactor = gravityFactor;
   }

   public double getGravityFactor() {
      return this.gravityFactor;
   }

   /**
    * Any mode but ALL forces AS_IS, because inactive nodes are never moved and are written back
    * from their start positions; a later setInitialPlacement call can still override this.
    */
   public void setSphereOfAction(byte sphereOfAction) {
      this.sphereOfAction = sphereOfAction;
      if (this.sphereOfAction != 0) {
         this.setInitialPlacement((byte) 2);
      }
   }

   public byte getSphereOfAction() {
      return this.sphereOfAction;
   }

   public void setInitialPlacement(byte initialPlacement) {
      this.initialPlacement = initialPlacement;
   }

   public byte getInitialPlacement() {
      return this.initialPlacement;
   }

   /**
    * In milliseconds, compared with the timer every checkInterval iterations; once exceeded the
    * loop ends after the current step.
    */
   public void setMaximumDuration(long maximumDuration) {
      this.maximumDuration = maximumDuration;
   }

   public long getMaximumDuration() {
      return this.maximumDuration;
   }

   /**
    * Weights the squared active node count in the iteration bound.
    */
   public void setIterationFactor(double iterationFactor) {
      this.iterationFactor = iterationFactor;
   }

   public double getIterationFactor() {
      return this.iterationFactor;
   }

   public void setPreferredEdgeLength(int preferredEdgeLength) {
      this.preferredEdgeLength = preferredEdgeLength;
   }

   public int getPreferredEdgeLength() {
      return (int) this.preferredEdgeLength;
   }

   /**
    * When true, forces act on the gap between node radii instead of the center distance.
    */
   public void setObeyNodeSize(boolean obeyNodeSize) {
      this.obeyNodeSize = obeyNodeSize;
   }

   public boolean getObeyNodeSize() {
      return this.obeyNodeSize;
   }

   /**
    * Accepts every graph; an empty graph makes initLayout return false and nothing is moved.
    */
   public boolean canLayoutCore(LayoutGraph graph) {
      return true;
   }

   /**
    * Runs one complete layout; an empty graph or a failed setup returns before the loop, otherwise
    * positions are written even when the run is aborted.
    */
   public void doLayoutCore(LayoutGraph graph) {
      if (graph == null) {
         return;
      }
      this.layoutGraph = graph;
      // Grouped graphs take the group path, which calls initLayout itself after adding helper
      // edges.
      boolean grouped = Grouping.isGrouped(graph);
      TreeBeautifier beautifier = null;
      if (grouped) {
         if (!this.prepareGroups(graph)) {
            return;
         }
      } else {
         // Created for every ungrouped run but used only when the beautifier is activated; its
         // afterLayout runs in the outer finally.
         beautifier = new TreeBeautifier(graph);
         if (this.getActivateTreeBeautifier()) {
            beautifier.beforeLayout();
         }
         if (!this.initLayout(graph, null)) {
            return;
         }
      }

      try {
         ForceVector force = new ForceVector();
         long iteration = 0L;
         // Bound is max(iterationFactor × n² + 20n, 10000) for n active nodes: with factor 3, 50
         // nodes give 8500 and so 10000, while 100 nodes give 32000.
         long maxIterations = Math.max((long) (this.iterationFactor * squareInt(this.activeNodes.length) + 20 * this.activeNodes.length), 10000L);
         // The plain temperature sum is compared with finalTemperature² × n, so with the default
         // 1.0 the loop runs while the mean temperature exceeds 1.
         double minTemperatureSum = this.finalTemperature * this.finalTemperature * this.activeNodes.length;
         int countdown = this.checkInterval;

         try {
            for (; this.temperatureSum > minTemperatureSum && iteration < maxIterations; iteration++) {
               // Masking keeps the round non-negative after the long counter passes the int range;
               // selectNode takes it modulo the active count.
               NodeState state = this.selectNode((int) (iteration & 0x7fffffffL));
               // The post-decrement fires the check when the countdown reaches zero, once every
               // checkInterval + 1 iterations; setting iteration to the bound lets the current
               // step finish and then ends the loop.
               if (countdown-- == 0) {
                  if (this.timer.getElapsedTime() > this.maximumDuration) {
                     iteration = maxIterations;
                  }
                  // Throws when the run has been cancelled, leaving the loop through the catch
                  // below.
                  AlgorithmAbortedException.check();
                  countdown = this.checkInterval;
               }

               // Unselected nodes in MAINLY_SELECTION get no random, gravity or Z-centering push,
               // only graph forces; the explicit zeroing is needed because the vector is reused
               // across iterations.
               if (this.sphereOfAction != 1 || state.movable) {
                  // Must come first: addRandomForce assigns the vector rather than adding to it,
                  // which also clears the previous step's force.
                  this.addRandomForce(state, force);
                  this.addGravityForce(state, force);
                  this.addCenteringForceZ(state, force);
               } else {
                  force.forceX = 0.0;
                  force.forceY = 0.0;
                  force.forceZ = 0.0;
               }

               // The weighted pair uses per-edge lengths and folds neighbour repulsion into each
               // edge; the other pair uses the global factors.
               if (this.useEdgeLengths) {
                  this.accumulateForces(state, force);
                  this.accumulateNodeForces(state, force);
               } else {
                  this.accumulateSpringForces(this.attraction, state, force);
                  this.accumulateRepulsionForces(this.repulsion, state, force);
               }

               // Three-dimensional length; moveNode divides by it, so only the direction of the
               // summed force shapes the step.
               double forceLength = Math.sqrt(force.forceX * force.forceX + force.forceY * force.forceY + force.forceZ * force.forceZ);
               // Temperature is adapted before moving, so the step already uses the new value and
               // the cosine compares with the force of the node's previous move.
               this.updateTemperature(state, force, forceLength);
               this.moveNode(state, force, forceLength);
               // Refreshes the measured extent of the node's parent group, then eases the node's
               // own radius toward its extent if it is a group.
               if (grouped) {
                  this.updateGroupSpan(state);
                  this.updateRadius(state);
               }
            }
         } catch (AlgorithmAbortedException e) {
            // aborted: the positions computed so far are applied
         } finally {
            // Runs on normal end and on abort, before the outer finally, so restoreGroupedGraph
            // sees the new group locations when shifting bends.
            this.applyPositions();
         }
      } finally {
         if (grouped) {
            this.restoreGroupedGraph();
         } else if (this.getActivateTreeBeautifier()) {
            beautifier.afterLayout();
         }
      }
   }

   /**
    * Prepares a grouped graph and calls initLayout; if that fails it undoes its own graph changes
    * and returns false, otherwise the helper edges and hidden edges stay until
    * restoreGroupedGraph.
    */
   private boolean prepareGroups(LayoutGraph graph) {
      this.layoutGraph = graph;
      if (graph == null) {
         return false;
      }
      this.grouping = new Grouping(graph);
      this.temporaryEdges = new ArrayList(500);
      DataProvider fixedGroups = graph.getDataProvider(FIXED_GROUP_NODES_DPKEY);
      int[] layers = null;
      // Layers are taken here, before helper edges exist, so BFS distances count only the graph's
      // own edges.
      if (this.sphereOfAction == 1) {
         layers = new int[graph.N()];
         NodeMap layerMap = Maps.createIndexNodeMap(layers);
         Bfs.getLayers(graph, graph.getDataProvider(SPHERE_OF_ACTION_NODES), layerMap);
      }

      this.parentIndex = new int[graph.N()];
      Node root = this.grouping.getRoot();
      if (fixedGroups != null) {
         this.fixedGroupLocations = new HashMap();
      }

      // connect every node to its ancestor groups unless it lies inside a fixed group
      NodeCursor nodeCursor = graph.nodes();
      while (nodeCursor.ok()) {
         Node node = nodeCursor.node();
         this.parentIndex[node.index()] = -1;
         Node parent = this.grouping.getParent(node);
         if (parent != root) {
            boolean insideFixedGroup = false;
            if (fixedGroups != null) {
               // Walks up toward the root and stops at the nearest ancestor marked fixed; that
               // ancestor remains in parent and is recorded in parentIndex below.
               for (; parent != root; parent = this.grouping.getParent(parent)) {
                  if (fixedGroups.getBool(parent)) {
                     insideFixedGroup = true;
                     break;
                  }
               }
            }
            if (!insideFixedGroup) {
               // One helper edge per ancestor below the root: a node in group B inside top-level
               // group A gets node→B, typed 1 below, and node→A, typed 2.
               for (Node ancestor = this.grouping.getParent(node); ancestor != root; ancestor = this.grouping.getParent(ancestor)) {
                  this.temporaryEdges.add(graph.createEdge(node, ancestor));
               }
            } else {
               this.parentIndex[node.index()] = parent.index();
            }
         }
         nodeCursor.next();
      }

      // edges inside a fixed group are hidden during the layout
      if (fixedGroups != null) {
         this.hiddenEdges = new ArrayList(32);
         EdgeCursor edgeCursor = graph.edges();
         while (edgeCursor.ok()) {
            Edge edge = edgeCursor.edge();
            // Advances before hiding so removing the current edge does not disturb the cursor.
            edgeCursor.next();
            int groupIndex = this.parentIndex[edge.source().index()];
            // Hidden only when both ends share the same nearest fixed group; edges leaving the
            // group stay and pull on the group as a whole.
            if (groupIndex >= 0 && this.parentIndex[edge.target().index()] == groupIndex) {
               graph.hide(edge);
               this.hiddenEdges.add(edge);
            }
         }
      }

      // Sized after the helper edges are created so their indices fit.
      this.edgeTypes = new byte[graph.E()];
      for (int i = 0; i < this.temporaryEdges.size(); i++) {
         Edge edge = (Edge) this.temporaryEdges.get(i);
         // Helper edges always run from node to ancestor, so a target equal to the source's parent
         // means the direct-parent type.
         if (this.grouping.getParent(edge.source()) == edge.target()) {
            this.edgeTypes[edge.index()] = 1;
         } else {
            this.edgeTypes[edge.index()] = 2;
         }
      }

      EdgeCursor edgeCursor = graph.edges();
      while (edgeCursor.ok()) {
         Edge edge = edgeCursor.edge();
         int index = edge.index();
         // Only original edges are still 0 here; those Grouping does not report as normal become
         // inter-group edges.
         if (this.edgeTypes[index] == 0) {
            if (this.grouping.isNormalEdge(edge)) {
               this.edgeTypes[index] = 0;
            } else {
               this.edgeTypes[index] = 3;
            }
         }
         edgeCursor.next();
      }

      double compactness = this.getGroupNodeCompactness();
      double groupStrength;
      // Compactness sets the group pull: 0 gives a weak fixed strength of 0.001 with a cubic
      // inter-group spring (exponent 2); below 0.1 the strength grows slowly; from 0.1 it grows
      // with the cube, reaching 10.011 at 1.
      if (compactness == 0.0) {
         this.groupMode = 0;
         this.forceExponent = 2;
         this.groupExponent = 0;
         groupStrength = 0.001;
      } else if (compactness < 0.1) {
         this.groupMode = 1;
         this.forceExponent = 0;
         this.groupExponent = 0;
         groupStrength = 0.001 + 0.01 * compactness;
      } else {
         this.groupMode = 1;
         this.forceExponent = 0;
         this.groupExponent = 0;
         groupStrength = 0.011 + compactness * compactness * compactness * 10.0;
      }

      // With exponent 0 and length 80, forceScale is 1/80 = 0.0125 and the default group scale is
      // 0.091/80 ≈ 0.00114.
      this.forceScale = Math.pow(this.preferredEdgeLength, -(this.forceExponent + 1));
      this.groupForceScale = groupStrength * Math.pow(this.preferredEdgeLength, -(this.groupExponent + 1));
      // On failure every graph change made above is undone here, because restoreGroupedGraph is
      // not reached on this path.
      if (!this.initLayout(graph, layers)) {
         for (int i = 0; i < this.temporaryEdges.size(); i++) {
            Edge edge = (Edge) this.temporaryEdges.get(i);
            if (graph.contains(edge)) {
               graph.removeEdge(edge);
            }
         }

         if (this.grouping != null) {
            this.grouping.dispose();
         }

         if (this.hiddenEdges != null) {
            for (int i = 0; i < this.hiddenEdges.size(); i++) {
               graph.unhide((Edge) this.hiddenEdges.get(i));
            }
            this.hiddenEdges.clear();
         }

         return false;
      }

      NodeCursor stateCursor = graph.nodes();
      while (stateCursor.ok()) {
         Node node = stateCursor.node();
         NodeState state = this.nodeStates[node.index()];
         if (this.grouping.isGroupNode(node)) {
            if (fixedGroups != null && fixedGroups.getBool(node)) {
               // The upper-left location is kept so the group's displacement can later be applied
               // to the bends of its hidden edges.
               this.fixedGroupLocations.put(node, graph.getLocation(node));
               // A fixed group's children list holds all of its descendants, not only the direct
               // ones.
               state.type = 3;
               YList descendants = this.grouping.getDescendants(node);
               state.children = descendants;
               // descendants of a fixed group keep their offset to the group
               for (ListCell cell = descendants.firstCell(); cell != null; cell = cell.succ()) {
                  Node descendant = (Node) cell.getInfo();
                  NodeState descendantState = this.nodeStates[descendant.index()];
                  descendantState.parent = state;
                  descendantState.posX = graph.getCenterX(descendant) - graph.getCenterX(node);
                  descendantState.posY = graph.getCenterY(descendant) - graph.getCenterY(node);
                  descendantState.posZ = 0.0;
               }
            } else {
               // A group with children is type 1, whose span and radius adapt during the run; an
               // empty group behaves like a leaf.
               NodeList children = this.grouping.getChildren(node);
               if (children != null && children.size() != 0) {
                  state.type = 1;
                  state.children = children;
               } else {
                  state.type = 0;
               }
            }
         } else {
            state.type = 0;
         }

         // Only nodes not already tied to a fixed group get their direct parent group here;
         // top-level nodes keep a null parent.
         if (state.parent == null && this.grouping.getParent(node) != this.grouping.getRoot()) {
            state.parent = this.nodeStates[this.grouping.getParent(node).index()];
         }
         stateCursor.next();
      }

      // The root's return value is discarded; the call fills childSpan and radius of each
      // non-fixed, non-empty group below it.
      this.computeGroupRadius(this.grouping, this.grouping.getRoot());
      return true;
   }

   /**
    * Recursively estimates a group's extent from its k children with radii r: with S = Σ3r² it
    * returns 0.5 × sqrt(k × (sqrt(S/(k+1)) + 0.9L)²) + L. Two leaves of radius 15 and L = 80: S =
    * 1350, /3 = 450, sqrt ≈ 21.2, +72 ≈ 93.2, squared times 2 ≈ 17376, sqrt ≈ 131.8, half ≈ 65.9,
    * result ≈ 145.9.
    */
   private double computeGroupRadius(Grouping grouping, Node group) {
      NodeList children = grouping.getChildren(group);
      double squareSum = 0.0;
      for (ListCell cell = children.firstCell(); cell != null; cell = cell.succ()) {
         Node child = (Node) cell.getInfo();
         NodeState state = this.nodeStates[child.index()];
         double radius;
         // Fixed and empty groups keep their own (width + height)/4 radius; other groups get the
         // recursive estimate as both target span and starting radius.
         if (grouping.isGroupNode(child) && !grouping.getChildren(child).isEmpty() && state.type != 3) {
            radius = this.computeGroupRadius(grouping, child);
            state.childSpan = radius;
            state.radius = radius;
         } else {
            radius = this.nodeStates[child.index()].radius;
         }
         squareSum += radius * radius * 3.0;
      }

      return Math.sqrt(square(Math.sqrt(squareSum / (children.size() + 1)) + this.preferredEdgeLength * 0.9) * children.size()) * 0.5 + this.preferredEdgeLength;
   }

   /**
    * Undoes prepareGroups after positions were applied: removes helper edges, unhides hidden edges
    * while moving their bends with the group, recomputes group bounds and clears the per-run group
    * fields.
    */
   private void restoreGroupedGraph() {
      if (this.temporaryEdges != null) {
         for (int i = 0; i < this.temporaryEdges.size(); i++) {
            Edge edge = (Edge) this.temporaryEdges.get(i);
            if (this.layoutGraph.contains(edge)) {
               this.layoutGraph.removeEdge(edge);
            }
         }
      }

      if (this.hiddenEdges != null) {
         for (int i = 0; i < this.hiddenEdges.size(); i++) {
            Edge edge = (Edge) this.hiddenEdges.get(i);
            this.layoutGraph.unhide(edge);
            EdgeLayout edgeLayout = this.layoutGraph.getEdgeLayout(edge);
            // Only edges with bends need shifting; the group used is the fixed group stored as the
            // source's parent state in prepareGroups.
            if (edgeLayout.pointCount() > 0) {
               // move the bends by the distance the fixed group moved
               Node group = this.nodeStates[edge.source().index()].parent.node;
               YPoint location = this.layoutGraph.getLocation(group);
               YPoint oldLocation = (YPoint) this.fixedGroupLocations.get(group);
               double dx = location.x - oldLocation.x;
               double dy = location.y - oldLocation.y;
               for (int j = 0; j < edgeLayout.pointCount(); j++) {
                  YPoint point = edgeLayout.getPoint(j);
                  edgeLayout.setPoint(j, point.x + dx, point.y + dy);
               }
            }
         }
      }

      // Passes no core layouter, so no further placement runs; the wrapped bounds calculator sets
      // the group node bounds from the new positions.
      new RecursiveGroupLayouter(null, new SmartOrganicLayouter.GroupBoundsWrapper(this.groupBoundsCalculator)).doLayout(this.layoutGraph);
      this.temporaryEdges = null;
      this.parentIndex = null;
      this.edgeTypes = null;
      if (this.grouping != null) {
         this.grouping.dispose();
         this.grouping = null;
      }
      this.hiddenEdges = null;
   }

   /**
    * Builds per-run parameters, one NodeState per node and the active node array; returns false
    * for an empty graph, for MAINLY_SELECTION without a selected node outside fixed groups, or
    * when no node is active.
    */
   private boolean initLayout(LayoutGraph graph, int[] layers) {
      if (graph != null && graph.N() >= 1) {
         this.layoutGraph = graph;
         this.visitStamp = 1;
         this.timer = new Timer();
         this.nodeCount = graph.nodeCount();
         this.squaredEdgeLength = square(this.preferredEdgeLength);
         this.nodeStates = new NodeState[this.nodeCount];
         // Larger graphs are checked less often: 10 nodes give 10001 iterations between checks,
         // 1000 nodes give 101.
         this.checkInterval = 1 + 100000 / this.nodeCount;
         this.gravityScale = this.gravityFactor / (this.preferredEdgeLength * 6.0);
         this.attractionFactor = Math.pow(this.preferredEdgeLength, -(this.attraction + 1));
         this.repulsionFactor = Math.pow(this.preferredEdgeLength, this.repulsion + 1);
         this.temperatureSum = 0.0;
         this.temperatureSquareSum = 0.0;
         this.positionSum = new ForceVector();
         this.maxTemperature = Math.max(20.0 * this.preferredEdgeLength, 10.0);
         // A fixed seed makes runs repeatable for the same graph and settings.
         if (this.getActivateDeterministicMode()) {
            this.random = new YRandom(666L);
         } else {
            this.random = new YRandom();
         }

         double startTemperature;
         // Start temperature is initialTemperature × L, a quarter lower for AS_IS, clamped to
         // [0.1, maxTemperature]: 0.65 and 80 give 52, or 39 under AS_IS.
         if (this.initialPlacement == 2) {
            startTemperature = Math.max(0.1, Math.min(this.initialTemperature * this.preferredEdgeLength * 0.75, this.maxTemperature));
         } else {
            startTemperature = Math.max(0.1, Math.min(this.initialTemperature * this.preferredEdgeLength, this.maxTemperature));
         }

         DataProvider selection = graph.getDataProvider(SPHERE_OF_ACTION_NODES);
         // Grouped runs pass layers in from prepareGroups; ungrouped runs compute them here when
         // the mode needs them.
         if (layers == null && this.sphereOfAction == 1) {
            layers = new int[this.nodeCount];
            Bfs.getLayers(graph, selection, Maps.createIndexNodeMap(layers));
         }

         // This pass only counts active nodes so the array can be sized; the filling pass below
         // must select exactly the same set.
         int activeCount = this.nodeCount;
         int selectedCount = 0;
         switch (this.getSphereOfAction()) {
         case 0:
            // Every node may move, so bends are cleared from all edges.
            LayoutTool.resetPaths(graph);
            // Nodes inside fixed groups ride with their group and are not counted.
            if (this.parentIndex != null) {
               for (int i = 0; i < this.parentIndex.length; i++) {
                  if (this.parentIndex[i] >= 0) {
                     activeCount--;
                  }
               }
            }
            break;
         case 1: {
            LayoutTool.resetPaths(graph);
            activeCount = 0;
            NodeCursor nodeCursor = graph.nodes();
            while (nodeCursor.ok()) {
               Node node = nodeCursor.node();
               if (this.parentIndex == null || this.parentIndex[node.index()] < 0) {
                  if (selection.getBool(node)) {
                     selectedCount++;
                  }
                  // Active means selected or within BFS layers 0 to 4 of the selection.
                  if (selection.getBool(node) || layers[node.index()] < 5 && layers[node.index()] >= 0) {
                     activeCount++;
                  }
               }
               nodeCursor.next();
            }
            // With no selected node outside fixed groups there is nothing to lay out.
            if (selectedCount < 1) {
               return false;
            }
            break;
         }
         case 2: {
            activeCount = 0;
            EdgeCursor edgeCursor = graph.edges();
            while (edgeCursor.ok()) {
               Edge edge = edgeCursor.edge();
               // Edges between two unselected nodes keep their bends, since neither end moves in
               // this mode.
               if (selection.getBool(edge.source()) || selection.getBool(edge.target())) {
                  LayoutTool.resetPath(graph, edge);
               }
               edgeCursor.next();
            }
            NodeCursor nodeCursor = graph.nodes();
            while (nodeCursor.ok()) {
               Node node = nodeCursor.node();
               if (selection.getBool(node) && (this.parentIndex == null || this.parentIndex[node.index()] < 0)) {
                  activeCount++;
               }
               nodeCursor.next();
            }
            break;
         }
         default:
            break;
         }

         // Filled from the end by pre-decrementing activeCount, which must come out at exactly
         // zero.
         this.activeNodes = new NodeState[activeCount];
         NodeCursor nodeCursor = graph.nodes();
         while (nodeCursor.ok()) {
            Node node = nodeCursor.node();
            NodeState state;
            switch (this.sphereOfAction) {
            case 1:
               if (selection.getBool(node)) {
                  state = new NodeState(node, startTemperature, true, this.preferredEdgeLength, this.nodeCount, this.random, graph, this.initialPlacement);
                  if (this.parentIndex != null && this.parentIndex[node.index()] >= 0) {
                     state.temperature = 0.0;
                  } else {
                     this.activeNodes[--activeCount] = state;
                  }
               } else {
                  // Unselected nodes start cooler the farther out they lie: layer 1 gets a third
                  // of the start temperature, layer 4 a sixth; they are not movable, so
                  // updateTemperature damps them further.
                  state = new NodeState(node, startTemperature / (layers[node.index()] + 2), false, this.preferredEdgeLength, this.nodeCount, this.random, graph, this.initialPlacement);
                  state.level = layers[node.index()];
                  if (this.parentIndex != null && this.parentIndex[node.index()] >= 0) {
                     state.temperature = 0.0;
                  } else if (layers[node.index()] < 5 && layers[node.index()] >= 0) {
                     this.activeNodes[--activeCount] = state;
                  } else {
                     state.temperature = 0.0;
                  }
               }
               break;
            case 2:
               if (selection.getBool(node)) {
                  state = new NodeState(node, startTemperature, true, this.preferredEdgeLength, this.nodeCount, this.random, graph, this.initialPlacement);
                  if (this.parentIndex != null && this.parentIndex[node.index()] >= 0) {
                     state.temperature = 0.0;
                  } else {
                     this.activeNodes[--activeCount] = state;
                  }
               } else {
                  // Unselected nodes in ONLY_SELECTION are inactive and keep their start
                  // positions.
                  state = new NodeState(node, 0.0, false, this.preferredEdgeLength, this.nodeCount, this.random, graph, this.initialPlacement);
               }
               break;
            default:
               state = new NodeState(node, startTemperature, true, this.preferredEdgeLength, this.nodeCount, this.random, graph, this.initialPlacement);
               // Nodes inside fixed groups are inactive; their Z is flattened because their
               // positions become offsets from the group.
               if (this.parentIndex != null && this.parentIndex[node.index()] >= 0) {
                  state.temperature = 0.0;
                  state.posZ = 0.0;
               } else {
                  this.activeNodes[--activeCount] = state;
               }
               break;
            }

            this.nodeStates[node.index()] = state;
            nodeCursor.next();
         }

         // Sums cover only active nodes, the same set updateTemperature and moveNode later adjust.
         for (int i = 0; i < this.activeNodes.length; i++) {
            NodeState state = this.activeNodes[i];
            this.temperatureSum += state.temperature;
            this.temperatureSquareSum += square(state.temperature);
            this.positionSum.forceX += state.posX;
            this.positionSum.forceY += state.posY;
            this.positionSum.forceZ += state.posZ;
         }

         // A positive remainder means counting and filling disagreed.
         if (activeCount > 0) {
            throw new RuntimeException("Unexpected number of nodes allocated!");
         }

         // MAINLY_SELECTION needs per-edge lengths even without user data, so edges between
         // unselected nodes can keep their current length.
         if (graph.getDataProvider(PREFERRED_EDGE_LENGTH_DATA) == null && this.sphereOfAction != 1) {
            this.useEdgeLengths = false;
         } else {
            this.useEdgeLengths = true;
            this.attractionWeights = new double[graph.E()];
            this.repulsionWeights = new double[graph.E()];
            EdgeCursor edgeCursor = graph.edges();
            while (edgeCursor.ok()) {
               Edge edge = edgeCursor.edge();
               // Must run after every NodeState exists, because getEdgeLength may read node radii.
               double length = this.getEdgeLength(edge);
               // An edge of length 160 at levels 1 gets attraction weight 1/25600 and repulsion
               // weight 25600, so its two ends balance at a gap of 160.
               this.attractionWeights[edge.index()] = Math.pow(length, -(this.attraction + 1));
               this.repulsionWeights[edge.index()] = Math.pow(length, this.repulsion + 1);
               edgeCursor.next();
            }
         }

         // Only for the selection modes; it repositions selected nodes before the loop starts.
         if (this.getSphereOfAction() != 0) {
            this.smoothSphereNodes();
         }

         return this.activeNodes.length > 0;
      }
      return false;
   }

   /**
    * Moves selected nodes that touch another selected node to the mean x and y of neighbours that
    * are unselected or already placed, in BFS order from those seeds; Z is not touched and
    * selected nodes with no selected neighbour keep their place.
    */
   private void smoothSphereNodes() {
      YList queue = new YList();
      NodeMap marks = this.layoutGraph.createNodeMap();
      Object queued = new Object();
      Object done = new Object();
      DataProvider selection = this.layoutGraph.getDataProvider(SPHERE_OF_ACTION_NODES);

      // Seeds are selected nodes adjacent to another selected node.
      NodeCursor nodeCursor = this.layoutGraph.nodes();
      while (nodeCursor.ok()) {
         Node node = nodeCursor.node();
         if (selection.getBool(node)) {
            NodeCursor neighbors = node.neighbors();
            while (neighbors.ok()) {
               Node neighbor = neighbors.node();
               if (selection.getBool(neighbor) && marks.get(neighbor) == null) {
                  marks.set(neighbor, queued);
                  queue.addLast(neighbor);
               }
               neighbors.next();
            }
         }
         nodeCursor.next();
      }

      // place each queued node at the mean position of its relevant neighbors
      while (!queue.isEmpty()) {
         Node node = (Node) queue.pop();
         int count = 0;
         // Sums and the mean are ints, so fractions are cut: neighbours at x 10.6 and 21.3 give
         // sums 10 then 31 and a mean of 15.
         int sumX = 0;
         int sumY = 0;
         NodeCursor neighbors = node.neighbors();
         while (neighbors.ok()) {
            Node neighbor = neighbors.node();
            if (marks.get(neighbor) == null && selection.getBool(neighbor)) {
               marks.set(neighbor, queued);
               queue.addLast(neighbor);
            }
            // Neighbours still waiting in the queue are ignored; unselected ones and those already
            // placed count.
            if (!selection.getBool(neighbor) || marks.get(neighbor) == done) {
               sumX = (int) (sumX + this.nodeStates[neighbor.index()].posX);
               sumY = (int) (sumY + this.nodeStates[neighbor.index()].posY);
               count++;
            }
            neighbors.next();
         }

         // A node whose only neighbours are queued selected nodes keeps its position.
         if (count > 0) {
            this.nodeStates[node.index()].posX = sumX / count;
            this.nodeStates[node.index()].posY = sumY / count;
         }
         marks.set(node, done);
      }
      this.layoutGraph.disposeNodeMap(marks);
   }

   /**
    * Picks uniformly among the first length - round % length slots and swaps the pick to the end
    * of that range, so every run of length consecutive rounds visits each active node once in
    * random order. With 4 nodes, round 0 draws from slots 0 to 3 into slot 3, round 3 has only
    * slot 0 left, round 4 starts over.
    */
   private NodeState selectNode(int round) {
      int length = this.activeNodes.length;
      int last = length - round % length - 1;
      int selected = this.random.nextInt(last + 1);
      NodeState state = this.activeNodes[selected];
      this.activeNodes[selected] = this.activeNodes[last];
      this.activeNodes[last] = state;
      return state;
   }

   /**
    * Weighted edge forces on one node, added to force. Each neighbour met is stamped with the
    * fresh visitStamp, so accumulateRepulsion skips it and its repulsion comes from the edge's own
    * length instead of the global factor.
    */
   private void accumulateForces(NodeState state, ForceVector force) {
      double forceZ = 0.0;
      double forceY = 0.0;
      double forceX = 0.0;
      this.visitStamp++;
      state.visitStamp = this.visitStamp;
      double groupFactor;
      // The pull of a group on its children grows with the cube of measured extent over target
      // span: 300 over 200 gives 3.375 × groupForceScale.
      if (state.children != null && state.childSpan > 0.0) {
         groupFactor = Math.pow(state.maxDistance / state.childSpan, 3.0) * this.groupForceScale;
      } else {
         groupFactor = 0.0;
      }

      boolean untyped = this.edgeTypes == null;
      // A fixed group is also pulled by edges crossing its border, taken at the absolute position
      // of the inner end node; these give attraction only.
      if (state.type == 3) {
         for (ListCell cell = this.grouping.getEdgesGoingIn(state.node).firstCell(); cell != null; cell = cell.succ()) {
            Edge edge = (Edge) cell.getInfo();
            NodeState other = this.nodeStates[edge.source().index()];
            NodeState inner = this.nodeStates[edge.target().index()];
            inner.visitStamp = this.visitStamp;
            double dx;
            double dy;
            double dz;
            // Positions inside fixed groups are offsets, so the outer end adds its group's
            // position.
            if (other.parent != null && other.parent.type == 3) {
               dx = other.parent.posX + other.posX - (state.posX + inner.posX);
               dy = other.parent.posY + other.posY - (state.posY + inner.posY);
               dz = other.parent.posZ + other.posZ - (state.posZ + inner.posZ);
            } else {
               dx = other.posX - (state.posX + inner.posX);
               dy = other.posY - (state.posY + inner.posY);
               dz = other.posZ - (state.posZ + inner.posZ);
            }

            double distanceSquared = dx * dx + dy * dy + dz * dz;
            double factor;
            if (this.obeyNodeSize) {
               double distance = Math.sqrt(distanceSquared);
               double gap = distance - (other.radius + inner.radius);
               // Overlapping ends exert no pull.
               if (gap <= 0.0) {
                  continue;
               }
               factor = this.forceScale * Math.pow(gap, this.forceExponent + 1) / distance;
            } else {
               factor = this.forceScale * Math.pow(distanceSquared, this.forceExponent * 0.5);
            }

            forceX += dx * factor;
            forceY += dy * factor;
            forceZ += dz * factor;
         }

         for (ListCell cell = this.grouping.getEdgesGoingOut(state.node).firstCell(); cell != null; cell = cell.succ()) {
            Edge edge = (Edge) cell.getInfo();
            NodeState other = this.nodeStates[edge.target().index()];
            NodeState inner = this.nodeStates[edge.source().index()];
            inner.visitStamp = this.visitStamp;
            double dx;
            double dy;
            double dz;
            if (other.parent != null && other.parent.type == 3) {
               dx = other.parent.posX + other.posX - (state.posX + inner.posX);
               dy = other.parent.posY + other.posY - (state.posY + inner.posY);
               dz = other.parent.posZ + other.posZ - (state.posZ + inner.posZ);
            } else {
               dx = other.posX - (state.posX + inner.posX);
               dy = other.posY - (state.posY + inner.posY);
               dz = other.posZ - (state.posZ + inner.posZ);
            }

            double distanceSquared = dx * dx + dy * dy + dz * dz;
            double factor;
            if (this.obeyNodeSize) {
               double distance = Math.sqrt(distanceSquared);
               double gap = distance - (other.radius + inner.radius);
               if (gap <= 0.0) {
                  continue;
               }
               factor = this.forceScale * Math.pow(gap, this.forceExponent + 1) / distance;
            } else {
               factor = this.forceScale * Math.pow(distanceSquared, this.forceExponent * 0.5);
            }

            forceX += dx * factor;
            forceY += dy * factor;
            forceZ += dz * factor;
         }
      }

      // Incoming edges make state the target; for a type 1 edge that means state is the group and
      // the source its child.
      for (Edge edge = state.node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
         NodeState other = this.nodeStates[edge.source().index()];
         other.visitStamp = this.visitStamp;
         NodeState otherParent = other.parent;
         double dx;
         double dy;
         double dz;
         if (otherParent != null && otherParent.type == 3) {
            dx = otherParent.posX + other.posX - state.posX;
            dy = otherParent.posY + other.posY - state.posY;
            dz = otherParent.posZ + other.posZ - state.posZ;
         } else {
            dx = other.posX - state.posX;
            dy = other.posY - state.posY;
            dz = other.posZ - state.posZ;
         }

         double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
         if (distance != 0.0) {
            double gap;
            if (this.obeyNodeSize) {
               // Clamped at 1e-6 so the repulsion term stays finite when radii overlap.
               gap = Math.max(1e-06, distance - (state.radius + other.radius));
            } else {
               gap = distance;
            }

            double strength;
            // Group helper edges use plain center distance; type 2 edges only mark the far
            // ancestor as handled, so it neither attracts nor repels this node.
            if (!untyped && this.edgeTypes[edge.index()] != 0) {
               switch (this.edgeTypes[edge.index()]) {
               case 1:
                  strength = groupFactor * Math.pow(distance, this.groupExponent + 1);
                  break;
               case 2:
                  continue;
               case 3: {
                  // Inter-group edges use the group-mode attraction on center distance but keep
                  // the edge's own repulsion on the gap.
                  double attractionPart = this.forceScale * Math.pow(distance, this.forceExponent + 1);
                  switch (this.repulsion) {
                  case 0:
                     strength = attractionPart - this.repulsionWeights[edge.index()] / gap;
                     break;
                  case 1:
                     strength = attractionPart - this.repulsionWeights[edge.index()] / (gap * gap);
                     break;
                  case 2:
                     strength = attractionPart - this.repulsionWeights[edge.index()] / (gap * gap * gap);
                     break;
                  default:
                     strength = attractionPart - this.repulsionWeights[edge.index()] / Math.pow(gap, this.repulsion + 1);
                     break;
                  }
                  break;
               }
               default:
                  strength = 0.0;
                  break;
               }
            } else {
               // Normal edges give gap^(a+1) × length^-(a+1) minus length^(r+1) / gap^(r+1); at
               // levels 1 and length 80, a gap of 40 gives 0.25 - 4 = -3.75, a push apart.
               double attractionPart;
               switch (this.attraction) {
               case 0:
                  attractionPart = gap * this.attractionWeights[edge.index()];
                  break;
               case 1:
                  attractionPart = gap * gap * this.attractionWeights[edge.index()];
                  break;
               case 2:
                  attractionPart = gap * gap * gap * this.attractionWeights[edge.index()];
                  break;
               default:
                  attractionPart = Math.pow(gap, this.attraction + 1) * this.attractionWeights[edge.index()];
                  break;
               }
               switch (this.repulsion) {
               case 0:
                  strength = attractionPart - this.repulsionWeights[edge.index()] / gap;
                  break;
               case 1:
                  strength = attractionPart - this.repulsionWeights[edge.index()] / (gap * gap);
                  break;
               case 2:
                  strength = attractionPart - this.repulsionWeights[edge.index()] / (gap * gap * gap);
                  break;
               default:
                  strength = attractionPart - this.repulsionWeights[edge.index()] / Math.pow(gap, this.repulsion + 1);
                  break;
               }
            }

            // Dividing by distance turns the signed strength into a vector along the edge; a
            // positive value pulls toward the neighbour.
            double factor = strength / distance;
            forceX += dx * factor;
            forceY += dy * factor;
            forceZ += dz * factor;
         }
      }

      // Mirrors the loop above; for a type 1 edge state is the child, so the group factor comes
      // from the target's extent and span.
      for (Edge edge = state.node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
         NodeState other = this.nodeStates[edge.target().index()];
         other.visitStamp = this.visitStamp;
         NodeState otherParent = other.parent;
         double dx;
         double dy;
         double dz;
         if (otherParent != null && otherParent.type == 3) {
            dx = otherParent.posX + other.posX - state.posX;
            dy = otherParent.posY + other.posY - state.posY;
            dz = otherParent.posZ + other.posZ - state.posZ;
         } else {
            dx = other.posX - state.posX;
            dy = other.posY - state.posY;
            dz = other.posZ - state.posZ;
         }

         double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
         if (distance != 0.0) {
            double gap;
            if (this.obeyNodeSize) {
               gap = Math.max(1e-06, distance - (state.radius + other.radius));
            } else {
               gap = distance;
            }

            double strength;
            if (!untyped && this.edgeTypes[edge.index()] != 0) {
               switch (this.edgeTypes[edge.index()]) {
               case 1:
                  strength = Math.pow(other.maxDistance / other.childSpan, 3.0) * this.groupForceScale * Math.pow(distance, this.groupExponent + 1);
                  break;
               case 2:
                  continue;
               case 3: {
                  double attractionPart = this.forceScale * Math.pow(distance, this.forceExponent + 1);
                  switch (this.repulsion) {
                  case 0:
                     strength = attractionPart - this.repulsionWeights[edge.index()] / gap;
                     break;
                  case 1:
                     strength = attractionPart - this.repulsionWeights[edge.index()] / (gap * gap);
                     break;
                  case 2:
                     strength = attractionPart - this.repulsionWeights[edge.index()] / (gap * gap * gap);
                     break;
                  default:
                     strength = attractionPart - this.repulsionWeights[edge.index()] / Math.pow(gap, this.repulsion + 1);
                     break;
                  }
                  break;
               }
               default:
                  strength = 0.0;
                  break;
               }
            } else {
               double attractionPart;
               switch (this.attraction) {
               case 0:
                  attractionPart = gap * this.attractionWeights[edge.index()];
                  break;
               case 1:
                  attractionPart = gap * gap * this.attractionWeights[edge.index()];
                  break;
               case 2:
                  attractionPart = gap * gap * gap * this.attractionWeights[edge.index()];
                  break;
               default:
                  attractionPart = Math.pow(gap, this.attraction + 1) * this.attractionWeights[edge.index()];
                  break;
               }
               switch (this.repulsion) {
               case 0:
                  strength = attractionPart - this.repulsionWeights[edge.index()] / gap;
                  break;
               case 1:
                  strength = attractionPart - this.repulsionWeights[edge.index()] / (gap * gap);
                  break;
               case 2:
                  strength = attractionPart - this.repulsionWeights[edge.index()] / (gap * gap * gap);
                  break;
               default:
                  strength = attractionPart - this.repulsionWeights[edge.index()] / Math.pow(gap, this.repulsion + 1);
                  break;
               }
            }

            double factor = strength / distance;
            forceX += dx * factor;
            forceY += dy * factor;
            forceZ += dz * factor;
         }
      }

      force.forceX += forceX;
      force.forceY += forceY;
      force.forceZ += forceZ;
   }

   /**
    * Adds global repulsion on the node; for a fixed group it also adds the repulsion on each
    * descendant at its absolute position, so the whole block moves as one.
    */
   private void accumulateNodeForces(NodeState state, ForceVector force) {
      NodeState group = state;
      if (group != null && group.type == 3) {
         // descendants of a fixed group are evaluated at their absolute position
         for (ListCell cell = group.children.firstCell(); cell != null; cell = cell.succ()) {
            NodeState child = this.nodeStates[((Node) cell.getInfo()).index()];
            double oldX = child.posX;
            double oldY = child.posY;
            double oldZ = child.posZ;
            // Made absolute for the call and restored after it; the shared stamp keeps the group
            // and its stamped neighbours out of the descendant's repulsion.
            child.posX += group.posX;
            child.posY += group.posY;
            child.posZ += group.posZ;
            child.visitStamp = state.visitStamp;
            this.accumulateRepulsion(child, force);
            child.posX = oldX;
            child.posY = oldY;
            child.posZ = oldZ;
         }
      }
      this.accumulateRepulsion(state, force);
   }

   /**
    * Repulsion from every node, active or not, except those stamped in this pass; the magnitude is
    * repulsionFactor / gap^(r+1), which at level 1 and length 80 is 1 at a gap of 80.
    */
   private void accumulateRepulsion(NodeState state, ForceVector force) {
      double forceZ = 0.0;
      double forceY = 0.0;
      double forceX = 0.0;
      for (int i = this.nodeCount - 1; i >= 0; i--) {
         NodeState other = this.nodeStates[i];
         if (other.visitStamp != state.visitStamp) {
            NodeState otherParent = other.parent;
            double dx;
            double dy;
            double dz;
            if (otherParent != null && otherParent.type == 3) {
               // Skips members of the fixed group being evaluated, so internal repulsion never
               // pushes the block.
               if (otherParent == state || otherParent == state.parent) {
                  continue;
               }
               dx = state.posX - (otherParent.posX + other.posX);
               dy = state.posY - (otherParent.posY + other.posY);
               dz = state.posZ - (otherParent.posZ + other.posZ);
            } else {
               dx = state.posX - other.posX;
               dy = state.posY - other.posY;
               dz = state.posZ - other.posZ;
            }

            double distanceSquared = dx * dx + dy * dy + dz * dz;
            // Coincident nodes, the node itself included, exert no push.
            if (distanceSquared != 0.0) {
               double distance = Math.sqrt(distanceSquared);
               double gap;
               if (this.obeyNodeSize) {
                  gap = Math.max(1e-06, distance - (state.radius + other.radius));
               } else {
                  gap = distance;
               }

               double factor;
               switch (this.repulsion) {
               case 0:
                  factor = this.repulsionFactor / (gap * distance);
                  break;
               case 1:
                  factor = this.repulsionFactor / (gap * gap * distance);
                  break;
               case 2:
                  factor = this.repulsionFactor / (gap * gap * gap * distance);
                  break;
               default:
                  factor = this.repulsionFactor / (Math.pow(gap, this.repulsion + 1) * distance);
                  break;
               }

               forceX += dx * factor;
               forceY += dy * factor;
               forceZ += dz * factor;
            }
         }
      }

      force.forceX += forceX;
      force.forceY += forceY;
      force.forceZ += forceZ;
   }

   /**
    * Uniform spring forces for runs without per-edge lengths; unlike accumulateForces it stamps
    * only group-helper neighbours, so ordinary neighbours still repel through
    * accumulateRepulsionChecked.
    */
   private void accumulateSpringForces(int attractionLevel, NodeState state, ForceVector force) {
      double forceZ = 0.0;
      double forceY = 0.0;
      double forceX = 0.0;
      this.visitStamp++;
      state.visitStamp = this.visitStamp;
      double groupFactor;
      // Only type 1 groups pull their children here; fixed groups get 0.
      if (state.type == 1) {
         groupFactor = Math.pow(state.maxDistance / state.childSpan, 3.0) * this.groupForceScale;
      } else {
         groupFactor = 0.0;
      }

      boolean typed = this.edgeTypes != null;
      if (state.type == 3) {
         for (ListCell cell = this.grouping.getEdgesGoingIn(state.node).firstCell(); cell != null; cell = cell.succ()) {
            Edge edge = (Edge) cell.getInfo();
            NodeState other = this.nodeStates[edge.source().index()];
            NodeState inner = this.nodeStates[edge.target().index()];
            inner.visitStamp = this.visitStamp;
            double dx;
            double dy;
            double dz;
            if (other.parent != null && other.parent.type == 3) {
               dx = other.parent.posX + other.posX - (state.posX + inner.posX);
               dy = other.parent.posY + other.posY - (state.posY + inner.posY);
               dz = other.parent.posZ + other.posZ - (state.posZ + inner.posZ);
            } else {
               dx = other.posX - (state.posX + inner.posX);
               dy = other.posY - (state.posY + inner.posY);
               dz = other.posZ - (state.posZ + inner.posZ);
            }

            double distanceSquared = dx * dx + dy * dy + dz * dz;
            double factor;
            if (this.obeyNodeSize) {
               double distance = Math.sqrt(distanceSquared);
               double gap = distance - (other.radius + inner.radius);
               if (gap <= 0.0) {
                  continue;
               }
               factor = this.forceScale * Math.pow(gap, this.forceExponent + 1) / distance;
            } else {
               factor = this.forceScale * Math.pow(distanceSquared, this.forceExponent * 0.5);
            }

            forceX += dx * factor;
            forceY += dy * factor;
            forceZ += dz * factor;
         }

         for (ListCell cell = this.grouping.getEdgesGoingOut(state.node).firstCell(); cell != null; cell = cell.succ()) {
            Edge edge = (Edge) cell.getInfo();
            NodeState other = this.nodeStates[edge.target().index()];
            NodeState inner = this.nodeStates[edge.source().index()];
            inner.visitStamp = this.visitStamp;
            double dx;
            double dy;
            double dz;
            if (other.parent != null && other.parent.type == 3) {
               dx = other.parent.posX + other.posX - (state.posX + inner.posX);
               dy = other.parent.posY + other.posY - (state.posY + inner.posY);
               dz = other.parent.posZ + other.posZ - (state.posZ + inner.posZ);
            } else {
               dx = other.posX - (state.posX + inner.posX);
               dy = other.posY - (state.posY + inner.posY);
               dz = other.posZ - (state.posZ + inner.posZ);
            }

            double distanceSquared = dx * dx + dy * dy + dz * dz;
            double factor;
            if (this.obeyNodeSize) {
               double distance = Math.sqrt(distanceSquared);
               double gap = distance - (other.radius + inner.radius);
               if (gap <= 0.0) {
                  continue;
               }
               factor = this.forceScale * Math.pow(gap, this.forceExponent + 1) / distance;
            } else {
               factor = this.forceScale * Math.pow(distanceSquared, this.forceExponent * 0.5);
            }

            forceX += dx * factor;
            forceY += dy * factor;
            forceZ += dz * factor;
         }
      }

      for (Edge edge = state.node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
         int edgeIndex = edge.index();
         NodeState other = this.nodeStates[edge.source().index()];
         NodeState otherParent = other.parent;
         double dx;
         double dy;
         double dz;
         if (otherParent != null && otherParent.type == 3) {
            dx = otherParent.posX + other.posX - state.posX;
            dy = otherParent.posY + other.posY - state.posY;
            dz = otherParent.posZ + other.posZ - state.posZ;
         } else {
            dx = other.posX - state.posX;
            dy = other.posY - state.posY;
            dz = other.posZ - state.posZ;
         }

         double distanceSquared = dx * dx + dy * dy + dz * dz;
         double factor;
         // Type 1 pulls linearly with distance when groupExponent is 0, type 2 only marks the
         // ancestor, type 3 uses the group-mode spring on the gap or distance.
         if (typed && this.edgeTypes[edgeIndex] != 0) {
            switch (this.edgeTypes[edgeIndex]) {
            case 1:
               other.visitStamp = this.visitStamp;
               factor = groupFactor * Math.pow(distanceSquared, this.groupExponent * 0.5);
               break;
            case 2:
               other.visitStamp = this.visitStamp;
               continue;
            case 3:
               if (this.obeyNodeSize) {
                  double distance = Math.sqrt(distanceSquared);
                  double gap = distance - (other.radius + state.radius);
                  if (gap > 0.0) {
                     factor = this.forceScale * Math.pow(gap, this.forceExponent + 1) / distance;
                     break;
                  }
                  continue;
               }
               factor = this.forceScale * Math.pow(distanceSquared, this.forceExponent * 0.5);
               break;
            default:
               continue;
            }
         } else if (this.obeyNodeSize) {
            // The magnitude is attractionFactor × gap^(a+1); dividing by distance turns dx into a
            // unit direction. Overlapping ends exert no pull.
            double distance = Math.sqrt(distanceSquared);
            double gap = distance - (other.radius + state.radius);
            if (gap <= 0.0) {
               continue;
            }
            switch (attractionLevel) {
            case 0:
               factor = gap * this.attractionFactor / distance;
               break;
            case 1:
               factor = gap * gap * this.attractionFactor / distance;
               break;
            case 2:
               factor = gap * gap * gap * this.attractionFactor / distance;
               break;
            default:
               factor = this.attractionFactor * Math.pow(gap, attractionLevel + 1) / distance;
               break;
            }
         } else {
            // Without node sizes the magnitude is attractionFactor × d^(a+1): level 1 and length
            // 80 give d²/6400, which is 1 at d = 80.
            switch (attractionLevel) {
            case 0:
               factor = this.attractionFactor;
               break;
            case 1:
               factor = this.attractionFactor * Math.sqrt(distanceSquared);
               break;
            case 2:
               factor = this.attractionFactor * distanceSquared;
               break;
            default:
               factor = this.attractionFactor * Math.pow(distanceSquared, attractionLevel * 0.5);
               break;
            }
         }

         forceX += dx * factor;
         forceY += dy * factor;
         forceZ += dz * factor;
      }

      for (Edge edge = state.node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
         int edgeIndex = edge.index();
         NodeState other = this.nodeStates[edge.target().index()];
         NodeState otherParent = other.parent;
         double dx;
         double dy;
         double dz;
         if (otherParent != null && otherParent.type == 3) {
            dx = otherParent.posX + other.posX - state.posX;
            dy = otherParent.posY + other.posY - state.posY;
            dz = otherParent.posZ + other.posZ - state.posZ;
         } else {
            dx = other.posX - state.posX;
            dy = other.posY - state.posY;
            dz = other.posZ - state.posZ;
         }

         double distanceSquared = dx * dx + dy * dy + dz * dz;
         double factor;
         if (typed && this.edgeTypes[edgeIndex] != 0) {
            switch (this.edgeTypes[edgeIndex]) {
            case 1:
               other.visitStamp = this.visitStamp;
               factor = Math.pow(other.maxDistance / other.childSpan, 3.0) * this.groupForceScale * Math.pow(distanceSquared, this.groupExponent * 0.5);
               break;
            case 2:
               other.visitStamp = this.visitStamp;
               continue;
            case 3:
               if (this.obeyNodeSize) {
                  double distance = Math.sqrt(distanceSquared);
                  double gap = distance - (other.radius + state.radius);
                  if (gap > 0.0) {
                     factor = this.forceScale * Math.pow(gap, this.forceExponent + 1) / distance;
                     break;
                  }
                  continue;
               }
               factor = this.forceScale * Math.pow(distanceSquared, this.forceExponent * 0.5);
               break;
            default:
               continue;
            }
         } else if (this.obeyNodeSize) {
            double distance = Math.sqrt(distanceSquared);
            double gap = distance - (other.radius + state.radius);
            if (gap <= 0.0) {
               continue;
            }
            switch (attractionLevel) {
            case 0:
               factor = gap * this.attractionFactor / distance;
               break;
            case 1:
               factor = gap * gap * this.attractionFactor / distance;
               break;
            case 2:
               factor = gap * gap * gap * this.attractionFactor / distance;
               break;
            default:
               factor = this.attractionFactor * Math.pow(gap, attractionLevel + 1) / distance;
               break;
            }
         } else {
            switch (attractionLevel) {
            case 0:
               factor = this.attractionFactor;
               break;
            case 1:
               factor = this.attractionFactor * Math.sqrt(distanceSquared);
               break;
            case 2:
               factor = this.attractionFactor * distanceSquared;
               break;
            default:
               factor = this.attractionFactor * Math.pow(distanceSquared, attractionLevel * 0.5);
               break;
            }
         }

         forceX += dx * factor;
         forceY += dy * factor;
         forceZ += dz * factor;
      }

      force.forceX += forceX;
      force.forceY += forceY;
      force.forceZ += forceZ;
   }

   /**
    * Same block handling as accumulateNodeForces, for the uniform force path.
    */
   private void accumulateRepulsionForces(int repulsionLevel, NodeState state, ForceVector force) {
      NodeState group = state;
      if (group != null && group.type == 3) {
         // descendants of a fixed group are evaluated at their absolute position
         for (ListCell cell = group.children.firstCell(); cell != null; cell = cell.succ()) {
            NodeState child = this.nodeStates[((Node) cell.getInfo()).index()];
            double oldX = child.posX;
            double oldY = child.posY;
            double oldZ = child.posZ;
            child.posX += group.posX;
            child.posY += group.posY;
            child.posZ += group.posZ;
            child.visitStamp = state.visitStamp;
            this.accumulateRepulsionChecked(repulsionLevel, child, force);
            child.posX = oldX;
            child.posY = oldY;
            child.posZ = oldZ;
         }
      }
      this.accumulateRepulsionChecked(repulsionLevel, state, force);
   }

   /**
    * Global repulsion for the uniform path; without group types every node counts, neighbours
    * included, which is what lets springs and repulsion balance at the preferred length.
    */
   private void accumulateRepulsionChecked(int repulsionLevel, NodeState state, ForceVector force) {
      double forceZ = 0.0;
      double forceY = 0.0;
      double forceX = 0.0;
      boolean typed = this.edgeTypes != null;

      for (int i = this.nodeCount - 1; i >= 0; i--) {
         NodeState other = this.nodeStates[i];
         // Ungrouped runs never compare stamps; the node itself drops out through its zero
         // distance.
         if (!typed || other.visitStamp != state.visitStamp) {
            NodeState otherParent = other.parent;
            double dx;
            double dy;
            double dz;
            if (otherParent != null && otherParent.type == 3) {
               if (otherParent == state || otherParent == state.parent) {
                  continue;
               }
               dx = state.posX - (otherParent.posX + other.posX);
               dy = state.posY - (otherParent.posY + other.posY);
               dz = state.posZ - (otherParent.posZ + other.posZ);
            } else {
               dx = state.posX - other.posX;
               dy = state.posY - other.posY;
               dz = state.posZ - other.posZ;
            }

            double distanceSquared = dx * dx + dy * dy + dz * dz;
            if (distanceSquared != 0.0) {
               double factor;
               if (this.obeyNodeSize) {
                  double distance = Math.sqrt(distanceSquared);
                  double gap = distance - (state.radius + other.radius);
                  if (gap <= 0.0) {
                     // Overlap uses a fixed divisor of 1e-8 instead of the gap power, giving a
                     // very large push at any level.
                     factor = this.repulsionFactor / (1e-08 * distance);
                  } else {
                     switch (repulsionLevel) {
                     case 0:
                        factor = this.repulsionFactor / (gap * distance);
                        break;
                     case 1:
                        factor = this.repulsionFactor / (gap * gap * distance);
                        break;
                     case 2:
                        factor = this.repulsionFactor / (gap * gap * gap * distance);
                        break;
                     default:
                        factor = this.repulsionFactor / (Math.pow(gap, repulsionLevel + 1) * distance);
                        break;
                     }
                  }
               } else {
                  // Without node sizes the magnitude is repulsionFactor / d^(r+1): level 1 and
                  // length 80 give 6400/d², which is 1 at d = 80 and matches the spring.
                  switch (repulsionLevel) {
                  case 0:
                     factor = this.repulsionFactor / distanceSquared;
                     break;
                  case 1:
                     factor = this.repulsionFactor / (distanceSquared * Math.sqrt(distanceSquared));
                     break;
                  case 2:
                     factor = this.repulsionFactor / (distanceSquared * distanceSquared);
                     break;
                  default:
                     factor = this.repulsionFactor / Math.pow(distanceSquared, (repulsionLevel + 2) * 0.5);
                     break;
                  }
               }

               forceX += dx * factor;
               forceY += dy * factor;
               forceZ += dz * factor;
            }
         }
      }

      force.forceX += forceX;
      force.forceY += forceY;
      force.forceZ += forceZ;
   }

   /**
    * Pulls the picked node toward the mean Z of the active nodes with strength n / Σtemperature²,
    * which rises as nodes cool: ten nodes at temperature 2 give 0.25 per unit of offset, at 0.5
    * they give 4, flattening the layout before Z is dropped.
    */
   private void addCenteringForceZ(NodeState state, ForceVector force) {
      double dz = this.positionSum.forceZ / this.activeNodes.length - state.posZ;
      force.forceZ += dz * this.activeNodes.length / this.temperatureSquareSum;
   }

   /**
    * Optional pull toward the mean position of the active nodes; with gravityFactor 1 and length
    * 80, a node 480 away feels a pull of 1.
    */
   private void addGravityForce(NodeState state, ForceVector force) {
      if (this.gravityScale != 0.0) {
         double dx = this.positionSum.forceX / this.activeNodes.length - state.posX;
         double dy = this.positionSum.forceY / this.activeNodes.length - state.posY;
         double dz = this.positionSum.forceZ / this.activeNodes.length - state.posZ;
         force.forceX += dx * this.gravityScale;
         force.forceY += dy * this.gravityScale;
         force.forceZ += dz * this.gravityScale;
      }
   }

   /**
    * Assigns a random vector within a cube of half-width 0.0001 × (temperature + 2); tiny as it
    * is, it separates nodes stacked by ZERO placement, because moveNode turns any non-zero force
    * into a full step.
    */
   private void addRandomForce(NodeState state, ForceVector force) {
      double range = 0.0001 * (state.temperature + 2.0);
      if (range > 0.0) {
         force.forceX = this.random.nextDouble(-range, range);
         force.forceY = this.random.nextDouble(-range, range);
         force.forceZ = this.random.nextDouble(-range, range);
      }
   }

   /**
    * Eases a group's radius toward min(measured extent, target span) when they differ by more than
    * 10: it grows by a tenth of the gap and shrinks by a quarter, so 100 toward 150 becomes 105
    * and 200 toward 150 becomes 187.5.
    */
   private void updateRadius(NodeState state) {
      if (state.childSpan == 0.0) {
         return;
      }
      double target = Math.min(state.maxDistance, state.childSpan);
      if (target > 0.0) {
         if (state.radius < target - 10.0) {
            state.radius = (9.0 * state.radius + target) / 10.0;
         } else if (state.radius > target + 10.0) {
            state.radius = (3.0 * state.radius + target) / 4.0;
         }
      }
   }

   /**
    * Measures the extent of the moved node's type 1 parent group: the largest center distance plus
    * radius over its direct children, at least L + 1.
    */
   private void updateGroupSpan(NodeState state) {
      NodeState group = state.parent;
      if (group != null && group.type == 1) {
         YList children = group.children;
         double span = this.preferredEdgeLength + 1.0;
         for (ListCell cell = children.firstCell(); cell != null; cell = cell.succ()) {
            NodeState child = this.nodeStates[((Node) cell.getInfo()).index()];
            double dx = group.posX - child.posX;
            double dy = group.posY - child.posY;
            double dz = group.posZ - child.posZ;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz) + child.radius;
            if (distance > span) {
               span = distance;
            }
         }
         group.maxDistance = span;
      }
   }

   /**
    * Adapts the step length from the cosine between the current and previous force: if the last
    * two cosines share a sign the change is 0.45 × cosine, otherwise 0.15 × cosine, so steady
    * motion heats a node and reversals cool it; the result is clamped to [0.1, maxTemperature].
    */
   void updateTemperature(NodeState state, ForceVector force, double forceLength) {
      // On the first call the previous force is zero, so the cosine is 0: the temperature is only
      // clamped and lastDirection becomes 0, which forces the 0.15 factor on the next call.
      if (forceLength != 0.0 && state.lastLength != 0.0) {
         // cosine between the current and the previous force
         double direction = (force.forceX * state.lastForceX + force.forceY * state.lastForceY + force.forceZ * state.lastForceZ) / (forceLength * state.lastLength);
         // The old value leaves both sums before it changes, so they remain exact totals over the
         // active nodes.
         this.temperatureSquareSum -= state.temperature * state.temperature;
         this.temperatureSum -= state.temperature;
         if (state.lastDirection * direction > 0.0) {
            state.temperature += direction * 0.45;
         } else {
            state.temperature += direction * 0.15;
         }

         if (state.temperature > this.maxTemperature) {
            state.temperature = this.maxTemperature;
         } else if (state.temperature < 0.1) {
            state.temperature = 0.1;
         }

         if (this.sphereOfAction == 1 && !state.movable) {
            // Unselected nodes in MAINLY_SELECTION cool faster the farther out they lie: level 1
            // keeps 86.8% per update, level 4 keeps 67%.
            state.temperature *= 1.0 - 0.066 * (state.level + 1);
         }

         this.temperatureSum += state.temperature;
         this.temperatureSquareSum += state.temperature * state.temperature;
         state.lastDirection = direction;
      }
   }

   /**
    * Moves the node exactly its temperature along the force direction, keeps positionSum in step
    * and stores the force for the next cosine; a zero force changes nothing.
    */
   void moveNode(NodeState state, ForceVector force, double forceLength) {
      if (forceLength > 0.0) {
         double scale = state.temperature / forceLength;
         double moveX = force.forceX * scale;
         state.posX += moveX;
         this.positionSum.forceX += moveX;
         double moveY = force.forceY * scale;
         state.posY += moveY;
         this.positionSum.forceY += moveY;
         double moveZ = force.forceZ * scale;
         state.posZ += moveZ;
         this.positionSum.forceZ += moveZ;
         state.lastLength = forceLength;
         state.lastForceX = force.forceX;
         state.lastForceY = force.forceY;
         state.lastForceZ = force.forceZ;
      }
   }

   /**
    * Drops the references to the graph and the per-run arrays.
    */
   public void dispose() {
      this.layoutGraph = null;
      this.nodeStates = null;
      this.activeNodes = null;
      this.repulsionWeights = null;
      this.attractionWeights = null;
   }

   /**
    * Writes x and y centers for all nodes and drops Z; inactive nodes get back their start
    * position, which under AS_IS is their old center.
    */
   private void applyPositions() {
      if (this.grouping != null) {
         // positions inside fixed groups are relative to the group
         for (ListCell cell = this.grouping.getDescendants(this.grouping.getRoot()).firstCell(); cell != null; cell = cell.succ()) {
            NodeState state = this.nodeStates[((Node) cell.getInfo()).index()];
            NodeState parent = state.parent;
            if (parent != null && parent.type == 3) {
               state.posX += parent.posX;
               state.posY += parent.posY;
               state.posZ += parent.posZ;
            }
         }
      }

      for (int i = this.nodeStates.length - 1; i >= 0; i--) {
         NodeState state = this.nodeStates[i];
         this.layoutGraph.setCenter(state.node, state.posX, state.posY);
      }
   }

   /**
    * Integer arithmetic, used only for the iteration bound.
    */
   private static final int squareInt(int value) {
      return value * value;
   }

   private static final double square(double value) {
      return value * value;
   }

   /**
    * Preferred length of an edge: a positive int from the length provider, else
    * preferredEdgeLength. In MAINLY_SELECTION an edge with no selected end instead keeps 95% of
    * its current center distance plus 1, minus both radii when node sizes count, at least 1: 200
    * apart with radii 15 gives 191 - 30 = 161.
    */
   private double getEdgeLength(Edge edge) {
      double length = this.preferredEdgeLength;
      DataProvider lengths = this.layoutGraph.getDataProvider(PREFERRED_EDGE_LENGTH_DATA);
      if (lengths != null && lengths.getInt(edge) > 0) {
         length = lengths.getInt(edge);
      }

      if (this.sphereOfAction == 1) {
         DataProvider selection = this.layoutGraph.getDataProvider(SPHERE_OF_ACTION_NODES);
         if (!selection.getBool(edge.source()) && !selection.getBool(edge.target())) {
            double dx = this.layoutGraph.getCenterX(edge.source()) - this.layoutGraph.getCenterX(edge.target());
            double dy = this.layoutGraph.getCenterY(edge.source()) - this.layoutGraph.getCenterY(edge.target());
            length = Math.sqrt(dx * dx + dy * dy) * 0.95 + 1.0;
            if (this.obeyNodeSize) {
               length = Math.max(1.0, length - (this.nodeStates[edge.source().index()].radius + this.nodeStates[edge.target().index()].radius));
            }
         }
      }

      return length;
   }

   /**
    * Per-node simulation state; positions of fixed-group descendants are offsets from the group.
    */
   static class NodeState {
      public final Node node;
      public double lastForceX;
      public double lastForceY;
      public double lastForceZ;
      /**
       * Starts at 0.0001 so the first updateTemperature call is not skipped.
       */
      public double lastLength;
      public int visitStamp;
      /**
       * Step length of the node's next move; 0 for inactive nodes.
       */
      public double temperature;
      public double posX;
      public double posY;
      public double posZ;
      /**
       * (width + height)/4, so a 30 × 20 node gets 12.5; groups with children replace it with
       * their estimated span.
       */
      public double radius;
      public double lastDirection;
      public final boolean movable;
      /**
       * BFS layer from the selection, set for unselected nodes in MAINLY_SELECTION.
       */
      public int level;
      /**
       * 0 for a leaf or empty group, 1 for a group with children, 3 for a fixed group.
       */
      public byte type;
      /**
       * Direct parent group, or the fixed group for its descendants; null at top level.
       */
      public NodeState parent;
      /**
       * For groups, the current measured extent of the children, starting at the preferred edge
       * length.
       */
      public double maxDistance;
      /**
       * Target extent from computeGroupRadius; 0 for nodes that are not adapting groups.
       */
      public double childSpan;
      public YList children;

      /**
       * maxDistance receives the preferred edge length. RANDOM scatters within ±0.45 × L × sqrt(n)
       * per axis, 360 for L = 80 and 100 nodes; AS_IS keeps the center and gives movable nodes a Z
       * within ±0.3 × L.
       */
      NodeState(Node node, double temperature, boolean movable, double maxDistance, int nodeCount, YRandom random, LayoutGraph graph, byte initialPlacement) {
         this.node = node;
         this.lastLength = 0.0001;
         this.movable = movable;
         this.temperature = temperature;
         this.lastDirection = 1.0;
         this.radius = (graph.getWidth(node) + graph.getHeight(node)) / 4.0;
         this.maxDistance = maxDistance;
         switch (initialPlacement) {
         case 0: {
            double range = 0.45 * maxDistance * Math.sqrt(nodeCount);
            this.posX = random.nextDouble(-range, range);
            this.posY = random.nextDouble(-range, range);
            this.posZ = random.nextDouble(-range, range);
            break;
         }
         case 1:
            this.posZ = 0.0;
            this.posY = 0.0;
            this.posX = 0.0;
            break;
         default:
            this.posX = graph.getCenter(node).getX();
            this.posY = graph.getCenter(node).getY();
            if (this.movable) {
               this.posZ = random.nextDouble(-maxDistance * 0.3, maxDistance * 0.3);
            } else {
               this.posZ = 0.0;
            }
            break;
         }
      }
   }

   /**
    * Applies the group node policy around the core: fixed top-level groups, hidden groups, or a
    * plain grouped layout.
    */
   private final class GroupPolicyStage extends AbstractLayoutStage {
      public boolean canLayout(LayoutGraph graph) {
         // Defers to the core layouter when there is one and a graph to check.
         return graph == null || this.getCoreLayouter() == null || this.getCoreLayouter().canLayout(graph);
      }

      public void doLayout(LayoutGraph graph) {
         if (this.getCoreLayouter() != null) {
            if (Grouping.isGrouped(graph)) {
               switch (OrganicLayouter.this.getGroupNodePolicy()) {
               // If the caller supplied no fixed-group provider, marks the top-level group nodes
               // as fixed for this run only and removes the map afterwards; a supplied provider is
               // used as it is.
               case 1: {
                  NodeMap fixedGroups = null;
                  if (graph.getDataProvider(OrganicLayouter.FIXED_GROUP_NODES_DPKEY) == null) {
                     // mark the top level group nodes as fixed
                     fixedGroups = graph.createNodeMap();
                     graph.addDataProvider(OrganicLayouter.FIXED_GROUP_NODES_DPKEY, fixedGroups);
                     Grouping grouping = new Grouping(graph);
                     for (ListCell cell = grouping.getChildren(grouping.getRoot()).firstCell(); cell != null; cell = cell.succ()) {
                        Node node = (Node) cell.getInfo();
                        fixedGroups.setBool(node, grouping.isGroupNode(node));
                     }
                     grouping.dispose();
                  }

                  this.getCoreLayouter().doLayout(graph);
                  if (fixedGroups != null) {
                     graph.removeDataProvider(OrganicLayouter.FIXED_GROUP_NODES_DPKEY);
                     graph.disposeNodeMap(fixedGroups);
                  }
                  break;
               }
               case 2: {
                  // Lets the core lay out with group nodes hidden, using the configured bounds
                  // calculator for the group nodes.
                  GroupNodeHider hider = new GroupNodeHider(this.getCoreLayouter());
                  hider.setGroupBoundsCalculator(new SmartOrganicLayouter.GroupBoundsWrapper(OrganicLayouter.this.getGroupBoundsCalculator()));
                  hider.doLayout(graph);
                  break;
               }
               default:
                  this.getCoreLayouter().doLayout(graph);
                  break;
               }
            } else {
               this.getCoreLayouter().doLayout(graph);
            }
         }
      }
   }

   /**
    * Plain mutable 3D vector, reused as the per-step force accumulator and as the running position
    * sum.
    */
   static final class ForceVector {
      public double forceX;
      public double forceY;
      public double forceZ;
   }
}
