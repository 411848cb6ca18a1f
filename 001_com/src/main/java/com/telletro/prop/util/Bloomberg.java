package com.telletro.prop.util;

import com.alrador.prop.util.DdeClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for passing simple instructions to <a href='http://www.bloomberg.com'>Bloomberg</a>
 * <br>Currently accepts instruction to go to a particular function screen for a particular bloomberg ID.
 * <br>Includes thread to avoid locking calling thread.
 */
public class Bloomberg implements Runnable {

  String bloombergId;
  protected boolean bbAutoCycle = false;
  protected int bbScreen = 0;
  List<String> bbMessages = new ArrayList<String>(2);
  /**
   * Field initializers run in order before the constructor, so bbMessages exists before this
   * thread is started.
   */
  Thread bbDispatch = new Thread(this, "BB Dispatcher");
  private final static Bloomberg bberg = new Bloomberg();

  /**
   * Provides singleton to send instructions to Bloomberg
   */
  public static final Bloomberg getInstance() {
    return bberg;
  }

  private Bloomberg() {
    // Daemon, so the dispatcher never keeps the JVM alive; messages still queued at exit are
    // dropped.
    bbDispatch.setDaemon(true);
    bbDispatch.setPriority(Thread.MIN_PRIORITY);
    bbDispatch.start();
  }

  /**
   * Instructs bloomberg to move to a particular screen. This process is done asynchronously from the calling thread.
   * 
   * @param bbScreen Screen ID on bloomberg
   * @param bbid Bloomberg ID for the instrument (ex: F US,IBM US)
   * @param func Function to access on that screen
   */
  public void send(final String bbScreen, final String bbid, final String func) {
    final String cmd = "<blp-" + bbScreen + "><home>" + bbid + " " + func + "<go>";
    synchronized (bbMessages) {
      bbMessages.add(cmd);
      // A single notify is enough because only the dispatcher thread waits on this list.
      bbMessages.notify();
    }
  }

  /**
   * Called via dispatch thread, not a public function.
   */
  @Override
  public void run() {
    while (true) {
      String message = null;
      synchronized (bbMessages) {
        while (bbMessages.isEmpty())
          try {
            bbMessages.wait();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        // Messages are sent in the order send queued them, one at a time, outside the lock, so
        // send never blocks on the DDE call.
        message = bbMessages.get(0);
        bbMessages.remove(message);
      }

      final int result = DdeClient.sendDdeMessage("winblp", "bbk", message);
      // A failed send is only logged; the message is not retried.
      if (result != 0)
        System.out.println("Something failed in DDE link to Bloomberg:");
    }
  }

}
