/*
 * Presents a filtered view of another TableModel. viewToModel holds, in ascending order, the model
 * row shown at each view row, and each column may hold a NestingFilter that a model row must pass
 * to be shown. Changes from the underlying model arrive through preTableChanged, which routes
 * inserts, deletes and updates to insert, delete and update so the list stays sorted and shifted
 * in step with the model. setFilter swaps a filter on a worker thread that rebuilds the view
 * between start and done FilterEvents; the filtering flag and waitingToFilter count, guarded by
 * this object's monitor, serialise those workers.
 */
package com.altemex.util.model.table;

import com.altemex.util.HashedArrayList;
import com.altemex.util.HashedList;
import com.altemex.util.gui.filter.NestingFilter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FilteredTableModelImpl extends XAbstractTableModel implements FilteredTableModel, TableModelListener, StorableTableModel{
	/**
	 * Must stay sorted ascending, since getWouldBeOverlyingModelRow binary-searches it; every
	 * access is synchronized on the list itself.
	 */
	private final HashedList<Integer> viewToModel = new HashedArrayList<Integer>();
	/**
	 * One slot per model column, null meaning no filter; restruct resizes it when the column count
	 * changes.
	 */
	private NestingFilter[] filters = new NestingFilter[0];
	private boolean summaryRow;
	private boolean filtering;
	/**
	 * Counts setFilter callers blocked behind a running worker, so waitTillFiltered does not
	 * return in the gap between two workers.
	 */
	private int waitingToFilter;

	/**
	 * Snapshot, taken at construction, of which columns count as filtered per isFiltered, plus
	 * whether filtering is starting or done.
	 */
	public static class FilterEventImpl implements FilterEvent{
		private final boolean[] filters;
		private final boolean starting;
		public FilterEventImpl(FilteredTableModel fmodel, boolean starting){
			boolean[] filters = new boolean[fmodel.getColumnCount()];
			for (int i=0; i<filters.length; i++){
				filters[i] = fmodel.isFiltered(i);
			}
			this.filters = filters;
			this.starting = starting;
		}
		public boolean[] getFilters() {
			return filters;
		}
		public boolean getStarting() {
			return starting;
		}
		public String toString(){
			return (this.getStarting()? "StartFilter:" : "DoneFilter") + Arrays.toString(filters);
		}
 	}
	
	public int getUnderlyingModelRow(int row){
		// Negative rows and Integer.MAX_VALUE (the "all rows" marker) pass through unmapped; a
		// view row past the end maps to -1.
		if (row < 0 || Integer.MAX_VALUE == row){
			return row;
		}
		synchronized(viewToModel){
			if (row >= viewToModel.size())
				return -1;
			return viewToModel.get(row);
		}
	}
	
	/**
	 * Returns the sorted insertion point for a model row that is not shown. For [2,5,9] and row 6,
	 * binarySearch gives -3, so the result is 2. A row that is present gives a negative result
	 * instead (row 5 gives -2).
	 */
	int getWouldBeOverlyingModelRow(int row){
		if (row < 0 || Integer.MAX_VALUE == row){
			return row;
		}
		synchronized(viewToModel){
			return - Collections.binarySearch(viewToModel, row) - 1;
		}
	}
	
	/**
	 * Returns the view row showing this model row, or -1 if it is filtered out.
	 */
	public int getOverlyingModelRow(int row){
		if (row < 0 || Integer.MAX_VALUE == row){
			return row;
		}
		synchronized(viewToModel){
			return viewToModel.indexOf(row);
		}
	}	
	
	public FilteredTableModelImpl(TableModel model, boolean summaryRow){	
		this.summaryRow = summaryRow;
		setModel(model);
	}
	
	/**
	 * Copies existing filters into an array sized to the model's column count; extra columns start
	 * unfiltered and surplus filters are dropped.
	 */
	private void restruct(){
		if (getModel() != null){
			NestingFilter[] filters = new NestingFilter[getModel().getColumnCount()];
			if (this.filters != null){
				for (int i=0; i<this.filters.length && i < filters.length; i++){
					filters[i] = this.filters[i];
				}
				this.filters = filters;
			}
		}
	}
	

	/**
	 * Lets callers of the asynchronous setFilter wait for the result; an interrupt is printed and
	 * the wait resumes.
	 */
	public void waitTillFiltered(){
		synchronized (this){
			while (filtering || waitingToFilter > 0){
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void setFilter(final int columnIndex, final NestingFilter filter) {
		synchronized (this){
			// Only one worker may run at a time; the counter marks this caller as pending while it
			// waits its turn.
			while (filtering){
				waitingToFilter++;
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				waitingToFilter--;
			}
			// An equal filter (null-safe) needs no rebuild, but other waiters are still woken,
			// since this caller may have consumed a notification.
			if ((null == filter) ? (null == filters[columnIndex]) : filter.equals(filters[columnIndex])) {
				notifyAll();
				return;
			}
			filtering = true;
		}
		new Thread(new Runnable(){

			@Override
			public void run() {
				try{
					fireExtraEvent(new FilterEventImpl(FilteredTableModelImpl.this, true));
					// The filter change and full rebuild run under the model lock; events fire
					// outside it, and the finally block always clears the flag and wakes waiters.
					getLock().lock();
					filters[columnIndex] = filter;
					// Integer.MAX_VALUE forces a full rebuild followed by fireTableDataChanged.
					update(0, Integer.MAX_VALUE, true, -1);
				} finally{
					getLock().unlock();
					fireExtraEvent(new FilterEventImpl(FilteredTableModelImpl.this, false));
					synchronized (FilteredTableModelImpl.this){
						filtering = false;
						FilteredTableModelImpl.this.notifyAll();
					}
				}
			}
			
		}, "setFilter Worker").start();
	}

	public NestingFilter getFilter(int columnIndex) {
		return filters != null && filters.length > columnIndex ? filters[columnIndex] : null;
	}

	
	/**
	 * With a summary row, model row 0 always passes; otherwise each column's non-null filter must
	 * accept the cell, stopping at the first failure.
	 */
	public boolean rowPasses(int modelRow){		
		boolean pass = true;
		
		if (summaryRow && modelRow == 0){
			return true;
		}
		
		for (int j = 0; pass && j < getModel().getColumnCount(); j++){
			pass = pass && (filters[j] == null || filters[j].passesFilter(getModel().getValueAt(modelRow, j)));
		}
		return pass;
	}
	
	/**
	 * When a model is supplied, resizes the filters and rebuilds the view without firing events.
	 */
	protected void modelSet(TableModel model, boolean structChanged){	
		if (model != null){
			restruct();
			update(0, Integer.MAX_VALUE, false, -1);	
		}
	}
	
    @Override
    public int getRowCount() {
    	synchronized(viewToModel){
    		return viewToModel.size();
    	}
    }
    
	/**
	 * Reused buffer of the view positions of inserted rows; it is cleared after each call.
	 */
	private List<Integer> insertIndexes = new ArrayList<Integer>();
	/**
	 * Expects the model to already contain rows firstRow..lastRow. E.g. view [0,2,5], insert 2..3:
	 * position 1, shift gives [0,4,7], and if both new rows pass the view becomes [0,2,3,4,7].
	 */
	public void insert(int firstRow, int lastRow, boolean events){
		synchronized(viewToModel){
			//for each row from viewTable.getRowCount to viewRow, increment
			int firstViewRow = getOverlyingModelRow(firstRow);	
			firstViewRow = firstViewRow < 0 ? getWouldBeOverlyingModelRow(firstRow) : firstViewRow;
			if (firstViewRow < 0){
				// Diagnostic only: indexOf missed the row yet binarySearch found it, so no
				// insertion point is available.
				System.err.println("binarySearch found what indexOf("+firstRow+") could not .. BS("+firstRow+")=" +  Collections.binarySearch(viewToModel, firstRow) + ",IO("+firstRow+")=" + viewToModel.indexOf(firstRow) );
			}
			// Walks backwards, shifting every shown model index at or after the insertion point up
			// by the number of inserted rows.
			for (int i=viewToModel.size()-1; i>=firstViewRow; i--){//increment all by the inserted count
				viewToModel.set(i, viewToModel.get(i) + (lastRow-firstRow+1)); 
			}
			for (int i=firstRow; i<=lastRow; i++){
				if (rowPasses(i)){
					insertIndexes.add(firstViewRow);
					viewToModel.add(firstViewRow++, i);
				}		
			}
			// Called once after the whole batch instead of after each change.
			viewToModel.reIndex();
		}
		if (events)
			fireTableRowsInserted(insertIndexes);
		insertIndexes.clear();
	}
	
	

	private List<Integer> deleteIndexes = new ArrayList<Integer>();
	/**
	 * E.g. view [0,2,3,4,7], delete 2..3: both removals happen at view 1, giving [0,4,7] and
	 * recorded indexes [1,1]; the insertion point of 2 is 1, so shifting down by 2 gives [0,2,5].
	 */
	public void delete(int firstRow, int lastRow, boolean events){
		synchronized(viewToModel){
			for (int i=firstRow; i<=lastRow; i++){
				int iView = getOverlyingModelRow(i);
				
				if (iView >= 0){
					viewToModel.remove(iView);
					deleteIndexes.add(iView);
				}
			}
			int firstViewRow = getOverlyingModelRow(firstRow);		
			firstViewRow = firstViewRow < 0 ? getWouldBeOverlyingModelRow(firstRow) : firstViewRow;
			for (int i=firstViewRow; i<viewToModel.size(); i++){//for each >= row, decrement
				viewToModel.set(i, viewToModel.get(i) - (lastRow-firstRow+1));
			}
			viewToModel.reIndex();
		}
		if(events)
			fireTableRowsDeleted(deleteIndexes);
		deleteIndexes.clear();
	}

	/**
	 * Re-tests model rows firstRow..lastRow against the filters; column -1 means any column, and a
	 * change in an unfiltered column cannot alter visibility, so it is skipped. Integer.MAX_VALUE
	 * as lastRow clears the view and rescans every model row.
	 */
	public void update(int firstRow, int lastRow, boolean events, int column){
		boolean mutated = false;


		int originalRowCount;
		int newRowCount;
		synchronized(viewToModel){
			originalRowCount = getRowCount();

			if (-1 == column || getFilter(column) != null){
				if (Integer.MAX_VALUE == lastRow){
					viewToModel.clear();
					mutated = true;
				}
				int rowCount = getModel().getRowCount();
				for (int i = firstRow; i <= (Integer.MAX_VALUE == lastRow ? rowCount-1 : lastRow); i++){
					int viewRow = getOverlyingModelRow(i);
					if (rowPasses(i)){
						if (viewRow < 0){
							viewToModel.add(getWouldBeOverlyingModelRow(i),i);
							mutated = true;
						}
					}else{
						if (viewRow >=0){
							viewToModel.remove(viewRow);
							mutated = true;
						}
					}
				}
			}

			if (mutated)
				viewToModel.reIndex();

			newRowCount = getRowCount();
		}

		if(events){
			if(Integer.MAX_VALUE == lastRow){
				fireTableDataChanged();
			}else if (mutated){
				// After a partial change only the row count difference is reported, at the top,
				// followed by a full-table update. E.g. 5 rows down to 3 fires deleted 0..1.
				if (originalRowCount > newRowCount){
					fireTableRowsDeleted(0, originalRowCount-newRowCount-1);					
				}else if (originalRowCount < newRowCount){
					fireTableRowsInserted(0, newRowCount - originalRowCount -1);
				}
				if (newRowCount > 0)
					fireTableRowsUpdated(0, Integer.MAX_VALUE, column);
				
			}else{
				// Nothing moved, so the model range is narrowed to its first and last visible rows
				// and reported as updated; if none are visible, no event fires.
				int viewFirstRow = getOverlyingModelRow(firstRow);
				int viewLastRow = -1;
				while (viewFirstRow < 0 && firstRow <= lastRow)
					viewFirstRow = getOverlyingModelRow(++firstRow);
				if (firstRow <= lastRow){
					viewLastRow = getOverlyingModelRow(lastRow);
					while (viewLastRow < 0 && lastRow >= firstRow)
						viewLastRow = getOverlyingModelRow(--lastRow);
					if (lastRow >= firstRow)
						fireTableRowsUpdated(viewFirstRow, viewLastRow, column);
				}
			}
		}
	}

	@Override
	public TableModelEvent preTableChanged(TableModelEvent e) {
		// type outside TableModelEvent's INSERT/UPDATE/DELETE
		if ( e.getType() == -2){
			return super.preTableChanged(e);
		}
		// A -1 row (header or structure change) resizes the filters and rebuilds silently, then
		// defers to the superclass.
		if ( -1 == e.getFirstRow() || -1 == e.getLastRow()){
			restruct();
			update(0, Integer.MAX_VALUE, false, e.getColumn());
			return super.preTableChanged(e);
		}
		switch(e.getType()){
			case TableModelEvent.DELETE:
				delete(e.getFirstRow(), e.getLastRow(), true);
				break;
			case TableModelEvent.INSERT:
				insert(e.getFirstRow(), e.getLastRow(), true);
				break;
			case TableModelEvent.UPDATE:
				update(e.getFirstRow(), e.getLastRow(), true, e.getColumn());
				break;
		}
		// Row events were already fired in view terms by insert, delete or update, so null is
		// returned instead of the superclass's result.
		return null;
	}
		
	public boolean isFiltered(int columnIndex){
		NestingFilter nf = getFilter(columnIndex);
		// A filter with no nested filters does not count as filtering.
		if (nf != null && nf.getFilters().size() > 0){
			return true;
		}else{
			return false;
		}
	}

	public void fromXML(Node doc) {
		Element filtered = (Element)doc.getFirstChild();
		summaryRow = Boolean.valueOf(filtered.getAttribute("summaryRow"));
		NodeList filters = filtered.getElementsByTagName("top-filter");
		// Clears every column first; each setFilter runs on its own worker, and later calls wait
		// for earlier ones to finish.
		for (int i=0; i<getColumnCount(); i++)
			setFilter(i, null);
		for (int i=0; i<filters.getLength(); i++){
			int idx = Integer.valueOf(((Element)filters.item(i)).getAttribute("index"));
			String clazz = ((Element)filters.item(i)).getAttribute("clazz");
			try {
				// Each filter class needs a public no-argument constructor; if one fails, it is
				// printed and skipped, and the other filters still load.
				Class<?> clazzC = Class.forName(clazz);
                Constructor<?> cons = clazzC.getConstructor();
                NestingFilter f = (NestingFilter) cons.newInstance();
                f.fromXML(filters.item(i));
                setFilter(idx, f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void toXML(Node doc) {
		Element filtered = doc.getOwnerDocument().createElement("filtered");
		doc.appendChild(filtered);
		filtered.setAttribute("summaryRow", Boolean.toString(summaryRow));
		// Unfiltered columns are not written; on reading, fromXML leaves them null.
		for (int i=0; i<filters.length; i++){
			if (filters[i]!=null){
				Element filter = (Element)doc.getOwnerDocument().createElement("top-filter");
				filter.setAttribute("index", Integer.toString(i));
				filtered.appendChild(filter);
				filter.setAttribute("clazz", filters[i].getClass().getCanonicalName());
				filters[i].toXML(filter);
			}
		}
	}
	
}
