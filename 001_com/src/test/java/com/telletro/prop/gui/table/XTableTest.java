/*
 * GUI tests for XTable and FixedColumnTable that drive real Swing windows. The helpers run code on
 * the event thread through onEdt and poll conditions with waitFor. They send mouse events to
 * header cells, open the header pop-up and read it, click its items after the call returns, and
 * press dialog buttons found by walking component trees. The tests cover sorting by a header
 * click, grouping and filtering from the pop-up, saving and loading through a file chooser, Ctrl+C
 * copying, detaching from old models, column widths with overlong cells, and clipboard text with
 * accented letters. After each test, closeWindows disposes every window.
 */
package com.telletro.prop.gui.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telletro.prop.gui.aggregate.AggregationEditor;
import com.telletro.prop.gui.aggregate.FirstAggregate;
import com.telletro.prop.gui.filter.BooleanOperator;
import com.telletro.prop.gui.filter.FilterEditor;
import com.telletro.prop.gui.filter.FilterImpl;
import com.telletro.prop.gui.filter.NestingFilter;
import com.telletro.prop.gui.filter.NestingFilterImpl;
import com.telletro.prop.model.table.FilteredTableModel;
import com.telletro.prop.model.table.GroupedByTableModel;
import com.telletro.prop.model.table.NestedTableModel;
import com.telletro.prop.model.table.SyntheticTableModelImpl;
import com.telletro.prop.model.table.XTableModelImpl;
import com.telletro.prop.model.table.test.CrazyTableModelImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.Test;

public class XTableTest {
	@After
	public void closeWindows() throws Exception {
		// The selected menu path is cleared first because popup and choose read the menu from
		// MenuSelectionManager, and a menu left open would be found by the next test.
		onEdt(new Callable<Object>() {
			public Object call() {
				MenuSelectionManager.defaultManager().clearSelectedPath();
				for (final Window w : Window.getWindows()) {
					w.dispose();
				}
				return null;
			}
		});
	}

	/**
	 * Runs the callable on the event thread and returns its value. invokeAndWait throws an Error
	 * when called from the event thread itself, so this helper must be called from the test thread
	 * only.
	 */
	static <T> T onEdt(final Callable<T> c) throws Exception {
		final AtomicReference<T> r = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					r.set(c.call());
				} catch (final Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return r.get();
	}

	/**
	 * Each check runs on the event thread, is repeated every 50 ms, and fails the test after 20 s.
	 */
	static void waitFor(final Callable<Boolean> c) throws Exception {
		final long end = System.currentTimeMillis() + 20000;
		while (!onEdt(c)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private JFrame show(final Component c) throws Exception {
		return onEdt(new Callable<JFrame>() {
			public JFrame call() {
				final JFrame f = new JFrame("XTableTest");
				f.getContentPane().add(c);
				f.setSize(640, 300);
				f.setVisible(true);
				return f;
			}
		});
	}

	/** Sends a mouse event to the middle of the header cell of a view column. */
	private static void mouse(final JTable t, final int id, final int viewColumn, final int button) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				final JTableHeader h = t.getTableHeader();
				final Rectangle r = h.getHeaderRect(viewColumn);
				// The event is aimed at the centre of the header cell of the view column. The
				// popup-trigger flag is set only for a button-3 press, never for a release or a
				// button-1 event.
				h.dispatchEvent(new MouseEvent(h, id, System.currentTimeMillis(), 0, (int) r.getCenterX(),
						(int) r.getCenterY(), 1, id == MouseEvent.MOUSE_PRESSED && button == MouseEvent.BUTTON3, button));
				return null;
			}
		});
	}

	/** Opens the header pop-up over a column and returns the labels of its visible items. */
	private static List<String> popup(final JTable t, final int viewColumn) throws Exception {
		// Both a press and a release are sent, so the pop-up opens whether the table reacts on the
		// press or on the release.
		mouse(t, MouseEvent.MOUSE_PRESSED, viewColumn, MouseEvent.BUTTON3);
		mouse(t, MouseEvent.MOUSE_RELEASED, viewColumn, MouseEvent.BUTTON3);
		return onEdt(new Callable<List<String>>() {
			public List<String> call() {
				final List<String> labels = new ArrayList<String>();
				// The first element of the selected path is taken to be the pop-up that has just
				// opened.
				for (final Component c : ((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0])
						.getComponents()) {
					// Hidden items are left out, so the label checks reflect only what a user
					// would see.
					if (c.isVisible()) {
						labels.add(((JMenuItem) c).getText());
					}
				}
				return labels;
			}
		});
	}

	/** Clicks the pop-up item with the label (later, as a modal dialog may follow). */
	private static void choose(final String label) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				final JPopupMenu p = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
				for (final Component c : p.getComponents()) {
					if (label.equals(((JMenuItem) c).getText())) {
						final JMenuItem item = (JMenuItem) c;
						// The click is deferred with invokeLater, so this invokeAndWait returns at
						// once. If an item opens a modal dialog, doing the click inside it would
						// block the test thread until the dialog closed.
						p.setVisible(false);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								item.doClick(0);
							}
						});
					}
				}
				return null;
			}
		});
	}

	/** Collects the components of a class in a component tree. */
	private static <T> List<T> all(final Component c, final Class<T> cls, final List<T> out) {
		if (cls.isInstance(c)) {
			out.add(cls.cast(c));
		}
		if (c instanceof Container) {
			for (final Component child : ((Container) c).getComponents()) {
				all(child, cls, out);
			}
		}
		return out;
	}

	/** Waits for a showing window of the class, then clicks the n-th (from 0) button with the text in it. */
	private static void press(final Class<? extends Window> cls, final String text, final int n) throws Exception {
		// The search is retried until a showing window of the class appears. If the window has
		// fewer matching buttons than n+1, get throws and the test fails instead of retrying.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (final Window w : Window.getWindows()) {
					if (w.isShowing() && cls.isInstance(w)) {
						final List<AbstractButton> buttons = new ArrayList<AbstractButton>();
						for (final AbstractButton b : all(w, AbstractButton.class, new ArrayList<AbstractButton>())) {
							if (text.equals(b.getText())) {
								buttons.add(b);
							}
						}
						buttons.get(n).doClick(0);
						return true;
					}
				}
				return false;
			}
		});
	}

	private static Callable<Boolean> rows(final JTable t, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// A waitFor condition that becomes true once the view shows exactly n rows.
				return t.getRowCount() == n;
			}
		};
	}

	/** Rows A..D: Value 0..3, Static EVEN/ODD/EVEN/ODD; one id column (Name) is fixed. */
	private FixedColumnTable fixedColumnTable() throws Exception {
		final FixedColumnTable fct = onEdt(new Callable<FixedColumnTable>() {
			public FixedColumnTable call() {
				// The first argument gives one fixed column, which here holds Name, leaving Value,
				// Static and Random in the main table.
				final FixedColumnTable fct = new FixedColumnTable(1, Integer.MAX_VALUE, false, false, false, false);
				fct.setModel(new CrazyTableModelImpl(4));
				return fct;
			}
		});
		show(fct);
		return fct;
	}

	@Test
	public void headerClickSortsAndShowsArrow() throws Exception {
		final FixedColumnTable fct = fixedColumnTable();
		final XTable main = fct.getMainTable();
		// main table view columns: Value, Static, Random
		mouse(main, MouseEvent.MOUSE_CLICKED, 1, MouseEvent.BUTTON1);

		// Clicking Static sorts ascending, so EVEN, ODD, EVEN, ODD becomes EVEN, EVEN, ODD, ODD.
		assertEquals("[EVEN, EVEN, ODD, ODD]", onEdt(new Callable<String>() {
			public String call() {
				final List<Object> col = new ArrayList<Object>();
				for (int i = 0; i < 4; i++) {
					col.add(main.getValueAt(i, 1));
				}
				return col.toString();
			}
		}));
		final TableHeaderRenderer r = onEdt(new Callable<TableHeaderRenderer>() {
			public TableHeaderRenderer call() {
				final TableHeaderRenderer r = (TableHeaderRenderer) main.getColumnModel().getColumn(1).getHeaderRenderer();
				// The renderer picks its icon only while rendering, so it is asked to render the
				// Static header before currentIcon is checked.
				r.getTableCellRendererComponent(main, "Static", false, false, -1, 1);
				return r;
			}
		});
		assertSame(r.mAscending, r.currentIcon);
	}

	@Test
	public void popupFiltersAndAggregates() throws Exception {
		final FixedColumnTable fct = fixedColumnTable();
		final XTable main = fct.getMainTable();

		final List<String> items = popup(main, 1);
		assertTrue(items.toString(), items.contains("Filter...") && items.contains("Aggregate..."));
		// These items must not appear for a table built with these flags.
		assertFalse(items.toString(), items.contains("Summarize...") || items.contains("Data Rate...")
				|| items.contains("Refresh") || items.contains("Save..."));

		// group by Static: EVEN (Value 0+2) and ODD (1+3)
		choose("Aggregate...");
		// Index 2 picks the third Collapse button in the editor, and after OK the four rows fold
		// into two groups.
		press(AggregationEditor.class, "Collapse", 2);
		press(AggregationEditor.class, "OK", 0);
		waitFor(rows(main, 2));

		// the filter editor is seeded with the selected cell: Static == ODD
		onEdt(new Callable<Object>() {
			public Object call() {
				// The order of the groups is not fixed, so the test selects whichever row holds
				// ODD, and the filter editor starts from that cell.
				main.changeSelection(main.getValueAt(0, 1).equals("ODD") ? 0 : 1, 1, false, false);
				return null;
			}
		});
		popup(main, 1);
		choose("Filter...");
		press(FilterEditor.class, "OK", 0);
		waitFor(rows(main, 1));
		// The ODD group sums Values 1 and 3 to 4 in view column 0.
		assertEquals(4, ((Number) onEdt(new Callable<Object>() {
			public Object call() {
				return main.getValueAt(0, 0);
			}
		})).intValue());
	}

	@Test
	public void saveThenLoadRestoresFilterAndGrouping() throws Exception {
		// The chain object implements every layer's interface, which is why it is cast to both
		// GroupedByTableModel and FilteredTableModel below.
		final NestedTableModel chain = new SyntheticTableModelImpl().proxyModels(new CrazyTableModelImpl(4), false,
				XTableModelImpl.modelsWithoutSummary);
		final XTable xt = onEdt(new Callable<XTable>() {
			public XTable call() {
				return new XTable(chain, Integer.MAX_VALUE, false, false, false, true);
			}
		});
		show(new JScrollPane(xt));
		final GroupedByTableModel grouped = (GroupedByTableModel) chain;
		final FilteredTableModel filtered = (FilteredTableModel) chain;
		grouped.startSetAggregation();
		// Changes are batched between startSetAggregation and doneSetAggregation. Grouping by
		// column 2 (Static) folds the four rows into EVEN and ODD.
		grouped.setAggregation(0, "One Or Many");
		grouped.setAggregation(1, "Sum");
		grouped.setAggregation(2, "Group By");
		grouped.setAggregation(3, "Sum");
		grouped.doneSetAggregation();
		final NestingFilter filter = new NestingFilterImpl(BooleanOperator.Type.OR);
		filter.addFilter(new FilterImpl("ODD", FilterImpl.ComparisonOperator.Equal));
		// Keeping only ODD leaves one grouped row, which waitFor then waits for.
		filtered.setFilter(2, filter);
		waitFor(rows(xt, 1));

		final File file = File.createTempFile("xtable", ".xml");
		file.deleteOnExit();
		for (final String item : new String[] { "Save...", "Load..." }) {
			// Before loading, the test waits until the save has written the file, then clears the
			// grouping and the filter and waits for all four rows. Loading must therefore restore
			// both.
			if (item.equals("Load...")) {
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return file.length() > 0;
					}
				});
				grouped.clearAggregation();
				filtered.setFilter(2, null);
				waitFor(rows(xt, 4));
			}
			assertTrue(popup(xt, 0).contains(item));
			choose(item);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					for (final Window w : Window.getWindows()) {
						// The chooser sits in a dialog window, so the test searches every window
						// and approves the first showing chooser with the temp file.
						for (final JFileChooser fc : all(w, JFileChooser.class, new ArrayList<JFileChooser>())) {
							if (fc.isShowing()) {
								fc.setSelectedFile(file);
								fc.approveSelection();
								return true;
							}
						}
					}
					return false;
				}
			});
		}
		// One row again shows that the filter on column 2 and the grouping both came back from the
		// file.
		waitFor(rows(xt, 1));
		assertTrue(filtered.isFiltered(2));
		assertTrue(grouped.isAggregated());

		// the editor shows each column's aggregation, so OK with no change keeps a First
		grouped.startSetAggregation();
		// Column 3 is set to First outside the editor. OK with no changes must then keep it, which
		// shows the editor opens with each column's current aggregation.
		grouped.setAggregation(3, "First");
		grouped.doneSetAggregation();
		popup(xt, 0);
		choose("Aggregate...");
		press(AggregationEditor.class, "OK", 0);
		assertTrue(grouped.getAggregation(3) instanceof FirstAggregate);
	}

	@Test
	public void ctrlCCopies() throws Exception {
		final FixedColumnTable fct = fixedColumnTable();
		final XTable main = fct.getMainTable();
		onEdt(new Callable<Object>() {
			public Object call() {
				main.setColumnSelectionAllowed(true);
				// The second call with extend set grows the selection to the 2x2 block of rows A
				// and B in columns Value and Static.
				main.changeSelection(0, 0, false, false);
				main.changeSelection(1, 1, false, true);
				return null;
			}
		});
		// Tabs separate the cells and newlines separate the rows, and trim removes any line end
		// after the last row.
		assertEquals("0\tEVEN\n1\tODD", copy(main).trim());
		// the fixed column's table has the Excel adapter: the whole table with its header line
		final String all = copy(fct.getRowHeaderTable());
		assertTrue(all, all.startsWith("Name\tValue\tStatic\tRandom\nA\t0\tEVEN\t"));
		// The header line plus the four rows A to D give five lines.
		assertEquals(all, 5, all.trim().split("\n").length);
		assertEquals(all, paste()); // the copied table can be pasted again
	}

	@Test
	public void setModelLeavesTheOldModel() throws Exception {
		// After setModel the table must no longer listen to the model it dropped, and setting null
		// detaches it from the second model too.
		final DefaultTableModel first = new DefaultTableModel(2, 2), second = new DefaultTableModel(3, 2);
		final XTable xt = onEdt(new Callable<XTable>() {
			public XTable call() {
				final XTable xt = new XTable(first, Integer.MAX_VALUE, false, false, false, false);
				xt.setModel(second);
				return xt;
			}
		});
		assertEquals(0, first.getTableModelListeners().length);
		onEdt(new Callable<Object>() {
			public Object call() {
				xt.setModel(null);
				return null;
			}
		});
		assertEquals(0, second.getTableModelListeners().length);
	}

	@Test
	public void resizeToDataIgnoresOverlongCells() throws Exception {
		final int[] widths = new int[2];
		onEdt(new Callable<Object>() {
			public Object call() {
				// n takes the values 1 and 40 (step 39), and n / 40 maps them to slots 0 and 1.
				// The test then checks that 1 row and 40 rows of 300-character cells give the same
				// preferred width.
				for (int n = 1; n <= 40; n += 39) {
					final DefaultTableModel m = new DefaultTableModel(new Object[] { "A" }, 0);
					for (int i = 0; i < n; i++) {
						m.addRow(new Object[] { new String(new char[300]).replace('\0', 'W') });
					}
					final XTable xt = new XTable(m, Integer.MAX_VALUE, true, false, false, false);
					xt.resizeToData(true);
					widths[n / 40] = xt.getColumnModel().getColumn(0).getPreferredWidth();
				}
				return null;
			}
		});
		assertEquals(widths[0], widths[1]);
	}

	@Test
	public void clipboardKeepsNonAsciiText() throws Exception {
		final TableClipboardAdapter tca = new TableClipboardAdapter(
				new DefaultTableModel(new Object[][] { { "Z\u00fcrich" } }, new Object[] { "caf\u00e9" }));
		final StringWriter sw = new StringWriter();
		((Reader) tca.getTransferData(tca.getTransferDataFlavors()[0])).transferTo(sw);
		// The header line comes first and each line ends with a newline, and the accented letters
		// must come through unchanged.
		assertEquals("caf\u00e9\nZ\u00fcrich\n", sw.toString());
	}

	private static String copy(final JTable t) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				// Ctrl+C reaches the table only while it owns focus, so the key press is sent
				// after waitFor sees the table focused.
				t.requestFocusInWindow();
				return null;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return t.isFocusOwner();
			}
		});
		onEdt(new Callable<Object>() {
			public Object call() {
				// The clipboard is set to an empty string first, so text left from an earlier copy
				// cannot make the check pass.
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
						new StringSelection(""), null);
				t.dispatchEvent(new KeyEvent(t, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
						InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, KeyEvent.CHAR_UNDEFINED));
				return null;
			}
		});
		return paste();
	}

	/**
	 * Reads the system clipboard as a String when it offers stringFlavor. Otherwise it reads the
	 * Reader of its first flavor one char at a time until read returns -1.
	 */
	private static String paste() throws Exception {
		final Transferable tr = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		final DataFlavor flavor = tr.getTransferDataFlavors()[0];
		if (tr.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			return (String) tr.getTransferData(DataFlavor.stringFlavor);
		}
		final Reader reader = (Reader) tr.getTransferData(flavor);
		final StringWriter sw = new StringWriter();
		for (int c = reader.read(); c >= 0; c = reader.read()) {
			sw.write(c);
		}
		return sw.toString();
	}
}
