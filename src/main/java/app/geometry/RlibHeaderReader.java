/*
 * Decodes the little-endian fields of a ten-byte header: a tag from bytes 0-2, a size from bytes
 * 3-5 and a count from bytes 6-9.
 */
package app.geometry;

import com.b.stream.StreamUtils;

import com.ericsson.mmaps.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the little-endian fields of a ten-byte record header.
 *
 */
public final class RlibHeaderReader {
	static {
		Logger.get("ravegeo.internal.RlibReader");
	}

	public static int readTag(byte[] headerBytes) {
		return readLittleEndian(headerBytes, 0, 3);
	}
	
	public static int readSize(byte[] headerBytes) {
		return readLittleEndian(headerBytes, 3, 3);
	}
	
	public static int readCount(byte[] headerBytes) {
		return readLittleEndian(headerBytes, 6, 4);
	}

	private static int readLittleEndian(byte[] headerBytes, int firstByte, int numBytes) {
		int value;

		value =
			(headerBytes[firstByte]&0xff) |
			((headerBytes[firstByte+1]&0xff)<<8) |
			((headerBytes[firstByte+2]&0xff)<<16);

		// Any numBytes other than 3 reads four bytes; bytes 10 02 00 give 528, and a count whose
		// top byte is 0x80 or more comes out negative.
		if (numBytes!=3) {
			value = value|((headerBytes[firstByte+3]&0xff)<<24);
		}

		return value;
	}
	
	public static int readHeader(InputStream inStream, byte[] headerBytes) throws IOException {
		// Returns the number of bytes read without checking that it is 10.
		return StreamUtils.readFully(inStream, headerBytes, 10);
	}
}
