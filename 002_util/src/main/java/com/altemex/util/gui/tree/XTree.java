/*
 * JTree subclass that starts with an empty tree. Its inner SelectionRetainer wraps a TreeModel,
 * forwards its queries and re-sends its events to the retainer's own listeners. When the structure
 * changes, it saves the tree's selection path before notifying and restores it afterwards.
 */
package com.altemex.util.gui.tree;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class XTree extends JTree {
	public XTree() {
		super(new Object[0]);
	}
	
	/**
	 * Inner class, so it can read and set the enclosing tree's selection around structure changes.
	 */
	private class SelectionRetainer implements TreeModel, TreeModelListener {
		private final TreeModel myTreeModel;
		/**
		 * The event methods hold this set's lock while iterating over it.
		 */
		private final Set<TreeModelListener> listeners = new HashSet<TreeModelListener>();
		
		SelectionRetainer(TreeModel treeModel) {
			this.myTreeModel = treeModel;
			// Registers in the constructor, so events from the wrapped model arrive here as soon
			// as the retainer exists.
			treeModel.addTreeModelListener(this);
		}
		
		@Override
		public Object getRoot() { return myTreeModel.getRoot(); }

		@Override
		public Object getChild(Object parent, int index) {
			return myTreeModel.getChild(parent, index);
		}

		@Override
		public int getChildCount(Object parent) {
			return myTreeModel.getChildCount(parent);
		}

		@Override
		public boolean isLeaf(Object node) {
			return myTreeModel.isLeaf(node);
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
			myTreeModel.valueForPathChanged(path, newValue);
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			return myTreeModel.getIndexOfChild(parent, child);
		}

		@Override
		public void addTreeModelListener(TreeModelListener l) {
			listeners.add(l);
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l) {
			listeners.remove(l);
		}

		@Override
		public void treeNodesChanged(TreeModelEvent e) {
			synchronized(listeners) {
				for(Iterator<TreeModelListener> itr = listeners.iterator(); itr.hasNext();) {
					TreeModelListener l = itr.next();
					l.treeNodesChanged(e);
				}
			}
		}

		@Override
		public void treeNodesInserted(TreeModelEvent e) {
			synchronized(listeners) {
				for(Iterator<TreeModelListener> itr = listeners.iterator(); itr.hasNext();) {
					TreeModelListener l = itr.next();
					l.treeNodesInserted(e);
				}
			}			
		}

		@Override
		public void treeNodesRemoved(TreeModelEvent e) {
			synchronized(listeners) {
				for(Iterator<TreeModelListener> itr = listeners.iterator(); itr.hasNext();) {
					TreeModelListener l = itr.next();
					l.treeNodesRemoved(e);
				}
			}			
		}

		@Override
		public void treeStructureChanged(TreeModelEvent e) {
			// A structure change can make listeners such as the tree's UI drop the selection, so
			// the path is read before notifying and set back afterwards. The restore works if the
			// new structure still holds nodes equal to those on the path; when nothing was
			// selected, null is passed back and the selection stays empty.
			TreePath tp = getSelectionPath();
			synchronized(listeners) {
				for(Iterator<TreeModelListener> itr = listeners.iterator(); itr.hasNext();) {
					TreeModelListener l = itr.next();
					l.treeStructureChanged(e);
				}
			}
			setSelectionPath(tp);
		}

	}
	
	/**
	 * Hands the model to JTree unchanged.
	 */
	public void setModel(TreeModel treeModel) {
		super.setModel(treeModel);
	}
}
