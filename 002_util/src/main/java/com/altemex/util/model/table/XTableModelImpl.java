/*
 * Wraps a base TableModel in a stack of layered models, each created by reflection from a class
 * name and built over the one before it, and presents the top layer as its own TableModel. Cell
 * reads, writes and listener registration go to the top layer. Feature calls (sorting, filtering,
 * grouping aggregation, summary aggregation, virtual columns, event pacing) go to the layer of the
 * matching type, after the caller's view column is translated down through the layers stacked
 * above that layer. List operations skip the layers and go straight to the base model when it is
 * an ObjectListTableModel.
 */
package com.altemex.util.model.table;

import com.altemex.util.gui.aggregate.Aggregate;
import com.altemex.util.gui.filter.NestingFilter;
import com.altemex.util.persistence.Store;
import com.altemex.util.rmi.ReentrantLock;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class XTableModelImpl<T extends ListenableObject> implements ObjectListTableModel<T> {

	/**
	 * Typed references to the layer of each kind, filled in by init when a layer of that kind is
	 * built and left null otherwise; most feature methods check for null and do nothing or return
	 * a default.
	 */
	private FilteredTableModel filteredTableModel;
	private SortedTableModel sortedTableModel;
	private GroupedByTableModel groupedByTableModel;
	private SummarizingTableModel summarizingTableModel;

	private VirtualColumnTableModel virtualColumnTableModel;

	private DetachedEventTableModel detachedEventTableModel;
	/**
	 * Set only when the base model implements ObjectListTableModel; the list methods delegate to
	 * it, and most return false, null or 0 while it is null.
	 */
	private ObjectListTableModel<T> objectListTableModel;

	/**
	 * topModel is the last layer built and is what callers see; bottomModel is the first layer,
	 * the one that wraps realModel directly.
	 */
	private TableModel topModel;
	private TableModel bottomModel;

	private TableModel realModel;

	/**
	 * Ordered from bottom to top: index 0 wraps realModel and each later entry wraps the entry
	 * before it.
	 */
	private NestedTableModel[] nestedModels = new NestedTableModel[0];

	/**
	 * Fully qualified class names used by init with Class.forName to build the layers.
	 */
	public static final String TABLE_MODEL_GROUPED_BY = GroupedByTableModelImpl.class.getName();

	public static final String TABLE_MODEL_FILTERED = FilteredTableModelImpl.class.getName();

	public static final String TABLE_MODEL_VIRTUAL_COLUMN = VirtualColumnTableModelImpl.class.getName();

	public static final String TABLE_MODEL_SORTED = SortedTableModelImpl.class.getName();

	public static final String TABLE_MODEL_SUMMARIZING = SummarizingTableModelImpl.class
			.getName();

	public static final String TABLE_MODEL_DETACHED_EVENT = DetachedEventTableModelImpl.class
			.getName();

	public static final String TABLE_MODEL_ROW_ORIENTED = RowOrientedTableModelImpl.class
			.getName();

	public static final String TABLE_MODEL_CACHED = CachedTableModelImpl.class.getName();

	public static final String TABLE_MODEL_LINE_NUMBERS = LineNumberTableModel.class.getName();

	/**
	 * Layer order for a stack without a summary layer: grouping at the bottom, sorting on top.
	 */
	public static final String[] modelsWithoutSummary = new String[] { TABLE_MODEL_GROUPED_BY,
			TABLE_MODEL_FILTERED, TABLE_MODEL_VIRTUAL_COLUMN,
			TABLE_MODEL_SORTED };

	/**
	 * Same stack with a summarizing layer between filtering and virtual columns, so the
	 * virtual-column and sorted layers are built knowing their input carries a summary row.
	 */
	public static final String[] modelsWithSummary = new String[] { TABLE_MODEL_GROUPED_BY,
			TABLE_MODEL_FILTERED, TABLE_MODEL_SUMMARIZING,
			TABLE_MODEL_VIRTUAL_COLUMN, TABLE_MODEL_SORTED };

	/**
	 * Defaults to the stack that includes the summarizing layer.
	 */
	private XTableModelImpl(TableModel model, boolean modelHasSummaryRow) {
		this(model, modelHasSummaryRow, true);
	}

	private XTableModelImpl(TableModel model, boolean modelHasSummaryRow, boolean addSummaryModel) {
		this(model, modelHasSummaryRow, addSummaryModel ? modelsWithSummary : modelsWithoutSummary);
	}

	/**
	 * Reflection failures are rethrown wrapped in a RuntimeException, so a layer that cannot be
	 * loaded or constructed aborts construction.
	 */
	private XTableModelImpl(TableModel model, boolean modelHasSummaryRow, String[] models) {
		try {
			init(model, modelHasSummaryRow, models);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the layers in array order, records each one under its typed field, checks that they
	 * chain, then sets bottomModel and topModel.
	 */
	private void init(TableModel model, boolean modelHasSummaryRow, String[] models)
			throws IllegalArgumentException, SecurityException, InstantiationException,
			IllegalAccessException, InvocationTargetException, NoSuchMethodException,
			ClassNotFoundException {

		realModel = model;
		if (realModel instanceof ObjectListTableModel)
			objectListTableModel = (ObjectListTableModel) realModel;
		nestedModels = new NestedTableModel[models.length];
		TableModel prior = realModel;
		boolean hasSummary = modelHasSummaryRow;
		for (int i = 0; i < nestedModels.length; i++) {
			// Each layer class must have a public constructor taking (TableModel, boolean); the
			// boolean says whether the layer's input already carries a summary row.
			nestedModels[i] = (NestedTableModel) Class.forName(models[i]).getConstructor(
					TableModel.class, boolean.class).newInstance(prior, hasSummary);

			// The new layer becomes the input of the next one.
			prior = nestedModels[i];

			// The else-if order means a layer matching several interfaces is recorded only under
			// the first that matches.
			if (nestedModels[i] instanceof GroupedByTableModel) {
				groupedByTableModel = (GroupedByTableModel) prior;
			} else if (nestedModels[i] instanceof FilteredTableModel) {
				filteredTableModel = (FilteredTableModel) prior;
			} else if (nestedModels[i] instanceof SummarizingTableModel) {
				summarizingTableModel = (SummarizingTableModel) prior;
			} else if (nestedModels[i] instanceof VirtualColumnTableModel) {
				virtualColumnTableModel = (VirtualColumnTableModel) prior;
			} else if (nestedModels[i] instanceof SortedTableModel) {
				sortedTableModel = (SortedTableModel) prior;
			} else if (nestedModels[i] instanceof DetachedEventTableModel) {
				detachedEventTableModel = (DetachedEventTableModel) prior;
			}

			// every layer above a summarizing model sees a summary row
			if (models[i].toUpperCase().contains("SUMMAR")) {
				hasSummary = true;
			}
		}
		// Checks that each layer's getModel is the layer just below it, which catches a layer that
		// did not keep the model it was given.
		for (int i = nestedModels.length - 1; i > 0; i--) {
			if (nestedModels[i].getModel() != nestedModels[i - 1])
				throw new IllegalStateException("Models do not chain correctly from "
						+ nestedModels[i] + " to " + nestedModels[i - 1]);
		}

		// The bottom layer must wrap realModel itself.
		if (nestedModels[0].getModel() != realModel)
			throw new IllegalStateException("Models do not chain correctly from " + nestedModels[0]
					+ " to " + realModel);

		if (nestedModels.length > 0) {
			bottomModel = nestedModels[0];
			topModel = nestedModels[nestedModels.length - 1];
		} else {
			bottomModel = null;
			topModel = realModel;
		}
	}

	public int getUnderlyingModelColumn(int column) {
		return getUnderlyingModelColumn(column, null);
	}

	public int getUnderlyingModelRow(int row) {
		return getUnderlyingModelRow(row, null);
	}

	public int getOverlyingModelRow(int row) {
		return getOverlyingModelRow(row, null);
	}

	/**
	 * Walks bottom to top, mapping each layer's input row to its output row, and stops after
	 * contextFor's own mapping; with null it maps a base-model row to a top-model row.
	 */
	public int getOverlyingModelRow(int row, NestedTableModel contextFor) {
		for (int i = 0; i < nestedModels.length; i++) {
			row = nestedModels[i].getOverlyingModelRow(row);
			if (nestedModels[i] == contextFor)
				break;
		}
		return row;
	}

	/**
	 * Walks top to bottom and stops before applying contextFor's mapping, so the result is in
	 * contextFor's own column numbering; with null it goes all the way down to realModel. For
	 * example, if the layers above a filter are identity except a virtual-column layer that maps 3
	 * to 2, setFilter(3, f) reaches the filter as column 2.
	 */
	public int getUnderlyingModelColumn(int column, NestedTableModel contextFor) {
		for (int i = nestedModels.length - 1; i >= 0; i--) {
			if (nestedModels[i] == contextFor)
				break;
			column = nestedModels[i].getUnderlyingModelColumn(column);
		}
		return column;
	}

	/**
	 * Same top-down walk as the column version, but for rows.
	 */
	public int getUnderlyingModelRow(int row, NestedTableModel contextFor) {
		for (int i = nestedModels.length - 1; i >= 0; i--) {
			if (nestedModels[i] == contextFor)
				break;
			row = nestedModels[i].getUnderlyingModelRow(row);
		}
		return row;
	}

	public TableModel getModel() {
		return topModel;
	}

	/**
	 * Row and column counts, names and classes come from the top layer, so they describe the fully
	 * transformed view.
	 */
	@Override
	public int getRowCount() {
		return topModel.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return topModel.getColumnCount();
	}

	@Override
	public String getColumnName(int columnIndex) {
		return topModel.getColumnName(columnIndex);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return topModel.getColumnClass(columnIndex);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return topModel.isCellEditable(rowIndex, columnIndex);
	}

	/**
	 * Object-based access goes to the base list model without passing through the layers, and
	 * yields null when there is none.
	 */
	@Override
	public Object getValueAt(int column, T target) {
		if (objectListTableModel != null)
			return objectListTableModel.getValueAt(column, target);
		return null;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return topModel.getValueAt(rowIndex, columnIndex);
	}

	@Override
	public void setValueAt(int column, T target, Object value) {
		if (objectListTableModel != null)
			objectListTableModel.setValueAt(column, target, value);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		topModel.setValueAt(aValue, rowIndex, columnIndex);
	}

	@Override
	public void addTableModelListener(TableModelListener l) {
		// Listeners attach to the top layer, so the events they receive are in the view's row and
		// column numbering.
		topModel.addTableModelListener(l);
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		topModel.removeTableModelListener(l);
	}

	/**
	 * In both default stacks the sorted layer is on top, so the column reaches it untranslated.
	 */
	public void sort(int i, boolean ascending) {
		if (sortedTableModel != null)
			sortedTableModel.sort(getUnderlyingModelColumn(i, sortedTableModel), ascending);
	}

	public SortedTableModel.Sort getSort(int column) {
		if (sortedTableModel != null) {
			return sortedTableModel.getSort(getUnderlyingModelColumn(column, sortedTableModel));
		}
		return SortedTableModel.Sort.None;
	}

	public void setFilter(int columnIndex, NestingFilter filter) {
		if (filteredTableModel != null)
			filteredTableModel.setFilter(
					getUnderlyingModelColumn(columnIndex, filteredTableModel), filter);
	}

	public NestingFilter getFilter(int columnIndex) {
		// The translation runs before the null check; a negative translated index returns null
		// rather than querying the filter.
		columnIndex = getUnderlyingModelColumn(columnIndex, filteredTableModel);
		if (filteredTableModel != null) {
			if (columnIndex >= 0)
				return filteredTableModel.getFilter(columnIndex);
			else
				return null;
		} else
			return null;
	}

	public void clearAggregation() {
		if (groupedByTableModel != null)
			groupedByTableModel.clearAggregation();
	}

	public void setAggregation(int column, int style) {
		if (groupedByTableModel != null)
			groupedByTableModel.setAggregation(getUnderlyingModelColumn(column,
					groupedByTableModel), style);
	}

	public void setAggregation(int column, String aggregation) {
		if (groupedByTableModel != null) {
			// Only proceeds when the view column has a counterpart in the base model; the value
			// passed on is still numbered for the grouping layer.
			int realColumn = getUnderlyingModelColumn(column);
			if (realColumn >= 0)
				groupedByTableModel.setAggregation(getUnderlyingModelColumn(column,
						groupedByTableModel), aggregation);
		}

	}

	/**
	 * styles is indexed by view column and is rebuilt in the grouping layer's numbering; entries
	 * whose translated index is out of range are dropped and unset slots stay 0. For example, if
	 * view column 1 maps to 2, then newStyles[2] = styles[1].
	 */
	public void setAggregation(int[] styles) {
		if (groupedByTableModel != null) {
			int[] newStyles = new int[groupedByTableModel.getColumnCount()];
			for (int i = 0; i < styles.length; i++) {
				int columnIndex = getUnderlyingModelColumn(i, groupedByTableModel);
				if (columnIndex >= 0 && columnIndex < newStyles.length)
					newStyles[columnIndex] = styles[i];
			}
			groupedByTableModel.setAggregation(newStyles);
		}
	}

	public void doneSetAggregation() {
		if (groupedByTableModel != null)
			groupedByTableModel.doneSetAggregation();
	}

	public boolean isAggregated() {
		if (groupedByTableModel != null)
			return groupedByTableModel.isAggregated();
		else
			return false;
	}

	/**
	 * realModel is always replaced, but the base list reference and the bottom layer are updated
	 * only when a bottom layer exists.
	 */
	public void setModel(TableModel model) {
		this.realModel = model;

		if (bottomModel != null && bottomModel instanceof NestedTableModel) {
			if (model instanceof ObjectListTableModel)
				objectListTableModel = (ObjectListTableModel) model;

			((NestedTableModel) bottomModel).setModel(model);
		}
	}

	/**
	 * When the grouping layer is at the bottom, as in both default stacks, the default aggregate
	 * is passed along with the new model; otherwise it is not used and the one-argument setModel
	 * runs.
	 */
	public void setModel(TableModel model, int defaultAggregate) {
		if (groupedByTableModel != null && groupedByTableModel == bottomModel) {
			if (model instanceof ObjectListTableModel)
				objectListTableModel = (ObjectListTableModel) model;
			groupedByTableModel.setModel(model, defaultAggregate);
		} else {
			setModel(model);
		}
	}

	public JPanel getDebugPanel() {
		return null;
	}

	/**
	 * Requires the top layer to implement RenderableTableModel; otherwise the cast throws
	 * ClassCastException.
	 */
	public RenderableTableModel.ColumnType getRenderingHint(int columnIndex) {
		return ((RenderableTableModel) topModel).getRenderingHint(columnIndex);
	}

	public void setSummaryAggregation(int column, int aggregate) {
		if (summarizingTableModel != null)
			summarizingTableModel.setSummaryAggregation(getUnderlyingModelColumn(column,
					summarizingTableModel), aggregate);
	}

	/**
	 * Same remapping as setAggregation(int[]), but into the summarizing layer's column numbering.
	 */
	public void setSummaryAggregation(int[] aggs) {
		if (summarizingTableModel != null) {
			int[] newAggs = new int[summarizingTableModel.getColumnCount()];

			for (int i = 0; i < aggs.length; i++) {
				int columnIndex = getUnderlyingModelColumn(i, summarizingTableModel);
				if (columnIndex >= 0 && columnIndex < newAggs.length)
					newAggs[columnIndex] = aggs[i];
			}
			summarizingTableModel.setSummaryAggregation(newAggs);
		}
	}

	/**
	 * Appending needs no index, so nothing is translated.
	 */
	public void appendVirtualColumn(VirtualColumn vc) {
		if (virtualColumnTableModel != null)
			virtualColumnTableModel.appendVirtualColumn(vc);
	}

	/**
	 * The insertion position is translated into the virtual-column layer's own numbering before
	 * the insert.
	 */
	public void insertVirtualColumn(int i, VirtualColumn vc) {
		if (virtualColumnTableModel != null) {
			i = getUnderlyingModelColumn(i, virtualColumnTableModel);
			virtualColumnTableModel.insertVirtualColumn(i, vc);
		}
	}

	public void removeVirtualColumn(int i) {
		if (virtualColumnTableModel != null) {
			i = getUnderlyingModelColumn(i, virtualColumnTableModel);
			virtualColumnTableModel.removeVirtualColumn(i);
		}
	}

	public boolean isVirtualColumn(int i) {
		if (virtualColumnTableModel != null) {
			i = getUnderlyingModelColumn(i, virtualColumnTableModel);
			return virtualColumnTableModel.isVirtualColumn(i);
		}
		return false;
	}

	/**
	 * Name-based overloads pass the column name on unchanged, with no index translation.
	 */
	public void setAggregation(String column, int style) {
		if (groupedByTableModel != null)
			groupedByTableModel.setAggregation(column, style);
	}

	public void setAggregation(String column, String aggregation) {
		if (groupedByTableModel != null)
			groupedByTableModel.setAggregation(column, aggregation);
	}

	public void setSummaryAggregation(String column, int aggregate) {
		if (summarizingTableModel != null)
			summarizingTableModel.setSummaryAggregation(column, aggregate);
	}

	/**
	 * Neither default stack includes the detached-event layer, so with them the getters return -1,
	 * 0 or -1 and the setters and pause/resume do nothing.
	 */
	public long getInterval() {
		if (detachedEventTableModel != null)
			return detachedEventTableModel.getInterval();
		else
			return -1;
	}

	public void setInterval(long interval) {
		if (detachedEventTableModel != null)
			detachedEventTableModel.setInterval(interval);
	}

	public long getReapInterval() {
		if (detachedEventTableModel != null)
			return detachedEventTableModel.getReapInterval();
		else
			return 0;
	}

	public void setReapInterval(long reapInterval) {
		if (detachedEventTableModel != null)
			detachedEventTableModel.setReapInterval(reapInterval);
	}

	public int getMaxEvents() {
		if (detachedEventTableModel != null)
			return detachedEventTableModel.getMaxEvents();
		else
			return -1;
	}

	public void setMaxEvents(int maxEvents) {
		if (detachedEventTableModel != null)
			detachedEventTableModel.setMaxEvents(maxEvents);
	}

	public void pauseEvents() {
		if (detachedEventTableModel != null)
			detachedEventTableModel.pauseEvents();
	}

	public void resumeEvents() {
		if (detachedEventTableModel != null)
			detachedEventTableModel.resumeEvents();
	}

	/**
	 * List changes go to the base model directly, not through the layers; without a list model
	 * they return false or do nothing.
	 */
	public boolean addAll(int idx, Collection o) {
		if (objectListTableModel != null)
			return objectListTableModel.addAll(idx, o);
		return false;
	}

	public boolean addAll(Collection o) {
		if (objectListTableModel != null)
			return objectListTableModel.addAll(o);
		return false;
	}

	public void add(int idx, T o) {
		if (objectListTableModel != null)
			objectListTableModel.add(idx, o);
	}

	public boolean add(T o) {
		if (objectListTableModel != null)
			return objectListTableModel.add(o);
		return false;
	}

	public boolean remove(T o) {
		if (objectListTableModel != null)
			return objectListTableModel.remove(o);
		return false;
	}

	public T get(int i) {
		if (objectListTableModel != null)
			return objectListTableModel.get(i);
		return null;
	}

	public Aggregate getAggregation(int column) {
		if (groupedByTableModel != null) {
			return groupedByTableModel.getAggregation(getUnderlyingModelColumn(column,
					groupedByTableModel));
		} else {
			return null;
		}

	}

	public GroupedByTableModel getSummaryTableModel() {
		if (summarizingTableModel != null)
			return summarizingTableModel.getSummaryTableModel();
		else
			return null;
	}

	/**
	 * Counts objects in the base list, which need not match getRowCount on the filtered, grouped
	 * view.
	 */
	public int size() {
		if (objectListTableModel != null)
			return objectListTableModel.size();
		else
			return 0;
	}

	@Override
	public void load() {
		if (objectListTableModel != null)
			objectListTableModel.load();
	}

	/**
	 * Adds the column only when the top layer implements RenderableTableModel; otherwise it
	 * returns false.
	 */
	public boolean addColumn(String name, RenderableTableModel.ColumnType columnType, String expression) {
		if (topModel != null) {
			if (topModel instanceof RenderableTableModel) {
				return ((RenderableTableModel) topModel).addColumn(name, columnType, expression);
			} else
				return false;
		} else
			return false;
	}

	public boolean getIncludeHeaderRow() {
		if (summarizingTableModel != null) {
			return summarizingTableModel.getIncludeHeaderRow();
		} else
			return false;
	}

	public void setIncludeHeaderRow(boolean includeHeaderRow) {
		if (summarizingTableModel != null)
			summarizingTableModel.setIncludeHeaderRow(includeHeaderRow);
	}

	/**
	 * The Collection-style methods from here on return fixed values without consulting the base
	 * list; isEmpty reports false even when size() is 0, so use size() and get(int) to read
	 * contents.
	 */
	@Override
	public void setStore(Store store) {
	}

	@Override
	public Store getStore() {
		return null;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean contains(Object o) {
		return false;
	}

	@Override
	public Iterator iterator() {
		return null;
	}

	@Override
	public Object[] toArray() {
		return null;
	}

	@Override
	public Object[] toArray(Object[] a) {
		return null;
	}

	@Override
	public boolean containsAll(Collection c) {
		return false;
	}

	@Override
	public boolean removeAll(Collection c) {
		return false;
	}

	@Override
	public boolean retainAll(Collection c) {
		return false;
	}

	@Override
	public boolean remove(Object o) {
		return false;
	}

	@Override
	public void clear() {
	}

	/**
	 * Goes straight to the grouping layer, passing the callbacks flag with the new model.
	 */
	public void setModel(TableModel model, int defaultStyle, boolean callbacks) {
		groupedByTableModel.setModel(model, defaultStyle, callbacks);
	}

	public boolean isFiltered(int columnIndex) {
		if (filteredTableModel == null)
			return false;
		return filteredTableModel.isFiltered(getUnderlyingModelColumn(columnIndex,
				filteredTableModel));
	}

	/**
	 * Reports Object.class whatever the base model holds.
	 */
	@Override
	public Class getObjectClass() {
		return Object.class;
	}

	/**
	 * Object-list listeners are not supported; use addTableModelListener to observe changes.
	 */
	@Override
	public void addListener(ObjectListListener<T> oll) {
		throw new UnsupportedOperationException();

	}

	@Override
	public void removeListener(ObjectListListener<T> oll) {
		throw new UnsupportedOperationException();

	}

	/**
	 * Returns the base list model's lock, so it needs an ObjectListTableModel as the base.
	 */
	@Override
	public ReentrantLock getLock() {
		return objectListTableModel.getLock();
	}

}
