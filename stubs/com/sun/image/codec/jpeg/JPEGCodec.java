/*
 * Stand-in for the old JDK JPEG codec (com.sun.image.codec.jpeg), which newer JDKs no longer
 * have, written for this project: it holds only what y.io.JPGIOHandler calls and hands the
 * encoding on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

/**
 * Creates JPEG encoders.
 */
public class JPEGCodec {
  private JPEGCodec() {
  }

  /** Returns an encoder that writes to the given stream. */
  public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
    return new JPEGImageEncoder(out);
  }
}
