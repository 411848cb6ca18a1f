package com.telletro.prop.model.table.test;

import com.telletro.prop.model.table.MutableTableModel;
import com.telletro.prop.model.table.RenderableTableModel;

import javax.swing.table.TableModel;

/**
 * This interface MAY be implemented by implementations of TableModel. 
 * It is a TableModel whose data is changing constantly. It provides flags for demos
 * and tests for doing TableModel updates. 
 */
public interface CrazyTableModel extends TableModel, MutableTableModel, RenderableTableModel {

	/**
	 * Turn the constant updates on, turn them off, or flip the current state.
	 */
	public void startCrazy();
	public void stopCrazy();
	public void toggleCrazy();
}
