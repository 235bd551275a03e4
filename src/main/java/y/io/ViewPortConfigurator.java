package y.io;

import java.awt.geom.Rectangle2D;

import y.view.Graph2D;
import y.view.Graph2DView;

/**
 * Sets up the view an image is made from: which part of the world it shows
 * (the whole graph or what a main view shows), at which zoom, with which margin,
 * and so the size of the image. The constants are the indices of the
 * matching entries of the option lists that choose them.
 */
public class ViewPortConfigurator {
	/** The image size follows from the clip region and the scaling factor. */
	public static final int SIZE_USE_ORIGINAL = 0;
	/** The image gets the custom width; its height keeps the proportions. */
	public static final int SIZE_USE_CUSTOM_WIDTH = 1;
	/** The image gets the custom height; its width keeps the proportions. */
	public static final int SIZE_USE_CUSTOM_HEIGHT = 2;
	/** The image shows the whole graph. */
	public static final int CLIP_GRAPH = 0;
	/** The image shows what the main view shows. */
	public static final int CLIP_VIEW = 1;

	private int sizeType = SIZE_USE_ORIGINAL;
	private int clipType = CLIP_GRAPH;
	private int customWidth = 500;
	private int customHeight = 500;
	private int margin = 15;
	private double scalingFactor = 1.0;
	private Graph2D graph;
	private Graph2DView mainView;

	public int getSizeType() {
		return sizeType;
	}

	/** Sets how the size is chosen: one of the SIZE_* constants. */
	public void setSizeType(int sizeType) {
		this.sizeType = sizeType;
	}

	public int getClipType() {
		return clipType;
	}

	/** Sets the region shown: {@link #CLIP_GRAPH} or {@link #CLIP_VIEW}. */
	public void setClipType(int clipType) {
		this.clipType = clipType;
	}

	public int getCustomWidth() {
		return customWidth;
	}

	public void setCustomWidth(int customWidth) {
		this.customWidth = customWidth;
	}

	public int getCustomHeight() {
		return customHeight;
	}

	public void setCustomHeight(int customHeight) {
		this.customHeight = customHeight;
	}

	public int getMargin() {
		return margin;
	}

	/** Sets the empty border around the region, in pixels. */
	public void setMargin(int margin) {
		this.margin = margin;
	}

	public double getScalingFactor() {
		return scalingFactor;
	}

	/** Sets the zoom used with {@link #SIZE_USE_ORIGINAL}. */
	public void setScalingFactor(double scalingFactor) {
		this.scalingFactor = scalingFactor;
	}

	/** Sets the graph whose bounds {@link #CLIP_GRAPH} shows. */
	public void setGraph2D(Graph2D graph) {
		this.graph = graph;
	}

	/** Sets the view whose visible part {@link #CLIP_VIEW} shows. */
	public void setGraph2DView(Graph2DView mainView) {
		this.mainView = mainView;
	}

	/**
	 * Sets size, zoom and view point of the given view as configured.
	 */
	public void configure(Graph2DView view) {
		Rectangle2D world;
		double zoom = scalingFactor;
		if (clipType == CLIP_VIEW && mainView != null) {
			world = mainView.getVisibleRect();
			zoom *= mainView.getZoom();
		} else {
			Graph2D g = graph != null ? graph : view.getGraph2D();
			world = g.N() > 0 ? g.getBoundingBox() : new Rectangle2D.Double();
		}
		double w = Math.max(world.getWidth(), 1);
		double h = Math.max(world.getHeight(), 1);
		if (sizeType == SIZE_USE_CUSTOM_WIDTH) {
			zoom = Math.max(customWidth - 2 * margin, 1) / w;
		} else if (sizeType == SIZE_USE_CUSTOM_HEIGHT) {
			zoom = Math.max(customHeight - 2 * margin, 1) / h;
		}
		// less a millionth, so that float error above a whole number adds no pixel
		view.setSize((int) Math.ceil(w * zoom - 1e-6) + 2 * margin, (int) Math.ceil(h * zoom - 1e-6) + 2 * margin);
		view.setZoom(zoom);
		view.setViewPoint2D(world.getX() - margin / zoom, world.getY() - margin / zoom);
	}
}
