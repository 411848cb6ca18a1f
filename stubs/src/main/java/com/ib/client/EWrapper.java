package com.ib.client;

/**
 * Stand-in for the Interactive Brokers TWS API's EWrapper: the callbacks that
 * com.telletro.prop.ib.DispatchWrapperImpl passes on, with the TWS API's signatures.
 */
public interface EWrapper {
	void bondContractDetails(int reqId, ContractDetails contractDetails);
	void contractDetails(int reqId, ContractDetails contractDetails);
	void execDetails(int orderId, Contract contract, Execution execution);
	void historicalData(int reqId, String date, double open, double high, double low, double close, int volume, int count, double WAP, boolean hasGaps);
	void managedAccounts(String accountsList);
	void nextValidId(int orderId);
	void openOrder(int orderId, Contract contract, Order order, OrderState orderState);
	void orderStatus(int orderId, String status, int filled, int remaining, double avgFillPrice, int permId, int parentId, double lastFillPrice, int clientId, String whyHeld);
	void receiveFA(int faDataType, String xml);
	void scannerData(int reqId, int rank, ContractDetails contractDetails, String distance, String benchmark, String projection, String legsStr);
	void scannerParameters(String xml);
	void tickGeneric(int tickerId, int tickType, double value);
	void tickOptionComputation(int tickerId, int field, double impliedVol, double delta, double modelPrice, double pvDividend);
	void tickPrice(int tickerId, int field, double price, int canAutoExecute);
	void tickSize(int tickerId, int field, int size);
	void tickString(int tickerId, int tickType, String value);
	void updateAccountTime(String timeStamp);
	void updateAccountValue(String key, String value, String currency, String accountName);
	void updateMktDepth(int tickerId, int position, int operation, int side, double price, int size);
	void updateMktDepthL2(int tickerId, int position, String marketMaker, int operation, int side, double price, int size);
	void updateNewsBulletin(int msgId, int msgType, String message, String origExchange);
	void updatePortfolio(Contract contract, int position, double marketPrice, double marketValue, double averageCost, double unrealizedPNL, double realizedPNL, String accountName);
	void connectionClosed();
	void error(Exception e);
	void error(String str);
	void error(int id, int errorCode, String errorMsg);
	void accountDownloadEnd(String accountName);
	void contractDetailsEnd(int reqId);
	void currentTime(long time);
	void deltaNeutralValidation(int reqId, UnderComp underComp);
	void execDetailsEnd(int reqId);
	void fundamentalData(int reqId, String data);
	void openOrderEnd();
	void realtimeBar(int reqId, long time, double open, double high, double low, double close, long volume, double wap, int count);
	void scannerDataEnd(int reqId);
	void tickEFP(int tickerId, int tickType, double basisPoints, String formattedBasisPoints, double impliedFuture, int holdDays, String futureExpiry, double dividendImpact, double dividendsToExpiry);
	void tickSnapshotEnd(int reqId);
}
