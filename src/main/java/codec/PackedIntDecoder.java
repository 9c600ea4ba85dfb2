/*
 * Decodes integer arrays from a bit stream and hands fixed-size byte blocks to a BitReader.
 * decodeIntArray reads a count, then a FrameHeader that picks how the values are encoded. It
 * decodes the values and then applies the header's two filters in order. The instance side works
 * through readBlock, which loads consecutive slices of data into the reader and advances position.
 * It refuses any slice that would pass limit, and reset moves position to 10.
 */
package codec;

import app.geometry.BitReader;
import app.geometry.BlockReader;
import app.geometry.FrameHeader;
import app.route.DatasetException;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class PackedIntDecoder implements BlockReader {
    private byte[] data;
    private int position;
    private int limit;
    public static final PackedIntDecoder instance = new PackedIntDecoder();

    private PackedIntDecoder() {
    }

    public static int[] decodeIntArray(BitReader reader, int bitWidth) {
        // A count of zero returns null rather than an empty array, so callers must handle null.
        int count = reader.readUnsignedGolomb(8);
        if (count == 0) { return null; }
        if (count < 0) {
            throw new RuntimeException( "Invalid array length" );
        }

        int[] values = new int[ count ];
        FrameHeader header = new FrameHeader( reader );
        byte param = header.getEncodingParam();
        // Encodings 0 and 1 read Golomb codes and 2 and 3 read fixed-width fields, signed or
        // unsigned, all using the header parameter. Encoding 5 inflates packed bytes, and encoding
        // 6 reads a raw 32-bit first value followed by signed Golomb codes.
        switch (header.getEncoding()) {
            case 0:
                for (int idx = 0; idx < count; idx++) {
                    values[ idx ] = reader.readSignedGolomb( param );
                }
                break;
            case 1:
                for (int idx = 0; idx < count; idx++) {
                    values[ idx ] = reader.readUnsignedGolomb( param );
                }
                break;
            case 2:
                for (int idx = 0; idx < count; idx++) {
                    values[ idx ] = reader.readSignedBits( param );
                }
                break;
            case 3:
                for (int idx = 0; idx < count; idx++) {
                    values[idx] = reader.readUnsignedBits( param );
                }
                break;
            case 5:
                int packedLength = reader.readUnsignedGolomb(3);
                if (packedLength < 0) {
                    throw new RuntimeException( "Invalid packed length" );
                }
                // 8 bits give one byte per value and 16 give two; wider values read four bytes
                // each. With bitWidth 24, lastRead becomes 3·count+1 and exceeds the buffer, so
                // the check rejects it.
                int numBytes = bitWidth / 8;
                long unpackedLength = (long) count * numBytes;
                long lastRead = (long) (count - 1) * numBytes + (numBytes > 2 ? 4 : numBytes);
                if (numBytes < 1 || unpackedLength > Integer.MAX_VALUE || lastRead > unpackedLength) {
                    throw new RuntimeException( "Invalid array length" );
                }
                byte[] packed = reader.readBytes( packedLength );
                byte[] unpacked = new byte[ (int) unpackedLength ];
                Inflater inflater = new Inflater();
                inflater.setInput( packed );
                try {
                    // Inflation must fill the buffer exactly; a short result or corrupt data
                    // raises the same error, and the Inflater is always ended.
                    if (inflater.inflate( unpacked ) != unpacked.length) {
                        throw new RuntimeException( "Unzipping failed" );
                    }
                } catch (DataFormatException e) {
                    throw new RuntimeException( "Unzipping failed" );
                } finally {
                    inflater.end();
                }
                if (numBytes > 2) {
                    for (int idx = 0; idx < count; idx++) {
                        // Bytes are read little-endian. Example: 01 02 00 00 gives 513.
                        values[idx] = (unpacked[(numBytes * idx)] & 0xFF) | ((unpacked[(numBytes * idx) + 1] << 8) & 0xFF00) | ((unpacked[(numBytes * idx) + 2] << 16) & 0xFF0000) | ((unpacked[(numBytes * idx) + 3] << 24) & -16777216);
                    }
                } else if (numBytes > 1) {
                    for (int idx = 0; idx < count; idx++) {
                        values[idx] = (unpacked[(numBytes * idx)] & 0xFF) | ((unpacked[(numBytes * idx) + 1] << 8) & 0xFF00);
                    }
                } else {
                    for (int idx = 0; idx < count; idx++) {
                        values[idx] = unpacked[numBytes * idx] & 0xFF;
                    }
                }
                break;
            case 6:
                values[0] = reader.readSignedBits(32);
                for (int idx = 1; idx < count; idx++) {
                    values[idx] = reader.readSignedGolomb(param);
                }
                break;
            default:
                // An unknown encoding throws Error rather than an exception.
                throw new Error("Unsupported encoding");
        }
        // Delta decoding turns differences into running sums, e.g. [3,2,1] becomes [3,5,6]; when
        // both filters are 1, the result is [3,8,14].
        switch (header.getFirstFilter()) {
            case 0:
                break;
            case 1:
                deltaDecode(values);
                break;
            default:
                throw new Error("Unsupported filter0 in encoding");
        }
        switch (header.getSecondFilter()) {
            case 0:
                break;
            case 1:
                deltaDecode(values);
                break;
            default:
                throw new Error("Unsupported filter1 in encoding");
        }
        return values;
    }

    private static void deltaDecode(int[] values) {
        for (int i = 1; i < values.length; i++) {
            values[i] = values[i] + values[i - 1];
        }
    }

    public PackedIntDecoder(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
        position = 0;
    }

    public void readBlock( BitReader reader, int size ) throws DatasetException {
        // A block that would pass limit is rejected before any bytes are loaded.
        if (position + size > limit) {
            throw new DatasetException( "StreamError" );
        }

        reader.load( data, position, size );
        position += size;
    }

    public void reset() throws DatasetException {
        // Later blocks start at offset 10, not at the constructor's starting position of 0.
        position = 10;
    }
}
