/*
 * Drives AbstractServerApplication through a life cycle on a private RMI registry: a first start
 * binds the context and creates a lock file, and a second start is refused through the launcher. A
 * start with "shutdown" then reaches the bound context remotely, and ending the first server
 * unbinds it and removes the lock.
 */
package com.telletro.prop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telletro.prop.rmi.RemoteInvocationHandlerImpl;

import java.io.File;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;

import org.junit.Test;

/**
 * A server application of the test's own, started through its
 * {@code startProgram}.
 */
public class AbstractServerApplicationTest {

	/** the context the server binds */
	public static class Context implements ApplicationContext {
		/**
		 * Counts the shutdownServer calls that arrive through the remote context.
		 */
		int shutdowns;

		public void shutdownServer() {
			shutdowns++;
		}
	}

	static class Server extends AbstractServerApplication<ApplicationContext> {
		/**
		 * A single shared Context, so the remote shutdown call and the assertions see the same
		 * counter.
		 */
		static final Context CONTEXT = new Context();
		/**
		 * Set by the test to the registry URL on the free port before any start.
		 */
		static String rmiName;
		/**
		 * Stays 0 when a start is refused before setupContext is reached.
		 */
		int setups;

		protected String getPrefix() {
			return "asa-test";
		}

		protected Class<ApplicationContext> getContextClass() {
			return ApplicationContext.class;
		}

		protected String getContextRmiName() {
			return rmiName;
		}

		protected ApplicationContext setupContext(String[] args, ApplicationLauncher launcher) {
			setups++;
			return CONTEXT;
		}

		protected void myEndProgram() {
		}

		public String getName() {
			return "asa-test";
		}

		public void suspendProgram() {
		}

		public void resumeProgram() {
		}
	}

	/** records a refused start instead of ending the JVM */
	static class Launcher extends ApplicationLauncher {
		int exits;

		public void exitApplication() {
			exits++;
		}
	}

	@Test
	public void bindsRefusesSecondStartAndShutsDownByName() throws Exception {
		// Puts the loopback address into exported stubs so calls reach the local registry.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		int port;
		// The probe socket is closed at once so that createRegistry can take its free port.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		Registry registry = LocateRegistry.createRegistry(port);
		Server.rmiName = "//127.0.0.1:" + port + "/asaContext";
		File lock = new File(".asa-test-lock");
		// A stale lock file would make the first start refuse, so it is removed first.
		lock.delete();
		try {
			Launcher launcher = new Launcher();
			Server first = new Server();
			first.startProgram(new String[0], launcher);
			assertTrue(lock.exists());
			assertEquals(Arrays.asList("asaContext"), Arrays.asList(registry.list()));

			Server second = new Server();
			second.startProgram(new String[0], launcher);
			// The refusal goes through exitApplication, counted here instead of ending the JVM.
			assertEquals(1, launcher.exits);
			assertEquals(0, second.setups);
			// Ending the refused server must leave the first server's binding and lock file in
			// place.
			second.endProgram(); // what the launcher's exitApplication does with the refused start
			assertEquals(Arrays.asList("asaContext"), Arrays.asList(registry.list()));
			assertTrue(lock.exists());

			// A start with "shutdown" and the RMI name calls shutdownServer on the bound context
			// instead of serving.
			new Server().startProgram(new String[] { "shutdown", Server.rmiName }, launcher);
			assertEquals(1, Server.CONTEXT.shutdowns);

			first.endProgram();
			assertEquals(0, registry.list().length);
			assertFalse(lock.exists());
		} finally {
			lock.delete();
			// Unexporting the registry and the handler for CONTEXT frees the port and the objects
			// RMI keeps exported.
			UnicastRemoteObject.unexportObject(registry, true);
			// the handler rebind exported for the context
			UnicastRemoteObject.unexportObject((Remote) RemoteInvocationHandlerImpl.marshal(Server.CONTEXT, ApplicationContext.class), true);
		}
	}
}
