/*
 * Runs the multi-stage organic layouter once with its default stages and once with a pipeline
 * assembled by hand, and checks a layout state object on its own. The hand-built case shows the
 * set-up order: construct with false, add plugins, add an iteration stage, then call doLayout. The
 * iteration count is read from getContext after the layout.
 */
package y.layout.organic.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static y.layout.organic.OrganicGraphs.assertNoOverlaps;
import static y.layout.organic.OrganicGraphs.grid;
import static y.layout.organic.OrganicGraphs.meanEdgeGap;

import org.junit.Test;

import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;

public class OrganicMultiStageLayouterTest {
  @Test
  public void defaultStagesLayOutEdgesAtThePreferredLength() {
    LayoutGraph graph = grid(4, 3);
    OrganicMultiStageLayouter layouter = new OrganicMultiStageLayouter();
    layouter.setEdgeLength(60);
    layouter.doLayout(graph);
    assertNoOverlaps(graph);
    assertEquals(60, meanEdgeGap(graph), 15);
    // A positive count shows the default stages actually iterated.
    assertTrue(layouter.getContext().getIterationCount() > 0);
  }

  @Test
  public void modelStagePullsNodesIntoItsCircleWithinTheIterationBudget() {
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    for (int i = 0; i < 6; i++) {
      // Six nodes at radius 500 around the origin, at angles of 0 to 5 radians.
      graph.setCenter(graph.createNode(), 500 * Math.cos(i), 500 * Math.sin(i));
    }
    OrganicMultiStageLayouter layouter = new OrganicMultiStageLayouter(false);
    layouter.addPlugin(new DefaultPlugins());
    DefaultTerminationCriterion criterion = new DefaultTerminationCriterion();
    criterion.setMaxIterations(100);
    // With no minimal movement, the limit of 100 iterations is what ends the run, as the count
    // check below expects.
    criterion.setMinMovement(0);
    layouter.addPlugin(criterion);
    RadialModel model = new RadialModel();
    model.setRadius(150);
    model.setOffset(20);
    layouter.addIterationStage(new ModelStage(model, ModelStage.RANGE_RELATIVE, 0, 1));
    layouter.doLayout(graph);

    assertEquals(100, layouter.getContext().getIterationCount());
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      double distance = graph.getCenter(nc.node()).distanceTo(new YPoint(0, 0));
      // Every node must end between 50 and 150 from the origin, down from its start at 500.
      assertTrue(distance > 50 && distance < 150);
    }
  }

  @Test
  public void disposedStateStillAppliesItsPositions() {
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    Node v = graph.createNode();
    LayoutGraphState state = new LayoutGraphState(graph);
    state.getNodeState(v).setX(40);
    state.dispose(); // the layouter releases the state before finishLayout applies it
    // The x of 40 set before dispose must reach the graph's centre exactly.
    state.applyTo(graph);
    assertEquals(40, graph.getCenterX(v), 0);
  }
}
