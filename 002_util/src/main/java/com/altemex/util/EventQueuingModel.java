/*
 * Contract for queuing events of type T, with pausing and an interval between batches.
 */
package com.altemex.util;

public interface EventQueuingModel<T>
{
    public void setInterval(long interval);

    public long getInterval();

    public void pauseEvents();

    public void resumeEvents();

    public void fireEvent(T evt);
}
