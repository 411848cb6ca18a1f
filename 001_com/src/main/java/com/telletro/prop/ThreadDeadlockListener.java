package com.telletro.prop;

import java.lang.management.ThreadInfo;

/**
 * Listener notified about the monitored state of one thread, including monitor deadlocks.
 */
public interface ThreadDeadlockListener {

    /**
     * Called on the monitoring thread while the listener set is locked.
     */
    void deadlock();
    void threadInfo(ThreadInfo ti, ThreadInfo lockInfo);
    /**
     * Compared with ThreadInfo.getThreadId; a negative ID skips the regular reports.
     */
    long threadId();
}
