/*
 * Implements the label painter, layout and bounds-provider roles by forwarding every call
 * unchanged to one shared static instance, YLabel.Roles.DEFAULT, and returning its result. Painting, size
 * calculation, hit testing and text or icon placement therefore behave exactly as that instance
 * does; the class adds no state or logic of its own.
 */
package y.view;

import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import y.geom.YPoint;

/**
 * The default label configuration that delegates all calls to
 * the built-in default configuration of {@link YLabel}.
 *
 */
public class DefaultLabelConfiguration implements YLabel.Painter, YLabel.Layout, YLabel.BoundsProvider {

  /**
   * One instance shared by all labels and all DefaultLabelConfiguration objects, since the field
   * is static and final.
   */
  private static final YLabel.Roles delegate = YLabel.Roles.DEFAULT;

  /**
   * Calculates the union rectangle of a label.
   */
  public void calcUnionRect(final YLabel YLabel, final Rectangle2D r) {
    // Each method's parameter is named YLabel; inside these bodies that name refers to the
    // parameter, so static members of the YLabel class cannot be reached through it there.
    delegate.calcUnionRect(YLabel, r);
  }

  /**
   * Paints the label using a Graphics2D.
   */
  public void paint(final YLabel YLabel, final Graphics2D gfx) {
    delegate.paint(YLabel, gfx);
  }

  /**
  * Renders the content portion of the label.
  */
  public void paintContent (final YLabel YLabel, final Graphics2D
                            graphics, double x, double y, double iw, double ih) {
    delegate.paintContent(YLabel, graphics, x, y, iw, ih);
  }

  /**
   * Renders the outer box of this label.
   */
  public void paintBox (final YLabel YLabel,
                        final Graphics2D graphics,
                               final double x, final double y,
                               final double w, final double h) {
    delegate.paintBox(YLabel, graphics, x, y, w, h);
  }

  /**
   * Yields the position of the label text.
   * @return the text position of the label.
   */
  public YPoint getTextLocation (final YLabel YLabel) {
    return delegate.getTextLocation(YLabel);
  }

  /**
   * Yields the position of the label icon.
   * @return the icon position of the label.
   */
  public YPoint getIconLocation (final YLabel YLabel) {
    return delegate.getIconLocation(YLabel);
  }

  /**
   * Calculates the size of the label content's bounding box using the specified
   * font render context object.
   *
   * @see YLabel.BoundsProvider
   */
  public void calculateContentSize(final YLabel YLabel,
    final FontRenderContext context) {
    delegate.calculateContentSize(YLabel, context);
  }

  /**
   * Determines whether the model coordinates [x,y] lie inside the
   * label's bounds.
   *
   * @param x the model x-coordinate.
   * @param y the model y-coordinate.
   * @see YLabel.BoundsProvider
   */
  public boolean contains(final YLabel YLabel, final double x, final double y) {
    // Returns the delegate's hit test for the model point unchanged.
    return delegate.contains(YLabel, x, y);
  }
}
