/*
 * Polls a trading server over HTTP on its own thread and turns the XML replies into the program's
 * accounts, orders, positions, trade history, instrument definitions, live quotes and history
 * data. execute() repeats pollOnce(), which applies error backoff and a periodic session refresh,
 * requests positions directly and queues periodic sync and pending-request work on a static
 * TaskQueue shared by all pollers. Each request method fills a template, passes it through
 * CollectionUtil.compress and Base64, sends it with sendHttpRequest() and hands the reply to
 * processResponse2(), which routes each message by type and subtype to the parsing methods. Offer
 * ids and symbols live in two maps that the constructor seeds and instrument replies extend.
 * History, tick and order requesters registered in the pending maps are woken with notify once
 * their reply is parsed.
 */
package fxcm;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.PositionSummary;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.service.Quote;
import com.melsanex.platform.service.InstrumentDef;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.service.TickType;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import fxcmservice.DataRequest;
import fxcmservice.FXCMAccount;
import fxcmservice.Session2;

import task.AsyncTask;
import task.TaskQueue;

import net.HttpClient2;
import com.melsanex.platform.common.xml.XmlUtil;

import com.melsanex.platform.databean.Bar2;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TickFactory;

import org.w3c.dom.Element;

public class FXCMPoller extends AsyncTask
{
  public static final int MAX_BATCH_SIZE = 2500;
  public static final int HTTP_TIMEOUT_MS = 20000;
  /**
   * pollOnce() logs out and stops once errorCount exceeds this, that is on the 31st failed send
   * with no success in between.
   */
  public static final int MAX_ERROR_COUNT = 30;
  /**
   * Two hours in milliseconds; pollOnce() refreshes the session when this much time has passed
   * since lastSessionRefresh, which starts at construction time.
   */
  public static final long SESSION_REFRESH_INTERVAL_MS = 7200000L;
  
  /**
   * Starts the shared request queue if it isn't running, records construction as the last session
   * refresh, seeds the id and symbol maps from a built-in table and then sets price magnifier and
   * P/L divisor on a few instruments. Each override applies only when the instrument returned for
   * this session's service type reports that same source type, so an instrument defined by another
   * service keeps its values.
   */
  public FXCMPoller(Session2 session)
  {
    startQueue();
    this.session = session;
    lastSessionRefresh = System.currentTimeMillis();
    // Synchronized wrappers, so single get and put calls on these maps don't interleave when more
    // than one thread touches them.
    symbolsById = Collections.synchronizedMap(new HashMap());
    idsBySymbol = Collections.synchronizedMap(new HashMap());
    
    // All four formats are fixed to UTC, so the server's compact times become the same instants
    // whatever the JVM default zone is. compactTimeFormat is the one parseTime() uses;
    // compactTickTimeFormat, with milliseconds, is used by parseTickTime().
    compactTickTimeFormat = new SimpleDateFormat("MMddyyyyHHmmssSSS");
    compactTickTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    compactTimeFormat = new SimpleDateFormat("MMddyyyyHHmmss");
    compactTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    timestampFormatMillis = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");
    timestampFormatMillis.setTimeZone(TimeZone.getTimeZone("UTC"));
    timestampFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
    timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    
    // Built-in table of offer id to symbol. Instrument headers, instrument data rows and INSTRMT
    // lines later call registerSymbol() with server-supplied pairs, which add to or overwrite
    // these entries.
    registerSymbol("1", "EUR/USD");
    registerSymbol("2", "USD/JPY");
    registerSymbol("3", "GBP/USD");
    registerSymbol("4", "USD/CHF");
    registerSymbol("5", "EUR/CHF");
    registerSymbol("6", "AUD/USD");
    registerSymbol("7", "USD/CAD");
    registerSymbol("8", "NZD/USD");
    registerSymbol("9", "EUR/GBP");
    registerSymbol("10", "EUR/JPY");
    registerSymbol("11", "GBP/JPY");
    registerSymbol("12", "CHF/JPY");
    registerSymbol("13", "GBP/CHF");
    registerSymbol("14", "EUR/AUD");
    registerSymbol("15", "EUR/CAD");
    registerSymbol("16", "AUD/CAD");
    registerSymbol("17", "AUD/JPY");
    registerSymbol("18", "CAD/JPY");
    registerSymbol("19", "NZD/JPY");
    registerSymbol("20", "GBP/CAD");
    registerSymbol("21", "GBP/NZD");
    registerSymbol("22", "GBP/AUD");
    registerSymbol("28", "AUD/NZD");
    registerSymbol("30", "USD/SEK");
    registerSymbol("31", "USD/DKK");
    registerSymbol("32", "EUR/SEK");
    registerSymbol("36", "EUR/NOK");
    registerSymbol("37", "USD/NOK");
    registerSymbol("38", "USD/MXN");
    registerSymbol("39", "AUD/CHF");
    registerSymbol("40", "EUR/NZD");
    registerSymbol("43", "EUR/PLN");
    registerSymbol("44", "USD/PLN");
    registerSymbol("45", "EUR/CZK");
    registerSymbol("46", "USD/CZK");
    registerSymbol("47", "USD/ZAR");
    registerSymbol("48", "USD/SGD");
    registerSymbol("50", "USD/HKD");
    registerSymbol("51", "EUR/DKK");
    registerSymbol("58", "GBP/DKK");
    registerSymbol("59", "GBP/NOK");
    registerSymbol("60", "GBP/SEK");
    registerSymbol("61", "GBP/MXN");
    registerSymbol("62", "GBP/SGD");
    registerSymbol("63", "GBP/HKD");
    registerSymbol("64", "GBP/ZAR");
    registerSymbol("65", "DKK/JPY");
    registerSymbol("66", "NOK/JPY");
    registerSymbol("67", "SEK/JPY");
    registerSymbol("68", "MXN/JPY");
    registerSymbol("69", "SGD/JPY");
    registerSymbol("70", "HKD/JPY");
    registerSymbol("71", "ZAR/JPY");
    registerSymbol("72", "EUR/MXN");
    registerSymbol("73", "EUR/SGD");
    registerSymbol("74", "EUR/HKD");
    registerSymbol("75", "EUR/ZAR");
    registerSymbol("76", "AUD/DKK");
    registerSymbol("77", "AUD/NOK");
    registerSymbol("78", "AUD/SEK");
    registerSymbol("79", "AUD/MXN");
    registerSymbol("80", "AUD/SGD");
    registerSymbol("81", "AUD/HKD");
    registerSymbol("82", "AUD/ZAR");
    registerSymbol("83", "USD/TRY");
    registerSymbol("87", "EUR/TRY");
    registerSymbol("89", "NZD/CHF");
    registerSymbol("90", "CAD/CHF");
    registerSymbol("91", "NZD/CAD");
    registerSymbol("93", "CHF/SEK");
    registerSymbol("95", "USD/RUB");
    registerSymbol("94", "CHF/NOK");
    registerSymbol("96", "EUR/HUF");
    registerSymbol("97", "USD/HUF");
    registerSymbol("98", "TRY/JPY");
    registerSymbol("101", "HKD/CAD");
    registerSymbol("102", "NZD/HKD");
    
    // Symbols from here on have no slash, so defineInstrument() treats them as CFDs rather than
    // cash pairs.
    registerSymbol("1001", "AUS200");
    registerSymbol("1002", "ESP35");
    registerSymbol("1003", "FRA40");
    registerSymbol("1004", "GER30");
    registerSymbol("1005", "HKG33");
    registerSymbol("1007", "JPN225");
    registerSymbol("1006", "ITA40");
    registerSymbol("1008", "NAS100");
    registerSymbol("1009", "NED25");
    registerSymbol("1010", "SPX500");
    registerSymbol("1012", "UK100");
    registerSymbol("1011", "SUI30");
    registerSymbol("1013", "US30");
    registerSymbol("1014", "SWE30");

    registerSymbol("1023", "FRA40F");
    registerSymbol("1024", "GER30F");
    registerSymbol("1030", "SPX500F");
    registerSymbol("1032", "UK100F");
    registerSymbol("1058", "USDOLLAR");
    
    registerSymbol("2001", "USOil");
    registerSymbol("2002", "UKOil");
    
    registerSymbol("3001", "Bund");
    registerSymbol("3002", "JPNBond");
    registerSymbol("3003", "UKBond");
    registerSymbol("3004", "5USNote");
    registerSymbol("3005", "10USNote");
    registerSymbol("3006", "TBond");
    
    registerSymbol("4001", "XAU/USD");
    registerSymbol("4002", "XAG/USD");
    registerSymbol("4003", "XPD/USD");
    registerSymbol("4004", "XPT/USD");
    
    // Which service type's instruments get the overrides below comes from the session.
    Enums.ServiceType type = session.getServiceType();
    MWInstrument inst = MWInstrument.get("XAU/USD", type);
    if (inst != null && inst.getSourceType() == type)
    {
      inst.setPriceMagnifier(1.0D);
      inst.setPLDivisor(1.0D);
    }
    inst = MWInstrument.get("JPN225", type);
    if (inst != null && inst.getSourceType() == type)
    {
      inst.setPriceMagnifier(1.0D);
      inst.setPLDivisor(1.0D);
    }
    inst = MWInstrument.get("SPX500", type);
    if (inst != null && inst.getSourceType() == type)
    {
      inst.setPriceMagnifier(1.0D);
      inst.setPLDivisor(1.0D);
    }
    inst = MWInstrument.get("USDollar", type);
    if (inst != null && inst.getSourceType() == type)
    {
      inst.setPLDivisor(1.0D);
      inst.setPriceMagnifier(1.0D);
    }
    inst = MWInstrument.get("USOil", type);
    if (inst != null && inst.getSourceType() == type)
    {
      // USOil alone gets a P/L divisor of 0.1 instead of 1.
      inst.setPLDivisor(0.1D);
      inst.setPriceMagnifier(1.0D);
    }
  }
  
  public Session2 getSession()
  {
    return session;
  }
  
  public ConnectionInfo2 getConnectionInfo()
  {
    return session.getCurrentConnection();
  }
  
  /**
   * Keeps the two maps as inverses for this pair, with the symbol upper-cased, so every lookup by
   * symbol must upper-case too, as the idsBySymbol.get(symbol.toUpperCase()) calls do. Registering
   * a known symbol under a new id adds the new id but leaves the old id mapped in symbolsById.
   * Example: registerSymbol("1", "eur/usd") stores "1" to "EUR/USD" and "EUR/USD" to "1".
   */
  void registerSymbol(String id, String symbol)
  {
    symbol = symbol.toUpperCase();
    symbolsById.put(id, symbol);
    idsBySymbol.put(symbol, id);
  }
  
  /**
   * Returns the first session account that is an FXCMAccount, or null when the session has none.
   */
  public FXCMAccount getAccount()
  {
    List<Account> allAccounts = session.getAccounts();
    for (Account account : allAccounts) {
      if ((account instanceof FXCMAccount)) {
        return (FXCMAccount)account;
      }
    }
    return null;
  }
  
  /**
   * Stores the requester under its request id, so processResponse2() can route a U55 reply whose
   * subtype equals that id to processHistoricalData2(). A duplicate id is only reported with a
   * stack dump; the new request then replaces the old one in the map.
   */
  public void registerDataRequest(String id, DataRequest ctx)
  {
    if (pendingDataRequests.containsKey(id))
    {
      System.err.println("data request already registered! " + id);
      CollectionUtil.dumpStack();
    }
    pendingDataRequests.put(id, ctx);
  }
  
  /**
   * Tick requests use the same id scheme but live in their own map, which processResponse2()
   * checks after pendingDataRequests; unlike registerDataRequest() a duplicate id is replaced
   * silently.
   */
  public void registerTickRequest(String id, DataRequest ctx)
  {
    pendingTickRequests.put(id, ctx);
  }
  
  /**
   * The loop runs until stopped is set: by pollOnce(), after too many errors or a failed session
   * refresh, or by stop() when the session logs out. Any exception from one poll is logged, so the
   * next poll still happens after the configured interval.
   */
  @Override
  public void execute()
  {
    while (isRunning())
    {
      try
      {
        pollOnce();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      try
      {
        // A failed sleep, such as an interrupt, is ignored; only the stopped flag ends the loop.
        Thread.sleep(AppSettings.getPollInterval());
      }
      catch (Exception ignored) {}
    }
  }
  
  /** Ends the polling loop after its current step. */
  public void stop()
  {
    stopped = true;
  }
  
  private boolean isRunning()
  {
    if (stopped) {
      return false;
    }
    return true;
  }
  
  /**
   * One polling step in a fixed order: wait out any backoff, give up past the error limit, refresh
   * the session every two hours, request positions on this thread, then hand slower work to the
   * shared queue. Example of backoff: after a failed send at time t with retryDelayMs at 1000,
   * every pollOnce() before t+1000 returns at once without sending.
   */
  private void pollOnce()
  {
    if (System.currentTimeMillis() < retryAfter) {
      return;
    }
    // errorCount only grows through recordError() and any successful send clears it, so this needs
    // more than MAX_ERROR_COUNT failures in a row. Logout happens only while still logged in, and
    // stopped ends execute().
    if (errorCount > MAX_ERROR_COUNT)
    {
      CollectionUtil.log.severe("FXCMPoller::doExecute() Max Error Count exceeded! disconnecting...");
      if (session.isLoggedIn()) {
        session.logout();
      }
      stopped = true;
      return;
    }
    // A failed refresh is final for this poller: it logs out and stops polling instead of retrying
    // later.
    if (System.currentTimeMillis() - lastSessionRefresh > SESSION_REFRESH_INTERVAL_MS)
    {
      try
      {
        session.refreshSession();
        lastSessionRefresh = System.currentTimeMillis();
      }
      catch (MWException e)
      {
        CollectionUtil.log.warning("FXCMPoller::doExecute() " + e.getMessage() + " disconnecting....");
        if (session.isLoggedIn()) {
          session.logout();
        }
        stopped = true;
        return;
      }
    }
    // Positions are requested synchronously on every step; the reply goes through
    // processResponse2(), so whatever message types it carries are handled here too.
    requestPositions();
    // Throttles PeriodicSync to one submission per two seconds, counted from the time of
    // submission rather than completion.
    if (System.currentTimeMillis() - lastRequestTime > 2000L)
    {
      lastRequestTime = System.currentTimeMillis();
      requestQueue.submit(new PeriodicSync(this));
    }
    // Dispatch work is queued on every step while any data, tick or order request is outstanding;
    // pollOnce() doesn't wait for it.
    if ((!pendingDataRequests.isEmpty()) || (!pendingTickRequests.isEmpty()) || (!pendingOrders.isEmpty())) {
      requestQueue.submit(new PendingRequestsDispatch(this));
    }
    // Once a minute the trader query is sent and pip costs are recomputed from current quotes;
    // lastSummaryTime starts at 0, so the first step always does this.
    if (System.currentTimeMillis() - lastSummaryTime > 60000L)
    {
      FXCMUtil.sendTraderQuery(this);
      updatePipCosts();
      lastSummaryTime = System.currentTimeMillis();
    }
  }
  
  /**
   * Fills positionsRequestTemplate with the session id, a fresh request id and the server name,
   * encodes it and posts it to the connection's request URL; the reply is parsed before this
   * method returns. Nothing is sent while isConnected() is false.
   */
  public void requestPositions()
  {
    ConnectionInfo2 info = session.getCurrentConnection();
    if (!isConnected()) {
      return;
    }
    if (info == null) {
      return;
    }
    String id = FXCMUtil.buildRequestId(info.getSessionId());
    String msg = CollectionUtil.replace(positionsRequestTemplate, "$SESSION_ID$", info.getSessionId());
    msg = CollectionUtil.replace(msg, "$REQUEST_ID$", id);
    msg = CollectionUtil.replace(msg, "$SERVER$", info.getServerName());
    // The XML is passed through CollectionUtil.compress and then Base64; sendHttpRequest() carries
    // the resulting text in a request header.
    byte[] encoded = CollectionUtil.compress(msg.getBytes());
    String output = new String(Base64Codec.encode(encoded));
    String url = info.getRequestUrl();
    String dat = sendHttpRequest(url, output);
    // processResponse2() returns at once on null or empty data, so a failed send parses nothing.
    processResponse2(dat);
    if (dat != null) {
      resetErrors();
    }
  }
  
  /**
   * Requests are sent only while the session exists, has a current connection, is logged in and
   * isn't busy; every request method and sendHttpRequest() check this first and return quietly
   * otherwise.
   */
  boolean isConnected()
  {
    if ((session == null) || (session.getCurrentConnection() == null) || (!session.isLoggedIn()) || (session.isBusy())) {
      return false;
    }
    return true;
  }
  
  /**
   * Posts one encoded message and returns the response body, or null when not connected, when the
   * url is empty or the text "null", or when the post throws. Success resets the backoff and any
   * exception calls recordError(), so this method alone drives pollOnce()'s backoff and error
   * limit.
   */
  private String sendHttpRequest(String url, String msg)
  {
    ConnectionInfo2 info = session.getCurrentConnection();
    if (!isConnected()) {
      return null;
    }
    if (info == null) {
      return null;
    }
    if ((CollectionUtil.isEmpty(url)) || (CollectionUtil.isEqual(url, "null")))
    {
      CollectionUtil.dumpStack();
      return null;
    }
    String dat = null;
    try
    {
      // The part after the last slash becomes the Host header; a url ending in "/host1" gives Host
      // "host1".
      int pos = url.lastIndexOf('/');
      String serverName = url.substring(pos + 1);
      // A LinkedHashMap keeps the headers in the order they are put.
      Map<String, String> headers = new LinkedHashMap();
      headers.put("Accept", "*/*");
      // The encoded request travels in this header.
      headers.put("PDAS_HEADER_DEFLATE", msg);
      headers.put("sdas_response-format", "1");
      headers.put("sdas_serialization", "x");
      headers.put("PDAS_SID", "0");
      headers.put("User-Agent", "PDas");
      headers.put("Host", serverName);
      headers.put("Cache-Control", "no-cache");
      headers.put("Pragma", "no-cache");
      
      String httpUrl = url + "/pdas/servlet?rnd=" + FXCMUtil.timestampSuffix();
      
      dat = HttpClient2.post(Session2.httpContext, httpUrl, headers, null, 20000);
      
      resetErrors();
    }
    catch (Exception e)
    {
      CollectionUtil.log.warning("FXCMPoller::requestHttp() " + e.getMessage());
      recordError();
    }
    return dat;
  }
  
  /**
   * Same encode-and-post path as requestPositions(), with ordersRequestTemplate and the
   * connection's order URL, and a request id from FXCMUtil.buildSessionId.
   */
  public void requestOrders()
  {
    ConnectionInfo2 info = session.getCurrentConnection();
    if (!isConnected()) {
      return;
    }
    if (info == null) {
      return;
    }
    String id = FXCMUtil.buildSessionId(info.getSessionId());
    
    String msg = CollectionUtil.replace(ordersRequestTemplate, "$SESSION_ID$", info.getSessionId());
    msg = CollectionUtil.replace(msg, "$REQUEST_ID$", id);
    msg = CollectionUtil.replace(msg, "$SERVER$", info.getServerName());
    byte[] encoded = CollectionUtil.compress(msg.getBytes());
    String output = new String(Base64Codec.encode(encoded));
    String url = info.getOrderUrl();
    String dat = sendHttpRequest(url, output);
    processResponse2(dat);
  }
  
  /**
   * Subscribes one ticker to live offers. The ticker's symbol for this service, upper-cased, must
   * have an offer id in idsBySymbol, or the request is dropped with a warning; USD/GBP returns
   * before any lookup. The reply is parsed at once.
   */
  public void requestLiveData2(LiveTicker ticker)
  {
    ConnectionInfo2 info = session.getCurrentConnection();
    if (!isConnected()) {
      return;
    }
    if (info == null) {
      return;
    }
    String symbol = ticker.getSymbol(Enums.ServiceType.FXCM).toUpperCase();
    if (symbol.equals("USD/GBP")) {
      return;
    }
    // Two separate ids: subscribeTemplate uses the first for the outer batch message and the
    // second for the inner request and its QID group.
    String id = FXCMUtil.buildRequestId(info.getSessionId());
    String id2 = FXCMUtil.buildRequestId(info.getSessionId());
    
    String msg = subscribeTemplate;
    String offerId = (String)idsBySymbol.get(symbol);
    if (CollectionUtil.isEmpty(offerId))
    {
      CollectionUtil.log.warning("FXCMPoller::requestLiveData() unmapped ticker: " + symbol);
      return;
    }
    // subscribedOffers stops a second subscribe for the same offer. The id is added only when the
    // send returns a reply.
    if (subscribedOffers.contains(offerId)) {
      return;
    }
    msg = CollectionUtil.replace(msg, "$SESSION_ID$", info.getSessionId());
    msg = CollectionUtil.replace(msg, "$REQUEST_ID$", id);
    msg = CollectionUtil.replace(msg, "$REQUEST_ID2$", id2);
    msg = CollectionUtil.replace(msg, "$OFFER_ID$", offerId);
    msg = CollectionUtil.replace(msg, "$PRICE_SERVER$", info.getPriceServer());
    byte[] encoded = CollectionUtil.compress(msg.getBytes());
    String output = new String(Base64Codec.encode(encoded));
    String url = info.getRequestUrl();
    String dat = sendHttpRequest(url, output);
    processResponse2(dat);
    
    if (dat != null) {
      subscribedOffers.add(offerId);
    }
  }
  
  /**
   * Mirror of requestLiveData2() with unsubscribeTemplate. Only offers recorded in
   * subscribedOffers are cancelled, and the offer leaves the set after the send whether or not
   * data came back, so a later requestLiveData2() sends a fresh subscribe.
   */
  public void cancelLiveData2(LiveTicker ticker)
  {
    ConnectionInfo2 info = session.getCurrentConnection();
    if (!isConnected()) {
      return;
    }
    if (info == null) {
      return;
    }
    String symbol = ticker.getSymbol(Enums.ServiceType.FXCM).toUpperCase();
    if (symbol.equals("USD/GBP")) {
      return;
    }
    String id = FXCMUtil.buildRequestId(info.getSessionId());
    String id2 = FXCMUtil.buildRequestId(info.getSessionId());
    String msg = unsubscribeTemplate;
    String offerId = (String)idsBySymbol.get(symbol);
    if (CollectionUtil.isEmpty(offerId))
    {
      CollectionUtil.log.warning("FXCMPoller::cancelLiveData() unmapped ticker: " + symbol);
      return;
    }
    if (!subscribedOffers.contains(offerId)) {
      return;
    }
    msg = CollectionUtil.replace(msg, "$SESSION_ID$", info.getSessionId());
    msg = CollectionUtil.replace(msg, "$REQUEST_ID$", id);
    msg = CollectionUtil.replace(msg, "$REQUEST_ID2$", id2);
    msg = CollectionUtil.replace(msg, "$OFFER_ID$", offerId);
    msg = CollectionUtil.replace(msg, "$PRICE_SERVER$", info.getPriceServer());
    byte[] encoded = CollectionUtil.compress(msg.getBytes());
    String output = new String(Base64Codec.encode(encoded));
    String url = info.getRequestUrl();
    String dat = sendHttpRequest(url, output);
    processResponse2(dat);
    
    subscribedOffers.remove(offerId);
  }
  
  /**
   * Runs after each successful send: clears the error count, puts the delay back to one second and
   * lifts any backoff, so a single success after 29 failures starts the count again from zero.
   * Synchronized with recordError() so the three fields change together.
   */
  private synchronized void resetErrors()
  {
    errorCount = 0;
    retryDelayMs = 1000L;
    retryAfter = 0L;
  }
  
  // every tenth consecutive error doubles the delay before the next attempt
  private synchronized void recordError()
  {
    // Worked numbers from a reset: errors 1 to 9 each wait 1000 ms, the 10th to 19th wait 2000 ms,
    // the 20th to 29th 4000 ms and the 30th 8000 ms; after the 31st, the next pollOnce() past its
    // wait logs out.
    errorCount += 1;
    if (errorCount % 10 == 0) {
      retryDelayMs *= 2L;
    }
    retryAfter = (System.currentTimeMillis() + retryDelayMs);
  }
  
  /**
   * Same encode-and-post path as requestOrders(), with accountRequestTemplate.
   */
  public void requestAccount()
  {
    ConnectionInfo2 info = session.getCurrentConnection();
    if (!isConnected()) {
      return;
    }
    if (info == null) {
      return;
    }
    String id = FXCMUtil.buildSessionId(info.getSessionId());
    String msg = CollectionUtil.replace(accountRequestTemplate, "$SESSION_ID$", info.getSessionId());
    msg = CollectionUtil.replace(msg, "$REQUEST_ID$", id);
    msg = CollectionUtil.replace(msg, "$SERVER$", info.getServerName());
    byte[] encoded = CollectionUtil.compress(msg.getBytes());
    String output = new String(Base64Codec.encode(encoded));
    String url = info.getOrderUrl();
    String dat = sendHttpRequest(url, output);
    processResponse2(dat);
  }
  
  /**
   * Entry point for every reply. The body must parse as XML whose root holds message elements
   * named m; each message's t attribute picks the handler, and for U55 messages the field named
   * 9028 picks the subtype, whose payload comes from extractData2(). Messages are handled in
   * document order.
   */
  public void processResponse2(String data)
  {
    if (CollectionUtil.isEmpty(data)) {
      return;
    }
    Element fd = null;
    try
    {
      // A parse failure ends processing of this reply.
      fd = XmlUtil.parse(data).getDocumentElement();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
    
    // A reply without m children is ignored.
    List<Element> msgs = XmlUtil.getChildren("m", fd);
    if (CollectionUtil.isNullOrEmpty((Collection)msgs)) {
      return;
    }
    for (Element msg : msgs)
    {
      String type = msg.getAttribute("t");
      // The field named 112 is the message's request id; a U55 subtype equal to it marks data for
      // a request, checked below.
      String qid = XmlUtil.getFieldValue("n", "112", msg);
      if (CollectionUtil.isEqual(type, "U60"))
      {
        processLiveData2(msg);
      }
      else if (CollectionUtil.isEqual(type, "h"))
      {
        processInstrumentHeaders(msg);
      }
      else if (CollectionUtil.isEqual(type, "U52"))
      {
        processOrderError2(msg);
      }
      else if (CollectionUtil.isEqual(type, "U55"))
      {
        // The subtype is examined first for an empty payload, then against the fixed subtypes,
        // then against outstanding history and tick request ids.
        String messageType = XmlUtil.getFieldValue("n", "9028", msg);
        String data2 = extractData2(msg);
        // With no DAS payload: subtype 34 does nothing, 24, 10 and 67 are skipped quietly, a
        // pending history id still completes its request, and anything else is logged.
        if (CollectionUtil.isEmpty(data2))
        {
          if (CollectionUtil.isEqual(messageType, "34"))
          {
            String sid = XmlUtil.getFieldValue("n", "112", msg);
            if (!CollectionUtil.isEmpty(sid)) {}
          }
          else
          {
            if (CollectionUtil.isOneOf(messageType, new String[] { "24", "10", "67" })) {
              continue;
            }
            // An empty history (no bars up to its end) wakes its requester with none
            if (pendingDataRequests.containsKey(messageType)) {
              processHistoricalData2(msg, data2, messageType);
              continue;
            }
            CollectionUtil.log.warning("FXCMPoller::execute() data is empty for U55 type: " + messageType);
          }
          continue;
        }
        // Fixed subtypes: 3 goes to processAccountSettings2(), 5 to processAccountInfo2(), 10 to
        // processPositions2(), 67 to processClosedPositions2(), 23 and 25 to
        // processInstrumentData2(), 8 to processOrders2() and 9 to initTickData2().
        if (CollectionUtil.isEqual(messageType, "3"))
        {
          processAccountSettings2(data2);
        }
        else if (CollectionUtil.isEqual(messageType, "5"))
        {
          processAccountInfo2(data2);
        }
        else if (CollectionUtil.isEqual(messageType, "10"))
        {
          processPositions2(data2);
        }
        else if (CollectionUtil.isEqual(messageType, "67"))
        {
          processClosedPositions2(data2);
        }
        else if (CollectionUtil.isEqual(messageType, "25"))
        {
          processInstrumentData2(data2);
        }
        else if (CollectionUtil.isEqual(messageType, "23"))
        {
          processInstrumentData2(data2);
        }
        else if (CollectionUtil.isEqual(messageType, "8"))
        {
          processOrders2(data2);
        }
        else if (CollectionUtil.isEqual(messageType, "9"))
        {
          initTickData2(data2);
        }
        else if (pendingDataRequests.containsKey(messageType))
        {
          // Subtypes outside the fixed list are treated as request ids; history is checked before
          // ticks, so an id present in both maps goes here.
          processHistoricalData2(msg, data2, messageType);
        }
        else if (pendingTickRequests.containsKey(messageType))
        {
          processTickData2(msg, data2, messageType);
        }
        else if (CollectionUtil.isEqual(messageType, qid))
        {
          // Ids in completedHistoryIds or completedTickIds belong to requests already answered, so
          // a repeat reply for them is not logged.
          if ((!completedHistoryIds.contains(qid)) && (!completedTickIds.contains(qid))) {
            CollectionUtil.log.warning("FXCMPoller::execute() unhandled data request: " + messageType);
          }
        }
        else if (!CollectionUtil.isOneOf(messageType, new String[] { "12", "34" }))
        {
          // Subtypes other than 12 and 34 also log the whole reply; those two get only the
          // one-line warning below.
          CollectionUtil.log.warning("FXCMPoller::execute() message type U55 unhandled subtype: " + messageType);
          CollectionUtil.log.warning(data);
        }
        else
        {
          CollectionUtil.log.warning("FXCMPoller::execute() message type U55 unhandled subtype: " + messageType);
        }
      }
      else if (!CollectionUtil.isEqual(type, "Y")) {
        // Messages of type Y never reach this block, so they are ignored.
        if (CollectionUtil.isEqual(type, "BF"))
        {
          // The text of field 927 is split at the first ORA- marker: for "x ORA-20103: text" the
          // code becomes "ORA-20103" and the description "text". Without such a marker both stay
          // empty and the message is read for EXTRA groups below.
          String errorText = XmlUtil.getFieldValue("n", "927", msg);
          String errCode = "";
          String errDesc = "";
          if ((errorText.indexOf("ORA-") >= 0) && (errorText.indexOf(':') > 0))
          {
            String str = errorText.substring(errorText.indexOf("ORA-"));
            errDesc = CollectionUtil.trim(str.substring(str.indexOf(':') + 1));
            errCode = str.substring(0, str.indexOf(':'));
          }
          // This code is logged as an expired session. With more than two minutes since the last
          // refresh the session is refreshed, and a failed refresh logs out and abandons the rest
          // of the reply; between one and two minutes it logs out; within one minute nothing
          // happens. Example: 90 seconds after a refresh, the session is logged out.
          if (CollectionUtil.isEqual(errCode, "ORA-20103"))
          {
            CollectionUtil.log.warning("FXCMPoller::processResponse() session expired! " + errorText);
            if (System.currentTimeMillis() - lastSessionRefresh > 120000L)
            {
              try
              {
                session.refreshSession();
                lastSessionRefresh = System.currentTimeMillis();
              }
              catch (MWException e)
              {
                CollectionUtil.log.warning("FXCMPoller::processResponse() " + e.getMessage() + " disconnecting....");
                if (session.isLoggedIn()) {
                  session.logout();
                }
                return;
              }
            }
            else if (System.currentTimeMillis() - lastSessionRefresh > 60000L)
            {
              CollectionUtil.log.warning("FXCMPoller::processResponse() disconnecting.  last server refresh: " + CollectionUtil.formatTime(lastSessionRefresh));
              
              session.logout();
            }
          }
          else
          {
            // Other BF messages are searched for groups named EXTRA.n whose data is handed to the
            // same parsers used for U55 subtypes, after dropping one leading 0 and trimming, as
            // extractData2() does.
            List<Element> gis = null;
            Element field = XmlUtil.findField("n", "9016", msg);
            gis = XmlUtil.getChildren("g", field);
            for (Element gi : gis)
            {
              Element dataField = XmlUtil.findField("n", "9018", gi);
              Element nameField = XmlUtil.findField("n", "9017", gi);
              if ((dataField != null) && (nameField != null))
              {
                String name = CollectionUtil.trim(XmlUtil.getText(nameField)).toUpperCase();
                
                String fdata = XmlUtil.getText(dataField);
                if (fdata == null)
                {
                  CollectionUtil.log.warning("FXCMPoller::processResponse() missing fdata: " + XmlUtil.describe(gi));
                }
                else
                {
                  if (fdata.startsWith("0")) {
                    fdata = fdata.substring(1);
                  }
                  fdata = CollectionUtil.trim(fdata);
                  if (CollectionUtil.isEqual(name, "EXTRA.5")) {
                    processAccountInfo2(fdata);
                  } else if (CollectionUtil.isEqual(name, "EXTRA.9")) {
                    initTickData2(fdata);
                  } else if (CollectionUtil.isEqual(name, "EXTRA.3")) {
                    processAccountSettings2(fdata);
                  } else if (CollectionUtil.isEqual(name, "EXTRA.139")) {
                    processInstrumentData2(fdata);
                  } else if (CollectionUtil.isEqual(name, "EXTRA.138")) {}
                }
              }
            }
          }
        }
        else if (CollectionUtil.isEqual(type, "U54.Batch"))
        {
          String messageType = XmlUtil.getFieldValue("n", "9028", msg);
          // Only subtype 46 of a batch is handled. Without a 9036 list the batch itself carries
          // the order rows; with one, each group in the list is parsed by its own processOrders2()
          // call.
          if (CollectionUtil.isEqual(messageType, "46"))
          {
            Element field = XmlUtil.findField("n", "9036", msg);
            if (field == null)
            {
              String data2 = extractData2(msg);
              if (CollectionUtil.isEmpty(data2))
              {
                CollectionUtil.log.warning("FXCMPoller::processResponse()  no order data!");
                // Returning here also drops any later messages in the same reply.
                return;
              }
              processOrders2(data2);
              continue;
            }
            List<Element> gis = XmlUtil.getChildren("g", field);
            for (Element gi : gis)
            {
              String data2 = extractData2(gi);
              processOrders2(data2);
            }
          }
        }
        else
        {
          // Unknown message types are logged together with the full reply.
          CollectionUtil.log.warning("unhandled message type: " + type);
          CollectionUtil.log.warning(data);
        }
      }
    }
  }
  
  /**
   * Matches a rejection to a pending order by the request id in field 112, stores the reject text
   * and code on it and wakes whoever waits for that order; the order stays in pendingOrders. Error
   * text is split at ORA- as for BF messages; otherwise the whole text is the description and the
   * code is empty.
   */
  private void processOrderError2(Element msg)
  {
    String qid = XmlUtil.getFieldValue("n", "112", msg);
    MWOrder order = (MWOrder)pendingOrders.get(qid);
    if (order == null)
    {
      CollectionUtil.log.warning("FXCMPoller::processOrderError() order not found! reqId: " + qid);
      return;
    }
    String error = XmlUtil.getFieldValue("n", "9029", msg);
    if (CollectionUtil.isEmpty(error))
    {
      CollectionUtil.log.warning("FXCMPoller::processOrderError() error message not found!");
      return;
    }
    String errDesc = error;
    String errCode = "";
    if ((error.indexOf("ORA-") >= 0) && (error.indexOf(':') > 0))
    {
      String str = error.substring(error.indexOf("ORA-"));
      errDesc = CollectionUtil.trim(str.substring(str.indexOf(':') + 1));
      errCode = str.substring(0, str.indexOf(':'));
    }
    CollectionUtil.log.warning("FXCMPoller::processOrderError() notifying order error: " + order);
    order.setRejectReason(errDesc);
    order.setRejectCode(errCode);
    
    notifyOrder(order, qid);
  }
  
  /**
   * Rebuilds the session's accounts from semicolon rows: field 7 is the account number, 0 the id,
   * 4 the value used for cash, balance and equity, 16 used margin, 5 available margin and 34 the
   * hedging flag. Both account lists are cleared first, so an account is reused only when its
   * number appears twice in one payload, and only new ones are added to the session. Net orders
   * are enabled for an account only when it isn't hedging and netOrdersEnabled is already set.
   */
  private void processAccountInfo2(String data)
  {
    try
    {
      BufferedReader reader = new BufferedReader(new StringReader(data));
      String line = reader.readLine();
      session.clearAccounts();
      accountsByNumber.clear();
      while (line != null)
      {
        List<String> fd = CollectionUtil.split(line, ';');
        String accountNumber = (String)fd.get(7);
        String accountId = (String)fd.get(0);
        FXCMAccount account = (FXCMAccount)accountsByNumber.get(accountNumber);
        boolean newAccount = true;
        if (account != null) {
          newAccount = false;
        } else {
          account = new FXCMAccount(accountNumber);
          account.setAccountId(accountId);
        }
        account.setCashBalance(CollectionUtil.parseDouble((String)fd.get(4)));
        account.setBalance(CollectionUtil.parseDouble((String)fd.get(4)));
        account.setEquity(CollectionUtil.parseDouble((String)fd.get(4)));
        account.setUsedMargin(CollectionUtil.parseDouble((String)fd.get(16)));
        account.setAvailableMargin(CollectionUtil.parseDouble((String)fd.get(5)));
        account.setBaseCurrency(baseCurrency);
        account.setUnrealizedPL(0.0D);
        String hedging = (String)fd.get(34);
        account.setHedging(CollectionUtil.isEqualIgnoreCase(hedging, "Y"));
        account.setNetOrders((!CollectionUtil.isEqualIgnoreCase(hedging, "Y")) && (netOrdersEnabled));
        accountsByNumber.put(accountNumber, account);
        if (newAccount) {
          session.addAccount(account);
        }
        line = reader.readLine();
      }
      // accountsUpdated() runs once after all rows; a row that throws skips it and leaves the
      // session with the accounts added before that row.
      session.accountsUpdated();
    }
    catch (Exception e)
    {
      CollectionUtil.log.warning("FXCMPoller::processAccountInfo() " + data);
      e.printStackTrace();
    }
  }
  
  /**
   * Applies an order snapshot. Each row is matched to an existing order by order id, then to a
   * pending order by request id (field 2), which then takes the server's order id; unmatched rows
   * become new orders. Top level rows are processed first and rows with a parent afterwards, and
   * each row's request id is removed from pendingOrders.
   */
  private void processOrders2(String data)
  {
    if (CollectionUtil.isEmpty(data)) {
      return;
    }
    try
    {
      OrderDirectory.clearOrders(session);
      
      BufferedReader reader = new BufferedReader(new StringReader(data));
      String line = reader.readLine();
      // orders with a parent are handled after all top level orders
      List<List<String>> children = new ArrayList();
      while (line != null)
      {
        // Field 12 is the offer id, mapped to a ticker; a top level row whose offer id is unmapped
        // is skipped with a warning.
        List<String> fd = CollectionUtil.split(line, ';');
        LiveTicker ticker = getTickerForId((String)fd.get(12));
        

        String orderId = (String)fd.get(0);
        String qid = (String)fd.get(2);
        String openClose = (String)fd.get(13);
        String parentId = (String)fd.get(45);
        String accountId = (String)fd.get(10);
        String type = (String)fd.get(32);
        if (!CollectionUtil.isEmpty(parentId))
        {
          children.add(fd);
          line = CollectionUtil.trim(reader.readLine());
        }
        else
        {
          if (ticker == null)
          {
            CollectionUtil.log.warning("FXCMPoller::processOrders() id not mapped: " + (String)fd.get(12));
          }
          else
          {
            MWOrder order = OrderDirectory.findOrder(orderId);
            boolean pending = false;
            if (order == null)
            {
              order = (MWOrder)pendingOrders.get(qid);
              if (order != null)
              {
                pending = true;
                OrderDirectory.assignNewOrderId(order, orderId);
              }
            }
            try
            {
              if (order == null)
              {
                // A new order takes its account id from field 10, its side from field 13 (B is
                // buy, anything else sell) and its type from field 32; fillOrderDetails2() then
                // sets the rest, including an account id from field 11.
                order = new MWOrder(
                  accountId, 
                  orderId, 
                  ticker, 
                  CollectionUtil.isEqual(openClose, "B") ? Enums.OrderAction.BUY : Enums.OrderAction.SELL, 
                  convertOrderType2(type), 
                  null);
                fillOrderDetails2(order, fd);
                OrderDirectory.createOrder(order);
              }
              else
              {
                fillOrderDetails2(order, fd);
                if (pending) {
                  OrderDirectory.assignNewOrderId(order, orderId);
                }
              }
              // With details set, the order is linked to its position and, for net-close orders,
              // to the position summary.
              resolvePosition(order);
            }
            catch (Exception e)
            {
              CollectionUtil.log.warning("FXCMPoller::processOrders() " + line);
              e.printStackTrace();
            }
            // The request id leaves pendingOrders even when building the order threw.
            pendingOrders.remove(qid);
          }
          line = CollectionUtil.trim(reader.readLine());
        }
      }
      for (List<String> fd : children)
      {
        // Unlike the first pass, a child row with an unmapped offer id is not skipped.
        LiveTicker ticker = getTickerForId((String)fd.get(12));
        
        String orderId = (String)fd.get(0);
        String qid = (String)fd.get(2);
        String openClose = (String)fd.get(13);
        String parentId = (String)fd.get(45);
        String type = (String)fd.get(32);
        String accountId = (String)fd.get(10);
        MWOrder order = OrderDirectory.findOrder(orderId);
        boolean pending = false;
        if (order == null)
        {
          order = (MWOrder)pendingOrders.get(qid);
          if (order != null)
          {
            pending = true;
            OrderDirectory.assignNewOrderId(order, orderId);
          }
        }
        try
        {
          if (order == null)
          {
            // For a child the parent is searched among orders first and then among positions. When
            // the ticker field is unmapped, the new order takes its ticker from the instrument
            // found this way.
            MWOrder parent = OrderDirectory.findOrder(parentId);
            MWInstrument inst = ticker != null ? ticker.getInstrument() : null;
            if (parent != null)
            {
              inst = parent.getInstrument();
            }
            else
            {
              Position pos = PositionDirectory.find(parentId);
              if (pos != null) {
                inst = pos.getInstrument();
              } else {
                CollectionUtil.log.severe("FXCMPoller::processOrders() parent id: " + parentId + " not found using instrument: " + inst);
              }
            }
            if ((ticker == null) && (inst != null)) {
              ticker = LiveTicker.get(inst);
            }
            order = new MWOrder(
              accountId, 
              orderId, 
              ticker, 
              CollectionUtil.isEqual(openClose, "B") ? Enums.OrderAction.BUY : Enums.OrderAction.SELL, 
              convertOrderType2(type), 
              null);
            fillOrderDetails2(order, fd);
            OrderDirectory.createOrder(order);
          }
          else
          {
            fillOrderDetails2(order, fd);
            if (pending) {
              OrderDirectory.assignNewOrderId(order, orderId);
            }
          }
          resolvePosition(order);
        }
        catch (Exception e)
        {
          CollectionUtil.log.warning("FXCMPoller::processOrders() " + line);
          e.printStackTrace();
        }
        pendingOrders.remove(qid);
        line = CollectionUtil.trim(reader.readLine());
      }
    }
    catch (Exception e)
    {
      CollectionUtil.log.warning("FXCMPoller::processOrders2() " + data);
      e.printStackTrace();
    }
  }
  
  /**
   * Copies one snapshot row onto an order and links it: type and price, time in force, status and
   * date, OCA and parent ids, the parent's child link and net-close attachment to a position. It
   * ends by waking any waiter registered for the row's request id in field 2.
   */
  private void fillOrderDetails2(MWOrder order, List<String> data)
  {
    String accountId = (String)data.get(11);
    String tradeId = (String)data.get(9);
    String limit = (String)data.get(43);
    String toNetting = (String)data.get(52);
    String parentId = (String)data.get(45);
    String stopPips = (String)data.get(46);
    
    boolean entryPrice = CollectionUtil.isEqual(limit, "Y");
    String qid = (String)data.get(2);
    order.setNetClose(CollectionUtil.isEqual(toNetting, "Y"));
    // An empty parent id falls back to field 9, the trade id, so a non-entry order without a
    // parent gets its trade as parent as well as its OCA group.
    if (CollectionUtil.isEmpty(parentId))
    {
      CollectionUtil.log.info("fillOrderDetails() parent Id is empty, checking alternate: " + (String)data.get(9));
      parentId = (String)data.get(9);
    }
    int qty = CollectionUtil.parseInt((String)data.get(14));
    
    String side = (String)data.get(15);
    float price = CollectionUtil.parseFloat((String)data.get(7));
    String tif = (String)data.get(29);
    
    String typeStr = (String)data.get(32);
    
    int trailRange = CollectionUtil.parseInt((String)data.get(27));
    
    String status = (String)data.get(33);
    
    String dateStr = (String)data.get(4);
    Date date = parseTime(dateStr);
    
    order.setAccountID(accountId);
    order.setTradeId(tradeId);
    order.setQuantity(qty);
    // Entry orders are rows whose field 15 is O and whose field 43 is Y.
    order.setEntryOrder((CollectionUtil.isEqual(side, "O")) && (entryPrice));
    // Unknown time-in-force values default to GTC with a warning.
    if (CollectionUtil.isEqual(tif, "IOC")) {
      order.setTif(Enums.TIF.IOC);
    } else if (CollectionUtil.isEqual(tif, "FOC")) {
      order.setTif(Enums.TIF.FOC);
    } else if (CollectionUtil.isEqual(tif, "DAY")) {
      order.setTif(Enums.TIF.DAY);
    } else if (CollectionUtil.isEqual(tif, "GTC")) {
      order.setTif(Enums.TIF.GTC);
    } else {
      CollectionUtil.log.warning("Unknown order tif: " + tif);
      order.setTif(Enums.TIF.GTC);
    }
    if ((CollectionUtil.isEqual(typeStr, "L")) || (CollectionUtil.isEqual(typeStr, "LE")))
    {
      order.setType(Enums.OrderType.LMT);
      // Pip distances from field 46 are used only when that field has a value and the order isn't
      // an entry order. Limits store the distance as positive, stops and trailing stops as
      // negative: a stop row with 15 stores -15, a limit row with -15 stores 15.
      if ((CollectionUtil.isEmpty(stopPips)) || (entryPrice))
      {
        order.setUsePips(false);
        order.setLimitPrice(price);
      }
      else
      {
        order.setUsePips(true);
        float p = CollectionUtil.parseFloat(stopPips);
        if (p < 0.0F) {
          p *= -1.0F;
        }
        order.setLimitPrice(p);
      }
    }
    else if ((CollectionUtil.isEqual(typeStr, "S")) || (CollectionUtil.isEqual(typeStr, "SE")))
    {
      order.setType(Enums.OrderType.STP);
      if ((CollectionUtil.isEmpty(stopPips)) || (entryPrice))
      {
        order.setUsePips(false);
        order.setAuxPrice(price);
      }
      else
      {
        order.setUsePips(true);
        float p = CollectionUtil.parseFloat(stopPips);
        if (p > 0.0F) {
          p *= -1.0F;
        }
        order.setAuxPrice(p);
      }
    }
    else if (CollectionUtil.isEqual(typeStr, "OM"))
    {
      order.setType(Enums.OrderType.MKT);
      order.setAuxPrice(price);
    }
    else if ((CollectionUtil.isEqual(typeStr, "ST")) || (CollectionUtil.isEqual(typeStr, "STE")))
    {
      order.setType(Enums.OrderType.TRAIL);
      if ((!CollectionUtil.isEmpty(stopPips)) && (!entryPrice))
      {
        order.setUsePips(true);
        float p = CollectionUtil.parseFloat(stopPips);
        if (p > 0.0F) {
          p *= -1.0F;
        }
        order.setAuxPrice(p);
      }
      else
      {
        order.setUsePips(false);
        order.setAuxPrice(price);
      }
      // Field 27 is stored as trail points, and any value above 1 marks the trail as fixed.
      // Example: 10 gives trail points 10 and fixed true; 1 gives fixed false.
      order.setTrailFixed(trailRange > 1);
      order.setTrailPoints(trailRange);
    }
    else
    {
      // An unknown type keeps the order's current type but takes the row price as limit price.
      CollectionUtil.log.warning("Unknown order type: " + typeStr);
      order.setLimitPrice(price);
    }
    // W and P count as submitted, C and R as cancelled, F as filled; any other status is treated
    // as submitted and logged.
    if (CollectionUtil.isOneOf(status, new String[] { "W", "P" }))
    {
      order.setStatus(Enums.OrderStatus.SUBMITTED);
    }
    else if ((CollectionUtil.isEqual(status, "C")) || (CollectionUtil.isEqual(status, "R")))
    {
      order.setStatus(Enums.OrderStatus.CANCELED);
    }
    else if (CollectionUtil.isOneOf(status, new String[] { "F" }))
    {
      order.setStatus(Enums.OrderStatus.FILLED);
    }
    else
    {
      order.setStatus(Enums.OrderStatus.SUBMITTED);
      CollectionUtil.log.warning("Unknown order status1: " + status);
    }
    order.setOrderDate(date);
    // Non-entry orders join their trade's OCA group; an entry order's OCA id is the parent id
    // instead.
    if (!order.isEntryOrder()) {
      order.setOCAId(tradeId);
    }
    if (!CollectionUtil.isEmpty(parentId)) {
      if (order.isEntryOrder()) {
        order.setOCAId(parentId);
      } else {
        order.setParentId(parentId);
      }
    }
    // A child registers itself on its parent when the parent is loaded; a top level order resolves
    // its own closing orders instead.
    if (order.hasParent())
    {
      MWOrder parentOrder = order.getParentOrder();
      if (parentOrder != null) {
        parentOrder.setChildOrder(order);
      }
    }
    else
    {
      order.resolveClosingOrders();
    }
    // Net-close orders are attached to the position of the same instrument and account, stop and
    // trail orders as its stop order and limits as its limit order.
    if (order.isNetClose())
    {
      Position pos = PositionDirectory.findByInstrument(order.getInstrument(), order.getAccountID());
      if (pos != null) {
        if ((order.isStop()) || (order.isTrail())) {
          pos.setStopTrailOrder(order);
        } else if (order.isLimit()) {
          pos.setLimitOrder(order);
        }
      }
    }
    notifyOrder(order, qid);
  }
  
  /**
   * Maps type codes to order types: L and LE limit, S and SE stop, OM market, ST and STE trailing.
   * Any other code, including CM which processOrderUpdate() turns into market itself, is logged
   * and becomes a limit order.
   */
  private Enums.OrderType convertOrderType2(String type)
  {
    switch (type)
    {
    case "L": 
    case "LE": 
      return Enums.OrderType.LMT;
    case "S": 
    case "SE": 
      return Enums.OrderType.STP;
    case "OM": 
      return Enums.OrderType.MKT;
    case "ST": 
    case "STE": 
      return Enums.OrderType.TRAIL;
    }
    CollectionUtil.log.warning("convertOrderType() unhandled type: " + type);
    return Enums.OrderType.LMT;
  }
  
  /**
   * Records each row as a closed position, creating it if unknown. The signed quantity comes from
   * field 17 with the side in field 16: B keeps it positive and anything else negates it, so 10000
   * sold becomes -10000 for both quantity and closed quantity. Open and close times later than
   * server time are clamped to server time, and each row also updates the trade history.
   */
  private void processClosedPositions2(String data)
  {
    if (CollectionUtil.isEmpty(data)) {
      return;
    }
    // Set before parsing, so isPositionsLoaded() turns true even when every row fails.
    positionsLoaded = true;
    try
    {
      BufferedReader reader = new BufferedReader(new StringReader(data));
      String line = reader.readLine();
      while (line != null)
      {
        List<String> fd = CollectionUtil.split(line, ';');
        
        String posId = (String)fd.get(0);
        String openOrderId = (String)fd.get(25);
        String closeOrderId = (String)fd.get(28);
        String accountId = (String)fd.get(5);
        LiveTicker ticker = getTickerForId((String)fd.get(6));
        if (ticker == null)
        {
          CollectionUtil.log.warning("FXCMPoller::processClosedPositions() id not mapped: " + (String)fd.get(6));
        }
        else
        {
          float openPrice = CollectionUtil.parseFloat((String)fd.get(12));
          float closePrice = CollectionUtil.parseFloat((String)fd.get(14));
          float roll = CollectionUtil.parseFloat((String)fd.get(7));
          String openClose = (String)fd.get(16);
          String openTimeStr = (String)fd.get(10);
          String closeTimeStr = (String)fd.get(11);
          Date openTime = parseTime(openTimeStr);
          Date closeTime = parseTime(closeTimeStr);
          if ((openTime != null) && (openTime.getTime() > session.getServerTime())) {
            openTime = new Date(session.getServerTime());
          }
          if ((closeTime != null) && (closeTime.getTime() > session.getServerTime())) {
            closeTime = new Date(session.getServerTime());
          }
          int quantity = CollectionUtil.parseInt((String)fd.get(17));
          float pnl = CollectionUtil.parseFloat((String)fd.get(9));
          boolean newPosition = false;
          Position pos = PositionDirectory.find(posId);
          if (pos == null)
          {
            newPosition = true;
            pos = new Position(posId, accountId, openOrderId, ticker, false);
          }
          else
          {
            pos.setOpen(false);
          }
          pos.setAvgPrice(openPrice);
          pos.setAvgClosePrice(closePrice);
          pos.setPnl(pnl);
          if (CollectionUtil.isEqual(openClose, "B"))
          {
            pos.setQuantity(quantity);
            pos.setClosedQuantity(quantity);
          }
          else
          {
            pos.setQuantity(-quantity);
            pos.setClosedQuantity(-quantity);
          }
          // Market value is set to the signed quantity; unlike open positions, no P/L or market
          // value update follows.
          pos.setMarketValue(pos.getQuantity());
          pos.setCloseOrderId(closeOrderId);
          pos.setRoll(roll);
          pos.setOpenTime(openTime.getTime());
          pos.setCloseTime(closeTime.getTime());
          if (newPosition) {
            PositionDirectory.created(pos);
          } else {
            PositionDirectory.updated(pos);
          }
          updateTradeHistory(pos);
        }
        line = CollectionUtil.trim(reader.readLine());
      }
    }
    catch (Exception e)
    {
      CollectionUtil.log.warning("FXCMPoller::processClosedPositions() " + data);
      e.printStackTrace();
    }
  }
  
  /**
   * Open-position counterpart of processClosedPositions2(), with its own field positions: price
   * 10, side 12, quantity 13, open time 9, opening order 22. After P/L and market value are
   * updated and the history row is written, stop/trail and limit orders are looked up by position
   * id; when net orders are enabled these are replaced by the account's net orders for the
   * instrument.
   */
  private void processPositions2(String data)
  {
    CollectionUtil.log.info("FXCMPoller::processPositions()");
    positionsLoaded = true;
    try
    {
      BufferedReader reader = new BufferedReader(new StringReader(data));
      String line = reader.readLine();
      while (line != null)
      {
        List<String> fd = CollectionUtil.split(line, ';');
        
        String posId = (String)fd.get(0);
        String openOrderId = (String)fd.get(22);
        String accountId = (String)fd.get(5);
        LiveTicker ticker = getTickerForId((String)fd.get(6));
        if (ticker == null)
        {
          CollectionUtil.log.warning("FXCMPoller::processPositions() id not mapped: " + (String)fd.get(6));
        }
        else
        {
          float openPrice = CollectionUtil.parseFloat((String)fd.get(10));
          float roll = CollectionUtil.parseFloat((String)fd.get(7));
          String openClose = (String)fd.get(12);
          String openTimeStr = (String)fd.get(9);
          Date openTime = parseTime(openTimeStr);
          int quantity = CollectionUtil.parseInt((String)fd.get(13));
          // An open time ahead of the server clock is clamped to server time.
          if ((openTime != null) && (openTime.getTime() > session.getServerTime())) {
            openTime = new Date(session.getServerTime());
          }
          boolean open = true;
          Position pos = PositionDirectory.find(posId);
          boolean newPosition = pos == null;
          if (pos == null) {
            pos = new Position(posId, accountId, openOrderId, ticker, open);
          } else {
            pos.setOpen(open);
          }
          pos.setAvgPrice(openPrice);
          if (CollectionUtil.isEqual(openClose, "B")) {
            pos.setQuantity(quantity);
          } else {
            pos.setQuantity(-quantity);
          }
          pos.setMarketValue(pos.getQuantity());
          pos.setOpenTime(openTime.getTime());
          pos.setRoll(roll);
          pos.updateUnrealizedPnL();
          pos.updateMarketValue();
          if (newPosition) {
            PositionDirectory.created(pos);
          } else {
            PositionDirectory.updated(pos);
          }
          updateTradeHistory(pos);
          
          pos.setStopTrailOrder(OrderDirectory.findActiveStopTrailOrder(posId));
          pos.setLimitOrder(OrderDirectory.findActiveLimitOrder(posId));
          if (netOrdersEnabled)
          {
            pos.setLimitOrder(OrderDirectory.findNetLimitOrder(pos.getInstrument(), pos.getAccountId()));
            pos.setStopTrailOrder(OrderDirectory.findNetStopOrder(pos.getInstrument(), pos.getAccountId()));
          }
        }
        line = CollectionUtil.trim(reader.readLine());
      }
    }
    catch (Exception e)
    {
      CollectionUtil.log.warning("FXCMPoller::processPositions() " + data);
      e.printStackTrace();
    }
  }
  
  /**
   * Each position has up to two history rows, keyed "id|open" and "id|close", of its quantity
   * unsigned (the action gives the side). Existing rows are updated only when the quantity changed.
   */
  private void updateTradeHistory(Position pos)
  {
    String openKey = pos.getId() + "|open";
    TradeHistory history = TradeHistoryDirectory.find(pos.getInstrument(), pos.getAccountId(), openKey);
    if (history == null)
    {
      // The first time the open row is registered, the position's average price is copied onto its
      // opening order as fill price, with the open time as fill time, or the close time if the
      // position is already closed.
      MWOrder order = OrderDirectory.findOrder(pos.getOpeningOrderId());
      if (order != null)
      {
        order.setAvgFillPrice(pos.getAvgPrice());
        order.setLastFillPrice(pos.getAvgPrice());
        order.setLastFillTime(pos.isOpen() ? pos.getOpenTime() : pos.getCloseTime());
      }
      TradeHistoryDirectory.register(pos.getInstrument(), openKey, session.getCurrentConnection().getUserId(), pos
      
        .getAccountId(), null, pos.getId(), pos
        .getOpeningOrderId(), pos.getOpenTime(), null, pos
        .getQuantity() > 0.0F ? Enums.OrderAction.BUY : Enums.OrderAction.SELL, Math.abs(pos.getQuantity()), pos
        .getAvgPrice(), 0.0D, true, 0.0D);
    }
    else if (history.getQuantity() != Math.abs(pos.getQuantity()))
    {
      history.setQuantity(Math.abs(pos.getQuantity()));
      TradeHistoryDirectory.update(history);
    }
    if (pos.isOpen()) {
      return;
    }
    String closeKey = pos.getId() + "|close";
    history = TradeHistoryDirectory.find(pos.getInstrument(), pos.getAccountId(), closeKey);
    if (history == null)
    {
      // The close row has the opposite side. Example: a position of -5000 (sell) gets a close row
      // of BUY 5000 at the average close price.
      int qty = Math.round(-1.0F * pos.getQuantity());
      TradeHistoryDirectory.register(pos.getInstrument(), closeKey, session.getCurrentConnection().getUserId(), pos
      
        .getAccountId(), null, pos.getId(), pos
        .getCloseOrderId(), pos.getCloseTime(), null, qty > 0 ? Enums.OrderAction.BUY : Enums.OrderAction.SELL, Math.abs(qty), pos
        
        .getAvgClosePrice(), 0.0D, false, pos.getPnl());
    }
    else if (history.getQuantity() != Math.abs(pos.getQuantity()))
    {
      history.setQuantity(Math.abs(pos.getQuantity()));
      TradeHistoryDirectory.update(history);
    }
  }
  
  /**
   * Maps the bar size code from a history header to minutes: 1 to 1, 2 to 5, 3 to 15, 4 to 30, 5
   * to 60, 6 to 1440 and 7 to 10080; anything else gives 0. Values of 1440 or more trigger the
   * weekend filter in processHistoricalData2().
   */
  private int toMinutes(String val)
  {
    if (CollectionUtil.isEqual(val, "1")) {
      return 1;
    }
    if (CollectionUtil.isEqual(val, "2")) {
      return 5;
    }
    if (CollectionUtil.isEqual(val, "3")) {
      return 15;
    }
    if (CollectionUtil.isEqual(val, "4")) {
      return 30;
    }
    if (CollectionUtil.isEqual(val, "5")) {
      return 60;
    }
    if (CollectionUtil.isEqual(val, "6")) {
      return 24*60;
    }
    if (CollectionUtil.isEqual(val, "7")) {
      return 24*7*60;
    }
    return 0;
  }
  
  /**
   * Fills the waiting DataRequest with bars from a history reply and wakes it. Symbol and bar size
   * come from the header groups named 55 and 9011. Rows are time, four bid prices, four ask prices
   * and an optional volume, separated by semicolons. The request leaves pendingDataRequests and
   * its id joins completedHistoryIds before parsing.
   */
  private void processHistoricalData2(Element hdr, String data, String qid)
  {
    Element field = XmlUtil.findField("n", "9016", hdr);
    List<Element> gis = XmlUtil.getChildren("g", field);
    String symbol = "";
    String barSize = "";
    for (Element gi : gis)
    {
      String name = XmlUtil.getFieldValue("n", "9017", gi);
      if (CollectionUtil.isEqual(name, "55")) {
        symbol = XmlUtil.getFieldValue("n", "9018", gi);
      }
      if (CollectionUtil.isEqual(name, "9011")) {
        barSize = XmlUtil.getFieldValue("n", "9018", gi);
      }
    }
    // Without a symbol the request stays pending and its waiter isn't notified from here.
    if (CollectionUtil.isEmpty(symbol))
    {
      CollectionUtil.log.warning("processHistoricalData() symbol not found!");
      return;
    }
    DataRequest ctx = (DataRequest)pendingDataRequests.remove(qid);
    if (ctx == null)
    {
      CollectionUtil.log.warning("processHistoricalData() ctx not found! " + qid);
      return;
    }
    completedHistoryIds.add(qid);
    
    MWInstrument inst = MWInstrument.get(symbol, session.getServiceType());
    

    int barBinutes = toMinutes(barSize);
    

    String fxcmId = (String)idsBySymbol.get(symbol.toUpperCase());
    
    TimeZone tz = TimeZone.getTimeZone("UTC");
    // A formatter made per call, with no milliseconds, so the shared ones need no locking here.
    SimpleDateFormat df = (SimpleDateFormat)DateFormat.getDateInstance();
    df.applyPattern("yyyyMMdd-HH:mm:ss");
    df.setTimeZone(tz);
    try
    {
      BufferedReader reader = new BufferedReader(new StringReader(data));
      String line = reader.readLine();
      while (line != null)
      {
        List<String> fd = CollectionUtil.split(line, ';');
        Date date = null;
        try
        {
          date = df.parse((String)fd.get(0));
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        if (date != null)
        {
          long startTime = date.getTime();
          // daily and longer bars whose time, shifted by 10 hours, falls on day 7 or 1 are skipped
          boolean weekend = false;
          if (barBinutes >= 1440)
          {
            // Adding 36000000 ms shifts the time by 10 hours before taking the UTC weekday, so a
            // bar stamped at 14:00 UTC or later is judged by the next day.
            int dayOfWeek = CollectionUtil.getDayOfWeek(startTime + 36000000L, tz);
            weekend = (dayOfWeek == 7) || (dayOfWeek == 1);
          }
          if (!weekend)
          {
            Bar2 b = new Bar2(startTime);
            b.setBarSize(barBinutes);
            b.setBidOpen(inst.round(CollectionUtil.parseFloat((String)fd.get(1))));
            b.setBidHigh(inst.round(CollectionUtil.parseFloat((String)fd.get(2))));
            b.setBidLow(inst.round(CollectionUtil.parseFloat((String)fd.get(3))));
            b.setBidClose(inst.round(CollectionUtil.parseFloat((String)fd.get(4))));
            b.setAskOpen(inst.round(CollectionUtil.parseFloat((String)fd.get(5))));
            b.setAskHigh(inst.round(CollectionUtil.parseFloat((String)fd.get(6))));
            b.setAskLow(inst.round(CollectionUtil.parseFloat((String)fd.get(7))));
            b.setAskClose(inst.round(CollectionUtil.parseFloat((String)fd.get(8))));
            // The symbol's bid and ask adjustments, keyed by its offer id, are added to every
            // price and the result rounded again.
            SymbolAdjust adj = (SymbolAdjust)spreadAdjustments.get(fxcmId);
            if (adj != null)
            {
              b.setBidOpen(inst.round(b.getBidOpen() + adj.getBidAdjustment()));
              b.setBidHigh(inst.round(b.getBidHigh() + adj.getBidAdjustment()));
              b.setBidLow(inst.round(b.getBidLow() + adj.getBidAdjustment()));
              b.setBidClose(inst.round(b.getBidClose() + adj.getBidAdjustment()));
              b.setAskOpen(inst.round(b.getAskOpen() + adj.getAskAdjustment()));
              b.setAskHigh(inst.round(b.getAskHigh() + adj.getAskAdjustment()));
              b.setAskLow(inst.round(b.getAskLow() + adj.getAskAdjustment()));
              b.setAskClose(inst.round(b.getAskClose() + adj.getAskAdjustment()));
            }
            b.setInstrument(inst);
            // Volume is read only when the row has a tenth field.
            if (fd.size() >= 10) {
              b.setVolume(CollectionUtil.parseInt((String)fd.get(9)));
            }
            // Bars failing the instrument's validity check are dropped without a warning.
            if (b.isValid(inst)) {
              ctx.bars.add(b);
            }
          }
        }
        line = reader.readLine();
      }
    }
    catch (Exception e)
    {
      CollectionUtil.log.warning("FXCMPoller::processHistoricalData() " + data);
      e.printStackTrace();
    }
    // notify() wakes one thread waiting on ctx; it runs even when parsing threw, so the requester
    // gets the bars read so far.
    synchronized (ctx)
    {
      ctx.notify();
    }
  }
  
  /**
   * Tick counterpart of processHistoricalData2(): fills ctx.ticks from rows whose field 0 is the
   * time, 2 the bid and 6 the ask, and wakes the requester. Each tick's price is the rounded mid,
   * e.g. bid 1.1000 and ask 1.1002 give 1.1001, with bid and ask kept as its sides.
   */
  private void processTickData2(Element hdr, String data, String qid)
  {
    Element field = XmlUtil.findField("n", "9016", hdr);
    List<Element> gis = XmlUtil.getChildren("g", field);
    String symbol = "";
    for (Element gi : gis)
    {
      String name = XmlUtil.getFieldValue("n", "9017", gi);
      if (CollectionUtil.isEqual(name, "55")) {
        symbol = XmlUtil.getFieldValue("n", "9018", gi);
      }
    }
    if (CollectionUtil.isEmpty(symbol))
    {
      CollectionUtil.log.warning("processTickData() symbol not found!");
      return;
    }
    DataRequest ctx = (DataRequest)pendingTickRequests.remove(qid);
    if (ctx == null)
    {
      CollectionUtil.log.warning("processTickData() ctx not found! " + qid);
      return;
    }
    completedTickIds.add(qid);
    

    String fxcmId = (String)idsBySymbol.get(symbol.toUpperCase());
    
    MWInstrument inst = MWInstrument.get(symbol, session.getServiceType());
    LiveTicker ticker = LiveTicker.get(inst);
    
    SimpleDateFormat df = (SimpleDateFormat)DateFormat.getDateInstance();
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    df.applyPattern("yyyyMMdd-HH:mm:ss");
    try
    {
      BufferedReader reader = new BufferedReader(new StringReader(data));
      String line = reader.readLine();
      while (line != null)
      {
        List<String> fd = CollectionUtil.split(line, ';');
        Date date = null;
        try
        {
          date = df.parse((String)fd.get(0));
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        if (date != null)
        {
          long tm = date.getTime();
          float bid = CollectionUtil.parseFloat((String)fd.get(2));
          float ask = CollectionUtil.parseFloat((String)fd.get(6));
          int vol = 0;
          // Volume is read from field 9 whenever there are more than 9 fields.
          if (fd.size() > 9)
          {
            vol = CollectionUtil.parseInt((String)fd.get(9));
          }
          SymbolAdjust adj = (SymbolAdjust)spreadAdjustments.get(fxcmId);
          if (adj != null)
          {
            bid += adj.getBidAdjustment();
            ask += adj.getAskAdjustment();
          }
          float b = inst.round(bid);
          float a = inst.round(ask);
          // A tick is kept only when both rounded prices pass the instrument's validity check.
          if ((inst.isValueValid(b)) && (inst.isValueValid(a)))
          {
            Tick2 tick = TickFactory.create(inst.round((b + a) / 2.0F), vol, b, 0.0F, a, 1.0F, tm);
            tick.setLiveTicker(ticker);
            ctx.ticks.add(tick);
          }
        }
        line = reader.readLine();
      }
    }
    catch (Exception e)
    {
      CollectionUtil.log.warning("FXCMPoller::processTickData() " + data);
      e.printStackTrace();
    }
    synchronized (ctx)
    {
      ctx.notify();
    }
  }
  
  /**
   * Parses MMddyyyyHHmmss as UTC with the shared formatter, locked because a SimpleDateFormat
   * keeps parse state between calls. Any failure, including a null input, is logged and gives
   * null.
   */
  private Date parseTime(String time)
  {
    synchronized (compactTimeFormat)
    {
      try
      {
        return compactTimeFormat.parse(time);
      }
      catch (Exception e)
      {
        CollectionUtil.log.warning("FXCMPoller:readTime() invalid time format: " + time);
      }
    }
    return null;
  }
  
  /**
   * Accepts 17-character times with milliseconds, or 14 characters to which 000 milliseconds are
   * appended; any other length returns null without a warning.
   */
  private Date parseTickTime(String time)
  {
    if (time.length() == 14) {
      time = time + "000";
    }
    if (time.length() != 17) {
      return null;
    }
    synchronized (compactTickTimeFormat)
    {
      try
      {
        return compactTickTimeFormat.parse(time);
      }
      catch (Exception e)
      {
        CollectionUtil.log.warning("FXCMPoller:readTickTime() invalid time format: " + time);
      }
    }
    return null;
  }
  
  /**
   * Seeds tickers from an offer snapshot: field 0 is the offer id, 4 the time, 5 bid, 6 ask, 15
   * high and 16 low. Rows that are only ";" and ids without a known symbol are skipped. Pip costs
   * are recomputed once at the end, since they depend on the rates just loaded.
   */
  private void initTickData2(String data)
  {
    try
    {
      List<LiveTicker> instruments = new ArrayList();
      
      BufferedReader reader = new BufferedReader(new StringReader(data));
      String line = reader.readLine();
      while (line != null)
      {
        String rowData = line;
        
        // The next line is read before this row is parsed, so a skipped row still advances the
        // loop.
        line = reader.readLine();
        line = CollectionUtil.trim(line);
        if (!CollectionUtil.trim(rowData).equals(";"))
        {
          List<String> fd = CollectionUtil.split(rowData, ';');
          String id = (String)fd.get(0);
          String symbol = (String)symbolsById.get(id);
          if (CollectionUtil.isEmpty(symbol))
          {
            CollectionUtil.log.warning("FXCMPoller:initTickData() symbol not found: " + id + " " + rowData);
          }
          else
          {
            MWInstrument inst = MWInstrument.get(symbol, session.getServiceType());
            if (inst != null)
            {
              LiveTicker ticker = LiveTicker.get(inst);
              
              Date date = parseTime((String)fd.get(4));
              float bid = CollectionUtil.parseFloat((String)fd.get(5));
              float ask = CollectionUtil.parseFloat((String)fd.get(6));
              float high = CollectionUtil.parseFloat((String)fd.get(15));
              float low = CollectionUtil.parseFloat((String)fd.get(16));
              if (date != null) {
                ticker.update(TickType.LAST_TIMESTAMP, date.getTime());
              }
              ticker.update(TickType.BID_PRICE, bid);
              ticker.update(TickType.ASK_PRICE, ask);
              ticker.update(TickType.HIGH, high);
              ticker.update(TickType.LOW, low);
              instruments.add(ticker);
            }
          }
        }
      }
      updatePipCosts();
    }
    catch (Exception e)
    {
      CollectionUtil.log.warning("FXCMPoller::initTickerData() " + data);
      e.printStackTrace();
    }
  }
  
  /**
   * Recomputes the pip cost of every loaded ticker in the currency from ServiceHome; an exception
   * ends the rest of the pass and is only printed.
   */
  private void updatePipCosts()
  {
    try
    {
      List<LiveTicker> ts = LiveTicker.getAllLoaded();
      for (LiveTicker ticker : ts)
      {
        // XAU/USD, XAG/USD and JPN225 keep the pip cost they already have; a ticker of no symbol
        // (a blank instrument) has none to compute.
        String symbol = ticker.getSymbol(Enums.ServiceType.FXCM);
        if (symbol != null && !CollectionUtil.isOneOf(symbol.toUpperCase(), new String[] { "XAU/USD", "XAG/USD", "JPN225" })) {
          ticker.setPipCost(pipValue(ticker, ServiceHome.getBaseCurrency()));
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Converts one pip of the ticker into baseCurrency. A non-CFD takes its quote currency from the
   * symbol after position 4, a CFD its ticker currency. A symbol ending in the base currency uses
   * 1; otherwise the mid of quote/base is used, or 1 over the mid of base/quote, or 1 when neither
   * ticker is returned. Example: EUR/JPY with base USD, no JPY/USD ticker and USD/JPY at mid 150
   * gives 1/150, about 0.00667, then divided by a positive P/L divisor. Rates above 100000 give 0.
   */
  static float pipValue(LiveTicker ticker, String baseCurrency)
  {
    String alt = "";
    
    String symbol = ticker.getSymbol();
    if (ticker.getInstrumentType() != Enums.InstrumentType.CFD) {
      if (symbol.length() > 5) {
        alt = symbol.substring(4);
      }
    } else if (!CollectionUtil.isEmpty(ticker.getCurrency())) {
      alt = ticker.getCurrency();
    }
    float ask = 1.0F;
    if (symbol.endsWith(baseCurrency))
    {
      ask = 1.0F;
    }
    else
    {
      LiveTicker pt = LiveTicker.get(MWInstrument.get(alt + "/" + baseCurrency, Enums.ServiceType.FXCM));
      if (pt != null)
      {
        ask = (pt.getBidPrice() + pt.getAskPrice()) / 2.0F;
      }
      else
      {
        LiveTicker inverse = LiveTicker.get(MWInstrument.get(baseCurrency + "/" + alt, Enums.ServiceType.FXCM));
        if (inverse != null) {
          ask = 1.0F / ((inverse.getBidPrice() + inverse.getAskPrice()) / 2.0F);
        }
      }
    }
    if (ask > 100000.0F) {
      return 0.0F;
    }
    if (ticker.getPLDivisor() > 0.0D) {
      return ask / (float)ticker.getPLDivisor();
    }
    return ask;
  }
  
  /**
   * Reads the instrument list of an h message (field 146): each group registers its offer id, from
   * 9000 or else 9005, with its symbol and defines the instrument with currency 15, digits 9001
   * and pip size 9002. The 9016 groups then set the base currency on all accounts and AppSettings,
   * the base unit size and the trailing stop minimum.
   */
  private void processInstrumentHeaders(Element msg)
  {
    Element field = XmlUtil.findField("n", "146", msg);
    if (field == null)
    {
      CollectionUtil.log.warning("Instrument headers not found(2)!!!");
      return;
    }
    List<Element> children = XmlUtil.getChildren("g", field);
    for (Element child : children)
    {
      String symbol = XmlUtil.getFieldValue("n", "55", child);
      symbol = CollectionUtil.trim(symbol);
      
      String id = XmlUtil.getFieldValue("n", "9000", child);
      id = CollectionUtil.trim(id);
      if (CollectionUtil.isEmpty(id))
      {
        id = XmlUtil.getFieldValue("n", "9005", child);
        id = CollectionUtil.trim(id);
      }
      if ((!CollectionUtil.isEmpty(id)) && 
        (!CollectionUtil.isEmpty(symbol))) {
        registerSymbol(id, symbol);
      }
      String currency = XmlUtil.getFieldValue("n", "15", child);
      currency = CollectionUtil.trim(currency);
      

      int digits = CollectionUtil.parseInt(XmlUtil.getFieldValue("n", "9001", child));
      double pipSize = CollectionUtil.parseDouble(XmlUtil.getFieldValue("n", "9002", child));
      defineInstrument(symbol, id, currency, digits, pipSize);
    }
    field = XmlUtil.findField("n", "9016", msg);
    children = XmlUtil.getChildren("g", field);
    for (Element child : children)
    {
      String name = XmlUtil.getFieldValue("n", "9017", child);
      name = CollectionUtil.trim(name);
      if (CollectionUtil.isEqual(name, "BASE_CRNCY"))
      {
        String baseCrncy = XmlUtil.getFieldValue("n", "9018", child);
        baseCrncy = CollectionUtil.trim(baseCrncy);
        baseCurrency = baseCrncy;
        for (Account account : (List<Account>)session.getAccounts()) {
          account.setBaseCurrency(baseCurrency);
        }
        AppSettings.setBaseCurrency(baseCurrency);
      }
      else if (CollectionUtil.isEqual(name, "BASE_UNIT_SIZE"))
      {
        baseUnitSize = CollectionUtil.parseInt(XmlUtil.getFieldValue("n", "9018", child));
      }
      else if (CollectionUtil.isEqual(name, "TRAILING_STOP_MIN"))
      {
        trailingStopMin = CollectionUtil.parseInt(XmlUtil.getFieldValue("n", "9018", child));
      }
    }
  }
  
  // minimum tick for the given number of decimal digits
  static double getMinTick(int digits)
  {
    switch (digits)
    {
    case 0: 
      return 1.0D;
    case 1: 
      return 0.1D;
    case 2: 
      return 0.01D;
    case 3: 
      return 0.001D;
    case 4: 
      return 0.0001D;
    case 5: 
      return 0.00001D;
    case 6: 
      return 0.000001D;
    case 7: 
      return 0.0000001D;
    case 8: 
      return 0.00000001D;
    case 9: 
      return 0.000000001D;
    case 10: 
      return 0.0000000001D;
    }
    // Digits outside 0 to 10 fall back to 0.01.
    return 0.01D;
  }
  
  /**
   * Resolves an offer id to a ticker through symbolsById and the instrument of this session's
   * service type; null when the id is unknown or no such instrument exists.
   */
  private LiveTicker getTickerForId(String id)
  {
    String symbol = (String)symbolsById.get(id);
    if (CollectionUtil.isEmpty(symbol)) {
      return null;
    }
    MWInstrument inst = MWInstrument.get(CollectionUtil.trim(symbol), session.getServiceType());
    if (inst == null) {
      return null;
    }
    return LiveTicker.get(inst);
  }
  
  /**
   * Derives instrument parameters and hands them to the session. A symbol with a slash after its
   * first character is a cash pair with a pip of ten ticks, e.g. 5 digits give tick 0.00001 and
   * pip 0.0001; others are CFDs with pip size 1, so the pip size passed in is always replaced. CFD
   * point value is 10 for USOIL and UKOIL, 0.01 for JPN225, 1 for SPX500 and USDOLLAR, else 0.1.
   * An empty currency becomes USD.
   */
  private void defineInstrument(String symbol, String id, String currency, int digits, double pipSize)
  {
    MWInstrument inst = MWInstrument.get(symbol, session.getServiceType());
    double minTick = getMinTick(digits);
    double plDivisor = 1.0D;
    double pointValue = 0.1D;
    if (CollectionUtil.isEmpty(currency)) {
      currency = "USD";
    }
    Enums.InstrumentType type = Enums.InstrumentType.CFD;
    if (symbol.indexOf('/') > 0) {
      type = Enums.InstrumentType.CASH;
    }
    if (type == Enums.InstrumentType.CFD) {
      pipSize = 1.0D;
    } else if (type == Enums.InstrumentType.CASH) {
      pipSize = CollectionUtil.round(minTick * 10.0D, 8);
    }
    if (CollectionUtil.isOneOf(symbol.toUpperCase(), new String[] { "USOIL", "UKOIL" })) {
      pointValue = 10.0D;
    } else if (CollectionUtil.isOneOf(symbol.toUpperCase(), new String[] { "JPN225" })) {
      pointValue = 0.01D;
    } else if (CollectionUtil.isOneOf(symbol.toUpperCase(), new String[] { "SPX500", "USDOLLAR" })) {
      pointValue = 1.0D;
    }
    // One the program knows (from the store) is offered by this session all the same.
    if (inst != null) {
      session.addInstrument(new InstrumentDef(type, symbol, null, currency, "FXCM", minTick, pipSize, null, null));
    }
    // A new instrument's definition gets the session's data directory and either its point value
    // (CFD) or a P/L divisor and price magnifier of 1 (cash) before the session adds it.
    if (inst == null)
    {
      InstrumentDef def = new InstrumentDef(type, symbol, null, currency, "FXCM", minTick, pipSize, null, null);
      

      def.setDataDirectory(session.getDataDirectory());
      if (type == Enums.InstrumentType.CFD) {
        def.setPointValue(pointValue);
      } else {
        def.setPLDivisor(plDivisor);
        def.setPriceMagnifier(plDivisor);
      }
      session.addInstrument(def);
    }
    else if ((type == Enums.InstrumentType.CFD) && (inst.getPointValue() == 0.0D))
    {
      // A known CFD is only updated while it has no point value yet, so values already set are
      // kept.
      inst.setPointSize(pipSize);
      inst.setMinTick(minTick);
      inst.setPointValue(pointValue);
      try
      {
        CollectionUtil.log.info("Updating Instrument: " + symbol + " point size:" + pipSize + " min tick: " + minTick + " plDivisor: " + plDivisor + " currency: " + currency + " ID: " + id);
        

        MWInstrument.update(inst);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Parses instrument rows: field 0 offer id, 9 symbol, 10 currency (for pairs, the part of
   * SymbolUtil.toForexPair after three characters), 12 digits, 13 pip size, 4 and 5 buy and sell
   * roll, 15 and 16 bid and ask adjustments, 17 margin requirement. A valid row registers the
   * symbol, stores its spread adjustment, defines the instrument, then looks it up again, since
   * defineInstrument() may just have created it, and updates the ticker.
   */
  private void processInstrumentData2(String data)
  {
    try
    {
      BufferedReader reader = new BufferedReader(new StringReader(data));
      String line = reader.readLine();
      while (line != null)
      {
        List<String> fd = CollectionUtil.split(line, ';');
        // The next line is read up front so the loop advances even when a row is rejected.
        String origLine = line;
        line = reader.readLine();
        line = CollectionUtil.trim(line);
        

        String symbol = (String)fd.get(9);
        String currency = (String)fd.get(10);
        if (symbol.indexOf('/') > 0) {
          currency = SymbolUtil.toForexPair(symbol).substring(3);
        }
        String id = (String)fd.get(0);
        if ((!CollectionUtil.isEmpty(id)) && (!CollectionUtil.isEmpty(symbol)))
        {
          registerSymbol(id, symbol);
          
          SymbolAdjust sa = new SymbolAdjust(id, symbol, CollectionUtil.parseFloat((String)fd.get(15)), CollectionUtil.parseFloat((String)fd.get(16)));
          

          spreadAdjustments.put(id, sa);
          MWInstrument inst = MWInstrument.get(symbol, session.getServiceType());
          int digits = CollectionUtil.parseInt((String)fd.get(12));
          double pipSize = CollectionUtil.parseDouble((String)fd.get(13));
          defineInstrument(symbol, id, currency, digits, pipSize);
          
          inst = MWInstrument.get(symbol, session.getServiceType());
          if (inst != null)
          {
            LiveTicker ticker = LiveTicker.get(inst);
            if (ticker != null)
            {
              float rollS = CollectionUtil.parseFloat((String)fd.get(5));
              float rollB = CollectionUtil.parseFloat((String)fd.get(4));
              float mmr = CollectionUtil.parseFloat((String)fd.get(17));
              // For pairs other than XAU/USD and XAG/USD the margin figure is multiplied by 10000
              // before publishing, e.g. 0.02 becomes 200.
              if ((ticker.getInstrumentType() != Enums.InstrumentType.CFD) && 
                (!CollectionUtil.isOneOf(symbol, new String[] { "XAU/USD", "XAG/USD" })))
              {
                mmr *= 10000.0F;
                ticker.update(TickType.MMR, mmr);
              }
              ticker.update(TickType.ROLL_S, rollS);
              ticker.update(TickType.ROLL_B, rollB);
            }
          }
        }
        else
        {
          CollectionUtil.log.warning("processInstrumentData() invalid instrument: " + origLine);
        }
      }
    }
    catch (Exception e)
    {
      CollectionUtil.log.warning("FXCMPoller::processInstrumentData() " + data);
      e.printStackTrace();
    }
  }
  
  /**
   * Scans setting lines: TP_172;N; and TP_94;N; set two flags, BASE_CRNCY; sets the base currency
   * on all accounts and AppSettings, BASE_UNIT_SIZE; sets the unit size. Net orders are enabled
   * when both flags are seen, or when the base currency is USD and either one is, and each
   * non-hedging account then follows netOrdersEnabled. Nothing in this class sets netOrdersEnabled
   * back to false.
   */
  private void processAccountSettings2(String data)
  {
    try
    {
      boolean hasNetPosition = false;
      boolean hasNetAct = false;
      BufferedReader reader = new BufferedReader(new StringReader(data));
      String line = reader.readLine();
      while ((line != null))
      {
        if (line.startsWith("CONNECTION_NAME")) {
          CollectionUtil.log.info(line);
        } else if (line.startsWith("TP_172")) {
          CollectionUtil.log.info(line);
        } else if (line.startsWith("TP_94")) {
          CollectionUtil.log.info(line);
        }
        // The finally block reads the next line, so the continue statements below still advance
        // the loop instead of repeating a line.
        try
        {
          if (line.startsWith("TP_172;N;"))
          {
            hasNetPosition = true;
          }
          else if (line.startsWith("TP_94;N;"))
          {
            hasNetAct = true;
          }
          else if (line.startsWith("BASE_CRNCY;"))
          {
            List<String> fd = CollectionUtil.split(line, ';');
            if (fd.size() < 2) {
              continue;
            }
            baseCurrency = ((String)fd.get(1));
            for (Account account : (List<Account>)session.getAccounts()) {
              account.setBaseCurrency(baseCurrency);
            }
            AppSettings.setBaseCurrency(baseCurrency);
          }
          else if (line.startsWith("BASE_UNIT_SIZE;"))
          {
            List<String> fd = CollectionUtil.split(line, ';');
            if (fd.size() < 2) {
              continue;
            }
            baseUnitSize = CollectionUtil.parseInt((String)fd.get(1));
          }
        }
        finally
        {
          line = reader.readLine();
          line = CollectionUtil.trim(line);
        }
      }
      // The USD test below uses the last base currency set, whether by this payload or earlier.
      if ((hasNetPosition) && (hasNetAct))
      {
        CollectionUtil.log.info("FXCMPoller::processAccountSettings() setNetOrders() true");
        netOrdersEnabled = true;
      }
      else if ((CollectionUtil.isEqual(baseCurrency, "USD")) && ((hasNetPosition) || (hasNetAct)))
      {
        CollectionUtil.log.info("FXCMPoller::processAccountSettings() setNetOrders() true");
        netOrdersEnabled = true;
      }
      else
      {
        CollectionUtil.log.info("FXCMPoller::processAccountSettings() setNetOrders() false");
      }
      for (Account account : (List<Account>)session.getAccounts()) {
        account.setNetOrders((!account.isHedging()) && (netOrdersEnabled));
      }
    }
    catch (Exception e)
    {
      CollectionUtil.log.warning("FXCMPoller::processAccountSettings() " + data);
      e.printStackTrace();
    }
  }
  
  /**
   * Returns the value of the group named DAS in the 9016 list, with one leading 0 removed and then
   * trimmed, or an empty string with a warning when there is no such group; callers treat empty as
   * no payload.
   */
  private String extractData2(Element msg)
  {
    Element field = XmlUtil.findField("n", "9016", msg);
    List<Element> gis = XmlUtil.getChildren("g", field);
    for (Element gi : gis)
    {
      String name = XmlUtil.getFieldValue("n", "9017", gi);
      if (CollectionUtil.isEqual(name, "DAS"))
      {
        String dat = XmlUtil.getFieldValue("n", "9018", gi);
        if (dat.startsWith("0")) {
          dat = dat.substring(1);
        }
        dat = CollectionUtil.trim(dat);
        return dat;
      }
    }
    CollectionUtil.log.warning("FXCMPoller::extractData() data not found!");
    return "";
  }
  
  private String findOrderId(List<Element> gis)
  {
    for (Element gi : gis)
    {
      String name = XmlUtil.getFieldValue("n", "9017", gi);
      if (CollectionUtil.isEqualIgnoreCase(name, "ORDERID"))
      {
        String value = XmlUtil.getFieldValue("n", "9018", gi);
        return value;
      }
    }
    return null;
  }
  
  private String findQid(List<Element> gis)
  {
    for (Element gi : gis)
    {
      String name = XmlUtil.getFieldValue("n", "9017", gi);
      if (CollectionUtil.isEqualIgnoreCase(name, "QID"))
      {
        String value = XmlUtil.getFieldValue("n", "9018", gi);
        return value;
      }
    }
    return null;
  }
  
  /**
   * Splits the text of field 58 into lines and routes each by prefix: OFFER quotes, ORDER updates,
   * ACCT balances and INSTRMT instrument updates are applied, TRADE and CLSDTRADE are logged and
   * TPOFFER does nothing. Lines starting with 0; or ALPOFFER, and empty lines, are dropped
   * silently. An exception in one line ends the rest of the message.
   */
  private void processLiveData2(Element msg)
  {
    if (msg == null) {
      return;
    }
    String data = XmlUtil.getFieldValue("n", "58", msg);
    try
    {
      BufferedReader reader = new BufferedReader(new StringReader(data));
      
      String line = reader.readLine();
      line = CollectionUtil.trim(line);
      while (line != null)
      {
        // The prefixes can be tested in any order, since TPOFFER doesn't start with OFFER and
        // CLSDTRADE doesn't start with TRADE.
        if (line.startsWith("OFFER")) {
          processOffer(line);
        } else if (line.startsWith("TPOFFER")) {
          processTpOffer(line);
        } else if (line.startsWith("ORDER")) {
          processOrderUpdate(line);
        } else if (line.startsWith("TRADE")) {
          logTrade(line);
        } else if (line.startsWith("CLSDTRADE")) {
          logClosedTrade(line);
        } else if (line.startsWith("ACCT")) {
          processAccountUpdate(line);
        } else if (line.startsWith("INSTRMT")) {
          processInstrument(line);
        } else if ((!line.startsWith("0;")) && (!line.startsWith("ALPOFFER")) && (!CollectionUtil.isEmpty(line))) {
          CollectionUtil.log.warning("Unhandled live data: <" + line + ">");
        }
        line = reader.readLine();
        line = CollectionUtil.trim(line);
      }
    }
    catch (Exception e)
    {
      CollectionUtil.log.warning("FXCMPoller::processLiveData() " + data);
      e.printStackTrace();
    }
  }
  
  private void processTpOffer(String line) {}
  
  /**
   * Applies one live ORDER line; most fields sit two positions later than in the snapshot rows
   * read by fillOrderDetails2(), e.g. order id 2, request id 4, type 34, status 35. The order is
   * found by id, then by request id among pending orders, then among children of the order named
   * in field 47 with the same type, and is otherwise created; a created order enters the directory
   * only when its status isn't C, R, T or S.
   */
  private void processOrderUpdate(String line)
  {
    List<String> fd = CollectionUtil.split(line, ';');
    

    CollectionUtil.log.info(line);
    String status = (String)fd.get(35);
    // Statuses outside this list end processing with a warning before any lookup.
    if (!CollectionUtil.isOneOf(status, new String[] { "W", "C", "F", "R", "S", "P", "E", "T", "U", "Y", "-" }))
    {
      CollectionUtil.log.warning("Unhandled Order Status: " + status);
      return;
    }
    String orderId = (String)fd.get(2);
    LiveTicker ticker = getTickerForId((String)fd.get(14));
    String qid = (String)fd.get(4);
    String openClose = (String)fd.get(15);
    String tradeId = (String)fd.get(47);
    if (ticker == null)
    {
      CollectionUtil.log.warning("FXCMPoller::order() id not mapped: " + (String)fd.get(14));
      
      return;
    }
    String accountId = (String)fd.get(13);
    String type = (String)fd.get(34);
    boolean pending = false;
    boolean isNew = false;
    MWOrder order = OrderDirectory.findOrder(orderId);
    if (order == null)
    {
      order = (MWOrder)pendingOrders.get(qid);
      if (order != null)
      {
        pending = true;
      }
      else
      {
        Enums.OrderAction action = CollectionUtil.isEqual(openClose, "B") ? Enums.OrderAction.BUY : Enums.OrderAction.SELL;
        Enums.OrderType orderType = convertOrderType2(type);
        

        // a child of a known parent with the same type takes over this update
        MWOrder tmpOrder = null;
        if (OrderDirectory.findOrder(tradeId) != null)
        {
        
          for (Iterator iterator = OrderDirectory.findChildOrders(tradeId).iterator(); iterator.hasNext();)
          {
            tmpOrder = (MWOrder)iterator.next();
            if (tmpOrder.getType() == orderType)
            {
              order = tmpOrder;
              pending = true;
              break;
            }
          }
        }
        if (order == null)
        {
          order = new MWOrder(
          
            accountId, 
            orderId, 
            ticker, 
            action, 
            convertOrderType2(type), 
            null);
          if (!CollectionUtil.isOneOf(status, new String[] { "C", "R", "T", "S" })) {
            isNew = true;
          }
        }
      }
    }
    // A repeated C for an order already cancelled, or an S while a cancel is in progress or done,
    // is ignored so the order's state isn't changed back.
    if (CollectionUtil.isEqual(status, "C")) {
      if (order.isCancelled())
      {
        CollectionUtil.log.warning("FXCMPoller::order() order already cancelled, ignore C state");
        return;
      }
    }
    if (CollectionUtil.isEqual(status, "S")) {
      if ((order.isCancelInProgress()) || (order.isCancelled()))
      {
        CollectionUtil.log.warning("FXCMPoller::order() order cancel is in progress (or cancelled), ignore S state");
        return;
      }
    }
    String entryPriceStr = (String)fd.get(45);
    String toNettingStr = (String)fd.get(54);
    String stopPips = (String)fd.get(48);
    boolean entryPrice = CollectionUtil.isEqual(entryPriceStr, "Y");
    boolean toNetting = CollectionUtil.isEqual(toNettingStr, "Y");
    int qty = CollectionUtil.parseInt((String)fd.get(16));
    String posId = (String)fd.get(11);
    String dateStr = (String)fd.get(6);
    Date date = parseTime(dateStr);
    float price = CollectionUtil.parseFloat((String)fd.get(9));
    String posCloseStr = (String)fd.get(17);
    String tif = (String)fd.get(31);
    int trailRange = CollectionUtil.parseInt((String)fd.get(29));
    float fillPrice = CollectionUtil.parseFloat((String)fd.get(43));
    int filled = CollectionUtil.parseInt((String)fd.get(40));
    order.setEntryOrder((CollectionUtil.isEqual(posCloseStr, "O")) && (entryPrice));
    order.setNetClose(toNetting);
    order.setAccountID(accountId);
    order.setTradeId(posId);
    order.setQuantity(qty);
    if (CollectionUtil.isEqual(tif, "IOC")) {
      order.setTif(Enums.TIF.IOC);
    } else if (CollectionUtil.isEqual(tif, "FOC")) {
      order.setTif(Enums.TIF.FOC);
    } else if (CollectionUtil.isEqual(tif, "DAY")) {
      order.setTif(Enums.TIF.DAY);
    } else if (CollectionUtil.isEqual(tif, "GTC")) {
      order.setTif(Enums.TIF.GTC);
    } else {
      CollectionUtil.log.warning("Unknown order tif: " + tif);
      order.setTif(Enums.TIF.GTC);
    }
    if ((CollectionUtil.isEqual(type, "L")) || (CollectionUtil.isEqual(type, "LE")))
    {
      order.setType(Enums.OrderType.LMT);
      if ((CollectionUtil.isEmpty(stopPips)) || (entryPrice))
      {
        order.setUsePips(false);
        order.setLimitPrice(price);
      }
      else
      {
        order.setUsePips(true);
        float p = CollectionUtil.parseFloat(stopPips);
        if (p < 0.0F) {
          p *= -1.0F;
        }
        order.setLimitPrice(p);
      }
    }
    else if ((CollectionUtil.isEqual(type, "S")) || (CollectionUtil.isEqual(type, "SE")))
    {
      order.setType(Enums.OrderType.STP);
      if ((CollectionUtil.isEmpty(stopPips)) || (entryPrice))
      {
        order.setUsePips(false);
        order.setAuxPrice(price);
      }
      else
      {
        order.setUsePips(true);
        float p = CollectionUtil.parseFloat(stopPips);
        if (p > 0.0F) {
          p *= -1.0F;
        }
        order.setAuxPrice(p);
      }
    }
    else if (CollectionUtil.isEqual(type, "CM"))
    {
      // CM and OM both become market orders; unlike fillOrderDetails2(), OM here doesn't store the
      // price.
      order.setType(Enums.OrderType.MKT);
    }
    else if (CollectionUtil.isEqual(type, "OM"))
    {
      order.setType(Enums.OrderType.MKT);
    }
    else if ((CollectionUtil.isEqual(type, "ST")) || (CollectionUtil.isEqual(type, "STE")))
    {
      order.setType(Enums.OrderType.TRAIL);
      if ((!CollectionUtil.isEmpty(stopPips)) && (!entryPrice))
      {
        order.setUsePips(true);
        float p = CollectionUtil.parseFloat(stopPips);
        if (p > 0.0F) {
          p *= -1.0F;
        }
        order.setAuxPrice(p);
      }
      else
      {
        order.setUsePips(false);
        order.setAuxPrice(price);
      }
      order.setTrailFixed(trailRange > 1);
      order.setTrailPoints(trailRange);
    }
    else
    {
      CollectionUtil.log.warning("Unknown order type: " + type);
    }
    // W, P, E, U, Y, - and S count as submitted, C, R and T as cancelled, and F as filled, with
    // filled quantity from field 40, fill price from 43 and fill time from the line's date.
    if (CollectionUtil.isOneOf(status, new String[] { "W", "P", "E", "U", "Y", "-" }))
    {
      order.setStatus(Enums.OrderStatus.SUBMITTED);
    }
    else if (CollectionUtil.isOneOf(status, new String[] { "C", "R", "T" }))
    {
      order.setStatus(Enums.OrderStatus.CANCELED);
    }
    else if (CollectionUtil.isOneOf(status, new String[] { "F" }))
    {
      order.setStatus(Enums.OrderStatus.FILLED);
      order.setFilled(filled);
      order.setLastFillPrice(fillPrice);
      order.setAvgFillPrice(fillPrice);
      if (date != null) {
        order.setLastFillTime(date.getTime());
      }
    }
    else if (CollectionUtil.isOneOf(status, new String[] { "S" }))
    {
      order.setStatus(Enums.OrderStatus.SUBMITTED);
    }
    else
    {
      order.setStatus(Enums.OrderStatus.SUBMITTED);
      CollectionUtil.log.warning("Unknown order status: " + status);
    }
    order.setOrderDate(date);
    if (!order.isEntryOrder()) {
      order.setOCAId(posId);
    }
    if (!CollectionUtil.isEmpty(tradeId)) {
      if (order.isEntryOrder()) {
        order.setOCAId(tradeId);
      } else {
        order.setParentId(tradeId);
      }
    }
    // A pending or inherited child order takes the server's order id; a created order is
    // registered only when flagged new.
    if (pending) {
      OrderDirectory.assignNewOrderId(order, orderId);
    } else if (isNew) {
      OrderDirectory.createOrder(order);
    }
    pendingOrders.remove(qid);
    if (order.hasParent())
    {
      MWOrder parentOrder = order.getParentOrder();
      if (parentOrder != null) {
        parentOrder.setChildOrder(order);
      }
    }
    else
    {
      order.resolveClosingOrders();
    }
    // The directory is then told the outcome under the server's order id: cancelled, filled or
    // modified.
    switch (order.getStatus())
    {
    case CANCELED: 
      OrderDirectory.cancelOrder(orderId);
      break;
    case FILLED: 
      order.setFilled(filled);
      OrderDirectory.orderFilled(orderId);
      break;
    default: 
      OrderDirectory.orderModified(orderId);
      break;
    }
    resolvePosition(order);
    // S updates change the order without waking a waiter.
    if (!CollectionUtil.isEqual(status, "S")) {
      notifyOrder(order, qid);
    }
  }
  
  /**
   * Links an order to the position named by its trade id, as its limit order or else as its
   * stop/trail order, and links net-close orders to the position summary of their instrument and
   * account. A missing summary is only logged.
   */
  private void resolvePosition(MWOrder order)
  {
    if (order == null) {
      return;
    }
    Position pos = PositionDirectory.find(order.getTradeId());
    if (pos != null) {
      if (order.isLimit()) {
        pos.setLimitOrder(order);
      } else {
        pos.setStopTrailOrder(order);
      }
    }
    if (order.isNetClose())
    {
      PositionSummary sum = PositionDirectory.getSummary(order.getInstrument(), order.getAccountID());
      if (sum == null)
      {
        CollectionUtil.log.severe("FXCMPoller::resolvePosition summary not found for instrument: " + order.getInstrument().getSymbol(session.getServiceType()));
      }
      else if (order.isLimit()) {
        sum.setNetLimitOrder(order);
      } else {
        sum.setNetStopTrailOrder(order);
      }
    }
  }
  
  /**
   * Applies an INSTRMT line: symbol field 11, offer id 2, rolls 6 and 7, margin requirement 19. An
   * unknown instrument ends the method before the symbol is registered. The margin is multiplied
   * by 10000 as in processInstrumentData2(), but only when the field is numeric.
   */
  private void processInstrument(String line)
  {
    List<String> fd = CollectionUtil.split(line, ';');
    String symbol = CollectionUtil.trim((String)fd.get(11));
    String id = CollectionUtil.trim((String)fd.get(2));
    MWInstrument inst = MWInstrument.get(symbol, session.getServiceType());
    if (inst == null) {
      return;
    }
    LiveTicker ticker = LiveTicker.get(inst);
    

    float rollS = CollectionUtil.parseFloat((String)fd.get(7));
    float rollB = CollectionUtil.parseFloat((String)fd.get(6));
    if ((ticker.getInstrumentType() != Enums.InstrumentType.CFD) && 
      (!CollectionUtil.isOneOf(symbol, new String[] { "XAU/USD", "XAG/USD" })) && 
      (CollectionUtil.isNumber(fd.get(19))))
    {
      float mmr = CollectionUtil.parseFloat((String)fd.get(19));
      mmr *= 10000.0F;
      ticker.update(TickType.MMR, mmr);
    }
    ticker.update(TickType.ROLL_S, rollS);
    ticker.update(TickType.ROLL_B, rollB);
    
    registerSymbol(id, symbol);
  }
  
  private void logTrade(String line)
  {
    CollectionUtil.log.warning(line);
  }
  
  private void logClosedTrade(String line)
  {
    CollectionUtil.log.warning(line);
  }
  
  /**
   * Updates balance, cash, used and available margin of an account loaded by
   * processAccountInfo2(), found by the number in field 9; unknown numbers are logged and ignored.
   * Equity isn't changed here.
   */
  private void processAccountUpdate(String line)
  {
    List<String> fd = CollectionUtil.split(line, ';');
    String accountNumber = (String)fd.get(9);
    FXCMAccount account = (FXCMAccount)accountsByNumber.get(accountNumber);
    if (account == null)
    {
      CollectionUtil.log.severe("Account not found!!! " + accountNumber);
      return;
    }
    account.setBalance(CollectionUtil.parseDouble((String)fd.get(6)));
    account.setCashBalance(CollectionUtil.parseDouble((String)fd.get(6)));
    account.setUsedMargin(CollectionUtil.parseDouble((String)fd.get(18)));
    account.setAvailableMargin(CollectionUtil.parseDouble((String)fd.get(7)));
  }
  
  /**
   * Turns one OFFER line into a published Quote: field 2 offer id, 6 time, 7 bid, 8 ask, 17 high,
   * 18 low, 19 volume. Spread adjustments are added before rounding, offers whose rounded bid or
   * ask fails validation are dropped, and a missing or malformed time falls back to server time.
   */
  private void processOffer(String line)
  {
    List<String> fd = CollectionUtil.split(line, ';');
    String id = (String)fd.get(2);
    LiveTicker ticker = getTickerForId(id);
    if (ticker == null) {
      return;
    }
    float bid = CollectionUtil.parseFloat((String)fd.get(7));
    float ask = CollectionUtil.parseFloat((String)fd.get(8));
    float high = CollectionUtil.parseFloat((String)fd.get(17));
    float low = CollectionUtil.parseFloat((String)fd.get(18));
    
    // the reported volume is cumulative, so only the increase since the last offer is used
    int vol = 0;
    if (fd.size() >= 20)
    {
      vol = CollectionUtil.parseInt((String)fd.get(19));
      Integer lastVol = (Integer)lastVolumes.get(id);
      // Example: previous 1200 and now 1500 give 300; the first offer, or one not above the last
      // value such as 50 after 1200, keeps its full value.
      lastVolumes.put(id, Integer.valueOf(vol));
      if ((lastVol != null) && (vol > lastVol.intValue())) {
        vol -= lastVol.intValue();
      }
    }
    SymbolAdjust sa = (SymbolAdjust)spreadAdjustments.get(id);
    if (sa != null)
    {
      bid += sa.getBidAdjustment();
      ask += sa.getAskAdjustment();
    }
    MWInstrument inst = ticker.getInstrument();
    
    Date date = parseTickTime((String)fd.get(6));
    if (date == null) {
      date = new Date(session.getServerTime());
    }
    float b = inst.round(bid);
    float a = inst.round(ask);
    if ((!inst.isValueValid(b)) || (!inst.isValueValid(a))) {
      return;
    }
    Quote quote = new Quote(inst);
    quote.bid = b;
    quote.ask = a;
    quote.high = inst.round(high);
    quote.low = inst.round(low);
    quote.lastSize = vol;
    quote.volume = vol;
    quote.time = date.getTime();
    

    // quotes more than an hour away from server time are not treated as realtime
    quote.realtime = true;
    long diff = date.getTime() - session.getServerTime();
    if (diff < 0L) {
      diff *= -1L;
    }
    if (diff > 3600000L) {
      quote.realtime = false;
    }
    // FXCM has no trades: its price is the rounded mid, as its history ticks and bars plot it, and
    // a realtime offer is its tick
    quote.price = inst.round((b + a) / 2.0F);
    quote.trade = quote.realtime;
    session.publishQuote(quote);
  }
  
  private boolean hasSyncWaiter(MWOrder order, String qid)
  {
    Object waiter = null;
    if (!CollectionUtil.isEmpty(qid)) {
      waiter = FXCMUtil.pendingOrderSync.get(qid);
    }
    if ((waiter == null) && (order != null))
    {
      waiter = FXCMUtil.pendingOrderSync.get(order);
      if (waiter == null) {
        waiter = FXCMUtil.pendingOrderSync.get(order.getOrderId());
      }
    }
    return waiter != null;
  }
  
  /**
   * Wakes all threads waiting on the sync object registered in FXCMUtil.pendingOrderSync, looked
   * up by request id, then by the order itself, then by its order id. With no registered object it
   * only logs.
   */
  private void notifyOrder(MWOrder order, String qid)
  {
    Object waiter = null;
    if (!CollectionUtil.isEmpty(qid)) {
      waiter = FXCMUtil.pendingOrderSync.get(qid);
    }
    if ((waiter == null) && (order != null))
    {
      waiter = FXCMUtil.pendingOrderSync.get(order);
      if (waiter == null) {
        waiter = FXCMUtil.pendingOrderSync.get(order.getOrderId());
      }
    }
    if (waiter == null)
    {
      CollectionUtil.log.warning("FXCMPoller::notifyOrder sync not found: " + qid + " order: " + order);
      return;
    }
    synchronized (waiter)
    {
      waiter.notifyAll();
    }
  }
  
  public boolean isPositionsLoaded()
  {
    return positionsLoaded;
  }
  
  /**
   * Ids of history requests already answered; processResponse2() uses this and completedTickIds to
   * stay quiet about later replies with the same id.
   */
  private List completedHistoryIds = Collections.synchronizedList(new ArrayList());
  /**
   * History requests by request id; an entry is removed when its reply is parsed, and its
   * DataRequest is then notified.
   */
  private Map pendingDataRequests = Collections.synchronizedMap(new HashMap());
  private List completedTickIds = Collections.synchronizedList(new ArrayList());
  private Map pendingTickRequests = Collections.synchronizedMap(new HashMap());
  /**
   * Bid and ask adjustments by offer id, filled from instrument data and added to prices in
   * processOffer(), processHistoricalData2() and processTickData2().
   */
  private Map spreadAdjustments = Collections.synchronizedMap(new HashMap());
  private Session2 session;
  /**
   * The two compact formats are shared, so parseTime() and parseTickTime() use them only inside
   * blocks synchronized on the formatter.
   */
  private SimpleDateFormat compactTickTimeFormat;
  private SimpleDateFormat compactTimeFormat;
  private SimpleDateFormat timestampFormatMillis;
  private SimpleDateFormat timestampFormat;
  /**
   * Last run of the once-a-minute trader query and pip cost update.
   */
  private long lastSummaryTime = 0L;
  /**
   * Time a PeriodicSync was last queued.
   */
  long lastRequestTime = 0L;
  private int errorCount = 0;
  /**
   * pollOnce() does nothing before this time; 0 means no backoff.
   */
  private long retryAfter = 0L;
  /**
   * Current backoff delay, doubled on every tenth error and reset to 1000 ms by resetErrors().
   */
  private long retryDelayMs = 1000L;
  private long lastSessionRefresh;
  /**
   * Set by processAccountSettings2(); drives net orders on accounts and the net order lookup in
   * processPositions2().
   */
  private boolean netOrdersEnabled = false;
  private boolean positionsLoaded = false;
  /**
   * Orders awaiting a server id, keyed by request id; an entry is removed once a snapshot row or
   * live update with that request id is applied.
   */
  public Map pendingOrders = new HashMap();
  public List pendingOrderList = new ArrayList();
  /**
   * Accounts by account number, rebuilt by processAccountInfo2() and read by
   * processAccountUpdate().
   */
  public Map accountsByNumber = new HashMap();
  /**
   * Default until a BASE_CRNCY value arrives in settings or instrument headers.
   */
  public String baseCurrency = "USD";
  public int baseUnitSize = 10000;
  public int trailingStopMin = 10;
  /**
   * Offer id to upper-cased symbol, and its reverse below; registerSymbol() writes both.
   */
  public Map symbolsById;
  public Map idsBySymbol;
  /**
   * Last cumulative volume per offer id, used by processOffer() to turn the reported volume into a
   * delta.
   */
  private Map lastVolumes = Collections.synchronizedMap(new HashMap());
  /**
   * Offer ids subscribed by requestLiveData2(); blocks duplicate subscribes and limits
   * cancelLiveData2() to these offers.
   */
  private Set subscribedOffers = Collections.synchronizedSet(new HashSet());
  /**
   * One queue shared by all pollers, created by startQueue() and dropped by stopQueue().
   */
  private static TaskQueue requestQueue;
  
  /**
   * Creates the queue and runs it on a new thread unless one already exists.
   */
  public static void startQueue()
  {
    if (requestQueue != null) {
      return;
    }
    requestQueue = new TaskQueue(10, "FXCMPollQueue - ");
    new Thread(requestQueue).start();
  }
  
  /**
   * Shuts the queue down and clears the field, so a later startQueue() creates a fresh one.
   */
  public static void stopQueue()
  {
    if (requestQueue == null) {
      return;
    }
    requestQueue.shutdown();
    requestQueue = null;
  }
  
  /**
   * The three U54 templates differ only in the MessageFlags value; CollectionUtil.replace fills
   * $REQUEST_ID$, $SESSION_ID$ and $SERVER$ in each.
   */
  private static String ordersRequestTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><fxmsg v=\"pdas\"><m t=\"U54\" q=\"0\"><f n=\"112\">$REQUEST_ID$</f><f n=\"336\">FXCM</f><f n=\"35\">U54</f><f n=\"625\">$SERVER$</f><l n=\"9016\"><g><f n=\"9017\">BrcastID</f><f n=\"9018\">0</f></g><g><f n=\"9017\">MsgID</f><f n=\"9018\">0</f></g><g><f n=\"9017\">MailID</f><f n=\"9018\">0</f></g><g><f n=\"9017\">TimeOut</f><f n=\"9018\" t=\"i\">3000</f></g><g><f n=\"9017\">MessageFlags</f><f n=\"9018\" t=\"l\">0</f></g></l><f n=\"9028\">0</f><f n=\"SID\">$SESSION_ID$</f><f n=\"WaitTime\" t=\"i\">3000</f></m></fxmsg>";
  private static String positionsRequestTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><fxmsg v=\"pdas\"><m t=\"U54\" q=\"0\"><f n=\"112\">$REQUEST_ID$</f><f n=\"336\">FXCM</f><f n=\"35\">U54</f><f n=\"625\">$SERVER$</f><l n=\"9016\"><g><f n=\"9017\">BrcastID</f><f n=\"9018\">0</f></g><g><f n=\"9017\">MsgID</f><f n=\"9018\">0</f></g><g><f n=\"9017\">MailID</f><f n=\"9018\">0</f></g><g><f n=\"9017\">TimeOut</f><f n=\"9018\" t=\"i\">3000</f></g><g><f n=\"9017\">MessageFlags</f><f n=\"9018\" t=\"l\">1022</f></g></l><f n=\"9028\">0</f><f n=\"SID\">$SESSION_ID$</f><f n=\"WaitTime\" t=\"i\">3000</f></m></fxmsg>";
  private static String accountRequestTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><fxmsg v=\"pdas\"><m t=\"U54\" q=\"0\"><f n=\"112\">$REQUEST_ID$</f><f n=\"336\">FXCM</f><f n=\"35\">U54</f><f n=\"625\">$SERVER$</f><l n=\"9016\"><g><f n=\"9017\">BrcastID</f><f n=\"9018\">0</f></g><g><f n=\"9017\">MsgID</f><f n=\"9018\">0</f></g><g><f n=\"9017\">MailID</f><f n=\"9018\">0</f></g><g><f n=\"9017\">TimeOut</f><f n=\"9018\" t=\"i\">3000</f></g><g><f n=\"9017\">MessageFlags</f><f n=\"9018\" t=\"l\">1</f></g></l><f n=\"9028\">0</f><f n=\"SID\">$SESSION_ID$</f><f n=\"WaitTime\" t=\"i\">3000</f></m></fxmsg>";
  /**
   * Subscribe and unsubscribe differ in the Status value, T or V, and in field 9020; both take two
   * request ids, the price server and the offer id.
   */
  private static String subscribeTemplate = "<fxmsg v=\"pdas\"><m t=\"U54.Batch.Req\" q=\"0\"><f n=\"112\">$REQUEST_ID$</f><f n=\"262\">$REQUEST_ID$</f><f n=\"336\">FXCM</f><f n=\"35\">U54.Batch.Req</f><f n=\"372\">U54</f><f n=\"625\">$PRICE_SERVER$</f><f n=\"9028\">24</f><l n=\"9036\"><g><f n=\"112\">$REQUEST_ID2$</f><f n=\"336\">FXCM</f><f n=\"35\">U54</f><f n=\"625\">$PRICE_SERVER$</f><l n=\"9016\"><g><f n=\"9017\">Status</f><f n=\"9018\">T</f></g><g><f n=\"9017\">OfferID</f><f n=\"9018\">$OFFER_ID$</f></g><g><f n=\"9017\">QID</f><f n=\"9018\">$REQUEST_ID2$</f></g><g><f n=\"9017\">QTXT</f><f n=\"9018\">FXTC</f></g></l><f n=\"9020\" t=\"i\">1</f><f n=\"9028\">24</f><f n=\"SID\">$SESSION_ID$</f></g></l><f n=\"9073\" t=\"i\">0</f><f n=\"SID\">$SESSION_ID$</f></m></fxmsg>";
  private static String unsubscribeTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><fxmsg v=\"pdas\"><m t=\"U54.Batch.Req\" q=\"0\"><f n=\"112\">$REQUEST_ID$</f><f n=\"262\">$REQUEST_ID$</f><f n=\"336\">FXCM</f><f n=\"35\">U54.Batch.Req</f><f n=\"372\">U54</f><f n=\"625\">$PRICE_SERVER$</f><f n=\"9028\">24</f><l n=\"9036\"><g><f n=\"112\">$REQUEST_ID2$</f><f n=\"336\">FXCM</f><f n=\"35\">U54</f><f n=\"625\">$PRICE_SERVER$</f><l n=\"9016\"><g><f n=\"9017\">Status</f><f n=\"9018\">V</f></g><g><f n=\"9017\">OfferID</f><f n=\"9018\">$OFFER_ID$</f></g><g><f n=\"9017\">QID</f><f n=\"9018\">$REQUEST_ID2$</f></g><g><f n=\"9017\">QTXT</f><f n=\"9018\">FXTC</f></g></l><f n=\"9020\" t=\"i\">2</f><f n=\"9028\">24</f><f n=\"SID\">$SESSION_ID$</f></g></l><f n=\"9073\" t=\"i\">0</f><f n=\"SID\">$SESSION_ID$</f></m></fxmsg>";
}
