/*
 * A nested table model whose columns can include virtual columns. These can be appended, inserted,
 * removed and tested by column index, and those index parameters are tagged with
 * TableModelAnnotation Index.Column. virtualColumnChanged reports a start-to-end span changed by a
 * given column.
 */
package com.altemex.util.model.table;

import com.altemex.util.model.table.TableModelAnnotation.Index;

public interface VirtualColumnTableModel extends NestedTableModel {

	public void startModifying();

	public void doneModifying();

	public void appendVirtualColumn(VirtualColumn vc);

	public void appendVirtualColumns(VirtualColumn[] vc);

	public void insertVirtualColumn(
			@TableModelAnnotation(index = Index.Column) int i,
			VirtualColumn vc);

	public void insertVirtualColumns(
			@TableModelAnnotation(index = Index.Column) int i,
			VirtualColumn[] vc);

	public void removeVirtualColumn(
			@TableModelAnnotation(index = Index.Column) int columnIndex);

	public boolean isVirtualColumn(
			@TableModelAnnotation(index = Index.Column) int columnIndex);

	public void virtualColumnChanged(VirtualColumn source, int start, int end);

	public void resolveDependencies();

}
