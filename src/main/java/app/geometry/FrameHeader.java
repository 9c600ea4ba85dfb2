package app.geometry;

public final class FrameHeader {
	private static final int[] paramsForModeA = new int[]{
		1,//0 
		1,//1
		1,//2
		1,//3
		0,//4
		0,//5
		1,//6
		0,//7
	};

	private static final int[] paramsForModes = new int[]{
		0,
		0,
		1,
		0,
	};
	
	private final byte[] params;

	private final int modeA;
	private final int modeB;
	private final int modeC;
	
	public FrameHeader(BitReader reader) {
		int type = reader.readUnsignedBits(7);
		
		modeA = type&7;
		modeB = (type&24)>>>3;
		modeC = (type&96)>>>5;
		
		params = new byte[12];
		
		int i;
		int offset;
	
		for (i = 0, offset = 0; i<paramsForModeA[modeA]; i++, offset++) {
			params[offset] = (byte)reader.readUnsignedGolomb(3);
		}
		
		for (i = 0, offset = 4; i<paramsForModes[modeB]; i++, offset++) {
			params[offset] = (byte)reader.readUnsignedGolomb(3);
		}
		
		for (i = 0, offset = 8; i<paramsForModes[modeC]; i++, offset++) {
			params[offset] = (byte)reader.readUnsignedGolomb(3);
		}
	}
	
	public final int getModeA() {
		return modeA;
	}
	
	public final byte getParam0() {
		return params[0];
	}
	
	public final int getModeB() {
		return modeB;
	}
	
	public final int getModeC() {
		return modeC;
	}

}
