/*
 * Presents an underlying table model either unchanged or collapsed into one row per key, where the
 * aggregator builds the key from each source row and folds each column with its own aggregate.
 * Aggregated rows are held in two structures: rowsByKey for lookup and rowsByIdx for display
 * order, and each Row records its own position in rowsByIdx. Change events from the underlying
 * model arrive through preTableChanged, which picks an incremental insert, a single-column update
 * or a full regroup in init. Aggregation settings queued between startSetAggregation and
 * doneSetAggregation are applied on a worker thread under the model lock. The grouping flag and
 * this object's monitor let callers wait for that worker to finish.
 */
package com.altemex.util.model.table;

import com.altemex.util.gui.aggregate.Aggregate;
import com.altemex.util.gui.aggregate.TableAggregator;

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

/**
 * Allows for data in tables to be aggregated by particular columns' values.
 * Calls to the setAggregation methods between startSetAggregation and
 * doneSetAggregation are queued and applied together on a worker thread.
 */
public class GroupedByTableModelImpl extends XAbstractTableModel implements
    GroupedByTableModel, TableModelListener, StorableTableModel {

  /* The aggregator keeps track of what columns are to be aggregated and how. */
  private final TableAggregator agg = new TableAggregator();

  /*
   * Whether the first row of the model is passed through unaggregated as a
   * summary row.
   */
  private boolean summaryRow;

  /*
   * The aggregation style given to columns when new columns are added.
   */
  private int defaultAggregate = 1;

  /**
   * Aggregated rows combine several source rows, so no single underlying row exists and -1 is
   * returned; with no aggregation, rows map one to one.
   */
  @Override
  public int getUnderlyingModelRow(int row) {
    if (!agg.isNoAggregation())
      return -1;
    return row;
  }

  /**
   * summaryRow is assigned before setModel so that any regrouping done while the model is attached
   * already sees it; the one-argument setModel also resets defaultAggregate to 1.
   */
  public GroupedByTableModelImpl(final TableModel model, final boolean summaryRow) {
    super();
    this.summaryRow = summaryRow;
    this.setModel(model);
  }

  /**
   * Grows the aggregator to cover newly added columns, or clears it if there
   * is no model.
   */
  private void restruct() {
    // The aggregator only grows here: if the model has fewer columns than the aggregator, the
    // existing aggregates are kept. For example, an aggregator of 3 columns and a model of 5 is
    // widened to 5, with defaultAggregate passed for the new columns.
    if (this.getModel() != null) {
      if (this.getModel().getColumnCount() > agg.getColumnCount()) {
        agg.setColumnCount(this.getModel().getColumnCount(), this.defaultAggregate);
      }
    }
    else {
      // A missing model shrinks the aggregator to zero columns, unlike the grow-only branch above.
      agg.setColumnCount(0);
    }
  }

  /**
   * Call after setAggregation to wait until this->getRowCount == model.getRowCount
   * because of the aggregation.
   */
  @Override
  public void waitTillAggregated() {
    // Blocks on this object's monitor until the worker started by doneSetAggregation clears
    // grouping and calls notifyAll; an interrupt is swallowed and the loop keeps waiting.
    synchronized (this) {
      while (this.grouping) {
        try {
          this.wait();
        } catch (final InterruptedException e) {
          // weird exception
        }
      }
    }
  }

  /**
   * True between startSetAggregation and doneSetAggregation; while it is set, setAggregation only
   * queues changes instead of applying them.
   */
  private boolean settingAggregation;

  @Override
  public void startSetAggregation() {
    // Batches cannot nest: a second start before done is rejected, so each batch has exactly one
    // queue.
    if (this.settingAggregation) {
      throw new IllegalStateException("Already setting aggregation.  Must call doneSetAggregation first.");
    }
    this.queuedSetAggregation.clear();
    this.settingAggregation = true;
  }

  /**
   * Set while a doneSetAggregation worker runs and guarded by this object's monitor, so at most
   * one such worker runs at a time; waitTillAggregated and the next doneSetAggregation wait on it.
   */
  boolean grouping = false;

  /*
   * Waits for any earlier regrouping to finish, then applies the queued
   * aggregations and regroups on a worker thread under the model lock.
   */
  @Override
  public void doneSetAggregation() {
    synchronized (this) {
      while (this.grouping) {
        try {
          this.wait();
        } catch (final InterruptedException e) {
          // weird exception
        }
      }
      // grouping is raised in the same synchronized block that saw it false, so two callers cannot
      // both start a worker.
      this.grouping = true;
      this.settingAggregation = false;
    }
    // The queue is copied before the worker starts, so a later startSetAggregation, which clears
    // the shared list, cannot change the batch being applied.
    final List<QueuedSetAggregation> queued = new ArrayList<QueuedSetAggregation>(this.queuedSetAggregation);
    this.queuedSetAggregation.clear();

      (new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // Listeners get a starting GroupedByEvent before the lock is taken and a done event in
          // finally after it is released, so the done event also follows a regroup that throws.
          GroupedByTableModelImpl.this.fireExtraEvent(new GroupedByEventImpl(true));
          GroupedByTableModelImpl.this.getLock().lock();
          // oldRowCount is read under the lock and before the aggregates change, because
          // getRowCount depends on whether aggregation is active; init uses it to size its insert
          // or delete events.
          final int oldRowCount = GroupedByTableModelImpl.this.getRowCount();
          for (final QueuedSetAggregation qsa : queued) {
            GroupedByTableModelImpl.this.agg.setColumnAggregate(qsa.getCol(), qsa.getAggregate());
          }
          // Column -1 with the range 0..Integer.MAX_VALUE asks init for a full regroup with events
          // fired.
          GroupedByTableModelImpl.this.init(true, oldRowCount, -1, 0, Integer.MAX_VALUE);
        } finally {
          GroupedByTableModelImpl.this.getLock().unlock();
          GroupedByTableModelImpl.this.fireExtraEvent(new GroupedByEventImpl(false));
          // grouping is cleared and waiters are woken last, so waitTillAggregated returns only
          // after the done event has been handed to fireExtraEvent.
          synchronized (GroupedByTableModelImpl.this) {
            GroupedByTableModelImpl.this.grouping = false;
            GroupedByTableModelImpl.this.notifyAll();
          }
        }
      }
    }, "doneSetAggregation Worker")).start();
  }

  /**
   * Maps each aggregation key to its Row. Every Row in this map is also in rowsByIdx at its own
   * index; the summary row has no key and appears only in rowsByIdx.
   */
  private final Map<Object, Row> rowsByKey = new HashMap<Object, Row>();
  /**
   * Display order of the aggregated rows; getRowCount and getValueAt read from this list while
   * aggregation is active.
   */
  private final List<Row> rowsByIdx = new ArrayList<Row>();

  /**
   * Pairs an aggregated data array with its position in rowsByIdx. Both references are final, but
   * the single-column path of init writes into the array in place.
   */
  private static final class Row {
    private final Object[] data;
    private final int index;

    public Row(final Object[] data, final int index) {
      super();
      this.data = data;
      this.index = index;
    }

    public Object[] getData() {
      return this.data;
    }

    public int getIndex() {
      return this.index;
    }
  }

  /**
   * Folds newly inserted underlying rows start..end into the existing groups without a full
   * regroup. A new key appends a Row to rowsByIdx. An existing key has its Row replaced at the
   * same index by the result of aggregateRow, and the old array is freed through
   * ObjectArrayFactory. For example, with group A at 0 and B at 1, inserting rows keyed B then C
   * updates index 1 and appends C at 2, firing an update for 1 and an insert for 2.
   */
  private void insert(final boolean fireEvents, final int start, final int end) {
    final TableModel model = this.getModel();
    if (model == null || model.getColumnCount() <= 0 || this.agg.isNoAggregation())
     {
      return;
    }

    for (int i = start; i <= end; i++) {
      final Object key = agg.makeKey(model, i);
      Row row = rowsByKey.get(key);
      if (row == null) {
        // The new Row's index is the list size taken before the add, so it equals the Row's
        // position after the add.
        row = new Row(agg.objectifyRow(model, i, key), rowsByIdx.size());
        rowsByIdx.add(row);
        rowsByKey.put(key, row);
        if (fireEvents)
          fireTableRowsInserted(row.getIndex(), row.getIndex());
      } else {
        // aggregate, then remove and reinsert so comparisons work correctly
        final Row oldRow = row;
        final int idx = oldRow.getIndex();
        row = new Row(agg.aggregateRow(row.getData(), model, i, key), oldRow.getIndex());
        rowsByKey.put(key, row);
        rowsByIdx.set(idx, row);
        // The old array is freed only after the new Row has replaced it in both structures, since
        // that array was passed to aggregateRow.
        ObjectArrayFactory.free(oldRow.getData());
        if (fireEvents)
          fireTableRowsUpdated(idx, idx);
      }
    }
  }

  /**
   * Re-aggregates the table model, either completely or for one column over
   * [start,end]. If end == Integer.MAX_VALUE the column is re-aggregated as a
   * whole.
   */
  private void init(final boolean fireEvents, final int oldRowCount, final int column, final int start,
      final int end) {
    final TableModel model = this.getModel();
    if (model == null || model.getColumnCount() <= 0) {
      /*
       * If the underlying model does not exist or has no columns, then aggregate
       * cannot exist. If it has no columns it cannot be aggregated.
       */
      return;
    }

    // if all columns changed or a group-by column changed, regroup everything.
    if (!this.agg.isNoAggregation()
            && (column == -1 || this.agg.getColumnAggregate(column).getStyle() == 1)) {
      // Full regroup: the aggregator state is reset, every existing data array is freed, both
      // structures are emptied, and all underlying rows are grouped again from scratch.
      agg.reset();
      for (final Row x : rowsByIdx)
        ObjectArrayFactory.free(x.getData());
      rowsByIdx.clear();
      rowsByKey.clear();
      final int width = model.getColumnCount();
      // With summaryRow set, underlying row 0 is copied verbatim into a fresh array at index 0 and
      // the grouping loop starts at row 1; an empty model gets no summary row.
      if (summaryRow && model.getRowCount() > 0) {
        rowsByIdx.add(new Row(ObjectArrayFactory.alloc(width), rowsByIdx.size()));
        for (int j = 0; j < model.getColumnCount(); j++)
          rowsByIdx.get(0).getData()[j] = model.getValueAt(0, j);
      }
      for (int i = summaryRow ? 1 : 0; i < model.getRowCount(); i++) {
        final Object key = agg.makeKey(model, i);
        Row row = rowsByKey.get(key);
        if (row == null) {
          row = new Row(agg.objectifyRow(model, i, key), rowsByIdx.size());
          rowsByIdx.add(row);
        } else {
          // aggregate, then remove and reinsert so comparisons work correctly
          final Row oldRow = row;
          final int idx = oldRow.getIndex();
          row = new Row(agg.aggregateRow(row.getData(), model, i, key), idx);
          rowsByIdx.set(idx, row);
          ObjectArrayFactory.free(oldRow.getData());
        }
        // The put runs in both branches: for a new key it registers the Row, and for an existing
        // key it replaces the old Row, so rowsByKey and rowsByIdx hold the same object.
        rowsByKey.put(key, row);
      }
    } else {
      // The single-column path is skipped when there is no aggregation, when the column index is
      // beyond this model's column count, or when no aggregated rows exist yet.
      if (this.agg.isNoAggregation() || (column >= this.getColumnCount()) || (rowsByIdx.size()<=0))
       {
        // do nothing if not aggregated, if there is nothing to aggregate onto
        // or if the user has removed the column by which he was grouping
      }
      else {

        boolean doWholeColumn = false;

        // do incremental
        // undo the old update
        if(model instanceof NestedTableModel&& end<Integer.MAX_VALUE)
        {
          // The incremental path needs a NestedTableModel because it reads each cell's previous
          // value from getLastValueAt. The old value is removed from the group's running aggregate
          // with deAggregate and the new one is then added; if the aggregate were a sum of 10 and
          // a cell changed from 3 to 5, it would become 10 - 3 + 5 = 12.
          final NestedTableModel sctmodel = (NestedTableModel) model;
          int k=0;
          for (int i = start; i <= end; i++) {
            final Object key = agg.makeKey(model, i);
            final Object newValue = sctmodel.getValueAt(i, column);
            final Object oldValue = sctmodel.getLastValueAt(i, column);
            final Row row = rowsByKey.get(key);
            // A missing previous value or an unknown key stops the loop and forces a whole-column
            // recompute; any cells already adjusted in this loop are overwritten by that
            // recompute.
            if (oldValue==null)
            {
              // we got reset
              doWholeColumn = true;
              break;
            }
            else {
              if (row == null) {
                // we got reset
                doWholeColumn = true;
                break;
              }            else {
                row.getData()[column] = agg.getColumnAggregate(column).deAggregate(row.getData()[column], oldValue, key);
                row.getData()[column] = agg.getColumnAggregate(column).aggregate(row.getData()[column], newValue, key);
              }
            }
          }
        }
        else
          doWholeColumn = true;

        if(doWholeColumn){
          // Whole-column recompute: the column's aggregator state is reset and the column is
          // nulled in every aggregated row after the summary row. Every underlying row after the
          // summary row is then folded in again, starting from null.
          agg.resetColumn(column);
          for (int i = summaryRow ? 1 : 0; i < rowsByIdx.size(); i++)
            rowsByIdx.get(i).getData()[column]=null;
          for (int i = summaryRow ? 1 : 0; i < model.getRowCount(); i++) {
            final Object key = agg.makeKey(model, i);
            // Keys are only looked up here, never created: a column of style 1 took the
            // full-regroup branch above, so this path adds no groups.
            final Row row = rowsByKey.get(key);
            row.getData()[column] = agg.getColumnAggregate(column).aggregate(row.getData()[column], model.getValueAt(i,column), key);
          }
        }
      }
    }

    // Events are approximate: the change in row count is reported as rows inserted or deleted at
    // the top of the table, then every row is reported updated. For example, going from 5 rows to
    // 3 while aggregated fires a delete of rows 0..1, then an update of rows 0..2.
    final int newRowCount = this.getRowCount();
    // do some rough and ready event firing
    if (fireEvents) {
      if (newRowCount > oldRowCount)
        fireTableRowsInserted(0, newRowCount - oldRowCount - 1);
      else if (newRowCount < oldRowCount)
        fireTableRowsDeleted(0, oldRowCount - newRowCount - 1);
      if (this.agg.isNoAggregation())
        fireTableRowsUpdated(start, end, column);
      else
        fireTableRowsUpdated(0, newRowCount - 1, column);
    }
  }

  /**
   * Every model change through this overload resets defaultAggregate to 1.
   */
  @Override
  public void setModel(final TableModel model) {
    this.setModel(model, 1);
  }

  @Override
  protected void modelSet(final TableModel model, final boolean structChanged) {
    // oldRowCount is captured before restruct and init change the grouping, and init runs with
    // fireEvents false, so no row events are fired from here.
    final int oldRowCount = this.getRowCount();
    restruct();
    init(false, oldRowCount, -1, 0, Integer.MAX_VALUE);
  }

  @Override
  public void setModel(final TableModel model, final int defaultAggregate) {
    this.defaultAggregate = defaultAggregate;
    super.setModel(model);
  }

  @Override
  public void setModel(final TableModel model, final int defaultAggregate, final boolean callbacks) {
    this.defaultAggregate = defaultAggregate;
    super.setModel(model, callbacks);
  }

  @Override
  public int getRowCount() {
    // While aggregation is active the row count comes from rowsByIdx; otherwise it is the
    // underlying count through the superclass.
    return this.agg.isNoAggregation() ? super.getRowCount() : rowsByIdx.size();
  }

  @Override
  public Class<?> getColumnClass(final int columnIndex) {
    // Uses the aggregate's result class when aggregation is active and the column has an aggregate
    // with a non-null result class; in every other case the superclass answers.
    if (!this.agg.isNoAggregation() && this.agg != null && this.agg.getColumnAggregate(columnIndex) != null
        && this.agg.getColumnAggregate(columnIndex).resultClass() != null)
     {
      return this.agg.getColumnAggregate(columnIndex).resultClass();
    }
    return super.getColumnClass(columnIndex);
  }

  @Override
  public boolean isCellEditable(final int rowIndex, final int columnIndex) {
    // Aggregated cells are read-only because each one combines several source rows; setValueAt
    // likewise drops writes in that state.
    return this.agg.isNoAggregation() ? super.isCellEditable(rowIndex, columnIndex) : false;
  }

  @Override
  public Object getValueAt(final int rowIndex, final int columnIndex) {
    if (agg.isNoAggregation())
     {
      return super.getValueAt(rowIndex, columnIndex);
    }
    // Out-of-range rows, null rows, null arrays and columns beyond the stored array's width all
    // read as null instead of throwing.
    if (this.rowsByIdx.size() > rowIndex) {
      final Row row = rowsByIdx.get(rowIndex);
      if (row == null) {
        return null;
      }
      final Object[] data = row.getData();
      if ((data == null) || (columnIndex >= data.length)) {
        return null;
      }
      return data[columnIndex];
    }
    return null;
  }
  
  @Override
  public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
    // Writes are dropped silently while aggregated.
    if (agg.isNoAggregation()) {
      super.setValueAt(aValue, rowIndex, columnIndex);
    }
  }

  @Override
  protected TableModelEvent preTableChanged(final TableModelEvent e) {
    // Events of type -2 go straight to the superclass without touching the grouping.
    if(e.getType() == -2)
      return super.preTableChanged(e);
    final int oldRowCount = this.getRowCount();
    // A first or last row of -1 is treated as a change to the whole table: the aggregator is
    // widened and everything is regrouped without row events before the event is passed on.
    if (-1 == e.getFirstRow() || -1 == e.getLastRow()) {
      restruct();
      init(false, oldRowCount, -1, 0, Integer.MAX_VALUE);
      return super.preTableChanged(e);
    } else {
      // While aggregated, inserts are folded in incrementally, deletes force a full regroup, and
      // other changes go through the single-column path. null is returned in place of the original
      // event because insert and init fire their own row events.
      if (this.isAggregated()) {
        switch (e.getType()) {
        case TableModelEvent.INSERT:
          insert(true, e.getFirstRow(), e.getLastRow());
          break;
        case TableModelEvent.DELETE:
          init(true, oldRowCount, -1, 0, Integer.MAX_VALUE);
          break;
        default:
          init(true, oldRowCount, e.getColumn(), e.getFirstRow(), e.getLastRow());
        }
        return null;
      }
      else
        return e;
    }
  }

  @Override
  public boolean isAggregated() {
    return !this.agg.isNoAggregation();
  }

  /**
   * Sets aggregation to default and fires table and row structure events.
   * (Might return even though aggregation has not finished.)
   */
  @Override
  public void clearAggregation() {
    this.clearAggregation(true);
  }

  /**
   * Resets every column to defaultAggregate as one batch. fromXML passes false so it can queue its
   * stored aggregates into the same batch before calling doneSetAggregation itself.
   */
  private void clearAggregation(final boolean fireDone) {
    this.startSetAggregation();
    for (int i = 0; i < this.getModel().getColumnCount(); ++i) {
      this.setAggregation(i, this.defaultAggregate);
    }
    if (fireDone)
      this.doneSetAggregation();
  }

  /**
   * Pending column and aggregate pairs for the open batch, applied in order, so a later entry for
   * the same column wins.
   */
  private List<QueuedSetAggregation> queuedSetAggregation = new ArrayList<QueuedSetAggregation>();

  private static class QueuedSetAggregation {
    private int col;
    private Aggregate aggregate;

    public QueuedSetAggregation(final int col, final Aggregate aggregate) {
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

  @Override
  public void setAggregation(final int column, final Aggregate a) {
    // Inside a batch the change is only queued. Outside one it is applied at once under the lock,
    // with no regroup and no events.
    if (this.settingAggregation) {
      this.queuedSetAggregation.add(new QueuedSetAggregation(column, a));
    }
    else {
      try {
        this.getLock().lock();
        this.agg.setColumnAggregate(column, a);
      } finally {
        this.getLock().unlock();
      }
    }
  }
  /**
   * @see com.altemex.util.gui.aggregate.TableAggregator
   */
  @Override
  public void setAggregation(final int column, final int style) {
    this.setAggregation(column, TableAggregator.styleToAggregate(style));
  }

    /**
   * @see com.altemex.util.gui.aggregate.TableAggregator
   */
  @Override
  public void setAggregation(final int[] styles) {
    // Holds the model lock across the whole array, assigning style i to column i.
    try {
      this.getLock().lock();
      for (int i = 0; i < styles.length; i++) {
        this.setAggregation(i, styles[i]);
      }
    } finally {
      this.getLock().unlock();
    }
  }

  /**
   * @see com.altemex.util.gui.aggregate.TableAggregator
   */
  @Override
  public void setAggregation(final String column, final int style) {
    // An unknown column name is reported on standard error and otherwise ignored.
    final int idx = this.indexOfColumn(column);
    if (idx >= 0) {
      this.setAggregation(idx, style);
    } else {
      System.err.println("Unable to find column " + column + " to change aggregation");
    }
  }

  /**
   * @see com.altemex.util.gui.aggregate.TableAggregator
   */
  @Override
  public void setAggregation(final String column, final String a) {
    this.setAggregation(column, TableAggregator.stringToAggregate(a));
  }

  @Override
  public void setAggregation(final String column, final Aggregate a) {
    // Unlike the style overload, this passes the index from indexOfColumn on without checking it.
    this.setAggregation(this.indexOfColumn(column), a);
  }

  @Override
  public Aggregate getAggregation(final int column) {
    return agg.getColumnAggregate(column);
  }

  /**
   * @see com.altemex.util.gui.aggregate.TableAggregator
   */
  @Override
  public void setAggregation(final int column, final String aggregate) {
    this.setAggregation(column, TableAggregator.stringToAggregate(aggregate));
  }

  /**
   * Event handed to fireExtraEvent at the start (true) and the end (false) of each
   * doneSetAggregation regroup.
   */
  private static final class GroupedByEventImpl implements GroupedByEvent {
    private final boolean starting;
    GroupedByEventImpl(final boolean starting) {
      super();
      this.starting = starting;
    }
    @Override
    public boolean getStarting() {
      return this.starting;
    }
    @Override
    public String toString() {
      return "GroupedBy " + (this.starting ? " Starting" : "Done");
    }
  }

  @Override
  public void fromXML(final Node doc) {
    // Reads back the grouped element written by toXML; only the first child is examined, and any
    // other shape leaves the state unchanged.
    if (!(doc.getFirstChild() instanceof Element))
     {
      return;
    }
    final Element grouped = (Element) doc.getFirstChild();
    if (!"grouped".equals(grouped.getTagName()))
     {
      return;
    }
    this.summaryRow = Boolean.valueOf(grouped.getAttribute("summaryRow")).booleanValue();
    final NodeList aggregates = grouped.getElementsByTagName("aggregate");
    // summaryRow is set before the batch so the regroup run by doneSetAggregation uses the loaded
    // value. Every column is first reset to defaultAggregate, then the stored aggregates override
    // it in document order.
    this.restruct();
    this.clearAggregation(false);
    for (int i = 0; i < aggregates.getLength(); i++) {
      final Element aggregate = (Element) aggregates.item(i);
      this.setAggregation(Integer.valueOf(aggregate.getAttribute("index")).intValue(), Integer.valueOf(aggregate
          .getAttribute("style")).intValue());
    }
    this.doneSetAggregation();
  }

  @Override
  public void toXML(final Node doc) {
    // Writes one aggregate element per aggregator column, holding its index and style, which is
    // the form fromXML reads back.
    final Element grouped = doc.getOwnerDocument().createElement("grouped");
    doc.appendChild(grouped);
    grouped.setAttribute("summaryRow", Boolean.toString(this.summaryRow));
    for (int i = 0; i < this.agg.getColumnCount(); i++) {
      final Aggregate a = this.agg.getColumnAggregate(i);
      final Element aggregate = doc.getOwnerDocument().createElement("aggregate");
      grouped.appendChild(aggregate);
      aggregate.setAttribute("index", Integer.toString(i));
      aggregate.setAttribute("style", Integer.toString(a.getStyle()));
    }
  }

}
