package com.telletro.prop.gui.table;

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

/**
 * ExcelAdapter enables Copy Clipboard functionality on JTables.
 * The whole table model is placed on the system clipboard when
 * Ctrl+C is pressed on the table.
 */
public class ExcelAdapter implements ActionListener {
    private Clipboard system;
    private StringSelection stsel;
    private JTable jTable1;

    public ExcelAdapter(JTable myJTable) {
        jTable1 = myJTable;
        // The last argument false makes the copy fire on key press, not on release.
        KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, false);
        // Identifying the copy KeyStroke user can modify this
        // to copy on some other Key combination.
        myJTable.registerKeyboardAction(this, "Copy", copy, JComponent.WHEN_FOCUSED);

        system = Toolkit.getDefaultToolkit().getSystemClipboard();
    }


    /**
     * returns table
     *
     * @return JTable
     */
    public JTable getJTable() {
        return jTable1;
    }

    /**
     * set table
     *
     * @param jTable1 The jTable1 to set.
     */
    public void setJTable(JTable jTable1) {
        // The Ctrl+C binding stays on the table given to the constructor. Only the table whose
        // model is copied changes.
        this.jTable1 = jTable1;
    }

    /**
     * Returns the string form of the object, or an empty string for null.
     */
    protected static Object fix(Object o) {
        // Null cells become an empty string, so they never appear as the text "null".
        if (o != null) return o.toString();
        return "";
    }

    private Runnable runCopyAll = new Runnable() {
        public void run() {
                copyAll();
        }
    };

    /**
     * This method is activated on the Keystrokes we are listening to
     * in this implementation. Here it listens for the Copy ActionCommand
     * and copies the whole table.
     */
    public void actionPerformed(ActionEvent e) {

        if (e.getActionCommand().compareTo("Copy") == 0) {
            copyAll();
        }
    }

    /**
     * copy all lines
     */
    public void copyAll() {
        try {
            // The whole model is copied, not just the selected rows. The adapter acts as both the
            // clipboard content and its owner.
            TableClipboardAdapter tca = new TableClipboardAdapter(jTable1.getModel());
            system = Toolkit.getDefaultToolkit().getSystemClipboard();
            system.setContents(tca, tca);
        } catch (EOFException err) {
            System.err.println(err.getMessage());
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

}
