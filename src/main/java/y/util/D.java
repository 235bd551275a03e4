package y.util;

/**
 * Debug output on the error stream. Messages with a level are printed only
 * when their level is at most {@link #level}, which is -1 (none) unless set.
 */
public class D {
	/** The highest message level that is printed. */
	public static int level = -1;

	private D() {
	}

	/** Prints the object on a line of its own. */
	public static void bug( Object o ) {
		System.err.println( o );
	}

	/** Prints the object if the level is at most {@link #level}. */
	public static void bug( int msgLevel, Object o ) {
		if ( msgLevel <= level ) {
			bug( o );
		}
	}

	/** Prints a message, prefixed with the class of its source. */
	public static void bug( Object source, String msg ) {
		bug( source.getClass().getName() + ": " + msg );
	}

	/** Prints the object without ending the line. */
	public static void bu( Object o ) {
		System.err.print( o );
	}

	/** Prints a throwable with its stack trace. */
	public static void show( Throwable t ) {
		t.printStackTrace();
	}
}
