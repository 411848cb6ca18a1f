/*
 * Randomly checks SimpleList2Impl, a sorted set of model indexes with view positions, against an
 * ArrayList kept sorted by hand. Seed 7 makes the 400 steps of adds, removals by view or by model
 * index, and promotes repeatable. After each step the sizes must match, and every value 0 to 1999
 * must have the same view index as plain.indexOf, which is -1 where the value is absent.
 */
package com.telletro.prop.model.table;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class SimpleList2ImplTest {

	/** random adds, removes (by model and by view index) and promotes, checked against a plain sorted list */
	@Test
	public void staysInStepWithASortedListThroughRemovesAndPromotes() {
		SimpleList2Impl list = new SimpleList2Impl();
		List<Integer> plain = new ArrayList<Integer>();
		Random random = new Random(7);
		for (int step = 0; step < 400; step++) {
			int op = random.nextInt(4), value = random.nextInt(100);
			// An add is also forced when the list is empty, since the other operations pick an
			// existing entry; a duplicate add leaves one entry.
			if (op == 0 || plain.isEmpty()) {
				list.addModelIndex(value);
				if (!plain.contains(value))
					plain.add(value);
				Collections.sort(plain);
			} else if (op == 1) {
				int key = random.nextInt(plain.size());
				// removeViewIndex returns the model index that stood at that view position.
				assertEquals((int) plain.remove(key), list.removeViewIndex(key));
			} else if (op == 2) {
				Integer removed = plain.remove(random.nextInt(plain.size()));
				list.removeModelIndex(removed);
			} else {
				// A promote shifts every value at or above value up by 1 to 3. Values start below
				// 100 and grow at most 3 per step, so 99 + 3 × 400 = 1299 stays under the 2000
				// passed and checked.
				int amount = 1 + random.nextInt(3);
				list.promoteModelIndexes(value, amount, 2000);
				for (int i = 0; i < plain.size(); i++)
					if (plain.get(i) >= value)
						plain.set(i, plain.get(i) + amount);
			}
			assertEquals("step " + step, plain.size(), list.size());
			for (int v = 0; v < 2000; v++)
				assertEquals("step " + step + " value " + v, plain.indexOf(v), list.getViewIndex(v));
		}
	}
}
