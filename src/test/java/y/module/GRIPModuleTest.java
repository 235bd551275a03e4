package y.module;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.view.Graph2D;
import y.view.Graph2DView;

/** Issue 14, job 1: GRIPModule lays out a graph shown in a view with the options of its OptionHandler. */
public class GRIPModuleTest {
  private final Graph2D g = new Graph2D();

  private double meanEdgeLength() {
    double sum = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      sum += Math.hypot(g.getCenterX(e.source()) - g.getCenterX(e.target()),
          g.getCenterY(e.source()) - g.getCenterY(e.target()));
    }
    return sum / g.edgeCount();
  }

  @Test
  public void gripLaysOutWithTheOptionsOfItsHandler() {
    new Graph2DView(g).setSize(400, 300);
    Node first = g.createNode(0, 0), prev = first;
    for (int i = 1; i < 8; i++) {
      Node v = g.createNode(i, 0);
      g.createEdge(prev, v);
      prev = v;
    }
    g.createEdge(prev, first);
    GRIPModule m = new GRIPModule();
    m.getOptionHandler().getItem("DETERMINISTIC_MODE").setValue(Boolean.TRUE);
    m.getOptionHandler().getItem("PREFERRED_EDGE_LENGTH").setValue(new Integer(40));
    m.setMorphingEnabled(false);
    m.start(g);
    double shortEdges = meanEdgeLength();
    assertTrue(shortEdges > 20 && shortEdges < 80);

    m.getOptionHandler().getItem("PREFERRED_EDGE_LENGTH").setValue(new Integer(200));
    m.setMorphingEnabled(true);
    m.start(g);
    assertTrue(meanEdgeLength() > 3 * shortEdges);

    m.setOptionHandler(null);
    assertEquals(200, m.getOptionHandler().getInt("PREFERRED_EDGE_LENGTH"));
  }
}
