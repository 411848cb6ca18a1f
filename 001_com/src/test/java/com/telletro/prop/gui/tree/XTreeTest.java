/*
 * Checks that tree-model events passed through an EventQueuingTreeModel reach listeners of the
 * XTree's model in order, and that a structure change leaves the XTree's selection as it was.
 * Events arrive on another thread, so the listener pushes text into a blocking queue that the test
 * polls with a timeout.
 */
package com.telletro.prop.gui.tree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class XTreeTest {

	@Test
	public void queuedTreeEventsReachTheTreeWhichKeepsItsSelection() throws Exception {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("root"), a = new DefaultMutableTreeNode("a");
		root.add(a);
		DefaultTreeModel model = new DefaultTreeModel(root);
		XTree tree = new XTree();
		tree.setModel(new EventQueuingTreeModel(true, Thread.NORM_PRIORITY, model));
		final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
		// The listener is added to the queuing model the tree holds, not to model, so only
		// forwarded events are recorded.
		tree.getModel().addTreeModelListener(new TreeModelListener() {
			public void treeNodesChanged(TreeModelEvent e) {
			}
			public void treeNodesInserted(TreeModelEvent e) {
				seen.add("inserted " + e.getChildren()[0] + " at " + e.getChildIndices()[0]);
			}
			public void treeNodesRemoved(TreeModelEvent e) {
			}
			public void treeStructureChanged(TreeModelEvent e) {
				seen.add("structure");
			}
		});
		TreePath selected = new TreePath(new Object[] { root, a });
		tree.setSelectionPath(selected);
		model.insertNodeInto(new DefaultMutableTreeNode("b"), root, 1);
		// poll returns null after 10 seconds without an event, which fails the comparison.
		assertEquals("inserted b at 1", seen.poll(10, TimeUnit.SECONDS));
		// The structure change is fired before the second insert, and both must come out in that
		// order.
		model.nodeStructureChanged(root);
		model.insertNodeInto(new DefaultMutableTreeNode("c"), root, 2);
		assertEquals("structure", seen.poll(10, TimeUnit.SECONDS));
		assertEquals("inserted c at 2", seen.poll(10, TimeUnit.SECONDS));
		// The selection root/a, set before the structure change, must still be the selection.
		assertEquals(selected, tree.getSelectionPath());
	}
}
