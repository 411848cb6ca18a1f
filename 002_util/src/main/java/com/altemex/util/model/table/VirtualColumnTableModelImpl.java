/*
 * Presents a wrapped table model with extra computed columns spliced in at chosen positions, so
 * callers see one combined column space. Virtual columns are kept by their combined index. After
 * each insert, removal or header change, allocUnderlyingIndexes rebuilds the two index maps
 * between combined and wrapped positions and then the dependency lists. Events from the wrapped
 * model pass through preTableChanged, which first lets stateful columns update and then re-fires
 * single-column updates under the combined index, plus one for each virtual column that depends on
 * it. startModifying and doneModifying batch inserts into one rebuild and one structure event.
 */
package com.altemex.util.model.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.w3c.dom.Node;

public class VirtualColumnTableModelImpl extends XAbstractTableModel implements
		VirtualColumnTableModel, TableModelListener,StorableTableModel {
	
	/**
	 * For each combined column index, the combined indexes of the virtual columns that depend on
	 * it, directly or through other virtual columns; filled by resolveDependencies.
	 */
	private int[][] dependentColumns=new int[0][];
	/**
	 * Combined index to wrapped-model column, or -1 where a virtual column sits.
	 */
	private int [] underlyingColumns=new int[0];
	/**
	 * Wrapped-model column to combined index, the inverse of underlyingColumns for real columns.
	 */
	private int [] overlyingColumns=new int[0];
	/**
	 * Virtual columns keyed by combined index; the keys must be shifted whenever a column is
	 * inserted or removed before them.
	 */
	private Map<Integer,VirtualColumn> virtualColumns=Collections.synchronizedMap(new HashMap<Integer,VirtualColumn>());
	/**
	 * The same columns by name. Names must be unique, and this map is handed to each column as its
	 * peers so the columns can read one another.
	 */
	private Map<String,VirtualColumn> virtualColumnsByName=Collections.synchronizedMap(new HashMap<String,VirtualColumn>());
	/**
	 * These columns are told about each wrapped-model event in preTableChanged before any updates
	 * are re-fired.
	 */
	private Set<StatefulVirtualColumn> statefulColumns=Collections.synchronizedSet(new HashSet<StatefulVirtualColumn>());
	private VirtualColumnFactory myFactory=new VirtualColumnFactory();
	
	/**
	 * While true, the insert and append calls only queue their columns.
	 */
	private boolean modifying;
	
	private static class QueuedVirtualColumn {
		
		private VirtualColumn vc;
		private int idx;
		
		QueuedVirtualColumn(int idx, VirtualColumn vc) {
			this.vc=vc;
			this.idx=idx;
		}
		
		VirtualColumn getVirtualColumn() { return vc; }
		int getIndex() { return idx; }
		
	}
	
	private List<QueuedVirtualColumn> queuedColumns=new ArrayList<QueuedVirtualColumn>();
	
	/**
	 * Calling this twice without doneModifying throws, so batches cannot nest.
	 */
	public void startModifying() {
		if (this.modifying)
			throw new IllegalStateException("Already modifying.  Must call doneModifying first.");
		this.queuedColumns.clear();
		this.modifying=true;
	}
	
	/**
	 * Applies the queued columns in the order they were added, then rebuilds the index maps and
	 * fires one structure change for the whole batch.
	 */
	public void doneModifying() {
		modifying=false;
		try {
			getLock().lock();
			for (QueuedVirtualColumn qvc : this.queuedColumns) {
				// Index -1 marks an append and is resolved against the column count at this point,
				// so earlier queued columns push later appends further right.
				_insertVirtualColumn(qvc.getIndex()<0?getColumnCount():qvc.getIndex(),qvc.getVirtualColumn());
			}
			allocUnderlyingIndexes();
			fireTableStructureChanged();
		} finally {
			getLock().unlock();
		}
	}
	
	public VirtualColumnTableModelImpl(TableModel model, boolean modelHasSummaryRow) {
		this(model);
	}
	
	public VirtualColumnTableModelImpl(TableModel model) {
		setModel(model);
	}
	
	/**
	 * A structurally different model makes the stored combined indexes meaningless, so every
	 * virtual column is detached and dropped.
	 */
	protected void modelSet(TableModel model, boolean structChanged) {
		if (structChanged) {
			for (Integer i : this.virtualColumns.keySet()) {
				this.virtualColumns.get(i).setParent(null);
			}
			this.virtualColumns.clear();
			this.virtualColumnsByName.clear();
			allocUnderlyingIndexes();
		} 
	}

	/**
	 * Recomputes dependentColumns for every combined column. It needs underlyingColumns to be
	 * current, since depositDependantColumns reads it.
	 */
	public synchronized void resolveDependencies() {
		if (this.getModel()!=null) {
			List<Integer> cols=new ArrayList<Integer>();
			this.dependentColumns=new int[getModel().getColumnCount()+virtualColumns.size()][];
			for (int i=0;i<this.dependentColumns.length;i++) {
				cols.clear();
				depositDependantColumns(i, null,true,cols);
				this.dependentColumns[i]=new int[cols.size()];
				for (int j=0;j<dependentColumns[i].length;j++) {
					this.dependentColumns[i][j]=cols.get(j).intValue();
				}
			}
		}
	}
	
	/**
	 * Walks the combined indexes in order, giving each non-virtual slot the next wrapped column.
	 * For a wrapped model of 3 columns with a virtual column at 1, underlyingColumns becomes
	 * [0,-1,1,2] and overlyingColumns becomes [0,2,3]. The walk stops once all wrapped columns are
	 * placed. Any virtual column it never visits, such as one at index 3 after the wrapped model
	 * shrank to 1 column, is dropped from all three collections.
	 */
	private synchronized void allocUnderlyingIndexes() {
		if (this.getModel()!=null) {
			underlyingColumns=new int[getModel().getColumnCount()+virtualColumns.size()];
			overlyingColumns=new int[getModel().getColumnCount()];
			int j=0;
			Set<VirtualColumn> orphans=new HashSet<VirtualColumn>();
			orphans.addAll(virtualColumns.values());
			for (int i=0;i<underlyingColumns.length;i++) {
				if (!virtualColumns.containsKey(i)) {
					if (j>=getModel().getColumnCount()) 
						break;
					overlyingColumns[j]=i;
					underlyingColumns[i]=j++;
				} else {
					underlyingColumns[i]=-1;
					orphans.remove(virtualColumns.get(i));
				}
			}
			// Iterates over a copy of the keys because entries are removed inside the loop.
			for (Integer key : virtualColumns.keySet().toArray(new Integer[0])) {
				if (orphans.contains(virtualColumns.get(key))) {
					// this virtual column is probably a column that has been
					// removed from the model.  So, remove it from our set
					VirtualColumn vc=virtualColumns.remove(key);
					virtualColumnsByName.remove(vc.getColumnName());
					orphans.remove(vc);
					statefulColumns.remove(vc);
				}
			}
		}
		resolveDependencies();
	}
	
	/**
	 * Shifts every virtual column at index i or above up by one. It works from the highest index
	 * down so that no entry is overwritten before it has moved.
	 */
	private synchronized void moveSubsequentVirtualColumns(int i) {
		for (int k=getColumnCount();k>=i;k--) {
			if (this.virtualColumns.containsKey(k)) {
				this.virtualColumns.put(k+1, this.virtualColumns.get(k));
				this.virtualColumns.remove(k);
			}	
		}
	}
	
	public void appendVirtualColumns(VirtualColumn[] vc) {
		if (modifying) {
			for (VirtualColumn column : vc)
				queuedColumns.add(queuedColumns.size(),new QueuedVirtualColumn(-1,column));
		} else {
			insertVirtualColumns(getColumnCount(),vc);
		}
	}
	
	public void appendVirtualColumn(VirtualColumn vc) {
		if (modifying) {
			queuedColumns.add(queuedColumns.size(),new QueuedVirtualColumn(-1,vc));
		} else {
			insertVirtualColumn(getColumnCount(),vc);
		}
	}
	
	public void insertVirtualColumns(int i, VirtualColumn[] vc) {
		if (modifying) {
			for (int j=0;j<vc.length;j++)
				queuedColumns.add(queuedColumns.size(),new QueuedVirtualColumn(i+j,vc[j]));
		} else {
			try {
				getLock().lock();
				// Inserting from the last column backwards at the same index leaves the columns in
				// their given order: vc[0] at i, vc[1] at i+1.
				for (int j = vc.length-1; j>=0; j--) {
					_insertVirtualColumn(i,vc[j]);
				}
				allocUnderlyingIndexes();
				fireTableStructureChanged();
			} finally {
				getLock().unlock();
			}
		}
	}

	public void insertVirtualColumn(int i, VirtualColumn vc) {
		if (modifying) {
			queuedColumns.add(queuedColumns.size(),new QueuedVirtualColumn(i,vc));
		} else {
			try {
				getLock().lock();
				_insertVirtualColumn(i,vc);
				allocUnderlyingIndexes();
				fireTableStructureChanged();
			} finally {
				getLock().unlock();
			}
		}
	}
	
	/**
	 * Only updates the maps; callers must run allocUnderlyingIndexes and fire the structure event
	 * afterwards. A duplicate name throws before anything is shifted.
	 */
	private void _insertVirtualColumn(int i, VirtualColumn vc) {
		try {
			getLock().lock();
			if (this.virtualColumnsByName.containsKey(vc.getColumnName()))
				throw new IllegalArgumentException("There is already a VirtualColumn named \""+vc.getColumnName()+"\"");
			this.moveSubsequentVirtualColumns(i);
			vc.setParent(this);
			this.virtualColumns.put(i, vc);
			this.virtualColumnsByName.put(vc.getColumnName(), vc);
			if (vc instanceof StatefulVirtualColumn) this.statefulColumns.add((StatefulVirtualColumn) vc);
		} finally {
			getLock().unlock();
		}
	}
	
	/**
	 * i must hold a virtual column, otherwise vc is null and setParent throws. Later virtual
	 * columns then shift down by one to close the gap.
	 */
	public void removeVirtualColumn(int i) {
		try {
			getLock().lock();
			VirtualColumn vc = this.virtualColumns.remove(i);
			for (int k=i+1;k<=getColumnCount();k++)
				if (this.virtualColumns.containsKey(k)) this.virtualColumns.put(k-1, this.virtualColumns.remove(k));
			vc.setParent(null);
			this.virtualColumnsByName.remove(vc.getColumnName());
			this.statefulColumns.remove(vc);
			allocUnderlyingIndexes();
			fireTableStructureChanged();
		} finally {
			getLock().unlock();
		}
	}

	public boolean isVirtualColumn(int i) {
		return this.virtualColumns.containsKey(i);
	}
	
	/**
	 * column is a wrapped-model index.
	 */
	public int getOverlyingModelColumn(int column) {
		return overlyingColumns[column];
	}
	
	/**
	 * Returns -1 for a virtual column, and depositDependantColumns passes that value on to
	 * interestedIn.
	 */
	public synchronized int getUnderlyingModelColumn(int column) {
		if (isVirtualColumn(column)) return -1;
		return underlyingColumns[column];
	}

	public int getColumnCount() {
		return super.getColumnCount()+virtualColumns.size();
	}

	public String getColumnName(int columnIndex) {
		return virtualColumns.containsKey(columnIndex)?
				virtualColumns.get(columnIndex).getColumnName():super.getColumnName(columnIndex);
	}

	public Class<?> getColumnClass(int columnIndex) {
		return virtualColumns.containsKey(columnIndex)?
				virtualColumns.get(columnIndex).getColumnClass():super.getColumnClass(columnIndex);
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return virtualColumns.containsKey(columnIndex)?
				virtualColumns.get(columnIndex).isCellEditable(virtualColumnsByName,rowIndex):super.isCellEditable(rowIndex, columnIndex);
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		return virtualColumns.containsKey(columnIndex)?
				virtualColumns.get(columnIndex).getValueAt(getModel(),virtualColumnsByName,rowIndex):super.getValueAt(rowIndex, columnIndex);
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (virtualColumns.containsKey(columnIndex)) {
			virtualColumns.get(columnIndex).setValueAt(getModel(), this.virtualColumnsByName, rowIndex, aValue);
		} else {
			super.setValueAt(aValue, rowIndex, columnIndex);
		}
	}
	
	/**
	 * Collects, depth first, every virtual column that depends on column. The root call has
	 * bootstrap set to true, so column itself is not listed. Recursive calls pass the interested
	 * column as source and Integer.MAX_VALUE in place of a model index. The contains check stops
	 * cycles and repeats. For example, if virtual A at 3 reads wrapped column 0 and virtual B at 4
	 * reads A, the list for 0 holds 3 and 4.
	 */
	private void depositDependantColumns(final int column, final VirtualColumn source,final boolean bootstrap, final List<Integer> dependentColumns) {

		if (!bootstrap) { 
			if (column<Integer.MAX_VALUE) dependentColumns.add(column);
		}
		for (Integer vcIndex : virtualColumns.keySet()) {
			VirtualColumn vc=virtualColumns.get(vcIndex);
			if (!dependentColumns.contains(vcIndex) && 
					vc.interestedIn(source!=null?Integer.MAX_VALUE:getUnderlyingModelColumn(column),source)) {
				depositDependantColumns(vcIndex, vc, false, dependentColumns);
			}
		}
	}
	

	protected TableModelEvent preTableChanged(TableModelEvent e) {
		if (e.getType()==-2) {
			return super.preTableChanged(e);
		}
		// A header-row event means the wrapped structure may have changed, so the maps are rebuilt
		// before anything reads them.
		if (e.getFirstRow()==TableModelEvent.HEADER_ROW) {
			allocUnderlyingIndexes();
		}
		// Stateful columns update first so that the re-fired updates below read their fresh state.
		// The set is locked by hand because iterating a synchronized set requires it.
		synchronized(statefulColumns) {
			for (StatefulVirtualColumn svc : statefulColumns) {
				svc.tableChanged(e,getModel(),virtualColumnsByName);
			}
		}
		// A single-column event is re-fired under the combined index, followed by an update for
		// each dependent virtual column, and null is returned in place of the original event.
		// Other events are returned as they are.
		if (e.getColumn()!=TableModelEvent.ALL_COLUMNS) {	
			int overlyingColumn=getOverlyingModelColumn(e.getColumn());
			fireTableRowsUpdated(e.getFirstRow(), e.getLastRow(), overlyingColumn, e instanceof XTableModelEvent?((XTableModelEvent)e).getExtra():null);
			for (Integer idx : this.dependentColumns[overlyingColumn]) {
				fireTableRowsUpdated(e.getFirstRow(), e.getLastRow(), idx);
			}
			return null;
		}
		return e;
	}

	public RenderableTableModel.ColumnType getRenderingHint(int column) {
		if (virtualColumns.containsKey(column)) {
			return virtualColumns.get(column)
					.getRenderingHint();
		}
		return super.getRenderingHint(column);
	}
	
	public boolean addColumn(String name, RenderableTableModel.ColumnType columnType,
			String expression) {
		// The factory returns null when it cannot build a virtual column from the expression, and
		// the call then falls back to the superclass.
		VirtualColumn vc=myFactory.buildVirtualColumn(name, columnType, expression);
		if (vc==null)
			return super.addColumn(name, columnType, expression);
		else {
			appendVirtualColumn(vc);
			return true;
		}
	}

	public void fromXML(Node doc) {
	}

	public void toXML(Node doc) {
		
	}

	/**
	 * Finds the combined index of source by equality and fires a row update for that column only.
	 * A column attached to another model throws.
	 */
	public void virtualColumnChanged(VirtualColumn source, int startIdx, int endIdx) {
		if (source.getParent()!=this) {
			throw new IllegalArgumentException("This VirtualColumn is not a member of this VirtualColumnTableModel");
		}
		for (Integer col : virtualColumns.keySet()) {
			if (source.equals(virtualColumns.get(col))) {
			
				fireTableRowsUpdated(startIdx,endIdx,col);
				break;
			}
		}
	}
}
