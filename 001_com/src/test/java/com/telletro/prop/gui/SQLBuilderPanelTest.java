/*
 * Checks that SQLBuilderPanel runs a query or update typed into its script editor and shows the
 * result in its fixed-column table, using HSQLDB databases. The first test uses an in-memory
 * database and sends a real F5 key press to the focused editor. The second test uses a network
 * server on a free port and invokes the F5 action directly. It also checks that cancelling and
 * then resuming the panel's result-set viewer task makes the last query run again. Swing work
 * always runs on the event thread through invokeAndWait, while the test thread polls the table
 * every 50 ms with a 20-second limit.
 */
package com.telletro.prop.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telletro.prop.database.HypersonicDatabase;

import java.awt.event.KeyEvent;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.hsqldb.Server;
import org.junit.Test;

public class SQLBuilderPanelTest {

	@Test
	public void runsTypedQueryAndShowsRows() throws Exception {
		// An HSQLDB mem: database lives inside this JVM until it is shut down, so the SHUTDOWN in
		// the finally block drops the table and a rerun can create it again.
		final Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:sqlbuilder", "sa", "");
		final Statement st = conn.createStatement();
		st.execute("CREATE TABLE FRUIT (NAME VARCHAR(10), QTY INT)");
		st.execute("INSERT INTO FRUIT VALUES ('APPLE', 3), ('PEAR', 5)");

		// The panel and frame are built on the event thread, and these holders hand them back to
		// the test thread, since an anonymous class can only use final locals.
		final AtomicReference<SQLBuilderPanel> panel = new AtomicReference<SQLBuilderPanel>();
		final AtomicReference<JFrame> frame = new AtomicReference<JFrame>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					// The checked exception is wrapped because Runnable.run cannot throw it, and
					// invokeAndWait then rethrows it as an InvocationTargetException that fails
					// the test.
					panel.set(new SQLBuilderPanel(conn, 0, ""));
				} catch (final Exception e) {
					throw new RuntimeException(e);
				}
				frame.set(new JFrame("SQLBuilderPanelTest"));
				frame.get().getContentPane().add(panel.get());
				frame.get().setSize(640, 480);
				frame.get().setVisible(true);
				// Only PEAR has QTY above 4 (5 against APPLE's 3), so the table should end up with
				// exactly one row.
				panel.get().getSqlScript().setText("SELECT NAME, QTY FROM FRUIT WHERE QTY > 4");
				panel.get().getSqlScript().requestFocusInWindow();
			}
		});
		try {
			// One deadline covers both waits: reaching focus and then seeing the rows.
			final long end = System.currentTimeMillis() + 20000;
			// The key press is sent only once the editor owns focus, so the panel gets it as it
			// would a press the user typed.
			while (!panel.get().getSqlScript().isFocusOwner()) {
				assertTrue("focus", System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					panel.get().getSqlScript().dispatchEvent(new KeyEvent(panel.get().getSqlScript(), KeyEvent.KEY_PRESSED,
							System.currentTimeMillis(), 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED));
				}
			});
			final JTable shown = panel.get().fixedColumnTable.getMainTable();
			// The query's rows arrive after invokeAndWait has returned, so the test polls until
			// the single PEAR row appears or the deadline fails the assertion.
			while (shown.getRowCount() != 1 || !"PEAR".equals(shown.getValueAt(0, 0))) {
				assertTrue("rows shown", System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
			// The value is read through Number, so any numeric type the driver returns for an INT
			// column passes.
			assertEquals(5, ((Number) shown.getValueAt(0, 1)).intValue());
		} finally {
			panel.get().dispose();
			frame.get().dispose();
			st.execute("SHUTDOWN");
		}
	}

	@Test
	public void queryAfterUpdateOnLocalServerShowsItsRows() throws Exception {
		int port;
		// Binding port 0 lets the operating system choose a free port, and the probe socket is
		// closed so the server can bind that port.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		Server server = HypersonicDatabase.createServer("mem:oms", "oms", "SA", "", port);
		// The URL reaches the server on the probed port under the alias oms, and that same
		// connection is handed to the panel.
		final Connection conn = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:" + port + "/oms", "SA", "");
		conn.createStatement().execute("CREATE TABLE FRUIT (NAME VARCHAR(10), QTY INT)");
		conn.createStatement().execute("INSERT INTO FRUIT VALUES ('APPLE', 3), ('PEAR', 5)");
		final AtomicReference<SQLBuilderPanel> panel = new AtomicReference<SQLBuilderPanel>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					panel.set(new SQLBuilderPanel(conn, 0, ""));
				} catch (final Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		try {
			// An UPDATE shows as one row whose first cell is the affected-rows message, so
			// runAndAwait can wait for it just as it waits for a query's first cell.
			runAndAwait(panel.get(), "UPDATE FRUIT SET QTY = 6 WHERE NAME = 'PEAR'", "1 rows affected.");
			runAndAwait(panel.get(), "SELECT NAME, QTY FROM FRUIT WHERE QTY > 4", "PEAR");
			// Reading 6 here proves the UPDATE went through the panel before the SELECT ran.
			assertEquals(6, ((Number) panel.get().fixedColumnTable.getMainTable().getValueAt(0, 1)).intValue());
			panel.get().rsvt.cancel(); // its worker ends; resumed, the task runs queries again
			// The test waits up to 10 s for each worker thread with this name prefix to end, so
			// the next UPDATE happens while no worker is running.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().startsWith("ResultSetViewerTask-WorkerPeer"))
					t.join(10000);
			conn.createStatement().execute("UPDATE FRUIT SET QTY = 7 WHERE NAME = 'PEAR'");
			panel.get().rsvt.resume();
			final JTable shown = panel.get().fixedColumnTable.getMainTable();
			// Integer.equals passes only for an Integer 7, so an old 6 or a non-Integer value
			// keeps the loop waiting until the deadline.
			for (long end = System.currentTimeMillis() + 20000; shown.getRowCount() != 1 || !Integer.valueOf(7).equals(shown.getValueAt(0, 1)); Thread.sleep(50))
				assertTrue("query run again", System.currentTimeMillis() < end);
		} finally {
			panel.get().dispose();
			// The database is shut down before the server stops, so the mem: data of this run does
			// not outlive the test.
			conn.createStatement().execute("SHUTDOWN");
			server.stop();
		}
	}

	/**
	 * Puts the SQL in the editor and calls the action bound to F5 with a null event, so no focus
	 * is needed. It then polls until the table holds exactly one row whose first cell equals
	 * firstCell, failing after 20 s.
	 */
	private static void runAndAwait(final SQLBuilderPanel panel, final String sql, String firstCell) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.getSqlScript().setText(sql);
				panel.getSqlScript().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0)).actionPerformed(null);
			}
		});
		final JTable shown = panel.fixedColumnTable.getMainTable();
		final long end = System.currentTimeMillis() + 20000;
		while (shown.getRowCount() != 1 || !firstCell.equals(shown.getValueAt(0, 0))) {
			assertTrue(firstCell + " shown", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
