/*
 * Exercises the IO handler modules on a two-node graph with one labelled edge, shown in a 400x300
 * view, writing into a temporary folder. TGF output and input are checked by reading the text back
 * with line separators turned into "|". Image outputs are checked by reading the files back
 * through ImageIO. Options are set by name through each module's option handler. The last test
 * checks that a failing export with tiling on leaves the graph's current view in place and that a
 * later export still succeeds.
 */
package y.module.io;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import y.base.Node;
import y.view.Graph2D;
import y.view.Graph2DView;

/** TGF import and export, image export, on a graph shown in a view. */
public class IOHandlerModuleTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();
  private final Graph2D g = new Graph2D();
  private final Graph2DView view = new Graph2DView(g);

  public IOHandlerModuleTest() {
    view.setSize(400, 300);
    Node a = g.createNode(50, 50, "A");
    // Node A sits at (50,50) and B at (250,150), joined by an edge labelled "heavy"; these give
    // the TGF lines and the bounding box used by the image tests.
    g.setLabelText(g.createEdge(a, g.createNode(250, 150, "B")), "heavy");
  }

  private URL url(String name) throws Exception {
    return file(name).toURI().toURL();
  }

  private File file(String name) {
    return new File(dir.getRoot(), name);
  }

  private BufferedImage image(String name) throws Exception {
    return ImageIO.read(file(name));
  }

  private static void set(IOHandlerModule m, String option, Object value) {
    m.getOptionHandler().getItem(option).setValue(value);
  }

  private String text(String name) throws Exception {
    // Replacing the platform separator with "|" keeps the expected strings the same on every
    // operating system.
    return new String(Files.readAllBytes(file(name).toPath())).replace(System.getProperty("line.separator"), "|");
  }

  @Test
  public void tgfOutputAndInputHonourTheirLabelOptions() throws Exception {
    TGFOutput out = new TGFOutput();
    out.setURL(url("g.tgf"));
    out.start(g);
    // Nodes are written as index and label, then "#", then each edge as source index, target index
    // and label.
    assertEquals("1 A|2 B|#|1 2 heavy|", text("g.tgf"));

    Graph2D h = new Graph2D();
    TGFInput in = new TGFInput();
    in.setURL(url("g.tgf"));
    set(in, "IGNORE_EDGE_LABELS", Boolean.TRUE);
    in.start(h);
    assertEquals(2, h.nodeCount());
    assertEquals("B", h.getLabelText(h.lastNode()));
    // Node labels are still read, but the edge gets no label.
    assertEquals(0, h.getRealizer(h.firstEdge()).labelCount());

    out.setURL(null);
    // With the module's URL cleared, output is expected to go to the graph's own URL.
    g.setURL(url("h.tgf"));
    set(out, "IGNORE_NODE_LABELS", Boolean.TRUE);
    out.start(g);
    // Node labels are dropped while the edge label stays.
    assertEquals("1|2|#|1 2 heavy|", text("h.tgf"));
  }

  @Test
  public void gifOutputScalesAddsMarginAndKeepsTheBackgroundUnlessTransparent() throws Exception {
    GIFOutput out = new GIFOutput();
    out.setURL(url("g.gif"));
    set(out, "MARGIN", new Integer(10));
    set(out, "SCALING_FACTOR", new Double(2));
    out.start(g);
    BufferedImage image = image("g.gif");
    // The width is ceil of twice the box width plus 20, that is the margin of 10 on both sides;
    // the height is worked out the same way.
    assertEquals((int) Math.ceil(2 * g.getBoundingBox().getWidth()) + 20, image.getWidth());
    assertEquals((int) Math.ceil(2 * g.getBoundingBox().getHeight()) + 20, image.getHeight());
    // The top byte is the corner pixel's alpha; 255 means the background was drawn opaque.
    assertEquals(255, image.getRGB(0, 0) >>> 24);
    // The export leaves the original view as the graph's current view.
    assertSame(view, g.getCurrentView());

    set(out, "TRANSPARENT_BACKGROUND", Boolean.TRUE);
    out.start(g);
    // With a transparent background the same corner pixel gets alpha 0.
    assertEquals(0, image("g.gif").getRGB(0, 0) >>> 24);
  }

  @Test
  public void jpgOutputGetsTheCustomWidthAndQuality() throws Exception {
    JPGOutput out = new JPGOutput();
    out.setURL(url("g.jpg"));
    set(out, "SIZE", "USE_CUSTOM_WIDTH");
    set(out, "CUSTOM_WIDTH", new Integer(500));
    set(out, "QUALITY", new Integer(100));
    out.start(g);
    assertEquals(500, image("g.jpg").getWidth());
    // The size at quality 100 is kept so the lower-quality file can be compared against it.
    long best = file("g.jpg").length();
    set(out, "QUALITY", new Integer(5));
    out.start(g);
    assertTrue(file("g.jpg").length() < best);
  }

  @Test
  public void imageIoOutputClipsToTheViewAndTiles() throws Exception {
    ImageIoOutput out = new ImageIoOutput((ImageWriter) ImageIO.getImageWritersByFormatName("png").next());
    out.setURL(url("g.png"));
    set(out, "CLIP_REGION", "CLIP_VIEW");
    set(out, "MARGIN", new Integer(0));
    out.start(g);
    // Clipping to the view with no margin gives exactly the view's 400 by 300 pixels.
    assertEquals(400, image("g.png").getWidth());
    assertEquals(300, image("g.png").getHeight());

    set(out, "TILING_ACTIVE", Boolean.TRUE);
    set(out, "GENERATE_HTML_TABLE", Boolean.TRUE);
    out.start(g);
    // Tiles are half the view each way, 200 wide and 150 high, and their names carry two indices.
    assertEquals(200, image("g2_1.png").getWidth());
    assertEquals(150, image("g1_2.png").getHeight());
    // The generated HTML table refers to the tile g2_2.png.
    assertTrue(text("g.html").indexOf("g2_2.png") > 0);
  }

  @Test
  public void imageOutputsPutBackTheViewAndHandlerWhenTheExportFails() throws Exception {
    IOHandlerModule[] outs = {new GIFOutput(), new JPGOutput(),
        new ImageIoOutput((ImageWriter) ImageIO.getImageWritersByFormatName("png").next())};
    String[] names = {"g.gif", "g.jpg", "g.png"};
    for (int i = 0; i < outs.length; i++) {
      set(outs[i], "TILING_ACTIVE", Boolean.TRUE);
      try {
        // No URL has been set yet, so start is expected to throw IllegalStateException.
        outs[i].start(g);
        fail();
      } catch (IllegalStateException noUrl) {
      }
      // Even after the failure, the original view is still current.
      assertSame(view, g.getCurrentView());
      outs[i].setURL(url(names[i]));
      outs[i].start(g);
      // After a URL is set, the first tile exists, for example g1_1.gif for g.gif.
      assertTrue(file(names[i].replace("g.", "g1_1.")).exists());
    }
  }
}
