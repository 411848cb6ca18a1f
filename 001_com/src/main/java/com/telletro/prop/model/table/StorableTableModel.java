package com.telletro.prop.model.table;

import org.w3c.dom.Node;

/**
 * interface for models (and tables) that save their configuration to and load it from XML.
 */
public interface StorableTableModel {

	/**
	 * write the configuration as child elements of the given node.
	 * 
	 * @param doc node to append the configuration to
	 */
	public void toXML(Node doc);

	/**
	 * read the configuration written by {@link #toXML(Node)}.
	 * 
	 * @param doc node holding the configuration
	 */
	public void fromXML(Node doc);

}
