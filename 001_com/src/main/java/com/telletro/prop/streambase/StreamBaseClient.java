package com.telletro.prop.streambase;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.client.DequeueResult;
import com.streambase.sb.client.StreamBaseURI;
import com.streambase.sb.client.URIException;

import java.net.ConnectException;

/**
 * A StreamBase client async liveness resilient wrapper. 
 * It can be used as follows:
 *
 pre
 {@code
  public class TestStreamBaseClient implements StreamBaseClientDelegate {
    
 public static void main( String[] args ) throws StreamBaseException {
  new StreamBaseClient("sb://localhost:10000", new TestStreamBaseClient(), 2000).start();
 }
    
 public void doneProcessing() {
  //optionally implement
  System.out.println("Done processing...");
 }

 public void disconnected(long _retryAt) {
  //optionally implement
  System.out.println("Disconnected from StreamBase! Will attempt reconnection at: " + _retryAt);
 }

 public void handleDequeue(DequeueResult _dr) {
  //implement - process dequeue results
  System.out.println("Received: " + _dr.toString());
 }
    
 public  boolean handleThrowable(Throwable _t) {
  //implement - do some error handling here
  System.out.println("Exception occurred: " + _t.getMessage());
  return false;
 }
    
 public  void connected(com.streambase.sb.client.StreamBaseClient _cl)throws StreamBaseException {
  //implement - on connect procedure
  List l = new ArrayList();
        
  l.add(Arrays.asList(new Object[]{"text", 555L}));
        
  _cl.enqueue("assertstream", l);
        
  _cl.enqueueToHostGroup("test","requestStream", "0,5", 0);
        
  System.out.println("Connected to StreamBase and set up subscriptions and enqueued tuples!");
  }
 }
 * }
 * pre
 * 
 * @see com.streambase.sb.client.StreamBaseClient 
 * @see StreamBaseClientDelegate
 */

public class StreamBaseClient implements Runnable {
    
    /** the streambase uri to connect to */
    private StreamBaseURI sburi;
    
    /** the streambase client */
    private com.streambase.sb.client.StreamBaseClient client;

    /** the delegate for the liveness client */
    private StreamBaseClientDelegate delegate;

    /** flag to indicate client should stop running */
    private transient volatile boolean stop;
    
    /** flag to indicate if client is connected */
    private transient boolean connected;
    
    /** my running thread */
    private transient Thread myThread;
    
    /** disconnect retry time interval in milliseconds */
    private long connectInterval;
    
    /** time when next retry will take place */
    private long retryAt;
    
    /**
     * This constructor will allow to connecto to a streambase server and handle client liveness events
     * via a simple delegate.
     * 
     * @param _uri a streambase URI
     * @param _delegate a streambase client delegate to handle liveness events
     * @param _connectInterval interval in milliseconds between client reconnects
     * @throws URIException thrown if uri is invalid
     * @throws IllegalArgumentException thrown if delegate is null or connectInterval is less than 0
     */
    public StreamBaseClient(String _uri, StreamBaseClientDelegate _delegate, long  _connectInterval)
											throws URIException {
        this(new StreamBaseURI(_uri), _delegate, _connectInterval);
    }

    /**
     * This constructor will allow to connecto to a streambase server and handle client liveness events
     * via a simple delegate.
     * 
     * @param _delegate a streambase client delegate to handle liveness events
     * @param _uri a streambase URI
     * @param _connectInterval interval in milliseconds between client reconnects
     * @throws IllegalArgumentException thrown if delegate is null or connectInterval is less than 0
     * @throws IllegalArgumentException thrown if uri is null
     */
    public StreamBaseClient(StreamBaseURI _uri, StreamBaseClientDelegate _delegate, long _connectInterval) {
        // Arguments are checked in the order delegate, interval, uri. Zero is accepted as an
        // interval, which means reconnect attempts follow each other with no pause.
        if (_delegate == null) 
            throw new IllegalArgumentException("null is not allowed for delegate");

        if (_connectInterval < 0L) 
            throw new IllegalArgumentException("connectInterval must be positive");

        if (_uri == null) 
            throw new IllegalArgumentException("uri must not be null");
        
        delegate = _delegate;
        connectInterval = _connectInterval;
        sburi = _uri;
    }
    
    /**
     * @return true if this client is connected to streambase.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * @return the time in milliseconds when the next connection re-trial will be made. 
     */
    public long getRetryAt() {
        return retryAt;
    }
    
    /**
     * Starts client execution on a new thread
     */
    public void start() { start(false); }
    
    /**
     * Starts client execution
     * @param _onThisThread - if true, executes this client on this thread 
     */
    public void start(boolean _onThisThread) {
        // Any earlier run is stopped first so only one loop is active. The flag is then cleared
        // because stop() has just set it.
        stop();
        stop = false;
        if(_onThisThread) {
            myThread = Thread.currentThread();
            // Blocks the caller until the loop ends.
            run();
        } else {
            // Thread names carry an increasing counter. The thread is a daemon, so it does not
            // keep the JVM alive.
            myThread = new Thread(this, "Reconnecting SBClient-" + ++id);
            myThread.setPriority(Thread.MAX_PRIORITY);
            myThread.setDaemon(true);
            myThread.start();
        }
    }

    /**
     * Stops client execution.
     */
    public void stop() {
        // The flag is set before closing the client, so the loop sees it as soon as dequeue
        // returns or fails.
        stop = true;
        if(client != null) {
            try {
                client.close();
            } catch (StreamBaseException sbe) {
                sbe.printStackTrace();
            }
        }
        // A thread cannot join itself. When stop() is called from the loop thread, for example by
        // the delegate, only the flag and close take effect, and myThread and client are left as
        // they are.
        if(myThread != null && myThread != Thread.currentThread())  {
            // Interrupts and joins until the thread is dead. An interrupted join is retried, and
            // the caller's own interrupt status is discarded.
            while(myThread.isAlive()) {
                myThread.interrupt();
                try {
                    myThread.join();
                } catch (InterruptedException ie) {}
            }
            myThread = null;
            client = null;
        }
    }

    private static volatile int id = 0;

    /**
     * Is it a recoverable streambase exception where - the server is down. 
     * 
     * @param _sbe a streambase exception
     * @return true if and only if the server is unavailable. 
     */
    private static final boolean isServerUnavailable(StreamBaseException _sbe) {
        // Only a ConnectException cause counts as the server being down. Such failures retry
        // without consulting handleThrowable.
        return _sbe.getCause() instanceof ConnectException;
    }

    /**
     * Each pass connects, calls delegate.connected, then dequeues until null. A null result ends
     * the pass without an exception, so reconnection starts at once with no wait.
     */
    public void run() {
        while (!stop) {
            try {
                client = new com.streambase.sb.client.StreamBaseClient(sburi);
                // Set before the delegate runs. If the delegate throws, the finally block resets
                // it.
                connected = true;
                delegate.connected(client);
                DequeueResult result = null;
                while ((result = client.dequeue()) != null) {
                    delegate.handleDequeue(result);
                }
            } catch (StreamBaseException sbe) {
                if (!isServerUnavailable(sbe)) {
                    //if handleThrowable returns false - kill it, otherwise continue.
                    if (!delegate.handleThrowable(sbe)) stop=true;
                }
                try {
                    if (!stop) {
                        // For example, at 1000 ms with a 2000 ms interval, retryAt is 3000.
                        retryAt = System.currentTimeMillis()
                                                    + connectInterval;
                        delegate.disconnected(retryAt);
                        Thread.sleep(connectInterval);
                    }
                } catch (InterruptedException ie) {}
            } catch (Throwable t) {
                //if handleThrowable returns false - kill it, otherwise continue.
                if (!delegate.handleThrowable(t)) stop=true;
            } finally {
                // Runs after every pass. The client field still refers to the closed client
                // afterwards.
                connected = false;
                if (client != null)
                    try {
                        client.close();
                    } catch (StreamBaseException ignore) {
                        ignore.printStackTrace();
                    }
            }
        }
        // Called once, on the loop thread, after the loop exits.
        delegate.doneProcessing();
    }

    /**
     * @return the streambase uri this client connects to.
     */
    public StreamBaseURI getURI() {
    	return sburi;
    }
    
}
