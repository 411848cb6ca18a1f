/*
 * Builds a tree from the rows of a JDBC ResultSet, one level per column: for each row,
 * useResultSet descends from the root, finding or creating a child named after each column's
 * value. Rows from later calls are merged into the same tree, and nodes are never removed. A
 * structure-changed event rooted at the root is sent to listeners only when a call actually
 * created a node, which is tracked through the shared flagNewNode field that every Node
 * constructor sets. Depth maps a node back to its column name, and getFilterClauseForNode turns a
 * node's path into a quoted SQL equality clause.
 */
package com.telletro.prop.gui.tree;

import com.telletro.prop.gui.ResultSetViewer;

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

public class ResultSetTreeModel implements TreeModel, ResultSetViewer {

    private final Set<TreeModelListener> listeners = Collections.synchronizedSet(new HashSet<TreeModelListener>());
    private final Node root;
    /**
     * Returned by getFieldForDepth for depth equal to the number of loaded column names.
     */
    private final String leafChildName; // field name reported for the level just below the last column
    private String[] fieldNames = new String[0];
    /**
     * Cleared at the start of useResultSet and set by each Node constructor, so afterwards it
     * tells whether that call added any node.
     */
    transient boolean flagNewNode;

    /**
     * A single reusable event whose path is only the root, telling listeners to reload the whole
     * tree.
     */
    private final TreeModelEvent fullTme;

    /**
     * Equality, hash and ordering use the name only, so two nodes with the same value under
     * different parents compare equal.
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
            flagNewNode = true;
        }

        public boolean equals(Object other) {
            return other instanceof Node ? name.equals(((Node) other).name) : super.equals(other);
        }

        public int hashCode() {
            return name.hashCode();
        }

        public int compareTo(Object other) {
            if (other instanceof Node) {
                return name.compareTo(((Node) other).name);
            }
            throw new IllegalArgumentException("Cannot compare Node to instance of "+other.getClass().getName());
        }

        public void addChild(Node node) {
            children.add(node);
        }

        public Node getChildAt(int i) {
            return children.get(i);
        }

        public int getChildCount() {
            return children.size();
        }

        public boolean isLeaf() {
            return children.isEmpty();
        }

        public int indexOf(Node child) {
            return children.indexOf(child);
        }

        /**
         * Linear search among the direct children. With create false an absent name yields null;
         * with create true a new child is appended at depth + 1, which also sets flagNewNode.
         */
        public Node getChildByName(String myName, boolean create) {
            for (Node n : children) {
                if (myName.equals(n.name)) {
                    return n;
                }
            }
            Node n;
            if (create) {
                n = new Node(myName, this, depth + 1);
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
        // Root depth is -1 so that nodes for the first column sit at depth 0, matching index 0 of
        // fieldNames.
        this.root = new Node(rootName, null, -1);
        fullTme = new TreeModelEvent(root, new Object[]{root});
    }

    public Object getRoot() {
        return root;
    }

    public Object getChild(Object parent, int index) {
        return ((Node) parent).getChildAt(index);
    }

    public int getChildCount(Object parent) {
        return ((Node) parent).getChildCount();
    }

    public boolean isLeaf(Object node) {
        return ((Node) node).isLeaf();
    }

    /**
     * Edits from a tree editor are ignored.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public Object getChildByName(Object parent, String childName) {
        return ((Node) parent).getChildByName(childName, false);
    }


    public int getIndexOfChild(Object parent, Object child) {
        return ((Node) parent).indexOf((Node) child);
    }

    public void addTreeModelListener(TreeModelListener listener) {
        listeners.add(listener);
    }

    public void removeTreeModelListener(TreeModelListener listener) {
        listeners.remove(listener);
    }

    // resultset viewer time...

    public int useResultSet(ResultSet rs) throws SQLException {
        // Reset before loading so that only nodes created by this call trigger the notification at
        // the end.
        flagNewNode = false;
        final ResultSetMetaData metaData = rs.getMetaData();

        // load fields
        if (fieldNames.length < metaData.getColumnCount()) fieldNames = new String[metaData.getColumnCount()];
        for (int i = 0; i < metaData.getColumnCount(); i++) {
            fieldNames[i] = metaData.getColumnName(i + 1);
        }
        int rows = 0;
        // load data
        while (rs.next()) {
            // Example: rows (A,X), (A,Y), (B,X) give root children A and B, with A holding X and Y
            // and B holding X. A SQL NULL becomes the text "null" through String.valueOf.
            Node n = root;
            for (int i = 0; i < metaData.getColumnCount(); i++) {
                final String str = String.valueOf(rs.getString(i + 1));
                n = n.getChildByName(str, true);
            }
            rows++;
        }
        // Returns the number of rows read, whether or not any node was new.
        if (flagNewNode) fireTreeModelChanged();
        return rows;
    }

    public void fireTreeModelChanged() {
        synchronized (listeners) {
            final Iterator<TreeModelListener> itr = listeners.iterator();
            while (itr.hasNext()) {
                final TreeModelListener listener = itr.next();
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

    public boolean willCloseResultSet() {
        return false;
    }

    public void releaseResults() {
    }

    /**
     * With columns c1 and c2 loaded, depth 0 gives "c1", depth 1 gives "c2", depth 2 gives
     * leafChildName, and the root's depth -1 gives "".
     */
    public String getFieldForDepth(int i) {
        if (i >= 0 && i < fieldNames.length) return fieldNames[i];
        if (i == fieldNames.length) return leafChildName;
        return "";
    }

    public String getFieldForNode(Object n) {
        return getFieldForDepth(((Node) n).getDepth());
    }

    public int getDepthForNode(Object n) {
        return ((Node) n).getDepth();
    }

    /**
     * Doubles single quotes so a value can sit inside a quoted SQL literal, for example O'Brien
     * becomes O''Brien.
     */
    private static final String sql(String q) {
        return q.replaceAll("'", "''");
    }

    /**
     * Reused by every call and cleared at its start instead of allocating a new buffer.
     */
    StringBuffer sbuffer = new StringBuffer();
    /**
     * Walks from the node up to the root, prepending one condition per level. For node X under A
     * with columns c1 and c2, this yields "c1"='A' AND "c2"='X'. The root alone gives an empty
     * string.
     */
    public String getFilterClauseForNode(Object n) {
        sbuffer.delete(0, sbuffer.length());
        while (n != root) {
            sbuffer.insert(0, "\"" + getFieldForNode(n) + "\"='" + sql(n.toString()) + "' ");
            // No AND is added once the parent is the root, so the first column's condition has
            // nothing in front of it.
            if (((Node) n).getParent() != root) sbuffer.insert(0," AND ");
            n = ((Node) n).getParent();
        }

        return sbuffer.toString();
    }

    public Object getParent(Object o) {
        return ((Node) o).getParent();
    }
}
