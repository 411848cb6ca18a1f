package com.telletro.prop.model.table;

/**
 * Allow for differing representation of datum for display versus for editing
 *
 */
public interface XDualValue {
	/**
	 * This is the display form, which may differ from getEditValue.
	 */
	Object getRenderValue();
	Object getEditValue();
}
