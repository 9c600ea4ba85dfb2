package com.ericsson.mmaps;

import com.ericsson.mmaps.graphics.RaveGeoGraphics;
import com.ericsson.mmaps.graphics.RaveGeoImage;

/**
 * Used for drawing image in various ways
 */
final class ImageDrawer {
	
	/**
	 * Static scratch buffers shared by all callers. They grow to fit and never shrink, so drawing
	 * calls must not overlap.
	 */
	private static int[] sourcePixels = null;
	private static int[] scaledPixels = null;
	
	/**
	 * Draws a scaled image with the specified graphics.
	 * It resizes and centers the image, filling the uncovered areas with \a backgroundColor.
	 * The image is clipped to the input image boundaries.
	 * <br>
	 * Note. The original color of \a g is preserved.
	 * @param source The image that should be drawn.
	 * @param g The graphics on which the \a source should be drawn.
	 * @param centerX The x-coordinate of where to draw the center of \a source.
	 * @param centerY The y-coordinate of where to draw the center of \a source.
	 * @param width The divisor of the scale factor.
	 * @param height The dividend of the scale factor; the image is scaled by height / width.
	 * @param backgroundColor The color that should be used to fill the areas that \a source 
	 * did not cover.
	 */
	final static void drawScaled(RaveGeoImage source, RaveGeoGraphics g, int centerX, int centerY,
			int width, int height, int backgroundColor) {
		
		int color = g.getColor();
		
		// Reallocated only when too small. A 240x320 source needs 76800 ints.
		if(sourcePixels == null || sourcePixels.length < source.getWidth() * source.getHeight()) {
			sourcePixels = new int[source.getWidth() * source.getHeight()];
		}
		
		source.getRGB(sourcePixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());

		
		g.setColor(backgroundColor);
		
		// height is passed as dw and width as dh, so inside drawReducedImage w is height and h is
		// width.
		drawReducedImage(source, g, centerX, centerY, height, width, 
				sourcePixels, source.getWidth(), source.getHeight());
		
		g.setColor(color);
		
	}

	
	/**
	 * Draws a reduced image with the specified graphics.
	 * It reduces and centers the image,
	 * The image is clipped to the input image boundaries.
	 * 
	 * @param x The x-coordinate of where to draw the center of the image.
	 * @param y The y-coordinate of where to draw the center of the image.
	 * @param dw The dividend of the scale factor.
	 * @param dh The divisor of the scale factor.
	 * 
	 */
	private final static void drawReducedImage(RaveGeoImage image, RaveGeoGraphics g, int x, int y,
			int dw, int dh, int[] src, int sw, int sh) {
		
		
		int w = dw;
		int h = dh;
		
		// Halving both keeps their ratio roughly the same and keeps products such as k*h inside
		// int range. 40000/30000 becomes 10000/7500. Stopping at 2 keeps w above zero.
		while ((h > 10000 || w > 10000) && w > 2 && h > 2) {
			h /= 2;
			w /= 2;
		}
		
		if(scaledPixels == null || scaledPixels.length < src.length) {
			scaledPixels = new int[src.length];
		}
		
		// With w equal to 0 nothing is drawn at all.
		if (w != 0) {
			if (h == w) {
				// draw the original image unscaled at the center, filling the uncovered areas
				drawCentered(image, g, x, y, g.getColor());
			} else if (h > w) {
				// pick pixels in a nearest neighbour way from the original image
				int xOffset = 0;
				int yOffset = 0;
				// Shrinking. With sw=240, w=1, h=2: newWidth=120 and xOffset=60, so the result is
				// centered.
				int newWidth = (w * sw) / h;
				int newHeight = (w * sh) / h;
				if (newWidth > 0 && newHeight > 0) {
					xOffset = (sw - newWidth) / 2;
					yOffset = (sh - newHeight) / 2;

					for (int j = 0; j < newHeight; j++) {
						int offset = (j + yOffset) * sw + xOffset;
						int squashY = j * h / w * sw;
						for (int k = 0; k < newWidth; k++) {
							int squashX = k * h / w;
							scaledPixels[offset + k] = src[squashY + squashX];
						}
					}

					g.drawRGB(scaledPixels, yOffset * sw + xOffset, sw, x
							+ xOffset - sw / 2, y + yOffset - sh / 2,
							newWidth, newHeight, false);

					int screenFillFromX = x + xOffset - sw / 2;
					int screenFillToX = screenFillFromX + newWidth;

					int screenFillFromY = y + yOffset - sh / 2;
					int screenFillToY = screenFillFromY + newHeight;

					// Four bands (left, top, right, bottom) around the shrunken image are filled
					// in the current color, which drawScaled set to the background.
					g.fillRect(0, 0, screenFillFromX, sh);
					g.fillRect(screenFillFromX, 0, screenFillToX
							- screenFillFromX, screenFillFromY);
					g.fillRect(screenFillToX, 0, sw - screenFillToX, sh);
					g.fillRect(screenFillFromX, screenFillToY, screenFillToX
							- screenFillFromX, sh - screenFillToY);
				}
			} else {
				// picks pixels in a nearest neighbour way from the original image
				int xOffset = (sw - (h * sw / w)) / 2;
				int yOffset = (sh - (h * sh / w)) / 2;
				for (int j = 0; j < sh; j++) {
					int offset = j * sw;
					int squashY = (yOffset + h * j / w) * sw;
					for (int k = 0; k < sw; k++) {
						int squashX = h * k / w + xOffset;
						scaledPixels[offset + k] = src[squashY + squashX];
					}
				}

				g.drawRGB(scaledPixels, 0, sw, x - sw / 2, y - sh / 2, sw,
						sh, false);

				// fill removes any left overs from the original image
				int fillXFrom = 0;
				int fillXTo = sw;
				// Fills the strip left uncovered when the center is shifted from sw/2, then
				// restricts the vertical fill to the remaining columns.
				if (x < (sw / 2)) {
					g.fillRect((sw / 2) + x, 0, (sw / 2) - x, sh);
					fillXFrom = 0;
					fillXTo = (sw / 2) + x;
				} else if (x > (sw / 2)) {
					g.fillRect(0, 0, x - (sw / 2), sh);
					fillXFrom = x - (sw / 2);
					fillXTo = sw - fillXFrom;
				}

				if (y < (sh / 2)) {
					g.fillRect(fillXFrom, (sh / 2) + y, fillXTo, (sh / 2) - y);
				} else if (y > (sh / 2)) {
					g.fillRect(fillXFrom, 0, fillXTo, y - (sh / 2));
				}
			}
		}
	}
	
	
	/**
	 * Draws the specified image centered at the specified location coordinate.
	 * 
	 * The part of the image area that is not covered by the moved image
	 * is painted in the specified color.
	 */
	final static void drawCentered(RaveGeoImage image, RaveGeoGraphics g, int x, int y, int backgroundColor) {
		
		// anchored at the center
		g.drawImage(image, x, y, 3);

		// The caller's color is saved before the background fills and restored at the end.
		int color = g.getColor();
		
		g.setColor(backgroundColor);
		
		int fillXFrom = 0;
		int fillXTo = image.getWidth();
		
		boolean fillLeft = false;
		boolean fillRight = false;
		
		// Only the side opposite the shift is filled. If x equals half the width, no horizontal
		// fill is needed.
		if (x < (image.getWidth() / 2)) {
			fillLeft = true;
		} 
		if (x > (image.getWidth() / 2)) {
			fillRight = true;
		} 
		
		if (fillLeft) {
			g.fillRect((image.getWidth() / 2) + x, 0, (image.getWidth() / 2) - x, image.getHeight());
			fillXFrom = 0;
			fillXTo = (image.getWidth() / 2) + x;
		} else if (fillRight) {
			g.fillRect(0, 0, x - (image.getWidth() / 2),  image.getHeight());
			fillXFrom = x - (image.getWidth() / 2);
			fillXTo = image.getWidth() - fillXFrom;
		}

		boolean fillAbove = false;
		boolean fillBelow = false;
		
		if (y < (image.getHeight() / 2)) {
			fillAbove = true;
		} 
		
		if (y > (image.getHeight() / 2)) {
			fillBelow = true;
		}
		
		if (fillAbove) {
			g.fillRect(fillXFrom, (image.getHeight() / 2) + y , fillXTo, (image.getHeight() / 2) - y);
		} else if (fillBelow) {
			g.fillRect(fillXFrom, 0, fillXTo, y - (image.getHeight() / 2));
		}

		g.setColor(color);
	}
}
