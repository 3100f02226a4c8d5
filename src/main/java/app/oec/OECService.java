/*
 * Links the platform to a remote trading server over an OECConnection by sending text commands and
 * handling the rows that come back. Every request that needs an answer follows the same pattern.
 * The caller registers a monitor object with addLock, sends the command while holding that
 * monitor, and waits with a timeout. Examples are lookups, history loads, option chains, order
 * placement and the account, position, order and trade reloads. processCommand fills the shared
 * maps from incoming rows and calls notifyAll on the same monitor when an END, confirmation or
 * NOT_FOUND row arrives. Most monitors are interned strings, so both threads reach the same object
 * by building the same text. dispatchMessage sends quote rows to handleQuote, which turns them
 * into Quote objects for postQuote2, and hands every other row to postCommand. Order replies are
 * matched to MWOrder objects by server id or by the MWTAG- tag, and their outcome waits in
 * orderMessages for the blocked caller.
 */
package app.oec;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.Quote;
import com.melsanex.platform.service.ServiceDefinition;
import com.melsanex.platform.ui.console.Console;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import com.melsanex.platform.databean.Bar3;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.databean.TimedBar;

import static com.melsanex.common.CollectionUtil.equal;
import static com.melsanex.common.CollectionUtil.equalsAny;
import static com.melsanex.common.CollectionUtil.isNullOrEmpty;
import static com.melsanex.common.CollectionUtil.same;
import static com.melsanex.common.CollectionUtil.unboxOrZero;

public class OECService extends AbstractService implements CommandConsumer {
  /**
   * Appended to every tag from createOrderTag, so two tags made in the same millisecond still
   * differ. It is only incremented inside that synchronized method.
   */
  private int orderCounter = 0;
  /**
   * Five monitors for the reload waits: account, position, order, trade and lookup. Each caller
   * sends its command and waits on one of them, and processCommand notifies it on the matching END
   * row. They are built with new String, so none of them is the same object as an interned lookup
   * key.
   */
  private String accountSync = new String("ACCT_SYNC:" + System.currentTimeMillis());
  private String positionSync = new String("POSITION_SYNC:" + System.currentTimeMillis());
  private String orderSync = new String("ORDER_SYNC:" + System.currentTimeMillis());
  private String tradeSync = new String("TRADE_SYNC:" + System.currentTimeMillis());
  private String lookupSync = new String("LOOKUP_SYNC:" + System.currentTimeMillis());
  /**
   * Contract symbol to the count field of its CONTRACT row. requestInstrument treats any entry as
   * "already looked up". The map is cleared on each real connect, so contracts are asked for again
   * in a new session.
   */
  private Map<String, Integer> contractCounts = Collections.synchronizedMap(new HashMap<String, Integer>());
  private OECConnection connection;
  /**
   * Plain HashMap, guarded by synchronizing on the map itself. handleQuote uses it to keep the
   * previous total volume of each quoted symbol.
   */
  private Map<String, Long> lastBarTimes = new HashMap<>();
  /**
   * Load key to the list that D rows are appended to while load waits. The key is "symbol:barSize"
   * for bars and "symbol:T" for ticks, and load removes the entry when the wait ends.
   */
  private Map<String, List<Bar3>> barRequests = Collections.synchronizedMap(new HashMap<String, List<Bar3>>());
  private Map<String, List<Tick2>> tickRequests = Collections.synchronizedMap(new HashMap<String, List<Tick2>>());
  /**
   * Looked-up text, interned, to the raw CONTRACT rows received for it. searchLocal and
   * findInstrument put a fresh list here before sending, and processCommand appends to it.
   */
  private Map<String, List<Object>> contractLists = Collections.synchronizedMap(new HashMap<String, List<Object>>());
  /**
   * Open OPTIONS_COUNT replies. Each one counts down its OPTIONS_END rows before the option search
   * waiting on it is woken.
   */
  private List<OptionsRequest> optionRequests = Collections.synchronizedList(new ArrayList<OptionsRequest>());
  /**
   * Load key to the ticker whose tick size and magnifier are used to round the prices of that
   * load's D rows.
   */
  private Map<String, LiveTicker> tickers = Collections.synchronizedMap(new HashMap<String, LiveTicker>());
  /**
   * Order id or tag to the outcome text, "SUCCESS" or an error. The waiting placer, modifier or
   * canceller reads it with takeOrderMessage once it wakes.
   */
  private Map<String, String> orderMessages = Collections.synchronizedMap(new HashMap<String, String>());
  /**
   * Underlying symbol to the option instruments built from OPTION rows. loadOptions2 uses it as a
   * cache, and the fetch methods read it.
   */
  private Map<String, List<MWInstrument>> optionsByUnderlying = Collections.synchronizedMap(new HashMap<String, List<MWInstrument>>());
  private List<String> pendingEntries = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Symbol to the monitors currently waiting for replies about it. A NOT_FOUND row naming the
   * symbol wakes them early instead of letting them run to their timeout.
   */
  private Map<String,List<Object>> waiters = Collections.synchronizedMap(new HashMap<String,List<Object>>());
  /**
   * Symbols that have sent a T trade row since the subscription limit was hit. handleQuote stops
   * deriving trades from volume changes for these symbols.
   */
  private List<String> limitedSymbols = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Set by an ERROR row whose text contains "subscription limit of". Cleared on each real connect.
   */
  private boolean subscriptionLimitHit = false;

  /**
   * Timeouts in milliseconds: 30,000 for order replies and reloads, 120,000 for history loads,
   * 30,000 for lookups. A wait returns after this even with no reply, and the caller then checks
   * whatever was filled in.
   */
  private static final long orderTimeout = 30 * 1000l;
  private static final long dataTimeout = 120 * 1000l;
  private static final long lookupTimeout = 30 * 1000l;



  public OECService() {
    this(new OECDefinition());
  }

  /**
   * Registers the five sync monitors with addLock, as every other wait in this class does before
   * it waits.
   */
  protected OECService(ServiceDefinition settings) {
    super(settings);
    addLock(orderSync);
    addLock(accountSync);
    addLock(positionSync);
    addLock(tradeSync);
    addLock(lookupSync);
  }

  @Override
  public boolean isRecentlyTraded(MWInstrument instr) {
    return false;
  }

  @Override
  protected List searchLocal(String symbol, String description, InstrumentType type, String currency, String exchange, boolean localOnly) {
    List<MWInstrument> results = new ArrayList<MWInstrument>();
    if (symbol == null) symbol = "";
    symbol = symbol.toUpperCase();
    // Without a connection the search returns the empty list and sends nothing.
    if (connection == null) return results;
    String oecType = "ALL";
    if (type != null) {
      switch (type) {
        case CASH: oecType = "FOREX"; break;
        case FUTURE: oecType = "FUTURE"; break;
        case OPTION: oecType = "OPTION"; break;
        case FUTURE_OPTION: oecType = "FUTURE_OPTION"; break;
        case SPREAD: oecType = "SPREAD"; break;
        case STOCK: oecType = "EQUITY"; break;
        case INDEX: oecType = "INDEX"; break;
      }
    }
    List results2 = null;
    // Interned so that the reply thread, which interns the same text from the LOOKUP_END row,
    // locks and notifies this exact object.
    symbol = symbol.intern();
    // The fresh list must be in place before the command goes out, so CONTRACT rows that arrive at
    // once land in it. It also drops rows left over from an earlier lookup of the same text.
    contractLists.put(symbol,  new ArrayList<Object>());
    try {
      addLock(symbol);
      synchronized (symbol) {
        String cmd = "LOOKUP \"" + symbol + "\"";
        sendCommand(cmd);
        // The command is sent while the monitor is held. The LOOKUP_END handler needs the same
        // monitor, so it cannot notify until wait has released it, and a very fast reply is not
        // missed.
        symbol.wait(lookupTimeout);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    removeLock(symbol);
    
    // remove both takes the rows and clears the entry. After a timeout, whatever rows did arrive
    // are still used.
    results2 = contractLists.remove(symbol);
    if (CollectionUtil.isEmpty(results2)) return results;
    for (Object res : results2) {
      List res2 = (List) res;
      if ((equal(oecType, "ALL") || equal(res2.get(2), oecType)) &&
          (isNullOrEmpty(exchange) || equal(res2.get(8), exchange)) &&
          (isNullOrEmpty(currency) || equal(res2.get(9), currency))) {
        MWInstrument instr = resolveInstruments(res2);
        if (instr != null) results.add(instr);
      }      
    }
    return results;
  }

  /**
   * Turns a CONTRACT or OPTION row into an MWInstrument. Fields used: 2 type, 4 underlying and
   * product code, 5 base symbol, 6 symbol, 7 description, 8 exchange, 9 currency, 10 expiry in ms,
   * 11 min tick, 13 price precision, 14 point value, 15 strike, 16 put/call flag. A known symbol
   * has its differing fields updated and is saved. An unknown one is built fresh and returned, and
   * callers such as the instrument retry tasks pass it to MWInstrument.create.
   */
  private MWInstrument resolveInstruments(List inst) {
    if (CollectionUtil.isEmpty(inst)) return null;
    String symbol = (String) inst.get(6);
    String exchange = (String) inst.get(8);
    String currency = (String) inst.get(9);
    long expiryDate = CollectionUtil.parseLong((String) inst.get(10));
    double pointValue = CollectionUtil.parseDouble((String) inst.get(14));
    double minTick = CollectionUtil.parseDouble((String) inst.get(11));
    // Rows whose first field is "OPTION" get a tick of .01, whatever field 11 says. Known option
    // instruments are forced to .01 as well.
    if (equal(inst.get(0), "OPTION")) minTick = .01;
    MWInstrument instr = MWInstrument.getExact(symbol, getServiceType());
    if (instr != null) {
      boolean shouldUpdate = false;
      if (instr.isOption()) minTick = .01;
      if (!isNullOrEmpty(currency) && !equal(currency, instr.getCurrency())) {
        shouldUpdate = true;
        instr.setCurrency(currency);
      }
      // Expiry is replaced only when it differs by more than one day (86,400,000 ms). A stored
      // expiry 3 hours off is kept, while one 2 days off is replaced.
      if (expiryDate > 0 && Math.abs(instr.getExpiryTime() - expiryDate) > 24*60*60*1000) {
        shouldUpdate = true;
        instr.setExpiryDate(new Date(expiryDate));
      }
      if (!isNullOrEmpty(exchange) && !equal(exchange, instr.getExchange())) {
        shouldUpdate = true;
        instr.setExchange(exchange);
      }
      if (minTick != instr.getMinTick()) {
        shouldUpdate = true;
        instr.setMinTick(minTick);
      }
      // A point value of 0 or less leaves the stored one unchanged.
      if (pointValue > 0 && pointValue != instr.getPointValue()) {
        shouldUpdate = true;
        instr.setPointValue(pointValue);
      }
      if (instr.isOption() && instr.getContractSize() != 1) {
        shouldUpdate = true;
        instr.setContractSize(1);
      }
      // A failing save is ignored. The instrument is still returned with its in-memory changes.
      if (shouldUpdate) try { MWInstrument.update(instr); } catch (Exception e1) {}
      return instr;
    }

    String baseSymbol = (String) inst.get(4);
    String description = (String) inst.get(7);
    int pricePrecision = CollectionUtil.parseInt((String) inst.get(13));
    String strikePrice = (String) inst.get(16);
    String strike = (String) inst.get(15);
    InstrumentType iType = convertInstrumentType((String) inst.get(2));
    instr = new MWInstrument(symbol, iType, exchange, currency);
    instr.setSource(getConnectionId());
    instr.setUnderlying(baseSymbol);
    instr.setProductCode(baseSymbol);
    instr.setSourceDescription(description);
    instr.setBaseSymbol((String) inst.get(5));
    if (expiryDate > 0) instr.setExpiryDate(new Date(expiryDate));
    instr.setMinTick(minTick);
    // Point size is set only for ticks below 1. Cash uses ten ticks, so a tick of 0.0001 gives
    // 0.001, and every other type uses 1.
    if (minTick < 1) {
      if (instr.isCash()) instr.setPointSize(minTick * 10);
      else instr.setPointSize(1);
    }
    // The P/L divisor is 10 to the power of the precision, so a precision of 2 gives 100. A
    // precision of 0 or less leaves the divisor unset.
    if (pricePrecision > 0) instr.setPLDivisor(Math.pow(10, pricePrecision));
    if (pointValue > 0) instr.setPointValue(pointValue);

    if (instr.isOption()) {
      // Only a flag of "P" makes a put; any other value, empty included, makes a call.
      instr.setOptionType(equal(strikePrice, "P") ? OptionType.PUT : OptionType.CALL);
      instr.setStrikePrice(CollectionUtil.parseDouble(strike));
      instr.setContractSize(1);
    }
    return instr;
  }

  @Override
  public MWInstrument findInstrument(String symbol, InstrumentType type, String exchange, String currency) {
    MWInstrument instr = MWInstrument.getStrict(symbol, getServiceType());
    if (instr != null) return instr;
    if (connection == null) return null;
    symbol = symbol.intern();
    contractLists.put(symbol,  new ArrayList<Object>());
    try {
      addLock(symbol);
      synchronized (symbol) {
        String cmd = "FIND \"" + symbol + "\"";
        sendCommand(cmd);
        symbol.wait(lookupTimeout);
      }
    } catch (Exception e) {}
    removeLock(symbol);
    // Read with get rather than remove, so the rows stay in contractLists until the next lookup of
    // this text or a reconnect clears them.
    List<Object> list = contractLists.get(symbol);
    if (CollectionUtil.isEmpty(list)) return null;
    return resolveInstruments((List<Object>)list.get(0));
  }

  @Override
  protected List fetchExpirations(String symbol, InstrumentType type, String exchange) {
    if (!isConnected2()) return null;
    if (CollectionUtil.isNullOrEmpty(symbol)) return null;
    List<Long> sdates = new ArrayList<>();
    List<MWInstrument> instrs = loadOptions2(symbol.toUpperCase());
    if (CollectionUtil.isEmpty(instrs)) return sdates;
    // Iterates a copy because OPTION rows handled on the reply thread can append to the cached
    // list during the loop.
    for (MWInstrument instr: new ArrayList<>(instrs)) {
      long date = instr.getExpiryTime();
      if (!sdates.contains(date)) sdates.add(date);
    }
    CollectionUtil.sort(sdates);
    return sdates;
  }

  @Override
  protected List fetchOptions(String symbol, InstrumentType type, String exchange, Long date) {
    if (!isConnected2()) return null;
    List<Double> strikes = new ArrayList<Double>();
    if (CollectionUtil.isNullOrEmpty(symbol)) return strikes;
    List<MWInstrument> instrs = loadOptions2(symbol.toUpperCase());
    if (CollectionUtil.isEmpty(instrs)) return strikes;
    
    for (MWInstrument instr: new ArrayList<>(instrs)) {
      if (date != null && instr.getExpiryTime() != date) continue;
      double strike = instr.getStrikePrice();
      if (!strikes.contains(strike)) strikes.add(strike);
    }
    CollectionUtil.sort(strikes);
    return strikes;
  }

  @Override
  protected List fetchOptionsFiltered(String symbol, InstrumentType type, String exchange, OptionType optType, Long date, Double sPrice, boolean localSearch) {
    if (!isConnected2()) return null;
    List<MWInstrument> options = new ArrayList<>();
    if (CollectionUtil.isNullOrEmpty(symbol)) return options;
    List<MWInstrument> instrs = loadOptions2(symbol.toUpperCase());
    if (CollectionUtil.isEmpty(instrs)) return options;
    
    List<MWInstrument> ins = new ArrayList<>(instrs);
    String sdate = date == null ? "" : CollectionUtil.formatDate(date);
    for (MWInstrument ioption: ins) {
      if (sPrice != null && ioption.round(sPrice) != ioption.round(ioption.getStrikePrice())) continue;
      if (optType != null && ioption.getOptionType() != optType) continue;
      if (date != null && !equal(CollectionUtil.formatDate(ioption.getExpiryTime()), sdate)) continue;
      options.add(ioption);
    }
    return options;
  }

  /**
   * Returns the cached chain for an underlying or fetches it. The request goes out for the nearest
   * future whose expiry is at least 15 days away, falling back to the instrument named by the
   * symbol itself. The wait ends on an OPTIONS_COUNT of zero, the last OPTIONS_END, a NOT_FOUND
   * for the future, or the timeout. For example, with futures expiring in 10, 20 and 50 days, the
   * 10-day one is too close and the 20-day one is chosen.
   */
  private List<MWInstrument> loadOptions2(String symbol) {
    if (connection == null) return Collections.emptyList();
    if (CollectionUtil.isNullOrEmpty(symbol)) return Collections.emptyList();
    symbol = symbol.toUpperCase();
    List<MWInstrument> instrs = optionsByUnderlying.get(symbol);
    if (!CollectionUtil.isEmpty(instrs)) return instrs;
    MWInstrument oecInst = null;
    List<MWInstrument> allInstruments = MWInstrument.getAll();
    for (MWInstrument inst1: allInstruments) {
      if (!inst1.isFuture()) continue;
      if (CollectionUtil.same(symbol, inst1.getUnderlying()) && inst1.getExpiryDate() != null &&
        inst1.getExpiryDate().getTime() >= getAdjustedTime() + 15*24*60*60*1000) {
        if (oecInst == null) oecInst = inst1;
        else if (inst1.getExpiryDate().getTime() < oecInst.getExpiryDate().getTime()) oecInst = inst1;
      }
    }

    if (oecInst == null) {
      oecInst = MWInstrument.get(symbol, getServiceType());
      // In the fallback the key becomes the instrument's underlying, the value OPTION rows are
      // filed under (their field 4).
      if (oecInst != null) symbol = oecInst.getUnderlying();
    }
    if (oecInst == null) {
      CollectionUtil.log.warning("OECService::loadOptions() nearest contract not found for: " + symbol);
      return Collections.emptyList();
    }
    
    // An empty list is put first so that OPTION rows collect under this key. The retry check below
    // reads it, and a later call with an empty result fetches again.
    optionsByUnderlying.put(symbol, new ArrayList<MWInstrument>());

    String cmd = "OPTIONS \"" + oecInst.getSymbol(getServiceType()) + "\"";
    CollectionUtil.log.info(cmd);
    long millis = System.currentTimeMillis();
    // The reply handler builds the same text from the marker field of OPTIONS_COUNT and interns
    // it. Only a marker equal to this future's symbol reaches this monitor.
    String om = (oecInst.getSymbol(getServiceType()) + ":OPTION_SEARCH").intern();
    try {
      addLock(om);
      // Registered under the future's symbol so a NOT_FOUND row for it wakes this wait.
      addWaiter(oecInst.getSymbol(getServiceType()), om);
      synchronized (om) {
        sendCommand(cmd);
        om.wait(lookupTimeout);
      }
      removeWaiter(oecInst.getSymbol(getServiceType()), om);
    } catch (Exception e) {
      e.printStackTrace();
    }
    removeLock(om);
    // a quick empty answer is retried once after a short pause
    if ((System.currentTimeMillis() - millis) < 5000L && CollectionUtil.isEmpty(optionsByUnderlying.get(symbol))) {
      try { Thread.sleep(5000);} catch (Exception e1) {}
      try {
        CollectionUtil.log.warning("OECService::loadOptions() no options found searching again: " + symbol);
        addLock(om);
        addWaiter(oecInst.getSymbol(getServiceType()), om);
        synchronized (om) {
          sendCommand(cmd);
          om.wait(lookupTimeout);
        }
        removeWaiter(oecInst.getSymbol(getServiceType()), om);
      } catch (Exception e) {
        e.printStackTrace();
      }
      removeLock(om);
    }
    return optionsByUnderlying.get(symbol);
  }

  @Override
  protected void fireAllUpdates(
      List sl1, List usl1, List sl2, List usl2, List a3, List u3) {
    String cmd = null;
    for (LiveTicker ticker : (List<LiveTicker>) sl1) {
      requestInstrument(ticker.getInstrument());
      cmd = "SUB \"" + ticker.getSymbol(getServiceType()) + "\"";
      sendCommand(cmd);
    }
    for (LiveTicker ticker : (List<LiveTicker>) usl1) {
      cmd = "UNSUB \"" + ticker.getSymbol(getServiceType()) + "\"";
      sendCommand(cmd);
    }

    for (LiveTicker ticker : (List<LiveTicker>) sl2) {
      MWInstrument instr = ticker.getInstrument();
      DepthBook book = getBook(ticker);
      // The depth book must exist before SUBL2 goes out, because L2 rows for a ticker with no book
      // are dropped in handleQuote.
      if (book == null) setBook(ticker, new DepthBook(ticker));
      requestInstrument(instr);
      cmd = "SUBL2 \"" + instr.getSymbol(getServiceType()) + "\"";
      sendCommand(cmd);
    }
    for (LiveTicker ticker : (List<LiveTicker>) usl2) {
      MWInstrument instr = ticker.getInstrument();
      // The book is removed before UNSUBL2, so L2 rows still in flight find no book and are
      // dropped.
      removeBook(ticker);
      cmd = "UNSUBL2 \"" + instr.getSymbol(getServiceType()) + "\"";
      sendCommand(cmd);
    }
  }

  /**
   * Re-sends SUB and SUBL2 for every current level-1 and level-2 ticker after a connect. It does
   * nothing while isBatching is true.
   */
  private void resubscribe() {
    if (isBatching()) return;
    String cmd = null;
    for (LiveTicker ticker: (List<LiveTicker>) getLevel1Tickers()) {
      requestInstrument(ticker.getInstrument());
      cmd = "SUB \"" + ticker.getSymbol(getServiceType()) + "\"";
      sendCommand(cmd);
    }
    for (LiveTicker ticker: (List<LiveTicker>) getLevel2Tickers()) {
      requestInstrument(ticker.getInstrument());
      cmd = "SUBL2 \"" + ticker.getSymbol(getServiceType()) + "\"";
      sendCommand(cmd);
    }
  }

  @Override
  public boolean connectWith(ConnectionInfo ci, boolean isTest) throws MWException {
    String hostname = "sim.gainfutures.com";
    int port = 9200;
    if (same(ci.getMode(), "Live")) hostname = "prod.gainfutures.com";
    else if (same(ci.getMode(), "API")) hostname = "api.gainfutures.com";
    // The server setting, host:port, names the server; only an empty one leaves the hosts above.
    String server = ci.getServer();
    if (!isNullOrEmpty(server)) {
      int colon = server.lastIndexOf(':');
      hostname = colon > 0 ? server.substring(0, colon) : server;
      if (colon > 0) port = CollectionUtil.parseInt(server.substring(colon + 1));
    }
    // Per-session quote state is reset only for a real connect, so a test leaves the live session
    // untouched.
    if (!isTest) {
      subscriptionLimitHit = false;
      limitedSymbols.clear();
      synchronized (lastBarTimes) { lastBarTimes.clear(); }
    }
    if (isTest) {
      OECConnection conn2 = new OECConnection(this);
      conn2.open();
      try {
        conn2.connect(ci.getUsername(), ci.getPassword(), hostname, port);
      } catch (MWException e) {
        // The test connection is closed before the failure is rethrown, so a failed test does not
        // leave it open.
        conn2.close();
        throw e;
      }
      conn2.close();
      return true;
    }
    // An existing connection object is reused and only logged in again.
    if (connection == null) {
      connection = new OECConnection(this);
      connection.open();
    }
    connection.connect(ci.getUsername(), ci.getPassword(), hostname, port);
    // Everything keyed to the old session is dropped after login, so old requests, tickers and
    // order outcomes cannot be matched against the new session's replies.
    contractCounts.clear();
    barRequests.clear();
    tickRequests.clear();
    contractLists.clear();
    tickers.clear();
    waiters.clear();
    orderMessages.clear();
    pendingEntries.clear();
    clearAccounts();
    startThreads();
    connected = true;
    sendCommand("QUOTES ON");
    sendCommand("EXCHANGES");

    // Run as a task so connectWith returns without waiting on the FIND lookups that resubscribe
    // may make.
    CommonContext.addTask(() -> resubscribe());
    return true;
  }

  @Override
  public void onDisconnect() {
    try {
      connected = false;
      if (connection != null) {
        connection.send("DISCONNECT");
        connection.close();
      }
      connection = null;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      stopThreads();
    }
  }

  @Override
  protected void unregisterService() {
    super.unregisterService();
    stopThreads();
  }

  @Override
  public List fetchHistory(DataRequest req, long fromTime, long toTime) {
    if (toTime < (getAdjustedTime() - 1296000000L)) return new ArrayList();
    MWInstrument instr = req.getInstrument();

    List tkList2 = new ArrayList();
    List l = loadTicks(instr, fromTime, toTime);
    if (!CollectionUtil.isEmpty(l)) tkList2.addAll(0, l);
    
    // full pages mean more ticks may precede the earliest one received
    long tkTime = toTime;
    while (l != null && l.size() >= 60000 && !req.isCancelled()) {
      tkTime = ((Tick2)l.get(0)).getTime();
      l = loadTicks(instr, fromTime, tkTime);
      if (!CollectionUtil.isEmpty(l)) tkList2.addAll(0, l);
    }
    
    if (CollectionUtil.isEmpty(tkList2)) return tkList2;
    return tkList2;
  }

  @SneakyThrows
  private List<Tick2> loadTicks(MWInstrument instr, long fromTime, long toTime) {
    if (!isConnected2()) return null;
    requestInstrument(instr);
    
    List<Tick2> list = new ArrayList<Tick2>(1000);
    long now = getAdjustedTime();
    if (toTime > now) toTime = CollectionUtil.floorToMinute(now) + 60000L;
    if (fromTime > toTime) fromTime = toTime - (60*60*1000);
    String symbol = instr.getHistoricalSymbol(getServiceType());

    // Matches D TICK rows whose fields 2 and 3 are this symbol and "T".
    String key = (symbol + ":T").intern();
    load(symbol, key, tickRequests, list, instr, "TICKS \"" + symbol + "\" " + fromTime + " " + toTime);
    // Rows are appended in arrival order, so the list is sorted before it is returned.
    CollectionUtil.sort(list);
    return list;
  }

  /**
   * Creating the per-symbol list and adding to it happen under the map's lock, so two threads
   * registering for one symbol cannot each put a list.
   */
  private void addWaiter(String symbol, Object key) {
    synchronized(waiters) {
      List<Object> list = waiters.get(symbol);
      if (list == null) {
        list = new ArrayList<Object>();
        waiters.put(symbol, list);
      }
      list.add(key);
    }
  }
  
  /**
   * Removes one monitor; a list left empty stays in the map.
   */
  private void removeWaiter(String symbol, Object key) {
    synchronized(waiters) {
      List<Object> list = waiters.get(symbol);
      if (CollectionUtil.isEmpty(list)) return;
      list.remove(key);
    }
  }
  
  @Override
  public List getHistory(DataRequest req, long start, long end) throws MWException {
    MWInstrument instr = req.getInstrument();
    int barSize = req.getBarSize();

    List<Bar3> list = new ArrayList<Bar3>();
    long now = getAdjustedTime();
    if (end > now) end = CollectionUtil.floorToMinute(now);
    String symbol = instr.getHistoricalSymbol(getServiceType());
    requestInstrument(instr);
    
    String key = (symbol + ":" + barSize).intern();
    load(symbol, key, barRequests, list, instr, "BARS \"" + symbol + "\" " + barSize + " " + start + " " + end);
    return list;
  }

  /**
   * Sends a load's command and waits for its END, the rows the "D" handler files under the key going
   * into the list. One load of a key at a time: its rows are filed under the key, so a second load
   * of it took the first's.
   */
  private void load(String symbol, String key, Map requests, List list, MWInstrument instr, String command) throws MWException {
    // The outer monitor, distinct from the key's own wait monitor, makes a second load of the same
    // key wait until the first has finished.
    synchronized (("LOAD:" + key).intern()) {
      // List, ticker and waiter are registered before the command goes out, so rows arriving at
      // once have somewhere to go.
      requests.put(key, list);
      tickers.put(key, LiveTicker.get(instr));
      addWaiter(symbol, key);
      long millis = System.currentTimeMillis();
      try {
        addLock(key);
        synchronized (key) {
          sendCommand(command);
          key.wait(dataTimeout);
        }
      } catch (Exception e) {
        // An interruption or a send failure is reported as a data timeout.
        throw new MWException(ErrorCodes.E_OEC_DATA_TIMEOUT);
      } finally {
        // The registrations are removed on every exit. Rows for this key that arrive later find no
        // list or ticker and are dropped by processCommand.
        removeLock(key);
        removeWaiter(symbol, key);
        tickers.remove(key);
        requests.remove(key);
      }
      // A wait that used the full 120 s counts as a timeout even if some rows arrived. An early
      // wake from END or NOT_FOUND returns normally with whatever is in the list.
      if (System.currentTimeMillis() - millis >= dataTimeout) throw new MWException(ErrorCodes.E_TIMEOUT_LOADING_DATA);
    }
  }

  @Override
  public void onOrdersPlaced(List orders) {
    String command = "SUBMIT_OCO_ORDER";
    for (MWOrder order: (List<MWOrder>) orders) {
      command += " \"" + CollectionUtil.replace(buildOrderCommand(order), "\"", "\"\"") + "\"";
    }
    sendCommand(command);
  }

  /**
   * Builds the parameter line: account, instrument, tag, side, type, TIF and quantity, then the
   * prices the order type needs. It also stores the raw, interned tag on the order before any
   * quoting, and the placement waits and reply lookups rely on that. During a cancel-replace the
   * existing tag is kept so replies still match the order. Quantity is absolute and rounded, so
   * -2.6 is sent as 3.
   */
  private String buildOrderCommand(MWOrder order) {
    String paid = createOrderTag(order);
    float stopPrice;
    if (order.isCancelReplaceInProgress() && !CollectionUtil.isNullOrEmpty(order.getTag())) paid = order.getTag();
    String paramID = order.getAccountID();
    String paramInstrument = order.getInstrument().getSymbol(getServiceType());
    String paramBuySell = formatOrderAction(order.getAction());
    String paramOrderType = formatOrderType(order.getType());
    String paramTimeInForce = formatTif(order.getAdjustedTif());
    int quantity = Math.round(Math.abs(order.getAdjustedQuantity()));
    paid = paid.intern();
    order.setTag(paid);
    Ticker ticker = order.getTicker();

    // Values containing a space or comma are quoted so the server reads each as one field.
    if (paramInstrument.indexOf(' ') >= 0 || paramInstrument.indexOf(',') >= 0) paramInstrument = "\"" + paramInstrument + "\"";
    if (paid.indexOf(' ') >= 0 || paid.indexOf(',') >= 0) paid = "\"" + paid + "\"";

    switch (order.getType()) {
    case LMT: case ICEBERG:
      return paramID + " " + paramInstrument + " " + paid + " " + paramBuySell + " " + paramOrderType + " " + paramTimeInForce + " " + quantity + " " + order.getAdjustedLimitPrice();
    case STP:
      return paramID + " " + paramInstrument + " " + paid + " " + paramBuySell + " " + paramOrderType + " " + paramTimeInForce + " " + quantity + " " + order.getAdjustedAuxPrice();
    case STPLMT:
      return paramID + " " + paramInstrument + " " + paid + " " + paramBuySell + " " + paramOrderType + " " + paramTimeInForce + " " + quantity + " " + order.getAdjustedLimitPrice() + " " + order.getAdjustedAuxPrice();
    case MKT:   case MKTOPEN: case MKTLMT: case MKTCLS: case MKTPITOPEN: case MKTPITCLS:
      return paramID + " " + paramInstrument + " " + paid + " " + paramBuySell + " " + paramOrderType + " " + paramTimeInForce + " " + quantity;
    case TRAIL:
      // A trailing order sends its aux price plus the ticker's current buy or sell price,
      // depending on the side.
      stopPrice = order.isBuy() ? ticker.getBuyPrice() : ticker.getSellPrice();
      return paramID + " " + paramInstrument + " " + paid + " " + paramBuySell + " " + paramOrderType + " " + paramTimeInForce + " " + quantity + " " + order.getAdjustedAuxPrice() + " " + stopPrice;
    case MIT:
      return paramID + " " + paramInstrument + " " + paid + " " + paramBuySell + " " + paramOrderType + " " + paramTimeInForce + " " + quantity + " " + order.getAdjustedTriggerPrice();
    // Any type not listed, such as TRAILLMT, yields an empty line.
    default: 
      return "";
    }
  }

  /**
   * Submits the entry with its limit and stop legs as one SUBMIT_OSO_ORDER line, then waits on the
   * stop leg's tag, or the limit leg's when there is no stop. An ORDER_CONFIRM or ORDER_COMMAND
   * reply for that leg wakes it, and so does an ORDER_REJECTED whose id the directory does not
   * know but equals the tag. The outcome is then read from the entry's own id and tag.
   */
  private void placeOsoOrder(MWOrder order) throws MWException {
    String command = "SUBMIT_OSO_ORDER" + " \"" + CollectionUtil.replace(buildOrderCommand(order), "\"", "\"\"") + "\"";
    MWOrder orderLmt = order.getLimitOrder();
    if (orderLmt != null) command += " \"" + CollectionUtil.replace(buildOrderCommand(orderLmt), "\"", "\"\"") + "\"";
    MWOrder orderStop = order.getStopTrailOrder();
    if (orderStop != null) command += " \"" + CollectionUtil.replace(buildOrderCommand(orderStop), "\"", "\"\"") + "\"";
    String om = (orderStop == null ? orderLmt.getTag() : orderStop.getTag()).intern();
    try {
      addLock(om);
      synchronized (om) {
        sendCommand(command);
        om.wait(orderTimeout);
      }
    } catch (Exception e) {}
    removeLock(om);
    String msg = takeOrderMessage(order);
    // No outcome text within 30 s means a timeout. An order already marked rejected returns
    // quietly, and any text other than "SUCCESS" is raised as a placement error.
    if (CollectionUtil.isNullOrEmpty(msg)) {
      CollectionUtil.log.warning("OECService::placeOSO() no message returned when placing order: " + order);
      throw new MWException(ErrorCodes.E_ORDER_TIMEOUT, order.getOrderId(), order.getInstrument().getSymbol(getServiceType()), "");
    }
    if (order.isRejected()) return;
    msg = msg.trim();
    if (!equal(msg, "SUCCESS")) throw new MWException(ErrorCodes.E_PLACE_ORDER, msg);
    // On success all three legs commit their pending changes, then the entry's change is
    // announced.
    order.commitChanges();
    if (orderLmt != null) orderLmt.commitChanges();
    if (orderStop != null) orderStop.commitChanges();
    OrderDirectory.orderModified(order.getOrderId());
  }

  @Override
  public void placeOrder2(MWOrder order) throws MWException {
    if (!order.isForceClientAttached() && (order.getLimitOrder() != null || order.getStopTrailOrder() != null)) {
      placeOsoOrder(order);
      return;
    } else if (order.hasParent() && order.getParentOrder() != null && !order.getParentOrder().isForceClientAttached()) {
      if (!order.getParentOrder().isNew()) {//only place parents!
        CollectionUtil.log.warning("OECService::placeOrder() parent order is not new! " + order);
        return;
      }
      placeOsoOrder(order.getParentOrder());
      return;
    }
    if (!order.isNew()) return;
    String symbol = order.getInstrument().getSymbol(getServiceType());
    String paramList = buildOrderCommand(order);
    // Read after buildOrderCommand, which is what assigns the tag.
    String tag = order.getTag().intern();
    // Old outcome text is cleared first so it cannot be taken for this placement's reply.
    clearOrderMessage(order);
    
    String command = "SUBMIT_ORDER " + paramList;
    try {
      addLock(tag);
      synchronized (tag) {
        sendCommand(command);
        tag.wait(orderTimeout);
      }
    } catch (Exception e) {}
    removeLock(tag);
    String msg = takeOrderMessage(order);
    if (CollectionUtil.isNullOrEmpty(msg)) {
      CollectionUtil.log.warning("OECService::placeOrder() no message returned when placing order: " + order);
      throw new MWException(ErrorCodes.E_ORDER_TIMEOUT, order.getOrderId(), symbol, "");
    }
    if (order.isRejected()) return;
    msg = msg.trim();
    if (!equal(msg, "SUCCESS")) throw new MWException(ErrorCodes.E_PLACE_ORDER, msg);
    order.commitChanges();
    OrderDirectory.orderModified(order.getOrderId());
  }

  @Override
  public void cancelOrder2(MWOrder order) throws MWException {
    String rid = order.getOrderId().intern();
    clearOrderMessage(order);
    long millis = System.currentTimeMillis();
    try {
      addLock(rid);
      synchronized (rid) {
        sendCommand("CANCEL_ORDER " + rid);
        rid.wait(orderTimeout);
      }
    } catch (Exception e2) {}
    removeLock(rid);
    millis = System.currentTimeMillis() - millis;
    String om = takeOrderMessage(order);
    // Missing outcome text is an error only when the order is neither cancelled nor in a
    // cancel-replace and more than 10 s passed. Woken at 2 s with no text, the call returns
    // normally; after a 30 s wait with the order still live, it throws. Text other than "SUCCESS"
    // is a cancel error.
    if (isNullOrEmpty(om) && !order.isCancelled() && !order.isCancelReplaceInProgress() && millis > 10000)
      throw new MWException(ErrorCodes.E_ORDER_TIMEOUT, order.getOrderId());
    else if (!isNullOrEmpty(om)) {
      om = om.trim();
      if (!same(om, "SUCCESS")) throw new MWException(ErrorCodes.E_CANCEL_ORDER, om);
    }
  }

  @Override
  public void modifyOrder2(MWOrder order) throws MWException {
    if (order.isMarket() || !order.getInstrument().isCash()) {
      String rid = order.getOrderId();
      String symbol = order.getInstrument().getSymbol(getServiceType());
      String paramTimeInForce = formatTif(order.getAdjustedTif());
      int qty = Math.round(order.getAdjustedQuantity());
      rid = rid.intern();
      LiveTicker ticker = LiveTicker.get(order.getInstrument());

      String cmd = "";
      switch (order.getType()) {
      case LMT: case ICEBERG:
        cmd = "REPLACE_ORDER " + rid + " " + paramTimeInForce + " " + qty + " " + order.getAdjustedLimitPrice();
        break;
      case STP:
        cmd = "REPLACE_ORDER " + rid + " " + paramTimeInForce + " " + qty + " " + order.getAdjustedAuxPrice();
        break;
      case STPLMT:
        cmd = "REPLACE_ORDER " + rid + " " + paramTimeInForce + " " + qty + " " + order.getAdjustedLimitPrice() + " " + order.getAdjustedAuxPrice();
        break;
      case MKT:   case MKTOPEN: case MKTLMT: case MKTCLS: case MKTPITOPEN: case MKTPITCLS:
        cmd = "REPLACE_ORDER " + rid + " " + paramTimeInForce + " " + qty;
        break;
      case TRAIL:
        float stopPrice = (order.isBuy() ? ticker.getBuyPrice() : ticker.getSellPrice());
        cmd = "REPLACE_ORDER " + rid + " " + paramTimeInForce + " " + qty + " " + order.getAdjustedAuxPrice() + " " + stopPrice;
        break;
      case MIT:
        cmd = "REPLACE_ORDER " + rid + " " + paramTimeInForce + " " + qty + " " + order.getAdjustedTriggerPrice();
        break;
      default: 
      }
      
      // Types with no REPLACE_ORDER form produce no command and return without contacting the
      // server.
      if (CollectionUtil.isNullOrEmpty(cmd)) return;
      try {
        addLock(rid);
        synchronized (rid) {
          sendCommand(cmd);
          rid.wait(orderTimeout);
        }
      } catch (Exception e2) {}
      removeLock(rid);
      String om = takeOrderMessage(order);
      if (isNullOrEmpty(om)) throw new MWException(ErrorCodes.E_ORDER_TIMEOUT, order.getOrderId(), symbol, "");
      om = om.trim();
      if (!same(om, "SUCCESS")) throw new MWException(ErrorCodes.E_MODIFY_ORDER, om);
      order.commitChanges();
      OrderDirectory.orderModified(order.getOrderId());
    } else {
      // non-market cash orders are modified by cancelling and placing again
      TIF tif = order.getAdjustedTif();
      int qty = Math.round(order.getAdjustedQuantity());
      float price = order.getAdjustedLimitPrice();
      float stopPrice = order.getAdjustedAuxPrice();
      // While this flag is set, handleOrderCommand leaves a successful cancel out of the
      // directory, loadOrder4 does not announce changes, and buildOrderCommand keeps the old tag.
      order.setCancelReplaceInProgress(true);
      try {
        order.disableEvents();
        cancelOrder2(order);
        // placeOrder2 places only new orders, so the status is reset before the new values go back
        // in.
        order.setStatus(OrderStatus.NEW);
        order.setAdjustedTif(tif);
        order.setAdjustedQuantity(qty);
        switch (order.getType()) {
        case LMT: case ICEBERG:
          order.setAdjustedLimitPrice(price);
          break;
        case STP: case MIT: case TRAIL:
          order.setAdjustedAuxPrice(stopPrice);
          break;
        case STPLMT:
          order.setAdjustedLimitPrice(price);
          order.setAdjustedAuxPrice(stopPrice);
          break;
        default: 
        }
        // Events are back on before placing so the placement is reported. finally turns them on
        // again in case the cancel throws first.
        order.enableEvents();
        placeOrder2(order);
      } finally {
        order.enableEvents();
        order.setCancelReplaceInProgress(false);
      }
    }
  }

  @Override
  public void resetOrders() {
    if (!isConnected2()) return;
    OrderDirectory.clearOrders(this);
    try {
      synchronized (orderSync) {
        String cmd = "ORDERS";
        sendCommand(cmd);
        orderSync.wait(orderTimeout);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void beforeReload() {
    if (!isConnected2()) return;
    boolean hasAccts = !CollectionUtil.isEmpty(getAccounts());
    try {
      synchronized (accountSync) {
        String cmd = "ACCOUNTS";
        sendCommand(cmd);
        accountSync.wait(orderTimeout);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (!hasAccts) resetAll();
  }

  @Override
  public void onReset() {
    TradeHistory last = TradeHistoryDirectory.getLatest(getServiceType());
    if (last != null) waitForTrades(last.getExecTime());
    else waitForTrades(0);
  }
  
  private void waitForTrades(long lastExecTime) {
    try {
      synchronized (tradeSync) {
        String cmd = "TRADES";
        sendCommand(cmd);
        tradeSync.wait(orderTimeout);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void loadOrdersAndPositions() {
    if (!isConnected2()) return;
    clearPositions();
    try {
      synchronized (positionSync) {
        String cmd = "POSITIONS";
        sendCommand(cmd);
        positionSync.wait(orderTimeout);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void processCommand(Object cmdObj) {
    List cmd = (List) cmdObj;
    if (CollectionUtil.isEmpty(cmd)) return;
    
    String cmdType = (String) cmd.get(0);
    if (equal(cmdType, "ERROR")) {
      String error = (String) cmd.get(1);
      // The phrase has to be found past the first character; at index 0 it does not set the flag.
      if (CollectionUtil.indexOf(error, "subscription limit of") > 0) subscriptionLimitHit = true;
      CollectionUtil.log.warning("OECService::consumeCommand() " + error);
      Console.getInstance().showMessage("OEC Error Occurred", error);
    } else if (equal(cmdType, "DISCONNECTED")) {
      onDisconnect();
      disconnect2();
    } else if (equal(cmdType, "CONTRACT")) {
      // Rows are filed under field 1, the text that was looked up, so the waiting search finds
      // them. The contract's own symbol in field 6 is marked as known for requestInstrument.
      String symbol = ((String) cmd.get(1)).intern();
      List<Object> list = contractLists.get(symbol);
      if (list == null) {
        list = new ArrayList<Object>();
        contractLists.put(symbol, list);
      }
      list.add(cmd);
      
      symbol = ((String) cmd.get(6)).intern();
      int count = CollectionUtil.parseInt((String) cmd.get(3));
      contractCounts.put(symbol, count);
    } else if (equal(cmdType, "OPTIONS_COUNT")) {
      String oSymbol = ((String) cmd.get(1)).intern();
      String omarker = ((String) cmd.get(2)).intern();
      int count = CollectionUtil.parseInt((String) cmd.get(3));
      // A count of zero wakes the option search at once. Otherwise the request waits for that many
      // OPTIONS_END rows naming any symbol listed from field 4 on. With a count of 3 and symbols
      // A, B and C, the third OPTIONS_END brings remaining to 0 and wakes the waiter.
      if (count == 0) {
        String om = (omarker + ":OPTION_SEARCH").intern();
        synchronized (om) {
          om.notifyAll();
        }
      } else {
        OptionsRequest req = new OptionsRequest(oSymbol, omarker, count);
        req.remaining = count;
        for (int i = 4; i < cmd.size(); i++) req.symbols.add((String) cmd.get(i));
        optionRequests.add(req);
      }
    } else if (equal(cmdType, "OPTION")) {
      // Filed under the underlying in field 4, the key loadOptions2 reads back.
      String oSymbol = ((String) cmd.get(4)).intern();
      List<MWInstrument> list = optionsByUnderlying.get(oSymbol);
      if (list == null) {
        list = new ArrayList<MWInstrument>();
        optionsByUnderlying.put(oSymbol, list);
      }
      list.add(resolveInstruments(cmd));
    } else if (equal(cmdType, "OPTIONS_END")) {
      String oSymbol = ((String) cmd.get(1)).intern();
      OptionsRequest req = null;
      // The first open request whose list holds the symbol takes the count-down.
      for (OptionsRequest r: optionRequests) {
        if (r.symbols.contains(oSymbol)) {
          req = r;
          break;
        }
      }
      if (req == null) {
        CollectionUtil.log.warning("OECService::doConsumeCommand() req info not found for: " + oSymbol);
        return;
      }
      req.remaining -= 1;
      if (req.remaining <= 0) {
        optionRequests.remove(req);
        String om = (req.requestKey + ":OPTION_SEARCH").intern();
        synchronized (om) {
          om.notifyAll();
        }
      }
    } else if (equal(cmdType, "LOOKUP_END")) {
      // Wakes the lookup waiting on field 1, whether from searchLocal, findInstrument or
      // requestInstrument.
      String symbol = ((String) cmd.get(1)).intern();
      synchronized (symbol) {
        symbol.notifyAll();
      }
    } else if (equal(cmdType, "CURRENT_TIME")) {
      // The offset is server time minus local time. A server time of 1,000,500 against a local
      // 1,000,000 gives +500 ms.
      setClockOffset(CollectionUtil.parseLong((String) cmd.get(1)) - System.currentTimeMillis());
    } else if (equal(cmdType, "D")) {
      // History rows: START is ignored, END wakes the load, and BAR and TICK rows join the list
      // filed under the key built from fields 2 and 3. A row whose key has no list or ticker
      // registered is dropped.
      String subType = (String) cmd.get(1);
      if (equal(subType, "START")) return;
      String key = ((String) cmd.get(2) + ":" + (String) cmd.get(3)).intern();
      if (equal(subType, "BAR")) {
        List<Bar3> list2 = barRequests.get(key);
        LiveTicker ticker = tickers.get(key);
        if (list2 == null) return;
        if (ticker == null) return;
        long time = CollectionUtil.parseLong((String) cmd.get(4));
        float open = roundPrice((String) cmd.get(5), ticker);
        float high = roundPrice((String) cmd.get(6), ticker);
        float low = roundPrice((String) cmd.get(7), ticker);
        float close = roundPrice((String) cmd.get(8), ticker);
        long volume = CollectionUtil.parseLong((String) cmd.get(9));
        Bar3 stdi = new TimedBar(time);
        stdi.setBarSize(CollectionUtil.parseInt((String) cmd.get(3)));
        stdi.setOpen(open);
        stdi.setHigh(high);
        stdi.setLow(low);
        stdi.setClose(close);
        stdi.setVolume(volume);
        // Only bars that belongsTo accepts for the instrument are kept.
        if (stdi.belongsTo(ticker.getInstrument())) list2.add(stdi);
      } else if (equal(subType, "TICK")) {
        List<Tick2> list2 = tickRequests.get(key);
        LiveTicker ticker = tickers.get(key);
        if (list2 == null) return;
        if (ticker == null) return;
        long time = CollectionUtil.parseLong((String) cmd.get(4));
        float price = roundPrice((String) cmd.get(5), ticker);
        float bidPrice = roundPrice((String) cmd.get(6), ticker);
        float askPrice = roundPrice((String) cmd.get(7), ticker);
        int size = CollectionUtil.parseInt((String) cmd.get(8));
        Tick2 tik = TickFactory.create(price, size, bidPrice, askPrice, time);
        tik.setTicker(ticker);

        list2.add(tik);
      } else if (equal(subType, "END")) {
        synchronized (key) {
          key.notifyAll();
        }
      }
    } else if (equalsAny(cmdType, new String[] {"ACCOUNT", "SUMMARY_CHANGED", "BALANCE_CHANGED"})) {
      // All three account row types carry the same layout and update the account in place.
      loadAccount(cmd);
    } else if (equal(cmdType, "ACCOUNT_END")) {
      synchronized (accountSync) {
        accountSync.notifyAll();
      }
    } else if (equal(cmdType, "POSITION_END")) {
      synchronized (positionSync) {
        positionSync.notifyAll();
      }
    } else if (equal(cmdType, "ORDER_END")) {
      synchronized (orderSync) {
        orderSync.notifyAll();
      }
    } else if (equal(cmdType, "TRADE_END")) {
      synchronized (tradeSync) {
        tradeSync.notifyAll();
      }
    } else if (equal(cmdType, "LOOKUP_END")) {
      synchronized (lookupSync) {
        lookupSync.notifyAll();
      }
    } else if (equalsAny(cmdType, new String[] {"POSITION", "POS_UPDATE"})) {
      loadPosition2(cmd);
    } else if (equalsAny(cmdType, new String[] {"CLOSED_POSITION"})) {
      loadClosedPosition2(cmd);
    } else if (equal(cmdType, "TRADE")) {
      loadTrade2(cmd);
    } else if (equal(cmdType, "ORDER_STATE")) {
      handleOrderState(cmd);
    } else if (equal(cmdType, "ORDER_REJECTED")) {
      handleOrderRejected(cmd);
    } else if (equal(cmdType, "ORDER")) {
      loadOrder4(cmd);
    } else if (equal(cmdType, "ORDER_CONFIRM")) {
      // Confirmation marks the order submitted and leaves "SUCCESS" for the placer before waking
      // it. When the instrument is still unknown, loadOrder4 returns null and the confirmation is
      // only logged.
      MWOrder order = loadOrder4(cmd);
      if (order == null) {
        String symbol2 = (String) cmd.get(3);
        String tag = extractOrderTag(cmd);
        CollectionUtil.log.warning("OECService::ORDER_CONFIRM order not found: " + symbol2 + " tag: <" + tag + ">");
        return;
      }
      order.setStatus(OrderStatus.SUBMITTED);
      setOrderMessage(order, "SUCCESS");
      notifyOrderWaiters(order);
    } else if (equal(cmdType, "ORDER_FILLED")) {
      handleOrderFilled(cmd);
    } else if (equal(cmdType, "ORDER_COMMAND")) {
      handleOrderCommand(cmd);
    } else if (equal(cmdType, "NOT_FOUND")) {
      String symbol = (String) cmd.get(1);
      List<Object> list;
      synchronized (waiters) {
        list = waiters.get(symbol);
        if (list != null) list = new ArrayList<Object>(list);
      }
      if (!CollectionUtil.isEmpty(list)) {
        for (Object o : list) {
          synchronized (o) {
            o.notifyAll();
          }
        }
      }
    }
  }

  /**
   * Looks the order up by server id, then by a tag equal to that id, then by the MWTAG- tag. An
   * order found only by tag gets a positive numeric id attached, linking the server id to the
   * locally created order. For example, tag MWTAG-... with id "12345" leaves the order under
   * 12345.
   */
  private MWOrder findOrder(String orderID, String tag) {
    MWOrder order = OrderDirectory.findOrder(orderID);
    if (order != null) return order;
    
    order = OrderDirectory.findByTag(orderID);
    if (order != null) return order;
    
    if (CollectionUtil.isNullOrEmpty(tag)) return null;
    order = OrderDirectory.findByTag(tag);
    int oid = CollectionUtil.parseInt(orderID);
    if (order != null && oid > 0) OrderDirectory.assignNewOrderId(order, orderID);
    return order;
  }
  
  /**
   * Both monitors are woken because placement waits on the tag, while cancel and modify wait on
   * the order id.
   */
  private void notifyOrderWaiters(MWOrder order) {
    if (order == null) return;
    if (!CollectionUtil.isNullOrEmpty(order.getTag())) {
      String tag2 = order.getTag().intern();
      synchronized (tag2) {
        tag2.notifyAll();
      }
    }
    String om = order.getOrderId().intern();
    synchronized (om) {
      om.notifyAll();
    }
  }
  
  /**
   * Stored under both id and tag, so a waiter using either one finds it.
   */
  private void setOrderMessage(MWOrder order, String om) {
    orderMessages.put(order.getOrderId(), om);
    if (!CollectionUtil.isNullOrEmpty(order.getTag())) orderMessages.put(order.getTag(), om);
  }
  
  private void clearOrderMessage(MWOrder order) {
    orderMessages.remove(order.getOrderId());
    if (!CollectionUtil.isNullOrEmpty(order.getTag())) orderMessages.remove(order.getTag());
  }

  /**
   * Removes both entries; the id's text wins when both hold one.
   */
  private String takeOrderMessage(MWOrder order) {
    String om1 = orderMessages.remove(order.getOrderId());
    String om2 = orderMessages.remove(order.getTag());
    if (!CollectionUtil.isNullOrEmpty(om1)) return om1;
    return om2;
  }

  /**
   * Applies a status row: field 3 is the id, 6 the status letter, 21 the error text. S and A are
   * skipped. R marks the order rejected and shows the error. Any other change of status either
   * cancels the order and wakes its waiters, or sets the new status. An unknown order is logged
   * unless the row means cancelled.
   */
  private void handleOrderState(List cmd) {
    String orderID = (String) cmd.get(3);
    orderID = orderID.intern();
    String tag = extractOrderTag(cmd);
    String sstatus = (String) cmd.get(6);
    if (CollectionUtil.equalsAny(sstatus, new String[] {"S", "A"})) return;
    OrderStatus status = convertOrderStatus2(sstatus);
    MWOrder order = findOrder(orderID, tag);
    if (order != null) {
      if (equal(sstatus, "R")) {
        String error = (String) cmd.get(21);
        order.setRejected(true);
        order.setRejectCode("REJECTED");
        order.setRejectReason(error);
        OrderDirectory.orderRejected(order.getOrderId());
        Console.getInstance().showMessage(formatMessage("TITLE_ORDER_REJECTED", order.getLabel()), error);
      } else if (status != order.getStatus()) {
        if (status == OrderStatus.CANCELED) {
          OrderDirectory.cancelOrder(order.getOrderId());
          notifyOrderWaiters(order);
        } else {
          order.setStatus(status);
          OrderDirectory.orderModified(order.getOrderId());
        }
      }
    } else if (status != OrderStatus.CANCELED) {
      CollectionUtil.log.warning("OECService::onMsg() ORDER_STATE order not found: " + orderID + " tag: <" + tag + ">");
    }
  }

  private String extractOrderTag(List cmd) {
    return parseOrderTag((String) cmd.get(22));
  }

  /**
   * The field is either the tag alone or parts separated by '|'. The first part starting with
   * MWTAG- is returned interned, and anything else gives null. "X|MWTAG-A.1-5-0|Y" gives
   * "MWTAG-A.1-5-0", while "abc" gives null.
   */
  private String parseOrderTag(String tag) {
    if (tag.indexOf('|') < 0) return tag.startsWith("MWTAG-") ? tag.intern() : null;
    List<String> split = CollectionUtil.split(tag, '|');
    for (String t: split) {
      if (t.startsWith("MWTAG-")) return t.intern();
    }
    return null;
  }

  /**
   * Creates or updates an order from an ORDER or ORDER_CONFIRM row. Fields: 1 account, 2
   * instrument, 3 id, 5 change time, 6 status, 7 TIF, 8 side, 9 type, 10 quantity, 11 and 12
   * prices, 16 average fill, 17 filled, 18 linked id, 20 parent id, 22 tag. An unknown instrument
   * is looked up in a background task that creates it and handles the same row again, while this
   * call returns null.
   */
  private MWOrder loadOrder4(List cmd) {
    String orderID = (String) cmd.get(3);
    orderID = orderID.intern();
    String accountId = (String) cmd.get(1);
    String instrSymbol = (String) cmd.get(2);
    String tag = extractOrderTag(cmd);
    long lastModTime = CollectionUtil.parseLong((String) cmd.get(5));
    String sstatus = (String) cmd.get(6);
    OrderStatus status = convertOrderStatus2(sstatus);
    TIF tif = convertTif((String) cmd.get(7));
    OrderAction action = convertOrderAction2((String) cmd.get(8));
    OrderType type = convertOrderType3((String) cmd.get(9));
    int qty = CollectionUtil.parseInt((String) cmd.get(10));
    int oca = CollectionUtil.parseInt((String) cmd.get(18));
    int parentID = CollectionUtil.parseInt((String) cmd.get(20));

    MWInstrument instr = MWInstrument.get(instrSymbol, getServiceType());
    if (instr == null) {
      CommonContext.addTask(() -> {
        MWInstrument inst = findInstrument(instrSymbol, null, null, null);
        if (inst == null) {
          CollectionUtil.log.warning("OECService::loadOrder() instrument not found for ORDER: " + instrSymbol);
          return;
        }
        MWInstrument.create(inst);
        loadOrder4(cmd);
      });
      return null;
    }

    LiveTicker ticker = LiveTicker.get(instr);
    float price = roundPrice((String) cmd.get(11), ticker);
    float price2 = roundPrice((String) cmd.get(12), ticker);
    float avgFillPrice = CollectionUtil.parseFloat((String) cmd.get(16));
    int filled = CollectionUtil.parseInt((String) cmd.get(17));
    
    MWOrder order = findOrder(orderID, tag);
    boolean isNew = false;
    if (order == null) {
      // Unknown orders already cancelled or rejected are not created.
      if (status == OrderStatus.CANCELED || equal(sstatus, "R")) return null;
      order = new MWOrder(accountId, orderID, LiveTicker.get(instr), action, type, status);
      if (parentID > 0) order.setEntryOrder(false);
      isNew = true;
    }
    
    // A row whose type differs from the stored order's leaves the order unchanged.
    if (type != order.getType()) return order;
    boolean modified = false;
    order.setOrderDate(new Date(lastModTime));
    if (!isNullOrEmpty(tag)) order.setTag(tag);
    if (tif != order.getTif()) {
      order.setTif(tif);
      modified = true;
    }
    if (qty != Math.round(order.getQuantity())) {
      order.setQuantity(qty);
      modified = true;
    }
    if (status != null && status != order.getStatus()) {
      order.setStatus(status);
      modified = true;
    }
    // Recomputed from every row, so a later row without R clears the rejected flag.
    order.setRejected(equal(cmd.get(6), "R"));
    if (order.isRejected()) {
      order.setRejectCode("REJECTED");
      order.setRejectReason((String) cmd.get(21));
    }
    order.setAvgFillPrice(avgFillPrice);
    order.setFilled(filled);

    switch (order.getType()) {
    case LMT: case ICEBERG:
      if (price != order.getLimitPrice()) {
        order.setLimitPrice(price);
        modified = true;
      }
      break;
    case MIT:
      if (price != order.getTriggerPrice()) {
        order.setAuxPrice(price);
        modified = true;
      }
      break;
    case STP: case TRAIL:
      if (price != order.getAuxPrice()) {
        order.setAuxPrice(price);
        modified = true;
      }
      break;
    case STPLMT:
      if (price != order.getAuxPrice()) {
        order.setAuxPrice(price);
        modified = true;
      }
      if (price2 != order.getLimitPrice()) {
        order.setLimitPrice(price2);
        modified = true;
      }
      break;
    default:
      break;
    }

    if (parentID > 0) {
      order.setParentId(parentID + "");
      order.setEntryOrder(false);
    }
    if (oca > 0) {
      // the OCA id is built from the smaller and the larger order id
      int a = CollectionUtil.parseInt(orderID);
      int b = oca;
      // Swaps so a holds the smaller id. Order 120 with linked id 100 gives "100:120", and the
      // linked order's own row gives the same string, so both share one id.
      if (a > b) { a = a ^ b; b = a ^ b; a = a ^ b; }
      order.setOCAId(a + ":" + b);
    }

    // A new order that is already filled goes to the directory as filled, its last fill time
    // defaulting to the change time. Other new orders are created. Changes to known orders are
    // announced only outside a cancel-replace.
    if (isNew) {
      if (order.isFilled()) {
        if (order.getLastFillTime() == 0) order.setLastFillTime(lastModTime);
        OrderDirectory.orderFilled(order);
      } else OrderDirectory.createOrder(order);
    } else if (modified && !order.isCancelReplaceInProgress()) {
      OrderDirectory.orderModified(order.getOrderId());
    }
    
    // After a child is loaded, its parent is told to resolve its closing orders again.
    if (parentID > 0) {
      MWOrder parent = order.getParentOrder();
      if (parent != null) {
        parent.resolveClosingOrders();
      }
    }
    return order;
  }

  /**
   * Applies a fill row: fields 3 id, 5 time, 16 fill price, 17 filled quantity. A fill below the
   * order's quantity makes it partially filled, so order 5 with fill 2 leaves 3 remaining. A full
   * fill marks it filled, schedules an order reload and wakes waiters. discardChanges drops
   * pending local edits in both cases.
   */
  private void handleOrderFilled(List cmd) {
      String orderID = (String) cmd.get(3);
      orderID = orderID.intern();
      MWOrder order = findOrder(orderID, extractOrderTag(cmd));
      if (order == null) {
        CollectionUtil.log.severe("OECService::ORDER_FILLED order not found: " + (String) cmd.get(3) + " symbol: " + (String) cmd.get(2));
        return;
      } 

      order.setAvgFillPrice(CollectionUtil.parseFloat((String) cmd.get(16)));
      order.setLastFillPrice(CollectionUtil.parseFloat((String) cmd.get(16)));
      long filledTime = CollectionUtil.parseLong((String) cmd.get(5));
      int fqty = CollectionUtil.parseInt((String) cmd.get(17));
      if (Math.abs(fqty) < Math.round(Math.abs(order.getQuantity()))) {
        order.setRemaining(Math.abs(order.getQuantity()) - fqty);
        order.setFilled(fqty);
        order.setLastFillTime(filledTime);
        order.setStatus(OrderStatus.PARTIALLY_FILLED);
        order.discardChanges();
        OrderDirectory.orderModified(order.getOrderId());
      } else {
        order.setRemaining(0);
        order.setFilled(fqty);
        order.setLastFillTime(filledTime);
        order.setStatus(OrderStatus.FILLED);
        order.discardChanges();
        OrderDirectory.orderFilled(order.getOrderId());
        
        scheduleLoadOrders();
        notifyOrderWaiters(order);
      }
  }

  /**
   * Records the result of an order action. Field 2 is the action (0 handled as placement, 1 as
   * modify, 2 as cancel) and field 3 the result (1 success, 2 failure). The error text comes from
   * field 5, or field 4 when 5 is empty, and a stock message is used when both are empty.
   */
  private void handleOrderCommand(List cmd) {
    String orderID = (String) cmd.get(1);
    orderID = orderID.intern();
    String om = (String) cmd.get(5);
    if (CollectionUtil.isNullOrEmpty(om)) om = (String) cmd.get(4);
    String tag = parseOrderTag((String) cmd.get(6));
    String action = (String) cmd.get(2);
    String res = (String) cmd.get(3);
    MWOrder order = findOrder(orderID, tag);
    if (order == null) {
      CollectionUtil.log.warning("OECService::onMsg() ORDER_COMMAND order not found: " + orderID + " tag <" + tag + ">");
      return;
    }
    
    // Result 0 returns before notifying, so the caller keeps waiting for a later reply or its
    // timeout.
    if (equal(res, "0")) {
      return;
    } else if (equal(action, "0")) {
      if (equal(res, "1")) setOrderMessage(order, "SUCCESS");
      else if (equal(res, "2")) {
        setOrderMessage(order, isNullOrEmpty(om) ? formatMessage("MSG_OEC_CREATE_FAILED") : om);
        order.setRejected(true);
        order.setRejectCode("REJECTED");
        order.setRejectReason(isNullOrEmpty(om) ? formatMessage("MSG_OEC_CREATE_FAILED") : om);
        order.discardChanges();
        OrderDirectory.orderRejected(order.getOrderId());
      }
    } else if (equal(action, "1")) {
      if (equal(res, "1")) {
        order.commitChanges();
        setOrderMessage(order, "SUCCESS");
      } else if (equal(res, "2")) {
        setOrderMessage(order, isNullOrEmpty(om) ? formatMessage("MSG_OEC_MODIFY_FAILED") : om);
      }
    } else if (equal(action, "2")) {
      if (equal(res, "1")) {
        setOrderMessage(order, "SUCCESS");
        // A successful cancel is reported to the directory unless the order is already cancelled
        // or is being cancelled as part of a cancel-replace.
        if (!order.isCancelled() && !order.isCancelReplaceInProgress()) OrderDirectory.cancelOrder(orderID);
      } else if (equal(res, "2")) {
        setOrderMessage(order, isNullOrEmpty(om) ? formatMessage("MSG_OEC_CANCEL_FAILED") : om);
      }
    }
    notifyOrderWaiters(order);
  }

  /**
   * Creates or refreshes an account from fields 1 to 12; the account is added only the first time.
   * An empty currency field defaults to USD, and the balance copies the cash balance. Type 5 or 6
   * allows cash, type 8 adds nothing, and every other type allows futures, future options and
   * spreads.
   */
  private void loadAccount(List cmd) {
    String accountId = ((String)cmd.get(1)).intern();
    boolean isNew = false;
    Account account = getAccount(accountId);
    if (account == null) {
      account = new Account((String) cmd.get(1));
      account.setUseAccountName(true);
      isNew = true;
    }
    int type = CollectionUtil.parseInt((String) cmd.get(5));
    account.setAccountName((String) cmd.get(2));
    account.setBaseCurrency(isNullOrEmpty((String) cmd.get(4)) ? "USD" : (String) cmd.get(4));
    account.setType((String) cmd.get(6));
    account.setReadOnly(equal(cmd.get(7), "1"));
    account.setCashBalance(CollectionUtil.parseDouble((String) cmd.get(8)));
    account.setBalance(account.getCashBalance());
    account.setInitialMarginBalance(CollectionUtil.parseDouble((String) cmd.get(9)));
    account.setMaintenanceMargin(CollectionUtil.parseDouble((String) cmd.get(10)));
    account.setNetLiquidationValue(CollectionUtil.parseDouble((String) cmd.get(11)));
    account.setSessionPL(CollectionUtil.parseDouble((String) cmd.get(12)));

    switch (type) {
    case 5: account.addSupportedType(InstrumentType.CASH); break;
    case 6: account.addSupportedType(InstrumentType.CASH); break;
    case 8: break;
    default: account.addSupportedType(InstrumentType.FUTURE); 
             account.addSupportedType(InstrumentType.FUTURE_OPTION); 
             account.addSupportedType(InstrumentType.SPREAD); 
    }

    if (isNew) addAccount(account);
  }
  
  /**
   * Records one closed trade as a closed position under "account:symbol:id:C", kept apart from the
   * open position's key. When the exit is below the entry on a positive closed quantity, or above
   * it on a negative one, the trade is treated as a sell and the prices swap. Entry 100, exit 98
   * and closed quantity 2 give open 98, close 100 and a negative quantity.
   */
  private void loadClosedPosition2(List cmd) {
    String sid = (String) cmd.get(1);
    String instrSymbol = (String) cmd.get(5);
    String accountID = (String) cmd.get(3);
    String key = (accountID + ":" + instrSymbol + ":" + sid + ":C").intern();

    MWInstrument instr = MWInstrument.get(instrSymbol, getServiceType());
    if (instr == null) {
      CommonContext.addTask(() -> {
        MWInstrument inst = findInstrument(instrSymbol, null, null, null);
        if (inst == null) {
          CollectionUtil.log.warning("OECService::loadClosedPosition() instrument not found for POSITION: " + instrSymbol);
          return;
        }
        MWInstrument.create(inst);
        loadClosedPosition2(cmd);
      });
      return;
    }
    double closedQty = CollectionUtil.parseDouble((String) cmd.get(8));
    double pl = CollectionUtil.parseDouble((String) cmd.get(9));
    double commission = CollectionUtil.parseDouble((String) cmd.get(10));
    float entry = CollectionUtil.parseFloat((String) cmd.get(11));
    float exit = CollectionUtil.parseFloat((String) cmd.get(13));
    int qty = CollectionUtil.parseInt((String) cmd.get(12));
    float avgOpen = entry;
    float avgClose = exit;
    boolean buy = true;
    if ((exit < entry && closedQty > 0) || (exit > entry && closedQty < 0)) {
      avgOpen = exit;
      avgClose = entry;
      buy = false;
    }
    Position pos = PositionDirectory.find(key);
    boolean isNew = (pos == null);
    if (pos == null) pos = new Position(key, accountID, key, LiveTicker.get(instr), false);
    pos.setAvgPrice(avgOpen);
    pos.setAvgClosePrice(avgClose);
    if (buy) pos.setQuantity(Math.abs(qty)); //always positive
    else pos.setQuantity(-1*Math.abs(qty)); //always negative
    pos.setClosedQuantity(pos.getQuantity());
    pos.setCommission(commission);
    pos.setInterest(0);
    pos.setPnl(pl);
    if (isNew) PositionDirectory.created(pos);
    else PositionDirectory.updated(pos);
  }
  
  /**
   * Updates the open position under "account:symbol". A missing or closed position is replaced by
   * a new one. Price, quantity and commission changes recompute market value and unrealized P/L
   * and are announced. Margins are always copied but do not on their own count as an update.
   */
  private void loadPosition2(List cmd) {
    String instrSymbol = (String) cmd.get(4);
    String accountID = (String) cmd.get(2);
    String key = (accountID + ":" + instrSymbol).intern();

    MWInstrument instr = MWInstrument.get(instrSymbol, getServiceType());
    if (instr == null) {
      CommonContext.addTask(() -> {
        MWInstrument inst = findInstrument(instrSymbol, null, null, null);
        if (inst == null) {
          CollectionUtil.log.warning("OECService::loadPosition() instrument not found for POSITION: " + instrSymbol);
          return;
        }
        MWInstrument.create(inst);
        loadPosition2(cmd);
      });
      return;
    }

    int qty = CollectionUtil.parseInt((String) cmd.get(8));
    boolean isNew = false;
    Position pos = PositionDirectory.find(key);
    LiveTicker ticker = LiveTicker.get(instr);
    if (pos == null || pos.isClosed()) {
      pos = new Position(key, accountID, "", ticker, true);
      isNew = true;
    }
    
    float avgPrice = CollectionUtil.parseFloat((String) cmd.get(7));
    double commission = CollectionUtil.parseDouble((String) cmd.get(14));
    pos.setInitialMargin(CollectionUtil.parseDouble((String) cmd.get(11)));
    pos.setMaintenanceMargin(CollectionUtil.parseDouble((String) cmd.get(12)));
    
    boolean updated = isNew;
    if (avgPrice != pos.getAvgPrice() || qty != Math.round(pos.getQuantity()) || commission != pos.getCommission()) {
      pos.setAvgPrice(avgPrice);
      pos.setQuantity(qty);
      pos.setCommission(commission);
      pos.updateMarketValue();
      pos.updateUnrealizedPnL();
      updated = true;
    }

    if (isNew) PositionDirectory.created(pos);
    else if (updated) PositionDirectory.updated(pos);
  }
  
  /**
   * Registers an execution only if none exists yet for this instrument, trade id and tag, so
   * repeated TRADES reloads do not add it twice.
   */
  private void loadTrade2(List cmd) {
    String instrSymbol = (String) cmd.get(5);
    MWInstrument instr = MWInstrument.get(instrSymbol, getServiceType());
    if (instr == null) {
      CommonContext.addTask(() -> {
        MWInstrument inst = findInstrument(instrSymbol, null, null, null);
        if (inst == null) {
          CollectionUtil.log.warning("OECService::loadTrade() instrument not found for TRADE: " + instrSymbol);
          return;
        }
        MWInstrument.create(inst);
        loadTrade2(cmd);
      });
      return;
    }

    String tid = (String) cmd.get(1);
    String tag = (String) cmd.get(2);
    String orderID = (String) cmd.get(3);
    OrderAction action = convertOrderAction2((String) cmd.get(4));
    long execTime = CollectionUtil.parseLong((String) cmd.get(6));
    float price = CollectionUtil.parseFloat((String) cmd.get(7));
    float avgPrice = CollectionUtil.parseFloat((String) cmd.get(8));
    int execQty = CollectionUtil.parseInt((String) cmd.get(9));
    
    if (!TradeHistoryDirectory.exists(instr, tid, tag)) {
      TradeHistoryDirectory.register(instr, tag, getUsername2(), tid, null, null, orderID, execTime, instr.getExchange(), action, execQty, avgPrice, price, true, 0);
    }
  }

  /**
   * Makes sure the server has reported the contract before a subscription or load. A symbol with a
   * CONTRACT row this session returns at once. Otherwise it sends FIND and blocks up to 30 s for
   * LOOKUP_END. When no row arrives the symbol stays unmarked, so the next call asks again.
   */
  private void requestInstrument(MWInstrument instr) {
    String symbol = instr.getSymbol(getServiceType()).intern();
    if (contractCounts.containsKey(symbol)) return;
    try {
      addLock(symbol);
      synchronized (symbol) {
        String cmd = "FIND \"" + symbol + "\"";
        sendCommand(cmd);
        symbol.wait(lookupTimeout);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    removeLock(symbol);
  }

  private void handleOrderRejected(List cmd) {
    String orderID = (String) cmd.get(1);
    orderID = orderID.intern();
    int res = CollectionUtil.parseInt((String) cmd.get(2));

    // The id is also tried as a tag, because rejects can name a line by the tag it was sent with.
    MWOrder order = findOrder(orderID, orderID);
    if (order != null) {
      String msg = buildRejectMessage(res, order);
      setOrderMessage(order, msg);
      order.setRejected(true);
      order.setRejectCode("REJECTED");
      order.setRejectReason(msg);
      OrderDirectory.orderRejected(order.getOrderId());
      notifyOrderWaiters(order);
    } else {
      // a line the directory does not know (a ticket's exit, refused with its group): its placer waits on its tag
      synchronized (orderID) { orderID.notifyAll(); }
    }
  }
  
  /**
   * Each set bit in the result adds one line of text. 0x05, for example, gives the invalid account
   * and invalid quantity lines, and 0 gives null.
   */
  private String buildRejectMessage(int res, MWOrder order) {
    if (res == 0) return null;
    String msg = "";
    if ((res & 0x01) == 0x01) msg += formatMessage("OEC_INVALID_ACCOUNT", order.getAccountID()) + "\r\n";
    if ((res & 0x02) == 0x02) msg += formatMessage("OEC_INVALID_SIDE", order.getAction()) + "\r\n"; 
    if ((res & 0x04) == 0x04) msg += formatMessage("OEC_INVALID_QUANTITY", Math.round(order.getAdjustedQuantity())) + "\r\n";
    if ((res & 0x08) == 0x08) msg += formatMessage("OEC_INVALID_CONTRACT", order.getInstrument().getSymbol(getServiceType())) + "\r\n";
    if ((res & 0x10) == 0x10) msg += formatMessage("OEC_INVALID_TYPE", order.getType()) + "\r\n";
    if ((res & 0x20) == 0x20) msg += formatMessage("OEC_INVALID_PRICE", order.isLimit() ? order.getAdjustedLimitPrice() : order.getAdjustedAuxPrice()) + "\r\n";
    if ((res & 0x40) == 0x40) msg += formatMessage("OEC_INVALID_PRICE2", order.getAdjustedLimitPrice()) + "\r\n";
    return msg;
  }
  
  /**
   * Turns quote rows into Quote objects for the ticker of field 1; rows for symbols with no ticker
   * are dropped. U is a full summary of at least 16 fields, T a trade of at least 9, HIST price
   * and quantity pairs, and L2 a depth snapshot.
   */
  private void handleQuote(List cmd) {
    if (cmd == null || cmd.size() < 2) return;
    String type = (String) cmd.get(0);
    String symbol = (String) cmd.get(1);

    LiveTicker ticker = findTickerBySymbol(symbol);
    if (ticker == null) return;
    MWInstrument instr = ticker.getInstrument();
    
    if (equal(type, "U")) {
      if (cmd.size() < 16) {
        CollectionUtil.log.severe("Invalid U: " + CollectionUtil.join(cmd, ","));
        return;
      }
      long time = CollectionUtil.parseLong((String) cmd.get(2));
      float bid = roundPrice((String) cmd.get(3), ticker);
      float ask = roundPrice((String) cmd.get(4), ticker);
      float lastTrade = roundPrice((String) cmd.get(5), ticker);
      int bidSize = CollectionUtil.parseInt((String) cmd.get(6));
      int askSize = CollectionUtil.parseInt((String) cmd.get(7));
      int lastTradeSize = CollectionUtil.parseInt((String) cmd.get(8));
      long totalVolume = CollectionUtil.parseLong((String) cmd.get(10));
      int status = CollectionUtil.parseInt((String) cmd.get(11));
      float high = roundPrice((String) cmd.get(12), ticker);
      float low = roundPrice((String) cmd.get(13), ticker);
      float open = roundPrice((String) cmd.get(14), ticker);
      float close = roundPrice((String) cmd.get(15), ticker);

      Quote qt = new Quote(instr, time, lastTrade, lastTradeSize, bid, bidSize, ask, askSize, open, close, high, low, totalVolume, 0l);
      qt.status = status;
      
      // The value storeFloatValue returns is treated as the previous last trade. The clock is
      // synced from the quote only when that value is valid and the trade price has changed.
      float prevTradePrice = storeFloatValue(instr, lastTrade);
      if (instr.isValueValid(prevTradePrice) && prevTradePrice != lastTrade) {
        syncClockFromQuote(time);
      }
      postQuote2(qt);

      // over the subscription limit no trade messages arrive, so trades are derived from the volume change
      if (subscriptionLimitHit && !limitedSymbols.contains(instr.getSymbol(getServiceType()))) {
        long prevTotalVolume = 0;
        synchronized(lastBarTimes) {
          prevTotalVolume = unboxOrZero(lastBarTimes.get(symbol));
          lastBarTimes.put(symbol, totalVolume);
        }
        int tradeSize = 0;
        // The volume rise becomes the trade size: 1,000 then 1,003 gives a trade of 3. With volume
        // unchanged but the price moved, the last trade size is used.
        if (prevTotalVolume < totalVolume) tradeSize = (int) (totalVolume - prevTotalVolume);
        else if (prevTradePrice != lastTrade) tradeSize = lastTradeSize;
        if (tradeSize > 0) {
          qt = new Quote(instr);
          qt.time = time;
          qt.price = lastTrade;
          qt.bid = bid;
          qt.ask = ask;
          qt.size = tradeSize;
          qt.trade = true;

          postQuote2(qt);
        }
      }
    } else if (equal(type, "T")) {
      if (cmd.size() < 9) {
        CollectionUtil.log.severe("Invalid T: " + CollectionUtil.join(cmd, ","));
        return;
      }
      long time = CollectionUtil.parseLong((String) cmd.get(2));
      float lastTrade = roundPrice((String) cmd.get(3), ticker);
      float bid = roundPrice((String) cmd.get(4), ticker);
      float ask = roundPrice((String) cmd.get(5), ticker);
      int tradeSize = CollectionUtil.parseInt((String) cmd.get(6));

      Quote qt = new Quote(instr);
      qt.time = time;
      qt.price = lastTrade;
      qt.bid = bid;
      qt.ask = ask;
      qt.size = tradeSize;
      qt.trade = true;

      // Once a symbol sends real trade rows it joins limitedSymbols, so no more trades are derived
      // from its volume.
      if (subscriptionLimitHit && !limitedSymbols.contains(instr.getSymbol(getServiceType()))) limitedSymbols.add(instr.getSymbol(getServiceType()));
      postQuote2(qt);
    } else if (equal(type, "HIST")) {
      Map<Float,Float> hist = new HashMap<>();
      float price = 0;
      float quantity = 0;
      // Pairs start at field 2. "HIST", sym, "100.25", "3", "100.5", "7" gives {100.25: 3, 100.5:
      // 7}.
      for (int z = 2; z < cmd.size(); z += 2) {
        price = roundPrice((String) cmd.get(z), ticker);
        quantity = CollectionUtil.parseFloat((String) cmd.get(z+1));
        hist.put(price, quantity);
      }
      Quote quote = new Quote(instr);
      quote.history = hist;
      quote.historical = true;
      postQuote2(quote);
    } else if (equal(type, "L2")) {
      DepthBook book = getBook(ticker);
      if (book == null) {
        // With no book for the ticker, the book of the "@"-prefixed underlying instrument is used.
        // The row is dropped if there is neither.
        if (isNullOrEmpty(instr.getUnderlying())) {
          CollectionUtil.log.warning("OECService::doConsumeQuote2() no depth book for instrument: " + ticker.getInstrument());
          return;
        }
        instr = MWInstrument.get("@"+instr.getUnderlying(), getServiceType());
        if (instr != null) {
          book = getBook(LiveTicker.get(instr));
        }
        if (book == null) {
          CollectionUtil.log.warning("OECService::doConsumeQuote1() no depth book for instrument: " + ticker.getInstrument());
          return;
        }
      }

      // bid entries come first, then a "B" marker, then the ask entries
      int z = 4;
      int offerCount = 0;
      // The first pass only counts entries to size the arrays. Fields 4, 5 = 10, 5 and 6, 7 = 9,
      // 3, then "B" at 8 and 11, 2 at 9, 10 give two bids and one ask.
      for (z = 4; z < cmd.size(); z += 2) {
        String nextString = (String) cmd.get(z);
        if (equal(nextString, "B")) break;
        offerCount++;
      }
      z++;
      int askCount = 0;
      for (; z < cmd.size(); z += 2) {
        askCount++;
      }
      
      Quote quote = new Quote(instr);
      quote.time = CollectionUtil.parseLong((String) cmd.get(2));
      quote.bidPrices = new float[offerCount];
      quote.bidSizes = new float[offerCount];
      quote.askPrices = new float[askCount];
      quote.askSizes = new float[askCount];
      quote.askCount = askCount;
      quote.bidCount = offerCount;

      int z2 = 0;
      z = 4;
      for (z = 4; z < cmd.size(); z += 2) {
        String nextString = (String) cmd.get(z);
        if (equal(nextString, "B")) break;
        quote.bidPrices[z2] = roundPrice(nextString, ticker);
        quote.bidSizes[z2] = CollectionUtil.parseInt((String) cmd.get(z+1));
        z2++;
      }
      z++;
      z2 = 0;
      for (; z < cmd.size(); z += 2) {
        quote.askPrices[z2] = roundPrice((String) cmd.get(z), ticker);
        quote.askSizes[z2] = CollectionUtil.parseInt((String) cmd.get(z+1));
        z2++;
      }
      quote.depthUpdate = true;
      postQuote2(quote);
    }
  }
  
  /**
   * Builds a tag of the form MWTAG-, symbol, ".", short exchange code, "-", millis, "-", counter.
   * The MWTAG- prefix is how parseOrderTag picks it out of reply fields.
   */
  protected synchronized String createOrderTag(MWOrder order) {
    MWInstrument instr = order.getInstrument();
    String id = "MWTAG-" + instr.getSymbol(getServiceType()) + "." + CollectionUtil.shortCode(instr.getExchange(getServiceType())) + "-" + System.currentTimeMillis() + "-" + orderCounter++;
    return id;
  }

  private void sendCommand(String command) {
    connection.send(command);
  }
  
  /**
   * Scales the price by the ticker's magnifier when it is above 1, then rounds to the tick. With
   * magnifier 100, "1.2345" becomes 123.45 before rounding.
   */
  private static float roundPrice(String price, LiveTicker ticker) {
    if (ticker.getPriceMagnifier() > 1) {
      return ticker.round(CollectionUtil.parseFloat(price) * (float)ticker.getPriceMagnifier());
    }
    return ticker.round(CollectionUtil.parseFloat(price));
  }

  /**
   * Maps the server's type names. Names it does not list, INDEX among them, map to UNKNOWN.
   */
  private InstrumentType convertInstrumentType(String type) {
    if (equal(type, "FUTURE")) return InstrumentType.FUTURE;
    else if (equal(type, "FOREX")) return InstrumentType.CASH;
    else if (equal(type, "OPTION")) return InstrumentType.OPTION;
    else if (equal(type, "FUTURE_OPTION")) return InstrumentType.FUTURE_OPTION;
    else if (equal(type, "SPREAD")) return InstrumentType.SPREAD;
    else if (equal(type, "EQUITY")) return InstrumentType.STOCK;
    else return InstrumentType.UNKNOWN;
  }
  
  /**
   * Maps status letters. S and A are pending, while C, R and U all map to CANCELED, so callers
   * test the raw letter to tell a rejection apart. Unknown letters are logged and treated as
   * SUBMITTED.
   */
  private OrderStatus convertOrderStatus2(String os) {
    if (equal(os, "N")) return OrderStatus.NEW;
    else if (equal(os, "S")) return OrderStatus.PENDING_SUBMIT;
    else if (equal(os, "A")) return OrderStatus.PENDING_SUBMIT;
    else if (equal(os, "H")) return OrderStatus.PRE_SUBMITTED;
    else if (equal(os, "W")) return OrderStatus.SUBMITTED;
    else if (equal(os, "F")) return OrderStatus.FILLED;
    else if (equal(os, "C")) return OrderStatus.CANCELED;
    else if (equal(os, "R")) return OrderStatus.CANCELED;
    else if (equal(os, "U")) return OrderStatus.CANCELED;
    else {
      CollectionUtil.log.warning("OECService::convertOrderStatus() unknown status: " + os);
      return OrderStatus.SUBMITTED;
    }
  }

  /**
   * Unknown side codes are logged and read as BUY.
   */
  private OrderAction convertOrderAction2(String ot) {
    if (equal(ot, "B")) return OrderAction.BUY;
    else if (equal(ot, "BC")) return OrderAction.BUY_TO_COVER; 
    else if (equal(ot, "S")) return OrderAction.SELL; 
    else if (equal(ot, "SS")) return OrderAction.SHORT; 
    else {
      CollectionUtil.log.severe("OECService::convertOrderAction() unknown action: " + ot);
      return OrderAction.BUY;
    }      
  }
  
  /**
   * Any action other than the four listed is sent as "B".
   */
  private String formatOrderAction(OrderAction oa) {
    if (oa == OrderAction.BUY) return "B";
    else if (oa == OrderAction.BUY_TO_COVER) return "BC"; 
    else if (oa == OrderAction.SELL) return "S"; 
    else if (oa == OrderAction.SHORT) return "SS"; 
    return "B";
  }

  /**
   * The pit types use underscore names on the wire. Unknown names are logged and read as LMT.
   */
  private OrderType convertOrderType3(String ot) {
    if (equal(ot, "MKT")) return OrderType.MKT;
    else if (equal(ot, "LMT")) return OrderType.LMT; 
    else if (equal(ot, "STP")) return OrderType.STP; 
    else if (equal(ot, "STPLMT")) return OrderType.STPLMT; 
    else if (equal(ot, "MIT")) return OrderType.MIT; 
    else if (equal(ot, "MKTLMT")) return OrderType.MKTLMT; 
    else if (equal(ot, "MKTOPEN")) return OrderType.MKTOPEN;
    else if (equal(ot, "MKTCLS")) return OrderType.MKTCLS;
    else if (equal(ot, "MKT_PIT_OPEN")) return OrderType.MKTPITOPEN; 
    else if (equal(ot, "MKT_PIT_CLS")) return OrderType.MKTPITCLS;
    else if (equal(ot, "TRAIL")) return OrderType.TRAIL;
    else if (equal(ot, "TRAILLMT")) return OrderType.TRAILLMT;
    else if (equal(ot, "ICEBERG")) return OrderType.ICEBERG;
    else {
      CollectionUtil.log.severe("OECService::convertOrderType() unknown order type: " + ot);
      return OrderType.LMT;
    }      
  }

  private String formatOrderType(OrderType ot) {
    // A null type is sent as LMT.
    if (ot == null) return "LMT";
    switch (ot) {
    case LMT:
      return "LMT";
    case MKT:
      return "MKT";
    case STP:
      return "STP";
    case STPLMT:
      return "STPLMT";
    case MIT:
      return "MIT";
    case MKTLMT:
      return "MKTLMT";
    case MKTOPEN:
      return "MKTOPEN";
    case MKTCLS:
      return "MKTCLS";
    case MKTPITOPEN:
      return "MKT_PIT_OPEN";
    case MKTPITCLS:
      return "MKT_PIT_CLS";
    case TRAIL:
      return "TRAIL";
    case TRAILLMT:
      return "TRAILLMT";
    case ICEBERG:
      return "ICEBERG";
    default:
      CollectionUtil.log.severe("OECService::convertOrderType() unhandled order type: " + ot);
      return "LMT";
    }
  }
  
  /**
   * Unknown TIF names are logged and read as DAY.
   */
  private TIF convertTif(String tif) {
    if (equal(tif, "DAY")) return TIF.DAY;
    else if (equal(tif, "FOK")) return TIF.FOK; 
    else if (equal(tif, "GTC")) return TIF.GTC; 
    else if (equal(tif, "IOC")) return TIF.IOC; 
    else {
      CollectionUtil.log.severe("OECService::convertTIF() unknown tif: " + tif);
      return TIF.DAY;
    }      
  }
  
  private String formatTif(TIF tif) {
    switch (tif) {
    case DAY: return "DAY";
    case GTC: return "GTC";
    case FOK: return "FOK";
    case IOC: return "IOC";
    default: return "DAY";
    }
  }
  
  @Override
  public void dispatchMessage(List cmd) {
    if (CollectionUtil.equalsAny((String) cmd.get(0), new String[] { "U", "T", "L2", "HIST" })) handleQuote(cmd);
    else postCommand(cmd);
  }

  @Override
  protected boolean useServerMessages() { return true; }
}
