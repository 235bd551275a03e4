/*
 * Checks that GRIPModule lays out the six-node ring from LayoutModuleTest using the values set on
 * its option handler, once without morphing and once with it. It also checks that a handler
 * replaced by null comes back holding the last chosen edge length.
 */
package y.module;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.view.Graph2D;

/** GRIPModule lays out a graph shown in a view with the options of its OptionHandler. */
public class GRIPModuleTest {
  private final Graph2D g = LayoutModuleTest.ringInView().getGraph2D();

  private double meanEdgeLength() {
    // The sum is divided by edgeCount, so the six ring edges give an average; a graph with no
    // edges would give NaN.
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
    GRIPModule m = new GRIPModule();
    m.getOptionHandler().getItem("DETERMINISTIC_MODE").setValue(Boolean.TRUE);
    m.getOptionHandler().getItem("PREFERRED_EDGE_LENGTH").setValue(new Integer(40));
    m.setMorphingEnabled(false);
    m.start(g);
    double shortEdges = meanEdgeLength();
    // The mean must fall in a band around the preferred length 40.
    assertTrue(shortEdges > 20 && shortEdges < 80);

    m.getOptionHandler().getItem("PREFERRED_EDGE_LENGTH").setValue(new Integer(200));
    m.setMorphingEnabled(true);
    m.start(g);
    // If the first mean was 50, this run must average over 150.
    assertTrue(meanEdgeLength() > 3 * shortEdges);

    m.setOptionHandler(null);
    // The rebuilt handler still reports 200, the value set before the second run.
    assertEquals(200, m.getOptionHandler().getInt("PREFERRED_EDGE_LENGTH"));
  }
}
