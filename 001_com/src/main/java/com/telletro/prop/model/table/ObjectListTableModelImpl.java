package com.telletro.prop.model.table;

import com.telletro.prop.persistence.NullStoreImpl;
import com.telletro.prop.persistence.Store;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * The base implementation for a table model that is also a
 * {@link java.util.List} of
 * {@link com.telletro.prop.model.table.ListenableObject} instances.
 * The objects are tied into this {@link AbstractTableModel}
 * and can send events when they change any of their values
 * that are covered by this table model.
 *
 * @param <T> The type of the object contained in the List being backed by
 * this {@link AbstractTableModel}
 *
 */
public class ObjectListTableModelImpl<T extends ListenableObject> extends AbstractTableModel
        implements RenderableTableModel, List<T>, ObjectListener<T>, ObjectListTableModel<T> {

    private Store<T> store;           // store that has our persistence
    private final List<T> objects;           //list that tracks our objects and which we expose
    private final Map<T, Integer> objectIndexes; //map that tracks the index of our objects to fast track add/deletes etc
    private final List<ObjectColumn> columns = Collections.synchronizedList(new ArrayList<ObjectColumn>()); //list of columns that are formed based on various methods and expressions needed to extract them for the given columns
    private final Map<ColumnKey, int[]> columnKeyToIndex = Collections.synchronizedMap(new HashMap<ColumnKey, int[]>()); //columnKey to column index which is altered when columns change
    private final Class<?> clazz; //the class type we are using as our model
    private final boolean unique; //whether the list is of unique records (ie by equality and hashcode)

    /**
     * Builds a table model using a store that is aware of the supplied class
     * type.
     *
     * @param clazz the class type that will be exposed
     */
    public ObjectListTableModelImpl(Class<?> clazz) {
        // Records are not checked for uniqueness unless the two-argument form is used.
        this(clazz, false);
    }

    /**
     * Builds a table model using a store that is aware of the supplied class
     * type.
     *
     * @param clazz the class type that will be exposed
     * @param unique whether the list is unique based on equality and hashcode
     * of the records managed
     */
    public ObjectListTableModelImpl(Class<?> clazz, boolean unique) {
        this(clazz, null, unique);
    }

    /**
     * Sets the store used for persistence; a null store is replaced by a
     * {@link NullStoreImpl}.
     */
    public void setStore(Store<T> store) {
        // After this the store is never null, so the add, remove and update paths call it without
        // a check.
        this.store = (store == null) ? new NullStoreImpl(clazz) : store;
    }

    /**
     * Builds a table model with a flag indicating whether it should contain a
     * unique set of records
     *
     * @param clazz the class instance used to build the columns
     * @param store the store used to hold the backing data for this table model
     * @param unique whether this model will deal with unique records
     */
    public ObjectListTableModelImpl(Class<?> clazz, Store<T> store, boolean unique) {
        // A capacity of -1, or any value up to zero, leaves the list and map at their default
        // sizes.
        this(clazz, store, unique, -1); //default to whatever the list class uses
    }

    /**
     * Builds a table model with a flag indicating whether it should contain a
     * unique set of records and build the backing map and list at the specified
     * capacity.
     *
     * @param clazz the class instance used to build the columns
     * @param store the store used to hold the backing data for this table model
     * @param unique whether this model will manage a unique set of records
     * @param capacity the capacity for the backing map and list
     */
    public ObjectListTableModelImpl(Class<?> clazz, Store<T> store, boolean unique, int capacity) {
        this.clazz = clazz;
        // The store is set before buildColumns runs, and setStore needs clazz already assigned to
        // build a NullStoreImpl.
        setStore(store);
        this.unique = unique;
        if (capacity > 0) {  //supply an initial capacity for the list and the map
            objects = Collections.synchronizedList(new ArrayList(capacity));
            objectIndexes = new HashMap(capacity);
        } else { //let it create them with their default capacity
            objects = Collections.synchronizedList(new ArrayList());
            objectIndexes = new HashMap();
        }
        // This runs inside the constructor, so a subclass override executes before the subclass's
        // own fields are initialised.
        buildColumns();
    }

    /**
     * Drive the building of the view in a way that the subclasses can override.
     */
    public void buildColumns() {
        addSearchColumns();
    }

    /**
     * Return whether the instance is to be built upon a unique set of objects.
     */
    public boolean isUnique() {
        return unique;
    }
    
    /**
     * Add all the records that were previously saved in the store into the table model.
     */
    public void load() {
        // Loaded records are not persisted again: persist is false, so they are not saved back to
        // the store they came from.
        T[] t = store.load();
        addAll(Arrays.asList(t), false);
    }

    /**
     * Constructs an ObjectColumn with the given name using the a String of the
     * getName for the i'th Column.
     *
     * @param getName The capitalised String to be used to construct a get
     * method to extract data from the objects given to this model.
     *
     */
    public void addColumn(String getName, ColumnType columnType) {
        //a "this" getName is a special case of returning the object itself
        String myGetName; //used to refer to the method to invoke to retreive values
        // The name must be non-null and non-empty because charAt(0) is read. "name" becomes
        // "getName", and "this" is passed through unchanged.
        if (!"this".equals(getName)) {
            //Assume the case of a method start with a capital letter
            myGetName = new StringBuilder("get").append(Character.toUpperCase(getName.charAt(0))).append(getName.substring(1)).toString();
        } else {
            myGetName = getName;
        }
        addColumn(getName, myGetName, new Object[0], columnType);
    }

    /**
     * Adds a column with a name and type which extracts its values by invoking
     * the named method with the given arguments. The "this" method name
     * returns the object instance itself.
     *
     * @param columnName the display name of the column
     * @param methodName the method name to extract values from
     * @param arguments arguments to be passed to the method
     * @param columnType the rendering type of the column
     */
    public boolean addColumn(String columnName, String methodName, Object[] arguments, ColumnType columnType) {
        // Always true; the result does not reflect whether the column could be built.
        boolean success = true;
        ObjectColumn oc = null;
        oc = new ObjectColumn(getObjectClass(), columnName, methodName, arguments, columnType);
        addColumn(oc);
        return success;
    }


    /**
     * Removes every column with this name, then rebuilds the column list and key map from the
     * survivors so the indexes close up. Removing column 1 of three moves the old column 2 to
     * index 1. Returns false and fires nothing when no name matched.
     */
    public boolean removeColumn(String columnName) {
        try {
            getLock().lock();
            List<ObjectColumn> kept = new ArrayList<ObjectColumn>();
            for (ObjectColumn oc : columns) {
                if (!oc.getColumnName().equals(columnName)) {
                    kept.add(oc);
                }
            }
            if (kept.size() == columns.size()) {
                return false;
            }
            columns.clear();
            columnKeyToIndex.clear();
            addColumns(kept);
            return true;
        } finally {
            getLock().unlock();
        }
    }

    /**
     * Appends column index i to the key's index array and ignores an index already present, so one
     * key can drive several columns.
     */
    void addIndexToColumnKey(ColumnKey columnKey, int i) {
        int[] idxs = columnKeyToIndex.get(columnKey);
        if (idxs == null) {
            idxs = new int[0];
        }
        for (int j = 0; j < idxs.length; j++) { //double check to ensure it doesn't exist
            if (i == idxs[j]) {
                return;
            }
        }
        // The array grows by one for each new index; a key mapped to columns 0 and 3 holds {0, 3}.
        int[] _idxs = new int[idxs.length + 1];
        System.arraycopy(idxs, 0, _idxs, 0, idxs.length);
        _idxs[_idxs.length - 1] = i;
        columnKeyToIndex.put(columnKey, _idxs);
    }

    /**
     * Add a collection of object columns to this model and fire it for rendering.
     * 
     * @param ocs the list of object columns to add and fire
     */
    public void addColumns(List<ObjectColumn> ocs) {
        try {
            getLock().lock();
            for (ObjectColumn oc : ocs) {
                String key = oc.getKey();
                // A dotted key registers the column under itself and under every prefix. "a.b.c"
                // is registered as "a.b.c", "a.b" and "a", so a change to a parent key refreshes
                // its nested columns.
                while (key != null) {
                    // columns.size() is read before the add below, so it is the index the new
                    // column will take.
                    addIndexToColumnKey(new ColumnKeyImpl(key), columns.size());
                    //now lets crawl back the existing list
                    if (key.lastIndexOf(".") >= 0) {
                        key = key.substring(0, key.lastIndexOf("."));
                    } else {
                        key = null;
                    }
                }
                columns.add(oc);
            }
            // One structure event covers the whole batch, and it is fired even when ocs is empty.
            fireTableStructureChanged();
        } finally {
            getLock().unlock();
        }
    }
    
        /**
     * Add an individual object column to this model and fire it for rendering.
     * 
     * @param oc the object column to add and fire
     */
    public void addColumn(ObjectColumn oc) {
        try {
            getLock().lock();
            String key = oc.getKey();
            while (key != null) {
                // This uses the same prefix registration as addColumns. It must run before
                // columns.add so that size() equals the new column's index.
                addIndexToColumnKey(new ColumnKeyImpl(key), columns.size());
                //now lets crawl back the existing list
                if (key.lastIndexOf(".") >= 0) {
                    key = key.substring(0, key.lastIndexOf("."));
                } else {
                    key = null;
                }
            }
            columns.add(oc);
            fireTableStructureChanged();
        } finally {
            getLock().unlock();
        }
    }    

    /**
     * Returns the rendering hint for this column's type.
     *
     * @return the rendering hint for this column
     */
    public ColumnType getRenderingHint(int columnIndex) {
        return columns.get(columnIndex).getType();
    }

    /**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
        return objects.size();
    }

    /**
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        return columns.size();
    }

    /**
     * Return the column header from the ObjectColumn's return value
     *
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int columnIndex) {
        return columns.get(columnIndex).getColumnName();
    }

    /**
     * @see javax.swing.table.TableModel#getColumnClass(int)
     */
    public Class<?> getColumnClass(int columnIndex) {
        return columns.get(columnIndex).getColumnClass();
    }

    /**
     * Can be overidden by inheriting classes to set the entire table as
     * read-only
     */
    public boolean isReadOnly() {
        return false;
    }

    /**
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if (!isReadOnly() && columns.get(columnIndex).isCellEditable()) {
            return true;
        } else {
            return false;
        }
    }

    private T safeGet(int idx) {
        T target = null;
        // Holding the list's monitor makes the size check and the get atomic against other
        // synchronised list calls. A row past the end yields null instead of an exception; a
        // negative row still throws.
        synchronized (objects) {
            if (idx >= objects.size()) {
                return null;
            }
            target = objects.get(idx);
        }
        return target;
    }

    /**
     * Return the value dynamically from the column's getter or method call to
     * return data
     *
     * @param column
     * @param target
     * @return the value of the cell.
     */
    public Object getValueAt(int column, T target) {
        return columns.get(column).getValue(target);
    }

    /**
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The target is null here when the row has gone, and the column receives that null.
        return getValueAt(columnIndex, safeGet(rowIndex));
    }

    /**
     * Set the value by calling into the column's setters or related method to
     * set the data.
     *
     * @param column
     * @param target the object to modify
     * @param value the value to set for the object
     */
    public void setValueAt(int column, T target, Object value) {
        columns.get(column).setValue(value, target);
    }

    /**
     * @see javax.swing.table.TableModel#setValueAt(Object, int, int)
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        setValueAt(columnIndex, safeGet(rowIndex), aValue);
        // The event is narrowed to the edited column.
        fireTableRowsUpdated(rowIndex, rowIndex, columnIndex);
    }

    /**
     * @see java.util.List#size()
     */
    public int size() {
        return objects.size();
    }

    /**
     * @see java.util.List#isEmpty()
     */
    public boolean isEmpty() {
        return objects.isEmpty();
    }

    /**
     * @see java.util.List#contains(java.lang.Object)
     */
    public boolean contains(ListenableObject o) {
        try {
            getLock().lock();
            return objectIndexes.containsKey(o);
        } finally {
            getLock().unlock();
        }
    }

    /**
     * @see java.util.List#iterator()
     */
    public Iterator<T> iterator() {
        return objects.iterator();
    }

    /**
     * @see java.util.List#toArray()
     */
    public Object[] toArray() {
        return objects.toArray();
    }

    /**
     * @see java.util.List#toArray(Object[])
     */
    public T[] toArray(T[] a) {
        return (T[]) objects.toArray(a);
    }

    /**
     * @see java.util.List#add(java.lang.Object)
     */
    public boolean add(T o) {
        return add(o, false);
    }

    /**
     * Add an {@link java.lang.Object} to the {@link ObjectListTableModelImpl}.
     * After checking for uniqueness we add it to our search map and our list
     * representation, then to the table model.
     *
     * @param o the object to add
     * @param fromStore whether it is coming directly from the persistence store
     * @return whether the object was added to the model.
     * @see java.util.List#add(java.lang.Object)
     */
    protected boolean add(T o, boolean fromStore) {
        boolean ret = false;
        int idx = -1;
        try {
            getLock().lock();
            // With unique set, an equal record already present is rejected, and nothing is saved
            // or fired.
            if (isUnique() && objectIndexes.containsKey(o)) {
                return ret;
            }
            // Records coming from the store are not saved again.
            if (!fromStore) {
                store.save(o);
            }
            ret = objects.add(o);
            // The map holds the position of the record just appended.
            idx = objects.size() - 1;
            objectIndexes.put(o, idx);
            // Attaches this model as parent and listener, then fires the single-row insert.
            _add(idx, o);
        } finally {
            getLock().unlock();
        }
        return ret;
    }

    /**
     * @see java.util.List#addAll(java.util.Collection)
     */
    public boolean addAll(Collection<? extends T> c) {
        // The public bulk add always persists; load uses the non-persisting form.
        return addAll(c, true);
    }

    /**
     * Add all of the objects to the model in the given order.
     *
     * @param c
     * @param persist
     * @return whether all of our objects were added to the model.
     */
    protected boolean addAll(Collection<? extends T> c, boolean persist) {
        boolean ret = false;
        int idx = -1;
        try {
            getLock().lock();
            //if the object is already in there (according to its equals and hashcode) don't add it
            c = new ArrayList<T>(c);
            for (Object t : c.toArray(new Object[0])) {
                if (isUnique() && objectIndexes.containsKey(t)) {
                    c.remove(t);
                }
            }
            // The insert position is the old size, which is also the first row of the insert
            // event.
            int index = objects.size();
            if (persist) {
                store.saveAll(c);
            }
            ret = objects.addAll(index, c);
            // Every index is recomputed with indexOf, which returns the first equal element, so
            // equal records share the first position in the map.
            for (T o : objects) {
                idx = objects.indexOf(o);
                objectIndexes.put(o, idx);
            }
            // With an empty c the event range ends one row before it starts.
            _addAll(index, c);
        } finally {
            getLock().unlock();
        }
        return ret;
    }

    /**
     * @see java.util.List#addAll(int, java.util.Collection)
     */
    public boolean addAll(int index, Collection<? extends T> c) {
        boolean ret = false;
        int idx = -1;
        try {
            getLock().lock();
            // Unlike addAll(Collection, boolean), this form always saves to the store.
            c = new ArrayList<T>(c);
            for (Object t : c.toArray(new Object[0])) {
                if (isUnique() && objectIndexes.containsKey(t)) {
                    c.remove(t);
                }
            }
            store.saveAll(c);
            // Inserting in the middle shifts later rows, hence the full index rebuild below.
            ret = objects.addAll(index, c);
            for (T o : objects) {
                idx = objects.indexOf(o);
                objectIndexes.put(o, idx);
            }
            _addAll(index, c);
        } finally {
            getLock().unlock();
        }
        return ret;
    }

    /**
     * @see java.util.List#removeAll(java.util.Collection)
     */
    public boolean removeAll(Collection<?> c) {
        // Each element is removed separately, firing one delete event per record, and the result
        // is true whatever was removed.
        for (Iterator<?> i = c.iterator(); i.hasNext();) {
            remove((T) i.next());
        }
        return true;
    }

    /**
     * Clear the contents of the list
     *
     * @see java.util.List#clear()
     */
    public void clear() {
        try {
            getLock().lock();
            int sz = objects.size();
            // An empty list returns without firing an event.
            if (sz == 0) {
                return;
            }
            // Each record is removed from the store and detached so it stops notifying this model.
            for (T o : objects) {
                store.remove(o);
                o.setParent(null);
                o.removeListener(this);
            }
            // The snapshot is taken before clearing because the delete event carries the removed
            // records, which listeners read by offset from the first row.
            Object[] removed = objects.toArray();
            objects.clear();
            objectIndexes.clear();
            fireTableRowsDeleted(0, sz - 1, removed);
        } finally {
            getLock().unlock();
        }
    }

    /**
     * @see java.util.List#get(int)
     */
    public T get(int index) {
        return objects.get(index);
    }

    /**
     * @see java.util.List#set(int, java.lang.Object)
     */
    public T set(int index, T element) {
        T ret = null;
        try {
            getLock().lock();
            // A replacement fires an update rather than a delete and an insert. The old record is
            // removed from the store and detached, and the new one is saved and attached.
            ret = objects.set(index, element);
            //if we are replacing anything now lets do the clean up
            if (ret != null) {
                store.remove(ret);
                ret.setParent(null);
                ret.removeListener(this);
            }
            if (element != null) {
                store.save(element);
                element.addListener(this);
                element.setParent(this);
            }
            // The old mapping is dropped before the new one is put, so an equal replacement keeps
            // its entry.
            objectIndexes.remove(ret);
            objectIndexes.put(element, index);
            fireTableRowsUpdated(index, index);
        } finally {
            getLock().unlock();
        }
        return ret;
    }

    protected void _update(int idx, T o, int column) {
        try {
            getLock().lock();
            fireTableRowsUpdated(idx, idx, column);
        } finally {
            getLock().unlock();
        }
    }

    protected void _updateAll(int idx, Collection<? extends T> list) {
        try {
            getLock().lock();
            // Covers rows idx through idx + size - 1; idx 4 with three records updates rows 4 to
            // 6.
            fireTableRowsUpdated(idx, idx + list.size() - 1);
        } finally {
            getLock().unlock();
        }
    }

    protected void _add(int idx, T o) {
        try {
            getLock().lock();
            o.setParent(this);
            o.addListener(this);
            fireTableRowsInserted(idx, idx);
        } finally {
            getLock().unlock();
        }
    }

    protected void _addAll(int idx, Collection<? extends T> list) {
        try {
            getLock().lock();
            for (T o : list) {
                o.setParent(this);
                o.addListener(this);
            }
            // Same range rule as updates: idx 4 with three records inserts rows 4 to 6.
            fireTableRowsInserted(idx, idx + list.size() - 1);
        } finally {
            getLock().unlock();
        }
    }

    protected void _remove(int idx, int count, List<T> list) {
        try {
            getLock().lock();
            for (T o : list) {
                o.removeListener(this);
                o.setParent(null);
            }
            // The removed records travel on the event so listeners can still reach them after they
            // have left the list.
            fireTableRowsDeleted(idx, idx + count - 1, list.toArray(new Object[0]));
        } finally {
            getLock().unlock();
        }
    }

    protected void _remove(int idx, T o) {
        try {
            getLock().lock();
            o.removeListener(this);
            o.setParent(null);
            fireTableRowsDeleted(idx, idx, new Object[]{o});
        } finally {
            getLock().unlock();
        }
    }

    /**
     * @see java.util.List#add(int, java.lang.Object)
     */
    public void add(int index, T element) {
        try {
            getLock().lock();
            if (!isUnique() || !objectIndexes.containsKey(element)) {
                store.save(element);
                objects.add(index, element);
                // Inserting at index shifts every later row, so all positions are recomputed.
                for (T t : objects) {
                    objectIndexes.put(t, objects.indexOf(t));
                }
                _add(index, element);
            }
        } finally {
            getLock().unlock();
        }
    }

    /**
     * Removes count rows starting at index and returns the last one removed, or null when count is
     * zero or less.
     */
    public T remove(int index, int count) {
        T ret = null;
        List<T> list = new ArrayList();
        try {
            getLock().lock();
            for (int i = 0; i < count; i++) {
                // The same index is removed on each pass because the list closes up behind it.
                ret = objects.remove(index);
                store.remove(ret);
                objectIndexes.remove(ret);
                list.add(ret);
            }
            //recalculate all the indexes after the remove has taken place for the now reorganized list
            for (T t : objects) {
                objectIndexes.put(t, objects.indexOf(t));
            }
            _remove(index, count, list);
        } finally {
            getLock().unlock();
        }
        return ret;
    }

    /**
     * @see java.util.List#remove(int)
     */
    public T remove(int index) {
        T ret = null;
        try {
            getLock().lock();
            ret = objects.remove(index);
            store.remove(ret);
            objectIndexes.remove(ret);
            //recalculate all the indexes after the remove has taken place for the now reorganized list
            for (T t : objects) {
                objectIndexes.put(t, objects.indexOf(t));
            }
            _remove(index, ret);
        } finally {
            getLock().unlock();
        }
        return ret;
    }

    /**
     * @see java.util.List#indexOf(java.lang.Object)
     */
    public int indexOf(Object o) {
        try {
            getLock().lock();
            // Answered from the map, so any equal record matches the mapped position.
            Integer idx = objectIndexes.get(o);
            return idx == null ? -1 : idx.intValue();
        } finally {
            getLock().unlock();
        }
    }

    /**
     * @see java.util.List#lastIndexOf(java.lang.Object)
     */
    public int lastIndexOf(Object o) {
        try {
            getLock().lock();
            // Same lookup as indexOf. The map keeps one position per key, so a later duplicate is
            // never reported.
            Integer idx = objectIndexes.get(o);
            return idx == null ? -1 : idx.intValue();
        } finally {
            getLock().unlock();
        }
    }

    /**
     * @see java.util.List#listIterator()
     */
    public ListIterator<T> listIterator() {
        return objects.listIterator();
    }

    /**
     * @see java.util.List#listIterator(int)
     */
    public ListIterator<T> listIterator(int index) {
        return objects.listIterator(index);
    }

    /**
     * @see java.util.List#contains(java.lang.Object)
     */
    public boolean contains(Object o) {
        try {
            getLock().lock();
            return objectIndexes.containsKey(o);
        } finally {
            getLock().unlock();
        }
    }

    /**
     * @see java.util.List#toArray(Object[])
     */
    public <T> T[] toArray(T[] a) {
        return objects.toArray(a);
    }

    /**
     * @see java.util.List#remove(java.lang.Object)
     */
    public boolean remove(T o) {
        //we can only remove from it based on the equality and hascode from the object being removed, not what was in the table
        if (o != null && contains(o)) {
            int idx = -1;
            boolean ret = false;
            try {
                getLock().lock();
                // The row is captured before removal so the delete event names the row the record
                // occupied.
                idx = objectIndexes.get(o).intValue();
                objectIndexes.remove(o);
                ret = objects.remove(o);
                //recalculate all the indexes after the remove has taken place for the now reorganized list
                for (T t : objects) {
                    objectIndexes.put(t, objects.indexOf(t));
                }
                store.remove(o);  //remove the object from the store
                _remove(idx, o);
                return ret;
            } finally {
                getLock().unlock();
            }
        } else {
            return false;
        }
    }

    /**
     * @see java.util.List#containsAll(java.util.Collection)
     */
    @SuppressWarnings({"unchecked"})
    public boolean containsAll(Collection<?> c) {
        try {
            getLock().lock();
            return objectIndexes.keySet().containsAll(c);
        } finally {
            getLock().unlock();
        }
    }

    /**
     * @see java.util.List#retainAll(java.util.Collection)
     */
    public boolean retainAll(Collection<?> c) {
        try {
            getLock().lock();
            List<T> drop = new ArrayList<T>();
            // Iterating a synchronised list needs its monitor held for the whole loop. The
            // removals happen afterwards, outside it.
            synchronized (objects) {
                for (T o : objects) {
                    if (!c.contains(o)) {
                        drop.add(o);
                    }
                }
            }
            removeAll(drop);
            // True only when at least one record was dropped.
            return !drop.isEmpty();
        } finally {
            getLock().unlock();
        }
    }

    /**
     * @see java.util.List#subList(int, int)
     */
    public List<T> subList(int fromIndex, int toIndex) {
        return objects.subList(fromIndex, toIndex);
    }

    /**
     * @see com.telletro.prop.model.table.ObjectListener#objectChanged(com.telletro.prop.model.table.ListenableObject, java.lang.Object, boolean)
     */
    public void objectChanged(T object, Object moreInfo, boolean transientStateChange) {
        //Use the moreInfo object if it is a ColumnKey to find the column and then update that one
        //we channel it to all the listeners
        if (moreInfo instanceof ColumnKey) {
            ColumnKey ck = (ColumnKey) moreInfo;
            //if the key we are mapping to is the index of a valid column then we ONLY
            //update on that one column according to the rules we established earlier
            if (!transientStateChange) {
                // When the change is not transient and the key is mapped, the record is persisted
                // here and again for each mapped column by the four-argument form. An unmapped
                // ColumnKey is persisted but fires no event.
                store.update(object);  //update the persistent store
            }
            if (columnKeyToIndex.containsKey(ck)) {
                int[] idxs = columnKeyToIndex.get(ck);
                for (int j = 0; j < idxs.length; j++) {
                    objectChanged(object, (Object) null, transientStateChange, idxs[j]);
                }
                return;
            }
        } else {
            // Any other moreInfo passes column -1, the Swing value for all columns of the row.
            objectChanged(object, moreInfo, transientStateChange, -1);
        }
    }

    /**
     * Persists a non-transient change and fires an update for the object's
     * row in the given column.
     */
    public void objectChanged(T object, Object moreInfo, boolean transientStateChange, int column) {
        int idx = -1;
        try {
            getLock().lock();
            // Transient changes only repaint; only persistent ones reach the store.
            if (!transientStateChange) { //only persist changes that are not transient
                store.update(object);
            }
            //check first to see it contains it in the object itself, 
            //no single data point will be as fast as this hashmap here
            if (objectIndexes.containsKey(object)) {
                idx = objectIndexes.get(object).intValue();
                _update(idx, object, column);
            } else {
                // An object missing from the map is reported, and no event is fired.
                System.err.println("ObjectListTableModelImpl can't find index for:" + object);
            }
        } finally {
            getLock().unlock();
        }
    }
    
        
    /**
     * The expression is passed through as the method name with no arguments.
     */
    public boolean addColumn(String name, ColumnType columnType, String expression) {
        boolean success = addColumn(name, expression, new Object[0], columnType);
        return success;
    }
    

    /**
     * @see com.telletro.prop.model.table.ObjectListener#objectError (com.telletro.prop.model.table.ListenableObject, java.lang.Object)
     */
    public void objectError(T object, Object moreinfo) {
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return super.toString() + "<" + (getObjectClass().getSimpleName()) + ">";
    }

    /**
     * @see com.telletro.prop.model.table.ObjectListener#objectDestroyed (com.telletro.prop.model.table.ListenableObject, java.lang.Object)
     */
    public void objectDestroyed(T object, Object moreInfo) {
        // Destruction removes the record from the list and from the store.
        remove(object);
    }

    /**
     * Search object fields for rendering options and translate them into view
     * columns
     */
    public List<ObjectColumn> addSearchColumns() {
        List<ObjectColumn> ocs = searchColumns();
        addColumns(ocs);
        return ocs;
    }

    /**
     * Search the getXXXX fields on the given class type and build the columns
     * associated with them. This will not add the columns.
     *
     * @return the list of discovered columns
     */
    public List<ObjectColumn> searchColumns() {
        List<ObjectColumn> l = new ArrayList();
        // getMethods includes inherited public methods, so getClass from Object also becomes a
        // column. Their order is not specified.
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (!(methods[i].getName().startsWith("get") && methods[i].getParameterTypes().length == 0)) {
                continue;
            }
            // "getName" yields the column name "Name", capitalised, unlike names given to
            // addColumn(String, ColumnType).
            String name = methods[i].getName().substring(3);
            l.add(new ObjectColumn(getObjectClass(), name, methods[i].getName(), new Object[0], ColumnType.Unknown));
        }
        return l;
    }

    /**
     * Return the class instance that we have when we were created.
     *
     * @return the class instance for the object we manage.
     */
    public Class<?> getObjectClass() {
        return clazz;
    }

    /**
     * Adapts table events to ObjectListListener calls. Equality follows the wrapped listener, so
     * removeListener, which builds a fresh wrapper, finds the registered one.
     */
    private static final class ObjectTableModelListener<T extends ListenableObject> implements TableModelListener {

        private ObjectListListener<T> oll;

        @Override
        public int hashCode() {
            return oll.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            return ((ObjectTableModelListener) obj).oll.equals(oll); // epuality for the object list listener
        }

        ObjectTableModelListener(ObjectListListener<T> oll) {
            this.oll = oll;
        }

        /**
         * Notify the {@link ObjectListListener} instance of any modifications
         * to the table model
         *
         * @param e a table model event
         */
        public void tableChanged(TableModelEvent e) {
            if (!(e.getSource() instanceof ObjectListTableModel)) {
                return;
            }
            ObjectListTableModel oltm = (ObjectListTableModel) e.getSource();
            switch (e.getType()) {
                case TableModelEvent.DELETE:
                    // Deleted rows are gone from the model, so records come from the event's extra
                    // array by offset from the first row.
                    for (int i = e.getFirstRow(); i <= e.getLastRow(); i++) {
                        ((ObjectListListener) oll).objectRemoved((ListenableObject) ((Object[]) ((XTableModelEvent) e).getExtra())[i - e.getFirstRow()]);
                    }
                    break;
                case TableModelEvent.UPDATE:
                    // An update at HEADER_ROW is a structure change and carries no records.
                    if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                        break;
                    }
                    for (int i = e.getFirstRow(); i <= e.getLastRow(); i++) {
                        ((ObjectListListener) oll).objectUpdated(oltm.get(i));
                    }
                    break;
                case TableModelEvent.INSERT:
                    // Inserted rows are already in the model and are read back by index.
                    for (int i = e.getFirstRow(); i <= e.getLastRow(); i++) {
                        ((ObjectListListener) oll).objectAdded(oltm.get(i));
                    }
                    break;
            }
        }
    }

    /**
     * Add an ObjectListListener to this map listener list
     *
     * @param oll the ListenableObjectList listener
     */
    public void addListener(ObjectListListener<T> oll) {
        addTableModelListener(new ObjectTableModelListener(oll));
    }

    /**
     * Remove an ObjectListListener from this map if it was in the list
     *
     * @param oll the ListenableObjectList listener
     */
    @Override
    public void removeListener(ObjectListListener<T> oll) {
        removeTableModelListener(new ObjectTableModelListener(oll));
    }

    /** 
     * Remove the object if it is in the list, or the element at the index if
     * an Integer is given.
     * @see java.util.Collection#remove(java.lang.Object)
     */
    @Override
    public boolean remove(Object o) {
        // A record of the model's class is removed by equality, and an Integer is taken as a row
        // index. null matches neither branch, so o.getClass() then throws NullPointerException.
        if (getObjectClass().isInstance(o)) {
            return remove((T) getObjectClass().cast(o));
        }
        if (Integer.class.isInstance(o)) {
            // An index out of range throws rather than returning false.
            if (remove(((Integer) o).intValue()) != null) {
                return true;
            } else {
                return false;
            }
        }
        throw new IllegalArgumentException("Cannot remove a " + o.getClass().getCanonicalName() + " from a List<" + getObjectClass().getCanonicalName() + ">");
    }

    public Store<T> getStore() {
        return store;
    }
}
