package y.io.gml;

import y.view.Graph2D;

/**
 * Creates the callbacks that turn what a GMLTokenizer reads into a graph.
 */
public interface ParserFactory {
	/** Returns a callback that builds the read contents in the given graph. */
	GMLTokenizer.Callback createGMLParser(Graph2D graph);
}
