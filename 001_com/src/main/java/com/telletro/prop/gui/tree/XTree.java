/*
 * Extends JTree so that every model it is given is wrapped in a SelectionRetainer before JTree
 * sees it. The wrapper delegates all reads to the real model and relays its events to the
 * listeners JTree registers on the wrapper. On a structure change, it records the selected path
 * before relaying and selects it again afterwards.
 */
package com.telletro.prop.gui.tree;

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
        // Starts with an empty tree built from an empty array.
        super(new Object[0]);
    }

    /**
     * Forwards events of the wrapped model and restores the tree's selection after a structure change.
     */
    private class SelectionRetainer implements TreeModel, TreeModelListener {

        private final TreeModel myTreeModel;
        /**
         * Receives the listeners that JTree adds; the wrapper itself is the only listener it
         * registers on the wrapped model.
         */
        private final Set<TreeModelListener> listeners = new HashSet<TreeModelListener>();

        SelectionRetainer(TreeModel treeModel) {
            this.myTreeModel = treeModel;
            // Registration happens at construction, so each wrapper listens to its model from the
            // moment setModel creates it.
            treeModel.addTreeModelListener(this);
        }

        public Object getRoot() {
            return myTreeModel.getRoot();
        }

        public Object getChild(Object parent, int index) {
            return myTreeModel.getChild(parent, index);
        }

        public int getChildCount(Object parent) {
            return myTreeModel.getChildCount(parent);
        }

        public boolean isLeaf(Object node) {
            return myTreeModel.isLeaf(node);
        }

        public void valueForPathChanged(TreePath path, Object newValue) {
            myTreeModel.valueForPathChanged(path, newValue);
        }

        public int getIndexOfChild(Object parent, Object child) {
            return myTreeModel.getIndexOfChild(parent, child);
        }

        public void addTreeModelListener(TreeModelListener listener) {
            listeners.add(listener);
        }

        public void removeTreeModelListener(TreeModelListener listener) {
            listeners.remove(listener);
        }

        public void treeNodesChanged(TreeModelEvent e) {

            synchronized (listeners) {
                final Iterator<TreeModelListener> itr = listeners.iterator();
                while (itr.hasNext()) {
                    final TreeModelListener listener = itr.next();
                    listener.treeNodesChanged(e);
                }
            }
        }

        public void treeNodesInserted(TreeModelEvent e) {

            synchronized (listeners) {
                final Iterator<TreeModelListener> itr = listeners.iterator();
                while (itr.hasNext()) {
                    final TreeModelListener listener = itr.next();
                    listener.treeNodesInserted(e);
                }
            }
        }

        public void treeNodesRemoved(TreeModelEvent e) {

            synchronized (listeners) {
                final Iterator<TreeModelListener> itr = listeners.iterator();
                while (itr.hasNext()) {
                    final TreeModelListener listener = itr.next();
                    listener.treeNodesRemoved(e);
                }
            }
        }

        /**
         * The selection is read before listeners run, because JTree's own handling of a structure
         * change can clear it. Setting the same path afterwards restores it when the new tree
         * still matches that path, since TreePath compares its nodes with equals. A null selection
         * is simply set back to null.
         */
        public void treeStructureChanged(TreeModelEvent e) {
            final TreePath tp = getSelectionPath();
            synchronized (listeners) {
                final Iterator<TreeModelListener> itr = listeners.iterator();
                while (itr.hasNext()) {
                    final TreeModelListener listener = itr.next();
                    listener.treeStructureChanged(e);
                }
            }
            setSelectionPath(tp);
        }
    }

    @Override
    public void setModel(TreeModel treeModel) {
        // The caller's model is wrapped each time, so getModel on this tree returns the wrapper
        // rather than the model passed in.
        super.setModel(new SelectionRetainer(treeModel));
    }
}
