/*
 * Declares the switch between direct and socket-relayed change listening.
 */
package com.altemex.util.model.table;

public interface XTableModel {
	void setUseSocketTableModelListener(boolean useSocketTableModelListener); 
}
