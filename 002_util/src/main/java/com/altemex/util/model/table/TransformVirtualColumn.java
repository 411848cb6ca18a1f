/*
 * Wraps another virtual column and passes values through a Transformer: reads apply get to the
 * wrapped column's value, and writes apply set before storing into the wrapped column. Name, class
 * and rendering hint belong to this column, while interest and editability come from the wrapped
 * one.
 */
package com.altemex.util.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

public class TransformVirtualColumn implements VirtualColumn {

	public interface Transformer {
		public Object get(Object value);
		public Object set(Object value);
	}
	
	private VirtualColumn vc;
	private Transformer t;
	private String name;
	private Class<?> clazz;
	private ColumnType columnType;
	private VirtualColumnTableModel parent;
	
	/**
	 * The copy shares the wrapped column and transformer and starts with no parent.
	 */
	public VirtualColumn clone() throws CloneNotSupportedException {
		return new TransformVirtualColumn(vc, t, getColumnName(), getColumnClass(), getRenderingHint());
	}
	
	public TransformVirtualColumn(VirtualColumn vc, Transformer t, String name, Class<?> clazz, ColumnType columnType) {
		this.vc = vc;
		this.t = t;
		this.name = name;
		this.clazz = clazz; 
		this.columnType = columnType;
	}
	
	public boolean interestedIn(int column, VirtualColumn vc) {
		return this.vc.interestedIn(column, vc);
	}

	public Object getValueAt(TableModel model, Map<String, VirtualColumn> colMap, int row) {
		return t.get(vc.getValueAt(model, colMap, row));
	}

	public void setValueAt(TableModel model, Map<String, VirtualColumn> colMap, int row, Object object) {
		vc.setValueAt(model, colMap, row, t.set(object));
	}

	public boolean isCellEditable(Map<String, VirtualColumn> colMap, int row) {
		return vc.isCellEditable(colMap, row);
	}

	public String getColumnName() {
		return name;
	}

	public Class<?> getColumnClass() {
		return clazz;
	}

	public ColumnType getRenderingHint() {
		return columnType;
	}

	public void clear() {
		// clear nothing
	}

	public VirtualColumnTableModel getParent() {
		return parent;
	}

	public void setParent(VirtualColumnTableModel parent) {
		// A column with a parent may only be given an equal parent or be cleared with null; any
		// other parent throws.
		if(this.parent!=null && parent!=null && !this.parent.equals(parent)){
			throw new IllegalArgumentException("VirtualColumn already has a parent.");
		}
		this.parent = parent;
	}

}
