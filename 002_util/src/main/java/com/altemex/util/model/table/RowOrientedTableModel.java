/*
 * Gives row-at-a-time access to a table model for bulk transfer. A caller can fetch one row or a
 * range of rows as object arrays, optionally wrapped in CompressedObject. Column names, classes,
 * rendering hints and editability each come back as one array, so a caller can describe the whole
 * table in a few calls.
 */
package com.altemex.util.model.table;

import com.altemex.util.rmi.CompressedObject;

public interface RowOrientedTableModel extends NestedTableModel {
	public Object[] getValuesAt(@TableModelAnnotation(index=TableModelAnnotation.Index.Row) int row);
	public CompressedObject<Object[]> getCompressedValuesAt(@TableModelAnnotation(index=TableModelAnnotation.Index.Row) int row);
	public Object[][] getValuesAt(@TableModelAnnotation(index=TableModelAnnotation.Index.Row) int start, @TableModelAnnotation(index=TableModelAnnotation.Index.Row) int end);
	public CompressedObject<Object[][]> getCompressedValuesAt(@TableModelAnnotation(index=TableModelAnnotation.Index.Row) int start, @TableModelAnnotation(index=TableModelAnnotation.Index.Row) int end);
	public String[] getColumnNames();
	public Class[] getColumnClasses();
	public RenderableTableModel.ColumnType[] getRenderingHints();
  public boolean[] isEditables();
}
