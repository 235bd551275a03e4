package y.layout.hierarchic.incremental;

/**
 * Holds an int value that can be read and written.
 */
public interface IntValueHolder {
  /** Returns the value. */
  int getValue();

  /** Returns whether there is a value to read. */
  boolean providesValue();

  /** Sets the value. */
  void setValue(int value);
}
