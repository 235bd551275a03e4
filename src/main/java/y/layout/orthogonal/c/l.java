package y.layout.orthogonal.c;

/**
 * A direction on the grid. The orthogonal representation takes one to fix
 * the direction in which its first edge leaves its source.
 */
public final class l {
  /** Upwards. */
  public static final l h = new l(0);

  private static final l[] ALL = {h, new l(1), new l(2), new l(3)};

  private final int index;

  private l(int index) {
    this.index = index;
  }

  /** Returns the direction with the given index: 0 up, 1 right, 2 down, 3 left. */
  public static l b(int index) {
    return ALL[index & 3];
  }

  /** Returns the index of this direction: 0 up, 1 right, 2 down, 3 left. */
  public int b() {
    return index;
  }
}
