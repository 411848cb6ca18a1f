/*
 * Callback contract for PasteAdapter: canPaste screens each offered flavor, and paste imports the
 * transferable and reports success.
 */
package com.altemex.util.gui.table;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public interface Paster {

	public boolean paste(Transferable transferable) throws UnsupportedFlavorException, IOException;

	public boolean canPaste(DataFlavor dataFlavor);
	
}
