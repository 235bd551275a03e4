/*
 * Paints a node's shadow before the node itself. The delegate draws the node into an offscreen
 * translucent image, and the drawn pixels are recolored to the shadow color while keeping their
 * coverage. The image is then blurred horizontally and then vertically with a normalized Gaussian
 * kernel and drawn offset by the shadow distance. Last, the delegate paints the node on top. The
 * offscreen image covers the realizer's union rectangle plus a margin and is scaled down when a
 * side exceeds 256 pixels.
 */
package y.view;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * Renders node shadows for any delegate painter.
 * To have shadows, this painter must be the outer painter.
 */
public class ShadowNodePainter implements GenericNodeRealizer.Painter {
  private GenericNodeRealizer.Painter delegate;

  /**
   * A clear border around the drawing gives the 9-tap blur room to spread; the blur reaches 4
   * pixels and leaves edge pixels unfiltered.
   */
  private final int margin = 10;
  private int shadowDistanceX = 2;
  private int shadowDistanceY = 2;

  private static final Color clearColor = new Color(255, 255, 255, 0);

  private final ConvolveOp verticalBlur;
  private final ConvolveOp horizontalBlur;
  private final int kernelSize = 9;
  private final double blurSigma = 2;

  private AlphaComposite shadowComposite = AlphaComposite.getInstance(AlphaComposite.SRC_IN, 1.0f);
  private Color shadowColor = new Color(0, 0, 0, 77);

  public ShadowNodePainter(GenericNodeRealizer.Painter delegate) {
    this.delegate = delegate;
    // setup filters
    Kernel k = new Kernel(1, kernelSize, gaussianKernel(blurSigma, kernelSize));
    verticalBlur = new ConvolveOp(k, ConvolveOp.EDGE_NO_OP, null);
    k = new Kernel(kernelSize, 1, gaussianKernel(blurSigma, kernelSize));
    horizontalBlur = new ConvolveOp(k, ConvolveOp.EDGE_NO_OP, null);
  }

  /**
   * Returns the shadow color.
   */
  public Color getShadowColor() {
    return shadowColor;
  }

  /**
   * Sets the shadow color.
   */
  public void setShadowColor(Color shadowColor) {
    this.shadowColor = shadowColor;
  }

  /**
   * Returns the shadow x distance.
   */
  public int getShadowDistanceX() {
    return shadowDistanceX;
  }

  /**
   * Sets the shadow x distance.
   */
  public void setShadowDistanceX(final int shadowDistanceX) {
    this.shadowDistanceX = shadowDistanceX;
  }

  /**
   * Returns the shadow y distance.
   */
  public int getShadowDistanceY() {
    return shadowDistanceY;
  }

  /**
   * Sets the shadow y distance.
   */
  public void setShadowDistanceY(final int shadowDistanceY) {
    this.shadowDistanceY = shadowDistanceY;
  }

  /**
   * Sets the shadow distance.
   */
  public void setShadowDistance(int dx, int dy) {
    setShadowDistanceX(dx);
    setShadowDistanceY(dy);
  }

  /**
   * Paints a node realizer and a node shadow.
   */
  public void paint(NodeRealizer realizer, Graphics2D gfx) {
    Rectangle2D unionRect = new Rectangle2D.Double();
    realizer.calcUnionRect(unionRect);
    int w, h;
    double x, y, sf = 1;
    // An unbounded union rectangle falls back to the node's own size at offset 0.
    if (Double.isInfinite(unionRect.getWidth()) || Double.isInfinite(unionRect.getHeight())) {
      x = y = 0;
      w = (int) realizer.getWidth();
      h = (int) realizer.getHeight();
    } else {
      x = unionRect.getX() - realizer.getX();
      y = unionRect.getY() - realizer.getY();
      w = (int) (unionRect.getWidth() + 1);
      h = (int) (unionRect.getHeight() + 1);
    }
    // limit the size of the shadow image
    if (w > 256 || h > 256) {
      // Caps the longer side at 256. A 512 by 128 union gives sf 0.5 and a 256 by 64 image, which
      // becomes 276 by 84 after the margins.
      sf = 256d / Math.max(w, h);
      x *= sf;
      y *= sf;
      w = (int) (w * sf);
      h = (int) (h * sf);
    }

    x -= margin;
    y -= margin;
    w += 2 * margin;
    h += 2 * margin;
    if (w < 1 || h < 1) {
      return;
    }
    // create images
    BufferedImage image1 = gfx.getDeviceConfiguration().createCompatibleImage(w, h, Transparency.TRANSLUCENT);
    BufferedImage image2 = gfx.getDeviceConfiguration().createCompatibleImage(w, h, Transparency.TRANSLUCENT);

    Graphics2D g2 = image1.createGraphics();
    g2.setBackground(clearColor);
    g2.clearRect(0, 0, w, h);
    AffineTransform at = g2.getTransform();
    // Maps world points so the union rectangle's corner lands at (margin, margin) in the image. x
    // and y are already scaled, so they are applied before the scale.
    if (sf != 1) {
      g2.translate(-x, -y);
      g2.scale(sf, sf);
      g2.translate(-realizer.getX(), -realizer.getY());
    } else {
      g2.translate(-realizer.getX() - x, -realizer.getY() - y);
    }
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

      // paint shape without any selection info
      boolean selected = realizer.isSelected();
      realizer.setSelected(false);
      delegate.paint(realizer, g2);
      realizer.setSelected(selected);

      // paint shadow
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
      // SRC_IN under the identity transform fills the whole image but keeps each pixel's alpha,
      // turning the drawing into a silhouette in shadowColor.
      g2.setComposite(shadowComposite);
      g2.setColor(shadowColor);
      g2.setTransform(at);
      g2.fillRect(0, 0, w, h);

      // blur image
      horizontalBlur.filter(image1, image2);
      verticalBlur.filter(image2, image1);
    } finally {
      g2.dispose();
    }

    // paint shadow to graphic context
    Object oldRenderingHint = gfx.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
    gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    // Places image pixel (0,0) at the world position of the margin-expanded corner, shifted by the
    // shadow distance. Scaling by 1/sf enlarges a reduced image back to node size, smoothed by the
    // bilinear hint.
    at = AffineTransform.getTranslateInstance(shadowDistanceX + realizer.getX() + x / sf,
                                              shadowDistanceY + realizer.getY() + y / sf);
    if (sf != 1) {
      at.scale(1 / sf, 1 / sf);
      gfx.drawImage(image1, at, null);
    } else {
      gfx.drawImage(image1, at, null);
    }
    if (null == oldRenderingHint) {
      RenderingHints hints = gfx.getRenderingHints();
      hints.remove(RenderingHints.KEY_INTERPOLATION);
      gfx.setRenderingHints(hints);
    } else {
      gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldRenderingHint);
    }
    // paint the realizer itself on top of its shadow
    delegate.paint(realizer, gfx);
  }

  // convolution matrices
  private static float[] gaussianKernel(double sigma, int kernelSize) {
    // Samples at i - kernelSize/2, which for 9 taps runs from -4.5 to 3.5. Dividing by the sum
    // makes the weights add up to 1, so the blur keeps the total alpha.
    float[] a = new float[kernelSize];
    float sum = 0.0f;

    for (int i = 0; i < kernelSize; i++) {
      float factor = (float) gaussianWeight(sigma, i - (kernelSize * 0.5));
      a[i] = factor;
      sum += factor;
    }
    for (int i = 0; i < a.length; i++) {
      a[i] = a[i] / sum;
    }
    return a;
  }

  private static final double gaussianWeight(double sigma, double x) {
    final double norm = 1 / (Math.sqrt(2 * Math.PI) * sigma);
    double sum = 0.0;
    final double deltaX = 0.1d;
    final int deltaCount = 5;
    final int intervalSize = 2 * deltaCount + 1;
    // Averages the Gaussian over points 0.1 apart, spanning about one unit centered on x. The
    // extra 0.1 in the bound lets the last point be reached despite rounding, and norm cancels
    // once gaussianKernel normalizes.
    for (double t = x - deltaCount * deltaX; t < x + deltaCount * deltaX + 0.1d; t += deltaX) {
      sum += (norm * Math.pow(Math.E, -(t * t) / (2 * (sigma * sigma))));
    }
    return sum / intervalSize;
  }

  /**
   * Sloppy painting draws no shadow; only the delegate paints.
   */
  public void paintSloppy(NodeRealizer realizer, Graphics2D gfx) {
    delegate.paintSloppy(realizer, gfx);
  }
}
