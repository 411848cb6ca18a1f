package com.telletro.prop.model.table;

import javax.swing.table.TableModel;

/**
 * A {@link TableModel} with information about how to render it.
 * 
 */
public interface RenderableTableModel extends TableModel {

	/**
	 * Hint about how to render a column
	 */
	public static enum ColumnType {
		/**
		 * valueOf and switches match these constants by name, so renaming one changes what those
		 * calls accept.
		 */
		Unknown,
		Progress,
		Dollars,
		Cents,
		Quantity,
		String,
		Date,
		Time,
		DateTime,
		PcTime,
		Percentage,
		Boolean,
		AvgPrice,
		Fraction
	}

	/**
	 * Hint about a column header, kept separate from the column's value type.
	 */
	public static enum ColumnHeaderType {
		Important, Unknown
	}

	/**
	 * Gets the rendering hint for the specified column if it's supported.
	 * 
	 * @param columnIndex
	 *            column to retrieve the rendering hint for
	 * @return the rendering hint for the column
	 */
	public ColumnType getRenderingHint(int columnIndex);

	/**
	 * Adds a column with a column header with the supplied name and a column type
	 * @param name name of column to add
	 * @param columnType rendering hint or NULL for none
	 * @param expression expression defining the column
	 * @return Whether the column was added
	 */
	public boolean addColumn(String name, ColumnType columnType, String expression);

	/**
	 * Removes a column with the supplied name if it exists
	 * @param name name of column to remove
	 * @return Whether the column was removed
	 */
	public boolean removeColumn(String name);

}
