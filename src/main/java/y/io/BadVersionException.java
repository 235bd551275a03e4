package y.io;

import java.io.IOException;

/**
 * Thrown when a stream holds data written in a version the reader does not know.
 */
public class BadVersionException extends IOException {
	public BadVersionException() {
		super("unknown version");
	}
}
