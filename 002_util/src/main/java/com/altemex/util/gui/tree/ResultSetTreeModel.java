/*
 * Builds a tree from the rows of a JDBC result set, where each row becomes a path from the root
 * through one node per column value in column order. Rows that share leading values reuse the same
 * nodes, so they merge into common branches. A node's depth equals its column index, with the root
 * at -1. useResultSet loads rows and sends a whole-tree structure change to the listeners only
 * when a new node was created. The remaining methods map depths back to column names and turn a
 * node's path into an SQL filter clause.
 */
package com.altemex.util.gui.tree;

import com.altemex.util.gui.ResultSetViewer;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * When recreating this component, be sure you invoke useResultSet on the SwingUtilities#invokeLater thread.
 *
 */
public class ResultSetTreeModel implements TreeModel, ResultSetViewer {
	
	/**
	 * fireTreeModelChanged holds this set's lock while iterating.
	 */
	private final Set<TreeModelListener> listeners = Collections.synchronizedSet(new HashSet<TreeModelListener>());
	private final Node root;
	private final String leafChildName;
	/**
	 * Reallocated only when a result set has more columns than before, so after a narrower result
	 * set the entries past its column count keep earlier names, and its length sets where
	 * getFieldForDepth returns leafChildName.
	 */
	private String[] fieldNames = new String[0];
	
	
	/**
	 * Equality, hashing and ordering use the name only and ignore the parent and the depth.
	 */
	private final class Node implements Comparable {
		private final String name;
		private final int depth;
		private final Node parent;
		private final List<Node> children = new ArrayList<Node>();
		
		Node(String name, Node parent, int depth) {
			this.name = name;
			this.depth = depth;
			this.parent = parent;
			// Sets the outer model's flag; useResultSet clears it before loading and checks it
			// afterwards, so creating any node during a load causes a notification.
			flagNewNode = true;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof Node) {
				return this.name.equals(((Node) o).name);
			} else {
				return super.equals(o);
			}
		}
		
		@Override
		public int hashCode() {
			return this.name.hashCode();
		}
		
		public int compareTo(Object o) {
			if (o instanceof Node) {
				return this.name.compareTo(((Node) o).name);
			} else {
				throw new IllegalArgumentException("Cannot compare Node to instance of "+o.getClass().getName());
			}
		}
		
		public void addChild(Node c) { children.add(c); }
		public Node getChildAt(int i) { return children.get(i); }
		public int getChildCount() { return children.size(); }
		public boolean isLeaf() { return children.isEmpty(); }
		public int indexOf(Node child) { return children.indexOf(child); }
		/**
		 * A linear scan returns the first child with this name; with create false, a missing name
		 * gives null.
		 */
		public Node getChildByName(String myName, boolean create) {
			for(Iterator<Node> itr = children.iterator(); itr.hasNext();) {
				Node n = itr.next();
				if (myName.equals(n.name)) {
					return n;
				}
			}
			Node n;
			if (create) {
				// The root is at -1, so first-column nodes get depth 0, which is their index in
				// fieldNames.
				n = new Node(myName, this, this.depth + 1);
				addChild(n);
			} else {
				n = null;
			}
			return n;
		}
		public String toString() {
			return name;
		}
		public int getDepth() {
			return depth;
		}
		public Node getParent() {
			return parent;
		}
	}

	public ResultSetTreeModel(String rootName, String leafChildName) {
		this.leafChildName = leafChildName;
		root = new Node(rootName, null, -1);
		// One event naming the root path, reused for every notification to say that the whole tree
		// changed.
		this.fullTme = new TreeModelEvent(root, new Object[] { root });
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeModel#getRoot()
	 */
	public Object getRoot() {
		return root;
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
	 */
	public Object getChild(Object parent, int index) {
		return ((Node) parent).getChildAt(index);
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
	 */
	public int getChildCount(Object parent) {
		return ((Node) parent).getChildCount();
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeModel#isLeaf(java.lang.Object)
	 */
	public boolean isLeaf(Object node) {
		return ((Node) node).isLeaf();
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeModel#valueForPathChanged(javax.swing.tree.TreePath, java.lang.Object)
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
		
	}

	/**
	 * Looks a child up without creating it; the result is null if it is absent.
	 */
	public Object getChildByName(Object parent, String childName) {
		return ((Node) parent).getChildByName(childName, false);
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeModel#getIndexOfChild(java.lang.Object, java.lang.Object)
	 */
	public int getIndexOfChild(Object parent, Object child) {
		return ((Node) parent).indexOf((Node) child);
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeModel#addTreeModelListener(javax.swing.event.TreeModelListener)
	 */
	public void addTreeModelListener(TreeModelListener l) {
		this.listeners.add(l);
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeModel#removeTreeModelListener(javax.swing.event.TreeModelListener)
	 */
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(l);
	}

	transient boolean flagNewNode;
	private final TreeModelEvent fullTme;
	public int useResultSet(ResultSet rs) throws SQLException {
		flagNewNode = false;
		final ResultSetMetaData rsmd = rs.getMetaData();
		if (fieldNames.length < rsmd.getColumnCount()) {
			fieldNames = new String[rsmd.getColumnCount()];
		}
		for(int i = 0; i < rsmd.getColumnCount(); i++) {
			// JDBC columns start at 1, while fieldNames starts at 0.
			fieldNames[i] = rsmd.getColumnName(i+1);
		}
		int rows = 0;
		while(rs.next()) {
			Node n = root;
			for(int i = 0; i < rsmd.getColumnCount(); i++) {
				// For the rows (A,x) and (A,y), both walk to the same node A, which gets the
				// children x and y. A SQL NULL becomes a node named "null" through String.valueOf.
				n = n.getChildByName(String.valueOf(rs.getString(i+1)), true);
			}
			// Counts every row read, including rows that added no node.
			rows++;
		}
		if (flagNewNode) {
			fireTreeModelChanged();
		}
		return rows;
	}
	public void fireTreeModelChanged() {
		synchronized(listeners) {
			for(Iterator<TreeModelListener> itr = listeners.iterator(); itr.hasNext();) {
				TreeModelListener listener = (TreeModelListener) itr.next();
				listener.treeStructureChanged(fullTme);
			}
		}
	}
	public void setMessage(String msg) {
		System.out.println(msg);
	}
	public void setError(SQLException error) {
		error.printStackTrace();
	}
	
	/**
	 * For three columns, depths 0 to 2 give the column names, 3 gives leafChildName, and the
	 * root's -1 or any larger depth gives "".
	 */
	public String getFieldForDepth(int i) {
		if (i >= 0 && i < fieldNames.length) {
			return fieldNames[i];
		} else if (i == fieldNames.length) {
			return leafChildName;
		} else {
			return "";
		}
	}
	
	public String getFieldForNode(Object n) {
		return getFieldForDepth(((Node) n).getDepth());
	}
	
	public int getDepthForNode(Object n) {
		return ((Node) n).getDepth();
	}
	
	/**
	 * Doubles single quotes for a SQL string literal, turning it's into it''s.
	 */
	private static final String sql(String q) {
		return q.replaceAll("'", "''");
	}
	
	StringBuffer sbuffer = new StringBuffer();
	public String getFilterClauseForNode(Object n) {
		// One buffer, cleared and reused on every call.
		sbuffer.delete(0,sbuffer.length());
		while(n != root) {
			// Walks from the node up to the root, prepending each term, so terms read from the
			// first column outward. For node x under A with columns C1 and C2, the result is
			// "C1"='A'  AND "C2"='x' with a trailing space. The root itself gives an empty string.
			sbuffer.insert(0, "\""+getFieldForNode(n)+"\"='"+sql(n.toString())+"' ");
			if (((Node) n).getParent() != root) {
				sbuffer.insert(0, " AND ");
			}
			n = ((Node) n).getParent();
		}
		return sbuffer.toString();
	}
	
	public Object getParent(Object o) {
		return ((Node) o).getParent();
	}
	public boolean willCloseResultSet() {
		return false;
	}
	/**
	 * No method removes nodes, so successive loads only add to the tree.
	 */
	public void releaseResults() {
		
	}
}
