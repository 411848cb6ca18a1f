/*
 * A virtual column whose value is the Double sum of its operand columns. Operands given as indexes
 * are bound and resolved in the constructor. Operands given as names are bound lazily, on the
 * first getValueAt, against that call's model and peers. add is the combining step, and subclasses
 * can override it.
 */
package com.altemex.util.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

public class AddVirtualColumn extends AbstractVirtualColumn implements VirtualColumn {

	private PeerVirtualColumn [] operands = null;
	private String [] operandNames = null;
	private int [] operandIndexes = null;

	/**
	 * Reports no dependencies until the operands are bound; afterwards it is true if any operand
	 * matches the given index or column.
	 */
	public boolean interestedIn(int index, VirtualColumn vc) {

		if(!isResolved()){
			return false;
		}else{
			for(PeerVirtualColumn peer:operands)
				if(peer.matches(index,vc))
					return true;
			return false;
		}
	}	

	public VirtualColumn clone() throws CloneNotSupportedException {
		// Rebuilds from the original names or indexes, so a clone made from names starts
		// unresolved and binds again on its first read.
		if(operandNames==null)
			return new AddVirtualColumn(this.getColumnName(),this.getRenderingHint(),operandIndexes);
		return new AddVirtualColumn(this.getColumnName(),this.getRenderingHint(),operandNames);
	}

	public AddVirtualColumn(String name, RenderableTableModel.ColumnType renderingHint,
			String[] operands) {
		super(name, Double.class, renderingHint);
		this.operands = new PeerVirtualColumn[operands.length];
		this.operandNames=operands;
	}

	public AddVirtualColumn(String name, RenderableTableModel.ColumnType renderingHint,
			int[] operands) {
		super(name, Double.class, renderingHint);
		this.operands = new PeerVirtualColumn[operands.length];
		this.operandIndexes=operands;
		for(int i=0;i<operands.length;i++)
			this.operands[i]=new PeerVirtualColumn(operands[i]);
		resolve();
	}

	protected double add(double x,double y) { return x+y; }

	public boolean isCellEditable(Map<String, VirtualColumn> peers, int rowIndex) {
		return false;
	}

	public Object getValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex) {
		if(!isResolved())
		{
			// Binds each name through PeerVirtualColumn; resolve then triggers the parent's
			// dependency recomputation a second time.
			for(int i=0;i<operandNames.length;i++)
				this.operands[i]=new PeerVirtualColumn(model,peers,this.operandNames[i]);			
			this.getParent().resolveDependencies();
			resolve();
		}
		double sum = 0;
		for(int i=0;i<operands.length;i++)
		{
			Number n = (Number)operands[i].getValueAt(model, peers, rowIndex);
			// Any null operand makes the whole cell null: operands 2.0 and null give null, while
			// 2.0 and 3.5 give 5.5.
			if(n==null) return null;
			sum = add(sum,n.doubleValue());
		}
		return sum;
	}

	public void setValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex, Object value) {
	}
}
