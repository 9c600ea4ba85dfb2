package com.ericsson.mmaps.graphics;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Font class to interface device font to the Map.
 * 
 */
public final class RaveGeoFont {
	private Typeface typeface = null;
	private int height = 0;
	/**
	 * Shared by every instance and only used to measure text.
	 */
	private static final Paint measurePaint = new Paint();

	/**
	 * Create default font for map engine use on a device.
	 * 
	 * @return Constructed font object.
	 */
	public static RaveGeoFont getDefaultFont() {
		// Height 12 becomes the Paint text size when RaveGeoGraphics.drawString uses this font.
		return new RaveGeoFont(Typeface.DEFAULT, 12);
	}

	/**
	 * Create device independent font for use within the map engine.
	 * 
	 * @param font Device font.
	 * @param height Font height.
	 */
	public RaveGeoFont(Typeface font, int height) {
		super();

		this.typeface = font;
		this.height = height;
	}

	/**
	 * Get the height of the font set.
	 * 
	 * @return Font height.
	 */
	public final int getHeight() {
		return height;
	}

	/**
	 * Get typeface set on the device.
	 * 
	 * @return Typeface of device.
	 */
	public final Typeface getTypeface() {
		return typeface;
	}

	/**
	 * Get string width for a string.
	 * 
	 * @param text The string.
	 * @return The width.
	 */
	public final int stringWidth(String text) {
		// The single static Paint is shared by all fonts, so it is given this font's typeface and
		// height under its own monitor.
		synchronized (measurePaint) {
			measurePaint.setTypeface(typeface);
			measurePaint.setTextSize(height);
			return (int)measurePaint.measureText(text);
		}
	}
}
