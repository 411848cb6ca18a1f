/*
 * Contract for a nested table model with a batching switch, an exposed worker thread, a
 * maximum-latency setting, suspend and resume, and an event reporting inbound, outbound and
 * waiting counts.
 */
package com.altemex.util.model.table;

import java.io.Serializable;

public interface PositionalCachedTableModel extends NestedTableModel {

    public interface PositionalCacheEvent extends Serializable {
        public int getInboundRate();

        public int getOutboundRate();

        public int getWaitingEvents();
    }

    public void setNoBatch(boolean noBatch);

    public boolean getNoBatch();

    public Thread getThread();
    
    public long getMaxLatency();
    public void setMaxLatency(long latency);
    
    public void suspend();
    public void resume();

}
