/*
 * Runs several layout stages on a DefaultLayoutGraph and checks what each stage adds around a core
 * layouter whose own effect is known. The stages cover component arrangement, parallel edges,
 * subgraphs, line wrapping, swimlanes, label models, label translation, orientation, LayoutTool
 * helpers, buffered layout and port constraints. node creates 20 x 20 nodes at a given centre.
 * RowLayouter, Core and mover give simple core behaviour, so each assertion can isolate the
 * surrounding stage.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.util.DataProviderAdapter;

public class LayoutJobsTest {
  /**
   * JUnit makes a new instance for each test, so every test starts with an empty graph.
   */
  private final DefaultLayoutGraph g = new DefaultLayoutGraph();

  private Node node(double cx, double cy) {
    Node v = g.createNode();
    // The size is set before the centre so that the node is positioned with its final 20 x 20 box.
    g.setSize(v, 20, 20);
    g.setCenter(v, cx, cy);
    return v;
  }

  /** Puts all visible nodes in one row at the origin; records whether it saw self-loops. */
  static class RowLayouter extends CanonicMultiStageLayouter {
    boolean sawSelfLoop;

    public boolean canLayoutCore(LayoutGraph graph) {
      return true;
    }

    /**
     * This places node i's top-left corner at (40 * i, 0), leaving 20 units between neighbouring
     * 20-wide nodes. It also records any self-loop still present when the core runs.
     */
    public void doLayoutCore(LayoutGraph graph) {
      int i = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        graph.setLocation(nc.node(), 40 * i++, 0);
      }
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        sawSelfLoop |= ec.edge().isSelfLoop();
      }
    }
  }

  /** A core layouter that can lay out every graph. */
  abstract static class Core implements Layouter {
    public boolean canLayout(LayoutGraph graph) {
      return true;
    }
  }

  private static Layouter mover(final double dx, final double dy) {
    // This core layouter shifts every node by (dx, dy) and leaves edges alone.
    return new Core() {
      public void doLayout(LayoutGraph graph) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          graph.moveBy(nc.node(), dx, dy);
        }
      }
    };
  }

  private Rectangle2D box(Node[] nodes) {
    NodeList list = new NodeList();
    for (int i = 0; i < nodes.length; i++) {
      list.add(nodes[i]);
    }
    // The bounding box covers only the given nodes, so each component can be measured on its own.
    return LayoutTool.getBoundingBox(g, list.nodes());
  }

  @Test
  public void componentsDoNotOverlap() {
    // The three components are a two-node edge, a three-node path and a single node carrying a
    // self-loop, all starting at (0, 0).
    Node[][] components = {{node(0, 0), node(0, 0)}, {node(0, 0), node(0, 0), node(0, 0)}, {node(0, 0)}};
    g.createEdge(components[0][0], components[0][1]);
    g.createEdge(components[1][0], components[1][1]);
    g.createEdge(components[1][1], components[1][2]);
    Edge loop = g.createEdge(components[2][0], components[2][0]);
    RowLayouter layouter = new RowLayouter();
    layouter.doLayout(g);
    for (int i = 0; i < components.length; i++) {
      for (int j = i + 1; j < components.length; j++) {
        assertFalse(box(components[i]).intersects(box(components[j])));
      }
    }
    // The stage around the core must hide self-loops from it and afterwards route the loop with
    // three points.
    assertFalse(layouter.sawSelfLoop);
    assertEquals(3, g.getLayout(loop).pointCount());
  }

  @Test
  public void parallelEdgesAreRoutedApart() {
    Node a = node(0, 0);
    Node b = node(200, 0);
    Edge e1 = g.createEdge(a, b);
    Edge e2 = g.createEdge(a, b);
    ParallelEdgeLayouter layouter = new ParallelEdgeLayouter();
    layouter.setLineDistance(10);
    layouter.doLayout(g);
    YList p1 = g.getPathList(e1);
    YList p2 = g.getPathList(e2);
    // Both the first and the last path points of the two parallel edges must be exactly the
    // 10-unit line distance apart in y.
    assertEquals(10, Math.abs(((YPoint) p1.first()).y - ((YPoint) p2.first()).y), 1e-6);
    assertEquals(10, Math.abs(((YPoint) p1.last()).y - ((YPoint) p2.last()).y), 1e-6);
  }

  @Test
  public void subgraphLayouterMovesOnlySelectedNodes() {
    Node a = node(0, 0);
    Node b = node(50, 0);
    Node c = node(100, 0);
    g.createEdge(a, c);
    NodeMap selected = g.createNodeMap();
    selected.setBool(a, true);
    selected.setBool(b, true);
    g.addDataProvider(Layouter.SELECTED_NODES, selected);
    // Only a and b are selected, so only they move down by 100. The graph afterwards still holds
    // all 3 nodes and the edge a-c, which crosses the selection border.
    new SubgraphLayouter(mover(0, 100)).doLayout(g);
    assertEquals(100, g.getCenterY(a), 1e-9);
    assertEquals(100, g.getCenterY(b), 1e-9);
    assertEquals(0, g.getCenterY(c), 1e-9);
    assertEquals(3, g.nodeCount());
    assertEquals(1, g.edgeCount());
  }

  @Test
  public void lineWrapperBreaksALongRow() {
    Node prev = null;
    // This chain of 16 nodes spans x from -10 to 760 (770 wide) at a height of 20.
    for (int i = 0; i < 16; i++) {
      Node v = node(50 * i, 0);
      if (prev != null) {
        g.createEdge(prev, v);
      }
      prev = v;
    }
    GraphLayoutLineWrapper wrapper = new GraphLayoutLineWrapper();
    wrapper.setTargetRatio(1);
    wrapper.doLayout(g);
    Rectangle2D bounds = LayoutTool.getBoundingBox(g, g.nodes(), g.edges());
    Set rows = new HashSet();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      rows.add(new Double(g.getCenterY(nc.node())));
    }
    assertTrue(rows.size() > 1);
    // Before wrapping the ratio is 770 / 20 = 38.5, and after wrapping it must drop below half of
    // that, 19.25.
    assertTrue(bounds.getWidth() / bounds.getHeight() < 770 / 20.0 / 2);
  }

  @Test
  public void swimlanesPutConnectedLanesNextToEachOther() {
    // Node i goes into lane i % 3, so lane 0 holds nodes 0 and 3, lane 1 holds 1 and 4, and lane 2
    // holds 2 and 5.
    final Swimlanes.SwimlaneRepresentant[] lanes = new Swimlanes.SwimlaneRepresentant[3];
    final NodeMap laneOf = g.createNodeMap();
    Node[] nodes = new Node[6];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = node(0, 0);
      if (i < 3) {
        lanes[i] = new Swimlanes.SwimlaneRepresentant(i, true);
      }
      laneOf.set(nodes[i], lanes[i % 3]);
    }
    // lanes 0 and 2 are linked by three edges, lane 1 by none
    g.createEdge(nodes[0], nodes[2]);
    g.createEdge(nodes[3], nodes[5]);
    g.createEdge(nodes[0], nodes[5]);
    Swimlanes.arrangeSwimlanes(g, laneOf);
    Set positions = new HashSet();
    for (int i = 0; i < 3; i++) {
      positions.add(new Integer(lanes[i].getSwimlanePos()));
    }
    assertEquals(3, positions.size());
    // All three lanes get distinct positions, and the two linked lanes must be neighbours.
    assertEquals(1, Math.abs(lanes[0].getSwimlanePos() - lanes[2].getSwimlanePos()));
  }

  @Test
  public void sliderModelCandidatesLieOnTheEdge() {
    Node a = node(0, 0);
    Node b = node(200, 0);
    Edge e = g.createEdge(a, b);
    SliderEdgeLabelModel model = new SliderEdgeLabelModel(SliderEdgeLabelModel.CENTER_SLIDER);
    EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
    label.setBox(new YRectangle(0, 0, 20, 10));
    label.setLabelModel(model);
    YList candidates = model.getLabelCandidates(label, g.getLayout(e), g.getLayout(a), g.getLayout(b));
    assertTrue(candidates.size() > 2);
    LabelCandidate last = null;
    for (int i = 0; i < candidates.size(); i++) {
      last = (LabelCandidate) candidates.elementAt(i);
      YRectangle box = last.getBoundingBox();
      assertEquals(0, box.y + box.height / 2, 1e-6);
      // The nodes are 20 wide and centred at x 0 and 200, so their borders are at 10 and 190.
      // Every candidate must lie between those borders and be centred on the edge line y = 0.
      assertTrue(box.x >= 10 && box.x + box.width <= 190);
    }
    // The wanted box is 2 units right of and 3 units below the last candidate.
    // createModelParameter must snap it to that candidate, so placing it yields the candidate's
    // location.
    YRectangle wanted = new YRectangle(last.getBoundingBox().x + 2, 3, 20, 10);
    Object param = model.createModelParameter(wanted, g.getLayout(e), g.getLayout(a), g.getLayout(b));
    assertEquals(last.getBoundingBox().getLocation(),
                 model.getLabelPlacement(wanted, g.getLayout(e), g.getLayout(a), g.getLayout(b), param));
  }

  @Test
  public void sliderModelOffersTheSourceCornerWhenTheNodesHideTheEdge() {
    Node a = node(0, 0);
    // Nodes only 5 apart overlap and hide the edge, so the model offers a single candidate at the
    // source node's top-left corner, (-10, -10).
    Node b = node(5, 0);
    Edge e = g.createEdge(a, b);
    SliderEdgeLabelModel model = new SliderEdgeLabelModel(SliderEdgeLabelModel.SIDE_SLIDER);
    EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
    label.setBox(new YRectangle(0, 0, 20, 10));
    YList candidates = model.getLabelCandidates(label, g.getLayout(e), g.getLayout(a), g.getLayout(b));
    assertEquals(1, candidates.size());
    LabelCandidate c = (LabelCandidate) candidates.first();
    assertSame(label, c.getOwner());
    assertEquals(new YPoint(g.getLayout(a).getX(), g.getLayout(a).getY()), c.getBoundingBox().getLocation());
    assertEquals(c.getBoundingBox().getLocation(), model.getLabelPlacement(label.getBox(), g.getLayout(e),
        g.getLayout(a), g.getLayout(b), c.getModelParameter()));
  }

  @Test
  public void labelTranslatorHandsLabelsToTheCoreAndBack() {
    Node a = node(0, 0);
    Node b = node(200, 0);
    Edge e = g.createEdge(a, b);
    EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
    label.setBox(new YRectangle(0, 0, 20, 10));
    label.setLabelModel(new FreeEdgeLabelModel());
    // The free parameter (30, -20) gives label bounds at (30, -20). After mover(50, 30) the
    // placement must be (30 + 50, -20 + 30) = (80, 10).
    label.setModelParameter(new YPoint(30, -20));
    g.setLabelLayout(e, new EdgeLabelLayout[]{label});
    final Object[] seen = new Object[1];
    LabelLayoutTranslator translator = new LabelLayoutTranslator();
    translator.setCoreLayouter(new AbstractLayoutStage(mover(50, 30)) {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        // The core reads the label data that the translator published under EDGE_LABEL_LAYOUT_KEY
        // before it runs the mover.
        seen[0] = ((Object[]) graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY).get(graph.firstEdge()))[0];
        doLayoutCore(graph);
      }
    });
    translator.doLayout(g);
    LabelLayoutData data = (LabelLayoutData) seen[0];
    assertEquals(new YRectangle(30, -20, 20, 10), data.getBounds());
    assertEquals(new YPoint(80, 10), label.getLabelModel().getLabelPlacement(
      label.getBox(), g.getLayout(e), g.getLayout(a), g.getLayout(b), label.getModelParameter()));
    // Once the translator finishes, the provider it added must be gone.
    assertTrue(g.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) == null);
  }

  @Test
  public void orientationTurnsTopToBottomIntoLeftToRight() {
    Node a = node(0, 0);
    Node b = node(0, 0);
    final Edge e = g.createEdge(a, b);
    // Node b is widened to 60 so the test can check that rotating the layout keeps the node's own
    // width.
    g.setSize(b, 60, 20);
    // Every edge gets a strong east source port constraint.
    DataProvider east = new DataProviderAdapter() {
      public Object get(Object o) {
        return PortConstraint.create(PortConstraint.EAST, true);
      }
    };
    g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, east);
    final byte[] side = new byte[1];
    OrientationLayouter layouter = new OrientationLayouter(OrientationLayouter.LEFT_TO_RIGHT);
    layouter.setCoreLayouter(new Core() {
      public void doLayout(LayoutGraph graph) {
        int i = 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          graph.setCenter(nc.node(), 0, 100 * i++);
        }
        graph.setSourcePointRel(e, new YPoint(0, 10));
        // The core sees the constraint in its own top-to-bottom frame, so east arrives as south.
        side[0] = PortConstraint.getSPC(graph, e).getSide();
      }
    });
    layouter.doLayout(g);
    // After turning back, the core's vertical step of 100 becomes a horizontal one, and the source
    // point (0, 10) becomes (10, 0). The original constraint provider is also restored.
    assertEquals(PortConstraint.SOUTH, side[0]);
    assertTrue(g.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY) == east);
    assertEquals(g.getCenterY(a), g.getCenterY(b), 1e-9);
    assertEquals(100, g.getCenterX(b) - g.getCenterX(a), 1e-9);
    assertEquals(60, g.getWidth(b), 1e-9);
    assertEquals(new YPoint(10, 0), g.getSourcePointRel(e));
  }

  @Test
  public void layoutToolBoundsResetAndSelfLoops() {
    Node a = node(0, 0);
    Node b = node(100, 0);
    Edge e = g.createEdge(a, b);
    YList bends = new YList();
    bends.add(new YPoint(50, 80));
    g.setPoints(e, bends);
    g.setTargetPointRel(e, new YPoint(-10, 0));
    // The nodes span x -10 to 110 and y -10 to 10, and the bend at y 80 extends the box to a
    // height of 90. The target port at x 90 stays inside, which gives (-10, -10, 120, 90).
    assertEquals(new Rectangle2D.Double(-10, -10, 120, 90), LayoutTool.getBoundingBox(g, g.nodes(), g.edges()));
    // resetPaths removes the bends and moves the target port back to the node centre.
    LayoutTool.resetPaths(g);
    assertEquals(0, g.getLayout(e).pointCount());
    assertEquals(g.getCenter(b), g.getTargetPointAbs(e));
    Edge loop = g.createEdge(a, a);
    LayoutTool.routeSelfLoop(g, loop);
    assertEquals(3, g.getLayout(loop).pointCount());
    for (int i = 0; i < 3; i++) {
      // All three loop points lie outside node a, while the source port stays inside it.
      assertFalse(g.getRectangle(a).contains(g.getLayout(loop).getPoint(i)));
    }
    assertTrue(g.getRectangle(a).contains(g.getSourcePointAbs(loop)));
  }

  @Test
  public void bufferedLayouterWorksOnACopy() {
    Node a = node(0, 0);
    Node b = node(100, 0);
    g.createEdge(a, b);
    NodeMap marks = g.createNodeMap();
    marks.setBool(b, true);
    g.addDataProvider("mark", marks);
    final boolean[] copySeesMark = new boolean[1];
    BufferedLayouter buffered = new BufferedLayouter(new Core() {
      public void doLayout(LayoutGraph graph) {
        // The copy carries the "mark" provider, so the core sees b's mark on the copied last node.
        copySeesMark[0] = graph.getDataProvider("mark").getBool(graph.lastNode());
        mover(0, 50).doLayout(graph);
      }
    });
    // calcLayout computes the result on the copy and leaves the graph itself unchanged.
    GraphLayout result = buffered.calcLayout(g);
    assertTrue(copySeesMark[0]);
    assertEquals(0, g.getCenterY(b), 1e-9);
    // The node layout reports the top-left corner, so centre 50 minus half the height of 10 gives
    // 40.
    assertEquals(40, result.getNodeLayout(b).getY(), 1e-9);
    buffered.doLayout(g);
    assertEquals(50, g.getCenterY(b), 1e-9);
  }

  @Test
  public void portConstraintsComeFromTheirKeysAndSketch() {
    Node a = node(0, 0);
    Node b = node(100, 0);
    Edge e = g.createEdge(a, b);
    assertTrue(PortConstraint.getSPC(g, e) == null);
    // With (true, true) the result is a strong east constraint, matching b lying east of a. With
    // (false, false) it is a weak west one, matching a lying west of b.
    PortConstraint pc = new PortConstraintConfigurator().createPortConstraintFromSketch(g, e, true, true);
    assertTrue(pc.isAtEast() && pc.isStrong() && !pc.isAtAnySide());
    pc = new PortConstraintConfigurator().createPortConstraintFromSketch(g, e, false, false);
    assertTrue(pc.isAtWest() && !pc.isStrong());
    assertTrue(PortConstraint.create(PortConstraint.ANY_SIDE).isAtAnySide());
    PortCandidate candidate = PortCandidate.createCandidate(10, 0, PortConstraint.EAST, 1);
    // Under left-to-right orientation, the east candidate with offset (10, 0) becomes a south one
    // with y offset 10.
    assertEquals(PortConstraint.SOUTH, candidate.getDirectionForLayoutOrientation(OrientationLayouter.LEFT_TO_RIGHT));
    assertEquals(10, candidate.getYOffsetForLayoutOrientation(OrientationLayouter.LEFT_TO_RIGHT), 1e-9);
  }

  @Test
  public void discreteAndFreeNodeLabelModelsPlaceAroundTheNode() {
    Node a = node(50, 50);
    NodeLayout nl = g.getLayout(a);
    DiscreteNodeLabelModel model = new DiscreteNodeLabelModel(
      DiscreteNodeLabelModel.NORTH | DiscreteNodeLabelModel.SOUTH_EAST | DiscreteNodeLabelModel.CENTER, 4);
    YRectangle size = new YRectangle(0, 0, 10, 6);
    assertEquals(new Integer(DiscreteNodeLabelModel.CENTER), model.getDefaultParameter());
    // The node box spans 40 to 60 on both axes. North therefore gives x = 50 - 5 = 45 and y = 40 -
    // 4 - 6 = 30, south-east gives 60 + 4 = 64 on both axes, and centre gives (45, 47).
    assertEquals(new YPoint(45, 30), model.getLabelPlacement(size, nl, new Integer(DiscreteNodeLabelModel.NORTH)));
    assertEquals(new YPoint(64, 64), model.getLabelPlacement(size, nl, new Integer(DiscreteNodeLabelModel.SOUTH_EAST)));
    assertEquals(new YPoint(45, 47), model.getLabelPlacement(size, nl, model.getDefaultParameter()));
    // A box at (70, 60) lies nearest the south-east position.
    assertEquals(new Integer(DiscreteNodeLabelModel.SOUTH_EAST),
                 model.createModelParameter(new YRectangle(70, 60, 10, 6), nl));
    // West is not in the mask, so its parameter is invalid.
    assertFalse(model.isParameterValid(new Integer(DiscreteNodeLabelModel.WEST)));
    NodeLabelLayoutImpl label = new NodeLabelLayoutImpl();
    label.setBox(size);
    // There is one candidate for each of the three allowed positions.
    assertEquals(3, model.getLabelCandidates(label, nl).size());

    FreeNodeLabelModel free = new FreeNodeLabelModel();
    Object param = free.createModelParameter(new YRectangle(70, 20, 10, 6), nl);
    g.moveBy(a, 5, 5);
    // The free parameter keeps the box's offset from the node, so moving the node by (5, 5) moves
    // (70, 20) to (75, 25).
    assertEquals(new YPoint(75, 25), free.getLabelPlacement(size, nl, param));
  }

  @Test
  public void edgeOppositeLabelFacesAwayFromTheEdges() {
    Node a = node(0, 0);
    Node b = node(100, 0);
    g.createEdge(a, b);
    EdgeOppositeNodeLabelModel model = new EdgeOppositeNodeLabelModel(g, a);
    YPoint p = model.getLabelPlacement(new YRectangle(0, 0, 10, 6), g.getLayout(a), model.getDefaultParameter());
    // Node a's only edge leaves to the east, so the label goes to the west. Its right side sits at
    // -14, four units left of the node's left side at -10, and it is centred vertically (-3 + 6 /
    // 2 = 0).
    assertEquals(new YPoint(-24, -3), p);
  }
}
