/*
 * Declares a nested table model that holds a NestingFilter for each column index and reports which
 * columns are filtered. It offers waitTillFiltered and defines a serializable event with
 * per-column flags and a starting flag.
 */
package com.telletro.prop.model.table;

import com.telletro.prop.gui.filter.NestingFilter;

import java.io.Serializable;

public interface FilteredTableModel extends NestedTableModel {

	public void setFilter(@TableModelAnnotation(index = TableModelAnnotation.Index.Column) int column, NestingFilter filter);

	public NestingFilter getFilter(@TableModelAnnotation(index = TableModelAnnotation.Index.Column) int column);

	public boolean isFiltered(@TableModelAnnotation(index = TableModelAnnotation.Index.Column) int column);

	public void waitTillFiltered();

	public interface FilterEvent extends Serializable {

		public boolean[] getFilters();

		public boolean getStarting();

	}

}
