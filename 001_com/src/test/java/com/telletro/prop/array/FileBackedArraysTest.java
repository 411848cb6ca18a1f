/*
 * These tests cover the array classes that keep their values in memory, in paged files, or in one
 * shared file. They check paging out and back, growing an array past its neighbours under all four
 * mapped/compact settings, and reusing a freed array. They also check write/read round trips that
 * append or take their width from the stream, zeroing of reused heap blocks, and Java
 * serialisation of a large byte array filled through its append iterator.
 */
package com.telletro.prop.array;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telletro.prop.io.Bits;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileBackedArraysTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void doubleFilePagesValuesOutToTheFileAndBack() throws Exception {
		// 4 doubles a page, at most 2 pages in memory: most pages go through the file
		DoubleFile df = new DoubleFile(tmp.newFile(), 4, 2, 0);
		// 40 values fill 10 pages, so while they are set at least 8 pages must be written out, and
		// reading from index 0 brings them back from the file.
		for (int i = 0; i < 40; i++) {
			df.setAt(i, i * 1.5);
		}
		for (int i = 0; i < 40; i++) {
			// The delta is 0 because every value must come back bit for bit after passing through
			// the file.
			assertEquals(i * 1.5, df.getAt(i), 0);
		}
		df.close();
	}

	@Test
	public void fileFactoryKeepsValuesWhenAnArrayGrowsPastTheFile() throws Exception {
		// The same checks run for all four combinations of memory-mapped and compact file access.
		for (boolean mapped : new boolean[] { true, false }) {
			for (boolean compact : new boolean[] { true, false }) {
				String how = "mapped=" + mapped + " compact=" + compact;
				// Every array allocated here lives in one file that starts with 8 places.
				OneDimDoubleArrayFileFactory f = new OneDimDoubleArrayFileFactory(tmp.newFile(), 8, mapped, compact);
				OneDimDoubleArray a = f.allocate(2);
				OneDimDoubleArray b = f.allocate(2);
				a.setAt(0, 1.25);
				a.setAt(1, -3.5);
				b.setAt(0, 7.75);
				// NaN is stored to check that the raw double bits survive a move; it is checked
				// with isNaN, since NaN never equals itself.
				b.setAt(1, Double.NaN);
				a.setAt(20, 2.5); // a outgrows the file's first 8 places, b moves up
				assertEquals(how, 1.25, a.getAt(0), 0);
				assertEquals(how, -3.5, a.getAt(1), 0);
				// Index 10 lies in the gap between the old end and the new value, so it reads 0.0.
				assertEquals(how, 0.0, a.getAt(10), 0);
				assertEquals(how, 2.5, a.getAt(20), 0);
				assertEquals(how, 7.75, b.getAt(0), 0);
				assertTrue(how, Double.isNaN(b.getAt(1)));
				// The freed b is handed back for the next request of the same size. It starts
				// empty, with size 0 and 0.0 at index 0 instead of its old 7.75.
				f.free(b);
				OneDimDoubleArray c = f.allocate(2);
				assertSame(how, b, c);
				assertEquals(how, 0, c.size());
				assertEquals(how, 0.0, c.getAt(0), 0);
				// Each combination closes its own factory over a fresh temporary file.
				f.close();
			}
		}
	}

	@Test
	public void fileFactoryMovesTheWholeOfANeighbourOfAGrownArray() throws Exception {
		for (boolean mapped : new boolean[] { true, false }) {
			for (boolean compact : new boolean[] { true, false }) {
				// With 64 places, a, b and c sit one after another: a takes 4, b takes 8 and c
				// takes 4.
				OneDimDoubleArrayFileFactory f = new OneDimDoubleArrayFileFactory(tmp.newFile(), 64, mapped, compact);
				// Only b[0] and c's four places get values, so every other place in b starts at 0.
				OneDimDoubleArray a = f.allocate(4), b = f.allocate(8), c = f.allocate(4);
				b.setAt(0, 1);
				for (int i = 0; i < 4; i++)
					c.setAt(i, 70 + i);
				a.setAt(4, 1); // a grows from 4 to 10: b and c move up 6 places
				// After the move, b's places 1 to 7 must still read 0. This shows the whole of b
				// moved as one block, and none of c's 70..73 or a's new value show through in b.
				for (int i = 1; i < 8; i++)
					assertEquals("mapped=" + mapped + " compact=" + compact, 0.0, b.getAt(i), 0);
				f.close();
			}
		}
	}

	@Test
	public void smallByteArrayReadAppendsAfterItsRows() throws Exception {
		// Two rows of two bytes are written, then read back onto the same object.
		SmallTwoDimByteArray a = new SmallTwoDimByteArray(0, 2);
		a.setAt(0, new byte[] { 1, 2 });
		a.setAt(1, new byte[] { 3, 4 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		a.write(new DataOutputStream(bytes));
		// Reading appends rather than replaces: 2 rows become 4, and rows 2 and 3 repeat rows 0
		// and 1. So (1,0) is 3 and (3,1) is 4.
		a.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(4, a.size());
		assertEquals(3, a.getAt(1, 0));
		assertEquals(4, a.getAt(3, 1));
	}

	@Test
	public void intArrayReadTakesTheWidthItWasWrittenWith() throws Exception {
		LargeTwoDimIntArray wide = new LargeTwoDimIntArray(3);
		wide.setAt(0, new int[] { 7, 8, 9 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		wide.write(new DataOutputStream(bytes));
		// back is built with width 1, but reading must adopt the width 3 stored in the stream, so
		// the row comes back as all three ints.
		LargeTwoDimIntArray back = new LargeTwoDimIntArray(1);
		back.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertTrue(Arrays.equals(new int[] { 7, 8, 9 }, back.getAt(0)));
	}

	@Test
	public void heapBlockAllocatedAtTheEndStartsAtZero() throws Exception {
		// The heap hands out blocks from one SmallOneDimDoubleArray. a is the last block, so
		// freeing it and allocating again reuses the same places.
		OneDimDoubleArrayHeap heap = new OneDimDoubleArrayHeap(new SmallOneDimDoubleArray());
		OneDimDoubleArray a = heap.allocate(2);
		a.setAt(1, 5.5);
		heap.free(a);
		// The 5.5 left at index 1 by the freed block must not show in the new one.
		assertEquals(0.0, heap.allocate(2).getAt(1), 0);
	}

	@Test
	public void largeByteArrayAppendedIteratedAndSerialised() throws Exception {
		// The working directory is listed first, so cleanup removes only the TEMP files this test
		// created.
		Set<String> before = new HashSet<String>(Arrays.asList(new File(".").list()));
		// The page size is static. 160 bytes with 16-byte rows gives 10 rows a page, so 95 rows
		// fill 9 pages and 5 rows of a tenth.
		LargeTwoDimByteArray.setReasonablePageSizeInBytes(16 * 10); // 10 rows a page
		try {
			// Each 16-byte row holds a double at offset 0 and a long at offset 8.
			LargeTwoDimByteArray ltd = new LargeTwoDimByteArray(16);
			// The append iterator is driven as next, get, fill, set for each row, then done once
			// at the end.
			TwoDimByteArray.ByteIterator itr = ltd.appendIterator();
			for (int i = 0; i < 95; i++) {
				itr.next();
				byte[] b = itr.get();
				Bits.putDouble(b, 0, i / 4.0);
				Bits.putLong(b, 8, -i);
				itr.set(b);
			}
			// done is called before the array is used in any other way.
			itr.done();

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bytes);
			// The array goes through Java serialisation, and back is a separate copy built from
			// the stream bytes.
			oos.writeObject(ltd);
			oos.close();
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			LargeTwoDimByteArray back = (LargeTwoDimByteArray) ois.readObject();
			ois.close();

			assertEquals(95, back.size());
			itr = back.readIterator();
			for (int i = 0; i < 95; i++) {
				itr.next();
				byte[] b = itr.get();
				assertEquals(i / 4.0, Bits.getDouble(b, 0), 0);
				assertEquals(-i, Bits.getLong(b, 8));
			}
			itr.done();

			// the rows read onto rows already held are all counted
			bytes.reset();
			// The original 95 rows are written with the data stream form, then read onto back,
			// which already holds 95 rows.
			ltd.write(new DataOutputStream(bytes));
			back.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			assertEquals(190, back.size());
			// Row 189 is the 95th row read, the one written with i = 94, so its long is -94.
			assertEquals(-94, Bits.getLong(back.getAt(189), 8));
		} finally {
			// The static override is cleared in finally, so later tests get the page size chosen
			// without one.
			LargeTwoDimByteArray.setReasonablePageSizeInBytes(null);
			// the arrays keep their pages in temporary files in the working directory
			for (String name : new File(".").list()) {
				// Only entries that are new since the start and start with TEMP are deleted.
				if (!before.contains(name) && name.startsWith("TEMP")) {
					new File(name).delete();
				}
			}
		}
	}
}
