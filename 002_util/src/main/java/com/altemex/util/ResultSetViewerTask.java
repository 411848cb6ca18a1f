package com.altemex.util;

import com.altemex.util.gui.ResultSetViewer;
import com.altemex.util.time.Timer;
import com.altemex.util.time.TimerTask;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class implements a TimerTask that runs a query and hands
 * its results to a ResultSetViewer.
 *
 */
public class ResultSetViewerTask extends TimerTask {
	
	public interface Listener {
		void setQueryState(final boolean running);
	}
	
	ResultSetViewer viewer;
	String query;
	Statement stmt;
	Connection conn;
	private WorkerPeer workerPeer = new WorkerPeer();
	Thread workerThread = new Thread(workerPeer, "ResultSetViewerTask-WorkerPeer" + threadId++);
	Listener listener;
	int moreResults;
	
	/**
	 * Thread naming 
	 */
	private static transient int threadId = 1;
	
	/**
	 * This is the object we lock on to get "atomic" than allows us to synchronize 
	 * on only this object, even when we change the value of our flag.  We use it to 
	 * control access to the pending and running query states.
	 */
	private class Lock {
		/**
		 * If set, the guarded state holds.
		 */
		boolean flag;
	}
	
	final Lock pendingQuery = new Lock();
	final Lock runningQuery = new Lock();
	
	/**
	 * Set when we want to stop this task sometime soon.
	 */
	boolean shutdown;

	public ResultSetViewerTask(final ResultSetViewer viewer, final Connection conn, final String query, final int moreResults, final Listener listener) throws SQLException {
		super();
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
		shutdown = true;
		final boolean ret = super.cancel();
		execute(true);
		if (query == null) {
			synchronized (pendingQuery) {
				pendingQuery.flag = true;
				pendingQuery.notifyAll();
			}
		}
		return ret;
	}
	
	public void resume() {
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
		if (!workerThread.isAlive()) workerThread.start();
		execute(true);
	}
	
	/**
	 * Build a worker class to avoid making our outer class "runnable".
	 *
	 */
	private class WorkerPeer implements Runnable {
		
		public void cancel() {
			try {
				out("Cancelling query");
				stmt.cancel();
				workerThread.interrupt();
					
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void run() {
			ResultSet rs = null;
			
			/*
			 * Run this way until we quit the whole shebang.
			 */
			while (!shutdown) {
				
				/*
				 * If there's no pending query, wait for something to start us up.
				 */
				synchronized (pendingQuery) {
					while (!pendingQuery.flag) {
						try {
							pendingQuery.wait();
							
						} catch (InterruptedException e) {
							// gonna spin!
						}
					}
					pendingQuery.flag = false;
					pendingQuery.notifyAll();
				}
				
				/*
				 * At this point, we're supposed to be running a query.
				 */
				synchronized (runningQuery) {
					runningQuery.flag = true;
					if (null != listener) listener.setQueryState(runningQuery.flag);
					out("RUNNINGQUERY TRUE");
					runningQuery.notifyAll();
				}
				
				/*
				 * Our main processing try/finally
				 */
				try {
					final long start = System.currentTimeMillis();

					/*
					 * This is our only "major" out(..).
					 */
					out(query);
					
					if (query != null && !"".equals(query)) {
						
						/*
						 * Clear old stuff, we are really ready to
						 * do business here.
						 */
						viewer.releaseResults();
						
						/*
						 * Execute the statement!
						 */
						boolean isResult = stmt.execute(query);
						
						/*
						 * Ask the statement for the Result Set.  We 
						 * may be null, which happens sometimes on statements,
						 * actually.  Cool.
						 */
						rs = stmt.getResultSet();
						
						/*
						 * Move ahead a little to try to snag
						 * a result set if possible.
						 */
						for (int i=0; i<moreResults; i++) {
							isResult = stmt.getMoreResults();
							rs = stmt.getResultSet();
						}
						
						/*
						 * Swap in the new ResultSet, calling any processing
						 * routines.
						 */
						if (isResult) {
							out("ResultSet displaying");
							viewer.useResultSet(rs);

						} else {
							out("No ResultSet");
							
							/*
							 * Clear the query!
							 */
							query = null;
							viewer.setMessage(stmt.getUpdateCount() + " rows affected.");
						}
					}
					out("Query took " + (System.currentTimeMillis() - start) + "ms");
					
				} catch (final SQLException e) {
					viewer.setError(e);

				} catch (final ClassNotFoundException e) {
					e.printStackTrace();

				} catch (final InterruptedException e) {
					out("Interrupted processing results.");
					
				} finally {
					if (rs != null && !viewer.willCloseResultSet()) {
						// close so we can do another result set
						try {
							rs.close();
							rs = null;

						} catch (final SQLException e) {
							viewer.setError(e);
						}
					}
					synchronized (runningQuery) {
						runningQuery.flag = false;
						out("RUNNINGQUERY FALSE");
						if (null != listener) listener.setQueryState(runningQuery.flag);
						runningQuery.notifyAll();
					}
					System.gc();
				}
			}
			if (null != stmt) {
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
	
	protected final static void out(final String s) {
	}
	
	/**
	 * @param doNotCancel if set, a running query is left alone and no new one is queued
	 * 
	 */
	public void execute(final boolean doNotCancel) {
		if (query != null) {
			if (!doNotCancel) workerPeer.cancel();
			synchronized (runningQuery) {
				while (runningQuery.flag) {
					if (doNotCancel) {
						out("  NOT Cancelling");
						return;

					} else {
						out("  STILL Awaiting cancel");
						try {
							runningQuery.wait();
	
						} catch (final InterruptedException e) {
							out("Interrupted waiting for query completion, ignoring.");
						}
					}
				}
			}
			
			/*
			 * Signal a pending query and wake up 
			 * the query operator.
			 */
			synchronized (pendingQuery) {
				pendingQuery.flag = true;
				out(" PENDINGQUERY becomes TRUE");
				pendingQuery.notifyAll();
			}
		}
	}

	@Override
	public void run(final Timer timer) {
		execute(true);
	}

	/**
	 * @param query the query to set
	 */
	public void setQuery(final String query) {
		this.query = query;
	}
}
