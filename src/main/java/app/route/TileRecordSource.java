/*
 * Acts as the leaf source of a filter chain. matches places the caller's visitor on successive
 * cells, and the other members report the depth, dataset, class and validity flag given at
 * construction. advanceTile keeps this rule: while tileIndex is in range, block is that tile's
 * non-null block. close rewinds to the first such tile.
 */
package app.route;

import com.ericsson.mmaps.util.ObjectArray;

/**
 * Walks every cell of the class's block in each tile, optionally keeping only cells that overlap
 * the query box.
 */
final class TileRecordSource extends FilterContext {

	public TileRecordSource(ObjectArray tiles, short classId, int depth, GeoDataset cursor, int[] lowerBounds, int[] upperBounds, boolean valid, boolean checkBounds) {

		this.tiles = tiles;
		this.tileIndex = 0;
		this.cellIndex = 0;
		this.classId = classId;
		this.depth = depth;
		this.block = null;
		this.layer = cursor;
		this.lowBounds = lowerBounds;
		this.highBounds = upperBounds;
		this.exact = valid;
		this.checkBounds = checkBounds;
		// The bounds buffers are allocated once and reused by every bounds check.
		if (checkBounds) { this.minBuf = new int[this.lowBounds.length]; this.maxBuf = new int[this.lowBounds.length]; } else { this.minBuf = null; this.maxBuf = null; }
		
		advanceTile();
	}
	
	private final ObjectArray tiles;
	private int tileIndex = 0;
	private int cellIndex = 0;
	private final short classId;
	private ClassTable block;
	private final GeoDataset layer;
	private final int depth;
	private final int[] lowBounds, highBounds;
	private final boolean exact, checkBounds;
	private final int[] minBuf, maxBuf;
	
	private void advanceTile() {
		while (tileIndex < tiles.size()) {
			block = ((TreeNode)tiles.get(tileIndex)).findLayer(classId);
			if (block != null) break; else tileIndex++;
		}
		
		// Tile bounds are computed only for a tile that will be walked, and only when bounds are
		// checked.
		if (tileIndex < tiles.size() && checkBounds) ((SimpleTile)tiles.get(tileIndex)).computeBounds();
	}

	@Override
	public final void close() {
		tileIndex = 0; cellIndex = 0; block = null;
		advanceTile();
	}
	
	@Override
	public final int getDepth() { return depth; }
	
	@Override
	public final GeoDataset getCursor() { return layer; }
	
	@Override
	public final RaveClass getNodeType() { return layer.getClassByIndex(classId); }
	
	final ObjectArray getTiles() { return tiles; }
	
	@Override
	public final boolean isValid() { return exact; }

	@Override
	public final GeometryVisitor getNode() { return layer.createReader(); }
	
	@Override
	public final boolean matches(GeometryVisitor visitor) {

		while (true) {
			// This check comes before block is used, since block is valid only while tileIndex is
			// in range.
			if (tileIndex >= tiles.size()) return false;
					
			if (cellIndex >= block.getFirstCount()) { tileIndex++; advanceTile(); cellIndex = 0; continue; }
			else {
				visitor.reset(block, (TreeNode)tiles.get(tileIndex), (short)0, cellIndex, (short)0, null);
				cellIndex++;
				// Cells that fail the overlap test are skipped and the loop moves on. Cells that
				// only touch the query box count as not overlapping.
				if (checkBounds) { visitor.visitBounds(minBuf, maxBuf); if (EdgeGeometry.overlaps(lowBounds, highBounds, minBuf, maxBuf)) return true; } else return true;
			}
				
		}

	}



}
