package com.ericsson.mmaps.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

/**
 * Image wrapper around a device bitmap.
 * 
 */
public final class RaveGeoImage {
	/**
	 * Null when decoding fails, because BitmapFactory returns null for undecodable data. isNull
	 * reports this, and the size getters throw in that case.
	 */
	private final Bitmap bitmap;

	/**
	 * Constructor.
	 */
	private RaveGeoImage() {
		bitmap = null;
	}

	/**
	 * Create an image from a stream.
	 * 
	 * @param stream Image stream.
	 * @return The created image.
	 */
	public static RaveGeoImage createImage(InputStream stream) {
		return new RaveGeoImage(stream);
	}

	/**
	 * Create an empty image of the given size.
	 * 
	 * @param width Image width.
	 * @param height Image height.
	 * @return The created image.
	 */
	public static RaveGeoImage createImage(int width, int height) {
		return new RaveGeoImage(width, height);
	}

	/**
	 * Create an image from a byte array.
	 * 
	 * @param bytes Byte array.
	 * @param offset Offset.
	 * @param length Length.
	 * @return The created image.
	 */
	public static RaveGeoImage createImage(byte[] bytes, int offset, int length) {
		return new RaveGeoImage(bytes, offset, length);
	}	
	
	/**
	 * Create an image from a drawable (e.g. XML graphics scene).
	 * 
	 * @param drawable Drawable.
	 * @return The created image.
	 */
	public static RaveGeoImage createImage(Drawable drawable) {
		return new RaveGeoImage(drawable);
	}


	/**
	 * Constructor for drawable objects.
	 * 
	 * @param drawable Drawable to render.
	 */
	private RaveGeoImage(Drawable drawable) {
		// Drawables without an intrinsic size report -1, so their bounds are used instead. If both
		// are 0, createBitmap throws.
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		
		if (width <= 0)
			width = drawable.getBounds().width();
		
		if (height <= 0)
			height = drawable.getBounds().height();
		
		bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_4444);

		Canvas canvas = new Canvas(bitmap);
		// This overwrites the caller's drawable bounds as a side effect.
		drawable.setBounds(new Rect(0, 0, width, height));
		drawable.draw(canvas);
	}
	
	/**
	 * Internal stream constructor.
	 * 
	 * @param stream Image stream.
	 */
	private RaveGeoImage(InputStream stream) {
		// The stream is read but not closed here.
		bitmap = BitmapFactory.decodeStream(stream);
	}

	/**
	 * Internal sized constructor.
	 * 
	 * @param width Image width.
	 * @param height Image height.
	 */
	private RaveGeoImage(int width, int height) {
		// A new ARGB_4444 bitmap starts fully transparent.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	}

	/**
	 * Internal byte[] constructor.
	 * 
	 * @param bytes Byte array.
	 * @param offset Offset.
	 * @param length Length.
	 */
	private RaveGeoImage(byte[] bytes, int offset, int length) {
		bitmap = BitmapFactory.decodeByteArray(bytes, offset, length);
	}	

	/**
	 * Get image height.
	 * 
	 * @return Height.
	 */
	public final int getHeight() {
		return bitmap.getHeight();
	}
	
	/**
	 * Get image width.
	 * 
	 * @return Width.
	 */
	public final int getWidth() {
		return bitmap.getWidth();
	}

	/**
	 * Get pixel data.
	 * 
	 * @param rgbData ARGB array of ints.
	 * @param offset Offset into image pixels.
	 * @param scanlength Image width.
	 * @param x Leftmost pixel.
	 * @param y Topmost pixel.
	 * @param width Pixel width.
	 * @param height Pixel height.
	 */		
	public final void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
		// offset and scanlength index into rgbData, not into the image. Rows are written
		// scanlength ints apart.
		bitmap.getPixels(rgbData, offset, scanlength, x, y, width, height);
	}

	/**
	 * Get image graphics.
	 * 
	 * @return Image graphics.
	 */
	public final RaveGeoGraphics getGraphics() {
		// Each call returns a fresh wrapper with its own Paint. It has no font and antialiasing is
		// off.
		return new RaveGeoGraphics(new Canvas(bitmap));
	}

	/**
	 * Get the native render bitmap.
	 * 
	 * @return Bitmap.
	 */
	public final Bitmap bitmap() {
		return bitmap;
	}
	
	/**
	 * Destroy unmanaged resources.
	 * 
	 */
	public final void destroy() {
		// After recycle the bitmap must not be drawn or read. isNull still returns false.
		bitmap.recycle();
	}
	
	/**
	 * Is image created?
	 * 
	 * @return True if not created.
	 */
	public final boolean isNull() {
		if (bitmap == null)
			return true;

		return false;
	}
}
