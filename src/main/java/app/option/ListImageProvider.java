package app.option;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Image provider over a list of URLImageWrapper instances.
 */
public class ListImageProvider implements ImageOptionItem.ImageProvider {
	private final List images;

	/** Creates a provider that offers and extends the given list. */
	public ListImageProvider(List images) {
		this.images = images;
	}

	public Collection getAvailableImages() {
		return images;
	}

	public void addImage(Image img) {
		addImage(new URLImageWrapper(img, null));
	}

	/** Adds the image read from the URL; an unreadable image is kept as an empty wrapper. */
	public void addImage(URL url) {
		Image img = null;
		try {
			img = ImageIO.read(url);
		} catch (IOException e) {
			// kept without an image, as ImageOptionItem does
		}
		addImage(new URLImageWrapper(img, url));
	}

	/** Adds the wrapper unless the list holds it already. */
	public void addImage(URLImageWrapper wrapper) {
		if (!images.contains(wrapper)) {
			images.add(wrapper);
		}
	}
}
