/*
 * Exercises table models whose rows are Leg objects. An indexed model loads its rows from a
 * tab-separated FileStore through a Factory. Columns are addressed by getter-path strings such as
 * "getName.length", and a change to one object must update only its own row. The tests also check
 * that removals reach an ObjectListListener and which path columns accept edits. In Leg, setName
 * fires a change event and setPicked fires none.
 */
package com.telletro.prop.model.table;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telletro.prop.model.table.RenderableTableModel.ColumnType;
import com.telletro.prop.persistence.Factory;
import com.telletro.prop.persistence.Field;
import com.telletro.prop.persistence.FileStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Objects as rows: an indexed object list loaded from a tab-separated
 * {@link FileStore}, a getter-path column, and a change to an object
 * updating its row.
 */
public class ObjectListTableModelTest {

	/** a row object of the test's own */
	public static class Leg extends AbstractListenableObject<Leg> implements IndexedListenableObject {
		/**
		 * Taken from the first tab-separated field of each loaded line; getByKey("b") below finds
		 * the Leg built from the "b" line.
		 */
		private final String key;
		private String name;
		private boolean picked;

		public Leg(String key, String name) {
			this.key = key;
			this.name = name;
		}

		public Object getKey() {
			return key;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
			// The event names the getName getter; the first test expects it to update both the
			// Name column and the getName.length column of this row.
			fireObjectChanged(this, new ColumnKeyImpl("getName"), true);
		}

		public boolean isPicked() {
			return picked;
		}

		public void setPicked(boolean picked) {
			// No event is fired here; the last test reads the value back directly through
			// getValueAt.
			this.picked = picked;
		}
	}

	@Test
	public void loadsRowsFollowsGetterPathsAndUpdatesChangedRow() throws Exception {
		File file = File.createTempFile("legs", ".tsv");
		file.deleteOnExit();
		// Two lines, each holding a key and a name separated by a tab.
		Files.write(file.toPath(), "a\tapple\nb\tbanana\n".getBytes());
		// The class array gives the type of each field in a line, both String here, and the
		// factory below turns those values into a Leg.
		FileStore<Leg> store = new FileStore<Leg>(Leg.class, file, new Class<?>[] { String.class, String.class });
		store.setFactory(new Factory<Leg>() {
			public Leg construct(Object[] values) {
				return new Leg((String) values[0], (String) values[1]);
			}

			public Field[] getFields() {
				return null;
			}
		});
		IndexedObjectListTableModelImpl<Leg> model = new IndexedObjectListTableModelImpl<Leg>(Leg.class, store, true);
		// The path calls getName and then length, so the row "banana" shows 6.
		model.addColumn("Length", "getName.length", null, ColumnType.Quantity);
		int columns = model.getColumnCount();
		// removeColumn reports whether a column of that name existed: true the first time, false
		// once it is gone, and the column count drops by one.
		assertTrue(model.removeColumn("Key"));
		assertFalse(model.removeColumn("Key"));
		assertEquals(columns - 1, model.getColumnCount());
		int name = model.indexOfColumn("Name");
		// The added path column was appended, so it is the last one after the removal.
		int length = model.getColumnCount() - 1;
		// Rows are read only now, after the columns are set up, giving the two rows of the file.
		model.load();
		assertEquals(2, model.getRowCount());

		Leg b = model.getByKey("b");
		int row = model.indexOf(b);
		assertEquals("banana", model.getValueAt(row, name));
		assertEquals(6, model.getValueAt(row, length));
		// An unknown key yields null rather than an exception.
		assertNull(model.getByKey("zz"));

		final List<int[]> updates = new ArrayList<int[]>();
		model.addTableModelListener(e -> updates.add(new int[] { e.getType(), e.getFirstRow(), e.getColumn() }));
		// The listener records the type, first row and column of each event that this one setName
		// causes.
		b.setName("kiwi");
		assertEquals("kiwi", model.getValueAt(row, name));
		assertEquals(4, model.getValueAt(row, length));
		// One UPDATE event for each column that depends on the name, both on the changed row:
		// "kiwi" has length 4.
		assertEquals(2, updates.size());
		for (int[] u : updates) {
			assertEquals(javax.swing.event.TableModelEvent.UPDATE, u[0]);
			assertEquals(row, u[1]);
			assertTrue(u[2] == name || u[2] == length);
		}
	}

	@Test
	public void removedObjectsReachTheObjectListListener() {
		ObjectListTableModelImpl<Leg> model = new ObjectListTableModelImpl<Leg>(Leg.class, true);
		Leg a = new Leg("a", "apple"), b = new Leg("b", "banana"), c = new Leg("c", "cherry");
		// Rows 0, 1 and 2 hold a, b and c.
		model.addAll(asList(a, b, c));
		final List<Leg> removed = new ArrayList<Leg>();
		model.addListener(new ObjectListListener<Leg>() {
			public void objectAdded(Leg added) {
			}

			public void objectRemoved(Leg leg) {
				removed.add(leg);
			}

			public void objectUpdated(Leg changed) {
			}
		});
		model.addColumn("Upper", "getName.toUpperCase", new Object[0], ColumnType.Unknown);
		assertTrue(model.removeColumn("Name"));
		// remove(0) takes a, leaving [b, c]; remove(1) then takes c, and the next remove(0) takes
		// b, so the list is empty.
		model.remove(0);
		model.remove(1); // the last row
		model.remove(0);
		model.addAll(asList(a, b));
		// The expected list holds only one more a, from retainAll, so adding a while it is already
		// present leaves a single a row.
		model.addAll(asList(a));
		model.retainAll(asList(b));
		// retainAll has reported a and clear reports b, completing a, c, b, a, b.
		model.clear();
		assertEquals(asList(a, c, b, a, b), removed);
	}

	@Test
	public void pathEndingInToStringIsReadOnlyAndIsGetterIsEditable() {
		ObjectListTableModelImpl<Leg> model = new ObjectListTableModelImpl<Leg>(Leg.class, true);
		model.addAll(asList(new Leg("a", "apple")));
		model.addColumn("Text", "getName.toString", new Object[0], ColumnType.Unknown);
		// A path ending in toString gives a column that cannot be edited.
		assertFalse(model.isCellEditable(0, model.getColumnCount() - 1));
		model.addColumn("Picked", "isPicked", new Object[0], ColumnType.Unknown);
		int picked = model.getColumnCount() - 1;
		// An is-getter column accepts edits, and the value read back shows the write reached the
		// Leg.
		model.setValueAt(true, 0, picked);
		assertEquals(true, model.getValueAt(0, picked));
	}
}
