package com.altemex.util.model.table;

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

    /**
     * Set whether or not the headerRow is used within this TableModel
     * instance.
     *
     * @param includeHeaderRow true if headerRow is to be provided, false if no
     * header row should be provided.
     */
    @Override
    public void setIncludeHeaderRow(boolean includeHeaderRow) {
        try {
            getLock().lock();
            // Events fire only when the flag actually changes, so listeners never see row 0
            // inserted or deleted twice.
            if (this.includeHeaderRow ^ includeHeaderRow) {
                this.includeHeaderRow = includeHeaderRow;

                // The header row is always index 0, so showing or hiding it inserts or removes
                // exactly that row.
                if (includeHeaderRow) {
                    fireTableRowsInserted(0, 0);
                } else {
                    fireTableRowsDeleted(0, 0);
                }
            }
        } finally {
            getLock().unlock();
        }
    }

    /**
     * Return true if headerRow is provided by this implementation, false
     * otherwise.
     *
     * @return true if the header row is provided
     */
    @Override
    public boolean getIncludeHeaderRow() {
        return includeHeaderRow;
    }

    /**
     * Create a summarizing model over the given model.
     */
    public SummarizingTableModelImpl(final TableModel model) {
        this(model, false);
    }
    private static final Map<Class, Integer> reasonableDefaultAggregation = new HashMap<>();
    private final GroupedByTableModel externalSummaryTableModel;

    public SummarizingTableModelImpl(final TableModel model, final boolean underlyingHasSummaryRow) {
        // Built before setModel below, because modelSet hands the model to it and sets its default
        // aggregations.
        summaryTableModel = new GroupedByTableModelImpl(null, underlyingHasSummaryRow);

        try {
            final SyntheticTableModelImpl summarySynth = new SyntheticTableModelImpl();
            final String tmfClasses[] = { RowOrientedTableModelImpl.class.getName() };
            externalSummaryTableModel = (GroupedByTableModel)
             summarySynth.proxyModels(summaryTableModel, underlyingHasSummaryRow, tmfClasses, true);
        } catch (Exception e) {
            // The proxied summary model is final and required, so any failure here aborts
            // construction.
            throw new RuntimeException(e);
        }
        setModel(model);
    }

    /**
     * Return the row within the real underlying model for row
     *
     * @param row is the number of a row within this TableModel
     * @return row if includeHeaderRow is false, or row - 1 if includeHeaderRow
     * is true.
     */
    @Override
    public int getUnderlyingModelRow(final int row) {
        // With the header row shown, row 1 maps to underlying row 0 and row 0 maps to -1.
        return row - (includeHeaderRow ? 1 : 0);
    }

    private int reasonableDefaultAggregation(final Class clazz) {
        if (reasonableDefaultAggregation.containsKey(clazz)) {
            return (reasonableDefaultAggregation.get(clazz));
        }

        return -1;
    }

    private void setReasonableDefaultAggregation() {
        for (int i = 0; i < getColumnCount(); i++) {
            Class clazz = getColumnClass(i);
            int agg = -1;

            // Lookup is by exact class, so the superclass chain is walked. For example, Integer
            // has no entry, so Number's value 2 is used.
            agg = reasonableDefaultAggregation(clazz);

            // walk up the class hierarchy until a default aggregation is found
            for (; clazz != null && agg < 0; clazz = clazz.getSuperclass(), agg = reasonableDefaultAggregation(clazz));

            // A null class means the chain ran out without a match. Primitive and interface column
            // classes also end here, since their superclass is null.
            if (clazz != null && agg >= 0 && summaryTableModel != null) {
                summaryTableModel.setAggregation(i, agg);
            }
        }
    }

    @Override
    protected void modelSet(final TableModel model, final boolean structChanged) {
        // The summary model always tracks the same source model, even when that model is null.
        summaryTableModel.setModel(model, 512, false);
        if (model != null) {
            setReasonableDefaultAggregation();
        }
    }

    /**
     * Return the number of rows within TableModel.
     *
     * @return rowCount + 1 if includeHeaderRow is true.
     */
    @Override
    public int getRowCount() {
        // For example, 10 underlying rows give 11 when the header row is shown.
        return super.getRowCount() + (includeHeaderRow ? 1 : 0);
    }

    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        if (includeHeaderRow && rowIndex == 0) {
            return false;
        }

        return super.isCellEditable(rowIndex, columnIndex);
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        if (includeHeaderRow && rowIndex == 0) {
            // Row 0 shows the first summary row, or null while the summary model is empty.
            return summaryTableModel.getRowCount() > 0 ? summaryTableModel.getValueAt(rowIndex, columnIndex) : null;
        }

        return super.getValueAt(rowIndex, columnIndex);
    }

    @Override
    public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
        if (includeHeaderRow && rowIndex == 0) {
            throw new IllegalArgumentException("Cannot set values in row zero");
        }

        super.setValueAt(aValue, rowIndex, columnIndex);
    }
    /**
     * One event is shared and reused for every row-0 refresh.
     */
    private TableModelEvent summaryRowEvent = new TableModelEvent(this, 0, 0, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE);

    static {
        reasonableDefaultAggregation.put(Number.class, 2);
        reasonableDefaultAggregation.put(Object.class, 512);
    }

    /**
     * Forward the event to the summary model and, when the header row is
     * included, shift the affected rows down by one.
     *
     * @param e the incoming event
     * @return the event to fire from this model
     */
    @Override
    public TableModelEvent preTableChanged(TableModelEvent e) {
        ((TableModelListener) summaryTableModel).tableChanged(e);

        // Type -2 events skip the row shift and go straight to the superclass.
        if (e.getType() == -2) {
            return super.preTableChanged(e);
        }

        // Negative first rows, such as TableModelEvent.HEADER_ROW, are left unshifted.
        if (e.getFirstRow() >= 0 && includeHeaderRow) {
            int firstRow = e.getFirstRow();
            int lastRow = e.getLastRow();

            firstRow += includeHeaderRow ? 1 : 0;
            // Integer.MAX_VALUE means "through the last row" and is kept, because adding 1 would
            // overflow. For example, rows 3..5 become 4..6.
            lastRow = Integer.MAX_VALUE == lastRow ? lastRow : lastRow + (includeHeaderRow ? 1 : 0);

            e = new TableModelEvent(this, firstRow, lastRow, e.getColumn(), e.getType());
        }

        return e;
    }

    @Override
    protected TableModelEvent postTableChanged(TableModelEvent e) {
        // After every change, row 0 is refreshed while it is shown, because the summary may have
        // changed.
        return includeHeaderRow ? summaryRowEvent : null;
    }

    @Override
    public void setSummaryAggregation(final int column, final int aggregate) {
        summaryTableModel.setAggregation(column, aggregate);
    }

    @Override
    public void setSummaryAggregation(final int[] aggs) {
        summaryTableModel.setAggregation(aggs);
    }

    @Override
    public void setSummaryAggregation(final String column, final int aggregate) {
        summaryTableModel.setAggregation(column, aggregate);
    }

    /**
     * Return the GroupByTableModel implementation that summarizes this model.
     *
     * @return GroupByTableModel implementation.
     */
    @Override
    public GroupedByTableModel getSummaryTableModel() {
        // This returns the proxied view, not the internal model that receives events.
        return externalSummaryTableModel;
    }

    @Override
    public void fromXML(final Node doc) {
        // Only a first child named "summarized" is read. Anything else leaves the state unchanged.
        if (!(doc.getFirstChild() instanceof Element)) {
            return;
        }

        final Element summarized = (Element) doc.getFirstChild();

        if (!"summarized".equals(summarized.getTagName())) {
            return;
        }

        // Any value other than "true" (case ignored) reads as false.
        final boolean includeHeaderRow = Boolean.valueOf(summarized.getAttribute("includeHeaderRow"));

        if (includeHeaderRow ^ getIncludeHeaderRow()) {
            setIncludeHeaderRow(includeHeaderRow);
        }

        if (getSummaryTableModel() instanceof StorableTableModel) {
            ((StorableTableModel) getSummaryTableModel()).fromXML(summarized);
        }
    }

    @Override
    public void toXML(final Node doc) {
        // Each call appends a new element and never replaces an earlier one.
        final Element summarized = doc.getOwnerDocument().createElement("summarized");
        doc.appendChild(summarized);

        summarized.setAttribute("includeHeaderRow", Boolean.toString(getIncludeHeaderRow()));

        if (getSummaryTableModel() instanceof StorableTableModel) {
            ((StorableTableModel) getSummaryTableModel()).toXML(summarized);
        }
    }
}
