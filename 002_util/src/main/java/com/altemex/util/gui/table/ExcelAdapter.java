/*
 * Copies a JTable's whole model to the system clipboard when Ctrl+C is pressed while the table has
 * focus. The constructor registers the adapter as that key's action, and actionPerformed matches
 * the "Copy" command. copyAll then wraps the model in a TableClipboardAdapter that serves as both
 * the clipboard contents and their owner.
 */
package com.altemex.util.gui.table;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.EOFException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

public class ExcelAdapter implements ActionListener {
	private Clipboard system;
	private StringSelection stsel;
	private JTable jTable1;

	public ExcelAdapter(JTable myJTable) {
		jTable1 = myJTable;
		KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, false);
		myJTable.registerKeyboardAction(this, "Copy", copy, JComponent.WHEN_FOCUSED);
		system = Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	public JTable getJTable() {
		return jTable1;
	}

	/**
	 * Changes which table copyAll reads; the Ctrl+C binding stays on the table given to the
	 * constructor.
	 */
	public void setJTable(JTable jTable1) {
		this.jTable1 = jTable1;
	}

	/**
	 * Cell text: null becomes an empty string, anything else its toString.
	 */
	protected static Object fix(Object o) {
		if (o != null) {
			return o.toString();
		}
		return "";
	}

	private Runnable runCopyAll = new Runnable() {
		public void run() {
			copyAll();
		}
	};

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().compareTo("Copy") == 0) {
			copyAll();
		}
	}

	public void copyAll() {
		try {
			TableClipboardAdapter tca = new TableClipboardAdapter(jTable1.getModel());
			system = Toolkit.getDefaultToolkit().getSystemClipboard();
			system.setContents(tca, tca);
		} catch (EOFException e) {
			System.err.println(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
