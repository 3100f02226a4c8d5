/*
 * Connects to a market-data server over a WebSocket, logs on, and serves instrument search, option
 * chains, expiries, strikes, bar and tick history, and live quotes through the JSON-message
 * protocol of the inherited service framework. Each query builds a key from its own fields, sends
 * the request, and waits on the interned key. The matching result handler, reached through
 * processCommand, rebuilds the same key from the request the server echoes back, stores the result
 * list in responses and notifies the key. The caller then removes the stored list, so a request
 * and its handler must build identical key strings. Live tickers are capped per exchange by the
 * limits the server sends.
 */
package gdf;

import com.melsanex.common.MWException;
import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.Exchange;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.Quote;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import com.melsanex.platform.databean.TimedBar;
import com.melsanex.platform.databean.TickFactory;

import lombok.SneakyThrows;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.melsanex.common.CollectionUtil.LOG;
import static com.melsanex.common.CollectionUtil.TIME_ZONE;
import static com.melsanex.common.CollectionUtil.containsAny;
import static com.melsanex.common.CollectionUtil.convertTimeZone;
import static com.melsanex.common.CollectionUtil.equal;
import static com.melsanex.common.CollectionUtil.isEmpty;
import static com.melsanex.common.CollectionUtil.isNullOrEmpty;
import static com.melsanex.common.CollectionUtil.toDouble;
import static com.melsanex.common.CollectionUtil.toText;

/**
 * Request keys are interned so that the waiting caller and the handler thread lock and notify the
 * very same String object.
 */
public class GdfService extends AbstractService {
  /**
   * Used only when the connection info gives no server.
   */
  private static final String SERVER_URL = "ws://nimblestream.lisuns.com:4526/";
  private WebSocketClient socket;
  /**
   * connSync is the monitor the logon wait blocks on, limitSync is notified whenever limits
   * arrive, and logonMessage holds the server's reason when a logon fails.
   */
  String connSync = "GDF_CONN_SYNC", limitSync = "GDF_LIMIT_SYNC", logonMessage;
  /**
   * -1 means no logon answer yet, 1 means success, and any other value means rejection.
   */
  int logonStatus = -1;
  private List exchanges = new ArrayList();
  /**
   * Holds result lists under their request keys until the waiting caller removes them; it is
   * synchronized because handlers write from another thread.
   */
  private Map responses = Collections.synchronizedMap(new HashMap());
  /**
   * Expiry dates travel as day, English month abbreviation and year; the US locale fixes the month
   * names and the zone fixes which calendar day a timestamp falls on.
   */
  private SimpleDateFormat expiryFormatUs = new SimpleDateFormat("ddMMMyyyy", Locale.US),
    expiryFormat = new SimpleDateFormat("ddMMMyyyy");
  /**
   * Maps an exchange name to the number of instruments it may stream; a missing or non-positive
   * value means no cap.
   */
  private Map exchangeLimits = Collections.synchronizedMap(new HashMap());
  /**
   * Maps an exchange name to its subscribed tickers, which is what the cap in subscribe counts
   * against.
   */
  private Map subscriptions = Collections.synchronizedMap(new HashMap());

  public GdfService() {
    super(new GdfConfig());
    expiryFormatUs.setTimeZone(CollectionUtil.TIME_ZONE);
    addLock(connSync);
  }

  @Override
  protected void onInitialize() {
    // A wake-up on a live connection schedules a fresh reconnect rather than reusing the old
    // socket.
    if (isConnected()) {
      CollectionUtil.LOG.info("GDFService::doWakeup() reconnecting");
      scheduleReconnect();
    }

  }

  /**
   * Opens the socket, blocks up to a minute for the logon result, then loads the exchange list and
   * resubscribes every level-one ticker; failures surface as MWException with a timeout or
   * connection-failed code.
   */
  @Override
  @SneakyThrows
  public boolean connectWith(ConnectionInfo info, boolean autoReconnect) {
    try {
      // Resets logon state, limits and subscriptions first so nothing from an earlier session
      // decides this logon or the caps.
      logonStatus = -1;
      logonMessage = "";
      exchangeLimits.clear();
      subscriptions.clear();

      startThreads();
      // The server address is taken from the service's stored connection info, not from the info
      // argument, whose headers carry the credentials.
      String server = getConnectionInfo().getServer();
      // the logon goes with the connection's headers: the user and password given
      info.getHeaders().put("Username", toText(info.getUsername()));
      info.getHeaders().put("Password", toText(info.getPassword()));
      socket = new GdfWebSocketClient(this, new URI(isNullOrEmpty(server) ? SERVER_URL : server), info.getHeaders());
      socket.connect();
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new MWException(ErrorCodes.E_CONNECTION_FAILED, e.getMessage());
    }

    // Taken before the wait so the elapsed-time check below can tell a slow failure apart from a
    // quick one.
    long time = System.currentTimeMillis();
    if (logonStatus < 0) {
      try {
        // logonStatus is tested again under the lock so that an answer arriving between the first
        // test and the wait is not missed.
        synchronized (connSync) {
          if (logonStatus < 0) connSync.wait(60000);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    // On any outcome but 1 the socket and threads are torn down before throwing, so a failed
    // connect leaves nothing running.
    if (logonStatus != 1) {
      LOG.warning("GDFService::connect() invalid logonStatus: " + logonStatus + " " + logonMessage);
      socket.close();

      stopThreads();
      // Still -1 after the wait means the server never answered.
      if (logonStatus == -1) {
        throw new MWException(ErrorCodes.E_CONNECTION_TIMEOUT);
      }
      // A rejection with no message that took over two minutes counts as a timeout; any other
      // rejection reports logonMessage.
      if (isNullOrEmpty(logonMessage) && (System.currentTimeMillis() - time) > 2 * 60 * 1000) {
        throw new MWException(ErrorCodes.E_CONNECTION_TIMEOUT);
      }
      throw new MWException(ErrorCodes.E_CONNECTION_FAILED, logonMessage);
    }

    // Fetching the names blocks until ExchangesResult fills the list; the placeholder "DUMMY" is
    // skipped while each other name is registered with Exchange.get.
    for (String exchange: (List<String>) getExchangeNames()) {

      if (equal(exchange, "DUMMY")) continue;
      Exchange.get(exchange);
    }
    connectTime = getAdjustedTime();
    connected = true;
    // Runs only after connected is set, so the level-one tickers are resubscribed on the new
    // socket.
    fireUpdates();

    return true;
  }

  @Override
  public void onDisconnect() {
    // With no socket there is nothing to close, and the flags are left as they are.
    if (socket == null) return;
    // closed stays true only while the socket shuts down; the finally block clears the socket, the
    // connected flag and the threads even when close throws.
    closed = true;
    try {
      socket.close();
    }
    finally {
      socket = null;
      connected = false;
      stopThreads();
      closed = false;
    }
  }

  @Override
  protected void unregisterService() {
    if (socket == null) return;
    // Same teardown as onDisconnect, used when the service is unregistered.
    closed = true;
    try {
      if (socket != null) socket.close();
    }
    finally {
      socket = null;
      connected = false;
      stopThreads();
      closed = false;
    }
  }

  @Override
  public boolean isRecentlyTraded(MWInstrument i) {
    return false;
  }

  @Override
  protected List searchLocal(String query, String searchFields, InstrumentType type, String objType, String exchange, boolean subscribed) {
    // Local matches come first; server matches are appended without duplicates. With no exchange
    // given, the five listed exchanges are each searched in turn, one blocking request per
    // exchange.
    List res = super.searchLocal(query, searchFields, type, objType, exchange, subscribed);
    List exchs = new ArrayList();
    if (isNullOrEmpty(exchange)) {
      CollectionUtil.addAll(exchs, "NSE", "NSE_IDX", "CDS", "NFO", "MCX");
    }
    else exchs.add(exchange);

    for (String ex: (List<String>) exchs) {
      addSearchResults(res, query, ex);
    }

    return res;
  }

  /**
   * Turns one exchange's server search into instruments, reusing any already known for the trade
   * symbol and exchange.
   */
  private void addSearchResults(List results, String query, String exchange) {
    JSONObject req = newRequest("GetInstrumentsOnSearch");
    req.put("Exchange", exchange);
    req.put("Search", query.toUpperCase());
    // The query is upper-cased both in the request and in the key because the handler builds its
    // key from the echoed Search field.
    String key = ("GetInstrumentsOnSearch:" + exchange + ":" + query.toUpperCase()).intern();
    sendDeferred(key, req);
    List res = (List) responses.remove(key);
    if (isEmpty(res)) return;
    for (JSONObject obj: (List<JSONObject>) res) {
      String symbol = obj.str("Identifier");
      String tradeSymbol = obj.str("TradeSymbol");
      if (isNullOrEmpty(tradeSymbol)) tradeSymbol = symbol;
      String name = obj.str("Name");
      // Later checks override earlier ones, so an index name beats an option type, which beats an
      // expiry. For example, an entry with an expiry and OptionType "CE" ends up OPTION, while
      // "XX" leaves it FUTURE.
      InstrumentType type = InstrumentType.STOCK;
      String expiry = obj.str("Expiry");
      if (!isNullOrEmpty(expiry) || containsAny(name, "FUTSTK", "FUTCOM")) {
        type = InstrumentType.FUTURE;
      }
      if (!isNullOrEmpty(obj.str("OptionType")) && !equal(obj.str("OptionType"), "XX")) {
        type = InstrumentType.OPTION;
      }
      if (!isNullOrEmpty(obj.str("IndexName"))) type = InstrumentType.INDEX;
      MWInstrument mwInstrument = MWInstrument.get(tradeSymbol, exchange, getServiceType());
      // Only a new instrument gets type, tick, service id and expiry; a known one is returned
      // unchanged.
      if (mwInstrument == null) {
        mwInstrument = new MWInstrument(tradeSymbol, type, exchange, "INR");
        mwInstrument.setMinTick(0.01);
        mwInstrument.setServiceId(symbol);
        mwInstrument.setSource(getConnectionId());
        if (!isNullOrEmpty(expiry)) mwInstrument.setExpiryDate(new Date(parseTime(expiry, expiryFormatUs)));
      }

      // Several exchanges share one result list, so an instrument is added once.
      if (!results.contains(mwInstrument)) results.add(mwInstrument);
    }
  }

  @Override
  protected List fetchOptionsFiltered(String symbol, InstrumentType type, String exchange, OptionType option, Long expiry, Double strike, boolean expired) {
    JSONObject req = newRequest("GetInstruments");
    req.put("Exchange", exchange == null ? "" : exchange);
    // instrumentTypeCode gives an empty code for every type, so the InstrumentType field is left
    // out and the key carries an empty segment in its place.
    String sType = instrumentTypeCode(type);
    if (!isNullOrEmpty(sType)) req.put("InstrumentType", sType);
    req.put("Product", symbol.toUpperCase());
    if (option != null) req.put("OptionType", option == OptionType.CALL ? "CE" : "PE");
    if (expiry != null) req.put("Expiry", formatTime(expiry, expiryFormatUs));
    if (strike != null) req.put("StrikePrice", strike.doubleValue());

    // Must match the key handleInstrumentsResult rebuilds from the echoed Exchange,
    // InstrumentType, Product, Expiry and StrikePrice, with missing fields read as empty.
    String key = "GetInstruments:" + (exchange == null ? "" : exchange) + ":" + sType + ":" + symbol.toUpperCase() +
            ":" + formatTime(expiry, expiryFormatUs) + ":" + toText(strike);
    sendDeferred(key, req);
    List res = (List) responses.remove(key);
    if (isEmpty(res)) return Collections.EMPTY_LIST;
    List results = new ArrayList();
    for (JSONObject obj: (List<JSONObject>) res) {
      OptionType o = parseOptionType(obj.str("OptionType"));
      if (o == null) continue; // the underlying's futures come with its options
      double s = obj.getDouble("StrikePrice");
      long exp = parseTime(obj.str("Expiry"), expiryFormatUs);
      // Filters run after parsing, so a strike compares as a double: a request for 18000.0 keeps
      // only entries whose StrikePrice is exactly 18000.0.
      if (option != null && o != option) continue;
      if (strike != null && s != strike) continue;
      if (!expired && exp < System.currentTimeMillis()) continue;

      String serviceId = obj.str("Identifier");
      String tradeSymbol = obj.str("TradeSymbol");
      if (isNullOrEmpty(tradeSymbol)) tradeSymbol = serviceId;
      String product = obj.str("Product");

      // Looks up by trade symbol, then by the server's identifier, and creates an instrument only
      // when both miss.
      MWInstrument i = MWInstrument.get(tradeSymbol, getServiceType());
      if (i == null) i = MWInstrument.get(getServiceType(), serviceId);
      if (i == null) {
        i = new MWInstrument(tradeSymbol, type, exchange, "INR");
        i.setSource(getConnectionId());
        i.setMinTick(0.01);
        i.setServiceId(serviceId);
      }
      // one known already (picked from a search, which tells none of these) takes its place in the chain too
      i.setOptionType(o);
      i.setStrikePrice(s);
      i.setExpiryDate(new Date(exp));
      i.setUnderlying(product);

      results.add(i);
    }

    return results;
  }

  @Override
  protected List fetchExpirations(String product, InstrumentType type, String exchange) {
    JSONObject req = newRequest("GetExpiryDates");
    req.put("Exchange", exchange);
    String sType = instrumentTypeCode(type);
    if (!isNullOrEmpty(sType)) req.put("InstrumentType", sType);
    req.put("Product", product);

    // handleExpiryDatesResult rebuilds this key from the echoed Exchange, InstrumentType and
    // Product.
    String key = "EXP_DATES:" + exchange + ":" + sType + ":" + product;
    key = key.intern();
    sendDeferred(key, req);
    List res = (List) responses.remove(key);
    if (isEmpty(res)) return Collections.EMPTY_LIST;
    List results = new ArrayList();

    for (JSONObject obj: (List<JSONObject>) res) {
      results.add(parseTime(obj.str("Value"), expiryFormatUs));
    }
    return results;
  }

  @Override
  protected List fetchOptions(String product, InstrumentType type, String exchange, Long expiry) {
    JSONObject req = newRequest("GetStrikeDates");
    req.put("Exchange", exchange);
    String sType = instrumentTypeCode(type);
    if (!isNullOrEmpty(sType)) req.put("InstrumentType", sType);
    req.put("Product", product);
    req.put("Expiry", formatTime(expiry, expiryFormatUs));

    // Must match the key in handleStrikePricesResult, which appends the echoed Expiry string.
    String key = "STRIKE_PRICES:" + exchange + ":" + sType + ":" + product +
            ":" + formatTime(expiry, expiryFormatUs);
    key = key.intern();
    sendDeferred(key, req);
    List res = (List) responses.remove(key);
    if (isEmpty(res)) return Collections.EMPTY_LIST;
    List results = new ArrayList();

    for (JSONObject obj: (List<JSONObject>) res) {
      results.add(toDouble(obj.get("Value")));
    }

    return results;
  }

  @Override
  protected void fireUpdates() {
    subscriptions.clear();
    for (LiveTicker lt: (List<LiveTicker>) getLevel1Tickers()) {
      subscribe(lt);
    }
  }

  /**
   * Prefers the server's own identifier for instruments this service created, since that is the
   * form the server names them by.
   */
  private String getRequestSymbol(MWInstrument i) {
    String s = i.getSymbol(getServiceType());
    if (i.getSourceType() == getServiceType() && !isNullOrEmpty(i.getServiceId())) {
      s = i.getServiceId();
    }
    return s;
  }

  /**
   * Registers the ticker against its exchange cap, then asks for realtime trades and minute
   * snapshots. Once the list holds as many tickers as the limit, even a ticker already in the list
   * gets no requests sent.
   */
  private void subscribe(LiveTicker lt) {
    MWInstrument i = lt.getInstrument();
    String exch = toText(i.getExchange(getServiceType()));
    String symbol = getRequestSymbol(i);
    Integer limit = (Integer) exchangeLimits.get(exch);
    List subsc = (List) subscriptions.get(exch);
    if (subsc == null) {
      subsc = new ArrayList();
      subscriptions.put(exch, subsc);
    }
    // For example, with a limit of 50 and 50 tickers listed, the 51st is logged and dropped.
    if (limit != null && limit > 0 && subsc.size() >= limit) {
      LOG.warning("GDFService::subscribe() unable to subscribe, limit(" + limit + ") reached! " + symbol + ":" + exch);
      return;
    }
    // A ticker already in the list is not counted twice, but both requests are sent again.
    if (!subsc.contains(lt)) {
      subsc.add(lt);
    }
    JSONObject req = newRequest("SubscribeRealtime");
    req.put("Exchange", exch);
    req.put("InstrumentIdentifier", symbol);
    send(req);
    JSONObject snap = newRequest("SubscribeSnapshot");
    snap.put("Exchange", exch);
    snap.put("InstrumentIdentifier", symbol);
    snap.put("Periodicity", "MINUTE");
    send(snap);
  }

  @Override
  protected void fireAllUpdates(List add, List remove, List addLevelOne, List removeLevelOne, List addLevelTwo, List removeLevelTwo) {
    // Additions run through subscribe, so they are capped like any other subscription.
    for (LiveTicker lt: (List<LiveTicker>) add) {
      subscribe(lt);
    }
    // A removal frees its slot in the exchange list before the unsubscribe request goes out.
    for (LiveTicker lt: (List<LiveTicker>) remove) {
      MWInstrument i = lt.getInstrument();
      String exch = toText(i.getExchange(getServiceType()));
      List subsc = (List) subscriptions.get(exch);
      if (subsc != null) {
        subsc.remove(lt);
      }
      JSONObject req = newRequest("SubscribeRealtime");
      req.put("Exchange", exch);
      req.put("InstrumentIdentifier", getRequestSymbol(lt.getInstrument()));
      req.put("Unsubscribe", true);
      send(req);
    }

  }

  /**
   * Loads bars for the request period in minutes: under a day the server returns bars of that many
   * minutes, and from a day up it returns daily bars. Times go out in seconds and come back in
   * seconds.
   */
  @Override
  @SneakyThrows
  public List getHistory(DataRequest drq, long startTime, long endTime) {
    MWInstrument i = drq.getInstrument();
    int period = drq.getPeriod();
    JSONObject req = newRequest("GetHistory");
    req.put("Exchange", toText(i.getExchange(getServiceType())));
    req.put("InstrumentIdentifier", getRequestSymbol(i));
    req.put("Periodicity", period < 1440 ? "MINUTE" : "DAY");
    req.put("Period", period < 1440 ? period : 1);
    // The server takes epoch seconds, so milliseconds are divided by 1000 and truncated.
    req.put("From", startTime / 1000);
    req.put("To", endTime / 1000);

    // The server answers above a day in days, which ServiceHome joins into the size asked for
    int answered = Math.min(period, 1440);
    // Tied to handleHistoryResult, which maps DAY to 1440 and MINUTE to the echoed Period. A
    // 5-minute request is keyed 5, while a weekly request of 10080 is sent as DAY 1 and keyed
    // 1440.
    String key = buildRequestKey(i, answered);
    List res;
    // One request of a key at a time: its answer is kept under the key, so a second one waiting with it took or lost it
    synchronized (("LOAD:" + key).intern()) {
      sendDeferred(key, req);
      // A connection lost during the wait becomes an error rather than an empty answer.
      if (!isConnected()) throw new MWException(ErrorCodes.E_CONNECTION_LOST);
      res = (List) responses.remove(key);
    }
    // Null, not an empty list, is returned when the server sends nothing or the wait ends
    // unanswered.
    if (isEmpty(res)) return null;

    List results = new ArrayList();
    BarSize bs = BarSize.getBarSize(answered);
    for (JSONObject obj: (List<JSONObject>) res) {
      long time = obj.getLong("LastTradeTime") * 1000;
      // Daily bars are shifted with convertTimeZone to TIME_ZONE, while intraday bars keep the
      // server's timestamp as it is.
      if (period >= 1440) time = convertTimeZone(time, TIME_ZONE);
      results.add(new TimedBar(
          bs,
          time,
          obj.getFloat("High"),
          obj.getFloat("Low"),
          obj.getFloat("Open"),
          obj.getFloat("Close"),
          obj.getLong("TradedQty"),
          obj.getInt("OpenInterest"),
          0,
          0.0F
      ));
    }

    // Bars are sorted because the server's order is not relied on.
    Collections.sort(results);

    return results;
  }

  /**
   * Loads raw ticks with trade and best bid and ask, keyed with period 0, which
   * handleHistoryResult assigns to TICK answers.
   */
  @Override
  public List fetchHistory(DataRequest drq, long startTime, long endTime) throws MWException {
    MWInstrument i = drq.getInstrument();
    JSONObject req = newRequest("GetHistory");
    req.put("Exchange", toText(i.getExchange(getServiceType())));
    req.put("InstrumentIdentifier", getRequestSymbol(i));
    req.put("Periodicity", "TICK");
    req.put("Period", 1);
    req.put("From", startTime / 1000);
    req.put("To", endTime / 1000);
    // Max is sent as 0 on every tick request.
    req.put("Max", 0);

    String key = buildRequestKey(i, 0);
    List res;
    synchronized (("LOAD:" + key).intern()) {
      sendDeferred(key, req);
      if (!isConnected()) throw new MWException(ErrorCodes.E_CONNECTION_LOST);
      res = (List) responses.remove(key);
    }
    if (isEmpty(res)) return null;

    List results = new ArrayList();
    for (JSONObject obj : (List<JSONObject>) res) {
      long time = obj.getLong("LastTradeTime") * 1000;
      results.add(TickFactory.create(
          obj.getFloat("LastTradePrice"),
          obj.getInt("TradedQty"),
          obj.getFloat("BuyPrice"),
          obj.getInt("BuyQty"),
          obj.getFloat("SellPrice"),
          obj.getInt("SellQty"),
          time
      ));
    }
    Collections.sort(results);
    return results;
  }

  /**
   * Shared by history requests and their handler; both sides must pass the same period for the
   * waiting caller to find its data.
   */
  private String buildRequestKey(MWInstrument i, int period) {
    String key = "DATA_REQUEST:" + i.getSymbol(getServiceType()) + ":" + i.getExchange(getServiceType()) + ":" + period;
    return key.intern();
  }

  /**
   * The list is fetched once per non-empty result and then reused; it is the same list object that
   * handleExchanges refills in place.
   */
  private List getExchangeNames() {
    if (!isEmpty(exchanges)) return exchanges;
    sendDeferred("EXCHANGES".intern(), newRequest("GetExchanges"));
    return exchanges;
  }

  final JSONObject newRequest(String method) {
    JSONObject req = new JSONObject();
    req.put("MessageType", method);
    return req;
  }

  @Override
  protected boolean useServerMessages() {
    return true;
  }

  @Override
  protected void processCommand(Object cmd) {
    JSONObject obj = (JSONObject) cmd;
    String type = obj.str("MessageType");
    if (isNullOrEmpty(type)) return;
    switch (type) {
      case "ExchangesResult": handleExchanges(obj); return;
      case "InstrumentsOnSearchResult": handleSearchResult(obj);return;
      case "InstrumentsResult": handleInstrumentsResult(obj); return;
      case "HistoryTickResult": case "HistoryOHLCResult": handleHistoryResult(obj); return;
      case "RealtimeResult": handleRealtime(obj); return;
      case "RealtimeSnapshotResult": handleSnapshot(obj); return;
      case "ExpiryDatesResult": handleExpiryDatesResult(obj); return;
      case "StrikePricesResult": handleStrikePricesResult(obj); return;
      case "LimitationResult": handleLimitation(obj); return;
      // Echo and market messages need no handling.
      case "Echo": case "MarketMessagesItemResult": return;
      // Unknown message types are printed to standard error and otherwise ignored.
      default:
        System.err.println(obj);
    }
  }

  // Sends the request and waits on the interned key until the matching result handler stores the response.
  private void sendDeferred(String key, JSONObject req) {
    if (socket == null || socket.isClosed()) return;
    runWithTimeout(key, 60000, () -> send(req));
  }

  /**
   * Synchronized so concurrent callers never interleave writes on the socket; a request made while
   * disconnected is logged and dropped.
   */
  private synchronized void send(JSONObject req) {
    if (socket == null || socket.isClosed()) {
      LOG.warning("GDFService::send() connection lost! " + req);
      return;
    }
    socket.send(req.toString());
  }

  /**
   * Converts a realtime tick into a Quote; LastTradeTime comes in seconds and is scaled to
   * milliseconds.
   */
  private void handleRealtime(JSONObject json) {
    MWInstrument i = findInstrument(json);
    if (i == null) return;
    long time = json.getLong("LastTradeTime") * 1000;
    float lp = json.getFloat("LastTradePrice");
    int tvol = json.getInt("LastTradeQty");
    long vol = json.getLong("TotalQtyTraded");
    float bp = json.getFloat("BuyPrice");
    int bv = json.getInt("BuyQty");
    float ap = json.getFloat("SellPrice");
    int av = json.getInt("SellQty");
    float ha = json.getFloat("High");
    float lo = json.getFloat("Low");
    float op = json.getFloat("Open");
    float cl = json.getFloat("Close");
    Quote update = new Quote(i, time, lp, tvol, bp, bv, ap, av, op, cl, ha, lo, vol, 0L);
    // A tick counts as an uptick whenever its last trade quantity is positive, whatever the price
    // did.
    update.uptick = tvol > 0;
    update.openInterest = json.getLong("OpenInterest");
    update.tradeVolume = tvol;

    postUpdate(update);

  }

  /**
   * Snapshots post only time, total volume, open, high, low, close and open interest onto a fresh
   * Quote.
   */
  private void handleSnapshot(JSONObject json) {
    MWInstrument i = findInstrument(json);
    if (i == null) return;

    Quote update = new Quote(i);
    update.time = json.getLong("LastTradeTime") * 1000;
    update.volume = json.getLong("TotalQtyTraded");
    update.high = json.getFloat("High");
    update.low = json.getFloat("Low");
    update.open = json.getFloat("Open");
    update.close = json.getFloat("Close");
    update.openInterest = json.getLong("OpenInterest");

    postUpdate(update);
  }

  /**
   * The new names are collected before the lock is taken, so the shared list is replaced and
   * waiters woken in one locked step.
   */
  private void handleExchanges(JSONObject json) {
    List list = new ArrayList();
    for (JSONObject obj: (List<JSONObject>) json.getObjList("Result")) {
      list.add(obj.str("Value"));
    }
    String sync = "EXCHANGES".intern();
    synchronized (sync) {
      exchanges.clear();
      exchanges.addAll(list);
      sync.notifyAll();
    }
  }

  /**
   * Resolves the instrument a message refers to, reading the echoed Request when there is one. It
   * looks up the identifier, then the trade symbol with exchange, then the identifier with
   * exchange, and logs and returns null when all miss.
   */
  private MWInstrument findInstrument(JSONObject json) {
    if (json.has("Request")) json = json.obj("Request");
    String symbol = json.str("InstrumentIdentifier");
    if (isNullOrEmpty(symbol)) symbol = json.str("Identifier");

    String tradeSymbol = json.str("TradeSymbol");
    String exch = json.str("Exchange");
    // Each of identifier and trade symbol falls back to the other, so a message carrying only one
    // still gets all three lookups.
    if (isNullOrEmpty(tradeSymbol)) tradeSymbol = symbol;
    if (isNullOrEmpty(symbol)) symbol = tradeSymbol;
    MWInstrument i = MWInstrument.get(getServiceType(), symbol);
    if (i != null) return i;
    i = MWInstrument.get(tradeSymbol, exch, getServiceType());
    if (i != null) return i;
    i = MWInstrument.get(symbol, exch, getServiceType());
    if (i == null) LOG.severe("GDFService::getInstrument() instrument not found! " + json);
    return i;
  }

  /**
   * Stores a bar or tick history answer under the same key getHistory or fetchHistory waits on,
   * and wakes that waiter.
   */
  private void handleHistoryResult(JSONObject json) {
    JSONObject req = json.obj("Request");

    MWInstrument i = findInstrument(json);
    // An answer for an unknown instrument is dropped, so its waiter gets nothing back.
    if (i == null) return;

    // DAY maps to 1440 because getHistory keys every request of a day or more by 1440.
    int period = -1;
    switch (req.str("Periodicity")) {
      case "TICK": period = 0; break;
      case "DAY": period = 1440; break;
      default: period = req.getInt("Period");
    }
    String key = buildRequestKey(i, period);
    synchronized (key) {
      responses.put(key, json.getObjList("Result"));
      key.notifyAll();
    }
  }

  /**
   * Rebuilds the GetInstruments key with empty text for absent fields, mirroring
   * fetchOptionsFiltered.
   */
  private void handleInstrumentsResult(JSONObject json) {
    JSONObject req = json.obj("Request");
    String key = "GetInstruments:" +
            req.str("Exchange", "") + ":" +
            req.str("InstrumentType", "") + ":" +
            req.str("Product", "") + ":" +
            req.str("Expiry", "") + ":" +
            req.str("StrikePrice", "");
    key = key.intern();
    synchronized (key) {
      responses.put(key, json.getObjList("Result"));
      key.notifyAll();
    }
  }

  /**
   * Keys by the echoed exchange and upper-cased search text that addSearchResults waits on.
   */
  private void handleSearchResult(JSONObject json) {
    JSONObject req = json.obj("Request");
    String key = "GetInstrumentsOnSearch:" + req.str("Exchange", "") + ":" + req.str("Search", "");
    key = key.intern();
    synchronized (key) {
      responses.put(key, json.getObjList("Result"));
      key.notifyAll();
    }
  }

  /**
   * Key format must stay in step with fetchExpirations.
   */
  private void handleExpiryDatesResult(JSONObject json) {
    JSONObject req = json.obj("Request");
    String key = "EXP_DATES:" + req.str("Exchange") + ":" +
            toText(req.str("InstrumentType")) + ":" + toText(req.str("Product"));

    key = key.intern();
    synchronized (key) {
      responses.put(key, json.getObjList("Result"));
      key.notifyAll();
    }

  }

  /**
   * Key format must stay in step with fetchOptions.
   */
  private void handleStrikePricesResult(JSONObject json) {
    JSONObject req = json.obj("Request");
    String key = "STRIKE_PRICES:" + req.str("Exchange") + ":" +
            toText(req.str("InstrumentType")) + ":" + toText(req.str("Product")) +
            ":" + toText(req.str("Expiry"));
    key = key.intern();
    synchronized (key) {
      responses.put(key, json.getObjList("Result"));
      key.notifyAll();
    }
  }

  /**
   * Replaces all per-exchange caps when the message lists allowed exchanges; limitSync is notified
   * either way.
   */
  private void handleLimitation(JSONObject json) {
    JSONArray arr = json.getJSONArray("AllowedExchanges");
    if (arr != null) {
      exchangeLimits.clear();
      for (JSONObject obj: (List<JSONObject>) arr.asObjList()) {
        exchangeLimits.put(obj.str("ExchangeName"), obj.getInt("AllowedInstruments"));
      }
    }

    synchronized (limitSync) {
      limitSync.notifyAll();
    }
  }

  /**
   * Every instrument type maps to the empty code, so no type filter is ever sent.
   */
  private static String instrumentTypeCode(InstrumentType type) {
    switch (type) {
      default: return "";
    }
  }

  /**
   * Rejects null with NullPointerException and returns STOCK for any other code.
   */
  private static InstrumentType parseInstrumentType(String type) {
    Objects.requireNonNull(type);
    return InstrumentType.STOCK;
  }

  /**
   * Maps the server's CE and PE to CALL and PUT; anything else, futures included, gives null, and
   * a null code throws NullPointerException from the switch.
   */
  private static OptionType parseOptionType(String t) {
    switch (t) {
      case "CE": return OptionType.CALL;
      case "PE": return OptionType.PUT;
      default: return null;
    }
  }
}
