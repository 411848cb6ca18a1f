/*
 * Tests util's collections and helpers: index lookup in HashedArrayList after edits, insertion
 * positions in SortedHashList, the Arrays add and remove helpers, number formatting to text and to
 * ASCII bytes in Formats, and XRunnable's wait and failure capture.
 */
package com.telletro.prop.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UtilitiesTest {

	@Test
	public void hashedArrayListFindsIndexesAfterSetAddRemoveAndReIndex() {
		List<String> list = new HashedArrayList<String>();
		for (String s : new String[] { "a", "b", "c", "d" })
			list.add(s);
		// After set, add at 0 and remove the list is first, a, x, d; reIndex must then keep
		// indexOf consistent with get at every position.
		list.set(1, "x");
		list.add(0, "first");
		list.remove("c");
		((HashedList<String>) list).reIndex();
		for (int i = 0; i < list.size(); i++)
			assertEquals(i, list.indexOf(list.get(i)));
		// b was replaced by x, so its index entry must be gone.
		assertEquals(-1, list.indexOf("b"));
		assertFalse(list.contains("c"));
		assertTrue(list.contains("x"));
	}

	@Test
	public void sortedHashListKeepsOrderAndReportsPositions() {
		SortedHashList<Integer> list = new SortedHashList<Integer>();
		// add returns the new element's position: 30 at 0, then 10 before it at 0, and 20 between
		// at 1.
		assertEquals(0, list.add(30));
		assertEquals(0, list.add(10));
		assertEquals(1, list.add(20));
		// This 30 equals the one present and is not added; 2 is the existing 30's position, and
		// the size stays three until 20 is removed.
		assertEquals(2, list.add(30));
		assertEquals(1, list.removeValue(20));
		assertEquals(2, list.size());
		assertEquals(Integer.valueOf(30), list.get(1));
		SortedHashList<java.math.BigDecimal> prices = new SortedHashList<java.math.BigDecimal>();
		prices.add(new java.math.BigDecimal("1.0"));
		// 1.00 compares equal to 1.0 but is not equal to it, so it is added, at position 0, making
		// two elements.
		assertEquals(0, prices.add(new java.math.BigDecimal("1.00")));
		assertEquals(2, prices.size());
	}

	@Test
	public void arraysAddAndRemoveElements() {
		// The helpers return new arrays, except that removeFirst of an absent element returns the
		// same array.
		String[] a = Arrays.add(new String[] { "a", "b" }, "c");
		assertArrayEquals(new String[] { "a", "b", "c" }, a);
		assertArrayEquals(new String[] { "a", "c" }, Arrays.removeFirst(a, "b"));
		assertArrayEquals(new String[] { "b", "c" }, Arrays.removeAt(a, 0));
		assertSame(a, Arrays.removeFirst(a, "z"));
		// An int first puts it at the front; an array second appends all its elements.
		assertArrayEquals(new int[] { 0, 1, 2, 3 }, Arrays.add(0, Arrays.add(new int[] { 1 }, new int[] { 2, 3 })));
		assertArrayEquals(new long[] { 1, 2, 3 }, Arrays.add(Arrays.add(new long[] { 1 }, 2L), new long[] { 3 }));
	}

	@Test
	public void asciiFormatsMatchStringValueOf() {
		byte[] b = new byte[32];
		for (long n : new long[] { 0, 7, -42, 1234567, -9876543210L }) {
			// Digits start at offset 2 and the returned length counts the bytes written, so that
			// slice must equal String.valueOf.
			int len = Formats.formatAsciiInteger(b, n, 2, 0, 0);
			assertEquals(String.valueOf(n), new String(b, 2, len));
		}
		// Each case is value, decimals, expected: 12.349 to two places rounds to 12.35, and 0.96
		// to one place carries to 1.0.
		double[][] cases = { { 3.25, 2, 3.25 }, { -0.5, 1, -0.5 }, { 12.349, 2, 12.35 }, { 0.96, 1, 1.0 }, { -7.125, 3, -7.125 } };
		for (double[] c : cases) {
			java.util.Arrays.fill(b, (byte) 0);
			int len = Formats.formatAsciiDecimal(b, c[0], (int) c[1], 2, 0, 0);
			assertEquals(String.valueOf(c[2]), new String(b, 2, len));
		}
	}

	@Test
	public void formatsCarryPastCommasAndSignsPadAndShowPartialTicks() {
		// Rounding 1999.996 to two places carries into a new digit and past the thousands comma.
		assertEquals("2,000.00", Formats.formatDecimal(1999.996, 2));
		assertEquals("-10.00", Formats.formatDecimal(-9.996, 2));
		// With a 1/32 tick, 16.5 thirty-seconds past 99 prints as 99-16 with + for the half tick,
		// and 16.75 with the three-quarters sign.
		assertEquals("99-16+", Formats.formatDecimal(99 + 16.5 / 32, 2, 1 / 32.0));
		assertEquals("99-16\u00be", Formats.formatDecimal(99 + 16.75 / 32, 2, 1 / 32.0));
		// -99.5 is exactly 16/32 past 99, so there is no partial tick and a space fills that
		// place.
		assertEquals("-99-16 ", Formats.formatDecimal(-99.5, 2, 1 / 32.0));
		byte[] b = new byte[16];
		// 6 in the fourth argument pads 42 with zeros to six digits, against 0 in the calls above.
		assertEquals("000042", new String(b, 2, Formats.formatAsciiInteger(b, 42, 2, 6, 0)));
		assertEquals("10.0", new String(b, 2, Formats.formatAsciiDecimal(b, 9.96, 1, 2, 0, 0)));
		assertEquals("-10.0", new String(b, 2, Formats.formatAsciiDecimal(b, -9.96, 1, 2, 0, 0)));
		// The last argument 1 adds thousands commas, against 0 above, and -1999.96 rounds to
		// -2000.0.
		assertEquals("-2,000.0", new String(b, 2, Formats.formatAsciiDecimal(b, -1999.96, 1, 2, 0, 1)));
	}

	@Test
	public void xRunnableWaitsForItsTaskAndKeepsItsFailure() throws Exception {
		final CountDownLatch go = new CountDownLatch(1);
		// Blocks on go, then throws, so waitForTask can be checked both before and after the task
		// ends.
		XRunnable task = new XRunnable(new Runnable() {
			public void run() {
				try {
					go.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				throw new IllegalStateException("boom");
			}
		});
		Thread t = new Thread(task);
		t.start();
		// False while the task is still running after 100 ms.
		assertFalse(task.waitForTask(100));
		go.countDown();
		assertTrue(task.waitForTask(10000));
		// The exception thrown in run is kept and returned by getThrowable rather than lost with
		// the thread.
		assertEquals("boom", task.getThrowable().getMessage());
		t.join(5000);
	}
}
