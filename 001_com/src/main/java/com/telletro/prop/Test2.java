/*
 * Builds a 500 by 500 image that shades each pixel by the summed weight of nearby points and shows
 * it in a window. Each point row holds an x, a y and a weight. The constructor paints the image
 * white, finds the largest weight, and adds each point's weight to every pixel within RADIUS,
 * falling off with distance. It then turns each pixel's total into a colour. paint stretches the
 * image to the panel size, and main puts the panel in a 100 by 100 frame.
 */
package com.telletro.prop;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class Test2 {
  static class JeffPanel extends JPanel implements ImageObserver {
    private final BufferedImage bi;
    private final static int WIDTH = 500;
    private final static int HEIGHT = 500;
    private final static double RADIUS = 30D;

    private double[][] points = new double[][] {
        { 50D, 50D, 20D },
        { 200D, 200D, 50D },
        { 300D, 300D, 100D },
        { 310D, 310D, 100D },
        { 295D, 295D, 100D }, 
    };

    private Map<Integer, Map<Integer, Integer>> map = new HashMap<Integer, Map<Integer, Integer>>();
    
    public JeffPanel() {
      // Initialize the image.
      bi = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
      for (int i = 0; i < WIDTH; i++) {
        for (int j = 0; j < HEIGHT; j++) {
          // The image starts all white, so pixels that no point reaches stay white.
          bi.setRGB(i, j, 0xFFFFFF);
        }
      }

      // Find the minimums and maximums.
      double maxX = Double.MIN_VALUE, minX = Double.MAX_VALUE;
      double minY = Double.MAX_VALUE, maxY = Double.MIN_VALUE;
      double maxZ = Double.MIN_VALUE, minZ = Double.MAX_VALUE;
      for (double[] point : points) {
        maxX = Math.max(point[0], maxX);
        minX = Math.min(point[0], minX);
        maxY = Math.max(point[1], maxY);
        minY = Math.min(point[1], minY);
        maxZ = Math.max(point[2], maxZ);
        minZ = Math.min(point[2], minZ);
      }
      
      // Per-pixel weight totals; Java starts every entry at zero.
      double[][] normal = new double[WIDTH][HEIGHT];
      
      // Define the hypotenuse.
      double hyp = Math.sqrt((double)WIDTH * (double)WIDTH + (double)HEIGHT * (double)HEIGHT);
      for (double[] point : points) {
        for (int i = 0; i < WIDTH; i++) {
          for (int j = 0; j < HEIGHT; j++) {
            // Find the distance.
            double x = point[0] - (double)i;
            double y = point[1] - (double)j;
            double distance = Math.sqrt(Math.abs(x) * Math.abs(x) + Math.abs(y) * Math.abs(y));
            
            // Within our radius?
            if (distance < RADIUS) {
              // Add the point's weight, falling off linearly, capped at the maximum.
              normal[i][j] += (((RADIUS - distance) / RADIUS) * point[2]);
              // Overlapping points such as the three near 300,300 can sum past maxZ, so the cap
              // keeps the ratio below at most 1.
              normal[i][j] = Math.min(normal[i][j], maxZ); 
            }
          }
        }
      }
      
      for (int i = 0; i < WIDTH; i++) {
        for (int j = 0; j < HEIGHT; j++) {
          // Figure out which to use.
          int x = (int)(255.0D * (normal[i][j] / maxZ));        
          // Shade in green.
          bi.setRGB(i, j, 0xFFFFFF - (x << 8));
        }
      }
    }

    public void paint(Graphics g) {
      // Passing the panel's width and height scales the 500 by 500 image to whatever size the
      // panel has.
      g.drawImage(bi, 0, 0, getWidth(), getHeight(), this);
    }
  }

  public static void main(String[] args) {
    JeffPanel jeffPanel = new JeffPanel();
    JFrame frame = new JFrame("Test");
    frame.getContentPane().add(jeffPanel);
    frame.setSize(100, 100);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setVisible(true);
  }
}
