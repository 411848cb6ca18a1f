/*
 * Exercises three stores on small model types of the test's own: a JdbcStore on an in-memory
 * HSQLDB connection, a NullStoreImpl, and a FileStore reading a tab-separated temp file. Each
 * store gets the object class and a Factory whose construct receives one row's column values by
 * position, cast in the order the columns were declared. The JDBC tests round-trip objects through
 * save, saveAll, update, remove and load by key. Each JDBC test opens its own named memory
 * database and ends it with SHUTDOWN before closing, so tables do not carry from one test to the
 * next.
 */
package com.telletro.prop.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.telletro.prop.model.table.AbstractListenableObject;
import com.telletro.prop.model.table.IndexedListenableObject;

import java.sql.Connection;
import java.io.File;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.Arrays;

import org.junit.Test;

/**
 * Persistence through a {@link JdbcStore} over an in-memory HSQLDB, and the
 * {@link NullStoreImpl} that keeps nothing.
 */
public class StoreTest {

	/** a stored object of the test's own */
	public static class Trade extends AbstractListenableObject<Trade> implements IndexedListenableObject {
		/**
		 * Final because it is the key: getKey returns it, and the id Field is the one marked true.
		 */
		private final String id;
		/**
		 * Not final, so the test can change it directly before calling update.
		 */
		private Integer qty;

		public Trade(String id, Integer qty) {
			this.id = id;
			this.qty = qty;
		}

		/**
		 * The key the store files this object under; the same string passed to load(Object)
		 * fetches it back.
		 */
		public Object getKey() {
			return id;
		}

		public String getId() {
			return id;
		}

		public Integer getQty() {
			return qty;
		}
	}

	/**
	 * Passes null as the schema, so only the two-argument variant is told where to create the
	 * table.
	 */
	private static JdbcStore<Trade> store(Connection connection) throws Exception {
		return store(connection, null);
	}

	private static JdbcStore<Trade> store(Connection connection, String schema) throws Exception {
		// Two columns, id read through getId and qty through getQty, in that order, kept in a
		// table named trades.
		JdbcStore<Trade> store = new JdbcStore<Trade>(Trade.class, connection, null,
				new Field[] { new Field(Trade.class, "getId", 10, "id", true), new Field(Trade.class, "getQty", 0, "qty", false) },
				"trades", null, schema);
		// Turns a loaded row back into a Trade by position, so its casts must follow the Field
		// array's order: String first, then Integer.
		store.setFactory(new Factory<Trade>() {
			public Trade construct(Object[] values) {
				return new Trade((String) values[0], (Integer) values[1]);
			}

			public Field[] getFields() {
				return null;
			}
		});
		return store;
	}

	@Test
	public void jdbcStoreKeepsObjectsAndNullStoreKeepsNothing() throws Exception {
		// The database name differs per test (store, schema, orders), so one test never sees
		// another's tables in this JVM.
		Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:store", "SA", "");
		try {
			JdbcStore<Trade> store = store(connection);
			store.save(new Trade("t1", 10));
			store.saveAll(Arrays.asList(new Trade("t2", 20), new Trade("t3", 30)));
			// One save plus a saveAll of two gives three rows.
			assertEquals(3, store.load().length);
			Trade t1 = store.load("t1");
			assertEquals(Integer.valueOf(10), t1.getQty());

			// qty is changed on the loaded instance itself, and update writes it back by key, so
			// the next load reads 11.
			t1.qty = 11;
			store.update(t1);
			assertEquals(Integer.valueOf(11), store.load("t1").getQty());
			store.remove(t1);
			// After remove, load by that key returns null rather than throwing.
			assertNull(store.load("t1"));

			// a second store finds the table already there
			assertEquals(2, store(connection).load().length);
		} finally {
			// SHUTDOWN ends the in-memory database and drops its tables before the connection
			// closes.
			connection.createStatement().execute("SHUTDOWN");
			connection.close();
		}

		// Given the class, the empty store still returns a typed Trade array, as the getClass
		// check asserts.
		NullStoreImpl<Trade> nothing = new NullStoreImpl<Trade>(Trade.class);
		nothing.save(new Trade("t4", 40));
		assertEquals(0, nothing.load().length);
		assertEquals(Trade[].class, nothing.load().getClass());
		assertNull(nothing.load("t4"));
	}

	@Test
	public void jdbcStoreCreatesTableInGivenSchema() throws Exception {
		Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:schema", "SA", "");
		try {
			// The schema must exist before the store is built, because the store is told to create
			// its table inside S1.
			connection.createStatement().execute("CREATE SCHEMA S1");
			JdbcStore<Trade> store = store(connection, "S1");
			store.save(new Trade("t1", 10));
			assertEquals(Integer.valueOf(10), store.load("t1").getQty());
		} finally {
			connection.createStatement().execute("SHUTDOWN");
			connection.close();
		}
	}

	/** a stored object with an identity key and an enum field */
	public static class Order {
		public enum Side { BUY, SELL }
		private Integer id;
		private Side side;

		public Order(Integer id, Side side) {
			this.id = id;
			this.side = side;
		}

		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public Side getSide() {
			return side;
		}
	}

	@Test
	public void jdbcStoreSetsIdentityKeyOnSaveAndUpdatesEnumField() throws Exception {
		Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:orders", "SA", "");
		try {
			// The id Field carries an extra true; the test expects save to set the id of an object
			// that starts with a null id.
			JdbcStore<Order> store = new JdbcStore<Order>(Order.class, connection, null, new Field[] {
					new Field(Order.class, "getId", 0, "id", true, true), new Field(Order.class, "getSide", 4, "side", false) },
					"orders", null, null);
			store.setFactory(new Factory<Order>() {
				public Order construct(Object[] values) {
					// side comes back as a String and is turned into the enum with valueOf, so it
					// is kept by name.
					return new Order((Integer) values[0], Order.Side.valueOf((String) values[1]));
				}

				public Field[] getFields() {
					return null;
				}
			});
			Order order = new Order(null, Order.Side.BUY);
			store.save(order);
			assertNotNull(order.getId());
			// Only side changes; update has to find the row by the id save set, leaving one row
			// whose side reads SELL.
			order.side = Order.Side.SELL;
			store.update(order);
			assertEquals(1, store.load().length);
			assertEquals(Order.Side.SELL, store.load()[0].getSide());
		} finally {
			connection.createStatement().execute("SHUTDOWN");
			connection.close();
		}
	}

	@Test
	public void fileStoreReadsLineWithEmptyLastField() throws Exception {
		File file = File.createTempFile("trades", ".tsv");
		file.deleteOnExit();
		// The second line ends with a tab and nothing after it, so its qty column is empty.
		Files.write(file.toPath(), "t1\t5\nt2\t\n".getBytes());
		// One class per column in file order; the empty qty of t2 is expected to come back as
		// null.
		FileStore<Trade> store = new FileStore<Trade>(Trade.class, file, new Class<?>[] { String.class, Integer.class });
		store.setFactory(new Factory<Trade>() {
			public Trade construct(Object[] values) {
				return new Trade((String) values[0], (Integer) values[1]);
			}

			public Field[] getFields() {
				return null;
			}
		});
		assertEquals(Integer.valueOf(5), store.load("t1").getQty());
		// t2 still loads, with a null qty rather than a parse failure.
		assertNull(store.load("t2").getQty());
	}
}
