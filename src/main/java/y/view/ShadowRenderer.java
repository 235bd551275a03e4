/*
 * Draws a soft drop shadow for a rectangle of any size by placing and stretching tiles cut from
 * pre-blurred images. createImages draws rounded rectangles in the shadow colour, blurs them with
 * a horizontal and then a vertical Gaussian convolution, and slices the results into corner, edge
 * and strip tiles kept in fields. drawShadow builds those tiles when shadowImage is null, then
 * picks a tile set depending on whether width or height is below 32. It draws the tiles offset by
 * 3 pixels with bilinear interpolation and restores the caller's interpolation hint afterwards.
 * setRadius and setColor clear shadowImage, so the next draw rebuilds every tile.
 */
package y.view;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * Renders shadows efficiently using cached images.
 */
class ShadowRenderer {
	
	public static final double DEFAULT_RADIUS = 3.0;
	public static final Color DEFAULT_COLOR = new Color(0, 0, 0, 77); // 30%
		
	private double radius = DEFAULT_RADIUS;
	private Color color = DEFAULT_COLOR;
	
	/**
	 * Serves as both the tile for shapes smaller than 32 in both directions and the cache flag:
	 * null means all tiles must be rebuilt before drawing.
	 */
	private BufferedImage shadowImage;
	
	/**
	 * Cut from a 96x96 blurred image of a 64x64 rounded rectangle at (16,16); each tile is 32x32,
	 * so every corner tile holds a 16-pixel blurred margin plus 16 pixels of the shape.
	 */
	private Image topLeft, topMiddle, topRight, 
		middleLeft, middleRight, 
		bottomLeft, bottomMiddle, bottomRight;
	/**
	 * Three 64x32 strips from a 64x96 image of a 32-wide rectangle, used when the target is
	 * narrower than 32 but at least 32 tall.
	 */
	private Image wideTop, wideMiddle, wideBottom;
	/**
	 * Three 32x64 strips from a 96x64 image of a 32-high rectangle, used when the target is
	 * shorter than 32 but at least 32 wide.
	 */
	private Image tallLeft, tallMiddle, tallRight;
		
	/**
	 * A 9-tap kernel reaches about 4 pixels on each side, well inside the 16-pixel transparent
	 * margin, so the blur is never cut off by the image edges.
	 */
	private final int KERNEL_SIZE = 9;
	private final double SIGMA = 2.0;
	/**
	 * SRC_IN scales the source colour by the destination alpha, so filling the whole image with
	 * the shadow colour tints only the pixels of the shape already drawn and leaves the margin
	 * transparent.
	 */
	private AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_IN, 1.0f);
	
	public ShadowRenderer() {
		this(DEFAULT_RADIUS, DEFAULT_COLOR);
	}
	
	public ShadowRenderer(double radius) {
		this(radius, DEFAULT_COLOR);
	}
	
	public ShadowRenderer(double radius, Color color) {
		setRadius(radius);
		setColor(color);
	}

	/**
	 * Returns the corner arc radius in pixels.
	 */
	public double getRadius() {
		return radius;
	}

	/**
	 * Sets the corner arc radius in pixels for the shadow.
	 */
	public void setRadius(double radius) {
		this.radius = radius;
		invalidate();
	}

	/**
	 * Returns the color of the shadow.
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Sets the color of the shadow (should be semi-transparent).
	 */
	public void setColor(Color color) {
		this.color = color;
		invalidate();
	}
		
	protected void invalidate() {
		shadowImage = null;
	}
	
	public void drawShadow(Graphics2D g, float width, float height, float x, float y) {
		// Tiles are made compatible with this Graphics2D's device, so the first caller after an
		// invalidation decides their format.
		if (shadowImage == null) {
			createImages(g);
		}
		
		Object oldHint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		
		// size of the cached shadow tiles
		final int SIZE = 32;
		final int HALF_SIZE = SIZE/2;

		// the shadow's offset from the rectangle
		final int SHADOW_OFFSET_X = 3;
		final int SHADOW_OFFSET_Y = 3;
		
		// Example: 20x50 uses the wide strips, 100x20 uses the tall strips, 100x50 uses the nine
		// corner and edge tiles.
		if (width < SIZE) {
			if (height < SIZE) {
				double scaleX = width/SIZE;
				double scaleY = height/SIZE;
				// The 64x64 image holds a 32x32 shape, so 2*SIZE*scale/64 equals scale; for a
				// width of 16 the scale is 0.5, the image becomes 32 wide, and its 8-pixel margin
				// puts the shape's left edge at x+3.
				AffineTransform at = new AffineTransform(
						2*SIZE*scaleX/64, 0, 0, 2*SIZE*scaleY/64,
						(x+SHADOW_OFFSET_X-HALF_SIZE*scaleX), (y+SHADOW_OFFSET_Y-HALF_SIZE*scaleY));
				g.drawImage(shadowImage, at, null);
			} else {
				double scaleX = width/SIZE;
				AffineTransform tl = new AffineTransform(
						2*SIZE*scaleX/64, 0, 0, 1,
						(x+SHADOW_OFFSET_X-HALF_SIZE*scaleX), (y+SHADOW_OFFSET_Y-HALF_SIZE));
				// The middle strip is stretched to height-32, filling the gap between the 16-pixel
				// halves of the top and bottom strips; for a height of 80 it covers 48 pixels,
				// from y+19 to y+67, where the bottom strip starts.
				AffineTransform ml = new AffineTransform(
						2*SIZE*scaleX/64, 0, 0, (height-SIZE)/32f,
						(x+SHADOW_OFFSET_X-HALF_SIZE*scaleX), (y+SHADOW_OFFSET_Y+HALF_SIZE));
				AffineTransform bl = new AffineTransform(
						2*SIZE*scaleX/64, 0, 0, 1,
						(x+SHADOW_OFFSET_X-HALF_SIZE*scaleX), (y+SHADOW_OFFSET_Y+height-HALF_SIZE));
				g.drawImage(wideTop, tl, null);
				g.drawImage(wideMiddle, ml, null);
				g.drawImage(wideBottom, bl, null);
			}
		} else if (height < SIZE) {
			double scaleY = height/SIZE;
			AffineTransform tl = new AffineTransform(
					1, 0, 0, 2*SIZE*scaleY/64,
					(x+SHADOW_OFFSET_X-HALF_SIZE), (y+SHADOW_OFFSET_Y-HALF_SIZE*scaleY));
			// Mirrors the wide case horizontally: the middle strip is stretched to width-32
			// between the left and right pieces.
			AffineTransform ml = new AffineTransform(
					(width-SIZE)/32f, 0, 0, 2*SIZE*scaleY/64,
					(x+SHADOW_OFFSET_X+HALF_SIZE), (y+SHADOW_OFFSET_Y-HALF_SIZE*scaleY));
			AffineTransform bl = new AffineTransform(
					1, 0, 0, 2*SIZE*scaleY/64,
					(x+SHADOW_OFFSET_X+width-HALF_SIZE), (y+SHADOW_OFFSET_Y-HALF_SIZE*scaleY));

			g.drawImage(tallLeft, tl, null);
			g.drawImage(tallMiddle, ml, null);
			g.drawImage(tallRight, bl, null);
		} else {
			
			// Corners are drawn unscaled and shifted back by 16, so the blurred margin falls
			// outside the rectangle.
			AffineTransform tl = new AffineTransform(1, 0, 0, 1, (x+SHADOW_OFFSET_X-HALF_SIZE), (y+SHADOW_OFFSET_Y-HALF_SIZE));
			g.drawImage(topLeft, tl, null);
			// At a width of exactly 32 the edge scale would be zero, so the stretched pieces are
			// skipped and the corners meet.
			if (width-SIZE > 0) {
				AffineTransform tm = new AffineTransform((width-SIZE)/SIZE, 0, 0, 1, x+SHADOW_OFFSET_X+HALF_SIZE, y+SHADOW_OFFSET_Y-HALF_SIZE);
				g.drawImage(topMiddle, tm, null);
			}
			AffineTransform tr = new AffineTransform(1, 0, 0, 1, x+SHADOW_OFFSET_X+width-HALF_SIZE,  y+SHADOW_OFFSET_Y-HALF_SIZE);
			g.drawImage(topRight, tr, null);
			
			if (height-SIZE > 0) {
				AffineTransform ml = new AffineTransform(1, 0, 0, (height-SIZE)/SIZE, x+SHADOW_OFFSET_X-HALF_SIZE, y+SHADOW_OFFSET_Y+HALF_SIZE);
				AffineTransform mr = new AffineTransform(1, 0, 0, (height-SIZE)/SIZE, x+SHADOW_OFFSET_X+width-HALF_SIZE, y+SHADOW_OFFSET_Y+HALF_SIZE);
				g.drawImage(middleLeft, ml, null);
				g.drawImage(middleRight, mr, null);
			}
	
			AffineTransform bl = new AffineTransform(1, 0, 0, 1, x+SHADOW_OFFSET_X-HALF_SIZE,  y+SHADOW_OFFSET_Y+height-HALF_SIZE);
			g.drawImage(bottomLeft, bl, null);
			if (width-SIZE > 0) {
				AffineTransform bm = new AffineTransform((width-SIZE)/SIZE, 0, 0, 1, x+SHADOW_OFFSET_X+HALF_SIZE,  y+SHADOW_OFFSET_Y+height-HALF_SIZE);
				g.drawImage(bottomMiddle, bm, null);
			}
			AffineTransform br = new AffineTransform(1, 0, 0, 1, x+SHADOW_OFFSET_X+width-HALF_SIZE,  y+SHADOW_OFFSET_Y+height-HALF_SIZE);
			g.drawImage(bottomRight, br, null);
		}
		
		// restore
		if (null == oldHint) {
			// With no previous hint, the key is removed rather than left at bilinear, which
			// returns the Graphics2D to its earlier state.
			RenderingHints hints = g.getRenderingHints();
			hints.remove(RenderingHints.KEY_INTERPOLATION);
			g.setRenderingHints(hints);
		} else {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldHint);
		}
	}
	
	protected void createImages(Graphics2D g) {
		// kernel dimensions
		Kernel k = new Kernel(KERNEL_SIZE, 1, gaussianKernel(SIGMA, KERNEL_SIZE));
		// EDGE_NO_OP copies the border pixels unfiltered; these lie in the transparent margin, so
		// the shadow is unaffected.
		ConvolveOp hop = new ConvolveOp(k, ConvolveOp.EDGE_NO_OP, null);
		k = new Kernel(1, KERNEL_SIZE, gaussianKernel(SIGMA, KERNEL_SIZE));
		ConvolveOp vop = new ConvolveOp(k, ConvolveOp.EDGE_NO_OP, null);

		// fillRoundRect needs whole numbers, so the radius is truncated; 3.7 becomes 3.
		int arcWidth = (int) radius;
		int arcHeight = (int) radius;
		
		// normal drawing of shadow
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
		Graphics2D mil = (Graphics2D) img.getGraphics();
		mil.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		mil.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		mil.setColor(Color.BLACK);
		// Black only supplies a fully opaque shape; the SRC_IN fill below replaces its colour with
		// the shadow colour.
		mil.fillRoundRect(16, 16, 64, 64, arcWidth, arcHeight);
		mil.setComposite(composite);
		mil.setColor(color);
		mil.fillRect(0, 0, 96, 96);
		
		BufferedImage intermed = mil.getDeviceConfiguration().createCompatibleImage(96, 96, BufferedImage.TRANSLUCENT);
		hop.filter(img, intermed);
		
		BufferedImage fliShadows = g.getDeviceConfiguration().createCompatibleImage(96, 96, BufferedImage.TRANSLUCENT);
		vop.filter(intermed, fliShadows);
		
		topLeft = fliShadows.getSubimage(00, 00, 32, 32);
		topMiddle = fliShadows.getSubimage(32, 00, 32, 32);
		topRight = fliShadows.getSubimage(64, 00, 32, 32);
		middleLeft = fliShadows.getSubimage(00, 32, 32, 32);
		middleRight = fliShadows.getSubimage(64, 32, 32, 32);
		bottomLeft = fliShadows.getSubimage(00, 64, 32, 32);
		bottomMiddle = fliShadows.getSubimage(32, 64, 32, 32);
		bottomRight = fliShadows.getSubimage(64, 64, 32, 32);
		
		img = new BufferedImage(64, 96, BufferedImage.TYPE_INT_ARGB);
		mil = (Graphics2D) img.getGraphics();
		mil.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		mil.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		mil.setColor(Color.BLACK);
		mil.fillRoundRect(16, 16, 32, 64, arcWidth, arcHeight);
		mil.setComposite(composite);
		mil.setColor(color);
		// The fill is clipped to the image, so the oversized rectangle covers all of it.
		mil.fillRect(0, 0, 96, 96);
		
		intermed = mil.getDeviceConfiguration().createCompatibleImage(64, 96, BufferedImage.TRANSLUCENT);
		hop.filter(img, intermed);
		
		fliShadows = g.getDeviceConfiguration().createCompatibleImage(64, 96, BufferedImage.TRANSLUCENT);
		vop.filter(intermed, fliShadows);
		
		wideTop = fliShadows.getSubimage(00, 00, 64, 32);
		wideMiddle = fliShadows.getSubimage(00, 32, 64, 32);
		wideBottom = fliShadows.getSubimage(00, 64, 64, 32);
		
		img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_ARGB);
		mil = (Graphics2D) img.getGraphics();
		mil.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		mil.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		mil.setColor(Color.BLACK);
		mil.fillRoundRect(16, 16, 64, 32, arcWidth, arcHeight);
		mil.setComposite(composite);
		mil.setColor(color);
		mil.fillRect(0, 0, 96, 96);
		
		intermed = mil.getDeviceConfiguration().createCompatibleImage(96, 64, BufferedImage.TRANSLUCENT);
		hop.filter(img, intermed);
		
		fliShadows = g.getDeviceConfiguration().createCompatibleImage(96, 64, BufferedImage.TRANSLUCENT);
		vop.filter(intermed, fliShadows);
		
		tallLeft = fliShadows.getSubimage(00, 00, 32, 64);
		tallMiddle = fliShadows.getSubimage(32, 00, 32, 64);
		tallRight = fliShadows.getSubimage(64, 00, 32, 64);
	
		img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		mil = (Graphics2D) img.getGraphics();
		mil.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		mil.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		mil.setColor(Color.BLACK);
		mil.fillRoundRect(16, 16, 32, 32, arcWidth, arcHeight);
		mil.setComposite(composite);
		mil.setColor(color);
		mil.fillRect(0, 0, 96, 96);
		
		intermed = mil.getDeviceConfiguration().createCompatibleImage(64, 64, BufferedImage.TRANSLUCENT);
		hop.filter(img, intermed);
		
		// Set last, so shadowImage becomes non-null only after every other tile exists.
		shadowImage = g.getDeviceConfiguration().createCompatibleImage(64, 64, BufferedImage.TRANSLUCENT);
		vop.filter(intermed, shadowImage);
	}
	
	/**
	 * returns a gaussian kernel.
	 */
	private static float[] gaussianKernel(double sigma, int size) {
		// Samples the curve at offsets i - size/2, which for size 9 run from -4.5 to 3.5. The
		// samples are then divided by their sum so that the blur keeps the total alpha unchanged.
		float[] kern = new float[size];
		float sum = 0;
		float val;
		for (int i=0; i<kern.length; i++) {
			val = (float) gaussianValue(sigma, i-size*0.5);
			kern[i] = val;
			sum += val;
		}
		for (int i=0; i<kern.length; i++) {
			kern[i] /= sum;
		}
		return kern;
	}

	/**
	 * the 1D gaussian formula
	 */
	private static final double gaussianValue(double sigma, double x) {
		// Averages the density over points 0.1 apart from x-0.5 toward x+0.5. The 0.6 bound leaves
		// room for rounding drift so that the point near x+0.5 is still taken. Any constant
		// factor, including this normalising term and the divisor of 11, cancels when
		// gaussianKernel normalises the kernel.
		final double iSigSqrtPI2 = 1 / (Math.sqrt(2*Math.PI)*sigma);
		double integral = 0;
		// perform crude integration from x-0.5 to x+0.5;
		for (double i=x-0.5; i<x+0.6; i+=0.1)
			integral += iSigSqrtPI2 * Math.pow(Math.E, -i*i/(2*sigma*sigma));
		integral /= 11;
		return integral;
	}
}
