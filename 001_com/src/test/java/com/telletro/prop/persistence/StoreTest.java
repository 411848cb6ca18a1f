package com.telletro.prop.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telletro.prop.model.table.AbstractListenableObject;
import com.telletro.prop.model.table.IndexedListenableObject;

import java.sql.Connection;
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
		private final String id;
		private Integer qty;

		public Trade(String id, Integer qty) {
			this.id = id;
			this.qty = qty;
		}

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

	private static JdbcStore<Trade> store(Connection connection) throws Exception {
		JdbcStore<Trade> store = new JdbcStore<Trade>(Trade.class, connection, null,
				new Field[] { new Field(Trade.class, "getId", 10, "id", true), new Field(Trade.class, "getQty", 0, "qty", false) },
				"trades", null, null);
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
		Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:store", "SA", "");
		try {
			JdbcStore<Trade> store = store(connection);
			store.save(new Trade("t1", 10));
			store.saveAll(Arrays.asList(new Trade("t2", 20), new Trade("t3", 30)));
			assertEquals(3, store.load().length);
			Trade t1 = store.load("t1");
			assertEquals(Integer.valueOf(10), t1.getQty());

			t1.qty = 11;
			store.update(t1);
			assertEquals(Integer.valueOf(11), store.load("t1").getQty());
			store.remove(t1);
			assertNull(store.load("t1"));

			// a second store finds the table already there
			assertEquals(2, store(connection).load().length);
		} finally {
			connection.createStatement().execute("SHUTDOWN");
			connection.close();
		}

		NullStoreImpl<Trade> nothing = new NullStoreImpl<Trade>(Trade.class);
		nothing.save(new Trade("t4", 40));
		assertEquals(0, nothing.load().length);
		assertEquals(Trade[].class, nothing.load().getClass());
		assertNull(nothing.load("t4"));
	}
}
