/*
 * Keeps a view-to-model row mapping as a list of Mapping objects indexed by view position, plus a
 * hash map from model index back to view position. addModelIndex relies on the list being sorted
 * by model index and keeps it sorted. Removal shifts the view positions of later entries, while
 * promote and demote shift the model indexes of entries from a given model index onwards. Every
 * method is synchronized on the instance, so both structures change together.
 */
package com.telletro.prop.model.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleList2Impl implements SimpleList{
	private final Map<Integer, Integer> modelToView = new HashMap<Integer, Integer>();
	private final List<Mapping> viewToMapping = new ArrayList<Mapping>();

	public synchronized int addModelIndex(int value) {
		int key;
		// With model indexes [2,5,9], adding 7 gives binarySearch -3, so 7 is inserted at view 2;
		// an index already present returns its view position without adding anything.
		if ((key = Collections.binarySearch(viewToMapping, new Mapping(
				value))) < 0) {
			addViewIndex(-key - 1, value);
			return -key - 1;
		} else {
			return key;
		}
	}

	public synchronized void addViewIndex(int key, int value) {
		Mapping m = new Mapping(value);

		viewToMapping.add(key, m);
		// rebuild the whole model-to-view map
		modelToView.clear();
		for (int i = 0; i < viewToMapping.size(); i++)
		{
			modelToView.put(viewToMapping.get(i).getModelIndex(), i);
		}
	}

	public synchronized void copyFrom(SimpleList oldList) {
		this.viewToMapping.clear();
		// Mappings are copied, not shared, because promote and demote change them in place;
		// oldList must be a SimpleList2Impl.
		for (Mapping m : ((SimpleList2Impl) oldList).viewToMapping)
			this.viewToMapping.add(new Mapping(m.getModelIndex()));
		this.modelToView.clear();
		this.modelToView.putAll(((SimpleList2Impl) oldList).modelToView);
	}

	public synchronized void demoteModelIndexes(int modelIndex) {
		int key;
		while ((key = getViewIndex(modelIndex)) < 0) {
			modelIndex=modelIndex + 1;
			// A result at or below -size-1 means the candidate lies beyond every stored index, so
			// the search stops. With [0,3,4], demote(2) finds 3 at view 1 and turns the entries
			// into [0,2,3].
			if (Collections.binarySearch(viewToMapping, new Mapping(modelIndex)) <= -viewToMapping.size() - 1) {
				// not resolved and search key is out of bound and not found
				break;
			}
		}
		if (key >= 0) {
			// all other models from this view to the end should be
			// updated
			for (; key < viewToMapping.size(); key++) {
				// do not forget to remove old mapping name
				modelToView.remove(viewToMapping.get(key).getModelIndex());				
				viewToMapping.get(key).demote(1);
				modelToView.put(viewToMapping.get(key).getModelIndex(), key);
			}
		}
	}

	public synchronized int getModelIndex(int key) {
		if (key >= viewToMapping.size())
			return -1;

		Mapping m = viewToMapping.get(key);
		return m == null ? -1 : m.getModelIndex();
	}

	public synchronized int getViewIndex(int modelIndex) {
		if (modelIndex == Integer.MAX_VALUE)
			return modelIndex;

		Integer i = modelToView.get(modelIndex);
		return i == null ? -1 : i.intValue();
	}

	public synchronized void promoteModelIndexes(int modelIndex, int rowCount) {
		promoteModelIndexes(modelIndex, 1, rowCount);
	}

	public synchronized void promoteModelIndexes(int modelIndex, int amount, int rowCount) {
		int key;
		while ((key = getViewIndex(modelIndex)) < 0) {
			modelIndex=modelIndex + 1;
			if (modelIndex >= rowCount)
				break;
		}
		if (key >= 0) {
			// all other models from this view to the end should be updated
			for (; key < viewToMapping.size(); key++) {
				// The two-argument remove drops the entry only if it still points at this key.
				// When promoting [3,4] by 1, 4 is first put at view 0, and an unconditional remove
				// of 4 would then erase that entry.
				modelToView.remove(viewToMapping.get(key).getModelIndex(), key);
				viewToMapping.get(key).promote(amount);
				modelToView.put(viewToMapping.get(key).getModelIndex(), key);
			}
		}
	}

	public synchronized int removeModelIndex(int value) {
		int key = getViewIndex(value);
		if (key < 0)
			throw new ArrayIndexOutOfBoundsException("No value "
					+ value + " in size " + viewToMapping.size());

		removeViewIndex(key);
		return key;
	}

	public synchronized int removeViewIndex(int key) {
		if (key >= viewToMapping.size())
			throw new ArrayIndexOutOfBoundsException("No key " + key
					+ " in size " + viewToMapping.size());

		// key to view -> model still exists
		// do not forget to remove old mapping name
		modelToView.remove(viewToMapping.get(key).getModelIndex());
		// Later entries move up one view position; their model indexes are left as they are, and
		// demoteModelIndexes is what lowers those.
		for (int i = key + 1; i < viewToMapping.size(); i++)
			modelToView.put(viewToMapping.get(i).getModelIndex(), i - 1);
		return viewToMapping.remove(key).getModelIndex();
	}

	public synchronized void reset() {
		viewToMapping.clear();
		modelToView.clear();
	}

	public synchronized int size() {
		return viewToMapping.size();
	}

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

		public int hashCode() {
			return model;
		}

		public boolean equals(Object obj) {
			if (((Mapping) obj).model == model)
				return true;
			else
				return false;
		}

		public void promote(int amount) {
			model += amount;
		}

		public void demote(int amount) {
			model -= amount;
		}

		public int compareTo(Mapping o) {
			return this.model - o.model;
		}
	}

	public static void main(String args[])
	{
		SimpleList2Impl sl = new SimpleList2Impl();
		sl.promoteModelIndexes(0, 1, 1);

		sl.addModelIndex(0);
		sl.promoteModelIndexes(0, 1, 2);
		sl.addModelIndex(0);

		for (int i = 0; i < sl.size(); i++)
			System.out.println("View:"+sl.getViewIndex(i)+"\t"+"Model:"+i);

	}

}
