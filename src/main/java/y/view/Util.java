package y.view;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Rendering helpers.
 */
class Util
{
  private Util()
  {
  }

  /**
   * Turns on antialiasing of shapes and text.
   */
  static void alias(Graphics2D gfx)
  {
    gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    gfx.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
  }

  /**
   * Turns antialiasing of shapes and text off again.
   */
  static void unalias(Graphics2D gfx)
  {
    gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    gfx.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
  }
}
