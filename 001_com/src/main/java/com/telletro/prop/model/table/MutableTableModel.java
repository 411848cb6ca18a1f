package com.telletro.prop.model.table;

/**
 * Rows can be inserted at positions 0 to row count inclusive. removeRows excludes lastRow, so
 * removeRows(2, 5) removes rows 2, 3 and 4.
 */
public interface MutableTableModel {
	
	/**
	 * append a new row to the table at the end
	 */
	public void appendRow();
	
	/**
	 * insert a new empty row into the table
	 * @param row index of the new row, 0 for before first row, row count for after last row 
	 */
	public void insertRow(@TableModelAnnotation(index=TableModelAnnotation.Index.Row) int row);
	
	/**
	 * insert a sequence of empty rows into the table
	 * @param row index of the new row, 0 for before first row, row count for after last row 
	 * @param count number of rows to insert, starting with the row at the index provided
	 */
	public void insertRow(@TableModelAnnotation(index=TableModelAnnotation.Index.Row) int row, int count);
	
	/**
	 * removes the data row identified by the row parameter
	 * @param row the number of the data row to remove
	 */
	public void removeRow(@TableModelAnnotation(index=TableModelAnnotation.Index.Row) int row);
	
	/**
	 * removes the sequence of data rows from the first row (incl) to last row (excl)
	 * @param firstRow first row to remove
	 * @param lastRow last row to remove
	 */
	public void removeRows(int firstRow, int lastRow);
}
