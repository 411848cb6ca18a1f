/*
 * Maintains a filtered view of a wrapped TableModel: viewToModel maps each visible (view) row to
 * its model row and is kept in ascending model order, so binary search gives insertion points.
 * Model change events reach preTableChanged and are turned into insert, update or delete steps on
 * that mapping, which fire row events in view coordinates. setFilter refilters on a worker thread
 * under getLock() and brackets the work with start and done FilterEventImpl events. The monitor on
 * this, the filtering flag and the waitingToFilter counter make filter changes run one at a time
 * and let waitTillFiltered block until they finish. Filters and the summaryRow flag can be saved
 * to and restored from XML.
 */
package com.telletro.prop.model.table;

import com.telletro.prop.gui.filter.NestingFilter;
import com.telletro.prop.util.HashedArrayList;
import com.telletro.prop.util.HashedList;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class FilteredTableModelImpl extends XAbstractTableModel implements FilteredTableModel, TableModelListener, StorableTableModel {

	/**
	 * Records, when it is built, which columns report isFiltered, and whether the event marks the
	 * start or the end of a refilter.
	 */
	public static class FilterEventImpl implements FilteredTableModel.FilterEvent {
		private final boolean[] filters;
		private final boolean starting;

		public FilterEventImpl(FilteredTableModel fmodel, boolean starting) {
			boolean[] filters = new boolean[fmodel.getColumnCount()];
			for (int i = 0; i < filters.length; i++) {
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
		public String toString() {
			return ((getStarting()) ? "StartFilter:" : "DoneFilter") + Arrays.toString(filters);
		}
	}

	/**
	 * Index is the view row and value is the model row, in ascending order. Every read and write
	 * holds this list's monitor.
	 */
	private final HashedList<Integer> viewToModel = new HashedArrayList<Integer>();

	/**
	 * Negative values and Integer.MAX_VALUE are sentinels and pass through unchanged. For example,
	 * with mapping [0,3,5], view row 1 gives model row 3 and view row 5 gives -1.
	 */
	public int getUnderlyingModelRow(int row) {
		if ((row < 0) || (Integer.MAX_VALUE == row))
			return row;
		synchronized (viewToModel) {
			if (row >= viewToModel.size())
				return -1;
			return viewToModel.get(row);
		}
	}
	/**
	 * Only meaningful when the model row is not in the view. With [0,3,5], row 4 gives
	 * binarySearch -3, so the result is 2. A present row 3 would give -2.
	 */
	int getWouldBeOverlyingModelRow(int row) {
		if ((row < 0) || (Integer.MAX_VALUE == row))
			return row;
		synchronized (viewToModel) {
			// convert the binary search result into the insertion point
			return -Collections.binarySearch(viewToModel, row) - 1;
		}
	}
	/**
	 * Returns -1 when the model row is filtered out.
	 */
	public int getOverlyingModelRow(int row) {
		if ((row < 0) || (Integer.MAX_VALUE == row))
			return row;
		synchronized (viewToModel) {
			return viewToModel.indexOf(row);
		}
	}
	public FilteredTableModelImpl(TableModel model, boolean summaryRow) {
		this.summaryRow = summaryRow;
		setModel(model);
	}

	/**
	 * Resizes filters to the model's current column count and copies existing filters by index.
	 * New columns get null, and filters on dropped columns are lost.
	 */
	private void restruct() {
		if (getModel() != null) {
			NestingFilter[] filters = new NestingFilter[getModel().getColumnCount()];
			if (this.filters != null) {
				for (int i = 0; i < this.filters.length && i < filters.length; i++) {
					filters[i] = this.filters[i];
				}
				this.filters = filters;
			}
		}
	}

	/**
	 * When set, model row 0 is always shown regardless of filters.
	 */
	private boolean summaryRow;
	/**
	 * True while a setFilter worker thread is running.
	 */
	private boolean filtering;
	/**
	 * Number of setFilter calls blocked while waiting for a running worker.
	 */
	private int waitingToFilter;

	/**
	 * Returns only when no worker runs and no setFilter is queued. An interrupt is printed and the
	 * wait continues.
	 */
	public void waitTillFiltered() {
		synchronized (this) {
			while (filtering || waitingToFilter > 0) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Waits for any running worker, counting itself so waitTillFiltered cannot return in between.
	 * A filter equal to the current one returns without starting a worker. Otherwise filtering is
	 * set before leaving the monitor, so the next caller waits.
	 */
	public void setFilter(final int columnIndex, final NestingFilter filter) {
		synchronized (this) {
			while (filtering) {
				waitingToFilter++;
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				waitingToFilter--;
			}
			// compare with the filter that the last worker has set; wake waitTillFiltered, which counted this call
			if ((filter == null) ? (filters[columnIndex] == null) : filter.equals(filters[columnIndex])) {
				notifyAll();
				return;
			}
			filtering = true;
		}

		// Fires the start event, installs the filter and rebuilds under the lock. The finally
		// block always unlocks, fires the done event, clears the flag and wakes all waiters.
		new Thread(new Runnable() {
			public void run() {
				try {
					fireExtraEvent(new FilterEventImpl(FilteredTableModelImpl.this, true));
					getLock().lock();
					filters[columnIndex] = filter;
					// Column -1 forces a full rebuild even if the new filter is null. lastRow
					// MAX_VALUE makes update fire tableDataChanged.
					update(0, Integer.MAX_VALUE, true, -1);

				}
				finally {
					getLock().unlock();
					fireExtraEvent(new FilterEventImpl(FilteredTableModelImpl.this, false));
					synchronized (FilteredTableModelImpl.this) {
						filtering = false;
						FilteredTableModelImpl.this.notifyAll();
					}
				}
			}
		}, "setFilter Worker").start();
	}

	/**
	 * Returns null for a column index past the filter array.
	 */
	public NestingFilter getFilter(int columnIndex) {
		return ((filters != null) && (filters.length > columnIndex)) ? filters[columnIndex] : null;
	}
	/**
	 * ANDs every column's filter over the model value, where a null filter passes. The loop stops
	 * at the first failing column.
	 */
	public boolean rowPasses(int modelRow) {
		boolean pass = true;
		if (summaryRow && (modelRow == 0))
			return true;
		for (int j = 0; pass && j < getModel().getColumnCount(); j++) {
			pass = pass && ((filters[j] == null) || filters[j].passesFilter(getModel().getValueAt(modelRow, j)));
		}
		return pass;
	}
	/**
	 * When a new model is set, resizes the filters and rebuilds the whole mapping without firing
	 * events.
	 */
	protected void modelSet(TableModel model, boolean structChanged) {
		if (model != null) {
			restruct();
			update(0, Integer.MAX_VALUE, false, -1);
		}
	}
	public int getRowCount() {
		synchronized (viewToModel) {
			return viewToModel.size();
		}
	}

	/**
	 * Reused buffers of view indexes for the next event, cleared after each insert or delete.
	 */
	private List<Integer> insertIndexes = new ArrayList<Integer>();
	private List<Integer> deleteIndexes = new ArrayList<Integer>();
	/**
	 * With mapping [0,3,5], inserting model rows 3..4 finds view position 1 and shifts the later
	 * entries to [0,5,7]. If both new rows pass, the mapping becomes [0,3,4,5,7] and insertIndexes
	 * holds [1,2].
	 */
	public void insert(int firstRow, int lastRow, boolean events) {
		synchronized (viewToModel) {
			int firstViewRow = getOverlyingModelRow(firstRow);
			firstViewRow = (firstViewRow < 0) ? getWouldBeOverlyingModelRow(firstRow) : firstViewRow;
			if (firstViewRow < 0)
				System.err.println("binarySearch found what indexOf("+firstRow+") could not .. BS("+firstRow+")=" + Collections.binarySearch(viewToModel, firstRow) + ",IO(" + firstRow + ")=" + viewToModel.indexOf(firstRow));
			// first, shift the model indexes of the rows after the insertion point
			for (int i = viewToModel.size() - 1; i >= firstViewRow; i--) {
				viewToModel.set(i, viewToModel.get(i) + (lastRow - firstRow + 1));
			}

			// Passing new rows take consecutive view positions, which keeps the mapping ascending.
			for (int i = firstRow; i <= lastRow; i++) {
				if (rowPasses(i)) {
					insertIndexes.add(firstViewRow);
					viewToModel.add(firstViewRow++, i);
				}
			}
			viewToModel.reIndex();
		}
		if (events) {
			fireTableRowsInserted(insertIndexes);
		}
		insertIndexes.clear();
	}

	/**
	 * Removes the visible rows from the last to the first, then shifts later model indexes down.
	 * From [0,3,4,5,7], deleting rows 3..4 gives [0,5,7] and deleteIndexes [2,1]. The insertion
	 * point 1 then shifts the result to [0,3,5].
	 */
	public void delete(int firstRow, int lastRow, boolean events) {
		synchronized (viewToModel) {
			for (int i = lastRow; i >= firstRow; i--) {
				int iView = getOverlyingModelRow(i);
				if (iView >= 0) {
					viewToModel.remove(iView);
					deleteIndexes.add(iView);
				}
			}

			int firstViewRow = getOverlyingModelRow(firstRow);
			firstViewRow = (firstViewRow < 0) ? getWouldBeOverlyingModelRow(firstRow) : firstViewRow;
			for (int i = firstViewRow; i < viewToModel.size(); i++) {
				viewToModel.set(i, viewToModel.get(i) - (lastRow - firstRow + 1));
			}
			viewToModel.reIndex();
		}
		if (events) {
			fireTableRowsDeleted(deleteIndexes);
		}
		deleteIndexes.clear();
	}

	/**
	 * Column -1 means all columns. A column with no filter cannot change which rows are visible,
	 * so the mapping is left alone. lastRow MAX_VALUE clears the mapping and retests every model
	 * row. A bounded range adds or removes each row at its insertion point.
	 */
	public void update(int firstRow, int lastRow, boolean events, int column) {
		boolean mutated = false;
		int originalRowCount, newRowCount;
		synchronized (viewToModel) {
			originalRowCount = getRowCount();
			if (column == -1 || getFilter(column) != null) {
				if (Integer.MAX_VALUE == lastRow) {
					viewToModel.clear();
					mutated = true;
				}
				int rowCount = getModel().getRowCount();
				// walk all the new rows, checking if they pass the filter or not
				for (int i = firstRow; i <= ((Integer.MAX_VALUE == lastRow) ? (rowCount - 1) : lastRow); i++) {
					// is this row in the view
					int viewRow = getOverlyingModelRow(i);
					if (rowPasses(i)) {
						// yes ... but we do not contain it, so add it
						if (viewRow < 0) {
							viewToModel.add(getWouldBeOverlyingModelRow(i), i);
							mutated = true;
						}
					}
					else if (viewRow >= 0) {
						viewToModel.remove(viewRow);
						mutated = true;
					}
				}
			}
			if (mutated) {

				viewToModel.reIndex();
			}
			newRowCount = getRowCount();
		}

		// When the mapping changed, only the net row-count change is reported, at the top of the
		// view. For example, 10 to 7 rows reports rows 0..2 deleted, then all remaining rows
		// updated.
		if (events) {
			if (Integer.MAX_VALUE == lastRow) {
				fireTableDataChanged();
			}
			else if (mutated) {
				if (originalRowCount > newRowCount) {
					fireTableRowsDeleted(0, originalRowCount - newRowCount-1);
				}
				else if (originalRowCount < newRowCount) {
					fireTableRowsInserted(0, newRowCount - originalRowCount-1);
				}
				if (newRowCount > 0) {
					fireTableRowsUpdated(0, Integer.MAX_VALUE, column);
				}
			}
			else {

				// find the first potential view row
				int viewFirstRow = getOverlyingModelRow(firstRow);
				int viewLastRow = -1;
				// Narrows both ends inward to rows that are visible, so the update event uses view
				// indexes.
				while (viewFirstRow < 0 && firstRow <= lastRow) {
					firstRow++;
					viewFirstRow = getOverlyingModelRow(firstRow);
				}
				// is this a valid range
				if (firstRow <= lastRow) {
					// find the last potential view row
					viewLastRow = getOverlyingModelRow(lastRow);
					while (viewLastRow < 0 && lastRow >= firstRow) {
						lastRow--;
						viewLastRow = getOverlyingModelRow(lastRow);
					}
					// only fire if a visible row remains in the range
					if (lastRow >= firstRow)
						fireTableRowsUpdated(viewFirstRow, viewLastRow, column);
				}
			}
		}
	}

	/**
	 * A first or last row of -1 means structure or all data changed, so the filters are resized
	 * and the mapping rebuilt silently before the event passes on. Other events are handled here,
	 * which fires its own view-coordinate events.
	 */
	public TableModelEvent preTableChanged(TableModelEvent e) {
		// type -2 is passed straight through
		if (e.getType() == -2)
			return super.preTableChanged(e);
		else if ((-1 == e.getFirstRow()) || (-1 == e.getLastRow())) {
			restruct();
			update(0, Integer.MAX_VALUE, false, e.getColumn());
			return super.preTableChanged(e);
		}
		else {
			switch (e.getType()) {
			case TableModelEvent.INSERT:
				insert(e.getFirstRow(), e.getLastRow(), true);
				break;
			case TableModelEvent.UPDATE:
				update(e.getFirstRow(), e.getLastRow(), true, e.getColumn());
				break;
			case TableModelEvent.DELETE:
				delete(e.getFirstRow(), e.getLastRow(), true);
				break;
			default:
				break;
			}
			return null;
		}
	}
	/**
	 * One slot per model column, holding null where a column has no filter.
	 */
	private NestingFilter[] filters = new NestingFilter[0];

	/**
	 * A NestingFilter with no nested filters counts as unfiltered, even though getFilter returns
	 * it.
	 */
	public boolean isFiltered(int columnIndex) {
		NestingFilter nf = getFilter(columnIndex);
		if (nf != null && nf.getFilters().size() > 0)
			return true;
		return false;
	}

	/**
	 * Clears every column's filter, then builds each top-filter from its class name with a
	 * no-argument constructor and installs it at its index. Each setFilter waits for the previous
	 * worker, so the filters apply in document order. A failing entry is printed and skipped.
	 */
	@SuppressWarnings("unchecked")
	public void fromXML(org.w3c.dom.Node doc) {
		org.w3c.dom.Element filtered = (org.w3c.dom.Element) doc.getFirstChild();
		summaryRow = Boolean.valueOf(filtered.getAttribute("summaryRow"));
		org.w3c.dom.NodeList filters = filtered.getElementsByTagName("top-filter");
		for (int i = 0; i < getColumnCount(); i++) {
			setFilter(i, null);
		}
		for (int i = 0; i < filters.getLength(); i++) {
			int idx = Integer.valueOf(((org.w3c.dom.Element) filters.item(i)).getAttribute("index")).intValue();
			String clazz = ((org.w3c.dom.Element) filters.item(i)).getAttribute("clazz");
			try {
				Class<NestingFilter> cls = (Class<NestingFilter>) Class.forName(clazz);
				Constructor<NestingFilter> c = cls.getConstructor();
				NestingFilter f = c.newInstance();
				f.fromXML(filters.item(i));
				setFilter(idx, f);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes one top-filter per non-null column, with the index and class name that fromXML reads
	 * back.
	 */
	public void toXML(org.w3c.dom.Node doc) {
		org.w3c.dom.Element filtered = doc.getOwnerDocument().createElement("filtered");
		doc.appendChild(filtered);
		filtered.setAttribute("summaryRow", Boolean.toString(summaryRow));

		for (int i = 0; i < filters.length; i++) {
			if (filters[i] == null)
				continue;
			org.w3c.dom.Element filter = doc.getOwnerDocument().createElement("top-filter");
			filter.setAttribute("index", Integer.toString(i));
			filtered.appendChild(filter);
			filter.setAttribute("clazz", filters[i].getClass().getCanonicalName());
			filters[i].toXML(filter);

		}
	}
}
