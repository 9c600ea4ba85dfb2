/*
 * Stores a byte block as 32-bit words and reads it as a bit stream from the high end of each word,
 * after load has run. peekWord shows the next 32 bits and consumeBits advances; wordIndex is the
 * current word and bitsLeft is the count of its unread low bits.
 */
package app.geometry;

import com.ericsson.mmaps.util.Logger;

public final class BitBuffer {
	static {
		Logger.get("ravegeo.internal.InBitStream");
	}

	private int wordIndex = 0;
	private int bitsLeft = 0;
	
	private int[] words;
	
	public final void load(byte[] data, int offset, int length) {

		wordIndex = 0;
		bitsLeft = 32;
		
		int d;

		// One word for each started group of four bytes, plus a zero word that peekWord may read
		// past the data; length 10 gives 4 words, and length must be at least 1.
		words = new int[1+(length+3)/4];
		
		for (int i = 0;i<words.length-2;i++) {
			d = offset+i*4;
			
			words[i] =
				(data[d]&0xff) |
				((data[d+1]<<8)&0xff00) |
				((data[d+2]<<16)&0xff0000) |
				((data[d+3]<<24)&0xff000000);
		}
		
		// The last group of up to four bytes is packed with its first byte in the high bits,
		// unlike the full words above.
		d = offset+4*(words.length-2);
		
		int value = data[d]<<24&0xff000000;

		d++;
		
		if (d<offset+length) {
			value = value|((data[d]<<16)&0xff0000);

			d++;
			
			if (d<offset+length) {
				value = value|((data[d]<<8)&0xff00);

				d++;
				
				if (d<offset+length) {
					value = value|(data[d]&0xff);
				}
			}
		}
		
		words[words.length-2] = value;
		words[words.length-1] = 0;
	}

	public final int peekWord() {
		int shifts = 32-bitsLeft;
		
		// At a word boundary the word is returned whole, because Java masks shift counts to five
		// bits and a shift by 32 would not clear the bits.
		if (shifts==0) {
			return words[wordIndex];
		}
		else {
			return words[wordIndex+1]>>>bitsLeft|words[wordIndex]<<shifts;
		}
	}

	public final byte[] readBytes(int numBytes) {
		byte[] buf = new byte[numBytes];
		
		if (bitsLeft!=0 && bitsLeft!=32) {
			consumeBits(bitsLeft);
		}
		
		for (int i = 0; i<numBytes; i++) {
			switch (i%4) {
			case 0:
				buf[i] = (byte)words[i/4+wordIndex]; break;
			case 1:
				buf[i] = (byte)(words[i/4+wordIndex]>>>8); break;
			case 2:
				buf[i] = (byte)(words[i/4+wordIndex]>>>16); break;
			case 3:
				buf[i] = (byte)(words[i/4+wordIndex]>>24); break;
			}
		}
		
		wordIndex += (3+numBytes)/4;
		
		return buf;
	}

	public final void consumeBits(int bits) {
		// With bitsLeft 5 and bits 12, this moves to the next word with 25 bits left; bits may
		// exceed bitsLeft by at most 31.
		if (bits>=bitsLeft) {
			wordIndex++;
			bitsLeft = 32-(bits-bitsLeft);
		}
		else {
			bitsLeft -= bits;
		}
	}
}
