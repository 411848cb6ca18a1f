package com.telletro.prop.model.table;

import com.telletro.prop.rmi.ReentrantLock;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Map;

import javax.swing.table.TableModel;

/**
 * Shows a property of an object looked up in another indexed model. The key is built from this
 * row's key columns, and the found object and key are cached per row.
 */
public class LookupVirtualColumn<T extends IndexedListenableObject> implements VirtualColumn, ObjectListener<T>, ObjectListListener<T> {
	private final ObjectColumn objectColumn;
	private VirtualColumnTableModel parent;
	private boolean resolved;
	private PeerVirtualColumn[] keyColumn;
	private final String[] keyColumnName;
	private final IndexedObjectListTableModel<T> lookupModel;
	// per-row caches of the looked up object and the key used for it
	private T[] targetObject;
	private Object[] lastKey;

	public LookupVirtualColumn(String name, RenderableTableModel.ColumnType renderingHint, String keyColumnName, IndexedObjectListTableModel<T> lookupModel,
			String remoteObjectPath) {
		this(name, renderingHint, new String[] { keyColumnName }, lookupModel, remoteObjectPath);
	}

	public LookupVirtualColumn(String name, RenderableTableModel.ColumnType renderingHint, String[] keyColumnName, IndexedObjectListTableModel<T> lookupModel,
			String remoteObjectPath) {
		this.objectColumn = new ObjectColumn(lookupModel.getObjectClass(), name, remoteObjectPath, null, renderingHint);
		this.keyColumnName = keyColumnName;
		this.lookupModel = lookupModel;
		this.lookupModel.addListener(this);
		this.lastKey = new Object[0];
		// A typed array of the lookup class is used, so the generic T[] casts hold.
		this.targetObject = (T[]) Array.newInstance(lookupModel.getObjectClass(), 0);
	}

	public VirtualColumn clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Get the target object for the specified row index
	 * 
	 * @param rowIndex the row index to lookup
	 * @return the target object bound to a specific row index, or NULL if that rowIndex is invalid/not mapped
	 */
	private T getTargetObject(int rowIndex) {
		if (rowIndex < targetObject.length) {
			return targetObject[rowIndex];
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	/**
	 * Set the target object binding for the specified rowIndex
	 * 
	 * @param rowIndex the row index
	 * @param obj the target object, or NULL if rowIndex is invalid/not mapped
	 */
	private void setTargetObject(int rowIndex, T obj) {
		// Grows to twice (rowIndex + 1) slots; for example, row 4 on an empty array gives length
		// 10. The arrays never shrink.
		if (rowIndex >= targetObject.length) {
			IndexedListenableObject[] newTargetObject = (IndexedListenableObject[]) Array.newInstance(lookupModel.getObjectClass(),
					(rowIndex + 1) * 2);
			System.arraycopy(targetObject, 0, newTargetObject, 0, targetObject.length);
			targetObject = (T[]) newTargetObject;
		}

		targetObject[rowIndex] = obj;
	}

	/**
	 * Get the underlying key at a specific rowIndex
	 * 
	 * @param rowIndex the row index
	 * @return the target key
	 */
	private Object getLastKey(int rowIndex)
	{
		if(rowIndex < lastKey.length)
			return lastKey[rowIndex];
		
		return null;
	}
	
	/**
	 * Set the last key for a specific row index
	 * 
	 * @param rowIndex the rowIndex
	 * @param key the last underlying key used in the lookup
	 */
	private void setLastKey(int rowIndex, Object key)
	{
		if(rowIndex >= lastKey.length) {
			Object[] newLastKey = new Object[ (rowIndex+1)*2 ];
			System.arraycopy(lastKey, 0, newLastKey, 0, lastKey.length);
			lastKey = newLastKey;
		}
		
		lastKey[rowIndex] = key;
	}
	
	/**
	 * Override this functions functionality to change the way the objectModels key is constructed
	 * 
	 * @param key
	 * @return
	 */
	public Object buildKey(Object[] key) {
		// A single key column is used as is. Several are joined by Arrays.toString, so ["A", 3]
		// becomes "[A, 3]", and lookup model keys must have that same form.
		if (key == null) {
			return null;
		}

		if (key.length == 1) {
			return key[0];
		}

		return Arrays.toString(key);
	}

	public Object getValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex) {
		if (!resolved) {
			PeerVirtualColumn[] keyColumn = new PeerVirtualColumn[keyColumnName.length];

			for (int i = 0; i < keyColumn.length; i++) {
				keyColumn[i] = new PeerVirtualColumn(model, peers, keyColumnName[i]);
			}

			this.keyColumn = keyColumn;

			// setParent must be called before the first read, or this throws NullPointerException.
			this.parent.resolveDependencies();
			resolved = true;
		}
		Object[] vals = new Object[keyColumn.length];

		for (int i = 0; i < keyColumn.length; i++) {
			vals[i] = keyColumn[i].getValueAt(model, peers, rowIndex);
		}

		Object key = buildKey(vals);

		Object lastKey = getLastKey(rowIndex);
		// Only a change from a previous non-null key drops the cached object. An unchanged key
		// keeps the cache.
		if(lastKey != null) {
			if(!lastKey.equals(key)) {
				// the key changed, forget the target objet and reachup
				setTargetObject(rowIndex, null);
			}
		}
		
		setLastKey(rowIndex, key);
		
		T targetObject = getTargetObject(rowIndex);

		if (targetObject == null) {
			if (model instanceof AbstractTableModel) {
				ReentrantLock lock = ((AbstractTableModel) model).getLock();

				// The table lock is released while getByKey takes the lookup model's lock and may
				// load from the store. This thread therefore never holds both locks, and the lock
				// is retaken in finally.
				if (lock.isHeldByCurrentThread()) {
					try {
						lock.unlock();

						targetObject = lookupModel.getByKey(key);
					} finally {
						lock.lock();
					}
				} else {
					targetObject = lookupModel.getByKey(key);
				}
			} else {
				targetObject = lookupModel.getByKey(key);
			}

			// store the target
			setTargetObject(rowIndex, targetObject);
		}

		Object val = objectColumn.getValue(targetObject);

		return val;
	}

	public boolean interestedIn(int index, VirtualColumn vc) {
		if (keyColumn == null) {
			return false;
		}

		for (PeerVirtualColumn kc : keyColumn) {
			if (kc.matches(index, vc)) {
				return true;
			}
		}

		return false;
	}

	public boolean isCellEditable(Map<String, VirtualColumn> peers, int rowIndex) {
		return false;
	}

	public void setValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex, Object value) {
		// do nothing
	}

	public void clear() {
	}

	public Class<?> getColumnClass() {
		return objectColumn.getColumnClass();
	}

	public String getColumnName() {
		return objectColumn.getColumnName();
	}

	public VirtualColumnTableModel getParent() {
		return parent;
	}

	public RenderableTableModel.ColumnType getRenderingHint() {
		return objectColumn.getType();
	}

	public void setParent(VirtualColumnTableModel vctm) {
		this.parent = vctm;
	}

	public void objectChanged(T object, Object moreInfo, boolean transientStateChange) {
		;
	}

	public void objectDestroyed(T object, Object moreInfo) {
		;
	}

	public void objectError(T object, Object moreinfo) {
		;
	}

	/**
	 * Fills the cache for every row whose last key equals the new object's key, then repaints that
	 * row. Rows never read have no key and are skipped.
	 */
	public void objectAdded(T t) {
		// check the last used key to see if we care
		Object key = t.getKey();

		if(key == null)
		{
			// not a valid key, don't care as we can't handle it
			return; 
		}
		
		for (int i = 0; i < lastKey.length; i++) {
			Object rowKey = getLastKey(i);

			if (key.equals(rowKey)) {
				// this object update is interesting to us
				setTargetObject(i, t); // update the target object

				// notify the VirtualColumnTableModel that this row changed
				getParent().virtualColumnChanged(LookupVirtualColumn.this, i, i);
			}
		}
	}

	/**
	 * Only clears the cache; no change event is fired, and the next read looks the key up again.
	 */
	public void objectRemoved(T t) {
		for (int r = 0; t != null && r < targetObject.length; r++) {
			if (t.equals(targetObject[r])) {
				setTargetObject(r, null);
			}
		}
	}

	public void objectUpdated(T t) {
		boolean found = false;

		for (int r = 0; r < targetObject.length; r++) {
			if (targetObject[r] != null && targetObject[r].equals(t)) {
				found = true;
				// send table change event for this row
				getParent().virtualColumnChanged(LookupVirtualColumn.this, r, r);
			}
		}

		// An update for an object cached in no row is handled as an add, in case a row is waiting
		// on its key.
		if (!found)
		{
			// row was null... this could be an adding event
			objectAdded(t);
		}
	}
}
