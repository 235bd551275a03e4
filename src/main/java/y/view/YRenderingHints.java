package y.view;

import java.awt.RenderingHints;

/**
 * Rendering hint keys that a {@link Graph2DCanvas} sets on the graphics it
 * paints with, so that realizers and painters can read them.
 */
public final class YRenderingHints
{
  /**
   * Key of the zoom level (a Double) below which the view paints sloppily.
   */
  public static final RenderingHints.Key PAINT_DETAIL_THRESHOLD_KEY = new TypedKey(1, Double.class);

  /**
   * Key of the {@link GraphicsContext} of the current painting.
   */
  public static final RenderingHints.Key GRAPHICS_CONTEXT_KEY = new TypedKey(2, GraphicsContext.class);

  private YRenderingHints()
  {
  }

  static final class TypedKey extends RenderingHints.Key
  {
    private final Class type;

    TypedKey(int key, Class type)
    {
      super(key);
      this.type = type;
    }

    public boolean isCompatibleValue(Object value)
    {
      return value == null || type.isInstance(value);
    }
  }
}
