/*
 * Presents a table model as two JTables inside this scroll pane: the first idCols model columns
 * sit in a fixed row header, and the remaining columns scroll in the viewport. Whatever model is
 * supplied is wrapped, usually in a SyntheticTableModelImpl proxy, and stored in model. This
 * object is itself the TableModel of both XTables, so model events flow from model to
 * tableChanged, which rebuilds the split column models on structure changes and then rebroadcasts
 * to the tables. The sorting, filtering, aggregation, summary, virtual-column and event-pacing
 * calls are forwarded to the wrapped model when it implements the matching interface, and
 * otherwise do nothing or return a neutral default.
 */
package com.telletro.prop.gui.table;

import com.telletro.prop.ResultSetViewerTask;
import com.telletro.prop.gui.aggregate.Aggregate;
import com.telletro.prop.gui.filter.NestingFilter;
import com.telletro.prop.model.table.DetachedEventTableModel;
import com.telletro.prop.model.table.EventQueuingTableModel;
import com.telletro.prop.model.table.FilteredTableModel;
import com.telletro.prop.model.table.GroupedByTableModel;
import com.telletro.prop.model.table.NestedTableModel;
import com.telletro.prop.model.table.RenderableTableModel;
import com.telletro.prop.model.table.ResultSetTableModelImpl;
import com.telletro.prop.model.table.SortedTableModel;
import com.telletro.prop.model.table.SummarizingTableModel;
import com.telletro.prop.model.table.SyntheticTableModelImpl;
import com.telletro.prop.model.table.VirtualColumn;
import com.telletro.prop.model.table.VirtualColumnTableModel;
import com.telletro.prop.model.table.XTableModelImpl;
import com.telletro.prop.time.GlobalTimer;

import java.awt.Font;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Scroll pane that shows the first idCols columns of a model as a fixed row
 * header next to a scrolling main table; both tables use this as their model.
 */ 
public class FixedColumnTable extends JScrollPane implements TableModelListener, SortedTableModel, FilteredTableModel, GroupedByTableModel {

    /**
     * Holds the fixed leading columns; it shares mainTable's selection model, so selecting a row
     * in either half highlights the whole row.
     */
    private XTable rowHeaderTable;
    private XTable mainTable;
    /**
     * Current wrapped model, replaced by each setModel call; the constructor installs a proxy over
     * an empty model first, so the delegating getters have a model to call from the start.
     */
    NestedTableModel model;
    /**
     * Count of leading model columns moved into the row header; every higher index goes to
     * mainTable.
     */
    private int idCols;
    /**
     * Listeners registered on this object as a TableModel, including both XTables once the
     * constructor sets this as their model; iteration must hold the set's lock, as tableChanged
     * does.
     */
    Set<TableModelListener> listeners = Collections.synchronizedSet(new HashSet<TableModelListener>());
    //Borrow the renderer that's set for JTableHeader of rowHeaderTable--don't
    //force the user to set it up separately.
    private TableCellRenderer headerRenderer;
    /**
     * Passed to the proxy each time a model that is not a NestedTableModel is wrapped.
     */
    private boolean summaryRow;
    /**
     * Read only inside setModel, so changing it affects only the next model installed.
     */
    private boolean queuing;

    /**
     * Identity mapping: both tables use this object directly as their model, so view-level column
     * indexes given here are already model indexes.
     */
    public int getUnderlyingModelColumn(int column) {
        return column;
    }

    public int getUnderlyingModelRow(int row) {
        return row;
    }

    public static void main(String[] args) throws SQLException, ClassNotFoundException {
        Class.forName("org.hsqldb.jdbcDriver");
        DriverManager.getConnection("jdbc:hsqldb:hsql://localhost/oms", "sa", "");
        ResultSetTableModelImpl model = new ResultSetTableModelImpl();
        ResultSetViewerTask rsvt = null;
        GlobalTimer.getInstance().schedule(rsvt, 0L, 5000L);
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        FixedColumnTable fct = new FixedColumnTable(1, Integer.MAX_VALUE, true, false, false, false);
        frame.getContentPane().add(fct);
        fct.setModel(model);
        frame.setSize(640, 480);
        frame.setVisible(true);
    }

    /**
     * The two XTables are created with a null model and receive this object as their model only at
     * the end, after the column models have been built.
     */
    public FixedColumnTable(int idCols, int splitLinesAfterChar, boolean dynamicColumnResize, boolean summaryRow, boolean tooltips, boolean queueing) {
        this.idCols = idCols;
        this.summaryRow = summaryRow;
        setQueuing(queueing);

        try {
            // Placeholder over a 0x0 DefaultTableModel, so model is non-null before the tables or
            // setModel touch it.
            model = new SyntheticTableModelImpl().proxyModels(new DefaultTableModel(0, 0), summaryRow, XTableModelImpl.modelsWithoutSummary);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        rowHeaderTable = new XTable(null, splitLinesAfterChar, false, true, tooltips, false);
        // Taken from the row header's own JTableHeader before any columns exist, then set on every
        // column of both tables so the two headers render alike.
        headerRenderer = rowHeaderTable.getTableHeader().getDefaultRenderer();
        mainTable = new XTable(null, splitLinesAfterChar, dynamicColumnResize, false, tooltips, true);
        // With auto-creation off, JTable will not rebuild a single column model holding every
        // column on each structure event, which would undo the split that reallocateColumns makes.
        rowHeaderTable.setAutoCreateColumnsFromModel(false);
        mainTable.setAutoCreateColumnsFromModel(false);
        // Column widths are kept as set; the main table scrolls horizontally instead of squeezing
        // its columns into the viewport width.
        rowHeaderTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        mainTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // A single selection model keeps row selection aligned across the fixed and scrolling
        // halves.
        rowHeaderTable.setSelectionModel(mainTable.getSelectionModel());
        super.setViewportView(mainTable);
        super.setRowHeaderView(rowHeaderTable);
        // The placeholder is a NestedTableModel, so setModel keeps it unwrapped unless queuing is
        // on, and it builds the initial column layout.
        setModel(model);
        //and hook-up the proxying
        rowHeaderTable.setModel(this);
        // Both tables register themselves in listeners here; because auto-creation is off, they
        // keep the columns that reallocateColumns already placed in their column models.
        mainTable.setModel(this);
    }

    /**
     * Collects every column before removing any, because removeColumn shifts later indexes down;
     * removing getColumn(i) while i climbs through 3 columns would drop columns 0 and 2 and leave
     * the original column 1.
     */
    private static void clearTableColumnModel(TableColumnModel columnModel) {
        TableColumn[] deleteThese = new TableColumn[columnModel.getColumnCount()];

        for (int i = 0; i < deleteThese.length; i++) {
            deleteThese[i] = columnModel.getColumn(i);
        }

        for (int i = 0; i < deleteThese.length; i++) {
            columnModel.removeColumn(deleteThese[i]);
        }
    }

    /**
     * Empties both column models in place, so listeners added through addTableColumnModelListener
     * stay attached, then refills them by index. For example, with idCols = 1 and 5 model columns,
     * column 0 goes to the row header and columns 1 to 4 go to mainTable, each with its name as
     * header value and identifier and its own index as model index.
     */
    private void reallocateColumns() {
        TableColumnModel mainColumnModel = mainTable.getColumnModel();
        TableColumnModel rowHeaderColumnModel = rowHeaderTable.getColumnModel();
        clearTableColumnModel(mainColumnModel);
        clearTableColumnModel(rowHeaderColumnModel);

        // An empty model, such as the constructor's 0x0 placeholder, leaves both tables without
        // columns.
        if (model.getColumnCount() > 0) {
            for (int i = 0; i < idCols; i++) {
                TableColumn col = new TableColumn(i);
                col.setHeaderRenderer(headerRenderer);
                col.setHeaderValue(model.getColumnName(i));
                col.setIdentifier(model.getColumnName(i));
                col.setModelIndex(i);
                rowHeaderColumnModel.addColumn(col);
            }

            for (int i = idCols; i < model.getColumnCount(); i++) {
                TableColumn col = new TableColumn(i);
                col.setHeaderRenderer(headerRenderer);
                col.setHeaderValue(model.getColumnName(i));
                col.setIdentifier(model.getColumnName(i));
                col.setModelIndex(i);
                mainColumnModel.addColumn(col);
            }
        }


        // Placing the row header's JTableHeader in the upper-left corner puts the fixed columns'
        // titles above them, level with the main table's header.
        JTableHeader tableHeader = rowHeaderTable.getTableHeader();
        //Now set the corner.
        setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, tableHeader);
    }

    /**
     * Uses 0x400, the only defaultAggregate value the three-argument overload accepts.
     */
    public void setModel(TableModel model) {
        setModel(model, 0x400);
    }

    public void setModel(TableModel model, int defaultAggregate) {
        setModel(model, defaultAggregate, true);
    }

    /**
     * Order matters: the old model is detached first, the new one is wrapped, columns are rebuilt
     * and a structure event is sent, and only then does this object listen to the new model, so
     * its events arrive after the column layout matches it.
     */
    public void setModel(TableModel model, int defaultAggregate, boolean callbacks) {
        if (0x400 != defaultAggregate) {
            throw new IllegalArgumentException("FixedColumnTable doesn't current support a defaultAggregate.");
        }
        // Stops events from the previous model reaching tableChanged after it has been replaced.
        if (this.model != null) {
            this.model.removeTableModelListener(this);
        }

        if (isQueuing()) {
            // The queuing wrapper then goes through the same NestedTableModel check below as any
            // other model.
            model = new EventQueuingTableModel(true, 1, model);
        }

        if (model instanceof NestedTableModel) {
            // Kept as given, so sort, filter and aggregation calls reach it directly without an
            // extra proxy.
            this.model = (NestedTableModel) model;
        } else {
            try {
                // Any failure while building the proxy is rethrown unchecked and leaves the old
                // listener detached.
                this.model = new SyntheticTableModelImpl().proxyModels(model, summaryRow, XTableModelImpl.modelsWithoutSummary);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        reallocateColumns();
        // Row -1 is TableModelEvent.HEADER_ROW, so every listener treats this as a structure
        // change and tableChanged rebuilds the columns as well.
        tableChanged(new TableModelEvent(this, -1));
        this.model.addTableModelListener(this);
    }

    /**
     * Keeps the row-header viewport's preferred size equal to the row header table's, so the fixed
     * columns are neither clipped nor padded when their header or widths change size.
     */
    public void doLayout() {
        //the JTableHeader may have changed size, so we need to keep JScrollpane 
        //layout in synch.
        if ((getRowHeader() != null) && (getRowHeader().getPreferredSize().getWidth() != rowHeaderTable.getPreferredSize().getWidth())) {
            getRowHeader().setPreferredSize(rowHeaderTable.getPreferredSize());
        }
        super.doLayout();
    }

    /**
     * Model events reach the tables only through here: a HEADER_ROW event means the columns may
     * have changed, so the split is rebuilt before the listeners repaint against it.
     */
    public void tableChanged(TableModelEvent event) {
        if (event.getFirstRow() == TableModelEvent.HEADER_ROW) {
            reallocateColumns();
        }

        // Iterating a synchronizedSet requires holding its lock; add and remove wait until the
        // broadcast ends, and listener callbacks run while the lock is held.
        synchronized (listeners) {
            Iterator<TableModelListener> itr = listeners.iterator();


            while (itr.hasNext()) {
                TableModelListener listener = itr.next();
                listener.tableChanged(event);
            }
        }
    }

    /**
     * Each TableModel method forwards to the wrapped model, so both tables read the same rows;
     * column indexes reach the model unchanged because every column's model index equals its model
     * position.
     */
    public int getRowCount() {
        return model.getRowCount();
    }

    public int getColumnCount() {
        return model.getColumnCount();
    }

    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    public Class<?> getColumnClass(int columnIndex) {
        return model.getColumnClass(columnIndex);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return model.isCellEditable(rowIndex, columnIndex);
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return model.getValueAt(rowIndex, columnIndex);
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        model.setValueAt(aValue, rowIndex, columnIndex);
    }

    /**
     * Listeners are stored here rather than on the wrapped model, so they survive setModel
     * replacing it.
     */
    public void addTableModelListener(TableModelListener l) {
        listeners.add(l);
    }

    public void removeTableModelListener(TableModelListener l) {
        listeners.remove(l);
    }

    public XTable getMainTable() {
        return mainTable;
    }

    public XTable getRowHeaderTable() {
        return rowHeaderTable;
    }

    /**
     * Capability pattern used by the forwarding methods below: act only when the wrapped model
     * implements the interface and otherwise do nothing or return a neutral value.
     */
    public void sort(int column, boolean ascending) {
        if (model instanceof SortedTableModel) {
            SortedTableModel sortedTableModel = (SortedTableModel) model;
            sortedTableModel.sort(column, ascending);
        }
    }

    /**
     * Set on both tables so a class renders the same in the fixed and scrolling halves.
     */
    public void setDefaultRenderer(Class cls, TableCellRenderer renderer) {
        mainTable.setDefaultRenderer(cls, renderer);
        rowHeaderTable.setDefaultRenderer(cls, renderer);
    }

    public TableModel getModel() {
        return model;
    }

    /**
     * The JScrollPane constructor can install a font before the tables exist, so both tables are
     * null-checked.
     */
    public void setFont(Font font) {
        if (mainTable != null) {
            mainTable.setFont(font);
        }
        if (rowHeaderTable != null) {
            rowHeaderTable.setFont(font);
        }
        super.setFont(font);
    }

    /**
     * Sort.None is returned when the wrapped model cannot sort.
     */
    public SortedTableModel.Sort getSort(int column) {
        if (model instanceof SortedTableModel) {
            SortedTableModel sortedTableModel = (SortedTableModel) model;
            return sortedTableModel.getSort(column);
        }
        return SortedTableModel.Sort.None;
    }

    /**
     * Returns the selection model that the constructor made both tables share.
     */
    public ListSelectionModel getSelectionModel() {
        return mainTable.getSelectionModel();
    }

    /**
     * Added to both column models; these survive reallocateColumns, which clears the same column
     * model objects, so these listeners see its column removals and additions.
     */
    public void addTableColumnModelListener(TableColumnModelListener l) {
        mainTable.getColumnModel().addColumnModelListener(l);
        rowHeaderTable.getColumnModel().addColumnModelListener(l);
    }

    public void removeTableColumnModelListener(TableColumnModelListener l) {
        mainTable.getColumnModel().removeColumnModelListener(l);
        rowHeaderTable.getColumnModel().removeColumnModelListener(l);
    }

    public boolean isQueuing() {
        return queuing;
    }

    /**
     * Wrapping happens only in setModel, so a change here applies from the next model installed.
     */
    public void setQueuing(boolean queuing) {
        this.queuing = queuing;
    }

    public void setFilter(int columnIndex, NestingFilter filter) {
        if (model instanceof FilteredTableModel) {
            FilteredTableModel filteredTableModel = (FilteredTableModel) model;
            filteredTableModel.setFilter(columnIndex, filter);
        }
    }

    /**
     * Returns at once when the wrapped model has no filtering.
     */
    public void waitTillFiltered() {
        if (model instanceof FilteredTableModel) {
            ((FilteredTableModel) model).waitTillFiltered();
        }
    }

    public NestingFilter getFilter(int columnIndex) {
        if (model instanceof FilteredTableModel) {
            FilteredTableModel filteredTableModel = (FilteredTableModel) model;
            return filteredTableModel.getFilter(columnIndex);
        }
        return null;
    }

    /**
     * The aggregation calls below are passed on unchanged; any pairing rule between
     * startSetAggregation and doneSetAggregation belongs to the wrapped model.
     */
    public void clearAggregation() {
        if (model instanceof GroupedByTableModel) {
            GroupedByTableModel groupedByTableModel = (GroupedByTableModel) model;
            groupedByTableModel.clearAggregation();
        }
    }

    public void setAggregation(int column, int style) {
        if (model instanceof GroupedByTableModel) {
            GroupedByTableModel groupedByTableModel = (GroupedByTableModel) model;
            groupedByTableModel.setAggregation(column, style);
        }
    }

    public void setAggregation(int column, String aggregation) {
        if (model instanceof GroupedByTableModel) {
            GroupedByTableModel groupedByTableModel = (GroupedByTableModel) model;
            groupedByTableModel.setAggregation(column, aggregation);
        }
    }

    public void setAggregation(int[] styles) {
        if (model instanceof GroupedByTableModel) {
            GroupedByTableModel groupedByTableModel = (GroupedByTableModel) model;
            groupedByTableModel.setAggregation(styles);
        }
    }

    public void setAggregation(int column, Aggregate aggregate) {
        if (model instanceof GroupedByTableModel) {
            ((GroupedByTableModel) model).setAggregation(column, aggregate);
        }
    }

    public void setAggregation(String column, Aggregate aggregate) {
        if (model instanceof GroupedByTableModel) {
            ((GroupedByTableModel) model).setAggregation(column, aggregate);
        }
    }

    public void startSetAggregation() {
        if (model instanceof GroupedByTableModel) {
            ((GroupedByTableModel) model).startSetAggregation();
        }
    }

    public void waitTillAggregated() {
        if (model instanceof GroupedByTableModel) {
            ((GroupedByTableModel) model).waitTillAggregated();
        }
    }

    public void doneSetAggregation() {
        if (model instanceof GroupedByTableModel) {
            GroupedByTableModel groupedByTableModel = (GroupedByTableModel) model;
            groupedByTableModel.doneSetAggregation();
        }
    }

    public boolean isAggregated() {
        if (model instanceof GroupedByTableModel) {
            GroupedByTableModel groupedByTableModel = (GroupedByTableModel) model;
            return groupedByTableModel.isAggregated();
        }
        return false;
    }

    /**
     * No capability check is needed, because the field's declared type already provides this
     * method.
     */
    public Object getLastValueAt(int row, int column) {
        return model.getLastValueAt(row, column);
    }

    public JPanel getDebugPanel() {
        return null;
    }

    /**
     * The column index passes through getUnderlyingModelColumn, which maps it unchanged; Unknown
     * is returned for models without rendering hints.
     */
    public RenderableTableModel.ColumnType getRenderingHint(int columnIndex) {
        if (model instanceof RenderableTableModel) {
            RenderableTableModel renderableTableModel = (RenderableTableModel) getModel();
            return renderableTableModel.getRenderingHint(getUnderlyingModelColumn(columnIndex));
        }
        return RenderableTableModel.ColumnType.Unknown;
    }

    /**
     * Summary settings are ignored unless the wrapped model is a SummarizingTableModel.
     */
    public void setSummaryAggregation(int column, int aggregate) {
        if (model instanceof SummarizingTableModel) {
            SummarizingTableModel summarizingTableModel = (SummarizingTableModel) model;
            summarizingTableModel.setSummaryAggregation(column, aggregate);
        }
    }

    public void setSummaryAggregation(int[] aggs) {
        if (model instanceof SummarizingTableModel) {
            SummarizingTableModel summarizingTableModel = (SummarizingTableModel) model;
            summarizingTableModel.setSummaryAggregation(aggs);
        }
    }

    /**
     * Virtual-column edits are forwarded; the tables change only if the wrapped model then fires a
     * HEADER_ROW event that reaches tableChanged.
     */
    public void appendVirtualColumn(VirtualColumn virtualColumn) {
        if (model instanceof VirtualColumnTableModel) {
            VirtualColumnTableModel virtualColumnTableModel = (VirtualColumnTableModel) model;
            virtualColumnTableModel.appendVirtualColumn(virtualColumn);
        }
    }

    public void insertVirtualColumn(int index, VirtualColumn virtualColumn) {
        if (model instanceof VirtualColumnTableModel) {
            VirtualColumnTableModel virtualColumnTableModel = (VirtualColumnTableModel) model;
            virtualColumnTableModel.insertVirtualColumn(index, virtualColumn);
        }
    }

    public void removeVirtualColumn(int index) {
        if (model instanceof VirtualColumnTableModel) {
            VirtualColumnTableModel virtualColumnTableModel = (VirtualColumnTableModel) model;
            virtualColumnTableModel.removeVirtualColumn(index);
        }
    }

    public boolean isVirtualColumn(int index) {
        if (model instanceof VirtualColumnTableModel) {
            VirtualColumnTableModel virtualColumnTableModel = (VirtualColumnTableModel) model;
            return virtualColumnTableModel.isVirtualColumn(index);
        }
        return false;
    }

    public void setAggregation(String column, int style) {
        if (model instanceof GroupedByTableModel) {
            GroupedByTableModel groupedByTableModel = (GroupedByTableModel) model;
            groupedByTableModel.setAggregation(column, style);
        }
    }

    public void setAggregation(String column, String aggregation) {
        if (model instanceof GroupedByTableModel) {
            GroupedByTableModel groupedByTableModel = (GroupedByTableModel) model;
            groupedByTableModel.setAggregation(column, aggregation);
        }
    }

    public void setSummaryAggregation(String column, int aggregate) {
        if (model instanceof SummarizingTableModel) {
            SummarizingTableModel summarizingTableModel = (SummarizingTableModel) model;
            summarizingTableModel.setSummaryAggregation(column, aggregate);
        }
    }

    /**
     * The event-pacing settings below read as 0 and ignore writes when the wrapped model is not a
     * DetachedEventTableModel.
     */
    public long getInterval() {
        if (model instanceof DetachedEventTableModel) {
            DetachedEventTableModel detachedEventTableModel = (DetachedEventTableModel) model;
            return detachedEventTableModel.getInterval();
        }
        return 0L;
    }

    public void setInterval(long interval) {
        if (model instanceof DetachedEventTableModel) {
            DetachedEventTableModel detachedEventTableModel = (DetachedEventTableModel) model;
            detachedEventTableModel.setInterval(interval);
        }
    }

    /**
     * Identity mapping, matching getUnderlyingModelRow.
     */
    public int getOverlyingModelRow(int row) {
        return row;
    }

    public long getReapInterval() {
        if (model instanceof DetachedEventTableModel) {
            return ((DetachedEventTableModel) model).getReapInterval();
        }
        return 0L;
    }

    public void setReapInterval(long reapInterval) {
        if (model instanceof DetachedEventTableModel) {
            ((DetachedEventTableModel) model).setReapInterval(reapInterval);
        }
    }

    public int getMaxEvents() {
        if (model instanceof DetachedEventTableModel) {
            return ((DetachedEventTableModel) model).getMaxEvents();
        }
        return 0;
    }

    public void setMaxEvents(int maxEvents) {
        if (model instanceof DetachedEventTableModel) {
            ((DetachedEventTableModel) model).setMaxEvents(maxEvents);
        }
    }

    public void pauseEvents() {
        if (model instanceof DetachedEventTableModel) {
            ((DetachedEventTableModel) model).pauseEvents();
        }
    }

    public void resumeEvents() {
        if (model instanceof DetachedEventTableModel) {
            ((DetachedEventTableModel) model).resumeEvents();
        }
    }

    /**
     * Null means either no aggregation support or whatever the wrapped model returns for that
     * column.
     */
    public Aggregate getAggregation(int column) {
        if (model instanceof GroupedByTableModel) {
            GroupedByTableModel groupedByTableModel = (GroupedByTableModel) model;
            return groupedByTableModel.getAggregation(column);
        }
        return null;
    }

    public GroupedByTableModel getSummaryTableModel() {
        if (model instanceof SummarizingTableModel) {
            SummarizingTableModel summarizingTableModel = (SummarizingTableModel) model;
            return summarizingTableModel.getSummaryTableModel();
        }
        return null;
    }

    /**
     * The call goes through the field's declared type; false is returned when the model does not
     * implement RenderableTableModel.
     */
    public boolean addColumn(String name, RenderableTableModel.ColumnType columnType, String expression) {
        if (model instanceof RenderableTableModel) {
            return model.addColumn(name, columnType, expression);
        }
        return false;
    }

    /**
     * False when the wrapped model does not summarize.
     */
    public boolean getIncludeHeaderRow() {
        if (model instanceof SummarizingTableModel) {
            return ((SummarizingTableModel) model).getIncludeHeaderRow();
        }
        return false;
    }

    public void setIncludeHeaderRow(boolean includeHeaderRow) {
        if (model instanceof SummarizingTableModel) {
            ((SummarizingTableModel) model).setIncludeHeaderRow(includeHeaderRow);
        }
    }

    public boolean isFiltered(int columnIndex) {
        if (model instanceof FilteredTableModel) {
            return ((FilteredTableModel) model).isFiltered(columnIndex);
        }
        return false;
    }

    /**
     * Same guard as addColumn: false without a RenderableTableModel.
     */
    public boolean removeColumn(String name) {
        if (model instanceof RenderableTableModel) {
            return model.removeColumn(name);
        }
        return false;
    }
}
