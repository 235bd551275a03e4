/*
 * Stand-in for the old JDK JPEG codec (com.sun.image.codec.jpeg), which newer JDKs no longer
 * have, written for this project: it holds only what y.io.JPGIOHandler calls and hands the
 * encoding on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encodes images as JPEG into a stream, through the JPEG writer of javax.imageio.
 */
public class JPEGImageEncoder {
  private final OutputStream out;

  JPEGImageEncoder(OutputStream out) {
    this.out = out;
  }

  /** Returns default settings for encoding the given image. */
  public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
    return new JPEGEncodeParam();
  }

  /** Writes the image with the quality of the given settings; the stream stays open. */
  public void encode(BufferedImage image, JPEGEncodeParam param) throws IOException {
    ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam p = writer.getDefaultWriteParam();
    p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    p.setCompressionQuality(param.getQuality());
    ImageOutputStream ios = ImageIO.createImageOutputStream(out);
    try {
      writer.setOutput(ios);
      writer.write(null, new IIOImage(image, null, null), p);
    } finally {
      ios.close();
      writer.dispose();
    }
  }
}
