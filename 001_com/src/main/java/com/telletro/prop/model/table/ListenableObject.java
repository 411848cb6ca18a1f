package com.telletro.prop.model.table;

/**
 * Interface for objects that can be editted inside the ObjectTableModel. Modifications of these
 * objects will trigger row updates
 */
public interface ListenableObject {
	/**
	 * Add an ObjectListener to this object
	 *
	 * @param listener
	 *            ObjectListener to add to this ListenableObject
	 */
	void addListener(ObjectListener listener);

	/**
	 * Remove an ObjectListener to this object
	 *
	 * @param listener
	 *            ObjectListener to remove from this ListenableObject
	 */
	void removeListener(ObjectListener listener);

	/**
	 * Set the ObjectTable this object is contained in
	 *
	 * @param model
	 *            ObjectTableModel to bind this to
	 */
	void setParent(ObjectListTableModel<?> model);

	/**
	 * Get the ObjectTable this object is contained in
	 *
	 * @return ObjectTableModel owning this
	 */
	ObjectListTableModel<?> getParent();
}
