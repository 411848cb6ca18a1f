/*
 * Derives a bucket label for each row from the value of another column, named by peerName, by
 * comparing it against a set of break points. The constructor checks that there is one more label
 * than break points and sorts the break points into ascending order, moving each label with its
 * break point. The first getValueAt call links the peer column from the model and the peers map,
 * and later calls reuse that link. The column is read-only.
 */
package com.altemex.util.model.table;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import javax.swing.table.TableModel;

public class BucketVirtualColumn extends AbstractVirtualColumn implements VirtualColumn {

    private final Object[] breakPoints;
    private final Object[] breakPointValues;
    /**
     * The peer is built lazily because it needs the model and peers map, which only getValueAt
     * receives.
     */
    private boolean resolved = false;
    private PeerVirtualColumn peer;
    
    private String peerName;

    @Override
    public boolean interestedIn(int index, VirtualColumn vc) {
        // Before the peer is resolved, every column counts as relevant.
        if (resolved) {
            return peer.matches(index, vc);
        }
        return true;
    }

    @Override
    public VirtualColumn clone() throws CloneNotSupportedException {
        // The copy starts unresolved and links its peer again from peerName on first use.
        return new BucketVirtualColumn(getColumnName(), getRenderingHint(), peerName, breakPoints, breakPointValues);
    }

    public BucketVirtualColumn(String name, RenderableTableModel.ColumnType renderingHint, String peerName, Object[] breakPoints, Object[] breakPointValues) {
        super(name, (breakPointValues != null && breakPointValues.length > 0) ? breakPointValues[0].getClass() : Object.class, renderingHint);

        if (breakPoints == null) {
            throw new IllegalArgumentException("null breakPoints");
        }
        if (breakPointValues == null) {
            throw new IllegalArgumentException("null breakPointValues");
        }
        // n break points split the range into n+1 buckets, so one label is needed per bucket.
        if (1 + breakPoints.length != breakPointValues.length) {
            throw new IllegalArgumentException("breakPoints.length != breakPointValues.length");
        }

        this.breakPoints = new Object[breakPoints.length];
        this.breakPointValues = new Object[breakPointValues.length];

        this.peerName = peerName;
        System.arraycopy(breakPoints, 0, this.breakPoints, 0, breakPoints.length);
        System.arraycopy(breakPointValues, 0, this.breakPointValues, 0, breakPointValues.length);

        // Sorts an index permutation rather than the arrays, so each label stays paired with its
        // break point. The final label has no break point and keeps its last slot.
        Integer[] order = new Integer[breakPoints.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return ((Comparable) BucketVirtualColumn.this.breakPoints[a]).compareTo(BucketVirtualColumn.this.breakPoints[b]);
            }
        });
        for (int i = 0; i < order.length; i++) {
            this.breakPoints[i] = breakPoints[order[i]];
            this.breakPointValues[i] = breakPointValues[order[i]];
        }
    }

    @Override
    public Object getValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex) {
        if (!resolved) {
            peer = new PeerVirtualColumn(model, peers, peerName);
            resolved = true;
        }
        
        Object o = peer.getValueAt(model, peers, rowIndex);
        if (o == null) {
            return null;
        }

        if (o instanceof Comparable) {
            // With break points {10, 20} and labels {low, mid, high}, 5 gives low and 15 gives
            // mid. 20 gives high because the comparison is strict.
            for (int i = 0; i < breakPoints.length; i++) {
                if (((Comparable)o).compareTo(breakPoints[i]) < 0) {
                    return breakPointValues[i];
                }
            }

            return breakPointValues[breakPointValues.length - 1];
        } else {
            // Values that are not Comparable are returned unchanged.
            return o;
        }
    }

    @Override
    public boolean isCellEditable(Map<String, VirtualColumn> peers, int rowIndex) {
        return false;
    }

    @Override
    public void setValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex, Object value) {
    }

}
