/*
 * A nested table model that reports when each cell was last updated.
 */
package com.altemex.util.model.table;

public interface AgedTableModel extends NestedTableModel {

	public long lastUpdate(@TableModelAnnotation(index=TableModelAnnotation.Index.Row) int row, @TableModelAnnotation(index=TableModelAnnotation.Index.Column) int col);
	
}
