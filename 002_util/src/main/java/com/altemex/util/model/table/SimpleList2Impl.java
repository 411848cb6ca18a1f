/*
 * Keeps a view-to-model index mapping as a list of Mapping objects in view order, plus a hash map
 * from model index to view position. Every mutating method updates both structures, and every
 * instance method is synchronized. addModelIndex keeps the list sorted by model index using binary
 * search, and demoteModelIndexes relies on that order. addViewIndex inserts at any position.
 */
package com.altemex.util.model.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleList2Impl implements SimpleList {
	/**
	 * Equality, hash and ordering all use the model index alone, so binary search over the list
	 * locates an entry by model index.
	 */
	private static class Mapping implements Comparable<Mapping> {
		private int model;
		Mapping() {
			model = -1;
		}
		Mapping(int model) {
			this.model = model;
		}
		public int getModelIndex() {
			return model;
		}
		@Override public int hashCode() {
			return model;
		}
		@Override public boolean equals(Object obj) {
			if (((Mapping)obj).model == this.model) {
				return true;
			}
			return false;
		}
		public void promote(int count) {
			model += count;
		}
		public void demote(int count) {
			model -= count;
		}
		public int compareTo(Mapping o) {
			return model-o.model;
		}
	}
	private final Map<Integer, Integer> modelToView = new HashMap<Integer, Integer>();
	private final List<Mapping> viewToMapping = new ArrayList<Mapping>();
	public synchronized int addModelIndex(int modelIndex) {
		// An existing index returns its position; otherwise the insertion point is decoded. With
		// models [2, 5], adding 4 searches to -2, inserts at 1 and returns 1.
		int key = Collections.binarySearch(viewToMapping, new Mapping(modelIndex));
		if (key < 0) {
			addViewIndex(-key-1, modelIndex);
			return -key-1;
		}
		return key;
	}
	public synchronized void addViewIndex(int viewIndex, int modelIndex) {
		Mapping m = new Mapping(modelIndex);
		viewToMapping.add(viewIndex, m);
		// Inserting shifts every later view position, so the map is rebuilt from scratch.
		modelToView.clear();
		for (int i=0;i<viewToMapping.size();i++) {
			modelToView.put(viewToMapping.get(i).getModelIndex(), i);
		}
	}
	public synchronized void copyFrom(SimpleList oldList) {
		this.viewToMapping.clear();
		// Needs another SimpleList2Impl. Mappings are copied, so promoting one list does not
		// change the other.
		for (Mapping m : ((SimpleList2Impl)oldList).viewToMapping) {
			this.viewToMapping.add(new Mapping(m.getModelIndex()));
		}
		this.modelToView.clear();
		this.modelToView.putAll(((SimpleList2Impl)oldList).modelToView);
	}
	public synchronized void demoteModelIndexes(int modelIndex) {
		int key;
		// Finds the first mapped model index at or above modelIndex, stopping once binary search
		// places it past every entry. Models [1, 3, 6] with demote(2) find 3 at view 1 and become
		// [1, 2, 5].
		while ((key = getViewIndex(modelIndex)) < 0) {
			modelIndex++;
			if (Collections.binarySearch(viewToMapping, new Mapping(modelIndex)) <= -viewToMapping.size() - 1) {
				return;
			}
		}
		if (key >= 0) {
			for (;key<viewToMapping.size();key++) {
				modelToView.remove(viewToMapping.get(key).getModelIndex());
				viewToMapping.get(key).demote(1);
				modelToView.put(viewToMapping.get(key).getModelIndex(), key);
			}
		}
	}
	public synchronized int getModelIndex(int viewIndex) {
		if (viewIndex >= viewToMapping.size()) {
			return -1;
		}
		Mapping m = viewToMapping.get(viewIndex);
		return m==null?-1:m.getModelIndex();
	}
	public synchronized int getViewIndex(int modelIndex) {
		// Integer.MAX_VALUE passes through unchanged.
		if (modelIndex == Integer.MAX_VALUE) {
			return modelIndex;
		}
		Integer i = modelToView.get(modelIndex);
		return i==null?-1:i;
	}

	public synchronized void promoteModelIndexes(int modelIndex, int rowCount) {
		promoteModelIndexes(modelIndex, 1, rowCount);
	}

	public synchronized void promoteModelIndexes(int modelIndex, int count, int rowCount) {
		int key;
		do {
			if ((key = getViewIndex(modelIndex)) >= 0) {
				break;
			}
		} while ((++modelIndex) < rowCount);
		if (key >= 0) {
			// Walks from the end down so a raised index never overwrites an entry not yet moved.
			// Models [2, 3] promoted by 1 move 3 to 4 before 2 to 3.
			for (int i=viewToMapping.size()-1;i>=key;i--) {
				modelToView.remove(viewToMapping.get(i).getModelIndex());
				viewToMapping.get(i).promote(count);
				modelToView.put(viewToMapping.get(i).getModelIndex(), i);
			}
		}
	}
	public synchronized int removeModelIndex(int modelIndex) {
		int key = getViewIndex(modelIndex);
		if (key < 0) {
			throw new ArrayIndexOutOfBoundsException("No value " + modelIndex + " in size " + viewToMapping.size());
		}
		removeViewIndex(key);
		return key;
	}
	public synchronized int removeViewIndex(int viewIndex) {
		if (viewIndex >= viewToMapping.size()) {
			throw new ArrayIndexOutOfBoundsException("No key " + viewIndex + " in size " + viewToMapping.size());
		}
		modelToView.remove(viewToMapping.get(viewIndex).getModelIndex());
		Mapping removed = viewToMapping.remove(viewIndex);
		// Later entries move up one view position, so their map entries are rewritten.
		for (int i=viewIndex;i<viewToMapping.size();i++) {
			modelToView.put(viewToMapping.get(i).getModelIndex(), i);
		}
		return removed.getModelIndex();
	}
	public synchronized void reset() {
		viewToMapping.clear();
		modelToView.clear();
	}
	public synchronized int size() {
		return viewToMapping.size();
	}
	/**
	 * The first promote on the empty list does nothing. After that, add 0, promote to [1] and add
	 * 0 again, giving [0, 1].
	 */
	public static void main(String[] args) {
		SimpleList2Impl sl = new SimpleList2Impl();
		sl.promoteModelIndexes(0, 1, 1);
		sl.addModelIndex(0);
		sl.promoteModelIndexes(0, 1, 2);
		sl.addModelIndex(0);
		for (int i=0;i<sl.size();i++) {
			System.out.println("View:" + sl.getViewIndex(i) + "\t" +"Model:" + i);
		}
	}
}
