package y.layout.orthogonal.c;

/**
 * A direction on the grid. The orthogonal representation takes one to fix
 * the direction in which its first edge leaves its source.
 */
public final class Direction {
  /** Upwards. */
  public static final Direction UP = new Direction(0);

  private static final Direction[] ALL = {UP, new Direction(1), new Direction(2), new Direction(3)};

  private final int index;

  private Direction(int index) {
    this.index = index;
  }

  /** Returns the direction with the given index: 0 up, 1 right, 2 down, 3 left. */
  public static Direction valueOf(int index) {
    return ALL[index & 3];
  }

  /** Returns the index of this direction: 0 up, 1 right, 2 down, 3 left. */
  public int getIndex() {
    return index;
  }
}
