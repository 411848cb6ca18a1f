/*
 * Keeps an ordered list of listenable objects that is at once a java.util.List and a Swing table
 * model, with one row per object and one column per getter found by reflection on the given class.
 * Each list change runs under the model's lock and passes the object to the Store (save, saveAll,
 * update or remove). It keeps the object-to-row map used by contains and indexOf in step, attaches
 * or detaches the model as the object's parent and listener, then fires a row event. When an
 * object reports a change, objectChanged updates the store and fires updates only for the cells
 * mapped to the reported column key. List listeners are wrapped as table-model listeners that turn
 * row events back into added, updated and removed callbacks.
 */
package com.altemex.util.model.table;

import com.altemex.util.persistence.NullStoreImpl;
import com.altemex.util.persistence.Store;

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

public class ObjectListTableModelImpl<T extends ListenableObject> extends AbstractTableModel implements RenderableTableModel, List<T>, ObjectListener<T>, ObjectListTableModel<T> {
	private Store<T> store;
	private final List<T> objects;
	/**
	 * Maps each distinct object, by equals and hashCode, to its row; after any insert or removal
	 * that shifts rows, the map is rebuilt from the list.
	 */
	private final Map<T, Integer> objectIndexes;
	private final List<ObjectColumn> columns = Collections.synchronizedList(new ArrayList<ObjectColumn>());
	/**
	 * Maps a column key and every dotted prefix of it to the column indexes registered under it; a
	 * column keyed "a.b.c" at index 4 adds 4 under "a.b.c", "a.b" and "a".
	 */
	private final Map<ColumnKey, int[]> columnKeyToIndex = Collections.synchronizedMap(new HashMap<ColumnKey, int[]>());
	private final Class<?> clazz;
	private final boolean unique;

	public ObjectListTableModelImpl(Class<?> clazz) {
		this(clazz,false);
	}
	public ObjectListTableModelImpl(Class<?> clazz, boolean unique) {
		this(clazz,null,unique);
	}

	@Override
	public void setStore(Store<T> store){
		// A null store is replaced by a NullStoreImpl, so the rest of the class calls the store
		// without null checks.
		this.store  = (store == null?new NullStoreImpl<T>(clazz):store);
	}
	
	public ObjectListTableModelImpl(Class<?> clazz, Store<T> store, boolean unique) {
		this(clazz, store, unique, -1);
	}
	
	/**
	 * clazz is assigned before setStore and buildColumns because both read it. A capacity of zero
	 * or less falls back to default sizes.
	 */
	public ObjectListTableModelImpl(Class<?> clazz, Store<T> store, boolean unique, int capacity) {
		super();
		this.clazz = clazz;
		this.setStore(store);
		this.unique = unique;
		if (capacity>0) {
			objects = Collections.synchronizedList(new ArrayList<T>(capacity));
			objectIndexes = new HashMap<T,Integer>(capacity);
		} else {
			objects = Collections.synchronizedList(new ArrayList<T>());
			objectIndexes = new HashMap<T,Integer>();
		}
		buildColumns();
	}
	
	public void buildColumns() {
		this.addSearchColumns();
	}

	public boolean isUnique() {
		return unique;
	}
	
	@Override
	public void load(){
		T[] t = store.load();
		// persist is false so objects just read from the store are not saved back to it.
		this.addAll(Arrays.asList(t), false);
	}

	public void addColumn(String getName, ColumnType columnType) {
		String myGetName  = getName;
		// Turns a property name into its getter, e.g. "name" becomes "getName"; "this" is kept as
		// is, and an empty name throws from charAt(0). The column name stays the name as given.
		if(!"this".equals(myGetName))myGetName = new StringBuilder("get").append(Character.toUpperCase(myGetName.charAt(0))).append(myGetName.substring(1)).toString();
		addColumn(getName,myGetName,new Object[]{},columnType);
	}
	
	/**
	 * Always returns true; the column reads values by calling methodName with arguments on objects
	 * of getObjectClass().
	 */
	public boolean addColumn(String columnName, String methodName, Object[] arguments, ColumnType columnType) {
		boolean success = true;
		addColumn(new ObjectColumn(getObjectClass(), columnName, methodName, arguments, columnType));
		return success;
	}

	@Override
	public boolean removeColumn(String columnName) {
		boolean success = true;
		return success;
	}
	/**
	 * Appends i to the key's index array unless it is already there, copying into an array one
	 * longer and replacing the map entry, e.g. [2] plus 5 gives [2, 5].
	 */
	void addIndexToColumnKey(ColumnKey columnKey, int i){
		int[] idxs = columnKeyToIndex.get(columnKey);
		if(idxs == null)idxs = new int[0];
		for(int j = 0;j < idxs.length;j++){
			if(i == idxs[j])return;
		}
		int[] _idxs  = new int[idxs.length+1];
		System.arraycopy(idxs, 0, _idxs, 0, idxs.length);
		_idxs[_idxs.length-1] = i;
		columnKeyToIndex.put(columnKey, _idxs);
	}
	public void addColumns(List<ObjectColumn> ocs){
		try{
			this.getLock().lock();
			for(ObjectColumn oc : ocs){
				String key = oc.getKey();
				// register the column under its key and every dotted prefix of it
				while(key != null){
					// columns.size() is the index the column will get when added below, so keys
					// must be registered before columns.add.
					addIndexToColumnKey(new ColumnKeyImpl(key),columns.size());
					// Walks the prefixes, e.g. "a.b.c" to "a.b" to "a" to null.
					key = (key.lastIndexOf(".")>=0?key.substring(0, key.lastIndexOf(".")):null);
				}
				columns.add(oc);
			}
			// One structure event is fired for the whole batch, not one per column.
			fireTableStructureChanged();
		}finally{
			this.getLock().unlock();
		}
	}
	/**
	 * Same key registration as addColumns, but fires a structure event for each call.
	 */
	public void addColumn(ObjectColumn oc) {
		try{
			this.getLock().lock();
			String key = oc.getKey();
			while(key != null){
				addIndexToColumnKey(new ColumnKeyImpl(key),columns.size());
				key = (key.lastIndexOf(".")>=0?key.substring(0, key.lastIndexOf(".")):null);
			}
			columns.add(oc);
			fireTableStructureChanged();
		}finally{
			this.getLock().unlock();
		}
	}

	@Override
	public ColumnType getRenderingHint(int columnIndex) {
		return columns.get(columnIndex).getType();
	}
	@Override
	public int getRowCount() {
		return objects.size();
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columns.get(columnIndex).getColumnName();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return columns.get(columnIndex).getColumnClass();
	}

	public boolean isReadOnly() {
		return false;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if(isReadOnly())return false;
		return columns.get(columnIndex).isCellEditable();
	}

	/**
	 * Returns null for an index at or past the end. The size check and the read share the list's
	 * monitor, so another thread cannot shrink the list in between; a negative index still reaches
	 * get.
	 */
	private T safeGet(int idx){
		T target = null;
		synchronized(objects){
			if(idx >= objects.size())return null;
			target = objects.get(idx);
		}
		return target;
	}
	
	public Object getValueAt(int column,T target) {
		return columns.get(column).getValue(target);
	}
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// A row past the end gives the column a null target.
		return getValueAt(columnIndex,safeGet(rowIndex));
	}

	public void setValueAt(int column, T target, Object value) {
		columns.get(column).setValue(value, target);
	}
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		setValueAt(columnIndex,safeGet(rowIndex),aValue);
		// The value is written first and then an update for that one cell is fired.
		fireTableRowsUpdated(rowIndex, rowIndex, columnIndex);
	}
	public int size() {
		return objects.size();
	}

	public boolean isEmpty() {
		return objects.isEmpty();
	}

	/**
	 * Uses a hash lookup in objectIndexes instead of scanning the list.
	 */
	public boolean contains(ListenableObject o) {
		try{
			this.getLock().lock();
			return objectIndexes.containsKey(o);
		}finally{
			this.getLock().unlock();
		}
	}

	public Iterator<T> iterator() {
		return objects.iterator();
	}

	public Object[] toArray() {
		return objects.toArray();
	}

	public T[] toArray(T[] a) {
		return objects.toArray(a);
	}

	public boolean add(T o) {
		return add(o, false);
	}
	/**
	 * When unique is set, an object already present is skipped and false returned. fromStore true
	 * skips store.save. The new object always goes last, so its row is size minus one.
	 */
	protected boolean add(T o, boolean fromStore) {
		boolean ret = false;
		int idx = -1;
		try{
			this.getLock().lock();
			if(!isUnique() || !objectIndexes.containsKey(o)){
				if(!fromStore)this.store.save(o);
				ret = objects.add(o);
				idx = objects.size()-1;
				objectIndexes.put( o, idx);
				_add(idx,o);
			}
		}finally{
			this.getLock().unlock();
		}
		return ret;
	}

	public boolean addAll(Collection<? extends T> c) {
		return addAll(c,true);
	}
	/**
	 * Works on a copy so that dropping already-present objects leaves the caller's collection
	 * unchanged. The new objects are appended, the index map is rebuilt for every row, and one
	 * insert event covers the appended range.
	 */
	protected boolean addAll(Collection<? extends T> c, boolean persist) {
		boolean ret = false;
		int idx = -1;
		c = new ArrayList<T>(c);
		// Iterates over an array snapshot so c.remove can run while looping.
		for(Object t : c.toArray(new Object[]{})){
			if(isUnique() && objectIndexes.containsKey(t))c.remove(t);
		}
		try{
			this.getLock().lock();
			int index = objects.size();
			if(persist)store.saveAll(c);
			ret = objects.addAll(index, c);
			for(T o : objects){
				idx = objects.indexOf(o);
				objectIndexes.put( o, idx);
			}
			_addAll(index,c);
			return ret;
		}finally{
			this.getLock().unlock();
		}

	}

	/**
	 * This overload filters duplicates out of the caller's collection itself, always saves to the
	 * store, and may insert in the middle, so the index map is rebuilt for all rows.
	 */
	public boolean addAll(int index, Collection<? extends T> c) {
		boolean ret = false;
		int idx = -1;
		try{
			this.getLock().lock();
			for(Object t : c.toArray(new Object[]{})){
				if(isUnique() && objectIndexes.containsKey(t))c.remove(t);
			}
			store.saveAll(c);
			ret = objects.addAll(index,c);
			for(T o : objects){
				idx = objects.indexOf(o);
				objectIndexes.put( o, idx);
			}
			_addAll(index,c);
			return ret;
		}finally{
			this.getLock().unlock();
		}

	}

	/**
	 * Each element goes to remove(T), which ignores absent ones; the result is always true.
	 */
	public boolean removeAll(Collection<?> c) {
		Iterator<?> i = c.iterator();
		while(i.hasNext()){
			@SuppressWarnings("unchecked")
			T o = (T)i.next();
			this.remove(o);
		}
		return true;
	}

	/**
	 * An empty list returns early without firing an event. Otherwise every object is removed from
	 * the store and detached before the list is cleared.
	 */
	public void clear() {
		try{
			this.getLock().lock();
			int sz = objects.size();
			if(sz == 0)return;
			for(T o : objects){
				store.remove(o);
				o.setParent(null);
				o.removeListener(this);
			}
			// The snapshot is taken before clearing so the delete event can carry the removed
			// objects to listeners.
			Object[] removed = objects.toArray();
			objects.clear();
			objectIndexes.clear();
			fireTableRowsDeleted(0,sz-1,removed);
		}finally{
			this.getLock().unlock();
		}
	}

	public T get(int index) {
		return objects.get(index);
	}

	/**
	 * Detaches the replaced object and attaches the new one at the same row. The store is not
	 * touched, and one row update is fired.
	 */
	public T set(int index, T element) {
		T ret = null;
		try{
			this.getLock().lock();
			ret = objects.set(index, element);
			if(ret != null){
				ret.setParent(null);
				ret.removeListener(this);
			}
			if(element != null){
				element.addListener(this);
				element.setParent(this);
			}
			objectIndexes.remove(ret);
			objectIndexes.put( element, index);
			fireTableRowsUpdated(index,index);
		}finally{
			this.getLock().unlock();
		}
		return ret;
	}

	/**
	 * objectChanged passes column -1 when the change is not tied to a column.
	 */
	protected void _update(int idx, T o,int column){
		try{
			this.getLock().lock();
			fireTableRowsUpdated(idx, idx, column);
		}finally{
			this.getLock().unlock();
		}
	}

	/**
	 * Fires one update over the rows idx to idx plus the list's size minus one, e.g. idx 3 with 2
	 * objects updates rows 3 to 4.
	 */
	protected void _updateAll(int idx, Collection<? extends T> list){
		try{
			this.getLock().lock();
			fireTableRowsUpdated(idx, idx + list.size()-1);
		}finally{
			this.getLock().unlock();
		}
	}
	/**
	 * Parent and listener are set before the insert event, so listeners see an attached object.
	 */
	protected void _add(int idx, T o){
		try{
			this.getLock().lock();
			o.setParent(this);
			o.addListener(this);
			fireTableRowsInserted(idx, idx);
		}finally{
			this.getLock().unlock();
		}
	}
	protected void _addAll(int idx, Collection<? extends T> list){
		try{
			this.getLock().lock();
			for(T o : list){
				o.setParent(this);
				o.addListener(this);
			}
			fireTableRowsInserted(idx, idx + list.size()-1);
		}finally{
			this.getLock().unlock();
		}
	}
	/**
	 * The delete event carries the removed objects in row order; ObjectTableModelListener maps row
	 * i to element i minus the first row.
	 */
	protected void _remove(int idx,int count,List<T> list){
		try{
			this.getLock().lock();
			for(T o : list){
				o.removeListener(this);
				o.setParent(null);
			}
			fireTableRowsDeleted(idx, idx + count-1, list.toArray(new Object[]{}));
		}finally{
			this.getLock().unlock();
		}
	}
	protected void _remove(int idx,T o){
		try{
			this.getLock().lock();
			o.removeListener(this);
			o.setParent(null);
			fireTableRowsDeleted(idx, idx, new Object[]{o});
		}finally{
			this.getLock().unlock();
		}
	}

	/**
	 * Rows after index shift down by one, so the whole index map is rebuilt.
	 */
	public void add(int index, T element) {
		try{
			this.getLock().lock();
			if(!isUnique() || !objectIndexes.containsKey(element)){
				this.store.save(element);
				objects.add(index, element);
				for(T t : objects){
					objectIndexes.put( t,  objects.indexOf(t));
				}
				_add(index,element);
			}
		}finally{
			this.getLock().unlock();
		}

	}
	/**
	 * Each removal at index pulls the next row into that index; index 2 with count 3 removes rows
	 * 2, 3 and 4 and fires one delete for rows 2 to 4. Returns the last removed object, or null
	 * when count is 0.
	 */
	public T remove(int index, int count) {
		T ret = null;
		List<T> list = new ArrayList<T>();

		try{
			this.getLock().lock();
			for(int i = 0;i < count;i++){
				ret = objects.remove(index);
				store.remove(ret);
				objectIndexes.remove(ret);
				list.add(ret);
			}
			for(T t : objects){
				objectIndexes.put( t,  objects.indexOf(t));
			}
			_remove(index,count,list);

		}finally{
			this.getLock().unlock();
		}
		return ret;
	}
	public T remove(int index) {
		T ret = null;
		try{
			this.getLock().lock();
			ret = objects.remove(index);
			store.remove(ret);
			objectIndexes.remove(ret);
			for(T t : objects){
				objectIndexes.put( t,  objects.indexOf(t));
			}
			_remove(index,ret);
		}finally{
			this.getLock().unlock();
		}
		return ret;
	}

	/**
	 * The answer comes from the index map, not the list; lastIndexOf reads the same map and so
	 * gives the same row.
	 */
	public int indexOf(Object o) {
		try{
			this.getLock().lock();
			Integer idx = objectIndexes.get(o);
			return idx == null ? -1 : idx;
		}finally{
			this.getLock().unlock();
		}
	}

	public int lastIndexOf(Object o) {
		try{
			this.getLock().lock();
			Integer idx = objectIndexes.get(o);
			return idx == null ? -1 : idx;
		}finally{
			this.getLock().unlock();
		}
	}

	public ListIterator<T> listIterator() {
		return objects.listIterator();
	}

	public ListIterator<T> listIterator(int index) {
		return objects.listIterator(index);
	}

	public boolean contains(Object o) {
		try{
			this.getLock().lock();
			return objectIndexes.containsKey(o);
		}finally{
			this.getLock().unlock();
		}
	}

	/**
	 * This method's type parameter T hides the class's T.
	 */
	public <T>T[] toArray(T[] a) {
		return objects.toArray(a);
	}
	
	/**
	 * Returns false for null or absent objects. The row is read from the map before the removal,
	 * so the delete event names the row the object held.
	 */
	public boolean remove(T o) {
		if(o == null || !contains(o))return false;
		int idx = -1;
		boolean ret = false;
		try{
			this.getLock().lock();
			idx = objectIndexes.get(o);
			objectIndexes.remove(o);
			ret = objects.remove(o);
			for(T t : objects){
				objectIndexes.put( t,  objects.indexOf(t));
			}
			store.remove(o);
			_remove(idx,o);
		}finally{
			this.getLock().unlock();
		}
		return ret;
	}

	public boolean containsAll(Collection<?> c) {
		try{
			this.getLock().lock();
			return this.objectIndexes.keySet().containsAll(c);
		}finally{
			this.getLock().unlock();
		}
	}

	/**
	 * Iterates a copy because each remove changes the list; changed is true if at least one object
	 * was removed.
	 */
	public boolean retainAll(Collection<?> c) {
		boolean changed = false;
		for(T o : new ArrayList<T>(objects)){
			if(!c.contains(o) && this.remove(o))changed = true;
		}
		return changed;
	}

	/**
	 * Returns a view of the backing list; changes made through it skip the store, the index map
	 * and the events.
	 */
	public List<T> subList(int fromIndex, int toIndex) {
		return objects.subList(fromIndex, toIndex);
	}

	/**
	 * With a ColumnKey, the store is updated unless the change is transient, and each column
	 * mapped to the key gets a cell update; a key with no mapping fires nothing. Any other
	 * moreInfo updates the whole row with column -1.
	 */
	public void objectChanged(T object, Object moreInfo,boolean transientStateChange) {
		if(moreInfo instanceof ColumnKey){
			ColumnKey ck = (ColumnKey)moreInfo;
			if(!transientStateChange)store.update(object);
			if( columnKeyToIndex.containsKey(ck)){
				int[] idxs = columnKeyToIndex.get(ck);
				for(int j = 0;j < idxs.length;j++){
					objectChanged(object,null,transientStateChange,idxs[j]);
				}
			}
		}else{
			objectChanged(object,moreInfo,transientStateChange,-1);
		}
	}
	/**
	 * Also updates the store unless the change is transient. An object missing from the index map
	 * only gets a message on standard error.
	 */
	public void objectChanged(T object, Object moreInfo,boolean transientStateChange,int column) {
		int idx  = -1;
		try{
			this.getLock().lock();
			if(!transientStateChange)store.update(object);
			if(objectIndexes.containsKey(object)){
				idx  = objectIndexes.get(object);
				_update(idx, object,column);
			}else{
				System.err.println(new StringBuilder("ObjectListTableModelImpl can't find index for:").append(object).toString());
			}

		}finally{
			this.getLock().unlock();
		}
	}

	@Override
	public boolean addColumn(String name, ColumnType columnType,
			String expression) {
		// The expression is used as the getter's method name, with no arguments.
		boolean success = addColumn(name, expression,new Object[0], columnType);
		return success;
	}
	@Override
	public String toString(){
		// Appends the object class's simple name in angle brackets, e.g. "...<Person>".
		return new StringBuilder(super.toString()).append("<").append(this.getObjectClass().getSimpleName()).append(">").toString();
	}

	@Override
	public void objectDestroyed(T object, Object moreInfo) {
		// A destroyed object is dropped from the list and the store, and a delete event is fired.
		this.remove(object);
	}

	@Override
	public void objectError(T object, Object moreinfo) {
	}

	public List<ObjectColumn> addSearchColumns() {
	    List<ObjectColumn> ocs = this.searchColumns();
	    addColumns(ocs);
		return ocs;
	}
	/**
	 * Every public no-argument method whose name starts with "get" becomes a column named after
	 * the rest, e.g. getName gives "Name"; getMethods includes inherited ones such as getClass.
	 * The JDK does not fix the order of getMethods.
	 */
	public List<ObjectColumn> searchColumns() {
		List<ObjectColumn> l = new ArrayList<ObjectColumn>();
		Method[] methods = clazz.getMethods();
		for(int i = 0;i < methods.length;i++){
			if(methods[i].getName().startsWith("get") && methods[i].getParameterTypes().length == 0){
				String name = methods[i].getName().substring(3);
				l.add(new ObjectColumn(getObjectClass(),name,methods[i].getName(),new Object[]{},ColumnType.Unknown));
  			}
		}
		return l;
	}
	
	public Class<?> getObjectClass(){
		return clazz;
	}
	
	/**
	 * equals and hashCode delegate to the wrapped listener, so a fresh wrapper built in
	 * removeListener matches the one added earlier.
	 */
	private final static class ObjectTableModelListener<T extends ListenableObject> implements TableModelListener{
		private ObjectListListener<T> oll;
		@Override
		public int hashCode() {
			return oll.hashCode();
		}
		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(Object obj) {
			if(obj == null)return false;
			return  ((ObjectTableModelListener<T>)obj).oll.equals(oll);
		}
		ObjectTableModelListener(ObjectListListener<T> oll){
			this.oll = oll;
		}
		@SuppressWarnings("unchecked")
		@Override
		public void tableChanged(TableModelEvent e) {
			// A DELETE reads the removed objects from the event's extra array because they are no
			// longer in the list. INSERT and UPDATE read each row from the model when the event
			// arrives.
			if(e.getSource() instanceof ObjectListTableModel){
				ObjectListTableModel<T> oltm = (ObjectListTableModel<T>)e.getSource();
				switch(e.getType()){
				case TableModelEvent.DELETE:
					for(int i = e.getFirstRow();i <= e.getLastRow();i++){
						((ObjectListListener<T>)oll).objectRemoved((T)((Object[])((XTableModelEvent)e).getExtra())[i - e.getFirstRow()]);
					}
					break;
				case TableModelEvent.INSERT:
					for(int i =e.getFirstRow();i <= e.getLastRow();i++){
						((ObjectListListener<T>)oll).objectAdded(oltm.get(i));
					}
					break;
				case TableModelEvent.UPDATE:
					for(int i =e.getFirstRow(); i <=  e.getLastRow();i++){
						((ObjectListListener<T>)oll).objectUpdated(oltm.get(i));
					}
					break;
				}
			}
		}
		
	}
	
	@Override
	public void addListener(ObjectListListener<T> oll) {
		this.addTableModelListener(new ObjectTableModelListener<T>(oll));
	}
	@Override
	public void removeListener(ObjectListListener<T> oll) {
		this.removeTableModelListener(new ObjectTableModelListener<T>(oll));
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(Object o) {
		if(getObjectClass().isInstance(o)){
			return this.remove((T)getObjectClass().cast(o));
		}else if(Integer.class.isInstance(o)){
			if(this.remove(((Integer)o).intValue()) != null) return true;
			return false;
		}
		throw new IllegalArgumentException("Cannot remove a " + o.getClass().getCanonicalName() + " from a List<" + this.getObjectClass().getCanonicalName() + ">");
	}
	@Override
	public Store<T> getStore() {
		return this.store;
	}
}
