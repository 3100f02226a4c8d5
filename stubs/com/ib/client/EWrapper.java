// Part of the stand-in for the broker's Java client library (com.ib.client), which no registry here
// serves; see EClientSocket. The callbacks by which EClientSocket hands on what the gateway sends,
// each named as the message it answers; all run on the thread that calls processMsgs.
package com.ib.client;

import java.util.List;
import java.util.Set;

public interface EWrapper
{
  /** An error or notice; id is the request or order it concerns, -1 for the connection. */
  void error(int id, int errorCode, String errorMsg);
  void connectionClosed();
  /** The first order id this client may use; sent when the connection opens. */
  void nextValidId(int orderId);
  /** The gateway's time, in seconds since 1970. */
  void currentTime(long time);
  /** The accounts of the login, comma separated. */
  void managedAccounts(String accountsList);
  /** Advisor data: 1 groups, 2 allocation profiles, 3 account aliases; each entry "name=method", comma separated. */
  void receiveFA(int faDataType, String entries);

  void contractDetails(int reqId, ContractDetails details);
  void contractDetailsEnd(int reqId);
  /** The expiries ("yyyyMMdd") and strikes of the options on an underlying, per exchange. */
  void securityDefinitionOptionalParameter(int reqId, String exchange, int underlyingConId, String multiplier, Set<String> expirations, Set<Double> strikes);
  void securityDefinitionOptionalParameterEnd(int reqId);

  void tickPrice(int tickerId, TickType field, double price);
  void tickSize(int tickerId, TickType field, long size);
  void tickString(int tickerId, TickType field, String value);
  /** A change of a depth row: operation 0 insert, 1 update, 2 delete; side 0 ask, 1 bid. */
  void updateMktDepth(int tickerId, int position, int operation, int side, double price, long size);

  void historicalData(int reqId, Bar bar);
  void historicalDataEnd(int reqId, String startDate, String endDate);
  void historicalTicksLast(int reqId, List<HistoricalTick> ticks, boolean done);
  void historicalTicksBidAsk(int reqId, List<HistoricalTick> ticks, boolean done);

  /** An open order; status is PreSubmitted, Submitted, Filled, Cancelled or Inactive. */
  void openOrder(int orderId, Contract contract, Order order, String status);
  void orderStatus(int orderId, String status, double filled, double remaining, double avgFillPrice, int permId, int parentId, double lastFillPrice, int clientId);
  void openOrderEnd();
  void position(String account, Contract contract, double pos, double avgCost);
  void positionEnd();
  void execDetails(int reqId, Contract contract, Execution execution);
  void execDetailsEnd(int reqId);
  void accountSummary(int reqId, String account, String tag, String value, String currency);
  void accountSummaryEnd(int reqId);
}
