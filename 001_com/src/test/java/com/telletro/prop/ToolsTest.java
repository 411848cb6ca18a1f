/*
 * These tests drive three tools. They fit a simulated series with MSMCo and check the fitting run,
 * run Test3 on a small CSV file and read what it prints, and open Test2's window and sample pixels
 * from its painted panel. Each test sets up and tears down its own inputs: the native option, a
 * temporary file and System.out, or the frame.
 */
package com.telletro.prop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.telletro.prop.util.MSMCo;

public class ToolsTest {

	@Test
	public void msmOptimizeImprovesOnAGeneratedSeries() throws Exception {
		// Set before simulate and optimize, so both the generated series and the fit run with the
		// native option off.
		MSMCo.useNative(false);
		// r is the generated series that optimize fits below and logLikelihood scores again at the
		// end.
		double[] r = MSMCo.simulate(2, 1.4, 0.0, 1.0, 2.0, 0.5, 200);
		final List<Double> best = new ArrayList<Double>();
		// The callback records the best case's log-likelihood after each generation. Returning
		// false lets the run continue, and the assertions expect exactly three calls.
		MSMCo.Case c = MSMCo.optimize(null, 2, 20, 2, 5, r, (generation, b) -> {
			best.add(b.getLnL());
			return false;
		});
		assertEquals(3, best.size());
		// The best log-likelihood never drops from one reported generation to the next.
		assertTrue(best.get(0) <= best.get(1) && best.get(1) <= best.get(2));
		assertTrue(Double.isFinite(c.getLnL()));
		// The returned case is the same one the last callback reported, so their lnL values match
		// exactly.
		assertEquals(best.get(2), c.getLnL(), 0);
		// Scoring r again with the returned case's own parameters must give its stored lnL to
		// within 1e-9. This checks that the stored value belongs to those parameters.
		assertEquals(MSMCo.logLikelihood(2, r, c.getMZero(), c.getMu(), c.getSigma(), c.getBeta(), c.getGammaKBar()), c.getLnL(), 1e-9);
	}

	@Test
	public void test3GroupsCorrelatedRows() throws Exception {
		File csv = File.createTempFile("outcomes", ".csv");
		try (FileWriter w = new FileWriter(csv)) {
			// Row r2 is close to twice r1, and r4 is r3 with its first value replaced by NULL. The
			// expected output has two lines that start with 2, followed by the values of r1 and of
			// r3.
			w.write("id,a,b,c,d\nr1,1,2,3,4\nr2,2,4,6,8.5\nr3,4,3,2,1\nr4,NULL,3,2,1\n");
		}
		PrintStream realOut = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// main prints to System.out, so its output is captured in memory. Autoflush makes
		// everything printed visible before the stream is read.
		System.setOut(new PrintStream(printed, true));
		try {
			Test3.main(new String[] { csv.getPath() });
		} finally {
			// Restored in finally, so a failing main cannot leave System.out redirected for later
			// tests, and the temporary file is removed either way.
			System.setOut(realOut);
			csv.delete();
		}
		String out = printed.toString();
		// The file has four data rows, and the NULL row is still counted among the outcomes read.
		assertTrue(out, out.contains("Read 4 outcomes."));
		assertTrue(out, out.contains("2\t1.0\t2.0\t3.0\t4.0"));
		assertTrue(out, out.contains("2\t4.0\t3.0\t2.0\t1.0"));
	}

	@Test
	public void test2OpensItsWindow() throws Exception {
		// main returns before its frame is necessarily visible, so the loop below polls every 20
		// ms, for up to 10 s, for a showing frame titled "Test".
		Test2.main(new String[0]);
		JFrame frame = null;
		for (long end = System.currentTimeMillis() + 10000; frame == null && System.currentTimeMillis() < end; Thread.sleep(20))
			for (Frame f : Frame.getFrames())
				if ("Test".equals(f.getTitle()) && f.isShowing())
					frame = (JFrame) f;
		try {
			Component panel = frame.getContentPane().getComponent(0);
			BufferedImage shot = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
			// The panel is painted into an offscreen image on the event thread, so its pixels can
			// be read without depending on the screen.
			SwingUtilities.invokeAndWait(() -> panel.paint(shot.getGraphics()));
			// The alpha byte is masked off before comparing. The corner is white, and the point at
			// three fifths of each side (300,240 for a 500x400 panel) is magenta.
			assertEquals(0xFFFFFF, shot.getRGB(0, 0) & 0xFFFFFF);
			assertEquals(0xFF00FF, shot.getRGB(panel.getWidth() * 3 / 5, panel.getHeight() * 3 / 5) & 0xFFFFFF);
		} finally {
			frame.dispose();
		}
	}
}
