package y.view;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * A node realizer that draws an image scaled to the node bounds. With the alpha
 * image in use, transparent pixels of the image do not belong to the node.
 */
public class ImageNodeRealizer extends NodeRealizer {
  private URL imageURL;
  private BufferedImage image;
  private boolean alphaImageUsed;

  public ImageNodeRealizer() {
  }

  public ImageNodeRealizer(NodeRealizer r) {
    super(r);
    if (r instanceof ImageNodeRealizer) {
      ImageNodeRealizer ir = (ImageNodeRealizer) r;
      imageURL = ir.imageURL;
      image = ir.image;
      alphaImageUsed = ir.alphaImageUsed;
    }
  }

  public NodeRealizer createCopy(NodeRealizer r) {
    return new ImageNodeRealizer(r);
  }

  /** Loads the image from the URL; an unreadable URL leaves the node without image. */
  public void setImageURL(URL url) {
    imageURL = url;
    try {
      image = url == null ? null : ImageIO.read(url);
    } catch (IOException e) {
      image = null;
    }
  }

  public URL getImageURL() {
    return imageURL;
  }

  /** Makes the node as large as its image. */
  public void setToImageSize() {
    if (image != null) {
      setSize(image.getWidth(), image.getHeight());
    }
  }

  public boolean isAlphaImageUsed() {
    return alphaImageUsed;
  }

  public void setAlphaImageUsed(boolean used) {
    alphaImageUsed = used;
  }

  protected void paintNode(Graphics2D gfx) {
    if (image != null) {
      gfx.drawImage(image, (int) Math.round(x), (int) Math.round(y),
          (int) Math.round(width), (int) Math.round(height), null);
    }
    if (isSelected()) {
      paintHotSpots(gfx);
    }
  }

  public boolean contains(double px, double py) {
    if (!super.contains(px, py)) {
      return false;
    }
    if (!alphaImageUsed || image == null || width <= 0 || height <= 0) {
      return true;
    }
    int ix = Math.min(image.getWidth() - 1, (int) ((px - x) / width * image.getWidth()));
    int iy = Math.min(image.getHeight() - 1, (int) ((py - y) / height * image.getHeight()));
    return (image.getRGB(ix, iy) >>> 24) != 0;
  }
}
