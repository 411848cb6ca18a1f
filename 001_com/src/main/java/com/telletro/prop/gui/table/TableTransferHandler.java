/*
 * Lets a table accept drops or pastes only when plain string data is offered, and offers nothing
 * to drag or copy out of it.
 */
package com.telletro.prop.gui.table;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Transfer handler for tables that accepts string imports and offers no
 * source actions.
 */
public class TableTransferHandler extends TransferHandler
{
    public boolean canImport(JComponent comp,DataFlavor[] transferFlavors)
    {
        // One string flavor among those offered is enough; an empty array returns false.
        for (DataFlavor df : transferFlavors)
            if (DataFlavor.stringFlavor.equals(df))
                return true;
        return false;
    }
    
    public int getSourceActions(JComponent c)
    {
        return TransferHandler.NONE;
    }
    
    public boolean importData(JComponent comp,Transferable t)
    {
        return super.importData(comp,t);
    }

}
