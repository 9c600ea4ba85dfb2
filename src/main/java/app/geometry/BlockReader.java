package app.geometry;

import app.route.DatasetException;

public interface BlockReader {
	///
	// Reads a block from a stream into the bit reader.
	//
	public void readBlock(BitReader bitReader, int length) throws DatasetException;
}
