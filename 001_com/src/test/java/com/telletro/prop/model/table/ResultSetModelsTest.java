/*
 * Runs models built from JDBC result sets against an in-memory HSQLDB table of three trades. The
 * table models are ResultSetTableModelImpl and ResultSetTableModelImpl2, ResultSetTreeModel builds
 * tree levels and SQL filter clauses, and TableModelHTMLAdapter writes HTML. @Before opens the
 * connection and creates and fills the table for each test. @After sends SHUTDOWN so the same
 * named in-memory database starts empty for the next test's CREATE TABLE.
 */
package com.telletro.prop.model.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telletro.prop.gui.tree.ResultSetTreeModel;
import com.telletro.prop.model.table.RenderableTableModel.ColumnType;
import com.telletro.prop.model.table.html.TableModelHTMLAdapter;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SQL as tables, trees and HTML over an in-memory HSQLDB.
 */
public class ResultSetModelsTest {

	private Connection connection;
	private Statement statement;

	@Before
	public void createTrades() throws Exception {
		connection = DriverManager.getConnection("jdbc:hsqldb:mem:rsmodels", "SA", "");
		// A scrollable, read-only statement; every result set handed to the models comes from it.
		statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		statement.execute("CREATE TABLE trades (region VARCHAR(10), desk VARCHAR(10), qty INT)");
		statement.execute("INSERT INTO trades VALUES ('EU','FX',10), ('EU','Rates',20), ('US','FX',30)");
	}

	@After
	public void shutdown() throws Exception {
		statement.execute("SHUTDOWN");
		connection.close();
	}

	@Test
	public void tableModelsShowQueryRows() throws Exception {
		// Both implementations must pass the same assertions.
		for (AbstractResultSetTableModel model : new AbstractResultSetTableModel[] { new ResultSetTableModelImpl(),
				new ResultSetTableModelImpl2() }) {
			// useResultSet returns the row count. HSQLDB folds unquoted names to upper case, hence
			// "DESK", and INT reads back as Integer; ordered by qty, row 1 is EU/Rates and row 2
			// holds 30.
			assertEquals(3, model.useResultSet(statement.executeQuery("SELECT * FROM trades ORDER BY qty")));
			assertEquals(3, model.getRowCount());
			assertEquals("DESK", model.getColumnName(1));
			assertEquals(Integer.class, model.getColumnClass(2));
			assertEquals("Rates", model.getValueAt(1, 1));
			assertEquals(30, model.getValueAt(2, 2));
			// a one-column result after a message leaves every later message as it was
			model.setMessage("2 rows affected.");
			model.useResultSet(statement.executeQuery("SELECT COUNT(*) AS N FROM trades"));
			assertEquals("N", model.getColumnName(0));
			ResultSetTableModelImpl other = new ResultSetTableModelImpl();
			other.setMessage("1 rows affected.");
			// A model given only a message, with no result set, shows an empty column name of
			// class String.
			assertEquals("", other.getColumnName(0));
			assertEquals(String.class, other.getColumnClass(0));
		}
	}

	@Test
	public void cachingTableModelKeepsSqlNulls() throws Exception {
		ResultSetTableModelImpl2 model = new ResultSetTableModelImpl2();
		// Three typed NULL columns plus qty for the single row with qty 30; each NULL must read
		// back as null.
		model.useResultSet(statement.executeQuery("SELECT CAST(NULL AS DOUBLE), CAST(NULL AS REAL), CAST(NULL AS INT), qty FROM trades WHERE qty = 30"));
		for (int j = 0; j < 3; j++)
			assertNull(model.getValueAt(0, j));
		assertEquals(30, model.getValueAt(0, 3));
	}

	@Test
	public void treeModelBuildsLevelsAndWhereClause() throws Exception {
		// The root is labelled "all", and "trade" is what getFieldForDepth(2) returns below.
		ResultSetTreeModel tree = new ResultSetTreeModel("all", "trade");
		// The rows are EU/FX, EU/Rates and US/FX, so the root gets two children (EU, US) and EU
		// gets two (FX, Rates).
		assertEquals(3, tree.useResultSet(statement.executeQuery("SELECT region, desk FROM trades")));
		Object root = tree.getRoot();
		assertEquals(2, tree.getChildCount(root));
		Object eu = tree.getChildByName(root, "EU");
		assertEquals(2, tree.getChildCount(eu));
		Object rates = tree.getChildByName(eu, "Rates");
		assertEquals("DESK", tree.getFieldForNode(rates));
		assertEquals("trade", tree.getFieldForDepth(2));

		// The node's clause is pasted into a WHERE: for Rates it matches only the qty 20 row, and
		// for EU it matches two rows.
		ResultSet rs = statement.executeQuery("SELECT qty FROM trades WHERE " + tree.getFilterClauseForNode(rates));
		rs.next();
		assertEquals(20, rs.getInt(1));
		assertEquals(false, rs.next());
		rs = statement.executeQuery("SELECT COUNT(*) FROM trades WHERE " + tree.getFilterClauseForNode(eu));
		rs.next();
		assertEquals(2, rs.getInt(1));
	}

	@Test
	public void treeModelTakesNullCells() throws Exception {
		// A NULL desk under US gives US a second child next to FX.
		statement.execute("INSERT INTO trades VALUES ('US', NULL, 40)");
		ResultSetTreeModel tree = new ResultSetTreeModel("all", "trade");
		assertEquals(4, tree.useResultSet(statement.executeQuery("SELECT region, desk FROM trades")));
		assertEquals(2, tree.getChildCount(tree.getChildByName(tree.getRoot(), "US")));
	}

	@Test
	public void htmlAdapterWritesQueryRows() throws Exception {
		ResultSetTableModelImpl model = new ResultSetTableModelImpl();
		// qty > 10 keeps the rows with 20 and 30.
		model.useResultSet(statement.executeQuery("SELECT * FROM trades WHERE qty > 10 ORDER BY qty"));
		TableModelHTMLAdapter html = new TableModelHTMLAdapter();
		html.setModel(model);
		html.addAllColumns();
		StringWriter out = new StringWriter();
		html.render(out);
		// The plain model writes the header row followed by the cells, with no style attributes.
		assertEquals("<table border=\"1\"><tr><td>REGION</td><td>DESK</td><td>QTY</td></tr>"
				+ "<tr><td>EU</td><td>Rates</td><td>20</td></tr><tr><td>US</td><td>FX</td><td>30</td></tr></table>", out.toString());
	}

	@Test
	public void htmlAdapterLeavesNullsInNumberColumnsEmpty() throws Exception {
		// region <> 'EU' keeps JP and US, and ordering by region puts the JP row with its NULL qty
		// first.
		statement.execute("INSERT INTO trades VALUES ('JP', 'FX', NULL)");
		ResultSetTableModelImpl model = new ResultSetTableModelImpl();
		model.useResultSet(statement.executeQuery("SELECT desk, qty FROM trades WHERE region <> 'EU' ORDER BY region"));
		// A chain without a summary over the result-set model, with the virtual column "lots"
		// built from the expression Add(QTY).
		NestedTableModel chain = new SyntheticTableModelImpl().proxyModels(model, false, XTableModelImpl.modelsWithoutSummary);
		chain.addColumn("lots", ColumnType.Quantity, "Add(QTY)");
		StringWriter out = new StringWriter();
		new TableModelHTMLAdapter(chain).render(out);
		// A NULL qty renders as empty text both in the raw column and in the Quantity virtual
		// column, which carries an inline right-align style.
		assertEquals("<table border=\"1\"><tr><td>DESK</td><td>QTY</td><td>lots</td></tr>"
				+ "<tr><td>FX</td><td></td><td style='text-align:right;color:black'></td></tr>"
				+ "<tr><td>FX</td><td>30</td><td style='text-align:right;color:black'>30</td></tr></table>", out.toString());
	}
}
