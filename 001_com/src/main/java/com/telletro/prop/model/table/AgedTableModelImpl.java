/*
 * Records, for each cell of a wrapped table model, the time in milliseconds of its last change. A
 * list holds one long array per row, sized to the column count; table events keep it aligned with
 * the rows. Deletes remove entries, inserts add rows stamped with the current time, updates stamp
 * the cells named. Header or whole-table events rebuild the list from scratch. lastUpdate returns
 * 0 for any cell it does not know.
 */
package com.telletro.prop.model.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

@SuppressWarnings("serial")
public class AgedTableModelImpl extends XAbstractTableModel implements AgedTableModel {

	/**
	 * Null when no model is set; a zero slot means the cell has not changed since the last
	 * rebuild.
	 */
	private List<long[]> updateTimes;

	public AgedTableModelImpl(TableModel model, boolean summaryRow) {		
		super(model);
	}

	private void init() {
		init(getModel());
	}
	private void init(TableModel model) {
		if (model != null) {
			int rc = model.getRowCount();
			int cc = model.getColumnCount();
			updateTimes = new ArrayList<long[]>(model.getRowCount());
			for (int i=0; i<rc; i++ ) {
				updateTimes.add(new long[cc]);
			}
		} else {
			this.updateTimes = null;
		}
	}

	@Override
	protected boolean nolockTableChanged(TableModelEvent e) {

		// Structure changed
		if (e.getType() == -2) {

			return super.nolockTableChanged(e);

		} else {

			// A header row, or a last row of Integer.MAX_VALUE, means the whole table may have
			// changed, so every timestamp is reset to zero.
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW || e.getLastRow() == TableModelEvent.HEADER_ROW || e.getLastRow() == Integer.MAX_VALUE) {
				init();
				return super.nolockTableChanged(e);
			} else {

				long now = System.currentTimeMillis();

				switch (e.getType()) {
				case TableModelEvent.DELETE :
					// The list shifts left after each removal, so removing at the first row
					// repeatedly drops the whole range: rows 2..4 means three removals at index 2.
					for (int i=0; i<e.getLastRow()-e.getFirstRow()+1; i++) {
						updateTimes.remove(e.getFirstRow());
					}
					break;
				case TableModelEvent.UPDATE :
					for (int i=e.getFirstRow(); i<=e.getLastRow(); i++) {
						if (e.getColumn() == TableModelEvent.ALL_COLUMNS) {
							// all columns of the row updated
							for (int j=0; j<this.getColumnCount(); j++) {
								updateTimes.get(i)[j] = now;
							}
						} else {
							updateTimes.get(i)[e.getColumn()] = now;	
						} 		
					}
					break;
				case TableModelEvent.INSERT :
					long[] array = new long[this.getColumnCount()];
					for (int i=0; i<array.length; i++) {
						array[i] = now;
					}
					for (int i=0; i<e.getLastRow()-e.getFirstRow()+1; i++) {
						// Each new row after the first gets its own copy, so a later single-cell
						// update cannot change other rows through a shared array.
						updateTimes.add(e.getFirstRow(), i == 0 ? array : Arrays.copyOf(array, array.length));
					}

					break;
				}

			}

		}

		return super.nolockTableChanged(e);

	}

	@Override
	protected void modelSet(TableModel model, boolean notify) {
		init(model);
	}


	public long lastUpdate(int row, int col) {
		// Reads the field once, so the null check, the size check and the lookup all use the same
		// list even if init replaces it.
		List<long[]> updateTimes = this.updateTimes;
		if(updateTimes == null) {
			return 0L;
		} else if(row < updateTimes.size()) {
			long[] r = updateTimes.get(row);
			if(col < r.length) {
				return r[col];
			} else {
				return 0L;
			}
		} else {
			return 0L;
		}
	}

}
