/*
 * Renders a 500x500 heat map of a few weighted points into an image and shows it in a window. Each
 * point adds height to pixels within a fixed radius, falling off linearly, and each pixel's summed
 * height, capped at the largest weight, sets how much green is removed from white.
 */
package com.altemex.util;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class Test2 {
	
	
	static class JeffPanel extends JPanel implements ImageObserver {
		
		/**
		 * Image to paint onto.
		 */
		private final BufferedImage bi;
		
		
		
		private static final int WIDTH = 500;
		
		private static final int HEIGHT = 500;
		
		private static final double RADIUS = 30.0;
		
		
		/**
		 * Each row is x, y and a weight; the largest weight becomes maxZ, used both as the height
		 * cap and as the colour scale.
		 */
		private double[][] points = {
			new double[]{ 50, 50, 20 },
			new double[]{ 200, 200, 50 },
			new double[]{ 300, 300, 100 },
			new double[]{ 310, 310, 100 },
			new double[]{ 295, 295, 100 },
		};
		
		private Map<Integer,Map<Integer,Integer>> map = new HashMap<Integer,Map<Integer,Integer>>();
		
		public JeffPanel() {
			bi = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
			
			// Completely white background.
			for (int i=0; i<WIDTH; i++) {
				for (int j=0; j<HEIGHT; j++) {
					bi.setRGB(i, j, 0xFFFFFFFF);
				}
			}

			double maxX = Double.MIN_VALUE, minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = Double.MIN_VALUE, maxZ = Double.MIN_VALUE, minZ = Double.MAX_VALUE;
			for (final double[] point: points) {
				maxX = Math.max(point[0], maxX);
				minX = Math.min(point[0], minX);

				maxY = Math.max(point[1], maxY);
				minY = Math.min(point[1], minY);

				maxZ = Math.max(point[2], maxZ);
				minZ = Math.min(point[2], minZ);
			}

			double[][] normal = new double[WIDTH][HEIGHT];
			
			final double d2 = Math.sqrt(WIDTH*WIDTH + HEIGHT*HEIGHT);
			
			for (final double[] point: points) {
				for (int px=0; px<WIDTH; px++) {
					for (int j=0; j<HEIGHT; j++) {
						double x = point[0] - px;
						double y = point[1] - j;
						// For the point (200, 200, 50), pixel (210, 200) is 10 away, so it gains
						// (30 - 10) / 30 * 50, about 33.3.
						double distance = Math.sqrt(Math.abs(x) * Math.abs(x) + Math.abs(y) * Math.abs(y));
						// Points within RADIUS contribute height falling off linearly with distance.
						if (distance < RADIUS) {
							normal[px][j] += (RADIUS - distance)/RADIUS * point[2];
							// Overlapping points such as the three near (300, 300) can sum past
							// 100; clamping to maxZ keeps the scaled value below within 0..255.
							normal[px][j] = Math.min(normal[px][j], maxZ);
						}
					}
				}
			}
			
			for (int i=0; i<WIDTH; i++) {
				for (int j=0; j<HEIGHT; j++) {
					// Height over maxZ scaled to 0..255: a pixel at 50 with maxZ 100 gives 127,
					// and shifting it into the green byte turns 0xFFFFFF into 0xFF80FF.
					final int x = (int) (255 * (normal[i][j] / maxZ));
					bi.setRGB(i, j, 0xFFFFFF - (x<<8));
				}
			}
		}
		
		@Override
		public void paint(final Graphics g) {
			// The image is stretched to the panel's current size, so in the 100x100 frame it is
			// shown scaled down.
			g.drawImage(bi, 0, 0, getWidth(), getHeight(), this);
		}
	}
	
	public static void main(String[] args) {
		final JeffPanel jeffPanel = new JeffPanel();
		final JFrame frame = new JFrame("Test");
		frame.getContentPane().add(jeffPanel);
		frame.setSize(100, 100);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
}
