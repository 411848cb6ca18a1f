/*
 * Presents the rows of a wrapped table model in sorted order through two permutation arrays, view
 * to model and model to view, rebuilt by publish. A full resort runs when the model, its structure
 * or a column's sort changes. Row inserts, deletes and updates are instead merged by binary search
 * into the current order and re-fired in view rows. Ties on every key fall back to model row
 * order.
 */
package com.telletro.prop.model.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * model that sorts the rows of the model below. Several columns may be sorted at once: the column sorted
 * last is the primary key and the columns sorted before it stay on as secondary keys. A summary row
 * (row 0) stays in place.
 */
public class SortedTableModelImpl extends XAbstractTableModel implements SortedTableModel {

	public static class SortEventImpl implements SortedTableModel.SortEvent {
		private final Sort[] sort;

		public SortEventImpl(Sort[] sort) {
			this.sort = sort;
		}

		public Sort[] getSort() {
			return sort;
		}

		public String toString() {
			return "Sort" + Arrays.toString(sort);
		}
	}

	private final boolean summaryRow;
	/** view row to model row, replaced (never changed) on each re-sort */
	private volatile int[] indexes = new int[0];
	/** model row to view row */
	private volatile int[] reverse = new int[0];
	private Sort[] sorts = new Sort[0];
	/** sorted columns, primary key first */
	private final List<Integer> keys = new ArrayList<Integer>();

	public SortedTableModelImpl(TableModel model, boolean summaryRow) {
		this.summaryRow = summaryRow;
		setModel(model);
	}

	/**
	 * @return the model row shown in each view row
	 */
	public int[] getIndexes() {
		return indexes;
	}

	public int getUnderlyingModelRow(int row) {
		// Negative rows and Integer.MAX_VALUE, which TableModelEvent uses as markers, pass through
		// unchanged; rows past the end map to -1.
		if ((row < 0) || (Integer.MAX_VALUE == row))
			return row;
		// Reading the volatile field once keeps the length check and the lookup on the same array
		// while publish swaps it.
		int[] indexes = this.indexes;
		return row < indexes.length ? indexes[row] : -1;
	}

	public int getOverlyingModelRow(int row) {
		if ((row < 0) || (Integer.MAX_VALUE == row))
			return row;
		int[] reverse = this.reverse;
		return row < reverse.length ? reverse[row] : -1;
	}

	public int getRowCount() {
		return indexes.length;
	}

	public Sort getSort(int columnIndex) {
		Sort[] sorts = this.sorts;
		return columnIndex < sorts.length ? sorts[columnIndex] : Sort.None;
	}

	/**
	 * steps the column to its next sort (None, Ascending, Descending or, by absolute value, None,
	 * AbsAscending, AbsDescending) and makes it the primary key.
	 */
	public void sort(int columnIndex, boolean absolute) {
		try {
			getLock().lock();
			// Changes go to a copy that is swapped in whole, so readers of sorts never see a
			// half-made change; columnIndex must be below the column count.
			Sort[] sorts = this.sorts.clone();
			sorts[columnIndex] = next(sorts[columnIndex], absolute);
			// Integer.valueOf makes this remove the column by value, not by position. Example:
			// sorting column 2 and then 5 gives keys [5, 2]; sorting 2 again gives [2, 5].
			keys.remove(Integer.valueOf(columnIndex));
			if (sorts[columnIndex] != Sort.None)
				keys.add(0, columnIndex);
			this.sorts = sorts;
			resort();
			fireTableDataChanged();
			fireExtraEvent(new SortEventImpl(sorts.clone()));
		} finally {
			getLock().unlock();
		}
	}

	/**
	 * A call in the other mode starts that mode's cycle, e.g. Ascending with absolute true gives
	 * AbsAscending.
	 */
	private static Sort next(Sort sort, boolean absolute) {
		if (absolute)
			return sort == Sort.AbsAscending ? Sort.AbsDescending : sort == Sort.AbsDescending ? Sort.None : Sort.AbsAscending;
		return sort == Sort.Ascending ? Sort.Descending : sort == Sort.Descending ? Sort.None : Sort.Ascending;
	}

	private int compare(TableModel model, int row1, int row2) {
		for (int column : keys) {
			Sort sort = sorts[column];
			int c = compareValues(model.getValueAt(row1, column), model.getValueAt(row2, column),
					sort == Sort.AbsAscending || sort == Sort.AbsDescending);
			if (c != 0)
				return sort == Sort.Descending || sort == Sort.AbsDescending ? -c : c;
		}
		// The row-number tie-break means distinct rows never compare equal, a total order that
		// search relies on.
		return row1 < row2 ? -1 : row1 == row2 ? 0 : 1;
	}

	@SuppressWarnings("unchecked")
	private static int compareValues(Object o1, Object o2, boolean absolute) {
		if (o1 instanceof XDualValue)
			o1 = ((XDualValue) o1).getEditValue();
		if (o2 instanceof XDualValue)
			o2 = ((XDualValue) o2).getEditValue();
		if (o1 == null || o2 == null)
			return o1 == null ? (o2 == null ? 0 : -1) : 1;
		if (o1 instanceof Number && o2 instanceof Number) {
			double d1 = ((Number) o1).doubleValue();
			double d2 = ((Number) o2).doubleValue();
			// Numbers of mixed types compare as doubles, e.g. Integer 3 sorts after Double 2.5;
			// Double.compare puts NaN above every number.
			return absolute ? Double.compare(Math.abs(d1), Math.abs(d2)) : Double.compare(d1, d2);
		}
		if (o1 instanceof Comparable && o1.getClass().isInstance(o2))
			return ((Comparable<Object>) o1).compareTo(o2);
		return o1.toString().compareTo(o2.toString());
	}

	private void publish(List<Integer> rows) {
		int[] indexes = new int[rows.size()];
		int[] reverse = new int[rows.size()];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = rows.get(i);
			// rows must hold each of 0..n-1 exactly once; e.g. rows [0, 3, 1, 2] gives reverse [0,
			// 2, 3, 1].
			reverse[indexes[i]] = i;
		}
		this.indexes = indexes;
		this.reverse = reverse;
	}

	private void resort() {
		final TableModel model = getModel();
		int rowCount = model == null ? 0 : model.getRowCount();
		// With a summary row, model row 0 is kept out of the sort and put back at view row 0.
		int first = summaryRow && rowCount > 0 ? 1 : 0;
		List<Integer> rows = new ArrayList<Integer>(rowCount);
		for (int i = first; i < rowCount; i++)
			rows.add(i);
		rows.sort(new Comparator<Integer>() {
			public int compare(Integer row1, Integer row2) {
				return SortedTableModelImpl.this.compare(model, row1, row2);
			}
		});
		if (first > 0)
			rows.add(0, 0);
		publish(rows);
	}

	/** view row at which the model row belongs among the sorted rows */
	private int search(List<Integer> rows, int modelRow) {
		if (summaryRow && modelRow == 0)
			return 0;
		TableModel model = getModel();
		// Lower-bound binary search: returns the first position whose row sorts after modelRow,
		// skipping the summary slot when there is one.
		int lo = summaryRow ? Math.min(1, rows.size()) : 0;
		int hi = rows.size();
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (compare(model, rows.get(mid), modelRow) < 0)
				lo = mid + 1;
			else
				hi = mid;
		}
		return lo;
	}

	private void insert(int firstRow, int lastRow) {
		int n = lastRow - firstRow + 1;
		List<Integer> rows = new ArrayList<Integer>(indexes.length + n);
		for (int row : indexes)
			rows.add(row >= firstRow ? row + n : row);
		for (int i = firstRow; i <= lastRow; i++)
			rows.add(search(rows, i), i);
		publish(rows);
		List<Integer> inserted = new ArrayList<Integer>(n);
		// Read after publish, so these are positions in the new order.
		for (int i = firstRow; i <= lastRow; i++)
			inserted.add(reverse[i]);
		fireTableRowsInserted(inserted);
	}

	private void delete(int firstRow, int lastRow) {
		int n = lastRow - firstRow + 1;
		List<Integer> deleted = new ArrayList<Integer>(n);
		// View positions must be taken before publish replaces reverse.
		for (int i = firstRow; i <= lastRow; i++)
			deleted.add(reverse[i]);
		List<Integer> rows = new ArrayList<Integer>(indexes.length);
		for (int row : indexes) {
			if (row < firstRow)
				rows.add(row);
			else if (row > lastRow)
				rows.add(row - n);
		}
		publish(rows);
		fireTableRowsDeleted(deleted);
	}

	private void update(int firstRow, int lastRow, int column, Object extra) {
		int min = Integer.MAX_VALUE, max = -1;
		for (int i = firstRow; i <= lastRow; i++) {
			min = Math.min(min, reverse[i]);
			max = Math.max(max, reverse[i]);
		}
		// Only a change to a sort key, or to every column, can move rows; other updates keep the
		// order.
		if (column == TableModelEvent.ALL_COLUMNS || keys.contains(column)) {
			// take the updated rows out and put them back where they now belong
			List<Integer> rows = new ArrayList<Integer>(indexes.length);
			for (int row : indexes) {
				if (row < firstRow || row > lastRow)
					rows.add(row);
			}
			for (int i = firstRow; i <= lastRow; i++)
				rows.add(search(rows, i), i);
			int[] before = indexes;
			publish(rows);
			for (int i = firstRow; i <= lastRow; i++) {
				min = Math.min(min, reverse[i]);
				max = Math.max(max, reverse[i]);
			}
			// Example: model row 5 moving from view 2 to view 6 gives span 2..6, and since rows
			// 3..6 shifted, the event covers every column. Without a move the span may still
			// include unchanged rows in between.
			for (int i = min; i <= max; i++) {
				if (before[i] != indexes[i]) {
					// rows moved, so every column of the rows in between changed
					column = TableModelEvent.ALL_COLUMNS;
					break;
				}
			}
		}
		fireTableRowsUpdated(min, max, column, extra);
	}

	private void restruct() {
		int columns = getModel() == null ? 0 : getModel().getColumnCount();
		if (columns != sorts.length) {
			Sort[] sorts = new Sort[columns];
			for (int i = 0; i < columns; i++)
				sorts[i] = i < this.sorts.length ? this.sorts[i] : Sort.None;
			// Walking backward lets removal by position skip no entry.
			for (int i = keys.size() - 1; i >= 0; i--) {
				if (keys.get(i) >= columns)
					keys.remove(i);
			}
			this.sorts = sorts;
		}
	}

	protected void modelSet(TableModel model, boolean structChanged) {
		restruct();
		resort();
	}

	protected TableModelEvent preTableChanged(TableModelEvent e) {
		if (e.getType() == XTableModelEvent.EXTRA)
			return super.preTableChanged(e);
		// A row of -1 signals a structure or header change, so the column sorts are resized and
		// all rows resorted before the event goes on.
		if ((-1 == e.getFirstRow()) || (-1 == e.getLastRow())) {
			restruct();
			resort();
			return super.preTableChanged(e);
		}
		// Integer.MAX_VALUE as last row means every row may have changed, so a full resort runs
		// and a data-changed event replaces this one.
		if (Integer.MAX_VALUE == e.getLastRow()) {
			resort();
			fireTableDataChanged();
			return null;
		}
		switch (e.getType()) {
		case TableModelEvent.INSERT:
			insert(e.getFirstRow(), e.getLastRow());
			break;
		case TableModelEvent.UPDATE:
			update(e.getFirstRow(), e.getLastRow(), e.getColumn(), e instanceof XTableModelEvent ? ((XTableModelEvent) e).getExtra() : null);
			break;
		case TableModelEvent.DELETE:
			delete(e.getFirstRow(), e.getLastRow());
			break;
		default:
			break;
		}
		return null;
	}
}
