/*
 * Hides underlying row 0 by shifting every row index by one in each direction and reporting one
 * row fewer.
 */
package com.altemex.util.model.table;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * Hides the first row of the underlying model.
 *
 */
@SuppressWarnings("serial")
public class HiddenRowTableModel extends XAbstractTableModel implements NestedTableModel {

  public HiddenRowTableModel() {
    super();
  }

  public HiddenRowTableModel(final TableModel model) {
    super(model);
  }

  /**
   * There is nothing to rebuild when the model changes, because the row mapping is a fixed offset.
   */
  @Override
  protected void modelSet(final TableModel model, final boolean structChanged) {
  }

  @Override
  public int getUnderlyingModelRow(final int row) {
    return row + 1;
  }

  @Override
  public int getOverlyingModelRow(final int row) {
    return row - 1;
  }

  @Override
  public int getRowCount() {
    return super.getRowCount() - 1;
  }

  @Override
  protected TableModelEvent preTableChanged(final TableModelEvent e) {
    // Forwarded events have their rows shifted down by one while -1 stays -1; for example, an
    // update of underlying rows 1..3 is reported as rows 0..2.
    return new TableModelEvent(this,
        -1 == e.getFirstRow() ? -1 : e.getFirstRow() - 1, 
        -1 == e.getLastRow() ? -1 : e.getLastRow() - 1, 
        e.getColumn(), 
        e.getType());
  }
}
