/*
 * Encodes a rendered BufferedImage through a javax.imageio ImageWriter, and takes the file
 * extension and format description from that writer's service provider. The writer and its
 * ImageWriteParam are kept as a pair: changing the writer replaces the param with that writer's
 * default, and encode passes the current param to every write.
 */
package y.io;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * ImageOutputHandler subclass intended for use with the mechanism of the
 * Image I/O support.
 * @see javax.imageio.ImageIO
 * @see javax.imageio.ImageWriter
 */
public class ImageIoOutputHandler extends ImageOutputHandler {

	private ImageWriter imageWriter;
	private ImageWriteParam imageWriteParam;

	/**
	 * Constructs an instance that uses the specified ImageWriter for encoding.
	 */
	public ImageIoOutputHandler(ImageWriter imageWriter) {
		setImageWriter(imageWriter);
	}

	/**
	 * Defines which ImageWriter will be used for encoding.
	 * This will also set a new instance of ImageWriteParam as specified
	 * by ImageWriter.getDefaultWriteParam() to this instance that
	 * could be refined to configure the ImageWriter.
	 *
	 * @see #getImageWriter()
	 * @see ImageWriter
	 * @see #getImageWriteParam()
	 */
	public void setImageWriter(ImageWriter writer) {
		if (writer == null) throw new NullPointerException();
		// Setting the same writer again keeps the existing param and any settings made on it; a
		// different writer always gets a fresh default param.
		if (imageWriter != writer) {
			this.imageWriter = writer;
			imageWriteParam = writer.getDefaultWriteParam();
		}
	}

	/**
	 * Returns the ImageWriter used for encoding.
	 * @see #setImageWriter(javax.imageio.ImageWriter)
	 */
	public ImageWriter getImageWriter() {
		return imageWriter;
	}

	protected void encode(BufferedImage bufferedImage, OutputStream outputStream) throws IOException {
		// The ImageIO stream adapts the plain output stream for the writer; it is closed in
		// finally even when writing fails.
		ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(outputStream);
		try {
			imageWriter.setOutput(imageOutputStream);
			// No stream metadata, thumbnails or image metadata are written, only the pixels with
			// the current param.
			imageWriter.write(null, new IIOImage(bufferedImage, null, null), getImageWriteParam());
		} finally {
			imageOutputStream.close();
		}
	}

	public String getFileNameExtension() {
		// Uses the first suffix the provider registers, or bin when it registers none.
		String[] suffixes = imageWriter.getOriginatingProvider().getFileSuffixes();
		if (suffixes == null || suffixes.length < 1) {
			return "bin";
		} else {
			return suffixes[0];
		}
	}

	public String getFileFormatString() {
		return imageWriter.getOriginatingProvider().getDescription(Locale.getDefault());
	}

	protected BufferedImage createImage(int width, int height) {
		// Opaque RGB pixels, so no alpha channel reaches the writer.
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	public ImageWriteParam getImageWriteParam() {
		return imageWriteParam;
	}

	public void setImageWriteParam(ImageWriteParam imageWriteParam) {
		// Null is rejected so encode always has a param to pass.
		if (imageWriteParam == null) throw new NullPointerException();
		this.imageWriteParam = imageWriteParam;
	}
}
