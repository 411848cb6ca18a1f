/*
 * Computes each row's profit or loss as multiplier × signed quantity × (end price − start price),
 * reading each input from a peer column. The multiplier peer is optional and counts as 1 when
 * absent. Named peers are built on the first getValueAt and tracked with this class's own resolved
 * flag, while index-based peers are built in the constructor. Any null input returns valueIfNone,
 * and cells are read-only.
 */
package com.altemex.util.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

/**
 * <p>
 * Demonstrates usage of multiple peers to compute a virtual column value.
 * </p>
 *
 */
public class PnlVirtualColumn extends AbstractVirtualColumn
        implements VirtualColumn {

    private PeerVirtualColumn endPriceColumn = null;
    private PeerVirtualColumn startPriceColumn = null;
    private PeerVirtualColumn signedQuantityColumn = null;
    private PeerVirtualColumn multiplierColumn = null;
    private String endPriceName = null;
    private String startPriceName = null;
    private String signedQuantityName = null;
    private String multiplierName = null;
    /**
     * Kept here instead of through the inherited resolve(); interestedIn and getValueAt both
     * branch on it.
     */
    private boolean resolved = false;
    /**
     * The index constructors never assign this field, so for them a missing input yields 0.
     */
    private Double valueIfNone = 0D;

    /**
     * Before resolution every column is of interest; afterwards only the peer columns this column is computed from.
     */
    @Override
    public boolean interestedIn(final int index, final VirtualColumn vc) {
        if (resolved) {
            // The multiplier is optional, so it is checked for null before matches is called.
            if (endPriceColumn.matches(index, vc) || startPriceColumn.matches(index, vc) || signedQuantityColumn.matches(index, vc) || (multiplierColumn != null && multiplierColumn.matches(index, vc))) {
                return true;
            } else {
                return false;
            }
        } else {
            // Before resolution the peer columns are unknown, so every column counts as relevant.
            return true;
        }
    }

    public VirtualColumn clone() throws CloneNotSupportedException {
        // A null endPriceName marks the index form. In that case the copy takes this column's peer
        // instances, which are then shared with it, and its resolved flag. A named copy instead
        // resolves afresh on its own first getValueAt.
        final PnlVirtualColumn copy = new PnlVirtualColumn(this.getColumnName(), this.getRenderingHint(), this.endPriceName, this.startPriceName, this.signedQuantityName, this.valueIfNone, this.multiplierName);
        if (this.endPriceName == null) {
            copy.endPriceColumn = this.endPriceColumn;
            copy.startPriceColumn = this.startPriceColumn;
            copy.signedQuantityColumn = this.signedQuantityColumn;
            copy.multiplierColumn = this.multiplierColumn;
            copy.resolved = this.resolved;
        }
        return copy;
    }

    public PnlVirtualColumn(final String name, final RenderableTableModel.ColumnType renderingHint,
            final String endPriceColumn,
            final String startPriceColumn, final String signedQuantityColumn, final double valueIfNone) {
        // Without a multiplier column, the multiplier counts as 1.
        this(name, renderingHint, endPriceColumn, startPriceColumn, signedQuantityColumn, valueIfNone, null);
    }

    public PnlVirtualColumn(final String name, final RenderableTableModel.ColumnType renderingHint,
            final String endPriceColumn,
            final String startPriceColumn, final String signedQuantityColumn, final double valueIfNone, final String multiplierColumn) {
        super(name, Double.class, renderingHint);
        this.endPriceName = endPriceColumn;
        this.startPriceName = startPriceColumn;
        this.signedQuantityName = signedQuantityColumn;
        this.valueIfNone = valueIfNone;
        this.multiplierName = multiplierColumn;
    }

    public PnlVirtualColumn(final String name, final RenderableTableModel.ColumnType renderingHint, final int endPriceColumn, final int startPriceColumn, final int signedQuantityColumn) {
        // Passing -1 as the multiplier index means no multiplier column.
        this(name, renderingHint, endPriceColumn, startPriceColumn, signedQuantityColumn, -1);
    }

    public PnlVirtualColumn(final String name, final RenderableTableModel.ColumnType renderingHint, final int endPriceColumn, final int startPriceColumn, final int signedQuantityColumn, final int multiplierColumn) {
        super(name, Double.class, renderingHint);
        this.endPriceColumn = new PeerVirtualColumn(endPriceColumn);
        this.startPriceColumn = new PeerVirtualColumn(startPriceColumn);
        this.signedQuantityColumn = new PeerVirtualColumn(signedQuantityColumn);
        // Any negative index, not only -1, leaves the multiplier out.
        this.multiplierColumn = multiplierColumn >= 0 ? new PeerVirtualColumn(multiplierColumn) : null;
        this.resolved = true;
    }

    /**
     * {@inheritDoc}
     */
    public Object getValueAt(final TableModel model, final Map<String, VirtualColumn> columnsByName, final int rowIndex) {
        if (!resolved) {
            this.endPriceColumn = new PeerVirtualColumn(model, columnsByName, this.endPriceName);
            this.startPriceColumn = new PeerVirtualColumn(model, columnsByName, this.startPriceName);
            this.signedQuantityColumn = new PeerVirtualColumn(model, columnsByName, this.signedQuantityName);
            this.multiplierColumn = this.multiplierName == null ? null : new PeerVirtualColumn(model, columnsByName, this.multiplierName);
            this.resolved = true;
        }
        // Each peer value is cast to Number, so a non-numeric cell throws ClassCastException here.
        final Number endPriceN = (Number) this.endPriceColumn.getValueAt(model, columnsByName, rowIndex);
        final Number startPriceN = (Number) this.startPriceColumn.getValueAt(model, columnsByName, rowIndex);
        final Number signedQuantityN = (Number) this.signedQuantityColumn.getValueAt(model, columnsByName, rowIndex);
        // With no multiplier column, a boxed 1 is used, so the null check below only catches a
        // multiplier peer that returns null.
        final Number multiplierN = this.multiplierColumn == null ? 1D : (Number) this.multiplierColumn.getValueAt(model, columnsByName, rowIndex);
        if (endPriceN == null || startPriceN == null || signedQuantityN == null || multiplierN == null) {
            return valueIfNone;
        } else {
            final double endPrice = endPriceN.doubleValue();
            final double startPrice = startPriceN.doubleValue();
            // intValue truncates toward zero; for example, 2.7 becomes 2 and -0.5 becomes 0.
            final int signedQuantity = signedQuantityN.intValue();
            final double multiplier = multiplierN.doubleValue();
            if (signedQuantity == 0) {
                // A quantity that truncates to zero returns 0 without using the prices, so a NaN
                // price still yields 0 here.
                return 0D;
            } else {
                // Example: multiplier 50, quantity -2, end 101.5, start 100 gives 50 × -2 × 1.5 =
                // -150.
                return multiplier * signedQuantity * (endPrice - startPrice);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setValueAt(final TableModel model, final Map<String, VirtualColumn> columnsByName, final int rowIndex, final Object value) {
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCellEditable(final Map<String, VirtualColumn> columnsByName, final int rowIndex) {
        // The value is derived from its peers, so cells are read-only and setValueAt discards any
        // value it is given.
        return false;
    }

}
