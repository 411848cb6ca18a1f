/*
 * Checks table adapters over a 3×3 model: one that hides a column, one that hides the first row
 * and shifts event rows, one that adds a numbering column, a list view of one column, and
 * compressed row copies that survive Java serialization. Each adapter reads the same base model
 * and follows its changes.
 */
package com.telletro.prop.model.table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telletro.prop.model.list.ListTableModel;
import com.telletro.prop.rmi.CompressedObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

/**
 * Adapters that show part of, or more than, a small model.
 */
public class AdaptersTest {

	/**
	 * Three rows a, b and c, with columns name, qty and px.
	 */
	private static DefaultTableModel base() {
		return new DefaultTableModel(new Object[][] { { "a", 1, 1.5 }, { "b", 2, 2.5 }, { "c", 3, 3.5 } },
				new Object[] { "name", "qty", "px" });
	}

	@Test
	public void hiddenColumnHiddenRowLineNumbersAndList() {
		DefaultTableModel base = base();

		// Hiding column 1 (qty) moves px to index 1, so (1, 1) reads base (1, 2) = 2.5.
		HiddenColumnTableModel noQty = new HiddenColumnTableModel(base, 1);
		assertEquals(2, noQty.getColumnCount());
		assertEquals("px", noQty.getColumnName(1));
		assertEquals(2.5, noQty.getValueAt(1, 1));

		// The first row is hidden, so adapter row r reads base row r + 1.
		HiddenRowTableModel noFirst = new HiddenRowTableModel(base);
		final List<TableModelEvent> events = new ArrayList<TableModelEvent>();
		noFirst.addTableModelListener(e -> {
			if (e.getType() == TableModelEvent.UPDATE) {
				events.add(e);
			}
		});
		assertEquals(2, noFirst.getRowCount());
		assertEquals("b", noFirst.getValueAt(0, 0));
		base.setValueAt("z", 2, 0);
		// Base row 2 changed and is reported as adapter row 1.
		assertEquals(1, events.get(0).getFirstRow());
		assertEquals("z", noFirst.getValueAt(1, 0));
		// a change from the hidden row, or of the whole table, is no header-row event
		base.fireTableRowsUpdated(0, 1);
		// Base rows 0 to 1 cover the hidden row and base row 1, so they are reported as rows 0 to
		// 0.
		assertEquals(0, events.get(1).getFirstRow());
		assertEquals(0, events.get(1).getLastRow());
		base.fireTableDataChanged();
		assertEquals(0, events.get(2).getFirstRow());
		// A whole-table change keeps first row 0 and last row Integer.MAX_VALUE, as
		// DefaultTableModel fires it.
		assertEquals(Integer.MAX_VALUE, events.get(2).getLastRow());

		LineNumberTableModel numbered = new LineNumberTableModel(base);
		// The extra column 0, "row", numbers rows from 1, so row 2 shows 3; the base columns move
		// one to the right.
		assertEquals(4, numbered.getColumnCount());
		assertEquals("row", numbered.getColumnName(0));
		assertEquals(3, numbered.getValueAt(2, 0));
		assertEquals("qty", numbered.getColumnName(2));
		assertEquals(3, numbered.getValueAt(2, 2));
		// Over the row-hiding model, the numbering column has a null rendering hint.
		assertEquals(null, new LineNumberTableModel(noFirst).getRenderingHint(0));

		// Lists the base's column 0, one element per row.
		ListTableModel list = new ListTableModel(base, 0);
		final List<ListDataEvent> listEvents = new ArrayList<ListDataEvent>();
		list.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				listEvents.add(e);
			}

			public void intervalRemoved(ListDataEvent e) {
				listEvents.add(e);
			}

			public void contentsChanged(ListDataEvent e) {
				// A copy of each contents event is kept, holding its source, type and indices.
				listEvents.add(new ListDataEvent(e.getSource(), ListDataEvent.CONTENTS_CHANGED, e.getIndex0(), e.getIndex1()));
			}
		});
		base.addRow(new Object[] { "d", 4, 4.5 });
		assertEquals(4, list.getSize());
		assertEquals("d", list.getElementAt(3));
		// Adding base row 3 is reported as an interval added at index 3.
		assertEquals(ListDataEvent.INTERVAL_ADDED, listEvents.get(0).getType());
		assertEquals(3, listEvents.get(0).getIndex0());
		base.removeRow(3);
		assertEquals(ListDataEvent.INTERVAL_REMOVED, listEvents.get(1).getType());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void rowOrientedCompressedRowsSurviveSerialization() throws Exception {
		// Column names come back as a String array in base order.
		RowOrientedTableModelImpl rows = new RowOrientedTableModelImpl(base(), false);
		assertArrayEquals(new String[] { "name", "qty", "px" }, rows.getColumnNames());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// The arguments 1, 2 select rows b and c; the CompressedObject is written and read back
		// with object streams, and getPayload yields the rows.
		out.writeObject(rows.getCompressedValuesAt(1, 2));
		out.close();
		Object[][] copy = ((CompressedObject<Object[][]>) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject()).getPayload();
		assertArrayEquals(new Object[][] { { "b", 2, 2.5 }, { "c", 3, 3.5 } }, copy);
	}
}
