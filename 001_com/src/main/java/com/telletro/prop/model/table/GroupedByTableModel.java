/*
 * Declares a nested table model that takes a grouped column index in setModel and lets columns
 * carry an aggregation. The aggregation can be chosen by column index or by name, as an int code,
 * a string or an Aggregate object.
 */
package com.telletro.prop.model.table;

import com.telletro.prop.gui.aggregate.Aggregate;

import java.io.Serializable;

import javax.swing.table.TableModel;

public interface GroupedByTableModel extends NestedTableModel {

	/**
	 * Serializable event whose getStarting flag tells a start from an end, as the filter event's
	 * flag does.
	 */
	public interface GroupedByEvent extends Serializable {
		public boolean getStarting();
	}

	public void waitTillAggregated();

	public void clearAggregation();

	public void setAggregation(int[] columns);

	/**
	 * The column parameters are marked as column indexes through TableModelAnnotation.
	 */
	Aggregate getAggregation(@com.telletro.prop.model.table.TableModelAnnotation(index = com.telletro.prop.model.table.TableModelAnnotation.Index.Column) int column);

	public void setAggregation(@com.telletro.prop.model.table.TableModelAnnotation(index = com.telletro.prop.model.table.TableModelAnnotation.Index.Column) int column, int function);

	public void setAggregation(@com.telletro.prop.model.table.TableModelAnnotation(index = com.telletro.prop.model.table.TableModelAnnotation.Index.Column) int column, String function);

	public void setAggregation(@com.telletro.prop.model.table.TableModelAnnotation(index = com.telletro.prop.model.table.TableModelAnnotation.Index.Column) int column, Aggregate aggregate);

	public void setAggregation(String columnName, int function);

	public void setAggregation(String columnName, Aggregate aggregate);

	public void setAggregation(String columnName, String function);

	void startSetAggregation();

	void doneSetAggregation();

	public boolean isAggregated();

	public void setModel(TableModel model);

	public void setModel(TableModel dataModel, int groupedColumn);

	public void setModel(TableModel dataModel, int groupedColumn, boolean pause);
}
