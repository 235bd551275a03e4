package y.base;

/**
 * An undoable command.
 */
public interface Command {
	void execute();
	void undo();
	void redo();
}
