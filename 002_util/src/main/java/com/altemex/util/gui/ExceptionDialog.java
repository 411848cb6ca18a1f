/*
 * Shows a Throwable's stack trace in a scrollable dialog with Exit Application and Continue
 * buttons. Each button hides and disposes the dialog, then passes its event to the listener the
 * caller supplied for it. The text is the full trace of the given throwable followed by the trace
 * of its deepest cause. Because the window's close control does nothing, the dialog ends only
 * through a button.
 */
package com.altemex.util.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ExceptionDialog extends JDialog implements ActionListener {
	private JTextArea textbox;
	private JButton exitButton;
	private JButton continueButton;
	private ActionListener exitListener;
	private ActionListener continueListener;

	public ExceptionDialog(Frame parent, boolean modal, String title,
			Throwable t, final ActionListener exitListener,
			ActionListener continueListener) {
		super(parent, title, modal);
		this.exitListener = exitListener;
		this.continueListener = continueListener;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		// Follows getCause links to the innermost throwable, so a cause buried several levels deep
		// is shown on its own after the full trace.
		Throwable root = t;
		while (root.getCause() != null)
			root = root.getCause();
		root.printStackTrace(pw);
		textbox = new JTextArea(sw.toString(), 20, 100);
		Font f = Font.decode("Courier New");
		if (f != null)
			textbox.setFont(f);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(textbox), BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
		this.exitButton = new JButton("Exit Application");
		this.continueButton = new JButton("Continue");
		buttonPanel.add(exitButton);
		buttonPanel.add(continueButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		if (parent != null)
			setLocationRelativeTo(parent);
		continueButton.addActionListener(this);
		// The exit parameter is final so this anonymous listener can capture it.
		this.exitButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog is removed before the caller's listener runs, so the listener never
				// sees it on screen.
				ExceptionDialog.this.setVisible(false);
				ExceptionDialog.this.dispose();
				exitListener.actionPerformed(e);
			}
		});
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE); // closing must go through continue or exit
		pack();
	}

	public static void main(String args[]) {
		JFrame frame = new JFrame("test");
		frame.setSize(640, 480);
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Exception e = new Exception();
		e.fillInStackTrace();
		// The dialog is modal here, so setVisible blocks until a button is pressed.
		new ExceptionDialog(frame, true, Thread.currentThread().getName(), e,
				new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				System.exit(-1);
			}				
		}, new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				frame.dispose();
			}
		})
		.setVisible(true);
	}

	/**
	 * Handles Continue. A null continue listener would throw here, after the dialog is already
	 * disposed.
	 */
	public void actionPerformed(ActionEvent e) {
		setVisible(false);
		dispose();
		this.continueListener.actionPerformed(e);

	}
}
