/*
 * Swing component that loads an image file, waits until it has loaded and takes the image's size
 * as its preferred size. When run on its own thread, it changes the drawing scale by 0.05 every
 * half second, reversing at 0 and 1, and repaints, so the image shrinks and grows from the
 * top-left corner. The demo starts that thread and shows the component in a frame.
 */
package com.altemex.util.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class Logo extends JComponent implements Runnable { 

    private static final long serialVersionUID = 1L;

    Image img;
    int width; int height;

    @Override
	public void paint(Graphics g) {

        int myWidth = (int)(scale * width);
        int myHeight = (int)(scale *height);
        
        // Example: at scale 0.5 a 200x100 image is drawn 100x50; transparent pixels show white.
        g.drawImage(img, 0, 0, myWidth, myHeight, Color.white, this);
    }

    private transient double scale = 1.0;
    private transient boolean up = false;

    public Logo(String logoFile) {
        img = Toolkit.getDefaultToolkit().getImage(logoFile);

        try {
            MediaTracker m = new MediaTracker(this);
            m.addImage(this.img, 0);
            // Blocks until loading ends, so the sizes read below are known rather than -1.
            m.waitForID(0);
        }
        
        catch(Exception e) {
            e.printStackTrace();
        }
        
        width = img.getWidth(this);
        height= img.getHeight(this);
        
        this.setPreferredSize(new Dimension(width, height));
    
    }

    @Override
	public void run() {

        while(true) {
            this.scale += (this.up ? +0.05 : -0.05);

            // Starting at 1.0 going down, each sweep takes about 20 steps, roughly ten seconds.
            if (this.scale > 1.0) { this.scale = 1.0; this.up = false; }
            else
            if (this.scale < 0.0) { this.scale = 0.0; this.up = true; }
            
            try { Thread.sleep(500); }
            catch(InterruptedException ie) {}
        
            this.repaint();
        }
    }
    
    public static void main(String[] args) {
        JFrame me = new JFrame();
        me.setDefaultCloseOperation( WindowConstants.EXIT_ON_CLOSE);
        Logo l = new Logo("alpha.gif");
        Thread t = new Thread(l);
        // Daemon, so the endless loop does not keep the JVM alive after the frame closes.
        t.setDaemon(true);
        t.start();
        me.getContentPane().add(l);
        me.setSize(640, 480);
        me.setVisible(true);
    }
}
