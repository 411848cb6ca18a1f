/*
 * Small panel that shows heap use as two stacked progress bars, refreshed by a periodic task on a
 * shared timer. All values are in kilobytes and scaled against the maximum heap. The lower, opaque
 * bar shows the heap the runtime currently holds. The transparent bar drawn over it shows the used
 * part, with a used/total label. A popup menu offers a garbage-collection request.
 */
package com.altemex.util.gui;

import com.altemex.util.time.GlobalTimer;
import com.altemex.util.time.Timer;
import com.altemex.util.time.TimerTask;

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

public class JMemoryMonitor extends JPanel{
	private static final long serialVersionUID = 1L;
	JProgressBar totalMemory;
	JProgressBar freeMemory;
	JPopupMenu popup;
	/**
	 * Maximum heap in KB; it is the upper bound of both bars.
	 */
	private int maxMemory;
	private LayoutManager layout = new OverlayLayout(this);
	private class Updater extends TimerTask {
		@Override
		public void run(Timer timer) {
			// Runtime.totalMemory is the heap currently reserved, in bytes; dividing by 1024 gives
			// KB.
			int totalMemory = (int) (Runtime.getRuntime().totalMemory() / 1024);
			JMemoryMonitor.this.totalMemory.setValue(totalMemory);
			
			// This bar shows used memory, not free memory. For example, total 262,144 KB with
			// 100,000 KB free gives 162,144, labelled 162,144k/262,144k in a locale that groups
			// with commas.
			int freeMemory = totalMemory - (int) (Runtime.getRuntime().freeMemory() / 1024);
			JMemoryMonitor.this.freeMemory.setValue(freeMemory);	
			JMemoryMonitor.this.freeMemory.setString(nf.format(freeMemory)+ "k/" 
					+ nf.format(totalMemory) + "k");
		}	
	}
	
	public JMemoryMonitor(long period){
		super();
		this.setToolTipText("Memory Usage");
		this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		this.setLayout(layout);		
		
		maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
		this.totalMemory = new JProgressBar(0, maxMemory);		
		this.totalMemory.setFont(totalMemory.getFont().deriveFont(10.0F));
		this.totalMemory.setForeground(totalMemory.getForeground().brighter());
		// Empty text keeps the only visible label on the bar above.
		this.totalMemory.setString("");
		this.totalMemory.setStringPainted(true);
		this.totalMemory.setOpaque(true);
		
		this.freeMemory = new JProgressBar(0, maxMemory);
		this.freeMemory.setBorderPainted(false);
		this.freeMemory.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		this.freeMemory.setFont(freeMemory.getFont().deriveFont(10.0F));
		this.freeMemory.setOpaque(false);
		this.freeMemory.setStringPainted(true);
		
		// Added first, so in Swing's z-order it is painted over totalMemory. It is non-opaque, so
		// the lower bar shows through.
		this.add(freeMemory);
		this.add(totalMemory);
			
		popup = new JPopupMenu();
		JMenuItem gc = new JMenuItem("Request GC");
		popup.add(gc);
		
		this.addMouseListener(new MouseAdapter(){	
	        // Checked on both press and release because platforms differ in which of the two
	        // events is the popup trigger.
	        private void maybeShowPopup(MouseEvent e) {
	            if (e.isPopupTrigger()) {
	                popup.show(e.getComponent(), e.getX(), e.getY());
	            }
	        }
	        
	        public void mousePressed(MouseEvent e) {
	            maybeShowPopup(e);
	        }

	        public void mouseReleased(MouseEvent e) {
	            maybeShowPopup(e);
	        }			
		});
		
		gc.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				System.gc();
			}				
		});
		// Passes 0 and the given period to the shared timer; the demo passes 1000.
		GlobalTimer.getInstance().scheduleAtFixedRate(new Updater(), 0, period);	
	}
	
	/**
	 * Formats KB counts with grouping and no fraction digits, in the default locale.
	 */
	static final NumberFormat nf;
	
	static {
		nf = NumberFormat.getInstance();
		nf.setGroupingUsed(true);
		nf.setMaximumFractionDigits(0);
	}
	/**
	 * Demo frame holding one monitor created with period 1000.
	 */
	public static final void main(String[] args){
		JFrame myFrame = new JFrame("Demo");
		myFrame.setSize(200,100);
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		panel.setBackground(Color.red);
		panel.add(new JMemoryMonitor(1000));
		myFrame.getContentPane().add(panel);
		myFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		myFrame.setVisible(true);
	}
}
