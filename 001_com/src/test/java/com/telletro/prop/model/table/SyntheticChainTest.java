/*
 * Tests the model chain built by SyntheticTableModelImpl.proxyModels over a DefaultTableModel. The
 * returned object is cast to its sorted, grouped, filtered, summarizing and virtual-column
 * interfaces, so each test drives one layer and then reads the result back through the same
 * object. The tests cover stepping through sort states around a pinned summary row, aggregate
 * functions per group as source cells change, filtering, and saving and restoring the
 * configuration as XML. They also cover virtual columns built from expressions or objects, and how
 * those columns are evaluated on the summary row. Grouping and filtering can finish after the call
 * returns, so the tests call the waitTill methods before reading.
 */
package com.telletro.prop.model.table;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telletro.prop.gui.aggregate.TableAggregator;
import com.telletro.prop.gui.filter.NestingFilter;
import com.telletro.prop.gui.filter.NestingFilterImpl;
import com.telletro.prop.gui.filter.SimpleFilterImpl;
import com.telletro.prop.model.table.RenderableTableModel.ColumnType;
import com.telletro.prop.model.table.SortedTableModel.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SyntheticChainTest {

	/**
	 * The fixed column classes (String, Double, Integer) replace DefaultTableModel's Object for
	 * every column.
	 */
	private static DefaultTableModel data(Object[][] rows) {
		return new DefaultTableModel(rows, new Object[] { "sym", "qty", "n" }) {
			public Class<?> getColumnClass(int column) {
				return column == 0 ? String.class : column == 1 ? Double.class : Integer.class;
			}
		};
	}

	/**
	 * Reads one column top to bottom through getValueAt, as a list the tests compare against.
	 */
	private static List<Object> column(TableModel model, int column) {
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < model.getRowCount(); i++)
			values.add(model.getValueAt(i, column));
		return values;
	}

	@Test
	public void sortsAroundThePinnedSummaryRowAndMovesChangedRows() throws Exception {
		DefaultTableModel data = data(new Object[][] { { "Total", 100.0, 3 }, { "a", 3.0, 1 }, { "b", -5.0, 1 }, { "c", 1.0, 1 } });
		// With true, row 0 (Total) stays first in every sort state asserted below.
		NestedTableModel chain = new SyntheticTableModelImpl().proxyModels(data, true, XTableModelImpl.modelsWithoutSummary);
		SortedTableModel sorted = (SortedTableModel) chain;
		final List<Sort> headers = Collections.synchronizedList(new ArrayList<Sort>());
		chain.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				if (e instanceof XTableModelEvent && ((XTableModelEvent) e).getExtra() instanceof SortedTableModel.SortEvent)
					headers.add(((SortedTableModel.SortEvent) ((XTableModelEvent) e).getExtra()).getSort()[1]);
			}
		});
		// Each sort(1, false) call steps column 1 to its next state. The qty values a 3, b -5, c 1
		// go ascending (b, c, a), then descending (a, c, b), then back to source order.
		sorted.sort(1, false);
		assertEquals(asList("Total", "b", "c", "a"), column(chain, 0));
		sorted.sort(1, false);
		assertEquals(asList("Total", "a", "c", "b"), column(chain, 0));
		sorted.sort(1, false);
		assertEquals(asList("Total", "a", "b", "c"), column(chain, 0));
		// The true flag switches to the absolute-value sorts. |1| < |3| < |-5| gives c, a, b.
		sorted.sort(1, true);
		assertEquals(asList("Total", "c", "a", "b"), column(chain, 0));
		data.setValueAt(0.5, 1, 1);
		data.addRow(new Object[] { "d", 2.0, 1 });
		// a becomes 0.5 and d is added with 2.0. Both take their place in the absolute ascending
		// order without another sort call.
		assertEquals(asList("Total", "a", "c", "d", "b"), column(chain, 0));
		data.removeRow(2);
		// b (source row 2) was removed, and this call steps to absolute descending: d 2, c 1, a
		// 0.5.
		sorted.sort(1, true);
		assertEquals(asList("Total", "d", "c", "a"), column(chain, 0));
		// getIndexes maps view rows to source rows: Total 0, d 3, c 2, a 1.
		assertArrayEquals(new int[] { 0, 3, 2, 1 }, ((SortedTableModelImpl) chain.getModel()).getIndexes());
		assertEquals(asList(Sort.Ascending, Sort.Descending, Sort.None, Sort.AbsAscending, Sort.AbsDescending), headers);
	}

	@Test
	public void groupsFiltersTotalsAndRestoresItsConfigurationFromXml() throws Exception {
		Object[][] rows = { { "x", 1.0, 1 }, { "y", 2.0, 1 }, { "x", 4.0, 1 } };
		SyntheticTableModelImpl synthetic = new SyntheticTableModelImpl();
		NestedTableModel chain = synthetic.proxyModels(data(rows), false, XTableModelImpl.modelsWithSummary);
		((SummarizingTableModel) chain).setSummaryAggregation(1, TableAggregator.AGG_SUM);
		((SummarizingTableModel) chain).setIncludeHeaderRow(true);
		GroupedByTableModel grouped = (GroupedByTableModel) chain;
		// aggregate assigns Group By to sym, Sum to qty and Count to n. Rows x (1+4=5, count 2)
		// and y (2, count 1) follow a summary row of 7.0 and 3 whose sym is null.
		aggregate(grouped, 0, TableAggregator.AGG_GROUP_BY, TableAggregator.AGG_SUM, TableAggregator.AGG_COUNT);
		((SummarizingTableModel) chain).getSummaryTableModel().waitTillAggregated();
		assertEquals(asList(null, "x", "y"), column(chain, 0));
		assertEquals(asList(7.0, 5.0, 2.0), column(chain, 1));
		assertEquals(asList(3, 2, 1), column(chain, 2));

		NestingFilter onlyX = new NestingFilterImpl().addFilter(new SimpleFilterImpl(new HashSet<Object>(asList("x"))));
		((FilteredTableModel) chain).setFilter(0, onlyX);
		((FilteredTableModel) chain).waitTillFiltered();
		// Filtering to x leaves the x row, and the summary row is recomputed to the same 5.0.
		assertEquals(asList(5.0, 5.0), column(chain, 1));
		((FilteredTableModel) chain).setFilter(0, null); // cleared and at once set again: the filter stays
		((FilteredTableModel) chain).setFilter(0, onlyX);
		((FilteredTableModel) chain).waitTillFiltered();
		assertEquals(asList(5.0, 5.0), column(chain, 1));

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element table = doc.createElement("table");
		doc.appendChild(table);
		// toXML writes the configuration of the whole chain. fromXML applies it to a new chain
		// over the same data, and that chain is waited on before reading.
		synthetic.toXML(table);
		SyntheticTableModelImpl restoredSynthetic = new SyntheticTableModelImpl();
		NestedTableModel restored = restoredSynthetic.proxyModels(data(rows), false, XTableModelImpl.modelsWithSummary);
		restoredSynthetic.fromXML(table);
		((GroupedByTableModel) restored).waitTillAggregated();
		((FilteredTableModel) restored).waitTillFiltered();
		((SummarizingTableModel) restored).getSummaryTableModel().waitTillAggregated();
		// The restored chain keeps the x filter and the sum and count aggregations, so both rows
		// read x, 5.0 and 2.
		assertEquals(asList("x", "x"), column(restored, 0));
		assertEquals(asList(5.0, 5.0), column(restored, 1));
		assertEquals(asList(2, 2), column(restored, 2));
	}

	@Test
	public void buildsVirtualColumnsFromFactoryExpressions() throws Exception {
		DefaultTableModel data = data(new Object[][] { { "x", 1.0, 1 }, { "y", 3.0, 2 } });
		NestedTableModel chain = new SyntheticTableModelImpl().proxyModels(data, false, XTableModelImpl.modelsWithoutSummary);
		// Expressions name source columns by their headers, and each new column is appended after
		// the three source columns at index 3, 4 and 5.
		assertTrue(chain.addColumn("sum", ColumnType.Unknown, "Add(qty, n)"));
		assertTrue(chain.addColumn("diff", ColumnType.Unknown, "Subtract(qty, n)"));
		assertTrue(chain.addColumn("weight", ColumnType.Unknown, "Weighted(qty, 0)"));
		assertEquals(asList(2.0, 5.0), column(chain, 3));
		assertEquals(asList(0.0, 1.0), column(chain, 4));
		// Weighted divides each qty by the column total: 1/4 and 3/4. After qty 1 becomes 5 it
		// gives 5/8 and 3/8.
		assertEquals(asList(0.25, 0.75), column(chain, 5));
		data.setValueAt(5.0, 0, 1);
		assertEquals(asList(0.625, 0.375), column(chain, 5));
	}

	/**
	 * Sets functions on consecutive columns starting at column, in one start/done batch, and waits
	 * until the aggregation is done.
	 */
	private static void aggregate(GroupedByTableModel grouped, int column, int... functions) {
		grouped.startSetAggregation();
		for (int function : functions)
			grouped.setAggregation(column++, function);
		grouped.doneSetAggregation();
		grouped.waitTillAggregated();
	}

	private static DefaultTableModel blotter() {
		return new DefaultTableModel(new Object[][] { { "IBM", "B", 500, 4.0 }, { "MSFT", "S", 10, 5.0 }, { "IBM", "S", 500, -8.0 },
				{ "AAPL", "B", 100, 2.0 }, { "AAPL", "B", 100, 3.0 }, { "AAPL", "S", 100, 5.0 } }, new Object[] { "Sym", "Side", "Qty", "Px" }) {
			public Class<?> getColumnClass(int column) {
				return column < 2 ? String.class : column == 2 ? Integer.class : Double.class;
			}
		};
	}

	@Test
	public void groupsABlotterAndRebuildsAnEditedColumn() throws Exception {
		DefaultTableModel data = blotter();
		GroupedByTableModel grouped = (GroupedByTableModel) new SyntheticTableModelImpl().proxyModels(data, false, XTableModelImpl.modelsWithoutSummary);
		// Groups keep first-seen order: IBM, MSFT, AAPL. Side count-unique gives 2 for IBM (B, S),
		// 1 for MSFT and 2 for AAPL (B, B, S). The average of absolute Px gives IBM (4+8)/2 = 6.
		aggregate(grouped, 0, TableAggregator.AGG_GROUP_BY, TableAggregator.AGG_COUNT_UNIQUE, TableAggregator.AGG_SUM, TableAggregator.AGG_AVG_ABS);
		assertEquals(asList("IBM", "MSFT", "AAPL"), column(grouped, 0));
		assertEquals(asList(2, 1, 2), column(grouped, 1));
		assertEquals(asList(6.0, 5.0, 10 / 3.0), column(grouped, 3));
		data.setValueAt(20, 1, 2);
		// After MSFT's Qty changes to 20, the sums are IBM 500+500, MSFT 20 and AAPL 3x100.
		assertEquals(asList(1000, 20, 300), column(grouped, 2));
		data.setValueAt(6.0, 1, 3);
		assertEquals(asList(6.0, 6.0, 10 / 3.0), column(grouped, 3));
		// Column 3 switches to a plain average, so IBM's Px of 2 and -8 give -3.
		aggregate(grouped, 3, TableAggregator.AGG_AVERAGE);
		data.setValueAt(2.0, 0, 3);
		assertEquals(asList(-3.0, 6.0, 10 / 3.0), column(grouped, 3));
	}

	@Test
	public void groupedSummaryRowSurvivesAColumnRebuildAndEmptying() throws Exception {
		DefaultTableModel data = data(new Object[][] { { "Total", 7.0, 3 }, { "x", 1.0, 1 }, { "y", 2.0, 1 }, { "x", 4.0, 1 } });
		// The true flag keeps the Total row apart from grouping. It stays 7.0 after y's qty
		// changes to 3, and the grouping then shows x 5.0 and y 3.0.
		GroupedByTableModelImpl grouped = new GroupedByTableModelImpl(data, true);
		aggregate(grouped, 0, TableAggregator.AGG_GROUP_BY, TableAggregator.AGG_SUM, TableAggregator.AGG_COUNT);
		data.setValueAt(3.0, 2, 1);
		assertEquals(asList(7.0, 5.0, 3.0), column(grouped, 1));
		while (data.getRowCount() > 0)
			data.removeRow(data.getRowCount() - 1);
		// Removing every source row leaves no rows, summary row included.
		assertEquals(0, grouped.getRowCount());
	}

	@Test
	public void absAndStdevAggregatesKeepEachGroupAndColumnApart() throws Exception {
		GroupedByTableModel grouped = (GroupedByTableModel) new SyntheticTableModelImpl().proxyModels(
				data(new Object[][] { { "x", 1.0, 1 }, { "y", -2.0, null }, { "x", 3.0, 7 } }), false, XTableModelImpl.modelsWithoutSummary);
		aggregate(grouped, 0, TableAggregator.AGG_GROUP_BY, TableAggregator.AGG_SUM_ABS, TableAggregator.AGG_MAX_ABS);
		// x sums |1|+|3| = 4 and y gives |-2| = 2. For n, x has max 7, and y, whose only value is
		// null, stays null.
		assertEquals(asList(4.0, 2.0), column(grouped, 1));
		assertEquals(asList(7.0, null), column(grouped, 2));
		aggregate(grouped, 1, TableAggregator.AGG_STDEV, TableAggregator.AGG_STDEV);
		// These values match the sample standard deviation with n-1: for x, qty 1 and 3 give
		// sqrt(2), and n 1 and 7 give sqrt(18).
		assertEquals(Math.sqrt(2), grouped.getValueAt(0, 1));
		assertEquals(Math.sqrt(18), grouped.getValueAt(0, 2));
		aggregate(grouped, 1, TableAggregator.AGG_AVG_ABS, TableAggregator.AGG_AVG_ABS);
		// The average of absolute n for x is (1+7)/2 = 4.
		assertEquals(4.0, grouped.getValueAt(0, 2));
	}

	@Test
	public void countUniqueKeepsAValueAnotherRowOfTheGroupStillHolds() throws Exception {
		DefaultTableModel data = blotter();
		PositionalCachedTableModelImpl cache = new PositionalCachedTableModelImpl(data, false);
		GroupedByTableModelImpl grouped = new GroupedByTableModelImpl(cache, false);
		aggregate(grouped, 0, TableAggregator.AGG_GROUP_BY, TableAggregator.AGG_COUNT_UNIQUE, TableAggregator.AGG_NONE, TableAggregator.AGG_NONE);
		// Row 3 is AAPL's first B. Row 4 still holds B, so AAPL now has three distinct sides and B
		// is still counted.
		data.setValueAt("X", 3, 1); // AAPL B,B,S -> X,B,S
		for (long end = System.currentTimeMillis() + 5000; !Integer.valueOf(3).equals(grouped.getValueAt(2, 1)) && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		// The change passes through the cache layer and may arrive late, so the loop above polls
		// up to 5 s for the 3.
		assertEquals(asList(2, 1, 3), column(grouped, 1));
		// Setting the model to null detaches the cache from the source data.
		cache.setModel(null);
	}

	@Test
	public void totalRowSumsNumbersAtOnceAndStaysOnTopWhenSorted() throws Exception {
		NestedTableModel chain = new SyntheticTableModelImpl().proxyModels(blotter(), false, XTableModelImpl.modelsWithSummary);
		((SummarizingTableModel) chain).setIncludeHeaderRow(true);
		// The summary row sums Qty to 1310 (500+10+500+3x100) without any aggregation being set or
		// waited on.
		assertEquals(asList(1310, 500, 10, 500, 100, 100, 100), column(chain, 2));
		((SortedTableModel) chain).sort(2, false);
		// An ascending sort on Qty orders the data rows but leaves 1310 on top.
		assertEquals(asList(1310, 10, 100, 100, 100, 500, 500), column(chain, 2));
		SummarizingTableModelImpl direct = new SummarizingTableModelImpl(blotter());
		direct.setIncludeHeaderRow(true);
		// A SummarizingTableModelImpl built directly shows the same total and first row.
		assertEquals(asList(1310, 500), column(direct, 2).subList(0, 2));
	}

	@Test
	public void weightedColumnFollowsChangesThatCameBeforeItsFirstRead() throws Exception {
		DefaultTableModel data = data(new Object[][] { { "x", 1.0, 1 }, { "y", 3.0, 2 } });
		NestedTableModel chain = new SyntheticTableModelImpl().proxyModels(data, false, XTableModelImpl.modelsWithoutSummary);
		assertTrue(chain.addColumn("weight", ColumnType.Unknown, "Weighted(qty, 0)"));
		// The source changes before the new column is first read, and the weights must still use
		// qty 5 and 3: 0.625 and 0.375.
		data.setValueAt(5.0, 0, 1);
		assertEquals(asList(0.625, 0.375), column(chain, 3));
		data.setValueAt(1.0, 1, 1);
		// With qty 5 and 1, the weights are 5/6 and 1/6.
		assertEquals(asList(5 / 6.0, 1 / 6.0), column(chain, 3));
	}

	@Test
	public void virtualColumnsByIndexAndByNameCloneToTheSummaryAndRemoveOneByOne() throws Exception {
		DefaultTableModel data = data(new Object[][] { { "x", 1.0, 1 }, { "y", 3.0, 2 } });
		NestedTableModel chain = new SyntheticTableModelImpl().proxyModels(data, false, XTableModelImpl.modelsWithSummary);
		VirtualColumnTableModel virtual = (VirtualColumnTableModel) chain;
		// The byIndex column adds columns 1 and 2, byName adds qty and n looked up by header, and
		// the Transformer negates what byName returns. twice adds qty to itself and less subtracts
		// n from qty.
		virtual.appendVirtualColumn(new AddVirtualColumn("byIndex", ColumnType.Unknown, new int[] { 1, 2 }));
		virtual.appendVirtualColumn(new TransformVirtualColumn(new AddVirtualColumn("byName", ColumnType.Unknown, new String[] { "qty", "n" }),
				new TransformVirtualColumn.Transformer() {
					public Object get(Object base) {
						return -(Double) base;
					}

					public Object set(Object base) {
						return base;
					}
				}, "negated", Double.class, ColumnType.Unknown));
		virtual.appendVirtualColumn(new AddVirtualColumn("twice", ColumnType.Unknown, new String[] { "qty", "qty" }));
		virtual.appendVirtualColumn(new SubtractVirtualColumn("less", ColumnType.Unknown, new int[] { 1, 2 }));
		assertEquals(asList(2.0, 5.0), column(chain, 3));
		assertEquals(asList(-2.0, -5.0), column(chain, 4));
		assertEquals(asList(2.0, 6.0), column(chain, 5));
		assertEquals(asList(0.0, 1.0), column(chain, 6));
		virtual.removeVirtualColumn(3);
		// Removing the first virtual column leaves 3 source plus 3 virtual columns, and the others
		// shift one place left.
		assertEquals(6, chain.getColumnCount());
		assertEquals(asList(-2.0, -5.0), column(chain, 3));
		assertEquals(asList(2.0, 6.0), column(chain, 4));
		assertEquals(asList(0.0, 1.0), column(chain, 5));
	}

	@Test
	public void averageProductAndPnlByIndexCloneToTheSummary() throws Exception {
		DefaultTableModel data = data(new Object[][] { { "x", 1.0, 1 }, { "y", 3.0, 2 } });
		NestedTableModel chain = new SyntheticTableModelImpl().proxyModels(data, false, XTableModelImpl.modelsWithSummary);
		VirtualColumnTableModel virtual = (VirtualColumnTableModel) chain;
		virtual.appendVirtualColumn(new AvgVirtualColumn("avg", ColumnType.Unknown, new int[] { 1, 2 }));
		virtual.appendVirtualColumn(new MultiplyVirtualColumn("product", ColumnType.Unknown, new int[] { 1, 2 }));
		virtual.appendVirtualColumn(new PnlVirtualColumn("pnl", ColumnType.Unknown, 1, 2, 2));
		// The average of qty and n is 1 for row x and 2.5 for row y, and the product is 1 and 6.
		assertEquals(asList(1.0, 2.5), column(chain, 3));
		assertEquals(asList(1.0, 6.0), column(chain, 4));
		assertEquals(asList(0.0, 2.0), column(chain, 5));
		TableModel summary = ((SummarizingTableModel) chain).getSummaryTableModel();
		// The summary row evaluates each virtual column on its own values. The results match qty
		// total 4 and n total 3: product 12.0 rather than the rows' 1+6, and average 3.5.
		assertEquals(asList(3.5, 12.0, 3.0), asList(summary.getValueAt(0, 3), summary.getValueAt(0, 4), summary.getValueAt(0, 5)));
		data.setValueAt(null, 0, 2);
		// A null n makes that row's average null, and the other row is unaffected.
		assertEquals(asList(null, 2.5), column(chain, 3));
	}
}
