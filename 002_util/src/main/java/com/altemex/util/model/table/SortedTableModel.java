/*
 * Declares a table model sorted by column, which reports the current sort of a given column; sort
 * state travels in serializable events.
 */
package com.altemex.util.model.table;

import java.io.Serializable;

public interface SortedTableModel extends NestedTableModel {
	public enum Sort {
		None, Ascending, Descending, AbsAscending, AbsDescending
	};

	public interface SortEvent extends Serializable {
		public Sort[] getSort();
	}

	public void sort(
			@TableModelAnnotation(index = TableModelAnnotation.Index.Column) int column,
			boolean ascending);

	public Sort getSort(
			@TableModelAnnotation(index = TableModelAnnotation.Index.Column) int column);
}
