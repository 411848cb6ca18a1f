/*
 * Presents a collection of ListenableObject values as a table, one object per row. It adds
 * list-style insertion and indexed access, a backing Store for load, listeners for object changes,
 * per-object value access by column, and a lock.
 */
package com.altemex.util.model.table;

import com.altemex.util.persistence.Store;
import com.altemex.util.rmi.ReentrantLock;

import java.util.Collection;

import javax.swing.table.TableModel;

public interface ObjectListTableModel<T extends ListenableObject> extends TableModel,Collection<T> {

	public boolean add (T value);
	
	public void add (int index,T value);
	
	public boolean addAll (Collection<? extends T> values);
	
	public boolean addAll (int index,Collection<? extends T> value);
	
	public boolean remove (T value);
	
	public T get (int row);
	
	public int size ();
	
	public Class<?> getObjectClass ();
	
	public void load ();
	
	public void setStore (Store<T> store);
	
	public Store<T> getStore ();
	
	public void addListener (ObjectListListener<T> listener);
	
	public void removeListener (ObjectListListener<T> listener);
	
	/*Value Retrieval Methods*/
	
	public void setValueAt (int columnIndex,T object,Object value);
	
	public Object getValueAt (int columnIndex,T object);
	
	public ReentrantLock getLock ();

}
