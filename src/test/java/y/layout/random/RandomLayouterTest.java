/*
 * Checks that random placement keeps every node wholly inside the given bounds and that a fixed
 * seed reproduces the same placement. After the first run each center x is recorded and the node
 * is moved to the origin, so the second run can only match by computing the same positions again.
 */
package y.layout.random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;

import org.junit.Test;

import y.base.Node;
import y.layout.DefaultLayoutGraph;

public class RandomLayouterTest {
  @Test
  public void placesNodesInsideBoundsAndRepeatsForSameSeed() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] nodes = new Node[6];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = g.createNode();
      // Widths grow 20, 30, … 70, so each node needs a different amount of room inside the 400 by
      // 200 bounds.
      g.setSize(nodes[i], 20 + 10 * i, 30);
      if (i > 0) {
        g.createEdge(nodes[i - 1], nodes[i]);
      }
    }
    RandomLayouter layouter = new RandomLayouter();
    layouter.setLayoutBounds(new Rectangle(100, 50, 400, 200));
    layouter.setSeed(42);
    layouter.doLayout(g);
    double[] xs = new double[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      // The bounds are rebuilt here rather than read back from the layouter, so the check does not
      // depend on what the layouter returns.
      assertTrue(new Rectangle(100, 50, 400, 200).contains(g.getRectangle(nodes[i]).getX(), g.getRectangle(nodes[i]).getY(),
                                                            g.getWidth(nodes[i]), g.getHeight(nodes[i])));
      xs[i] = g.getCenterX(nodes[i]);
      g.setLocation(nodes[i], 0, 0);
    }
    layouter.doLayout(g);
    for (int i = 0; i < nodes.length; i++) {
      assertEquals(xs[i], g.getCenterX(nodes[i]), 1e-9);
    }
  }
}
