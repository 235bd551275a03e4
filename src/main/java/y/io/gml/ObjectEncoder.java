package y.io.gml;

import java.io.IOException;

/**
 * Writes an object, for example a graph or a realizer, as GML attributes and
 * sections through a GMLEncoder.
 */
public interface ObjectEncoder {
	/** Writes the object to the encoder. */
	void encode(Object item, GMLEncoder encoder) throws IOException;
}
