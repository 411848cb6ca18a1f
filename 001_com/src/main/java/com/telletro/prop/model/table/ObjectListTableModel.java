package com.telletro.prop.model.table;

import com.telletro.prop.persistence.Store;
import com.telletro.prop.rmi.ReentrantLock;

import java.util.Collection;

import javax.swing.table.TableModel;

/**
 * Table Model that works off a list of objects allowing users to get objects as
 * well as values out the list.
 */
public interface ObjectListTableModel<T extends ListenableObject> extends TableModel, Collection<T> {

    /**
     * add an object to the end of list.
     *
     * @param o object to add to the collection.
     */
    public abstract boolean add(T o);
    
    /**
     * add the object at the index specified.
     * 
     * @param index index to add the object at
     * @param o object to add to the collection.
     */
    public void add(int index, final T o);
    
    /**
     * Redeclared next to the indexed variant; as Collection requires, it returns true when the
     * collection changed.
     */
    @Override
    public boolean addAll(final Collection<? extends T> acol);
    
    /**
     * add all the objects at the index specified.
     * 
     * @param index to add the objects at
     * @param acol the objects to add to the collection.
     */
    public boolean addAll(int index, final Collection<? extends T> acol);
    
    /**
     * remove the object specified from the collection (if found).
     * 
     * @param o object to remove from the table model.
     */
    public abstract boolean remove(T o);
    
    /**
     * get the object retrieved from the index specified. 
     * 
     * @param row index to retrieve object for.
     * @return object retrieved or null if no object present at row.
     */
    public abstract T get(final int row);
    
    /**
     * @return size of collection
     */
    @Override
    public abstract int size();

    /**
     * @return class of objects that we are containing.
     */
    public Class<?> getObjectClass();
    
    /**
     * load objects from store. removes all prior objects.
     */
    public void load();

    /**
     * set the store to provide objects to the model
     * 
     * @param store the storage that manages the objects that are in the model.
     */
    public void setStore(final Store<T> store);

    /**
     * get the store we use.
     * 
     * @return the store we are subscribed to.
     */
    public Store<T> getStore();
    
    /**
     * add listener to changes to objects in the list.
     * 
     * @param listener to add to the set
     */
    public void addListener(ObjectListListener<T> listener);

    /**
     * remove listener from changes to objects in the list.
     * 
     * @param listener to remove from the set.
     */
    public void removeListener(ObjectListListener<T> listener);
    
    /**
     * Writes to the given object rather than to a row index, so a caller holding the object needs
     * no row lookup. The argument order is column, object, value, unlike TableModel.setValueAt,
     * which takes value, row, column. Write under getLock, released in a finally block.
     */
    public abstract void setValueAt(int iColumnIndex, T o, Object aValue);

    /**
     * Reads the column value straight from the object, the counterpart of the object-based
     * setValueAt; the column index is zero based as in TableModel.
     */
    public abstract Object getValueAt(int iColumnIndex, T o);
    
    /**
     * get the lock exclusively for this table model.<br>
     * Use this with try {} finally {} to ensure to release the lock.
     * 
     * @return lock for this model, never null.
     */
    public ReentrantLock getLock();

}
