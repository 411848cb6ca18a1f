/*
 * Declares a read view that hands out whole rows or row ranges as arrays, optionally wrapped in
 * CompressedObject, and column metadata as one array per property, so a caller need not query cell
 * by cell.
 */
package com.telletro.prop.model.table;

import com.telletro.prop.rmi.CompressedObject;

/**
 * A table model/view that returns values as a row, not cell by cell
 */
public interface RowOrientedTableModel extends NestedTableModel
{    	
	/**
	 * Each row index parameter is tagged with TableModelAnnotation Index.Row.
	 */
	Object[] getValuesAt(@TableModelAnnotation(index=TableModelAnnotation.Index.Row) int row);
	CompressedObject<Object[]> getCompressedValuesAt(@TableModelAnnotation(index=TableModelAnnotation.Index.Row) int row);
	Object[][] getValuesAt(@TableModelAnnotation(index=TableModelAnnotation.Index.Row) int start, @TableModelAnnotation(index=TableModelAnnotation.Index.Row) int end);
	CompressedObject<Object[][]> getCompressedValuesAt(@TableModelAnnotation(index=TableModelAnnotation.Index.Row) int start, @TableModelAnnotation(index=TableModelAnnotation.Index.Row) int end);
	String[] getColumnNames();
	Class[] getColumnClasses();
	RenderableTableModel.ColumnType[] getRenderingHints();
	boolean[] isEditables();
}
