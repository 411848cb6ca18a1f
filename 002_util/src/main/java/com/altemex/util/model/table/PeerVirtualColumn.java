/*
 * Points a virtual column at one peer. The peer is either a real column of the table model, held
 * by index, or another virtual column. Reads and writes go to whichever one it holds.
 */
package com.altemex.util.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

public class PeerVirtualColumn{
	private VirtualColumn peerColumn = null;
	private int peerIndex = -1;
	PeerVirtualColumn(int peerIndex){
		this.peerIndex = peerIndex;
	}
	PeerVirtualColumn(TableModel model,Map<String,VirtualColumn> peers, String name){
		// A VirtualColumn result is kept as the peer. Any other result is cast to an Integer
		// column index, and peerIndex stays -1 when a virtual column is held.
		Object obj = AbstractVirtualColumn.resolveColumn(model, peers, name);
		if(obj instanceof VirtualColumn){
			peerColumn = (VirtualColumn)obj;
		}else{
			peerIndex = (Integer)obj;
		}
	}
	Object getValueAt(TableModel model,Map<String,VirtualColumn> peers,int rowIndex){
		// A non-negative index means a model column, so the model is read directly.
		if(peerIndex >= 0)return model.getValueAt(rowIndex, peerIndex);
		return peerColumn.getValueAt(model,peers,rowIndex);
	}
	void setValueAt(TableModel model, Map<String,VirtualColumn> peers, int rowIndex, Object value){
		if(peerIndex >= 0)model.setValueAt(value, rowIndex, peerIndex);
		else peerColumn.setValueAt(model,peers,rowIndex, value);
	}
	int getPeerIndex(){
		return peerIndex;
	}
	VirtualColumn getPeerColumn(){
		return peerColumn;
	}
	boolean matches(int index,VirtualColumn vc){
		// Matches when the index equals peerIndex, or vc equals the held peer column.
		if(peerIndex != index && (vc == null || ! vc.equals(peerColumn)))return false;
		return true;
	}

}
