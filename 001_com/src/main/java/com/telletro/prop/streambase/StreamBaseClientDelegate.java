/*
 * Callbacks used by the StreamBaseClient wrapper. The wrapper calls connected with the live
 * client, handleDequeue for each dequeue result, and disconnected with the retry time.
 * handleThrowable returns whether to keep running, and doneProcessing is called once the loop
 * ends.
 */
package com.telletro.prop.streambase;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.TupleException;
import com.streambase.sb.client.DequeueResult;

public interface StreamBaseClientDelegate {

    public void handleDequeue(DequeueResult _dr) throws TupleException;

    public void connected(com.streambase.sb.client.StreamBaseClient _cl) throws StreamBaseException;

    public boolean handleThrowable(Throwable _t);

    public void disconnected(long _retryAt);

    public void doneProcessing();

}
