/*
 * Connects the platform to a market and order server through a native REngine, serving instrument
 * lookups, quotes, depth, history, accounts, positions and orders from the engine's callbacks.
 * Most requests carry a string key, and the matching callback stores its answer in a shared map
 * under the interned key and calls notifyAll on it, so the sending thread can read the result.
 * Order calls lock the MWOrder and wait up to 30 seconds for a report callback to wake them
 * through notifyOrderUpdate. connectWith must succeed first: it builds the engine, logs in and
 * waits on connectionLock for onAlert's verdict.
 */
package com.melsanex.platform.service.rithmic;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Exchange;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.OrderPreset;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.ServiceDefinition;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.BookLevel;
import com.melsanex.platform.service.Quote;
import com.melsanex.platform.service.TradeRoute;
import com.melsanex.platform.service.rithmic.api.AdmCallbacks;
import com.melsanex.platform.service.rithmic.api.RAccount;
import com.melsanex.platform.service.rithmic.api.RAlertInfo;
import com.melsanex.platform.service.rithmic.api.RCallbacks;
import com.melsanex.platform.service.rithmic.api.REngine;
import com.melsanex.platform.service.rithmic.api.RLimitOrderBook;
import com.melsanex.platform.service.rithmic.api.RLineInfo;
import com.melsanex.platform.service.rithmic.api.ROrderBustReport;
import com.melsanex.platform.service.rithmic.api.ROrderCancelReport;
import com.melsanex.platform.service.rithmic.api.ROrderFailureReport;
import com.melsanex.platform.service.rithmic.api.ROrderFillReport;
import com.melsanex.platform.service.rithmic.api.ROrderModifyReport;
import com.melsanex.platform.service.rithmic.api.ROrderNotCancelledReport;
import com.melsanex.platform.service.rithmic.api.ROrderNotModifiedReport;
import com.melsanex.platform.service.rithmic.api.ROrderRejectReport;
import com.melsanex.platform.service.rithmic.api.ROrderReport;
import com.melsanex.platform.service.rithmic.api.ROrderStatusReport;
import com.melsanex.platform.service.rithmic.api.ROrderTradeCorrectReport;
import com.melsanex.platform.service.rithmic.api.ROrderTriggerReport;
import com.melsanex.platform.service.rithmic.api.RPnlInfo;
import com.melsanex.platform.service.rithmic.api.RPriceIncr;
import com.melsanex.platform.service.rithmic.api.RProductRmsInfo;
import com.melsanex.platform.service.rithmic.api.RRefData;
import com.melsanex.platform.service.rithmic.api.RSettlementPrice;
import com.melsanex.platform.service.rithmic.api.RSodReport;
import com.melsanex.platform.service.rithmic.api.RStrategyLeg;
import com.melsanex.platform.service.rithmic.api.RTradeRoute;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.TimedBar;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TickFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements both callback interfaces itself, so connectWith passes this object to createInstance
 * twice, once for each interface.
 */
public class RithmicService extends AbstractService implements AdmCallbacks, RCallbacks {
  /**
   * Longest time connectWith waits on connectionLock for onAlert to report the login result: 60
   * 000 ms.
   */
  private static final long CONNECT_TIMEOUT_MS = 60 * 1000;
  /**
   * How long placeOrder2, cancelOrder2 and modifyOrder2 wait on the order for a report before
   * checking its status anyway: 30 000 ms.
   */
  private static final long ORDER_WAIT_MS = 30 * 1000;
  private static final long DEFAULT_WAIT_MS = 30 * 1000;

  public RithmicService() {
    this(new RithmicMarketSession());
  }
  /**
   * Starts the tick-rule consumer at construction, so it is already taking from instrumentQueue
   * when the first instruments are tracked, and hands connectionLock to the base class's addLock.
   */
  protected RithmicService(ServiceDefinition session) {
    super(session);

    // The thread runs updateMinTick, which loops on instrumentQueue.take for the life of the
    // process.
    Thread t1 = new Thread(() -> updateMinTick());
    t1.setName("Min Tick Updater");
    // It never ends, so it must not keep the program from exiting.
    t1.setDaemon(true);
    t1.start();
    addLock(connectionLock);
  }

  /**
   * The service is connected while online: connected here is the login's result, which shadows the
   * base's flag.
   */
  @Override
  public boolean isConnected2() {
    return online;
  }

  @Override
  public boolean isRecentlyTraded(MWInstrument instr) {
    // No instrument is ever reported as recently traded by this service; every call gives false.
    return false;
  }

  @Override
  public List getOrders(String exchange) {
    // Holds TradeRoute objects, not orders: a blank exchange gives every route, otherwise those
    // whose exchange matches by sameText. The list is always a new one, so callers may change it
    // without touching tradeRoutes.
    List ret = new ArrayList();
    if (tradeRoutes == null) return ret;
    if (CollectionUtil.isBlank(exchange)) ret.addAll(tradeRoutes);
    else {
      Iterator it2 = tradeRoutes.iterator();
      while (it2.hasNext()) {
        TradeRoute tr = (TradeRoute) it2.next();
        if (CollectionUtil.sameText(exchange, tr.getExchange())) ret.add(tr);
      }
    }
    return ret;
  }

  @Override
  public List getPositions(String exchange) {
    // Returns symbol names, not positions: the names that storeRefData gathered for the exchange
    // from symbol-list answers. A blank exchange, or one never listed, gives an empty list, and a
    // copy is returned so later merges do not change what the caller holds.
    if (CollectionUtil.isBlank(exchange)) return new ArrayList();
    List list = (List) symbolsByExchange.get(exchange);
    if (list == null) return new ArrayList();
    return new ArrayList(list);
  }

  @Override
  public List getExchanges() {
    List ret = new ArrayList();
    // Until onExchangeList has stored the server's list, every Exchange known to the platform is
    // returned; after it, each listed code is mapped through Exchange.get.
    if (exchanges == null) return Exchange.getAll();
    String[] exs = exchanges;
    for (int i=0; i < exs.length; i++) {
      ret.add(Exchange.get(exs[i]));
    }
    return ret;
  }

  @Override
  protected List searchLocal(String text, String desc, InstrumentType type, String filter, String exchange, boolean refresh) {
    // Text is upper-cased because the symbol check below is a case-sensitive startsWith against
    // the service's symbol.
    if (text == null) text = "";
    text = text.toUpperCase();
    List result = new ArrayList();

    // The exact match comes first in the result; the cache scan and the server searches follow,
    // and contains keeps only the first appearance of each instrument.
    MWInstrument instr = findInstrument(text, type, filter, exchange);
    if (instr != null && !result.contains(instr)) result.add(instr);

    List list = MWInstrument.getAll();
    Iterator it1 = list.iterator();
    while (it1.hasNext()) {
      MWInstrument instrument = (MWInstrument) it1.next();
      // Only instruments of this service that have not expired are scanned.
      if (instrument.getSourceType() != getServiceType()) continue;
      if (instrument.isExpired()) continue;
      try {
        // Skips the instrument if any given filter fails: symbol prefix, exchange, type, or a desc
        // found in neither title nor description. A blank filter or a null type matches
        // everything.
        if (
            (!CollectionUtil.isBlank(text) && !instrument.getSymbol(getServiceType()).startsWith(text)) ||
            (!CollectionUtil.isBlank(exchange) && !CollectionUtil.sameValue(exchange, instrument.getExchange())) ||
            (type != null && type != instrument.getType()) ||
            (!CollectionUtil.isBlank(desc) && !CollectionUtil.containsIgnoreCase(instrument.getTitle(), desc) && !CollectionUtil.containsIgnoreCase(instrument.getDescription(), desc))
           ) continue;
        if (!result.contains(instrument)) result.add(instrument);
      }
      catch (Exception ex) {
        // A failure on one instrument is printed and the scan continues with the next.
        ex.printStackTrace();
      }
    }

    // If no exchange is specified then query a default set of exchanges
    List exchanges = new ArrayList();
    if (!CollectionUtil.isBlank(exchange)) exchanges.add(exchange.toUpperCase());
    else {
      String[] exchs = new String[] {"NYMEX", "CBOT", "COMEX", "CME", "NYBOT", "EUREX"};
      for (String exch : exchs) exchanges.add(exch);
    }
    Iterator it3 = exchanges.iterator();
    while (it3.hasNext()) {
      String exch = (String) it3.next();
      // Each exchange is one blocking server search; results already in the list from the cache
      // are not added again.
      List<MWInstrument> instruments = searchExchangeInstruments(text, exch);
      Iterator it8 = instruments.iterator();
      while (it8.hasNext()) {
        MWInstrument instrument = (MWInstrument) it8.next();
        if (!result.contains(instrument)) result.add(instrument);
      }
      // The size is checked only after a whole exchange has been merged, so 48 found and 10 more
      // from the next exchange gives 58 before the loop stops.
      if (result.size() > 50) break; // Let's not get carried away
    }
    return result;
  }

  /**
   * Sends one search and reads its answer: the id is SEARCH: plus a fresh request id, and onSearch
   * interns that id, stores the RRefData array under it and notifies it. remove reads the entry
   * and clears it in one step, so the static map does not keep old answers. No stored answer gives
   * an empty list.
   */
  private List searchExchangeInstruments(String text, String exchange) {
    String id = "SEARCH:" + nextRequestId();
    runSynchronized(id, () -> engine.searchInstrument(id, exchange, text));

    RRefData[] list = (RRefData[]) searchResults.remove(id);
    List result = new ArrayList();
    if (list != null) {
      for (RRefData item : list) {
        // toInstrument gives null for an empty record of an unknown symbol; such records are
        // skipped.
        MWInstrument instr = toInstrument(item);
        if (instr == null) continue;
        if (!result.contains(instr)) result.add(instr);
      }
    }
    return result;
  }

  /**
   * Each instrument is queued for tick rules once: trackedInstruments keeps it after the consumer
   * has taken it, so later lookups do not queue it again. add, not offer, is used, so a queue
   * already holding 5000 items throws IllegalStateException.
   */
  private void trackInstrument(MWInstrument item) {
    if (item == null || trackedInstruments.contains(item)) return;
    trackedInstruments.add(item);
    instrumentQueue.add(item);
  }

  @Override
  public MWInstrument findInstrument(String symbol, InstrumentType type, String title, String exchange) {
    MWInstrument instr = MWInstrument.getStrict(symbol, getServiceType());
    if (instr != null) return instr;
    if (unknownSymbols.contains(symbol)) return null; // Avoid looking up things that were not found
    if (CollectionUtil.isBlank(exchange)) {
      String search = "";
      // An exchange is guessed from the symbol's root: the text before a space at index 1 or more,
      // but a 4-character symbol uses its first 2 and an 8-character one its first 4, overriding
      // the space rule. "ESZ4" gives "ES", and "CL F25", 6 characters with a space at index 2,
      // gives "CL".
      if (symbol.indexOf(' ') > 0) search = symbol.substring(0, symbol.indexOf(' '));
      if (symbol.length() == 4) search = symbol.substring(0, 2);
      else if (symbol.length() == 8) search = symbol.substring(0, 4);
      if (!CollectionUtil.isBlank(search)) {
        String sname = SymbolUtil.getContractName(search);
        // A non-blank name from SymbolUtil.getContractName becomes the exchange used for the
        // lookup.
        if (!CollectionUtil.isBlank(sname)) exchange = sname;
      }
    }
    if (!CollectionUtil.isBlank(exchange)) {
      MWInstrument ret = loadInstrument(symbol, exchange);
      // Only a guessed or given exchange that failed records the miss here; the loop over all
      // exchanges records it once at the end.
      if (ret == null && !unknownSymbols.contains(symbol)) unknownSymbols.add(symbol);
      return ret;
    }
    // Otherwise try each known exchange
    String[] exchanges = this.exchanges;
    // With no exchange list from the server yet, the same six default exchanges as searchLocal are
    // tried in order, and the first that yields an instrument wins.
    if (exchanges == null || exchanges.length == 0) exchanges = new String[] {"NYMEX", "CBOT", "COMEX", "CME", "NYBOT", "EUREX"};
    for (String exch : exchanges) {
      MWInstrument result = loadInstrument(symbol, exch);
      if (result != null) return result;
    }
    if (!unknownSymbols.contains(symbol)) unknownSymbols.add(symbol);
    return null;
  }

  /**
   * Asks the server for reference data and then reads the result back from the instrument cache
   * rather than from the callback: onRefData registers the instrument through MWInstrument.update
   * and notifies a LOOKUP key built the same way as here. Both parts are upper-cased on each side,
   * so concurrent callers for one symbol share one key and are all woken.
   */
  private MWInstrument loadInstrument(String symbol, String exchange) {
    String key = "LOOKUP:" + symbol.toUpperCase() + ":" +  exchange.toUpperCase();
    runSynchronized(key, () -> engine.getRefData(exchange, symbol));
    MWInstrument ret = MWInstrument.getStrict(symbol, getServiceType());
    // The instrument found is queued for tick rules; a null result is ignored by trackInstrument.
    trackInstrument(ret);
    return ret;
  }

  @Override
  protected List fetchExpirations(String symbol, InstrumentType type, String exchange) {
    // Queries each exchange, the given one or else every listed one, for the symbol's contracts,
    // using the option list when type is FUTURE_OPTION, and parses each yyyyMM expiration into a
    // time. Unlike fetchOptions it does not stop at the first exchange that answers, so
    // expirations from several exchanges are merged, duplicates included. A blank symbol returns
    // null rather than an empty list.
    List expiries = new ArrayList();
    if (CollectionUtil.isBlank(symbol)) return null;
    symbol = symbol.toUpperCase();
    List exchList = new ArrayList();
    if (CollectionUtil.isBlank(exchange)) {
      if (exchanges != null) for (String exch : exchanges) exchList.add(exch);
    }
    else exchList.add(exchange);

    Iterator it1 = exchList.iterator();
    while (it1.hasNext()) {
      exchange = (String) it1.next();
      final String sym = symbol;
      final String exch = exchange;
      final InstrumentType instrType = type;
      // The key is the symbol, a dot, the exchange code, a colon and a fresh request id, interned
      // so that storeRefData, which interns the request id it receives, locks and notifies this
      // same String object.
      String key = (symbol + "." + CollectionUtil.exchangeCode(exchange) + ":" + nextRequestId()).intern();
      runSynchronized(key, () -> {
        if (instrType == InstrumentType.FUTURE_OPTION) engine.getOptionList(exch, sym, null, key);
        else engine.getInstrumentByUnderlying(sym, exch, null, key);
      });
      // remove takes the batch and clears the entry; a request that got no answer leaves null and
      // adds nothing.
      RefDataBatch batch = (RefDataBatch) refDataResults.remove(key);
      if (batch != null) {
        for (String expiry : batch.expirations) {
          expiries.add(parseTime(expiry, yearMonthFormat));
        }
      }
    }
    CollectionUtil.sort(expiries);
    return expiries;
  }

  @Override
  protected List fetchOptions(String symbol, InstrumentType type, String exchange, Long expiry) {
    List ret = new ArrayList();
    symbol = symbol.toUpperCase();
    List exchList = new ArrayList();
    if (CollectionUtil.isBlank(exchange)) {
      if (exchanges != null) for (String exch : exchanges) exchList.add(exch);
    }
    else exchList.add(exchange);

    String expiryStr = formatTime(expiry, yearMonthFormat);
    List opts = new ArrayList();
    Iterator it1 = exchList.iterator();
    while (it1.hasNext()) {
      exchange = (String) it1.next();
      final String sym = symbol;
      final String exch = exchange;
      final InstrumentType instrType = type;
      String key = (symbol + "." + CollectionUtil.exchangeCode(exchange) + ":" + nextRequestId()).intern();
      runSynchronized(key, () -> {
        if (instrType == InstrumentType.FUTURE_OPTION) engine.getOptionList(exch, sym, expiryStr, key);
        else engine.getInstrumentByUnderlying(sym, exch, expiryStr, key);
      });
      RefDataBatch batch = (RefDataBatch) refDataResults.remove(key);
      if (batch != null && !CollectionUtil.isEmpty(batch.instruments)) {
        opts.addAll(batch.instruments);
        break;
      }
    }
    Iterator it2 = opts.iterator();
    while (it2.hasNext()) {
      MWInstrument instr = (MWInstrument) it2.next();
      // contains compares the boxed strike values by equals, so each strike appears once however
      // many puts and calls share it.
      if (!ret.contains(instr.getStrikePrice())) ret.add(instr.getStrikePrice());
    }
    CollectionUtil.sort(ret);
    return ret;
  }

  @Override
  protected List fetchOptionsFiltered(String symbol, InstrumentType type, String exchange, OptionType putCall, Long expiry, Double strike, boolean slow) {
    if (!isConnected()) return null;

    List ret = new ArrayList();
    if (CollectionUtil.isBlank(symbol)) return ret;
    symbol = symbol.toUpperCase();
    List opts = new ArrayList();

    List exchList = new ArrayList();
    if (CollectionUtil.isBlank(exchange)) {
      if (exchanges != null) for (String exch : exchanges) exchList.add(exch);
    }
    else exchList.add(exchange);

    String expiryStr = formatTime(expiry, yearMonthFormat);
    Iterator it1 = exchList.iterator();
    while (it1.hasNext()) {
      exchange = (String) it1.next();
      final String sym = symbol;
      final String exch = exchange;
      final InstrumentType instrType = type;
      String key = (symbol + "." + CollectionUtil.exchangeCode(exchange) + ":" + nextRequestId()).intern();
      runSynchronized(key, () -> {
        if (instrType == InstrumentType.FUTURE_OPTION) engine.getOptionList(exch, sym, expiryStr, key);
        else engine.getInstrumentByUnderlying(sym, exch, expiryStr, key);
      });

      RefDataBatch batch = (RefDataBatch) refDataResults.remove(key);
      if (batch != null && !CollectionUtil.isEmpty(batch.instruments)) {
        opts.addAll(batch.instruments);
        break;
      }
    }
    Iterator it2 = opts.iterator();
    while (it2.hasNext()) {
      MWInstrument instr = (MWInstrument) it2.next();
      // Both strikes go through the same instr.round, so float noise does not split equal strikes.
      if (strike != null && instr.round(strike.doubleValue()) != instr.round(instr.getStrikePrice().doubleValue())) continue;
      if (putCall != null && instr.getOptionType() != putCall) continue;
      ret.add(instr);
    }
    return ret;
  }

  @Override
  protected void fireAllUpdates(List added, List removed, List addedQuote, List removedQuotes, List addedIntraday, List removedIntraday) {
    List addedData = new ArrayList();
    List removedData = new ArrayList();
    Iterator it1 = added.iterator();
    while (it1.hasNext()) addedData.add(it1.next());
    
    Iterator it2 = removed.iterator();
    while (it2.hasNext()) removedData.add(it2.next());

    // Quote requests are merged into the full data requests
    it1 = addedQuote.iterator();
    while (it1.hasNext()) {
      LiveTicker item = (LiveTicker) it1.next();
      if (!addedData.contains(item)) addedData.add(item);
    }

    it2 = removedQuotes.iterator();
    while (it2.hasNext()) {
      LiveTicker item = (LiveTicker) it2.next();
      if (!removedData.contains(item)) removedData.add(item);
    }

    it1 = addedData.iterator();
    while (it1.hasNext()) {
      LiveTicker ticker = (LiveTicker) it1.next();
      subscribeTicker(ticker);
    }
    it2 = removedData.iterator();
    while (it2.hasNext()) {
      LiveTicker ticker = (LiveTicker) it2.next();
      unsubscribeTicker(ticker);
    }
  }

  /**
   * Gives the symbol and the exchange fresh integer ids and registers them with the engine through
   * mapSymbol and mapExchange, so onQuote, which receives only the ids, can resolve them through
   * symbolByTickerId and exchangeByTickerId. Every call hands out new ids; ids from earlier calls
   * stay in the maps.
   */
  private void subscribeTicker(LiveTicker ticker) {
    if (engine == null || ticker == null) return;

    String symbol = ticker.getSymbol(getServiceType());
    String exchange = CollectionUtil.exchangeCode(ticker.getInstrument().getExchange(getServiceType()));
    boolean isLevel2 = isSubscribedLevel2(ticker);

    int id = symbolIdCounter++;
    symbolByTickerId.put(id, symbol);
    engine.mapSymbol(symbol, id);
    // A blank exchange code gets no exchange id.
    if (!CollectionUtil.isBlank(exchange)) {
      id = exchangeIdCounter++;
      exchangeByTickerId.put(id, exchange);
      engine.mapExchange(exchange, id);
    }

    // The book is created before subscribing, so the first depth updates in onQuote find it rather
    // than being dropped.
    if (isLevel2 && getBook(ticker) == null) setBook(ticker, new DepthBook(ticker));
    try {
      engine.subscribe(exchange, symbol, isLevel2);
      if (isLevel2) engine.rebuildBook(exchange, symbol);
    }
    catch (Exception e) {
      // A failed subscription is only logged; the ticker keeps its ids and its book.
      CollectionUtil.log.warning("RithmicService::requestLiveData() unable to subscribe to symbol: " + symbol);
    }
    
  }

  /**
   * Drops the depth book and the whole subscription, then subscribes again without depth when the
   * ticker is still wanted at level 1, so removing depth alone keeps quotes flowing.
   */
  private void unsubscribeTicker(LiveTicker ticker) {
    if (engine == null || ticker == null) return;

    String symbol = ticker.getSymbol(getServiceType());
    String exchange = CollectionUtil.exchangeCode(ticker.getInstrument().getExchange(getServiceType()));
    try {
      removeBook(ticker);
      engine.unsubscribe(exchange, symbol);
      if (isSubscribedLevel1(ticker)) engine.subscribe(exchange, symbol, false);
    }
    catch (Exception e) {
      CollectionUtil.log.warning("RithmicService::removeTicker() unable to unsubscribe from symbol: " + symbol);
    }
  }

  @Override
  public boolean connectWith(ConnectionInfo cinfo, boolean test) throws MWException {
    if (engine != null) {
      try { engine.destroy();} catch (Exception ex) { ex.printStackTrace();}
      online = false;
    }

    CollectionUtil.log.info("Connecting to server: " + cinfo.getServer() + " username: " + cinfo.getUsername() + " test: " + test);
    try {
      engine = new REngine();
    }
    catch (UnsatisfiedLinkError ex) {
      ex.printStackTrace();
      if (!CollectionUtil.isMac()) throw new MWException(ErrorCodes.E_LOAD_LIBRARY_VS8);
      else throw new MWException(ErrorCodes.E_LOAD_LIBRARY_OSX);
    }
    catch (Throwable t) {
      // Any other error while building the engine is only printed.
      t.printStackTrace();
    }

    // The engine writes its log under the working directory's output folder, created here when
    // absent.
    File dir = new File(Workspace.getWorkingDir(), "output");
    if (!dir.exists()) dir.mkdir();

    File fn = new File(dir, "rithmic.txt.000");
    if (fn.exists()) fn.delete();

    // SIMULATED is the default, so a server name that matches none of the choices below connects
    // to the simulated environment.
    int env = REngine.SIMULATED;
    if (CollectionUtil.sameValue(cinfo.getServer(), "SIM")) env = REngine.SIMULATED;
    else if (CollectionUtil.sameValue(cinfo.getServer(), "SIM_AGG")) env = REngine.SIMULATED_AGG;
    else if (CollectionUtil.sameValue(cinfo.getServer(), "PAPER_TRADING")) env = REngine.PAPER_TRADING;
    else if (CollectionUtil.sameValue(cinfo.getServer(), "ZEN_FIRE_AGG")) env = REngine.ZEN_FIRE_AGG;
    else if (CollectionUtil.sameValue(cinfo.getServer(), "ZEN_FIRE_NON_AGG")) env = REngine.ZEN_FIRE_NON_AGG;
    else if (CollectionUtil.sameValue(cinfo.getServer(), "RITHMIC01_AGG")) env = REngine.RITHMIC01_AGG;
    else if (CollectionUtil.sameValue(cinfo.getServer(), "RITHMIC01_NON_AGG")) env = REngine.RITHMIC01_NON_AGG;
    else if (CollectionUtil.sameValue(cinfo.getServer(), "MES_CAPITAL")) env = REngine.MES_CAPITAL;
    else if (CollectionUtil.sameValue(cinfo.getServer(), "TOP_STEP_CHICAGO")) env = REngine.TOP_STEP_CHICAGO;
    else if (CollectionUtil.sameValue(cinfo.getServer(), "TOP_STEP_EUROPE")) env = REngine.TOP_STEP_EUROPE;
    else if (CollectionUtil.sameValue(cinfo.getServer(), "TOP_STEP_SINGAPORE")) env = REngine.TOP_STEP_SINGAPORE;
    else if (CollectionUtil.sameValue(cinfo.getServer(), "TOP_STEP_TOKYO")) env = REngine.TOP_STEP_TOKYO;

    engine.setServer(cinfo.getServer());
    engine.createInstance(env, Workspace.getInstallDir().getAbsolutePath(), dir.getAbsolutePath() + "/rithmic.txt", cinfo.getUsername(), "MelsaNex", "5.4.13", this, this, false);

    // connected goes back to null before login so the wait below can tell no answer yet (null)
    // from a verdict. onAlert may answer before this thread reaches the wait, which the second
    // null check inside the lock catches.
    connected = null;
    connectionError = "";
    try {
      engine.login(env, cinfo.getUsername(), cinfo.getPassword());
    }
    catch (MWException ex) {
      ex.printStackTrace();
      throw ex;
    }

    try {
      if (connected == null) synchronized (connectionLock) {
        if (connected == null) connectionLock.wait(CONNECT_TIMEOUT_MS);
      }

      if (connected == null) throw new MWException(ErrorCodes.E_RITHMIC_CONNECTION_TIMEOUT);
    }
    catch (Exception err) {
      throw new MWException(ErrorCodes.E_RITHMIC_CONNECTION_TIMEOUT);
    }

    // connected is not null here, because a null threw above, so unboxing it cannot fail.
    if (!test && connected) {
      // The static request maps are cleared so answers from an earlier session are not read as
      // answers to new requests.
      barEndFlags.clear();
      refDataResults.clear();
      barRequests.clear();
      setPassword(cinfo.getPassword());
      startThreads();
      engine.getAccounts();
      connectTime = getAdjustedTime();
      engine.listExchanges();
      engine.listTradeRoutes();
      // Tickers wanted before the reconnect get new ids and subscriptions on the new engine.
      resubscribeTickers();
      syncTimeNtp();
      online = true;
      return true;
    }
    // Reached by a test login and by a failed one: either way the engine is logged out, destroyed
    // and dropped.
    engine.logout();
    engine.destroy();
    engine = null;
    // A test leaves online as it stood after the teardown at the top.
    if (!test) online = false;
    if (!connected) throw new MWException(ErrorCodes.E_RITHMIC_CONNECTION_FAILED, connectionError);
    // Only a good test login gets here, returning true after its engine has been torn down.
    return connected;
  }

  @Override
  public void onDisconnect() {
    try {
      try {
        List level1Tickers = getLevel1Tickers();
        Iterator it = level1Tickers.iterator();
        while (it.hasNext()) {
          LiveTicker ticker = (LiveTicker) it.next();
          engine.unsubscribe(CollectionUtil.exchangeCode(ticker.getInstrument().getExchange(getServiceType())), ticker.getSymbol(getServiceType()));
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }

      try {
        engine.logout();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      engine.destroy();
      online = false;
      engine = null;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      online = false;
      disconnect();
    }
  }

  @Override
  protected void unregisterService() {
    if (engine == null) return;
    closed = true;
    try {
      if (engine != null) {
        try { engine.logout(); } catch (Exception ex) { ex.printStackTrace();}
        engine.destroy();
        engine = null;
      }
    }
    finally {
      online = false;
      disconnect();
      closed = false;
    }
  }

  private String historicalSymbolOf(MWInstrument instrument) {
    if (!instrument.isFuture()) return instrument.getHistoricalSymbol(getServiceType());
    return instrument.getHistoricalSymbol(getServiceType());
  }

  @Override
  public List getHistory(DataRequest req, long from, long to) {
    MWInstrument instr = req.getInstrument();
    int barSize = req.getBarSize();
    String historicalSymbol = historicalSymbolOf(instr);
    String exchange = CollectionUtil.exchangeCode(instr.getExchange(getServiceType()));
    // One key serves every pass; barRequests holds the current BarRequest under it and onBar
    // appends to that request's list.
    String key = (historicalSymbol + "." + exchange + ":" + nextRequestId()).intern();

    long now = getAdjustedTime();
    // A future end is clamped to five minutes past the current minute: at 10:03:27 it becomes
    // 10:08:00.
    if (to > now) to = CollectionUtil.floorToMinute(now) + 5*60*1000;

    long end = to;
    int count = 0;
    SortedSet<Bar> bars = new TreeSet<Bar>();
    while (end > from && count < 50) {
      if (req.isCancelled()) break;

      count++;
      long begin = from;
      // Only 1-minute requests are split: 30 days of 1-minute bars are fetched as passes of 7
      // days, each moving end back to the earliest bar returned.
      if (barSize == 1 && (end-begin) > 7*24*60*60*1000) begin = end - 7*24*60*60*1000; // don't try and request more than a week at a time

      // Now request the data
      BarRequest br = new BarRequest(instr, barSize, begin, end);
      barRequests.put(key, br);

      final long beg = begin;
      final long ed = end;
      runHistoryRequest(key, () -> {
        // A bar size of 1440 minutes or more uses daily replay with yyyyMMdd dates. Every other bar
        // size uses minute replay with epoch seconds.
        if (barSize >= 1440) engine.replayDailyBars(exchange, historicalSymbol, formatTime(beg, replayDateFormat), formatTime(ed, replayDateFormat), key);
        else engine.replayMinuteBars(exchange, historicalSymbol, (int)(beg/1000), (int)(ed/1000), key);
      });

      // The request is removed once the wait ends, so a late onBar for this key logs "request not
      // found" instead of writing into a finished request.
      barRequests.remove(key);
      if (CollectionUtil.isEmpty(br.bars)) break;
      // Stop if the earliest bar did not move back
      if (((Bar) br.bars.get(0)).getTime() == end) break;
      bars.addAll(br.bars);

      end = ((Bar) br.bars.get(0)).getTime();
      // A gap shorter than one bar ends the walk: with 5-minute bars, 3 minutes left (180 000 ms)
      // is under 300 000 ms.
      if (end - from < barSize*60*1000L) break; // not going to make another request
    }
    // The engine replays 1-minute and daily bars: other sizes are made of them.
    if (barSize == 1 || barSize == 1440) return new ArrayList(bars);
    // With a size of 30, 1-minute bars are aggregated to 30 minutes; with 10080, daily bars are
    // aggregated.
    return BarSizeUtil.aggregate(new ArrayList(bars), barSize < 1440 ? 1 : 1440, barSize, req.isRth(), instr);
  }

  @Override
  public List fetchHistory(DataRequest req, long from, long to) {
    if (to < getAdjustedTime() - (15 * 24 * 60 * 60 * 1000L)) return new ArrayList(); // Won't return ticks that far in the past
    MWInstrument instr = req.getInstrument();
    String historicalSymbol = historicalSymbolOf(instr);
    String exchange = CollectionUtil.exchangeCode(instr.getExchange(getServiceType()));
    long now = getAdjustedTime();
    if (to > now) to = CollectionUtil.floorToMinute(now) + 5*60*1000;

    long end = to;
    int count = 0;
    List ret = new ArrayList();
    while (end > from && count < 100) {
      if (req.isCancelled()) break;
      String key = (historicalSymbol + "." + exchange + ":" + "TICK" + ":" + nextRequestId()).intern();
      count++;
      long begin = from;
      if ((end-from) > 24*60*60*1000) begin = end-24*60*60*1000; // Limit to a day for each request
      // Now request the data
      BarRequest br = new BarRequest(instr, 0, begin, end);
      barRequests.put(key, br);

      final long beg = begin;
      final long ed = end;
      // Each tick replay may take up to two minutes before the wait gives up.
      runWithTimeout(key, 2 * 60 * 1000, () -> engine.replayTicks(exchange, historicalSymbol, (int)(beg/1000), (int)(ed/1000), key));

      barRequests.remove(key);
      if (CollectionUtil.isEmpty(br.ticks)) {
        // A day without ticks moves the walk one day back instead of stopping, so weekends and
        // holidays are passed over.
        end = begin; // We will go to the previous day
        continue;
      }
      if (br.ticks.size() < 9500) {
        // not getting close to max so all data is covered
        ret.addAll(0, br.ticks);
        end = begin;
        continue;
      }

      // A reply of 9500 ticks or more is taken as cut short; the inner loop asks again from the
      // last tick's time, up to 50 times, until a reply comes back shorter than that.
      int innerCount = 0;
      List data = br.ticks;
      // More than the limit of ticks was returned so fetch the rest iteratively
      while (br.ticks.size() >= 9500 && innerCount < 50) {
        if (req.isCancelled()) break;
        innerCount++;
        long curBegin = ((Tick2) br.ticks.get(br.ticks.size() - 1)).getTime();
        // Now request the data
        br = new BarRequest(instr, 0, curBegin, end);
        barRequests.put(key, br);
        runWithTimeout(key, 2 * 60 * 1000, () -> engine.replayTicks(exchange, historicalSymbol, (int)(curBegin/1000), (int)(ed/1000), key));

        barRequests.remove(key);
        for (Object obj : br.ticks) {
          Tick2 tick = (Tick2) obj;
          // Only ticks strictly after curBegin are kept, as the previous reply already held the
          // tick at that time; other ticks of the same millisecond are dropped with it.
          if (tick.getTime() > curBegin) data.add(tick);
        }
      }
      ret.addAll(0, data);
      // The next pass ends at this pass's first tick, so the day before is fetched next.
      end = ((Tick2) data.get(0)).getTime();
    }
    return ret;
  }

  @Override
  public void placeOrder2(MWOrder order) throws MWException {
    MWInstrument instr = order.getInstrument();
    String exchange = CollectionUtil.exchangeCode(instr.getExchange(getServiceType()));
    String symbol = instr.getSymbol(getServiceType());

    try {
      addLock(order);
      synchronized (order) {
        order.setTag(generateOrderTag(order));
        order.setWaiting(true);
        order.setFailedMsg(null);

        // The quantity is sent unsigned, its sign carried by the action: -3 goes out as 3 with a
        // sell side.
        int quant = Math.round(Math.abs(order.getAdjustedQuantity()));
        double limit = instr.round((double) order.getAdjustedLimitPrice());
        double aux = instr.round((double) order.getAdjustedAuxPrice());
        // With a magnifier of 100, a platform price of 4512.50 goes out as 45.125; a magnifier of
        // 0 or 1 means no scaling. Rounding to 8 places trims float noise left by the division.
        if (instr.getPriceMagnifier() != 0 && instr.getPriceMagnifier() != 1) {
          limit = CollectionUtil.roundTo(limit / instr.getPriceMagnifier(), 8);
          aux = CollectionUtil.roundTo(aux / instr.getPriceMagnifier(), 8);
        }

        String tradeRoute = "";
        // Route chosen in turn: the order's own; the instrument preset's, if the exchange's route
        // list is empty or holds it; else the first route listed for the exchange, with a warning.
        // A blank route is only warned about and the order is still sent.
        if (order.getTradeRoute() != null) {
          tradeRoute = order.getTradeRoute().getRoute();
        }
        else {
          List orders = getOrders(exchange);
          OrderPreset p = order.getInstrument().getOrderPreset();
          if (p != null && !CollectionUtil.isBlank(p.getTradeRoute())) {
            if (!CollectionUtil.isEmpty(orders)) {
              Iterator it2 = orders.iterator();
              while (it2.hasNext()) {
                TradeRoute tr = (TradeRoute) it2.next();
                if (CollectionUtil.sameValue(tr.getRoute(), p.getTradeRoute())) tradeRoute = p.getTradeRoute();
              }
            }
            else tradeRoute = p.getTradeRoute();
          }
          if (!CollectionUtil.isEmpty(orders) && CollectionUtil.isBlank(tradeRoute)) {
            tradeRoute = ((TradeRoute) orders.get(0)).getRoute();
            CollectionUtil.log.warning("RithmicService::doPlaceOrder() trade route not specified, using default: " + tradeRoute);
          }
        }
        if (CollectionUtil.isBlank(tradeRoute)) CollectionUtil.log.warning("RithmicService::doPlaceOrder() trade route not specified! " + order);

        switch (order.getType()) {
          case MKT:
            // Market and stop orders always go out as DAY, and the order keeps DAY in place of the
            // TIF it had.
            order.setAdjustedTif(TIF.DAY);
            engine.marketOrder(order.getAccountID(), tradeRoute, exchange, symbol, RithmicConverter.toRithmicSide(order.getAction()), quant, RithmicConverter.toRithmicTif(order.getAdjustedTif()), order.getTag());
            break;
          case LMT:
            engine.limitOrder(order.getAccountID(), tradeRoute, exchange, symbol, RithmicConverter.toRithmicSide(order.getAction()), limit, quant, RithmicConverter.toRithmicTif(order.getAdjustedTif()), order.getTag());
            break;
          case STP:
            order.setAdjustedTif(TIF.DAY);
            engine.stopOrder(order.getAccountID(), tradeRoute, exchange, symbol, RithmicConverter.toRithmicSide(order.getAction()), aux, quant, RithmicConverter.toRithmicTif(order.getAdjustedTif()), order.getTag());
            break;
          case STPLMT:
            engine.stopLimitOrder(order.getAccountID(), tradeRoute, exchange, symbol, RithmicConverter.toRithmicSide(order.getAction()), limit, aux, quant, RithmicConverter.toRithmicTif(order.getAdjustedTif()), order.getTag());
            break;
        }
        order.wait(ORDER_WAIT_MS);
      }
      // Runs after a timeout as well as after a report, so an order with no answer is still
      // checked.
      checkOrderStatus(order);
      order.commitChanges();
    }
    catch (InterruptedException ex) {
      ex.printStackTrace();
    }
    finally {
      order.setWaiting(false);
      removeLock(order);
    }
  }

  @Override
  public void cancelOrder2(MWOrder order) throws MWException {
    if (order == null || order.isNew()) return;
    try {
      addLock(order);
      order.setWaiting(true);
      order.setFailedMsg(null);
      synchronized (order) {
        engine.cancelOrder(order.getAccountID(), order.getOrderId());
        order.wait(ORDER_WAIT_MS);
      }
      checkOrderStatus(order);
    }
    catch (InterruptedException ex) {
      ex.printStackTrace();
    }
    finally {
      order.setWaiting(false);
      removeLock(order);
    }
  }

  @Override
  public void modifyOrder2(MWOrder order) throws MWException {
    MWInstrument instr = order.getInstrument();
    String exchange = CollectionUtil.exchangeCode(instr.getExchange(getServiceType()));
    String symbol = instr.getSymbol(getServiceType());
    String orderId = order.getOrderId();

    try {
      order.setWaiting(true);
      order.setFailedMsg(null);
      int quant = Math.round(Math.abs(order.getAdjustedQuantity()));
      double limit = order.getAdjustedLimitPrice();
      double aux = order.getAdjustedAuxPrice();
      if (instr.getPriceMagnifier() != 0 && instr.getPriceMagnifier() != 1) {
        limit = limit / instr.getPriceMagnifier();
        aux = aux / instr.getPriceMagnifier();
      }

      addLock(order);
      // The order is locked across the request and the wait, as placeOrder2 does, so a report that
      // arrives early cannot call notifyAll before this thread is waiting.
      synchronized (order) {
        switch (order.getType()) {
          case LMT: engine.modifyLimitOrder(order.getAccountID(), exchange, symbol, orderId, limit, quant); break;
          case STP: engine.modifyStopOrder(order.getAccountID(), exchange, symbol, orderId, aux, quant); break;
          case STPLMT: engine.modifyStopLimitOrder(order.getAccountID(), exchange, symbol, orderId, limit, aux, quant); break;
        }
        order.wait(ORDER_WAIT_MS);
      }
      checkOrderStatus(order);
      order.commitChanges();
    }
    catch (InterruptedException ex) {
      ex.printStackTrace();
    }
    finally {
      order.setWaiting(false);
      removeLock(order);
    }
  }

  @Override
  public void resetOrders() {
    if (!isConnected()) return;
    try {
      OrderDirectory.clearOrders(this);
      List accounts = getAccounts();
      Iterator it1 = accounts.iterator();
      while (it1.hasNext()) {
        Account account = (Account) it1.next();
        engine.replayOpenOrders(account.getAccountID());
        engine.replayAllOrders(account.getAccountID(), 0, (int)(getAdjustedTime()/1000));
      }
    }
    catch (MWException ex) {
    }
  }

  @Override
  public void beforeReload() {
    if (!isConnected()) return;
    engine.getAccounts(); // this requests an update to the account information
  }

  @Override
  public void onReset() {
    TradeHistory th = TradeHistoryDirectory.getLatest(getServiceType());
    if (th != null) replayExecutions(th.getExecTime());
    else replayExecutions(0L);
  }

  private void replayExecutions(long from) {
    // The engine takes epoch seconds as int, so both ends are divided by 1000.
    int beg = (int)(from/1000);
    int end = (int)(getAdjustedTime()/1000);
    try {
      List accounts = getAccounts();
      Iterator it1 = accounts.iterator();
      while (it1.hasNext()) {
        Account account = (Account) it1.next();
        engine.replayExecutions(account.getAccountID(), beg, end);
      }
    }
    catch (MWException ex) {
    }
  }

  @Override
  public void loadOrdersAndPositions() {
    if (engine == null) return;
    clearPositions();
    try {
      List accounts = getAccounts();
      Iterator it1 = accounts.iterator();
      while (it1.hasNext()) {
        Account account = (Account) it1.next();
        engine.replayOpenOrders(account.getAccountID());
        engine.replayPnl(account.getAccountID());
      }
    }
    catch (MWException ex) {
    }
  }

  // Loads the minimum tick rules for instruments as they are queued
  void updateMinTick() {
    // Runs for the life of the daemon thread: take blocks until trackInstrument queues something,
    // and every error is caught inside the loop, so one bad instrument does not end the thread.
    try {
      while (true) {
        try {
          MWInstrument instr = (MWInstrument) instrumentQueue.take();
          if (instr == null) continue;
          // Options reuse the rules cached for their underlying, so a whole option chain costs one
          // server request.
          if (instr.isOption() && instr.getUnderlyingInstrument() != null) {
            List rules = (List) minTickRulesCache.get(instr.getUnderlyingInstrument());
            if (!CollectionUtil.isEmpty(rules)) {
              instr.setMinTickRules(rules);
              continue;
            }
          }
          // otherwise we load from Rithmic
          RPriceIncr[] incrs = getPriceIncrements(instr.getSymbol(getServiceType()), CollectionUtil.exchangeCode(instr.getExchange(getServiceType())));
          if (incrs == null || incrs.length == 0) {
            // An empty rule list is stored when the server has no increments, and the instrument's
            // own min tick is left as it was.
            instr.setMinTickRules(new ArrayList());
            continue;
          }
          List rules = new ArrayList();
          RPriceIncr[] it = incrs;
          int i=0;
          for (; i < it.length;i++) {
            RPriceIncr price = it[i];
            rules.add(price.toRule());
          }
          instr.setMinTickRules(rules);
          // the first band's tick is the instrument's own, kept with it when no rules are loaded
          instr.setMinTick(incrs[0].increment);
          if (instr.isOption() && instr.getUnderlyingInstrument() != null) {
            // Only option rules are cached, keyed by the underlying instrument object, for the
            // options of the same underlying that come after.
            minTickRulesCache.put(instr.getUnderlyingInstrument(), rules);
          }
        }
        catch (Throwable ex) {
          CollectionUtil.log.warning("RithmicService::updateMinTick() Error updating min tick! ");
          ex.printStackTrace();
        }
      }
    }
    catch (Throwable ex1) {
      ex1.printStackTrace();
    }
    finally {
      CollectionUtil.log.warning("RithmicService::consumeQuote() exiting thread");
    }
  }

  private MWOrder findOrderForReport(ROrderReport report) {
    return findOrderByIds(report.orderNum, report.tag);
  }
  private MWOrder findOrderForLine(RLineInfo info) {
    return findOrderByIds(info.orderNum, info.tag);
  }

  /**
   * The server's order number is tried first; the tag covers reports for an order not yet filed
   * under a server number, such as the first report after placeOrder2 has set the tag.
   */
  private MWOrder findOrderByIds(String orderNum, String tag) {
    MWOrder ret = OrderDirectory.findOrder(orderNum);
    if (ret != null) return ret;
    // Now look it up by tag
    return OrderDirectory.findByTag(tag);
  }

  /**
   * Records one fill as trade history. The id joins symbol, exchange and fill time in ms, so a
   * fill replayed later maps to the same id. A fill without an account goes to the first known
   * account, and a fill whose instrument cannot be found, after a lookup that may ask the server,
   * is skipped with a warning.
   */
  private void createTradeHistory(ROrderFillReport report) {
    long time = RithmicConverter.toEpochMillis(report.seconds, report.usecs);
    String id = report.symbol + ":" + report.exchange + ":" + time;
    if (findInstrumentOrNull(report.symbol, report.exchange) == null) {
      CollectionUtil.log.warning("RithmicService::createTradeHistory() instrument not found: " + report.symbol + "." + report.exchange);
      return;
    }
    String acctId = report.acctId;
    if (CollectionUtil.isBlank(acctId)) {
      List accounts = getAccounts();
      if (!CollectionUtil.isEmpty(accounts)) acctId = ((Account) accounts.get(0)).getAccountID();
    }
    TradeHistoryDirectory.register(MWInstrument.get(report.symbol, report.exchange, getServiceType()), id, getLogin().getUsername(),
        acctId, null, null, null, time, report.exchange, RithmicConverter.toSide(report.buySellType), report.fillSize,
        (float) report.fillPrice, 0.0, true, 0.0);
  }

  @Override
  public void onAccountList(RAccount[] accounts) {
    // first is true when no account was known yet, as with the first list after a connect.
    boolean first = CollectionUtil.isEmpty(getAccounts());

    List ids = new ArrayList();
    RAccount[] alist = accounts;
    int id=0;
    for (; id < alist.length; id++) {
      String accountId = alist[id].id;
      ids.add(accountId);
    }
    List accountIds = getAccountIds();
    CollectionUtil.sort(accountIds);
    List sortedIds = new ArrayList(ids);
    CollectionUtil.sort(sortedIds);

    // Both id lists are sorted first, so the same accounts in another order still count as
    // unchanged.
    if (!first && CollectionUtil.sameElements(accountIds, sortedIds)) {
      for (int i=0; i < accounts.length; i++) {
        RAccount alist1 = accounts[i];
        Account account = getAccount(alist1.id);
        account.setDefault(false);
        account.setFcmId(alist1.fcmId);
        if (accounts[i].cashOnHand != 0) {
          account.setCashBalance(alist1.cashOnHand);
          account.setBalance(alist1.cashOnHand);
        }
        // Every account is given USD as its base currency; no currency is read from the list.
        account.setBaseCurrency("USD");
        if (alist1.minAccountBalance != 0) account.setMinimumBalance(alist1.minAccountBalance);
        if (alist1.minMarginBalance != 0) account.setMinimumMarginBalance(alist1.minMarginBalance);
        if (alist1.lossLimit != 0) account.setLossLimit(alist1.lossLimit);
        if (alist1.buyLimit != 0) account.setBuyLimit(alist1.buyLimit);
        if (alist1.sellLimit != 0) account.setSellLimit(alist1.sellLimit);
        if (!CollectionUtil.isBlank(alist1.status)) account.setStatus(alist1.status);
      }
      return;
    }
    clearAccounts();

    for (int i=0; i < accounts.length; i++) {
      ids.add(accounts[i].id);
      Account acct = new Account(accounts[i].id);
      acct.setDefault(false);
      acct.setFcmId(accounts[i].fcmId);
      acct.setCashBalance(accounts[i].cashOnHand);
      acct.setBalance(accounts[i].cashOnHand);
      acct.setBaseCurrency("USD");
      acct.setMinimumBalance(accounts[i].minAccountBalance);
      acct.setMinimumMarginBalance(accounts[i].minMarginBalance);
      acct.setLossLimit(accounts[i].lossLimit);
      acct.setBuyLimit(accounts[i].buyLimit);
      acct.setSellLimit(accounts[i].sellLimit);
      acct.setStatus(accounts[i].status);
      addAccount(acct);
      try {
        engine.subscribeAccount(accounts[i].id);
        // the connect's reload (resetOrders) found no accounts yet: the orders of the day, those that ended while the program was closed too, are read now
        if (first) engine.replayAllOrders(accounts[i].id, 0, (int)(getAdjustedTime()/1000));
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    resetAll();
    // On the first list the order reload is scheduled, once the accounts above have been added and
    // subscribed.
    if (first) scheduleLoadOrders();
  }

  @Override
  public void onExchangeList(String[] exchs) {
    // The stored list is what the fetch methods and findInstrument loop over when no exchange is
    // given.
    exchanges = exchs;
    if (exchs == null) return;
    // Now request the option lists
    for (String exchange : exchs) {
      try {
        String id = (exchange + ":" + nextRequestId()).intern();
        // The option list is requested with no symbol; storeRefData files an answer made only of
        // symbols for one exchange into symbolsByExchange, which getPositions reads.
        engine.getOptionList(exchange, null, null, id);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  @Override
  public void onMarketMode(String list, int a1, int a2, int a3, String a4, String a5) {}

  @Override
  public void onPasswordChange(int a1, String a2) {}

  @Override
  public void onPnlReplay(RPnlInfo[] pnlInfos) {
    for (RPnlInfo info : pnlInfos) {
      updatePosition(info);
    }
  }

  @Override
  public void onPnlUpdate(RPnlInfo info) {
    updatePosition(info);
  }

  /**
   * Wraps findInstrument so callbacks and tasks get null instead of an exception; the lookup may
   * block on a server request.
   */
  private MWInstrument findInstrumentOrNull(String symbol, String exchange) {
    try {
      return findInstrument(symbol, null, null, exchange);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * A record with no symbol is account-level: each field is copied only when its use flag is
   * non-zero, so fields the server did not send do not zero the account. A record with a symbol
   * goes to updatePositionFor at once if the instrument is cached, else on a CommonContext task
   * after a lookup, keeping the server request off the callback thread.
   */
  private void updatePosition(RPnlInfo info) {
    try {
      if (CollectionUtil.isBlank(info.symbol)) {
        Account acct = getAccount(info.accountId);
        if (acct == null) {
          CollectionUtil.log.warning("RithmicService::updatePosition() Account: " + info.accountId + " not found!");
          return;
        }
        if (info.useAccountBalance != 0) acct.setBalance(info.accountBalance);
        if (info.useCashOnHand != 0) acct.setCashBalance(info.cashOnHand);
        if (info.useMarginBalance != 0) acct.setMarginBalance(info.marginBalance);
        if (info.useAvailableBuyingPower != 0) acct.setBuyingPower(info.availableBuyingPower);
        if (info.useReservedBuyingPower != 0) acct.setReservedBuyingPower(info.reservedBuyingPower);
        if (info.useUsedBuyingPower != 0) acct.setUsedBuyingPower(info.usedBuyingPower);
        if (info.useClosedPnl != 0) acct.setClosed(info.closedPnl);
        if (info.useOpenPnl != 0) acct.setOpen(info.openPnl);
        return;
      }
      MWInstrument instr = MWInstrument.get(info.symbol, info.exchange, getServiceType());
      if (instr == null) CommonContext.addTask(() -> {
        MWInstrument inst = findInstrumentOrNull(info.symbol, info.exchange);
        if (inst == null) {
          CollectionUtil.log.info("RithmicService::updatePosition() instrument not found! " + info.symbol + ":" + info.exchange);
          return;
        }
        updatePositionFor(info, inst);
      });
      else updatePositionFor(info, instr);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Closed P&L and the open quantity are handled apart, so one record can update both the open and
   * the closed position.
   */
  private void updatePositionFor(RPnlInfo info, MWInstrument instr) {
    // An open position of zero means the position was closed
    if (info.usePosition != 0 && info.position == 0) {
      // The id is account:symbol:exchange, the same form that updateOpenPosition creates; closing
      // runs on a task.
      Position p = PositionDirectory.find(info.accountId + ":" + info.symbol + ":" + info.exchange);
      if (p != null) CommonContext.addTask(() -> PositionDirectory.closed(p));
      if (info.closedPnl != 0) updateClosedPosition(info, instr);
      return;
    }
    if (info.useClosedPnl != 0 && info.closedPnl != 0) updateClosedPosition(info, instr);
    if (info.usePosition != 0 && info.position != 0) updateOpenPosition(info, instr);
  }

  /**
   * Finds or makes the open position account:symbol:exchange, applies the fields whose use flags
   * are set, and fires created for a new position or updated only when something changed.
   */
  private void updateOpenPosition(RPnlInfo info, MWInstrument instr) {
    if (instr == null) return;
    try {
      String id = info.accountId + ":" + info.symbol + ":" + info.exchange;
      Position position = PositionDirectory.find(id);
      boolean created = position == null;

      LiveTicker ticker = LiveTicker.get(instr);
      if (ticker == null) {
        CollectionUtil.log.info("RithmicService::updatePosition() ticker not found! " + info.symbol + ":" + info.exchange);
        return;
      }
      if (info.usePosition != 0 && info.position == 0) {
        CollectionUtil.log.info("RithmicService::updatePosition() ignoring empty position " + info.symbol + ":" + info.exchange);
        return;
      }

      float avg = ticker.round((float) info.avgOpenFillPrice);
      // A zero average with the flag set is rebuilt from the market: the bid for a long and the
      // ask for a short, else the last price, else the other side, then backed out of the open
      // P&L.
      if (avg == 0 && info.useAvgOpenFillPrice != 0) {
        CollectionUtil.log.info("RithmicService::updatePosition() avgOpenFillPrice is 0! " + info.symbol + ":" + info.exchange);
        float price = (info.position > 0 ? ticker.getBidPrice() : ticker.getAskPrice());
        if (price == 0) price = ticker.getLastPrice();
        if (price == 0) price = (info.position > 0 ? ticker.getAskPrice() : ticker.getBidPrice());
        double openPnl = info.openPnl;
        if (ticker.getPLDivisor() > 0) openPnl = openPnl / ticker.getPLDivisor();
        if (ticker.getPointValue() > 0 && ticker.getPointSize() > 0) {
          // avg = price - pnl / qty / pointValue * pointSize. With price 100, pnl 50, qty 2, point
          // value 50 and size 1, the result is 99.5.
          avg = price - (float) (openPnl / info.position / ticker.getPointValue() * ticker.getPointSize());
        }
        else avg = price - (float) (openPnl / info.position);
      }
      // A P&L divisor scales the average: with a divisor of 100, 9950 becomes 99.5 before
      // rounding.
      if (ticker.getPLDivisor() > 0 && avg != 0) avg = ticker.round(avg / (float) ticker.getPLDivisor());
      if (position == null) position = new Position(id, info.accountId, "", ticker, true);

      avg = ticker.round(avg);
      boolean updated = false;
      if (info.useAvgOpenFillPrice != 0 && avg != position.getAvgPrice()) {
        updated = true;
        position.setAvgPrice(avg);
      }
      // The stored quantity is rounded before the compare, so a float quantity does not count as a
      // change against the integer report.
      if (info.usePosition != 0 && Math.round(position.getQuantity()) != info.position) {
        updated = true;
        position.setQuantity((int) info.position);
      }
      if (info.useMarginBalance != 0 && info.marginBalance != position.getMaintenanceMargin()) {
        updated = true;
        position.setMaintenanceMargin(info.marginBalance);
      }
      // Unrealized P&L and market value are recomputed on every call, even when no field changed.
      position.updateUnrealizedPnL();
      position.updateMarketValue();
      if (created) PositionDirectory.created(position);
      else if (updated) PositionDirectory.updated(position);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Closed P&L is kept apart from the open position under the same id plus ":C". The reported
   * quantity sets both quantity and closed quantity, and the margin is copied without counting as
   * a change.
   */
  private void updateClosedPosition(RPnlInfo info, MWInstrument instr) {
    if (instr == null) return;
    try {
      String id = info.accountId + ":" + info.symbol + ":" + info.exchange + ":C";
      Position position = PositionDirectory.find(id);
      boolean created = position == null;

      LiveTicker ticker = LiveTicker.get(instr);
      if (ticker == null) {
        CollectionUtil.log.info("RithmicService::updatePosition() ticker not found! " + info.symbol + ":" + info.exchange);
        return;
      }
      float avg = ticker.round((float) info.avgOpenFillPrice);
      if (ticker.getPLDivisor() > 0 && avg != 0) avg = ticker.round(avg / (float) ticker.getPLDivisor());
      if (position == null) position = new Position(id, info.accountId, "", ticker, false);

      boolean updated = false;
      if (info.useAvgOpenFillPrice != 0 && avg != position.getAvgPrice()) {
        updated = true;
        position.setAvgPrice(avg);
      }
      if (info.usePosition != 0 && info.position != Math.round(position.getQuantity())) {
        updated = true;
        position.setQuantity((int) info.position);
        position.setClosedQuantity((int) info.position);
      }
      if (info.useMarginBalance != 0) {
        position.setMaintenanceMargin(info.marginBalance);
      }
      if (info.useClosedPnl != 0 && position.getPnl() != info.closedPnl) {
        updated = true;
        position.setPnl(info.closedPnl);
      }
      if (created) PositionDirectory.created(position);
      else if (updated) PositionDirectory.updated(position);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Cached per SYMBOL:EXCHANGE. A miss asks the server and then reads the map, which
   * onPriceIncrUpdate fills before notifying the interned PRICEINC key. A symbol never answered
   * gives null, and the next call asks again.
   */
  private RPriceIncr[] getPriceIncrements(String symbol, String exchange) {
    String k = symbol.toUpperCase() + ":" + exchange.toUpperCase();
    if (priceIncrements.containsKey(k)) return (RPriceIncr[]) priceIncrements.get(k);
    runSynchronized(("PRICEINC:" + k).intern(), () -> engine.getPriceIncrInfo(exchange, symbol));
    return (RPriceIncr[]) priceIncrements.get(k);
  }

  @Override
  public void onPriceIncrUpdate(String exchange, String symbol, RPriceIncr[] incrs) {
    String k = symbol.toUpperCase() + ":" + exchange.toUpperCase();
    // The entry is stored before the notify, so a woken caller finds it.
    priceIncrements.put(k, incrs);
    String lock = ("PRICEINC:" + k).intern();
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  @Override
  public void onProductRmsList(RProductRmsInfo[] rmsInfos) {
    if (rmsInfos == null) return;
  }

  /**
   * Returns the cached instrument for the symbol and exchange, making a new one if needed, and
   * copies in the fields the record carries; the blank and zero checks keep earlier values for
   * absent fields. Each instrument that gets its fields filled is queued for tick rules.
   */
  private MWInstrument toInstrument(RRefData ref) {
    if (ref == null) return null;
    MWInstrument item = MWInstrument.get(ref.symbol, ref.exchange, getServiceType());
    // A ref with no data for an instrument not known yet is the server's answer for a symbol it does
    // not know: no instrument is made for it.
    if (item == null && ref.singlePointValue == 0 && CollectionUtil.isBlank(ref.instrumentType) && CollectionUtil.isBlank(ref.currency)) return null;
    if (item == null) {
      if (CollectionUtil.isBlank(ref.instrumentType)) {
        CollectionUtil.log.severe("RithmicService::toInstrument() instrument type is null! " + ref);
        CollectionUtil.dumpStack();
      }
      // A missing type is logged with a stack dump, yet the instrument is still built with
      // whatever type the converter gives.
      item = new MWInstrument(ref.symbol, RithmicConverter.toInstrumentType(ref.instrumentType), ref.exchange, ref.currency);
      item.setSource(getSource());
    }

    // Now we set all the custom fields for the instrument
    if (ref.singlePointValue == 0 && CollectionUtil.isBlank(ref.instrumentType) && CollectionUtil.isBlank(ref.currency)) return item;
    if (!CollectionUtil.isBlank(ref.underlying)) item.setUnderlying(ref.underlying);
    if (!CollectionUtil.isBlank(ref.productCode)) item.setProductCode(ref.productCode);
    // Futures take the product code as their underlying, overriding the ref's underlying set just
    // above.
    if (item.isFuture() && !CollectionUtil.isBlank(ref.productCode)) item.setUnderlying(ref.productCode);
    if (ref.singlePointValue != 0) {
      // The server's point value is taken as is: the point size is fixed at 1 and the P&L divisor
      // at 0, so updateOpenPosition does not divide by it.
      item.setPointValue(ref.singlePointValue);
      item.setPointSize(1.0);
      item.setPLDivisor(0.0);
    }
    if (ref.strikePrice != 0) {
      float scale = 1.0F;
      // The strike is scaled up by the magnifier, the reverse of placeOrder2: 45.125 with a
      // magnifier of 100 becomes 4512.5.
      if (item.getPriceMagnifier() > 1.0) scale = (float) item.getPriceMagnifier();
      item.setStrikePrice(item.round(ref.strikePrice * scale));
    }
    Date d = parseDate(ref.expiration, expirationFormat);
    if (d != null) {
      item.setExpiryDate(d);
    }
    if (!CollectionUtil.isBlank(ref.description)) item.setSourceDescription(ref.description);
    if (!CollectionUtil.isBlank(ref.putCallIndicator)) {
      // Any indicator other than PUT, compared by sameText, is taken as CALL.
      if (CollectionUtil.sameText(ref.putCallIndicator, "PUT")) item.setOptionType(OptionType.PUT);
      else item.setOptionType(OptionType.CALL);
    }
    trackInstrument(item);
    return item;
  }

  @Override
  public void onInstrumentByUnderlying(String req, RRefData[] refs, String[] exchanges, String[] expirations, String[] symbols) {
    storeRefData(req, refs, exchanges, expirations, symbols);
  }

  @Override
  public void onOptionList(String req, RRefData[] refs, String[] exchanges, String[] expirations, String[] symbols) {
    storeRefData(req, refs, exchanges, expirations, symbols);
  }

  /**
   * Two answer shapes: no refs and no expirations, one exchange and some symbols, is a symbol list
   * merged into symbolsByExchange; anything else becomes a RefDataBatch under the request key, for
   * fetchExpirations and the fetchOptions methods to remove. Each path stores first and notifies
   * the interned key last, so a woken caller reads a complete entry.
   */
  private void storeRefData(String req, RRefData[] refs, String[] exchanges, String[] expirations, String[] symbols) {
    String key = req.intern();
    if (refs.length == 0 && expirations.length == 0 && exchanges.length == 1 && symbols.length > 0) {
      // We have a list of possible symbols for the given exchange
      List list = (List) symbolsByExchange.get(exchanges[0]);
      if (list == null) {
        // A synchronized list, as callbacks add to it while getPositions copies it.
        list = Collections.synchronizedList(new ArrayList());
        symbolsByExchange.put(exchanges[0], list);
      }
      for (String symbol : symbols) {
        if (!list.contains(symbol)) list.add(symbol);
      }
      synchronized (key) {
        key.notifyAll();
      }
      return;
    }
    RefDataBatch b = new RefDataBatch();
    b.exchanges = exchanges;
    b.expirations = expirations;
    b.symbols = symbols;
    for (RRefData ref : refs) {
      if (ref == null) continue;
      MWInstrument item = toInstrument(ref);
      b.instruments.add(item);
    }
    refDataResults.put(key, b);

    synchronized (key) {
      key.notifyAll();
    }
  }

  @Override
  public void onRefData(RRefData ref) {
    if (ref == null) return;
    // Checked before toInstrument, which makes and caches a new instrument, so update is true only
    // for instruments known beforehand.
    boolean update = MWInstrument.get(ref.symbol, ref.exchange, getServiceType()) != null;
    MWInstrument item = toInstrument(ref);
    // We need to notify more than the returned key since there may be several outstanding calls to get Ref Data for the same symbol
    String key = ("LOOKUP:" + ref.symbol.toUpperCase() + ":" + ref.exchange.toUpperCase()).intern();
    if (item == null) {
      synchronized (key) { key.notifyAll(); }
      return;
    }
    try {
      MWInstrument.update(item);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    if (update) {
      synchronized (item) { item.notifyAll(); }
    }
    synchronized (key) {
      key.notifyAll();
    }
  }

  @Override
  public void onSodUpdate(RSodReport sod) {
  }

  @Override
  public void onStrategy(RStrategyLeg[] legs) {
  }

  @Override
  public void onExecutionReplay(ROrderFillReport[] reports) {
    // The fills are recorded on a task, keeping instrument lookups off the callback thread.
    CommonContext.addTask(() -> {
      for (ROrderFillReport tmp : reports) {
        createTradeHistory(tmp);
      }
    });
  }

  @Override
  public void onBustReport(ROrderBustReport tmp) {
    try {
      MWOrder order = findOrderForReport(tmp);
      if (order == null) {
        CollectionUtil.log.severe("RithmicService::onBustReport() order not found: " + tmp.orderNum + " symbol: " + tmp.symbol);
        return;
      }

      // "" + orderNum turns the number into the String form the directory compares.
      if (!CollectionUtil.sameValue("" + tmp.orderNum, order.getOrderId())) OrderDirectory.assignNewOrderId(order, "" + tmp.orderNum);
      order.setStatus(OrderStatus.BUSTED);
      if (!CollectionUtil.isBlank(tmp.text)) {
        order.setRejectCode("BUSTED");
        order.setRejectReason(tmp.text);
      }
      order.discardChanges();
      OrderDirectory.orderRejected(order.getOrderId());
      notifyOrderUpdate(order);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void onCancelReport(ROrderCancelReport tmp) {
    try {
      MWOrder order = findOrderForReport(tmp);
      if (order == null) {
        CollectionUtil.log.severe("RithmicService::onCancelReport() order not found: " + tmp.orderNum + " symbol: " + tmp.symbol);
        return;
      }
      OrderDirectory.cancelOrder(order.getOrderId());
      notifyOrderUpdate(order);
    }
    catch (Throwable tr) {
      tr.printStackTrace();
    }
  }

  @Override
  public void onFailureReport(ROrderFailureReport tmp) {
    try {
      MWOrder order = findOrderForReport(tmp);
      if (order == null) {
        CollectionUtil.log.severe("RithmicService::onFailureReport() order not found: " + tmp.orderNum + " symbol: " + tmp.symbol);
        return;
      }
      order.setFailedMsg(tmp.text);
      notifyOrderUpdate(order);
    }
    catch (Throwable tr) {
      tr.printStackTrace();
    }
  }

  @Override
  public void onFillReport(ROrderFillReport tmp) {
    CommonContext.addTask(() -> {
      MWOrder order = findOrderForReport(tmp);
      if (order == null) {
        CollectionUtil.log.severe("RithmicService::onFillReport() order not found: " + tmp.orderNum + " symbol: " + tmp.symbol);
        return;
      }
      order.setAvgFillPrice((float) tmp.avgFillPrice);
      order.setLastFillPrice((float) tmp.fillPrice);
      order.setFilled(tmp.totalFilled);
      OrderDirectory.orderFilled(order.getOrderId());

      createTradeHistory(tmp);
      notifyOrderUpdate(order);
      scheduleLoadOrders();
    });
  }

  @Override
  public void onModifyReport(ROrderModifyReport tmp) {
    MWOrder order = findOrderForReport(tmp);
    if (order == null) {
      CollectionUtil.log.severe("RithmicService::onModifyReport() order not found: " + tmp.orderNum + " symbol: " + tmp.symbol);
      return;
    }
    boolean updated = false;
    order.setStatus(OrderStatus.SUBMITTED);
    if (tmp.newSize != 0 && tmp.newSize != Math.round(order.getQuantity())) {
      updated = true;
      order.setQuantity(tmp.newSize);
    }
    // Set the tif but we don't track it whether it is updated or not
    order.setTif(RithmicConverter.toTif(tmp.orderDuration));
    switch (order.getType()) {
      case MIT:
      case STP:
        if (tmp.triggerPrice != 0 && tmp.triggerPrice != order.getAuxPrice()) {
          updated = true;
          order.setAuxPrice((float) tmp.triggerPrice);
        }
        break;
      case LMT:
        if (tmp.priceToFill != 0 && tmp.priceToFill != order.getLimitPrice()) {
          updated = true;
          order.setLimitPrice((float) tmp.priceToFill);
        }
        break;
      case LIT:
      case STPLMT:
        if (tmp.priceToFill != 0 && tmp.priceToFill != order.getLimitPrice()) {
          updated = true;
          order.setLimitPrice((float) tmp.priceToFill);
        }
        if (tmp.triggerPrice != 0 && tmp.triggerPrice != order.getAuxPrice()) {
          updated = true;
          order.setAuxPrice((float) tmp.triggerPrice);
        }
        break;
    }

    order.discardChanges();
    if (updated) OrderDirectory.orderModified(order.getOrderId());
    notifyOrderUpdate(order);
  }

  @Override
  public void onNotModifiedReport(ROrderNotModifiedReport tmp) {
    MWOrder order = findOrderForReport(tmp);
    if (order == null) {
      CollectionUtil.log.severe("RithmicService::onNotModifiedReport() order not found: " + tmp.orderNum + " symbol: " + tmp.symbol);
      return;
    }
    if (!CollectionUtil.sameValue("" + tmp.orderNum, order.getOrderId())) OrderDirectory.assignNewOrderId(order, "" + tmp.orderNum);
    order.setFailedMsg(tmp.text);
    notifyOrderUpdate(order);
  }

  @Override
  public void onOrderNotCancelled(ROrderNotCancelledReport tmp) {
    MWOrder order = findOrderForReport(tmp);
    if (order == null) {
      CollectionUtil.log.severe("RithmicService::onOrderNotCancelled() order not found: " + tmp.orderNum + " symbol: " + tmp.symbol);
      return;
    }
    order.setFailedMsg(tmp.text);
    notifyOrderUpdate(order);
  }

  @Override
  public void onOtherReport(ROrderReport tmp) {
    MWOrder order = findOrderForReport(tmp);
    if (order == null) {
      CollectionUtil.log.severe("RithmicService::onOtherReport() order not found: " + tmp.orderNum + " symbol: " + tmp.symbol);
      return;
    }
  }

  @Override
  public void onRejectReport(ROrderRejectReport tmp) {
    MWOrder order = findOrderForReport(tmp);
    if (order == null) {
      CollectionUtil.log.severe("RithmicService::onRejectReport() order not found: " + tmp.orderNum + " symbol: " + tmp.symbol);
      return;
    }
    if (!CollectionUtil.sameValue("" + tmp.orderNum, order.getOrderId())) OrderDirectory.assignNewOrderId(order, "" + tmp.orderNum);
    order.setRejected(true);
    if (!CollectionUtil.isBlank(tmp.text)) {
      order.setRejectCode("REJECTED");
      order.setRejectReason(tmp.text);
    }
    OrderDirectory.orderRejected(order.getOrderId());
    notifyOrderUpdate(order);
  }

  @Override
  public void onStatusReport(ROrderStatusReport tmp) {
    MWOrder order = findOrderForReport(tmp);
    if (order == null) {
      CollectionUtil.log.severe("RithmicService::onStatusReport() order not found: " + tmp.orderNum + " symbol: " + tmp.symbol);
      return;
    }
    if (!CollectionUtil.sameValue("" + tmp.orderNum, order.getOrderId())) OrderDirectory.assignNewOrderId(order, "" + tmp.orderNum);
    order.setStatus(OrderStatus.SUBMITTED);
    order.setQuantity(tmp.confirmedSize);
    order.setTif(RithmicConverter.toTif(tmp.orderDuration));
    switch (order.getType()) {
      case MIT:
      case STP:
        order.setAuxPrice((float) tmp.triggerPrice);
        break;
      case LMT:
        order.setLimitPrice((float) tmp.priceToFill);
        break;
      case LIT:
      case STPLMT:
        order.setLimitPrice((float) tmp.priceToFill);
        order.setAuxPrice((float) tmp.triggerPrice);
        break;
    }
    order.discardChanges();
    OrderDirectory.orderModified(order.getOrderId());
    notifyOrderUpdate(order);
  }

  @Override
  public void onTriggerPulledReport(ROrderReport tmp) {
    MWOrder order = findOrderForReport(tmp);
    if (order == null) {
      CollectionUtil.log.severe("RithmicService::onTriggerPulledReport() order not found: " + tmp.orderNum + " symbol: " + tmp.symbol);
      return;
    }
    order.setStatus(OrderStatus.TRIGGERED);
    if (tmp.avgFillPrice > 0) {
      order.setAvgFillPrice((float) tmp.avgFillPrice);
      order.setFilled(tmp.totalFilled);
      order.setRemaining(tmp.totalUnfilled);
      if (tmp.totalUnfilled > 0) OrderDirectory.orderModified(order.getOrderId());
      else OrderDirectory.orderFilled(order.getOrderId());
    }
    else OrderDirectory.orderModified(order.getOrderId());
    notifyOrderUpdate(order);
  }

  @Override
  public void onTradeCorrectReport(ROrderTradeCorrectReport tmp) {
    MWOrder order = findOrderForReport(tmp);
    if (order == null) {
      CollectionUtil.log.severe("RithmicService::onTradeCorrectReport() order not found: " + tmp.orderNum + " symbol: " + tmp.symbol);
      return;
    }
  }


  @Override
  public void onTriggerReport(ROrderTriggerReport tmp) {
    MWOrder order = findOrderForReport(tmp);
    if (order == null) {
      CollectionUtil.log.severe("RithmicService::onTriggerReport() order not found: " + tmp.orderNum + " symbol: " + tmp.symbol);
      return;
    }
    order.setStatus(OrderStatus.TRIGGERED);
    if (tmp.avgFillPrice > 0) {
      order.setAvgFillPrice((float) tmp.avgFillPrice);
      order.setFilled(tmp.totalFilled);
      order.setRemaining(tmp.totalUnfilled);
      if (tmp.totalUnfilled > 0) OrderDirectory.orderModified(order.getOrderId());
      else OrderDirectory.orderFilled(order.getOrderId());
    }
    else OrderDirectory.orderModified(order.getOrderId());
    notifyOrderUpdate(order);
  }

  @Override
  public void onLineUpdate(RLineInfo info) {
    createOrUpdateOrder(info);
  }

  @Override
  public void onOrderReplay(RLineInfo[] orders) {
    // Replayed lines are applied on a task; createOrUpdateOrder is synchronized, so they do not
    // interleave with live line updates.
    CommonContext.addTask(() -> {
      for (RLineInfo tmp : orders) {
        createOrUpdateOrder(tmp);
      }
    });
  }

  /**
   * Matches the route name by sameValue and the exchange by sameText; null when no route matches.
   */
  protected TradeRoute findTradeRoute(String route, String exchange) {
    for (Object obj : tradeRoutes) {
      TradeRoute tr = (TradeRoute) obj;
      if (CollectionUtil.sameValue(route, tr.getRoute()) && CollectionUtil.sameText(exchange, tr.getExchange()))
        return tr;
    }
    return null;
  }

  /**
   * Maps one order line from the server onto an MWOrder: unknown canceled lines are dropped, other
   * unknown lines create an order if the instrument is found, and a known order that is already
   * filled is left alone.
   */
  protected synchronized void createOrUpdateOrder(RLineInfo info) {
    // One line at a time (a reconnect replays an order on several tasks): a new order is added once, a known one updated
    MWOrder order = findOrderForLine(info);
    boolean created = order == null;
    OrderStatus status = RithmicConverter.toOrderStatus(info.status, info.completionReason);
    if (order == null && status == OrderStatus.CANCELED) {
      // ignore canceled orders that are not known
      return;
    }

    boolean modified = false;
    // A status of "R" marks the order rejected, whatever status the converter gives.
    boolean rejected = CollectionUtil.sameText(info.status, "R");
    MWInstrument instr = findInstrumentOrNull(info.symbol, info.exchange);
    String acct = info.accountId;
    // A line without an account goes to the first known account.
    if (CollectionUtil.isBlank(acct) && !CollectionUtil.isEmpty(getAccounts())) acct = ((Account) getAccounts().get(0)).getAccountID();
    long date = RithmicConverter.toEpochMillis(info.seconds, info.usecs);
    TradeRoute tradeRoute = findTradeRoute(info.tradeRoute, info.exchange);
    if (tradeRoute == null && !CollectionUtil.isBlank(info.tradeRoute)) {
      CollectionUtil.log.warning("RithmicService::createOrUpdateOrder() trade route not found: " + info.tradeRoute + " " + info.exchange);
    }
    // A filled order is final; later lines for it change nothing.
    if (order != null && order.isFilled()) return;
    if (created) {
      if (instr == null) {
        CollectionUtil.log.warning("RithmicService::createOrUpdateOrder() symbol not found: " + info.symbol + " " + info.exchange);
        return;
      }
      order = new MWOrder(acct, "" + info.orderNum, LiveTicker.get(instr), RithmicConverter.toSide(info.buySellType), RithmicConverter.toOrderType(info.orderType));
      // the program's tag tells its sent order from another under an id the broker gave again (OrderDirectory.regroup)
      order.setTag(info.tag);
    }
    // An order found by its tag takes the server's number here, so later reports find it by
    // number.
    if (!CollectionUtil.sameValue(order.getOrderId(), "" + info.orderNum)) OrderDirectory.assignNewOrderId(order, "" + info.orderNum);

    try {
      order.setTradeRoute(tradeRoute);
      if (!CollectionUtil.isBlank(info.orderDuration)) order.setTif(RithmicConverter.toTif(info.orderDuration));
      if (info.quantityToFill != 0) order.setQuantity(info.quantityToFill);
      if (!CollectionUtil.isBlank(info.status)) {
        // A cancel goes through the directory rather than setStatus; a blank status means
        // SUBMITTED.
        if (status == OrderStatus.CANCELED) OrderDirectory.cancelOrder(order.getOrderId());
        else order.setStatus(status);
      }
      else order.setStatus(OrderStatus.SUBMITTED);
      order.setRejected(rejected);

      if (date != 0) order.setOrderDate(new Date(date));

      OrderType type = order.getType();
      // A missing type is taken as MKT only to choose which prices to read below; the order's own
      // type is not set.
      if (type == null) {
        type = OrderType.MKT;
        System.err.println("RithmicService::createOrUpdateOrder() missing order type: " + info);
      }
      switch (type) {
        case MIT:
        case STP:
          if (info.triggerPrice != 0 && (float) info.triggerPrice != order.getAuxPrice()) {
            modified = true;
            order.setAuxPrice((float) info.triggerPrice);
          }
          break;
        case LMT:
          if (info.priceToFill != 0 && (float) info.priceToFill != order.getLimitPrice()) {
            modified = true;
            order.setLimitPrice((float) info.priceToFill);
          }
          break;
        case LIT:
        case STPLMT:
          if (info.priceToFill != 0 && (float) info.priceToFill != order.getLimitPrice()) {
            modified = true;
            order.setLimitPrice((float) info.priceToFill);
          }
          if (info.triggerPrice != 0 && (float) info.triggerPrice != order.getAuxPrice()) {
            modified = true;
            order.setAuxPrice((float) info.triggerPrice);
          }
          break;
      }

      if (!CollectionUtil.isBlank(info.orderNum)) order.setOrderId(info.orderNum);
      if (info.avgFillPrice > 0 && (float) info.avgFillPrice != order.getAvgFillPrice()) {
        modified = true;
        order.setAvgFillPrice((float) info.avgFillPrice);
        order.setLastFillPrice((float) info.avgFillPrice);
      }
      if (info.filled > 0 && info.filled != order.getFilled()) {
        modified = true;
        order.setFilled(info.filled);
        order.setRemaining(info.quantityToFill);
        order.setLastFillTime(date);
      }
      // A new order that is already filled is filed as filled, its fill time defaulting to the
      // line's time; otherwise it is created. A known order is filed as modified only when a price
      // or the fill changed.
      if (created) {
        if (order.isFilled()) {
          if (order.getLastFillTime() == 0) order.setLastFillTime(date);
          OrderDirectory.orderFilled(order);
        }
        else OrderDirectory.createOrder(order);
      }
      else if (modified) {
        order.discardChanges();
        OrderDirectory.orderModified(order.getOrderId());
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  @Override
  public void onOpenOrderReplay(RLineInfo[] orders) {
    CommonContext.addTask(() -> {
      for (RLineInfo tmp : orders) {
        createOrUpdateOrder(tmp);
      }
    });


  }

  @Override
  public void onSettlementPrice(RSettlementPrice tmp) {
  }

  @Override
  public void onLimitOrderBook(RLimitOrderBook tmp) {
    try {
      LiveTicker ticker = findTickerBySymbolExchange(tmp.symbol, tmp.exchange);
      if (ticker == null) return;
      Quote upd = new Quote(ticker.getInstrument());
      if (tmp.askPrices != null) {
        upd.askLevels = tmp.askPrices.length;
        upd.askPrices = new float[tmp.askPrices.length];
        for (int i = 0; i < tmp.askPrices.length; i++) {
          upd.askPrices[i] = (float) tmp.askPrices[i];
        }
        upd.askSizes = new float[tmp.askSizes.length];
        for (int i = 0; i < tmp.askSizes.length; i++) {
          upd.askSizes[i] = tmp.askSizes[i];
        }
      }
      if (tmp.bidPrices != null) {
        upd.bidLevels = tmp.bidPrices.length;
        upd.bidPrices = new float[tmp.bidPrices.length];
        for (int i = 0; i < tmp.bidPrices.length; i++) {
          upd.bidPrices[i] = (float) tmp.bidPrices[i];
        }
        upd.bidSizes = new float[tmp.bidSizes.length];
        for (int i = 0; i < tmp.bidSizes.length; i++) {
          upd.bidSizes[i] = tmp.bidSizes[i];
        }
      }
      upd.isBook = true;
      // applied at once, in its order with the depth changes (onQuote), which are applied at once too
      updateBook2(upd, ticker);
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  @Override
  public void onQuote(int type, int nbid, int nask, int symbolId, int exchangeId, double price, int size, int ssrc, int tsec, int tusec) {
    if (type == 10 || type == 8) return;
    LiveTicker ticker = findTickerBySymbolExchange((String) symbolByTickerId.get(symbolId), (String) exchangeByTickerId.get(exchangeId));
    if (ticker == null) return;
    MWInstrument inst = ticker.getInstrument();
    Quote update = new Quote(inst);

    DepthBook book = null;
    switch (type) {
      case 0:
        book = getBook(ticker);
        // Depth updates for a ticker without a book are dropped; only level-2 subscriptions create
        // one.
        if (book == null) return;
        book.applyLevel(new BookLevel((float) price, size, false));
        postBookUpdate(ticker);
        rebuildBookThrottled(inst); // periodically rebuild the book
        break;
      case 1: // bid
        update.bidPrice = (float) price;
        update.bidSize = size;
        break;
      case 2:
        book = getBook(ticker);
        if (book == null) return;
        book.applyLevel(new BookLevel((float) price, size, true));
        postBookUpdate(ticker);
        rebuildBookThrottled(inst); // periodically rebuild the book
        break;
      case 3: // ask
        update.askPrice = (float) price;
        update.askSize = size;
        break;
      case 15:
        update.sessionStatus = size;
        break;
      case 11: // last trade
      case 12: // last trade
        update.tradePrice = (float) price;
        update.tradeSize = size;
        // The trade volume here is the trade's own size, not a running total.
        update.tradeVolume = size;
        update.isTrade = true;
        update.tradeTime = RithmicConverter.toEpochMillis(tsec, tusec);
        break;
      // Types 14 and 4 both fill auxPrice1, and types 13 and 7 both fill auxPrice4.
      case 14:
        update.auxPrice1 = (float) price;
        break;
      case 4:
        update.auxPrice1 = (float) price;
        break;
      case 13:
        update.auxPrice4 = (float) price;
        break;
      case 5:
        update.auxPrice2 = (float) price;
        break;
      case 6:
        update.auxPrice3 = (float) price;
        break;
      case 7:
        update.auxPrice4 = (float) price;
        break;
      case 9: // volume
        update.volume = size;
        break;
      default:
        return;
    }
    posted(update);
  }

  @Override
  public void onBar(String req, String date, int seconds, int usecs, double open, double high, double low, double close, int volume) {
    String key = req.intern();
    BarRequest br = (BarRequest) barRequests.get(key);
    if (br == null) {
      CollectionUtil.log.severe("RithmicService::onBar() request not found: " + key);
      return;
    }
    float scale = 1.0F;
    if (br.instrument.getPriceMagnifier() > 1.0) scale = (float) br.instrument.getPriceMagnifier();
    if (br.barSize == 0) {
      // Seconds and microseconds become ms: 1700000000 s and 250000 µs give 1700000000250.
      long time = seconds * 1000L + usecs / 1000;
      Tick2 tick = TickFactory.create(br.instrument.round((float) close * scale), volume, time);
      br.ticks.add(tick);
    }
    else {
      long time = seconds * 1000L;
      if (!CollectionUtil.isBlank(date)) {
        // Daily bars carry a yyyyMMdd date, parsed in CollectionUtil.TIME_ZONE; the seconds value
        // is then ignored.
        long day = parseTime(date, replayDateFormat);
        // offset by six hours before taking the start of the day
        time = br.instrument.getStartOfDay(day + 21600000L, false);
      }
      TimedBar bar = new TimedBar(time);
      bar.setBarSize(br.barSize);
      bar.setOpen(br.instrument.round((float) open * scale));
      bar.setHigh(br.instrument.round((float) high * scale));
      bar.setLow(br.instrument.round((float) low * scale));
      bar.setClose(br.instrument.round((float) close * scale));
      bar.setVolume(volume);
      if (bar.isValid(br.instrument) && !br.bars.contains(bar)) br.bars.add(bar);
    }
  }

  @Override
  public void onBarEnd(String req, int code) {
    String key = req.intern();
    if (barRequests.get(key) == null) {
      CollectionUtil.log.severe("RithmicService::onBarEnd() request not found: " + key);
      return;
    }
    if (code == 7) barEndFlags.put(key, true);
    synchronized (key) {
      key.notifyAll();
    }
  }

  private void rebuildBookThrottled(MWInstrument instr) {
    // Limit this to one request per 30 seconds
    String key = instr.getSymbol(getServiceType()) + ":" + CollectionUtil.exchangeCode(instr.getExchange(getServiceType()));
    Long last = (Long) lastBookRequestTime.get(key);
    long now = System.currentTimeMillis();
    // A request at 10:00:00 holds back further rebuilds for that symbol and exchange until
    // 10:00:30; the request itself goes out on a task, off the quote thread.
    if (last != null && now - last < 30000) return;
    lastBookRequestTime.put(key, now);
    CommonContext.addTask(() -> engine.rebuildBook(CollectionUtil.exchangeCode(instr.getExchange(getServiceType())), instr.getSymbol(getServiceType())));
  }

  /**
   * Open history requests by interned key: onBar appends into the entry, and the requester removes
   * it after its wait.
   */
  private static Map barRequests = Collections.synchronizedMap(new HashMap());
  /**
   * Search answers by request id, written by onSearch and removed by searchExchangeInstruments.
   */
  private static Map searchResults = Collections.synchronizedMap(new HashMap());
  /**
   * Tick-size bands per SYMBOL:EXCHANGE; entries are kept for the life of the process.
   */
  private static Map priceIncrements = Collections.synchronizedMap(new HashMap());
  /**
   * Keys whose replay ended with code 7; cleared on each real connect.
   */
  private static Map barEndFlags = Collections.synchronizedMap(new HashMap());
  /**
   * Ids from subscribeTicker to symbol and exchange, read by onQuote to name the ticker of each
   * update.
   */
  private static Map symbolByTickerId = Collections.synchronizedMap(new HashMap());
  private static Map exchangeByTickerId = Collections.synchronizedMap(new HashMap());
  /**
   * Time of the last book rebuild request per symbol:exchange, read by rebuildBookThrottled.
   */
  private Map lastBookRequestTime = Collections.synchronizedMap(new HashMap());
  /**
   * Instruments waiting for tick rules; capacity 5000.
   */
  private BlockingQueue instrumentQueue = new LinkedBlockingQueue(5000);
  /**
   * Every instrument ever queued by trackInstrument; membership is a linear contains check.
   */
  private List trackedInstruments = Collections.synchronizedList(new ArrayList());
  /**
   * Tick rules by underlying instrument, shared by all its options.
   */
  private Map minTickRulesCache = Collections.synchronizedMap(new HashMap());
  /**
   * Reference data batches by interned request key, removed by the fetch methods after their wait.
   */
  private static Map refDataResults = Collections.synchronizedMap(new HashMap());
  /**
   * Symbols no exchange could find; this class adds to it and never removes from it.
   */
  private static List unknownSymbols = Collections.synchronizedList(new ArrayList());

  private REngine engine;
  private long requestCounter = 0;
  /**
   * A string literal, hence interned: every instance shares this one monitor for connectWith's
   * wait and onAlert's notify.
   */
  private String connectionLock = "RITHMIC_CONN_SYNC";
  /**
   * null while a login is pending, then true or false from onAlert.
   */
  private Boolean connected = null;
  /**
   * Message and code from a failed-connection alert, used in connectWith's exception.
   */
  private String connectionError = "";
  /**
   * The flag isConnected2 reports; set only after a complete real login.
   */
  private boolean online = false;

  /**
   * Suffix counter for order tags, read and bumped under the synchronized generateOrderTag.
   */
  private int orderCounter = 0;
  private int symbolIdCounter = 1;
  private int exchangeIdCounter = 1;
  private String[] exchanges = null;
  private List tradeRoutes = Collections.synchronizedList(new ArrayList());
  private Map symbolsByExchange = Collections.synchronizedMap(new HashMap());
  private static SimpleDateFormat yearMonthFormat = new SimpleDateFormat("yyyyMM");
  private static SimpleDateFormat expirationFormat = new SimpleDateFormat("yyyyMMdd");
  private static SimpleDateFormat replayDateFormat = new SimpleDateFormat("yyyyMMdd");

  static {
    // All three formats parse and print in CollectionUtil.TIME_ZONE, so a yyyyMM expiry or a
    // replay date maps to the same instant on every machine.
    yearMonthFormat.setTimeZone(CollectionUtil.TIME_ZONE);
    expirationFormat.setTimeZone(CollectionUtil.TIME_ZONE);
    replayDateFormat.setTimeZone(CollectionUtil.TIME_ZONE);
  }

  @Override
  public void onAlert(RAlertInfo info) {
    CollectionUtil.log.info("RithmicService::onAlert() " + info);

    switch (info.type) {
      case 4: // connection ready
        if (info.connectionId != 2 && info.connectionId != 1) break;
        connected = true;
        connectionError = "";
        synchronized (connectionLock) {
          connectionLock.notifyAll();
        }
        break;
      case 5: // connection failed
        if (info.connectionId != 2 && info.connectionId != 1) break;
        connected = false;
        // Kept for connectWith, which throws it with E_RITHMIC_CONNECTION_FAILED.
        connectionError = info.message + ": " + info.codeStr;
        synchronized (connectionLock) {
          connectionLock.notifyAll();
        }
        break;
      case 7: // connection closed
        onDisconnect();
        connectionLost();
        break;
    }
  }

  @Override
  public void onTradeRouteList(RTradeRoute[] routes) {
    tradeRoutes.clear();
    Set subscribed = new HashSet();
    for (RTradeRoute route : routes) {
      tradeRoutes.add(new TradeRoute(route.tradeRoute, route.exchange, route.fcmId, route.ibId, route.type, route.status));
      String id = route.fcmId + ":" + route.ibId;
      if (!subscribed.contains(id)) {
        try {
          engine.subscribeTradeRoute(route.fcmId, route.ibId);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
        subscribed.add(id);
      }
    }
  }

  @Override
  public void onBinaryContractList(String s, RRefData[] rrd) {
  }

  @Override
  public void onTradeRoute(RTradeRoute route) {
    boolean found = false;
    Iterator it1 = tradeRoutes.iterator();
    while (it1.hasNext()) {
      TradeRoute tradeRoute = (TradeRoute) it1.next();
      if (CollectionUtil.sameValue(tradeRoute.getRoute(), route.tradeRoute) && CollectionUtil.sameValue(tradeRoute.getExchange(), route.exchange) && CollectionUtil.sameValue(tradeRoute.getFcmId(), route.fcmId) && CollectionUtil.sameValue(tradeRoute.getIbId(), route.ibId)) {
        tradeRoute.setStatus(route.status);
        found = true;
      }
    }
    if (!found) CollectionUtil.log.warning("RithmicService::onTradeRoute() route not found: " + route);
  }

  @Override
  public void onSearch(String requestId, RRefData[] rrd) {
    String key = requestId.intern();
    synchronized (key) {
      searchResults.put(key, rrd);
      key.notifyAll();
    }
  }

  /**
   * Subscribes every level-1 ticker again on the new engine after a connect; nothing is done while
   * the base class reports batching.
   */
  private void resubscribeTickers() {
    if (isBatching()) return;

    List data = getLevel1Tickers();

    Iterator<LiveTicker> it1 = data.iterator();
    while (it1.hasNext()) {
      LiveTicker ticker = it1.next();
      subscribeTicker(ticker);
    }
  }

  /**
   * Synchronized, so each caller gets its own id.
   */
  private synchronized Long nextRequestId() {
    return requestCounter++;
  }

  // Wakes any thread waiting on the order
  private void notifyOrderUpdate(MWOrder order) {
    if (order == null) return;
    // Runs on a task: the task blocks until the placing thread reaches wait and releases the
    // order's monitor, rather than holding the callback thread.
    CommonContext.addTask(() -> {
      synchronized (order) {
        order.setWaiting(false);
        order.notifyAll();
      }
    });
  }

  /**
   * Builds "MW-", symbol, ".", exchange code, "-", current ms, "-", counter; synchronized so two
   * orders in the same millisecond still get distinct suffixes, e.g. ...-1700000000000-3 and
   * ...-1700000000000-4.
   */
  protected synchronized String generateOrderTag(MWOrder order) {
    MWInstrument instr = order.getInstrument();
    return "MW-" + instr.getSymbol(getServiceType()) + "."
        + CollectionUtil.exchangeCode(instr.getExchange(getServiceType())) + "-" + System.currentTimeMillis()
        + "-" + orderCounter++;
  }

}
