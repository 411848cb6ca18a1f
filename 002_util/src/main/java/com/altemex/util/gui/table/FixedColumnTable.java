/*
 * Shows one table model as two JTables in a scroll pane: the first idCols columns sit in a
 * row-header table that stays put, and the rest scroll horizontally in the viewport. Both tables
 * use this object as their model. It forwards reads and writes to a NestedTableModel, wrapping any
 * other model in SyntheticTableModelImpl stages, and passes the model's events on to its own
 * listener set. On a structure change, reallocateColumns rebuilds both column models and splits
 * the columns by index. Sort, filter, aggregation, summary, virtual-column and event-throttling
 * calls reach the model only when it implements the matching interface.
 */
package com.altemex.util.gui.table;

import com.altemex.util.ResultSetViewerTask;
import com.altemex.util.gui.aggregate.Aggregate;
import com.altemex.util.gui.filter.NestingFilter;
import com.altemex.util.model.table.DetachedEventTableModel;
import com.altemex.util.model.table.EventQueuingTableModel;
import com.altemex.util.model.table.FilteredTableModel;
import com.altemex.util.model.table.GroupedByTableModel;
import com.altemex.util.model.table.NestedTableModel;
import com.altemex.util.model.table.RenderableTableModel;
import com.altemex.util.model.table.ResultSetTableModelImpl;
import com.altemex.util.model.table.SortedTableModel;
import com.altemex.util.model.table.SummarizingTableModel;
import com.altemex.util.model.table.SyntheticTableModelImpl;
import com.altemex.util.model.table.VirtualColumn;
import com.altemex.util.model.table.VirtualColumnTableModel;
import com.altemex.util.model.table.XTableModelImpl;
import com.altemex.util.time.GlobalTimer;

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
import javax.swing.WindowConstants;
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
 * A XTable which allows one or more columns to be frozen whilst scrolling the rest of the table horizontally.
 * 
 */
public class FixedColumnTable extends JScrollPane implements TableModelListener, RenderableTableModel {

	/**
	 * Identity mapping: this wrapper does not reorder columns, so a view column comes back
	 * unchanged as the model column, and getRenderingHint relies on that.
	 */
	public int getUnderlyingModelColumn(int column) {
		return column;
	}
	
	/**
	 * Rows are likewise passed through unchanged.
	 */
	public int getUnderlyingModelRow(int row) {
		return row;
	}
	
	/**
	 *  The table of frozen columns on the left
	 */
	private XTable rowHeaderTable;
	
	/**
	 * The table of columns which can be scrolled horizontally on the right.
	 */
	private XTable mainTable;
	
	/**
	 * The underlying data model - either a NestedTableModel which was provided to setModel(TableModel),
	 * or a SyntheticTableModelImpl with the original model proxied within a series of stages which
	 * permit aggregation, filtering, and sorting.
	 * 
	 */
	NestedTableModel model;
	
	/**
	 * The number of columns which should be frozen on the left.
	 */
	private int idCols;
	
	/**
	 * The list of listeners interested in this JTable.
	 */
	Set<TableModelListener> listeners = Collections.synchronizedSet(new HashSet<TableModelListener>());
	
	/**
	 * The header rendering used by all columns in the table.
	 */
	private TableCellRenderer headerRenderer;
	
	/**
	 * True to include a summary table row at the end of the table
	 */
	private boolean summaryRow;
	
	/**
	 * True to queue events dispatched from the model. 
	 */
	private boolean queuing;
	
	/**
	 * Demonstration instance 
	 */
	public static void main(String [] args) throws SQLException, ClassNotFoundException {
		
		Class.forName("org.hsqldb.jdbcDriver");
		DriverManager.getConnection("jdbc:hsqldb:hsql://localhost/oms", "sa", "");
		
		
		ResultSetTableModelImpl model = new ResultSetTableModelImpl();
		ResultSetViewerTask rsvt = null;

		GlobalTimer.getInstance().schedule( rsvt, 0L, 5000L);
		
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation( WindowConstants.EXIT_ON_CLOSE );
		// One frozen column, and header text is split only after Integer.MAX_VALUE characters;
		// dynamic column resizing is on, with no summary row, tooltips or queuing.
		FixedColumnTable fct = new FixedColumnTable(1, Integer.MAX_VALUE, true, false, false, false);
		frame.getContentPane().add( fct );
		fct.setModel( model );
		frame.setSize(640, 480);
		frame.setVisible( true );
		
	}
	
	/**
	 * Creates a new FixedColumnTable
	 * @param idCols the number of columns which should be frozen on the left. 
	 * @param splitLinesAfterChar the number of characters per line in the header text before being wrapped.
	 * @param dynamicColumnResize true to resize columns dynamically in the scrollable table.
	 * @param summaryRow true to include a summary row with each column's aggregations so defined.
	 */
	public FixedColumnTable(int idCols, int splitLinesAfterChar, boolean dynamicColumnResize, boolean summaryRow, boolean tooltips, boolean queueing) {
		this.idCols = idCols;
		this.summaryRow = summaryRow;
		// Must be set before any setModel call, because setModel reads isQueuing to decide whether
		// to wrap the model.
		setQueuing( queueing );
		
		try {
			// Starts from an empty 0x0 model pushed through the synthetic stages, so model is
			// never null while the tables are built and a later setModel has something to detach
			// from.
			model = (NestedTableModel) new SyntheticTableModelImpl().proxyModels( new DefaultTableModel(0, 0), summaryRow, XTableModelImpl.modelsWithoutSummary);
		} catch (Exception e) {
			throw new RuntimeException( e );
		}
		
		rowHeaderTable = new XTable(null, splitLinesAfterChar, false, true, tooltips, false);
		// The frozen table's default header renderer is shared by every column that
		// reallocateColumns creates, in both tables, so the two halves draw their headers alike.
		headerRenderer = rowHeaderTable.getTableHeader().getDefaultRenderer();
		
		mainTable = new XTable(null, splitLinesAfterChar, dynamicColumnResize, false, tooltips, true);

		// Columns are never created from the model, because reallocateColumns places each one in
		// exactly one of the two tables; automatic creation would show every column in both.
		rowHeaderTable.setAutoCreateColumnsFromModel(false);
		mainTable.setAutoCreateColumnsFromModel(false);
		
		// Auto-resize is off in both tables, so column widths hold and the viewport scrolls
		// horizontally instead of squeezing the columns into the visible width.
		rowHeaderTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		mainTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		// One shared selection model, so selecting a row in either half selects the same row in
		// the other.
		rowHeaderTable.setSelectionModel( mainTable.getSelectionModel() );

		// The main table fills the viewport, and the frozen table goes in the row header, which
		// follows vertical scrolling only.
		super.setViewportView( mainTable );
		super.setRowHeaderView( rowHeaderTable );
		
		// Must come after both tables exist, since setModel calls reallocateColumns, which fills
		// their column models.
		setModel( model );
		
		// Both tables read through this object, so each sees every column but shows only those
		// placed in its own column model. JTable.setModel registers each table in listeners, so
		// events reach them through tableChanged.
		rowHeaderTable.setModel(this);
		mainTable.setModel(this);

	}

	private static void clearTableColumnModel( TableColumnModel tcm1 ) {
		// Columns are copied into an array before removal because removing by live index shifts
		// the rest: with three columns, removing index 0 and then index 1 would remove the
		// original first and third and leave the second.
		TableColumn[] deleteThese = new TableColumn[ tcm1.getColumnCount() ];

		for (int i = 0; i < deleteThese.length; i++) {
			deleteThese[i] = tcm1.getColumn( i );
		}
		for (int i = 0; i < deleteThese.length; i++) {
			tcm1.removeColumn( deleteThese[i] );
		}		
	}
	
	private void reallocateColumns() {

		
		// tcm1 belongs to the scrolling table and tcm2 to the frozen one; they are emptied and
		// refilled in place, so the same model instances, and any listeners on them, persist
		// across reallocation.
		TableColumnModel tcm1 = mainTable.getColumnModel();
		TableColumnModel tcm2 = rowHeaderTable.getColumnModel();
		
		clearTableColumnModel( tcm1 );
		clearTableColumnModel( tcm2 );

		// An empty model leaves both tables with no columns.
		if (model.getColumnCount() > 0) {
			// Model columns 0 to idCols-1 go to the frozen table and the rest to the scrolling
			// one. With idCols 1 and four columns, column 0 is frozen and columns 1 to 3 scroll.
			// Each TableColumn keeps its true model index, so both tables read cells from this
			// object by the real column number.
			for (int i = 0; i < idCols; i++) {
				TableColumn col = new TableColumn(i);
				col.setHeaderRenderer(headerRenderer);
				col.setHeaderValue(model.getColumnName(i));
				// The column name serves as both identifier and header value.
				col.setIdentifier(model.getColumnName(i));
				col.setModelIndex(i);

				tcm2.addColumn( col );
			}
			for (int i = idCols; i < model.getColumnCount(); i++) {
				TableColumn col = new TableColumn(i);
				col.setHeaderRenderer(headerRenderer);
				col.setHeaderValue(model.getColumnName(i));
				col.setIdentifier(model.getColumnName(i));
				col.setModelIndex(i);

				tcm1.addColumn( col );
			}
		}
		
		JTableHeader th = rowHeaderTable.getTableHeader();
		
		// The row header view gets no table header from the scroll pane, so the frozen table's
		// header goes in the upper-left corner above the frozen columns; the scrolling table's
		// header is placed when JTable configures its enclosing scroll pane.
		setCorner( JScrollPane.UPPER_LEFT_CORNER, th );
	}
	
	public void setModel(TableModel model) {

		// 1024 is the only defaultAggregate value the three-argument form accepts.
		setModel(model, 1024);
	}

	public void setModel(TableModel model, int defaultAggregate) {
		setModel( model, defaultAggregate, true );		
	}

	public void setModel(TableModel model, int defaultAggregate, boolean callbacks) {
		if (1024 != defaultAggregate) {
			throw new IllegalArgumentException("FixedColumnTable doesn't current support a defaultAggregate.");
		}
		if (this.model != null) {
			// Detaching first stops the old model's events from reaching this table after the
			// swap.
			this.model.removeTableModelListener( this );
		}
		if (isQueuing()) {
			// The queuing wrapper goes around whatever model was passed, before the
			// NestedTableModel check below.
			model = new EventQueuingTableModel(true, 1, model);
		}
		// A NestedTableModel is used as it is; any other model is wrapped in the synthetic stages,
		// with a summary row if summaryRow was set in the constructor. Failures there surface as
		// an unchecked RuntimeException.
		if (model instanceof NestedTableModel) {
			this.model = (NestedTableModel) model;
		} else {
			try {
				this.model = (NestedTableModel) new SyntheticTableModelImpl().proxyModels( model , summaryRow, XTableModelImpl.modelsWithoutSummary);
			} catch (Exception e) {
				throw new RuntimeException( e );
			}
		}
		// Columns are rebuilt for the new model, then listeners, including both tables, get a
		// HEADER_ROW event, which tableChanged also treats as a structure change.
		reallocateColumns();			
		tableChanged( new TableModelEvent( this , TableModelEvent.HEADER_ROW ) );
		// Listening starts only after the new column layout is in place.
		this.model.addTableModelListener( this );

	}

	public void doLayout() {

		// Keeps the row header viewport as wide as the frozen table's preferred width, so adding,
		// removing or resizing frozen columns widens or narrows the fixed area.
		if (getRowHeader() != null && getRowHeader().getPreferredSize().getWidth() != rowHeaderTable.getPreferredSize().getWidth()) {
			getRowHeader().setPreferredSize(rowHeaderTable.getPreferredSize());			
		}
		// The scroll pane lays out after the width adjustment, so the new width takes effect in
		// this pass.
		super.doLayout();
	}
	
	public void tableChanged(TableModelEvent event) {
		// a structure change invalidates the column layout
		if (event.getFirstRow() == TableModelEvent.HEADER_ROW) {
			reallocateColumns();
		}
		
		// Iterating a synchronizedSet requires holding its lock. Events are forwarded unchanged,
		// so their source is the model that fired them, except for the HEADER_ROW event that
		// setModel builds with this as its source.
		synchronized (listeners ) {
			Iterator<TableModelListener> itr = listeners.iterator();
			while ( itr.hasNext() ) {
				TableModelListener listener = (TableModelListener) itr.next();
				listener.tableChanged( event );
			}
		}		
	}
	
	/**
	 * These TableModel reads and writes go straight to the current model with no index remapping.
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

	public Class<?> getColumnClass(int column) {
		return model.getColumnClass( column );
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return model.isCellEditable( rowIndex, columnIndex );
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		return model.getValueAt( rowIndex, columnIndex );
	}

	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		model.setValueAt( value, rowIndex, columnIndex );
		
	}

	public void addTableModelListener(TableModelListener listener) {
		// Listeners are held in a set, so adding the same listener twice registers it once.
		listeners.add(listener);
	}

	public void removeTableModelListener(TableModelListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @return Returns the mainTable.
	 */
	public XTable getMainTable() {
		return mainTable;
	}
	/**
	 * @return Returns the rowHeaderTable.
	 */
	public XTable getRowHeaderTable() {
		return rowHeaderTable;
	}

	/**
	 * Sort the table by the selected column.
	 * @param column The index of the column to be sorted.
	 * @param ascending true to sort ascending.
	 */
	public void sort(int column, boolean ascending) {
		// Like the other capability methods below, this acts only when the current model
		// implements the matching interface; otherwise setters do nothing and getters return a
		// neutral value such as Sort.None, null, false or 0.
		if ( model instanceof SortedTableModel) {
			( (SortedTableModel) model ).sort( column, ascending );
		}		
	}

	public void setDefaultRenderer(Class cls, TableCellRenderer renderer) {
		// Applied to both tables so that a class renders the same in frozen and scrolling columns.
		mainTable.setDefaultRenderer( cls, renderer );
		rowHeaderTable.setDefaultRenderer( cls, renderer );
	}

	/**
	 * @return Returns the model.
	 */
	public TableModel getModel() {
		// Returns the wrapped model, not the one passed to setModel, whenever wrapping took place.
		return model;
	}

	public void setFont(Font font) {
		// The null checks matter because Swing can call setFont from the superclass constructor
		// while installing look-and-feel defaults, before the tables exist.
		if (mainTable != null) {
			mainTable.setFont( font );
		}
		if (rowHeaderTable != null) {
			rowHeaderTable.setFont( font );
		}
		super.setFont( font );
	}

	public SortedTableModel.Sort getSort(int column) {
		if (model instanceof SortedTableModel) {
			return ((SortedTableModel) model).getSort(column);
		} else {
			return SortedTableModel.Sort.None; 
		}
	}

	public ListSelectionModel getSelectionModel() {
		// Shared by both tables, so listeners here see selections made in either half.
		return mainTable.getSelectionModel();
	}

	public void addTableColumnModelListener(TableColumnModelListener l) {
		// Registered on both column models. Because reallocateColumns empties and refills these
		// same models, listeners stay attached and receive remove and add events on each rebuild.
		mainTable.getColumnModel().addColumnModelListener(l);
		rowHeaderTable.getColumnModel().addColumnModelListener(l);
	}

	public void removeTableColumnModelListener(TableColumnModelListener l) {
		mainTable.getColumnModel().removeColumnModelListener(l);
		rowHeaderTable.getColumnModel().removeColumnModelListener(l);		
	}

	/**
	 * @return the queuing
	 */
	public boolean isQueuing() {
		return queuing;
	}

	/**
	 * @param queuing the queuing to set
	 */
	public void setQueuing(boolean queuing) {
		// Read only by setModel, so a change affects the next model that is set, not the current
		// one.
		this.queuing = queuing;
	}

	public void setFilter(int columnIndex, NestingFilter filter) {
		if ( model instanceof FilteredTableModel ) {
			((FilteredTableModel) model).setFilter( columnIndex, filter );
		}
	}

	public NestingFilter getFilter(int columnIndex) {
		if ( model instanceof FilteredTableModel ) {
			return ((FilteredTableModel) model).getFilter(columnIndex);
		} else {
			return null;
		}
	}

	public void clearAggregation() {
		if (model instanceof GroupedByTableModel) {
			((GroupedByTableModel) model).clearAggregation();
		}		
	}

	public void setAggregation(int column, int style) {
		if (model instanceof GroupedByTableModel) {
			((GroupedByTableModel) model).setAggregation( column, style );
		}
	}
	public void setAggregation(int column, String aggregate) {
		if (model instanceof GroupedByTableModel) {
			((GroupedByTableModel) model).setAggregation( column, aggregate );
		}
	}

	public void setAggregation(int [] styles) {
		if (model instanceof GroupedByTableModel) {
			((GroupedByTableModel) model).setAggregation( styles );
		}
	}

	public void doneSetAggregation() {
		if (model instanceof GroupedByTableModel) {
			((GroupedByTableModel) model).doneSetAggregation();
		}
	}

	public boolean isAggregated() {
		if (model instanceof GroupedByTableModel) {
			return ((GroupedByTableModel) model).isAggregated();
		} else {
			return false;
		}
	}

	public JPanel getDebugPanel() {
		// No debug panel is offered; callers get null.
		return null;
	}

	public ColumnType getRenderingHint(int columnIndex) {
		if (model instanceof RenderableTableModel) {
			// getUnderlyingModelColumn is the identity here, so the hint is looked up for the same
			// column index.
			return ((RenderableTableModel) getModel()).getRenderingHint(getUnderlyingModelColumn( columnIndex ));
		} else {
			return ColumnType.Unknown;
		}
	}

	public void setSummaryAggregation(int column,	int aggregation) {
		if (model instanceof SummarizingTableModel) {
			((SummarizingTableModel) model).setSummaryAggregation( column, aggregation );
		}
	}

	public void setSummaryAggregation(int[] aggs) {
		if (model instanceof SummarizingTableModel) {
			((SummarizingTableModel) model).setSummaryAggregation(aggs);
		}
	}

	public void appendVirtualColumn(VirtualColumn vc) {
		if (model instanceof VirtualColumnTableModel) {
			((VirtualColumnTableModel) model).appendVirtualColumn(vc);
		}
	}

	public void insertVirtualColumn(int index, VirtualColumn vc) {
		if (model instanceof VirtualColumnTableModel) {
			((VirtualColumnTableModel) model).insertVirtualColumn(index, vc);
		}
	}

	public void removeVirtualColumn(int index) {
		if (model instanceof VirtualColumnTableModel) {
			((VirtualColumnTableModel) model).removeVirtualColumn(index);
		}		
	}

	public boolean isVirtualColumn(int index) {
		if (model instanceof VirtualColumnTableModel) {
			return ((VirtualColumnTableModel) model).isVirtualColumn(index);
		} else {
			return false;
		}
	}

	public void setAggregation(String column, int i) {
		if (model instanceof GroupedByTableModel) {
			((GroupedByTableModel) model).setAggregation( column, i );
		}
	}

	public void setAggregation(String column, String aggregate) {
		if (model instanceof GroupedByTableModel) {
			((GroupedByTableModel) model).setAggregation( column, aggregate );
		}		
	}

	public void setSummaryAggregation(String column, int aggregation) {
		if (model instanceof SummarizingTableModel) {
			((SummarizingTableModel) model).setSummaryAggregation( column, aggregation );
		}
	}

	public long getInterval() {
		if (model instanceof DetachedEventTableModel) {
			// Event-throttling settings come from the model, and 0 is returned when it has none.
			return  ((DetachedEventTableModel) model).getInterval();
		} else {
			return 0;
		}
	}

	public void setInterval(long interval) {
		if (model instanceof DetachedEventTableModel) {
			( (DetachedEventTableModel) model).setInterval( interval );
		}
	}

	public int getOverlyingModelRow(int row) {
		// Identity, as with getUnderlyingModelRow.
		return row;
	}

	public long getReapInterval() {
		if (model instanceof DetachedEventTableModel) {
			return ((DetachedEventTableModel) model).getReapInterval();
		}else {
			return 0;
		}
	}

	public void setReapInterval(long reapInterval) {
		if (model instanceof DetachedEventTableModel) {
			((DetachedEventTableModel) model).setReapInterval( reapInterval );
		}
	}

	public int getMaxEvents() {
		if (model instanceof DetachedEventTableModel) {
			return ((DetachedEventTableModel) model).getMaxEvents();
		} else {
			return 0;
		}
	}

	public void setMaxEvents(int maxEvents) {
		if (model instanceof DetachedEventTableModel) {
			((DetachedEventTableModel) model).setMaxEvents( maxEvents );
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

	public Aggregate getAggregation(int column) {
		if (model instanceof GroupedByTableModel) {
			return ((GroupedByTableModel) model).getAggregation((column));
		} else {
			return null;
		}
	}

	public GroupedByTableModel getSummaryTableModel() {
		if (model instanceof SummarizingTableModel) {
			// Returns null when the model keeps no summary.
			return ( (SummarizingTableModel) model).getSummaryTableModel();
		}
		return null;
	}

	public boolean addColumn(String name, ColumnType columnType,
			String expression) {
		if (model instanceof RenderableTableModel) {
			// The call goes through the NestedTableModel type directly; the instanceof test only
			// decides whether to attempt it.
			return model.addColumn(name, columnType, expression);
		} else {
			return false;
		}
	}

	public boolean getIncludeHeaderRow() {
		if (model instanceof SummarizingTableModel) {
			return ((SummarizingTableModel) model).getIncludeHeaderRow();
		} else {
			return false;
		}
	}

	public void setIncludeHeaderRow(boolean includeHeaderRow) {
		if ( model instanceof SummarizingTableModel ) {
			((SummarizingTableModel) model).setIncludeHeaderRow( includeHeaderRow );
		}
	}

	public boolean isFiltered(int columnIndex) {
		if ( model instanceof FilteredTableModel ) {
			return ((FilteredTableModel) model).isFiltered(columnIndex);
		} else {
			return false;
		}
	}

	public boolean removeColumn(String name) {
		if (model instanceof RenderableTableModel) {
			return model.removeColumn(name);
		} else {
			return false;
		}
	}
	
}
