package com.altemex.util.model.table;

import java.io.Serializable;

/** Isolates the model from changes coming too fast for the UI to digest.
 */
public interface DetachedEventTableModel extends NestedTableModel {

    /**
     * All intervals on this interface are in milliseconds.
     */
    long getInterval();

    void setInterval(long ms);

    long getReapInterval();

    void setReapInterval(long ms);

    int getMaxEvents();

    void setMaxEvents(int count);

    void pauseEvents();

    void resumeEvents();

    boolean isPaused();
    
    void stop();

    /**
     * Carried by the extra events that fire when a setting changes or when events pause or resume.
     */
    interface DetachedEventEvent extends Serializable{

        Type getType();
        enum Type {IntervalChange, ReapIntervalChange, MaxEventsChange, Pause, Resume};
    }

}
