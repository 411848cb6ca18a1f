/*
 * Wraps a table model so that one column disappears from view: every column index at or after the
 * hidden one is shifted up by one before the call is delegated. Rows, listeners and column
 * additions or removals pass straight through to the wrapped model, which is fixed at
 * construction.
 */
package com.altemex.util.model.table;

import javax.swing.JPanel;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Remaps an underlying table model so that one of the columns is hidden.
 *
 */
public class HiddenColumnTableModel implements NestedTableModel {

	private TableModel model;
	private int hiddenColumn;

	/**
	 * @param model The underlying TableModel
	 * @param hiddenColumn The column to hide in THIS model.
	 */
	public HiddenColumnTableModel(final TableModel model, final int hiddenColumn) {
		super();
		this.model = model;
		this.hiddenColumn = hiddenColumn;
	}

  @Override
  public int getUnderlyingModelColumn(final int column) {
    return this.mapColumn(column);
  }
  
  @Override
  public int getUnderlyingModelRow(final int row) {
    return row;
  }

  @Override
  public int getOverlyingModelRow(final int row) {
    return row;
  }


	@Override
	public TableModel getModel() {
		return this.model;
	}

	@Override
	public int getRowCount() {
		return this.model.getRowCount();
	}

	@Override
	public int getColumnCount() {
		// Reports one column fewer than the wrapped model.
		return this.model.getColumnCount()-1;
	}

	private final int mapColumn(final int i) {
		// For example, with hiddenColumn 2, view columns 0, 1, 2 and 3 map to underlying 0, 1, 3
		// and 4, so underlying column 2 is never reached.
		if(i>=this.hiddenColumn)
			return i+1;
		else
			return i;
	}

	@Override
	public String getColumnName(final int column) {
		return this.model.getColumnName(mapColumn(column));
	}

	@Override
	public Class<?> getColumnClass(final int column) {
		return this.model.getColumnClass(mapColumn(column));
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		return this.model.isCellEditable(rowIndex, mapColumn(columnIndex));
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		return this.model.getValueAt(rowIndex, mapColumn(columnIndex));
	}

	@Override
	public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
		this.model.setValueAt(aValue, rowIndex, mapColumn(columnIndex));
	}

	@Override
	public void addTableModelListener(final TableModelListener listener) {
		// Listeners are registered on the wrapped model directly, so the events they receive carry
		// the wrapped model's column indexes and source.
		this.model.addTableModelListener(listener);
	}

	@Override
	public void removeTableModelListener(final TableModelListener listener) {
		this.model.removeTableModelListener(listener);
	}

	@Override
	public JPanel getDebugPanel() {
		return null;
	}

  @Override
  public ColumnType getRenderingHint(final int columnIndex) {
    // Translates the column index first, then reads the hint from the wrapped model cast to
    // RenderableTableModel.
    return ((RenderableTableModel)this.getModel()).getRenderingHint(this.getUnderlyingModelColumn(columnIndex));
  }

  @Override
  public void setModel(final TableModel model) {
    // Replacing the model is refused; the wrapped model is fixed at construction.
    throw new UnsupportedOperationException("The model can only be set by the constructor.");
  }

  @Override
  public boolean addColumn(final String name, final ColumnType columnType, final String expression) {
    // Column changes are forwarded only when the wrapped model supports them; otherwise false
    // reports that nothing was changed.
    if(this.getModel() instanceof RenderableTableModel)
      return ((RenderableTableModel)this.getModel()).addColumn(name, columnType, expression);
    else
      return false;
  }

  @Override
  public boolean removeColumn(final String name) {
    if(this.getModel() instanceof RenderableTableModel)
      return ((RenderableTableModel)this.getModel()).removeColumn(name);
    else
      return false;
  }

  @Override
  public Object getLastValueAt(final int rowIndex, final int columnIndex) {
    // No previous values are kept, so this returns null, which GroupedByTableModelImpl treats as a
    // reason to recompute the whole column.
    return null;
  }

}
