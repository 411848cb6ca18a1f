/*
 * Contract for a computed table column: it reads or writes a value for a row, given the base
 * TableModel and a name-keyed map of the other virtual columns. It also reports its name, class,
 * rendering hint and editability, and keeps a link to its owning VirtualColumnTableModel.
 */
package com.telletro.prop.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

public interface VirtualColumn extends Cloneable
{
    public Object getValueAt(
        final TableModel model,
        final Map<String, VirtualColumn> vcMap,
        final int row);

    public void setValueAt(
        final TableModel model,
        final Map<String, VirtualColumn> vcMap,
        final int row,
        final Object value);

    public boolean isCellEditable(
        final Map<String, VirtualColumn> vcMap,
        final int row);

    public String getColumnName();

    public Class getColumnClass();

    public RenderableTableModel.ColumnType getRenderingHint();

    public void clear();

    public boolean interestedIn(int index, VirtualColumn source);

    public void setParent(
        final VirtualColumnTableModel vctm);

    public VirtualColumnTableModel getParent();

    public VirtualColumn clone() throws CloneNotSupportedException;
}
