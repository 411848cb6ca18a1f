package com.telletro.prop.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.lang.management.ThreadInfo;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.telletro.prop.Application;
import com.telletro.prop.ApplicationLauncher;
import com.telletro.prop.MxThreadMonitor;
import com.telletro.prop.ThreadDeadlockListener;

public class ConsoleTest {

	@Test
	public void consoleShowsAndLogsWhatIsPrintedWhileAttached() throws Exception {
		PrintStream realOut = System.out;
		StringWriter log = new StringWriter();
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Console console = new Console("console", log, lines::add);
		try {
			System.out.println("hello console");
			String line;
			do { // other threads may print too
				line = lines.poll(10, TimeUnit.SECONDS);
			} while (line != null && !line.endsWith("-hello console"));
			assertTrue(line != null);
			for (long end = System.currentTimeMillis() + 10000; !console.getTextArea().getText().contains("-hello console") && System.currentTimeMillis() < end;)
				Thread.sleep(20); // the line is appended on the event thread after the listener heard it
			assertTrue(console.getTextArea().getText().contains("-hello console"));
			assertTrue(log.toString().contains("-hello console"));
		} finally {
			console.detach();
			console.dispose();
		}
		assertSame(realOut, System.out);
	}

	@Test
	public void announcersTellTheirListenerOfAnUncaughtException() throws Exception {
		final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
		ExceptionAnnouncerListener listener = new ExceptionAnnouncerListener() {
			public void exceptionHappened() {
				calls.add("happened");
			}
			public void continueAfterException() {
				calls.add("continue");
			}
			public void exitAfterException() {
				calls.add("exit");
			}
			public void error(Error error) {
				calls.add("error");
			}
		};
		HeadlessExceptionAnnouncer.setListener(listener);
		ExceptionAnnouncer.setListener(listener);
		ExceptionBroadcastThreadGroup group = new ExceptionBroadcastThreadGroup("announced");
		ExceptionListener headless = new HeadlessExceptionAnnouncer();
		group.addExceptionListener(headless);
		throwIn(group);
		assertEquals("happened", calls.poll(10, TimeUnit.SECONDS));
		assertEquals("exit", calls.poll(10, TimeUnit.SECONDS));

		group.removeExceptionListener(headless);
		ExceptionAnnouncer announcer = new ExceptionAnnouncer();
		group.addExceptionListener(announcer);
		throwIn(group);
		assertEquals("happened", calls.poll(10, TimeUnit.SECONDS));
		final Window dialog = shownExceptionDialog(); // its close button leaves it up: continue or exit must be chosen
		SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		clickContinue();
		assertEquals("continue", calls.poll(10, TimeUnit.SECONDS));
		announcer.dispose();
	}

	/** started by the launcher: tells what the launcher does with it; fails to start when given "fail" */
	public static class Recorded implements Application {
		static final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
		private static void call(String c) { calls.add(c); System.out.println("application " + c); }
		public void startProgram(String[] args, ApplicationLauncher launcher) {
			call("started");
			if (Arrays.asList(args).contains("fail")) throw new IllegalStateException("start failed (expected by the test)");
		}
		public void endProgram() { call("ended"); }
		public void suspendProgram() { call("suspended"); }
		public void resumeProgram() { call("resumed"); }
		public boolean prepareMainFrame(String[] args) { return false; }
		public String getName() { return "recorded"; }
		public ConsoleListener getConsoleListener() { return null; }
		public JFrame getMainFrame() { return null; }
		public void dispose() { }
	}

	@Test
	public void headlessLauncherSuspendsAndEndsTheProgramAfterAnUncaughtException() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				"-Dcom.telletro.prop.application.impl=" + Recorded.class.getName(), ApplicationLauncher.class.getName(), "fail").redirectErrorStream(true).start();
		try {
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			String out = new String(p.getInputStream().readAllBytes());
			assertTrue(out, out.contains("application suspended") && out.contains("application ended"));
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	public void launcherAnnouncesAnExceptionThrownOnTheEventThread() throws Exception {
		Recorded.calls.clear();
		new ApplicationLauncher().launch(Recorded.class.getName(), new String[] { "noconsole" });
		assertEquals("started", Recorded.calls.poll(10, TimeUnit.SECONDS));
		try {
			for (int i = 0; i < 2; i++) // the second comes while the first dialog is up: the event thread must not wait for it
				SwingUtilities.invokeLater(() -> {
					throw new IllegalStateException("thrown in a Swing listener (expected by the test)");
				});
			for (int i = 0; i < 2; i++) {
				assertEquals("suspended", Recorded.calls.poll(10, TimeUnit.SECONDS));
				clickContinue();
				assertEquals("resumed", Recorded.calls.poll(10, TimeUnit.SECONDS));
			}
		} finally {
			SwingUtilities.invokeLater(() -> Thread.currentThread().setUncaughtExceptionHandler(null));
		}
	}

	private static Window shownExceptionDialog() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof ExceptionDialog && w.isShowing())
					return w;
		return null;
	}

	private static void clickContinue() throws Exception {
		final JButton button = WidgetsTest.find(shownExceptionDialog(), "Continue");
		SwingUtilities.invokeAndWait(button::doClick);
	}

	@Test
	public void exceptionDialogMainClosesItsFrameOnContinue() throws Exception {
		Thread main = new Thread(() -> ExceptionDialog.main(new String[0]));
		main.start();
		clickContinue();
		main.join(10000);
		Window frame = null;
		for (Window w : Window.getWindows())
			if (w instanceof JFrame && "test".equals(((JFrame) w).getTitle()))
				frame = w;
		assertFalse(frame.isDisplayable());
	}

	private static void throwIn(ThreadGroup group) throws InterruptedException {
		Thread t = new Thread(group, () -> {
			throw new IllegalStateException("announce me");
		});
		t.start();
		t.join(10000);
	}

	@Test
	public void threadMonitorReportsTwoThreadsDeadlockedOnEachOthersLocks() throws Exception {
		Object a = new Object(), b = new Object();
		CyclicBarrier bothLocked = new CyclicBarrier(2);
		final Thread first = lockBoth(a, b, bothLocked);
		lockBoth(b, a, bothLocked);
		final CountDownLatch deadlock = new CountDownLatch(1);
		MxThreadMonitor monitor = new MxThreadMonitor(new PrintStream(new ByteArrayOutputStream()), 50);
		monitor.addDeadlockListener(new ThreadDeadlockListener() {
			public void deadlock() {
				deadlock.countDown();
			}
			public void threadInfo(ThreadInfo ti, ThreadInfo lockInfo) {
			}
			public long threadId() {
				return first.getId();
			}
		});
		try {
			assertTrue(deadlock.await(20, TimeUnit.SECONDS));
		} finally {
			monitor.close();
		}
	}

	@Test
	public void threadMonitorSkipsAListenedThreadThatHasEnded() throws Exception {
		Thread ended = new Thread(() -> {});
		ended.start();
		ended.join();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MxThreadMonitor monitor = new MxThreadMonitor(new PrintStream(out, true), 50);
		final CountDownLatch twoProbes = new CountDownLatch(2);
		for (final Thread t : new Thread[] { ended, Thread.currentThread() })
			monitor.addDeadlockListener(new ThreadDeadlockListener() {
				public void deadlock() {
				}
				public void threadInfo(ThreadInfo ti, ThreadInfo lockInfo) {
					twoProbes.countDown();
				}
				public long threadId() {
					return t.getId();
				}
			});
		try {
			assertTrue(twoProbes.await(10, TimeUnit.SECONDS));
			assertFalse(out.toString(), out.toString().contains("NullPointerException"));
		} finally {
			monitor.close();
		}
	}

	/* the two threads stay deadlocked: they are daemons so they do not hold up the JVM */
	private static Thread lockBoth(Object first, Object second, CyclicBarrier bothLocked) {
		Thread t = new Thread(() -> {
			synchronized (first) {
				try {
					bothLocked.await();
				} catch (Exception e) {
					return;
				}
				synchronized (second) {
				}
			}
		}, "deadlocked");
		t.setDaemon(true);
		t.start();
		return t;
	}
}
