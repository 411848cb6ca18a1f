/*
 * A NestedTableModel that also manages VirtualColumns, appending, inserting and removing them by
 * column index and telling them apart from other columns with isVirtualColumn. It also declares
 * startModifying, doneModifying and resolveDependencies, plus virtualColumnChanged, through which
 * a column reports a range from start to end as changed.
 */
package com.telletro.prop.model.table;

public interface VirtualColumnTableModel extends NestedTableModel
{
    public void startModifying();

    public void doneModifying();

    public void appendVirtualColumn(
        final VirtualColumn vc);

    public void appendVirtualColumns(
        final VirtualColumn[] vc);

    public void insertVirtualColumn(
        @TableModelAnnotation(index = TableModelAnnotation.Index.Column)
        final int column,
        final VirtualColumn vc);

    public void insertVirtualColumns(
        @TableModelAnnotation(index = TableModelAnnotation.Index.Column)
        final int row,
        final VirtualColumn[] vc);

    public void removeVirtualColumn(
        @TableModelAnnotation(index = TableModelAnnotation.Index.Column)
        final int column);

    public boolean isVirtualColumn(
        @TableModelAnnotation(index = TableModelAnnotation.Index.Column)
        final int i);

    public void resolveDependencies();

    public void virtualColumnChanged(
        final VirtualColumn source,
        final int start,
        final int end);
}
