/*
 * Decodes numbers from a BitBuffer: fixed-width fields, and a prefix code in which a run of
 * leading 1 bits, ended by a 0, widens the field that follows. Each read peeks 32 bits, builds the
 * value, then consumes exactly the bits it used.
 */
package app.geometry;

public final class BitReader {
	private final BitBuffer bits = new BitBuffer();
	
	public final void load(byte[] data, int offset, int length) {
		bits.load(data, offset, length);
	}

	public final int readSignedGolomb(int numBits) {
		int word = bits.peekWord();
		
		int leadingZeros = 0;

		for (; (word&(0x80000000>>>leadingZeros))!=0; leadingZeros++);
		
		int value;
		int totalBits;

		if (leadingZeros!=0) {
			totalBits = numBits+leadingZeros-1;
			
			word = word<<leadingZeros;
			// Sets the top bit to the inverse of the first payload bit, then sign-extends: with
			// numBits 3, bits 10 110 give 6 and bits 10 010 give -6, each using 5 bits.
			word = word | (~word&0x40000000)<<1;
			
			value = word>>(32-totalBits-1);
		}
		else {
			word = word<<1;
			
			totalBits = numBits;
			
			value = word>>(32-totalBits);
		}
	
		bits.consumeBits(leadingZeros+1+totalBits);
		
		return value;
	}
	
	public final int readUnsignedGolomb(int numBits) {
		int word = bits.peekWord();
		
		int leadingZeros = 0;

		for (; (word&(0x80000000>>>leadingZeros))!=0; leadingZeros++);
		
		int value;
		int totalBits;
		
		if (leadingZeros!=0) {
			totalBits = numBits+leadingZeros-1;
	
			word = word<<leadingZeros;
			// The separator bit becomes an implicit leading 1: with numBits 3, bits 10 101 give 13
			// using 5 bits; with no 1 prefix, bits 0 101 give 5.
			word = word | 0x80000000;
			
			value = word>>>(32-totalBits-1);
		}
		else {
			value = (word<<1)>>>(32-numBits);
			
			totalBits = numBits;
		}
	
		bits.consumeBits(leadingZeros+1+totalBits);
		
		return value;
	}
	
	public final int readSignedBits(int numBits) {
		int word = bits.peekWord();
		int value = word>>(32-numBits);
		
		bits.consumeBits(numBits);
		
		return value;
	}
	
	public final int readUnsignedBits(int numBits) {
		int word = bits.peekWord();
		int value = word>>>(32-numBits);
		
		bits.consumeBits(numBits);
		
		return value;
	}

	public final byte[] readBytes(int numBytes) {
		return bits.readBytes(numBytes);
	}
}
