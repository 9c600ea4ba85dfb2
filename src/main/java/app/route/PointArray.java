/*
 * Growable store of points in one flat int array, where coordinate d of point i sits at index
 * i*dimension+d. The point count is kept apart from capacity. setCount and appendSlot grow the
 * array only when needed and copy the existing points, while a smaller count keeps the storage.
 * Besides element access it offers range copies, in-place reversal, bounding boxes and an even-odd
 * point-in-polygon test on the first two coordinates.
 */
package app.route;

public final class PointArray {
    /**
     * Every instance starts on the same zero-length array, which nothing can write into; the first
     * growth replaces it.
     */
    private int[] data = PointArray.EMPTY;
    private int count;
    private int dimension;
    private static int[] EMPTY = new int[0];

    public PointArray() {
        this.dimension = 1;
        this.count = 0;
    }

    // The dimension argument is ignored; such arrays always hold 2D points.
    public PointArray(int dimension, int count) {
        this.dimension = 2;
        this.setCount(count);
    }

    public final int getCount() {
        return this.count;
    }

    /**
     * Grows only when count*dimension exceeds capacity and copies just the current points. For
     * example, 5 points of dimension 2 need 10 ints. Lowering the count keeps the array and its
     * old values.
     */
    public final void setCount(int count) {
        int[] newData;
        if (count * this.dimension > this.data.length) {
            newData = new int[count * this.dimension];
            System.arraycopy(this.data, 0, newData, 0, this.count * this.dimension);
            this.data = newData;
        }

        this.count = count;

    }

    /**
     * Reserves room ahead of need: with dimension 2, pointCount 4 and minimumCapacity 16 on an
     * empty array, 32 ints are allocated, then the count is set to 4. minimumCapacity is raised to
     * pointCount if it is smaller.
     */
    final void setCountAtLeast(int pointCount, int minimumCapacity) {
        if (minimumCapacity < pointCount) {
            minimumCapacity = pointCount;
        }

        if (pointCount * this.dimension > this.data.length) {
            this.setCount(minimumCapacity);
        }

        this.count = pointCount;
    }

    public final int getDimension() {
        return this.dimension;
    }

    /**
     * Changing the dimension discards the points by zeroing the count; the backing array is kept
     * and reinterpreted.
     */
    public final void setDimension(int dimension) {
        if (this.dimension <= 0) {
            throw new IllegalArgumentException("Invalid dimension in PointArray. Must be >0.");
        }

        this.count = 0;
        this.dimension = dimension;
    }

    /**
     * out must hold at least dimension ints; the same array is returned filled.
     */
    public final int[] getPoint(int index, int[] out) {
        for (int i = 0; i < this.dimension; ++i) {
            out[i] = this.data[index * this.dimension + i];
        }

        return out;
    }

    public final void setPoint(int dataPos, int[] pointData) {
        for (int i = 0; i < this.dimension; ++i) {
            this.data[dataPos * this.dimension + i] = pointData[i];
        }

    }

    private int getCoord(int dim, int index) {
        return this.data[index * this.dimension + dim];
    }

    /**
     * The target takes this array's dimension and is sized to length, so its count ends equal to
     * length.
     */
    final void copyRangeTo(int start, int length, PointArray target) {
        target.setDimension(this.dimension);
        target.setCount(length);
        System.arraycopy(this.data, start * this.dimension, target.data, 0, length * this.dimension);
    }

    /**
     * Both offsets use this array's dimension, and nothing grows here, so the caller must match
     * dimensions and ensure capacity.
     */
    final void copyRangeFrom(PointArray source, int sourceStart, int length, int targetStart) {
        System.arraycopy(source.data, sourceStart * this.dimension, this.data, targetStart * this.dimension, length * this.dimension);
    }

    final void appendSlot() {
        // setCount below moves count to the new capacity, so the old count is kept to restore
        // count plus one.
        int oldCount = this.count;
        // Grow by about a third when full.
        if (this.data.length < this.count * this.dimension + this.dimension) {
            // Example: count 6, dimension 2 and 12 ints are full, so setCount(6*4/3+3 = 11) gives
            // 22 ints, and the count then becomes 7.
            this.setCount(this.count * 4 / 3 + 3);
        }

        this.count = oldCount + 1;

    }

    final void appendPoint(int x, int y) {
        // Writes only the first two coordinates of the new point.
        this.appendSlot();
        this.setX(this.count - 1, x);
        this.setY(this.count - 1, y);
    }

    /**
     * Swaps whole points pairwise from both ends inward; with length 3 from start 0, points 0 and
     * 2 swap and point 1 stays.
     */
    final void reversePoints(int start, int length) {
        for (int i = 0; i < length / 2; ++i) {
            int front = (start + i) * this.dimension;
            int back = (start + length - 1 - i) * this.dimension;

            for (int d = 0; d < this.dimension; ++d) {
                int tmp = this.data[front];
                this.data[front] = this.data[back];
                this.data[back] = tmp;
                ++front;
                ++back;
            }
        }

    }

    public final void setCoord(int index, int dim, int coord) {
        this.data[this.dimension * index + dim] = coord;
    }

    public final int getX(int index) {
        return this.data[this.dimension * index];
    }

    public final void setX(int index, int x) {
        this.data[this.dimension * index] = x;
    }

    public final int getY(int index) {
        return this.data[this.dimension * index + 1];
    }

    public final void setY(int index, int y) {
        this.data[this.dimension * index + 1] = y;
    }

    // Even-odd ray casting test against the polygon formed by the points.
    final boolean containsPoint(int[] point) {
        // The first edge runs from the last point to the first, so the polygon is closed
        // implicitly. The half-open y test counts a vertex on the ray once. It also guarantees
        // prevY differs from curY before the division. An empty array throws on index -1.
        boolean inside = false;
        double px = point[0];
        double py = point[1];
        double prevX = this.getX(this.count - 1);
        double prevY = this.getY(this.count - 1);
        int n = this.count;

        for (int i = 0; i < n; ++i) {
            double curX = this.getX(i);
            double curY;
            if (((curY = this.getY(i)) <= py && py < prevY || prevY <= py && py < curY) && px < (prevX - curX) * (py - curY) / (prevY - curY) + curX) {
                inside = !inside;
            }

            prevX = curX;
            prevY = curY;
        }

        return inside;
    }

    /**
     * An empty array leaves min and max untouched; otherwise both are seeded from point 0 before
     * the scan.
     */
    final void computeBounds(int[] min, int[] max) {
        int n;
        if ((n = this.count) != 0) {
            for (int d = 0; d < this.dimension; ++d) {
                min[d] = this.getCoord(d, 0);
                max[d] = this.getCoord(d, 0);
            }

            for (int i = 1; i < n; ++i) {
                for (int d = 0; d < this.dimension; ++d) {
                    int value;
                    if ((value = this.getCoord(d, i)) < min[d]) {
                        min[d] = value;
                    }

                    if (value > max[d]) {
                        max[d] = value;
                    }
                }
            }
        }

    }
}
