package com.ericsson.mmaps.util;

/**
 * Transform class, that is coordinate system transformation
 * entity that can convert to and from screen and geographical
 * coordinates.
 *
 */
public abstract class Transform {
	
	/** Coordinate transformation from geographic coordinates
	 * to screen coordinates
	 * @param in geographical coordinates in geoXY datum
	 * @param out Screen coordinates
	 */
	public abstract void toScreen(int[] in, int[] out);

	/** Coordinate transformation from screen coordinates
	 * to geographic coordinates
	 * @param in screen coordinates
	 * @param out Geo coordinates
	 */
	public abstract void toGeo(int[] in, int[] out);

	/**
	 * Writes the viewport rectangle of the image.
	 * @param out receives the viewport rectangle
	 */
	public abstract void getViewport(int[] out);


	/**
	 * The input for the method is an array of four integers defining
	 * the viewable area of the map. the array gets modified containing
	 * the geo coordinates of the bounding box ; i.e. it expands the
	 * viewable area to the bbox enclosing the whole view.
	 * @param coords to compute the bbox
	 */
	public final void transformBounds(int[] coords) {
		// All four corners are mapped because rotation can make any of them the extreme. The
		// result is min x, min y, max x, max y in geo coordinates.
		int[] rectC1 = new int[2];
		int[] rectC2 = new int[2];
		int[] rect = new int[4];
		// First the corners (x0, y0) and (x1, y1).
		toGeo(new int[]{coords[0], coords[1]}, rectC1);
		toGeo(new int[]{coords[2], coords[3]}, rectC2);
		rect[0] = Math.min(rectC1[0], rectC2[0]);
		rect[1] = Math.min(rectC1[1], rectC2[1]);
        rect[2] = Math.max(rectC1[0], rectC2[0]);
        rect[3] = Math.max(rectC1[1], rectC2[1]);
		// Then the other diagonal. coords is both input and output, so it is overwritten only
		// after all four corners have been read.
		toGeo(new int[]{coords[0], coords[3]}, rectC1);
		toGeo(new int[]{coords[2], coords[1]}, rectC2);
		coords[0] = Math.min(rect[0], Math.min(rectC1[0], rectC2[0]));
		coords[1] = Math.min(rect[1], Math.min(rectC1[1], rectC2[1]));
        coords[2] = Math.max(rect[2], Math.max(rectC1[0], rectC2[0]));
        coords[3] = Math.max(rect[3], Math.max(rectC1[1], rectC2[1]));
	}

}
