/*
 * Computes a multilevel force-directed layout. buildHierarchy orders the nodes with
 * Sorting.sortNodesByDegree and repeatedly keeps a spread-out subset, so that every level is a
 * prefix of orderedNodes and the coarsest level is a prefix of every finer one. doLayoutCore
 * places the coarsest level on a circle and relaxes it. For each finer level it then inserts the
 * new nodes near up to three coarser anchors found by collectNeighbors, and relaxes the whole
 * level. Per-node state lives in parallel arrays indexed by node.index(); initialize fills them
 * and releaseArrays drops them once the centers are written back.
 */
package y.layout.organic;

import java.util.Arrays;

import y.algo.Sorting;
import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.util.BoundedQueue;
import y.util.YRandom;

public class GRIP extends CanonicMultiStageLayouter {
  /**
   * Number of nodes in the graph being laid out and the length of every per-node array.
   */
  private int nodeCount;
  /**
   * Per-node temperature: after normalization each move has exactly this length, and updateStep
   * adapts it while doLayoutCore resets it at the start of each level.
   */
  private double[] stepSize;
  private double[] lastForceMagnitude;
  private double[] forceMagnitude;
  /**
   * Raw force from the last force computation, which relaxLevel then overwrites in place with the
   * scaled displacement.
   */
  private double[] forceX;
  private double[] forceY;
  /**
   * Raw force of the previous step, kept so updateStep can measure how much its direction changed.
   */
  private double[] prevForceX;
  private double[] prevForceY;
  /**
   * Cosine between the last two consecutive forces, starting at 1.
   */
  private double[] prevAlignment;
  /**
   * Working coordinates, copied to the graph only at the end of doLayoutCore.
   */
  private double[] posX;
  private double[] posY;

  /**
   * Ideal distance for adjacent nodes; in node-size-aware mode it is enlarged for the run and
   * restored afterwards.
   */
  private int preferredEdgeLength = 40;
  private double squaredIdealLength = preferredEdgeLength * preferredEdgeLength;
  private int initialTemperature = 15;
  /**
   * Size of the coarsest level; initialize lowers it to the node count when the graph is smaller,
   * and the field keeps that value.
   */
  private int initialNodeCount = 3;
  private int rounds = 10;
  private int finalRounds = 25;
  private int levelCount;
  /**
   * levelSizes[l] is the number of nodes on level l, which are the first levelSizes[l] entries of
   * orderedNodes.
   */
  private int[] levelSizes;
  private Node[] orderedNodes;
  private LevelInfo hierarchy;
  /**
   * Coarsest level each node belongs to, indexed by node.index().
   */
  private int[] nodeLevel;
  /**
   * Up to three nodes on a strictly coarser level, found by collectNeighbors for the node being
   * inserted; anchorDistances holds their BFS distances.
   */
  private Node[] anchorNodes;

  private int[] anchorDistances;
  private LayoutGraph graph;
  private Node[] nodeArray;
  private double avgNodeSize;
  /**
   * Capacity of each node's neighborhood on each level, computed by computeNeighborCounts.
   */
  private int[] maxNeighbors;
  private Neighborhood[][] neighborhoods;

  private YRandom random;

  /**
   * Divides both repulsionConstant and spacingFactor, so a larger value weakens both edge
   * attraction and repulsion on level 0.
   */
  private double laxity = 2;
  /**
   * L cubed over twice the laxity; with L 40 and laxity 2 this is 64000 / 4 = 16000.
   */
  private double repulsionConstant;
  /**
   * One over twice the laxity times L; with L 40 and laxity 2 this is 1/160.
   */
  private double spacingFactor;

  /**
   * Holds the visitStamp of the last search that reached each node, so a new stamp starts a fresh
   * search without clearing the array.
   */
  private int[] visitMarks;
  private int[] bfsLevel;
  /**
   * Scratch space for placeAnchors and placeTriangle: six candidate points, two per anchor pair,
   * and their pairwise distances.
   */
  private double[][] distTable = new double[6][6];
  private int[] triangleIndices = new int[3];
  private double[] anchorX = new double[6];
  private double[] anchorY = new double[6];
  private BoundedQueue queue;
  private int visitStamp;

  private boolean smartInitialPlacement = true;
  private boolean deterministic = false;
  private boolean nodeSizeAware;

  /**
   * Any non-null graph is accepted; graphs with fewer than three nodes are handled by special
   * cases in doLayoutCore.
   */
  public boolean canLayoutCore(LayoutGraph graph) {
    return graph != null;
  }

  public void setRounds(int rounds) {
    this.rounds = rounds;
  }

  public void setFinalRounds(int finalRounds) {
    this.finalRounds = finalRounds;
  }

  public void setPreferredEdgeLength(int preferredEdgeLength) {
    this.preferredEdgeLength = preferredEdgeLength;
  }

  public void setInitialTemperature(int initialTemperature) {
    this.initialTemperature = initialTemperature;
  }

  public int getRounds() {
    return this.rounds;
  }

  public int getFinalRounds() {
    return this.finalRounds;
  }

  public int getPreferredEdgeLength() {
    return this.preferredEdgeLength;
  }

  public int getInitialTemperature() {
    return this.initialTemperature;
  }

  public void doLayoutCore(LayoutGraph graph) {
    // With fewer than two nodes only the edge paths are reset; with exactly two, the nodes are
    // stacked vertically at the preferred distance.
    if (graph != null && graph.N() >= 2) {
      if (graph.N() == 2) {
        LayoutTool.resetPaths(graph, true);
        NodeCursor cursor = graph.nodes();
        Node first = cursor.node();
        graph.setCenter(first, 0.0D, 0.0D);
        cursor.next();
        if (this.nodeSizeAware) {
          // Adding half of each height keeps the gap between the boxes equal to the preferred
          // length, e.g. heights 30 and 20 with L 40 give a center offset of 40 + 15 + 10 = 65.
          graph.setCenter(cursor.node(), 0.0D, (double)this.preferredEdgeLength + graph.getHeight(cursor.node()) / 2.0D + graph.getHeight(first) / 2.0D);
        } else {
          graph.setCenter(cursor.node(), 0.0D, (double)this.preferredEdgeLength);
        }
        return;
      }
      // Must be set before initialize, which reads nodeArray to seed the positions.
      this.nodeArray = graph.getNodeArray();
      int originalEdgeLength = this.preferredEdgeLength;
      if (this.nodeSizeAware) {
        this.avgNodeSize = 0.0D;
        for (int i = this.nodeArray.length - 1; i >= 0; --i) {
          Node node = this.nodeArray[i];
          // Each node adds a quarter of width plus height, i.e. half the mean of its sides: a 60
          // by 20 node adds 20.
          this.avgNodeSize += (graph.getWidth(node) + graph.getHeight(node)) / 4.0D;
        }

        this.avgNodeSize /= (double)this.nodeArray.length;
        // An average of 20 with L 40 gives an ideal length of 80 for this run; the original value
        // is restored after relaxation.
        this.preferredEdgeLength = (int)((double)this.preferredEdgeLength + 2.0D * this.avgNodeSize);
      }

      this.initialize(graph);
      int topLevel = this.levelCount - 1;
      this.placeInitialNodes();

      // Runs rounds - 1 passes; the default of 10 gives 9 relaxations of the coarsest level.
      for (int round = this.rounds - 1; round > 0; --round) {
        this.relaxLevel(topLevel, false);
      }

      // refine level by level, from the coarsest down to the full graph
      for (int level = this.levelCount - 2; level >= 0; --level) {
        int levelSize = this.levelSizes[level];
        double temperature;
        if (level > 0) {
          // Coarser levels start hotter, by a factor of 4 per level above 1, and 1 + L/80 uses
          // integer division: with temperature 15 and L 40, level 2 gives 15 * 4 * 1 = 60 and
          // level 0 gives 7.5.
          temperature = this.initialTemperature * (1 << (level - 1) * 2) * (1 + this.preferredEdgeLength / 80);
        } else {
          temperature = this.initialTemperature * 0.5F * (1 + this.preferredEdgeLength / 80);
        }

        // Every node of the level is reset, including nodes already placed on coarser levels.
        for (int i = levelSize - 1; i >= 0; --i) {
          this.stepSize[this.orderedNodes[i].index()] = temperature;
        }

        // Visits only the nodes new to this level, which sit between the coarser level's prefix
        // and this level's prefix.
        for (int i = this.levelSizes[level + 1]; i < levelSize; ++i) {
          Node node = this.orderedNodes[i];
          int index = node.index();
          // Fills the node's neighborhoods and sets anchorNodes and anchorDistances for this node.
          this.collectNeighbors(node);
          int anchor0 = this.anchorNodes[0].index();
          int anchor1 = this.anchorNodes[1].index();
          int anchor2 = this.anchorNodes[2].index();
          if (this.smartInitialPlacement) {
            // Each anchor pair contributes two candidate points, in slots 0-1, 2-3 and 4-5.
            this.placeAnchors(0, 1, 0);
            this.placeAnchors(0, 2, 2);
            this.placeAnchors(1, 2, 4);
            this.placeTriangle(index);
          } else {
            this.posX[index] = (this.posX[anchor0] + this.posX[anchor1] + this.posX[anchor2]) / 3.0D;
            this.posY[index] = (this.posY[anchor0] + this.posY[anchor1] + this.posY[anchor2]) / 3.0D;
          }

          // Two anchor-force steps using the same step-size logic and normalization as relaxLevel.
          for (int step = 2; step > 0; --step) {
            this.applyAnchorForce(node, 3);
            this.updateStep(node);
            // The raw force is saved before it is scaled, so the next updateStep compares raw
            // forces.
            this.prevForceX[index] = this.forceX[index];
            this.prevForceY[index] = this.forceY[index];
            this.lastForceMagnitude[index] = this.forceMagnitude[index];
            this.forceX[index] *= this.stepSize[index];
            this.forceY[index] *= this.stepSize[index];
            if (this.forceMagnitude[index] != 0.0D) {
              // Dividing by the magnitude makes the move exactly stepSize long: a force of (3, 4)
              // with step 10 becomes (6, 8).
              this.forceX[index] /= this.forceMagnitude[index];
              this.forceY[index] /= this.forceMagnitude[index];
            }

            this.posX[index] += this.forceX[index];
            this.posY[index] += this.forceY[index];
          }
        }

        // Only level 0 uses real edge attraction and repulsion, for finalRounds - 1 passes; level
        // l > 0 gets (rounds - 1) * (1 + l * l) passes, e.g. 9 * 5 = 45 for level 2 with rounds
        // 10.
        if (level < 1) {
          for (int round = this.finalRounds - 1; round > 0; --round) {
            this.relaxLevel(level, true);
          }
        } else {
          for (int round = (this.rounds - 1) * (1 + level * level); round > 0; --round) {
            this.relaxLevel(level, false);
          }
        }
      }

      if (this.nodeSizeAware) {
        this.preferredEdgeLength = originalEdgeLength;
      }

      // Index i in the working arrays matches nodeArray[i], the same mapping initialize used to
      // seed them.
      for (int i = this.nodeCount - 1; i >= 0; --i) {
        graph.setCenter(this.nodeArray[i], this.posX[i], this.posY[i]);
      }

      // Drops the per-node arrays so they are not held between layout runs.
      this.releaseArrays();
      return;
    }
    if (graph != null) {
      LayoutTool.resetPaths(graph, true);
    }
  }

  private void releaseArrays() {
    this.nodeArray = null;
    this.queue = null;
    this.visitMarks = null;
    this.bfsLevel = null;
    this.forceX = null;
    this.forceY = null;
    this.stepSize = null;
    this.lastForceMagnitude = null;
    this.forceMagnitude = null;
    this.prevForceX = null;
    this.prevForceY = null;
    this.prevAlignment = null;
    this.posX = null;
    this.posY = null;
    this.maxNeighbors = null;
    this.neighborhoods = null;
    this.anchorNodes = null;
    this.anchorDistances = null;
    this.levelSizes = null;
    this.orderedNodes = null;
    this.nodeLevel = null;
  }

  // places the node at the center of the smallest triangle formed by the six candidate anchor points
  private void placeTriangle(int index) {
    // The table is symmetric, so each pair is computed once and stored in both cells.
    for (int i = 0; i < 6; ++i) {
      for (int j = i + 1; j < 6; ++j) {
        this.distTable[i][j] = this.distTable[j][i] = Math.sqrt((this.anchorX[i] - this.anchorX[j]) * (this.anchorX[i] - this.anchorX[j]) + (this.anchorY[i] - this.anchorY[j]) * (this.anchorY[i] - this.anchorY[j]));
      }
    }

    double minPerimeter = Double.MAX_VALUE;

    // Checks all 20 triples of the six points and keeps the first one with the smallest perimeter.
    for (int i = 0; i < 6; ++i) {
      for (int j = i + 1; j < 6; ++j) {
        for (int k = j + 1; k < 6; ++k) {
          double perimeter = this.distTable[i][j] + this.distTable[i][k] + this.distTable[j][k];
          if (perimeter < minPerimeter) {
            minPerimeter = perimeter;
            this.triangleIndices[0] = i;
            this.triangleIndices[1] = j;
            this.triangleIndices[2] = k;
          }
        }
      }
    }

    this.posX[index] = (this.anchorX[this.triangleIndices[0]] + this.anchorX[this.triangleIndices[1]] + this.anchorX[this.triangleIndices[2]]) / 3.0D;
    this.posY[index] = (this.anchorY[this.triangleIndices[0]] + this.anchorY[this.triangleIndices[1]] + this.anchorY[this.triangleIndices[2]]) / 3.0D;
  }

  // computes the two intersection points of the circles around two anchors and stores them at slot and slot + 1
  private void placeAnchors(int first, int second, int slot) {
    int firstIndex = this.anchorNodes[first].index();
    int secondIndex = this.anchorNodes[second].index();
    double dx = this.posX[secondIndex] - this.posX[firstIndex];
    double dy = this.posY[secondIndex] - this.posY[firstIndex];
    // The radius is half the BFS distance times the ideal length: an anchor two hops away with L
    // 40 gives radius 40.
    double firstRadius = this.anchorDistances[first] * this.preferredEdgeLength * 0.5F;
    double secondRadius = this.anchorDistances[second] * this.preferredEdgeLength * 0.5F;
    double distance = Math.sqrt(dx * dx + dy * dy);
    if (distance > 0.0D) {
      // Distance from the first anchor to the foot of the common chord, (r1² + d² − r2²) / (2d):
      // for r1 3, r2 4, d 5 it is 1.8, and the half-chord height below is 2.4.
      double along = (secondRadius * secondRadius - firstRadius * firstRadius - distance * distance) / (-2.0D * distance);
      double heightSquared = firstRadius * firstRadius - along * along;
      double ratio;
      if (heightSquared > 0.0D) {
        ratio = Math.sqrt(heightSquared);
        // The two points lie at that foot plus or minus the height along the perpendicular of the
        // unit direction (dx, dy) / d.
        this.anchorX[slot] = this.posX[firstIndex] + (dx * along + dy * ratio) / distance;
        this.anchorY[slot] = this.posY[firstIndex] + (dy * along - dx * ratio) / distance;
        this.anchorX[++slot] = this.posX[firstIndex] + (dx * along - dy * ratio) / distance;
        this.anchorY[slot] = this.posY[firstIndex] + (dy * along + dx * ratio) / distance;
      } else {
        // The circles do not meet, so one point is put on the line through the anchors, midway
        // between the nearest circle boundaries: for disjoint circles with r1 1, r2 1 and d 4 the
        // ratio is 0.5, giving the midpoint.
        if (firstRadius > secondRadius + distance) {
          ratio = (firstRadius + secondRadius + distance) / (2.0D * distance);
        } else if (secondRadius > firstRadius + distance) {
          ratio = (-firstRadius + (distance - secondRadius)) / (2.0D * distance);
        } else {
          ratio = (firstRadius + (distance - secondRadius)) / (2.0D * distance);
        }

        this.anchorX[slot] = this.anchorX[slot + 1] = this.posX[firstIndex] + dx * ratio;
        this.anchorY[slot] = this.anchorY[slot + 1] = this.posY[firstIndex] + dy * ratio;
      }
    } else {
      // The anchors coincide, so both candidates fall on the anchor itself.
      this.anchorX[slot] = this.anchorX[slot + 1] = this.posX[firstIndex];
      this.anchorY[slot] = this.anchorY[slot + 1] = this.posY[firstIndex];
    }
  }

  /**
   * Computes every displacement of the level from the current positions before moving any node, so
   * the order of nodes within the level does not affect the forces.
   */
  private void relaxLevel(int level, boolean useEdgeForces) {
    int levelSize = this.levelSizes[level];

    for (int i = 0; i < levelSize; ++i) {
      if (useEdgeForces) {
        this.computeEdgeForce(this.orderedNodes[i], level);
      } else {
        this.computeNeighborForce(this.orderedNodes[i], level);
      }

      // forceX now holds the fresh raw force, which updateStep compares with prevForceX from the
      // previous step.
      this.updateStep(this.orderedNodes[i]);
      int index = this.orderedNodes[i].index();
      this.prevForceX[index] = this.forceX[index];
      this.prevForceY[index] = this.forceY[index];
      this.lastForceMagnitude[index] = this.forceMagnitude[index];
      this.forceX[index] *= this.stepSize[index];
      this.forceY[index] *= this.stepSize[index];
      if (this.forceMagnitude[index] != 0.0D) {
        this.forceX[index] /= this.forceMagnitude[index];
        this.forceY[index] /= this.forceMagnitude[index];
      }
    }

    for (int i = 0; i < levelSize; ++i) {
      int index = this.orderedNodes[i].index();
      this.posX[index] += this.forceX[index];
      this.posY[index] += this.forceY[index];
    }
  }

  // places the nodes of the coarsest level on a circle and centers them around the origin
  private void placeInitialNodes() {
    int topLevel = this.levelCount - 1;
    int topLevelSize = this.levelSizes[topLevel];
    double sumX = 0.0D;
    double sumY = 0.0D;
    // The radius grows with the number of levels and uses L/4 in integer division: 3 levels and L
    // 40 give 8 * 10 = 80.
    double radius = (1 << this.levelCount) * (this.preferredEdgeLength / 4);

    // Spreads the coarsest nodes evenly, with node 0 at (0, radius), and builds their
    // neighborhoods for the top-level relaxation.
    for (int i = 0; i < this.initialNodeCount; ++i) {
      Node node = this.orderedNodes[i];
      this.posX[node.index()] = Math.sin(i * Math.PI * 2.0D / this.initialNodeCount) * radius;
      this.posY[node.index()] = Math.cos(i * Math.PI * 2.0D / this.initialNodeCount) * radius;
      this.collectNeighbors(node);
    }

    // The top level has exactly initialNodeCount nodes, as set up by buildHierarchy, so this loop
    // covers the same nodes as the one above.
    for (int i = 0; i < topLevelSize; ++i) {
      sumX += this.posX[this.orderedNodes[i].index()];
      sumY += this.posY[this.orderedNodes[i].index()];
    }

    double centerX = sumX / topLevelSize;
    double centerY = sumY / topLevelSize;

    for (int i = 0; i < topLevelSize; ++i) {
      this.posX[this.orderedNodes[i].index()] = this.posX[this.orderedNodes[i].index()] - centerX;
      this.posY[this.orderedNodes[i].index()] = this.posY[this.orderedNodes[i].index()] - centerY;
    }
  }

  private void initialize(LayoutGraph graph) {
    this.graph = graph;
    if (this.deterministic) {
      // A fixed seed makes the random offsets used for coincident nodes repeat from run to run.
      this.random = new YRandom(42L);
    } else {
      this.random = new YRandom();
    }

    LayoutTool.resetPaths(graph, true);
    this.nodeCount = graph.nodeCount();
    this.visitStamp = 0;
    this.queue = new BoundedQueue(this.nodeCount + 1);
    this.visitMarks = new int[this.nodeCount];
    this.bfsLevel = new int[this.nodeCount];
    this.anchorNodes = new Node[3];
    this.anchorDistances = new int[3];
    // Recomputed here because preferredEdgeLength may have been enlarged for node-size-aware mode.
    this.squaredIdealLength = (double)(this.preferredEdgeLength * this.preferredEdgeLength);
    this.repulsionConstant = this.squaredIdealLength * (double)this.preferredEdgeLength / (2.0D * this.laxity);
    this.spacingFactor = 1.0D / (2.0D * this.laxity * (double)this.preferredEdgeLength);
    this.initialNodeCount = Math.min(this.nodeCount, this.initialNodeCount);
    this.hierarchy = buildHierarchy(graph, this.initialNodeCount);
    this.levelCount = this.hierarchy.levelCount;
    this.levelSizes = this.hierarchy.levelSizes;
    this.orderedNodes = this.hierarchy.nodes;
    this.nodeLevel = this.hierarchy.nodeLevels;
    this.stepSize = new double[this.nodeCount];
    this.lastForceMagnitude = new double[this.nodeCount];
    this.forceMagnitude = new double[this.nodeCount];
    this.forceX = new double[this.nodeCount];
    this.forceY = new double[this.nodeCount];
    this.prevForceX = new double[this.nodeCount];
    this.prevForceY = new double[this.nodeCount];
    this.prevAlignment = new double[this.nodeCount];
    this.posX = new double[this.nodeCount];
    this.posY = new double[this.nodeCount];
    // Needs levelSizes and levelCount, so it must run after the hierarchy is built.
    this.computeNeighborCounts();
    this.neighborhoods = new Neighborhood[this.nodeCount][this.levelCount];

    for (int i = 0; i < this.nodeCount; ++i) {
      this.stepSize[i] = (double)this.initialTemperature;
      // Starting the alignment at 1 lets the first measured alignment count as keeping its
      // direction.
      this.prevAlignment[i] = 1.0D;
      this.prevForceX[i] = 0.0D;
      this.prevForceY[i] = 0.0D;
      this.forceX[i] = 0.0D;
      this.forceY[i] = 0.0D;
      // Positions start from the current node centers; placeInitialNodes and the insertion loop
      // overwrite them for the nodes they handle.
      this.posX[i] = graph.getCenterX(this.nodeArray[i]);
      this.posY[i] = graph.getCenterY(this.nodeArray[i]);
    }
  }

  /**
   * Each anchor k hops away is wanted at k * L; the factor (dist² / (k² L²) − 1) / (dist · k)
   * pulls the node in when farther and pushes it out when nearer: with L 40, k 1 and dist 80 it is
   * 3/80, a pull of length 3.
   */
  private void applyAnchorForce(Node node, int anchorCount) {
    int index = node.index();
    double x = this.posX[index];
    double y = this.posY[index];
    double sumX = 0.0D;
    double sumY = 0.0D;

    for (int i = anchorCount - 1; i >= 0; --i) {
      int anchorIndex = this.anchorNodes[i].index();
      double dx = this.posX[anchorIndex] - x;
      double dy = this.posY[anchorIndex] - y;
      double distSquared = dx * dx + dy * dy;
      // An anchor at the same spot has no direction and is skipped.
      if (distSquared > 0.0D) {
        int distance = this.anchorDistances[i];
        double factor = (distSquared / (distance * distance * this.squaredIdealLength) - 1.0D) / (Math.sqrt(distSquared) * distance);
        sumX += factor * dx;
        sumY += factor * dy;
      }
    }

    this.forceX[index] = sumX;
    this.forceY[index] = sumY;
    this.forceMagnitude[index] = Math.sqrt(sumX * sumX + sumY * sumY);
  }

  /**
   * Uses the same distance-scaled spring as applyAnchorForce, with each neighbor's stored BFS
   * distance as its weight.
   */
  private void computeNeighborForce(Node node, int level) {
    int index = node.index();
    Node[] neighbors = this.neighborhoods[index][level].neighbors;
    int[] weights = this.neighborhoods[index][level].weights;
    double sumX = 0.0D;
    double sumY = 0.0D;

    for (int i = this.maxNeighbors[level] - 1; i >= 0; --i) {
      int neighborIndex = neighbors[i].index();
      int weight = weights[i];
      // Slots that were never filled keep weight 0 and are skipped.
      if (weight != 0) {
        double dx = this.posX[neighborIndex] - this.posX[index];
        double dy = this.posY[neighborIndex] - this.posY[index];
        double distSquared = dx * dx + dy * dy;
        // Coincident nodes get a random offset drawn with bounds -0.5 and 0.5 and a fixed squared
        // distance of 0.01, so the factor never divides by zero.
        if (distSquared == 0.0D) {
          dx = this.random.nextDouble(-0.5D, 0.5D);
          dy = this.random.nextDouble(-0.5D, 0.5D);
          distSquared = 0.01D;
        }

        double factor = (distSquared / (weight * weight * this.squaredIdealLength) - 1.0D) / (Math.sqrt(distSquared) * weight);
        sumX += dx * factor;
        sumY += dy * factor;
      }
    }

    this.forceX[index] = sumX;
    this.forceY[index] = sumY;
    this.forceMagnitude[index] = Math.sqrt(sumX * sumX + sumY * sumY);
  }

  /**
   * Each edge pulls with magnitude dist² / (2·laxity·L) and each stored neighbor pushes with L³ /
   * (2·laxity·dist²); for a single pair these balance where dist⁴ = L⁴, i.e. at distance L.
   */
  private void computeEdgeForce(Node node, int level) {
    int index = node.index();
    Node[] neighbors = this.neighborhoods[index][level].neighbors;
    double sumX = 0.0D;
    double sumY = 0.0D;

    // Incoming and outgoing edges are summed alike, so edge direction does not matter; a self-loop
    // gives a zero vector.
    for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
      int otherIndex = edge.source().index();
      double dx = this.posX[otherIndex] - this.posX[index];
      double dy = this.posY[otherIndex] - this.posY[index];
      double factor = Math.sqrt(dx * dx + dy * dy) * this.spacingFactor;
      sumX += dx * factor;
      sumY += dy * factor;
    }

    for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
      int otherIndex = edge.target().index();
      double dx = this.posX[otherIndex] - this.posX[index];
      double dy = this.posY[otherIndex] - this.posY[index];
      double factor = Math.sqrt(dx * dx + dy * dy) * this.spacingFactor;
      sumX += dx * factor;
      sumY += dy * factor;
    }

    for (int i = this.maxNeighbors[level] - 1; i >= 0; --i) {
      int neighborIndex = neighbors[i].index();
      // The vector points from the neighbor to the node, so the positive factor pushes the node
      // away.
      double dx = this.posX[index] - this.posX[neighborIndex];
      double dy = this.posY[index] - this.posY[neighborIndex];
      double distSquared = dx * dx + dy * dy;
      if (distSquared == 0.0D) {
        dx = this.random.nextDouble(-0.5D, 0.5D);
        dy = this.random.nextDouble(-0.5D, 0.5D);
        distSquared = 0.01D;
      }

      double factor = this.repulsionConstant / (distSquared * Math.sqrt(distSquared));
      sumX += dx * factor;
      sumY += dy * factor;
    }

    this.forceX[index] = sumX;
    this.forceY[index] = sumY;
    this.forceMagnitude[index] = Math.sqrt(sumX * sumX + sumY * sumY);
  }

  // adapts the step size depending on whether the force keeps its direction
  private void updateStep(Node node) {
    int index = node.index();
    double step = this.stepSize[index];
    double lastMagnitude = this.lastForceMagnitude[index];
    double magnitude = this.forceMagnitude[index];
    // Skipped while either magnitude is zero, such as on the first step, when lastForceMagnitude
    // is still 0.
    if (magnitude != 0.0D && lastMagnitude != 0.0D) {
      // The alignment is the cosine of the angle between the current and previous forces, between
      // -1 and 1.
      double alignment = (this.forceX[index] * this.prevForceX[index] + this.forceY[index] * this.prevForceY[index]) / (magnitude * lastMagnitude);
      double newStep;
      // When the alignment keeps its sign from the previous step, the step changes by 0.45 times
      // it, otherwise by 0.15 times it: step 10 with alignment 1 after 1 becomes 10.45, and with
      // alignment -0.5 after a positive one becomes 9.925.
      if (this.prevAlignment[index] * alignment > 0.0D) {
        newStep = step + alignment * 0.45D;
      } else {
        newStep = step + alignment * 0.15D;
      }

      this.prevAlignment[index] = alignment;
      this.stepSize[index] = newStep;
    }
  }

  private void computeNeighborCounts() {
    double threshold = 10000.0D;
    int firstSmallLevel = 0;
    // The neighbor budget is twice the edge count, but at least 10000.
    double edgeBudget = (double)(this.graph.E() * 2);
    if (edgeBudget < threshold) {
      edgeBudget = threshold;
    }

    for (int level = 0; level < this.levelCount; ++level) {
      // Finds the first level with at most 100 nodes, since 100² is the threshold.
      if (this.levelSizes[level] * this.levelSizes[level] - threshold <= 0.0D) {
        firstSmallLevel = level;
        break;
      }
    }

    this.maxNeighbors = new int[this.levelCount];

    for (int level = 0; level < this.levelCount; ++level) {
      if (level >= firstSmallLevel) {
        // Levels of at most 100 nodes store every other node of the level, but never fewer than
        // initialNodeCount - 1 slots.
        this.maxNeighbors[level] = Math.max(this.levelSizes[level] - 1, this.initialNodeCount - 1);
      } else {
        // Larger levels share the budget per node, capped at size - 1: level 0 with 1000 nodes and
        // budget 10000 gets 2 * 10000 / 1000 = 20.
        this.maxNeighbors[level] = Math.max(this.initialNodeCount - 1, Math.min((int)(interpolate(level, 0, 2, 10000, 1) * edgeBudget / this.levelSizes[level]), this.levelSizes[level] - 1));
      }
    }

    // Level 0 gets twice its count, capped at nodeCount - 1; in the example above this gives 40.
    this.maxNeighbors[0] = Math.min(2 * this.maxNeighbors[0], this.nodeCount - 1);
  }

  /**
   * Linear interpolation between (lowerBound, lowerResult) and (upperBound, upperResult), clamped
   * to lowerResult below the range and upperResult above it; level 1 on (0, 2, 10000, 1) gives
   * 1.9999.
   */
  private static final double interpolate(int value, int lowerBound, int lowerResult, int upperBound, int upperResult) {
    if (value <= lowerBound) {
      return (double)lowerResult;
    }
    if (lowerBound <= value && value <= upperBound) {
      return (double)(upperResult - lowerResult) / (upperBound - lowerBound) * (value - lowerBound) + lowerResult;
    }
    return (double)upperResult;
  }

  // breadth-first search from the node that fills its per-level neighborhoods and picks up to three anchors on coarser levels
  private void collectNeighbors(Node node) {
    // A new stamp means marks left by earlier searches no longer count as visited.
    int stamp = ++this.visitStamp;
    int index = node.index();
    this.queue.clear();
    boolean anchorsComplete = false;
    int anchorCount = 0;
    int maxAnchors = 3;
    int firstOpenLevel = 0;
    // fillCounts[l] is the number of slots already filled in the node's level-l neighborhood.
    int[] fillCounts = new int[this.nodeLevel[index] + 1];

    // Fresh storage for every level the node belongs to, from its own level down to 0.
    for (int level = this.nodeLevel[index]; level >= 0; --level) {
      this.neighborhoods[index][level] = new Neighborhood();
      this.neighborhoods[index][level].neighbors = new Node[this.maxNeighbors[level]];
      this.neighborhoods[index][level].weights = new int[this.maxNeighbors[level]];
    }

    int distance = 1;
    Node current = node;

    do {
      this.visitMarks[current.index()] = stamp;
      boolean incoming = true;
      // Incoming edges are scanned first, then outgoing ones, so the search ignores edge
      // direction.
      Edge edge = current.firstInEdge();
      if (edge == null) {
        edge = current.firstOutEdge();
        incoming = false;
      }

      while (edge != null) {
        Node neighbor = incoming ? edge.source() : edge.target();
        int neighborIndex = neighbor.index();
        if (this.visitMarks[neighborIndex] != stamp) {
          this.visitMarks[neighborIndex] = stamp;
          this.queue.append(neighbor);
          // Stored so the node's own neighbors get distance + 1 when it is dequeued.
          this.bfsLevel[neighborIndex] = distance;
          // A neighbor joins the node's neighborhoods only on levels both nodes belong to.
          int maxLevel = Math.min(this.nodeLevel[neighborIndex], this.nodeLevel[index]);

          // Levels below firstOpenLevel are full; it advances only when the lowest open level has
          // no room left.
          for (int level = firstOpenLevel; level <= maxLevel; ++level) {
            if (fillCounts[level] < this.maxNeighbors[level]) {
              this.neighborhoods[index][level].neighbors[fillCounts[level]] = neighbor;
              this.neighborhoods[index][level].weights[fillCounts[level]++] = distance;
            } else if (level == firstOpenLevel) {
              ++firstOpenLevel;
            }
          }

          // Anchors are the first three reached nodes on a strictly coarser level, in BFS order,
          // so their distances never decrease.
          if (!anchorsComplete && anchorCount < maxAnchors && this.nodeLevel[neighborIndex] > this.nodeLevel[index]) {
            this.anchorDistances[anchorCount] = distance;
            this.anchorNodes[anchorCount++] = neighbor;
            if (anchorCount == maxAnchors) {
              anchorsComplete = true;
            }
          }
        }

        if (incoming) {
          edge = edge.nextInEdge();
          if (edge == null) {
            incoming = false;
            edge = current.firstOutEdge();
          }
          continue;
        }
        edge = edge.nextOutEdge();
      }

      // The connected component is exhausted; for a top-level node no coarser node exists, so its
      // search always ends here.
      if (this.queue.isEmpty()) {
        return;
      }

      current = (Node)this.queue.dequeue();
      // The search goes on while an anchor is still missing or any of the node's levels still has
      // room.
      distance = this.bfsLevel[current.index()] + 1;
    } while ((!anchorsComplete || firstOpenLevel <= this.nodeLevel[index]) && this.queue.size() >= 0);
  }

  public boolean isSmartInitialPlacement() {
    return this.smartInitialPlacement;
  }

  public void setSmartInitialPlacement(boolean smartInitialPlacement) {
    this.smartInitialPlacement = smartInitialPlacement;
  }

  public boolean isDeterministic() {
    return this.deterministic;
  }

  public void setDeterministic(boolean deterministic) {
    this.deterministic = deterministic;
  }

  public double getLaxity() {
    return this.laxity;
  }

  public void setLaxity(double laxity) {
    this.laxity = laxity;
  }

  public boolean isNodeSizeAware() {
    return this.nodeSizeAware;
  }

  public void setNodeSizeAware(boolean nodeSizeAware) {
    this.nodeSizeAware = nodeSizeAware;
  }

  // selects the nodes of the next coarser level: result[0] holds their count, result[i + 1] is 1 for a selected node
  static int[] computeLevels(LayoutGraph graph, Node[] nodes, int count, int level) {
    // The exclusion radius doubles per level; the BFS below covers distances below depth, so level
    // 1 excludes direct neighbors and level 2 nodes up to 3 hops away.
    int depth = 1 << level;
    int selectedCount = 0;
    int[] result = new int[count + 1];
    // -1 marks a node of the previous level that is still undecided.
    Arrays.fill(result, -1);
    BoundedQueue reached = new BoundedQueue(graph.N());
    BoundedQueue workQueue = new BoundedQueue(graph.N() + depth + 1);
    // Maps node.index() to the node's position in the ordered array.
    int[] positions = new int[graph.N()];

    for (int i = 0; i < nodes.length; ++i) {
      positions[nodes[i].index()] = i;
    }

    int[] marks = new int[graph.N()];

    // Greedy pass in array order: each undecided node is selected and every node within range of
    // it is excluded.
    for (int i = 0; i < count; ++i) {
      if (result[i + 1] == -1) {
        // The mark i + 1 is unique per call, so marks never needs clearing between searches.
        markBfs(graph, nodes[i], depth, i + 1, workQueue, marks, reached);
        ++selectedCount;
        result[i + 1] = 1;
        // Removes the start node, which is always the first one reached, so it keeps its selected
        // flag.
        reached.dequeue();

        while (!reached.isEmpty()) {
          int position = positions[((Node)reached.dequeue()).index()];
          // Reached nodes beyond the previous level's prefix are ignored.
          if (position < count) {
            result[position + 1] = 0;
          }
        }
      }
    }

    result[0] = selectedCount;
    return result;
  }

  // collects all nodes within the given number of BFS layers around the start node
  static void markBfs(LayoutGraph graph, Node start, int depth, int mark, BoundedQueue workQueue, int[] marks, BoundedQueue reached) {
    workQueue.clear();
    workQueue.enqueue(start);
    // The null entry separates one BFS layer from the next.
    workQueue.enqueue(null);

    while (!workQueue.isEmpty()) {
      Node current = (Node)workQueue.dequeue();
      if (current == null) {
        // At a layer boundary, stops once depth layers are done or nothing else is queued.
        if (--depth == 0 || workQueue.isEmpty()) {
          return;
        }
        if (!workQueue.isEmpty()) {
          // Queues a sentinel for the next layer and carries on with that layer's first node.
          workQueue.enqueue(null);
          current = (Node)workQueue.dequeue();
          if (current == null) {
            return;
          }
        }
      }

      reached.enqueue(current);
      marks[current.index()] = mark;

      for (Edge edge = current.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        Node other = edge.target();
        int otherIndex = other.index();
        // -mark means queued and mark means processed, so each node is queued at most once per
        // search.
        if (marks[otherIndex] != mark && marks[otherIndex] != -mark) {
          workQueue.enqueue(other);
          marks[otherIndex] = -mark;
        }
      }

      for (Edge edge = current.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
        Node other = edge.source();
        int otherIndex = other.index();
        if (marks[otherIndex] != mark && marks[otherIndex] != -mark) {
          workQueue.enqueue(other);
          marks[otherIndex] = -mark;
        }
      }
    }
  }

  private static final LevelInfo buildHierarchy(LayoutGraph graph, int minLevelSize) {
    int nodeCount = graph.nodeCount();
    // There are floor(log10 n) + 2 levels at most: 500 nodes give 4 and 50 give 3.
    int levelCount = (int)(Math.log(nodeCount) / Math.log(10.0D)) + 2;
    int[] levelSizes = new int[levelCount];
    int[] nodeLevels = new int[nodeCount];
    LevelInfo info = new LevelInfo();
    Node[] nodes = Sorting.sortNodesByDegree(graph);

    for (int i = 0; i < nodeCount; ++i) {
      nodeLevels[i] = 0;
    }

    levelSizes[0] = nodeCount;

    for (int level = 1; level < levelCount; ++level) {
      // Each level is chosen from the prefix holding the previous level.
      int[] selection = computeLevels(graph, nodes, levelSizes[level - 1], level);
      levelSizes[level] = selection[0];
      int selectedPosition = 0;

      for (int i = 1; i <= levelSizes[level - 1]; ++i) {
        if (selection[i] == 1) {
          nodeLevels[nodes[i - 1].index()] = level;
          // Swaps only touch positions at or before i - 1, so the later entries of selection still
          // describe the nodes at their positions.
          swapNodes(nodes, selectedPosition++, i - 1);
        }
      }

      // A level with at most minLevelSize nodes is padded up to exactly minLevelSize by promoting
      // the following nodes, and becomes the top level, which ends the loop; with minimum 3 and 2
      // selected, the node at position 2 is promoted.
      if (levelSizes[level] < minLevelSize + 1) {
        for (int i = levelSizes[level]; i < minLevelSize; ++i) {
          nodeLevels[nodes[i].index()] = level;
        }

        levelSizes[level] = minLevelSize;
        levelCount = level + 1;
      }
    }

    // A top level that is still too large is cut to minLevelSize and its extra nodes are moved
    // back down one level.
    if (levelSizes[levelCount - 1] > minLevelSize) {
      for (int i = minLevelSize; i < levelSizes[levelCount - 1]; ++i) {
        nodeLevels[nodes[i].index()] = levelCount - 2;
      }

      levelSizes[levelCount - 1] = minLevelSize;
    }

    info.levelCount = levelCount;
    info.levelSizes = levelSizes;
    info.nodes = nodes;
    info.nodeLevels = nodeLevels;
    return info;
  }

  private static void swapNodes(Node[] nodes, int first, int second) {
    Node node = nodes[first];
    nodes[first] = nodes[second];
    nodes[second] = node;
  }

  /**
   * Result of buildHierarchy: level count, prefix sizes, the ordered nodes and each node's
   * coarsest level.
   */
  static final class LevelInfo {
    int levelCount;
    int[] levelSizes;
    Node[] nodes;
    int[] nodeLevels;
  }

  /**
   * Parallel arrays of a node's neighbors on one level and their BFS distances; slots that were
   * never filled keep weight 0.
   */
  static final class Neighborhood {
    Node[] neighbors;
    int[] weights;
  }
}
