/*
 * A SQL workbench panel: an editor sits above tabs for a results table and a messages log. Ctrl+E
 * or F5 sends the selected text, or the whole script, to a ResultSetViewerTask on the given
 * connection. That task hands each ResultSet to an inner viewer, which loads the shared result
 * model, gathers warnings and updates the row count. As this panel is the task's listener,
 * setQueryState drives an elapsed-time status while a query runs. A positive refresh reruns the
 * task on the global timer, and dispose cancels it.
 */
package com.telletro.prop.gui;

import com.telletro.prop.ResultSetViewerTask;
import com.telletro.prop.gui.table.DefaultTableFormats;
import com.telletro.prop.gui.table.FixedColumnTable;
import com.telletro.prop.gui.table.XTable;
import com.telletro.prop.model.table.LineNumberTableModel;
import com.telletro.prop.model.table.ResultSetTableModel;
import com.telletro.prop.model.table.ResultSetTableModelImpl2;
import com.telletro.prop.time.GlobalTimer;
import com.telletro.prop.time.Timer;
import com.telletro.prop.time.TimerTask;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class SQLBuilderPanel
	extends JPanel
	implements ResultSetViewerTask.Listener
{

	JTextArea sqlscript;
	private JLabel status;
	private JLabel rows;
	/**
	 * Model that holds the query rows; the inner viewer fills it and delegates release and close
	 * decisions to it.
	 */
	private ResultSetTableModel rstm;
	/**
	 * Wrapped form of rstm that the table displays and getResultsModel returns.
	 */
	private TableModel model;
	ResultSetViewerTask rsvt;
	protected JTextArea warnings;
	protected JScrollPane warningsScroll;
	protected XTable xTable;
	protected FixedColumnTable fixedColumnTable;
	protected JTabbedPane tabPane;
	/**
	 * Set when a query starts; the ticking status task and the final "Done" message both measure
	 * from it.
	 */
	long start;
	private TimerTask task;
	
	public static enum TableStyle {
		XTable,
		FixedColumn
	}

	public static final void main(String[] args) 
		throws ClassNotFoundException, SQLException 
	{
		JFrame frame = new JFrame("TEST");

		Class.forName("org.hsqldb.jdbcDriver");
		// The host part of the URL comes from a system property, with a fixed fallback.
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:hsql://" + System.getProperty("com.telletro.prop.gui.SQLBuilderPanel.host", "192.168.1.10") + "/oms", "sa", "");
		SQLBuilderPanel me = new SQLBuilderPanel(conn, 0, "");
		frame.getContentPane().add(me);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(640, 480);
		frame.setVisible(true);
	}
	
	public JTextArea getSqlScript() {
		return sqlscript;
	}
	
	public SQLBuilderPanel(
		Connection conn, 
		long refresh,
		String defaultQuery) 
		throws SQLException 
	{
		// Uses the fixed-column table style by default.
		this(conn, refresh, defaultQuery, TableStyle.FixedColumn);
	}
	
	/**
	 * Hook that subclasses can override to change what the table shows; the result is stored in
	 * model.
	 */
	protected TableModel wrap(TableModel model) {
		return new LineNumberTableModel(model);
	}

	public SQLBuilderPanel(
		Connection conn, 
		long refresh,
		String defaultQuery,
		TableStyle tableStyle) 
		throws SQLException 
	{
		setLayout(new BorderLayout());
		sqlscript = new JTextArea(defaultQuery, 5, 80);
		sqlscript.setFont(Font.decode("Courier New-12"));
		status = new JLabel(" ");

		// Created before the viewer because every viewer call delegates to it.
		rstm = new ResultSetTableModelImpl2();
		
		// The viewer's methods read warnings and tabPane, which are assigned further down, so they
		// must not run before this constructor finishes.
		ResultSetViewer rsv = new ResultSetViewer() {
			
			public void setError(SQLException error) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				error.printStackTrace(pw);
				// Puts the full stack trace in the Messages tab and switches to that tab, so an
				// error is not hidden behind stale results.
				warnings.setText(sw.toString());
				tabPane.setSelectedComponent(warningsScroll);
			}
			
			public void setMessage(String msg) {
				rstm.setMessage(msg);
			}
			
			private void warnings(SQLWarning warning, StringBuilder sb) {
				if (warning == null) return;
				while (warning != null) {
					sb.append(warning.getMessage());
					sb.append("\n");
					warning = warning.getNextWarning();
				}
			}
			
			public int useResultSet(ResultSet rs) throws SQLException, ClassNotFoundException, InterruptedException {
				// Loads rows first, then collects warnings from the result set, its statement and
				// its connection, in that order.
				int rows = rstm.useResultSet(rs);
				warnings.setText("");
				StringBuilder sb = new StringBuilder();
				warnings(rs.getWarnings(), sb);
				warnings(rs.getStatement().getWarnings(), sb);
				warnings(rs.getStatement().getConnection().getWarnings(), sb);
				warnings.setText(sb.toString());
				// Switches to Messages only when some warning text was found; otherwise the
				// Results tab stays in front.
				if (sb.toString().length() > 0) {
					tabPane.setSelectedComponent(warningsScroll);
				}
				// The outer class is named here because the local int rows hides the label field.
				SQLBuilderPanel.this.rows.setText(rows + " rows");
				return rows;
			}
			
			public boolean willCloseResultSet() {
				return rstm.willCloseResultSet();
			}
			
			public void releaseResults() {
				rstm.releaseResults();
			}
		};
		
		// Starts with an empty query; the key action sets the real query before each run.
		rsvt = new ResultSetViewerTask(rsv, conn, "", 0, this);

		// Formats date cells to the millisecond; a null cell shows as empty text.
		final DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
		TableCellRenderer dateRenderer = new DefaultTableCellRenderer() {
			
			@Override
			public Component getTableCellRendererComponent(
				JTable table, //Table used to paint this component
				Object value, //value at the specified row/col
			    boolean isSelected, 
			    boolean hasFocus, 
			    int row, 
			    int column) 
			{
			
				String s;
				if (value == null) s = "";
				else s = df.format((Date) value);  
				return super.getTableCellRendererComponent(
					table, 
					s, 
					isSelected, 
					hasFocus, 
					row, 
					column);
			} 
		};

		tabPane = new JTabbedPane();
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				new JScrollPane(sqlscript),
				tabPane);
		
		switch (tableStyle) {
		case XTable:
			// The XTable style wraps the table in a scroll pane, while the fixed-column table is
			// added to the tab directly.
			xTable = new XTable(model = wrap(rstm), Integer.MAX_VALUE, true, false, false, true);
			xTable.setColumnSelectionAllowed(true);
			DefaultTableFormats.setDefaultRenderers(xTable);
			xTable.setDefaultRenderer(Date.class, dateRenderer);
			tabPane.addTab("Results", new JScrollPane(xTable));
			break;
		default:
			fixedColumnTable = new FixedColumnTable(1, Integer.MAX_VALUE, true, false, false, false);
			fixedColumnTable.setDefaultRenderer(Date.class, dateRenderer);
			fixedColumnTable.setModel(model = wrap(rstm));
			tabPane.addTab("Results", fixedColumnTable);
			break;
		}
		warnings = new JTextArea();
		warningsScroll = new JScrollPane(warnings);
		tabPane.addTab("Messages", warningsScroll);
		
		// Both keys fire the same action, and only while the editor has focus.
		KeyStroke execute = KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_MASK, false);
		KeyStroke executeEffFive = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0, false);

		ActionListener executeAL = new ActionListener() {
			
			public void actionPerformed(ActionEvent event) {
				String selectedText = sqlscript.getSelectedText();
				// A non-empty selection wins over the whole script, and an empty query does
				// nothing.
				String query = selectedText != null && selectedText.length() > 0 ? selectedText : sqlscript.getText();
				if (query.length() > 0) {
					// Clears old messages so that only output from this run is shown.
					warnings.setText("");
					rsvt.setQuery(query);					
					rsvt.execute(false);
				}
			}
		};
		
		sqlscript.registerKeyboardAction(executeAL, execute, JComponent.WHEN_FOCUSED);
		sqlscript.registerKeyboardAction(executeAL, executeEffFive, JComponent.WHEN_FOCUSED);
		// Gives the editor 20% of any extra height and the results tabs the rest.
		splitPane.setResizeWeight(0.2);
		splitPane.setDividerSize(2);
		add(splitPane, BorderLayout.CENTER);
		
		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new BorderLayout());
		statusPanel.add(status, BorderLayout.WEST);
		rows = new JLabel(" ");
		statusPanel.add(rows, BorderLayout.EAST);
		add(statusPanel, BorderLayout.SOUTH);
		// The first run is immediate and then repeats every refresh interval; zero or less means
		// no automatic rerun.
		if (refresh > 0)
			GlobalTimer.getInstance().schedule(rsvt, 0, refresh);
	}
	
	/**
	 * Pass true when a query starts and false when it ends; false must follow a true call, because
	 * task is created only then. For example, 3725 elapsed seconds gives hours 1, minutes
	 * (3725-3600)/60 = 2 and seconds 5, shown as 01:02:05.
	 */
	public void setQueryState(boolean querying) {
		if (querying) {
			start = System.currentTimeMillis();
			task = new TimerTask() {
				
				public void run(Timer timer) {
					int elapsed = (int) ((System.currentTimeMillis() - start) / 1000);
					int hours = elapsed / 3600;
					int minutes = (elapsed - 3600 * hours) / 60;
					int seconds = elapsed  - 3600 * hours - 60 * minutes;
					status.setText("Executing... " 
							+ (hours < 10 ? "0" : "") + hours + ":" 
							+ (minutes < 10 ? "0" : "") + minutes + ":"  
							+ (seconds < 10 ? "0" : "") + seconds + " elapsed");
				}
			};
			// Shows zero time at once instead of waiting for the first timer tick.
			status.setText("Executing... 00:00:00 elapsed");
			GlobalTimer.getInstance(true).scheduleAtFixedRate(task, 0, 1000);
		} else {
			task.cancel();
			task = null;
			// The final time is shown in milliseconds, measured from the same start.
			status.setText("Done in " + (System.currentTimeMillis() - start) + "ms");
		}
	}
	
	public void dispose() {
		if (rsvt != null) rsvt.cancel();
	}

	/**
	 * Returns the wrapped model, not the raw result model.
	 */
	public TableModel getResultsModel() {
		return model;
	}
}
