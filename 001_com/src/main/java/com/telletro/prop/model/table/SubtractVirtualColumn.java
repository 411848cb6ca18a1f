/*
 * Computes a column value as the first operand minus each of the others, read row by row through
 * PeerVirtualColumn objects. Operands given by index are bound in the constructor; operands given
 * by name are bound on the first getValueAt, when a model and the peer map are first at hand.
 * Cells of this column can't be edited.
 */
package com.telletro.prop.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

/**
 * A virtual column that subtracts the other numeric columns from the first one
 */
public class SubtractVirtualColumn extends AbstractVirtualColumn implements
		VirtualColumn {

	private PeerVirtualColumn[] operands = null;
	private String[] operandNames = null;
	private int[] operandIndexes = null;

	/**
	 * Reports no interest until the operands are bound.
	 */
	public boolean interestedIn(int index, VirtualColumn vc) {
		if (isResolved()) {
			for (PeerVirtualColumn peer : operands) {
				if (peer.matches(index, vc)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * The copy is rebuilt from the names or indexes, so it binds its own operands rather than
	 * sharing these.
	 */
	public VirtualColumn clone() throws CloneNotSupportedException {
		if (operandNames == null) {
			return new SubtractVirtualColumn(getColumnName(), getRenderingHint(), operandIndexes);
		}
		return new SubtractVirtualColumn(getColumnName(), getRenderingHint(),
				operandNames);
	}

	public SubtractVirtualColumn(String name, RenderableTableModel.ColumnType renderingHint,
			String[] operands) {
		super(name, Double.class, renderingHint);
		this.operands = new PeerVirtualColumn[operands.length];
		operandNames = operands;
	}

	public SubtractVirtualColumn(String name, RenderableTableModel.ColumnType renderingHint,
			int[] operands) {
		super(name, Double.class, renderingHint);
		this.operands = new PeerVirtualColumn[operands.length];
		operandIndexes = operands;
		for (int i = 0; i < operands.length; i++) {
			this.operands[i] = new PeerVirtualColumn(operands[i]);
		}
		resolve();
	}

	public Object getValueAt(TableModel model,
			Map<String, VirtualColumn> peers, int rowIndex) {
		if (!isResolved()) {
			for (int i = 0; i < operandNames.length; i++) {
				operands[i] = new PeerVirtualColumn(model, peers,
						operandNames[i]);
			}
			getParent().resolveDependencies();
			resolve();
		}
		// Example: operands reading 10, 3 and 2 give 5; one operand gives its own value, and any
		// null operand makes the whole cell null.
		double difference = 0;
		for (int i = 0; i < operands.length; i++) {
			Number n = (Number) operands[i].getValueAt(model, peers, rowIndex);
			if (n == null) {
				return null;
			}
			difference = i == 0 ? n.doubleValue() : difference - n.doubleValue();
		}
		return difference;
	}

	public void setValueAt(TableModel model,
			Map<String, VirtualColumn> peers, int rowIndex, Object aValue) {
	}

	public boolean isCellEditable(Map<String, VirtualColumn> peers, int rowIndex) {
		return false;
	}
}
