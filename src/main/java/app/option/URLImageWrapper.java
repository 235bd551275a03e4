package app.option;

import java.awt.Image;
import java.net.URL;

/**
 * An image together with the URL it was read from; either may be null.
 */
public class URLImageWrapper {
	private final Image image;
	private final URL url;

	public URLImageWrapper(Image image, URL url) {
		this.image = image;
		this.url = url;
	}

	public Image getImage() {
		return image;
	}

	public URL getUrl() {
		return url;
	}

	/** Tells whether this wrapper holds no image. */
	public boolean isNoImage() {
		return image == null;
	}

	public String toString() {
		return url != null ? url.toString() : "";
	}
}
