/*
 * Extends the Swing table with a layered-model toolkit. A header pop-up menu offers histogram,
 * filter, aggregate, summarize, data-rate, refresh, add-column, load, save and column-fitting
 * actions, and most of these appear only when the current model implements the matching interface.
 * Ctrl key bindings open an event log, a debug panel and a tab-per-layer view of nested models.
 * setModel replaces the superclass wiring. It routes model events through a MyTableModelListener
 * wrapper into tableChanged, which records the events, dumps state when tracing is on, tracks
 * filtering and grouping progress for the overlay drawn in paint, and then refits columns and
 * scrolls on appends. An optional second XTable shares the column model and shows summary rows in
 * the scroll pane header. The column order can be stored to XML next to the model's own state, and
 * read back.
 */
package com.telletro.prop.gui.table;

import com.telletro.prop.gui.XNumericTextField;
import com.telletro.prop.gui.XTextField;
import com.telletro.prop.gui.aggregate.AggregationEditor;
import com.telletro.prop.gui.filter.BooleanOperator;
import com.telletro.prop.gui.filter.FilterCreationListener;
import com.telletro.prop.gui.filter.FilterEditor;
import com.telletro.prop.gui.filter.FilterImpl;
import com.telletro.prop.gui.filter.NestingFilter;
import com.telletro.prop.gui.filter.NestingFilterImpl;
import com.telletro.prop.model.table.CachedTableModel;
import com.telletro.prop.model.table.DetachedEventTableModel;
import com.telletro.prop.model.table.FilteredTableModel;
import com.telletro.prop.model.table.GroupedByTableModel;
import com.telletro.prop.model.table.ListenableObject;
import com.telletro.prop.model.table.MutableTableModel;
import com.telletro.prop.model.table.NestedTableModel;
import com.telletro.prop.model.table.NullTableModel;
import com.telletro.prop.model.table.ObjectListTableModel;
import com.telletro.prop.model.table.ObjectListTableModelImpl;
import com.telletro.prop.model.table.ObjectListener;
import com.telletro.prop.model.table.RenderableTableModel;
import com.telletro.prop.model.table.SortedTableModel;
import com.telletro.prop.model.table.SortedTableModelImpl;
import com.telletro.prop.model.table.StorableTableModel;
import com.telletro.prop.model.table.SummarizingTableModel;
import com.telletro.prop.model.table.VirtualColumnPanel;
import com.telletro.prop.model.table.VirtualColumnPanelListener;
import com.telletro.prop.model.table.XDefaultDualValue;
import com.telletro.prop.model.table.XDualValue;
import com.telletro.prop.model.table.XTableModelEvent;
import com.telletro.prop.time.GlobalTimer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.CellRendererPane;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.UIResource;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This table has a number of extensions.
 */
public class XTable extends JTable implements StorableTableModel {
	/**
	 * When true, every model event and every show or resize of the component asks dynamicResize to
	 * refit the column widths; the header menu toggles it.
	 */
	private boolean dynamicColumnResize;
	/**
	 * Set near the end of the constructor, before the model is installed; until then tableChanged
	 * stops after the superclass handling, so events during construction skip column fitting and
	 * scrolling.
	 */
	private boolean initialized;
	/**
	 * When true, an INSERT event scrolls the view so that the event's last row is visible.
	 */
	private boolean scrollOnAppend;
	/**
	 * Read by prepareRenderer; when true each rendered cell gets its value's text as a tooltip.
	 */
	private boolean tooltips;
	/**
	 * When true, tableChanged prints the event and then every row and column of the model to
	 * standard output, on every event.
	 */
	private boolean stateTracing;
	/**
	 * Created only when the constructor's excelAdapter flag is set; copyAll does nothing while
	 * this is null.
	 */
	private ExcelAdapter _excelAdapter = null;
	/**
	 * Null when the table was built without a column chooser; setModel checks for this before it
	 * changes menu item visibility.
	 */
	private TableColumnChooser tableColumnChooser;
	/**
	 * Added as a child in the constructor and used only by paint, to stamp the shared status label
	 * over the table.
	 */
	private final CellRendererPane cellRendererPane;
	/**
	 * Secondary table that shares this table's column model and shows the summary model's rows
	 * above the data; null for every table built with columnHeader false, including the header
	 * table itself.
	 */
	private final XTable columnHeaderTable;

	/**
	 * Row-object list model whose rows are recorded model events; showEventLog displays it in its
	 * own table.
	 */
	protected interface EventLog extends ObjectListTableModel<ListenableTableModelEvent> {
	}

	protected static class EventLogImpl extends ObjectListTableModelImpl<ListenableTableModelEvent> implements EventLog {

		EventLogImpl() {
			super(ListenableTableModelEvent.class, false);
		}

		/**
		 * Each column names the no-argument ListenableTableModelEvent getter that supplies its
		 * value, so these strings must stay in step with the getter names below.
		 */
		@Override
		public void buildColumns() {
			// timestmp, source,first,last,column,type,colcnt,rowcnt,extra
			this.addColumn("Time", "getTime", new Object[] {}, RenderableTableModel.ColumnType.PcTime);
			this.addColumn("Source", "getSource", new Object[] {}, RenderableTableModel.ColumnType.Unknown);
			this.addColumn("FirstRow", "getFirstRow", new Object[] {}, RenderableTableModel.ColumnType.Quantity);
			this.addColumn("LastRow", "getLastRow", new Object[] {}, RenderableTableModel.ColumnType.Quantity);
			this.addColumn("Column", "getColumn", new Object[] {}, RenderableTableModel.ColumnType.Quantity);
			this.addColumn("Type", "getType", new Object[] {}, RenderableTableModel.ColumnType.String);
			this.addColumn("Column Cnt", "getClmCnt", new Object[] {}, RenderableTableModel.ColumnType.Quantity);
			this.addColumn("Row Cnt", "getRowCnt", new Object[] {}, RenderableTableModel.ColumnType.Quantity);
			this.addColumn("Affected", "getAffected", new Object[] {}, RenderableTableModel.ColumnType.Quantity);
			this.addColumn("Object", "getExtra", new Object[] {}, RenderableTableModel.ColumnType.String);
		}
	}

	/**
	 * Frozen record of one table model event, together with the model's row and column counts at
	 * the moment the event arrived.
	 */
	protected static class ListenableTableModelEvent implements ListenableObject {
		private final TableModelEvent event;
		private final Date timestamp;
		private final int rows;
		private final int columns;

		/**
		 * Events of this table's own XTableModelEvent type are duplicated through copy(), so
		 * getExtra can still cast back to that type; any other event is rebuilt as a plain
		 * TableModelEvent from its source, rows, column and type.
		 */
		ListenableTableModelEvent(final TableModelEvent event, final TableModel model) {
			TableModelEvent _event;

			if (event instanceof XTableModelEvent) {
				_event = ((XTableModelEvent) event).copy();
			} else {
				_event = new TableModelEvent((TableModel) event.getSource(), event.getFirstRow(), event.getLastRow(), event.getColumn(),
						event.getType());
			}

			this.event = _event;
			this.timestamp = new Date();
			// The counts come from the model passed in, read at event time, so a log shows how the
			// table grew or shrank with each event.
			this.rows = model.getRowCount();
			this.columns = model.getColumnCount();
		}

		/**
		 * Every field is final and set once, so entries never change and no listeners need to be
		 * kept.
		 */
		@Override
		public void addListener(final ObjectListener listener) {
		}

		@Override
		public void removeListener(final ObjectListener listener) {
		}

		public Date getTime() {
			return this.timestamp;
		}

		public Object getSource() {
			return this.event.getSource();
		}

		public int getFirstRow() {
			return this.event.getFirstRow();
		}

		public int getLastRow() {
			return this.event.getLastRow();
		}

		public int getColumn() {
			return this.event.getColumn();
		}

		/**
		 * Maps the three standard event types to names; -2 and -3 are extra codes used in this
		 * code base, and any other value is printed as its number.
		 */
		public String getType() {
			switch (this.event.getType()) {
			case TableModelEvent.DELETE:
				return "DELETE";
			case TableModelEvent.INSERT:
				return "INSERT";
			case TableModelEvent.UPDATE:
				return "UPDATE";
			// Type -2 marks an XTableModelEvent that carries an extra object, as getExtra and
			// tableChanged assume.
			case -2:
				return "EXTRA";
			case -3:
				return "STRUCTURE";
			default:
				return Integer.toString(this.event.getType());
			}
		}

		public int getRowCnt() {
			return this.rows;
		}

		public int getClmCnt() {
			return this.columns;
		}

		/**
		 * Counts rows inclusively; for example, first row 5 and last row 9 give 5. A whole-table
		 * event with first row 0 and last row Integer.MAX_VALUE wraps around int arithmetic to
		 * Integer.MIN_VALUE.
		 */
		public int getAffected() {
			return 1 + this.event.getLastRow() - this.event.getFirstRow();
		}

		public String getExtra() {
			// The cast holds because the constructor keeps type -2 events as XTableModelEvent
			// copies.
			if (-2 == this.event.getType()) {
				final Object obj = ((XTableModelEvent) this.event).getExtra();
				return obj == null ? "" : obj.toString();
			}

			return "";
		}

		/**
		 * Log entries belong to no parent list; the empty setParent below matches this.
		 */
		@Override
		public ObjectListTableModel getParent() {
			return null;
		}

		@Override
		public void setParent(final ObjectListTableModel parent) {
		}

	}

	/*
	 * Require that the table cache its resources to be freed on request.
	 */
	protected void requestClean(final JTable source) {
		if (this.getModel() instanceof CachedTableModel) {
			((CachedTableModel) this.getModel()).requestClean();
		}
	}

	/*
	 * Require that the table the user to select aggregation columns.
	 */
	protected void aggregate(final JTable source) {
		if (this.getModel() instanceof GroupedByTableModel) {

			final JFrame frame = new AggregationEditor((GroupedByTableModel) this.getModel());
			frame.setLocationRelativeTo(source);
			frame.setVisible(true);
		}
	}

	/*
	 * Show an editor describing the data rates for a table.
	 */
	protected void datarate(final JTable source) {
		if (this.getModel() instanceof DetachedEventTableModel) {

			final JFrame frame = new DetachedEventEditor((DetachedEventTableModel) this.getModel()).frameMe();

			frame.setLocationRelativeTo(source);
			frame.setVisible(true);
		}
	}

	/*
	 * Require that the table the user to select summarization columns.
	 */
	protected void summarize(final JTable source) {
		if (this.getModel() instanceof SummarizingTableModel) {

			final JFrame frame = new AggregationEditor((SummarizingTableModel) this.getModel());
			frame.setLocationRelativeTo(source);
			frame.setVisible(true);

		}
	}

	/**
	 * Shared by every histogram window and always shows exactly four fraction digits; for example,
	 * 2.5 is written as 2.5000, with the default locale's separators.
	 */
	private static NumberFormat nf = NumberFormat.getInstance();

	static {
		nf.setMaximumFractionDigits(4);
		nf.setMinimumFractionDigits(4);
	}

	/**
	 * The chart classes are reached only by reflection through jfreeChartOptional, and the
	 * constructor offers this action only when they are available. A TableModelScanner rescans the
	 * model column on a timer, and each scan refreshes five statistic labels and swaps in a new
	 * ten-bin dataset. Closing the window detaches the listener and cancels the timer task.
	 * Reflection failures while building the chart go to the caller.
	 */
	protected void histogram(final JTable source, final Point point, final int tableColumn, final int modelColumn)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException {

		final TableModelScanner tms = new TableModelScanner(source.getModel(), modelColumn);
		// Runs the first scan at once and then every 2500 ms until windowClosing cancels it.
		GlobalTimer.getInstance(true).scheduleAtFixedRate(tms, 0, 2500);

		final String name = "HISTO " + source.getModel().getColumnName(modelColumn);
		final JFrame frame = new JFrame(name);

		final JPanel dataPanel = new JPanel();
		// One row of ten cells: a caption followed by its value for each of the five statistics.
		dataPanel.setLayout(new GridLayout(1, 10));
		final JLabel count = new JLabel("N");
		final JLabel mean = new JLabel("M");
		final JLabel stdev = new JLabel("S");
		final JLabel skewness = new JLabel("T");
		final JLabel kurtosis = new JLabel("U");
		dataPanel.add(new JLabel("Count"));
		dataPanel.add(count);
		dataPanel.add(new JLabel("Mean"));
		dataPanel.add(mean);
		dataPanel.add(new JLabel("StDev"));
		dataPanel.add(stdev);
		dataPanel.add(new JLabel("Skewness"));
		dataPanel.add(skewness);
		dataPanel.add(new JLabel("Kurtosis"));
		dataPanel.add(kurtosis);

		frame.getContentPane().setLayout(new BorderLayout());

		// The chart starts with an empty dataset and vertical orientation; the listener replaces
		// the dataset after each scan.
		final Object chart = jfreeChartOptional.createHistogram.invoke(null, name, "", "",
				jfreeChartOptional.HistogramDataset.newInstance(), jfreeChartOptional.PlotOrientationVERTICAL, false, false,
				false);

		// The plot is kept because each scan replaces its dataset instead of rebuilding the chart.
		final Object p = jfreeChartOptional.getPlot.invoke(chart);

		frame.setSize(640, 480);
		final Component panel = (Component) jfreeChartOptional.ctorChartPanel.newInstance(chart, false);

		frame.getContentPane().add(panel, BorderLayout.CENTER);
		frame.getContentPane().add(dataPanel, BorderLayout.SOUTH);
		frame.setVisible(true);

		// Called once per completed scan, and reads the distribution statistics and the raw values
		// that the scanner gathered.
		final TableModelScannerListener tmsl = new TableModelScannerListener() {
			@Override
			public void modelScanned(final TableModelScanner scanner) {
				count.setText(Integer.toString(scanner.getDistribution().getRealSamples()));
				mean.setText(nf.format(scanner.getDistribution().getAverage()));
				stdev.setText(nf.format(scanner.getDistribution().getStdDev()));
				skewness.setText(nf.format(scanner.getDistribution().getSkewness()));
				kurtosis.setText(nf.format(scanner.getDistribution().getKurtosis()));

				final Object[] values = scanner.getValues();
				final double[] dvalues = new double[values.length];

				// Every scanned value must be a Number; a non-numeric cell throws
				// ClassCastException out of this listener before the chart is updated.
				for (int i = 0; i < values.length; i++) {
					dvalues[i] = ((Number) values[i]).doubleValue();
				}

				try {
					// A fresh dataset with one series of 10 bins is built each time, so old values
					// never mix with the new scan.
					final Object hd = jfreeChartOptional.HistogramDataset.newInstance();
					jfreeChartOptional.addSeries.invoke(hd, "VALS", dvalues, 10);
					jfreeChartOptional.setDataset.invoke(p, hd);

				} catch (final InstantiationException e) {
					e.printStackTrace();
				} catch (final IllegalAccessException e) {
					e.printStackTrace();
				} catch (final IllegalArgumentException e) {
					e.printStackTrace();
				} catch (final InvocationTargetException e) {
					e.printStackTrace();
				}

				// The panel is repainted explicitly after the dataset swap.
				panel.repaint();
			}
		};

		tms.addListener(tmsl);

		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Without this handler, disposing the frame would leave the timer task scanning the model
		// and updating detached labels.
		frame.addWindowListener(new WindowAdapter() {
		
				@Override
				public void windowClosing(final WindowEvent e) {
					tms.removeListener(tmsl);
					tms.cancel();
				}
			});
	}

	/*
	 * Require that the table the user to build a filter.
	 */
	protected void filter(final JTable source, final Point point, final int tableColumn, final int modelColumn) {
		if (this.getModel() instanceof FilteredTableModel) {
			final FilteredTableModel f = (FilteredTableModel) this.getModel();
			final String name = f.getColumnName(modelColumn);
			NestingFilter filter = f.getFilter(modelColumn);

			if (filter == null || filter.getFilters().isEmpty()) {
				final int selectedrow = source.getSelectedRow();

				// Seed the filter with the value of the selected cell
				if (selectedrow >= 0) {
					// getValueAt works in view coordinates, so the view column index is used here,
					// while the filter itself is keyed by the model column.
					final Object obj = source.getValueAt(selectedrow, tableColumn);

					// Null or non-Comparable cells leave the filter as it was, which may be null
					// or empty.
					if (obj instanceof Comparable) {
						filter = new NestingFilterImpl(BooleanOperator.Type.OR);
						filter.addFilter(new FilterImpl((Comparable) obj, FilterImpl.ComparisonOperator.Equal));
					}
				}
			}

			final FilterEditor fe = new FilterEditor(source.getTableHeader(), point, new StringBuilder("Filter(")
					.append(name).append(")").toString(), filter, f.getColumnClass(modelColumn));

			fe.addFilterCreationListener(new FilterCreationListener() {
				@Override
				public void filterCreated(final NestingFilter filter) {
					f.setFilter(modelColumn, filter);
				}
			});

			fe.setVisible(true);
		}
	}

	public boolean getScrollOnAppend() {
		return scrollOnAppend;
	}

	public void setScrollOnAppend(final boolean scrollOnAppend) {
		this.scrollOnAppend = scrollOnAppend;
	}

	/**
	 * Public tables always build the summary header table; only the private constructor can turn
	 * it off.
	 */
	public XTable(final TableModel model, final int splitLinesAfterChar, final boolean dynamicColumnResize,
			final boolean excelAdapter, final boolean tooltips, final boolean columnChooser) {
		this(model, splitLinesAfterChar, dynamicColumnResize, excelAdapter, tooltips, columnChooser, true);
	}

	@Override
	protected void resizeAndRepaint() {
		super.resizeAndRepaint();
	}

	@Override
	public void doLayout() {
		// Superclass column layout runs only for tables that own a summary header table; other
		// tables keep the widths they are given or that dynamicResize never sets.
		if (columnHeaderTable != null) {
			super.doLayout();
		}
	}

	/**
	 * Builds the table in this order: link the column model, the optional header table, the
	 * editors, the menu items, the flags, the key bindings, the overlay pane, and last the model.
	 * Installing the model last means that the listeners, menu visibility and the initialized flag
	 * are all in place when the first model event arrives.
	 */
	private XTable(final TableModel model, final int splitLinesAfterChar, final boolean dynamicColumnResize,
			final boolean excelAdapter, final boolean tooltips, final boolean columnChooser, final boolean columnHeader) {

		// createDefaultColumnModel supplies an XDefaultTableColumnModel, which needs a link back
		// to this table; createDefaultColumnsFromModel unlinks it for a moment while columns are
		// rebuilt.
		if (this.getColumnModel() instanceof XDefaultTableColumnModel) {
			((XDefaultTableColumnModel) this.getColumnModel()).setTable(this);
		}

		if (columnHeader) {
			// Built with columnHeader false, so it makes no header table of its own; its null
			// model parks it on the NullTableModel until setModel hands it a summary model.
			columnHeaderTable = new XTable(null, splitLinesAfterChar, false, false, false, tooltips, false);
			// Sharing one column model keeps the order and widths of the summary columns identical
			// to the data columns.
			columnHeaderTable.setColumnModel(this.getColumnModel());
			columnHeaderTable.setTableHeader(null);
			columnHeaderTable.setAutoCreateColumnsFromModel(false);
			columnHeaderTable.setRowSelectionAllowed(false);
			// Automatic resizing is switched off, so column widths come from XTableDynamicResize
			// and are not spread across the viewport.
			this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			dynamicResize = new XTableDynamicResize(this);
		} else {
			columnHeaderTable = null;
			dynamicResize = null;
		}

		this.setOpaque(false);
		// When a keystroke starts editing, the editor component takes the keyboard focus.
		this.setSurrendersFocusOnKeystroke(true);

		final JComboBox booleanBox = new JComboBox(new Object[] { Boolean.TRUE, Boolean.FALSE });

		final XTextField xTextField = new XTextField();
		// The XGenericEditor constructor sets all-caps back to true on this field.
		xTextField.setForceAllCaps(false);

		final XNumericTextField xNumericTextField = new XNumericTextField();
		// Columns of class Object use the text editor, Number columns use the right-aligned
		// numeric editor, and Boolean columns use a TRUE/FALSE combo box.
		this.setDefaultEditor(Object.class, new XGenericEditor(xTextField));
		this.setDefaultEditor(Number.class, new XNumberEditor(xNumericTextField));
		this.setDefaultEditor(Boolean.class, new DefaultCellEditor(booleanBox));

		if (excelAdapter) {
			this._excelAdapter = new ExcelAdapter(this);
		}

		if (columnChooser) {
			tableColumnChooser = TableColumnChooser.install(this);

			// The histogram item is added only when the optional chart classes can be loaded.
			if (jfreeChartOptional.isAvailable()) {
				tableColumnChooser.addListener("Histogram...", new TableColumnChooserListener() {
					@Override
					public void columnClicked(final JTable source, final Point point, final int tableColumn, final int modelColumn) {
						try {
							XTable.this.histogram(source, point, tableColumn, modelColumn);
						} catch (final IllegalAccessException e) {
							e.printStackTrace();
						} catch (final IllegalArgumentException e) {
							e.printStackTrace();
						} catch (final InvocationTargetException e) {
							e.printStackTrace();
						} catch (final InstantiationException e) {
							e.printStackTrace();
						}
					}
				});
			}

			tableColumnChooser.addListener("Filter...", new TableColumnChooserListener() {
				@Override
				public void columnClicked(final JTable source, final Point point, final int tableColumn, final int modelColumn) {
					XTable.this.filter(source, point, tableColumn, modelColumn);
				}
			});

			tableColumnChooser.addListener("Refresh", new TableColumnChooserListener() {
				@Override
				public void columnClicked(final JTable source, final Point point, final int tableColumn, final int modelColumn) {
					XTable.this.requestClean(source);
				}
			});

			tableColumnChooser.addListener("Aggregate...", new TableColumnChooserListener() {
				@Override
				public void columnClicked(final JTable source, final Point point, final int tableColumn, final int modelColumn) {
					XTable.this.aggregate(source);
				}
			});

			tableColumnChooser.addListener("Summarize...", new TableColumnChooserListener() {
				@Override
				public void columnClicked(final JTable source, final Point point, final int tableColumn, final int modelColumn) {
					XTable.this.summarize(source);
				}
			});

			tableColumnChooser.addListener("Data Rate...", new TableColumnChooserListener() {
				@Override
				public void columnClicked(final JTable source, final Point point, final int tableColumn, final int modelColumn) {
					XTable.this.datarate(source);
				}
			});

			// One listener class handles both directions; its flag chooses between loading and
			// saving.
			tableColumnChooser.addListener("Load...", new StoreColumnChooser(true));
			tableColumnChooser.addListener("Save...", new StoreColumnChooser(false));

			tableColumnChooser.addListener("Toggle Column Fitting", new TableColumnChooserListener() {
				@Override
				public void columnClicked(final JTable source, final Point point, final int tableColumn, final int modelColumn) {
					XTable.this.setDynamicColumnResize(!XTable.this.isDynamicColumnResize());
				}
			});

			// Offered for any RenderableTableModel. The panel collects a name, a column type and
			// an expression, and the column is built on a daemon thread so that the event dispatch
			// thread stays free. The frame is closed back on that thread once addColumn returns.
			tableColumnChooser.addListener("Add Column...", new TableColumnChooserListener() {
				@Override
				public void columnClicked(final JTable source, final Point point, final int tableColumn, final int modelColumn) {
					if (source.getModel() instanceof RenderableTableModel) {
						final JFrame frame = new JFrame("New Column");

						final JPanel panel = new VirtualColumnPanel(new VirtualColumnPanelListener() {
							@Override
							public void createColumn(final String name, final RenderableTableModel.ColumnType columnType,
									final String expression) {
								final Thread t = new Thread(new Runnable() {
									@Override
									public void run() {
										((RenderableTableModel) source.getModel()).addColumn(name, columnType, expression);

										SwingUtilities.invokeLater(new Runnable() {
											@Override
											public void run() {
												frame.setVisible(false);
												frame.dispose();
											}
										});

									}
								}, "Add Column...");
								// As a daemon thread it does not keep the JVM alive if the
								// application exits mid-computation.
								t.setDaemon(true);
								t.start();
							}
						}, XTable.this.getModel());

						frame.getContentPane().add(panel);
						frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
						frame.pack();
						frame.setLocationRelativeTo(source);
						frame.setVisible(true);
					}
				}
			});
		}

		// These only set flags; they take effect on the next model event or the next component
		// resize.
		this.setDynamicColumnResize(dynamicColumnResize);
		this.setTooltips(tooltips);
		this.getTableHeader().setDefaultRenderer(new TableHeaderRenderer(splitLinesAfterChar));

		initialized = true;

		// Ctrl+F sends a synthetic update covering rows 0 to Integer.MAX_VALUE through this
		// table's own tableChanged, which forces a full repaint and refit without touching the
		// model; the event is also logged.
		final KeyStroke flush = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK, false);
		this.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				XTable.this.tableChanged(new TableModelEvent(XTable.this.getModel(), 0, Integer.MAX_VALUE));
			}
		}, "Flush", flush, JComponent.WHEN_FOCUSED);

		// Ctrl+L opens the event log window.
		final KeyStroke events = KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK, false);
		this.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				showEventLog();
			}
		}, "Events", events, JComponent.WHEN_FOCUSED);

		// Ctrl+G shows a NestedTableModel's debug panel; packing and showing are deferred to a
		// later event dispatch cycle.
		final KeyStroke debug = KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_MASK, false);
		this.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final TableModel model = XTable.this.getModel();

				if (model instanceof NestedTableModel) {
					final JComponent p = ((NestedTableModel) model).getDebugPanel();

					if (p != null) {
						final JFrame f = new JFrame("Debug Panel");
						f.getContentPane().add(p);

						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								f.pack();
								f.setLocationRelativeTo(XTable.this);
								f.setVisible(true);
							}
						});
					}
				}
			}
		}, "Debug", debug, JComponent.WHEN_FOCUSED);

		// Ctrl+D opens one tab per nested model layer; reflection errors are printed, not shown to
		// the user.
		final KeyStroke data = KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK, false);
		this.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				try {
					showRealData();
				} catch (final SecurityException e) {
					e.printStackTrace();
				} catch (final IllegalArgumentException e) {
					e.printStackTrace();
				} catch (final IllegalAccessException e) {
					e.printStackTrace();
				} catch (final InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}, "Data", data, JComponent.WHEN_FOCUSED);

		// Ctrl+N inserts rows and Ctrl+R removes them; like the other bindings, these fire only
		// while the table has focus.
		final KeyStroke newRows = KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK, false);
		this.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				newRows();
			}
		}, "newRows", newRows, JComponent.WHEN_FOCUSED);

		final KeyStroke deleteRows = KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK, false);
		this.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				deleteRows();
			}
		}, "deleteRows", deleteRows, JComponent.WHEN_FOCUSED);

		// The final pane field is assigned here, before setModel, because paint may run as soon as
		// a model is installed.
		this.add(cellRendererPane = new CellRendererPane());

		this.setModel(model);
	}

	/**
	 * With no selection one row is appended; otherwise a block as tall as the selection span is
	 * inserted at its first row. For example, selected rows 3 to 5 give insertRow(3, 3). Gaps
	 * inside the selection are still counted in the span.
	 */
	public void newRows() {
		if (this.getModel() instanceof MutableTableModel) {
			final MutableTableModel model = (MutableTableModel) this.getModel();
			final ListSelectionModel selectionModel = this.getSelectionModel();

			if (selectionModel.getMinSelectionIndex() < 0) {
				model.appendRow();
			} else {
				model.insertRow(selectionModel.getMinSelectionIndex(),
						selectionModel.getMaxSelectionIndex() - selectionModel.getMinSelectionIndex() + 1);
			}
		}
	}

	/**
	 * Passes the first and last selected indices; for example, a selection of rows 2 to 4 calls
	 * removeRows(2, 4). Without a selection, or for a model that is not a MutableTableModel,
	 * nothing happens.
	 */
	public void deleteRows() {
		if (this.getModel() instanceof MutableTableModel) {
			final MutableTableModel model = (MutableTableModel) this.getModel();
			final ListSelectionModel selectionModel = this.getSelectionModel();

			if (selectionModel.getMinSelectionIndex() >= 0) {

				model.removeRows(selectionModel.getMinSelectionIndex(), selectionModel.getMaxSelectionIndex());
			}
		}
	}

	/**
	 * If logging was off, it is switched on just for this window and switched off again on close,
	 * so such a log holds only the events that arrive while the window is open. The log is shown
	 * in a plain XTable with no header table, with its model detached on close.
	 */
	public void showEventLog() {
		boolean _adhoc = false;

		if (eventLog == null) {
			_adhoc = true;
			setEventLog(true);
		}

		// Copied into a final local so the anonymous window listener can read it.
		final boolean adhoc = _adhoc;

		if (null != eventLog) {
			final TableModel model = eventLog;

			final JFrame frame = new JFrame(new StringBuilder().append("XTable EventLog (")
					.append(this.getModel().getClass().getName()).append(")").toString());

			final JTable jt = new XTable(model, Integer.MAX_VALUE, true, false, false, false, false);
			jt.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			jt.setDefaultRenderer(Object.class, DefaultTableFormats.renderableLineRenderer);
			frame.getContentPane().add(new JScrollPane(jt));

			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(final WindowEvent e) {
					// Setting the viewer's model to null parks it and removes its listener from
					// the log model, so the closed window stops receiving log events.
					jt.setModel(null);

					if (adhoc) {
						setEventLog(false);
					}

					super.windowClosing(e);
				}
			});

			frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			frame.setSize(640, 480);
			frame.setVisible(true);
		}
	}

	/**
	 * Walks the model chain by reflection. Every model whose class has a public no-argument
	 * getModel method gets a tab, and the walk then descends into the model it returns. The
	 * innermost model gets the final tab. Tab titles are numbered from 1 and use the model's
	 * toString cut before the first "->"; for example, "Sorted->Base" becomes "1-Sorted". Each
	 * tab's table takes over this table's event-logging setting.
	 */
	public void showRealData() throws SecurityException, IllegalArgumentException, IllegalAccessException,
	InvocationTargetException {
		TableModel model = this.getModel();

		final JFrame frame = new JFrame("XTable Data");

		final JTabbedPane jtp = new JTabbedPane();

		Class cls = model.getClass();
		Method m = null;

		try {
			// getMethod finds public methods only, inherited ones included; a model without one
			// ends the walk at the current layer.
			m = cls.getMethod("getModel");
		} catch (final NoSuchMethodException nsme) {
			m = null;
		}

		int i = 1;

		while (null != m) {
			final XTable jt = new XTable(model, Integer.MAX_VALUE, false, false, false, false, false);
			jt.setEventLog(isEventLog());
			jt.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			jt.setDefaultRenderer(Object.class, DefaultTableFormats.renderableLineRenderer);
			String nm = model.toString();

			if (null != nm) {
				if (nm.contains("->")) {
					nm = nm.substring(0, nm.indexOf("->"));
				}
			}

			jtp.addTab(new StringBuilder().append(i++).append("-").append(nm).toString(), new JScrollPane(jt));
			// The walk steps to the next inner layer.
			model = (TableModel) m.invoke(model);

			if (null != model) {
				if (model instanceof SortedTableModelImpl) {
					final int[] ix = ((SortedTableModelImpl) model).getIndexes();

					for (int j = 0; j < ix.length; j++) {
					}
				}

				cls = model.getClass();

				try {
					m = cls.getMethod("getModel");
				} catch (final NoSuchMethodException nsme) {
					m = null;
				}
			} else {
				m = null;
			}
		}

		// The last model reached, which has no getModel method, gets the final tab.
		final XTable jt = new XTable(model, Integer.MAX_VALUE, false, false, false, false, false);
		jt.setEventLog(isEventLog());
		jt.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		jt.setDefaultRenderer(Object.class, DefaultTableFormats.renderableLineRenderer);
		String nm = model.toString();

		if (null != nm) {
			if (nm.contains("->")) {
				nm = nm.substring(0, nm.indexOf("->"));
			}
		}

		jtp.addTab(new StringBuilder().append(i++).append("-").append(nm).toString(), new JScrollPane(jt));

		frame.getContentPane().add(jtp);
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.setSize(640, 480);
		frame.setVisible(true);
	}

	/**
	 * JTable calls this while it is constructed; the constructor then gives the resulting model
	 * its link back to this table.
	 */
	@Override
	protected TableColumnModel createDefaultColumnModel() {
		return new XDefaultTableColumnModel();
	}

	/**
	 * Moves the dynamicResize listener from the old column model to the new one and refits at
	 * once. The same model is also passed to the header table, so both tables keep sharing it.
	 * dynamicResize is still null while the superclass constructor runs, and for tables without a
	 * header table.
	 */
	@Override
	public void setColumnModel(final TableColumnModel columnModel) {
		if (dynamicResize != null) {
			if (this.getColumnModel() != null) {
				this.getColumnModel().removeColumnModelListener(dynamicResize);
			}

			columnModel.addColumnModelListener(dynamicResize);
			dynamicResize.columnModelChanged();
		}

		if (columnHeaderTable != null) {
			columnHeaderTable.setColumnModel(columnModel);
		}

		super.setColumnModel(columnModel);
	}

	/**
	 * Sorts on a click inside a header cell; a double click near a column edge
	 * fits the columns to the data.
	 */
	private MouseListener headerListener = new MouseAdapter() {

		@Override
		public void mouseClicked(final MouseEvent e) {
			final int x = e.getX();
			final int viewColumn = XTable.this.getColumnModel().getColumnIndexAtX(x);
			final Rectangle r = XTable.this.getTableHeader().getHeaderRect(viewColumn);
			// A click counts as an edge click when it lands within 3 pixels of a header border.
			// For a column spanning x 100 to 180, a click at x 102 is an edge click, while a click
			// at x 140 is inside the column.
			final int distanceFromLeft = Math.abs((int) r.getMinX() - x);
			final int distanceFromRight = Math.abs((int) r.getMaxX() - x);

			if (distanceFromLeft > 3 && distanceFromRight > 3) {
				if (XTable.this.getModel() instanceof SortedTableModel) {
					final int column = XTable.this.convertColumnIndexToModel(viewColumn);

					// Only a single left-button click sorts; whether Control is held is passed to
					// sort as its second argument.
					if (1 == e.getButton() && e.getClickCount() == 1 && column != -1) {
						((SortedTableModel) XTable.this.getModel()).sort(column, e.isControlDown());
						XTable.this.getTableHeader().repaint();
					}
				}
			} else {
				// A double click at an edge refits every column to its data instead of sorting.
				if (e.getClickCount() > 1) {
					XTable.this.resizeToData(false);
				}
			}

			// The click is marked consumed whether or not it led to an action.
			e.consume();
		}
	};
	/**
	 * Created on first setModel and registered on the model in place of the table itself; it
	 * forwards each event to this table.
	 */
	private MyTableModelListener myTableModelListener;
	/**
	 * Installed in the superclass whenever a null model is set, so the table always holds a
	 * non-null model.
	 */
	private static final TableModel parkHere = new NullTableModel();
	/**
	 * Gives reflective access to the optional charting library; its isAvailable decides whether
	 * the histogram item exists.
	 */
	private static final JFreeChartOptional jfreeChartOptional = new JFreeChartOptional();
	/**
	 * One label shared by every XTable. It reports itself as showing although it is never added to
	 * a visible container, and paint only stamps it onto tables through cellRendererPane.
	 */
	private static final JLabel statusLabel;
	static {
		statusLabel = new JLabel() {
			@Override
			public boolean isShowing() {
				return true;
			}
		};
		statusLabel.setOpaque(true);
		// An alpha of 192 out of 255 leaves the rows underneath faintly visible while filtering or
		// grouping runs.
		statusLabel.setBackground(new Color(220, 220, 220, 192));
		statusLabel.setVerticalTextPosition(SwingConstants.TOP);
		statusLabel.setHorizontalTextPosition(SwingConstants.CENTER);
	}

	/**
	 * Maps a view-level row through a NestedTableModel to the row of the model beneath it; for any
	 * other model the row is returned unchanged.
	 */
	public int getUnderlyingModelRow(final int row) {
		if (this.getModel() instanceof NestedTableModel) {
			return ((NestedTableModel) getModel()).getUnderlyingModelRow(row);
		} else {
			return row;
		}
	}

	/**
	 * Sits between the model and the table; setModel registers it in place of the table. Its three
	 * methods synchronize on the wrapper, so forwarding an event, freezing and unfreezing never
	 * overlap on one instance.
	 */
	public class MyTableModelListener implements TableModelListener {
		private boolean ok = true;
		private boolean eventing = false;
		private TableModelListener tml;

		public MyTableModelListener(final TableModelListener tml) {
			this.tml = tml;
		}

		public synchronized void freeze() {
			if (!ok)
				return;
			while (eventing) {
				try {
					wait();
				} catch (final InterruptedException e) {
				}
				ok = false;
				this.notifyAll();
			}
		}

		public synchronized void unfreeze() {
			if (ok)
				return;
			ok = true;
			this.notifyAll();
		}

		@Override
		public synchronized void tableChanged(final TableModelEvent e) {
			while (!ok) {
				try {
					this.wait();
				} catch (final InterruptedException e1) {
				}
				eventing = true;
			}
			try {
				tml.tableChanged(e);
			} finally {
				eventing = false;
				this.notifyAll();
			}
		}
	}

	/**
	 * createDefaultColumnsFromModel calls these around a column rebuild; in this class both have
	 * no effect.
	 */
	public void freeze() {
	}

	public void unfreeze() {
	}

	/**
	 * Replaces JTable's own listener wiring for non-null models. The old model loses both the
	 * table and the wrapper, and the new one gets only the wrapper. A HEADER_ROW event then
	 * rebuilds the columns while the wrapper is frozen. Menu items are shown or hidden to match
	 * the model's interfaces, and the header mouse listener is re-added so it is registered
	 * exactly once.
	 */
	@Override
	public void setModel(final TableModel model) {
		// The header table gets the summary model only when the new model is summarizing;
		// otherwise it keeps whatever model it had.
		if (columnHeaderTable != null && model != null && model instanceof SummarizingTableModel) {
			columnHeaderTable.setModel(((SummarizingTableModel) model).getSummaryTableModel());
		}

		if (this.getTableHeader() != null) {
			this.getTableHeader().removeMouseListener(headerListener);
		}

		if (null != model) {
			if (tableColumnChooser != null) {
				tableColumnChooser.setVisible("Filter...", model instanceof FilteredTableModel);
				tableColumnChooser.setVisible("Aggregate...", model instanceof GroupedByTableModel);
				tableColumnChooser.setVisible("Summarize...", model instanceof SummarizingTableModel);
				tableColumnChooser.setVisible("Data Rate...", model instanceof DetachedEventTableModel);
				tableColumnChooser.setVisible("Refresh", model instanceof CachedTableModel);
				tableColumnChooser.setVisible("Load...", model instanceof StorableTableModel);
				tableColumnChooser.setVisible("Save...", model instanceof StorableTableModel);
			}

			clientTableModel = model;
			{
				// Setting the same model again re-registers nothing and fires no event.
				if (this.dataModel != model) {
					final TableModel old = this.dataModel;
					if (old != null) {
						// Both registrations are removed, because a parked null model was wired by
						// super.setModel with the table itself, while this path wires the wrapper.
						old.removeTableModelListener(this);
						if (myTableModelListener != null)
							old.removeTableModelListener(myTableModelListener);
					}
					// The inherited dataModel field is assigned directly, not through
					// super.setModel, so the table never registers itself as a listener on a
					// client model.
					this.dataModel = model;
					if (myTableModelListener == null)
						myTableModelListener = new MyTableModelListener(this);
					myTableModelListener.freeze();
					try {
						this.dataModel.addTableModelListener(myTableModelListener);
						// A HEADER_ROW event makes JTable treat the structure as changed and
						// rebuild its columns through createDefaultColumnsFromModel.
						this.tableChanged(new TableModelEvent(this.dataModel, TableModelEvent.HEADER_ROW), true);
					} finally {
						myTableModelListener.unfreeze();
					}
					// Fires the same "model" property change that JTable fires from its own
					// setModel.
					this.firePropertyChange("model", old, this.dataModel);
				}
			}

			if (this.getTableHeader() != null) {
				this.getTableHeader().addMouseListener(headerListener);
			}
		} else {
			// Forward null to the superclass and unwind these changes.
			if (this.getModel() != null) {
				this.getModel().removeTableModelListener(this);
				if (myTableModelListener != null)
					this.getModel().removeTableModelListener(myTableModelListener);
			}

			// clientTableModel becomes null here, while the superclass holds parkHere;
			// convertRowIndexToRealModel compares these two.
			clientTableModel = null;

			super.setModel(parkHere);
		}
	}

	/**
	 * Formats an event as tab-separated type, first row, last row and column, with "???" for any
	 * unlisted type. For example, the HEADER_ROW event sent by setModel prints as "UPDATE",
	 * "HEADER_ROW", "-1", "ALL_COLUMNS", and the Ctrl+F event prints as "UPDATE", "0",
	 * "MAX_VALUE", "ALL_COLUMNS".
	 */
	public static final String toString(final TableModelEvent event) {
		String type = "???";

		switch (event.getType()) {
		case TableModelEvent.DELETE:
			type = "DELETE";
			break;
		case TableModelEvent.INSERT:
			type = "INSERT";
			break;
		case TableModelEvent.UPDATE:
			type = "UPDATE";
			break;
		}

		String column = "???";

		switch (event.getColumn()) {
		case TableModelEvent.ALL_COLUMNS:
			column = "ALL_COLUMNS";
			break;
		default:
			column = Integer.toString(event.getColumn());
			break;
		}

		String firstRow = "???";

		switch (event.getFirstRow()) {
		case TableModelEvent.HEADER_ROW:
			firstRow = "HEADER_ROW";
			break;
		default:
			firstRow = Integer.toString(event.getFirstRow());
			break;
		}

		String lastRow = "???";

		switch (event.getLastRow()) {
		case Integer.MAX_VALUE:
			lastRow = "MAX_VALUE";
			break;
		default:
			lastRow = Integer.toString(event.getLastRow());
			break;
		}

		return new StringBuilder(type).append("\t").append(firstRow).append("\t").append(lastRow).append("\t").append(column)
				.toString();
	}

	/**
	 * The entry point for events forwarded by the model wrapper and by the Ctrl+F binding.
	 */
	@Override
	public void tableChanged(final TableModelEvent event) {
		this.tableChanged(event, false);
	}

	/**
	 * Does bookkeeping before the superclass handles the event: it logs the event, dumps state
	 * when tracing, and reacts to progress events. After the superclass, and only once
	 * construction is done, it refits columns and scrolls to appended rows.
	 */
	private void tableChanged(final TableModelEvent event, final boolean bypass) {
		if (null != eventLog) {
			// Inserting at index 0 keeps the newest event at the top of the log.
			eventLog.add(0, new ListenableTableModelEvent(event, this.getModel()));
		}

		// Prints the whole model on every event, so the cost grows with rows times columns per
		// event.
		if (stateTracing) {
			final TableModel model = this.getModel();
			System.out.println(new StringBuilder("Event ").append(event).append(" ").append(model.getRowCount())
					.append(" rows.").toString());

			for (int j = 0; j < model.getColumnCount(); j++) {
				System.out.print(new StringBuilder().append(model.getColumnName(j)).append("\t").toString());
			}

			System.out.println();

			for (int i = 0; i < model.getRowCount(); i++) {
				System.out.print(new StringBuilder().append(i).append("\t").toString());

				for (int j = 0; j < model.getColumnCount(); j++) {
					System.out.print(model.getValueAt(i, j) + "\t");
				}
				System.out.println();
			}
		}

		// Type -2 events carry a progress object. A filter or grouping start sets a flag that
		// paint shows as an overlay, and the matching end clears it; a sort event only repaints
		// the header.
		if (event.getType() == -2) {
			final XTableModelEvent xtme = (XTableModelEvent) event;
			final Object obj = xtme.getExtra();

			if (obj instanceof FilteredTableModel.FilterEvent) {
				if (((FilteredTableModel.FilterEvent) obj).getStarting()) {
					filtering = true;
					this.repaint();
				} else {
					filtering = false;

					// When a filter ends, the header is repainted as well as the body.
					if (this.getTableHeader() != null) {
						this.getTableHeader().repaint();
					}

					this.repaint();
				}
			} else if (obj instanceof GroupedByTableModel.GroupedByEvent) {
				if (((GroupedByTableModel.GroupedByEvent) obj).getStarting()) {
					grouping = true;
					this.repaint();
				} else {
					grouping = false;
					this.repaint();
				}
			} else if (obj instanceof SortedTableModel.SortEvent) {
				if (this.getTableHeader() != null) {
					this.getTableHeader().repaint();
				}
			}
		} else {
			if (event.getFirstRow() != TableModelEvent.HEADER_ROW && event.getLastRow() != Integer.MAX_VALUE) {

			}
		}

		super.tableChanged(event);

		if (!initialized) {
			return;
		}

		if (dynamicColumnResize && dynamicResize != null) {
			dynamicResize.resize(false);
		}

		if (scrollOnAppend && event.getType() == TableModelEvent.INSERT) {
			if (SwingUtilities.isEventDispatchThread()) {
				// Scrolls to the first cell of the event's last row, including cell spacing; off
				// the event dispatch thread, the same scroll is queued with invokeLater, because
				// Swing components must be touched on that thread.
				final Rectangle r = this.getCellRect(event.getLastRow(), 0, true);
				this.scrollRectToVisible(r);
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						final Rectangle r = XTable.this.getCellRect(event.getLastRow(), 0, true);
						XTable.this.scrollRectToVisible(r);
					}
				});
			}
		}
	}

	/**
	 * With tooltips on, each JComponent renderer gets the cell value's toString as its tooltip,
	 * read in view coordinates like the renderer itself; null cells set no tooltip.
	 */
	@Override
	public Component prepareRenderer(final TableCellRenderer renderer, final int row, final int column) {
		if (this.isTooltips()) {
			final Component c = super.prepareRenderer(renderer, row, column);

			if (c instanceof JComponent) {
				final JComponent jc = (JComponent) c;
				final Object value = this.getValueAt(row, column);

				if (null != value) {
					jc.setToolTipText(value.toString());
				}
			}

			return c;
		} else {
			return super.prepareRenderer(renderer, row, column);
		}
	}

	/**
	 * @param dynamicColumnResize
	 *            The dynamicColumnResize to set.
	 */
	public void setDynamicColumnResize(final boolean dynamicColumnResize) {
		this.dynamicColumnResize = dynamicColumnResize;
	}

	/**
	 * This class only handles component editing. It also casts the returned data
	 * to the data type necessary.
	 */
	private static class XGenericEditor extends DefaultCellEditor {
		/**
		 * The parameter types for the constructor.
		 */
		Class[] argTypes = new Class[] { String.class };

		/**
		 * The constructor.
		 */
		Constructor constructor;
		/**
		 * The converted cell value returned by getCellEditorValue; it is reset to null whenever
		 * editing starts.
		 */
		Object value;

		/**
		 * Constructor for the XGenericEditor object.
		 * 
		 * @param field
		 *            The component for this editor
		 */
		public XGenericEditor(final XTextField field) {
			super(field);

			((XTextField) this.getComponent()).setForceAllCaps(true);
			this.getComponent().setName("Table.editor");
		}

		/**
		 * Indicates that editing is finished. This creates a new instance of the
		 * data type and checks for validity.
		 * 
		 * @return Editing success indication
		 */
		@Override
		public boolean stopCellEditing() {
			// Turns the edited text into the column's type through the single-String constructor
			// chosen when editing began. Empty text ends editing and yields "" only for String
			// columns; for other columns it yields null. A string that the constructor rejects,
			// such as "4x" for an Integer column, turns the border red and returns false, which
			// keeps the editor open.
			final String s = (String) super.getCellEditorValue();

			if ("".equals(s)) {
				if (constructor.getDeclaringClass() == String.class) {
					this.value = s;
				}

				return super.stopCellEditing();
			}

			try {
				this.value = constructor.newInstance(s);
			} catch (final Exception e) {
				((JComponent) this.getComponent()).setBorder(new LineBorder(Color.red));
				return false;
			}

			return super.stopCellEditing();
		}

		/**
		 * Gets interface component implementing this functiont.
		 * 
		 * @param table
		 *            The table being edited.
		 * @param value
		 *            The current value of the cell being edited.
		 * @param isSelected
		 *            Is the cell selected.
		 * @param row
		 *            The row coordinate.
		 * @param column
		 *            The column coordinate.
		 * @return The Component value
		 */
		@Override
		public Component getTableCellEditorComponent(final JTable table, Object value, final boolean isSelected, final int row,
				final int column) {
			// Picks the target type before the component is shown: XDualValue cells edit their
			// edit value as an XDefaultDualValue with caps off. Otherwise the column class is
			// used, with Object mapped to String and Number to Double. A type without a public
			// String constructor prints the exception and returns no editor component.
			Class type = null;

			if (value instanceof XDualValue) {
				value = ((XDualValue) value).getEditValue();
				type = XDefaultDualValue.class;
				((XTextField) this.getComponent()).setForceAllCaps(false);
			}

			this.value = null;

			try {
				type = (null == type) ? table.getColumnClass(column) : type;

				if (type == Object.class) {
					type = String.class;
				} else if (type == Number.class) {
					type = Double.class;
				}

				constructor = type.getConstructor(argTypes);
			} catch (final Exception e) {
				e.printStackTrace();
				return null;
			}

			final Component c = super.getTableCellEditorComponent(table, value, isSelected, row, column);

			final JTextComponent textComponent = (JTextComponent) c;
			textComponent.setBorder(new LineBorder(Color.black));
			// Putting the caret at the end and moving it back to 0 selects the whole text, so
			// typing replaces the old value.
			textComponent.getCaret().setDot(textComponent.getDocument().getLength());
			textComponent.getCaret().moveDot(0);
			textComponent.selectAll();

			return c;
		}

		/**
		 * Obtains the current value.
		 * 
		 * @return The current value.
		 */
		@Override
		public Object getCellEditorValue() {
			return this.value;
		}
	}

	/**
	 * This is an editor for numeric types.
	 */
	private static class XNumberEditor extends XGenericEditor {
		/**
		 * Constructor for the XNumberEditor object.
		 * 
		 * @param field
		 *            The component for this editor
		 */
		public XNumberEditor(final XNumericTextField field) {
			// Numbers are right-aligned in the editor, matching their usual display.
			super(field);
			((XTextField) this.getComponent()).setHorizontalAlignment(JTextField.RIGHT);
		}

		/**
		 * Gets interface component implementing this functiont.
		 * 
		 * @param table
		 *            The table being edited.
		 * @param value
		 *            The current value of the cell being edited.
		 * @param isSelected
		 *            Is the cell selected.
		 * @param row
		 *            The row coordinate.
		 * @param column
		 *            The column coordinate.
		 * @return The Component value
		 */
		@Override
		public Component getTableCellEditorComponent(final JTable table, Object value, final boolean isSelected, final int row,
				final int column) {
			// For plain values of a RenderableTableModel, the number is first rendered with the
			// column's rendering format, so the editor starts from the displayed text. Dual values
			// instead allow every character in the numeric field.
			NumberFormat nf = null;

			if (value instanceof XDualValue) {
				((XNumericTextField) this.getComponent()).enableAllChars();
			} else {
				if (table.getModel() instanceof RenderableTableModel) {
					// Rendering hints are stored per model column, so the view column index is
					// converted first.
					final int idx = table.convertColumnIndexToModel(column);
					nf = DefaultTableFormats.getNumberFormat(((RenderableTableModel) table.getModel()).getRenderingHint(idx));

					if (nf != null) {
						if (value instanceof Number) {
							value = nf.format((Number) value);
						}
					}
				}
			}

			return super.getTableCellEditorComponent(table, value, isSelected, row, column);
		}
	}

	@Override
	protected boolean processKeyBinding(final KeyStroke ks, final KeyEvent e, final int condition, final boolean pressed) {
		final boolean result = super.processKeyBinding(ks, e, condition, pressed);
		return result;
	}

	/**
	 * Requests focus for the table when the mouse is released on the table
	 * 
	 * @param e
	 *            the mouse e
	 */
	@Override
	protected void processMouseEvent(final MouseEvent e) {
		switch (e.getID()) {
		case MouseEvent.MOUSE_RELEASED:

			// if enabled
			if (!this.hasFocus() && this.isRequestFocusEnabled()) {
				this.requestFocus();
			}

			break;
		}

		super.processMouseEvent(e);
	}

	@Override
	protected void processComponentEvent(final ComponentEvent e) {
		// Showing or resizing the component refits the columns when fitting is on, since the
		// available width may have changed.
		if (e.getID() == ComponentEvent.COMPONENT_SHOWN || e.getID() == ComponentEvent.COMPONENT_RESIZED) {

			if (this.isDynamicColumnResize() && dynamicResize != null) {
				dynamicResize.resize(false);
			}
		}

		super.processComponentEvent(e);
	}

	/**
	 * @return Returns the dynamicColumnResize.
	 */
	public boolean isDynamicColumnResize() {
		return dynamicColumnResize;
	}

	/**
	 * @return Returns the tooltips.
	 */
	public boolean isTooltips() {
		return tooltips;
	}

	/**
	 * @param tooltips
	 *            The tooltips to set.
	 */
	public void setTooltips(final boolean tooltips) {
		this.tooltips = tooltips;
	}

	/**
	 * Copies the whole table through the Excel adapter, if one is installed.
	 */
	public void copyAll() {
		if (_excelAdapter != null) {
			_excelAdapter.copyAll();
		}
	}

	@Override
	public int convertColumnIndexToModel(final int viewColumnIndex) {
		final int modelIndex = super.convertColumnIndexToModel(viewColumnIndex);
		return modelIndex;
	}

	/**
	 * If the installed model differs from the one the client set, it follows getModel down through
	 * the NestedTableModel layers until it reaches the client's model, and throws
	 * IllegalStateException if the chain never gets there. The row is then mapped through that
	 * model when it is nested; otherwise it is returned as is.
	 */
	public int convertRowIndexToRealModel(final int viewRowIndex) {
		TableModel tm = this.getModel();

		if (this.getModel() != clientTableModel) {
			while (null != tm && tm instanceof NestedTableModel) {
				tm = ((NestedTableModel) tm).getModel();
			}

			if (tm != clientTableModel) {
				throw new IllegalStateException(
						"The NestedTableModel provided by the client is not at the top of the tree.  It is currently impossible to get the column index for a particular point in the tree.  Disable improviseXTableModel or provide a TableModel that is not Nested.");
			}
		}

		if (tm instanceof NestedTableModel) {
			return ((NestedTableModel) tm).getUnderlyingModelRow(viewRowIndex);
		}

		return viewRowIndex;
	}

	/**
	 * When the superclass lookup finds nothing for a column class, such as a null class, the
	 * Object renderer is used instead.
	 */
	@Override
	public TableCellRenderer getDefaultRenderer(final Class<?> columnClass) {
		final TableCellRenderer tcr = super.getDefaultRenderer(columnClass);

		if (tcr == null) {
			return super.getDefaultRenderer(Object.class);
		}

		return tcr;
	}

	/**
	 * UIDefaults resolves a ProxyLazyValue on first lookup, creating the named class from its
	 * class name.
	 */
	private void setLazyValue(final Hashtable h, final Class c, final String s) {
		h.put(c, new UIDefaults.ProxyLazyValue(s));
	}

	private void setLazyRenderer(final Class c, final String s) {
		setLazyValue(defaultRenderersByColumnClass, c, s);
	}

	/**
	 * Only the Object renderer is registered, replacing JTable's per-type defaults, so every
	 * column class falls back to DefaultTableCellRenderer unless a renderer is set explicitly.
	 */
	@Override
	protected void createDefaultRenderers() {
		defaultRenderersByColumnClass = new UIDefaults();

		setLazyRenderer(Object.class, "javax.swing.table.DefaultTableCellRenderer$UIResource");
	}

	/**
	 * Null while logging is off; when present it holds the newest event first.
	 */
	private ObjectListTableModel<ListenableTableModelEvent> eventLog;
	/**
	 * The model last passed to setModel, or null after setModel(null); the superclass may hold
	 * parkHere instead.
	 */
	private TableModel clientTableModel;

	/**
	 * Enabling keeps an existing log; disabling discards it, so a later enable starts empty.
	 */
	public void setEventLog(final boolean enable) {
		if (enable) {
			if (null == eventLog) {
				eventLog = new EventLogImpl();
			}
		} else {
			eventLog = null;
		}
	}

	public boolean isEventLog() {
		if (null != eventLog) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isStateTracing() {
		return stateTracing;
	}

	public void setStateTracing(final boolean stateTracing) {
		this.stateTracing = stateTracing;
	}

	/**
	 * The summary table's model, or null when this table has no header table.
	 */
	protected TableModel getSupplementalModel() {
		return columnHeaderTable == null ? null : columnHeaderTable.getModel();
	}

	/**
	 * Set and cleared by progress events in tableChanged; paint draws the overlay while either one
	 * is true.
	 */
	private boolean filtering = false;
	private boolean grouping = false;

	/**
	 * Rebuilds columns only when the column count differs from the model's, or when a column's
	 * model index is out of range, or when its header no longer equals the model's column name.
	 * Otherwise the user's order and widths survive structure events. For example, columns A, B, C
	 * in any view order stay put, but renaming B in the model triggers a rebuild. A rebuild
	 * happens only with an XDefaultTableColumnModel, whose table link is cleared during it and
	 * restored in the finally.
	 */
	@Override
	public void createDefaultColumnsFromModel() {
		try {
			freeze();

			boolean changed = false;

			if (this.getColumnModel().getColumnCount() == this.getModel().getColumnCount()) {
				for (int i = 0; i < this.getColumnModel().getColumnCount(); i++) {
					final TableColumn tc = this.getColumnModel().getColumn(i);
					changed = tc.getModelIndex() >= this.getModel().getColumnCount()
							|| !this.getModel().getColumnName(tc.getModelIndex()).equals(tc.getHeaderValue());

					if (changed)
						break;
				}
			} else {
				changed = true;
			}

			if (changed) {
				if (this.getColumnModel() instanceof XDefaultTableColumnModel) {
					try {
						((XDefaultTableColumnModel) this.getColumnModel()).setTable(null);
						super.createDefaultColumnsFromModel();
					} finally {
						((XDefaultTableColumnModel) this.getColumnModel()).setTable(this);
					}
				}
			}
		} finally {
			unfreeze();
		}
	}

	public TableColumnChooser getTableColumnChooser() {
		return tableColumnChooser;
	}

	public void setTableColumnChooser(final TableColumnChooser tableColumnChooser) {
		this.tableColumnChooser = tableColumnChooser;
	}

	/**
	 * PasteAdapter hooks itself onto the table; the created object is not kept here.
	 */
	public void addPaster(final Paster paster) {
		new PasteAdapter(this, paster);
	}

	/**
	 * Compares by column identifier; a null id throws NullPointerException.
	 */
	public boolean containsColumn(final String id) {
		final TableColumnModel tcm = this.getColumnModel();

		for (int i = 0; i < tcm.getColumnCount(); i++) {
			if (id.equals(tcm.getColumn(i).getIdentifier())) {
				return true;
			}
		}

		return false;
	}

	public void removeColumn(final String id) {
		if (this.containsColumn(id)) {
			// The contains check comes first because getColumn throws IllegalArgumentException for
			// an unknown identifier.
			this.removeColumn(this.getColumn(id));
		}
	}

	/**
	 * Exists only for tables that own a header table; when it is null, every resize request is
	 * ignored.
	 */
	private final XTableDynamicResize dynamicResize;

	public void resizeToData(final boolean doNotTimeout) {
		if (dynamicResize != null) {
			// The column model is re-read before resizing; doNotTimeout is passed straight
			// through.
			dynamicResize.columnModelChanged();
			dynamicResize.resize(doNotTimeout);
		}
	}

	@Override
	public void paint(final Graphics g) {
		super.paint(g);

		// The overlay covers the whole table after normal painting; filtering takes precedence
		// over grouping in the label text.
		if (filtering || grouping) {
			statusLabel.setText(filtering ? "Filtering..." : (grouping ? "Grouping..." : ""));
			final int width = this.getWidth();
			final int height = this.getHeight();
			final int x = 0;
			final int y = 0;
			cellRendererPane.paintComponent(g, statusLabel, this, x, y, width, height);
		}
	}

	/**
	 * Stacks the table header above the summary table so that both scroll horizontally as the
	 * scroll pane's column header; the summary table takes the header's background.
	 */
	private static class ScrollTablePanel extends JPanel {
		private final JTable table;
		private final JTableHeader header;

		public ScrollTablePanel(final JTable table, final JTableHeader header) {
			this.header = header;
			this.table = table;
			this.setLayout(new BorderLayout());
			this.add(header, BorderLayout.NORTH);
			this.add(table, BorderLayout.SOUTH);
			this.setBackground(header.getBackground());
			table.setBackground(header.getBackground());
			this.setOpaque(true);
		}
	}

	/**
	 * Follows the superclass wiring, but installs the header-plus-summary panel when a header
	 * table exists, and replaces the scroll pane border only when it has none or a look-and-feel
	 * default.
	 */
	@Override
	protected void configureEnclosingScrollPane() {
		final Container p = this.getParent();

		if (p instanceof JViewport) {
			final Container gp = p.getParent();
			if (gp instanceof JScrollPane) {
				final JScrollPane scrollPane = (JScrollPane) gp;
				// Make certain we are the viewPort's view and not, for
				// example, the rowHeaderView of the scrollPane --
				// an implementor of fixed columns might do this.
				final JViewport viewport = scrollPane.getViewport();
				if (viewport == null || viewport.getView() != this) {
					return;
				}

				if (columnHeaderTable != null) {
					scrollPane.setColumnHeaderView(new ScrollTablePanel(columnHeaderTable, this.getTableHeader()));
				} else {
					scrollPane.setColumnHeaderView(this.getTableHeader());
				}

				final Border border = scrollPane.getBorder();
				if (border == null || border instanceof UIResource) {
					scrollPane.setBorder(UIManager.getBorder("Table.scrollPaneBorder"));
				}
			}
		}
	}

	public XTable getColumnHeaderTable() {
		return columnHeaderTable;
	}

	/**
	 * Stretches the table to fill a taller viewport and otherwise lets it scroll; for example, a
	 * 400-pixel viewport and a 250-pixel table give true, so the empty space shows the table
	 * background.
	 */
	@Override
	public boolean getScrollableTracksViewportHeight() {
		final Component parent = this.getParent();

		if (parent instanceof JViewport) {
			if (parent.getHeight() > this.getPreferredSize().height) {
				return true;
			} else {
				return false;
			}
		} else {
			return super.getScrollableTracksViewportHeight();
		}
	}

	/*
	 * Loads or saves the model and table description as an XML file.
	 */
	private static class StoreColumnChooser implements TableColumnChooserListener {
		private final boolean load;

		StoreColumnChooser(final boolean load) {
			this.load = load;
		}

		@Override
		public void columnClicked(final JTable source, final Point point, final int tableColumn, final int modelColumn) {
			if (source.getModel() instanceof StorableTableModel) {
				final StorableTableModel stm = (StorableTableModel) source.getModel();

				if (load) {
					final JFileChooser jFileChooser = new JFileChooser();
					final int result = jFileChooser.showOpenDialog(source);

					switch (result) {
					case JFileChooser.APPROVE_OPTION:
						final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

						try {
							// The parser refuses any document that declares a DOCTYPE, and entity
							// references are left unexpanded.
							docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
							docFactory.setExpandEntityReferences(false);
							final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

							final Document doc = docBuilder.parse(jFileChooser.getSelectedFile());

							// The document's first child must be the description element; the
							// first models and table elements found are used.
							final Element description = (Element) doc.getFirstChild();
							final Element models = (Element) description.getElementsByTagName("models").item(0);

							stm.fromXML(models);

							final NodeList tables = description.getElementsByTagName("table");

							if (tables.getLength() > 0) {
								final Element table = (Element) tables.item(0);

								((StorableTableModel) source).fromXML(table);
							}
						} catch (final Exception e) {
							throw new RuntimeException(e);
						}
					case JFileChooser.CANCEL_OPTION:
					case JFileChooser.ERROR_OPTION:
					default:
						break;
					}
				} else {
					final JFileChooser jFileChooser = new JFileChooser();
					final int res = jFileChooser.showSaveDialog(source);

					switch (res) {
					case JFileChooser.APPROVE_OPTION:
						try {
							final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
							final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

							// root elements
							final Document doc = docBuilder.newDocument();

							final Element description = doc.createElement("description");
							doc.appendChild(description);

							final Element models = doc.createElement("models");
							description.appendChild(models);
							stm.toXML(models);

							// The table element is written only for sources that can store their
							// columns; the file is written as UTF-8.
							if (source instanceof StorableTableModel) {
								final Element table = doc.createElement("table");
								description.appendChild(table);
								((StorableTableModel) source).toXML(table);
							}

							final TransformerFactory tfactory = TransformerFactory.newInstance();
							final Transformer t = tfactory.newTransformer();

							final Writer fileWriter = new OutputStreamWriter(
									new FileOutputStream(jFileChooser.getSelectedFile()), "utf-8");
							final StreamResult result = new StreamResult(fileWriter);
							t.transform(new DOMSource(doc), result);
							fileWriter.close();
						} catch (final Exception e) {
							throw new RuntimeException(e);
						}

					case JFileChooser.CANCEL_OPTION:
					case JFileChooser.ERROR_OPTION:
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Writes one column element per visible column, in view order, each holding its model index;
	 * for example, a view showing model columns 2 and 0 writes index="2" and then index="0".
	 */
	@Override
	public void toXML(final Node doc) {
		final Element columns = doc.getOwnerDocument().createElement("columns");
		doc.appendChild(columns);
		final TableColumnModel tcm = this.getColumnModel();

		for (int i = 0; i < tcm.getColumnCount(); i++) {
			final Element column = doc.getOwnerDocument().createElement("column");

			column.setAttribute("index", Integer.toString(tcm.getColumn(i).getModelIndex()));

			columns.appendChild(column);
		}
	}

	@Override
	public void fromXML(final Node doc) {
		// Expects the columns element as the first child, as toXML writes it; every child node is
		// cast to Element, so whitespace text between column elements would throw.
		final Element columns = (Element) doc.getFirstChild();

		final NodeList cols = columns.getChildNodes();

		// The count is read once before removing, and index 0 is removed each time, because the
		// column model shrinks as columns are removed.
		final int columnCount = this.getColumnModel().getColumnCount();

		for (int i = 0; i < columnCount; i++) {
			this.removeColumn(this.getColumnModel().getColumn(0));
		}

		for (int i = 0; i < cols.getLength(); i++) {
			final Element col = (Element) cols.item(i);
			final int modelIndex = Integer.valueOf(col.getAttribute("index")).intValue();
			// The columns are rebuilt in file order, each as a new TableColumn for its model index
			// with default settings.
			this.addColumn(new TableColumn(modelIndex));
		}
	}

}
