/*
 * Writes a graph's current view as a grid of image files: it moves and resizes the associated
 * Graph2DView and asks a delegate handler to write each tile. Either row and column counts or a
 * maximum tile size decide the grid; the other pair is derived at write time and stored back into
 * the fields. Tile files are named from the target file name's prefix plus the 1-based column and
 * row, and an optional HTML page lays them out as a table. Stream reading and stream writing go
 * straight to the delegate without any tiling.
 */
package y.io;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;

import y.view.Graph2D;
import y.view.Graph2DView;

/**
 * An IOHandler that decorates another IOHandler for the purpose of exporting
 * large images as set of tiles (of maximum size) that could be (re)composed
 * at a later time.
 */
public class TiledImageOutputHandler extends IOHandler {

	private IOHandler delegate;

	private int rowCount;
	private int columnCount;

	private int tileWidth;
	private int tileHeight;
	/**
	 * Chooses which pair is the input: true means tile sizes are given and counts derived, false
	 * the reverse.
	 */
	private boolean maxTileSizeMode;

	private boolean htmlTableEnabled;

	/**
	 * Defaults to one row and one column, i.e. a single tile covering the whole view.
	 */
	public TiledImageOutputHandler(IOHandler delegate) {
		this.rowCount = 1;
		this.columnCount = 1;
		this.tileWidth = Integer.MAX_VALUE;
		this.tileHeight = Integer.MAX_VALUE;
		this.maxTileSizeMode = false;
		this.delegate = delegate;
		this.htmlTableEnabled = false;
	}

	public String getFileFormatString() {
			return delegate.getFileFormatString();
	}

	public void setHTMLTableGenerationActive(boolean active) {
		htmlTableEnabled = active;
	}

	public boolean isHTMLTableGenerationActive() {
		return htmlTableEnabled;
	}

	/**
	 * Sets the size of the tiles that comprise the image.
	 * This setting overrules a former setting made via
	 * {@link #setColumnCount(int)} or
	 * {@link #setRowCount(int)}.
	 *
	 * @param tileWidth The maximum tile width for created images.
	 * @param tileHeight The maximum tile height for created images.
	 * @see #setColumnCount(int)
	 * @see #setRowCount(int)
	 */
	public void setMaximumTileSize(int tileWidth, int tileHeight) {
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.maxTileSizeMode = true;
	}

	/**
	 * Sets the number of rows the image should consist of. This
	 * actually defines the height of its tiles, derived from
	 * the total picture size provided by the graph to export.
	 * This setting overrules a former setting made via
	 * {@link #setMaximumTileSize(int, int)}.
	 * @see #setMaximumTileSize(int, int)
	 * @see #setColumnCount(int)
	 */
	public void setRowCount(int rc) {
		this.rowCount = rc;
		this.maxTileSizeMode = false;
	}

	/**
	 * Sets the number of columns the image should consist of. This
	 * actually defines the width of its tiles, derived from
	 * the total picture size provided by the graph to export.
	 * This setting overrules a former setting made via
	 * {@link #setMaximumTileSize(int, int)}.
	 * @see #setMaximumTileSize(int, int)
	 * @see #setRowCount(int)
	 */
	public void setColumnCount(int cc) {
		this.columnCount = cc;
		this.maxTileSizeMode = false;
	}

	public boolean canRead() {
		return false;
	}

	public boolean canWrite() {
		return delegate.canWrite();
	}

	public void write(Graph2D graph, String filename) throws IOException {
		URL oldURL = graph.getURL();
		// The view's viewpoint and size are changed during tiling and restored afterwards.
		Graph2DView view = (Graph2DView)graph.getCurrentView();
		if (view == null) {
			throw new IllegalArgumentException("graph has no associated Graph2DView");
		}

		int ox = view.getViewPoint().x;
		int oy = view.getViewPoint().y;
		int width = view.getWidth();
		int height = view.getHeight();
		double zoom = view.getZoom();

		// Count mode divides the view size with integer division, e.g. width 1000 with 3 columns
		// gives tiles 333 wide.
		if (!maxTileSizeMode) {
			tileWidth = width / columnCount;
			tileHeight = height / rowCount;
		} else { //maxTileSizeMode==true
			// Size mode rounds up so the last tile covers the remainder, e.g. width 1000 with tile
			// width 400 gives 3 columns.
			columnCount = (int) Math.ceil((double)width / (double)tileWidth);
			rowCount = (int) Math.ceil((double)height / (double)tileHeight);
		}
		// Cuts off the extension and the character before it, e.g. out/graph.png with extension
		// png gives out/graph; the file name must contain the delegate's extension.
		final String prefix = filename.substring(0, filename.lastIndexOf(delegate.getFileNameExtension()) - 1);
		// The view shrinks to a single tile so each delegate write captures only that tile's
		// region.
		view.setSize(Math.min(width, tileWidth), Math.min(height, tileHeight));

		// The viewpoint is in world units while tile sizes are view pixels, so stepping happens in
		// zoomed coordinates and is divided by zoom before each move.
		double viewpx = ox * zoom;
		try {
			for (int col = 0; col < columnCount; viewpx += tileWidth, ++col) {
				double viewpy = oy * zoom;
				// Columns form the outer loop; each column restarts at the original top edge.
				for (int row = 0; row < rowCount; viewpy += tileHeight, ++row) {
					view.setViewPoint2D(viewpx / zoom, viewpy / zoom);
					writeTile(graph, delegate, createTileFileName(graph, delegate, prefix, row, col), row, col);
				}
			}
		} finally {
			// Restores the original size, viewpoint and URL so the view shows the same region as
			// before the export.
			view.setSize(width, height);
			view.setViewPoint(ox, oy);
			graph.setURL(oldURL);
		}

		if (isHTMLTableGenerationActive()) {
			writeHtmlIndex(rowCount, columnCount, prefix, delegate.getFileNameExtension());
		}
	}

	/**
	 * Creates and writes an image representing the specified tile of the specified graph.
	 */
	protected void writeTile(
		Graph2D graph,
		IOHandler delegate,
		String filename,
		int row,
		int column) throws IOException {

		// Hook called once per tile after the view has been positioned; the default passes the
		// tile's file name to the delegate.
		delegate.write(graph, filename);
	}

	/**
	 * Creates a filename for the specified tile.
	 */
	protected String createTileFileName(
		Graph2D graph,
		IOHandler handler,
		String prefix,
		int row,
		int column)
	{
		// Column comes before row, both 1-based: prefix out/graph with column 0 and row 1 gives
		// out/graph1_2.png.
		return new StringBuffer()
			.append(prefix)
			.append(1 + column)
			.append('_')
			.append(1 + row)
			.append('.')
			.append(handler.getFileNameExtension())
			.toString();
	}

	private void writeHtmlIndex(int rowCount, int columnCount, String filename, String extension) throws IOException {
		// The page is written next to the tiles as the prefix plus .html.
		PrintWriter writer = new PrintWriter(new FileWriter(filename + ".html"));
		writer.println("<html>");
		writer.println("  <head></head>");
		writer.println("  <body>");
		writer.println("    <table cellspacing=0 cellpadding=0 border=0>");

		// Image sources use the name after the last '/', so the page finds the tiles in its own
		// folder.
		String noPathFileName = filename.substring(filename.lastIndexOf('/') + 1);
		// Rows are outer and columns inner here, producing the same column_row names as
		// createTileFileName.
		for (int row = 0; row < rowCount; ++row) {
			writer.println("      <tr>");
			writer.print("    ");
			for (int column = 0; column < columnCount; ++column) {
				writer.println(new StringBuffer()
					.append("        <td><img src=\"")
					.append(noPathFileName)
					.append(1 + column)
					.append('_')
					.append(1 + row)
					.append('.')
					.append(extension)
					.append("\"></td>")
					.toString());
			}
			writer.println("      </tr>");
		}
		writer.println("    </table>");
		writer.println("  </body>");
		writer.println("</html>");
		writer.close();
	}

	public String getFileNameExtension() {
		return delegate.getFileNameExtension();
	}

	public void read(Graph2D graph, InputStream is) throws IOException {
		delegate.read(graph, is);
	}

	/**
	 * Stream output is not tiled; the delegate writes the whole graph.
	 */
	public void write(Graph2D graph, OutputStream os) throws IOException {
		delegate.write(graph, os);
	}
}
