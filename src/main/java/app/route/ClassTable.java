/*
 * Stores the decoded attribute columns of one class. values holds one primitive array per field of
 * classDef, and counts holds how many entries of each array are in use, which may be fewer than
 * the array length. allocate must run after setClassDef and before read or any append, since both
 * arrays are sized from the class. read decodes each column from a BitReader and appends to what
 * is already there. reserve, resize, appendToAll and setCount grow columns through allocateArray
 * and resizeArray, which pick the array kind from the field's primitive code, and row accessors
 * take 1-based indexes.
 */
package app.route;

import app.geometry.BitReader;
import app.geometry.FrameHeader;
import codec.PackedIntDecoder;

public final class ClassTable {
	private RaveClass classDef;
	private Object[] values;
	private int[] counts;

	/**
	 * Sizes both arrays from the class's array-item count, replacing any columns and counts held
	 * before.
	 */
	public final void allocate() {
		values = new Object[classDef.countArrayItems()];
		counts = new int[classDef.countArrayItems()];
	}

	/**
	 * Adds up, for each column, the size ClassRegistry gives for its primitive code times the
	 * entries in use; for example, sizeOf 4 with 10 entries adds 40.
	 */
	final int totalCount() {
		int size = 0;
		for (short i = 0; i < getLength(); ++i) {
			size += ClassRegistry.sizeOf(ClassRegistry.primitiveOf(classDef.getField(i).getType())) *
				counts[i];
		}
		return size;
	}
	
	public final void read(BitReader reader) throws DatasetException {
		
		// Format errors surface as an Error and are rethrown as a DatasetException.
		try {
			
			// A leading Golomb-coded value is consumed and discarded, so column data starts after
			// it.
			reader.readUnsignedGolomb(1);
			
			// Loop through all values in this ClassTable
			for (short o = 0; o < values.length; ++o) {
				// Each reader appends after counts[o] entries and returns how many it added, or 0
				// when the decoder gave nothing.
				int count = 0;
				// Determine primitive type and invoke appropriate read function.
				switch (ClassRegistry.primitiveOf(classDef.getField(o).getType())) {
				// ints
				case 0:
				case 1:
				case 11: {
					count = read32BitInts(reader, o);
					break;
				}
				// shorts
				case 2:
				case 3: {
					count = read16BitInts(reader, o);
					break;
				}
				// bytes
				case 4:
				case 5:
				case 7: {
					count = read8BitInts(reader, o);
					break;
				}
				// bools
				case 6: {
					count = readBooleans(reader, o);
					break;
				}
				// chars
				case 8: {
					count = readChars(reader, o);
					break;
				}
				// floats
				case 9: {
					count = readFloats(reader, o);
					break;
				}
				// doubles
				case 10: {
				    count = readDoubles(reader, o);
					break;
				}
				default: {
					// The Error is caught below and rethrown as a DatasetException, as is any
					// Error from the readers.
					throw new Error("Unknown primitive type found when reading data.");
				}
				}
				
				// Fields of type 13 hold relative values.  When values were already
				// read for this field, the newly read ones are made absolute by
				// adding the last value read before them.
				if (counts[o] > 0 && classDef.getField(o).getType() == 13) {
					// Example: with 3 entries held, slot 2 being 50, and a new batch 4 and 7,
					// slots 3 and 4 become 54 and 57; every new value gets the same base added.
					int begin = counts[o];
					int end = begin + count;
					if (begin > 0) {
						for (int i = begin; i < end; ++i) {
							((int[])values[o])[i] += ((int[])values[o])[begin - 1];
						}
					}
				}
				// Add the number of values that were read to the current list of 
				// values read in the last few loops.  If the values array was null, 
				// we want to reset the count
				if (values[o] != null) {
					// When the column is still null, nothing was decoded and count is 0, so the
					// count is set instead of added.
					counts[o] += count;
				} else {
					counts[o] = count;
				}
			}
			
		} catch (Error e) {
			throw new DatasetException("Data format error, " + e);
		}
	}
	
	final int getCount(int index) {
		return counts[index];
	}

	public final int getLength() {
		// Returns 0 before allocate and after clear, so loops bounded by getLength do nothing
		// then.
		if (values == null) {
			return 0;
		} else {
			return values.length;
		}
	}

	public final int getFirstCount() {
		return counts[0];
	}

	public final Object getValue(int index) {
		return values[index];
	}
	
	/**
	 * Converts the 1-based row to the zero-based row the cursor takes.
	 */
	public final NodeCursor getAttribute(int row, int index, ClusterNode node) {
		return new NodeCursor(this, node, (short) index, row - 1, (short) 1, null);
	}

	final int getInt(int index, short key) {
		// The index is 1-based: index 1 reads element 0 of column key.
		return ((int[]) values[key])[index - 1];
	}

	final short getShort(int index, short key) {
		return ((short[]) values[key])[index - 1];
	}

	final byte getByte(int index) {
		// Always reads column 4 as bytes, again with a 1-based index.
		return ((byte[]) values[4])[index - 1];
	}

	public final void clear() {
		// Only the columns are dropped; counts keep their values while getLength reports 0.
		values = null;
	}
	
	private int readChars(BitReader reader, short idx) {
		// Narrows each 16-bit decoded value to a char. A first batch gets an array of exactly its
		// length, and later batches grow the array to offset plus batch length.
		int[] ints = PackedIntDecoder.instance.decodeIntArray(reader, 16);
		if (ints == null) {
			return 0;
		}
		
		int offset = counts[idx];
		if (values[idx] == null) {
			values[idx] = new char[ints.length];
		} else {
			values[idx] = resizeArray(values[idx], offset + ints.length, 8);
		}
		
		char[] internalChars = (char[])values[idx];
		
		for (int i = 0; i < ints.length; ++i) {
			internalChars[i + offset] = (char)ints[i];
		}
		
		return ints.length;
	}
	
	private int readDoubles(BitReader reader, short o) {
		// The element count comes first.
		int count = reader.readUnsignedGolomb(8);
		if (count == 0) {
			return 0;
		}
		
		// Account for any values that may have already been read this node.
		int offset = counts[o];
		
		// Rejects a negative count and one whose sum with offset would overflow an int.
		if (count < 0 || count > Integer.MAX_VALUE - offset) {
			throw new Error("Invalid element count " + count);
		}
		
		FrameHeader header = new FrameHeader(reader);
		
		// The values are collected in a buffer that grows with the data actually read.
		double[] decoded;
		
		// Mode 4 stores each double as eight 8-bit parts, lowest first.
		switch (header.getEncoding()) {
		case 4:
			// The buffer starts at up to 64 slots and doubles when full, capped at count; for
			// example, count 200 grows 64, 128, 200. A large declared count is therefore not
			// allocated before its data is read.
			decoded = new double[Math.min(count, 64)];
			for (int i = 0; i < count; ++i) {
				// The eight parts form the long bit pattern lowest byte first, which
				// longBitsToDouble reinterprets as a double.
				double d = Double.longBitsToDouble(reader.readUnsignedBits(8) +
									((long)reader.readUnsignedBits(8) << 8) +
									((long)reader.readUnsignedBits(8) << 16) +
									((long)reader.readUnsignedBits(8) << 24) +
									((long)reader.readUnsignedBits(8) << 32) +
									((long)reader.readUnsignedBits(8) << 40) +
									((long)reader.readUnsignedBits(8) << 48) +
									((long)reader.readUnsignedBits(8) << 56));
				// Growth is checked before storing, so index i always fits.
				if (i == decoded.length) {
					double[] grown = new double[(int) Math.min(count, decoded.length * 2L)];
					System.arraycopy(decoded, 0, grown, 0, decoded.length);
					decoded = grown;
				}
				decoded[i] = d;
			}
			break;
		default:
			throw new Error("Unsupported encoding");
		}
		
		// If this is the first assignment, just use the array.  If we're getting more 
		// values of the same attribute, we need to copy the old ones in.
		if (values[o] == null) {
			values[o] = decoded;
		} else {
			// resizeArray keeps the earlier entries, and the batch is copied after them.
			values[o] = resizeArray(values[o], offset + count, 10);
			System.arraycopy(decoded, 0, values[o], offset, count);
		}
	    
		return count;
	}
	
	private int readFloats(BitReader reader, int idx) {
		// Same append pattern as readChars, with each 32-bit value taken as float bits through
		// Float.intBitsToFloat, not converted numerically.
		int[] ints = PackedIntDecoder.instance.decodeIntArray(reader, 32);
		if (ints == null) {
			return 0;
		}
		
		int offset = counts[idx];
		if (values[idx] == null) {
			values[idx] = new float[ints.length];
		} else {
			values[idx] = resizeArray(values[idx], offset + ints.length, 9);
		}
		
		float[] internalValues = (float[])values[idx];
		
		for (int i = 0; i < ints.length; ++i) {
			internalValues[i + offset] = Float.intBitsToFloat(ints[i]);
		}
		
		return ints.length;
	}
	
	private int readBooleans(BitReader reader, short idx) {
		int[] ints = PackedIntDecoder.instance.decodeIntArray(reader, 8);
		if (ints == null) {
			return 0;
		}
		
		int offset = counts[idx];
		if (values[idx] == null) {
			values[idx] = new boolean[ints.length];
		} else {
			values[idx] = resizeArray(values[idx], offset + ints.length, 6);
		}
		
		boolean[] internalBooleans = (boolean[])values[idx];
		
		for (int i = 0; i < ints.length; ++i) {
			// Any non-zero decoded value becomes true.
			internalBooleans[i + offset] = (ints[i] != 0);
		}
		
		return ints.length;
	}
	
	private int read32BitInts(BitReader reader, short idx) {
		int[] ints = PackedIntDecoder.instance.decodeIntArray(reader, 32);
		if (ints == null) {
			return 0;
		}
		
		int offset = counts[idx];
		if (values[idx] == null) {
			values[idx] = new int[ints.length];
		} else {
			values[idx] = resizeArray(values[idx], offset + ints.length, 0);
		}
		// Ints are copied unchanged into the slots starting at counts[idx].
		System.arraycopy(ints, 0, values[idx], offset, ints.length);
		
		return ints.length;
	}
	
	private int read16BitInts(BitReader reader, short idx) {
		int[] ints = PackedIntDecoder.instance.decodeIntArray(reader, 16);
		if (ints == null) {
			return 0;
		}
		
		int offset = counts[idx];
		if (values[idx] == null) {
			values[idx] = new short[ints.length];
		} else {
			values[idx] = resizeArray(values[idx], offset + ints.length, 2);
		}
		
		short[] internalShorts = (short[])values[idx];
		
		for (int i = 0; i < ints.length; ++i) {
			// The cast keeps only the low 16 bits of each value.
			internalShorts[i + offset] = (short)ints[i];
		}
		
		return ints.length;
	}
	
	private int read8BitInts(BitReader reader, short idx) {
		int[] ints = PackedIntDecoder.instance.decodeIntArray(reader, 8);
		if (ints == null) {
			return 0;
		}
		
		int offset = counts[idx];
		if (values[idx] == null) {
			values[idx] = new byte[ints.length];
		} else {
			values[idx] = resizeArray(values[idx], offset + ints.length, 4);
		}
		
		byte[] internalBytes = (byte[])values[idx];
		
		for (int i = 0; i < ints.length; ++i) {
			// The cast keeps only the low 8 bits of each value.
			internalBytes[i + offset] = (byte)ints[i];
		}
		
		return ints.length;
	}

	public final void setClassDef(RaveClass cls) {
		// Must be set before allocate, which sizes the arrays from it.
		classDef = cls;
	}

	public final RaveClass getClassDef() {
		return classDef;
	}

	final Object getArray(int fieldOffset) {
		return values[fieldOffset];
	}
	
	final void allocateArray(int key, int newValue) {
		// A missing column is created with newValue slots. An existing one grows only when
		// newValue exceeds both its count in use and its length, so it never shrinks here. A
		// primitive code not listed leaves a missing column null.
		int primitiveType = ClassRegistry.primitiveOf(classDef.getField((short) key).getType());
		if (values[key] != null) {
			// The array is already allocated.
			if (newValue > counts[key] && newValue > arrayLength(values[key])) {
				values[key] = resizeArray(values[key], newValue, primitiveType);
			}
		} else {
			switch (primitiveType) {
			case 0:
			case 1:
			case 11:
			case 13: {
				values[key] = new int[newValue];
				break;
			}
			case 2:
			case 3: {
				values[key] = new short[newValue];
				break;
			}
			case 4:
			case 5:
			case 7: {
				values[key] = new byte[newValue];
				break;
			}
			case 6: {
				values[key] = new boolean[newValue];
				break;
			}
			case 8: {
				values[key] = new char[newValue];
				break;
			}
			case 9: {
				values[key] = new float[newValue];
				break;
			}
			case 10: {
				values[key] = new double[newValue];
				break;
			}
			default: {
				break;
			}
			}
		}
	}

	final void reserve(int size) {
		// Counts are not changed here; column 0's count alone decides whether anything is done.
		if (counts[0] >= size) {
			return;
		}

		for (short t = 0; t < getLength(); ++t) {
			allocateArray(t, size);
			if (classDef.getField(t).getType() == 13) {
				// Skips the N columns after a type-13 field, where N is the field count of the
				// next field's super class, so those columns are not reserved.
				t += classDef.getField((short)(t + 1)).getSuperClass().getFieldCount();
			}
		}
	}

	public final void setCount(int t, int size) {
		// Allocates only when the column is missing or shorter than size. Setting the count may
		// also shrink the in-use count without touching stored data.
		if (values[t] == null || arrayLength(values[t]) < size) {
			allocateArray(t, size);
		}
		counts[t] = size;
	}

	final void resize(int size) {
		// Nothing to do when nothing was allocated and no entries are wanted.
		if (size == 0 && values[0] == null) {
			return;
		}
		for (short t = 0; t < getLength(); ++t) {
			// old is read before setCount so the fill below knows where the new slots begin. For
			// example, 5, 9, 12 resized to 5 gives 5, 9, 12, 12, 12.
			int old = counts[t];
			setCount(t, size);
			if (classDef.getField(t).getType() == 13) {
				// New slots repeat the last value; the fields that follow are skipped.
				int base = (old == 0) ? 0 : ((int[]) values[t])[old - 1];
				int[] internal = (int[]) values[t];
				for (int i = old; i < size; ++i) {
					internal[i] = base;
				}
				t += classDef.getField((short)(t + 1)).getSuperClass().getFieldCount();
			}
		}
	}

	final void appendSlot(int t) {
		int size = counts[t] + 1;
		if (values[t] == null || arrayLength(values[t]) < size){
			// Growth leaves spare room: 10 entries in use need 11, and the array becomes 11*3/2+4
			// = 20 long.
			allocateArray(t, (size * 3) / 2 + 4);
		}
		counts[t] = size;
	}

	final void appendToAll() {
		for (int t = 0; t < getLength(); ++t) {
			int old = counts[t];
			appendSlot(t);
			if (classDef.getField((short) t).getType() == 13) {
				// The new slot of a type-13 column copies the previous last value, or 0 when the
				// column was empty. The columns after it are skipped as in reserve.
				int base = (old == 0) ? 0 : ((int[]) values[t])[old - 1];
				int[] internal = (int[]) values[t];
				for (int i = old, order = counts[t]; i < order; ++i) {
					internal[i] = base;
				}
				t += classDef.getField((short)(t + 1)).getSuperClass().getFieldCount();
			}
		}
	}

	/**
	 * Overwrites the most recent entry; counts[index] must be above 0.
	 */
	final void setLastValue(int index, int value) {
		((int[]) values[index])[counts[index] - 1] = value;
	}

	final void setLastFlag(int index, boolean value) {
		((boolean[]) values[index])[counts[index] - 1] = value;
	}
	
	private static int arrayLength(Object array) {
		// For an unknown kind it prints a message and returns -1, which compares as shorter than
		// any non-negative size in the callers' checks.
		if (array instanceof int[]) {
			return ((int[])array).length;
		}
		else if (array instanceof char[]) {
			return ((char[])array).length;
		}
		else if (array instanceof boolean[]) {
			return ((boolean[])array).length;
		}
		else if (array instanceof short[]) {
			return ((short[])array).length;
		}
		else if (array instanceof byte[]) {
			return ((byte[])array).length;
		}
		else if (array instanceof long[]) {
			return ((long[])array).length;
		}
		else if (array instanceof float[]) {
			return ((float[])array).length;
		}
		else if (array instanceof double[]) {
			return ((double[])array).length;
		}
		else {
			System.out.println("Error determining primitive type in ClassTable.getArrayLength()");
			return -1;
		}
	}
	
	private static final Object resizeArray(Object original, int size, int primitiveType) {
		Object newArray = null;
		int oldLength = 0;
		// The original must be of the kind matching primitiveType, or its cast throws
		// ClassCastException.
		switch (primitiveType) {
		case 0:
		case 1:
		case 11:
		case 13: {
			oldLength = ((int[])original).length;
			newArray = new int[size];
			break;
		}
		case 2:
		case 3: {
			oldLength = ((short[])original).length;
			newArray = new short[size];
			break;
		}
		case 4:
		case 5:
		case 7: {
			oldLength = ((byte[])original).length;
			newArray = new byte[size];
			break;
		}
		case 6: {
			oldLength = ((boolean[])original).length;
			newArray = new boolean[size];
			break;
		}
		case 8: {
			oldLength = ((char[])original).length;
			newArray = new char[size];
			break;
		}
		case 9: {
			oldLength = ((float[])original).length;
			newArray = new float[size];
			break;
		}
		case 10: {
			oldLength = ((double[])original).length;
			newArray = new double[size];
			break;
		}
		default: {
			break;
		}
		}
		// Copies min(old length, size) entries, so the same call can shrink as well as grow.
		System.arraycopy(original, 0, newArray, 0, oldLength > size ? size : oldLength);
		return newArray;
	}
}
