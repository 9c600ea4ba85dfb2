/*
 * Mutable record pairing a symbol name with its loaded image and use count.
 */
package com.ericsson.mmaps;

import com.ericsson.mmaps.graphics.RaveGeoImage;

/**
 * Internal class
 */
final class SymbolEntry {

	String symbolName;
	RaveGeoImage image;
	/**
	 * Hits since the last full draw pass; entries still at zero are then dropped.
	 */
	int refCount = 0;

}
