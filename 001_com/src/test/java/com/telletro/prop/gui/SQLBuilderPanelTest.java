package com.telletro.prop.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class SQLBuilderPanelTest {

	@Test
	public void runsTypedQueryAndShowsRows() throws Exception {
		final Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:sqlbuilder", "sa", "");
		final Statement st = conn.createStatement();
		st.execute("CREATE TABLE FRUIT (NAME VARCHAR(10), QTY INT)");
		st.execute("INSERT INTO FRUIT VALUES ('APPLE', 3), ('PEAR', 5)");

		final AtomicReference<SQLBuilderPanel> panel = new AtomicReference<SQLBuilderPanel>();
		final AtomicReference<JFrame> frame = new AtomicReference<JFrame>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					panel.set(new SQLBuilderPanel(conn, 0, ""));
				} catch (final Exception e) {
					throw new RuntimeException(e);
				}
				frame.set(new JFrame("SQLBuilderPanelTest"));
				frame.get().getContentPane().add(panel.get());
				frame.get().setSize(640, 480);
				frame.get().setVisible(true);
				panel.get().getSqlScript().setText("SELECT NAME, QTY FROM FRUIT WHERE QTY > 4");
				panel.get().getSqlScript().requestFocusInWindow();
			}
		});
		try {
			final long end = System.currentTimeMillis() + 20000;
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
			while (shown.getRowCount() != 1 || !"PEAR".equals(shown.getValueAt(0, 0))) {
				assertTrue("rows shown", System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
			assertEquals(5, ((Number) shown.getValueAt(0, 1)).intValue());
		} finally {
			panel.get().dispose();
			frame.get().dispose();
			st.execute("SHUTDOWN");
		}
	}
}
