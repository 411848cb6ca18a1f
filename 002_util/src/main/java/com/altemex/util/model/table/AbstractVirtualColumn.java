/*
 * A base for computed table columns. Each holds a name, a value class and a rendering hint, and is
 * attached to at most one VirtualColumnTableModel parent. Subclasses call resolve once their
 * operands are bound; it sets the resolved flag and asks the parent to recompute dependencies.
 * resolveColumn maps a name to a peer VirtualColumn when one exists, otherwise to the Integer
 * index of the model column with that name.
 */
package com.altemex.util.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

import org.w3c.dom.Node;

public abstract class AbstractVirtualColumn implements	VirtualColumn {

	private final String name;
	private final Class cls;
	private final RenderableTableModel.ColumnType renderingHint;
	private	VirtualColumnTableModel parent;
	private boolean resolved=false;
	
	protected boolean isResolved()
	{
		return resolved;
	}
	
	protected void resolve()
	{
		// The parent is read into a local once, so a concurrent setParent(null) cannot clear it
		// between the null check and the call.
		VirtualColumnTableModel parent = this.parent;  //Protect from concurrency
		resolved=true;
		if(parent != null)
			parent.resolveDependencies();
	}
	
	public AbstractVirtualColumn(String name, Class cls,RenderableTableModel.ColumnType renderingHint)
	{
		this.name=name;
		this.cls=cls;
		this.renderingHint=renderingHint;
	}
	
	public abstract VirtualColumn clone() throws CloneNotSupportedException;

	
	/**
	 * Peers win over model columns: with a peer "total" and a model column "total" at index 2, the
	 * peer is returned. An unknown name throws IllegalArgumentException.
	 */
	static Object resolveColumn(TableModel model, Map<String,VirtualColumn> peers,String name)
	{
		if(peers.containsKey(name))
			return peers.get(name);
		for(int i=0;i<model.getColumnCount();i++)
			if(model.getColumnName(i).equals(name))
				return i;		
		throw new IllegalArgumentException("Unable to resolve column named \""+name+"\"");
	}
	
	public String getColumnName() {		
		return this.name;
	}

	public Class getColumnClass() {
		return cls;
	}


	public RenderableTableModel.ColumnType getRenderingHint() {
		return renderingHint;
	}

	public void clear() {

	}

	public void toXML(Node node) { }

	public void fromXML(Node node) { }


	public VirtualColumnTableModel getParent() {
		return parent;
	}

	/**
	 * Setting the same parent again, or null, is allowed; attaching to a different parent while
	 * one is set throws.
	 */
	public void setParent(VirtualColumnTableModel vctm) {
		if(this.parent!=null && vctm!=null && !this.parent.equals(vctm))
			throw new IllegalArgumentException("VirtualColumn already has a parent: "+getParent()+" not replacing with "+vctm);
		this.parent=vctm;
		
	}
	
	
	
	
}
