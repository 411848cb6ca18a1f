/*
 * Computes each row's value as a numerator divided by a denominator, where each side is either a
 * peer column, given by name or by index, or a fixed number. A NaN in numeratorValue or
 * denominatorValue marks that side as read from a peer. Index-based peers are resolved in the
 * constructor, while named peers are built lazily on the first getValueAt, because that call is
 * the first to supply the model and the name map. Subclasses change the arithmetic by overriding
 * calculate and the fallback by overriding valueIfNone. A zero or non-numeric denominator yields
 * the fallback, and a null input yields null.
 */
package com.altemex.util.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

/**
 * <p>
 * Demonstrates combining peers and straight values for virtual column arithmetic.
 * </p>
 *
 */
public class PerUnitVirtualColumn extends AbstractVirtualColumn
        implements VirtualColumn {

    /**
     * Stays null until resolution for the named forms, and is set back to null at resolution when
     * the numerator is a constant.
     */
    private PeerVirtualColumn numeratorColumn = null;
    private PeerVirtualColumn denominatorColumn = null;
    private String numeratorName = null;
    private String denominatorName = null;
    /**
     * NaN here means the denominator comes from denominatorColumn, and any other value is used as
     * a fixed divisor.
     */
    private double denominatorValue;
    private double numeratorValue;
    /**
     * Boxed from the constructors' double argument, so it is never null, and is returned when the
     * denominator is zero or not a Number.
     */
    private final Double valueIfNone;

    /**
     * @return Returns the numeratorColumn.
     */
    public final PeerVirtualColumn getNumeratorColumn() {
        return numeratorColumn;
    }

    /**
     * @return Returns the denominatorColumn.
     */
    public final PeerVirtualColumn getDenominatorColumn() {
        return denominatorColumn;
    }

    @Override
    public VirtualColumn clone() throws CloneNotSupportedException {
        // Both peers present with no names is what the index constructor leaves behind, so the
        // copy is rebuilt from the peer indices. A resolved named column also has peers, but its
        // names are non-null, so it falls to the name branches and the copy resolves again on its
        // own first getValueAt.
        if (numeratorColumn != null && denominatorColumn != null
                && numeratorName == null && denominatorName == null) {
            return new PerUnitVirtualColumn(getColumnName(),
                    getRenderingHint(), numeratorColumn.getPeerIndex(),
                    denominatorColumn.getPeerIndex(), valueIfNone);
        } else if (numeratorName == null && denominatorName == null) {
            // Reached when neither name is set and the two peers are not both present, leaving
            // nothing to rebuild from.
            throw new CloneNotSupportedException(
                    "Not sure how to clone where numeratorName="
                            + numeratorName + " denominatorName="
                            + denominatorName + " numeratorValue="
                            + numeratorValue + " denominatorValue="
                            + denominatorValue);
        } else if (numeratorName == null) {
            // Constant numerator over a named denominator, so only the named side needs resolving
            // in the copy.
            return new PerUnitVirtualColumn(getColumnName(),
                    getRenderingHint(), numeratorValue, denominatorName,
                    valueIfNone);
        } else if (denominatorName == null) {
            return new PerUnitVirtualColumn(getColumnName(),
                    getRenderingHint(), numeratorName, denominatorValue,
                    valueIfNone);
        } else {
            return new PerUnitVirtualColumn(getColumnName(),
                    getRenderingHint(), numeratorName, denominatorName,
                    valueIfNone);
        }
    }

    /**
     * Named numerator over a fixed denominator: numeratorValue is set to NaN so the numerator is
     * read from the peer once it is resolved.
     */
    public PerUnitVirtualColumn(final String name,
            final RenderableTableModel.ColumnType renderingHint, final String numeratorColumn,
            final double denominatorValue, final double valueIfNone) {
        super(name, Double.class, renderingHint);
        this.numeratorName = numeratorColumn;
        this.denominatorName = null;
        this.numeratorValue = Double.NaN;
        this.denominatorValue = denominatorValue;
        this.valueIfNone = valueIfNone;
    }

    /**
     * Fixed numerator over a named denominator, the mirror of the previous constructor.
     */
    public PerUnitVirtualColumn(final String name,
            final RenderableTableModel.ColumnType renderingHint, final double numeratorValue,
            final String denominatorColumn, final double valueIfNone) {
        super(name, Double.class, renderingHint);
        this.numeratorName = null;
        this.denominatorName = denominatorColumn;
        this.numeratorValue = numeratorValue;
        this.denominatorValue = Double.NaN;
        this.valueIfNone = valueIfNone;
    }

    /**
     * Both sides named, so both values are NaN and both peers are built on the first getValueAt.
     */
    public PerUnitVirtualColumn(final String name,
            final RenderableTableModel.ColumnType renderingHint, final String numeratorColumn,
            final String denominatorColumn, final double valueIfNone) {
        super(name, Double.class, renderingHint);
        this.numeratorName = numeratorColumn;
        this.denominatorName = denominatorColumn;
        this.numeratorValue = Double.NaN;
        this.denominatorValue = Double.NaN;
        this.valueIfNone = valueIfNone;
    }

    public PerUnitVirtualColumn(final String name, final RenderableTableModel.ColumnType renderingHint, final int numeratorColumn, final int denominatorColumn, final double valueIfNone) {
        super(name, Double.class, renderingHint);
        this.numeratorColumn = new PeerVirtualColumn(numeratorColumn);
        this.denominatorColumn = new PeerVirtualColumn(denominatorColumn);
        this.numeratorValue = Double.NaN;
        this.denominatorValue = Double.NaN;
        this.valueIfNone = valueIfNone;
        // Resolves at once because peers built from indices need no model. The names stay null,
        // which is how clone recognises this form.
        this.resolve();
    }

    /**
     * Once resolved, only events for the peer columns backing a non-constant numerator or denominator are of
     * interest.
     */
    @Override
    public boolean interestedIn(final int index, final VirtualColumn vc) {
        if (isResolved()) {
            // The NaN check comes first so a constant side, whose peer is null after resolution,
            // is never dereferenced.
            if (Double.isNaN(numeratorValue) && numeratorColumn.matches(index, vc)) {
                return true;
            } else if (Double.isNaN(denominatorValue) && denominatorColumn.matches(index, vc)) {
                return true;
            } else {
                return false;
            }
        } else {
            // Until the first getValueAt resolves the peers, no index or column is reported as
            // relevant.
            return false;
        }
    }

    /**
     * Hook for subclasses; the base version is a plain ratio, for example 10 / 4 = 2.5.
     */
    protected double calculate(final double numerator, final double denominator) {
        return numerator / denominator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValueAt(final TableModel model, final Map<String, VirtualColumn> columnsByName, final int rowIndex) {
        // Named peers can only be built here, because this is the first point where the model and
        // name map are available.
        if (!isResolved()) {
            if(!Double.isNaN(numeratorValue)) {
                numeratorColumn = null;
            } else {
                numeratorColumn = new PeerVirtualColumn(model, columnsByName, numeratorName);
            }
            if(!Double.isNaN(denominatorValue)) {
                denominatorColumn = null;
            } else {
                denominatorColumn = new PeerVirtualColumn(model, columnsByName, denominatorName);
            }
            resolve();
        }
        return getValueAt(model, columnsByName, this.numeratorColumn, this.denominatorColumn, rowIndex);
    }

    protected Object getValueAt(final TableModel model,
            final Map<String, VirtualColumn> columnsByName,
            final PeerVirtualColumn numeratorColumn,
            final PeerVirtualColumn denominatorColumn, final int rowIndex) {
        // The denominator is read before the numerator, so a zero divisor skips the numerator
        // lookup entirely.
        final Object obj = Double.isNaN(denominatorValue) ? denominatorColumn.getValueAt(model, columnsByName, rowIndex) : denominatorValue;
        if (obj instanceof Number) {
            final double todo = ((Number) obj).doubleValue();
            // For example, a denominator of 0 returns valueIfNone() whatever the numerator holds.
            if (todo == 0D) {
                return valueIfNone();
            } else {
                final Object numObj = Double.isNaN(numeratorValue) ? numeratorColumn.getValueAt(model, columnsByName, rowIndex) : numeratorValue;
                if (numObj == null) {
                    return null;
                } else {
                    // A peer numerator is cast to Number, so a non-numeric value in that peer
                    // throws ClassCastException.
                    final double done = Double.isNaN(numeratorValue) ? ((Number) numObj).doubleValue() : numeratorValue;
                    return calculate(done, todo);
                }
            }
        } else if (obj == null) {
            return null;
        } else {
            // A non-null denominator that is not a Number, such as a String, also gives the
            // fallback.
            return valueIfNone();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValueAt(final TableModel model, final Map<String, VirtualColumn> columnsByName, final int rowIndex, final Object value) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCellEditable(final Map<String, VirtualColumn> columnsByName, final int rowIndex) {
        // The column is derived, so cells are read-only and setValueAt discards any value it is
        // given.
        return false;
    }

    /**
     * Overridable source of the zero or non-numeric denominator result.
     */
    protected Double valueIfNone() {
        return valueIfNone;
    }

}
