/*
 * Timer task that copies one model column into an array and feeds each value into a distribution,
 * then notifies listeners, which read getValues and getDistribution from the scanner passed to
 * them.
 */
package com.altemex.util.gui.table;

import com.altemex.util.math.Distribution;
import com.altemex.util.math.DistributionImpl;
import com.altemex.util.time.Timer;
import com.altemex.util.time.TimerTask;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.table.TableModel;

public class TableModelScanner extends TimerTask
{
	private Object[] values = new Object[0];
	
	public final Object[] getValues()
	{
		return values;
	}
	
	private final Distribution distribution = new DistributionImpl();

	public final Distribution getDistribution()
	{
		return distribution;
	}

	private final Set<TableModelScannerListener> listeners = Collections.synchronizedSet(new HashSet<TableModelScannerListener>());

	private final int modelColumn;
	private final TableModel model;
	
	public TableModelScanner(TableModel model, int modelColumn)
	{
		this.model = model;
		this.modelColumn = modelColumn;
	}
	
	public void run(Timer timer)
	{
        // Reset first so the statistics cover only this scan.
        distribution.reset();

		// A column index beyond the model's width yields an empty array instead of an exception,
		// and listeners are still notified.
		if (model.getColumnCount() > modelColumn)
		{
			int rowcount = model.getRowCount();
			values = new Object[rowcount];
			for (int i = 0; i < rowcount; ++i)
			{
				values[i] = model.getValueAt(i, modelColumn);
				distribution.newPoint(values[i]);
			}
		}
		else
		{
			values = new Object[0];
	
		}
		fire();
	}

	public void addListener(TableModelScannerListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(TableModelScannerListener listener)
	{
		listeners.remove(listener);
	}

	private void fire()
	{
		// Iterating a synchronized set requires holding its lock; a listener added or removed from
		// another thread waits until notification ends.
		synchronized (listeners)
		{
			for (TableModelScannerListener listener : listeners)
			{
				listener.modelScanned(this);
			}
		}
	}
}
