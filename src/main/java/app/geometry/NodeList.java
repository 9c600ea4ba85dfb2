/*
 * Circular doubly linked list built on a sentinel header whose links point to itself when the list
 * is empty, with size counting the real nodes. ListCursor edits it through insertBefore and
 * unlink, and Node also carries static integer geometry and vector helpers.
 */
package app.geometry;

import java.util.NoSuchElementException;

public final class NodeList {
	protected transient Node header;
	protected transient int size;
	
	public NodeList() {
		header = new Node(null, null, null);
		header.next = header.prev = header;
		size = 0;
	}

	public final Object first() {
		if (size==0) {
			throw new NoSuchElementException();
		}
		
		return header.next.value;
	}

	public final Object pop() {
		Object value = header.next.value;

		// On an empty list header.next is the header itself, so unlink throws
		// NoSuchElementException.
		unlink(header.next);
		
		return value;
	}

	public final void addLast(Object o) {
		insertBefore(o, header);
	}
	
	public final int size() {
		return size;
	}

	public final ListCursor iterator(int n) {
		return new ListCursor(this, n);
	}

	protected final Node insertBefore(Object o, Node e) {
		Node n = new Node(o, e, e.prev);
		
		n.prev.next = n;
		n.next.prev = n;
		size++;
		
		return n;
	}

	protected final void unlink(Node node) {
		if (node==header) {
			throw new NoSuchElementException();
		}
		
		node.prev.next = node.next;
		node.next.prev = node.prev;
		
		size--;
	}

	public static class Node {
		Object value;
		Node next;
		Node prev;
		
		Node(Object value, Node next, Node prev) {
			this.value = value;
			this.next = next;
			this.prev = prev;
		}
		
		private Node() {
		}
	
		///
		// Performs geometrical calculations.
		//
		public static int squaredDistanceToSegment(int x, int y, int x0, int y0, int x1, int y1) {
			int vx;
			int vy;
			int t;
			int s;
			
			vx = x1-x0;
			vy = y1-y0;
			
			// t is the dot product of p-p0 with the direction, and s is its squared length. The
			// foot is p0 plus t/s of the direction, and t is not limited to 0..s; point (3,4) with
			// ends (0,0) and (10,0) gives foot (3,0) and 16.
			t = (x-x0)*vx+(y-y0)*vy;
			
			s = vx*vx+vy*vy;
			
			if (s!=0) {
				// Halves t, and s while s is above 2, until |t| is at most 0x8fff, which keeps t/s
				// close while shrinking t*vx; t 100000 with s 50000 ends at t 25000 with s 12500.
				while (Math.abs(t)>0x8fff) {
					t /= 2;
					
					if (Math.abs(s)>2) {
						s /= 2;
					}
				}
				
				x0 = x0+(t*vx)/s;
				y0 = y0+(t*vy)/s;
			}
			
			x = x-x0;
			y = y-y0;
			
			return x*x+y*y;
		}

		public static boolean rectsOverlap(int lon0, int lat0, int lon1, int lat1, int llx, int lly, int rux, int ruy) {
			// Inclusive test with each rectangle given as its lower-left then upper-right corner,
			// so shared edges count as overlap.
			return (lon0<=rux && lon1>=llx && lat0<=ruy && lat1>=lly);
		}

		public static int[] subtract(int[] a, int[] b) {
			int[] bfr = new int[a.length];
			
			for (int i = 0; i<a.length; i++) {
				bfr[i] = a[i]-b[i];
			}
			
			return bfr;
		}

		public static int[] add(int[] a, int[] b) {
			int[] bfr = new int[a.length];
			
			for (int i = 0; i<a.length; i++) {
				bfr[i] = a[i]+b[i];
			}
			
			return bfr;
		}

		public static int[] scale(int[] a, int f) {
			int[] bfr = new int[a.length];
			
			for (int i = 0; i<a.length; i++) {
				bfr[i] = a[i]*f;
			}
			
			return bfr;
		}

		public static int[] divide(int[] a, int f) {
			int[] bfr = new int[a.length];
			
			for (int i = 0; i<a.length; i++) {
				// Integer division truncates toward zero; f of 0 throws ArithmeticException when a
				// is not empty.
				bfr[i] = a[i]/f;
			}
			
			return bfr;
		}
		
		public static int sumOfSquares(int[] a) {
			int sumOfSquares = 0;

			for (int i = 0; i<a.length; i++) {
				sumOfSquares += (a[i]*a[i]);
			}
			
			return sumOfSquares;
		}
	}
}
