/*
 * A VirtualColumnTableModel that forwards every call to a target model, except that virtual
 * columns being appended or inserted are passed as clones. The target therefore receives copies
 * rather than the caller's objects. A CloneNotSupportedException is rethrown wrapped in a
 * RuntimeException. Reads, removals, listener registration and the expression-based addColumn go
 * straight through.
 */
package com.telletro.prop.model.table;

import javax.swing.JComponent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class VirtualColumnTableModelCloneWrapper implements VirtualColumnTableModel
{
    /**
     * The wrapped model; every call ends up here.
     */
    private VirtualColumnTableModel target;

    public VirtualColumnTableModelCloneWrapper(
        final VirtualColumnTableModel target)
    {
        this.target = target;
    }

    @Override
    public void appendVirtualColumn(VirtualColumn vc)
    {
        try
        {
            // A null vc throws NullPointerException here, before the target is touched.
            target.appendVirtualColumn(vc.clone());
        }
        catch (CloneNotSupportedException cnse)
        {
            throw new RuntimeException(cnse);
        }
    }

    @Override
    public void appendVirtualColumns(VirtualColumn[] vc)
    {
        try
        {
            // All clones are made before the target is called, so if one clone fails the target
            // gets none of the columns.
            VirtualColumn[] cvc = new VirtualColumn[vc.length];

            for (int i = 0; i < vc.length; ++i)
                cvc[i] = vc[i].clone();

            target.appendVirtualColumns(cvc);
        }
        catch (CloneNotSupportedException cnse)
        {
            throw new RuntimeException(cnse);
        }
    }

    @Override
    public void doneModifying()
    {
        target.doneModifying();
    }

    @Override
    public void insertVirtualColumn(int i, VirtualColumn vc)
    {
        try
        {
            // The index is passed through unchanged; only the column is copied.
            target.insertVirtualColumn(i, vc.clone());
        }
        catch (CloneNotSupportedException cnse)
        {
            throw new RuntimeException(cnse);
        }
    }

    @Override
    public void insertVirtualColumns(int i, VirtualColumn[] vc)
    {
        try
        {
            // As in appendVirtualColumns, every column is cloned before the single call to the
            // target.
            VirtualColumn[] cvc = new VirtualColumn[vc.length];

            for (int j = 0; j < vc.length; ++j)
            {
                cvc[j] = vc[j].clone();
            }

            target.insertVirtualColumns(i, cvc);
        }
        catch (CloneNotSupportedException cnse)
        {
            throw new RuntimeException(cnse);
        }
    }

    @Override
    public boolean isVirtualColumn(int i)
    {
        return target.isVirtualColumn(i);
    }

    @Override
    public void removeVirtualColumn(int i)
    {
        // Removal works by index, so nothing is cloned.
        target.removeVirtualColumn(i);
    }

    @Override
    public void startModifying()
    {
        target.startModifying();
    }

    @Override
    public void virtualColumnChanged(VirtualColumn source, int start, int end)
    {
        // Notifications are forwarded with the same source object the caller passes.
        target.virtualColumnChanged(source, start, end);
    }

    @Override
    public JComponent getDebugPanel()
    {
        return target.getDebugPanel();
    }

    @Override
    public Object getLastValueAt(int rowIndex, int columnIndex)
    {
        return target.getLastValueAt(rowIndex, columnIndex);
    }

    @Override
    public TableModel getModel()
    {
        return target.getModel();
    }

    @Override
    public int getOverlyingModelRow(int row)
    {
        return target.getOverlyingModelRow(row);
    }

    @Override
    public int getUnderlyingModelColumn(int column)
    {
        return target.getUnderlyingModelColumn(column);
    }

    @Override
    public int getUnderlyingModelRow(int row)
    {
        return target.getUnderlyingModelRow(row);
    }

    @Override
    public void setModel(TableModel model)
    {
        target.setModel(model);
    }

    @Override
    public boolean addColumn(
        String name,
        RenderableTableModel.ColumnType columnType,
        String expression)
    {
        // Takes only strings, so there is no column object to clone.
        return target.addColumn(name, columnType, expression);
    }

    @Override
    public RenderableTableModel.ColumnType getRenderingHint(int columnIndex)
    {
        return target.getRenderingHint(columnIndex);
    }

    @Override
    public boolean removeColumn(String name)
    {
        return target.removeColumn(name);
    }

    @Override
    public void addTableModelListener(TableModelListener l)
    {
        // Listeners are registered on the target, so they are held by the target, not by this
        // wrapper.
        target.addTableModelListener(l);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return target.getColumnClass(columnIndex);
    }

    @Override
    public int getColumnCount()
    {
        return target.getColumnCount();
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        return target.getColumnName(columnIndex);
    }

    @Override
    public int getRowCount()
    {
        return target.getRowCount();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        return target.getValueAt(rowIndex, columnIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return target.isCellEditable(rowIndex, columnIndex);
    }

    @Override
    public void removeTableModelListener(TableModelListener l)
    {
        target.removeTableModelListener(l);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        // Cell writes go straight to the target, including writes to virtual columns.
        target.setValueAt(aValue, rowIndex, columnIndex);
    }

    @Override
    public void resolveDependencies()
    {
        target.resolveDependencies();
    }
}
