/*
 * Tests how LayoutModule runs a layouter on a graph shown in a view. In buffered mode the layouter
 * works on a copy, the result is written back and the view is zoomed to fit. In unbuffered mode it
 * gets the shown graph itself. Port intersection calculators are registered only while the
 * layouter runs. RowLayouter records what it saw, and RowModule hands it the shown graph before
 * launching it. A second test hooks the animation player to sample the first node's x on every
 * frame.
 */
package y.module;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import y.anim.AnimationListener;
import y.anim.AnimationPlayer;

import y.base.Node;
import y.base.NodeCursor;
import y.layout.IntersectionCalculator;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.view.Graph2D;
import y.view.Graph2DView;

/** LayoutModule runs a layouter on a graph shown in a view. */
public class LayoutModuleTest {
  private final Graph2DView view = ringInView();
  private final Graph2D g = view.getGraph2D();

  /** Returns a 400 x 300 view of a ring of six nodes that all sit near the origin. */
  static Graph2DView ringInView() {
    Graph2D g = new Graph2D();
    Graph2DView view = new Graph2DView(g);
    view.setSize(400, 300);
    // Nodes go at x 0 to 5 with y 0. The first node is kept so that the closing edge can join the
    // last node back to it.
    Node first = g.createNode(0, 0), prev = first;
    for (int i = 1; i < 6; i++) {
      Node v = g.createNode(i, 0);
      g.createEdge(prev, v);
      prev = v;
    }
    g.createEdge(prev, first);
    return view;
  }

  /**
   * Places the nodes on a long row; remembers the graph it was given, the shown first node's x then
   * and whether intersection calculators were registered.
   */
  static class RowLayouter implements Layouter {
    LayoutGraph given;
    double shownX;
    Graph2D shown;
    boolean calculators;

    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      given = graph;
      // Whether a source intersection calculator provider is visible on the graph the layouter
      // gets.
      calculators = graph.getDataProvider(IntersectionCalculator.SOURCE_INTERSECTION_CALCULATOR_DPKEY) != null;
      // Read from the shown graph while the layout runs; in buffered mode it still holds the
      // original 0.
      shownX = shown.getCenterX(shown.firstNode());
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        // Index 0 goes to x 1000 and index 5 to x 3000, a row far wider than the 400-pixel view.
        graph.setCenter(nc.node(), 1000 + 400 * nc.node().index(), 50);
      }
    }
  }

  static class RowModule extends LayoutModule {
    final RowLayouter layouter = new RowLayouter();

    RowModule() {
      super("ROW", "test", "row");
    }

    protected void mainrun() {
      // Must be set before launchLayouter, because doLayout reads the shown graph.
      layouter.shown = getGraph2D();
      launchLayouter(layouter);
    }
  }

  @Test
  public void bufferedLayoutRunsOnACopyIsAppliedAndFitsTheView() {
    RowModule m = new RowModule();
    m.setMorphingEnabled(false);
    m.start(g);
    assertNotSame(g, m.layouter.given);
    // The copy's new positions do not reach the shown graph until the layouter has returned.
    assertEquals(0, m.layouter.shownX, 0);
    assertEquals(1000, g.getCenterX(g.firstNode()), 1e-9);
    // A row spanning 2000 units fits into 400 pixels only at a zoom below 1.
    assertTrue(view.getZoom() < 1);
    assertTrue(view.getVisibleRect().contains(g.getBoundingBox()));

    m.setBufferedMode(false);
    m.start(g);
    assertSame(g, m.layouter.given);
    assertFalse(m.layouter.calculators);

    m.setPortIntersectionCalculatorEnabled(true);
    m.start(g);
    assertTrue(m.layouter.calculators);
    // The provider was present during doLayout but is gone from the graph afterwards.
    assertNull(g.getDataProvider(IntersectionCalculator.SOURCE_INTERSECTION_CALCULATOR_DPKEY));
  }

  @Test
  public void morphingAnimatesTheBufferedLayoutIntoPlace() {
    final List xs = new ArrayList();
    RowModule m = new RowModule() {
      protected AnimationPlayer createAnimationPlayer() {
        AnimationPlayer player = super.createAnimationPlayer();
        player.addAnimationListener(new AnimationListener() {
          public void animationPerformed(int type) {
            // Only FRAME events are sampled, so xs holds the positions between the start and the
            // end of the morph.
            if (type == FRAME) {
              xs.add(new Double(g.getCenterX(g.firstNode())));
            }
          }
        });
        return player;
      }
    };
    // Morphing is left at its default here, and the test expects frames to be played.
    m.start(g);
    assertEquals(1000, g.getCenterX(g.firstNode()), 1e-9);
    assertTrue(xs.size() > 2);
    double mid = ((Double) xs.get(xs.size() / 2)).doubleValue();
    // A middle frame between the start at 0 and the end at 1000 shows that the move was animated,
    // not jumped.
    assertTrue(mid > 0 && mid < 1000);
  }
}
