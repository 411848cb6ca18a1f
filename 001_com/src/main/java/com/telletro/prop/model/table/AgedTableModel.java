package com.telletro.prop.model.table;

/**
 * A {@link javax.swing.table.TableModel} that reports when each of its cells
 * was last updated
 */
public interface AgedTableModel extends NestedTableModel {

    /**
     * Returns the timestamp (in milliseconds since epoch) when the value at a particular
     * row and column in the table was last updated
     *
     * @param row Row of table whose cell contents are being examined
     * @param col Column of a retrieved table record whose value should be returned
     * @return Returns the time when the record expressed in the columns of this table was last
     *         updated
     *         @see System#currentTimeMillis()
     */
    public long lastUpdate(@TableModelAnnotation(index = TableModelAnnotation.Index.Row) int row,
                           @TableModelAnnotation(index = TableModelAnnotation.Index.Column) int col);
}
