/*
 * Table model that is mutable and renderable, with calls to start, stop or toggle random
 * background changes to its values.
 */
package com.altemex.util.model.table.test;

import com.altemex.util.model.table.MutableTableModel;
import com.altemex.util.model.table.RenderableTableModel;

import javax.swing.table.TableModel;

public interface CrazyTableModel extends TableModel, MutableTableModel, RenderableTableModel
{
    public void startCrazy();

    public void stopCrazy();

    public void toggleCrazy();
}
