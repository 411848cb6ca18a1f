/*
 * Keeps a fading "flash degree" per table cell so that renderers can highlight recently updated
 * values. When the table's model reports an update to one column over a bounded row range, each
 * affected cell in view coordinates is set to 1. A timer task then lowers it by 1/steps every
 * time/steps milliseconds and repaints the cell until the degree reaches 0. flashState and timers
 * are both keyed by view row and then view column. Listening to the table's "model" property moves
 * the listener to a replacement model.
 */
package com.telletro.prop.model.table;

import com.telletro.prop.time.Timer;
import com.telletro.prop.time.TimerImpl;
import com.telletro.prop.time.TimerTask;

import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class DefaultFlashProvider implements FlashProvider, TableModelListener,
		PropertyChangeListener {

	/**
	 * maps rows to maps of columns to flash degree.
	 */
	private final Map<Integer, Map<Integer, Float>> flashState = new HashMap<Integer, Map<Integer, Float>>();

	/**
	 * maps rows to maps of columns to flash timers.
	 */
	private final Map<Integer, Map<Integer, TimerTask>> timers = new HashMap<Integer, Map<Integer, TimerTask>>();

	/**
	 * The model this provider is registered with, or null; only setModel changes it.
	 */
	private TableModel tableModel;

	/**
	 * Unregisters from the previous model before registering with the new one, so a replaced model
	 * no longer triggers flashes; a null model leaves the provider detached.
	 */
	private void setModel(TableModel tableModel) {
		if (null != this.tableModel) {
			this.tableModel.removeTableModelListener(this);
			this.tableModel = null;
		}
		if (null != tableModel) {
			tableModel.addTableModelListener(this);
			this.tableModel = tableModel;
		}
	}

	/**
	 * Fades one view cell; each run lowers its degree by one step and repaints only that cell.
	 */
	private class DecayTask extends TimerTask {
		private final int vRow;
		private final int vCol;

		DecayTask(int vRow, int vCol) {
			this.vRow = vRow;
			this.vCol = vCol;
		}

		public void run(Timer timer) {

			// With steps 10 the degree goes 0.9, 0.8 and so on; once it would go below 0 it is
			// clamped to 0 and the task cancels itself.
			float newState = flashState.get(vRow).get(vCol) - step;
			if (newState < 0) {
				newState = 0;
				cancel();
			}

			flashState.get(vRow).put(vCol, newState);

			Rectangle r = table.getCellRect(vRow, vCol, false);

			table.repaint((int) r.getX(), (int) r.getY(), (int) r.getWidth(),
					(int) r.getHeight());
		}

	}

	private final JTable table;

	private final Timer timer;

	private final float step;

	private final long stepTime;

	/**
	 * Give the table, the number of steps to decay over, and the length of time
	 * in milliseconds to decay over.
	 */
	public DefaultFlashProvider(JTable table, int steps, long time) {
		this.table = table;
		this.timer = new TimerImpl(true);
		// Both values come from steps: 10 steps over 1000 ms gives step 0.1 and stepTime 100.
		// Steps of 0 makes the long division time / steps throw ArithmeticException.
		this.step = 1.0f / steps;
		this.stepTime = time / steps;

		table.addPropertyChangeListener("model", this);
		setModel(table.getModel());

	}

	public float flashDegree(int row, int col) {

		Map<Integer, Float> rowF = flashState.get(row);
		if (null == rowF) {
			return 0;
		}

		Float colF = rowF.get(col);
		if (null == colF) {
			return 0;
		}

		return colF;
	}

	public void tableChanged(TableModelEvent e) {

		// Skips header events (first row -1), all-rows events (last row Integer.MAX_VALUE),
		// inserts, deletes and events for all columns (-1), so only single-column cell updates
		// flash.
		if (e.getFirstRow() == -1 || e.getLastRow() == Integer.MAX_VALUE
				|| e.getType() != TableModelEvent.UPDATE
				|| e.getColumn() == -1) {
			return;
		}

		for (int i = e.getFirstRow(); i <= e.getLastRow(); i++) {

			int mRow = i;
			int mCol = e.getColumn();

			// Model indices are converted so the state matches what the table paints under sorting
			// or column moves.
			int vRow = table.convertRowIndexToView(mRow);
			int vCol = table.convertColumnIndexToView(mCol);

			Map<Integer, Float> rowF = flashState.get(vRow);
			if (null == rowF) {
				rowF = new HashMap<Integer, Float>();
				flashState.put(vRow, rowF);
			}

			rowF.put(vCol, 1f);

			Map<Integer, TimerTask> ttF = timers.get(vRow);
			if (null == ttF) {
				ttF = new HashMap<Integer, TimerTask>();
				timers.put(vRow, ttF);
			}

			// Cancelling any running task first means only one task decays a cell, and a repeated
			// update restarts the fade at 1.
			TimerTask tt = ttF.get(vCol);
			if (null != tt) {
				tt.cancel();
			}

			tt = new DecayTask(vRow, vCol);

			timer.scheduleAtFixedRate(tt, 0, stepTime);
			timers.get(vRow).put(vCol, tt);

		}

	}

	/**
	 * Only "model" changes are registered for, so every call re-reads the table's current model.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		setModel(table.getModel());
	}

}
