package com.telletro.prop.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import com.telletro.prop.VersionedApplicationLauncher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class VersionedLaunchTest {

	@Test
	public void rebuiltApplicationClassIsOfferedAndRestarted() throws Exception {
		VersionedApplicationLauncher.launch(ExampleApplication.class.getName(), new String[] { "noconsole" });
		final Frame first = waitFor(() -> shownFrame(null));
		File classFile = new File(ExampleApplication.class.getResource("ExampleApplication.class").toURI());
		// Each restart moves the time further ahead (10 s, then 20 s), so the file always looks
		// newer than the previous rebuild.
		Frame second = restart(classFile, first, 10000);
		assertNotSame(first.getClass().getClassLoader(), second.getClass().getClassLoader());
		restart(classFile, second, 20000).dispose(); // the replaced copy no longer asks
	}

	/** Rebuilds the class file, answers Yes to the one question that comes, and returns the new copy's frame once the old one is gone. */
	private static Frame restart(File classFile, final Frame running, long ahead) throws Exception {
		// A future modification time makes the class look rebuilt without changing its bytes.
		classFile.setLastModified(System.currentTimeMillis() + ahead);
		Thread.sleep(6000); // each class loader's monitor looks at the file every 5 s
		final List<Dialog> questions = waitFor(() -> {
			List<Dialog> l = new ArrayList<Dialog>();
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && "Shutdown".equals(((Dialog) w).getTitle())) l.add((Dialog) w);
			return l.isEmpty() ? null : l;
		});
		// Only one question may appear. A second would mean the replaced copy still watches the
		// file.
		assertEquals(1, questions.size());
		// The click runs on the event dispatch thread and waits for it.
		SwingUtilities.invokeAndWait(() -> button(questions.get(0), "Yes").doClick());
		Frame next = waitFor(() -> shownFrame(running));
		// Waiting until the old frame is gone means the next restart finds only the new one.
		waitFor(() -> running.isShowing() ? null : running);
		return next;
	}

	/** The example's main frame (loaded by the launcher's own class loader) that is showing, other than the one given. */
	private static Frame shownFrame(Frame other) {
		for (Frame f : Frame.getFrames())
			if (f != other && f.isShowing() && f.getClass().getName().endsWith("TestXTable")) return f;
		return null;
	}

	private static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
			if (child instanceof Container && button((Container) child, text) != null) return button((Container) child, text);
		}
		return null;
	}

	/**
	 * Polls up to 300 times at 100 ms, then makes one last call; a null result then fails the
	 * test.
	 */
	private static <T> T waitFor(Callable<T> found) throws Exception {
		for (int i = 0; i < 300; i++) {
			T t = found.call();
			if (t != null) return t;
			Thread.sleep(100);
		}
		T t = found.call();
		assertNotNull(t);
		return t;
	}
}
