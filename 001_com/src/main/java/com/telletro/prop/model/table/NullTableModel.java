package com.telletro.prop.model.table;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * implementation of the model that has the same columns as the model if provided, but no rows. 
 * Otherwise behaves like an empty model. 
 */
public class NullTableModel implements TableModel {

	/**
	 * May be null; the model then has zero columns, null column names and classes, and nothing is
	 * editable.
	 */
	private final TableModel looksLike;
	
	/**
	 * Without a template this behaves as an empty model with no columns.
	 */
	public NullTableModel() {
		this(null);
	}
	
	/**
	 * 
	 * generate a null model to match the specific model passed in.<br>
	 * @param looksLike look like this model
	 */
	public NullTableModel(TableModel looksLike) {
		super();
		this.looksLike = looksLike;
	}

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#addTableModelListener(javax.swing.event.TableModelListener)
     */
    @Override
    public void addTableModelListener(TableModelListener l) {
        // we never change, so we have nothing to notify
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnClass(int)
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Column shape comes from looksLike, while the row count always stays zero.
        return looksLike != null ? looksLike.getColumnClass(columnIndex) : null;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    @Override
    public int getColumnCount() {
        return looksLike != null ? looksLike.getColumnCount() : 0;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    @Override
    public String getColumnName(int columnIndex) {
        return looksLike != null ? looksLike.getColumnName(columnIndex) : null;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override
    public int getRowCount() {
        // Zero regardless of looksLike, so getValueAt only ever returns null.
        return 0;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
    	return null;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Editability is still asked of looksLike with the given indexes, even though this model
        // holds no rows.
        return looksLike!=null ? looksLike.isCellEditable(rowIndex, columnIndex) : false;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#removeTableModelListener(javax.swing.event.TableModelListener)
     */
    @Override
    public void removeTableModelListener(TableModelListener l) {
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    }

}
