/*
 * A Swing TableModel base class that keeps listeners and delivers change events to them while
 * holding the model's lock (getLock). Each fire waits only a bounded time for that lock. Listeners
 * live in a synchronized set, and firing iterates an array snapshot of that set; add and remove
 * rebuild the snapshot under the lock. Each event kind uses one reused event object whose row
 * bounds, column and extra are overwritten on every call before firing. The index-list helpers
 * sort the indexes, group them into contiguous runs and fire one event per run.
 */
package com.altemex.util.model.table;

import com.altemex.util.rmi.ReentrantLock;
import com.altemex.util.rmi.ReentrantLockImpl;
import com.altemex.util.rmi.RemoteInvocationHandlerImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public abstract class AbstractTableModel implements TableModel {

	/**
	 * How long a fire waits for the lock before giving up: 10000 ms by default; subclasses may
	 * override.
	 */
	protected long maxWaitMilliseconds(){return 10000;}

	private final Set<TableModelListener> listeners = Collections.synchronizedSet(new HashSet<TableModelListener>());
	
	/**
	 * The array that fire loops iterate. It can hold trailing nulls when toArray reuses it (see
	 * checkDefunctListeners), which is why the single-event loop skips nulls.
	 */
	protected TableModelListener [] listenersSimple = new TableModelListener[0];
	private final ReentrantLock eventLock = new ReentrantLockImpl(true);
	/**
	 * One reused event covering the whole table, sent by fireTableDataChanged.
	 */
	private final TableModelEvent tme = new TableModelEvent(this);


	protected int getListenerCount()
	{
		return listeners.size();
	}
	
	
	/**
	 * Probes each snapshot listener with equals(null) and drops any whose call throws, then
	 * rebuilds the snapshot; callers hold the lock.
	 */
	private final void checkDefunctListeners()
	{
		for(int i=0;i<listenersSimple.length;i++)
			try{
				listenersSimple[i].equals(null);
			}catch(Exception e){
				listeners.remove(listenersSimple[i]);
				System.err.println("Removed a defunct listener from "+toString()+" -- "+e.getMessage());
			}			
		
		// toArray fills the passed array when it is large enough and nulls the slot after the last
		// element, so after a removal the old array can be reused with a null tail.
		listenersSimple = listeners.toArray(listenersSimple);
	}
	
	public void addTableModelListener(TableModelListener arg0) {

		try{
			getLock().lock();
			checkDefunctListeners();
			listeners.add(arg0);
			// After an add the set is larger than the old array, so toArray allocates a new array
			// unless checkDefunctListeners just removed entries.
			listenersSimple = listeners.toArray(listenersSimple);
		}finally{
			getLock().unlock();
		}
		
	}

	public void removeTableModelListener(TableModelListener arg0) {
		
		try{
			getLock().lock();
			checkDefunctListeners();
			listeners.remove(arg0);
			// A fresh empty array makes toArray size the snapshot exactly, leaving no null slots.
			listenersSimple = listeners.toArray(new TableModelListener[0]);
		}finally{
			getLock().unlock();
		}
		
	}
	
	/**
	 * Exposed so that code mutating the model can hold the same lock and keep fires from running
	 * in between.
	 */
	public ReentrantLock getLock() { return eventLock; }
	
	public boolean fireTableDataChanged() {
		return fireTableChanged(tme);
	}
	
	/**
	 * When true, lock timeouts and interrupts are logged to stderr, with both threads' stacks on
	 * timeout; subclasses can return false to silence this.
	 */
	protected boolean isLockContentionCritical() { return true; }

	/**
	 * Returns true only if the lock was acquired and every listener was called. A listener that
	 * throws is removed through removeTableModelListener, which re-enters the lock this thread
	 * already holds, and the loop goes on with the remaining listeners.
	 */
	protected boolean fireTableChanged(TableModelEvent e) {
		boolean locked = false;
		try {
			//Clear any pending interrupt before waiting for the lock.
			Thread.interrupted();
			if(locked=getLock().tryLock(maxWaitMilliseconds(),TimeUnit.MILLISECONDS))
			{
				
				// The for-each reads listenersSimple once, so a removal during the loop swaps the
				// field but leaves this iteration unchanged.
				for(TableModelListener listener:listenersSimple)
				{
					try{
						if(listener!=null)
							listener.tableChanged(e);
					}catch(Throwable t)
					{
						try{
							removeTableModelListener(listener);
							System.err.println("Removed a listener firing a "+e+" on thread "+Thread.currentThread());
							t.printStackTrace();
						}catch(Throwable th){
							System.err.println(this+" removing a listener.");
							th.printStackTrace();
						}
						
					}
				}
					
				return true;
			}else{
				if(isLockContentionCritical()){
					System.err.println(Thread.currentThread().getName()+" Unable to acquire (held by \""+getLock().getOwnerName()+"\") lock after "+maxWaitMilliseconds()+"ms to fire TableModelEvent:"+e);
					System.err.println("----- "+Thread.currentThread().getName()+" STACK -----");
					Thread.dumpStack();
					System.err.println("----- "+getLock().getOwnerName()+" STACK -----");
					StackTraceElement [] trace = getLock().getOwnerStackTrace();
					for(int i=0;i<trace.length;i++)
						System.err.println("\t"+trace[i].toString());
				}
			}
				
		} catch (InterruptedException ie) {
			if(isLockContentionCritical())
				System.err.println("Interrupted waiting for Lock to fire TableModelEvent:"+e);
			return false;
		}
		finally{
			// Unlocks only when tryLock succeeded, so a timeout or interrupt never releases a lock
			// this thread does not hold.
			if(locked)
				getLock().unlock();
		}
		return false;
	}
	
	/**
	 * Sends every event to every listener during one lock hold, so listeners see the batch in
	 * order with no other fire in between; this variant waits a fixed 10000 ms and does not clear
	 * the interrupt flag first.
	 */
	protected boolean fireTableChanged(TableModelEvent [] events)
	{
		TableModelEvent e = null;
		boolean locked=false;
		try{
			if(locked=getLock().tryLock(10000,TimeUnit.MILLISECONDS))
			{
				
				// Local copy so that listeners removed mid-batch do not change the array used for
				// the remaining events.
				TableModelListener [] listeners = listenersSimple;
				for(int i=0;i<events.length;i++)
				{
					e = events[i];
					for(TableModelListener listener:listeners)
					{
						try{
							listener.tableChanged(e);						
						}catch(Throwable t)
						{
							try{
								removeTableModelListener(listener);
								System.err.println("Removed a listener firing a "+e+" on thread "+Thread.currentThread());
								t.printStackTrace();
							}catch(Throwable th){
								System.err.println(this+" removing a listener.");
								th.printStackTrace();
							}
						}
					}
				}
				return true;
			}else{
				if(isLockContentionCritical()){
					System.err.println("Unable to acquire lock to fire TableModelEvent:"+e);
				}
			}
		}catch(InterruptedException ie)
		{
			if(isLockContentionCritical()){			
				System.err.println("Interrupted waiting for Lock to fire TableModelEvent:"+e);
			}
			return false;
		}finally{
			if(locked)
				getLock().unlock();							
		}
		return false;
	}
	
	/**
	 * Reused event for fireTableStructureChanged; unlike the row events, it is never modified.
	 */
	private final XTableModelEvent structureChangedEvent = new XTableModelEvent(this,TableModelEvent.ALL_COLUMNS);
	//Row bounds are placeholders; they are set before each event is fired.
	private final XTableModelEvent rowsUpdatedEvent = new XTableModelEvent(this, -5,-5,TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE);
	private final XTableModelEvent rowsInsertedEvent = new XTableModelEvent(this, -5,-5,TableModelEvent.ALL_COLUMNS,TableModelEvent.INSERT);
	private final XTableModelEvent rowsDeletedEvent = new XTableModelEvent(this, -5,-5,TableModelEvent.ALL_COLUMNS,TableModelEvent.DELETE);

	static {
		// Runs once at class load and registers ReentrantLock.class with
		// RemoteInvocationHandlerImpl.doNotSerialize.
		RemoteInvocationHandlerImpl.doNotSerialize(ReentrantLock.class);
	}
	
	public boolean fireTableStructureChanged() {
		return fireTableChanged(structureChangedEvent);
	}

	public boolean fireTableRowsInserted(int firstRow, int lastRow) {
		rowsInsertedEvent.setFirstRow(firstRow);
		rowsInsertedEvent.setLastRow(lastRow);
		// Extra is reset so a value from an earlier call does not ride along on this event.
		rowsInsertedEvent.setExtra(null);
		return fireTableChanged(rowsInsertedEvent);		
	}

	public boolean fireTableRowsUpdated(int firstRow, int lastRow) {
		return fireTableRowsUpdated(firstRow, lastRow, TableModelEvent.ALL_COLUMNS);
	}

	public boolean fireTableRowsUpdated(int firstRow, int lastRow, int column) {
		rowsUpdatedEvent.setFirstRow(firstRow);
		rowsUpdatedEvent.setLastRow(lastRow);
		rowsUpdatedEvent.setColumn(column);
		rowsUpdatedEvent.setExtra(null);
		return fireTableChanged(rowsUpdatedEvent);		
	}
	
	public boolean fireTableRowsUpdated(int firstRow, int lastRow, int column, Object extra) {
		rowsUpdatedEvent.setFirstRow(firstRow);
		rowsUpdatedEvent.setLastRow(lastRow);
		rowsUpdatedEvent.setColumn(column);
		rowsUpdatedEvent.setExtra(extra);
		return fireTableChanged(rowsUpdatedEvent);		
	}

	public boolean fireTableRowsDeleted(int firstRow, int lastRow, Object extra) {
		rowsDeletedEvent.setFirstRow(firstRow);
		rowsDeletedEvent.setLastRow(lastRow);
		rowsDeletedEvent.setExtra(extra);
		return fireTableChanged(rowsDeletedEvent);
	
	}
	public boolean fireTableRowsDeleted(int firstRow, int lastRow) {
		
		
		return fireTableRowsDeleted(firstRow, lastRow, null);
	}
	public boolean fireTableRowsUpdated(Integer [] indexes)
	{
		return fireTableRowsUpdated(Arrays.asList(indexes));
	}
	
	/**
	 * Collapses the indexes into one min..max range, so rows between them are reported too:
	 * [3,9,5] fires 3..9. Null or empty returns true without firing.
	 */
	public boolean fireTableRowsUpdated(List<Integer> indexes)
	{
		if(indexes==null || indexes.size()<=0)
			return true;
		int first=Integer.MAX_VALUE;
		int last=Integer.MIN_VALUE;
		for(int i:indexes)
		{
			first = Math.min(first,i);
			last = Math.max(last,i);
		}
		return fireTableRowsUpdated(first,last);
	}
	
	/**
	 * Arrays.asList is backed by the caller's array, so the sort in the List overload reorders
	 * that array in place.
	 */
	public boolean fireTableRowsInserted(Integer [] indexes)
	{
		return fireTableRowsInserted(Arrays.asList(indexes));
	}
	
	/**
	 * Sorts, then fires one insert per ascending contiguous run, e.g. [7,2,8,3,4] fires 2..4 and
	 * then 7..8. Only the last run's result is returned. A RuntimeException is thrown if the run
	 * lengths do not add up to the index count. Null or empty returns true without firing.
	 */
	public boolean fireTableRowsInserted(List<Integer> indexes)
	{
		if(indexes==null || indexes.size()==0)
			return true;
		Collections.sort(indexes);
		
		int firstContigRow = indexes.get(0), lastContigRow = indexes.get(0),rowsAffected=0;
	
		for(int i=1;i<indexes.size();i++)
		{
			int row = indexes.get(i);
			if(row != lastContigRow+1)
			{				
				// Closes the finished run: it adds lastContigRow-firstContigRow+1 rows and fires
				// it before starting a new run at row.
				rowsAffected+=lastContigRow-firstContigRow+1;
				fireTableRowsInserted(firstContigRow,lastContigRow);
				firstContigRow=lastContigRow=row;				
			}else{
				lastContigRow = row;
			}
		}
		rowsAffected+=lastContigRow-firstContigRow+1;
		boolean result = fireTableRowsInserted(firstContigRow,lastContigRow);
		if(rowsAffected!=indexes.size())
			throw new RuntimeException("AbstractTableModel did not fire the right number of inserts "+rowsAffected+" vs "+indexes.size());
		return result;
				
	}
	
	
	
	
	
	
	public boolean fireTableRowsDeleted(Integer [] indexes)
	{
		return fireTableRowsDeleted(Arrays.asList(indexes));
	}
	
	/**
	 * Fires deletes from the highest run down, so deleting a run never shifts the indexes of runs
	 * still to be fired: [2,3,4,7,8] fires 7..8 and then 2..4. Here firstContigRow is the high end
	 * of a run and lastContigRow the low end.
	 */
	public boolean fireTableRowsDeleted(List<Integer> indexes)
	{
		if(indexes==null || indexes.size()==0)
			return true;
		Collections.sort(indexes);
		
		int firstContigRow = indexes.get(indexes.size()-1), lastContigRow = indexes.get(indexes.size()-1),rowsAffected=0;
	
		for(int i=indexes.size()-2;i>=0;i--)
		{
			int row = indexes.get(i);
			if(row != lastContigRow-1)
			{				
				rowsAffected+=firstContigRow-lastContigRow+1;
				fireTableRowsDeleted(lastContigRow,firstContigRow);
				firstContigRow=lastContigRow=row;				
			}else{
				lastContigRow = row;
			}
		}
		rowsAffected+=firstContigRow-lastContigRow+1;
		boolean result = fireTableRowsDeleted(lastContigRow,firstContigRow);
		if(rowsAffected!=indexes.size())
			throw new RuntimeException("AbstractTableModel did not fire the right number of deletes "+rowsAffected+" vs "+indexes.size());
		return result;
				
	}
	
	/**
	 * Prints every cell to stderr, with cells separated by tabs and one line per row.
	 */
	public void dumpContents() {
		for(int i=0;i<getRowCount();i++)
		{
			for(int j=0;j<getColumnCount();j++)
			{
				System.err.print(getValueAt(i, j));
				System.err.print('\t');
			}
			System.err.println();
		}
		
	}
	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}
	
	
	/**
	 * Returns the first column whose name equals the argument exactly, or -1 when none matches.
	 */
	public int indexOfColumn(String column)
	{
		for(int i = 0;i<getColumnCount();i++)
		{
			if(getColumnName(i).equals(column))
				return i;
		}
		return -1;
	}	
	
	
	
	
	
	
	
}
