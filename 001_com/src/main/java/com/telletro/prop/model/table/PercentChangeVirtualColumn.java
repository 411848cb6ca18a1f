/*
 * Reuses the per-unit division path but reports the relative change of the first operand against
 * the second, and keeps the parent's handling of null and zero denominators.
 */
package com.telletro.prop.model.table;

public class PercentChangeVirtualColumn extends PerUnitVirtualColumn {

    public PercentChangeVirtualColumn(String columnName,RenderableTableModel.ColumnType renderingHint, String from,double to,double valueIfNone) {
        super(columnName,renderingHint, from, to, valueIfNone);
    }

    public PercentChangeVirtualColumn(String columnName,RenderableTableModel.ColumnType renderingHint, double from,String to,double valueIfNone) {
        super(columnName,renderingHint, from, to, valueIfNone);
    }

    public PercentChangeVirtualColumn(String columnName,RenderableTableModel.ColumnType renderingHint, String from,String to,double valueIfNone) {

        super(columnName,renderingHint, from, to, valueIfNone);
    }

    public PercentChangeVirtualColumn(String columnName,RenderableTableModel.ColumnType renderingHint, int fromIndex,int toIndex,double valueIfNone) {
        super(columnName,renderingHint, fromIndex, toIndex, valueIfNone);
    }

    
    /**
     * The parent passes the numerator, then the denominator, so a from of 110 against a to of 100
     * gives 110/100 - 1 = 0.1.
     */
    @Override
    protected double calculate(double todo, double done) {
    return (todo/done)-1;
    }

}
