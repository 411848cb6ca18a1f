package com.telletro.prop.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

/**
 * A PeerVirtualColumn is a basic wrapper to handle either other VirtualColumn
 * or a physical column from a TableModel
 * 
 * @see com.telletro.prop.model.table.VirtualColumn
 */
public class PeerVirtualColumn {

    private VirtualColumn peerColumn = null;
    private int peerIndex = -1;

    PeerVirtualColumn(int peerIndex) {
        // Used only for a physical model column; peerColumn stays null.
        this.peerIndex = peerIndex; //must be a physical column
    }

    PeerVirtualColumn(TableModel model, Map<String, VirtualColumn> peers, String name) {
        // resolveColumn yields either a VirtualColumn or an Integer column index; the other field
        // keeps its default.
        Object obj = AbstractVirtualColumn.resolveColumn(model, peers, name);
        if (obj instanceof VirtualColumn) {
            peerColumn = (VirtualColumn) obj;
        } else {
            peerIndex = (Integer) obj;
        }
    }

    /**
     * @see com.telletro.prop.model.table.VirtualColumn
     */
    Object getValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex) {
        //get the value according to this table model
        if (peerIndex >= 0) {
            // A non-negative index means a physical column. Otherwise the call goes through the
            // virtual peer, which can chain further.
            return model.getValueAt(rowIndex, peerIndex);
        } else {
            return peerColumn.getValueAt(model, peers, rowIndex);
        }
    }

    /**
     * @see com.telletro.prop.model.table.VirtualColumn
     */
    void setValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex, Object value) {
        //set the value according to this table model
        if (peerIndex >= 0) {
            model.setValueAt(value, rowIndex, peerIndex);
        } else {
            peerColumn.setValueAt(model, peers, rowIndex, value);
        }
    }

    int getPeerIndex() {
        return peerIndex;
    }

    VirtualColumn getPeerColumn() {
        return peerColumn;
    }

    boolean matches(int index, VirtualColumn vc) {
        // With a virtual peer, peerIndex stays -1, so an index of -1 matches it regardless of vc.
        if (peerIndex == index || (vc != null && vc.equals(peerColumn))) {
            return true;
        } else {
            return false;
        }
    }
}
