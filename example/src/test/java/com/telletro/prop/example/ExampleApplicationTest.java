/*
 * Starts the example through ApplicationLauncher with standard output captured, waits until a
 * TestXTable frame shows and "Example started" is printed, then checks both and disposes the
 * frame.
 */
package com.telletro.prop.example;

import static org.junit.Assert.assertTrue;

import com.telletro.prop.ApplicationLauncher;
import com.telletro.prop.gui.table.test.TestXTable;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExampleApplicationTest {

	@Test
	public void launcherShowsTheMainFrameAndStartsTheProgram() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		// Autoflush, so printed lines are already in the buffer when it is polled.
		System.setOut(new PrintStream(seen, true));
		Frame shown = null;
		try {
			new ApplicationLauncher().launch(ExampleApplication.class.getName(), new String[] { "noconsole" });
			// Up to 300 polls 100 ms apart, about 30 s, after which the asserts decide.
			for (int i = 0; i < 300 && (shown == null || !seen.toString().contains("Example started")); i++) {
				Thread.sleep(100);
				for (Frame f : Frame.getFrames()) {
					if (f instanceof TestXTable && f.isShowing()) shown = f;
				}
			}
		} finally {
			System.setOut(out);
		}
		assertTrue("main frame shown", shown != null);
		assertTrue("startProgram ran", seen.toString().contains("Example started"));
		shown.dispose();
	}
}
