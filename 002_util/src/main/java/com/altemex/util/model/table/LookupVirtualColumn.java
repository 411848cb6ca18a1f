/*
 * Shows, for each row, a property of an object that is looked up by a key in another
 * IndexedObjectListTableModel. The key comes from one or more peer key columns, which the first
 * getValueAt resolves by name. That first call also calls parent.resolveDependencies, so setParent
 * must already have run. Each row's last key and found object are cached in arrays that grow on
 * demand, with a reverse map from object to row. As a listener on the lookup model, objectAdded
 * fills rows whose last key matches, objectRemoved clears cached objects, and objectUpdated
 * notifies the parent or falls back to objectAdded.
 */
package com.altemex.util.model.table;

import com.altemex.util.rmi.ReentrantLock;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.TableModel;

public class LookupVirtualColumn<T extends IndexedListenableObject>
		implements VirtualColumn, ObjectListener<T>, ObjectListListener<T> {

	private final ObjectColumn objectColumn;
	private VirtualColumnTableModel parent;
	private boolean resolved;
	private PeerVirtualColumn[] keyColumn;
	private final String[] keyColumnName;
	private final IndexedObjectListTableModel<T> lookupModel;
	/**
	 * Indexed by row; a null entry means no object is cached for that row.
	 */
	private T[] targetObject;
	/**
	 * Holds the key each row was last looked up with, and is used to detect key changes and to
	 * match added objects.
	 */
	private Object[] lastKey;
	/**
	 * Reverse map from each cached object to its row.
	 */
	private final Map<T, Integer> targetObjectRow = new HashMap<T, Integer>();

	public LookupVirtualColumn(String name, RenderableTableModel.ColumnType renderingHint, String keyColumnName, IndexedObjectListTableModel<T> lookupModel, String remoteObjectPath) {
		this(name, renderingHint, new String[] { keyColumnName }, lookupModel, remoteObjectPath);
	}

	public LookupVirtualColumn(String name, RenderableTableModel.ColumnType renderingHint, String[] keyColumnName, IndexedObjectListTableModel<T> lookupModel, String remoteObjectPath) {
		this.objectColumn = new ObjectColumn(lookupModel.getObjectClass(), name, remoteObjectPath, null, renderingHint);
		this.keyColumnName = keyColumnName;
		this.lookupModel = lookupModel;
		this.lookupModel.addListener(this);
		this.lastKey = new Object[0];
		this.targetObject = (T[]) Array.newInstance(lookupModel.getObjectClass(), 0);
	}

	@Override
	public VirtualColumn clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	private T getTargetObject(int rowIndex) {
		if (rowIndex < targetObject.length)
			return targetObject[rowIndex];
		else return null;
	}

	private void setTargetObject(int rowIndex, T obj) {
		if (rowIndex >= targetObject.length) {
			// The array grows to twice the needed length, so setting row 4 on an empty array
			// allocates 10 slots.
			IndexedListenableObject[] newTargetObject = (IndexedListenableObject[]) Array.newInstance(lookupModel
					.getObjectClass(), (rowIndex + 1) * 2);
			System.arraycopy(targetObject, 0, newTargetObject, 0, targetObject.length);
			targetObject = (T[]) newTargetObject;
		}
		// Removes the old object's reverse entry before overwriting it. A null obj still gets put,
		// and HashMap allows a null key.
		if (targetObject[rowIndex] != null) {
			targetObjectRow.remove(targetObject[rowIndex]);
		}
		targetObjectRow.put(obj, rowIndex);
		targetObject[rowIndex] = obj;
	}

	private Object getLastKey(int rowIndex) {
		if (rowIndex < lastKey.length)
			return lastKey[rowIndex];
		else return null;
	}

	private void setLastKey(int rowIndex, Object key) {
		if (rowIndex >= lastKey.length) {
			Object[] newLastKey = new Object[(rowIndex + 1) * 2];
			System.arraycopy(lastKey, 0, newLastKey, 0, lastKey.length);
			lastKey = newLastKey;
		}
		lastKey[rowIndex] = key;
	}

	public Object buildKey(Object[] key) {
		// A single key is used as-is. Several keys are joined into one string, so values A and 3
		// become "[A, 3]".
		return key == null ? null : key.length == 1 ? key[0] : Arrays.toString(key);
	}

	public Object getValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex) {
		if (!resolved) {
			PeerVirtualColumn[] keyColumn = new PeerVirtualColumn[keyColumnName.length];
			for (int i = 0; i < keyColumn.length; i++)
				keyColumn[i] = new PeerVirtualColumn(model, peers, keyColumnName[i]);
			this.keyColumn = keyColumn;
			parent.resolveDependencies();
			resolved = true;
		}
		Object[] vals = new Object[keyColumn.length];
		for (int i = 0; i < keyColumn.length; i++)
			vals[i] = keyColumn[i].getValueAt(model, peers, rowIndex);
		Object key = buildKey(vals);

		Object lastKey = getLastKey(rowIndex);
		// A changed key drops the cached object. On a row's first visit the last key is null, so
		// nothing is dropped.
		if (lastKey != null && !lastKey.equals(key)) {
			setTargetObject(rowIndex, null);
		}
		setLastKey(rowIndex, key);
		T targetObject = getTargetObject(rowIndex);
		// Failed lookups are not remembered, so a row without a match repeats the lookup on every
		// call.
		if (targetObject == null) {
			if (model instanceof AbstractTableModel) { // Prevent a deadlock
														// scenario by
														// unlocking the master
														// model while doing a
														// lookup
				ReentrantLock lock = ((AbstractTableModel) model).getLock();
				// Releases the master model's lock during the lookup, which can take the lookup
				// model's lock and load from its store. The finally block takes the lock again
				// even if the lookup throws.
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
			} else
				targetObject = lookupModel.getByKey(key);
			setTargetObject(rowIndex, targetObject);
		}
		Object val = objectColumn.getValue(targetObject);
		return val;
	}

	public boolean interestedIn(int index, VirtualColumn vc) {
		// keyColumn is null until the first getValueAt resolves it.
		if (keyColumn == null)
			return false;
		for (PeerVirtualColumn kc : keyColumn)
			if (kc.matches(index, vc))
				return true;
		return false;
	}

	public boolean isCellEditable(Map<String, VirtualColumn> peers, int rowIndex) {
		return false;
	}

	public void setValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex, Object value) {
		// Can't change the value, its forced from its underlying columns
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
	}

	public void objectDestroyed(T object, Object moreInfo) {
	}

	public void objectError(T object, Object moreinfo) {
	}

	public void objectAdded(T t) {
		Object key = t.getKey();
		if (key == null)
			return;
		// Scans every slot, including spare ones from array doubling. Those hold null and never
		// equal a non-null key.
		for (int i = 0; i < lastKey.length; i++) {
			Object rowKey = getLastKey(i);
			if (key.equals(rowKey)) {
				setTargetObject(i, t);
				// Each matching row is reported to the parent as a single-row change.
				getParent().virtualColumnChanged(this, i, i);
			}
		}
	}

	public void objectRemoved(T t) {
		if (t == null)
			return;
		// Only clears the cache without notifying the parent; the next getValueAt for that row
		// looks the key up again.
		for (int i = 0; i < targetObject.length; i++)
			if (t.equals(targetObject[i]))
				setTargetObject(i, null);
	}

	public void objectUpdated(T t) {
		boolean found = false;
		for (int i = 0; i < targetObject.length; i++) {
			if (t.equals(targetObject[i])) {
				getParent().virtualColumnChanged(this, i, i);
				found = true;
			}
		}
		// An update for an object that no row holds is treated as an add, so rows waiting on its
		// key pick it up.
		if (!found)
			objectAdded(t);
	}

}
