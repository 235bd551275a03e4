package y.base;

import java.util.ArrayList;

/**
 * A bounded history of commands that can be walked backward (undo) and
 * forward (redo).
 */
public class CommandStream {
	private final ArrayList commands = new ArrayList();
	/** Commands before this position can be undone, those from it on redone. */
	private int position;
	private int maximumSize = Integer.MAX_VALUE;
	/** The token of the state before any command. */
	private final Object start = new Object();

	/** Appends a command; the commands that could be redone are dropped. */
	public void push( Command c ) {
		while ( commands.size() > position ) {
			commands.remove( commands.size() - 1 );
		}
		commands.add( c );
		position++;
		trim();
	}

	/** The command to undo, or null; moves the position back. */
	public Command backward() {
		if ( !backwardPossible() ) {
			return null;
		}
		return ( Command ) commands.get( --position );
	}

	/** The command to redo, or null; moves the position forward. */
	public Command forward() {
		if ( !forwardPossible() ) {
			return null;
		}
		return ( Command ) commands.get( position++ );
	}

	public boolean backwardPossible() {
		return position > 0;
	}

	public boolean forwardPossible() {
		return position < commands.size();
	}

	public int getMaximumSize() {
		return maximumSize;
	}

	/** Sets the most commands kept; 0 clears the history. */
	public void setMaximumSize( int size ) {
		maximumSize = size;
		trim();
	}

	/** A token that stands for the current state of the stream. */
	public Object getActiveToken() {
		return position > 0 ? commands.get( position - 1 ) : start;
	}

	/** Whether the stream is still in the state the token was taken in. */
	public boolean isActiveToken( Object token ) {
		return token == getActiveToken();
	}

	private void trim() {
		while ( commands.size() > maximumSize ) {
			commands.remove( 0 );
			if ( position > 0 ) {
				position--;
			}
		}
	}
}
