/*
 * Mutable public holder pairing a RaveClass tag with a start and a count.
 */
package app.geometry;

import app.route.RaveClass;

public final class TaggedRange {
	public RaveClass tag;
	public int start, count;
	
	public TaggedRange(RaveClass tag, int start, int count) {
		this.tag = tag;
		this.start = start;
		this.count = count;
	}
	
	private TaggedRange() {
	}
	
}
