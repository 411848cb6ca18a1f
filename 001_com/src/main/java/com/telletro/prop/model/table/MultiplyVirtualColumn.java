package com.telletro.prop.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

/**
 * multiply the existing columns with eachother on each row.
 *
 */
public class MultiplyVirtualColumn extends AbstractVirtualColumn implements
		VirtualColumn {

	/**
	 * Filled in the constructor when built from indexes; when built from names each slot stays
	 * null until the first getValueAt.
	 */
	private PeerVirtualColumn[] operands = null;
	
	private String[] operandNames = null;
	
	private int[] operandIndexes = null;
	
	/**
	 * While false, interestedIn answers true for every column, since the operand peers are not yet
	 * known.
	 */
	private boolean resolved = false;
	
	/**
	 * 
	 * multiplies the result of one or more columns.
	 * 
	 * @param columnName1 - name of the column, may not be null.
	 * @param renderingHint - rendering hint, may not be null.
	 * @param operands - operands, may not be null and should contain at least one operand.
	 */
	public MultiplyVirtualColumn(String columnName1, RenderableTableModel.ColumnType renderingHint,
			String[] operands) {
		super(columnName1, Double.class, renderingHint);
		this.operands = new PeerVirtualColumn[operands.length];
		this.operandNames = operands;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public VirtualColumn clone() throws CloneNotSupportedException {
		if (this.operandNames == null) {
			// A column built from indexes has no names, so the clone is rebuilt from the indexes.
			return new MultiplyVirtualColumn(this.getColumnName(),this.getRenderingHint(),this.operandIndexes);
		}
		return new MultiplyVirtualColumn(this.getColumnName(),this.getRenderingHint(),this.operandNames);
	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.model.table.VirtualColumn#interestedIn(int, com.telletro.prop.model.table.VirtualColumn)
	 */
	@Override
	public boolean interestedIn(int row, VirtualColumn vc) {
		if (resolved) {
			for (PeerVirtualColumn peer: operands) {
				if (peer.matches(row, vc))
					return true;
			}
			return false;
		}
		// until our peers are resolved we are interested in everything
		return true;
	}

	
	/**
	 * 
	 * multiplies the result of one or more columns.
	 * 
	 * @param columnName
	 * @param renderingHint
	 * @param operands - one or more positive column indexes
	 */
	public MultiplyVirtualColumn(String columnName, RenderableTableModel.ColumnType renderingHint,
			int[] operands) {
		super(columnName, Double.class, renderingHint);
		this.operands = new PeerVirtualColumn[operands.length];
		this.operandIndexes = operands;
		// populate the operands 
		for (int iIndex = 0; iIndex < operands.length; iIndex++) {
			this.operands[iIndex] = new PeerVirtualColumn(operands[iIndex]);
		}
		this.resolved = true;
	}

	@Override
	public Object getValueAt(TableModel parent, Map<String, VirtualColumn> columnsByName, int row) {
		// Names can only be resolved here, where the parent model and the column map are first
		// available; this happens once.
		if (!resolved) {
			for (int iIndex=0; iIndex<operandNames.length; iIndex++) {
				this.operands[iIndex] = new PeerVirtualColumn(parent,columnsByName,operandNames[iIndex]);
			}
			resolved = true;
		}
		// Starting at 1 makes a single operand return its own value; with 2 and 3.5 the result is
		// 7.0.
		double mult = 1;
		for (int iIndex=0; iIndex<operands.length; iIndex++) {
			Number n = (Number)operands[iIndex].getValueAt(parent, columnsByName, row);
			if (n == null) // no matter if other computation are OK, if one is not available we don't have a result
				return null;
			else {
				double d = n.doubleValue(); 
				// Operands are read in order and a zero returns at once, so zero then null gives
				// 0.0, while null then zero gives null.
				if (0.0 == d)
					return 0.0;
				else
					mult *= d;
			}
		}
		return mult;
	}

	@Override
	public void setValueAt(TableModel parent, Map<String, VirtualColumn> columnsByName, int row, Object o) {
        // cannot write to this virtual column, is readonly
	}
	
	@Override
	public boolean isCellEditable(Map<String, VirtualColumn> columnsByName, int row) {
		return false;
	}
}
