package com.telletro.prop.model.table;

import com.telletro.prop.gui.aggregate.Aggregate;
import com.telletro.prop.gui.aggregate.TableAggregator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Provides aggregation of data closely analogous to "group by" in SQL. */
public class GroupedByTableModelImpl extends XAbstractTableModel implements GroupedByTableModel, TableModelListener,
        StorableTableModel {

    /**
     * Event fired around the worker's rebuild. It carries true just before the rebuild takes the
     * lock and false just after the lock is released.
     */
    private static final class GroupedByEventImpl implements GroupedByEvent {
        private final boolean starting;

        GroupedByEventImpl(boolean starting) {
            this.starting = starting;
        }

        @Override
        public boolean getStarting() {
            return starting;
        }

        @Override
        public String toString() {
            return new StringBuilder("GroupedBy ").append(starting ? " Starting" : "Done").toString();
        }
    }

    /** per-column aggregate definitions, conceptually like "select sum(size), mkt, sym" */
    private final TableAggregator agg = new TableAggregator();

    /**
     * When true, underlying row 0 is copied unchanged into grouped row 0 and is never grouped, so
     * grouping starts at underlying row 1.
     */
    private boolean summaryRow;

    /** how to aggregate new columns, set along with the model */
    private int defaultAggregate = 1;

    /**
     * While any column aggregates, a grouped row has no single underlying row and -1 is returned.
     * Otherwise rows map one to one.
     */
    @Override
    public int getUnderlyingModelRow(int row) {
        if (!agg.isNoAggregation()) {
            return -1;
        }
        return row;
    }

    /**
     * Constructs a group by table model over the given model, optionally keeping the first row as a summary row.
     */
    public GroupedByTableModelImpl(TableModel model, boolean summaryRow) {
        // summaryRow is set before setModel so that any rebuild done while the model is being set
        // already sees it.
        this.summaryRow = summaryRow;
        setModel(model);
    }

    /**
     * Ensures the aggregator object knows about all of the columns of our underlying model. Clearly, this should be
     * called whenever the model changes in structure.
     * 
     * It doesn't change any <b>rows<b> and we don't call {@link #init(boolean, int, int, int, int)} from here.
     */
    private void restruct() {
        // The aggregator's column count only ever grows here, so a narrower model keeps the extra
        // column aggregates. A null model resets the count to zero.
        if (getModel() != null) {
            if (getModel().getColumnCount() > agg.getColumnCount()) {
                agg.setColumnCount(getModel().getColumnCount(), defaultAggregate);
            }
        } else {
            agg.setColumnCount(0);
        }
    }

    @Override
    public void waitTillAggregated() {
        // Blocks until no doneSetAggregation worker is running. Interrupts are swallowed and the
        // wait resumes.
        synchronized (this) {
            while (grouping) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    @Override
    public void startSetAggregation() {
        // Batches do not nest. Starting a batch discards anything still queued from an earlier
        // one.
        if (settingAggregation) {
            throw new IllegalStateException("Already setting aggregation.  Must call doneSetAggregation first.");
        }
        queuedSetAggregation.clear();
        settingAggregation = true;
    }

    /** only one grouping operation allowed at a time */
    boolean grouping = false;

    /**
     * Applies the queued aggregations and recalculates the aggregation of the whole model.
     */
    @Override
    public void doneSetAggregation() {
        // Waits for any previous worker to finish before claiming the grouping flag, so at most
        // one worker runs at a time.
        synchronized (this) {
            while (grouping) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                }
            }
            grouping = true;
        }
        // this batch is handed to the worker; a new batch may be started at once
        final List<QueuedSetAggregation> queued = new ArrayList<QueuedSetAggregation>(queuedSetAggregation);
        queuedSetAggregation.clear();
        settingAggregation = false;
        // the queued aggregations are applied and the table rebuilt on a worker thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The starting event is fired before the lock is taken and the done event
                    // after it is released, so listeners never receive them while the lock is
                    // held.
                    fireExtraEvent(new GroupedByEventImpl(true));
                    getLock().lock();
                    // The row count is captured before the aggregates change, because getRowCount
                    // switches source when the aggregation turns on or off.
                    int oldRowCount = getRowCount();
                    for (QueuedSetAggregation qsa : queued) {
                        agg.setColumnAggregate(qsa.getCol(), qsa.getAggregate());
                    }
                    queued.clear();
                    init(true, oldRowCount, -1, 0, Integer.MAX_VALUE);
                } finally {
                    getLock().unlock();
                    fireExtraEvent(new GroupedByEventImpl(false));
                    // The flag is cleared and waiters are woken in the finally block, so waiters
                    // are released even if the rebuild throws.
                    synchronized (GroupedByTableModelImpl.this) {
                        grouping = false;
                        GroupedByTableModelImpl.this.notifyAll();
                    }
                }
            }
        }, "doneSetAggregation Worker").start();
    }

    /**
     * The rows keyed by the aggregator's key for the aggregating columns. Maps to the entries of {@link #rowsByIdx}
     */
    private final Map<Object, Row> rowsByKey = new HashMap<Object, Row>();

    /** the rows in the table, in the order they appear in the table */
    private final List<Row> rowsByIdx = new ArrayList<Row>();

    /**
     * A grouped row. When a row is re-aggregated it is replaced, not edited in place, and the
     * replacement keeps the same index. Rows are only ever removed all together, by a total
     * rebuild.
     */
    private static final class Row {
        /** the live data for this grouped row */
        private final Object[] data;

        /**
         * the row index in {@link GroupedByTableModelImpl#rowsByIdx}.
         */
        private final int index;

        public Row(Object[] data, int index) {
            this.data = data;
            this.index = index;
        }

        public Object[] getData() {
            return data;
        }

        public int getIndex() {
            return index;
        }
    }

    /** insert [start,end] into the aggregated table */
    private void insert(boolean fireEvents, int start, int end) {
        // Rows start to end are inclusive underlying indexes. A new key appends a grouped row at
        // the end, and a known key updates its existing grouped row. Events use grouped indexes.
        TableModel model = getModel();

        // nothing to do if there are no columns
        if (null == model || 0 >= model.getColumnCount()) {
            return;
        }
        // nothing to do if we're grouping by nothing
        if (agg.isNoAggregation()) {
            return;
        }
        // for each row
        for (int i = start; i <= end; i++) {
            // aggregate in
            Object key = agg.makeKey(model, i);
            Row row = rowsByKey.get(key);
            if (null == row) {
                row = new Row(agg.objectifyRow(model, i, key), rowsByIdx.size());
                rowsByIdx.add(row);
                rowsByKey.put(key, row);
                if (fireEvents) {
                    fireTableRowsInserted(row.getIndex(), row.getIndex());
                }
            } else {
                Row oldRow = row;
                int idx = oldRow.getIndex();
                // Both maps are switched to the new row before the old array is freed, so neither
                // map ever holds a freed array.
                row = new Row(agg.aggregateRow(row.getData(), model, i, key), oldRow.getIndex());
                rowsByKey.put(key, row);
                rowsByIdx.set(idx, row);
                ObjectArrayFactory.free(oldRow.getData());
                if (fireEvents) {
                    fireTableRowsUpdated(idx, idx);
                }
            }
        }
    }

    /**
     * Inits the aggregated data when {@link #restruct()} can't handle rebuilding the table. This can happen if a column
     * is re{@link TableAggregator#setColumnAggregate(int, Aggregate) aggregated} or when the structure of the table
     * changes. With a column given, only that column is recalculated where possible.
     */
    private void init(boolean fireEvents, int oldRowCount, int column, int start, int end) {
        TableModel model = getModel();
        if (null == model || 0 >= model.getColumnCount()) {
            return;
        }
        // When nothing is aggregated, no rows are rebuilt and only the events below are fired.
        if (!agg.isNoAggregation()) {
            // A column of -1 (the whole table) or an aggregate of style 1 forces a total rebuild.
            // Other aggregates can be recalculated one column at a time.
            if (-1 == column || agg.getColumnAggregate(column).getStyle() == 1) {
                // total rebuild
                agg.reset();
                // Arrays go back to ObjectArrayFactory before the lists drop the rows.
                for (Row x : rowsByIdx) {
                    ObjectArrayFactory.free(x.getData());
                }
                rowsByIdx.clear();
                rowsByKey.clear();
                // create any summary row that we have
                int width = model.getColumnCount();

                // The summary row exists only when the model has rows, and it takes index 0.
                // Example: with 5 model rows, grouped row 0 copies model row 0, and model rows 1
                // to 4 are grouped after it.
                if (summaryRow && model.getRowCount() > 0) {
                    rowsByIdx.add(new Row(ObjectArrayFactory.alloc(width), rowsByIdx.size()));
                    for (int j = 0; j < model.getColumnCount(); j++) {
                        rowsByIdx.get(0).getData()[j] = model.getValueAt(0, j);
                    }
                }
                // for each row (excluding any "Total" row we might add)
                for (int i = summaryRow ? 1 : 0; i < model.getRowCount(); i++) {
                    // aggregate in
                    Object key = agg.makeKey(model, i);
                    Row row = rowsByKey.get(key);
                    if (null == row) {
                        row = new Row(agg.objectifyRow(model, i, key), rowsByIdx.size());
                        rowsByIdx.add(row);
                    } else {
                        Row oldRow = row;
                        int idx = oldRow.getIndex();
                        row = new Row(agg.aggregateRow(row.getData(), model, i, key), idx);
                        rowsByIdx.set(idx, row);
                        ObjectArrayFactory.free(oldRow.getData());
                    }
                    // The key is put after either branch so the map points at the replacement row.
                    rowsByKey.put(key, row);
                }
            } else if (column < getColumnCount() && rowsByIdx.size() > 0) {
                // recalc a single column only
                boolean doWholeColumn = false;
                // Incremental updates need a NestedTableModel that keeps old values and a bounded
                // range. An end of Integer.MAX_VALUE means a full-table request.
                if (null == model || !(model instanceof NestedTableModel) || end >= Integer.MAX_VALUE) {
                    doWholeColumn = true;
                } else {
                    // individual row update -- an old value is available
                    NestedTableModel sctmodel = (NestedTableModel) model;
                    int k = 0;
                    for (int i = start; i <= end; i++) {
                        Object key = agg.makeKey(model, i);
                        Object newValue = sctmodel.getValueAt(i, column);
                        Object oldValue = sctmodel.getLastValueAt(i, column);
                        Row row = rowsByKey.get(key);
                        // A missing old value or a missing group falls back to a whole-column
                        // recompute. Rows earlier in the range that were already adjusted get
                        // overwritten, because that recompute clears the column first.
                        if (null == oldValue) {
                            doWholeColumn = true;
                            break;// no old value, so do a whole column recalc
                        }
                        if (null == row) {
                            doWholeColumn = true;
                            break;// no grouped row for this key, have to resort to whole column recalc
                        }
                        // Removes the old value, then adds the new one, so deAggregate must undo
                        // aggregate. For a summing aggregate with a total of 30 and a cell going
                        // from 10 to 15, the total becomes 20 and then 35.
                        row.getData()[column] = agg.getColumnAggregate(column).deAggregate(row.getData()[column],
                                oldValue, key);
                        row.getData()[column] = agg.getColumnAggregate(column).aggregate(row.getData()[column],
                                newValue, key);
                    }
                }
                if (doWholeColumn) {
                    // for a given column
                    // remove old column aggregate
                    agg.resetColumn(column);
                    // totally rebuild
                    for (Row x : rowsByIdx) {
                        // The column is cleared so the loop below can tell a group's first value
                        // from later ones.
                        x.getData()[column] = null;
                    }
                    for (int i = summaryRow ? 1 : 0; i < model.getRowCount(); i++) {
                        // aggregate in
                        Object key = agg.makeKey(model, i);
                        Row row = rowsByKey.get(key);
                        Object value = model.getValueAt(i, column);
                        // a group starts from its first value alone, as objectifyRow starts it
                        row.getData()[column] = row.getData()[column] == null ? agg.getColumnAggregate(column).aggregate(value, null, key)
                                : agg.getColumnAggregate(column).aggregate(row.getData()[column], value, key);
                    }
                    // The loop skips row 0, so the summary cell is restored here from model row 0.
                    if (summaryRow) {
                        rowsByIdx.get(0).getData()[column] = model.getValueAt(0, column);
                    }
                }
            }
        }
        int newRowCount = getRowCount();
        if (fireEvents) {
            // Row count changes are reported at the front, and then every row is marked updated.
            // Example: going from 5 rows to 7 fires inserted rows 0 to 1, then updated rows 0 to
            // 6.
            if (newRowCount > oldRowCount) {
                fireTableRowsInserted(0, newRowCount - oldRowCount - 1);
            } else if (newRowCount < oldRowCount) {
                fireTableRowsDeleted(0, oldRowCount - newRowCount - 1);
            }// else same number of rows, so lower level cell updates can handle it
            // Without aggregation, only the range that actually changed is reported.
            if (agg.isNoAggregation()) {
                fireTableRowsUpdated(start, end, column);
            } else {
                fireTableRowsUpdated(0, newRowCount - 1, column);
            }
        }
    }

    /**
     * Sets the model, then rebuilds the whole aggregated set according to the selected aggregations for the generated
     * columns.
     */
    @Override
    public void setModel(TableModel model) {
        setModel(model, 1);
    }

    @Override
    protected void modelSet(TableModel model, boolean structChanged) {
        // The count is taken before the rebuild. No events are fired here.
        int oldRowCount = getRowCount();
        restruct();
        init(false, oldRowCount, -1, 0, Integer.MAX_VALUE);
    }

    /**
     * Sets the model along with the aggregate style used for new columns.
     */
    @Override
    public void setModel(TableModel model, int defaultAggregate) {
        // The default is set before super.setModel so columns added during the model change get
        // it.
        this.defaultAggregate = defaultAggregate;
        super.setModel(model);
    }

    @Override
    public void setModel(TableModel model, int defaultAggregate, boolean callbacks) {
        this.defaultAggregate = defaultAggregate;
        super.setModel(model, callbacks);
    }

    @Override
    public int getRowCount() {
        // Without aggregation, the underlying row count passes straight through.
        return agg.isNoAggregation() ? super.getRowCount() : rowsByIdx.size();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // An aggregate's result class wins only while aggregated and only if the aggregate
        // declares one.
        if (!agg.isNoAggregation() && null != agg && null != agg.getColumnAggregate(columnIndex)
                && null != agg.getColumnAggregate(columnIndex).resultClass()) {
            return agg.getColumnAggregate(columnIndex).resultClass();
        } else {
            return super.getColumnClass(columnIndex);
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Grouped cells are read-only. setValueAt ignores writes while aggregated.
        return agg.isNoAggregation() ? super.isCellEditable(rowIndex, columnIndex) : false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (agg.isNoAggregation()) {
            return super.getValueAt(rowIndex, columnIndex);
        }
        // A row or column out of range returns null instead of throwing.
        if (rowsByIdx.size() > rowIndex) {
            Row row = rowsByIdx.get(rowIndex);
            if (null == row) {
                return null;
            }
            Object[] data = row.getData();
            if (null != data && columnIndex < data.length) {
                return data[columnIndex];
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (agg.isNoAggregation()) {
            super.setValueAt(aValue, rowIndex, columnIndex);
        }
    }

    @Override
    protected TableModelEvent preTableChanged(TableModelEvent e) {
        // Events of type -2 skip regrouping and go straight to the superclass.
        if (e.getType() == -2) {
            return super.preTableChanged(e);
        }

        int oldRowCount = getRowCount();

        // the whole map is dirty; rebuild all
        if (-1 == e.getFirstRow() || -1 == e.getLastRow()) {
            restruct();
            init(false, oldRowCount, -1, 0, Integer.MAX_VALUE);

            return super.preTableChanged(e);
        }

        // While aggregated, the incoming event is consumed, because insert and init fire their own
        // events in grouped row terms.
        if (isAggregated()) {
            switch (e.getType()) {
                case TableModelEvent.INSERT: {
                    insert(true, e.getFirstRow(), e.getLastRow());
                    break;
                }
                case TableModelEvent.DELETE: {
                    // A deletion cannot be undone row by row, so it forces a full rebuild.
                    init(true, oldRowCount, -1, 0, Integer.MAX_VALUE);
                    break;
                }
                default: {
                    // The event column may be TableModelEvent.ALL_COLUMNS (-1), which init treats
                    // as a total rebuild.
                    init(true, oldRowCount, e.getColumn(), e.getFirstRow(), e.getLastRow());
                    break;
                }
            }
            return null;
        } else {
            return e;// pass through
        }
    }

    /**
     * Returns true if the table is currently aggregated, false otherwise.
     */
    @Override
    public boolean isAggregated() {
        return !agg.isNoAggregation();
    }

    /**
     * Resets every column to the default aggregate and rebuilds the table.
     */
    @Override
    public void clearAggregation() {
        clearAggregation(true);
    }

    private void clearAggregation(boolean fireDone) {
        // With fireDone false the batch stays open, so fromXML can queue more entries before a
        // single doneSetAggregation. A non-null model is required.
        startSetAggregation();
        for (int i = 0; i < getModel().getColumnCount(); i++) {
            setAggregation(i, defaultAggregate);
        }
        if (fireDone) {
            doneSetAggregation();
        }
    }

    /** whether we are in the midst of queuing setAggregation calls; when true, we are building the queue. */
    private boolean settingAggregation;

    private static class QueuedSetAggregation {
        private int col;

        private Aggregate aggregate;

        public QueuedSetAggregation(int col, Aggregate aggregate) {
            super();
            this.col = col;
            this.aggregate = aggregate;
        }

        public Aggregate getAggregate() {
            return aggregate;
        }

        public int getCol() {
            return col;
        }

    }

    private List<QueuedSetAggregation> queuedSetAggregation = new ArrayList<QueuedSetAggregation>();

    /**
     * Sets the means of aggregating the values in the nth column. Between {@link #startSetAggregation()} and
     * {@link #doneSetAggregation()} the change is only queued.
     */
    @Override
    public void setAggregation(int column, Aggregate a) {
        // Outside a batch the aggregator is updated at once under the lock, but no rows are
        // rebuilt.
        if (settingAggregation) {
            queuedSetAggregation.add(new QueuedSetAggregation(column, a));
        } else {
            try {
                getLock().lock();
                agg.setColumnAggregate(column, a);
            } finally {
                getLock().unlock();
            }
        }
    }

    @Override
    public void setAggregation(int column, int style) {
        setAggregation(column, TableAggregator.styleToAggregate(style));
    }

    @Override
    public void setAggregation(int[] styles) {
        try {
            getLock().lock();
            // Column i takes styles[i]. Columns past the end of the array keep their aggregates.
            for (int i = 0; i < styles.length; i++) {
                setAggregation(i, styles[i]);
            }
        } finally {
            getLock().unlock();
        }
    }

    /**
     * Updates a column aggregate by name.
     * 
     * @param column
     * @param style
     */
    @Override
    public void setAggregation(String column, int style) {
        // An unknown name is reported on stderr and nothing changes.
        int idx = indexOfColumn(column);
        if (0 <= idx) {
            setAggregation(idx, style);
        } else {
            System.err.println(new StringBuilder("Unable to find column ").append(column)
                    .append(" to change aggregation").toString());
        }
    }

    /**
     * Updates a column aggregate by name.
     * 
     * @param column
     * @param a
     */
    @Override
    public void setAggregation(String column, String a) {
        setAggregation(column, TableAggregator.stringToAggregate(a));
    }

    @Override
    public void setAggregation(String column, Aggregate a) {
        setAggregation(indexOfColumn(column), a);
    }

    @Override
    public Aggregate getAggregation(int column) {
        return agg.getColumnAggregate(column);
    }

    @Override
    public void setAggregation(int column, String aggregate) {
        setAggregation(column, TableAggregator.stringToAggregate(aggregate));
    }

    @Override
    public void fromXML(Node doc) {
        // check that we have the grouped tag
        if (!(doc.getFirstChild() instanceof Element)) {
            return;
        }
        Element grouped = (Element) doc.getFirstChild();
        if (!"grouped".equals(grouped.getTagName())) {
            return;
        }
        // Only "true", in any case, enables the summary row.
        summaryRow = Boolean.valueOf(grouped.getAttribute("summaryRow"));
        NodeList aggregates = grouped.getElementsByTagName("aggregate");
        // revert all aggregation
        restruct();
        clearAggregation(false);
        // apply the aggregates listed in the DOM
        for (int i = 0; i < aggregates.getLength(); i++) {
            Element aggregate = (Element) aggregates.item(i);
            // A non-numeric index or style throws NumberFormatException.
            setAggregation(Integer.valueOf(aggregate.getAttribute("index")), Integer.valueOf(aggregate
                    .getAttribute("style")));
        }
        // rebuild
        doneSetAggregation();
    }

    @Override
    public void toXML(Node doc) {
        // Writes one aggregate element per aggregator column. fromXML reads only the first child
        // of the node, so the node it is given back must start with this element.
        Element grouped = doc.getOwnerDocument().createElement("grouped");
        doc.appendChild(grouped);
        grouped.setAttribute("summaryRow", Boolean.toString(summaryRow));
        for (int i = 0; i < agg.getColumnCount(); i++) {
            Aggregate a = agg.getColumnAggregate(i);
            Element aggregateElement = doc.getOwnerDocument().createElement("aggregate");
            grouped.appendChild(aggregateElement);
            aggregateElement.setAttribute("index", Integer.toString(i));
            aggregateElement.setAttribute("style", Integer.toString(a.getStyle()));
        }
    }
}
