/*
 * Tests the RMI layer against a fresh registry made before each test on a free localhost port.
 * createRegistry starts the registry and builds the URL prefix that tests append a name to, and
 * dropRegistry unexports it after each test. The tests cover RemoteInvocationHandlerImpl's rebind,
 * lookup, release, marshal and unmarshal, a proxy built by hand over LocalInvocationHandler, and
 * the deprecated table model pair whose client mirrors a server-side DefaultTableModel. Tests that
 * serve an object unexport it in a finally block, so exported objects do not outlive their test.
 */
package com.telletro.prop.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telletro.prop.rmi.deprecated.LocalTableModelImpl;
import com.telletro.prop.rmi.deprecated.RemoteTableModelImpl;
import com.telletro.prop.rmi.dummy.Dummy;
import com.telletro.prop.rmi.dummy.DummyImpl;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.Naming;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * RMI on this machine, through a registry on a free localhost port.
 */
public class RmiTest {

	/** a served object of the test's own */
	public static class Greeter implements Supplier<String> {
		/**
		 * Incremented on an RMI thread and read by the test thread; volatile makes the count
		 * visible there.
		 */
		volatile int calls;

		/**
		 * Counts each call and returns the fixed text that the child JVM is expected to print.
		 */
		public String get() {
			calls++;
			return "hello from greeter";
		}
	}

	private Registry registry;
	private String url;

	@Before
	public void createRegistry() throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		int port;
		// Port 0 lets the OS pick a free port; the probe socket closes at the end of the try block
		// so the registry can bind that port.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		registry = LocateRegistry.createRegistry(port);
		url = "//127.0.0.1:" + port + "/";
	}

	@After
	public void dropRegistry() throws Exception {
		// true forces the unexport even with calls in progress, freeing the port for the next
		// test.
		UnicastRemoteObject.unexportObject(registry, true);
	}

	@Test
	public void rebindLookupInThisJvmAndPingFromAnother() throws Exception {
		Greeter greeter = new Greeter();
		// Exports the greeter under the name, typed as Supplier, and returns the exported Remote
		// that the finally block unexports.
		Remote served = RemoteInvocationHandlerImpl.rebind(url + "greeter", Supplier.class, greeter);
		try {
			// in the serving JVM a lookup gives back the object itself
			Object local = RemoteInvocationHandlerImpl.lookup(url + "greeter");
			assertSame(greeter, local);
			// release of such a local object returns false.
			assertFalse(RemoteInvocationHandlerImpl.release(local));

			// Ping looks it up, calls get() through a proxy, prints the answer and releases it
			File out = File.createTempFile("ping", ".out");
			out.deleteOnExit();
			// The child uses this JVM's java binary and class path and gets the interface name,
			// method name and URL as arguments; stderr is merged into the output file so failures
			// show in the assertion messages.
			Process ping = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					System.getProperty("java.class.path"), Ping.class.getName(), Supplier.class.getName(), "get",
					url + "greeter").redirectErrorStream(true).redirectOutput(out).start();
			// A bounded wait keeps a hung child from blocking the test forever.
			assertTrue("Ping did not finish", ping.waitFor(60, TimeUnit.SECONDS));
			List<String> lines = Files.readAllLines(out.toPath());
			// The file's lines serve as the message, so a nonzero exit shows what the child
			// printed.
			assertEquals(lines.toString(), 0, ping.exitValue());
			assertTrue(lines.toString(), lines.contains("hello from greeter"));
			// Exactly one call reached this greeter, and it came from the child through the
			// registry.
			assertEquals(1, greeter.calls);
		} finally {
			UnicastRemoteObject.unexportObject(served, true);
		}
	}

	/** a served object that is also Serializable */
	public static class SerialGreeter extends Greeter implements java.io.Serializable {
	}

	@Test
	public void rebindSerializableObject() throws Exception {
		SerialGreeter greeter = new SerialGreeter();
		// Though Serializable, the object is still handed back as the same instance by lookup.
		Remote served = RemoteInvocationHandlerImpl.rebind(url + "serial", Supplier.class, greeter);
		try {
			assertSame(greeter, RemoteInvocationHandlerImpl.lookup(url + "serial"));
		} finally {
			UnicastRemoteObject.unexportObject(served, true);
		}
	}

	@Test
	public void enumWithOwnToStringCrossesByName() throws Exception {
		// ChronoUnit overrides toString; the round trip must give back the very same constant, so
		// marshal and unmarshal carry it by name.
		assertSame(java.time.temporal.ChronoUnit.DAYS, RemoteInvocationHandlerImpl.unmarshal(
				RemoteInvocationHandlerImpl.marshal(java.time.temporal.ChronoUnit.DAYS, java.time.temporal.ChronoUnit.class),
				java.time.temporal.ChronoUnit.class));
	}

	@Test
	public void readOnlyCollectionIsMarshalledAsCopy() throws Exception {
		List<String> names = java.util.Collections.unmodifiableList(java.util.Arrays.asList("a", "b"));
		// Only equality of content is checked; whether marshal returns the same list object is
		// left open.
		assertEquals(names, RemoteInvocationHandlerImpl.marshal(names, List.class));
	}

	@Test
	public void dummyServerClientPair() throws Exception {
		// Nested pair: the outer Dummy answers HELLO WORLD and holds an inner one answering
		// GOODBYE WORLD, so getDummy returns an object that must itself cross RMI.
		Dummy served = new DummyImpl(new DummyImpl(null, "GOODBYE WORLD"), "HELLO WORLD");
		RemoteInvocationHandlerImpl server = new RemoteInvocationHandlerImpl(served);
		registry.rebind("Dummy", server);
		try {
			// LocalInvocationHandler forwards each Dummy call on the proxy to the
			// RemoteInvocationHandler found in the registry.
			Dummy client = (Dummy) Proxy.newProxyInstance(Dummy.class.getClassLoader(), new Class[] { Dummy.class },
					new LocalInvocationHandler((RemoteInvocationHandler) Naming.lookup(url + "Dummy")));
			assertEquals("HELLO WORLD", client.getHello());
			assertEquals("GOODBYE WORLD", client.getDummy().getHello());
			client.setHello("HOLY COW!");
			// setHello through the proxy changes the served object in this JVM, so calls land on
			// it rather than on a copy.
			assertEquals("HOLY COW!", served.getHello());
		} finally {
			UnicastRemoteObject.unexportObject(server, true);
			// marshal of the inner Dummy is expected to give its exported Remote, which is
			// unexported here as well.
			UnicastRemoteObject.unexportObject((Remote) RemoteInvocationHandlerImpl.marshal(served.getDummy(), Dummy.class), true);
		}
	}

	@Test
	@SuppressWarnings("deprecation")
	public void deprecatedTablePairShowsServerRows() throws Exception {
		// Two rows of name and qty; the server wraps this model, and the client reads it through
		// the registry.
		DefaultTableModel rows = new DefaultTableModel(new Object[][] { { "a", 1 }, { "b", 2 } }, new Object[] { "name", "qty" });
		RemoteTableModelImpl server = new RemoteTableModelImpl(rows);
		registry.rebind("table", server);
		// true selects the cached client; the checks below show its cache follows server changes
		// and that each change reaches client listeners.
		LocalTableModelImpl client = new LocalTableModelImpl(url + "table", true);
		try {
			assertEquals(2, client.getRowCount());
			assertEquals("qty", client.getColumnName(1));
			assertEquals("b", client.getValueAt(1, 0));
			final List<Integer> heard = new java.util.ArrayList<Integer>();
			client.addTableModelListener(e -> heard.add(e.getType()));
			// One cell update and one appended row must reach the listener as UPDATE, then INSERT.
			rows.setValueAt(5, 0, 1);
			rows.addRow(new Object[] { "c", 3 });
			assertEquals(5, client.getValueAt(0, 1));
			assertEquals(3, client.getRowCount());
			assertEquals("c", client.getValueAt(2, 0));
			assertEquals(java.util.Arrays.asList(TableModelEvent.UPDATE, TableModelEvent.INSERT), heard);
			// Adding to the data vector directly fires no event, so fireTableDataChanged is what
			// lets the client see a fourth row.
			rows.getDataVector().add(new java.util.Vector<Object>(java.util.Arrays.asList("d", 4)));
			rows.fireTableDataChanged();
			assertEquals(4, client.getRowCount());
			assertEquals("d", client.getValueAt(3, 0));
		} finally {
			// The client is closed before the server is unexported.
			client.close();
			UnicastRemoteObject.unexportObject(server, true);
		}
	}

	@Test
	@SuppressWarnings("deprecation")
	public void uncachedDeprecatedTableWithNothingBoundIsEmpty() throws Exception {
		// Nothing is bound under this name; the uncached client reports an empty table and a null
		// toString instead of failing.
		LocalTableModelImpl client = new LocalTableModelImpl(url + "nothing", false);
		try {
			assertEquals(0, client.getRowCount());
			assertEquals(0, client.getColumnCount());
			assertEquals(null, client.toString());
		} finally {
			client.close();
		}
	}

	@Test
	@SuppressWarnings("deprecation")
	public void uncachedDeprecatedTableAsksServerWhetherCellIsEditable() throws Exception {
		RemoteTableModelImpl server = new RemoteTableModelImpl(new DefaultTableModel(new Object[][] { { "a" } }, new Object[] { "name" }));
		registry.rebind("table", server);
		LocalTableModelImpl client = new LocalTableModelImpl(url + "table", false);
		try {
			// Without a cache the question goes to the server's DefaultTableModel, whose cells are
			// editable by default.
			assertTrue(client.isCellEditable(0, 0));
		} finally {
			client.close();
			UnicastRemoteObject.unexportObject(server, true);
		}
	}
}
