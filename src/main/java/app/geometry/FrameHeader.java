/*
 * Parses a frame header: a 7-bit type gives an encoding in bits 0-2 and two filters in bits 3-4
 * and 5-6. Then, for each of these, the tables give how many unsigned prefix-coded parameters to
 * read.
 */
package app.geometry;

public final class FrameHeader {
	private static final int[] paramsForEncoding = new int[]{
		1,//0 
		1,//1
		1,//2
		1,//3
		0,//4
		0,//5
		1,//6
		0,//7
	};

	private static final int[] paramsForFilter = new int[]{
		0,
		0,
		1,
		0,
	};
	
	private final byte[] params;

	private final int encoding;
	private final int firstFilter;
	private final int secondFilter;
	
	public FrameHeader(BitReader reader) {
		int type = reader.readUnsignedBits(7);
		
		encoding = type&7;
		firstFilter = (type&24)>>>3;
		secondFilter = (type&96)>>>5;
		
		params = new byte[12];
		
		int i;
		int offset;
	
		// Encoding parameters go to params 0-3, first-filter ones to 4-7 and second-filter ones to
		// 8-11. Type 83 gives encoding 3 and both filters 2, so one read each; the byte cast keeps
		// only the low 8 bits.
		for (i = 0, offset = 0; i<paramsForEncoding[encoding]; i++, offset++) {
			params[offset] = (byte)reader.readUnsignedGolomb(3);
		}
		
		for (i = 0, offset = 4; i<paramsForFilter[firstFilter]; i++, offset++) {
			params[offset] = (byte)reader.readUnsignedGolomb(3);
		}
		
		for (i = 0, offset = 8; i<paramsForFilter[secondFilter]; i++, offset++) {
			params[offset] = (byte)reader.readUnsignedGolomb(3);
		}
	}
	
	public final int getEncoding() {
		return encoding;
	}
	
	public final byte getEncodingParam() {
		return params[0];
	}
	
	public final int getFirstFilter() {
		return firstFilter;
	}
	
	public final int getSecondFilter() {
		return secondFilter;
	}

}
