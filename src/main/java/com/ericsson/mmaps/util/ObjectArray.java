package com.ericsson.mmaps.util;

/**
 * Utility object that uses an array like behavior enabling to adjust the size.
 * The size of the array is changing according to need
 */
public final class ObjectArray {
	/**
	 * Slots from count up to elements.length are kept null by remove, removeLast and the clearing
	 * branch of setSize.
	 */
	private Object[] elements;
	private int count;

	/**
	 * Creates an empty object array.
	 */
	public ObjectArray() {
		this.clear();
	}

	/**
	 * Constructor to initialize the object array with a given capacity.
	 * @param size The capacity the object array is to be initialized with.
	 */
	public ObjectArray(int size) {
		this.elements = new Object[size];
		count = 0;
	}

	public ObjectArray(Object[] items) {
		count = items.length;
		elements = new Object[count];
		System.arraycopy(items, 0, elements, 0, count);
	}

	public ObjectArray(ObjectArray items) {
		count = items.count;
		elements = new Object[count];
		System.arraycopy(items.elements, 0, elements, 0, count);
	}

	public final void clear() {
		elements = new Object[0];
		count = 0;
	}

	public final int size() {
		return count;
	}

	public final int capacity() {
		return elements.length;
	}

	public final void setSize(int aSize) {
		setSize(aSize, false);
	}

	/**
	 * Sets the size of the object array.
	 * @param aSize NOT the actual size of the array, but the asked size of the array.
	 * @param allowShrink whether the backing array may be reallocated to a smaller size.
	 */
	public final void setSize(int aSize, boolean allowShrink) {
		// The array is reallocated only when growing past capacity, or when shrinking is allowed
		// and the size differs. Otherwise any slots past aSize are nulled so they drop their
		// references.
		if (aSize > elements.length || (allowShrink && aSize < elements.length)) {
			Object[] tmp = new Object[aSize];
			if (count > 0) {
				System.arraycopy(elements, 0, tmp, 0, aSize > count ? count : aSize);
			}
			elements = tmp;
		} else if (aSize < elements.length) {
			for (int i = aSize; i < elements.length; i++) {
				elements[i] = null;
			}
		}
		count = aSize;
	}

	public final Object get(int aPosition) {
		return elements[aPosition];
	}

	public final void set(int aPosition, Object aElement) {
		elements[aPosition] = aElement;
	}

	public final void remove(int aPosition) {
		// Shifts later elements one step left. aPosition must be below count.
		for (int i = aPosition; i < count - 1; i++) {
			elements[i] = elements[i + 1];
		}
		count--;
		elements[count] = null;
	}

	public final void remove(Object aElement) {
		int pos;

		if ((pos = indexOf(aElement)) >= 0) {
			remove(pos);
		}
	}

	/**
	 * Null is matched by identity and anything else by the argument's equals. Returns the first
	 * match, or -1.
	 */
	public final int indexOf(Object aElement) {
		int i;
		if (aElement == null) {
			for (i = 0; i < count; i++) {
				if (elements[i] == null) {
					break;
				}
			}
		} else {
			for (i = 0; i < count; i++) {
				if (aElement.equals(elements[i])) {
					break;
				}
			}
		}

		return (i < count) ? i : -1;
	}

	/**
	 * The array must not be empty.
	 */
	public final Object removeLast() {
		count--;
		Object res = elements[count];
		elements[count] = null;
		return res;
	}

	public final Object getLast() {
		return elements[count - 1];
	}

	/**
	 * The new capacity comes from count, not aCapacity. For example, count 10 gives 11 * 3 / 2 + 4
	 * = 20. setSize overwrites count, so it is saved and restored around the call.
	 */
	public final void ensureCapacity(int aCapacity) {
		if (elements.length < aCapacity) {
			int countTmp = count;
			setSize((count + 1) * 3 / 2 + 4, false);
			count = countTmp;
		}
	}

	public final void add(Object aElement) {
		add(count, aElement);
	}

	public final void add(int aPosition, Object aElement) {
		// From an empty array, the first growth gives 1 * 3 / 2 + 4 = 5 slots.
		if (elements.length == count) {
			// increase the size of the array with a factor of 1.5
			ensureCapacity(count * 3 / 2 + 4);
		}
		// Opens a gap at aPosition by shifting the tail right by one. aPosition may equal count to
		// append.
		if (count > 0) {
			System.arraycopy(elements, aPosition, elements, aPosition + 1, count
					- aPosition);
		}
		elements[aPosition] = aElement;
		count++;
	}

	public final void addAll(ObjectArray anArray) {
		addAll(count, anArray);
	}

	public final void addAll(int aPosition, ObjectArray anArray) {
		// A fresh array with headroom is always allocated. For example, 4 + 2 elements give 6 * 3
		// / 2 + 4 = 13 slots.
		Object[] tmp = new Object[(count + anArray.count) * 3 / 2 + 4];
		// check if the array was empty
		if (count > 0) {
			System.arraycopy(elements, 0, tmp, 0, aPosition);
			System.arraycopy(anArray.elements, 0, tmp, aPosition, anArray.count);
			System.arraycopy(elements, aPosition, tmp, aPosition + anArray.count, count
					- aPosition);
		} else {
			// When this array is empty, aPosition is ignored and the other elements are copied to
			// the start.
			System.arraycopy(anArray.elements, 0, tmp, 0, anArray.count);
		}
		elements = tmp;
		count += anArray.count;
	}

	/**
	 * Compares the elements of two object arrays.
	 *
	 * @param aRes res
	 * @return true if objects are equal
	 */
	@Override
	public final boolean equals(Object aRes) {
		// If the objects are exactly the same, return true
		if (aRes == this) {
			return true;
		}
		// Check if the parameter is not an instance of ObjectArray
		if (!(aRes instanceof ObjectArray)) {
			return false;
		}
		ObjectArray tmp = (ObjectArray) aRes;

		// Check that the two object arrays contain exactly the same
		// number of elements.
		if (count != tmp.count) {
			return false;
		}

		// Iterate over the elements and check if they are all equal
		for (int i = 0; i < count; i++) {
			Object o1 = elements[i];
			Object o2 = tmp.elements[i];
			if (o1 == null) {
				if (o2 != null) {
					return false;
				}
				continue;
			}
			if (o1 == o2) {
				continue;
			}
			if (!o1.equals(o2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hash code computed from the elements.
	 *
	 * @return hashing value.
	 */
	@Override
	public final int hashCode() {
		int hashCode = 1;
		for (int i = 0; i < count; i++) {
			Object o = elements[i];
			// This is the same scheme as java.util.List.hashCode, so arrays equal under equals
			// hash alike.
			hashCode = 31 * hashCode + (o == null ? 0 : o.hashCode());
		}

		return hashCode;
	}

	public final boolean contains(Object aElement) {
		return (indexOf(aElement) >= 0);
	}

	/**
	 * return the reference to the internal array representation of this ObjectArray
	 * Set in 'read-only' mode understood like you get the reference and you only
	 * read from it but you do not change any properties.
	 * @return Object[] array having the same elements as this ObjectArray, but use
	 * it at your own risk.
	 */
	public final Object[] getArray() {
		// The returned array is the live backing store. Its length is the capacity, so only the
		// first size() entries are elements.
		return elements;
	}
}
