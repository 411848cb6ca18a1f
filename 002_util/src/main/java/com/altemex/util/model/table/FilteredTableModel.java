/*
 * Declares a nested table model whose rows are filtered per column. Filters are set, read and
 * checked by column index, waitTillFiltered lets callers wait on filtering, and FilterEvent
 * carries a starting flag and an array of booleans.
 */
package com.altemex.util.model.table;

import com.altemex.util.gui.filter.NestingFilter;

import java.io.Serializable;

/**
 * Table model whose rows are filtered by per-column filters.
 */
public interface FilteredTableModel extends NestedTableModel {

	void setFilter(@TableModelAnnotation(index=TableModelAnnotation.Index.Column) int column, NestingFilter filter);
	
	NestingFilter getFilter(@TableModelAnnotation(index=TableModelAnnotation.Index.Column) int column);
	
	boolean isFiltered(@TableModelAnnotation(index=TableModelAnnotation.Index.Column) int column);
	
	void waitTillFiltered();
	
	interface FilterEvent extends Serializable {
		
		boolean getStarting();
		
		boolean[] getFilters();
		
	}
	
}
