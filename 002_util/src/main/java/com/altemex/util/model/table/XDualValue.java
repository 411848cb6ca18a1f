/*
 * Pairs a value for display with a value for editing.
 */
package com.altemex.util.model.table;

public interface XDualValue {
	public Object getRenderValue();
	public Object getEditValue();
}
