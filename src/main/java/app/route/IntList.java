package app.route;

public final class IntList {

	private int[] data; // entries 0 to size - 1 are used
	private int size;

	
	public IntList() {
		// start empty; the array grows as needed
		data = new int[0];
		size = 0;
	}

	/**
	 * @return the number of elements
	 */
	public final int getSize() {
		return size;
	}


	/**
	 * Sets the size, growing the array when needed and keeping existing values.
	 * @param n the new size
	 */
	public final void setSize(int n) {
		if(n > data.length) {
			int[] temp = new int[n];
			
			if(size>0) {
				int toCopy = n>size ? size : n ;
				System.arraycopy(data, 0, temp, 0, toCopy);
			}
			data = temp;
		}
		size = n;
	}
	
	/**
	 * @return the element at index k
	 */
	public final int get(int k) {
		return data[k];
	}

	/**
	 * set the element at position
	 * @param position
	 * @param value
	 */
	public final void set(int position, int value) {
		data[position] = value;
	}
}
