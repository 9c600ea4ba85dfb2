package app.geometry;

/**
 * seems to be a wrapper for a java integer array that
 * allows the actual array to be sliced without copying
 * into memory - unsafely....
 *
 */
public final class OffsetIntArray {
	
	private int[] data;
	private int offset;
	private int length;
	
	public OffsetIntArray(int[] data, int offset, int length) {
		this.length = length;
		this.data = data;
		this.offset = offset;
	}
	
	public final int getLength() {
		return length;
	}
	
	public final int get(int n) {
		return data[offset + n];
	}
	
	private OffsetIntArray() {
	}
}
