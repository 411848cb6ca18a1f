package com.telletro.prop.model.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class MovingAverageVirtualColumnTest {

	/**
	 * Source 10 (long enough to fill the window) then 40, sampled every 10 ms into a window of 3:
	 * only 10, 20, 30 and 40 can show, and 40 at last. A row's window is empty (NaN) until its first sample.
	 */
	@Test
	public void showsAverageOfLastSamples() throws Exception {
		final DefaultTableModel model = new DefaultTableModel(new Object[][] { { 10.0 } }, new Object[] { "price" });
		final Map<String, VirtualColumn> peers = new HashMap<String, VirtualColumn>();
		final MovingAverageVirtualColumn column = new MovingAverageVirtualColumn("avg", RenderableTableModel.ColumnType.Unknown, "price", 3, 10L);
		try {
			final Set<Object> seen = new HashSet<Object>();
			Object avg = column.getValueAt(model, peers, 0);
			final long deadline = System.currentTimeMillis() + 20000;
			while ((avg == null || ((Double) avg).isNaN()) && System.currentTimeMillis() < deadline) {
				Thread.sleep(2);
				avg = column.getValueAt(model, peers, 0);
			}
			Thread.sleep(300);
			model.setValueAt(40.0, 0, 0);
			while (!Double.valueOf(40.0).equals(avg) && System.currentTimeMillis() < deadline) {
				if (avg != null) {
					seen.add(avg);
				}
				Thread.sleep(2);
				avg = column.getValueAt(model, peers, 0);
			}
			assertEquals(40.0, avg);
			seen.removeAll(Arrays.asList(10.0, 20.0, 30.0));
			assertTrue("unexpected averages " + seen, seen.isEmpty());
		} finally {
			column.clear();
		}
	}

}
