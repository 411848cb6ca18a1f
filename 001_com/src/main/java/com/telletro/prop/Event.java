package com.telletro.prop;

/**
 * fire() runs on the queuing model's worker thread, not on the thread that queued it.
 */
public interface Event {
    /**
     * Fire this event.  This will be dispatched on a separate thread.
     */
    public void fire();
}
