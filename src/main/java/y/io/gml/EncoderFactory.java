package y.io.gml;

/**
 * Creates the encoders that write a whole graph as GML.
 */
public interface EncoderFactory {
	/** Returns an encoder for a Graph2D. */
	ObjectEncoder createGMLEncoder();
}
