/*
 * Wraps another TreeModel and relays its change notifications through the inherited event-queuing
 * machinery, so that listeners registered here are decoupled from the thread that changed the
 * model. Each of the four TreeModelListener callbacks tags the incoming event with a kind code and
 * hands the pair to fireEvent. dispatchEvent takes such a pair back and calls the matching method
 * on every listener registered with this object. Read calls such as getRoot or getChild are not
 * queued; they go straight to the wrapped model.
 */
package com.telletro.prop.gui.tree;

import com.telletro.prop.EventQueuingModelImpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Intercepts <code>TreeModelEvent</code> and dispatches in a different thread.
 */
public class EventQueuingTreeModel
        extends EventQueuingModelImpl<Object>
        implements TreeModel, TreeModelListener {

    /**
     * Holds the listeners registered on this wrapper, not on the wrapped model. A HashSet keeps
     * one entry per listener, so adding the same one twice still yields one call per event.
     * dispatchEvent holds the set's lock while it iterates, so an add or remove from another
     * thread waits for the current dispatch to finish.
     */
    private Set listeners = Collections.synchronizedSet(new HashSet());
    private TreeModel model;

    /**
     * Kind codes stored in each wrapper; dispatchEvent and toString both switch on them.
     */
    private static final int NODES_CHANGED = 1, NODES_INSERTED = 2,
            NODES_REMOVED = 3, STRUCTURE_CHANGED = 4;


    /**
     * The model is attached through setModel, so this wrapper registers itself as a listener of
     * the given model.
     */
    public EventQueuingTreeModel(boolean daemon, int threadPriority, TreeModel model) {
        super(daemon, threadPriority, Object.class);
        setModel(model);
    }

    public TreeModel getModel() {
        return model;
    }

    /**
     * Detaching from the old model first means only events from the current model are forwarded. A
     * null model is accepted here, but the delegating read methods below then have no model to
     * call.
     */
    public void setModel(TreeModel model) {
        if (this.model != null) this.model.removeTreeModelListener(this);
        this.model = model;
        if (this.model != null) this.model.addTreeModelListener(this);
    }

    /**
     * Expects a TreeModelEventWrapper; any other object fails the cast. A kind code matching no
     * case is passed over without notifying anyone.
     */
    public void dispatchEvent(Object evt) {
        TreeModelEventWrapper event = (TreeModelEventWrapper) evt;
        synchronized (listeners) {
            for (Object listener : listeners) {
                TreeModelListener l = (TreeModelListener) listener;

                switch (event.getType()) {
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

    /**
     * Reads are delegated synchronously, so they can already reflect changes whose events are
     * still waiting to be dispatched.
     */
    public Object getRoot() {
        return model.getRoot();
    }

    public Object getChild(Object parent, int index) {
        return model.getChild(parent, index);
    }

    public int getChildCount(Object parent) {
        return model.getChildCount(parent);
    }

    public boolean isLeaf(Object node) {
        return model.isLeaf(node);
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
        model.valueForPathChanged(path, newValue);
    }

    public int getIndexOfChild(Object parent, Object child) {
        return model.getIndexOfChild(parent, child);
    }

    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(l);
    }

    /**
     * Each callback only records which listener method to call later, together with the unchanged
     * original event.
     */
    public void treeNodesChanged(TreeModelEvent e) {
        fireEvent(new TreeModelEventWrapper(e, NODES_CHANGED));
    }

    public void treeNodesInserted(TreeModelEvent e) {
        fireEvent(new TreeModelEventWrapper(e, NODES_INSERTED));
    }

    public void treeNodesRemoved(TreeModelEvent e) {
        fireEvent(new TreeModelEventWrapper(e, NODES_REMOVED));
    }

    public void treeStructureChanged(TreeModelEvent e) {
        fireEvent(new TreeModelEventWrapper(e, STRUCTURE_CHANGED));
    }

    /**
     * Pairs a TreeModelEvent with its kind code so a single queued object can say which listener
     * method it needs.
     */
    private static class TreeModelEventWrapper {


        private TreeModelEvent event;
        private int type;

        TreeModelEventWrapper(TreeModelEvent event, int type) {
            this.event = event;
            this.type = type;
        }

        public TreeModelEvent getEvent() {
            return event;
        }

        public int getType() {
            return type;
        }

        /**
         * Produces the kind label followed by the event source's text, for example "Inserted:" and
         * then the source's toString.
         */
        public String toString() {


            String str = "";
            switch (type) {
                case NODES_CHANGED:
                    str += "Changed:";
                    break;
                case NODES_INSERTED:
                    str += "Inserted:";
                    break;
                case NODES_REMOVED:
                    str += "Removed:";
                    break;
                case STRUCTURE_CHANGED:
                    str += "Structure Changed:";
                    break;
                default:
                    str += "Unknown:";
                    break;
            }
            str += event.getSource().toString();
            return str;
        }

    }

}
