/*
 * Drives EdgeGroupConstraintModule through its option handler and reads the resulting source and
 * target group ids from the graph's data providers. run sets the method, the sphere of action and
 * the typed ids, then starts the module. groups formats an edge's two ids as "source/target".
 * Tests run the module several times on one graph, so each checks that later runs change only the
 * edges they pick.
 */
package y.module;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.PortConstraintKeys;
import y.util.Tuple;
import app.option.OptionHandler;
import y.view.Graph2D;

/** Each mode of EdgeGroupConstraintModule writes or removes the edges' group ids. */
public class EdgeGroupConstraintModuleTest {
  private final Graph2D g = new Graph2D();
  private final Node a = g.createNode(0, 0), b = g.createNode(100, 0), c = g.createNode(0, 100);
  /**
   * Edges ab and ac leave a, and cb leaves c; cb is the only edge not at a.
   */
  private final Edge ab = g.createEdge(a, b), ac = g.createEdge(a, c), cb = g.createEdge(c, b);
  private final EdgeGroupConstraintModule m = new EdgeGroupConstraintModule();

  private void run(String method, String sphere, String source, String target) {
    OptionHandler oh = m.getOptionHandler();
    oh.getItem("CONFIGURATION_METHOD").setValue(method);
    oh.getItem("SPHERE_OF_ACTION").setValue(sphere);
    oh.getItem("GROUP_AT_SOURCE").setValue(source);
    oh.getItem("GROUP_AT_TARGET").setValue(target);
    m.start(g);
  }

  private String groups(Edge e) {
    // An edge without an id shows as "null" on that side.
    return g.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY).get(e) + "/"
        + g.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY).get(e);
  }

  @Test
  public void enterManuallyWritesTheTypedIdsToTheChosenEdges() {
    run("ENTER_MANUALLY", "ALL", "s", "");
    // With ALL, every edge gets source id s.
    assertEquals("s/null", groups(ab));
    assertEquals("s/null", groups(cb));

    g.setSelected(ab, true);
    run("ENTER_MANUALLY", "SELECTED_EDGES", "x", "t");
    assertEquals("x/t", groups(ab));
    // Only the selected ab changes; ac keeps s from the first run.
    assertEquals("s/null", groups(ac));

    g.unselectAll();
    g.setSelected(c, true);
    run("ENTER_MANUALLY", "SELECTED_NODES", "y", "z");
    assertEquals("x/t", groups(ab));
    // With c selected, only the ends at c change: ac's target becomes z and cb's source becomes y;
    // ab, not at c, stays x/t.
    assertEquals("s/z", groups(ac));
    assertEquals("y/null", groups(cb));
  }

  @Test
  public void fromSketchGroupsEdgesSharingAPortPoint() {
    YPoint p = new YPoint(10, 5);
    g.setSourcePointRel(ab, p);
    g.setSourcePointRel(ac, p);
    run("FROM_SKETCH", "ALL", "", "");
    // ab and ac share the source point p at a, so both get the pair (a, p) as their source id; cb
    // shares no port point.
    assertEquals(Tuple.create(a, p), g.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY).get(ab));
    assertEquals("null/null", groups(cb));
    assertEquals(groups(ab), groups(ac));
  }

  @Test
  public void automaticBundlesAtTheNodeOfHighestDegreeAndRemoveAllClears() {
    // The extra edge gives a three edges, more than any other node.
    g.createEdge(a, g.createNode(50, 50));
    g.setSelected(a, true);
    run("AUTOMATIC", "SELECTED_NODES", "", "");
    String atA = a.index() + "/null";
    assertEquals(atA, groups(ab));
    assertEquals(atA, groups(ac));
    assertEquals("null/null", groups(cb));

    m.getOptionHandler().getItem("REMOVE_ALL").setValue(Boolean.TRUE);
    // REMOVE_ALL disables the sphere choice, and the next start removes both providers.
    assertFalse(m.getOptionHandler().getItem("SPHERE_OF_ACTION").isEnabled());
    m.start(g);
    assertNull(g.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY));
    assertNull(g.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY));
  }

  @Test
  public void automaticOnSelectedEdgesKeepsTheOtherEdgesGroups() {
    run("ENTER_MANUALLY", "ALL", "s", "t");
    g.setSelected(ab, true);
    run("AUTOMATIC", "SELECTED_EDGES", "", "");
    // AUTOMATIC on the selected ab leaves the ids written earlier on ac and cb as they were.
    assertEquals("s/t", groups(ac));
    assertEquals("s/t", groups(cb));
  }
}
