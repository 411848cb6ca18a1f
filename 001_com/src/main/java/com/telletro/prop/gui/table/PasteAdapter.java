/*
 * Lets a JTable accept drops and pastes by installing a TransferHandler that defers to a Paster:
 * an import is allowed when the Paster accepts any offered DataFlavor, and the Transferable is
 * then handed to Paster.paste, with its checked exceptions rethrown unchecked.
 */
package com.telletro.prop.gui.table;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Installs a TransferHandler on a table that passes imported data on to
 * a Paster.
 */
public class PasteAdapter {
	
	private final JTable table;
        final Paster paster;

	private class PasteTransferHandler extends TransferHandler {

		/**
		 * True at the first flavor the Paster accepts; an empty flavor array yields false.
		 */
		public boolean canImport(JComponent comp,
			DataFlavor[] transferFlavors) {
			for (DataFlavor df : transferFlavors) {
                            if( paster.canPaste( df ) ) {
                                return true;
                            }
                        }
			return false;
		}

		/**
		 * The Paster's result tells Swing whether the import succeeded; I/O and flavor errors
		 * escape as RuntimeException instead of returning false.
		 */
		public boolean importData(JComponent comp, Transferable t) {
			try {
                            return paster.paste( t );
                        } catch (UnsupportedFlavorException e) {
                            throw new RuntimeException( e );
                        } catch (IOException e) {
                            throw new RuntimeException( e );
                        }
		}
	}

	public PasteAdapter( JTable table, Paster paster ) {
		this.table = table;
                this.paster = paster;
		// Replaces any transfer handler the table already had.
		table.setTransferHandler(new PasteTransferHandler());
	}	
}
