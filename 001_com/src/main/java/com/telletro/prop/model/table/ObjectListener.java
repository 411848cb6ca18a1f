package com.telletro.prop.model.table;

/**
 * Listen to the life cycle of objects in the list.
 * 
 */

public interface ObjectListener<T extends ListenableObject> {

    /**
     * This will be fired each time a bound property is changed on the object
     * instance given to the ObjectMapListener. Only bound properties which have
     * been defined according to JavaBeans conventions will be fired from within
     * this instace. To fire any non-bound or state properties coming from the
     * object store use the state syntax independently for the given
     * implementation.
     * 
     * To Be Aware Of: it will fire with the field name of the property name
     * that is being mapped according to the settings @link
     * ObjectColumn#getKey()
     * 
     * @param object
     *            the object which is changing.
     * @param moreInfo
     *            the ColumnKey specifying which part of the object is being
     *            changed. The ColumnKey represents the field name of the column
     *            being changing or updated (alone or not) or if the field is
     *            null, then the source of the event is coming from a source
     *            that has set transientState to true
     * @param transientStateChange
     *            whether the event is associated with data that should be
     *            persisted (ie would be written to a properties file according
     *            to its field value). Technically speaking these field values
     *            are a JavaBeans style updates (which maybe a ListenableObject
     *            itself). This is associated with a ColumnKey that can be
     *            given either as the explicit property of this object that has
     *            changed and/or a special indicator (ie STATE) if it is simply
     *            an update of state related data that is triggered or
     *            associated with the object in a managed way (ie interface
     *            disposal due to various events for instance).
     * 
     * 
     */
    void objectChanged(T object, Object moreInfo, boolean transientStateChange);

    /**
     * Signal to the listener that an object was destroyed for the moreInfo and
     * should be removed from a UI
     * 
     * @param object
     *            the object being destroyed.
     * @param moreInfo
     *            a descriptive object to define an object driven destruction
     *            for flowcontrol.
     */
    void objectDestroyed(T object, Object moreInfo);

    /**
     * Signal to the listener that an object has triggered an error state an can
     * do various things when it happens and perhaps designate a change of color
     * for instance.
     * 
     * @param object
     *            the object in an error state.
     * @param moreinfo
     *            flow for what type of error;
     */
    void objectError(T object, Object moreinfo);

}
