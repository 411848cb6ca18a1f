/*
 * Wraps a table model and can show an extra row 0 whose values come from a grouped-by model that
 * summarizes the whole wrapped model. When that row is on, every wrapped row appears one index
 * lower, and change events are first passed to the summary model and then shifted to match. After
 * each change, postTableChanged can supply an update event for row 0. Default aggregations are
 * chosen per column class by walking up its superclasses. The header-row flag and the summary
 * model's settings are saved to and restored from a "summarized" XML element.
 */
package com.telletro.prop.model.table;

import java.util.HashMap;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SummarizingTableModelImpl extends XAbstractTableModel implements TableModelListener, SummarizingTableModel, StorableTableModel {
    private final GroupedByTableModel summaryTableModel;
    private boolean includeHeaderRow = false;
    @Override
    public void setIncludeHeaderRow(boolean includeHeaderRow) {
        try{
            getLock().lock();
            // The XOR acts only when the flag really changes, so row 0 is inserted or deleted once
            // and listeners' row counts stay in step with getRowCount.
            if(this.includeHeaderRow ^ includeHeaderRow) {
                this.includeHeaderRow = includeHeaderRow;
                if(includeHeaderRow) {
                    fireTableRowsInserted(0, 0);
                }else{
                    fireTableRowsDeleted(0, 0);
                }
            }
        }finally{
            getLock().unlock();
        }
    }

    @Override
    public boolean getIncludeHeaderRow() {
        return includeHeaderRow;

    }
    public SummarizingTableModelImpl(TableModel model) {
        this(model, false);
    }
    private final static Map<Class, Integer> reasonableDefaultAggregation = new HashMap<Class, Integer>();

    private final GroupedByTableModel externalSummaryTableModel;
    public SummarizingTableModelImpl(TableModel model, boolean underlyingHasSummaryRow) {
        // The summary model starts with no source model; modelSet attaches the wrapped model to
        // it.
        summaryTableModel = new GroupedByTableModelImpl(null, underlyingHasSummaryRow);
        // proxy that exposes the summary model together with the row oriented interface
        try{
            // Any failure building the proxy is rethrown unchecked, so the constructor declares no
            // checked exceptions.
            externalSummaryTableModel = (GroupedByTableModel) new SyntheticTableModelImpl().proxyModels(summaryTableModel, underlyingHasSummaryRow, new String[]{RowOrientedTableModelImpl.class.getName()}, true);
        }catch(Exception e){
            throw new RuntimeException(e);
        }
        setModel(model);
    }
    @Override
    public int getUnderlyingModelRow(int row) {
        // With the header row on, view row 3 maps to wrapped row 2, and row 0 maps to -1.
        return row - (includeHeaderRow ? 1 : 0);
    }
    /**
     * Returns -1 when the exact class has no entry; superclasses are not searched here.
     */
    private int reasonableDefaultAggregation(Class clazz) {
        if(reasonableDefaultAggregation.containsKey(clazz)) {
            return reasonableDefaultAggregation.get(clazz);
        }
        return -1;
    }
    private void setReasonableDefaultAggregation() {
        for(int i = 0; i < getColumnCount(); i++) {
            Class clazz = getColumnClass(i);
            int agg = -1;
            agg = reasonableDefaultAggregation(clazz);
            // Walks up the class chain, e.g. Integer finds Number (2) and String falls through to
            // Object (512). For an interface getSuperclass gives null, the lookup returns -1 and
            // the column keeps its aggregation.
            while(clazz != null && agg < 0) {
                clazz = clazz.getSuperclass();
                agg = reasonableDefaultAggregation(clazz);
            }
            if(clazz != null && agg >= 0) {
                if(summaryTableModel != null) {
                    summaryTableModel.setAggregation(i, agg);
                }
            }
        }
    }

    @Override
    protected void modelSet(TableModel model, boolean structChanged) {
        // This first call also runs for a null model; defaults are assigned, and the model
        // attached again, only when a model is present.
        summaryTableModel.setModel(model, 512, false);
        if(model != null) {
            setReasonableDefaultAggregation();
            summaryTableModel.setModel(model, 512, false);
        }
    }

    @Override
    public int getRowCount() {
        return super.getRowCount() + (includeHeaderRow ? 1 : 0);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if(includeHeaderRow && rowIndex == 0) {
            return false;
        }
        return super.isCellEditable(rowIndex, columnIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if(includeHeaderRow && rowIndex == 0) {
            // Row 0 reads row 0 of the summary model, or null while it has no rows.
            return summaryTableModel.getRowCount() > 0 ? summaryTableModel.getValueAt(rowIndex, columnIndex) : null;
        }else{
            return super.getValueAt(rowIndex, columnIndex);
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if(includeHeaderRow && rowIndex == 0) {
            throw new IllegalArgumentException("Cannot set values in row zero");
        }
        super.setValueAt(aValue, rowIndex, columnIndex);
    }

    static {
        // Number columns default to 2; every other class reaches Object and defaults to 512.
        reasonableDefaultAggregation.put(Number.class, 2);
        reasonableDefaultAggregation.put(Object.class, 512);
    }
    /**
     * Reused update event covering row 0 across all columns (-1), announcing that the summary row
     * changed.
     */
    private TableModelEvent summaryRowEvent = new TableModelEvent(this, 0, 0, -1, TableModelEvent.UPDATE);

    @Override
    public TableModelEvent preTableChanged(TableModelEvent e) {
        // A header-row (structure) event rebuilds the summary setup instead of being forwarded to
        // the summary model.
        if(e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            modelSet(getModel(), true);
        } else
        ((TableModelListener)summaryTableModel).tableChanged(e);
        // Type -2 events go to the superclass without any row shifting.
        if(e.getType() == -2) {
            return super.preTableChanged(e);
        }
        
        if(e.getFirstRow() >= 0 && includeHeaderRow) {
            int firstRow = e.getFirstRow();
            int lastRow = e.getLastRow();
            firstRow += (includeHeaderRow ? 1 : 0);
            // Wrapped rows 2..5 become 3..6; Integer.MAX_VALUE, which means "to the end", is kept
            // as is so it cannot overflow.
            lastRow = (Integer.MAX_VALUE == lastRow ? lastRow : lastRow + (includeHeaderRow ? 1 : 0));

            e = new TableModelEvent(this, firstRow, lastRow, e.getColumn(), e.getType());
        }
        return e;
    }

    @Override
    protected TableModelEvent postTableChanged(TableModelEvent e) {
        // Row 0 is refreshed after every change only while the summary row is shown.
        return includeHeaderRow ? summaryRowEvent : null;
    }

    @Override
    public void setSummaryAggregation(int column, int aggregate) {
        summaryTableModel.setAggregation(column, aggregate);
    }

    @Override
    public void setSummaryAggregation(int[] aggs) {
        summaryTableModel.setAggregation(aggs);
    }

    @Override
    public void setSummaryAggregation(String column, int aggregate) {
        summaryTableModel.setAggregation(column, aggregate);
    }
    @Override
    public GroupedByTableModel getSummaryTableModel() {
        // Hands out the proxy, not the internal summary model.
        return externalSummaryTableModel;
    }
    @Override
    public void fromXML(Node doc) {
        // Only a "summarized" element as the node's first child is read; anything else leaves the
        // state unchanged.
        if(!(doc.getFirstChild() instanceof Element)) {
            return;
        }
        Element summarized = (Element) doc.getFirstChild();
        if(!"summarized".equals(summarized.getTagName())) {
            return;
        }
        // Any attribute value other than "true" (ignoring case) reads as false.
        boolean includeHeaderRow = Boolean.valueOf(summarized.getAttribute("includeHeaderRow"));
        if(includeHeaderRow ^ getIncludeHeaderRow()) {
            setIncludeHeaderRow(includeHeaderRow);
        }
        if(getSummaryTableModel() instanceof StorableTableModel) {
            ((StorableTableModel)getSummaryTableModel()).fromXML(summarized);
        }
    }

    @Override
    public void toXML(Node doc) {
        // fromXML reads only the first child, so a round trip depends on this element being the
        // node's first child.
        Element summarized = doc.getOwnerDocument().createElement("summarized");
        doc.appendChild(summarized);
        summarized.setAttribute("includeHeaderRow", Boolean.toString(getIncludeHeaderRow()));
        if(getSummaryTableModel() instanceof StorableTableModel) {
            ((StorableTableModel)getSummaryTableModel()).toXML(summarized);
        }
    }
}
