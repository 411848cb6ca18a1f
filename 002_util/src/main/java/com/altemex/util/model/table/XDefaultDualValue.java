/*
 * Holds a render value and an edit value that are set independently; the String constructor fills
 * only the edit value, and toString shows the edit value or null.
 */
package com.altemex.util.model.table;

import java.io.Serializable;

public class XDefaultDualValue implements XDualValue, Serializable{
	
	private Object renderValue;
	private Object editValue;
	
	public XDefaultDualValue() {
		
	}
	
	public XDefaultDualValue(String initial) {
		editValue = initial;
	}
	
	@Override
	public Object getRenderValue() {
		return renderValue;
	}

	@Override
	public Object getEditValue() {
		return editValue;
	}

	public void setEditValue(Object editValue) {
		this.editValue = editValue;
	}

	public void setRenderValue(Object renderValue) {
		this.renderValue = renderValue;
	}
	
	public String toString() {
		return editValue==null?null:editValue.toString();
	}

}
