/*
 * Checks HierarchicLayouter by laying out small graphs and testing the drawing: edges point
 * downwards, nodes do not overlap, ports sit on the sides asked for, and layers, sequences,
 * groups, swim lanes, labels and constraints come out as configured. Nodes from node and nodes
 * start in one row, and most tests configure the shared layouter and run doLayout once or more on
 * the shared graph. The helpers path, pointsDown, crosses and assertNoOverlaps read the computed
 * coordinates, so they only mean something after a layout run.
 */
package y.layout.hierarchic.incremental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;
import y.layout.PortCandidate;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.AsIsLayerer;
import y.layout.hierarchic.ConstraintLayerer;
import y.layout.hierarchic.LeanLayersLayerer;
import y.layout.router.RouterTest;

public class HierarchicLayouterTest {
  private final DefaultLayoutGraph graph = new DefaultLayoutGraph();
  /**
   * Several tests swap the layerer, sequencer or port optimizer of this instance between runs, so
   * a setting stays in force for the later runs of the same test.
   */
  private final HierarchicLayouter layouter = new HierarchicLayouter();

  private Node node(double x, double y) {
    Node v = graph.createNode();
    graph.setSize(v, 30, 30);
    graph.setCenter(v, x, y);
    return v;
  }

  private Node[] nodes(int count) {
    Node[] v = new Node[count];
    for (int i = 0; i < count; i++) {
      // Every node starts in one row at y = 0 with centers 40 apart, which leaves gaps of 10
      // between the 30-wide nodes.
      v[i] = node(40 * i, 0);
    }
    return v;
  }

  private YPoint[] path(Edge e) {
    // The tests take the first entry as the edge's source end and the last as its target end, with
    // the bends between them.
    return (YPoint[]) graph.getPathList(e).toArray(new YPoint[0]);
  }

  private boolean pointsDown(Edge e) {
    YPoint[] p = path(e);
    for (int i = 1; i < p.length; i++) {
      // A step may run level or downwards; only a rise of more than 1e-6 fails, so horizontal
      // segments are allowed.
      if (p[i].y < p[i - 1].y - 1e-6) {
        return false;
      }
    }
    // The end must also lie strictly below the start, so a fully horizontal edge does not count as
    // pointing down.
    return p[0].y < p[p.length - 1].y;
  }

  private void assertAllDown() {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      assertTrue(pointsDown(ec.edge()));
    }
  }

  private boolean crosses(YPoint p, YPoint q, Node v) {
    NodeLayout n = graph.getLayout(v);
    // Compares the axis-parallel box of segment pq with the node box using strict inequalities, so
    // touching a node's border is not a crossing; for the horizontal and vertical segments of
    // these layouts the box is the segment itself.
    return Math.max(p.x, q.x) > n.getX() && Math.min(p.x, q.x) < n.getX() + n.getWidth()
        && Math.max(p.y, q.y) > n.getY() && Math.min(p.y, q.y) < n.getY() + n.getHeight();
  }

  private void assertNoOverlaps() {
    Node[] v = graph.getNodeArray();
    for (int i = 0; i < v.length; i++) {
      for (int j = i + 1; j < v.length; j++) {
        NodeLayout a = graph.getLayout(v[i]);
        // Passes node a's box as the diagonal from its top-left to its bottom-right corner, so
        // crosses tests box against box.
        assertFalse(v[i] + " overlaps " + v[j], crosses(new YPoint(a.getX(), a.getY()),
            new YPoint(a.getX() + a.getWidth(), a.getY() + a.getHeight()), v[j]));
      }
    }
  }

  @Test
  public void layeredDrawing() {
    Node[] v = nodes(4);
    graph.createEdge(v[0], v[1]);
    graph.createEdge(v[0], v[2]);
    graph.createEdge(v[1], v[3]);
    graph.createEdge(v[2], v[3]);
    // Asks for at least 45 between layers; the next assertions measure from a node's bottom (y +
    // 30) to the top of the node in the next layer.
    layouter.setAlgorithmProperty("HierarchicLayouter.minimumLayerDistance", new Double(45));
    layouter.doLayout(graph);
    // In this diamond v[1] and v[2] form one layer, so their centers share a y.
    assertEquals(graph.getCenterY(v[1]), graph.getCenterY(v[2]), 1e-6);
    assertTrue(graph.getY(v[1]) - graph.getY(v[0]) - 30 >= 45 - 1e-6);
    assertTrue(graph.getY(v[3]) - graph.getY(v[2]) - 30 >= 45 - 1e-6);
    assertAllDown();
    assertNoOverlaps();
  }

  @Test
  public void cyclesAndLongEdges() {
    Node[] v = nodes(3);
    graph.createEdge(v[0], v[1]);
    graph.createEdge(v[1], v[2]);
    // The back edge closes the cycle 0, 1, 2, so one edge has to point upwards.
    Edge back = graph.createEdge(v[2], v[0]);
    // Runs from the first layer to the third, past the layer of v[1].
    Edge longEdge = graph.createEdge(v[0], v[2]);
    layouter.doLayout(graph);
    int down = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      down += pointsDown(ec.edge()) ? 1 : 0;
    }
    // Of the four edges exactly three point down; the one left over must be the back edge.
    assertEquals(3, down);
    assertFalse(pointsDown(back));
    YPoint[] p = path(longEdge);
    // More than two points means bends, and no segment may pass through v[1].
    assertTrue(p.length > 2);
    for (int i = 1; i < p.length; i++) {
      assertFalse(crosses(p[i - 1], p[i], v[1]));
    }
  }

  private Node[] sortedByX(Node[] v) {
    // Sorts a copy so the caller's array keeps its order.
    Node[] sorted = (Node[]) v.clone();
    Arrays.sort(sorted, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(graph.getCenterX((Node) o1), graph.getCenterX((Node) o2));
      }
    });
    return sorted;
  }

  @Test
  public void incrementalNodeKeepsTheOrderOfTheOthers() {
    Node[] v = nodes(4);
    for (int i = 1; i < 4; i++) {
      graph.createEdge(v[0], v[i]);
    }
    layouter.doLayout(graph);
    Node[] before = sortedByX(new Node[] {v[1], v[2], v[3]});
    // The new node starts at the origin; its layer is set by the hint and not by this position.
    Node added = node(0, 0);
    graph.createEdge(v[0], added);
    graph.createEdge(added, v[3]);
    NodeMap hints = graph.createNodeMap();
    hints.set(added, layouter.createIncrementalHintsFactory().createLayerIncrementallyHint(added));
    graph.addDataProvider(HierarchicLayouter.INCREMENTAL_HINTS_DPKEY, hints);
    // AsIsLayerer and AsIsSequencer derive layers and order from the current drawing, so the first
    // run's left-to-right order of v[1], v[2] and v[3] is the one that must survive.
    layouter.setLayerer(new OldLayererWrapper(new AsIsLayerer()));
    layouter.setSequencer(new AsIsSequencer());
    layouter.doLayout(graph);
    assertEquals(Arrays.asList(before), Arrays.asList(sortedByX(new Node[] {v[1], v[2], v[3]})));
    assertAllDown();
  }

  @Test
  public void sequencersAndPlacer() {
    Node[] v = nodes(6);
    for (int i = 0; i < 3; i++) {
      // Edges v[0] to v[5], v[1] to v[4] and v[2] to v[3]: a crossing-free drawing must put the
      // bottom row in reverse order of the top row.
      graph.createEdge(v[i], v[5 - i]);
    }
    layouter.doLayout(graph);
    Node[] top = sortedByX(new Node[] {v[0], v[1], v[2]});
    Node[] bottom = sortedByX(new Node[] {v[3], v[4], v[5]});
    for (int i = 0; i < 3; i++) {
      // The i-th top node from the left reaches the i-th bottom node, which means no two of the
      // three edges cross.
      assertEquals(top[i].firstOutEdge().target(), bottom[i]);
    }

    // Moves v[1] to x = 500; the sequencer that keeps the drawn order must then put it rightmost
    // in its layer.
    graph.setCenter(v[1], 500, graph.getCenterY(v[1]));
    layouter.setSequencer(new AsIsSequencer());
    layouter.doLayout(graph);
    assertEquals(v[1], sortedByX(top)[2]);

    final java.util.List order = Arrays.asList(v);
    layouter.setSequencer(new GivenSequenceSequencer(new Comparator() {
      public int compare(Object o1, Object o2) {
        // Orders by descending index, so v[2] comes before v[1] and v[1] before v[0], as checked
        // below.
        return order.indexOf(o2) - order.indexOf(o1);
      }
    }));
    layouter.doLayout(graph);
    assertEquals(Arrays.asList(new Node[] {v[2], v[1], v[0]}), Arrays.asList(sortedByX(top)));

    DefaultLayoutGraph chain = new DefaultLayoutGraph();
    Node a = chain.createNode(), b = chain.createNode(), c = chain.createNode(), d = chain.createNode();
    // A wide a and a small d make the parent wider than its children, which puts the straightness
    // of b to c to the test.
    chain.setSize(a, 80, 30);
    chain.setSize(d, 20, 20);
    chain.createEdge(a, b);
    chain.createEdge(b, c);
    chain.createEdge(a, d);
    new HierarchicLayouter().doLayout(chain);
    assertEquals(chain.getCenterX(b), chain.getCenterX(c), 1e-6);
    // The edge from b to c leaves and enters at one x, so it is a straight vertical line.
    assertEquals(chain.getSourcePointAbs(b.firstOutEdge()).x, chain.getTargetPointAbs(b.firstOutEdge()).x, 1e-6);
  }

  @Test
  public void portsOnTheAskedSides() {
    Node[] v = nodes(7);
    Edge east = graph.createEdge(v[0], v[1]);
    Edge west = graph.createEdge(v[0], v[2]);
    Edge south = graph.createEdge(v[0], v[3]);
    Edge candidate = graph.createEdge(v[5], v[6]);
    EdgeMap spc = graph.createEdgeMap(), tpc = graph.createEdgeMap(), candidates = graph.createEdgeMap();
    // Source sides: east, west and south; together with the target sides below, each of these
    // three edges turns at least once.
    spc.set(east, PortConstraint.create(PortConstraint.EAST));
    spc.set(west, PortConstraint.create(PortConstraint.WEST));
    spc.set(south, PortConstraint.create(PortConstraint.SOUTH));
    tpc.set(south, PortConstraint.create(PortConstraint.EAST));
    tpc.set(east, PortConstraint.create(PortConstraint.WEST));
    tpc.set(west, PortConstraint.create(PortConstraint.NORTH));
    // The second argument is the cost of a candidate: north costs 5 and west 1, so an optimizer
    // that honours candidates takes the west side.
    candidates.set(candidate, Arrays.asList(new PortCandidate[] {
        PortCandidate.createCandidate(PortConstraint.NORTH, 5), PortCandidate.createCandidate(PortConstraint.WEST, 1)}));
    graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, spc);
    graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, tpc);
    graph.addDataProvider(PortCandidate.TARGET_PCLIST_DPKEY, candidates);
    layouter.doLayout(graph);
    // East means the right side (x + 30), west the left side x, north the top y and south the
    // bottom y + 30.
    assertEquals(graph.getX(v[0]) + 30, graph.getSourcePointAbs(east).x, 1e-6);
    assertEquals(graph.getX(v[1]), graph.getTargetPointAbs(east).x, 1e-6);
    assertEquals(graph.getX(v[0]), graph.getSourcePointAbs(west).x, 1e-6);
    assertEquals(graph.getY(v[2]), graph.getTargetPointAbs(west).y, 1e-6);
    assertEquals(graph.getY(v[0]) + 30, graph.getSourcePointAbs(south).y, 1e-6);
    assertEquals(graph.getX(v[3]) + 30, graph.getTargetPointAbs(south).x, 1e-6);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      YPoint[] p = path(ec.edge());
      for (int i = 1; i < p.length; i++) {
        // Each segment must be horizontal or vertical within 1e-6.
        assertTrue(Math.abs(p[i].x - p[i - 1].x) < 1e-6 || Math.abs(p[i].y - p[i - 1].y) < 1e-6);
      }
    }
    layouter.setPortConstraintOptimizer(new PCListOptimizer());
    layouter.doLayout(graph);
    // The target now sits on v[6]'s left side, the cheaper candidate.
    assertEquals(graph.getX(v[6]), graph.getTargetPointAbs(candidate).x, 1e-6);
  }

  private boolean inside(Node v, NodeLayout box) {
    NodeLayout n = graph.getLayout(v);
    // Containment includes the borders.
    return n.getX() >= box.getX() && n.getY() >= box.getY() && n.getX() + n.getWidth() <= box.getX() + box.getWidth()
        && n.getY() + n.getHeight() <= box.getY() + box.getHeight();
  }

  @Test
  public void groupsAndSwimLanes() {
    Node[] v = nodes(5);
    graph.createEdge(v[1], v[2]);
    graph.createEdge(v[3], v[1]);
    graph.createEdge(v[2], v[4]);
    graph.createEdge(v[3], v[4]);
    // v[0] becomes the group of v[1] and v[2]; v[3] and v[4] stay outside and connect to them.
    RouterTest.group(graph, v[0], new Node[] {v[1], v[2]});
    layouter.doLayout(graph);
    assertTrue(inside(v[1], graph.getLayout(v[0])) && inside(v[2], graph.getLayout(v[0])));
    // A zero-length segment at a node's center tests whether that center lies inside the group
    // box.
    assertFalse(crosses(graph.getCenter(v[3]), graph.getCenter(v[3]), v[0]));
    assertFalse(crosses(graph.getCenter(v[4]), graph.getCenter(v[4]), v[0]));

    DefaultLayoutGraph lanes = new DefaultLayoutGraph();
    NodeMap descriptors = lanes.createNodeMap();
    // The lanes' client objects are 2 and 1; the assertions below expect lane[1] left of lane[0]
    // and lane[0] at index 1.
    SwimLaneDescriptor[] lane = {new SwimLaneDescriptor(new Integer(2)), new SwimLaneDescriptor(new Integer(1))};
    Node[] w = new Node[6];
    for (int i = 0; i < w.length; i++) {
      w[i] = lanes.createNode();
      lanes.setSize(w[i], 30, 30);
      // Nodes alternate between the lanes: even indices in lane[0], odd ones in lane[1].
      descriptors.set(w[i], lane[i % 2]);
    }
    for (int i = 0; i + 2 < w.length; i++) {
      // Even i links to the next node in the other lane and odd i to the node two on in the same
      // lane: 0 to 1, 1 to 3, 2 to 3, 3 to 5.
      lanes.createEdge(w[i], w[i + 1 + i % 2]);
    }
    lanes.addDataProvider(HierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, descriptors);
    new HierarchicLayouter().doLayout(lanes);
    assertEquals(1, lane[0].getComputedLaneIndex());
    // lane[1] ends at or before the point where lane[0] starts.
    assertTrue(lane[1].getComputedLanePosition() + lane[1].getComputedLaneWidth() <= lane[0].getComputedLanePosition() + 1e-6);
    for (int i = 0; i < w.length; i++) {
      SwimLaneDescriptor d = lane[i % 2];
      assertTrue(lanes.getX(w[i]) >= d.getComputedLanePosition() - 1e-6);
      assertTrue(lanes.getX(w[i]) + 30 <= d.getComputedLanePosition() + d.getComputedLaneWidth() + 1e-6);
    }
  }

  @Test
  public void edgeGroupsShareTheirFirstSegment() {
    Node[] v = nodes(5);
    EdgeMap groups = graph.createEdgeMap();
    Edge[] grouped = new Edge[3];
    for (int i = 0; i < 3; i++) {
      // Three edges from v[0] share the source group ID g and so should share one port.
      groups.set(grouped[i] = graph.createEdge(v[0], v[i + 1]), "g");
    }
    graph.createEdge(v[3], v[4]);
    Edge single = graph.createEdge(v[0], v[4]);
    graph.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, groups);
    layouter.doLayout(graph);
    YPoint[] first = path(grouped[0]);
    for (int i = 0; i < 3; i++) {
      YPoint[] p = path(grouped[i]);
      assertEquals(first[0], p[0]);
      // The second point keeps the first one's x, so the grouped edges run together along their
      // first segment before they split.
      assertEquals(first[0].x, p[1].x, 1e-6);
      assertTrue(pointsDown(grouped[i]));
    }
    // The ungrouped edge from the same node leaves at a different point.
    assertFalse(first[0].equals(path(single)[0]));
  }

  @Test
  public void leanLayersLayering() {
    Node[] v = nodes(7);
    for (int i = 1; i < 7; i++) {
      // Index (i - 1) / 2 makes a binary tree: v[0] to v[1] and v[2], v[1] to v[3] and v[4], v[2]
      // to v[5] and v[6].
      graph.createEdge(v[(i - 1) / 2], v[i]);
    }
    // Two more edges into v[6], from the root and from a leaf, force it below v[3].
    graph.createEdge(v[0], v[6]);
    graph.createEdge(v[3], v[6]);
    LeanLayersLayerer lean = new LeanLayersLayerer();
    lean.setPreferredLayerWidth(2);
    layouter.setLayerer(new OldLayererWrapper(lean));
    layouter.doLayout(graph);
    assertAllDown();
    assertNoOverlaps();
  }

  @Test
  public void leanLayersKeepTheirWidthWithGroupIdMapsAndCountTheirLayers() {
    Node[] v = nodes(6);
    for (int i = 1; i < 4; i++) {
      graph.createEdge(v[0], v[i]);
    }
    graph.createEdge(v[1], v[4]);
    graph.createEdge(v[1], v[5]);
    // Registers empty group ID maps, so the group ID providers are present while no edge is in a
    // group.
    graph.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, graph.createEdgeMap());
    graph.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, graph.createEdgeMap());
    final LeanLayersLayerer lean = new LeanLayersLayerer();
    lean.setPreferredLayerWidth(2);
    final int[] result = new int[3];
    // Wraps LeanLayersLayerer to record its returned layer count in result[0], the highest layer
    // index plus one in result[1], and the largest number of nodes in one layer in result[2].
    layouter.setLayerer(new OldLayererWrapper(new y.layout.hierarchic.Layerer() {
      public int assignNodeLayer(LayoutGraph g, NodeMap layer, EdgeList reversed) {
        result[0] = lean.assignNodeLayer(g, layer, reversed);
        int[] width = new int[g.N()];
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
          result[1] = Math.max(result[1], layer.getInt(nc.node()) + 1);
          result[2] = Math.max(result[2], ++width[layer.getInt(nc.node())]);
        }
        return result[0];
      }
    }));
    layouter.doLayout(graph);
    // The count the layerer returns must match the layers it actually used.
    assertEquals(result[1], result[0]);
    // No layer may hold more than the preferred width of 2.
    assertTrue(result[2] <= 2);
    assertAllDown();
  }

  @Test
  public void itemFactoryReversesDummyEdgesAndRestoresSwitchedEdges() {
    Node[] v = nodes(2);
    graph.createEdge(v[0], v[1]);
    // Kept before the replacement so the wrapper can hand the real sequencing to it at the end.
    final Sequencer sequencer = layouter.getSequencer();
    final Edge[] restored = new Edge[1];
    final boolean[] reversed = new boolean[1];
    layouter.setSequencer(new Sequencer() {
      public void sequenceNodeLayers(LayoutGraph g, Layers layers, LayoutDataProvider ldp, ItemFactory factory) {
        Edge e = g.firstEdge();
        // A reversed dummy edge from target back to source must be marked reversed in the layout
        // data; it is removed again at once so it does not stay in the layout.
        Edge dummy = factory.createReverseDummyEdge(e.target(), e.source(), e, false, false);
        reversed[0] = ldp.getEdgeData(dummy).isReversed();
        g.removeEdge(dummy);
        // The proxy is taken out of layer 0 before destroying it, and destroying it returns the
        // edge it replaced.
        Node proxy = factory.createSameLayerSwitchProxy(layers.getLayer(0), e);
        layers.getLayer(0).remove(proxy);
        restored[0] = factory.destroySameLayerSwitchProxy(proxy);
        sequencer.sequenceNodeLayers(g, layers, ldp, factory);
      }
    });
    layouter.doLayout(graph);
    assertTrue(reversed[0]);
    // The edge handed back is part of a graph again.
    assertTrue(restored[0].getGraph() != null);
    assertAllDown();
  }

  @Test
  public void selfLoopsAndSameLayerEdges() {
    Node[] v = nodes(4);
    // Moving v[3] down to y = 200 lets AsIsLayerer put it in a lower layer while v[0], v[1] and
    // v[2] share the top layer.
    graph.setCenter(v[3], 0, 200);
    Edge direct = graph.createEdge(v[0], v[1]);
    Edge around = graph.createEdge(v[0], v[2]);
    Edge loop = graph.createEdge(v[0], v[0]);
    graph.createEdge(v[0], v[3]);
    layouter.setLayerer(new OldLayererWrapper(new AsIsLayerer()));
    layouter.setSequencer(new AsIsSequencer());
    layouter.doLayout(graph);
    // The same-layer edge to the right-hand neighbour leaves v[0]'s right side and enters v[1]'s
    // left side.
    assertEquals(graph.getX(v[0]) + 30, graph.getSourcePointAbs(direct).x, 1e-6);
    assertEquals(graph.getX(v[1]), graph.getTargetPointAbs(direct).x, 1e-6);
    YPoint[] p = path(around);
    // The edge to v[2] skips over v[1] in the same layer and must not pass through it.
    for (int i = 1; i < p.length; i++) {
      assertFalse(crosses(p[i - 1], p[i], v[1]));
    }
    p = path(loop);
    // The self-loop leaves v[0]'s top side and ends on its right side.
    assertEquals(graph.getY(v[0]), p[0].y, 1e-6);
    assertEquals(graph.getX(v[0]) + 30, p[p.length - 1].x, 1e-6);
    // Its bends lie above the node and to its right, so the loop runs around the top-right corner.
    assertTrue(p[1].y < graph.getY(v[0]) && p[2].x > graph.getX(v[0]) + 30);
  }

  @Test
  public void edgeLabelsGetTheirOwnPlace() {
    Node[] v = nodes(3);
    Edge e = graph.createEdge(v[0], v[1]);
    graph.createEdge(v[0], v[2]);
    EdgeMap labels = graph.createEdgeMap();
    // A 60 by 20 label on the edge from v[0] to v[1] only.
    LabelLayoutData label = new LabelLayoutData(60, 20);
    labels.set(e, new LabelLayoutData[] {label});
    graph.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, labels);
    layouter.doLayout(graph);
    YRectangle box = label.getBounds();
    // Reads the label bounds as offsets from the source node's center to get absolute corners.
    YPoint min = new YPoint(box.x + graph.getCenterX(v[0]), box.y + graph.getCenterY(v[0]));
    YPoint max = new YPoint(min.x + box.width, min.y + box.height);
    for (int i = 0; i < 3; i++) {
      assertFalse(crosses(min, max, v[i]));
    }
    YPoint[] p = path(e);
    for (int i = 1; i < p.length; i++) {
      // A segment is next to the label when its y range overlaps the label's; the assertion fails
      // when its x range also overlaps it.
      boolean beside = Math.max(p[i].y, p[i - 1].y) > min.y && Math.min(p[i].y, p[i - 1].y) < max.y;
      assertFalse(beside && Math.max(p[i].x, p[i - 1].x) > min.x && Math.min(p[i].x, p[i - 1].x) < max.x);
    }
    // The label sits in the gap between the bottom of v[0] and the top of v[1].
    assertTrue(min.y > graph.getY(v[0]) + 30 && max.y < graph.getY(v[1]));
  }

  @Test
  public void sequenceAndLayeringConstraints() {
    Node[] v = nodes(4);
    for (int i = 1; i < 4; i++) {
      graph.createEdge(v[0], v[i]);
    }
    SequenceConstraintFactory factory = layouter.createSequenceConstraintFactory(graph);
    factory.addPlaceNodeBeforeConstraint(v[1], v[3]);
    factory.addPlaceNodeAtHeadConstraint(v[2]);
    layouter.doLayout(graph);
    factory.dispose();
    // Expected order from left to right: v[2] at the head, then v[3] and v[1].
    assertEquals(Arrays.asList(new Node[] {v[2], v[3], v[1]}), Arrays.asList(sortedByX(new Node[] {v[1], v[2], v[3]})));

    // Puts v[1] above v[2] in the layering.
    graph.createEdge(v[1], v[2]);
    ConstraintLayerer.ConstraintFactory constraints = ConstraintLayerer.createConstraintFactory(graph);
    constraints.addPlaceNodeBelowConstraint(v[0], v[3], 3);
    constraints.addPlaceNodeInSameLayerConstraint(v[3], v[2]);
    NodeMap layer = graph.createNodeMap();
    // v[0] three layers above v[3], v[2] level with v[3] and v[1] above v[2] give four layers,
    // indices 0 to 3.
    assertEquals(4, new ConstraintLayerer().assignNodeLayer(graph, layer, new EdgeList()));
    assertEquals(3, layer.getInt(v[3]) - layer.getInt(v[0]));
    assertEquals(layer.getInt(v[3]), layer.getInt(v[2]));
    assertTrue(layer.getInt(v[1]) < layer.getInt(v[2]));
  }
}
