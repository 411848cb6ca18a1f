package com.telletro.prop;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * MxThreadMonitor watches for monitor deadlocks using the ThreadMXBean on its own daemon thread.<br/>
 * 
 * <b>Deadlock Watching</b>
 * Listeners register for a thread ID. When a monitor deadlock is found, every listener whose thread ID
 * is among the deadlocked threads is notified. Otherwise each registered thread is reported together
 * with the thread owning the lock it waits for, if any.<br/>
 * 
 * The monitoring thread runs until {@link #close()} is called. The class also offers thread lists and
 * thread dumps.
 */
public class MxThreadMonitor implements Runnable {

    /**
     * Replaced by setOut; the monitoring thread prints to whatever stream this holds each time it
     * reads it.
     */
    private PrintStream out;
    /**
     * Milliseconds between probes. Any value of zero or less ends both the probe loop and the
     * restart loop in run; close sets it to -1.
     */
    private long interval;
    /**
     * Stays null when contention monitoring is unsupported, so close then does nothing.
     */
    private Thread myThread;

    private final ThreadMXBean threadMXBean;
    private final Set<ThreadDeadlockListener> listeners;
    /**
     * One Date reused for every timestamp; only the monitoring thread updates it.
     */
    private final Date myDate = new Date();

    /**
     * New Monitor.
     * @param out - where to send output.
     * @param interval - how often to reprobe for deadlock
     */
    public MxThreadMonitor(PrintStream out, long interval) {
        this.out = out;
        this.interval = interval;

        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        if (threadMXBean.isThreadContentionMonitoringSupported()) {
            this.threadMXBean = threadMXBean;
            // Synchronized because callers add listeners while the monitoring thread iterates;
            // that iteration also holds the set's own lock.
            listeners = Collections.synchronizedSet(new HashSet<ThreadDeadlockListener>());
            threadMXBean.setThreadContentionMonitoringEnabled(true);

            // Daemon and minimum priority, so the monitor never keeps the JVM alive and yields to
            // real work.
            Thread t = new Thread(this, "MxThreadMonitor");
            t.setPriority(Thread.MIN_PRIORITY);
            t.setDaemon(true);
            t.start();
            myThread = t;
        } else {
            //Without contention monitoring no monitoring thread is started.
            listeners = null;
            this.threadMXBean = null;
            out.println("Thread Contention Monitoring is not supported.");
        }
    }

    /**
     * Adds a listener that is notified about the thread whose ID it reports.
     */
    public void addDeadlockListener(ThreadDeadlockListener listener) {
    	// When monitoring is unsupported the set is null and registration is silently ignored.
    	if (listeners != null) {
    		listeners.add(listener);
    	}
    }

    /**
     * Allows you to reroute where the output goes.
     * @param out - a PrintStream.
     */
    public void setOut(PrintStream out) {
        this.out = out;
    }

    private void _run() {
        //Sleep once before the first probe.
        if (interval > 0L){
            // An interrupt from close ends this sleep early; the loop condition then sees the
            // negative interval.
            try { Thread.sleep(interval); } catch (InterruptedException e) { /*IGNORED*/ }
        }
        
        //Monitor for deadlocks continuously.
        while (interval > 0L){
            // Returns null, not an empty array, when no thread is deadlocked.
            long[] threadIds = threadMXBean.findMonitorDeadlockedThreads();
            myDate.setTime(System.currentTimeMillis());
            if (threadIds != null && threadIds.length > 0) {
                out.println(myDate + " - Found monitor deadlocked threads.");
                ThreadInfo[] infos = threadMXBean.getThreadInfo(threadIds);
                for (ThreadInfo ti : infos) {
                    out.println(ti.toString());
                    printStackTrace(ti.getStackTrace(), out);
                    // Iterating a synchronizedSet requires holding its lock, otherwise a
                    // concurrent add could break the loop.
                    synchronized (listeners) {
                        for (ThreadDeadlockListener l : listeners) {
                            long lng = l.threadId();
                            if (lng == ti.getThreadId()) {
                                l.deadlock();
                            }
                        }
                    }                   
                }
            } else {
                //Report each registered thread and the owner of the lock it waits for.
                synchronized (listeners) {
                    for (ThreadDeadlockListener l : listeners) {
                        long lng = l.threadId();
                        // Listeners reporting a negative ID are not probed here.
                        if (lng >= 0L) {
                            // Integer.MAX_VALUE requests the full stack depth.
                            ThreadInfo ti = threadMXBean.getThreadInfo(lng, Integer.MAX_VALUE);
                            if (ti == null) continue; //the thread has ended
                            out.println(ti.toString());
                            printStackTrace(ti.getStackTrace(), out);
                            // -1 when the thread is not waiting on a lock owned by another thread.
                            long lockOwner = ti.getLockOwnerId();
                            ThreadInfo lockInfo = null;
                            if (lockOwner >= 0L){
                            	out.println("\tBLOCKED BY...");
                                lockInfo = threadMXBean.getThreadInfo(lockOwner, Integer.MAX_VALUE);
                                out.println(lockInfo.toString());
                                printStackTrace(lockInfo.getStackTrace(), out);
                            }
                            out.println();
                            // lockInfo is null when the thread has no lock owner.
                            l.threadInfo(ti, lockInfo);
                        }
                    }
                }
            }            
            
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                /*IGNORED*/
            }
        }
    }

    /**
     * Keeps monitoring until closed; exceptions are printed and monitoring restarts.
     */
    public void run() {
        // After an exception _run starts over, including its initial sleep, until close makes the
        // interval negative.
        while (interval > 0L){
            try {
                _run();
            } catch (Exception e) {
                e.printStackTrace(out);
                e.printStackTrace();
            }
        }
    }

    /**
     * Prints one line of information for each thread.
     */
    public void threadList(PrintStream out) {
        if (threadMXBean != null) {
            ThreadInfo[] allThreads = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds());
            for (ThreadInfo ti : allThreads) {
                out.println(ti.toString());
            }
        } else {
            // Fallback without the MXBean; ThreadGroup.list prints to System.out, not to the given
            // stream, and only covers the current thread's group.
            ThreadGroup ti = Thread.currentThread().getThreadGroup();
            ti.list();
        }
    }

    public void threadDump(PrintStream out) {
        if (threadMXBean != null) {
            ThreadInfo[] allThreads = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), Integer.MAX_VALUE);
            for (ThreadInfo ti : allThreads) {
                out.println(ti.toString());
                printStackTrace(ti.getStackTrace(), out);
            }
        } else {
            // Fallback that needs no contention monitoring; prints ID, name and state for each
            // thread.
            Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
            for (Thread t : threads.keySet()) {
                out.println(t.getId() + "-\"" + t.getName() + "\"-" + t.getState());
                StackTraceElement[] els = threads.get(t);
                printStackTrace(els, out);
            }
        }
    }

    public static final void printStackTrace(StackTraceElement[] els, PrintStream out) {
        for (StackTraceElement el : els) {
            out.println("\t" + el.toString());
        }
    }

    /**
     * The interval is set negative before the interrupt so the woken thread leaves both loops;
     * join then waits for it to finish.
     */
    public void close() {
    	if (myThread != null) {
    		interval = -1L;
    		myThread.interrupt();
    		try { myThread.join(); 
    		} catch (InterruptedException e) { e.printStackTrace(); }
    	}
    }
}
