/*
 * A virtual column whose value is the Double mean of its operand columns. It keeps its own
 * resolved flag, separate from the base class, so resolve and the parent's resolveDependencies are
 * never called. Name operands are bound on the first getValueAt; index operands are bound in the
 * constructor.
 */
package com.altemex.util.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

public class AvgVirtualColumn extends AbstractVirtualColumn {

	private PeerVirtualColumn [] operands = null;
	private String [] operandNames = null;
	private int [] operandIndexes = null;
	private boolean resolved=false;
	
	/**
	 * Rebuilds from names or indexes, so a clone made from names binds again on its first read.
	 */
	public VirtualColumn clone() throws CloneNotSupportedException {
		if(operandNames==null)
			return new AvgVirtualColumn(this.getColumnName(),this.getRenderingHint(),operandIndexes);
		return new AvgVirtualColumn(this.getColumnName(),this.getRenderingHint(),operandNames);
	}

	public AvgVirtualColumn(String name, RenderableTableModel.ColumnType renderingHint,
			String[] operands) {
		super(name, Double.class, renderingHint);
		this.operands = new PeerVirtualColumn[operands.length];
		operandNames = operands;
	}

	public AvgVirtualColumn(String name, RenderableTableModel.ColumnType renderingHint,
			int[] operands) {
		super(name, Double.class, renderingHint);
		this.operands = new PeerVirtualColumn[operands.length];
		this.operandIndexes=operands;
		for(int i=0;i<operands.length;i++)
			this.operands[i]=new PeerVirtualColumn(operands[i]);
		this.resolved=true;
		
	}

	/**
	 * Until bound, it claims interest in every column so that no change is missed; afterwards it
	 * is true only for a matching operand.
	 */
	public boolean interestedIn(int index, VirtualColumn vc) {

		if(!resolved)
		{
			return true;
		}else{
			for(PeerVirtualColumn peer:operands)
				if(peer.matches(index,vc))
					return true;
			return false;
		}
	}	

	public Object getValueAt(TableModel model,Map<String,VirtualColumn> peers, int rowIndex) {
		if(!resolved)
		{
			for(int i=0;i<operandNames.length;i++)
				this.operands[i]=new PeerVirtualColumn(model,peers,this.operandNames[i]);			
			resolved=true;
		}
		// Sums the operands and divides by their count: 2, 4 and 9 give 5.0. With no operands this
		// is 0/0, which is NaN.
		double basis = 0;
		int count=0;
		for(int i=0;i<operands.length;i++)
		{
			basis += ((Number)operands[i].getValueAt(model, peers, rowIndex)).doubleValue();
			count++;
		}			
		return basis/count;
	}

	public boolean isCellEditable(Map<String, VirtualColumn> peers, int rowIndex) {
		return false;
	}

	public void setValueAt(TableModel model, Map<String, VirtualColumn> peers,int rowIndex, Object value) {
	}

}
