package y.io;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.ScrollPaneConstants;

import y.view.Graph2D;
import y.view.Graph2DCanvas;
import y.view.Graph2DView;
import y.view.View;

/**
 * Writes a picture of a graph: the graph's current Graph2DView, or a default
 * view made for it, is painted into an image of the view's size, which a
 * subclass then encodes. Reading is not supported.
 */
public abstract class ImageOutputHandler extends IOHandler {
	private final boolean opaque;
	private boolean antialiasing = true;

	/**
	 * Creates a handler whose images are filled with the view's background
	 * colour before the view paints.
	 */
	public ImageOutputHandler() {
		this(true);
	}

	/**
	 * Creates a handler; with <code>opaque</code> false the parts the view leaves
	 * unpainted stay transparent, if the image has an alpha channel.
	 */
	public ImageOutputHandler(boolean opaque) {
		this.opaque = opaque;
	}

	/** Sets whether the image is painted with antialiasing (default true). */
	public void setAntialiasingEnabled(boolean enabled) {
		antialiasing = enabled;
	}

	public boolean isAntialiasingEnabled() {
		return antialiasing;
	}

	/** Returns an image of the given size to paint the view into. */
	protected abstract BufferedImage createImage(int width, int height);

	/** Writes the image in the handler's format. */
	protected abstract void encode(BufferedImage image, OutputStream out) throws IOException;

	/**
	 * Returns a view of the graph that shows the whole graph at zoom 1 with a
	 * margin, without scroll bars and without background renderer. The view is
	 * registered at the graph.
	 */
	public Graph2DView createDefaultGraph2DView(Graph2D graph) {
		Graph2DView view = new Graph2DView(graph);
		view.setScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		view.setBackgroundRenderer(null);
		ViewPortConfigurator vpc = new ViewPortConfigurator();
		vpc.setGraph2D(graph);
		vpc.configure(view);
		return view;
	}

	public boolean canRead() {
		return false;
	}

	/** Not supported: throws an UnsupportedOperationException. */
	public void read(Graph2D graph, InputStream in) throws IOException {
		throw new UnsupportedOperationException("cannot read images");
	}

	/**
	 * Paints the graph's current Graph2DView, or a default view if it has none,
	 * into an image of the view's size and encodes it.
	 */
	public void write(Graph2D graph, OutputStream out) throws IOException {
		View current = graph.getCurrentView();
		Graph2DView view = current instanceof Graph2DView ? (Graph2DView) current : createDefaultGraph2DView(graph);
		try {
			int w = Math.max(view.getWidth(), 1);
			int h = Math.max(view.getHeight(), 1);
			BufferedImage image = createImage(w, h);
			Graphics2D g = image.createGraphics();
			if (opaque) {
				g.setColor(view.getBackground());
				g.fillRect(0, 0, w, h);
			}
			if (antialiasing) {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			}
			g.setClip(0, 0, w, h);
			((Graph2DCanvas) view.getCanvasComponent()).paintComponent(g);
			g.dispose();
			encode(image, out);
		} finally {
			if (view != current) {
				graph.removeView(view);
			}
		}
	}
}
