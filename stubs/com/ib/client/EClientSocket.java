// Stand-in for the broker's Java client library (com.ib.client, the socket client of its trading
// gateway), which no registry here serves. It holds only the members the ib connector calls,
// written from those calls: each request is sent as one EMessage line to the gateway over a TCP
// socket, and processMsgs reads the gateway's messages and hands each to the EWrapper callback of
// its name. Its counterpart is the stand-in gateway standin.IbGateway (see README).
package com.ib.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EClientSocket
{
  /** Error codes this client reports itself, as the gateway's own come with error(). */
  public static final int CONNECT_FAIL = 502;
  public static final int NOT_CONNECTED = 504;

  private final EWrapper wrapper;
  private Socket socket;
  private Writer out;
  private BufferedReader in;
  private volatile boolean connected;

  public EClientSocket(EWrapper wrapper)
  {
    this.wrapper = wrapper;
  }

  /**
   * Opens the connection and introduces the client by its id. A failure is reported to error()
   * with CONNECT_FAIL, and the client stays unconnected.
   */
  public synchronized void eConnect(String host, int port, int clientId)
  {
    if (connected) return;
    try {
      Socket s = new Socket();
      s.connect(new InetSocketAddress(host == null || host.isEmpty() ? "localhost" : host, port), 5000);
      socket = s;
      out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
      in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      connected = true;
      send(new EMessage("startApi").add(clientId));
    }
    catch (IOException ex) {
      wrapper.error(-1, CONNECT_FAIL, "Couldn't connect to the gateway at " + host + ":" + port + ": " + ex.getMessage());
    }
  }

  public synchronized void eDisconnect()
  {
    connected = false;
    try {
      if (socket != null) socket.close();
    }
    catch (IOException ex) { }
  }

  public boolean isConnected()
  {
    return connected;
  }

  /**
   * Reads the gateway's messages and hands each to the wrapper until the connection ends; then
   * connectionClosed() is called, unless eDisconnect ended it.
   */
  public void processMsgs()
  {
    BufferedReader reader = in;
    try {
      EMessage m;
      while (reader != null && (m = EMessage.read(reader)) != null)
        dispatch(m);
    }
    catch (IOException ex) { }
    if (connected) {
      eDisconnect();
      wrapper.connectionClosed();
    }
  }

  private void dispatch(EMessage m)
  {
    switch (m.name()) {
      case "error": wrapper.error(m.nextInt(), m.nextInt(), m.nextString()); break;
      case "nextValidId": wrapper.nextValidId(m.nextInt()); break;
      case "currentTime": wrapper.currentTime(m.nextLong()); break;
      case "managedAccounts": wrapper.managedAccounts(m.nextString()); break;
      case "receiveFA": wrapper.receiveFA(m.nextInt(), m.nextString()); break;
      case "contractDetails": wrapper.contractDetails(m.nextInt(), m.nextContractDetails()); break;
      case "contractDetailsEnd": wrapper.contractDetailsEnd(m.nextInt()); break;
      case "securityDefinitionOptionalParameter": {
        int reqId = m.nextInt();
        String exchange = m.nextString();
        int conid = m.nextInt();
        String multiplier = m.nextString();
        Set<String> expirations = new LinkedHashSet<>();
        for (int n = m.nextInt(); n > 0; n--)
          expirations.add(m.nextString());
        Set<Double> strikes = new LinkedHashSet<>();
        for (int n = m.nextInt(); n > 0; n--)
          strikes.add(m.nextDouble());
        wrapper.securityDefinitionOptionalParameter(reqId, exchange, conid, multiplier, expirations, strikes);
        break;
      }
      case "securityDefinitionOptionalParameterEnd": wrapper.securityDefinitionOptionalParameterEnd(m.nextInt()); break;
      case "tickPrice": wrapper.tickPrice(m.nextInt(), TickType.valueOf(m.nextString()), m.nextDouble()); break;
      case "tickSize": wrapper.tickSize(m.nextInt(), TickType.valueOf(m.nextString()), m.nextLong()); break;
      case "tickString": wrapper.tickString(m.nextInt(), TickType.valueOf(m.nextString()), m.nextString()); break;
      case "updateMktDepth": wrapper.updateMktDepth(m.nextInt(), m.nextInt(), m.nextInt(), m.nextInt(), m.nextDouble(), m.nextLong()); break;
      case "historicalData": wrapper.historicalData(m.nextInt(), m.nextBar()); break;
      case "historicalDataEnd": wrapper.historicalDataEnd(m.nextInt(), m.nextString(), m.nextString()); break;
      case "historicalTicksLast":
      case "historicalTicksBidAsk": {
        int reqId = m.nextInt();
        boolean done = m.nextBool();
        List<HistoricalTick> ticks = new ArrayList<>();
        for (int n = m.nextInt(); n > 0; n--)
          ticks.add(m.nextHistoricalTick());
        if (m.name().equals("historicalTicksLast")) wrapper.historicalTicksLast(reqId, ticks, done);
        else wrapper.historicalTicksBidAsk(reqId, ticks, done);
        break;
      }
      case "openOrder": wrapper.openOrder(m.nextInt(), m.nextContract(), m.nextOrder(), m.nextString()); break;
      case "orderStatus":
        wrapper.orderStatus(m.nextInt(), m.nextString(), m.nextDouble(), m.nextDouble(), m.nextDouble(), m.nextInt(), m.nextInt(), m.nextDouble(), m.nextInt());
        break;
      case "openOrderEnd": wrapper.openOrderEnd(); break;
      case "position": wrapper.position(m.nextString(), m.nextContract(), m.nextDouble(), m.nextDouble()); break;
      case "positionEnd": wrapper.positionEnd(); break;
      case "execDetails": wrapper.execDetails(m.nextInt(), m.nextContract(), m.nextExecution()); break;
      case "execDetailsEnd": wrapper.execDetailsEnd(m.nextInt()); break;
      case "accountSummary": wrapper.accountSummary(m.nextInt(), m.nextString(), m.nextString(), m.nextString(), m.nextString()); break;
      case "accountSummaryEnd": wrapper.accountSummaryEnd(m.nextInt()); break;
      default: break;
    }
  }

  private synchronized void send(EMessage m)
  {
    if (!connected) {
      wrapper.error(-1, NOT_CONNECTED, "Not connected");
      return;
    }
    try {
      out.write(m.encode());
      out.write('\n');
      out.flush();
    }
    catch (IOException ex) {
      eDisconnect();
      wrapper.connectionClosed();
    }
  }

  public void reqCurrentTime() { send(new EMessage("reqCurrentTime")); }
  public void reqManagedAccts() { send(new EMessage("reqManagedAccts")); }
  public void requestFA(int faDataType) { send(new EMessage("requestFA").add(faDataType)); }
  /** 1 live, 2 frozen, 3 delayed, 4 delayed frozen: the stand-in serves one kind and takes any. */
  public void reqMarketDataType(int marketDataType) { send(new EMessage("reqMarketDataType").add(marketDataType)); }
  public void reqAutoOpenOrders(boolean autoBind) { send(new EMessage("reqAutoOpenOrders").add(autoBind)); }

  public void reqContractDetails(int reqId, Contract contract)
  {
    send(new EMessage("reqContractDetails").add(reqId).add(contract));
  }

  public void reqSecDefOptParams(int reqId, String underlyingSymbol, String futFopExchange, String underlyingSecType, int underlyingConId)
  {
    send(new EMessage("reqSecDefOptParams").add(reqId).add(underlyingSymbol).add(futFopExchange).add(underlyingSecType).add(underlyingConId));
  }

  /** Streams the contract's quotes; the generic tick list and the options are not used by the stand-in. */
  public void reqMktData(int tickerId, Contract contract, String genericTickList, boolean snapshot, boolean regulatorySnapshot, List<?> options)
  {
    send(new EMessage("reqMktData").add(tickerId).add(contract).add(genericTickList).add(snapshot));
  }

  public void cancelMktData(int tickerId) { send(new EMessage("cancelMktData").add(tickerId)); }

  public void reqMktDepth(int tickerId, Contract contract, int numRows, List<?> options)
  {
    send(new EMessage("reqMktDepth").add(tickerId).add(contract).add(numRows));
  }

  public void cancelMktDepth(int tickerId) { send(new EMessage("cancelMktDepth").add(tickerId)); }

  /**
   * Bars ending at endDateTime ("yyyyMMdd HH:mm:ss zone", empty for now) over duration ("N S|D|W|M|Y")
   * of barSize ("1 min", "N mins", "1 day").
   */
  public void reqHistoricalData(int reqId, Contract contract, String endDateTime, String duration, String barSize, String whatToShow, int useRTH, int formatDate, boolean keepUpToDate, List<?> chartOptions)
  {
    send(new EMessage("reqHistoricalData").add(reqId).add(contract).add(endDateTime).add(duration).add(barSize).add(whatToShow).add(useRTH).add(formatDate));
  }

  /** Up to numberOfTicks ticks ending at endDateTime ("yyyyMMdd HH:mm:ss"), or starting at startDateTime. */
  public void reqHistoricalTicks(int reqId, Contract contract, String startDateTime, String endDateTime, int numberOfTicks, String whatToShow, int useRth, boolean ignoreSize, List<?> options)
  {
    send(new EMessage("reqHistoricalTicks").add(reqId).add(contract).add(startDateTime).add(endDateTime).add(numberOfTicks).add(whatToShow).add(useRth));
  }

  public void reqAccountSummary(int reqId, String group, String tags)
  {
    send(new EMessage("reqAccountSummary").add(reqId).add(group).add(tags));
  }

  public void cancelAccountSummary(int reqId) { send(new EMessage("cancelAccountSummary").add(reqId)); }

  /** Places a new order, or changes the open order of that id. */
  public void placeOrder(int id, Contract contract, Order order)
  {
    send(new EMessage("placeOrder").add(id).add(contract).add(order));
  }

  public void cancelOrder(int id) { send(new EMessage("cancelOrder").add(id)); }
  /** The open orders of this client. */
  public void reqOpenOrders() { send(new EMessage("reqOpenOrders")); }
  /** The open orders of every client. */
  public void reqAllOpenOrders() { send(new EMessage("reqAllOpenOrders")); }
  public void reqPositions() { send(new EMessage("reqPositions")); }

  public void reqExecutions(int reqId, ExecutionFilter filter)
  {
    send(new EMessage("reqExecutions").add(reqId).add(filter));
  }
}
