/*
 * Transfer handler that accepts any transfer offering plain string data, offers no source actions,
 * and leaves the actual import to TransferHandler's default.
 */
package com.altemex.util.gui.table;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class TableTransferHandler extends TransferHandler
{


	@Override
	public boolean canImport(JComponent comp, DataFlavor[] transferFlavors)
	{
		for (DataFlavor df : transferFlavors)
		{
			if (DataFlavor.stringFlavor.equals(df))
			{
				return true;
			}
		}
		
		return false;
	}

	@Override
	public int getSourceActions(JComponent c)
	{
		// NONE means this handler never starts a drag or copy from the component.
		return NONE;
	}

	@Override
	public boolean importData(JComponent comp, Transferable t)
	{
		return super.importData(comp, t);
	}

}
