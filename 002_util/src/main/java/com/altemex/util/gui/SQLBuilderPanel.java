/*
 * Builds a Swing panel for typing SQL, running it on a JDBC connection and showing the result. On
 * Ctrl+E or F5 the editor text, or the selection if there is one, goes to a ResultSetViewerTask.
 * The task hands each ResultSet to an inner ResultSetViewer, which loads it into a
 * ResultSetTableModel, gathers SQL warnings into the Messages tab and sets the row count. The
 * panel is also the task's listener, and setQueryState drives an elapsed-time status line through
 * the shared GlobalTimer.
 */
package com.altemex.util.gui;

import com.altemex.util.ResultSetViewerTask;
import com.altemex.util.gui.table.DefaultTableFormats;
import com.altemex.util.gui.table.FixedColumnTable;
import com.altemex.util.gui.table.XTable;
import com.altemex.util.model.table.LineNumberTableModel;
import com.altemex.util.model.table.ResultSetTableModel;
import com.altemex.util.model.table.ResultSetTableModelImpl2;
import com.altemex.util.time.GlobalTimer;
import com.altemex.util.time.Timer;
import com.altemex.util.time.TimerTask;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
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
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A SQL GUI query panel
 */
@SuppressWarnings("serial")
public class SQLBuilderPanel extends JPanel implements ResultSetViewerTask.Listener {
    
    /**
     * Chooses the result widget: an XTable in a scroll pane, or a FixedColumnTable, which is the
     * default.
     */
    public static enum TableStyle {XTable, FixedColumn}

    JTextArea sqlscript;
    private JLabel status, rows;
    private ResultSetTableModel rstm;
    private TableModel model;
    ResultSetViewerTask rsvt;
    protected JTextArea warnings;
    protected JScrollPane warningsScroll;
    protected XTable xTable;
    protected FixedColumnTable fixedColumnTable;
    protected JTabbedPane tabPane;

    /**
     * Wall-clock start of the current query, read by the status timer task and by the completion
     * message.
     */
    long start;

    /**
     * Status-updating task for the running query; non-null only between setQueryState(true) and
     * setQueryState(false).
     */
    private TimerTask task;

    /**
     * Stand-alone demo: loads the HSQLDB driver, connects, and shows the panel with no
     * auto-refresh and an empty starting query.
     */
    public static final void main(String[] args) throws ClassNotFoundException, SQLException {
        
        JFrame me = new JFrame("TEST");
        Class.forName("org.hsqldb.jdbcDriver");

        Connection conn = DriverManager.getConnection("jdbc:hsqldb:hsql://192.168.1.10/oms", "sa", "");

        SQLBuilderPanel x = new SQLBuilderPanel(conn, 0L, "");

        me.getContentPane().add(x);
        me.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        me.setSize(640, 480);

        me.setVisible(true);

    }

    public SQLBuilderPanel(Connection conn, long refresh, String defaultQuery) throws SQLException {
        this (conn, refresh, defaultQuery, TableStyle.FixedColumn);
    }
    
    /**
     * Hook that wraps the result model before display; both table styles show the wrapped model
     * and getResultsModel returns it, so subclasses can override this to decorate results.
     */
    protected TableModel wrap(TableModel model) {
    	return new LineNumberTableModel(model);
    }
    
    public SQLBuilderPanel(Connection conn, long refresh, String defaultQuery, TableStyle tableStyle) throws SQLException {
        
        this.setLayout(new BorderLayout());

        sqlscript    = new JTextArea(defaultQuery, 5, 80);

        this.sqlscript.setFont(Font.decode("Courier New-12"));
        this.status = new JLabel(" ");
        
        rstm         = new ResultSetTableModelImpl2();

        
        // Adapter between the query task and the panel: result data and messages go to rstm, while
        // warnings, errors and the row count go to the Messages tab and the status bar.
        ResultSetViewer rsv = new ResultSetViewer() {
    
            @Override
            public void setError(SQLException e) {
                // Shows the full stack trace of the failure in the Messages tab and brings that
                // tab forward.
                StringWriter sw = new StringWriter();
                PrintWriter pw  = new PrintWriter(sw);
                
                e.printStackTrace(pw);
                
                warnings.setText(sw.toString());
                
                tabPane.setSelectedComponent(warningsScroll);
            }

            @Override
            public void setMessage(String msg) {
            	rstm.setMessage(msg);
            }
            
            private void warnings(SQLWarning warning, StringBuilder sb) {

                if (warning != null) {
                	// Appends each warning in the chain, one per line; a null head adds nothing.
                	for(; warning != null; warning = warning.getNextWarning()) {
                		sb.append(warning.getMessage());
                		sb.append("\n");
                	}
                }
            }
            
            @Override
            public int useResultSet(ResultSet rs) throws SQLException, ClassNotFoundException, InterruptedException {
                // Rows are loaded first; warnings are then gathered from the result set, its
                // statement and its connection, in that order, into one text.
                int rows = rstm.useResultSet(rs);
                
                warnings.setText("");
                
                StringBuilder sb = new StringBuilder();
                
                warnings(rs.getWarnings(), sb);
                
                warnings(rs.getStatement().getWarnings(), sb);
                
                warnings(rs.getStatement().getConnection().getWarnings(), sb);
               
                
                warnings.setText(sb.toString());
                
                // The Messages tab is brought forward only when some warning was found, so a query
                // without warnings leaves the current tab showing.
                if (sb.toString().length() > 0)
                    tabPane.setSelectedComponent(warningsScroll);

                SQLBuilderPanel.this.rows.setText(rows + " rows");
                
                return rows;
            }

            @Override
            public boolean willCloseResultSet() {
                return rstm.willCloseResultSet();
            }

            @Override
            public void releaseResults() {
                rstm.releaseResults();
            }
        };
        
        // Created with an empty query; the execute action sets the real text before each run.
        // Passing this makes the panel the task's listener.
        rsvt = new ResultSetViewerTask(rsv, conn, "", 0, this);
        
        final DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
        
        TableCellRenderer dateRenderer = new DefaultTableCellRenderer() {
            
            @Override
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus, int row,
                    int column) {
                
                String s = null;

                if (value == null) {
                    s = "";
                }
                else {
                    // The cast relies on this renderer being registered only for Date.class
                    // columns; output is month/day/year with time to the millisecond.
                    s = df.format(((java.util.Date)value));
                }
                
                return super.getTableCellRendererComponent(table, s, isSelected, hasFocus, row, column);
            }
        };
        
        tabPane  = new JTabbedPane();

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(sqlscript), tabPane);

        // Any style other than XTable, including FixedColumn, takes the default branch.
        switch(tableStyle) {
        	case XTable:
				xTable =  new XTable(model = wrap(rstm), Integer.MAX_VALUE, true, false, false, true);
				xTable.setColumnSelectionAllowed(true);
				DefaultTableFormats.setDefaultRenderers(xTable);
				xTable.setDefaultRenderer(Date.class, dateRenderer);
				tabPane.addTab("Results", new JScrollPane(xTable));
        		break;
        		
        	default:
				fixedColumnTable = new FixedColumnTable(1, Integer.MAX_VALUE, true, false, false, false );
				fixedColumnTable.setDefaultRenderer(Date.class, dateRenderer);
				fixedColumnTable.setModel(model = wrap(rstm));
				tabPane.addTab("Results", fixedColumnTable);
        		break;
        }
        
        warnings = new JTextArea();
        
        tabPane.addTab("Messages", warningsScroll = new JScrollPane(warnings));

        // Ctrl+E and F5 both run the same action, and only while the editor has focus.
        KeyStroke execute = KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK, false);
        KeyStroke executeEffFive = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0, false);
        
        ActionListener executeAL = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {

                String selectedText = sqlscript.getSelectedText();
                
                String query = null;
                
                // A non-empty selection runs just that fragment, so the editor can hold several
                // statements; otherwise the whole text runs.
                if (selectedText != null && selectedText.length() > 0) {
                    query = selectedText;
                }
                else {
                    query = sqlscript.getText();
                }
                
                
                // An empty editor does nothing; otherwise old messages are cleared before the
                // query is set and started.
                if (query.length() > 0) {
                    warnings.setText("");
                    rsvt.setQuery(query);
                    rsvt.execute(false);
                }
            }
        };

        sqlscript.registerKeyboardAction(executeAL, execute, JComponent.WHEN_FOCUSED);
        sqlscript.registerKeyboardAction(executeAL, executeEffFive, JComponent.WHEN_FOCUSED);
                
        // Gives 20% of any extra height to the editor and 80% to the tabs when the panel is
        // resized.
        splitPane.setResizeWeight(0.2);
        
        splitPane.setDividerSize(2);

        this.add(splitPane, BorderLayout.CENTER);

        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new BorderLayout());

        statusPanel.add(this.status, BorderLayout.WEST);

        this.rows = new JLabel(" ");
        statusPanel.add(this.rows,   BorderLayout.EAST);

        this.add(statusPanel, BorderLayout.SOUTH);

        // A refresh of zero or less leaves queries manual; otherwise the task is scheduled on the
        // shared timer with refresh as its repeat argument.
        if (refresh > 0) GlobalTimer.getInstance().schedule(rsvt, 0L, refresh);
        
    }
    
    public TableModel getResultsModel() {
    	return model;
    }

    /**
     * Called with true when a query starts: records the start time and schedules a task that
     * rewrites the status line. Called with false: cancels that task and shows the total in
     * milliseconds. The false call needs an earlier true call, since task is otherwise null.
     */
    @Override
    public void setQueryState(boolean querying) {

        if (querying) {

            start = System.currentTimeMillis();

            task = new TimerTask() {

                @Override
                public void run(Timer timer) {

                    // Splits whole elapsed seconds into zero-padded fields: 3725 s gives 1 hour,
                    // (3725-3600)/60 = 2 minutes and 3725-3600-120 = 5 seconds, shown as 01:02:05.
                    int elapsed = (int)((System.currentTimeMillis() - start) / 1000);

                    int hours = elapsed / 3600;
                    int minutes = (elapsed - (3600 * hours)) / 60;
                    int seconds = elapsed - (3600 * hours) - (60 * minutes);

                    status.setText("Executing... " + (hours < 10 ?"0":"")+hours+":" + (minutes < 10 ?"0":"")+minutes+":" + (seconds < 10 ?"0":"")+seconds + " elapsed");

                }
            };

            status.setText("Executing... 00:00:00 elapsed");

            GlobalTimer.getInstance(true).scheduleAtFixedRate(task, 0, 1000);

        }
        else {


            task.cancel();
            task = null;

            status.setText("Done in " + (System.currentTimeMillis() - start) + "ms");}
    }

    /**
     * Cancels the query task; call this when the panel is discarded.
     */
    public void dispose() {
        if (rsvt != null) {
            rsvt.cancel();
        }
    }
        
    public JTextArea getSqlScript() {
        return this.sqlscript;
    }
}
