package com.telletro.prop.gui.table;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * Gives the header of a {@link JTable} a pop-up menu, shown on the platform's
 * pop-up trigger, with one item per label. Choosing an item calls its
 * {@link TableColumnChooserListener} for the column under the click, passing
 * the view column and then the model column.
 */
public class TableColumnChooser extends MouseAdapter {
	private final JTable table;
	private final JPopupMenu popup = new JPopupMenu();
	private final Map<String, JMenuItem> items = new HashMap<String, JMenuItem>();
	private Point point;
	private int viewColumn;

	private TableColumnChooser(final JTable table) {
		this.table = table;
	}

	/**
	 * Installs a chooser on the header of a table.
	 * 
	 * @param table
	 *            table whose header gets the pop-up menu
	 * @return the chooser, to which items are added
	 */
	public static TableColumnChooser install(final JTable table) {
		final TableColumnChooser chooser = new TableColumnChooser(table);
		table.getTableHeader().addMouseListener(chooser);
		return chooser;
	}

	/**
	 * Appends an item to the pop-up menu.
	 * 
	 * @param label
	 *            text of the item
	 * @param listener
	 *            called with the column under the click when the item is chosen
	 */
	public void addListener(final String label, final TableColumnChooserListener listener) {
		final JMenuItem item = new JMenuItem(label);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				listener.columnClicked(table, point, viewColumn, table.convertColumnIndexToModel(viewColumn));
			}
		});
		items.put(label, item);
		popup.add(item);
	}

	/**
	 * Shows or hides the item with the given label.
	 */
	public void setVisible(final String label, final boolean visible) {
		items.get(label).setVisible(visible);
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		showPopup(e);
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		showPopup(e);
	}

	private void showPopup(final MouseEvent e) {
		if (e.isPopupTrigger()) {
			final int column = table.columnAtPoint(e.getPoint());

			if (column >= 0) {
				point = e.getPoint();
				viewColumn = column;
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}
}
