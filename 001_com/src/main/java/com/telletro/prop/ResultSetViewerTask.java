package com.telletro.prop;

import com.telletro.prop.gui.ResultSetViewer;
import com.telletro.prop.time.Timer;
import com.telletro.prop.time.TimerTask;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ResultSetViewerTask extends TimerTask {

  ResultSetViewer viewer; // this displays the repeated results
  String query; // this is the reused query
  Statement stmt; // this is the reused statement
  Connection conn; // this makes the statement again when resumed after a cancel
  private WorkerPeer workerPeer = new WorkerPeer(); // this is the thread
                                                // handling query invocation and
                                                // result processing
  Thread workerThread = new Thread(workerPeer, "ResultSetViewerTask-WorkerPeer" + threadId++); // this is the actual thread of the worker peer
  Listener listener; // this is the UI to be updated as queries are running
  int moreResults; // number of further results to advance past the first one

  private static transient int threadId = 1;

  final Lock pendingQuery = new Lock(); // hook to signal a pending query to run
  final Lock runningQuery = new Lock(); // hook to track a running query
  boolean shutdown; // tells the WorkerPeer to stop

  public interface Listener {

    void setQueryState(boolean running);
  }

  private class Lock {

    boolean flag;
  }

  public ResultSetViewerTask(ResultSetViewer viewer, Connection conn, String query, int moreResults, Listener listener) throws SQLException {

    this.viewer = viewer;
    this.query = query;
    this.listener = listener;
    this.moreResults = moreResults;
    this.conn = conn;
    stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

    workerThread.setDaemon(true);
    workerThread.start();
  }

  @Override
  public boolean cancel() {
    // Shutdown the WorkerPeer
    shutdown = true;
    boolean ret = super.cancel(); // Turn off the future execute support
    execute(true); // set the PENDINGQUERY to true so that the WorkerPeer notices
                   // when it's waiting and shuts down
    if (query == null) {
      synchronized (pendingQuery) {
        pendingQuery.flag = true;
        pendingQuery.notifyAll();
      }
    }
    return ret;
  }

  public void resume() {
    // Resume the WorkerPeer; a cancel let it end and close its statement, so start a new one
    if (shutdown) {
      try {
        workerThread.join();
        stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      } catch (Exception e) {
        e.printStackTrace();
      }
      workerThread = new Thread(workerPeer, "ResultSetViewerTask-WorkerPeer" + threadId++);
      workerThread.setDaemon(true);
    }
    shutdown = false;
    if (!workerThread.isAlive()) {
      workerThread.start();
    }
    execute(true);
  }

  private class WorkerPeer implements Runnable {

    // Cancels the running statement and interrupts the worker thread.
    public void cancel() {
      try {
        out("Cancelling query");
        stmt.cancel();
        workerThread.interrupt();
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }

    public void run() {

      // Variables up-front
      ResultSet rs = null; // The Result Set of the current query.

      // We have to run as long as we're told to.
      while (!shutdown) {

        // Wait for a pending query.
        synchronized (pendingQuery) {
          while (!pendingQuery.flag) {
            try {
              pendingQuery.wait();
            } catch (InterruptedException e2) {
              /* Ignored */
            }
          }
          pendingQuery.flag = false; // Prior to notifying the actual sleeper,
                                     // acknowledge the receipt of the
                                     // notification.
          pendingQuery.notifyAll();
        }

        // Flag that we entered the execution phase.
        synchronized (runningQuery) {
          runningQuery.flag = true;
          if (listener != null) {
            listener.setQueryState(runningQuery.flag);
          }
          out("RUNNINGQUERY TRUE");
          runningQuery.notifyAll();
        }

        // Run the query and process all results.
        try {
          long start = System.currentTimeMillis();
          out(query);
          if ((query != null) && !"".equals(query)) {
            viewer.releaseResults();
            boolean isResult = stmt.execute(query);

            // Take the first result, then advance past moreResults further ones.
            rs = stmt.getResultSet();
            for (int i = 0; i < moreResults; i++) {
              isResult = stmt.getMoreResults();
              rs = stmt.getResultSet();
            }

            if (isResult) {
              out("ResultSet displaying");
              viewer.useResultSet(rs);
            } else {
              out("No ResultSet");
              query = null; // Don't run the query again.
              viewer.setMessage(stmt.getUpdateCount() + " rows affected.");
            }
          }
          out("Query took " + (System.currentTimeMillis() - start) + "ms");
        } catch (SQLException e) {
          viewer.setError(e);
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        } catch (InterruptedException e3) {
          out("Interrupted processing results.");
        } finally {
          // Clean up after processing the results.
          if (rs != null) {
            if (!viewer.willCloseResultSet()) {
              try {
                rs.close(); // Close here unless the viewer closes the result set itself.
                rs = null;
              } catch (SQLException e1) {
                viewer.setError(e1);
              }
            }
          }

          // Flag that we've completed the running phase.
          synchronized (runningQuery) {
            runningQuery.flag = false;
            out("RUNNINGQUERY FALSE");
            if (listener != null) {
              listener.setQueryState(runningQuery.flag);
            }
            runningQuery.notifyAll(); // Wake callers waiting for the cancel to complete.
          }

          // Loop again
          System.gc();
        }
      }

      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
        stmt = null;
      }
      System.out.println("WorkerPeer is done here.");
    }
  }

  protected static final void out(String s) {
  }

  public void execute(boolean doNotCancel) {
    if (query != null) {
      // Cancel our current operation only if necessary.
      if (!doNotCancel && runningQuery.flag) {
        workerPeer.cancel();
      }

      synchronized (runningQuery) {
        // Wait for an executing query to complete, or return at once when not cancelling.
        while (runningQuery.flag) {
          if (doNotCancel) {
            out("  NOT Cancelling");
            return;
          }
          out("  STILL Awaiting cancel");
          try {
            runningQuery.wait();
          } catch (InterruptedException e2) {
            out("Interrupted waiting for query completion, ignoring.");
          }
        }
      }

      synchronized (pendingQuery) {
        // Notify the WorkerPeer that a query is pending and can be run.
        pendingQuery.flag = true;
        out(" PENDINGQUERY becomes TRUE");
        pendingQuery.notifyAll();
      }
    }
  }

  public void run(Timer timer) {
    execute(true);
  }

  public void setQuery(String query) {
    this.query = query;
  }
}
