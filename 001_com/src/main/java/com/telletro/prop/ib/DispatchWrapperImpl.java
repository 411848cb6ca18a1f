/*
 * Fans each EWrapper callback out to every registered EWrapper, so one client connection can serve
 * several independent listeners. Every callback method holds the set's lock while it loops. Inside
 * the loop it calls the same method, with the same arguments, on each listener in the set's
 * iteration order, which HashSet leaves unspecified. Besides the set, the only state kept is the
 * last next-valid-id value. addWrapper replays it to each newcomer, so a listener learns the
 * current value without waiting for the next callback. A listener that throws stops delivery of
 * that event to the remaining listeners, and the exception reaches whoever invoked the callback.
 */
package com.telletro.prop.ib;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.EWrapper;
import com.ib.client.Execution;
import com.ib.client.Order;
import com.ib.client.OrderState;
import com.ib.client.UnderComp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DispatchWrapperImpl implements DispatchWrapper {

	/**
	 * The synchronized view makes a single add or remove atomic, but iteration is not atomic.
	 * Every dispatch loop therefore locks on this same object. As a result, addWrapper and
	 * removeWrapper called from other threads wait until any dispatch in progress has finished.
	 * Registering the same listener twice leaves one entry, judged by the listener's own equals
	 * and hashCode.
	 */
	private final Set<EWrapper> wrappers = Collections.synchronizedSet(new HashSet<EWrapper>());
	
	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#addWrapper(com.ib.client.EWrapper)
	 */
	@Override
	public void addWrapper(EWrapper wrapper) {
		// The add happens before the replay below and outside any loop. Calling addWrapper from
		// inside a callback on the dispatching thread changes the set mid-iteration. Because the
		// lock is reentrant, this does not wait; the HashSet iterator throws
		// ConcurrentModificationException instead.
		wrappers.add(wrapper);
		// Replays the stored id, which is 0 if no nextValidId callback has arrived yet. The replay
		// runs even when the wrapper was already registered, so re-adding it delivers the value
		// again.
		wrapper.nextValidId(nextValidId);
	}
	
	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#removeWrapper(com.ib.client.EWrapper)
	 */
	@Override
	public void removeWrapper(EWrapper wrapper) {
		// Removing a wrapper that is not registered does nothing. Once this returns, no later
		// dispatch reaches the wrapper, because removal waits for any loop that holds the lock.
		wrappers.remove(wrapper);
	}
	
	

	


	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#bondContractDetails(int, com.ib.client.ContractDetails)
	 */
	@Override
	public void bondContractDetails(int reqId, ContractDetails contractDetails) {
		// Collections.synchronizedSet requires callers to hold its lock while iterating, and the
		// same pattern repeats in every callback below. Listeners run while the lock is held, so a
		// slow listener delays other callback threads and all registration changes.
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.bondContractDetails( reqId, contractDetails);
		}
	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#contractDetails(int, com.ib.client.ContractDetails)
	 */
	@Override
	public void contractDetails(int reqId, ContractDetails contractDetails) {
		// The ContractDetails reference is handed to each listener in turn, so a listener that
		// mutates it changes what later listeners receive.
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.contractDetails(reqId, contractDetails);
		}

	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#execDetails(int, com.ib.client.Contract, com.ib.client.Execution)
	 */
	@Override
	public void execDetails(int orderId, Contract contract, Execution execution) {
		// Execution reports reach every listener whatever order they concern; nothing here filters
		// by orderId, so each listener must match orders itself.
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.execDetails( orderId, contract, execution);
		}

	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#historicalData(int, java.lang.String, double, double, double, double, int, int, double, boolean)
	 */
	@Override
	public void historicalData(int reqId, String date, double open, double high, double low, double close, int volume, int count, double WAP, boolean hasGaps) {
		// Each bar goes to every listener regardless of which one made the request; listeners tell
		// their own requests apart by reqId.
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.historicalData( reqId, date, open,  high,  low,  close,  volume,  count,  WAP,  hasGaps) ;
		}
	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#managedAccounts(java.lang.String)
	 */
	@Override
	public void managedAccounts(String accountsList) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.managedAccounts( accountsList);
		}

	}

	/**
	 * Last id received through nextValidId, kept only so addWrapper can replay it; it stays 0
	 * until the first such callback.
	 */
	private int nextValidId=0;
	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#nextValidId(int)
	 */
	@Override
	public void nextValidId(int orderId) {
		// Stored before forwarding, so a listener registered after this point is given the newest
		// value by addWrapper.
		nextValidId = orderId;
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.nextValidId(orderId);
		}
	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#openOrder(int, com.ib.client.Contract, com.ib.client.Order, com.ib.client.OrderState)
	 */
	@Override
	public void openOrder(int orderId, Contract contract, Order order, OrderState orderState) {
		// The Order and OrderState objects are shared by reference among all listeners; none of
		// their contents is kept here.
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.openOrder( orderId, contract, order, orderState) ;
		}

	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#orderStatus(int, java.lang.String, int, int, double, int, int, double, int, java.lang.String)
	 */
	@Override
	public void orderStatus(int orderId, String status, int filled, int remaining, double avgFillPrice, int permId, int parentId, double lastFillPrice, int clientId, String whyHeld) {
		// Fill counts and prices are forwarded unchanged to each listener; this class keeps no
		// per-order state, so any running totals belong to the listeners.
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.orderStatus( orderId,  status,  filled,  remaining, avgFillPrice,  permId,  parentId, lastFillPrice,  clientId, whyHeld);
		}

	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#receiveFA(int, java.lang.String)
	 */
	@Override
	public void receiveFA(int faDataType, String xml) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.receiveFA( faDataType,  xml);
		}

	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#scannerData(int, int, com.ib.client.ContractDetails, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void scannerData(int reqId, int rank, ContractDetails contractDetails, String distance, String benchmark, String projection, String legsStr) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.scannerData( reqId,  rank,  contractDetails,  distance,  benchmark,  projection,  legsStr) ;
		}

	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#scannerParameters(java.lang.String)
	 */
	@Override
	public void scannerParameters(String xml) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.scannerParameters( xml) ;
		}

	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#tickGeneric(int, int, double)
	 */
	@Override
	public void tickGeneric(int tickerId, int tickType, double value) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.tickGeneric( tickerId,  tickType,  value);
		}

	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#tickOptionComputation(int, int, double, double, double, double)
	 */
	@Override
	public void tickOptionComputation(int tickerId, int field, double impliedVol, double delta, double modelPrice, double pvDividend) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.tickOptionComputation( tickerId,  field,  impliedVol, delta, modelPrice, pvDividend);
		}

	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#tickPrice(int, int, double, int)
	 */
	@Override
	public void tickPrice(int tickerId, int field, double price, int canAutoExecute) {
		// Ticks for every tickerId go to every listener, so each one receives ticks for
		// subscriptions it did not make and must filter by tickerId.
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.tickPrice( tickerId,  field,  price,  canAutoExecute);
		}

	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#tickSize(int, int, int)
	 */
	@Override
	public void tickSize(int tickerId, int field, int size) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.tickSize( tickerId,  field,  size);
		}

	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#tickString(int, int, java.lang.String)
	 */
	@Override
	public void tickString(int tickerId, int tickType, String value) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.tickString( tickerId,  tickType,  value);
		}

	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#updateAccountTime(java.lang.String)
	 */
	@Override
	public void updateAccountTime(String timeStamp) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.updateAccountTime( timeStamp);
		}

	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#updateAccountValue(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void updateAccountValue(String key, String value, String currency, String accountName) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.updateAccountValue( key,  value,  currency,  accountName) ;
		}
	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#updateMktDepth(int, int, int, int, double, int)
	 */
	@Override
	public void updateMktDepth(int tickerId, int position, int operation, int side, double price, int size) {
		// Depth updates are forwarded one at a time in arrival order. A listener that throws also
		// keeps later listeners from seeing this update, which can leave their copy of the book
		// out of step.
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.updateMktDepth(tickerId, position, operation, side, price, size) ;
		}

	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#updateMktDepthL2(int, int, java.lang.String, int, int, double, int)
	 */
	@Override
	public void updateMktDepthL2(int tickerId, int position, String marketMaker, int operation, int side, double price, int size) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.updateMktDepthL2( tickerId,  position,  marketMaker,  operation,  side,  price,  size);
		}

	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#updateNewsBulletin(int, int, java.lang.String, java.lang.String)
	 */
	@Override
	public void updateNewsBulletin(int msgId, int msgType, String message, String origExchange) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.updateNewsBulletin( msgId,  msgType,  message,  origExchange);
		}

	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#updatePortfolio(com.ib.client.Contract, int, double, double, double, double, double, java.lang.String)
	 */
	@Override
	public void updatePortfolio(Contract contract, int position, double marketPrice, double marketValue, double averageCost, double unrealizedPNL, double realizedPNL, String accountName) {
		// Nothing here filters by account, so with several managed accounts listeners separate
		// portfolio rows by the accountName argument.
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.updatePortfolio( contract, position, marketPrice, marketValue, averageCost, unrealizedPNL, realizedPNL, accountName);
		}

	}

	/* (non-Javadoc)
	 * @see com.telletro.prop.ib.DispatchWrapper#connectionClosed()
	 */
	@Override
	public void connectionClosed() {
		// A closed connection does not clear the set, so the same listeners keep receiving
		// callbacks if this instance is used again.
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.connectionClosed() ;
		}
	}

	/* (non-Javadoc)
	 * @see com.ib.client.EWrapper#error(java.lang.Exception)
	 */
	@Override
	public void error(Exception e) {
		// The three error overloads are forwarded separately, each to the matching overload, so a
		// listener sees every error only if it handles all three.
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.error(e) ;
		}

	}

	/* (non-Javadoc)
	 * @see com.ib.client.EWrapper#error(java.lang.String)
	 */
	@Override
	public void error(String str) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.error(str);
		}

	}

	/* (non-Javadoc)
	 * @see com.ib.client.EWrapper#error(int, int, java.lang.String)
	 */
	@Override
	public void error(int id, int errorCode, String errorMsg) {
		// The id is passed through untouched, letting each listener ignore errors tied to requests
		// it did not make.
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.error( id,  errorCode,  errorMsg) ;
		}

	}

	/**
	 * End-of-batch callbacks such as this one are forwarded like data callbacks, so every listener
	 * is told a batch ended, even one that never asked for it.
	 */
	@Override
	public void accountDownloadEnd(String accountName) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.accountDownloadEnd( accountName)  ;
		}
	}

	@Override
	public void contractDetailsEnd(int reqId) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.contractDetailsEnd( reqId)  ;
		}
	}

	/**
	 * The time value is passed through exactly as received, with no conversion.
	 */
	@Override
	public void currentTime(long time) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.currentTime( time)  ;
		}		
	}

	@Override
	public void deltaNeutralValidation(int reqId, UnderComp underComp) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.deltaNeutralValidation( reqId, underComp) ;
		}
	}

	@Override
	public void execDetailsEnd(int reqId) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.execDetailsEnd( reqId) ;
		}
	}

	@Override
	public void fundamentalData(int reqId, String data) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.fundamentalData( reqId, data)  ;
		}
	}

	@Override
	public void openOrderEnd() {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.openOrderEnd() ;
		}
	}

	/**
	 * Volume is a long here, unlike the int volume in historicalData; both are forwarded
	 * unchanged.
	 */
	@Override
	public void realtimeBar(int reqId, long time, double open, double high, double low, double close, long volume, double wap, int count) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.realtimeBar( reqId,  time,  open,  high,  low,  close,  volume,  wap,  count)   ;
		}
	}

	@Override
	public void scannerDataEnd(int reqId) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.scannerDataEnd( reqId) ;
		}
	}

	@Override
	public void tickEFP(int tickerId, int tickType, double basisPoints, String formattedBasisPoints, double impliedFuture, int holdDays, String futureExpiry, double dividendImpact, double dividendsToExpiry) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.tickEFP( tickerId,  tickType,  basisPoints, formattedBasisPoints, impliedFuture, holdDays,  futureExpiry, dividendImpact, dividendsToExpiry);
		}
	}

	/**
	 * Like every other callback, this one only forwards under the set's lock and keeps no state.
	 */
	@Override
	public void tickSnapshotEnd(int reqId) {
		synchronized (wrappers) {
			for(EWrapper wrapper:wrappers)
				wrapper.tickSnapshotEnd( reqId)  ;
		}
	}

	

}
