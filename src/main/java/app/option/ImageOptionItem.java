/*
 * Holds an image as the option value and turns Image and URL inputs into URLImageWrapper instances
 * in setValue, so the rest of the item deals with one wrapper type. Both constructors install the
 * same default attributes and register a renderer and an ImageTableEditor under the table
 * attribute keys. When AUTOUPDATE_IMAGELIST is true, every wrapper that setValue stores is also
 * handed to the ImageProvider. String conversion writes the wrapper's URL as text and reads it
 * back, with marker strings for the empty states.
 */
package app.option;

import java.awt.Image;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import javax.imageio.ImageIO;

import y.base.YList;

public class ImageOptionItem extends ObjectOptionItem  {

	public static final String ATTRIBUTE_LISTCELL_RENDERER = "ImageOptionItem.renderer";
	public static final String ALLOW_BROWSE = "ImageOptionItem.allowBrowse";
	public static final String ALLOW_EMPTY_IMAGE = "ImageOptionItem.allowEmptyImage";
	public static final String AUTOUPDATE_IMAGELIST = "ImageOptionItem.autoUpdateImageList";

	private ImageCellRenderer renderer;
	private ImageProvider imageProvider;
	
	public void setImageProvider(ImageProvider imageProvider) {
		this.imageProvider = imageProvider;
	}
	/**
	 * Cached Class for the wrapper type; the first constructor call fills it and later calls reuse
	 * it.
	 */
	static Class urlImageWrapperClass;

	public String getType() {
		return "URLImage";
	}

	/**
	 * Source of the images an editor can offer; this item itself only calls
	 * addImage(URLImageWrapper), through addWrapper.
	 */
	public interface ImageProvider {
		Collection getAvailableImages();
		
		void addImage(Image img);
		void addImage(URL url);
		void addImage(URLImageWrapper wrapper);
	}
	public ImageProvider getImageProvider() {
		return this.imageProvider;
	}

	private void addWrappedImage(Image img, URL url) {
		addWrapper(new URLImageWrapper(img, url));
	}

	/**
	 * Hands the wrapper to the image provider of this item. Called by
	 * setValue when AUTOUPDATE_IMAGELIST is set to true.
	 * 
	 * @param wrapper
	 */
	private void addWrapper(URLImageWrapper wrapper) {
	    // The provider must be non-null here; the three-argument constructor stores whatever
	    // provider it is given.
	    imageProvider.addImage(wrapper);
	}

	/**
	 * Creates an image option item with the given image provider and value.
	 */
	public ImageOptionItem(final String name, ImageProvider imageProvider, final Object value) {
		// The superclass stores the value as given, without going through setValue, so an Image or
		// URL passed here stays unwrapped; getImage and getStringValue handle that case.
		super(name, value);
		setClassType(urlImageWrapperClass == null ? (urlImageWrapperClass = classForName("app.option.URLImageWrapper")) : urlImageWrapperClass);
		this.imageProvider = imageProvider;
		
		setAttribute(ALLOW_BROWSE, Boolean.TRUE);
		setAttribute(ALLOW_EMPTY_IMAGE, Boolean.TRUE);
		setAttribute(AUTOUPDATE_IMAGELIST, Boolean.FALSE);
		// One renderer instance serves both the list cells and the table cells.
		renderer = new ImageCellRenderer(null, 24, 24);
		setAttribute(ATTRIBUTE_LISTCELL_RENDERER, renderer);
		setAttribute(TableEditorFactory.ATTRIBUTE_TABLE_RENDERER, renderer);
		setAttribute(TableEditorFactory.ATTRIBUTE_TABLE_EDITOR, new ImageTableEditor(this, null));
	}
	/**
	 * Creates an image option item with the given value and an image provider
	 * over an empty list.
	 */
	public ImageOptionItem(final String name, Object value) {
		super(name, value);
		setClassType(urlImageWrapperClass == null ? (urlImageWrapperClass = classForName("app.option.URLImageWrapper")) : urlImageWrapperClass);
		// Gives the item its own empty provider, so addWrapper always has a target.
		this.imageProvider = new ListImageProvider(new YList());
		
		setAttribute(ALLOW_BROWSE, Boolean.TRUE);
		setAttribute(ALLOW_EMPTY_IMAGE, Boolean.TRUE);
		setAttribute(AUTOUPDATE_IMAGELIST, Boolean.FALSE);
		renderer = new ImageCellRenderer(null, 24, 24);
		setAttribute(ATTRIBUTE_LISTCELL_RENDERER, renderer);
		setAttribute(TableEditorFactory.ATTRIBUTE_TABLE_RENDERER, renderer);
		setAttribute(TableEditorFactory.ATTRIBUTE_TABLE_EDITOR, new ImageTableEditor(this, null));
	}

	
	/**
	 * Sets the value for this option item.
	 * 
	 * @param value an instance of java.awt.Image or java.net.URL is wrapped
	 *        in a URLImageWrapper; any other value is set as it is
	 */
	public void setValue(Object value) {
		// Example: setValue(url) reads the image with ImageIO; if reading throws, or ImageIO finds
		// no reader and returns null, the wrapper holds a null image but keeps the URL, so
		// getStringValue still yields the URL text.
		if (value instanceof Image) {
			value = new URLImageWrapper((Image) value, null);
		} else if (value instanceof URL) {
			Image img = null;
			try {
				img = ImageIO.read((URL) value);
			} catch (IOException e) {
				// an unreadable image leaves the wrapper without an image
			}
			value = new URLImageWrapper(img, (URL) value);
		}
		super.setValue(value);

		// The attribute must hold a Boolean because it is unboxed here; the constructors set it to
		// false.
		if ((Boolean) getAttribute(AUTOUPDATE_IMAGELIST)) {
			if (value instanceof URLImageWrapper) {
				addWrapper((URLImageWrapper) value);
			}
		}
	}

	/**
	 * Returns the option value for this option item.
	 */
	public Object getValue() {
		return super.getValue();
	}

	/**
	 * Gets the Image instance that is represented by this item.
	 */
	public Image getImage() {
		Object value = getValue();
		if (value instanceof Image) {
			return (Image) value;
		} else if (value instanceof URLImageWrapper) {
			return ((URLImageWrapper) value).getImage();
		}
		return null;
	}

	/**
	 * Sets the value from a string
	 */
	public void setStringValue(String stringValue) {
		// Both markers map to a null value, so a wrapper without a URL, which getStringValue
		// writes as "<null/>", reads back as no value at all.
		if ("<NONE>".equals(stringValue)) { //$NON-NLS-1$
			setValue(null);
		} else if ("<null/>".equals(stringValue)) { //$NON-NLS-1$
			setValue(null);
		} else {
			try {
				setValue(new URL(stringValue));
			} catch (MalformedURLException e) {
				// A malformed URL is only printed; the current value stays unchanged.
				e.printStackTrace();
			}
		}
	}

	public String getStringValue() {
		if (this.value == null) {
			return "<NONE>"; //$NON-NLS-1$
		} else if (this.value instanceof URLImageWrapper) {
			URL url = ((URLImageWrapper) this.value).getUrl();
			return url != null ? url.toString() : "<null/>"; //$NON-NLS-1$
		} else {
			// Reached for a value that was never wrapped, for example an Image passed to a
			// constructor.
			return ""; // $NON-NLS-1$
		}
	}

	public boolean hasNoImageSet() {
		return this.value == null
				|| ((this.value instanceof URLImageWrapper) && ((URLImageWrapper) this.value).isNoImage());
	}
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
