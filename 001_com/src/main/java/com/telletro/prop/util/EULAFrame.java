/*
 * Shows HTML text read from a Reader in an undecorated, always-on-top frame and blocks the calling
 * thread until the user picks Accept or Cancel. The constructor builds the panels and wires both
 * buttons and the window-close event to set a flag and notifyAll on a shared lock. showAndWait
 * makes the frame visible, waits on that lock until a flag is set, then hides the frame and
 * returns whether Accept was chosen. showAndWait does not dispose the frame, so the caller does,
 * as main does.
 */
package com.telletro.prop.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

/**
 * Presents end user with EULA and blocks until they either accept or reject
 */
public class EULAFrame extends JFrame {
private JEditorPane editorPane;
private JPanel buttonPanel;

private boolean accepted = false;
private boolean rejected = false;
/**
 * Static, so every instance shares one monitor; notifyAll wakes all waiters, and each one loops on
 * its own accepted and rejected flags.
 */
private static final Object lock = new Object();

public EULAFrame(String title, Reader reader) throws IOException
  {
  super(title);
  this.setSize(450,600);
  this.setAlwaysOnTop(true);
  this.setUndecorated(true);
  // main content panel
  JPanel contentPanel = new JPanel();
  contentPanel.setBorder(BorderFactory.createLineBorder(Color.black,2));
  getContentPane().add(contentPanel);
  editorPane = new JEditorPane("text/html","");
  editorPane.read(reader,null);
  buttonPanel = new JPanel();
  buttonPanel.setLayout(new GridLayout(1,2));
  JButton acceptButton = new JButton("Accept");
  JButton cancelButton = new JButton("Cancel");
  // make panels look nicer
  buttonPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
  acceptButton.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
  cancelButton.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
  editorPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
  // wire button
  cancelButton.addActionListener(new ActionListener() {
  public void actionPerformed(ActionEvent e)
    {
	  synchronized (lock)
	  {
	    rejected = true;
	    lock.notifyAll();
	  }
    }
  });
  acceptButton.addActionListener(new ActionListener() {
  public void actionPerformed(ActionEvent e) {
	  synchronized (lock) {
	    accepted = true;
	    lock.notifyAll();
	  }
	}
  });
  buttonPanel.add(acceptButton);
  buttonPanel.add(cancelButton);
  contentPanel.setLayout(new BorderLayout());
  contentPanel.add(editorPane,BorderLayout.CENTER);
  contentPanel.add(buttonPanel,BorderLayout.SOUTH);
  setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  addWindowListener(new WindowAdapter() {
  // Closing the window counts as a Cancel click, so showAndWait returns false instead of waiting
  // with neither flag set.
  public void windowClosing(WindowEvent e) { cancelButton.doClick(0); }
  });
  Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
  // pack replaces the 450x600 size with the preferred size, and it runs before setLocation so the
  // centering uses the packed size.
  pack();
  contentPanel.setBackground(Color.lightGray);
  editorPane.setOpaque(false);
  buttonPanel.setOpaque(false);
  // Centers the frame: for a 1920x1080 screen and a packed 450x600 frame the corner is (960-225,
  // 540-300) = (735, 240).
  setLocation((int)(d.getWidth()/2 - (this.getSize().getWidth()/2)),(int)(d.getHeight()/2 - (this.getSize().getHeight()/2)));
  }
public boolean showAndWait() {
  setVisible(true);
  synchronized(lock) {
    try {
	// The loop handles spurious wakeups and notifyAll calls meant for another instance. An
	// InterruptedException ends the wait early, and the method then returns false unless Accept
	// was already pressed.
	while (!accepted && !rejected) {
	  System.out.println("Waiting for user selection...");
	  lock.wait();
	  }
    } catch (InterruptedException e1) {
	  e1.printStackTrace();
	}
  }
  setVisible(false);
  System.out.println("Returning user selection "+accepted);
  return accepted;
}
public static void main(String[] args) throws FileNotFoundException, IOException {
    EULAFrame eulaFrame = new EULAFrame("Example", new FileReader("test.htm"));
    System.out.println(eulaFrame.showAndWait());
    eulaFrame.dispose();
  }
}
