package com.altemex.util;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MxThreadMonitor implements Runnable
{
	private PrintStream out;
	private long interval;
	private Thread myThread;
	private final ThreadMXBean threadMXBean;
	private final Set<ThreadDeadlockListener> listeners;
	
	private final Date myDate = new Date();
	
	/**
	 * Constructs a new {@link MxThreadMonitor} object that will monitor a VM's Threads. 
	 * @param out where messages will be written to.
	 * @param interval the interval between checks for deadlocked Threads
	 */
	public MxThreadMonitor( PrintStream out, long interval )
	{
		this.out = out;
		this.interval = interval;
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		// Without contention monitoring, no thread starts and threadMXBean and listeners stay
		// null.
		if (threadMXBean.isThreadContentionMonitoringSupported()) {
			this.threadMXBean = threadMXBean;
			this.listeners = Collections.synchronizedSet(new HashSet<ThreadDeadlockListener>());
			threadMXBean.setThreadContentionMonitoringEnabled(true);
			Thread t = new Thread( this, "MxThreadMonitor" );
			t.setPriority( Thread.MIN_PRIORITY );
			t.setDaemon( true );
			t.start();
			myThread = t;
		}
		else
		{
			listeners = null;
			this.threadMXBean = null;
			out.println("Thread Contention Monitoring is not supported.");
		}
	}
	
	public void addDeadlockListener( ThreadDeadlockListener listener )
	{
		if ( listeners != null )
			listeners.add( listener );
	}
	
	public void setOut( PrintStream out )
	{
		this.out = out;
	}
	
	private void _run()
	{
		if ( interval > 0 )
		{
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {}
		}
		while ( interval > 0 ) {
			// Checked every interval, including when there are no listeners, and the first check
			// waits one interval.
			long[] threadIds = threadMXBean.findMonitorDeadlockedThreads();
			myDate.setTime(System.currentTimeMillis());
			if ( threadIds != null && threadIds.length > 0 ) {
				out.println(myDate+" - Found monitor deadlocked threads.");
				ThreadInfo[] infos = threadMXBean.getThreadInfo(threadIds);
				for ( ThreadInfo ti : infos )
				{
					out.println(ti.toString());
					printStackTrace( ti.getStackTrace(), out);
					// A synchronizedSet must be locked by hand while it is iterated.
					synchronized( listeners )
					{
						for ( ThreadDeadlockListener l : listeners )
						{
							long lng = l.threadId();
							if ( lng == ti.getThreadId() )
							{
								l.deadlock();
							}
						}
					}
				}
			}
			else
			{
				// Without a deadlock, every listener with a non-negative thread id is dumped each
				// interval along with its lock owner.
				synchronized( listeners )
				{
					for ( ThreadDeadlockListener l : listeners )
					{
						long lng = l.threadId();
						if ( lng >= 0)
						{
							ThreadInfo ti = threadMXBean.getThreadInfo(lng, Integer.MAX_VALUE );
							// getThreadInfo gives null for a thread that is no longer alive.
							if ( ti == null )
								continue;
							out.println(ti.toString());
							printStackTrace( ti.getStackTrace(), out);
							ThreadInfo lockInfo = null;
							long lockOwner = ti.getLockOwnerId();
							// A negative owner id means the thread is not blocked on a monitor.
							if ( lockOwner >= 0 ) {
								out.println("\tBLOCKED BY...");
								lockInfo = threadMXBean.getThreadInfo(lockOwner, Integer.MAX_VALUE );
								out.println(lockInfo.toString());
								printStackTrace( lockInfo.getStackTrace(), out);
							}
							out.println();
							l.threadInfo(ti, lockInfo);
						}
					}
				}				
			}
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {}
		}		
	}
	
	@Override
	public void run() {
		// Restarts _run after an exception; the loop ends only once interval is not positive.
		while ( interval > 0 ) {
			try {
				_run();
			} catch ( Exception e ) {
				e.printStackTrace(out);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes a list of all Threads to the {@link PrintStream} <code>out</code>.  If {@link ThreadMXBean} is not available,
	 * the current Thread's {@link ThreadGroup} is listed to standard output instead.
	 * @param out stream which will have the threads listed on it
	 */
	public void threadList( PrintStream out )
	{
		if (threadMXBean != null) {
			ThreadInfo[] allThreads = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds());
			for ( ThreadInfo ti : allThreads ) {
				out.println(ti.toString());
			}
		}
		else {
			Thread.currentThread().getThreadGroup().list();
		}	
	}
	
	/**
	 * Writes a dump of all Threads that can be found to <code>out</code>.  If {@link ThreadMXBean} is not available,
	 * the stack traces from {@link Thread#getAllStackTraces()} are written instead.
	 */
	public void threadDump(PrintStream out) {
		if ( threadMXBean != null ) {
			ThreadInfo[] allThreads = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(),Integer.MAX_VALUE);
			for ( ThreadInfo ti : allThreads ) {
				out.println(ti.toString());
				printStackTrace( ti.getStackTrace(), out);
			}
		}
		else {
			Map<Thread,StackTraceElement[]> threads = Thread.getAllStackTraces();
			for ( Thread t : threads.keySet() ) {
				out.println(""+t.getId()+"-\""+t.getName()+"\"-"+t.getState());
				StackTraceElement[] els = threads.get(t);
				printStackTrace( els, out);
			}
		}
	}
	
	public static final void printStackTrace( StackTraceElement[] els, PrintStream out ) {
		for ( StackTraceElement el : els )
		{
			out.println("\t"+el.toString());
		}
	}
	
	/**
	 * Shuts down the thread created by this MxThreadMonitor.
	 */
	public void close( )
	{
		if ( myThread != null )
		{
			// Setting interval negative ends both loops; the interrupt cuts short the current
			// sleep.
			interval = -1;
			myThread.interrupt();
			try {
				myThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
}
