package com.telletro.prop.model.table;

/**
 * XAbstractTableModel implements this by re-registering its listener on the current model.
 */
public interface XTableModel {
	/**
	 * Switches between listening to the underlying model directly and
	 * receiving its events over a socket.
	 */
	void setUseSocketTableModelListener(boolean onOff);
}
