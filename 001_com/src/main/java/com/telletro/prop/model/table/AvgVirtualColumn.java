/*
 * Computes a read-only Double column holding the mean of several operand columns for each row.
 * Operands are given either as model column indexes, which are wrapped at once, or as peer names,
 * which are resolved against the model and virtual columns on the first getValueAt. Until
 * resolution, interestedIn reports interest in every column.
 */
package com.telletro.prop.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

public class AvgVirtualColumn extends AbstractVirtualColumn {

	private PeerVirtualColumn[] operands = null;
	private String[] operandNames = null;
	private int[] modelColIdxs = null;
	private boolean resolved = false;

	@Override
	public VirtualColumn clone() throws CloneNotSupportedException {
		// Index-built instances have no names, so the clone is rebuilt from the same indexes.
		if (operandNames == null) return new AvgVirtualColumn(getColumnName(), getRenderingHint(), modelColIdxs);
		return new AvgVirtualColumn(getColumnName(), getRenderingHint(), operandNames);
	}


	public AvgVirtualColumn(String colName, RenderableTableModel.ColumnType typeHint, String[] peerNames) {
		super(colName, Double.class, typeHint);
		this.operands = new PeerVirtualColumn[peerNames.length];
		this.operandNames = peerNames;
	}

	public AvgVirtualColumn(String colName, RenderableTableModel.ColumnType typeHint, int[] modelColIdxs) {
		super(colName, Double.class, typeHint);
		this.operands = new PeerVirtualColumn[modelColIdxs.length];
		for (int i=0; i<modelColIdxs.length; i++) {
			operands[i] = new PeerVirtualColumn(modelColIdxs[i]);
		}
		this.modelColIdxs = modelColIdxs;
		this.resolved = true;
	}

	/**
	 * Before resolution the operands are unknown, so any column change is treated as relevant.
	 */
	public boolean interestedIn(int colIdx, VirtualColumn vc) {
		if (!resolved) return true;
		for (PeerVirtualColumn peer : operands) {
			if (peer.matches(colIdx, vc))	return true;
		}
		return false;
	}	

	public Object getValueAt(TableModel model, Map<String, VirtualColumn> virtualColumns, int row) {
		// Resolves by name only once; later calls reuse these peers even if a different model is
		// passed.
		if (!resolved) {
			for (int i=0; i<operandNames.length; i++) {
				this.operands[i] = new PeerVirtualColumn(model, virtualColumns, operandNames[i]);
			}
			resolved = true;
		}		
		double basis = 0;
		int count = 0;
		for (int i=0; i<this.operands.length; i++) {
			Object value = operands[i].getValueAt(model, virtualColumns, row);
			// One missing operand makes the whole average null, rather than averaging the values
			// that are present.
			if (value == null) return null;
			basis += ((Number) value).doubleValue();
			count++;
		}
		// With operands 2, 3 and 7 this gives 12/3 = 4.0; with no operands it is 0/0, which is
		// NaN.
		return basis/count;
	}

	public void setValueAt(TableModel model, Map<String, VirtualColumn> virtualColumns, int row, Object aValue) {
		; // no-op
	}

	public boolean isCellEditable(Map<String, VirtualColumn> virtualColumns, int row) {
		return false; 
	}

}
