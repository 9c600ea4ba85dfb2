/*
 * Subclass of EdgeGeometry whose only constructor is private.
 */
package app.route;

final class EdgeGeometryUtil extends EdgeGeometry {

	private EdgeGeometryUtil() {}
	
}
