/*
 * Wraps another TreeModel and re-sends its change events to this object's own listeners. setModel
 * registers this object as a listener on the wrapped model. Each incoming callback wraps its event
 * with a type code and hands it to the superclass through fireEvent. dispatchEvent takes such a
 * wrapper, uses the code to pick the matching listener method and calls it on every registered
 * listener. Tree queries go straight to the wrapped model.
 */
package com.altemex.util.gui.tree;

import com.altemex.util.EventQueuingModelImpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class EventQueuingTreeModel extends EventQueuingModelImpl<Object> implements TreeModel, TreeModelListener {
	
	/**
	 * Listeners of this wrapper, not of the wrapped model; dispatchEvent holds the set's lock
	 * while iterating, so add and remove calls from other threads wait until a dispatch ends.
	 */
	private Set<TreeModelListener> listeners = Collections.synchronizedSet(new HashSet<TreeModelListener>());
	private TreeModel model;
	
	public EventQueuingTreeModel(boolean daemon, int threadPriority, TreeModel model) {
		super(daemon, threadPriority, Object.class);
		// Registers this object on the wrapped model, so that model's changes reach the tree
		// callbacks below.
		setModel(model);
	}

	/**
	 * @return the model
	 */
	public TreeModel getModel() {
		return model;
	}

	/**
	 * @param model the model to set
	 */
	public void setModel(TreeModel model) {
		// Detaches from the previous model first, so its events stop being forwarded; a null model
		// detaches without attaching anything.
		if (this.model != null) {
			this.model.removeTreeModelListener(this);
		}
		this.model = model;
		if (this.model != null) {
			this.model.addTreeModelListener(this);
		}
	}
	
	@Override
	public void dispatchEvent(Object evt) {
		// Only TreeModelEventWrapper objects are passed to fireEvent in this class; any other
		// object would throw ClassCastException here.
		TreeModelEventWrapper event = (TreeModelEventWrapper) evt;
		synchronized(listeners) {
			for(Iterator iterator = this.listeners.iterator(); iterator.hasNext();) {
				TreeModelListener l = (TreeModelListener) iterator.next();
				// The code chosen in the callback that received the event selects the listener
				// method; a code outside 1 to 4 matches no case, and nothing is called for it.
				switch(event.getType()) {
				case NODES_CHANGED:
					l.treeNodesChanged(event.getEvent());
					break;
				case NODES_INSERTED:
					l.treeNodesInserted(event.getEvent());
					break;
				case NODES_REMOVED:
					l.treeNodesRemoved(event.getEvent());
					break;
				case STRUCTURE_CHANGED:
					l.treeStructureChanged(event.getEvent());
					break;
				
				}
			}
		}
	}

	@Override
	public Object getRoot() {
		// Queries are answered directly by the wrapped model; only events take the fireEvent path.
		return model.getRoot();
	}

	@Override
	public Object getChild(Object parent, int index) {
		return model.getChild(parent,index);
	}

	@Override
	public int getChildCount(Object parent) {
		return model.getChildCount(parent);
	}

	@Override
	public boolean isLeaf(Object parent) {
		return model.isLeaf(parent);
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		model.valueForPathChanged(path,newValue);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return model.getIndexOfChild(parent,child);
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
		// The code records which callback fired, because fireEvent and dispatchEvent carry a
		// single Object.
		fireEvent(new TreeModelEventWrapper(e, NODES_CHANGED));
	}

	@Override
	public void treeNodesInserted(TreeModelEvent e) {
		fireEvent(new TreeModelEventWrapper(e, NODES_INSERTED));		
	}

	@Override
	public void treeNodesRemoved(TreeModelEvent e) {
		fireEvent(new TreeModelEventWrapper(e, NODES_REMOVED));		
	}

	@Override
	public void treeStructureChanged(TreeModelEvent e) {
		fireEvent(new TreeModelEventWrapper(e, STRUCTURE_CHANGED));		
	}

	/**
	 * Type codes stored in TreeModelEventWrapper and switched on in dispatchEvent and toString.
	 */
	private static final int NODES_CHANGED = 1;
	private static final int NODES_INSERTED = 2;
	private static final int NODES_REMOVED = 3;
	private static final int STRUCTURE_CHANGED = 4;
	
	private static class TreeModelEventWrapper {
		private TreeModelEvent event;
		private int type;
		
		TreeModelEventWrapper(TreeModelEvent event, int type) {
			this.event = event;
			this.type = type;
		}

		/**
		 * @return the event
		 */
		public TreeModelEvent getEvent() {
			return event;
		}

		/**
		 * @return the type
		 */
		public int getType() {
			return type;
		}		
		
		public String toString() {
			String str = "";
			switch(type) {
			case NODES_CHANGED: str += "Changed:"; break;
			case NODES_INSERTED: str += "Inserted:"; break;
			case NODES_REMOVED: str += "Removed:"; break;
			case STRUCTURE_CHANGED: str += "Structure Changed:"; break;
			default: str += "Unknown:"; break;
			}
			// For example, an insertion reads "Inserted:" followed by the event source's string
			// form.
			return str+event.getSource().toString();
		}
	}
}
