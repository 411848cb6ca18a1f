/*
 * Shows heap use as two overlaid progress bars scaled in kilobytes up to the JVM's maximum heap.
 * The back bar shows the heap currently allocated, and the transparent front bar shows how much of
 * it is in use, labelled used/total. A task on the shared timer refreshes both at the
 * constructor's period, and a right-click popup offers a GC request.
 */
package com.telletro.prop.gui;

import com.telletro.prop.time.GlobalTimer;
import com.telletro.prop.time.Timer;
import com.telletro.prop.time.TimerTask;

import java.awt.Color;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.OverlayLayout;

public class JMemoryMonitor extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * totalMemory is the opaque back bar holding allocated heap.
	 */
	JProgressBar totalMemory;
	/**
	 * Despite its name, this bar holds used memory, total minus free, and carries the text label.
	 */
	JProgressBar freeMemory;
	JPopupMenu popup;
	
	private int maxMemory;
	private LayoutManager layout=new OverlayLayout(this);
	
	static final NumberFormat nf=NumberFormat.getInstance();
	static {
		nf.setGroupingUsed(true);
		nf.setMaximumFractionDigits(0);
	}

	private class Updater extends TimerTask {
		public void run(Timer timer) {
			// All values are whole kilobytes cast to int. With 262144 KB allocated and 65536 KB
			// free, the front bar gets 196608 and the label reads "196,608k/262,144k", with
			// grouping marks that depend on the locale.
			int myTotalMemory=(int)(Runtime.getRuntime().totalMemory()/1024);
			totalMemory.setValue(myTotalMemory);
			int usedMemory=myTotalMemory-(int)(Runtime.getRuntime().freeMemory()/1024);
			freeMemory.setValue(usedMemory);
			freeMemory.setString(nf.format(usedMemory)+"k/"+nf.format(myTotalMemory)+"k");
		} 
	}
	
	public JMemoryMonitor(long period) {
		super();
		setToolTipText("Memory Usage");
		setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		setLayout(layout);
		// Both bars share this maximum, so they fill in proportion to the maximum heap, not the
		// allocated heap.
		maxMemory=(int)(Runtime.getRuntime().maxMemory()/1024);
		totalMemory=new JProgressBar(0,maxMemory);
		totalMemory.setFont(totalMemory.getFont().deriveFont(10F));
		totalMemory.setForeground(totalMemory.getForeground().brighter());
		totalMemory.setString("");
		totalMemory.setStringPainted(true);
		totalMemory.setOpaque(true);
		
		freeMemory=new JProgressBar(0,maxMemory);
		freeMemory.setBorderPainted(false);
		freeMemory.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		freeMemory.setFont(freeMemory.getFont().deriveFont(10F));

		// Transparent so the allocated bar behind it shows through; it was added first, so
		// OverlayLayout paints it on top.
		freeMemory.setOpaque(false);
		freeMemory.setStringPainted(true);
		
		add(freeMemory);
		add(totalMemory);
		popup=new JPopupMenu();
		JMenuItem gc=new JMenuItem("Request GC");
		popup.add(gc);
		
		addMouseListener(new MouseAdapter() {
	        private void maybeShowPopup(MouseEvent e) {
	            // Checked on both press and release because platforms differ on which mouse event
	            // is the popup trigger.
	            if (e.isPopupTrigger())
	            	popup.show(e.getComponent(),e.getX(), e.getY());
	        }
	        public void mousePressed(MouseEvent e) {
	            maybeShowPopup(e);
	        }
	        
	        public void mouseReleased(MouseEvent e) {
	            maybeShowPopup(e);
	        }
		});
		
		gc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.gc();
			}			
		});
		// The refresh task goes to the shared GlobalTimer with the period passed to the
		// constructor.
		GlobalTimer.getInstance().scheduleAtFixedRate(new Updater(),0,period);
	}

	/**
	 * Demo: a 200x100 window on a red panel holding a monitor refreshed with period 1000.
	 */
	public static final void main(String[] args) {
		JFrame myFrame=new JFrame("Sample");
		myFrame.setSize(200,100);
		JPanel panel=new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		panel.setBackground(Color.red);
		panel.add(new JMemoryMonitor(1000));
		myFrame.getContentPane().add(panel);
		myFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		myFrame.setVisible(true);
	}
}
