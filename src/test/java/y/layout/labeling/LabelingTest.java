/*
 * Checks label placement: SALabeling moving node and edge labels apart, the candidate positions of
 * SliderEdgeLabelModel, the rectangle geometry of OverlapArea and RectangleGeometry, and
 * LabelPlacer with its occupancy grid. The helpers nodeWithLabel and edge build the input. The two
 * box helpers turn a label's model parameter into the absolute rectangle where the model puts the
 * label, so they reflect whatever parameter the labeler last chose. SALabeling runs in
 * deterministic mode in every test that uses it.
 */
package y.layout.labeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.geom.YVector;
import y.layout.DefaultLayoutGraph;
import y.layout.DiscreteNodeLabelModel;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelLayoutImpl;
import y.layout.FreeNodeLabelModel;
import y.layout.LabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelLayoutImpl;
import y.layout.SliderEdgeLabelModel;
import y.util.DataProviderAdapter;

public class LabelingTest {
  private final DefaultLayoutGraph graph = new DefaultLayoutGraph();

  private NodeLabelLayoutImpl nodeWithLabel(double x, double y) {
    Node v = graph.createNode();
    graph.setSize(v, 30, 30);
    graph.setCenter(v, x, y);
    NodeLabelLayoutImpl label = new NodeLabelLayoutImpl();
    label.setBox(new YRectangle(0, 0, 50, 12));
    // A discrete model with five positions and distance 2 between the label and the node.
    label.setLabelModel(new DiscreteNodeLabelModel(DiscreteNodeLabelModel.NORTH | DiscreteNodeLabelModel.SOUTH
        | DiscreteNodeLabelModel.EAST | DiscreteNodeLabelModel.WEST | DiscreteNodeLabelModel.CENTER, 2));
    // default: all labels on the east side, where each overlaps its right neighbour
    label.setModelParameter(new Integer(DiscreteNodeLabelModel.EAST));
    graph.setLabelLayout(v, new NodeLabelLayout[] {label});
    return label;
  }

  /** A horizontal edge from (0, 0) to (length, 0). */
  private Edge edge(double length) {
    Node s = graph.createNode();
    Node t = graph.createNode();
    graph.setCenter(s, 0, 0);
    graph.setCenter(t, length, 0);
    return graph.createEdge(s, t);
  }

  private YRectangle box(NodeLabelLayout label) {
    // Asks the model where the label goes for its current parameter and pairs that point with the
    // label's size.
    Node v = graph.getFeature(label);
    YPoint p = label.getLabelModel().getLabelPlacement(label.getBox(), graph.getLayout(v), label.getModelParameter());
    return new YRectangle(p, label.getBox());
  }

  private YRectangle box(EdgeLabelLayout label) {
    Edge e = graph.getFeature(label);
    YPoint p = label.getLabelModel().getLabelPlacement(label.getBox(), graph.getLayout(e),
        graph.getLayout(e.source()), graph.getLayout(e.target()), label.getModelParameter());
    return new YRectangle(p, label.getBox());
  }

  private static boolean overlap(YRectangle a, YRectangle b) {
    // Only a positive area counts, so rectangles that merely touch do not overlap; see
    // overlapAndDistanceGeometry.
    return OverlapArea.computeOverlap(a, b) > 0;
  }

  @Test
  public void labelsEndFreeOfEachOtherAndOfNodes() {
    List labels = new ArrayList();
    for (int i = 0; i < 4; i++) {
      // Four nodes in a 2 by 2 grid with centers (0, 0), (60, 0), (0, 80) and (60, 80).
      labels.add(nodeWithLabel(60 * (i % 2), 80 * (i / 2)));
    }
    // Before labeling, the 50-wide east label of node 0, whose right side is at x = 15, reaches
    // into node 1, which spans x 45 to 75.
    assertEquals(true, overlap(box((NodeLabelLayout) labels.get(0)), graph.getRectangle(graph.getNodeArray()[1])));
    SALabeling labeling = new SALabeling();
    // Deterministic mode makes repeated runs give the same placement.
    labeling.setDeterministicModeEnabled(true);
    labeling.doLayout(graph);
    for (int i = 0; i < labels.size(); i++) {
      YRectangle b = box((NodeLabelLayout) labels.get(i));
      for (int j = i + 1; j < labels.size(); j++) {
        assertFalse(overlap(b, box((NodeLabelLayout) labels.get(j))));
      }
      for (int k = 0; k < graph.N(); k++) {
        // A label is not checked against its own node.
        if (graph.getNodeArray()[k] != graph.getFeature((NodeLabelLayout) labels.get(i))) {
          assertFalse(overlap(b, graph.getRectangle(graph.getNodeArray()[k])));
        }
      }
    }
  }

  @Test
  public void twoLabelsOfOneEdgeTakeDifferentCandidates() {
    Edge e = edge(150);
    EdgeLabelLayoutImpl[] labels = new EdgeLabelLayoutImpl[2];
    for (int i = 0; i < 2; i++) {
      labels[i] = new EdgeLabelLayoutImpl();
      labels[i].setBox(new YRectangle(0, 0, 40, 12));
      labels[i].setLabelModel(new SliderEdgeLabelModel(SliderEdgeLabelModel.SIDE_SLIDER));
    }
    graph.setLabelLayout(e, labels);
    // Both labels start on the same box, so the labeler has to move at least one of them.
    assertEquals(box(labels[0]), box(labels[1]));
    SALabeling labeling = new SALabeling();
    labeling.setDeterministicModeEnabled(true);
    labeling.doLayout(graph);
    assertNotEquals(labels[0].getModelParameter(), labels[1].getModelParameter());
    assertFalse(overlap(box(labels[0]), box(labels[1])));
  }

  @Test
  public void sideSliderCandidatesStandOffTheEdgeInLayers() {
    Edge e = edge(100);
    EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
    label.setBox(new YRectangle(0, 0, 30, 10));
    SliderEdgeLabelModel model = new SliderEdgeLabelModel(SliderEdgeLabelModel.SIDE_SLIDER);
    // Sets the distances to 5 and 20; the candidate gaps found below are 5 and 10.
    model.setDistances(5, 20);
    YList candidates = model.getLabelCandidates(label, graph.getLayout(e), graph.getLayout(e.source()),
        graph.getLayout(e.target()));
    // A TreeSet sorts the gaps and removes duplicates, so candidates on both sides with equal gaps
    // count once.
    Set gaps = new TreeSet();
    for (YCursor c = candidates.cursor(); c.ok(); c.next()) {
      YRectangle b = ((LabelCandidate) c.current()).getBoundingBox();
      assertFalse(overlap(b, graph.getRectangle(e.source())));
      // the gap between the edge (y = 0) and the box on its side
      gaps.add(new Double(b.getY() < 0 ? -b.getY() - b.getHeight() : b.getY()));
    }
    // the first layer at the edge distance, further layers up to the threshold
    assertEquals("[5.0, 10.0]", gaps.toString());
  }

  @Test
  public void onlySelectedLabelsMove() {
    final NodeLabelLayoutImpl left = nodeWithLabel(0, 0);
    NodeLabelLayoutImpl right = nodeWithLabel(60, 0);
    Object before = right.getModelParameter();
    graph.addDataProvider("selected", new DataProviderAdapter() {
      public boolean getBool(Object label) {
        // Marks only the left label as selected under the key "selected".
        return label == left;
      }
    });
    SALabeling labeling = new SALabeling();
    labeling.setDeterministicModeEnabled(true);
    labeling.setSelection("selected");
    labeling.doLayout(graph);
    // The unselected right label keeps its parameter, so only the selected one may move to resolve
    // the overlap.
    assertEquals(before, right.getModelParameter());
    assertFalse(overlap(box(left), box(right)));
    assertFalse(overlap(box(left), graph.getRectangle(graph.getFeature(right))));
  }

  @Test
  public void overlapAndDistanceGeometry() {
    YRectangle a = new YRectangle(0, 0, 10, 10);
    // The overlap is the shared 5 by 5 square, area 25, while boxes sharing only the side x = 10
    // give 0.
    assertEquals(25, OverlapArea.computeOverlap(a, new YRectangle(5, 5, 10, 10)), 1e-9);
    assertEquals(0, OverlapArea.computeOverlap(a, new YRectangle(10, 0, 5, 5)), 1e-9);
    // The gap from corner (10, 10) to (13, 14) is 3 by 4, so the distance is 5; a box inside gives
    // 0.
    assertEquals(5, RectangleGeometry.distance(a, new YRectangle(13, 14, 1, 1)), 1e-9);
    assertEquals(0, RectangleGeometry.distance(a, new YRectangle(5, 5, 1, 1)), 1e-9);
  }

  @Test
  public void listedLabelIsMovedOffANode() {
    Node a = graph.createNode();
    graph.setSize(a, 30, 30);
    graph.setCenter(a, 0, 0);
    Node b = graph.createNode();
    graph.setSize(b, 30, 30);
    graph.setCenter(b, 50, 0);
    NodeLabelLayoutImpl label = new NodeLabelLayoutImpl();
    label.setLabelModel(new FreeNodeLabelModel());
    label.setBox(new YRectangle(40, -5, 20, 10));
    label.setModelParameter(new FreeNodeLabelModel.ModelParameter(55, 10));
    graph.setLabelLayout(a, new NodeLabelLayout[] {label});
    YList list = new YList();
    // Only the listed label is placed.
    list.add(label);
    new LabelPlacer().placeLabels(graph, list);
    YRectangle placed = box(label);
    // The placed label must overlap neither the neighbour b nor its own node a.
    assertFalse(overlap(placed, graph.getRectangle(b)));
    assertFalse(overlap(placed, graph.getRectangle(a)));
  }

  @Test
  public void obstaclesAreFoundWhereTheyLie() {
    // each cell a diagonal segment passes through is occupied, in every direction of travel
    double[][] segments = {{0, 0, 100, 30}, {100, 30, 0, 0}, {0, 0, 30, 100}, {30, 100, 0, 0}};
    for (int k = 0; k < segments.length; k++) {
      double[] s = segments[k];
      LabelPlacer.OccupancyGrid grid = new LabelPlacer.OccupancyGrid(-2, -2, 16, 16);
      LabelPlacer.rasterizeSegment(grid, s[0], s[1], s[2], s[3], 10);
      for (int i = 0; i <= 100; i++) {
        // 101 sample points from the start to the end, both included.
        double x = s[0] + (s[2] - s[0]) * i / 100;
        double y = s[1] + (s[3] - s[1]) * i / 100;
        // With cell size 10 a point maps to cell (floor(x / 10), floor(y / 10)); (50, 15) lands in
        // cell (5, 1).
        assertTrue(x + "," + y, grid.isSet((int) Math.floor(x / 10), (int) Math.floor(y / 10)));
      }
    }
    // a node lying wholly inside the search region
    LabelPlacer.LabelRegion region = new LabelPlacer().new LabelRegion(new YPoint(0, 0), 100, 100, new YVector(1, 0));
    // The rectangle from (40, 40) to (50, 50) lies wholly inside the 100 by 100 region and must
    // still count as intersecting.
    assertTrue(region.intersectsRectangle(new YRectangle(40, 40, 10, 10), 0));
  }

  @Test
  public void leastOverlapToTheLeftIsTaken() {
    // everything is occupied but one cell left of the label
    LabelPlacer.OccupancyGrid occupancy = new LabelPlacer.OccupancyGrid(0, 0, 21, 21);
    occupancy.markRect(0, 0, 20, 20);
    occupancy.setCell(3, 10, false);
    LabelPlacer.OccupancyGrid label = new LabelPlacer.OccupancyGrid(10, 10, 2, 1);
    // The label covers cells (10, 10) and (11, 10) in one row.
    label.setCell(10, 10, true);
    label.setCell(11, 10, true);
    assertTrue(label.placeWithin(occupancy, 11, 10, 1, 9, null, true));
    // A shift of -7 moves the label's first cell from 10 to 3, the only free cell.
    assertEquals(-7, label.getShiftX());
    assertEquals(0, label.getShiftY());
  }
}
