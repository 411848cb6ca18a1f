/*
 * Maps both ways between view positions (keys) and model row indexes, with operations to add,
 * remove and shift model indexes when the model's rows change.
 */
package com.telletro.prop.model.table;

public interface SimpleList {
	void copyFrom(SimpleList oldList);

	int size();

	void reset();

	void promoteModelIndexes(int modelIndex, int rowCount);

	void promoteModelIndexes(int modelIndex, int amount, int rowCount);

	void demoteModelIndexes(int modelIndex);

	int getViewIndex(int modelIndex);

	int getModelIndex(int key);

	int removeModelIndex(int value);

	int removeViewIndex(int key);

	int addModelIndex(int value);

	void addViewIndex(int key, int value);
}
