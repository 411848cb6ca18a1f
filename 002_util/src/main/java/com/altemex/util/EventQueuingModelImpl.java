/*
 * Delivers queued events in batches on its own thread, which the constructor starts. fireEvent
 * adds an event to a synchronized collection, first dropping equal entries, and wakes the thread.
 * The thread copies and clears the collection under its lock, calls the subclass's dispatchEvent
 * for each entry outside the lock, then sleeps for the interval. pauseEvents and resumeEvents
 * handshake with the thread through this object's monitor and return once the thread has entered
 * or left its paused state.
 */
package com.altemex.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public abstract class EventQueuingModelImpl<T> implements Runnable, EventQueuingModel<T>
{
    private final Collection<T> events;

    /**
     * Shared by all instances to number thread names, so the second model created gets the suffix
     * -2.
     */
    private static int instanceNumber = 0;

    private boolean paused = false, isPaused = false;

    private long interval;

    private final Class<?> clazz;

    /**
     * Reused across batches: toArray fills it when it is large enough and puts null just after the
     * last event, which is why dispatching stops at the first null.
     */
    private T dequeue[];

    public EventQueuingModelImpl(boolean daemon, int threadPriority, Class<?> clazz)
    {
        this(daemon, threadPriority, new ArrayList<T>(), clazz);
    }

    public EventQueuingModelImpl(boolean daemon, int threadPriority, Collection<T> impl, Class<?> clazz)
    {
        this.clazz = clazz;

        // A zero-length array of clazz lets toArray create larger arrays of the right runtime
        // type.
        dequeue = (T[]) Array.newInstance(clazz, 0);
        events = Collections.synchronizedCollection(impl);

        Thread t = new Thread(this, getClass().getCanonicalName() + "-" + ++instanceNumber);
        t.setDaemon(daemon);
        t.setPriority(threadPriority);
        t.start();
    }

    @Override
    public void run()
    {
        // Repeats _run forever; an exception escaping one pass is printed and the next pass
        // starts.
        for (;;) {
            try {
                _run();
            }
            catch (Exception e) {
                System.err.println("Error firing event from event queue");
                e.printStackTrace();
            }
        }
    }

    public void _run()
    {
        synchronized (this) {
            // While paused, sets isPaused and notifies so a waiting pauseEvents can return.
            while (paused) {
                isPaused = true;
                notifyAll();
                try {
                    wait(); // release the monitor until resumed
                }
                catch (InterruptedException e) {}
            }
            isPaused = false; // indicate status to potentially paused non-receiver threads
            notifyAll();
        }

        synchronized (events) {
            while (events.isEmpty()) {
                // A pause requested while idle makes this pass return to the pause check;
                // pauseEvents notifies events to trigger it.
                if (paused)
                    return;
                try {
                    events.wait();
                }
                catch (InterruptedException e) {}
            }
            dequeue = events.toArray(dequeue);
            events.clear();
        }

        for (int i = 0; i < dequeue.length && dequeue[i] != null; i++) {
            try {
                dispatchEvent(dequeue[i]);
            }
            catch (Throwable t) {
                System.err.println("Exception dispatching event...");
                t.printStackTrace();
            }
        }

        try {
            Thread.sleep(interval);
        }
        catch (InterruptedException e) {}
    }

    public void setInterval(long interval)
    {
        this.interval = interval;
    }

    public long getInterval()
    {
        return interval;
    }

    public synchronized void pauseEvents()
    {
        paused = true;
        notifyAll();
        synchronized (events) {
            events.notifyAll();
        }
        while (!isPaused)
            try {
                wait();
            }
            catch (InterruptedException e) {}
    }

    public synchronized void resumeEvents()
    {
        paused = false;
        notifyAll();
        while (isPaused)
            try {
                wait();
            }
            catch (InterruptedException e) {}
    }

    public abstract void dispatchEvent(T evt);

    public void fireEvent(T evt)
    {
        synchronized (events) {
            // Removes every equal pending event, so a re-fired event moves to the end of the queue
            // and is dispatched once per batch.
            while (events.remove(evt))
                ;
            events.add(evt);
            events.notifyAll();
        }
    }
}
