/*
 * Geometry helpers for tile boundaries: a box overlap test, which tile edge a point lies on, a
 * position along the tile perimeter, and a bitmask of the edges passed when moving between two
 * boundary points.
 */
package app.route;

class EdgeGeometry {

	/**
	 * Boxes that only touch do not overlap. For example, [0,10] and [10,20] fail because max0 <=
	 * min1.
	 */
	final static boolean overlaps(int[] min0, int[] max0, int[] min1, int[] max1) {
		for (int i = 0; i < min0.length; i++)
			if (max0[i] <= min1[i] || min0[i] >= max1[i]) return false;
		return true;
	}

	/**
	 * Reads the point's coordinates from fields 1 and 2 of the base layer. A corner is reported as
	 * the first side that matches, checked in the order 0 to 3, and -1 means the point is not on
	 * the boundary.
	 */
	final private static int sideOf(int p, SimpleTile tile) {
		int x = tile.getBaseLayer().getInt(p, (short)1), y = tile.getBaseLayer().getInt(p, (short)2);
		if (y == tile.getLowerBounds()[1]) return 0;
		else if (x == tile.getUpperBounds()[0]) return 1;
		else if (y == tile.getUpperBounds()[1]) return 2;
		else if (x == tile.getLowerBounds()[0]) return 3;
		else return -1;
	}

	/**
	 * Each side gets its own band, starting at 0, 1<<29, 1<<30 and 3<<29, so sorting by this value
	 * orders boundary points around the perimeter. Example with bounds (0,0)-(100,100): the point
	 * (100,30) gives (1<<29)+30.
	 */
	final static int edgeDistance(int x, int y, int[] lowerBounds, int[] upperBounds) {
		if (y == lowerBounds[1]) return x - lowerBounds[0];
		else if (x == upperBounds[0]) return (1 << 29) + y - lowerBounds[1];
		else if (y == upperBounds[1]) return (1 << 30) + upperBounds[0] - x;
		else if (x == lowerBounds[0]) return (1 << 30) + (1 << 29) + upperBounds[1] - y;
		else return Integer.MAX_VALUE;
	}

	final static byte directionMask(SimpleTile pivotTile, int pivotFrom, int pivotTo) {
		if (pivotFrom == 0 || pivotTo == 0) return 0;

		int fromSide = sideOf(pivotFrom, pivotTile), toSide = sideOf(pivotTo, pivotTile);
		if (fromSide == -1 || toSide == -1) return 0;

		byte mask = 0;

		if (fromSide == toSide) {
			boolean backward = false;

			switch (fromSide) {
			case 0: backward = pivotTile.getBaseLayer().getInt(pivotFrom, (short)1) > pivotTile.getBaseLayer().getInt(pivotTo, (short)1); break;
			case 1: backward = pivotTile.getBaseLayer().getInt(pivotFrom, (short)2) > pivotTile.getBaseLayer().getInt(pivotTo, (short)2); break;
			case 2: backward = pivotTile.getBaseLayer().getInt(pivotFrom, (short)1) < pivotTile.getBaseLayer().getInt(pivotTo, (short)1); break;
			case 3: backward = pivotTile.getBaseLayer().getInt(pivotFrom, (short)2) < pivotTile.getBaseLayer().getInt(pivotTo, (short)2); break;
			default: throw new IllegalArgumentException();
			}

			// A backward move along one side means going all the way round, so all four side bits
			// are set.
			if (backward) mask = 1 | 2 | 4 | 8;
		}

		// Sets one bit for each side walked from fromSide up to toSide, wrapping after 3. Example:
		// from 3 to 1 sets bits 8 and 1, giving 9. When both points are on the same side the loop
		// adds nothing.
		for (int side = fromSide; side != toSide; side = (side + 1) % 4) mask |= (1 << (side % 4));

		return mask;
	}

	private final byte flags;

	protected EdgeGeometry() {
		this.flags = 1;
	}

	public final boolean isOneWay() { return (flags & 2) > 0 ? true : false; }

}
