/*
 * Checks that EventQueuingTableModel, wrapped around a sorted model over a DefaultTableModel,
 * passes each change of the data on to its own listeners as a separate event. The events must
 * arrive in order, name the queuing model as their source and be delivered on a thread other than
 * the test's. The listener writes into blocking queues so that the test thread can wait for this
 * asynchronous delivery with a timeout.
 */
package com.telletro.prop.model.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class EventQueuingTableModelTest {

	@Test
	public void refiresEachEventOfTheModelOnItsOwnThread() throws Exception {
		// Two rows and one column, "name", so the edits below touch rows 0 and 1 and addRow
		// appends row 2.
		DefaultTableModel data = new DefaultTableModel(new Object[][] { { "a" }, { "b" } }, new Object[] { "name" });
		// the sorted model fires one reused event object for every update
		final EventQueuingTableModel queued = new EventQueuingTableModel(true, Thread.NORM_PRIORITY, new SortedTableModelImpl(data, false));
		final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
		final BlockingQueue<Thread> threads = new LinkedBlockingQueue<Thread>();
		queued.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// A wrong source adds a suffix to the recorded text, so it shows up in a failed
				// comparison instead of needing a check of its own.
				seen.add(e.getType() + ":" + e.getFirstRow() + "-" + e.getLastRow() + (e.getSource() == queued ? "" : " from elsewhere"));
				threads.add(Thread.currentThread());
			}
		});
		data.setValueAt("c", 0, 0);
		data.setValueAt("d", 1, 0);
		data.addRow(new Object[] { "e" });
		// poll waits up to 10 seconds and returns null on timeout, which fails the comparison;
		// each row range must match its own edit, in the order the edits were made.
		assertEquals(TableModelEvent.UPDATE + ":0-0", seen.poll(10, TimeUnit.SECONDS));
		assertEquals(TableModelEvent.UPDATE + ":1-1", seen.poll(10, TimeUnit.SECONDS));
		assertEquals(TableModelEvent.INSERT + ":2-2", seen.poll(10, TimeUnit.SECONDS));
		// The first delivery must not have run on the thread that made the edits.
		assertNotSame(Thread.currentThread(), threads.take());
		// Reads go straight through to the data, so the appended row and the second edit ("d" at
		// row 1) are visible.
		assertEquals(3, queued.getRowCount());
		assertEquals("d", queued.getValueAt(1, 0));
	}
}
