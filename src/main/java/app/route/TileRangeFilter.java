/*
 * Counts the wrapped source's matches per cell of each tile, at construction and after flushChain.
 * It then acts as a source that yields each cell whose count lies between minCount and maxCount.
 * buildCounts consumes the wrapped source completely. matches then walks tiles and cells using
 * tileIndex, cellIndex and the block chosen by advanceTile, and close rewinds to the first tile.
 */
package app.route;

import com.ericsson.mmaps.util.ObjectArray;

public final class TileRangeFilter extends WrappingTileSource {

	public TileRangeFilter(FilterContext source, int min, int max) throws DatasetException {
		super(source);
		this.minCount = 1;
		this.maxCount = 1;
		buildCounts();
	}
	
	@Override
	public final void flushChain() throws DatasetException { super.flushChain(); buildCounts(); }

	/**
	 * Drains the wrapped source and counts its matches per cell of each tile for this class.
	 */
	private void buildCounts() throws DatasetException {
		tiles = getChainItems();
		// With no chain items nothing is counted.
		if (tiles == null) return;

		tileIndex = 0;
		cellIndex = 0;
		classId = getWrapped().getNodeType().getTypeId();
		cellCounts = new byte[tiles.size()][];
		for (int i = 0; i < tiles.size(); i++) {
			ClassTable tileBlock = ((TreeNode)tiles.get(i)).findLayer(classId);
			// Tiles with no block for the class get no count array, and advanceTile later skips
			// them.
			if (tileBlock != null) cellCounts[i] = new byte[tileBlock.getFirstCount()];
			else cellCounts[i] = null;
		}

		GeometryVisitor node = getWrapped().getNode();
		int tileIdx = 0;
		while (getWrapped().matches(node)) {
			TreeNode tileNode = (TreeNode)node.getSource();
			// The last tile index is reused, and a linear search runs only when the node's tile
			// differs. A tile missing from the list raises an Error.
			if (tiles.get(tileIdx) != tileNode)
				for (int i = 0; i < tiles.size(); i++)
					if (tiles.get(i) == tileNode) { tileIdx = i; break; }
					else if (i + 1 == tiles.size()) throw new Error("Tile not found");
			// The low 22 bits of the node's long value are read as a one-based cell number, and
			// each count is held in a byte.
			cellCounts[tileIdx][((int)node.getLong() & 0x3fffff) - 1]++;
		}

		advanceTile();
	}
	
	private ObjectArray tiles;
	private byte[][] cellCounts;
	private int tileIndex = 0;
	private int cellIndex = 0;
	private short classId = 0;
	private ClassTable block = null,
		currentBlock;
	private TreeNode tile;
	private final short minCount, maxCount;
	
	/**
	 * Skips tiles with no block for this class. If none remain, tile and currentBlock keep their
	 * old values.
	 */
	private void advanceTile() {
		while (tileIndex < tiles.size()) {
			block = ((TreeNode)tiles.get(tileIndex)).findLayer(classId);
			if (block != null) break; else tileIndex++;
		}
			
		if (tileIndex < tiles.size()) {
			tile = (TreeNode)tiles.get(tileIndex);
			currentBlock = block;
		}
	}
	
	@Override public final void close() { tileIndex = cellIndex = 0; advanceTile(); }
	
	@Override
	public final boolean matches(GeometryVisitor visitor) throws DatasetException {

		while (tileIndex < tiles.size()) {
			// When a tile's cells run out, the next tile that has a block is selected and the cell
			// index restarts at 0.
			if (cellIndex >= block.getFirstCount()) { tileIndex++; advanceTile(); cellIndex = 0; continue; }

			if (cellCounts[tileIndex][cellIndex] >= minCount && cellCounts[tileIndex][cellIndex] <= maxCount) {
				visitor.reset(currentBlock, tile, (short)0, cellIndex, (short)0, null);
				cellIndex++;
				return true;
			}

			cellIndex++;
		} return false;
	}

}
