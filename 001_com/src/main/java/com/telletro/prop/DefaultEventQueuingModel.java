/*
 * Event queue whose worker thread calls fire on each queued Event; it passes Event.class so the
 * base class can build a typed batch array.
 */
package com.telletro.prop;

import java.util.Collection;

public class DefaultEventQueuingModel extends EventQueuingModelImpl<Event> implements EventQueuingModel<Event> {
    
    public DefaultEventQueuingModel(boolean daemon, int threadPriority) {
        super(daemon, threadPriority,Event.class);
    }

    public DefaultEventQueuingModel(boolean daemon, int threadPriority, Collection<Event> impl) {
        super(daemon, threadPriority,impl,Event.class);
    }

    @Override
    public void dispatchEvent(Event evt) {
        evt.fire();
    }
}
