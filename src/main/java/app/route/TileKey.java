/*
 * Key for a tile request, identified by tile coordinates and the owning dataset, with mutable
 * request state kept alongside.
 */
package app.route;

import java.io.InputStream;

final class TileKey {

	final TreeNode owner;
	final int tileX, tileY;
	final short childIndex;
	int status;
	InputStream stream;
	TreeNode source; RangeState range, requestRange;

	TileKey(TreeNode owner, int tileX, int tileY, short childIndex) {
		this.owner = owner;
		this.tileX = tileX; this.tileY = tileY;
		this.childIndex = childIndex;
	}

	/**
	 * Identity is tileX, tileY and the owner's dataset; childIndex and the mutable fields are ignored.
	 */
	final boolean sameKey(TileKey b) {
		if (tileX != b.tileX || tileY != b.tileY || owner.getOwner() != b.owner.getOwner())
			return false; else return true;
	}

	@Override
	public final boolean equals(Object obj) {
		if (!(obj instanceof TileKey)) return false; else return sameKey((TileKey)obj);
	}
	
	/**
	 * Hashes the same fields that equality compares, so equal keys get equal hashes.
	 */
	@Override
	public final int hashCode() { return tileX ^ tileY ^ owner.getOwner().hashCode(); }
	
}
