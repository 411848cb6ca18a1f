package com.telletro.prop.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * provides a JNI loop into glib's c-based event loop for communcation c-based messaging such as
 * telletro and gtk interaction
 */
@SuppressWarnings("PMD.CyclomaticComplexity")
public class GlibEventLoop implements Runnable {
	
	private static boolean running = false;
	private static boolean inited = false;
	private static boolean reffing = false;
	private static int refCount = 0;
	private static Thread mainThread;
	private static Set<Runnable> hooks = Collections.synchronizedSet(new HashSet<Runnable>());
	private static String[] args = new String[] {};
	
	static {
		// The native library must load before any native method below is called.
		System.loadLibrary("telletroJNI");
		// This assigns the field declared further down; Java allows a plain assignment to a static
		// field declared later.
		interrupts = Collections.synchronizedList(new ArrayList<Runnable>());
	}
	
	/**
	 * Set the TelleTro arguments for startup. This command should be called first if 
	 * the TelleTro arguments are to be different from the JVM ones. This is a static call which
	 * should happen before anything else. 
	 */
	public static void setTLArgs(String[] a) {
		args = a;		
	}
	
	private GlibEventLoop() { /* */ }
	// glib loop into connection objects
	private static native void nativeRun(String[] args);
	// call from any thread to break the loop
	private static native void nativeQuit();
	
	/**
	 * Wakes the native loop so that it drains the interrupts queue through runNext.
	 */
	private static native void nativeInterrupt();
	
	/**
	 * Allows a client to execute a function on the main glib thread.
	 * The caller will block until the function is called or the timeout passes.
	 * 
	 * @param r the function to run on the GTK thread
	 * @param timeout milliseconds to wait for the function
	 * @return true if the %r function ran within %timeout milliseconds
	 */
	public static final boolean interruptAndWait(final Runnable r, long timeout) {
		final XRunnable gt = new XRunnable(r);
		boolean result = false;
		interrupt(gt);
		result = gt.waitForTask(timeout);
		gt.throwUp();
		return result;
	}
	
	public static final void interrupt(final Runnable r) {
		// are we already running on gtk thread?
		if (Thread.currentThread().equals(mainThread))
			r.run();
		else {
			if (r!=null)
				interrupts.add(r);
			// The native loop is woken even when r is null.
			nativeInterrupt();
		}
	}
	
	/**
	 * Main thread function. Do not call directly.
	 */
	@Override
	public void run() {
		glibRun();
	}
	
	/**
	 * If interacting with components that require GTK, it is recommended you start the GTK
	 * event loop begining the program.  Failure to do can cause lockups with java events that interact
	 * with GTK components that weren't part of the initial GTK load.
	 */
	public static void glibRun() {
		// Only one loop may run at a time; a second call throws instead of starting another.
		synchronized (GlibEventLoop.class) {
			if (running)
					throw new RuntimeException("GlibEventLoop already running");
			running = true;
			GlibEventLoop.class.notifyAll();
		}

		mainThread = Thread.currentThread();
		Thread.currentThread().setName("GlibEventLoop");
        // Blocks until quit ends the native loop.
        nativeRun(args);
        synchronized (GlibEventLoop.class) {
            running = false;
            // Clearing inited here means the next first ref waits for a fresh initialisation.
            inited = false;
            GlibEventLoop.class.notifyAll();
        }

	}
	
	/**
	 * Executes a loop quit, but be sure and run it on the gtk/loop thread for guarentee that
	 * it will execute.
	 */
	public static void quit() {
		nativeQuit();  
	}
	
	/**
	 * Returns true if the GTK event loop is still running. 
	 */
	public static boolean isRunning() {
		return running;
	}
	
	/**
	 * When the eventloop closes, all closing hooks added with this method will be executed.
	 */
	public static void addHook(final Runnable r) {
		hooks.add(r);
	}
	
	private static final List<Runnable> interrupts;
	
	/**
	 * Called directly from C. Do not call directly.
	 */
    @SuppressWarnings("PMD")
	private static void runNext() {   
   	    Runnable r = null;
	    	// Exactly one task is taken per call, in FIFO order. It is removed under the lock but
	    	// run outside it, so a task can queue further tasks.
	    	synchronized (interrupts) {
	    		if (!interrupts.isEmpty())
	    			r = interrupts.remove(0);
	    	}
  		 if (r!=null) {
  			final long start = System.currentTimeMillis();
   			try {
   				r.run();
   			} catch (Exception e) {
				e.printStackTrace();
			}
  			final long end = System.currentTimeMillis();
  			final long diff = end - start;
  			// we can't duplicate arbitrary semantics from gtk here, so use max time as indicator of problem
  			if ((diff)>5000) // 5 seconds
  				System.err.println("GlibEventLoop interrupt "+r+" took "+(diff)+"ms");
   		} 
   }

    /**
     * ref blocks until this sets inited after the loop thread has been started.
     */
    private static void initDone() {
        synchronized(GlibEventLoop.class) {
            inited = true;
            GlibEventLoop.class.notifyAll();
        }
    }

	/**
	 * Starts the event loop on first use and invokes the given runnable on the GTK thread if it is not null.
	 * @param gt the runnable to invoke on the GTK thread
	 */
	public static boolean ref(final Runnable gt) {		
		synchronized (GlibEventLoop.class) {
			// The reffing flag serialises ref and unref, so refCount and the loop start and stop
			// are only changed by one caller at a time.
			try {
				while (reffing)
					GlibEventLoop.class.wait();
			} catch (InterruptedException ie) {
				
			}
			if (reffing)
				return false;
			reffing = true;
		}
		// Only the first reference starts the daemon loop thread and waits for it to initialise.
		if (refCount==0) {
			mainThread = new Thread(new GlibEventLoop(),"GlibEventLoop");
			mainThread.setDaemon(true);
			mainThread.start();
            synchronized(GlibEventLoop.class) {
                try{
                    while (!inited)
                        GlibEventLoop.class.wait();
                } catch (InterruptedException ie) { /* */ }
                // Reached only if the wait was interrupted. The reference is not counted and the
                // call reports false.
                if (!inited) {
                    reffing = false;
                    GlibEventLoop.class.notifyAll();
                    return false;
                }
            }
		}
		if (gt!=null)
			interrupt(gt);
		refCount++;
		synchronized (GlibEventLoop.class) {
			reffing = false;
			GlibEventLoop.class.notifyAll();
		}
		return true;
	}
	
	/**
	 * Adds the given runnable as a closing hook if it is not null. When the last reference is released,
	 * all hooks are run on the GTK thread and the event loop is stopped.
	 * @param hook the runnable to run when the event loop closes
	 */
	public static boolean unref(final Runnable hook) {
		synchronized (GlibEventLoop.class) {
			try {
				while (reffing)
					GlibEventLoop.class.wait();
			} catch (InterruptedException ie) {
				
			}
			if (reffing)
				return false;
			reffing = true;
		}

		refCount--;
		if (hook!=null)
			hooks.add(hook);
		if (refCount==0) {
			// Hooks are never cleared, so every registered hook runs again the next time the count
			// drops to zero.
			Runnable[] rs = hooks.toArray(new Runnable[0]);
			for (Runnable r : rs) {
				// Each hook runs on the loop thread, with up to 20 seconds allowed for each.
				if (!interruptAndWait(r, 20000))
				System.err.println("Unable to execute hook with 20 seconds");
			}

			quit();
			
			try {
				mainThread.join();
			} catch (InterruptedException e) {
				
			}
			
			// Still running here means the join was interrupted before the loop ended.
			if (isRunning()) {
				synchronized (GlibEventLoop.class) {
					reffing = false;
					GlibEventLoop.class.notifyAll();
				}
				return false;
			}
		
		}
		synchronized (GlibEventLoop.class) {
			reffing = false;
			GlibEventLoop.class.notifyAll();
		}
		return true;
	}
	
	public static void main(String[] args) throws InterruptedException {
		System.err.println("Starting...");
		setTLArgs(args);
		XRunnable tl1 = new XRunnable(new Runnable(){
			@Override
			public void run() {
				System.err.println("Ref code on "+Thread.currentThread().getName());				
			}});
		
		ref(null);
		
		Runnable r = new Runnable(){
			@Override
			public void run() {
				System.err.println("Pardon the interruption");
			}
		};
		if (!interruptAndWait(r, 10000))
			System.err.println("Unable to make the call");
		
		XRunnable tl2 = new XRunnable(new Runnable() {
			@Override
			public void run() {
				System.err.println("Unref code on "+Thread.currentThread().getName());
			}});
		
		unref(tl2);
		tl2.waitForTask(0);
	}
	
}
