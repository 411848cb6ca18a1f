/*
 * Declares a nested table model whose columns can carry an Aggregate. It can be set for one column
 * index, for a class name, or for several columns at once, given as a numeric type, a name or an
 * instance. startSetAggregation and doneSetAggregation bracket such changes, and
 * waitTillAggregated and isAggregated report on them.
 */
package com.altemex.util.model.table;

import com.altemex.util.gui.aggregate.Aggregate;

import java.io.Serializable;

import javax.swing.table.TableModel;

public interface GroupedByTableModel extends NestedTableModel{
	public void waitTillAggregated();

	public void clearAggregation();

	public void setAggregation(int[] columns);

	/**
	 * The annotation marks the int parameter as a column index.
	 */
	public Aggregate getAggregation(@TableModelAnnotation(index=TableModelAnnotation.Index.Column)int column);

	public void setAggregation(@TableModelAnnotation(index=TableModelAnnotation.Index.Column)int column, int aggregationType);

	public void setAggregation(@TableModelAnnotation(index=TableModelAnnotation.Index.Column)int column, String aggregationType);

	public void setAggregation(@TableModelAnnotation(index=TableModelAnnotation.Index.Column)int column, Aggregate aggregationType);

	/**
	 * These overloads take a class name in place of a column index.
	 */
	public void setAggregation(String clazz, int aggregationType);

	public void setAggregation(String clazz, Aggregate aggregationType);

	public void setAggregation(String clazz, String aggregationType);

	public void startSetAggregation();

	public void doneSetAggregation();

	public boolean isAggregated();

	public void setModel(TableModel model);

	public void setModel(TableModel model, int aggregateOn);

	public void setModel(TableModel model, int aggregateOn, boolean aggregatedFilter);
	
	/**
	 * A serializable event that carries only a starting flag.
	 */
	public interface GroupedByEvent extends Serializable{
		public boolean getStarting();
	}

}
