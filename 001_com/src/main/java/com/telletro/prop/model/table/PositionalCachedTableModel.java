package com.telletro.prop.model.table;

import java.io.Serializable;

/**
 * Nested table model that caches table events by row position and can batch them.
 */
public interface PositionalCachedTableModel extends NestedTableModel {
    public void setNoBatch(final boolean b);
    public boolean getNoBatch();
    public Thread getThread();
    public long getMaxLatency();
    public void setMaxLatency(long max);
    void suspend();
    void resume();

    /**
     * Extends Serializable, so implementations must keep all their state serializable.
     */
    public interface PositionalCacheEvent extends Serializable {

        int getInboundRate();
        int getOutboundRate();
        int getWaitingEvents();
        
    }

}
