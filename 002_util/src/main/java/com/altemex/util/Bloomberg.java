/*
 * Queues Bloomberg terminal command strings and sends them one at a time from a single
 * low-priority daemon thread. Callers use getInstance().send, which builds a command, appends it
 * to the shared list and wakes the dispatcher. run takes the oldest entry under the list's lock
 * and passes it to DdeClient after releasing the lock.
 */
package com.altemex.util;

import java.util.ArrayList;
import java.util.List;

public class Bloomberg implements Runnable
{
    String bloombergId;

    protected boolean bbAutoCycle = false;
    protected int bbScreen = 0;

    List<String> bbMessages = new ArrayList<String>(2);

    Thread bbDispatch = new Thread(this, "BB Dispatcher");

    private static final Bloomberg bberg = new Bloomberg();

    public static final Bloomberg getInstance()
    {
        return bberg;
    }

    private Bloomberg()
    {
        bbDispatch.setDaemon(true);
        bbDispatch.setPriority(Thread.MIN_PRIORITY);
        bbDispatch.start();
    }

    public void send(String bbScreen, String bbid, String func)
    {
        // For example bbScreen "1", bbid "ABC" and func "DES" give "<blp-1><home>ABC DES<go>".
        String cmd = "<blp-" + bbScreen + "><home>" + bbid + " " + func + "<go>";
        synchronized (bbMessages) {
            bbMessages.add(cmd);
            bbMessages.notify();
        }
    }

    public void run()
    {
        while (true) {
            String message = null;

            synchronized (bbMessages) {
                // Waiting in a loop means a wakeup with nothing queued just waits again.
                while (bbMessages.isEmpty()) {
                    try {
                        bbMessages.wait();
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                message = bbMessages.get(0);
                bbMessages.remove(message);
            }

            int result = DdeClient.sendDdeMessage("winblp", "bbk", message);
            if (result != 0)
                System.out.println("Something failed in DDE link to Bloomberg:");
        }
    }
}
