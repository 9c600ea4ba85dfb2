/*
 * Reads a block of exactly length bytes from a stream into a BitReader, reporting short reads and
 * I/O errors as DatasetException. Subclasses read through the shared stream field.
 */
package app.geometry;

import app.route.DatasetException;

import com.b.stream.StreamUtils;

import com.ericsson.mmaps.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a block from the stream into a bit reader.
 *
 */
public class InputStreamBlockReader implements BlockReader {
	static {
		Logger.get("ravegeo.internal.InputStreamInStreamConnector");
	}

	protected final InputStream stream;

	public InputStreamBlockReader(InputStream stream) {
		this.stream = stream;
	}

	public void readBlock(BitReader reader, int length) throws DatasetException {
		// The buffer holds four zero bytes beyond the block.
		byte[] inputBytes = new byte[length+4];

		try {
			int read = StreamUtils.readFully(stream, inputBytes, length);

			if (read!=length) {
				throw new DatasetException("Error reading stream");
			}
		}
		catch (IOException e) {
			throw new DatasetException("Error reading stream");
		}
		
		reader.load(inputBytes, 0, length);
	}
}
