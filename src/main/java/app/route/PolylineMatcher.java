/*
 * Filters the wrapped source by distance from a reference point. The test depends on the wrapped
 * node class index: Manhattan distance for points, squared distance to a segment for polylines,
 * and containment for polygons and polygons with holes. With geographic scaling, the tolerance is
 * multiplied by 2 to the power of the depth. By default each call returns the next node that
 * passes. With bestOnly, matches drains the whole wrapped source and leaves the closest node in
 * the visitor.
 */
package app.route;

import app.geometry.NodeList.Node;

public final class PolylineMatcher extends WrappingTileSource {

	@Override
	public final boolean matches(GeometryVisitor visitor) throws DatasetException {
		int curDist, bestDist = Integer.MAX_VALUE;
		// Example: tolerance 10 at depth 3 with scaling gives 80.
		int maxDist = scaled ? tolerance * (1 << getDepth()) : tolerance;
		GeometryVisitor node = getWrapped().getNode();

		PointArray array;
		
		while (true) {
		// The class index is read on every pass of the outer loop, so the test follows the wrapped
		// source's current node type.
		switch (getWrapped().getNodeType().getIndex()) {	
		// point geometries: Manhattan distance to the reference
		case 1:
		case 4:
		case 7:
			
			int[] point = new int[getCursor().getDimensionCount()];

			while (true) {

				// Running out of wrapped nodes sets MAX_VALUE, which ends the outer loop below.
				if (!getWrapped().matches(node)) { curDist = Integer.MAX_VALUE; break; }

				node.visitPoint(point);
				point[0] -= reference[0];
				point[1] -= reference[1];
				
				curDist = 0;
				// Only the first two coordinates are shifted by the reference, but every dimension
				// is summed. Points pass within 1.5 times maxDist, so a maxDist of 80 accepts
				// distances up to 120.
				for (int i = 0; i < point.length; i++) curDist += Math.abs(point[i]);
				
				if (curDist <= maxDist * 3 / 2) break;		
			}

			break;

		// polylines: squared distance to the nearest segment
		case 2:
		case 5:
		case 8:
			
			array = new PointArray();
			
			while (true) {
				
				if (!getWrapped().matches(node)) { curDist = Integer.MAX_VALUE; break; }

				node.visitPointArray(array);
				// Empty arrays are skipped without a distance test.
				if (array.getCount() <= 0) continue;

				curDist = array.getCount() == 0 ? Integer.MAX_VALUE : distanceToSegment(array, reference, maxDist);

				if (curDist < Integer.MAX_VALUE) break;
			}

			break;

		// polygons: the reference must lie inside
		case 3:
		case 9:
			
			array = new PointArray();
			
			while (true) {
			
				if (!getWrapped().matches(node)) { curDist = Integer.MAX_VALUE; break; }

				node.visitPointArray(array);
				if (array.getCount() <= 0) continue;
				
				// Polygon matches always report distance 0, so with bestOnly the first polygon
				// that contains the point is kept.
				if (array.getCount() > 0 && array.containsPoint(reference)) { curDist = 0; break; }
			}
		
			break;

		// polygons with holes: inside the outer ring and outside every hole
		case 6:
			
			array = new PointArray();
			IntList counts = new IntList();

			while (true) {
				
				if (!getWrapped().matches(node)) { curDist = Integer.MAX_VALUE; break; }

				node.visitPointArrayWithAttributes(array, counts);

				// counts holds the end index of each ring. Ring 0 is the outer boundary, and each
				// later ring runs from the previous end to its own end.
				if (counts.getSize() > 0) {
					PointArray segment = new PointArray();
					array.copyRangeTo(0, counts.get(0), segment);

					if (segment.containsPoint(reference)) {
						curDist = 0;						
						// Falling inside any hole sets the distance back to MAX_VALUE, so the node
						// is rejected and the loop reads the next one.
						for (int i = 1; i < counts.getSize(); i++) {
							array.copyRangeTo(counts.get(i-1), counts.get(i) - counts.get(i-1), segment);
							if (segment.containsPoint(reference)) { curDist = Integer.MAX_VALUE; break; }
						}					
						if (curDist == 0) break;
					}
				}
			}

			break;

		// Unknown class indexes take bestDist, which is MAX_VALUE until a match is kept, so the
		// loop ends.
		default: curDist = bestDist;
		}
		
		if (curDist == Integer.MAX_VALUE) break;
		
		// Without bestOnly the first passing node is returned at once. With bestOnly only a
		// strictly closer node replaces the kept one, so ties keep the earlier node.
		if (!bestOnly) { visitor.copyFrom(node); return true; }
		else if (curDist < bestDist) { visitor.copyFrom(node); bestDist = curDist; }
		
	}
	
	if (bestOnly && bestDist < Integer.MAX_VALUE) return true;
	else return false;
	
	}

	// Squared distance from the point to the first polyline segment within tolerance, or Integer.MAX_VALUE if none is.
	private static int distanceToSegment(PointArray array, int[] point, int tolerance) {
		int[] min = new int[point.length], max = new int[point.length];
		// A point outside the whole polyline's box, widened by the tolerance, cannot be near any
		// segment.
		array.computeBounds(min, max);
		for (int i = 0; i < point.length; i++)
			if (point[i] < min[i] - tolerance || point[i] > max[i] + tolerance) return Integer.MAX_VALUE;

		int[] from = new int[point.length], to = new int[point.length];
		for (int n = 1; n < array.getCount(); n++) {
			array.getPoint(n - 1, from);
			array.getPoint(n, to);

			boolean near = true;
			// The same box test is applied to each segment before the projection is computed.
			for (int i = 0; i < point.length; i++)
				if (point[i] < Math.min(from[i], to[i]) - tolerance || point[i] > Math.max(from[i], to[i]) + tolerance) { near = false; break; }
			if (!near) continue;

			int[] dir = Node.subtract(to, from);
			int[] rel = Node.subtract(point, from);
			int dot = 0;
			for (int i = 0; i < rel.length; i++) dot += rel[i] * dir[i];
			int len = Node.sumOfSquares(dir);

			int dist;
			// The projection is clamped: before the start it uses the start point, and past the
			// end it uses the end point. Example: from (0,0), to (10,0) and point (4,3) give dot
			// 40 and len 100, so the projection is (4,0) and the squared distance is 9, which is
			// accepted with a tolerance of 3 or more.
			if (dot <= 0) dist = Node.sumOfSquares(Node.subtract(point, from));
			else if (dot >= len) dist = Node.sumOfSquares(Node.subtract(point, to));
			else {
				// shrink the projection factor before scaling the direction vector
				while (Math.abs(dot) > 36863) {
					// Halving dot and len together keeps their ratio about the same. len stops
					// shrinking once it is 2 or less.
					dot /= 2;
					if (Math.abs(len) > 2) len /= 2;
				}
				dist = Node.sumOfSquares(Node.subtract(point,
						Node.add(from, Node.divide(Node.scale(dir, dot), len))));
			}

			// The first segment within tolerance is returned, which is not always the nearest one.
			if (dist <= tolerance * tolerance) return dist;
		}
		return Integer.MAX_VALUE;
	}


	public PolylineMatcher(FilterContext source, int[] points, int distance, boolean geographic) {
		// Delegates with best-only off.
		this(source, points, distance, geographic, false);
	}
	
	public PolylineMatcher(FilterContext source, int[] points, int distance, boolean geographic, boolean bestOnly) {
		super(source);
		// The reference coordinates are copied into a new array, so later changes to the caller's
		// array do not affect matching.
		this.reference = new int[points.length]; System.arraycopy(points, 0, this.reference, 0, points.length);
		this.tolerance = distance;
		this.scaled = geographic;
		this.bestOnly = bestOnly;
	}
	
	private final int[] reference;
	private final int tolerance;
	private final boolean scaled;
	private final boolean bestOnly;
	
}
