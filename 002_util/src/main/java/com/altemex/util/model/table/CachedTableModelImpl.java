/*
 * Mirrors a wrapped TableModel into per-row caches so views read values from memory while the
 * wrapped model is queried in batches. Each event from the wrapped model goes through
 * preTableChanged, which resizes the cache or marks cells dirty. It then queues the model for one
 * daemon thread shared by all instances, or cleans it at once on the calling thread. Cleaning
 * copies dirty cells back from the wrapped model, using bulk and optionally compressed reads for
 * row-oriented models, and fires one update spanning the cleaned rows. A small state machine keeps
 * restructuring and cleaning apart, and readers and the cleaner iterate a snapshot array of rows.
 */
package com.altemex.util.model.table;

import com.altemex.util.gui.filter.NestingFilter;
import com.altemex.util.rmi.CompressedObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CachedTableModelImpl extends XAbstractTableModel implements CachedTableModel, StorableTableModel {
	
	/**
	 * When true, DirtyModel cleans synchronously in the caller instead of queueing the model for
	 * the shared thread.
	 */
	private boolean cleanOnEventThread;
	/**
	 * When true, nothing cleans in the background; getValueAt fetches each dirty cell from the
	 * wrapped model as it is read.
	 */
	private boolean cleanOnDemandOnly;
	/**
	 * Phases claimed through EnterState and released through ReturnToReady; only one non-Ready
	 * phase is held at a time.
	 */
	private enum State {
		Restructuring,
		Cleaning,
		Firing,
		Ready
	}
	@Override
	public void setCleanOnDemandOnly(boolean cleanOnDemandOnly) {
		this.cleanOnDemandOnly = cleanOnDemandOnly;
		final Row[] contents = threadRows(false);

		for (int i=0;i<threadCount;i++){
			contents[i].setDirty(getColumnCount());
		}
		fireTableDataChanged();
	}
	@Override
	public boolean getCleanOnDemandOnly() {
		return cleanOnDemandOnly;
	}

	/**
	 * Row range that clean reads, resets and merges into the range it fires as updated.
	 */
	private MinMax shortcutRows = new MinMax();
	
	
	
	/**
	 * One cached row: data holds values by column, dirty flags the columns needing a refetch, and
	 * dirtyCount counts set flags so isAllDirty and isDirty avoid scanning. A row with an empty
	 * dirty array counts as dirty.
	 */
	private static final class Row {
		private boolean [] dirty = new boolean[0];
		private int dirtyCount = 0;
		private Object [] data = new Object[0];
		public Row(){}
		public Object getValueAt(int column) {
			if (column >= data.length)
				return null;
			return data[column];
		}
		/**
		 * A new row reports all dirty, since both the count and the array length are zero.
		 */
		public boolean isAllDirty(){
			if (dirtyCount == dirty.length)
				return true;
			return false;
		}
		public boolean isDirty(int column) {
			
			// Columns beyond the flag array count as dirty, so columns added later get fetched.
			return dirty.length > column? dirty[column] : true;
		}
		public boolean isDirty(){
			if (dirty.length == 0 || dirtyCount > 0)
				return true;
			return false;
		}
		public void setAllDirty(int columns) {
			// The array is reallocated unless it is already longer than requested; for example,
			// length 3 with columns 3 yields a fresh array of 3. All flags are then set.
			if (dirty.length <= columns)
				dirty = new boolean[columns];
			for (int i=0;i<dirty.length;i++)
				dirty[i] = true;
			dirtyCount = dirty.length;
		}
		/**
		 * An index past the array marks the whole row dirty over column+1 slots, but only when the
		 * row already has flags.
		 */
		public void setDirty(int column) {
			if (dirty.length > column){
				dirty[column] = true;
				dirtyCount++;
			} else if (dirty.length > 0){
				setAllDirty(column+1);
			}
		}
		
		public Object[] getValues() {
			return data;
		}
		public Object getValue(int column) {
			if (data == null || column >= data.length)
				return null;
			return data[column];
		}
		/**
		 * Keeps the given array and clears every flag; when the lengths differ, a fresh all-clear
		 * flag array of the new length replaces the old one. A null array leaves the flags
		 * untouched.
		 */
		public void setValues(Object[] data) {
			this.data = data;
			if (data != null){
				if (dirty.length == data.length) {
					for (int i=0;i<dirty.length;i++){
						dirty[i] = false;
					}
					dirtyCount = 0;
				} else {
					dirty = new boolean[data.length];
					dirtyCount=0;
				}
			}
		}
		/**
		 * Grows both arrays to columnIndex+1 when needed, flagging the new slots dirty, then
		 * stores the value and clears that slot. Example: data length 2, setValue(4, x) grows to
		 * 5, sets flags 2..4, then clears 4, leaving 2 and 3 dirty.
		 */
		public void setValue(int columnIndex, Object value) {
			if (columnIndex >= data.length){
				Object [] newData = new Object[columnIndex+1];
				boolean [] newDirty = new boolean[columnIndex+1];
				System.arraycopy(this.data, 0, newData, 0, Math.min(this.data.length, newData.length));
				System.arraycopy(this.dirty, 0, newDirty, 0, Math.min(this.dirty.length, newDirty.length));
				for (int i=this.data.length;i<newData.length;i++){
					newData[i] = null;
					newDirty[i] = true;
					dirtyCount++;
				}
				this.dirty = newDirty;
				this.data = newData;
			}
			data[columnIndex] = value;
			if (dirty[columnIndex]){
				dirty[columnIndex] = false;
				dirtyCount--;
			}
		}
		
	};
	/**
	 * Row span above which a row-oriented clean asks for compressed bulk values; rows 0..10000 are
	 * 10001 rows, over the default.
	 */
	private int compressionThreshold = 10000;
	
	public int getCompressionThreshold(){
		return compressionThreshold;
	}
	public void setCompressionThreshold(int threshold){
		compressionThreshold = threshold;
	}
	/**
	 * Row list changed only inside the Restructuring state; readers use the threadRows snapshot
	 * instead.
	 */
	private final List<Row> contents;
	
	public boolean getCleanOnEventThread(){
		return cleanOnEventThread;
	}
	public void setCleanOnEventThread(boolean cleanOnEventThread){
		this.cleanOnEventThread = cleanOnEventThread;
	}
	public CachedTableModelImpl(){
		// The class lock ensures only the first instance starts the shared cleaner thread.
		synchronized (CachedTableModelImpl.class) {
			if (!started){
				sharedThread = new Thread(sharedRunnable,"CachedTableModel");
				sharedThread.setDaemon(true);
				sharedThread.start();
				started = true;
			}
		}
		contents = Collections.synchronizedList(new ArrayList<Row>(1000));
		
	}
	/**
	 * With a model, column metadata is rebuilt when it changed, the cache is resized and cleaned
	 * without firing. With no model, rows are dropped and the base lock is released while waiting
	 * for the shared thread to take this instance out of dirtyModels. The lock is taken back even
	 * if the wait is cut short.
	 */
	protected void modelSet(final TableModel model, boolean changed) {
		if (model == null || changed){
			structChanged();
		}
		rowsReset();
		if (model != null){
			clean(false);
		} else {
			// Release the lock while waiting for the cleaner thread to finish with this model
			try {
				getLock().unlock();
				synchronized (dirtyModels) {
					while (dirtyModels.contains(this)){
						try {
							dirtyModels.wait();
						} catch (InterruptedException e) {
						}
					}
				}
			} finally {
				getLock().lock();
			}
		}
		
	}
	
	
	public CachedTableModelImpl(TableModel model, boolean doTotalRow) {
		// Runs the no-argument constructor first so the shared thread exists before setModel.
		this();
		setModel(model);
		
	}
	
	
	/**
	 * Reads from the snapshot, so indexes at or past threadCount return null; in on-demand mode a
	 * dirty cell is fetched from the wrapped model here and cached.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (rowIndex < 0){
			return null;
		}
		final Row[] contents = threadRows(false);

		if (rowIndex >= threadCount)
			return null;
		final Row row = contents[rowIndex];
		if (cleanOnDemandOnly && row.isDirty(columnIndex)){
			row.setValue(columnIndex, getModel().getValueAt(rowIndex, columnIndex));
		}
		if (row == null)
			return null;
		return row.getValueAt(columnIndex);
	}
	/**
	 * Turns each wrapped-model event into cache changes before listeners see it. Type -2 passes
	 * through, and a first row of -1 rebuilds metadata and resets all rows. Deletes and inserts
	 * resize the cache, and an update ending at Integer.MAX_VALUE resets every row. Other updates
	 * mark cells dirty and are swallowed by returning null, since the clean fires its own range
	 * later.
	 */
	protected TableModelEvent preTableChanged(TableModelEvent e){
		
		
		if (e.getType() == -2)
			return super.preTableChanged(e);
		int lastRow = e.getLastRow();
		if (e.getFirstRow() == -1){
			structChanged();
			rowsReset();
			DirtyModel(this);
			return super.preTableChanged(e);
		}
		
		switch (e.getType()){
			case TableModelEvent.DELETE:
				rowsDeleted(e.getFirstRow(), lastRow);
				DirtyModel(this);
				return super.preTableChanged(e);
			case TableModelEvent.INSERT:
				rowsAdded(e.getFirstRow(), lastRow);
				DirtyModel(this);
				return super.preTableChanged(e);
			case TableModelEvent.UPDATE:
				if (Integer.MAX_VALUE == lastRow){
					rowsReset();
					DirtyModel(this);
					return super.preTableChanged(e);
				}
				// For a single-cell update the cached value is read before the change, so the
				// event can be dropped when the new value is equal.
				Object v = (-1 != e.getColumn() && e.getFirstRow()==lastRow)? 
						getValueAt(e.getFirstRow(),e.getColumn()) : null; 
				// True only when the event's extra value was written straight into a row-oriented
				// cache; the event then goes on without its extra.
				if (rowsUpdated(e.getFirstRow(), lastRow, e.getColumn(),e instanceof XTableModelEvent?((XTableModelEvent)e).getExtra():null, true)){
					((XTableModelEvent)e).setExtra(null);
					if (v != null && v.equals(getValueAt(e.getFirstRow(), e.getColumn()))){
						return null;
					}
					return e;
				} 
				DirtyModel(this);
				return null;
		}
		return super.preTableChanged(e);
	}
	

	public int getRowCount() {
		return threadCount;
		
	}
	private int columns;
	public int getColumnCount() {
		return columns;
	}
	private String []names;
	public Class<?> getColumnClass(int columnIndex) {
		return classes[columnIndex];
	}
	private Class<?> classes[];
	private RenderableTableModel.ColumnType [] hints;
	
	public RenderableTableModel.ColumnType getRenderingHint(int columnIndex) {
		return hints[columnIndex];
	}


	public String getColumnName(int columnIndex) {
		return names[columnIndex];
	}
	public boolean isDirty(int row){
		return threadRows(false)[row].isDirty();
	}
	/**
	 * Volatile so readers outside the monitor see the current phase.
	 */
	private transient volatile State state = State.Ready;
	/**
	 * Blocks on this object's monitor until the model is Ready, then claims the new state. Asking
	 * to restructure during a clean first raises the CleanInterrupt flag, so the clean loop
	 * returns early and frees the state sooner. Interrupts of the waiting thread are printed and
	 * waiting resumes.
	 */
	private void EnterState(State state){
		synchronized (this) {
			if (state.equals(State.Ready)){
				throw new IllegalArgumentException("Cannot enter the Ready state, you may only return to it.");
			}
			if (this.state.equals(State.Cleaning) && state.equals(State.Restructuring)){
				clean.interrupt();
			}
			while (!this.state.equals(State.Ready)){
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			this.state = state;
		}
	}
	private void ReturnToReady(){
		synchronized (this) {
			state = State.Ready;
			// Reading the flag clears any interrupt a clean left unconsumed, so the next clean is
			// not cut short.
			clean.isInterrupted();
			notifyAll();
		}
	}
	/**
	 * Under the base lock, marks every cell dirty, queues or runs a clean, and fires a full data
	 * change.
	 */
	public void requestClean() {
		try {
			getLock().lock();
			rowsReset();
			DirtyModel(this);
			fireTableDataChanged();
		} finally {
			getLock().unlock();
		}
	}
	/**
	 * Resizes the cache to the wrapped model's row count by adding or removing rows at the front,
	 * then marks every cell dirty without firing. For example, 5 cached rows and 3 model rows
	 * removes rows 0..1. Position does not matter because all rows end up dirty. Without a model
	 * every row is removed.
	 */
	private void rowsReset(){
		TableModel model = getModel();
		int size = contents.size();
		if (model != null){
			int rowCount = model.getRowCount();
			if (size > rowCount){
				rowsDeleted(0,size-rowCount-1);
			} else if (rowCount > size){
				rowsAdded(0,rowCount-size-1);
			}
			assert contents.size() == rowCount;
			rowsUpdated(0,rowCount-1,-1,null,false);
		} else {
			rowsDeleted(0,size-1);
		}

	}
	/**
	 * Models waiting for the shared thread; its monitor signals both new work and finished cleans.
	 */
	private static final Set<CachedTableModelImpl> dirtyModels = Collections.synchronizedSet(new HashSet<CachedTableModelImpl>());
	
	private static void DirtyModel(CachedTableModelImpl model){
		// On-demand models are never queued, because reads fetch their own cells.
		if (model.cleanOnDemandOnly){
			return;
		}
		if (!model.cleanOnEventThread){
			synchronized (dirtyModels) {
				dirtyModels.add(model);
				dirtyModels.notifyAll();
			}
		} else {
			model.clean(true);
		}
	}
	private static void CleanModel(CachedTableModelImpl model){
		
		// Notifying wakes modelSet callers waiting for this model to leave the queue.
		synchronized (dirtyModels) {
			dirtyModels.remove(model);
			dirtyModels.notifyAll();
		}
	}
	/**
	 * A single-cell update to a row-oriented model carrying an extra value within the row's width
	 * is stored directly and returns true. Otherwise the range is marked dirty, stopping at the
	 * snapshot length, and false is returned. Whole rows are marked when column is -1. In
	 * on-demand mode the update is fired here when asked, since no clean will fire it.
	 */
	private boolean rowsUpdated(int start, int end, int column, Object extra, boolean fire){
		if (start == end && column != -1 && getModel() instanceof RowOrientedTableModel){
			Row r = contents.get(start);
			if (column >= r.getValues().length || extra == null){
				
			} else {
				r.setValue(column, extra);
				return true;
			}
		}
		final Row[] contents = threadRows(false);
		
		for (int i=start;i<=end && i<contents.length;i++){
			if (-1 == column){
				contents[i].setAllDirty(getColumnCount());
			} else {
				contents[i].setDirty(column);
			}
		}
		if (this.cleanOnDemandOnly && fire){
			fireTableRowsUpdated(start, end, column);
		}
		return false;
		
		
	}
	/**
	 * Inserts end-start+1 empty rows at start, each dirty by construction, then refreshes the
	 * snapshot.
	 */
	private void rowsAdded(int start, int end){
		try {
			EnterState(State.Restructuring);
			List<Row> r = new ArrayList<Row>();
			for (int i=0;i<end-start+1;i++){
				r.add(new Row());
			}
			contents.addAll(start,r);
			threadRows(true);
		} finally {
			ReturnToReady();
		}

	}
	
	/**
	 * Removes end-start+1 rows by deleting index start repeatedly, as later rows shift down into
	 * it. With end below start, such as (0, -1) on an empty cache, nothing is removed.
	 */
	private void rowsDeleted(int start, int end){
		try {
			EnterState(State.Restructuring);
			synchronized (contents) {
				for (int i=0;i<end-start+1;i++){
					contents.remove(start);
				}
				threadRows(true);
			}
		} finally {
			ReturnToReady();
		}
	}
	/**
	 * Copies names, classes and hints from the wrapped model, in one call each for a row-oriented
	 * model and column by column otherwise. It then marks every cached cell dirty for the new
	 * column count and refreshes sort and filter state when the model supports them.
	 */
	private void structChanged() {
		try {
			EnterState(State.Restructuring);
			if (getModel() == null){
				names = new String [0];
				classes = new Class<?>[0];
				columns = 0;
				hints = new RenderableTableModel.ColumnType[0];
			} else if (! (getModel() instanceof RowOrientedTableModel)) {
				columns = getModel().getColumnCount();
				names = new String [columns];
				classes = new Class[columns];
				hints = new RenderableTableModel.ColumnType[columns];
				for (int i=0;i<columns;i++){
					names[i] = getModel().getColumnName(i);
					classes[i] = getModel().getColumnClass(i);
					// Hints stay null for models that are not RenderableTableModel.
					if (getModel() instanceof RenderableTableModel){
						hints[i] = ((RenderableTableModel) getModel()).getRenderingHint(i);
					}
				}
			} else {
				RowOrientedTableModel rotm = (RowOrientedTableModel)getModel();
				names = rotm.getColumnNames();
				classes = rotm.getColumnClasses();
				columns = rotm.getColumnCount();
				hints = rotm.getRenderingHints();
			}
			Row [] rows = threadRows(false);
			int cc = getColumnCount();
			for (int i=0;i<threadCount;i++){
				rows[i].setAllDirty(cc);
			}
			if (getModel() == null){
				sorts = new SortedTableModel.Sort[0];
			} else if (getModel() instanceof SortedTableModel) {
				SortedTableModel smodel = (SortedTableModel)getModel();
				SortedTableModel.Sort [] sorts = new SortedTableModel.Sort[columns];
				for (int i=0;i<sorts.length;i++){
					sorts[i] = smodel.getSort(i);
				}
				this.sorts = sorts;
			} 
			if (getModel() == null){
				this.filters = new boolean[0];
			} else if (getModel() instanceof FilteredTableModel){
				FilteredTableModel fmodel = (FilteredTableModel)getModel();
				boolean [] filters = new boolean[columns];
				for (int i=0;i<filters.length;i++) {
					filters[i] = fmodel.isFiltered(i);
				}
				this.filters = filters;
			}
		} finally {
			ReturnToReady();
		}
		
	}
	
	
	
	
	
	/**
	 * Reused buffer for the queue snapshot; toArray can leave null entries in it, hence the null
	 * check below.
	 */
	private static CachedTableModelImpl [] wipModels = new CachedTableModelImpl[0];
	private static final Runnable sharedRunnable = new Runnable(){
		// Waits until some model is queued, cleans each queued model with firing, then sleeps 100
		// ms, which batches bursts of events. Exceptions from one model are printed so the other
		// models and the thread carry on.
		public void run() {
			MinMax mm = new MinMax();
			
			
			while (true){
				synchronized (dirtyModels) {
					try {
						while (dirtyModels.isEmpty())
							dirtyModels.wait();
					} catch (InterruptedException e) {
						
					}
				}
				// The set wrapper copies under its own lock; a model leaves the set through
				// CleanModel once its clean completes.
				wipModels = dirtyModels.toArray(wipModels);
				
				for (CachedTableModelImpl ctmi:wipModels){
					if (ctmi == null)
						continue;
					try {
						if (!ctmi.clean(true)){
							dirtyModels.add(ctmi);
						}
					} catch (Exception e){
						System.err.println("Cleaning a table cache...");
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
	};
	private static Thread sharedThread;
	private static boolean started = false;
	
	
	
	private MinMax doClean(boolean fire){
		if (getModel() instanceof RowOrientedTableModel){
			return rowOrientedClean(fire);
		} else {
			return vanillaClean(fire);
		}
	}
	/**
	 * Flag raised by EnterState and cleared on every read, so one raise stops at most one check.
	 */
	private static class CleanInterrupt {
		private boolean interrupted = false;
		public synchronized void interrupt(){
			interrupted = true;
		}
		public synchronized boolean isInterrupted(){
			boolean isInterrupted = interrupted;
			interrupted = false;
			return isInterrupted;
		}
	}
	private final CleanInterrupt clean = new CleanInterrupt();
	/**
	 * The snapshot array may be longer than threadCount, so loops bound by threadCount or stop at
	 * a null.
	 */
	private Row [] threadRows = new Row[0];
	private int threadCount = 0;
	/**
	 * With update, copies contents into the reused array under the list's lock, reallocating only
	 * when the list grew.
	 */
	private synchronized Row[] threadRows(boolean update){
		if (update){
			synchronized (contents) {
				threadCount = contents.size();
				threadRows = contents.toArray(threadRows);
				if (threadRows.length > contents.size()){
					threadRows[contents.size()] = null;
				}
			}
		}
		return threadRows;
	}
	/**
	 * The first pass refetches single dirty cells of partly dirty rows and collects the span of
	 * wholly dirty rows. The second pass loads that span in one bulk call and stores each non-null
	 * row. For example, rows 3 and 7 wholly dirty give one request for rows 3..7, uncompressed
	 * under the default threshold. An interrupt returns the rows done so far and leaves the model
	 * queued.
	 */
	private MinMax rowOrientedClean(boolean fire){
		MinMax mmToClean = new MinMax();
		MinMax mmCleaned = new MinMax();
		final Row[] contents = threadRows(false);
		TableModel model = getModel();
		int modelRowCount = model==null?0:model.getRowCount();

		for (int i=0;getModel() != null && i<modelRowCount && i<contents.length && contents[i] != null;i++){
			if (clean.isInterrupted()){
				return mmCleaned;
			}
			if (contents[i].isDirty()){
				if (!contents[i].isAllDirty()){
					for (int j=0;j<contents[i].getValues().length;j++){
						if (contents[i].isDirty(j)){
							mmCleaned.widen(i);
							contents[i].setValue(j, model.getValueAt(i, j));
						}
					}
				} else {
					mmToClean.widen(i);
				}
			}
		}
		if (!mmToClean.isSet())
			return mmCleaned;
		// A span of max-min+1 rows larger than the threshold takes the compressed call.
		boolean compressed = mmToClean.getMax()-mmToClean.getMin()+1>getCompressionThreshold();
		Object [][] data = null;
		
		if (compressed){
			CompressedObject compObject = ((RowOrientedTableModel)model).getCompressedValuesAt(mmToClean.getMin(), mmToClean.getMax());
			data = (Object[][])compObject.getPayload();
		} else {
			data = ((RowOrientedTableModel)model).getValuesAt(mmToClean.getMin(), mmToClean.getMax());
		}
		for (int i=0;i<mmToClean.getMax()-mmToClean.getMin()+1;i++){
			if (clean.isInterrupted()){
				return mmCleaned;
			}
			if (data[i] != null){
				contents[i+mmToClean.getMin()].setValues(data[i]);
				mmCleaned.widen(i+mmToClean.getMin());
			}
		}		
		
		
		CleanModel(this);
		return mmCleaned;
		
	}
	
	/**
	 * Wholly dirty rows get a fresh array from ObjectArrayFactory filled cell by cell, and the old
	 * array goes back to the factory. Other rows refetch only their dirty cells in place. The
	 * model leaves the queue only after every row is visited.
	 */
	private MinMax vanillaClean(boolean fire){
		MinMax mmCleaned = new MinMax();
		final Row[] contents = threadRows(false);
		TableModel model = getModel();
		int modelRowCount = model==null?0:model.getRowCount();
		for (int itr=0;model != null && itr<modelRowCount && itr<contents.length && contents[itr] != null;itr++){
			if (clean.isInterrupted()){
				return mmCleaned;
			}
			Row r = contents[itr];
			int cc = getColumnCount();
			Object [] vals = ObjectArrayFactory.alloc(getColumnCount());
			if (r.isAllDirty()){
				for (int j=0;j<cc && model != null;j++){
					vals[j] = model.getValueAt(itr, j);
				}
				Object [] old = r.getValues();
				r.setValues(vals);
				ObjectArrayFactory.free(old);
				mmCleaned.widen(itr);
			} else {
				for (int j=0;j<cc && model !=null;j++){
					if (r.isDirty(j)){
						r.setValue(j, model.getValueAt(itr, j));
						mmCleaned.widen(itr);
					}
				}
			}
			if (fire && (itr % 200) == 0){
						if (mmCleaned.isSet()){
						}
					}
		}
		CleanModel(this);
		return mmCleaned;
	}
	
	/**
	 * Runs one pass in the Cleaning state and merges any pending shortcut range. When firing, it
	 * sends one rows-updated event from the lowest to the highest cleaned row. The event fires
	 * after returning to Ready, so listeners that read back are not blocked by the state.
	 */
	public boolean clean(boolean fire){
		
		MinMax mm = null;
		try {
			EnterState(State.Cleaning);
			mm = doClean(fire);
		} finally {
			ReturnToReady();
		}
		if (shortcutRows.isSet()){
			if (mm == null){
				mm = new MinMax();
			}
			int [] firstlast = shortcutRows.getAndReset();
			mm.widen(firstlast[0]);
			mm.widen(firstlast[1]);
		}
		if (fire && mm != null){
			if (mm.isSet()){
				fireTableRowsUpdated(mm.getMin(), mm.getMax());
			}
		}
		return true;
	}
	@Override
	public void waitTillFiltered() {
	}
	/**
	 * Walks down NestedTableModel wrappers until a FilteredTableModel takes the filter; any other
	 * model ignores it.
	 */
	private static void setFilter(TableModel model, int columnIndex, NestingFilter filter) {
		if (model instanceof FilteredTableModel){
			((FilteredTableModel)model).setFilter(columnIndex, filter);
		} else if (model instanceof NestedTableModel){
			setFilter(((NestedTableModel)model).getModel(), columnIndex, filter);
		}
	}
	public void setFilter(int columnIndex, NestingFilter filter) {
		setFilter(getModel(),columnIndex,filter);
	}
	private boolean filters [] = new boolean[0];
	/**
	 * Null when no FilteredTableModel is found along the nesting chain.
	 */
	private static NestingFilter getFilter(TableModel model, int columnIndex) {
		if (model instanceof FilteredTableModel){
			return ((FilteredTableModel) model).getFilter(columnIndex);
		} else if (model instanceof NestedTableModel){
			return getFilter(((NestedTableModel)model).getModel(), columnIndex);
		}
		return null;
	}
	public NestingFilter getFilter(int columnIndex) {
		return getFilter(getModel(), columnIndex);
	}
	

    public void sort(int column, boolean toggle){
    	sort(getModel(),column,toggle);
    }
    /**
     * Descends nested models until a SortedTableModel takes the sort; otherwise nothing happens.
     */
    private static void sort(TableModel model, int column, boolean addSort){
		if (model instanceof SortedTableModel){
    		((SortedTableModel) model).sort(column,addSort);
    	} else if (model instanceof NestedTableModel){
    		sort(((NestedTableModel)model).getModel(), column, addSort);
    	}
    }
    /**
     * Per-column sort state, rebuilt in structChanged and replaced by sort events; columns past
     * its end report None.
     */
    private SortedTableModel.Sort [] sorts = new SortedTableModel.Sort[0];
	public SortedTableModel.Sort getSort(int column) {
		return sorts.length > column? sorts[column] : SortedTableModel.Sort.None;
	}
	@Override
	protected void extraEvent(Object extra){
		if (extra instanceof XAbstractTableModel.ModelSetEvent){
			clean(false);
		} else if (extra instanceof FilteredTableModel.FilterEvent){
			filters = ((FilteredTableModel.FilterEvent) extra).getFilters();
		} else if (extra instanceof SortedTableModel.SortEvent){
			sorts = ((SortedTableModel.SortEvent) extra).getSort();
		}
		super.extraEvent(extra);
	}
	public boolean isFiltered(int columnIndex) {
		return filters != null && filters.length > columnIndex ? filters [columnIndex] : false;
	}

	public void addTableModelListener(TableModelListener l) {
		super.addTableModelListener(l);
	}
	public void removeTableModelListener(TableModelListener l) {
		super.removeTableModelListener(l);
	}
	
	/**
	 * Reads settings only from a first child element named cached. A compressionThreshold that is
	 * not an integer makes Integer.valueOf throw.
	 */
	public void fromXML(Node doc) {
		if (!(doc.getFirstChild() instanceof Element)){
			return;
		}
		Element cached = (Element)doc.getFirstChild();
		if (!"cached".equals(cached.getTagName())){
			return;
		}
		boolean cleanOnEventThread = Boolean.valueOf(cached.getAttribute("cleanOnEventThread"));
		int compressionThreshold = Integer.valueOf(cached.getAttribute("compressionThreshold"));
		if (compressionThreshold != getCompressionThreshold()){
			setCompressionThreshold(compressionThreshold);
		}
		// The XOR makes the setter run only when the stored flag differs.
		if (cleanOnEventThread ^ getCleanOnEventThread()){
			setCleanOnEventThread(cleanOnEventThread);
		}
		
	}
	/**
	 * Writes the two settings as attributes of a new cached element, the shape fromXML reads back.
	 */
	public void toXML(Node doc) {

		Element cached = doc.getOwnerDocument().createElement("cached");
		doc.appendChild(cached);
		cached.setAttribute("cleanOnEventThread", Boolean.toString(getCleanOnEventThread()));
		cached.setAttribute("compressionThreshold", Integer.toString(getCompressionThreshold()));
		
	}
}
