package com.ericsson.mmaps.graphics;

import app.route.PointArray;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Graphics class for high level drawing operations.
 * 
 */
public final class RaveGeoGraphics {
	private Canvas canvas = null;
	/**
	 * One Paint serves every draw call, so style, color, alignment and stroke width left by one
	 * call carry into the next. After drawString, for example, the stroke width stays 0.
	 */
	private Paint paint = null;
	private RaveGeoFont font = null;

	/**
	 * Constructor.
	 * 
	 * For internal use only.
	 * 
	 * @param canvas Drawable canvas.
	 */
	public RaveGeoGraphics(Canvas canvas) {
		super();
		this.canvas = canvas;
		paint = new Paint();
		// Antialiasing starts off and stays off until setAntiAlias is called.
		paint.setAntiAlias(false);
	}

	/**
	 * Set paint color using RGB values.
	 * 
	 * @param r Red value.
	 * @param g Green value.
	 * @param b Blue value.
	 */
	public final void setColor(int r, int g, int b) {
		// Alpha is forced to 255, so this overload always paints opaque.
		paint.setARGB(255, r, g, b);
	}
	
	/**
	 * Set paint color.
	 * 
	 * @param argb Color in ARGB format.
	 */
	public final void setColor(int argb) {
		paint.setColor(argb);
	}

	/**
	 * Get current paint color.
	 * 
	 * @return Color in ARGB.
	 */
	public final int getColor() {
		return paint.getColor();
	}

	/**
	 * Set stroke width for drawing.
	 * 
	 * @param width Stroke width.
	 */
	public final void setStrokeWidth(int width) {
		paint.setStrokeWidth(width);
	}
	
	/**
	 * Get stroke width for drawing.
	 * 
	 * @return Stroke width in pixels
	 */
	public final int getStrokeWidth() {
		// Fractional stroke widths are truncated, so 1.5 reads back as 1.
		return (int)paint.getStrokeWidth();
	}

	/**
	 * Set current font for drawing.
	 * 
	 * @param font Device independent font wrapper.
	 */
	public final void setFont(RaveGeoFont font) {
		this.font = font;
	}

	/**
	 * Get current font for drawing.
	 * 
	 * @return Device independent font wrapper.
	 */
	public final RaveGeoFont getFont() {
		return font;
	}
	
	/**
	 * Canvas clip width.
	 * 
	 * @return Clip width.
	 */	
	public final int getClipWidth() {
		// Returns the current clip size, not the canvas size.
		return canvas.getClipBounds().width();
	}
	
	/**
	 * Canvas clip height.
	 * 
	 * @return Clip height.
	 */	
	public final int getClipHeight() {
		return canvas.getClipBounds().height(); 
	}

	/**
	 * Draw a path.
	 * 
	 * @param pointArray Pathpoints.
	 */
	public final void drawPath(PointArray pointArray) {
		paint.setStyle(Paint.Style.STROKE);

		Path path = new Path();
		// The path starts at point 0 and joins later points with straight segments. It is never
		// closed, so a stroke draws no edge back to the start.
		path.moveTo(pointArray.getX(0), pointArray.getY(0));

		for (int i=1; i<pointArray.getCount(); i++)
			path.lineTo(pointArray.getX(i), pointArray.getY(i));
			
		canvas.drawPath(path, paint);
	}

	/**
	 * Fill a polygon path.
	 * 
	 * @param pointArray Path points.
	 */
	public final void fillPath(PointArray pointArray) {
		// Fill treats the open path as implicitly closed from the last point back to the first.
		paint.setStyle(Paint.Style.FILL);

		Path path = new Path();
		path.moveTo(pointArray.getX(0), pointArray.getY(0));

		for (int i=1; i<pointArray.getCount(); i++)
			path.lineTo(pointArray.getX(i), pointArray.getY(i));
			
		canvas.drawPath(path, paint);
	}
		
	/**
	 * Fill triangle. Convenience to fillPath.
	 * 
	 * @param x1 First x.
	 * @param y1 First y.
	 * @param x2 Second x.
	 * @param y2 Second y.
	 * @param x3 Third x.
	 * @param y3 Third y.
	 */
	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		PointArray pointArray = new PointArray(2, 3);
		pointArray.setX(0, x1);
		pointArray.setY(0, y1);
		pointArray.setX(1, x2);
		pointArray.setY(1, y2);
		pointArray.setX(2, x3);
		pointArray.setY(2, y3);
		
		fillPath(pointArray);
	}

	/**
	 * Draw rectangle.
	 * 
	 * @param x Rectangle starting position x.
	 * @param y Rectangle starting position y.
	 * @param w Rectangle width.
	 * @param h Rectangle height.
	 */
	public final void drawRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.STROKE);

		// Canvas.drawRect takes right and bottom edges, not a size. For x=10 and w=5 the rectangle
		// spans 10 to 15.
		canvas.drawRect(x, y, x + w, y + h, paint);
	}
	
	/**
	 * Fill rectangle.
	 * 
	 */
	public final void fillRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.FILL);

		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	/**
	 * Draw an image.
	 *
	 * @param image The image to draw.
	 * @param x Target x.
	 * @param y Target y.
	 * @param anchor Anchor point.
	 */
	public final void drawImage(RaveGeoImage image, int x, int y, int anchor) {
		// Left wins over center, and center over right, when several bits are set. With no
		// horizontal or vertical flag, that coordinate stays 0 and ignores x or y.
		int xpos = 0, ypos = 0;

		// Adjust based on horizontal anchor (4 left, 1 center, 8 right)
		if (hasFlag(anchor, 4))
			xpos = x;
		else if (hasFlag(anchor, 1))
			xpos = x - image.getWidth() / 2;
		else if (hasFlag(anchor, 8))
			xpos = x - image.getWidth();

		// Adjust based on vertical anchor (16 top, 2 center, 32 bottom)
		if (hasFlag(anchor, 16))
			ypos = y;
		else if (hasFlag(anchor, 2))
			ypos = y - image.getHeight() / 2;
		else if (hasFlag(anchor, 32))
			ypos = y - image.getHeight();

		// Draw image
		canvas.drawBitmap(image.bitmap(), xpos, ypos, null);
	}

	/**
	 * Check if a flag is set in a bitmask.
	 * 
	 * @param mask Bitmask.
	 * @param flag Flag.
	 * @return True if set.
	 */
	private static boolean hasFlag(int mask, int flag) {
		// Every bit of flag must be set in mask. For the single-bit anchor flags this is a plain
		// bit test.
		if ((mask & flag) == flag)
			return true;
		else
			return false;
	}
	
	/**
	 * Draw a string.
	 * 
	 * @param text String to draw.
	 * @param x Target x.
	 * @param y Target y.
	 * @param anchor Anchor.
	 */
	public final void drawString(String text, int x, int y, int anchor) {
		// A font must be set through setFont first, because the field starts null.
		paint.setTypeface(font.getTypeface());
		paint.setTextSize(font.getHeight());
		paint.setStyle(Paint.Style.STROKE);
		// Stroke width 0 draws hairline text. This width, and the STROKE style, remain on the
		// shared Paint afterwards.
		paint.setStrokeWidth(0.0f);
		// y is turned into a baseline for Canvas.drawText. With text size 12 and y=0, top gives
		// 12, center 6, flag 64 gives 3, and bottom puts the baseline at y. With no vertical flag
		// the baseline is 0. With no horizontal flag the previous alignment is kept.
		int ypos = 0;
		
		// Calculate offset for horizontal text position
		if (hasFlag(anchor, 4)) {
			paint.setTextAlign(Paint.Align.LEFT);
		} else if (hasFlag(anchor, 1)) {
			paint.setTextAlign(Paint.Align.CENTER);
		} else if (hasFlag(anchor, 8)) {
			paint.setTextAlign(Paint.Align.RIGHT);
		}

		// Calculate offset for vertical text position
		if (hasFlag(anchor, 16))
			ypos = (int)(y + paint.getTextSize());
		else if (hasFlag(anchor, 2))
			ypos = (int)(y + paint.getTextSize() / 2);
		else if (hasFlag(anchor, 32))
			ypos = y;
		else if (hasFlag(anchor, 64))
			ypos = (int)(y + paint.getTextSize() / 4);

		canvas.drawText(text, x, ypos, paint);
	}

	/**
	 * Draw a rotated string.
	 * 
	 * @param text String to draw.
	 * @param x Target x.
	 * @param y Target y.
	 * @param angle Target angle.
	 * @param anchor Anchor point.
	 */
	public final void drawRotatedString(String text, int x, int y, double angle, int anchor) {
		// save and restore keep the rotation from reaching later drawing. The angle is cut to
		// whole degrees and negated, so 45.9 becomes rotate(-45), which turns counterclockwise on
		// screen.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.rotate(-(int)angle, x, y);
		drawString(text, x, y, anchor);
		canvas.restore();
	}

	/**
	 * Draw a string rotated to the angle of the vector x1,y1.
	 * 
	 * @param text String to draw.
	 * @param x0 Left position.
	 * @param y0 Top position.
	 * @param x1 Vector x.
	 * @param y1 Vector y.
	 * @param anchor Anchor point.
	 */
	public final void drawRotatedString(String text, int x0, int y0, int x1, int y1, int anchor) {
		// Angle of line in degrees.
		double angle = Math.atan2(y1, x1) * 180.0 / 3.14159;

		// Draw at the calculated angle.
		drawRotatedString(text, x0, y0, -angle, anchor);
	}

	/**
	 * Draw an array of integer RGB values.
	 * 
	 * @param rgb RGB Array.
	 * @param offset Offset into the array.
	 * @param scanlength Length of one scan line (relevant to RGB pane).
	 * @param x Image x.
	 * @param y Image y.
	 * @param width Width.
	 * @param height Height.
	 * @param processAlpha Ignored.
	 */
	public final void drawRGB(int rgb[], int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
		// Each call creates a new bitmap at 4 bits per channel, so colors lose precision.
		// scanlength must be at least width. processAlpha has no effect.
		Bitmap bitmap = Bitmap.createBitmap(rgb, offset, scanlength, width, height, Bitmap.Config.ARGB_4444);
		canvas.drawBitmap(bitmap, x, y, null);
	}
	
	/**
	 * Set antialiasing.
	 * 
	 * @param antiAlias Antialiasing on/off.
	*/
	public final void setAntiAlias(boolean antiAlias) {
		paint.setAntiAlias(antiAlias);
	}
	
	/**
	 * Get antialiasing.
	 * 
	 * @return Antialiasing on/off.
	*/	
	public final boolean getAntiAlias() {
		return paint.isAntiAlias();
	}

	/**
	 * Get the native render canvas.
	 * 
	 * @return Canvas.
	 */
	public final Canvas canvas() {
		return canvas;
	}
}
