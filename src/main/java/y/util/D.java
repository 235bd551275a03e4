package y.util;

/**
 * Debug output on the error stream. Messages are printed only while debugging is on:
 * plain messages when {@link #level} is at least 0, messages with a level when their level is
 * at most {@link #level}. The level is -1 (off) unless set. Throwables are always shown.
 */
public class D {
	/** The highest message level that is printed; -1 prints nothing. */
	public static int level = -1;

	private D() {
	}

	/** Prints the object on a line of its own. */
	public static void bug( Object o ) {
		bug( 0, o );
	}

	/** Prints the object if the level is at most {@link #level}. */
	public static void bug( int msgLevel, Object o ) {
		if ( msgLevel <= level ) {
			System.err.println( o );
		}
	}

	/** Prints a message, prefixed with the class of its source. */
	public static void bug( Object source, String msg ) {
		bug( source.getClass().getName() + ": " + msg );
	}

	/** Prints the object without ending the line. */
	public static void bu( Object o ) {
		if ( level >= 0 ) {
			System.err.print( o );
		}
	}

	/** Prints a throwable with its stack trace. */
	public static void show( Throwable t ) {
		t.printStackTrace();
	}
}
