/*
 * Shows an image read from a file, and when run on its own thread it makes the image pulse. run
 * moves a shared scale back and forth between 0 and 1 every half second. paint then draws the
 * image at that fraction of its size from the top-left corner. The constructor blocks until the
 * image has loaded, so the preferred size matches the image's pixel size.
 */
package com.telletro.prop.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class Logo extends JComponent implements Runnable {
	
	private static final long serialVersionUID = 1L;
	Image img;
	int width;
	int height;
	
	@Override
	public void paint(Graphics g) {
		int myWidth = (int) (scale * width);
		int myHeight = (int) (scale * height);
		g.drawImage(img, 0, 0, myWidth, myHeight, Color.white, this);
	}
	
	private transient double scale = 1;
	private transient boolean up = false;
	
	public Logo(String logoFile) {
		img = Toolkit.getDefaultToolkit().getImage(logoFile);
		try {
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(img, 0);
			// Waiting on the tracker makes the image fully loaded before getWidth and getHeight
			// are read, so they report its real size.
			tracker.waitForID(0);
		} catch (Exception e) { e.printStackTrace(); }
		width = img.getWidth(this);
		height = img.getHeight(this);
		setPreferredSize(new Dimension(width, height));
	}

	public void run() {
		while (true) {
			// Steps of 0.05 take about 20 ticks, roughly ten seconds, to go from full size to
			// nothing. The clamps below pin the ends and reverse the direction.
			scale += up ? 0.05 : -0.05;
			if (scale > 1) {
				scale = 1;
				up = false;
			} else if (scale < 0) {
				scale = 0;
				up = true;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) { }
			repaint();
		}
	}
	
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Logo l = new Logo("alpha.gif");
		Thread t = new Thread(l);
		t.setDaemon(true);
		t.start();
		frame.getContentPane().add(l);
		frame.setSize(640, 480);
		frame.setVisible(true);
	}
}
