/*
 * Installs a transfer handler on a JTable that passes imports to a Paster, accepting them when any
 * offered flavor is one the Paster can paste.
 */
package com.altemex.util.gui.table;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

public class PasteAdapter {
	private class PasteTransferHandler extends TransferHandler {
		public boolean canImport(JComponent comp,DataFlavor[] transferFlavors) {
			DataFlavor[] flavors = transferFlavors;
			int length = transferFlavors.length;
			// An empty flavor array is refused.
			for(int i = 0; i < length; i++) {
				DataFlavor df = flavors[i];
				if(paster.canPaste(df))
					return true;
			}
			return false;
		}

		public boolean importData(JComponent comp, Transferable t) {
			try {
				return paster.paste(t);
			}
			catch(UnsupportedFlavorException e) {
				// importData cannot throw checked exceptions, so paste failures surface as
				// RuntimeException.
				throw new RuntimeException(e);
			}
			catch(IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private final JTable table;
	final Paster paster;
	
	public PasteAdapter(JTable table, Paster paster) {
		this.table = table;
		this.paster = paster;
		this.table.setTransferHandler(new PasteTransferHandler());
	}
}
