/*
 * Contract used by PasteAdapter: canPaste decides which flavors are accepted, and paste imports
 * the Transferable.
 */
package com.telletro.prop.gui.table;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public interface Paster {
    boolean paste(Transferable t) throws UnsupportedFlavorException, IOException;
    boolean canPaste( DataFlavor df );
}
