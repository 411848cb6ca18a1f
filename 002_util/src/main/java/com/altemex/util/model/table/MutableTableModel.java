/*
 * Declares row appending, insertion and removal by index for a table model whose rows can change.
 */
package com.altemex.util.model.table;

public interface MutableTableModel {

	public void appendRow();
	
	public void insertRow(@TableModelAnnotation(index=TableModelAnnotation.Index.Row) int row);
	
	public void insertRow(@TableModelAnnotation(index=TableModelAnnotation.Index.Row) int row,int preceeding);
	
	public void removeRow(@TableModelAnnotation(index=TableModelAnnotation.Index.Row) int rowIndex);
	
	public void removeRows(int firstRow,int lastRow);
	
}
