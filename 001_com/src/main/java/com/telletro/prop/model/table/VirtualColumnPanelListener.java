/*
 * Callback receiving the name, column type and expression text entered in VirtualColumnPanel.
 */
package com.telletro.prop.model.table;

public interface VirtualColumnPanelListener
{
    public void createColumn(
        final String name,
        final RenderableTableModel.ColumnType columnType,
        final String expression);
}
