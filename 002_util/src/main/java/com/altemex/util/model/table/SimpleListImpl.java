package com.altemex.util.model.table;

/**
 * A sorted list in which a view index key is looked up to return a model
 * index value. The model indexes are kept in ascending order.
 */
public class SimpleListImpl implements SimpleList {

	/**
	 * The contents.
	 */
	private int[] values = new int[0];

	/**
	 * The number of usable slots in the contents.
	 */
	private int size;

	/**
	 * The cast means only another SimpleListImpl can be copied; ensureSize leaves room for at
	 * least one slot past the copied size.
	 */
	public void copyFrom(final SimpleList _oldList) {
		final SimpleListImpl oldList = (SimpleListImpl) _oldList;
		ensureSize(oldList.size);
		System.arraycopy(oldList.values, 0, values, 0, oldList.size);
		this.size = oldList.size;
	}

	/**
	 * Copies the whole backing array, including the unused slots filled with -1, so the clone
	 * keeps the same capacity.
	 */
	public SimpleList clone() {
		final SimpleListImpl newFriend = new SimpleListImpl();
		newFriend.values = new int[values.length];
		newFriend.size = size;
		System.arraycopy(values, 0, newFriend.values, 0,
				values.length);
		return newFriend;
	}

	public int size() {
		return size;
	}

	/**
	 * Keeps the current capacity and marks every slot unused with -1.
	 */
	public void reset() {
		size = 0;
		for (int i = 0; i < values.length; i++) {
			values[i] = -1;
		}
	}

	public void promoteModelIndexes(int modelIndex, final int rowCount) {
		promoteModelIndexes(modelIndex, 1, rowCount);
	}

	public void promoteModelIndexes(int modelIndex, final int count,
			final int rowCount) {
		// find the modelIndex or the successor of modelIndex in the list
		int key;
		// Walks up to the first model index the list holds; e.g. values [1,3,5] and modelIndex 2
		// stop at 3, key 1, giving [1,4,6] for count 1.
		while ((key = getViewIndex(modelIndex)) < 0) {
			modelIndex++;
			if (modelIndex >= rowCount) {
				// we are promoting an index that is beyond any we actually have
				return;
			}
		}

		if (key >= 0) {
			for (; key < size; key++) {
				values[key] += count;
			}
		}
	}

	public void demoteModelIndexes(int modelIndex) {
		// find the modelIndex or the successor of modelIndex in the list
		int key;
		// The loop ends once the search falls past the last entry, where key is -size-1.
		while ((key = getViewIndex(modelIndex)) < 0) {
			modelIndex++;
			if (key <= -size - 1) {
				break;
			}
		}

		if (key >= 0) {
			for (; key < size; key++) {
				values[key] -= 1;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.altemex.util.model.table.SimpleList#getViewIndex(int)
	 */
	public int getViewIndex(final int modelIndex) {
		// Integer.MAX_VALUE is returned unchanged, without a search.
		if (modelIndex == Integer.MAX_VALUE) {
			return modelIndex;
		}

		// A miss returns -(insertion point)-1; e.g. values [1,3,5] and modelIndex 4 give -3.
		int key;
		for (key = 0; key < size; key++) {
			if (values[key] > modelIndex) {
				// we've over shot
				return -key - 1;
			} else if (values[key] == modelIndex) {
				return key;
			}
		}
		// we've over shot the end of the list
		return -key - 1;
	}

	public int getModelIndex(final int key) {
		// A key at or past size gives -1.
		if (key >= size) {
			return -1;
		}
		return values[key];
	}

	public int removeModelIndex(final int value) {
		final int key = getViewIndex(value);
		if (key < 0) {
			throw new ArrayIndexOutOfBoundsException("No value " + value
					+ " in size " + size);
		}
		removeViewIndex(key);
		return key;
	}

	public int removeViewIndex(int key) {
		if (key >= size) {
			throw new ArrayIndexOutOfBoundsException("No key " + key
					+ " in size " + size);
		}
		final int value = values[key];
		for (; key < size - 1; key++) {
			values[key] = values[key + 1];
		}
		// The vacated last slot goes back to -1 so unused slots stay marked.
		values[size - 1] = -1;
		size--;
		return value;
	}

	private void ensureSize(final int roomFor) {
		// Capacity grows as 0, 1, 3, 7, 15 until it exceeds roomFor; new slots are set to -1.
		while (roomFor >= values.length) {
			final int[] values = new int[1 + 2 * this.values.length];
			System.arraycopy(this.values, 0, values, 0, Math.min(values.length,
					this.values.length));
			for (int i = this.values.length; i < values.length; i++) {
				values[i] = -1;
			}
			this.values = values;
		}
	}

	/**
	 * A value already present is not added again; its existing key is returned.
	 */
	public int addModelIndex(final int value) {
		final int key = getViewIndex(value);
		if (key < 0) {
			addViewIndex(-key - 1, value);
			return -key - 1;
		}
		return key;
	}

	public void addViewIndex(final int key, int value) {
		// the shifted tail needs room one past the current size
		ensureSize(Math.max(key, size) + 1);
		if (key < size) {
			// Carries each value one slot right, starting at key, so the tail moves up by one.
			int last = values[key];
			for (int i = key; i < size; i++) {
				final int next = values[i + 1];
				values[i + 1] = last;
				last = next;
			}
		}
		values[key] = value;
		size++;
	}

	public void dump() {
		System.err.println(size);
		for (int i = 0; i < size; i++) {
			System.err.println("K" + i + "\tV" + getModelIndex(i) + "\tK"
					+ getViewIndex(getModelIndex(i)));
		}
		System.err.println();
	}

	public static void main(final String[] args) {
		final SimpleListImpl list = new SimpleListImpl();
		for (final int[] x : new int[][] { { 0, 1 }, { 1, 2 }, { 2, 3 },
				{ 3, 4 }, { 4, 5 }, { 5, 6 }, { 6, 7 } }) {
			list.addViewIndex(x[0], x[1]);
		}
		list.dump();

		// Model index 0 is missing, so it is inserted at key 0, ahead of 1 to 7.
		list.addModelIndex(0);
		list.dump();
	}
}
