/*
 * Stand-in for the old JDK JPEG codec (com.sun.image.codec.jpeg), which newer JDKs no longer
 * have, written for this project: it holds only what y.io.JPGIOHandler calls and hands the
 * encoding on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

/**
 * The settings of a JPEG encoding; here only the quality.
 */
public class JPEGEncodeParam {
  private float quality = 0.75f;

  JPEGEncodeParam() {
  }

  /**
   * Sets the quality, from 0 (smallest file) to 1 (best image). The second
   * argument (forced baseline tables) has no effect here.
   */
  public void setQuality(float quality, boolean forceBaseline) {
    this.quality = Math.max(0, Math.min(1, quality));
  }

  float getQuality() {
    return quality;
  }
}
