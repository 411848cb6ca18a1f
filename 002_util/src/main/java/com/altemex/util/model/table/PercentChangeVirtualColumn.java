/*
 * Reuses the ratio machinery of PerUnitVirtualColumn but returns the relative change of a latest
 * value against a first value, with the same four ways of choosing peers or constants.
 */
package com.altemex.util.model.table;

/**
 * <p>
 * Calculates percentage change between two fields as numerator & denominator.
 * </p>
 * 
 */
public class PercentChangeVirtualColumn extends PerUnitVirtualColumn {

    /**
     * Each constructor passes straight to the matching parent constructor, so resolution and clone
     * behave as in the parent.
     */
    public PercentChangeVirtualColumn(final String name, final RenderableTableModel.ColumnType renderingHint, final String numeratorColumn, final double denominatorValue, final double valueIfNone) {
        super(name, renderingHint, numeratorColumn, denominatorValue, valueIfNone);
    }

    public PercentChangeVirtualColumn(final String name, final RenderableTableModel.ColumnType renderingHint, final double numeratorValue, final String denominatorColumn, final double valueIfNone) {
        super(name, renderingHint, numeratorValue, denominatorColumn, valueIfNone);
    }

    public PercentChangeVirtualColumn(final String name, final RenderableTableModel.ColumnType renderingHint, final String numeratorColumn, final String denominatorColumn, final double valueIfNone) {
        super(name, renderingHint, numeratorColumn, denominatorColumn, valueIfNone);
    }

    public PercentChangeVirtualColumn(final String name, final RenderableTableModel.ColumnType renderingHint, final int numeratorColumn, final int denominatorColumn, final double valueIfNone) {
        super(name, renderingHint, numeratorColumn, denominatorColumn, valueIfNone);
    }

    @Override
    protected double calculate(final double latest, final double first) {
        // Yields a fraction, not a percentage; for example, 110 against 100 gives 0.1. A first
        // value of 0 never reaches here, because the parent returns valueIfNone for a zero
        // denominator.
        return latest / first - 1D;
    }

}
