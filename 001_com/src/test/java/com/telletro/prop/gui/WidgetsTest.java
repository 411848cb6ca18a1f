/*
 * These tests exercise small widgets. They check the EULA frame's answer for each way of closing
 * it, predictive completion and Up/Down cycling in XTextField, the animated logo shown by
 * Logo.main, filtering of typed text in XNumericTextField, and the memory monitor, logo and clock
 * label painting in one frame. Swing calls go through onEdt. Anything that changes later is polled
 * through waitFor, which fails the test with an assertion after 10 s.
 */
package com.telletro.prop.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.telletro.prop.time.ClockLabel;
import com.telletro.prop.time.SimClock;
import com.telletro.prop.time.SimClockPanel;
import com.telletro.prop.util.EULAFrame;

public class WidgetsTest {

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * The condition is checked every 20 ms until it holds or 10 s pass. The final assert then
	 * fails if it never held.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * showAndWait blocks until the frame is answered, so it runs on a separate thread. This thread
	 * waits for the frame to show, then clicks the button whose text matches button. A null button
	 * sends WINDOW_CLOSING instead.
	 */
	private static boolean pressedAnswers(String button) throws Exception {
		EULAFrame eula = new EULAFrame("EULA", new StringReader("<html><body><h1>Terms</h1><p>Be nice.</p></body></html>"));
		ExecutorService caller = Executors.newSingleThreadExecutor();
		try {
			Future<Boolean> answer = caller.submit(eula::showAndWait);
			waitFor(eula::isShowing);
			for (JButton b : new JButton[] { find(eula, "Accept"), find(eula, "Cancel") })
				if (b.getText().equals(button))
					onEdt(b::doClick);
			if (button == null) // closed through the window manager
				onEdt(() -> eula.dispatchEvent(new WindowEvent(eula, WindowEvent.WINDOW_CLOSING)));
			// The answer must arrive within 10 s, otherwise get throws a TimeoutException.
			return answer.get(10, TimeUnit.SECONDS);
		} finally {
			eula.dispose();
			caller.shutdown();
		}
	}

	/**
	 * This searches depth first. A button that is a direct child of c is returned at once, even if
	 * an earlier nested container already held a match. Otherwise the first nested match found is
	 * kept.
	 */
	static JButton find(java.awt.Container c, String text) {
		JButton found = null;
		for (java.awt.Component child : c.getComponents())
			if (child instanceof JButton && text.equals(((JButton) child).getText()))
				return (JButton) child;
			else if (found == null && child instanceof java.awt.Container)
				found = find((java.awt.Container) child, text);
		return found;
	}

	@Test
	public void eulaAnswersTrueOnAcceptAndFalseOnCancel() throws Exception {
		assertTrue(pressedAnswers("Accept"));
		assertFalse(pressedAnswers("Cancel"));
		// Closing the window without pressing either button counts as not accepting.
		assertFalse(pressedAnswers(null));
	}

	@Test
	public void textFieldCompletesATypedPrefixFromItsDictionary() throws Exception {
		// Completion picks the first matching word in alphabetical order and selects the completed
		// part, so the next typed character replaces it.
		XTextField field = new XTextField();
		field.setPredictiveEntry(true);
		for (String w : new String[] { "jeff", "jalopy", "jacob", "deb" })
			field.addDictionaryWord(w);
		onEdt(() -> field.replaceSelection("j"));
		// "j" matches jacob, jalopy and jeff, and jacob sorts first. Only the added "acob" is
		// selected.
		assertEquals("jacob", field.getText());
		assertEquals("acob", field.getSelectedText());
		onEdt(() -> field.replaceSelection("e"));
		assertEquals("jeff", field.getText());
		assertEquals("ff", field.getSelectedText());
		onEdt(() -> field.replaceSelection("x"));
		// Typing over the "ff" selection leaves "jex", which matches no word, so nothing is added.
		assertEquals("jex", field.getText());
		// Up on "j" wraps to "jones"; then "jo" predicts "joan" afresh and Down goes on to "jones"
		for (String w : new String[] { "joan", "jones" })
			field.addDictionaryWord(w);
		onEdt(() -> {
			field.setText("");
			field.replaceSelection("j");
			release(field, KeyEvent.VK_UP);
			assertEquals("jones", field.getText());
			field.replaceSelection("o");
			assertEquals("joan", field.getText());
			release(field, KeyEvent.VK_DOWN);
		});
		// Down moves from joan to the next o-word, jones. This runs after the event-thread block,
		// so the text is already settled.
		assertEquals("jones", field.getText());
	}

	/**
	 * A KEY_RELEASED stroke is passed straight to the field's WHEN_FOCUSED bindings, so Up and
	 * Down act without the field having focus.
	 */
	private static void release(XTextField field, int key) {
		KeyEvent e = new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED);
		field.processKeyBinding(KeyStroke.getKeyStrokeForEvent(e), e, JComponent.WHEN_FOCUSED, false);
	}

	@Test
	public void logoMainPulsesTheLogoItShows() throws Exception {
		// A solid red 100x100 picture is saved as alpha.gif in the working directory, which is the
		// file main loads.
		BufferedImage picture = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D pg = picture.createGraphics();
		pg.setColor(Color.RED);
		pg.fillRect(0, 0, 100, 100);
		pg.dispose();
		File gif = new File("alpha.gif"); // the file main shows
		ImageIO.write(picture, "gif", gif);
		Logo logo = null;
		try {
			// main runs on the event thread. The Logo is then found in the content pane of
			// whichever JFrame is showing.
			onEdt(() -> Logo.main(new String[0]));
			for (java.awt.Window w : java.awt.Window.getWindows())
				for (java.awt.Component c : w instanceof JFrame && w.isShowing() ? ((JFrame) w).getContentPane().getComponents() : new java.awt.Component[0])
					if (c instanceof Logo)
						logo = (Logo) c;
			java.awt.Point at = logo.getLocationOnScreen();
			Robot robot = new Robot();
			// once painted, the logo shrinks step by step from (nearly) full size
			waitFor(() -> robot.getPixelColor(at.x, at.y).equals(Color.RED));
			waitFor(() -> !robot.getPixelColor(at.x + 75, at.y + 75).equals(Color.RED));
		} finally {
			if (logo != null)
				SwingUtilities.getWindowAncestor(logo).dispose();
			// The gif is deleted in finally even if the logo was never found.
			gif.delete();
		}
	}

	@Test
	public void numericFieldRefusesLetters() throws Exception {
		XNumericTextField field = new XNumericTextField();
		onEdt(() -> {
			for (String typed : new String[] { "-", "1", "a", "2", ".", "b", ".", "5", "x7y" })
				field.replaceSelection(typed);
		});
		// Letters are refused and so is a second decimal point. From "x7y" only the 7 is kept,
		// giving -, 1, 2, ., 5 and 7.
		assertEquals("-12.57", field.getText());
	}

	@Test
	public void monitorsLogoAndClocksPaint() throws Exception {
		// A solid red 12x8 PNG serves as the logo, so the logo's preferred size and one of its
		// pixels can be checked exactly.
		BufferedImage picture = new BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB);
		Graphics2D pg = picture.createGraphics();
		pg.setColor(Color.RED);
		pg.fillRect(0, 0, 12, 8);
		pg.dispose();
		File png = File.createTempFile("logo", ".png");
		png.deleteOnExit();
		ImageIO.write(picture, "png", png);
		SimClock sim = new SimClock();
		// The simulated clock starts at a fixed epoch-millisecond value, so the label's text can
		// be predicted.
		sim.start(1609556645000L); // 2021-01-02 03:04:05 UTC
		JMemoryMonitor memory = new JMemoryMonitor(50);
		Logo logo = new Logo(png.getPath());
		ClockLabel clock = new ClockLabel(sim, 50, TimeZone.getTimeZone("UTC"));
		JFrame frame = new JFrame("widgets");
		try {
			onEdt(() -> {
				frame.getContentPane().setLayout(new FlowLayout());
				for (java.awt.Component c : new java.awt.Component[] { memory, logo, clock, new SimClockPanel(sim) })
					frame.getContentPane().add(c);
				frame.pack();
				frame.setVisible(true);
			});
			// Only the prefix up to the tens digit of the minutes is matched, so a few ticks of
			// the simulated clock cannot break the check.
			waitFor(() -> clock.getText().startsWith("01/02/21 03:0"));
			// The monitor's text must read as two numbers in k, separated by a slash, which may
			// contain digits, commas and points.
			waitFor(() -> memory.freeMemory.getString().matches("[\\d,.]+k/[\\d,.]+k"));
			assertEquals(new java.awt.Dimension(12, 8), logo.getPreferredSize());
			BufferedImage shot = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
			// The root pane is painted offscreen on the event thread, so the pixel is read from
			// the image instead of from the screen.
			onEdt(() -> {
				Graphics2D g = shot.createGraphics();
				frame.getRootPane().paint(g);
				g.dispose();
			});
			// The logo's centre (6,4) is converted to root pane coordinates, and the image pixel
			// there must be the PNG's red.
			java.awt.Point at = SwingUtilities.convertPoint(logo, 6, 4, frame.getRootPane());
			assertEquals(Color.RED.getRGB(), shot.getRGB(at.x, at.y));
		} finally {
			// The label's clock is cleared before the frame is disposed.
			clock.setClock(null, 0);
			frame.dispose();
		}
	}
}
