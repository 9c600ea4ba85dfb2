/*
 * Turns the visited geometry into 2-D coordinates according to its type index, reading x and y
 * from the attribute at the type's limit and the one after it. A single-point type yields its two
 * values directly, while the two coordinate-array types yield a window of shared int arrays given
 * by a start and a count. visitPointArrayWithAttributes and visitBounds both go through
 * visitPointArray, and visitPoint picks one point without building an array.
 */
package app.route;

final class PointCodec extends GeometryVisitor {
	@Override
	public final void visitPointArrayWithAttributes(PointArray points,
			IntList attributes) throws GeometryRuntimeException {
		this.visitPointArray(points);
		// A single attribute holding the number of points.
		attributes.setSize(1);
		attributes.set(0, points.getCount());
	}

	@Override
	public final void visitBounds(int[] minCorner, int maxCorner[]) {
		// Bounds come from a fresh point array filled from the geometry, not from stored values.
		PointArray parray = new PointArray();
		this.visitPointArray(parray);
		parray.computeBounds(minCorner, maxCorner);
	}

	@Override
	public final void visitPointArray(PointArray array)
			throws GeometryRuntimeException {
		array.setDimension(2);
		RaveClass rc;
		short attr = (rc = this.getType()).getLimit();
		// 7: single point, 8 and 9: coordinate arrays
		switch (rc.getIndex()) {
		case 7:
			array.setCount(1);
			array.setX(0, this.getValueAt(attr));
			array.setY(0, this.getValueAt((short) (1 + attr)));
			break;
		case 8:
		case 9:
			// The coordinates are a slice of larger shared arrays, starting at idx, so the copy
			// offsets every read by idx.
			int idx = this.getStartAt(attr);
			int len = this.getCountAt(attr);
			array.setCount(len);
			int[] x = (int[]) this.getPayloadAt(attr);
			int[] y = (int[]) this.getPayloadAt((short) (1 + attr));
			for (int index = 0; index < len; ++index) {
				array.setX(index, x[(idx + index)]);
				array.setY(index, y[(idx + index)]);
			}
			break;
		default:
			throw new GeometryRuntimeException();
		}
	}

	@Override
	public final void visitPoint(int[] xy) throws GeometryRuntimeException {
		RaveClass rc;
		short attr = (rc = this.getType()).getLimit();
		switch (rc.getIndex()) {
		case 7:
			xy[0] = this.getValueAt(attr);
			xy[1] = this.getValueAt((short) (1 + attr));
			break;
		case 8:
		case 9:
			// middle point of the coordinate arrays
			int idx = this.getStartAt(attr) + this.getCountAt(attr) / 2;
			xy[0] = ((int[]) this.getPayloadAt(attr))[idx];
			xy[1] = ((int[]) this.getPayloadAt((short) (1 + attr)))[idx];
			break;
		default:
			throw new GeometryRuntimeException();
		}
	}
}
