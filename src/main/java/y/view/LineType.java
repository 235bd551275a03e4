package y.view;

import java.awt.BasicStroke;
import java.util.HashMap;
import java.util.Map;

/**
 * A stroke of a given width and style for node outlines and edges. Line types
 * are shared: {@link #getLineType(int, byte)} returns one instance per width and style.
 */
public class LineType extends BasicStroke {
  /** Line styles. */
  public static final byte LINE_STYLE = 0;
  public static final byte DASHED_STYLE = 1;
  public static final byte DOTTED_STYLE = 2;
  public static final byte DASHED_DOTTED_STYLE = 3;

  private static final Map TYPES = new HashMap();

  /** A solid line of width 1. */
  public static final LineType LINE_1 = getLineType(1, LINE_STYLE);

  private final byte style;

  private LineType(int width, byte style) {
    super(width, CAP_BUTT, JOIN_MITER, 10, dashes(width, style), 0);
    this.style = style;
  }

  private static float[] dashes(int w, byte style) {
    switch (style) {
      case DASHED_STYLE:
        return new float[]{4 * w, 4 * w};
      case DOTTED_STYLE:
        return new float[]{w, 2 * w};
      case DASHED_DOTTED_STYLE:
        return new float[]{6 * w, 2 * w, w, 2 * w};
      default:
        return null;
    }
  }

  /** Returns the line type of the given width and style. */
  public static LineType getLineType(int width, byte style) {
    Integer key = Integer.valueOf(width * 4 + style);
    LineType t = (LineType) TYPES.get(key);
    if (t == null) {
      t = new LineType(width, style);
      TYPES.put(key, t);
    }
    return t;
  }

  /** Returns the style, one of the *_STYLE constants. */
  public byte getLineStyle() {
    return style;
  }
}
