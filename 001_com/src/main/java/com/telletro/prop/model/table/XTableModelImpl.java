/*
 * Builds a table model out of a chain of nested table models created by reflection from class
 * names, each wrapping the one before it and the first wrapping the real model. Standard
 * TableModel calls and listeners go to the top of the chain. Object-list calls go straight to the
 * real model when it is an ObjectListTableModel. Feature calls such as sorting, filtering,
 * grouping, summarizing, virtual columns and event throttling go to the matching layer. Their
 * column index is first translated from the top view down to that layer's own view, so callers can
 * always use the indices they see in the displayed table.
 */
package com.telletro.prop.model.table;

import com.telletro.prop.gui.aggregate.Aggregate;
import com.telletro.prop.gui.filter.NestingFilter;
import com.telletro.prop.persistence.Store;
import com.telletro.prop.rmi.ReentrantLock;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/** 
 * model that allows chaining models together for intricate models
 */
public class XTableModelImpl<T extends ListenableObject> implements ObjectListTableModel<T> {

	
	/**
	 * Typed handles to layers found in the chain; each stays null when no layer of that kind was
	 * built, which is why the feature methods below check for null first. If the chain held two
	 * layers of one kind, the later one would win.
	 */
	private FilteredTableModel filteredTableModel;
	private SortedTableModel sortedTableModel;
	private GroupedByTableModel groupedByTableModel;
	private SummarizingTableModel summarizingTableModel;
	private VirtualColumnTableModel virtualColumnTableModel;
	private DetachedEventTableModel detachedEventTableModel;
	private ObjectListTableModel<T> objectListTableModel;
	/**
	 * topModel is the outermost layer that views read from, bottomModel is the layer wrapping
	 * realModel, and realModel is the unwrapped data source.
	 */
	private TableModel topModel;
	private TableModel bottomModel;
	private TableModel realModel;
	private NestedTableModel[] nestedModels=new NestedTableModel[0];
	public static final String TABLE_MODEL_GROUPED_BY = GroupedByTableModelImpl.class.getName();
	public static final String TABLE_MODEL_FILTERED = FilteredTableModelImpl.class.getName();
	public static final String TABLE_MODEL_VIRTUAL_COLUMN = VirtualColumnTableModelImpl.class.getName();
	public static final String TABLE_MODEL_SORTED = SortedTableModelImpl.class.getName();
	public static final String TABLE_MODEL_SUMMARIZING = SummarizingTableModelImpl.class.getName();
	public static final String TABLE_MODEL_DETACHED_EVENT = DetachedEventTableModelImpl.class.getName();
	public static final String TABLE_MODEL_ROW_ORIENTED = RowOrientedTableModelImpl.class.getName();
	public static final String TABLE_MODEL_CACHED = CachedTableModelImpl.class.getName();
	public static final String TABLE_MODEL_LINE_NUMBERS = LineNumberTableModel.class.getName();
	/**
	 * Order matters: index 0 wraps the real model and the last entry becomes the top. With
	 * summary, for example, grouped wraps the real model, filtered wraps grouped, summarizing
	 * wraps filtered, and so on up to sorted.
	 */
	public static final String[] modelsWithoutSummary=new String[]{TABLE_MODEL_GROUPED_BY, TABLE_MODEL_FILTERED, TABLE_MODEL_VIRTUAL_COLUMN, TABLE_MODEL_SORTED};
	public static final String[] modelsWithSummary=new String[]{TABLE_MODEL_GROUPED_BY, TABLE_MODEL_FILTERED, TABLE_MODEL_SUMMARIZING, TABLE_MODEL_VIRTUAL_COLUMN, TABLE_MODEL_SORTED};
	
	/**
	 * creates based on real table model
	 */
	private XTableModelImpl(TableModel model, boolean modelHasSummaryRow) {
		this(model, modelHasSummaryRow, true);
	}

	private XTableModelImpl(TableModel model, boolean modelHasSummaryRow, boolean addSummaryModel) {
		this(model, modelHasSummaryRow, addSummaryModel?modelsWithSummary:modelsWithoutSummary);
	}
	
	/**
	 * Reflection failures from init are rethrown unchecked, so construction either yields a fully
	 * linked chain or fails outright.
	 */
	private XTableModelImpl(TableModel model, boolean modelHasSummaryRow, String[] models) {
		try {
			init(model, modelHasSummaryRow, models);
		}catch(Exception e) {throw new RuntimeException(e);}
	}
	
	@SuppressWarnings("unchecked")
	private void init(TableModel model, boolean modelHasSummaryRow, String[] models) throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
		this.realModel=model;
		if (realModel instanceof ObjectListTableModel) objectListTableModel=(ObjectListTableModel<T>)realModel;
		
		// hasSummary is passed to a layer before it is updated, so a summarizing layer still
		// receives the incoming flag and only the layers above it get true. With
		// modelHasSummaryRow false and modelsWithSummary, grouped, filtered and summarizing
		// receive false, and virtual column and sorted receive true.
		this.nestedModels=new NestedTableModel[models.length];
		// each nested model wraps the previous one, starting from the real model
		TableModel prior=realModel;
		boolean hasSummary=modelHasSummaryRow;
		for(int i=0; i<nestedModels.length; i++) {
			// Each class named in models needs a public constructor taking (TableModel, boolean)
			// and must implement NestedTableModel. The new instance becomes prior, so the next
			// iteration wraps it.
			prior=nestedModels[i]=(NestedTableModel)Class.forName(models[i]).getConstructor(new Class[]{TableModel.class, boolean.class}).newInstance(new Object[]{prior, hasSummary});
			// In this else-if chain only the first matching interface is recorded, so a layer that
			// implements several of them is reachable through one handle only.
			if (nestedModels[i] instanceof GroupedByTableModel) groupedByTableModel=(GroupedByTableModel)prior;
			else if (nestedModels[i] instanceof FilteredTableModel) filteredTableModel=(FilteredTableModel)prior;
			else if (nestedModels[i] instanceof SummarizingTableModel) summarizingTableModel=(SummarizingTableModel)prior;
			else if (nestedModels[i] instanceof VirtualColumnTableModel) virtualColumnTableModel=(VirtualColumnTableModel)prior;
			else if (nestedModels[i] instanceof SortedTableModel) sortedTableModel=(SortedTableModel)prior;
			else if (nestedModels[i] instanceof DetachedEventTableModel) detachedEventTableModel=(DetachedEventTableModel)prior;
			// The summary flag is switched on by a substring match on the class name rather than
			// by the instanceof checks above.
			if (models[i].toUpperCase().contains("SUMMAR")) hasSummary=true;
		}
		// verify the chain
		for(int i=nestedModels.length-1; i>0; i--) if (nestedModels[i].getModel()!=nestedModels[i-1]) throw new IllegalStateException("Models do not chain correctly from "+nestedModels[i]+" to "+nestedModels[i-1]);
		if (nestedModels[0].getModel()!=realModel) throw new IllegalStateException("Models do not chain correctly from "+nestedModels[0]+" to "+realModel);
		// set pointers
		if (nestedModels.length>0) {
			bottomModel=nestedModels[0];
			topModel=nestedModels[nestedModels.length-1];
		}
		else {
			bottomModel=null;
			topModel=realModel;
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
	 * Maps a row upward, from the bottom layer to the top, applying contextFor's own mapping
	 * before stopping. With no contextFor, the row goes through every layer and ends in top-view
	 * coordinates.
	 */
	public int getOverlyingModelRow(int row, NestedTableModel contextFor) {
		for(int i=0; i<nestedModels.length; i++) {
			row=nestedModels[i].getOverlyingModelRow(row);
			if (nestedModels[i]==contextFor) break;
		}
		return row;
	}

	/**
	 * Maps a top-view column downward and stops before applying contextFor's own mapping, so the
	 * result is in contextFor's view. With the summary chain and contextFor set to the filtered
	 * layer, the column is translated by sorted, virtual column and summarizing only. With
	 * contextFor set to the sorted layer, the column comes back unchanged because sorted is the
	 * top layer.
	 */
	public int getUnderlyingModelColumn(int column, NestedTableModel contextFor) {
		for(int i=nestedModels.length-1; i>=0; i--) { // with no contextFor given, maps through all nested models
			if (nestedModels[i]==contextFor) break;
			column=nestedModels[i].getUnderlyingModelColumn(column);
		}
		return column;
	}

	/**
	 * Same downward walk as for columns. A null contextFor maps all the way to the real model's
	 * row.
	 */
	public int getUnderlyingModelRow(int row, NestedTableModel contextFor) {
		for(int i=nestedModels.length-1; i>=0; i--) {
			if (nestedModels[i]==contextFor) break;
			row=nestedModels[i].getUnderlyingModelRow(row);
		}
		return row;
	}

	
	public TableModel getModel() {return topModel;}
	@Override
	public int getRowCount() {return topModel.getRowCount();}
	@Override
	public int getColumnCount() {return topModel.getColumnCount();}
	@Override
	public String getColumnName(int columnIndex) {return topModel.getColumnName(columnIndex);}
	@SuppressWarnings("rawtypes")
	@Override
	public Class<?> getColumnClass(int columnIndex) {return topModel.getColumnClass(columnIndex);}
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {return topModel.isCellEditable(rowIndex, columnIndex);}
	@SuppressWarnings("unchecked")
	@Override
	public Object getValueAt(int column, T target) {return objectListTableModel!=null?objectListTableModel.getValueAt(column, target):null;}
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {return topModel.getValueAt(rowIndex, columnIndex);}
	@SuppressWarnings("unchecked")
	@Override
	public void setValueAt(int column, T target, Object value) {if (objectListTableModel!=null) objectListTableModel.setValueAt(column, target, value);}
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {topModel.setValueAt(aValue, rowIndex, columnIndex);}
	@Override
	public void addTableModelListener(TableModelListener listener) {topModel.addTableModelListener(listener);}
	@Override
	public void removeTableModelListener(TableModelListener listener) {topModel.removeTableModelListener(listener);}

	public void sort(int column, boolean ascending) {
		// The sort column is translated into the sorted layer's own view before being passed on,
		// as are the filter, aggregation, summary and virtual-column indices below.
		if (sortedTableModel!=null) sortedTableModel.sort(getUnderlyingModelColumn(column, sortedTableModel), ascending);
	}

	public SortedTableModel.Sort getSort(int column) {
		if (sortedTableModel!=null) return sortedTableModel.getSort(getUnderlyingModelColumn(column, sortedTableModel));
		return SortedTableModel.Sort.None;
	}

	public void setFilter(int columnIndex, NestingFilter filter) {
		if (filteredTableModel!=null) filteredTableModel.setFilter(getUnderlyingModelColumn(columnIndex, filteredTableModel), filter);
	}

	public NestingFilter getFilter(int columnIndex) {
		// The index is translated even when no filtered layer exists. A negative result is treated
		// as having no filter.
		columnIndex=getUnderlyingModelColumn(columnIndex, filteredTableModel);
		if (filteredTableModel!=null) return columnIndex<0?null:filteredTableModel.getFilter(columnIndex);
		return null;
	}

	public void clearAggregation() {
		if (groupedByTableModel!=null) groupedByTableModel.clearAggregation();
	}

	public void setAggregation(int column, int style) {
		if (groupedByTableModel!=null) groupedByTableModel.setAggregation(getUnderlyingModelColumn(column, groupedByTableModel), style);
	}

	public void setAggregation(int column, String aggregate) {
		if (groupedByTableModel!=null) {
			column=getUnderlyingModelColumn(column, groupedByTableModel);
			if (column>=0)
				groupedByTableModel.setAggregation(column, aggregate);
		}
	}

	/**
	 * Builds a styles array sized to the grouped layer's own column count and places each top-view
	 * entry at its translated position. Entries that map out of range are dropped, and columns
	 * that receive nothing keep style 0.
	 */
	public void setAggregation(int[] styles) {
		if (groupedByTableModel!=null) {
			int[] newStyles=new int[groupedByTableModel.getColumnCount()];
			for(int i=0; i<styles.length; i++) {
				int columnIndex=getUnderlyingModelColumn(i, groupedByTableModel);
				if (columnIndex>=0 && columnIndex<newStyles.length) newStyles[columnIndex]=styles[i];
			}
			groupedByTableModel.setAggregation(newStyles);
		}
	}

	public void doneSetAggregation() {
		if (groupedByTableModel!=null) groupedByTableModel.doneSetAggregation();
	}

	public boolean isAggregated() {
		if (groupedByTableModel!=null) return groupedByTableModel.isAggregated();
		return false;
	}

	@SuppressWarnings("unchecked")
	public void setModel(TableModel model) {
		this.realModel=model;
		if (bottomModel!=null && bottomModel instanceof NestedTableModel) {
			if (model instanceof ObjectListTableModel) objectListTableModel=(ObjectListTableModel<T>)model;
			((NestedTableModel)bottomModel).setModel(model);
		}
	}

	@SuppressWarnings("unchecked")
	public void setModel(TableModel model, int defaultAggregate) {
		// The default aggregate can only be applied when the grouped layer is the one wrapping the
		// real model. Otherwise the call falls back to the plain swap and defaultAggregate is not
		// used.
		if (groupedByTableModel!=null && groupedByTableModel==bottomModel) { 
			if (model instanceof ObjectListTableModel) objectListTableModel=(ObjectListTableModel<T>)model;
			groupedByTableModel.setModel(model, defaultAggregate);
		}
		else setModel(model);
	}

	public JPanel getDebugPanel() {return null;}

	/**
	 * Needs the top layer to implement RenderableTableModel; the cast fails otherwise.
	 */
	public RenderableTableModel.ColumnType getRenderingHint(int columnIndex) {return ((RenderableTableModel)topModel).getRenderingHint(columnIndex);}

	public void setSummaryAggregation(int column, int aggregate) {
		if (summarizingTableModel!=null) summarizingTableModel.setSummaryAggregation(getUnderlyingModelColumn(column, summarizingTableModel), aggregate);
	}

	public void setSummaryAggregation(int[] aggs) {
		if (summarizingTableModel!=null) {
			// Same remapping as the grouped-style array above, but sized to the summarizing
			// layer's own column count.
			int[] newAggs=new int[summarizingTableModel.getColumnCount()];
			for(int i=0; i<aggs.length; i++) {
				int columnIndex=getUnderlyingModelColumn(i, summarizingTableModel);
				if (columnIndex>=0 && columnIndex<newAggs.length) newAggs[columnIndex]=aggs[i];
			}
			summarizingTableModel.setSummaryAggregation(newAggs);
		}
	}

	/**
	 * Appending needs no index translation because the new column goes at the end.
	 */
	public void appendVirtualColumn(VirtualColumn virtualColumn) {
		if (virtualColumnTableModel!=null) virtualColumnTableModel.appendVirtualColumn(virtualColumn);
	}

	public void insertVirtualColumn(int column, VirtualColumn virtualColumn) {
		if (virtualColumnTableModel!=null) {
			column=getUnderlyingModelColumn(column, virtualColumnTableModel);
			virtualColumnTableModel.insertVirtualColumn(column, virtualColumn);
		}
	}

	public void removeVirtualColumn(int column) {
		if (virtualColumnTableModel!=null) {
			column=getUnderlyingModelColumn(column, virtualColumnTableModel);
			virtualColumnTableModel.removeVirtualColumn(column);
		}
	}

	public boolean isVirtualColumn(int column) {
		if (virtualColumnTableModel!=null) {
			column=getUnderlyingModelColumn(column, virtualColumnTableModel);
			return virtualColumnTableModel.isVirtualColumn(column);
		}
		return false;
	}

	/**
	 * Name-based overloads skip index translation entirely, since a name needs no mapping between
	 * layers.
	 */
	public void setAggregation(String column, int style) {
		if (groupedByTableModel!=null) groupedByTableModel.setAggregation(column, style);
	}

	public void setAggregation(String column, String aggregate) {
		if (groupedByTableModel!=null) groupedByTableModel.setAggregation(column, aggregate);
	}

	public void setSummaryAggregation(String column, int aggregate) {
		if (summarizingTableModel!=null) summarizingTableModel.setSummaryAggregation(column, aggregate);
	}

	/**
	 * With no detached-event layer, getters return fixed fallbacks: -1 for interval and max
	 * events, 0 for reap interval. Setters, pause and resume do nothing.
	 */
	public long getInterval() {
		if (detachedEventTableModel!=null) return detachedEventTableModel.getInterval();
		return -1;
	}

	public void setInterval(long interval) {
		if (detachedEventTableModel!=null) detachedEventTableModel.setInterval(interval);
	}

	public long getReapInterval() {
		if (detachedEventTableModel!=null) return detachedEventTableModel.getReapInterval();
		return 0;
	}

	public void setReapInterval(long reapInterval) {
		if (detachedEventTableModel!=null) detachedEventTableModel.setReapInterval(reapInterval);
	}

	public int getMaxEvents() {
		if (detachedEventTableModel!=null) return detachedEventTableModel.getMaxEvents();
		return -1;
	}

	public void setMaxEvents(int maxEvents) {
		if (detachedEventTableModel!=null) detachedEventTableModel.setMaxEvents(maxEvents);
	}

	public void pauseEvents() {
		if (detachedEventTableModel!=null) detachedEventTableModel.pauseEvents();
	}

	public void resumeEvents() {
		if (detachedEventTableModel!=null) detachedEventTableModel.resumeEvents();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public boolean addAll(int idx, Collection collection) {return objectListTableModel!=null?objectListTableModel.addAll(idx, collection):false;}
	@SuppressWarnings("rawtypes")
	@Override
	public boolean addAll(Collection collection) {return objectListTableModel!=null?objectListTableModel.addAll(collection):false;}
	@SuppressWarnings("unchecked")
	@Override
	public void add(int idx, T object) {if (objectListTableModel!=null) objectListTableModel.add(idx, object);}
	@SuppressWarnings("unchecked")
	@Override
	public boolean add(T object) {return objectListTableModel!=null?objectListTableModel.add(object):false;}
	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(T object) {return objectListTableModel!=null?objectListTableModel.remove(object):false;}
	@SuppressWarnings("unchecked")
	@Override
	public T get(int index) {return objectListTableModel!=null?objectListTableModel.get(index):null;}

	public Aggregate getAggregation(int column) {
		if (groupedByTableModel!=null) return groupedByTableModel.getAggregation(column);
		return null;
	}

	/**
	 * Returns the summarizing layer's own summary model, or null when no summarizing layer was
	 * built.
	 */
	public GroupedByTableModel getSummaryTableModel() {
		if (summarizingTableModel!=null) return summarizingTableModel.getSummaryTableModel();
		return null;
	}

	@Override
	public int size() {return objectListTableModel!=null?objectListTableModel.size():0;}
	@Override
	public void load() {if (objectListTableModel!=null) objectListTableModel.load();}

	public boolean addColumn(String name, RenderableTableModel.ColumnType columnType, String expression) {
		// Columns can only be added when the top layer supports rendering hints. Otherwise the
		// call returns false.
		if (topModel!=null) {
			if (topModel instanceof RenderableTableModel) 
				return ((RenderableTableModel)topModel).addColumn(name, columnType, expression);
			return false;
		}
		return false;
	}

	public boolean getIncludeHeaderRow() {if (summarizingTableModel!=null) return summarizingTableModel.getIncludeHeaderRow(); return false;}
	public void setIncludeHeaderRow(boolean includeHeaderRow) {if (summarizingTableModel!=null) summarizingTableModel.setIncludeHeaderRow(includeHeaderRow);}

	/**
	 * These Collection-style members return fixed values and do not consult the wrapped list; only
	 * size, add, addAll, remove(T) and get above delegate.
	 */
	@Override public void setStore(Store store) {}
	@Override public Store getStore() {return null;}
	@Override public boolean isEmpty() {return false;}
	@SuppressWarnings("rawtypes")
	@Override public boolean contains(Object o) {return false;}
	@SuppressWarnings("rawtypes")
	@Override public Iterator iterator() {return null;}
	@Override public Object[] toArray() {return null;}
	@SuppressWarnings("rawtypes")
	@Override public Object[] toArray(Object[] a) {return null;}
	@SuppressWarnings("rawtypes")
	@Override public boolean containsAll(Collection c) {return false;}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override public boolean removeAll(Collection c) {return false;}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override public boolean retainAll(Collection c) {return false;}
	@Override public boolean remove(Object o) {return false;}
	@Override public void clear() {}

	/**
	 * Unlike the two-argument overload, this one neither checks that the grouped layer exists nor
	 * updates realModel or the object-list handle.
	 */
	public void setModel(TableModel model, int defaultStyle, boolean callbacks) {
		groupedByTableModel.setModel(model, defaultStyle, callbacks);
	}

	/**
	 * The index is passed as given, without translation through the layers above the filtered
	 * layer.
	 */
	public boolean isFiltered(int columnIndex) {
		return filteredTableModel.isFiltered(columnIndex);
	}

	@SuppressWarnings("rawtypes")
	@Override public Class getObjectClass() {return Object.class;}
	/**
	 * Object-list listeners are not supported on the chain and throw immediately. Table listeners
	 * go through addTableModelListener instead.
	 */
	@Override public void addListener(ObjectListListener<T> listener) {throw new UnsupportedOperationException();}
	@Override public void removeListener(ObjectListListener<T> listener) {throw new UnsupportedOperationException();}
	/**
	 * The lock comes from the real object list, so callers that lock through this class share a
	 * lock with code using the real model directly.
	 */
	@Override public ReentrantLock getLock() {return objectListTableModel.getLock();}
		
}
