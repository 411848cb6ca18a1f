/*
 * Computes a read-only Double column as the product of other columns given by name or index. Named
 * operands are turned into peer columns on the first getValueAt call; until then interestedIn
 * reports interest in every change.
 */
package com.altemex.util.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

public class MultiplyVirtualColumn extends AbstractVirtualColumn implements VirtualColumn {

	private PeerVirtualColumn[] operands = null;
	private String[] operandNames = null;
	/**
	 * Only one of operandNames and operandIndexes is set, and clone rebuilds from whichever it is.
	 */
	private int[] operandIndexes = null;
	private boolean resolved = false;
	
	public MultiplyVirtualColumn(String name,RenderableTableModel.ColumnType renderingHint,String[] operands) {
		super(name,Double.class,renderingHint);
		
		// The slots stay empty until getValueAt resolves each name against the wrapped model and
		// peers.
		this.operands = new PeerVirtualColumn[operands.length];
		this.operandNames = operands;
	}
	
	public VirtualColumn clone () throws CloneNotSupportedException {
		if (null == this.operandNames) {
			return new MultiplyVirtualColumn(getColumnName(), getRenderingHint(), this.operandIndexes);
		}
		return new MultiplyVirtualColumn(getColumnName(), getRenderingHint(), this.operandNames);
	}
	
	public boolean interestedIn(int index,VirtualColumn vc) {
		if (resolved) {
			for (PeerVirtualColumn peer : operands) {
				if (peer.matches(index, vc)) {
					return true;
				}
			}
			return false;
		} else {
			return true;
		}
	}
	
	public MultiplyVirtualColumn(String name,RenderableTableModel.ColumnType renderingHint,int[] operands) {
		super(name,Double.class,renderingHint);
		
		this.operands = new PeerVirtualColumn[operands.length];
		this.operandIndexes = operands;
		for (int i = 0; i < operands.length; i++) {
			this.operands[i] = new PeerVirtualColumn(operands[i]);
		}
		this.resolved = true;
	}
	
	public Object getValueAt(TableModel wrapped,Map<String,VirtualColumn> peers,int rowIndex) {
		if (!resolved) {
			for (int i = 0; i < operandNames.length; i++) {
				operands[i] = new PeerVirtualColumn(wrapped, peers, operandNames[i]);
			}
			resolved = true;
		}
		
		// An empty operand list yields 1.0. For operands 2 and 3 this returns 6.0. A null operand
		// makes the cell null, but a zero met first returns 0.0 at once, so 2, 0, null gives 0.0.
		double mult = 1;
		for (int i = 0; i < operands.length; i++) {
			Number n = (Number) operands[i].getValueAt(wrapped, peers, rowIndex);
			if (null == n) {
				return null;
			}
			double d = n.doubleValue();
			if (0 == d) {
				return 0D;
			}
			mult *= d;
		}
		return mult;
	}
	
	/**
	 * Writes are ignored, and isCellEditable always answers false.
	 */
	public void setValueAt(TableModel wrapped,Map<String,VirtualColumn> peers,int rowIndex,Object value) {
	}

	public boolean isCellEditable(Map<String,VirtualColumn> peers,int row) {
		return false;
	}
}
