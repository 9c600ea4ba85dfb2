/*
 * Walks and edits a NodeList through a cursor that holds the next node and the last node returned.
 * It also has static helpers that run a keyed byte-permutation stream cipher over arrays and mix
 * an integer seed into bytes.
 */
package app.geometry;

import java.util.NoSuchElementException;

public class ListCursor {
	private NodeList list;
	private NodeList.Node next;
	private NodeList.Node last;

	///
	// Decrypt a block.
	//
	public static void applyCipher(byte[] buffer, int length) {
		runRc4(buffer, length, null, null);
	}
	
	public static void rc4Crypt(byte[] data, int length, byte[] k) {
		byte[] s = new byte[256];
		
		int i, j = 0, t, keyIndex = 0, kL = k.length;
		
		for (i=0; i<256; i++) {
			s[i] = (byte)i;
		}
		
		// s holds 0..255 as signed bytes, and masking with 0xff keeps j a valid index even when
		// entries are negative; the key must not be empty.
		for (i=0, j=0; i<256; i++) {
			t = s[i];
			j = (j+(k[keyIndex]+t))&0xff;
			s[i] = s[j];
			s[j] = (byte)t;
			keyIndex = (keyIndex+1)%kL;
		}
		
		runRc4(data, length, s, new int[]{0,0});
	}
	
	private static void runRc4(byte[] data, int length, byte[] s, int[] ab) {
		int i;
		int j;
		int t;
		int u;

		i = ab[ 0 ];
		j = ab[ 1 ];

		for (int k = 0; k<length; k++) {
			t = s[i];
			j = (j+t)&0xff;
			u = s[j];
			s[i] = (byte)u;
			s[j] = (byte)t;
			i = (i+1)&0xff;
			// i and j are written back into ab, and s is changed in place.
			data[k] = (byte)(data[k]^(s[(t+u)&0xff]));
		}

		ab[0] = i;
		ab[1] = j;
	}

	///
	// xors with an integer
	//
	public static void xorWithSeed(byte[] data, int seed) {
		for (int i = 0; i<data.length; i++) {
			// Java keeps only the low five bits of a shift count, so from index 11 on the shifts
			// repeat; i=11 shifts by 1.
			data[i] = (byte)(data[i]^(seed>>(i*3)));
		}
	}
	
	private ListCursor() {
	}
	
	private ListCursor(NodeList n, NodeList.Node next, NodeList.Node last) {
		list = n;
		this.next = next;
		this.last = last;
	}
	
	ListCursor(NodeList list, int index) {
		this.list = list;

		if (index<0 || index>list.size) {
			throw new IndexOutOfBoundsException("Index: "+index+", Size: "+list.size);
		}

		// Walks from the nearer end; an index equal to size leaves next at the header, which is
		// the end position.
		if (index<(list.size>>1)) {
			next = list.header.next;
			
			for (int i = 0; i<index; i++) {
				last = next;
				next = next.next;
			}
		}
		else {
			next = list.header;
			
			for (int i = list.size; i>index; i--) {
				last = next;
				next = next.prev;
			}
		}
	}

	public boolean hasNext() {
		return next!=list.header;
	}

	public Object next() {
		if (next==list.header) {
			throw new NoSuchElementException();
		}
		
		Object value = next.value;

		last = next;
		
		next = next.next;
		
		return value;
	}
	
	public ListCursor copy() {
		if (last==list.header) {
			throw new NoSuchElementException();
		}
		
		// The copy's next node is the one just returned, so iterating the copy yields that element
		// again.
		return new ListCursor(list, last, last.prev);
	}
	
	public void remove() {
		try {
			list.unlink(last);
		}
		catch (NoSuchElementException e) {
			throw new IllegalStateException();
		}
	}
	
	public void add(Object value) {
		list.insertBefore(value, next);
		
		last = next.prev;
	}
}
