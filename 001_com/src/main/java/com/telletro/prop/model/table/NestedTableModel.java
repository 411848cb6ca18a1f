package com.telletro.prop.model.table;

import javax.swing.JComponent;
import javax.swing.table.TableModel;

/**
 * interface for models that drill down into other models by linking rows and columns with the table
 * model being drilled down into. 
 */
public interface NestedTableModel extends RenderableTableModel  {

	/**
	 * get the model we are drilling down into.
	 * 
	 * @return the model we are drilling down into
	 */
	public abstract TableModel getModel();
	
	/**
	 * set the model we are drilling down into. Important to note that the new model can
	 * be of a completely different size and layout, we cannot rely on the number of records
	 * being the same.<br>
	 * Also note that the assumption is the model to drill into is the only model to drill into.
	 * If that model is a 1 (column) by 10 (rows), we are in a tree where the column shows the name
	 * of the entries. If the model is a 5 (columns) by 1 (row) we are in a tree where there is only
	 * one row available, like in a transposed list.<br>
	 * Although not enforced, the model has to be at the right end (leaf end) if the object behind
	 * row index 0 has any child objects itself.
	 */
	public abstract void setModel(TableModel model);
	
	/**
	 * get the row for the model we are drilling into
	 * for the data row (linked to our current row).
	 * 
	 * @param row - 0 (zero) based index for a row in our model.
	 * @return 0 (zero) based index of the row for the model we are drilling
	 * into linked to our current row index.
	 */
	public int getUnderlyingModelRow(int row);

	/**
	 * get the data row for the current model
	 * linked to a row in the model we are drilling into.
	 * 
	 * @param row
	 *            - 0 (zero) based index for a row in the model we are drilling
	 *            into.
	 * @return 0 (zero) based index for a row in our model.
	 */
	public int getOverlyingModelRow(int row);

	/**
	 * get the column for the nested model linked to the column index in the
	 * overlying model.<br>
	 * If a column is linked into the model below we return an index of 0 (zero)
	 * or more for the corresponding column in the nested model. If a column is
	 * not linked we return -1 (the index of a column not in the model)
	 * 
	 * @param column
	 *            - 0 (zero) based index in the outer model.
	 * @return 0 (zero) based index in the nested model or -1 if not linked.
	 */
	public int getUnderlyingModelColumn(int column);

	
    /**
     * return data value in model for a specified cell.
     * 
     * @param row 0 (zero) based row in outer (this) model.
     * @param column 0 (zero) based column in outer (this) model.
     * @return data element ({@link Object}) defined by specified row and column.
     */
    public Object getLastValueAt(int row, int column);
    
    /**
     * retrieve the debug panel for this model.
     * 
     * @return panel for debugging this model or null if none. May be expensive to construct to not build
     * panel until there is a need for it.
     */
    public JComponent getDebugPanel();
}
