package com.telletro.prop.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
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
import javax.swing.JFrame;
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

	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	private static boolean pressedAnswers(String button) throws Exception {
		EULAFrame eula = new EULAFrame("EULA", new StringReader("<html><body><h1>Terms</h1><p>Be nice.</p></body></html>"));
		ExecutorService caller = Executors.newSingleThreadExecutor();
		try {
			Future<Boolean> answer = caller.submit(eula::showAndWait);
			waitFor(eula::isShowing);
			for (JButton b : new JButton[] { find(eula, "Accept"), find(eula, "Cancel") })
				if (b.getText().equals(button))
					onEdt(b::doClick);
			return answer.get(10, TimeUnit.SECONDS);
		} finally {
			eula.dispose();
			caller.shutdown();
		}
	}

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
	}

	@Test
	public void textFieldCompletesATypedPrefixFromItsDictionary() throws Exception {
		XTextField field = new XTextField();
		field.setPredictiveEntry(true);
		for (String w : new String[] { "jeff", "jalopy", "jacob", "deb" })
			field.addDictionaryWord(w);
		onEdt(() -> field.replaceSelection("j"));
		assertEquals("jacob", field.getText());
		assertEquals("acob", field.getSelectedText());
		onEdt(() -> field.replaceSelection("e"));
		assertEquals("jeff", field.getText());
		assertEquals("ff", field.getSelectedText());
		onEdt(() -> field.replaceSelection("x"));
		assertEquals("jex", field.getText());
	}

	@Test
	public void numericFieldRefusesLetters() throws Exception {
		XNumericTextField field = new XNumericTextField();
		onEdt(() -> {
			for (String typed : new String[] { "-", "1", "a", "2", ".", "b", ".", "5", "x7y" })
				field.replaceSelection(typed);
		});
		assertEquals("-12.57", field.getText());
	}

	@Test
	public void monitorsLogoAndClocksPaint() throws Exception {
		BufferedImage picture = new BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB);
		Graphics2D pg = picture.createGraphics();
		pg.setColor(Color.RED);
		pg.fillRect(0, 0, 12, 8);
		pg.dispose();
		File png = File.createTempFile("logo", ".png");
		png.deleteOnExit();
		ImageIO.write(picture, "png", png);
		SimClock sim = new SimClock();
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
			waitFor(() -> clock.getText().startsWith("01/02/21 03:0"));
			waitFor(() -> memory.freeMemory.getString().matches("[\\d,.]+k/[\\d,.]+k"));
			assertEquals(new java.awt.Dimension(12, 8), logo.getPreferredSize());
			BufferedImage shot = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
			onEdt(() -> {
				Graphics2D g = shot.createGraphics();
				frame.getRootPane().paint(g);
				g.dispose();
			});
			java.awt.Point at = SwingUtilities.convertPoint(logo, 6, 4, frame.getRootPane());
			assertEquals(Color.RED.getRGB(), shot.getRGB(at.x, at.y));
		} finally {
			clock.setClock(null, 0);
			frame.dispose();
		}
	}
}
