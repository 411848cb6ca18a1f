/*
 * Supplies a float degree for each cell, by row and column.
 */
package com.altemex.util.model.table;

public interface FlashProvider {
	float flashDegree(int row, int column);
}
