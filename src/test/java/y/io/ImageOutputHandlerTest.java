/*
 * Draws the view of a two-node graph as PNG, GIF and JPEG, and as a 2 x 2 grid of PNG tiles, then
 * decodes each file. Each check compares the decoded pixel size and counts the strongly red
 * pixels. The constructor gives both nodes a red fill and sizes the view to 220 x 160 at viewpoint
 * (0, 0), and every expected image size rests on that.
 */
package y.io;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import y.view.Graph2D;
import y.view.Graph2DView;

/** PNG, GIF and JPEG pictures of a graph's view, and tiles. */
public class ImageOutputHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Graph2D graph = new Graph2D();
	private final Graph2DView view = new Graph2DView(graph);

	public ImageOutputHandlerTest() {
		graph.getRealizer(graph.createNode(60, 50, 60, 40, "A")).setFillColor(Color.red);
		graph.getRealizer(graph.createNode(160, 100, 60, 40, "B")).setFillColor(Color.red);
		// The view size decides the size of the written picture, here 220 x 160.
		view.setSize(220, 160);
		view.setViewPoint(0, 0);
	}

	static ImageIoOutputHandler png() {
		// The first PNG writer that ImageIO registers is used, and next() throws if there is none.
		return new ImageIoOutputHandler(ImageIO.getImageWritersByFormatName("png").next());
	}

	/** Decodes the file, checks its size and returns how many of its pixels are red. */
	static int redPixels(File file, int width, int height) throws IOException {
		BufferedImage image = ImageIO.read(file);
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		int red = 0;
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				Color c = new Color(image.getRGB(x, y));
				// The loose threshold still counts red pixels whose colour shifts slightly under
				// lossy JPEG or GIF encoding.
				if (c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60) {
					red++;
				}
			}
		}
		return red;
	}

	@Test
	public void pngGifAndJpegShowTheViewAtItsSize() throws IOException {
		JPGIOHandler best = new JPGIOHandler();
		JPGIOHandler worst = new JPGIOHandler();
		// At quality 0.05 the JPEG file must be less than half the size of the default-quality
		// one, as the size check after the loop requires.
		worst.setQuality(0.05f);
		IOHandler[] handlers = {png(), new GIFIOHandler(), best, worst};
		long[] sizes = new long[handlers.length];
		for (int i = 0; i < handlers.length; i++) {
			File f = new File(tmp.getRoot(), "g" + i + "." + handlers[i].getFileNameExtension());
			handlers[i].write(graph, f.getPath());
			// Each node covers 60 x 40 = 2400 pixels, so both together give at most 4800, and more
			// than 3000 must come out red.
			assertTrue(f.getName(), redPixels(f, 220, 160) > 3000);
			sizes[i] = f.length();
		}
		assertTrue(sizes[3] < sizes[2] / 2);
	}

	@Test
	public void graphWithoutViewGetsDefaultView() throws IOException {
		graph.removeView(view);
		File f = new File(tmp.getRoot(), "g.png");
		png().write(graph, f.getPath());
		// the graph's bounds, 160 x 90, plus a margin of 15 on each side
		assertTrue(redPixels(f, 190, 120) > 3000);
		// Drawing without a view must not leave a temporary view attached to the graph.
		assertFalse(graph.getViews().ok());
	}

	@Test
	public void tilesAndHtmlTable() throws IOException {
		TiledImageOutputHandler tiled = new TiledImageOutputHandler(png());
		tiled.setColumnCount(2);
		tiled.setRowCount(2);
		tiled.setHTMLTableGenerationActive(true);
		// From the base name g.png the handler writes tiles g1_1.png to g2_2.png, each 110 x 80,
		// half the view on each axis.
		tiled.write(graph, new File(tmp.getRoot(), "g.png").getPath());
		int red = 0;
		for (int c = 1; c <= 2; c++) {
			for (int r = 1; r <= 2; r++) {
				red += redPixels(new File(tmp.getRoot(), "g" + c + "_" + r + ".png"), 110, 80);
			}
		}
		File whole = new File(tmp.getRoot(), "whole.png");
		png().write(graph, whole.getPath());
		// The red pixels of the four tiles add up to those of the whole picture, so the tiles
		// neither overlap nor drop pixels.
		assertEquals(redPixels(whole, 220, 160), red);
		String html = new String(Files.readAllBytes(new File(tmp.getRoot(), "g.html").toPath()), "UTF-8");
		// With HTML table generation on, g.html lays out the tiles as img elements.
		assertTrue(html.contains("<img src=\"g2_1.png\">"));
		// Tiling must give the view back its 220 pixel width.
		assertEquals(220, view.getWidth());
	}

	@Test
	public void failedTileKeepsTheViewSize() {
		TiledImageOutputHandler tiled = new TiledImageOutputHandler(png());
		tiled.setColumnCount(2);
		tiled.setRowCount(2);
		try {
			// The missing directory makes writing fail, and the view must keep its 220 x 160 size
			// anyway.
			tiled.write(graph, new File(tmp.getRoot(), "missing/g.png").getPath());
			fail();
		} catch (IOException expected) {
		}
		assertEquals(220, view.getWidth());
		assertEquals(160, view.getHeight());
	}
}
