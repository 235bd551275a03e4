package y.io;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes a picture of a graph as a GIF image. Parts of the view that paint no
 * background stay transparent.
 */
public class GIFIOHandler extends ImageOutputHandler {
	public GIFIOHandler() {
		super(false);
	}

	public String getFileFormatString() {
		return "GIF Format";
	}

	public String getFileNameExtension() {
		return "gif";
	}

	protected BufferedImage createImage(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * Makes each pixel either transparent (alpha below one half) or opaque, as
	 * GIF has only one transparent colour, and writes the image.
	 */
	protected void encode(BufferedImage image, OutputStream out) throws IOException {
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				int argb = image.getRGB(x, y);
				image.setRGB(x, y, (argb >>> 24) < 128 ? 0 : argb | 0xff000000);
			}
		}
		if (!ImageIO.write(image, "gif", out)) {
			throw new IOException("no GIF writer");
		}
	}
}
