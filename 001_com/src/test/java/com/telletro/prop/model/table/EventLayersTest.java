/*
 * Checks table-model layers that sit between a DefaultTableModel and its listeners: a detached
 * layer that batches bursts of updates, a freeze layer that holds events while paused, an aged
 * layer that timestamps changed cells, and several cached layers that must catch up with the base.
 * updates attaches a recorder to any layer, and most checks compare the recorded first and last
 * rows of row updates.
 */
package com.telletro.prop.model.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.junit.Test;

/**
 * Event layers over a plain table: batching, freezing, ageing and the
 * cached copies of the values.
 */
public class EventLayersTest {

	/**
	 * Builds rows {i, "r" + i} in columns n and s.
	 */
	private static DefaultTableModel base(int rows) {
		DefaultTableModel base = new DefaultTableModel(new Object[] { "n", "s" }, 0);
		for (int i = 0; i < rows; i++) {
			base.addRow(new Object[] { i, "r" + i });
		}
		return base;
	}

	/** records first/last row of every row update that reaches the listener */
	private static List<int[]> updates(TableModel model) {
		final List<int[]> updates = new ArrayList<int[]>();
		model.addTableModelListener(e -> {
			// Events whose first row is below zero are header-row events fired for structure
			// changes, so they are left out.
			if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() >= 0) {
				updates.add(new int[] { e.getFirstRow(), e.getLastRow() });
			}
		});
		return updates;
	}

	@Test
	public void detachedBatchesBurstAndFreezeHoldsUntilResumed() {
		DefaultTableModel base = base(10);
		DetachedEventTableModelImpl detached = new DetachedEventTableModelImpl(base, 60000L);
		List<int[]> batches = updates(detached);
		// 200 updates cycle through rows 0 to 9; the last write to row 9 is i = 199.
		for (int i = 0; i < 200; i++) {
			base.setValueAt(i, i % 10, 0);
		}
		// Checked after stop, by which time the batched events must have reached the listener; the
		// 200 updates must fold into at most 10 batches that together cover rows 0 to 9.
		detached.stop();
		assertTrue("batches: " + batches.size(), batches.size() >= 1 && batches.size() <= 10);
		int first = Integer.MAX_VALUE, last = -1;
		for (int[] b : batches) {
			first = Math.min(first, b[0]);
			last = Math.max(last, b[1]);
		}
		assertEquals(0, first);
		assertEquals(9, last);
		assertEquals(199, detached.getValueAt(9, 0));

		FreezeEventsTableModelImpl freeze = new FreezeEventsTableModelImpl(base, false);
		List<int[]> released = updates(freeze);
		freeze.pauseEvents();
		for (int row = 0; row < 3; row++) {
			base.setValueAt("x", row, 1);
		}
		// While paused, none of the three updates may reach the listener.
		assertEquals(0, released.size());
		freeze.resumeEvents();
		// Resuming releases each held update as its own event, in order; the later change of row 5
		// passes straight through as the fourth.
		assertEquals(3, released.size());
		base.setValueAt("y", 5, 1);
		assertEquals(4, released.size());
		for (int row = 0; row < 3; row++) {
			assertEquals(row, released.get(row)[0]);
		}
		assertEquals(5, released.get(3)[0]);
	}

	@Test
	public void agedModelStampsChangedCells() {
		DefaultTableModel base = base(3);
		AgedTableModelImpl aged = new AgedTableModelImpl(base, false);
		long before = System.currentTimeMillis();
		base.setValueAt("z", 1, 1);
		base.addRow(new Object[] { 3, "r3" });
		// Cell (1, 0) was never changed and reads 0, while the changed cell and the added row
		// carry times no earlier than before.
		assertEquals(0L, aged.lastUpdate(1, 0));
		assertTrue(aged.lastUpdate(1, 1) >= before);
		assertTrue(aged.lastUpdate(3, 0) >= before);
	}

	@Test
	public void freezeReleasesEachQueuedUpdateOfALibrarySource() {
		DefaultTableModel base = base(5);
		// The same check as above, with a VirtualColumnTableModelImpl between the freeze layer and
		// the base.
		FreezeEventsTableModelImpl freeze = new FreezeEventsTableModelImpl(new VirtualColumnTableModelImpl(base), false);
		List<int[]> released = updates(freeze);
		freeze.pauseEvents();
		for (int row = 0; row < 3; row++) {
			base.setValueAt("x", row, 1);
		}
		freeze.resumeEvents();
		base.setValueAt("y", 4, 1);
		assertEquals(4, released.size());
		for (int i = 0; i < 4; i++) {
			// The released rows are 0, 1 and 2 from the queue, then 4 from the live change.
			assertEquals(i == 3 ? 4 : i, released.get(i)[0]);
		}
	}

	@Test
	public void agedModelTakesAWholeTableUpdateOfGrownData() {
		DefaultTableModel base = base(3);
		AgedTableModelImpl aged = new AgedTableModelImpl(base, false);
		// The row is added straight to the data vector with no row event, so only
		// fireTableDataChanged tells the aged layer that row 3 exists.
		base.getDataVector().add(new Vector<Object>(Arrays.asList(3, "r3")));
		base.fireTableDataChanged();
		// before is taken after the whole-table change, so the stamp must come from the later cell
		// update.
		long before = System.currentTimeMillis();
		base.setValueAt("z", 3, 1);
		assertTrue(aged.lastUpdate(3, 1) >= before);
	}

	@Test
	public void cachedLayersShowUnderlyingValuesAfterChange() throws Exception {
		DefaultTableModel base = base(3);
		PositionalCachedTableModelImpl positional = new PositionalCachedTableModelImpl(base, false);
		// Five cached layers sit over one base, and each must first show the base's current value.
		TableModel[] caches = { new CachedTableModelImpl(base, false), new SimpleCachedTableModelImpl(base, false),
				new VerySimpleCachedTableModelImpl(base, false), positional, new PositionalCachedTableModel2Impl(base, false) };
		for (TableModel cache : caches) {
			assertEquals(cache.toString(), "r2", cache.getValueAt(2, 1));
		}
		base.setValueAt("z", 1, 1);
		base.addRow(new Object[] { 3, "r3" });
		// One 10-second deadline is shared by all caches; each is polled every 50 ms until it
		// shows the changed cell, the new row and 4 rows.
		long deadline = System.currentTimeMillis() + 10000L;
		for (TableModel cache : caches) {
			while (!("z".equals(cache.getValueAt(1, 1)) && cache.getRowCount() == 4 && "r3".equals(cache.getValueAt(3, 1)))
					&& System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			assertEquals(cache.toString(), "z", cache.getValueAt(1, 1));
			assertEquals(cache.toString(), "r3", cache.getValueAt(3, 1));
			assertEquals(cache.toString(), 4, cache.getRowCount());
		}
		// the newest of a burst of updates of one cell wins, however many are pending
		positional.getLock().lock();
		try {
			synchronized (positional) {
				for (String v : new String[] { "x", "y", "w" })
					base.setValueAt(v, 2, 1);
			}
		} finally {
			positional.getLock().unlock();
		}
		deadline = System.currentTimeMillis() + 10000L;
		while (!"w".equals(positional.getValueAt(2, 1)) && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals("w", positional.getValueAt(2, 1));
		positional.setModel(null); // stops its data rate task
	}
}
