/*
 * Encodes rendered images as JPEG through the com.sun.image.codec.jpeg encoder, using opaque RGB
 * images and a stored quality value that is applied on every encode.
 */
package y.io;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Input/Output handler for the JPG image output format.
 * Worth noting is the fact that the created images do never contain
 * any transparent areas, since there is no alpha channel in the JPG
 * image format.
 */
public class JPGIOHandler extends ImageOutputHandler {

	/**
	 * Defaults to the highest quality; setQuality stores any float without checking the range.
	 */
	private float quality =1.0f;
	
	public JPGIOHandler() {
		super(true);
	}

	public String getFileFormatString() {
		return "JPG Format";
	}

	public String getFileNameExtension() {
		return "jpg";
	}

	protected BufferedImage createImage(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	}

	protected void encode(BufferedImage image, OutputStream os)
	throws IOException {
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(os);
		// Starts from the encoder's default parameters for this particular image and overrides
		// only the quality.
		JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(image);
		param.setQuality(quality, true);
		// The output stream is neither flushed nor closed here; that is left to the caller.
		encoder.encode(image, param);
	}
	
	/**
	 * Sets the quality of the generated JPG image.
	 * @param quality a value from the range <code>[ 0.0&nbsp;-&nbsp;1.0]</code>.
	 * @see #getQuality()
	 */
	public void setQuality(float quality){
		this.quality=quality;
	}
	
	/**
	 * Returns the current quality setting of the encoder.
	 * The range of possible values is defined in {@link #setQuality(float)}.
	 * @see #setQuality(float)
	 * @return a value from the range <code>[ 0.0&nbsp;-&nbsp;1.0]</code>
	 */
	public float getQuality(){
		return this.quality;
	}
}
