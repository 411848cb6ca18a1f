/*
 * Maps between view positions and model row indexes. It can shift model indexes when model rows
 * are inserted or removed, and add or remove single mappings.
 */
package com.altemex.util.model.table;

public interface SimpleList {
	void copyFrom(SimpleList oldList);
	int size();
	void reset();
	void promoteModelIndexes(int modelIndex, int rowCount);
	void promoteModelIndexes(int modelIndex, int count, int rowCount);
	void demoteModelIndexes(int modelIndex);
	int getViewIndex(int modelIndex);
	int getModelIndex(int viewIndex);
	int removeModelIndex(int modelIndex);
	int removeViewIndex(int viewIndex);
	int addModelIndex(int modelIndex);
	void addViewIndex(int viewIndex, int modelIndex);
}
