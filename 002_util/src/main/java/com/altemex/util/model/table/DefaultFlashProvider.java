/*
 * Makes table cells flash after their values change and then fade back over time. The provider
 * listens to the table for a model swap and to the current model for updates. Each single-column
 * row update sets the cell's degree to 1 and schedules a decay task on the provider's own timer.
 * That task lowers the degree one step per tick, repaints only that cell, and cancels itself at 0.
 * Renderers read the current degree through flashDegree. Both state maps are keyed by view row and
 * then view column, as converted when the update arrived.
 */
package com.altemex.util.model.table;

import com.altemex.util.time.Timer;
import com.altemex.util.time.TimerImpl;
import com.altemex.util.time.TimerTask;

import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class DefaultFlashProvider implements FlashProvider,
        TableModelListener, PropertyChangeListener {

    /**
     * Flash degree per view row and view column, from 1 just after an update down to 0; cells
     * never updated have no entry.
     */
    private final Map<Integer, Map<Integer, Float>> flashState =
            new HashMap<Integer, Map<Integer, Float>>();

    /**
     * Running decay task per cell, kept so that a fresh update can cancel the old task before
     * starting a new one.
     */
    private final Map<Integer, Map<Integer, TimerTask>> timers =
            new HashMap<Integer, Map<Integer, TimerTask>>();

    private TableModel tableModel;

    private final JTable table;

    private final Timer timer;

    private final float step;

    private final long stepTime;

    private class DecayTask extends TimerTask {

        private final int vRow;

        private final int vCol;

        DecayTask(final int vRow, final int vCol) {
            this.vRow = vRow;
            this.vCol = vCol;
        }

        @Override
        public void run(final Timer timer) {
            // Runs once per stepTime on the timer. With 10 steps the degree goes 1, 0.9, 0.8 and
            // so on, and the first drop comes at once because the task is scheduled with no delay.
            // When the next value would fall below 0 it is clamped to 0 and the task cancels
            // itself.
            float newState = flashState.get(vRow).get(vCol) - step;
            if (newState < 0f) {
                newState = 0f;
                cancel();
            }
            flashState.get(vRow).put(vCol, newState);

            /* only repaint the changed value
             */
            final Rectangle r = table.getCellRect(vRow, vCol, false);
            table.repaint((int)r.getX(), (int)r.getY(), (int)r.getWidth(),
                    (int)r.getHeight());
        }
    }

    /**
     * Moves this listener from the old model to the new one, so updates are heard only from the
     * model the table currently shows; a null model leaves the provider detached.
     */
    private void setModel(final TableModel tableModel) {
        if (this.tableModel != null) {
            this.tableModel.removeTableModelListener(this);
            this.tableModel = null;
        }
        if (tableModel != null) {
            tableModel.addTableModelListener(this);
            this.tableModel = tableModel;
        }

    }

    /**
     * steps sets how many decay ticks a flash takes and time its total length in ms. For steps 10
     * and time 1000, step is 0.1 and stepTime is 100 ms; integer division truncates, so 1000 over
     * 3 steps gives 333 ms ticks.
     */
    public DefaultFlashProvider(final JTable table, final int steps,
            final long time) {
        this.table = table;
        timer = new TimerImpl(true);
        step = 1 / (float)steps;
        stepTime = time / steps;
        // Listening to the table's model property lets propertyChange re-attach whenever the table
        // gets a new model.
        table.addPropertyChangeListener("model", this);
        setModel(table.getModel());
    }

    /**
     * Expects view coordinates, since the state maps are keyed by view indices; returns 0 for any
     * cell that has not flashed yet.
     */
    public float flashDegree(final int row, final int col) {
        final Map<Integer, Float> rowF = flashState.get(row);
        if (rowF == null) {
            return 0;
        } else {
            final Float colF = rowF.get(col);
            if (colF == null) {
                return 0;
            }
            return colF;
        }
    }

    public void tableChanged(final TableModelEvent e) {
        /*
         * atm we only care about row updates on a single column
         */
        if (e.getFirstRow() == -1 || e.getLastRow() == Integer.MAX_VALUE
                || e.getType() != TableModelEvent.UPDATE || e.getColumn() == -1) {
            return;
        }

        // Each row in the updated range gets its flash reset to 1 and a new decay task. A task
        // already running for that cell is cancelled first, so the old task stops lowering it.
        for (int i = e.getFirstRow(); i <= e.getLastRow(); i++) {
            final int mRow = i;
            final int mCol = e.getColumn();
            final int vRow = table.convertRowIndexToView(mRow);
            final int vCol = table.convertColumnIndexToView(mCol);

            Map<Integer, Float> rowF = flashState.get(vRow);
            if (rowF == null) {
                rowF = new HashMap<Integer, Float>();
                flashState.put(vRow, rowF);
            }
            rowF.put(vCol, 1f);

            Map<Integer, TimerTask> ttF = timers.get(vRow);
            if (ttF == null) {
                ttF = new HashMap<Integer, TimerTask>();
                timers.put(vRow, ttF);
            }
            TimerTask tt = ttF.get(vCol);
            if (tt != null) {
                tt.cancel();
            }

            tt = new DecayTask(vRow, vCol);
            timer.scheduleAtFixedRate(tt, 0, stepTime);
            timers.get(vRow).put(vCol, tt);
        }
    }

    public void propertyChange(final PropertyChangeEvent evt) {
        setModel(table.getModel());
    }
}
