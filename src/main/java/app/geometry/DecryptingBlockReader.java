package app.geometry;

import app.route.DatasetException;

import com.b.stream.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Block reader that deciphers each block after reading it.
 *
 */
public final class DecryptingBlockReader extends InputStreamBlockReader {
	public DecryptingBlockReader(InputStream stream) {
		super(stream);
	}

	@Override
	public final void readBlock(BitReader reader, int length) throws DatasetException {
		byte[] inputBytes = new byte[length+4];

		try {
			int read = StreamUtils.readFully(stream, inputBytes, length);

			if (read!=length) {
				throw new DatasetException("Error reading stream");
			}

			ListCursor.applyCipher(inputBytes, length);
		}
		catch (IOException e) {
			throw new DatasetException("Error reading stream");
		}
		
		reader.load(inputBytes, 0, length);
	}

	///
	// Derives an RC4 key from the string, the key and both seeds, then runs RC4 over the bytes.
	//
	public static void decryptKeyed(byte[] bytes, String key, int offset, int crc, String string) {
		byte[] keyBytes = new byte[string.length()];

		for (int i = 0; i<keyBytes.length; i++) {
			keyBytes[i] = (byte)string.charAt(i);
		}

		int i, j;
		for (i = 0, j=key.length(); i<keyBytes.length; i++) {
			keyBytes[i] = (byte)(keyBytes[i] ^ (byte)key.charAt(i%j));
		}
		
		ListCursor.xorWithSeed(keyBytes, offset);
		ListCursor.xorWithSeed(keyBytes, crc);
		ListCursor.rc4Crypt(bytes, bytes.length, keyBytes);
	}
}
