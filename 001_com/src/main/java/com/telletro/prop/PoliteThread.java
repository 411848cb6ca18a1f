package com.telletro.prop;

/**
 * PoliteThread can be asked to stop; its code checks stopRequested() and ends on its own.
 */
public class PoliteThread extends Thread {

  /**
   * Volatile so that a request made from another thread is seen by the running thread.
   */
  private volatile boolean stop;

  /**
   * @see java.lang.Thread#Thread()
   */
  public PoliteThread() {
  }

  /**
   * @see java.lang.Thread#Thread(Runnable target)
   */
  public PoliteThread(Runnable r) {
    super(r);
  }

  /**
   * @see java.lang.Thread#Thread(String name)
   */
  public PoliteThread(String name) {
    super(name);
  }

  /**
   * @see java.lang.Thread#Thread(Runnable target, String name)
   */
  public PoliteThread(Runnable r, String name) {
    super(r, name);
  }

  protected boolean stopRequested() {
    return stop;
  }

  public void pleaseStop() {
    stop = true;
  }

  public static boolean pleaseStop(long id) {
    // Only threads in the current thread's group are searched. The array is twice activeCount
    // because that count is an estimate and enumerate drops threads that do not fit.
    Thread[] tarray = new Thread[activeCount() * 2];
    int tCount = enumerate(tarray);
    for (int i = 0; i < tCount; i++) {
      if (tarray[i].getId() == id) {
        if (tarray[i] instanceof PoliteThread) {
          ((PoliteThread) tarray[i]).pleaseStop();
          return true;
        }
      }
    }
    // Also false when the matching thread is not a PoliteThread.
    return false;
  }

  public static boolean currentThreadStopRequested() {
    // Threads that are not PoliteThread never report a stop request.
    return (currentThread() instanceof PoliteThread) ? ((PoliteThread) currentThread()).stopRequested() : false;
  }
}
