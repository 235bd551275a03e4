package y.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import y.view.Graph2D;

/**
 * Reads a Graph2D from, or writes it to, one file format. Subclasses handle
 * streams; this class opens and closes files and URLs for them.
 */
public abstract class IOHandler {
	/**
	 * Returns a short description of the file format.
	 */
	public abstract String getFileFormatString();

	/**
	 * Returns the usual file name extension of the format, without the dot.
	 */
	public abstract String getFileNameExtension();

	/**
	 * Returns whether this handler can read graphs; <code>true</code> by default.
	 */
	public boolean canRead() {
		return true;
	}

	/**
	 * Returns whether this handler can write graphs; <code>true</code> by default.
	 */
	public boolean canWrite() {
		return true;
	}

	/**
	 * Reads the contents of the stream into the graph.
	 */
	public abstract void read(Graph2D graph, InputStream in) throws IOException;

	/**
	 * Writes the graph to the stream; the stream is left open.
	 */
	public abstract void write(Graph2D graph, OutputStream out) throws IOException;

	/**
	 * Reads the named file into the graph.
	 */
	public void read(Graph2D graph, String fileName) throws IOException {
		InputStream in = new FileInputStream(fileName);
		try {
			read(graph, in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the contents the URL points to into the graph.
	 */
	public void read(Graph2D graph, URL url) throws IOException {
		InputStream in = url.openStream();
		try {
			read(graph, in);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the graph to the named file and makes the file's URL the graph's URL.
	 */
	public void write(Graph2D graph, String fileName) throws IOException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
		try {
			write(graph, out);
		} finally {
			out.close();
		}
		graph.setURL(new File(fileName).toURI().toURL());
	}
}
