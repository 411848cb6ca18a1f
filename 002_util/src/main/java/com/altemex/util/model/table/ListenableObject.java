/*
 * Contract for objects that accept ObjectListener registrations and record the
 * ObjectListTableModel that holds them.
 */
package com.altemex.util.model.table;

public interface ListenableObject {
	public void addListener(ObjectListener listener);
	public void removeListener(ObjectListener listener);
	public void setParent(ObjectListTableModel<?> objectListTableModel);
	public ObjectListTableModel<?> getParent();
}
