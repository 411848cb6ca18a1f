/*
 * Wraps each column add, move and remove in freeze and unfreeze calls on an attached XTable, so
 * the table is frozen while the base model changes. With no table attached, the calls go straight
 * to the base class.
 */
package com.telletro.prop.gui.table;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Column model that freezes its {@link XTable}, when one is set, while
 * columns are added, moved or removed.
 */
public class XDefaultTableColumnModel extends DefaultTableColumnModel
{
    private XTable xTable;

    /**
     * Compares with equals, and returns -1 when the column is absent, for example on an empty
     * model.
     */
    public int indexOf(TableColumn v)
    {
        for (int i=0;i<getColumnCount();i++)
            if (v.equals(getColumn(i)))
                return i;
        return -1;
    }
    
    public void addColumn(TableColumn aColumn)
    {
        // The unfreeze call sits in finally, so the table is unfrozen even if the base change
        // throws.
        if (xTable!=null)
            try
            {
                xTable.freeze();
                super.addColumn(aColumn);
            }
            finally
            {
                xTable.unfreeze();
            }
        else
            super.addColumn(aColumn);
    }
    
    public void moveColumn(int columnIndex,int newIndex)
    {
        if (xTable!=null)
            try
            {
                xTable.freeze();
                super.moveColumn(columnIndex,newIndex);
            }
            finally
            {
                xTable.unfreeze();
            }
        else
            super.moveColumn(columnIndex,newIndex);        
    }
    
    public void removeColumn(TableColumn column)
    {
        if (xTable!=null)
            try
            {
                xTable.freeze();
                super.removeColumn(column);
            }
            finally
            {
                xTable.unfreeze();
            }
        else
            super.removeColumn(column);
    }
    
    /**
     * Callable only from this package or subclasses; passing null detaches the table so later
     * changes skip freezing.
     */
    protected void setTable(XTable pXTable)
    {
        xTable=pXTable;
    }
}
