/*
 * Drives the TestXTable demo through its main method and checks the tables it shows, doing all
 * Swing work on the event dispatch thread. open runs main and finds the XTable in the frame with a
 * given title, column flattens one column to text, and close sends a window-closing event; each
 * test closes its frames in finally. The first test presses Ctrl+S in the standalone frame and
 * waits for the Random column to change. The second runs a server frame and a client frame bound
 * through a local RMI registry and compares their rows.
 */
package com.telletro.prop.gui.table.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telletro.prop.gui.table.XTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.junit.Test;

public class TestXTableTest {

	/**
	 * Runs c on the event dispatch thread and waits for it; the AtomicReference carries the result
	 * back to the calling thread. A checked exception from c is wrapped in a RuntimeException,
	 * which invokeAndWait reports to the caller as an InvocationTargetException.
	 */
	private static <T> T onEdt(final Callable<T> c) throws Exception {
		final AtomicReference<T> r = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					r.set(c.call());
				} catch (final Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return r.get();
	}

	/**
	 * Re-evaluates c on the event dispatch thread every 50 ms and fails with "timed out" once 20
	 * seconds pass without it returning true.
	 */
	private static void waitFor(final Callable<Boolean> c) throws Exception {
		final long end = System.currentTimeMillis() + 20000;
		while (!onEdt(c)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Runs TestXTable.main and returns the table of the frame it opens. */
	private static XTable open(final String title, final String... args) throws Exception {
		return onEdt(new Callable<XTable>() {
			public XTable call() throws Exception {
				TestXTable.main(args);
				for (final Frame f : Frame.getFrames()) {
					if (f.isShowing() && title.equals(f.getTitle())) {
						((JFrame) f).setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
						return find(f);
					}
				}
				// Null when no showing frame has this title.
				return null;
			}
		});
	}

	/**
	 * Depth-first search of the component tree; the first XTable in child order wins, and null
	 * means none was found.
	 */
	private static XTable find(final Component c) {
		if (c instanceof XTable) {
			return (XTable) c;
		}
		if (c instanceof Container) {
			for (final Component child : ((Container) c).getComponents()) {
				final XTable t = find(child);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Closes the frame as its window button would, which releases the models. */
	private static void close(final XTable t) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				final JFrame f = (JFrame) SwingUtilities.getWindowAncestor(t);
				f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
				return null;
			}
		});
	}

	private static String column(final XTable t, final String name) throws Exception {
		return onEdt(new Callable<String>() {
			public String call() {
				final StringBuilder sb = new StringBuilder();
				// getColumnIndex throws IllegalArgumentException when no column has this name;
				// each value is followed by a space, so rows A, B, C give "A B C ".
				final int c = t.getColumnModel().getColumnIndex(name);
				for (int i = 0; i < t.getRowCount(); i++) {
					sb.append(t.getValueAt(i, c)).append(' ');
				}
				return sb.toString();
			}
		});
	}

	@Test
	public void standaloneRowsChangeAfterCtrlS() throws Exception {
		final XTable t = open("TestXTable-StandAlone");
		try {
			assertEquals("A B C ", column(t, "Name"));
			final String before = column(t, "Random");
			onEdt(new Callable<Object>() {
				public Object call() {
					// The focus manager delivers key events to the focus owner, so the key press
					// is sent only after the table holds focus.
					t.requestFocusInWindow();
					return null;
				}
			});
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return t.isFocusOwner();
				}
			});
			onEdt(new Callable<Object>() {
				public Object call() {
					t.dispatchEvent(new KeyEvent(t, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
							InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_S, KeyEvent.CHAR_UNDEFINED));
					return null;
				}
			});
			// Polls the Random column every 100 ms for up to 20 seconds until it differs from the
			// snapshot taken before Ctrl+S.
			final long end = System.currentTimeMillis() + 20000;
			while (before.equals(column(t, "Random"))) {
				assertTrue("rows change", System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
		} finally {
			close(t);
		}
	}

	@Test
	public void clientShowsServerRowsOverRmi() throws Exception {
		// Binding port 0 gets a free port from the system; the socket is closed so that the
		// registry can take that port.
		final ServerSocket s = new ServerSocket(0);
		final int port = s.getLocalPort();
		s.close();
		final Registry registry = LocateRegistry.createRegistry(port);
		final String name = "//localhost:" + port + "/TestXTable";
		try {
			final XTable server = open("TestXTable-Server", "server", name);
			final XTable client = open("TestXTable-Client", "client", name);
			try {
				// Both frames got the same registry name; the client must show the server's Name
				// and Value columns.
				assertEquals("A B C ", column(client, "Name"));
				assertEquals(column(server, "Value"), column(client, "Value"));
			} finally {
				close(client);
				close(server);
			}
		} finally {
			Naming.unbind(name);
			// Force-unexports the registry even if calls are pending, so it stops accepting calls.
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}
}
