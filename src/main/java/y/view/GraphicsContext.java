package y.view;

import java.awt.geom.AffineTransform;

/**
 * Facts about the current painting of a view: the transform from world to
 * device coordinates in effect when painting started, and whether the
 * painting goes to a printer.
 * It is stored under {@link YRenderingHints#GRAPHICS_CONTEXT_KEY}.
 */
public class GraphicsContext
{
  private AffineTransform viewTransform;
  private boolean printing;

  public AffineTransform getViewTransform()
  {
    return viewTransform;
  }

  public void setViewTransform(AffineTransform transform)
  {
    this.viewTransform = transform;
  }

  public boolean isPrinting()
  {
    return printing;
  }

  public void setPrinting(boolean printing)
  {
    this.printing = printing;
  }
}
