/*
 * Runs a native GLib-style event loop on one dedicated thread and lets other threads hand it
 * Runnables to execute there. interrupt() queues a task and calls nativeInterrupt() to wake the
 * loop, and the native side then calls runNext() to take tasks in FIFO order. ref() and unref()
 * keep a reference count under the class monitor, using the reffing flag so that only one of them
 * is in progress at a time. The first ref() starts a daemon loop thread and blocks until native
 * code calls initDone(). The last unref() runs every hook on the loop, quits it and joins the
 * thread.
 */
package com.altemex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GlibEventLoop implements Runnable {
    static
    {
        // Loaded before any native method can be called; if the library is missing, the class
        // fails to load with UnsatisfiedLinkError.
        System.loadLibrary("telletroJNI");
    }
    
    private static boolean running = false;
    private static boolean inited = false;
    /**
     * Set while a ref() or unref() is in progress; other callers wait on the class monitor until
     * it clears.
     */
    private static boolean reffing = false;
    /**
     * Changed only by the thread that set reffing; a change from 0 to 1 starts the loop, and a
     * change back to 0 shuts it down.
     */
    private static int refCount = 0;
    private static Thread mainThread;
    private static Set<Runnable> hooks = Collections.synchronizedSet(new HashSet<Runnable>());
    /**
     * Read by glibRun() only when the loop starts, so setTLArgs() must be called before the first
     * ref() or run().
     */
    private static String[] args = new String[0];
    private static final List<Runnable> interrupts;
    
    static
    {
        interrupts = Collections.synchronizedList(new ArrayList<Runnable>());
    }
    
    public static void setTLArgs(String[] aargs)
    {
        args = aargs;
    }
    
    private GlibEventLoop(){}
    private static native void nativeRun(String[] args);
    private static native void nativeQuit();
    private static native void nativeInterrupt();
    

    /**
     * Waits up to timeout for the wrapped task and then, whatever the wait returned, calls
     * throwUp() on it before returning the wait result.
     */
    public static final boolean interruptAndWait(Runnable r, long timeout)
    {
        XRunnable task = new XRunnable(r);
        boolean result = false;
        interrupt(task);
        result = task.waitForTask(timeout);
        task.throwUp();
        return result;
    }
    
    public static final void interrupt(Runnable r)
    {
        // On the loop thread the task runs inline, because queueing it would leave it waiting for
        // a loop that this very call is blocking; before any loop starts, mainThread is null and
        // this test is false.
        if (Thread.currentThread().equals(mainThread))
            r.run();
        else
        {
            // A null task is not queued, but the native wakeup is still sent.
            if (r!=null)
                interrupts.add(r);
            GlibEventLoop.nativeInterrupt();
        }
    }
    
    public void run()
    {
        glibRun();
    }
    
    
    /**
     * Blocks the calling thread until the native loop ends, and throws if a loop is already
     * running.
     */
    public static void glibRun()
    {
        synchronized(GlibEventLoop.class)
        {
            if (running)
                throw new RuntimeException("GlibEventLoop already running");
            running = true;
            GlibEventLoop.class.notifyAll();
        }
        // Set after the running flag so that interrupt() called from this thread runs its task
        // inline.
        mainThread = Thread.currentThread();
        Thread.currentThread().setName("GlibEventLoop");
        nativeRun(args);
        synchronized(GlibEventLoop.class)
        {
            running = false;
            // Cleared so that the next ref() waits for initDone() from the new loop instead of
            // seeing this loop's stale flag.
            inited = false;
            GlibEventLoop.class.notifyAll();
        }
    }
    
    /**
     * Only asks the native loop to stop; unref() joins the thread to wait for the end.
     */
    public static void quit()
    {nativeQuit();}
    
    public static boolean isRunning()
    {
        return running;
    }

    public static void addHook(Runnable r)
    {
        hooks.add(r);
    }
    
    // Called from native code to run the next queued interrupt.
    private static void runNext()
    {
        Runnable r = null;
        synchronized(interrupts)
        {
            // The task is removed under the list lock so that each one is taken once, and it is
            // run after the lock is released so other threads can keep queueing.
            if (!interrupts.isEmpty())
                r = interrupts.remove(0);
        }
        if (r!=null)
        {
            long start = System.currentTimeMillis();
            // Exceptions are printed and swallowed so that one failing task does not end the loop;
            // Errors still propagate.
            try{r.run();}catch(Exception e){e.printStackTrace();}
            long end = System.currentTimeMillis();
            // A task that took, for example, 6200 ms is logged with its duration.
            if (end-start > 5000)
                System.err.println("GlibEventLoop interrupt "+r+" took "+(end-start)+"ms");
        }
    }
    
    // Called from native code once the event loop has been initialised.
    private static void initDone()
    {
        synchronized(GlibEventLoop.class)
        {
            inited = true;
            GlibEventLoop.class.notifyAll();
        }
    }

    
    public static boolean ref(Runnable task)
    {
        synchronized(GlibEventLoop.class)
        {
            // If this thread is interrupted while another ref/unref holds the flag, it gives up
            // and returns false.
            try{while (reffing) GlibEventLoop.class.wait();}catch (InterruptedException ie){}
            if (reffing) return false;
            reffing = true;
        }
        if (refCount == 0)
        {
            mainThread = new Thread(new GlibEventLoop(),"GlibEventLoop");
            // A daemon thread, so a running loop does not keep the JVM alive.
            mainThread.setDaemon(true);
            mainThread.start();
            synchronized(GlibEventLoop.class)
            {
                // If interrupted before initDone() arrives, this call releases reffing and returns
                // false without counting the reference.
                try{while (!inited) GlibEventLoop.class.wait();}catch (InterruptedException ie){}
                if (!inited)
                {
                    reffing = false;
                    GlibEventLoop.class.notifyAll();
                    return false;
                }
            }
        }
        if (task!=null)
            interrupt(task);
        // Counted only after the loop is known to be initialised.
        refCount++;
        synchronized(GlibEventLoop.class)
        {
            reffing = false;
            GlibEventLoop.class.notifyAll();
        }
        return true;
    }
    
    public static boolean unref(Runnable hook)
    {
        synchronized(GlibEventLoop.class)
        {
            try{while (reffing) GlibEventLoop.class.wait();}catch (InterruptedException ie){}
            if (reffing) return false;
            reffing = true;
        }
        refCount--;
        if (hook!=null)
            hooks.add(hook);
        if (refCount == 0)
        {
            // The hooks are iterated over a toArray snapshot, so addHook() calls made meanwhile
            // are harmless; a hook that does not finish within 20 s is only logged, and shutdown
            // continues.
            for(Runnable r : hooks.toArray(new Runnable[0]))
                if (!interruptAndWait(r,20000))
                {
                    System.err.println("Unable to execute hook with 20 seconds");
                }

            quit();
            // After the join, glibRun() has normally cleared running; if it is still set, this
            // call reports failure.
            try{mainThread.join();}catch(InterruptedException ie){}
            if (isRunning())
            {
                synchronized(GlibEventLoop.class)
                {
                    reffing = false;
                    GlibEventLoop.class.notifyAll();
                }
                return false;
            }
        }
        synchronized(GlibEventLoop.class)
        {
            reffing = false;
            GlibEventLoop.class.notifyAll();
        }
        return true;
    }

    
    /**
     * Demonstration: it takes one reference with no task, runs one task on the loop, then drops
     * the reference with a hook and waits for that hook.
     */
    public static void main(String[] args)
    throws InterruptedException
    {
        System.err.println("Starting...");
        setTLArgs(args);
        Runnable task = new XRunnable(new Runnable(){public void run()
                                                     {System.err.println("Ref code on "+Thread.currentThread().getName());}});
        ref(null);
        if (!interruptAndWait(new Runnable(){public void run()
                                               {System.err.println("Pardon the interruption");}},10000))
            System.err.println("Unable to make the call");
        XRunnable tl2 = new XRunnable(new Runnable(){public void run()
                                                  {System.err.println("Unref code on "+Thread.currentThread().getName());}});
        unref(tl2);
        tl2.waitForTask(0);
    }

}
