package com.telletro.prop.model.table;

/**
 * interface for models that show a summary (aggregated) row above the rows of the model below.
 */
public interface SummarizingTableModel extends NestedTableModel {

	public void setIncludeHeaderRow(boolean includeHeaderRow);

	public boolean getIncludeHeaderRow();

	public void setSummaryAggregation(@TableModelAnnotation(index = TableModelAnnotation.Index.Column) int column, int aggregate);

	public void setSummaryAggregation(int[] aggregates);

	public void setSummaryAggregation(String column, int aggregate);

	/**
	 * @return the model that aggregates the rows into the summary row.
	 */
	public GroupedByTableModel getSummaryTableModel();

}
