/*
 * Keeps a row-by-row copy of every cell of the wrapped model and serves getValueAt from it. The
 * copy is rebuilt in full on a structure change or on an event without a closed row range, and
 * otherwise patched for the rows an event deletes, updates or inserts before the superclass sees
 * the event.
 */
package com.altemex.util.model.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

public class VerySimpleCachedTableModelImpl extends XAbstractTableModel implements NestedTableModel {

	private static class Row {
		private final int width;
		private final Object[] data;
		Row(int width) {
			this.width = width;
			data = new Object[width]; 
		}
		int getWidth() {
			return width;
		}
		void set(int column, Object o){
			data[column] = o;
		}
		Object get(int column) {
			return data[column];
		}
	}
	private final List<Row> rows = new ArrayList<Row>();
	
	
	public VerySimpleCachedTableModelImpl() {
	}
	
	public VerySimpleCachedTableModelImpl(TableModel model, boolean simplifyRow){
		setModel(model);
	}

	/**
	 * The column count is read once, so every Row has the width current at rebuild time.
	 */
	private void init() {
		rows.clear();
		TableModel model = getModel();
		if(model != null){
			final int cc = model.getColumnCount();
			final int rc = model.getRowCount();
			for(int i=0;i<rc;++i){
				Row r = new Row(cc);
				for(int j=0;j<cc;++j){
					r.set(j, model.getValueAt(i, j));
				}
				rows.add(r);
			}
		}
	}
	
	protected void modelSet(TableModel model, boolean structChanged) {
		if(structChanged){
			init();
		}
	}

	protected TableModelEvent preTableChanged(TableModelEvent e) {
		// Events whose type is -2 reach the superclass without touching the cache.
		if(e.getType() == -2){
			return super.preTableChanged(e);
		}
		// A last row of Integer.MAX_VALUE or a bound of -1 means no closed row range is given, so
		// everything is reread.
		if(e.getLastRow() == Integer.MAX_VALUE || e.getFirstRow() == -1 || e.getLastRow() == -1){
			init();
		} else {
			final int cc = getColumnCount();
			switch(e.getType()){
			case TableModelEvent.DELETE:
				// Each removal shifts the next doomed row into the first slot; e.g. rows 2..4
				// remove index 2 three times.
				for(int i=e.getFirstRow();i<=e.getLastRow();++i){
					rows.remove(e.getFirstRow());
				}
				break;
			case TableModelEvent.UPDATE:
				for(int i=e.getFirstRow();i<=e.getLastRow();++i){
					if(e.getColumn() == TableModelEvent.ALL_COLUMNS){
						for(int j=0;j<cc;++j){
							rows.get(i).set(j, getModel().getValueAt(i, j));
						}
					} else {
						rows.get(i).set(e.getColumn(), getModel().getValueAt(i, e.getColumn()));
					}
				}
				break;
			case TableModelEvent.INSERT:	
				// Ascending inserts keep each new index valid, since the rows before it are
				// already in place.
				for(int i=e.getFirstRow();i<=e.getLastRow();++i){
					rows.add(i, new Row(cc));
					for(int j=0;j<cc;++j){
						rows.get(i).set(j, getModel().getValueAt(i, j));
					}
				}
				break;
			}
		}
		return super.preTableChanged(e);
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Row r = rows.get(rowIndex);
		return r.get(columnIndex);
	}
}
