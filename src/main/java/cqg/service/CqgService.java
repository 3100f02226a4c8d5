/*
 * Connects the platform to a WebSocket trading server that exchanges protobuf ClientMsg and
 * ServerMsg frames. Through the AbstractService hooks it provides symbol lookup, live quotes and
 * depth, bar and tick history, accounts, orders and positions. Incoming frames wait in a bounded
 * queue until a consumer thread parses them. That thread handles logon, logoff and real-time data
 * itself and passes every ServerMsg to processCommand, which fans the reports out to the on…
 * handlers. Blocking calls send a request under a new request id and wait on an interned String
 * key; the handlers fill shared synchronized maps keyed by id, tag or chain id, then notifyAll on
 * the same key. Server times are milliseconds from the logon base time, so serverTimeOffset is
 * added to incoming times and subtracted from outgoing ones.
 */
package cqg.service;

import WebAPI_1.Webapi1;
import WebAPI_1.Webapi1.AccountsReport;
import WebAPI_1.Webapi1.AccountsRequest;
import WebAPI_1.Webapi1.Balance;
import WebAPI_1.Webapi1.Brokerage;
import WebAPI_1.Webapi1.CancelOrder;
import WebAPI_1.Webapi1.ClientMsg;
import WebAPI_1.Webapi1.CollateralStatus;
import WebAPI_1.Webapi1.CompoundOrder;
import WebAPI_1.Webapi1.CompoundOrderEntry;
import WebAPI_1.Webapi1.CompoundOrderStructure;
import WebAPI_1.Webapi1.ContractMetadata;
import WebAPI_1.Webapi1.InformationReport;
import WebAPI_1.Webapi1.InformationRequest;
import WebAPI_1.Webapi1.LastStatementBalancesReport;
import WebAPI_1.Webapi1.LastStatementBalancesRequest;
import WebAPI_1.Webapi1.LoggedOff;
import WebAPI_1.Webapi1.Logoff;
import WebAPI_1.Webapi1.LogonResult;
import WebAPI_1.Webapi1.MarketDataSubscription;
import WebAPI_1.Webapi1.MarketDataSubscriptionStatus;
import WebAPI_1.Webapi1.MarketValues;
import WebAPI_1.Webapi1.MatchedTrade;
import WebAPI_1.Webapi1.ModifyOrder;
import WebAPI_1.Webapi1.NewCompoundOrder;
import WebAPI_1.Webapi1.NewOrder;
import WebAPI_1.Webapi1.OpenPosition;
import WebAPI_1.Webapi1.Order;
import WebAPI_1.Webapi1.OrderRequest;
import WebAPI_1.Webapi1.OrderRequestReject;
import WebAPI_1.Webapi1.Ping;
import WebAPI_1.Webapi1.Pong;
import WebAPI_1.Webapi1.PositionStatus;
import WebAPI_1.Webapi1.PurchaseAndSalesGroup;
import WebAPI_1.Webapi1.Quote;
import WebAPI_1.Webapi1.RealTimeMarketData;
import WebAPI_1.Webapi1.SalesSeries;
import WebAPI_1.Webapi1.ServerMsg;
import WebAPI_1.Webapi1.SymbolResolutionRequest;
import WebAPI_1.Webapi1.TimeAndSalesParameters;
import WebAPI_1.Webapi1.TimeAndSalesReport;
import WebAPI_1.Webapi1.TimeAndSalesRequest;
import WebAPI_1.Webapi1.TimeBar;
import WebAPI_1.Webapi1.TimeBarParameters;
import WebAPI_1.Webapi1.TimeBarReport;
import WebAPI_1.Webapi1.TimeBarRequest;
import WebAPI_1.Webapi1.Trade;
import WebAPI_1.Webapi1.TradeSnapshotCompletion;
import WebAPI_1.Webapi1.TradeSubscription;
import WebAPI_1.Webapi1.TradeSubscriptionStatus;
import WebAPI_1.Webapi1.TransactionStatus;
import WebAPI_1.Webapi1.UserMessage;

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
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.ServiceDefinition;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.ui.console.Console;

import google.protobuf.TimestampProto.Timestamp;

import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;

import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.databean.TimedBar;

import lombok.SneakyThrows;

import org.java_websocket.client.WebSocketClient;

import selectors.CqgDefinition;
import app.license.AppSettings;
import task.AsyncTask;

public class CqgService extends AbstractService {
  /**
   * Used only when the connection's server setting is blank: a DEMO environment picks the first
   * address, any other environment the second.
   */
  private static final String DEMO_URL = "wss://demoapi.cqg.com:443";
  private static final String LIVE_URL = "wss://api.cqg.com:443";

  /**
   * Upper bound on depth levels kept per side in one QuoteUpdate; further type 3 or type 4 quotes
   * in the same message are ignored once it is reached.
   */
  private static final int MAX_PRICE_LEVELS = 50;
  private static final String CLIENT_ID = "<CLIENT_APP_ID>";
  private static final String PARTNER_CLIENT_ID = "<PARTNER_CLIENT_APP_ID>";
  private static final String PARTNER_CLIENT_PREFIX = "<PARTNER_CLIENT_PREFIX>";

  /**
   * Symbol resolution waits at most 20 s. History and account calls wait 120 s; order placement,
   * cancel and modify use half of REQUEST_TIMEOUT, 60 s.
   */
  private static final long SYMBOL_LOOKUP_TIMEOUT = 20 * 1000;
  private static final long REQUEST_TIMEOUT = 120 * 1000;

  WebSocketClient socket;
  /**
   * Last id handed out by nextRequestId; ids start at 1 and are shared by every request type, so
   * pending requests of different kinds never share an id.
   */
  private int requestCounter = 0;
  private final Object requestIdLock = new Object();
  /**
   * Logon base time in epoch milliseconds; 0 until the first logon result is parsed. Server times
   * are offsets from it: a server time of 5000 becomes serverTimeOffset + 5000 locally, and
   * outgoing times have it subtracted.
   */
  private long serverTimeOffset = 0;
  /**
   * True from subscribeTrades until a trade snapshot completion arrives; together with
   * tradeSubscriptionTime it lets isTradeSubscriptionFresh hold off resubscribing for 30 s.
   */
  private boolean tradeSnapshotPending = false;
  private long tradeSubscriptionTime = 0;
  
  /** Synchronization object for logging in */
  String logonLock = "CQG_CONN_SYNC";
  private String logonMessage;
  /**
   * -1 means no logon result yet. onLogon2 stores the server's code here, and connectWith treats
   * only 0 as success.
   */
  private int logonResultCode = -1;
  /**
   * Set once beforeReload has built the account list, so later reloads skip the request; cleared
   * on disconnect so the next session loads again.
   */
  private boolean accountsLoaded = false;
  
  /**
   * Resolved contracts under three kinds of key: the upper-case full contract symbol, the part
   * after its last dot, and the requestKey of the resolving request.
   */
  private Map contractsBySymbol = Collections.synchronizedMap(new HashMap());
  /**
   * Symbols whose resolution returned no contract; getContractMetadata2 answers null for these at
   * once instead of asking the server again.
   */
  private List unresolvedSymbols = Collections.synchronizedList(new ArrayList());
  /**
   * Latest trade time per symbol. It is only ever raised, and both reads and writes hold the
   * floatValues lock.
   */
  private Map lastTradeTimes = Collections.synchronizedMap(new HashMap());
  /**
   * Contracts by contract id, filled by cacheContract; quotes, trades and positions that carry
   * only an id are decoded through this map.
   */
  private Map contractsById = Collections.synchronizedMap(new HashMap());
  /**
   * Platform instruments by contract id, filled by cacheContract and instrumentFor; real-time data
   * for a contract with no entry here is dropped.
   */
  private Map instrumentsByContractId = Collections.synchronizedMap(new HashMap());
  /**
   * Request errors by request id, written by onRequestError and removed by getHistory and
   * fetchHistory once their wait ends.
   */
  private Map requestErrors = Collections.synchronizedMap(new HashMap());
  /**
   * Reject code and text from the latest transaction of an order status, by chain id; modifyOrder2
   * removes and reports them after its wait.
   */
  private Map chainRejects = Collections.synchronizedMap(new HashMap());
  /**
   * Order request rejects keyed by the request's tag or compound id and also by the chain id of
   * each affected order, so each waiting call finds it under its own key.
   */
  private Map orderRequestRejects = Collections.synchronizedMap(new HashMap());
  /**
   * Non-empty accounts reports by information request id, removed by beforeReload after its wait.
   */
  private Map accountsReports = Collections.synchronizedMap(new HashMap());
  /**
   * For each pending time bar request id, a synchronized list that onTimeBarReport appends to
   * until getHistory removes it.
   */
  private Map timeBarsByRequest = Collections.synchronizedMap(new HashMap());
  /**
   * For each pending time and sales request id, a synchronized list that onTimeAndSalesReport
   * appends to until fetchHistory removes it.
   */
  private Map timeAndSalesByRequest = Collections.synchronizedMap(new HashMap());
  /**
   * Request id to client tag or compound id. A reject carries only the request id, so
   * onOrderRequestReject2 uses this map to find the order and the monitor to wake.
   */
  private Map requestOrderTags = Collections.synchronizedMap(new HashMap());
  /** The exits sent in their entry's compound order, by the entry. */
  private Map sentWithEntry = Collections.synchronizedMap(new HashMap());
  
  /** Temporary session token */
  String sessionToken; 
  
  private Thread consumerThread;
  /**
   * Bounded to 5000 frames; enqueueMessage drops frames once it is full rather than blocking its
   * caller.
   */
  private BlockingQueue incomingQueue = new LinkedBlockingQueue(5000);
  private long lastQueueWarningTime = 0;
  /**
   * Handle returned when connectWith puts the watchdog in the shared cache; onDisconnect removes
   * it by this handle.
   */
  private Object pollHandle;
  private AsyncTask pollTask = new ConnectionWatchdog(this);
  
  public CqgService() {
    this(new CqgDefinition());
  }
  
  protected CqgService(ServiceDefinition selector) {
    super(selector);
    addLock(logonLock);
  }
  
  @Override
  @SneakyThrows
  public boolean connectWith(ConnectionInfo host, boolean testOnly) {
    
    // The connection is refused before any network work unless the app is a trial or this service
    // is enabled in the app settings.
    if (!AppSettings.isTrial() && !AppSettings.isCqgEnabled())
      throw new MWException(ErrorCodes.E_CQG_API_ACCESS_FEE);
    
    // Compared ignoring case, so "demo" also selects the demo address.
    boolean demo = CollectionUtil.isEqualIgnoreCase((Object)host.getEnvironment(), (Object)"DEMO");
    
    // A test connection leaves the contract and instrument caches of a running session untouched;
    // a real connection starts from empty caches so no contract from an earlier session is reused.
    if (!testOnly) {
      contractsBySymbol.clear();
      contractsById.clear();
      instrumentsByContractId.clear();
    }
    
    try {
      // Reset before connecting so a code left from an earlier session can't pass for this logon's
      // result.
      logonResultCode = -1; 
      // The server setting, when given, is the address to connect to instead of the named servers;
      // only a wss:// address is reached over TLS.
      URI uri = new URI(CollectionUtil.isBlank(host.getServer()) ? (demo ? DEMO_URL : LIVE_URL) : host.getServer());
      socket = new CqgSocket(this, uri, host.getUsername(), host.getPassword());
      
      SSLContext context = null;
      try {
        // A TLS context with all three init arguments null uses the JDK defaults for key managers,
        // trust managers and random source.
        context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
      } 
      catch (Exception e) {
        e.printStackTrace();
      }

      // If building the TLS context failed, context is still null here; the resulting exception
      // reaches the outer catch and is reported as a connection failure.
      Socket s = "wss".equalsIgnoreCase(uri.getScheme()) ? context.getSocketFactory().createSocket() : new Socket();
      // Reads on the underlying socket time out after 60 s.
      s.setSoTimeout(60000);
      socket.setSocket(s);
      socket.connect();
    }
    catch(Exception e) {
      e.printStackTrace();
      throw new MWException(ErrorCodes.E_CONNECTION_FAILED, e.getMessage());
    }

    // The consumer has to run before the wait below, because onLogon2 is only called from
    // consumeMessages. Frames that arrived before this point are still in the queue and get parsed
    // once it starts.
    startConsumer();
    
    long t1 = System.currentTimeMillis();
    try {
      // The code is checked and wait is called while holding the same lock onLogon2 takes for
      // notifyAll, so the notify can't fall between the check and the wait and be missed.
      synchronized(logonLock) {
        // Unless onLogon2 has already run, this waits at most 60 s for it. A result of -1
        // afterwards means no logon reply arrived.
        if (logonResultCode == -1)
          logonLock.wait(60 * 1000); // timeout in 1 minute
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    
    // Any non-zero result closes the socket and stops the consumer before throwing, so a failed
    // attempt leaves no running consumer.
    if (logonResultCode != 0) {
      socket.close();
      stopConsumer();
      if (logonResultCode == -1)
        // logon result not received
        throw new MWException(ErrorCodes.E_CONNECTION_TIMEOUT);

      // A failure with no server text that took longer than 19 s is reported as a timeout rather
      // than as a plain connection failure.
      if (CollectionUtil.isBlank(logonMessage) && System.currentTimeMillis() - t1 > 19000)
        throw new MWException(ErrorCodes.E_CONNECTION_TIMEOUT);
      throw new MWException(ErrorCodes.E_CONNECTION_FAILED, logonMessage);
    }
    
    // A test connection ends here once the logon succeeded, without starting service threads,
    // subscribing or registering the watchdog.
    if (testOnly) {
      socket.close();
      stopConsumer();
      return true;
    }
    
    startThreads();
    connectTime = getAdjustedTime();
    connected = true;
    
    // Re-subscribes every level 1 ticker already in use; getMarketDataLevel picks level 4 for
    // those that also have depth.
    subscribeAllTickers();
    // The connection watchdog is registered in the shared cache for its interval, and the
    // handle is kept so onDisconnect can remove it.
    pollHandle = CommonContext.putCached(pollTask, ConnectionWatchdog.INTERVAL);
    return true;
  }
  
  @Override
  public void onDisconnect() {
    // Nothing to tear down when the service never connected or has already disconnected.
    if (socket == null)
      return;
    // closed is set first so onLoggedOff, running on the consumer thread, only wakes the wait
    // below instead of starting a disconnect of its own.
    closed = true;
    try {
      try {
        synchronized(logonLock) {
          // The logoff is sent while holding logonLock, so the server's LoggedOff reply can't be
          // notified before the wait of at most 1 s begins. Any error is ignored because the
          // socket is closed anyway.
          sendMessage(ClientMsg.newBuilder().setLogoff(Logoff.newBuilder().build()).build());
          logonLock.wait(1000);
        }
      }
      catch(Exception e) {
      }
      socket.close();
    }
    finally {
      // Runs even if closing the socket throws: caches, threads, consumer and watchdog are always
      // torn down, and closed is cleared so a later connect starts clean.
      contractsBySymbol.clear();
      contractsById.clear();
      instrumentsByContractId.clear();
      socket = null;
      connected = false;
      accountsLoaded = false;
      stopThreads();
      stopConsumer();
      CommonContext.getCache().remove(pollHandle);
      closed = false;
    }
  }

  @Override
  protected void unregisterService() {
    // Same teardown as onDisconnect, but without sending a logoff and without removing the
    // watchdog from the cache.
    if (socket == null)
      return;
    closed = true;
    try {
      if (socket != null)
        socket.close();
    }
    finally {
      contractsBySymbol.clear();
      contractsById.clear();
      instrumentsByContractId.clear();
      socket = null;
      connected = false;
      accountsLoaded = false;
      stopThreads();
      stopConsumer();
      closed = false;
    }
  }

  @Override
  public boolean isRecentlyTraded(MWInstrument ins) {
    return false;
  }
  
  /**
   * Scans every known instrument of this service type. Symbol matches are prefixes of the
   * upper-cased input ("AB" matches "ABC1"), the exchange must be equal, the type must match when
   * given, and the title is searched in both title and description, ignoring case.
   */
  @Override
  protected List searchLocal(String symbol, String title, InstrumentType type, String uid, String exchange, boolean strict) {
    List list = new ArrayList();
    if (symbol == null)
      symbol = "";
    symbol = symbol.toUpperCase();
    List all = MWInstrument.getAll();
    for(int i = 0, len = all.size(); i < len; i++) {
      MWInstrument ins = (MWInstrument)all.get(i);
      if (ins.getSourceType() != getServiceType())
        continue;
      // A failure on one instrument is printed and the scan continues with the next.
      try {
        if ((CollectionUtil.isBlank(symbol) || ins.getSymbol(getServiceType()).startsWith(symbol)) &&
            (CollectionUtil.isBlank(exchange) || CollectionUtil.isEqual((Object)exchange, (Object)ins.getExchange())) &&
            (type == null || type == ins.getType()) &&
            (CollectionUtil.isBlank(title) || CollectionUtil.containsIgnoreCase(ins.getTitle(), title) || CollectionUtil.containsIgnoreCase(ins.getDescription(), title))) {
          list.add(ins);
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    // Check if we have an exact match that we couldn't find and add it to the list.
    MWInstrument ins = findInstrument(symbol, type, uid, exchange);
    if (ins != null && !list.contains(ins))
      list.add(ins);
    return list;
  }
  
  /**
   * Only the symbol is used. A local instrument wins; otherwise the server resolves the symbol,
   * and a contract with a symbol becomes an instrument through instrumentFor, created if needed.
   */
  @Override
  public MWInstrument findInstrument(String symbol, InstrumentType type, String uid, String exchange) {
    MWInstrument ins = lookupInstrument(symbol);
    if (ins != null)
      return ins;
    
    ContractMetadata contract = getContractMetadata2(symbol);
    if (contract != null && !CollectionUtil.isBlank(contract.getContractSymbol()))
      return instrumentFor(contract);
    return null;
  }
  
  /**
   * Tries the symbol as given, then its other form from SymbolUtil (short to long, or long to
   * short). Symbols of one character or less get no second try.
   */
  private MWInstrument lookupInstrument(String symbol) {
    MWInstrument ins = MWInstrument.get(symbol, getServiceType());
    if (ins != null)
      return ins;
    
    if (symbol.length()  <= 1)
      return null;
    
    String otherSymbol;
    if (SymbolUtil.isShortForm(symbol))
      otherSymbol = SymbolUtil.toLongForm(symbol);
    else
      otherSymbol = SymbolUtil.toShortForm(symbol);
    return MWInstrument.get(otherSymbol, getServiceType());
  }
  
  /**
   * Builds and stores a platform instrument from resolved metadata unless one already exists under
   * the short symbol. Short symbol and underlying are the text after the last dot, so "A.B.XYZ"
   * gives "XYZ".
   */
  private MWInstrument createInstrument(ContractMetadata contract) {
    if (contract == null)
      return null;
    
    String contractSymbol = contract.getContractSymbol();
    String underlying = contract.getInstrumentGroupName();
    
    String symbol = contractSymbol.substring(contractSymbol.lastIndexOf('.') + 1);
    underlying = underlying.substring(underlying.lastIndexOf('.') + 1);
    String desc = contract.getDescription();
    MWInstrument ins = lookupInstrument(symbol);
    if (ins != null)
      return ins;
    
    // The type comes from the contract symbol's prefix: "S." stock, "X." cash, "C." or "P."
    // futures option (call or put), anything else future.
    InstrumentType type = InstrumentType.FUTURE;
    if (contractSymbol.startsWith("S."))
      type = InstrumentType.STOCK;
    if (contractSymbol.startsWith("X."))
      type = InstrumentType.CASH;
    if (contractSymbol.startsWith("C.") || contractSymbol.startsWith("P."))
      type = InstrumentType.FUTURE_OPTION;
    
    ins = new MWInstrument(symbol, type, null, contract.getCurrency());

    ins.setUnderlying(underlying);
    ins.setSourceDescription(contract.getDescription());
    ins.setMinTick(contract.getTickSize());
    if (type == InstrumentType.CASH) {
      // For cash one point is ten ticks: a tick size of 0.00005 gives a point size of 0.0005, and
      // the point value is ten times the tick value.
      ins.setPointSize(10.0 * contract.getTickSize());
      if (contract.getTickSize() > 0)
        ins.setPointValue(contract.getTickValue() * 10.0);
    }
    else if (type == InstrumentType.FUTURE) {
      ins.setPointSize(1.0);
      ins.setExpiryDate(new Date(serverTimeOffset + contract.getLastTradingDate()));
      // Point value is the tick value per unit of price, rounded to 4 places: tick value 12.5 over
      // tick size 0.25 gives 50.
      if (contract.getTickSize() > 0)
        ins.setPointValue(CollectionUtil.round((contract.getTickValue() / contract.getTickSize()), 4));
    }
    else if (type == InstrumentType.FUTURE_OPTION) {
      ins.setPointSize(1.0);
      ins.setOptionType(contractSymbol.startsWith("C.") ? OptionType.CALL : OptionType.PUT);
      ins.setExpiryDate(new Date(serverTimeOffset + contract.getLastTradingDate()));
      if (contract.getTickSize() > 0)
        ins.setPointValue(CollectionUtil.round((contract.getTickValue() / contract.getTickSize()), 4));
      // The strike is read from the description after its last " at ": "... at 4250" gives 4250,
      // which toPrice then scales like any server price. Non-numeric text leaves the strike unset.
      if (desc.lastIndexOf(" at ") > 0) {
        String sp = CollectionUtil.trim(desc.substring(desc.lastIndexOf(" at ") + 4));
        if (CollectionUtil.isNumeric(sp))
          ins.setStrikePrice((double)toPrice(CollectionUtil.toInt(sp), contract, ins));
      }
    }
    
    // If MWInstrument.create fails, the error is printed and the unsaved instrument is returned.
    ins.setSource(getConnectionId());
    try {
      ins = MWInstrument.create(ins);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return ins;
  }
  
  @Override
  protected void fireAllUpdates(List added, List removed, List addedFeeds, List removedFeeds, List addedTrades, List removedTrades) {
    // Each loop calls updateSubscription2, which takes the level from the ticker's current
    // subscriptions, so the same call serves to subscribe and to unsubscribe. Tickers that also
    // appear in the feed lists are skipped here and handled once in the loops below.
    for(int i = 0, len = added.size(); i < len; i++) {
      LiveTicker t = (LiveTicker)added.get(i);
      if (addedFeeds.contains(t))
        continue;
      updateSubscription2(t);
    }
    for(int i = 0, len = removed.size(); i < len; i++) {
      LiveTicker t = (LiveTicker)removed.get(i);
      if (removedFeeds.contains(t))
        continue;
      updateSubscription2(t);
    }
    for(int i = 0, len = addedFeeds.size(); i < len; i++) {
      LiveTicker t = (LiveTicker)addedFeeds.get(i);
      // The depth book is created before the subscription request goes out, and on removal it is
      // dropped only after the level has been lowered.
      if (getBook(t) == null)
        setBook(t, new DepthBook(t));
      updateSubscription2(t);
    }
    for(int i = 0, len = removedFeeds.size(); i < len; i++) {
      LiveTicker t = (LiveTicker)removedFeeds.get(i);
      updateSubscription2(t);
      removeBook(t);
    }
  }
  
  /**
   * Fetches time bars for one instrument and waits for them. Returns null when the contract can't
   * be resolved and throws when the connection drops during the wait.
   */
  @Override
  @SneakyThrows
  public List getHistory(DataRequest dr, long startTime, long endTime) {
    MWInstrument ins = dr.getInstrument();
    int time = dr.getMinutes();
    
    String symbol = ins.getHistoricalSymbol(getServiceType()).toUpperCase();
    ContractMetadata cmd = getContractMetadata2(symbol);
    if (cmd == null) {
      CollectionUtil.log.warning("CQGService::getHistoricalData() contract data not found for symbol: " + symbol);
      return null;
    }

    // Requests of a day (1440 minutes) or more use bar unit 6, shorter ones bar unit 8; the
    // resulting bars are labelled as daily or one-minute bars by barSize below.
    int barUnit = time >= 1440 ? 6 : 8;
    int id = nextRequestId();
    // Start and end times go out relative to the logon base time.
    TimeBarParameters params = TimeBarParameters.newBuilder().setContractId(cmd.getContractId()).setFromUtcTime(startTime - serverTimeOffset).setToUtcTime(endTime - serverTimeOffset).setBarUnit(barUnit).build();
    TimeBarRequest request = TimeBarRequest.newBuilder().setRequestId(id).setTimeBarParameters(params).setRequestType(1).build();
    final String key = requestKey(id);
    // The list is registered before sending, so report parts that arrive before the wait begins
    // are still collected.
    timeBarsByRequest.put(id, Collections.synchronizedList(new ArrayList()));
    
    runWithTimeout(key, REQUEST_TIMEOUT, () -> {
      sendMessage(
          ClientMsg.newBuilder()
              .addTimeBarRequest(request)
              .build());
    });

    // A connection lost during the wait is reported as such rather than as an empty result.
    if (!isConnected2())
      throw new MWException(ErrorCodes.E_CONNECTION_LOST);
    
    List<TimeBar> timeBars = (List<TimeBar>)timeBarsByRequest.remove(id);
    RequestError error = (RequestError)requestErrors.remove(id);
    
    // Code 105 without a rate limit is passed over. Any other error is logged, but throws only
    // when no bars came back or the server signalled a rate limit, so a partial answer with
    // another error is still returned.
    if (error != null && (error.code != 105 || error.rateLimited)) {
      CollectionUtil.log.warning("CQGService::getHistoricalData() " + symbol + " error: " + error.message + " id: " + error.code);
      if (CollectionUtil.isEmpty(timeBars) || error.rateLimited)
        throw new MWException(ErrorCodes.E_GET_HISTORICAL_DATA, symbol, time, error.message + " (" + error.code + ")");
    }
    
    List data = new ArrayList();
    BarSize barSize = (time >= 1440 ? BarSize.getBarSize(BarSizeType.LINEAR, 1440) : BarSize.getBarSize(BarSizeType.LINEAR, 1));
    // The synchronized list is copied so the loop can iterate without holding its lock.
    timeBars = new ArrayList(timeBars);
    for(TimeBar tb : timeBars) {
      long d = serverTimeOffset + tb.getBarUtcTime();
      if (time >= 1440)
        // Normalize for trading session start
        d = ins.getStartOfDay(d + 6*60*60*1000, false);
      
      TimedBar bar = new TimedBar(barSize, d);
      bar.setOpen(toPrice(tb.getOpenPrice(), cmd, ins));
      bar.setHigh(toPrice(tb.getHighPrice(), cmd, ins));
      bar.setLow(toPrice(tb.getLowPrice(), cmd, ins));
      bar.setClose(toPrice(tb.getClosePrice(), cmd, ins));
      bar.setVolume(tb.getVolume());
      bar.setOpenInterest(tb.getOpenInterest());
      // Bars that fail isValid for the instrument are left out.
      if (bar.isValid(ins))
        data.add(bar);
    }
    
    CollectionUtil.sort(data);
    return data;
  }
    
  /**
   * Fetches tick history from time and sales quotes. Windows ending more than 10 days (864,000,000
   * ms) before the adjusted time get an empty list, not null, and no request is sent.
   */
  @Override
  public List fetchHistory(DataRequest dr, long startTime, long endTime) throws MWException {
    if (endTime < getAdjustedTime() - 864000000L) // 10 days
      return new ArrayList();
    
    MWInstrument ins = dr.getInstrument();
      
    String symbol = ins.getHistoricalSymbol(getServiceType()).toUpperCase();
    ContractMetadata cmd = getContractMetadata2(symbol);
    if (cmd == null) {
      CollectionUtil.log.warning("CQGService::getTickData() contract data not found for symbol: " + symbol);
      return null;
    }
    
    int id = nextRequestId();
    TimeAndSalesParameters params = TimeAndSalesParameters.newBuilder()
                                            .setContractId(cmd.getContractId())
                                            .setFromUtcTime(startTime - serverTimeOffset)
                                            .setToUtcTime(endTime - serverTimeOffset)
                                            .setLevel(3)
                                            .build();
    TimeAndSalesRequest request = TimeAndSalesRequest.newBuilder().setRequestId(id).setTimeAndSalesParameters(params).setRequestType(1).build();
    
    final String key = requestKey(id);
    // Registered before sending so early report parts are collected; onTimeAndSalesReport appends
    // to this list.
    timeAndSalesByRequest.put(id, Collections.synchronizedList(new ArrayList()));

    runWithTimeout(key, REQUEST_TIMEOUT, () -> {
      sendMessage(
          ClientMsg.newBuilder()
              .addTimeAndSalesRequest(request)
              .build());
    });
    
    if (!isConnected2())
      throw new MWException(ErrorCodes.E_CONNECTION_LOST);

    List<Quote> quotes = (List<Quote>)timeAndSalesByRequest.remove(id);
    RequestError error = (RequestError)requestErrors.remove(id);
    if(error != null)
        System.err.println(error.message);

    // Same rule as getHistory: code 105 without a rate limit is passed over, and other errors
    // throw only when no quotes came back or the server signalled a rate limit.
    if (error != null && (error.code != 105 || error.rateLimited)) {
      CollectionUtil.log.warning("CQGService::getTickData() " + symbol + " error: " + error.message + " id: " + error.code);
      if (CollectionUtil.isEmpty(quotes) || error.rateLimited)
        throw new MWException(ErrorCodes.E_GET_TICK_DATA, symbol + ": " + error.message);
    }
    
    // No quotes at all, whether from an empty answer or a timeout, gives null.
    if(CollectionUtil.isEmpty(quotes))
      return null;
    List ticks = new ArrayList(1000);
    quotes = new ArrayList(quotes);
    
    // Quote state carries across the loop. The latest type 1 price and size and the latest type 2
    // price and size go into every tick built from a later type 0 quote, and a quote with time 0
    // reuses the previous quote's time.
    float lastPrice = 0;
    float priceBid = 0;
    int volBid = 0;
    long quoteTime = 0;
    Tick2 prevTick = null;
    int lastVolume = 0;
    for(Quote quote : (Iterable<Quote>)CollectionUtil.iterable(quotes)) {
      if (quote == null)
        continue;

      if (quote.getQuoteUtcTime() != 0)
        quoteTime = serverTimeOffset + quote.getQuoteUtcTime();

      switch(quote.getType()) {
        // Each type 0 quote whose price is valid for the instrument becomes one tick.
        case 0:
          float b = toPrice(quote.getPrice(), cmd, ins);
          int v = (int)quote.getVolume();
          if (ins.isValueValid(b)) {
            ticks.add(TickFactory.create(b, v, lastPrice, lastVolume, priceBid, volBid, quoteTime));
          }
          break;
        case 1:
          lastPrice = toPrice(quote.getPrice(), cmd, ins);
          int curVolume = (int)quote.getVolume();
          lastVolume = curVolume;
          
          // For cash, CFD and precious-metal instruments a type 1 quote also becomes a tick with
          // zero size, linked to the previous tick built this way.
          if(ins.isCash() || ins.isCFD() || ins.getType() == InstrumentType.PRECMTL) {
            if(ins.isValueValid(lastPrice)) {
              Tick2 tick = TickFactory.create(lastPrice, 0.0f, lastPrice, (int)quote.getVolume(), priceBid, volBid, quoteTime);
              tick.setPrevious(prevTick);
              ticks.add(tick);
              prevTick = tick;
            }
          }
          break;
        case 2:
          priceBid = toPrice(quote.getPrice(), cmd, ins);
          volBid = (int)quote.getVolume();
          break;
      }
    }
    return ticks;
  }

  /**
   * Sends all orders as one compound of type 2 under a new OCO id. The same id becomes each
   * order's OCA id, the key in requestOrderTags and the monitor the call waits on.
   */
  @Override
  public void onOrdersPlaced(List orders) throws MWException {
    CompoundOrder.Builder builder = CompoundOrder.newBuilder();
    String tag = OrderDirectory.genOCOID();
    builder.setType(2).setClCompoundId(tag);
    for(int i = 0, len = orders.size(); i < len; i++) {
      MWOrder order = (MWOrder)orders.get(i);
      order.setOCAId(tag);
      builder.addCompoundOrderEntry(CompoundOrderEntry.newBuilder().setOrder(buildOrder(order)).build());
    }
    
    int id = nextRequestId();
    OrderRequest.Builder request = OrderRequest.newBuilder();
    request.setRequestId(id);
    request.setNewCompoundOrder(NewCompoundOrder.newBuilder().setCompoundOrder(builder.build()).build());
    // Maps the request id to the compound id, so a reject can be traced back to these orders
    // through their OCA id.
    requestOrderTags.put(id, tag);

    // Waits up to 60 s on the compound id.
    runWithTimeout(tag, REQUEST_TIMEOUT / 2, () -> {
      sendMessage(
          ClientMsg.newBuilder()
              .addOrderRequest(request.build())
              .build());
    });
    
    if (!isConnected2())
      throw new MWException(ErrorCodes.E_CONNECTION_LOST);
    
    // A reject applies to the whole group: every order is marked rejected with the code and text
    // before the call throws. Without a reject, every order commits its changes.
    OrderRequestReject reject = (OrderRequestReject)orderRequestRejects.remove(tag);
    if (reject != null) { // order rejected
      CollectionUtil.log.info("CQGService::placeOCOOrders() rejected: " + tag + " " + reject.getRejectCode() + " " + reject.getTextMessage());
      for(int i = 0, len = orders.size(); i < len; i++) {
        MWOrder order = (MWOrder)orders.get(i);
        order.setRejected(true);
        order.setRejectCode(reject.getRejectCode() + "");
        order.setRejectReason(reject.getTextMessage());
      }
      throw new MWException(ErrorCodes.E_PLACE_OCO_ORDER, reject.getTextMessage());
    }
    
    for(int i = 0, len = orders.size(); i < len; i++) {
      MWOrder order = (MWOrder)orders.get(i);
      order.commitChanges();
    }
  }
  
  /**
   * The contract must resolve before anything is sent. buildOrder also resolves it and gives the
   * order a new client tag, which becomes the reject and wait key for a plain order.
   */
  @Override
  public void placeOrder2(MWOrder order) throws MWException {
    // An exit sent in its entry's compound order (below) is not sent again on its own.
    if (sentWithEntry.remove(order) != null) return;
    String symbol = order.getInstrument().getSymbol(getServiceType());
    ContractMetadata cmd = getContractMetadata2(symbol);
    
    if (cmd == null)
      throw new MWException(ErrorCodes.E_PLACE_ORDER_SYMBOL_NOT_FOUND, symbol);
    
    Order cqgOrder = buildOrder(order);
    String tag = order.getTag();
    
    int id = nextRequestId();
    OrderRequest.Builder request = OrderRequest.newBuilder();
    request.setRequestId(id);

    // The entry's quantity, rounded; attached exits are forced to match it below.
    int qty = Math.round(order.getAdjustedQuantity());
    // An order with children goes as a compound of type 1 under a new OSO id unless it is forced
    // to keep them client side. The entry comes first, then either a nested type 2 compound
    // holding both exits under their own OCO id, or the single exit.
    if (order.hasChildren() && !order.isForceClientAttached()) {
      tag = OrderDirectory.genOSOID();
      CompoundOrder.Builder b = CompoundOrder.newBuilder();
      b.setType(1).setClCompoundId(tag);
      List list = new ArrayList();
      list.add(CompoundOrderEntry.newBuilder().setOrder(cqgOrder).build());

      // oco orders
      MWOrder limit = order.getLimitOrder();
      MWOrder stopTrail = order.getStopTrailOrder();
      // Exits are recorded before sending, so their own later placeOrder2 calls return at once
      // instead of sending them twice.
      if (limit != null) sentWithEntry.put(limit, order);
      if (stopTrail != null) sentWithEntry.put(stopTrail, order);
      
      
      // Example: an entry of quantity 3 with a limit exit of 2 logs a warning and sets the exit to
      // 3.
      if (limit != null && Math.round(limit.getAdjustedQuantity()) != qty) {
        CollectionUtil.log.warning("CQGService::placeOrder() attached limit order quantity does not match parent order qty: " + limit.getAdjustedQuantity() + " parent: " + qty);
        limit.setAdjustedQuantity(qty);
      }
      if (stopTrail != null && Math.round(stopTrail.getAdjustedQuantity()) != qty) {
        CollectionUtil.log.warning("CQGService::placeOrder() attached stop order quantity does not match parent order qty: " + stopTrail.getAdjustedQuantity() + " parent: " + qty);
        stopTrail.setAdjustedQuantity(qty);
      }
          
      if (limit != null && stopTrail != null) {
        CompoundOrder.Builder oco = CompoundOrder.newBuilder();
        String ocoId = OrderDirectory.genOCOID();
        oco.setType(2).setClCompoundId(ocoId);
        limit.setOCAId(ocoId);
        stopTrail.setOCAId(ocoId);
        oco.addCompoundOrderEntry(CompoundOrderEntry.newBuilder().setOrder(buildOrder(limit)).build());
        oco.addCompoundOrderEntry(CompoundOrderEntry.newBuilder().setOrder(buildOrder(stopTrail)).build());
        // add oco
        list.add(CompoundOrderEntry.newBuilder().setCompoundOrder(oco.build()).build());
      }
      else if (limit != null) {
        list.add(CompoundOrderEntry.newBuilder().setOrder(buildOrder(limit)).build());
      }
      else if (stopTrail != null) {
        list.add(CompoundOrderEntry.newBuilder().setOrder(buildOrder(stopTrail)).build());
      }
      b.addAllCompoundOrderEntry(list);
      
      request.setNewCompoundOrder(NewCompoundOrder.newBuilder().setCompoundOrder(b.build()).build());
    }
    else {
      request.setNewOrder(NewOrder.newBuilder().setOrder(cqgOrder).build());
    }
    // For a compound the OSO id, otherwise the order's tag, keys the reject lookup and the 60 s
    // wait.
    requestOrderTags.put(id, tag);

    runWithTimeout(tag, REQUEST_TIMEOUT / 2, () -> {
      sendMessage(
          ClientMsg.newBuilder()
              .addOrderRequest(request.build())
              .build());
    });
    
    if (!isConnected2())
      throw new MWException(ErrorCodes.E_CONNECTION_LOST);
    
    OrderRequestReject reject = (OrderRequestReject)orderRequestRejects.remove(tag);    
    if (reject != null) { // order rejected
      CollectionUtil.log.info("CQGService::placeOrder() order rejected: " + order.getOrderId() + " " + reject.getRejectCode() + " " + reject.getTextMessage());
      order.setRejected(true);
      order.setRejectCode(reject.getRejectCode() + "");
      order.setRejectReason(reject.getTextMessage());
      throw new MWException(ErrorCodes.E_PLACE_ORDER, reject.getTextMessage());
    }
    order.commitChanges();
  }
  
  /**
   * Asks the server to cancel by order id and original tag under a newly generated client tag,
   * then waits up to 60 s on the interned order id, a monitor notifyOrderWaiters wakes.
   */
  @Override
  public void cancelOrder2(MWOrder order) throws MWException {
    int id = nextRequestId();
    final String key = order.getOrderId().intern();
    OrderRequest request =
      OrderRequest.newBuilder().setRequestId(id).setCancelOrder(
        CancelOrder.newBuilder()
        .setAccountId(CollectionUtil.toInt(order.getAccountID()))
        .setOrderId(order.getOrderId())
        .setOrigClOrderId(order.getTag())
        .setClOrderId(OrderDirectory.genOrderTag(order))
        .setWhenUtcTimestamp(toTimestamp(getAdjustedTime()))
        .build())
      .build();
    // The request maps to the order's current tag, which is also where the reject is looked for
    // below.
    requestOrderTags.put(id, order.getTag());

    runWithTimeout(key, REQUEST_TIMEOUT / 2, () -> {
      sendMessage(
          ClientMsg.newBuilder()
              .addOrderRequest(request)
              .build());
    });
    
    if (!isConnected2())
      throw new MWException(ErrorCodes.E_CONNECTION_LOST);
    
    OrderRequestReject reject = (OrderRequestReject)orderRequestRejects.remove(order.getTag());
    if (reject != null) { // order rejected
      CollectionUtil.log.info("CQGService::cancelOrder() order rejected: " + order.getOrderId() + " " + reject.getRejectCode() + " " + reject.getTextMessage());
      throw new MWException(ErrorCodes.E_CANCEL_ORDER, reject.getTextMessage());
    }
  }
  
  /**
   * Sends a modify under a freshly generated tag and waits up to 60 s on the interned chain id,
   * which notifyOrderWaiters wakes when a status for the order arrives.
   */
  @Override
  public void modifyOrder2(MWOrder order) throws MWException {
    String symbol = order.getInstrument().getSymbol(getServiceType());
    ContractMetadata cmd = getContractMetadata2(symbol);
    
    if (cmd == null)
      throw new MWException(ErrorCodes.E_MODIFY_ORDER_SYMBOL_NOT_FOUND, symbol);
    
    int accountId = CollectionUtil.toInt(order.getAccountID());
    
    // Same TIF-to-duration numbers as buildOrder; a TIF that isn't listed sends duration 0.
    int duration = 0;
    switch(order.getAdjustedTif()) {
      case DAY: duration = 1;
        break;
      case GTC: duration = 2;
        break;
      case GTD: duration = 3;
        break;
      case FOK: duration = 6;
        break;
      case FAK: duration = 5;
        break;
      case ATC: duration = 8;
        break;
      case ATO: duration = 7;
        break;
    }
    
    // The order only takes the new tag after the request is built, so its previous tag still goes
    // out as OrigClOrderId.
    String tag = OrderDirectory.genOrderTag(order);
    ModifyOrder.Builder request = ModifyOrder.newBuilder();

    request.setAccountId(accountId);
    if (!CollectionUtil.isBlank(order.getTag()))
      request.setOrigClOrderId(order.getTag());
    request.setOrderId(order.getOrderId());
    request.setClOrderId(tag);
    request.setWhenUtcTimestamp(toTimestamp(getAdjustedTime()));
    request.setQty(Math.round(order.getAdjustedQuantity()));
    request.setDuration(duration);
    
    if (order.getAdjustedTif() == TIF.GTD && order.getAdjustedGTD() != null) {
      // The GTD date is sent relative to the base time; further down it is also sent as an
      // absolute UTC timestamp.
      request.setGoodThruDate(order.getAdjustedGTD().getTime() - serverTimeOffset);
    }
    
    switch(order.getType()) {
      case LMT:
        request.setLimitPrice(toTicks(order.getAdjustedLimitPrice(), cmd));
        break;
      case STP:
        request.setStopPrice(toTicks(order.getAdjustedAuxPrice(), cmd));
        break;
      case STPLMT:
        request.setLimitPrice(toTicks(order.getAdjustedLimitPrice(), cmd));
        request.setStopPrice(toTicks(order.getAdjustedAuxPrice(), cmd));
        break;
      case TRAIL:
        // A trailing order gets a new stop price only when the adjusted aux price differs from the
        // current one.
        if (order.getAdjustedAuxPrice() != order.getAuxPrice())
          request.setStopPrice(toTicks(order.getAdjustedAuxPrice(), cmd));
        break;
    }
    
    if (order.getAdjustedTif() == TIF.GTD && order.getAdjustedGTD() != null)
      request.setGoodThruUtcTimestamp(toTimestamp(order.getAdjustedGTD().getTime()));    
    
    int id = nextRequestId();
    OrderRequest orderRequest = OrderRequest.newBuilder().setRequestId(id).setModifyOrder(request.build()).build();
    order.setTag(tag);
    requestOrderTags.put(id, tag);
    final String key = order.getChainId().intern();

    runWithTimeout(key, REQUEST_TIMEOUT / 2, () -> {
      sendMessage(
          ClientMsg.newBuilder()
              .addOrderRequest(orderRequest)
              .build());
    });
    
    if (!isConnected2())
      throw new MWException(ErrorCodes.E_CONNECTION_LOST);
    
    // The reject is looked for under the new tag first, then under the chain id, since
    // onOrderRequestReject2 files it under both.
    OrderRequestReject reject = (OrderRequestReject)orderRequestRejects.remove(tag);
    if (reject == null)
      reject = (OrderRequestReject)orderRequestRejects.remove(key);
    if (reject != null) { // order rejected
      CollectionUtil.log.info("CQGService::modifyOrder() order rejected: " + order.getOrderId() + " " + reject.getRejectCode() + " " + reject.getTextMessage());
      throw new MWException(ErrorCodes.E_MODIFY_ORDER, reject.getTextMessage());
    }
      
    // A reject code on the latest transaction of an order status, filed by onOrderStatus2, also
    // fails the modify.
    RequestError error = (RequestError)chainRejects.remove(key);
    if (error != null)
      throw new MWException(ErrorCodes.E_MODIFY_ORDER, error.message);
      
    order.commitChanges();
  }
  
  
  
  /**
   * Turns a platform order into a server Order and stores a newly generated client tag on the
   * order; throws when the contract can't be resolved.
   */
  private Order buildOrder(MWOrder order) throws MWException {
    MWInstrument ins = order.getInstrument();
    String symbol = ins.getSymbol(getServiceType());
    ContractMetadata cmd = getContractMetadata2(symbol);
    
    if (cmd == null)
      throw new MWException(ErrorCodes.E_PLACE_ORDER_SYMBOL_NOT_FOUND, symbol);
    
    int accountId = CollectionUtil.toInt(order.getAccountID());
    
    // TRAIL goes out as type 3 with exec instruction 4; onOrderStatus2 maps type 3 with that
    // instruction back to TRAIL. An unlisted order type sends 0.
    int type = 0;
    switch(order.getType()) {
      case LMT: type = 2;
        break;
      case MKT: type = 1;
        break;
      case STP: type = 3;
        break;
      case STPLMT: type = 4;
        break;
      case TRAIL: type = 3;
        break;
    }
    
    int duration = 0;
    switch(order.getAdjustedTif()) {
      case DAY: duration = 1;
        break;
      case GTC: duration = 2;
        break;
      case GTD: duration = 3;
        break;
      case FOK: duration = 6;
        break;
      case FAK: duration = 5;
        break;
      case ATC: duration = 8;
        break;
      case ATO: duration = 7;
        break;
    }
    
    // Side 1 buys and 2 sells; the quantity is sent rounded and as an absolute value, so its sign
    // never carries the side.
    int side = 1;
    if (order.isSell())
      side = 2;
    
    String tag = OrderDirectory.genOrderTag(order);
    order.setTag(tag);
    Order.Builder cqgOrder = Order.newBuilder()
        .setContractId(cmd.getContractId())
        .setAccountId(accountId)
        .setClOrderId(tag)
        .setIsManual(true)
        .setWhenUtcTimestamp(toTimestamp(getAdjustedTime()))
        .setOrderType(type)
        .setDuration(duration)
        .setSide(side)
        .setQty(Math.round(Math.abs(order.getAdjustedQuantity())));
    
    switch(order.getType()) {
      case LMT:
        cqgOrder.setLimitPrice(toTicks(order.getAdjustedLimitPrice(), cmd));
        break;
      case STP:
        cqgOrder.setStopPrice(toTicks(order.getAdjustedAuxPrice(), cmd));
        break;
      case STPLMT:
        cqgOrder.setLimitPrice(toTicks(order.getAdjustedLimitPrice(), cmd));
        cqgOrder.setStopPrice(toTicks(order.getAdjustedAuxPrice(), cmd));
        break;
      case TRAIL:
        cqgOrder.setStopPrice(toTicks(order.getAdjustedAuxPrice(), cmd));
        cqgOrder.addExecInstruction(4);
        LiveTicker ticker = LiveTicker.get(order.getInstrument());
        // The trail offset is the distance from the current quote to the stop. A sell with bid
        // 100.50 and stop 100.00 trails by 0.50, which toTicks turns into 50 at a price scale of
        // 0.01. Buys measure from the ask and use peg 2, sells from the bid and use peg 1.
        float auxPrice = order.getAdjustedAuxPrice(), trail;
        // Define Trailing peg type based on direction of order
        if (order.isBuy()){
          trail = ins.round(auxPrice - ticker.getAskPrice());
          cqgOrder.setTrailingPeg(2);
        }
        else {
          trail = ins.round(ticker.getBidPrice() - auxPrice);
          cqgOrder.setTrailingPeg(1);
        }
        // Define trailing offset (passed in ticks)
        cqgOrder.setTrailOffset(toTicks(trail,cmd));
        break;
    }
    
    // Good-thru date relative to the logon base time.
    if (order.getAdjustedTif() == TIF.GTD && order.getAdjustedGTD() != null)
      cqgOrder.setGoodThruDate(order.getAdjustedGTD().getTime() - serverTimeOffset);
    
    return cqgOrder.build();
  }


  @Override
  public void resetOrders()
  {
    // Don't reset if we are not connected or when orders are still processing.
    if (!isConnected2() || isTradeSubscriptionFresh()) return;

    // Clear the orders.
    OrderDirectory.clearOrders(this);

    // Subscribe to the trade data
    subscribeTrades();
  }

  @Override
  public void beforeReload() throws MWException
  {
    // Accounts load once per session; later reloads return at once.
    if (accountsLoaded)
      return;

    // Retrieve the available accounts
    int id = nextRequestId();
    CollectionUtil.log.info("CQGService::loadAccounts() loading accounts");
    // Subscribes to accounts as well as reading them; onInformationReport files the report under
    // this request id.
    InformationRequest request =
        InformationRequest.newBuilder()
            .setId(id)
            .setSubscribe(true)
            .setAccountsRequest(AccountsRequest.newBuilder().build()).build();
    final String key = requestKey(id);

    // A timeout or failure is printed, not thrown; an absent report then ends in the warning at
    // the bottom.
    try {
      runWithTimeout(key, 60000L, () -> {
        sendMessage(
            ClientMsg.newBuilder()
                .addInformationRequest(request)
                .build());
      });
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    if (!isConnected2())
      throw new MWException(ErrorCodes.E_CONNECTION_LOST);

    AccountsReport report = (AccountsReport)accountsReports.remove(id);
    // The old accounts are cleared only after the wait, and stay cleared when no report came back.
    clearAccounts();
    if (report != null && !CollectionUtil.isEmpty((List<?>)report.getBrokerageList())) {
      // Accounts are nested brokerage, then sales series, then account; each becomes a CqgAccount
      // keyed by its numeric id and carrying its brokerage's name.
      for(Brokerage broker : (List<Brokerage>)report.getBrokerageList()) {
        for(SalesSeries salesSeries : (List<SalesSeries>)broker.getSalesSeriesList()) {
          for(Webapi1.Account account : (List<Webapi1.Account>)salesSeries.getAccountList()) {
            CqgAccount a = new CqgAccount(account.getAccountId()+"");
            a.setAccountName(account.getName());
            a.setBrokerageName(broker.getName());
            addAccount(a);
          }
        }
      }

      // Retrieve the last statement balances
      int id2 = nextRequestId();
      // The balances answer is applied by onBalanceReport2 on a background task started from
      // onInformationReport, so it may land after accountsLoaded is set.
      InformationRequest request2 =
          InformationRequest.newBuilder()
              .setId(id2)
              .setSubscribe(true)
              .setLastStatementBalancesRequest(LastStatementBalancesRequest.newBuilder().build()).build();
      final String key2 = requestKey(id2);

      try {
        runWithTimeout(key2, 60000L, () -> {
          sendMessage(
              ClientMsg.newBuilder()
                  .addInformationRequest(request2)
                  .build());
        });
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }

      if (!isConnected2())
        throw new MWException(ErrorCodes.E_CONNECTION_LOST);
      // Request is successful, mark the accounts as loaded.
      accountsLoaded = true;
      CollectionUtil.log.info("CQGService::loadAccounts() load accounts complete: " + getAccounts().size());

      // Reset the account, order and position state after the accounts have reloaded.
      resetAll();
    }
    else {
      CollectionUtil.log.warning("CQGService::loadAccounts() accounts report not found!");
    }
  }

  /**
   * Applies only one balance from the report, the one with the highest balance value, to the
   * account with that entry's id: with entries of 500 and 800, the 800 entry's figures are copied.
   * updateAccountBalances then adds closed P&L on top of the statement balance.
   */
  private void onBalanceReport2(LastStatementBalancesReport report) {
    if (report != null && !CollectionUtil.isEmpty((List<?>)report.getBalanceList())) {
      Balance balance = null;
      for(Balance b : (List<Balance>)report.getBalanceList()) {
        CollectionUtil.log.info("CQGService::onBalanceReport() " + b);

        if (balance == null)
          balance = b;
        else if (balance == null || b.getBalance() > balance.getBalance())
          balance = b;
      }
      if (balance != null) {
        CqgAccount a = (CqgAccount)getAccount(balance.getAccountId()+"");
        a.setBaseCurrency(balance.getCurrency());
        a.setBalance(balance.getBalance());
        a.setStatementBalance(balance.getBalance());
        a.setAccountValue(balance.getTotalValue());
        a.setOpenTradeEquity(balance.getOte());
        a.setUnrealizedPL(balance.getUpl());
        a.setMarketValueOfOptions(balance.getMvo());
        a.setCollateral(balance.getCollateral());
        a.setCashExcess(balance.getCashExcess());
        a.setInitialMarginBalance(balance.getInitialMargin());
      }
      updateAccountBalances();
    }
    else
      CollectionUtil.log.warning("CQGService::onBalanceReport() balances report not found!");
  }

  @Override
  public void onReset() {
    // Don't reset when orders are still processing.
    if (isTradeSubscriptionFresh()) return;

    // Subscribe to the trade data
    subscribeTrades();
  }

  @Override
  public void loadOrdersAndPositions() {
    // Don't reset when orders are still processing.
    if (isTradeSubscriptionFresh()) return;

    // Clear the positions and list trades
    clearPositions();
    subscribeTrades();
  }

  /**
   * Interning gives every call with the same id the same String object, so the waiting caller and
   * the notifying handler synchronize on one monitor.
   */
  private String requestKey(int id) {
    return ("CQG_REQUEST:"+id).intern();
  }

  /**
   * Synchronized so concurrent callers each get a distinct id; the first id handed out is 1.
   */
  private int nextRequestId() {
    synchronized(requestIdLock) {
      return ++requestCounter;
    }
  }

  /**
   * True only while a snapshot is pending and the subscription is under 30 s old; after that a new
   * subscription is allowed even if no completion ever arrived.
   */
  private boolean isTradeSubscriptionFresh() {
    return tradeSnapshotPending && System.currentTimeMillis() - tradeSubscriptionTime < 30000;
  }
  
  /**
   * Marks the snapshot pending before sending, so repeated calls within 30 s are skipped;
   * onTradeSnapshotCompletion clears the flag.
   */
  private void subscribeTrades() {
    if (isTradeSubscriptionFresh())
      return;
    tradeSnapshotPending = true;
    tradeSubscriptionTime = System.currentTimeMillis();

    int id = nextRequestId();
    TradeSubscription request = TradeSubscription.newBuilder().setId(id).setPublicationType(4)
        .addSubscriptionScope(1).addSubscriptionScope(2).addSubscriptionScope(3).
        setSubscribe(true).setMatchIntradayFirst(false).setMatchingAlgorithm(1).
        setHistoricalMatchingAlgorithm(1).build();
    ClientMsg req = ClientMsg.newBuilder().addTradeSubscription(request).build();
    runLimited((Runnable) () -> {
      sendMessage(req);
    });
  }
  
  /**
   * Skipped while the service is batching; otherwise each level 1 ticker is sent again at its
   * current level.
   */
  private void subscribeAllTickers() {
    if (isBatching())
      return;
    List all = getLevel1Tickers();
    for(int i = 0, len = all.size(); i < len; i++) {
      LiveTicker t = (LiveTicker)all.get(i);
      updateSubscription2(t);
    }
  }
  
  
  /**
   * 4 for a ticker subscribed to depth, 3 for level 1 only, 0 for neither.
   */
  private int getMarketDataLevel(LiveTicker ticker) {
    if (isSubscribedLevel2(ticker))
      return 4;

    if (isSubscribedLevel1(ticker))
      return 3;
    
    return 0;
  }
  
  /**
   * Brings a stored instrument in line with server metadata; nothing is compared when the tick
   * size is 0 or less. Each differing field is replaced and the instrument is saved once at the
   * end; a failed save is ignored.
   */
  public void updateInstrumentInfo(MWInstrument ins) {
    String symbol = ins.getSymbol();
    ContractMetadata cmd = getContractMetadata2(symbol);
    if (cmd == null) {
      CollectionUtil.log.warning("CQGServiceService::updateInformation() contract not found: " + symbol);
      return;
    }
    
    boolean changed = false;
    
    if (cmd.getTickSize() > 0) {
      double pointValue = CollectionUtil.round((cmd.getTickValue() / cmd.getTickSize()), 4);
      if (!CollectionUtil.isBlank(cmd.getDescription()) && !CollectionUtil.isEqual((Object)cmd.getDescription(), (Object) ins.getDescription())) {
        ins.setSourceDescription(cmd.getDescription());
        changed = true;
      }
      if (!CollectionUtil.isBlank(cmd.getCurrency()) && !CollectionUtil.isEqual((Object)cmd.getCurrency(), (Object) ins.getCurrency())) {
        ins.setCurrency(cmd.getCurrency());
        changed = true;
      }      
      // Cash instruments keep the point value set by createInstrument, ten times the tick value,
      // instead of value per tick.
      if (pointValue != ins.getPointValue() && !ins.isCash()) {
        CollectionUtil.log.warning("CQGService::updateInformation() " + symbol + " updating point value: " + ins.getPointValue() + " to: " + pointValue);
        ins.setPointValue(pointValue);
        changed = true;
      }
      if (cmd.getTickSize() != ins.getMinTick()) {
        CollectionUtil.log.warning("CQGService::updateInformation() " + symbol + " updating tick size: " + ins.getMinTick() + " to: " + cmd.getTickSize());
        ins.setMinTick(cmd.getTickSize());
        changed = true;
      }
      long time = serverTimeOffset + cmd.getLastTradingDate();
      // Expiry changes only when the server gives a last trading date and the two times also
      // format differently, so differences that format alike are left alone.
      if (ins.getExpiryTime() != time && cmd.getLastTradingDate() != 0 && !CollectionUtil.isEqual((Object)CollectionUtil.formatDate(ins.getExpiryTime()), (Object)CollectionUtil.formatDate(time))) {
        ins.setExpiryDate(new Date(time));
        changed = true;
      }
      if (changed) {
        try {
          MWInstrument.update(ins);
        }
        catch (Exception ex) {
        }
      }
    }
  }
  
  /**
   * Does nothing when there is no socket or the symbol can't be resolved; resolution may block for
   * up to 20 s.
   */
  private void updateSubscription2(LiveTicker ticker) {
    if (socket == null)
      return;
    int level = getMarketDataLevel(ticker);
    String symbol = ticker.getSymbol(getServiceType()).toUpperCase();
    ContractMetadata cmd = getContractMetadata2(symbol);
    
    if (cmd == null) {
      CollectionUtil.log.warning("CQGService::updateSubscription() contract not found: " + symbol);
      return;
    }
    
    // Instrument details are refreshed from the contract on every subscription change.
    updateInstrumentInfo(ticker.getInstrument());
    
    MarketDataSubscription marketDataRequest = MarketDataSubscription.newBuilder().setContractId(cmd.getContractId()).setLevel(level).build();
    ClientMsg req = ClientMsg.newBuilder().addMarketDataSubscription(marketDataRequest).build();

    runLimited((Runnable) () -> {
      sendMessage(req);
    });
  }
  
  /**
   * Runs on the consumer thread. Code and message are stored before the notify so connectWith
   * reads them once woken; only a failed logon keeps the server's text.
   */
  void onLogon2(LogonResult logonResult) {
    this.logonResultCode = logonResult.getResultCode();
    this.logonMessage = "";
    if (logonResult.getResultCode() != 0)
      logonMessage = logonResult.getTextMessage();
    
    // The base time is parsed as UTC. If parsing fails the previous offset stays, 0 on the first
    // logon.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      this.serverTimeOffset = sdf.parse(logonResult.getBaseTime()).getTime();
    }
    catch(Exception e) {
      CollectionUtil.log.warning("CQGService::onLogon() bad base time <" + logonResult.getBaseTime() + ">");
    }

    sessionToken = logonResult.getSessionToken();
    CollectionUtil.log.warning("CQGService::onLogon() session token received");
    
    synchronized(logonLock) {
      logonLock.notifyAll();
    }
  }
  
  /**
   * During onDisconnect (closed is true) this only wakes its wait on logonLock; at any other time
   * the server ended the session, and the service disconnects with the server's text.
   */
  void onLoggedOff(LoggedOff loggedOff) {
    if (closed) {
      synchronized(logonLock) {
        logonLock.notifyAll();
      }
    }
    else {
      disconnectWithReason(loggedOff.getTextMessage());
    }
  }
  
  /**
   * Files each part of the report for the caller waiting on requestKey(id), then wakes it. Errors
   * are recorded before the wake so the caller sees them; empty accounts reports are not stored.
   */
  void onInformationReport(InformationReport report) {
    String key = requestKey(report.getId());
    if (report.getAccountsReport() != null && report.getAccountsReport().getBrokerageCount() > 0) {
      accountsReports.put(report.getId(), report.getAccountsReport());
    }
    if (report.getLastStatementBalancesReport() != null && report.getLastStatementBalancesReport().getBalanceCount() > 0) {
      CommonContext.addTask( () -> { onBalanceReport2(report.getLastStatementBalancesReport()); });
    }
    if (report.getSymbolResolutionReport() != null) {
      ContractMetadata contract = report.getSymbolResolutionReport().getContractMetadata();
      // Also stored under the request key, so getContractMetadata2 finds the answer even when the
      // resolved symbol differs from the one asked for.
      contractsBySymbol.put(key, contract);
      cacheContract(contract);
    }
    if (report.getStatusCode() != 0)
      onRequestError(report.getId(), report.getStatusCode(), report.getTextMessage());
    synchronized(key) {
      key.notifyAll();
    }
      
  }
  
  /**
   * Indexes a contract under its upper-case full symbol, the part after its last dot ("A.B.XYZ"
   * and "XYZ") and its id, and links the id to a known instrument if one exists. A symbol without
   * a dot after its first character is stored under one key.
   */
  void cacheContract(ContractMetadata contract) {
    if (contract == null)
      return;
    
    String symbol = contract.getContractSymbol().toUpperCase().intern();
    if (CollectionUtil.isBlank(symbol))
      return;
    
    String s2 = symbol;
    if (symbol.indexOf('.') > 0)
      s2 = symbol.substring(symbol.lastIndexOf('.') + 1).intern();
    
    contractsBySymbol.put(symbol, contract);
    contractsBySymbol.put(s2, contract);
    contractsById.put(contract.getContractId(), contract);
    MWInstrument ins = lookupInstrument(s2);
    if (ins != null)
      instrumentsByContractId.put(contract.getContractId(), ins);
  }
  
  /**
   * Failed subscriptions are only logged, and only for contracts already cached by id.
   */
  void onMarketDataSubscriptionStatus2(MarketDataSubscriptionStatus status) {
    if (status.getStatusCode() != 0) {
      ContractMetadata contract = (ContractMetadata)contractsById.get(status.getContractId());
      if (contract != null)
        CollectionUtil.log.warning("CQGService::onMarketDataSubscriptionStatus() " + contract.getContractSymbol() + " code: " + status.getStatusCode() + " message: " + status.getTextMessage());
    }
  }
  
  /**
   * Turns one market data message into QuoteUpdates for the instrument's ticker. The message is
   * dropped when the service is closed or disconnected, or when no contract or instrument is
   * cached for its id.
   */
  void onRealTimeMarketData2(RealTimeMarketData data) {
    if (isClosed() || !isConnected2())
      return;
    
    ContractMetadata cmd = (ContractMetadata)contractsById.get(data.getContractId());
    MWInstrument ins = (MWInstrument)instrumentsByContractId.get(data.getContractId());
    if (cmd == null || ins == null)
      return;
    
    LiveTicker ticker = LiveTicker.get(ins);
    if (ticker == null)
      return;
    
    // Check if our ticker symbol is wrong
    String symbol = ins.getSymbol(getServiceType());
    // A ticker with no live data yet may sit under the other symbol form. The symbol is switched
    // to that form either way, and an instrument found under it takes over this contract id.
    if (!ticker.hasLiveData()) {
      synchronized(this) {
        if (SymbolUtil.isShortForm(symbol))
          symbol = SymbolUtil.toLongForm(symbol);
        else
          symbol = SymbolUtil.toShortForm(symbol);
        MWInstrument ins2 = MWInstrument.get(symbol, getServiceType());
        if (ins2 != null) {
          CollectionUtil.log.warning("CQGService::onRealTimeMarketData() adjusting instrument symbol: " + ins.getSymbol() + " to " + ins2.getSymbol());
          ins = ins2;
          instrumentsByContractId.put(data.getContractId(), ins);
          ticker = LiveTicker.get(ins);
        }
      }
    }
    // An update joins the list once and is replaced by a fresh one after each trade, so one
    // message can post several updates in quote order.
    List updates = new ArrayList();
    QuoteUpdate update = new QuoteUpdate(ins);
    float cp = 0;
    int cv = 0;
    // Carries the last non-zero quote time forward to later quotes that have no time.
    long lastTime = 0;
    
    for(Quote quote : (List<Quote>)data.getQuoteList()) {
      if (quote.getQuoteUtcTime() > 0)
        lastTime = serverTimeOffset + quote.getQuoteUtcTime();
      switch(quote.getType()) {
      case 0:
        // A type 0 quote sets price and size; bid, ask and their sizes not yet set in this update
        // come from values cached by earlier type 1 and 2 quotes.
        update.price = toPrice(quote.getPrice(), cmd, ins);
        update.size = (int)quote.getVolume();
        if (update.bidPrice == 0) {
          update.bidPrice = getCachedFloat(symbol);
        }
        if (update.askPrice == 0) {
          update.askPrice = getCachedFloat3(symbol);
        }
        if(update.bidSize == 0) {
          update.bidSize = getCachedFloat2(symbol);
        }
        if(update.askSize == 0) {
          update.askSize = getCachedFloat4(symbol);
        }
        update.time = lastTime;
        // Indicators 1, 2 and 3 mark this price as the session's open, high or low.
        if(quote.getIndicatorCount() > 0) {
          for(Integer i : (List<Integer>)quote.getIndicatorList()) {
            if(i == null) 
              continue;
            if(i == 2)
              update.high = update.price;
            else if(i == 3)
              update.low = update.price;
            else if(i == 1)
              update.open = update.price;
          }
        }
        if(update.time == 0) {
          long time = getLastTradeTime(symbol);
          // Fall back to current time if no update within the last second
          if(getAdjustedTime() - time > 1000)
            time = getAdjustedTime();
          update.time = time;
        }
        // Flag last change
        if(!data.getIsSnapshot()) {
          update.trade = true;
        
          update.volume = update.size;
          // Day volume is the ticker's current total plus this trade's size; snapshot quotes add
          // nothing to it.
          update.dayVolume = ticker.getDayVolume() + update.size;
          // If not snapshot we know this is a new update so set last trade time
          setLastTradeTime(symbol, update.time);
        }
        
        if (!updates.contains(update))
          updates.add(update);
        update = new QuoteUpdate(ins);
        break;
      case 1:
        // A type 1 quote sets the bid; a zero price keeps the cached bid. Price and size are both
        // cached for later type 0 quotes.
        float last = getCachedFloat(symbol);
        if (quote.getPrice() != 0)
          last = toPrice(quote.getPrice(), cmd, ins);
        update.bidPrice = last;
        update.bidSize = (int)quote.getVolume();
        setCachedFloat(symbol, update.bidPrice);
        setCachedFloat2(symbol, update.bidSize);
        
        // Cash, CFD and precious-metal instruments also post the bid as a trade price.
        if(ins.isCash() || ins.isCFD() || ins.getType() == InstrumentType.PRECMTL) {
          if(ins.isValueValid(last)) {
            update.price = last;
            update.trade = true;
            update.time = lastTime;
            if (!updates.contains(update))
              updates.add(update);
            update = new QuoteUpdate(ins);
          }
        }
        break;
      case 2:
        // A type 2 quote sets the ask the same way, keeping the cached ask when the price is zero.
        float ask = getCachedFloat3(symbol);
        if (quote.getPrice() != 0)
          ask = toPrice(quote.getPrice(), cmd, ins);
        update.askPrice = ask;
        update.askSize = (int)quote.getVolume();
        setCachedFloat3(symbol, update.askPrice);
        setCachedFloat4(symbol, update.askSize);
        break;
      case 3:
        // Depth arrays are made on first use. A price already present only has its size replaced,
        // a new price is appended, and past 50 levels further prices are ignored. Ask quotes at
        // 10.0, 10.25, 10.0 leave two levels, with 10.0 holding the last size.
        if (update.askDepthPrices == null) {
          update.askDepthPrices = new float[MAX_PRICE_LEVELS];
          update.askDepthSizes = new float[MAX_PRICE_LEVELS];
        }
        if (update.askDepthCount >= MAX_PRICE_LEVELS)
          break;
        float askPrice = toPrice(quote.getPrice(), cmd, ins);
        boolean set = false;
        for(int i = 0; i < update.askDepthCount; i++) {
          if (update.askDepthPrices[i] == askPrice) {
            update.askDepthSizes[i] = (int)quote.getVolume();
            set = true;
            break;
          }
        }
        if (!set) {
          update.askDepthPrices[update.askDepthCount] = askPrice;
          update.askDepthSizes[update.askDepthCount] = (int)quote.getVolume();
          update.askDepthCount++;
        }
        break;
      case 4:
        if (update.bidDepthPrices == null) {
          update.bidDepthPrices = new float[MAX_PRICE_LEVELS];
          update.bidDepthSizes = new float[MAX_PRICE_LEVELS];
        }
        if (update.bidDepthCount >= MAX_PRICE_LEVELS)
          break;
        float bidPrice = toPrice(quote.getPrice(), cmd, ins);
        boolean idx = false;
        for(int i = 0; i < update.bidDepthCount; i++) {
          if (update.bidDepthPrices[i] == bidPrice) {
            update.bidDepthSizes[i] = (int)quote.getVolume();
            idx = true;
            break;
          }
        }
        if (!idx) {
          update.bidDepthPrices[update.bidDepthCount] = bidPrice;
          update.bidDepthSizes[update.bidDepthCount] = (int)quote.getVolume();
          update.bidDepthCount++;
        }
        break;
      }
      // After every quote a non-empty update is queued, once only.
      if (!update.isEmpty() && !updates.contains(update))
        updates.add(update);
    }
    // Market values are only applied from snapshots
    if(data.getIsSnapshot()) {
      // Each MarketValues entry is written into the current update object; with several entries
      // the last one wins.
      for(MarketValues values : (List<MarketValues>)data.getMarketValuesList()) {
        update.high = toPrice(values.getHighPrice(), cmd, ins);
        update.low = toPrice(values.getLowPrice(), cmd, ins);
        update.open = toPrice(values.getOpenPrice(), cmd, ins);
        update.prevClose = toPrice(values.getYesterdayClose(), cmd, ins);
        update.dayVolume = values.getTotalVolume();
      }
    }
    for(QuoteUpdate u : (List<QuoteUpdate>)updates)
      postQuote2(u);
  }
  
  /**
   * Server prices are integers in price-scale units: value times the correct price scale, times
   * the instrument's price magnifier when positive, then rounded by the instrument. 425025 at a
   * scale of 0.01 gives 4250.25.
   */
  private float toPrice(long value, ContractMetadata cmd, MWInstrument ins) {
    float p = (float)(value * cmd.getCorrectPriceScale());
    if (ins.getPriceMagnifier() > 0)
      p = (float)(p * ins.getPriceMagnifier());
    return ins.round(p);
  }
  
  /**
   * Reverse of toPrice without the magnifier, rounded to the nearest integer: 4250.25 at a scale
   * of 0.01 gives 425025.
   */
  private int toTicks(float price, ContractMetadata cmd) {
    return Math.round(price / (float)cmd.getCorrectPriceScale());
  }
  
  /**
   * Returns the instrument cached for the contract id; otherwise one found by the symbol after the
   * last dot, otherwise a newly created one. Failures are printed and give null, which is not
   * cached.
   */
  private MWInstrument instrumentFor(ContractMetadata cmd) {
    if (cmd == null)
      return null;

    MWInstrument ins = (MWInstrument)instrumentsByContractId.get(cmd.getContractId());
    if (ins != null)
      return ins;

    try {
      String symbol = cmd.getContractSymbol();
      symbol = symbol.substring(symbol.lastIndexOf('.') + 1);

      // Find the instrument in the list.
      ins = lookupInstrument(symbol);
      if (ins == null)
        ins = createInstrument(cmd);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    if (ins != null)
      instrumentsByContractId.put(cmd.getContractId(), ins);
    return ins;
  }
  
  /**
   * Returns the cached contract, or resolves the symbol on the server and waits up to 20 s. A
   * symbol still without a contract is remembered as unresolved, and later calls return null at
   * once. Keys are compared as given, so case matters.
   */
  private ContractMetadata getContractMetadata2(String symbol) {
    ContractMetadata cmd = (ContractMetadata)contractsBySymbol.get(symbol);
    if (cmd == null) {
      if (unresolvedSymbols.contains(symbol))
        return null;
      int id = nextRequestId();
      InformationRequest request = InformationRequest.newBuilder()
          .setSymbolResolutionRequest(SymbolResolutionRequest.newBuilder().setSymbol(symbol).build())
          .setId(id).build();
      final String key = requestKey(id);

      try {
        runWithTimeout(key, SYMBOL_LOOKUP_TIMEOUT, () -> {
          sendMessage(
              ClientMsg.newBuilder()
                  .addInformationRequest(request)
                  .build());
        });
      }
      catch (Exception ex) {
      }

      cmd = (ContractMetadata)contractsBySymbol.get(symbol);
      if (cmd == null)
        cmd = (ContractMetadata)contractsBySymbol.get(key);
      if (cmd == null && !unresolvedSymbols.contains(symbol))
        unresolvedSymbols.add(symbol);
    }
    return cmd;
  }
  
  void onTradeSubscriptionStatus(TradeSubscriptionStatus status) {
  }
  
  /**
   * Ends the pending state that holds back a new trade subscription.
   */
  void onTradeSnapshotCompletion(TradeSnapshotCompletion trades) {
    tradeSnapshotPending =  false;
  }
  
  /**
   * Merges one order status into the order directory. It finds or builds the MWOrder, resolves
   * contract and instrument, records trades, maps the status, links compound parents and children,
   * copies quantities, TIF and prices, then sends one directory event and wakes waiters.
   */
  void onOrderStatus2(Webapi1.OrderStatus status) {
    String id = status.getOrderId();
    String chainId = status.getChainOrderId();
    String ocaId = null;
    int compoundType = 0;
    CompoundOrderStructure os = status.getCompoundOrderStructure();
    if (os != null) {
      compoundType = os.getType();
      ocaId = os.getClCompoundId();
      if (!CollectionUtil.isBlank(ocaId))
        ocaId = ocaId.intern();
    }

    // The order is looked up by server id, then original id, then chain id, and last by the client
    // tag on the server's order.
    MWOrder order = OrderDirectory.findOrder(id);
    if (order == null)
      order = OrderDirectory.findByOrigId(id);
    if (order == null)
      order = OrderDirectory.findByChainId(chainId);

    Order cqgOrder = status.getOrder();
    if (order == null) {
      if (cqgOrder == null) {
        CollectionUtil.log.warning("CQGService::onOrderStatus() status does not have order object! " + status);
        return;
      }
      order = OrderDirectory.findByTag(cqgOrder.getClOrderId());
    }
        
    ContractMetadata cmd = null;
    // Every contract in the status is cached until the one matching the order's contract is found.
    if (cqgOrder != null && !CollectionUtil.isEmpty(status.getContractMetadataList())) {
      for(ContractMetadata m : (List<ContractMetadata>)status.getContractMetadataList()) {
        cacheContract(m);
        if (cqgOrder.getContractId() == m.getContractId()) {
          cmd = m;
          break;
        }
      }
    }
    if (cmd == null && cqgOrder == null && order != null)
      cmd = getContractMetadata2(order.getInstrument().getSymbol(getServiceType()));
    if (cmd == null && cqgOrder != null)
      cmd = (ContractMetadata)contractsById.get(cqgOrder.getContractId());
    if (cmd == null) {
      CollectionUtil.log.warning("CQGService::onOrderStatus() unable to resolve contract! " + status);
      return;
    }
    
    // Has to run before onOrderTrades, because it fills instrumentsByContractId, which
    // registerTrade reads.
    MWInstrument ins = instrumentFor(cmd);
    if (ins == null) {
      CollectionUtil.log.warning("CQGService::onOrderStatus() unable to resolve instrument! " + cmd);
      return;
    }
    
    // Trades are registered before the filled check, so fills of an order already marked filled
    // are still recorded.
    onOrderTrades(status);
    
    // Ignore fill updates
    if (order != null && order.isFilled())
      return;
    
    // An order not known locally is only adopted when the status is 3, 8, 9 or 11; any other
    // status for it is ignored.
    if (order == null && !CollectionUtil.isOneOf(Integer.valueOf(status.getStatus()), new Object[] {Integer.valueOf(3), Integer.valueOf(9),
                                                               Integer.valueOf(11), Integer.valueOf(8)}))
      return;
    
    OrderStatus mwStatus = null;
    
    switch(status.getStatus()) {
      case 1:
        mwStatus = OrderStatus.PENDING_NEW;
        break;
      case 2:
        mwStatus = OrderStatus.MODIFY_FAILED;
        break;
      case 3:
        mwStatus = OrderStatus.SUBMITTED;
        break;
      case 4:
        mwStatus = OrderStatus.EXPIRED;
        break;
      case 5:
        mwStatus = OrderStatus.PENDING_CANCEL;
        break;
      case 6:
        mwStatus = OrderStatus.PENDING_REPLACE;
        break;
      case 7:
        mwStatus = OrderStatus.CANCELED;
        break;
      case 8:
        mwStatus = OrderStatus.FILLED;
        break;
      case 9:
        mwStatus = OrderStatus.SUSPENDED;
        break;
      case 10:
        mwStatus = OrderStatus.CANCELED;
        break;
      case 11:
        mwStatus = OrderStatus.PRE_SUBMITTED;
        break;
      // Status codes with no mapping are logged and handled as cancels.
      default:
        CollectionUtil.log.warning("CQGService::onOrderStatus() unmapped order status: " + status.getStatus());
        mwStatus = OrderStatus.CANCELED;
        break;
    }
    
    // A cancel needs a known order, and a repeated cancel status is ignored so the directory gets
    // one cancel. Waiters and the order's OCA group monitor are then woken.
    if (mwStatus == OrderStatus.CANCELED) {
      if (order == null) {
        CollectionUtil.log.warning("CQGService::onOrderStatus() client order not found: " + id + " " + chainId);
        return;
      }
      if (order.isCancelled()) {
        CollectionUtil.log.warning("CQGService::onOrderStatus() ignoring duplicate canceled status: " + status);
        return;
      }
      OrderDirectory.cancelOrder(order.getOrderId());
      notifyOrderWaiters(order);
      if (ocaId != null) {
        synchronized(ocaId) {
          ocaId.notifyAll();
        }
      }
      return;
    }
    
    boolean isNew = order == null;
    if (order == null) {
      OrderType type = null;
      // Type 3 is TRAIL when exec instruction 4 is present and STP otherwise, matching how
      // buildOrder sends trailing stops.
      switch(cqgOrder.getOrderType()) {
        case 1:
          type = OrderType.MKT;
          break;
        case 2:
          type = OrderType.LMT;
          break;
        case 4:
          type = OrderType.STPLMT;
          break;
        case 3:
          if (cqgOrder.getExecInstructionCount() > 0) {
            for(Integer i : (List<Integer>)cqgOrder.getExecInstructionList()) {
              if (i == null)
                continue;
              if (i == 4) {
                type = OrderType.TRAIL;
                break;
              }
            }
          }
          if (type == null)
            type = OrderType.STP;
          break;
      }
      order = new MWOrder("" + status.getAccountId(), id, LiveTicker.get(ins),
          cqgOrder.getSide() == 1 ? OrderAction.BUY : OrderAction.SELL,
          type);
    }
    if (!CollectionUtil.isBlank(chainId))
      order.setChainId(chainId);
    
    // Monitor order chains and OCAs
    if (!CollectionUtil.isBlank(ocaId)) {
      // Compound type 2 places the order in an OCO group. Type 1 is a parent with children, where
      // the first entry is the parent and the second may be a nested OCO.
      if (compoundType == 2) {
        order.setOCAId(ocaId);
      }
      else if (compoundType == 1) {
        String checkId = os.getCompoundOrderEntry(0).getChainOrderId();
        int len = os.getCompoundOrderEntryCount();
        // The order is the parent when the first entry's chain id is its own and more entries
        // follow.
        if (CollectionUtil.isEqual((Object)checkId, (Object)chainId) && len > 1) {
          // we are the parent
          // Check if we have a OCO as the second child
          CompoundOrderStructure oco = os.getCompoundOrderEntry(1).getCompoundOrderStructure();
          if (oco != null && oco.getType() == 2) {
            String ocoId = oco.getClCompoundId();
            // Each OCO child found locally gets the parent's id and the OCO id, and is attached as
            // the parent's stop/trail or limit exit according to its type.
            for(int i = 0; i < oco.getCompoundOrderEntryCount(); i++) {
              checkId = oco.getCompoundOrderEntry(i).getChainOrderId();
              MWOrder child = OrderDirectory.findByChainId(checkId);
              if (child != null) {
                child.setParentId(id);
                child.setOCAId(ocoId);
                if (child.isStop() || child.isTrail())
                  order.setStopTrailOrder(child);
                else if (child.isLimit())
                  order.setLimitOrder(child);
              }
            }
          }          
          else { // more than one child and no OCO
            for(int i = 1; i < os.getCompoundOrderEntryCount(); i++) {
              checkId = os.getCompoundOrderEntry(i).getChainOrderId();
              MWOrder child = OrderDirectory.findByChainId(checkId);
              if (child != null) {
                child.setParentId(id);
                if (child.isStop() || child.isTrail())
                  order.setStopTrailOrder(child);
                else if (child.isLimit())
                  order.setLimitOrder(child);
              }
            }
          }
        }
        else if (len > 1) { // we are a child
          // As a child, the order attaches itself to the parent found by the first entry's chain
          // id, and joins the OCO id when the second entry is a type 2 compound.
          MWOrder parent = OrderDirectory.findByChainId(checkId);
          if (parent != null) {
            order.setParentId(parent.getOrderId());
            if (order.isStop() || order.isTrail())
              parent.setStopTrailOrder(order);
            else if (order.isLimit())
              parent.setLimitOrder(order);
          }
          // Check for an OCO as the second entry
          CompoundOrderStructure oco = os.getCompoundOrderEntry(1).getCompoundOrderStructure();
          if (oco != null && oco.getType() == 2) {
            order.setOCAId(oco.getClCompoundId());
          }
        }
      }
    }
    
    boolean changed = false;
    // The order's float quantities are rounded before the comparison. When the filled count
    // changes, the fill time is the status time and the fill price is the last trade of the last
    // transaction.
    if (status.getFillQty() != Math.round(order.getFilled())) {
      order.setFilled(status.getFillQty());
      changed = true;
      order.setLastFillTime(toMillis(status.getStatusUtcTimestamp()));
      // the fill's price is its status's last trade's
      for (TransactionStatus t : (List<TransactionStatus>)status.getTransactionStatusList())
        for (Trade trade : (List<Trade>)t.getTradeList()) order.setLastFillPrice(toPrice(trade.getPrice(), cmd, ins));
    }
    if (status.getRemainingQty() != Math.round(order.getRemaining())) {
      order.setRemaining(status.getRemainingQty());
      if (order.getFilled() > 0)
        order.setLastFillTime(toMillis(status.getStatusUtcTimestamp()));
      changed = true;
    }
    if (status.getAvgFillPrice() != 0) {
      // The average fill price is scaled by the price scale only, with no magnifier or rounding.
      order.setAvgFillPrice((float)(status.getAvgFillPrice() * cmd.getCorrectPriceScale()));
    }
    
    if (cqgOrder != null) {
      TIF tif = null;
      // Durations 3 and 4 both map to GTD; an unknown duration gives a null TIF.
      switch(cqgOrder.getDuration()) {
        case 1:
          tif = TIF.DAY;
          break;
        case 2:
          tif = TIF.GTC;
          break;
        case 3:
        case 4:
          tif = TIF.GTD;
          break;
        case 5:
          tif = TIF.FAK;
          break;
        case 6:
          tif = TIF.FOK;
          break;
        case 8:
          tif = TIF.ATC;
          break;
        case 7:
          tif = TIF.ATO;
          break;
      }
      
      order.setOrderDate(new Date(toMillis(cqgOrder.getWhenUtcTimestamp())));
      if (!CollectionUtil.isBlank(cqgOrder.getClOrderId()))
        order.setTag(cqgOrder.getClOrderId());
      if (tif != order.getTif()) {
        order.setTif(tif);
        changed = true;
      }
      if (tif == TIF.GTD) {
        // GTD comes from the UTC timestamp when set, otherwise from the good-thru date relative to
        // the base time.
        long time = toMillis(cqgOrder.getGoodThruUtcTimestamp());
        if (time != 0)
          order.setGTD(new Date(time));
        else if (cqgOrder.getGoodThruDate() != 0)
          order.setGTD(new Date(serverTimeOffset + cqgOrder.getGoodThruDate()));
      }
      if (cqgOrder.getQty() != Math.round(order.getQuantity())) {
        order.setQuantity(cqgOrder.getQty());
        changed = true;
      }
      // Status 2 marks the order rejected. Reason and code come from transactions with status 2,
      // the last such transaction winning.
      order.setRejected(status.getStatus() == 2);
      if (order.isRejected()) {
        order.setRejectCode("REJECTED");
        for(TransactionStatus t : (List<TransactionStatus>)status.getTransactionStatusList()) {
          if (t.getStatus() == 2) {
            CollectionUtil.log.info("CQGService::onOrderStatus() order rejected: " + order.getOrderId() + " " + t.getRejectCode() + " " + t.getTextMessage());
            order.setRejectReason(t.getTextMessage());
            order.setRejectCode(t.getRejectCode() + "");
          }
        }
      }
      else if (!CollectionUtil.isEmpty(status.getTransactionStatusList())) {
        // For an order that isn't rejected, only the latest transaction by time is checked; a
        // non-zero reject code there is filed by chain id for modifyOrder2 to report.
        List<TransactionStatus> list = new ArrayList<>(status.getTransactionStatusList());
        Collections.sort(list, (t1, t2) -> Long.compare(toMillis(t1.getTransUtcTimestamp()), toMillis(t2.getTransUtcTimestamp())));
        TransactionStatus t = (TransactionStatus)list.get(list.size() - 1);
        if (t.getRejectCode() != 0) {
          CollectionUtil.log.warning("CQGService::onOrderStatus() order rejected: " + order.getOrderId() + " " + t.getRejectCode() + " " + t.getTextMessage());
          chainRejects.put(order.getChainId(), new RequestError(t.getRejectCode(), t.getTextMessage()));
        }        
      }
      
      // Only the price fields the order's type uses are compared and copied.
      float price = toPrice(cqgOrder.getLimitPrice(), cmd, ins);
      float auxPrice = toPrice(cqgOrder.getStopPrice(), cmd, ins);
      switch(order.getType()) {
        case LMT:
          if (price != order.getLimitPrice()) {
            order.setLimitPrice(price);
            changed = true;
          }
          break;
        case STP:
          if (auxPrice != order.getAuxPrice()) {
            order.setAuxPrice(auxPrice);
            changed = true;
          }
          break;
        case STPLMT:
          if (auxPrice != order.getAuxPrice()) {
            order.setAuxPrice(auxPrice);
            changed = true;
          }
          if (price != order.getLimitPrice()) {
            order.setLimitPrice(price);
            changed = true;
          }
          break;
        case TRAIL:
          if (auxPrice != order.getAuxPrice()) {
            order.setAuxPrice(auxPrice);
            changed = true;
          }
          break;
      }
    }
    
    // The order may have been given a new ID
    if (!isNew && !CollectionUtil.isBlank(order.getOrderId()) && !CollectionUtil.isEqual((Object)order.getOrderId(), (Object)id)) {
      OrderDirectory.assignNewOrderId(order, id);
    }
    
    // An order with both filled and remaining quantity shows as partially filled, whatever status
    // was mapped.
    if (order.getRemaining() > 0 && order.getFilled() > 0)
      mwStatus = OrderStatus.PARTIALLY_FILLED;
    
    if (mwStatus != null && mwStatus != order.getStatus()) {
      order.setStatus(mwStatus);
      changed = true;
    }
    // Pending local edits are discarded so the server's values stand, then at most one directory
    // event follows: filled; created, for a new order neither cancelled nor rejected; rejected; or
    // modified, when something changed and no cancel-replace is in progress.
    order.discardChanges();
    if (order.isFilled())
      OrderDirectory.orderFilled(order);
    else if (isNew) {
      if (!order.isCancelled() && !order.isRejected())
        OrderDirectory.createOrder(order);
    }
    else if (order.isRejected())
      OrderDirectory.orderRejected(order.getOrderId());
    else if (changed && !order.isCancelReplaceInProgress())
      OrderDirectory.orderModified(order.getOrderId());
    
    // Don't notify waiters on pending changes
    if (!CollectionUtil.isOneOf(order.getStatus(), new Object[] {OrderStatus.PENDING_CANCEL, OrderStatus.PENDING_NEW, OrderStatus.PENDING_REPLACE})) {
      notifyOrderWaiters(order);
      if (ocaId != null) {
        synchronized(ocaId) {
          ocaId.notifyAll();
        }
      }
    }
  }
  
  /**
   * Registers every trade in every transaction of the status under its account and order id.
   */
  void onOrderTrades(Webapi1.OrderStatus status) {
    if (CollectionUtil.isEmpty(status.getTransactionStatusList()))
      return;
    String acct = status.getAccountId() + "";
    String orderId = status.getOrderId();
    for(TransactionStatus t : (List<TransactionStatus>)status.getTransactionStatusList()) {
      if (CollectionUtil.isEmpty(t.getTradeList()))
          continue;
      for(Trade trade : (List<Trade>)t.getTradeList())
        registerTrade(trade, acct, orderId);
    }
  }
  
  
  /**
   * Reads the contract and instrument cached for the trade's contract id, which onOrderStatus2
   * fills before calling. The fill id is the server trade id, so a trade repeated in a later
   * status is registered once; the trailing numeric arguments are passed as 0.
   */
  void registerTrade(Trade trade, String acct, String orderId) {
    ContractMetadata cmd = (ContractMetadata)contractsById.get(trade.getContractId());
    MWInstrument ins = (MWInstrument)instrumentsByContractId.get(trade.getContractId());
    String tid = trade.getTradeId();
    float avgFill = toPrice(trade.getPrice(), cmd, ins);
    long time = toMillis(trade.getTradeUtcTimestamp());
    OrderAction action = trade.getSide() == 1 ? OrderAction.BUY : OrderAction.SELL;
    String fillId = tid;
    if (!TradeHistoryDirectory.exists(ins, acct, fillId)) {
      TradeHistoryDirectory.register(ins, fillId, getUsername2(), acct, tid, null, orderId, time, ins.getExchange(),
          action, trade.getQty(), avgFill, 0.0, true, 0.0);
    }
  }
  
  /**
   * Wakes every monitor a waiting call may hold for this order: the tag (placeOrder2), order id
   * (cancelOrder2), original id and chain id (modifyOrder2). Each is interned to match the
   * waiter's String.
   */
  private void notifyOrderWaiters(MWOrder order) {
    if (order == null)
      return;
    
    if (!CollectionUtil.isBlank(order.getTag())) {
      String tag = order.getTag().intern();
      synchronized(tag) {
        tag.notifyAll();
      }
    }
    
    String oid = order.getOrderId().intern();
    synchronized(oid) {
      oid.notifyAll();
    }
    
    if (!CollectionUtil.isBlank(order.getOrigOrderId())) {
      String origId = order.getOrigOrderId().intern();
      synchronized(origId) {
        origId.notifyAll();
      }
    }
    
    if (!CollectionUtil.isBlank(order.getChainId())) {
      String cid = order.getChainId().intern();
      synchronized(cid) {
        cid.notifyAll();
      }
    }
  }
  
  /**
   * Maps the rejected request id back to its tag or compound id and files the reject there and
   * under each affected order's chain id before waking waiters. For a compound the key is the OCA
   * id, so the orders are found with findByOCAId.
   */
  void onOrderRequestReject2(OrderRequestReject reject) {
    String key = (String)requestOrderTags.get(reject.getRequestId());
    if (key == null) {
      CollectionUtil.log.warning("CQGService::onOrderRequestReject() order not found for request: " + reject.getRequestId());
      return;
    }
    
    key = key.intern();
    orderRequestRejects.put(key, reject);
    try {
      MWOrder order = OrderDirectory.findByTag(key);
      if (order != null) {
        if (!CollectionUtil.isBlank(order.getChainId()))
          orderRequestRejects.put(order.getChainId(), reject);
        notifyOrderWaiters(order);
        return;
      }
      
      List list = OrderDirectory.findByOCAId(key);
      if (CollectionUtil.isEmpty(list)) {
        CollectionUtil.log.warning("CQGService::onOrderRequestReject() order not found for request: " + reject.getRequestId());
        return;
      }
      
      Iterator it = list.iterator();
      while(it.hasNext()) {
        MWOrder o = (MWOrder)it.next();
        if (!CollectionUtil.isBlank(o.getChainId()))
          orderRequestRejects.put(o.getChainId(), reject);
        notifyOrderWaiters(o);
      }
      
    }
    finally {
      // The key is always notified, even when no order is found, so the sender's wait ends without
      // its full timeout.
      synchronized(key) {
        key.notifyAll();
      }
    }
  }
  
  /**
   * Updates open positions and closed trade groups for one contract and account, creating,
   * updating or removing them in PositionDirectory, and then refreshes account balances.
   */
  void onPositionStatus2(PositionStatus status) {
    ContractMetadata cmd = status.getContractMetadata();
    cacheContract(cmd);
    // Metadata without a symbol falls back to the contract cached by id.
    if (cmd == null || CollectionUtil.isBlank(cmd.getContractSymbol()))
      cmd = (ContractMetadata)contractsById.get(status.getContractId());
    if (cmd == null) {
      CollectionUtil.log.warning("onPositionStatus() contract not found for contract id: " + status);
      return;
    }

    MWInstrument ins = instrumentFor(cmd);
    String acct = status.getAccountId() + "";

    if (ins == null) {
      CollectionUtil.log.warning("onPositionStatus() instrument not found for contract: " + status);
      return;
    }
    
    Position pos;
    
    if (!CollectionUtil.isEmpty(status.getOpenPositionList())) {
      for(OpenPosition p : (List<OpenPosition>)status.getOpenPositionList()) {
        // Open position ids are account:contract symbol:position id; closed groups below add
        // ":closed", so the two kinds never share an id.
        String id = acct + ":" + cmd.getContractSymbol() + ":" + p.getId();
        pos = PositionDirectory.find(id);
        boolean isNew = pos == null;
        if (pos == null)
          pos = new Position(id, acct, id, LiveTicker.get(ins), true);
        
        // Short positions are stored as negative quantities: 2 short becomes -2.
        int qty = p.getQty();
        if (p.getIsShort())
          qty = qty * -1;
        pos.setQuantity(qty);
        pos.setAvgPrice((float)p.getPriceCorrect());
        long openTime = serverTimeOffset + p.getTradeDate();
        long time = toMillis(p.getTradeUtcTimestamp());
        if (time > 0)
          openTime = time; // Use UTC time instead
        pos.setOpenTime(openTime);
        pos.updateUnrealizedPnL();
        pos.updateMarketValue();
        
        // An existing position that reaches zero is removed; a new one is created even at zero.
        if (isNew)
          PositionDirectory.created(pos);
        else if (pos.getQuantity() == 0)
          PositionDirectory.remove(pos);
        else
          PositionDirectory.updated(pos);
      }
    }
    
    if (CollectionUtil.isEmpty(status.getPurchaseAndSalesGroupList()))
      return;

    // Closed positions
    for(PurchaseAndSalesGroup g : (List<PurchaseAndSalesGroup>)status.getPurchaseAndSalesGroupList()) {
      List<MatchedTrade> list = new ArrayList<>(g.getMatchedTradeList());
      if (CollectionUtil.isEmpty(list))
        continue;
      
      // Get or create the position for this contract
      String id = acct + ":" + cmd.getContractSymbol() + ":" + g.getId() + ":closed";
      pos = PositionDirectory.find(id);
      boolean isNew = pos == null;
      if (pos == null)
        pos = new Position(id, acct, id, LiveTicker.get(ins), false);
      pos.setPnl(g.getRealizedProfitLoss());
      pos.setOpen(false);
      
      // Find the entry and exit fills
      Collections.sort(list, (t1, t2) -> {
        return toMillis(t1.getTradeUtcTimestamp()) < toMillis(t2.getTradeUtcTimestamp()) ? -1 : 
               toMillis(t1.getTradeUtcTimestamp()) > toMillis(t2.getTradeUtcTimestamp()) ? 1 : 0;
      });
      
      // The first trade by time sets the entry side; trades on that side add to the entry totals
      // and the rest to the exit totals. Entries of 1 at 100 and 1 at 102 with an exit of 2 at 105
      // give an average entry of 101 and an average close of 105.
      int entryQty = 0;
      int exitQty = 0;
      boolean firstTrade = true;
      boolean isShort = false;
      double entryTotal = 0;
      double exitTotal = 0;
      long closeTime = 0;
      for(MatchedTrade t : list) {
        if (firstTrade) {
          firstTrade = false;
          isShort = t.getIsShort();
        }
        if (t.getIsShort() == isShort) {
          entryQty += t.getQty();
          entryTotal += (t.getPrice() * t.getQty());
        }
        else {
          exitQty += t.getQty();
          exitTotal += (t.getPrice() * t.getQty());
        }
        
        // Close time ends up as the time of the last trade in time order, using the trade date
        // relative to base time when the UTC timestamp is 0.
        long time = toMillis(t.getTradeUtcTimestamp());
        if (time > 0)
          closeTime = time; 
        else
          closeTime = t.getTradeDate() + serverTimeOffset; // fall back
      }
      // A group whose entry and exit quantities differ is skipped without touching the directory.
      if (entryQty != exitQty) {
        CollectionUtil.log.warning("CQGService::onPositionStatus() entry and exit qty do not match! entryQty: " + entryQty + " exitQty: " + exitQty + " " + g);
        continue;
      }
      
      pos.setAvgClosePrice((float)(exitTotal / exitQty));
      pos.setAvgPrice((float)(entryTotal / entryQty));
      // A short group is stored with a negative quantity, like open shorts.
      if (isShort)
        entryQty = entryQty * -1;
      pos.setQuantity(entryQty);
      pos.setClosedQuantity(exitQty);
      pos.setCloseTime(closeTime);
      
      if (isNew)
        PositionDirectory.created(pos);
      else
        PositionDirectory.updated(pos);
    }
    // Reached only when the status had closed groups; statuses without them return earlier.
    updateAccountBalances();
  }
  
  /**
   * For each account, sums pnl minus commission over that account's closed positions; balance
   * becomes the statement balance plus the sum, and session P&L the sum. Statement 10000 with one
   * closed pnl of 250 and commission 10 gives a balance of 10240.
   */
  private void updateAccountBalances() {
    // Update account's closed P&L
    List<Account> accounts = (List<Account>)getAccounts();
    for(Account acct : accounts) {
      double pnl = 0;
      for (Position p : (List<Position>)PositionDirectory.getClosed()) {
        if (!CollectionUtil.isEqual((Object)p.getAccountId(), (Object)acct.getAccountID()))
          continue;
        pnl += p.getPnl() - p.getCommission();
      }
      acct.setBalance(acct.getStatementBalance() + pnl);
      acct.setSessionPL(pnl);

    }
  }
  
  /**
   * Collateral updates for accounts not loaded yet are dropped.
   */
  void onCollateralStatus(CollateralStatus status) {
    CqgAccount account = (CqgAccount)getAccount(status.getAccountId()+"");
    if (account == null)
      return;
    account.setPurchasingPower(status.getPurchasingPower());
    account.setTotalMargin(status.getTotalMargin());
  }

  /**
   * Status codes 4, 101, 103, 104 and 105 end the request: the error is filed and the waiter woken
   * even without a completion flag. Bars are appended only while getHistory's list is still
   * registered.
   */
  void onTimeBarReport(TimeBarReport report) {
    String key = requestKey(report.getRequestId());
    boolean complete = false;
    if (CollectionUtil.isOneOf(Integer.valueOf(report.getStatusCode()), new Object[] {Integer.valueOf(4),
      Integer.valueOf(101), Integer.valueOf(104), Integer.valueOf(103), Integer.valueOf(105)})) {
      onRequestError(report.getRequestId(), report.getStatusCode(), report.getTextMessage());
      complete = true;
    }
    List list = (List)timeBarsByRequest.get(report.getRequestId());
    if (list != null && report.getTimeBarList() != null) {
      list.addAll(report.getTimeBarList());
    }
    if (report.getIsReportComplete() || complete) {
      synchronized(key) {
        key.notifyAll();
      }
    }
  }

  /**  Displays the user message in a way that depends on the message type. */
  void onUserMessage2(UserMessage msg) {
    if (msg == null) return;

    CollectionUtil.log.info("onUserMessage() " + msg);

    // Type 1 opens a dialog, types 2 and 3 a popup; other types are only logged.
    switch(msg.getMessageType()) {
      case 1:
        Console.getInstance().showDialog(msg.getSubject(), msg.getText());
        break;
      case 2:
        Console.getInstance().showPopup(msg.getSubject(), msg.getText());
        break;
      case 3:
        Console.getInstance().showPopup(msg.getSubject(), msg.getText());
        break;
    }
  }

  /**
   * Same handling as onTimeBarReport, for quotes collected by fetchHistory.
   */
  void onTimeAndSalesReport(TimeAndSalesReport report) {
    String key = requestKey(report.getRequestId());
    boolean complete = false;
    if (CollectionUtil.isOneOf(Integer.valueOf(report.getResultCode()), new Object[] {Integer.valueOf(4),
        Integer.valueOf(101), Integer.valueOf(104), Integer.valueOf(103), Integer.valueOf(105)})) {
        onRequestError(report.getRequestId(), report.getResultCode(), report.getTextMessage());
        complete = true;
    }
   
    List quotes = (List)timeAndSalesByRequest.get(report.getRequestId());
    if (report.getQuoteList() != null && quotes != null) {
        quotes.addAll(report.getQuoteList());
    }
    if ((report.getIsReportComplete() || complete) && key != null) {
        synchronized(key) {
          key.notifyAll();
        }
    }
  }
  
  /**
   * Logs unless the code is 1 or 104 or there is no message, then files the error by request id.
   * Text containing "INFORMATION REQUEST RATE OF" in any case marks it rate limited, which makes
   * the history calls throw even when data came back.
   */
  void onRequestError(int id, int code, String message) {
    if (!CollectionUtil.isOneOf(Integer.valueOf(code), new Object[] {Integer.valueOf(1), Integer.valueOf(104)}) && !CollectionUtil.isBlank(message))
      CollectionUtil.log.warning("CQGService::error() " + id + " code: " + code + " message: " + message);
    RequestError error = new RequestError(code, message);
    if (message != null && message.toUpperCase().indexOf("INFORMATION REQUEST RATE OF") >= 0)
      // This is a rate limit exceeded error.
      error.rateLimited = true;
    requestErrors.put(id, error);
  }
  
  @Override
  protected boolean useServerMessages() {
    return true;
  }
  
  /**
   * Dispatches one ServerMsg, the type consumeMessages passes to postCommand, to its handlers in
   * this order: ping, subscription statuses, time bars, time and sales, collateral, trade
   * subscription, snapshot completion, information, order statuses, order rejects, positions, user
   * messages.
   */
  @Override
  protected void processCommand(Object cmd) {
    ServerMsg msg = (ServerMsg)cmd;
    
    if (msg.hasPing()) {
      Ping ping = msg.getPing();
      // The clock offset is the server's ping time in epoch ms minus the local time, so a server
      // 2.5 s ahead gives 2500. It is only applied once a base time is known, and only when under
      // 10 minutes either way.
      if (serverTimeOffset > 0) {
        // Set clock offset
        long offset = ping.getPingUtcTime() + serverTimeOffset - System.currentTimeMillis();
        if (Math.abs(offset) < 600000L)
          setClockOffset(offset);
      }
      // The pong echoes the ping's time and token, and adds our adjusted time relative to the base
      // time.
      Pong pong = Pong.newBuilder().setPingUtcTime(ping.getPingUtcTime()).setToken(ping.getToken()).setPongUtcTime(getAdjustedTime() - serverTimeOffset).build();
      sendMessage(ClientMsg.newBuilder().setPong(pong).build());
    }
    
    if (msg.getMarketDataSubscriptionStatusCount() > 0) {
      for(MarketDataSubscriptionStatus status : (List<MarketDataSubscriptionStatus>)msg.getMarketDataSubscriptionStatusList())
        onMarketDataSubscriptionStatus2(status);
    }
    
    if (msg.getTimeBarReportCount() > 0) {
      for(TimeBarReport map : (List<TimeBarReport>)msg.getTimeBarReportList()) {
        onTimeBarReport(map);
      }
    }
    
    if (msg.getTimeAndSalesReportCount() > 0) {
      for(TimeAndSalesReport map : (List<TimeAndSalesReport>)msg.getTimeAndSalesReportList()) {
        onTimeAndSalesReport(map);
      }
    }
    
    if (msg.getCollateralStatusCount() > 0) {
      for(CollateralStatus status : (List<CollateralStatus>)msg.getCollateralStatusList()) {
        onCollateralStatus(status);
      }
    }
    
    if (msg.getTradeSubscriptionStatusCount() > 0) {
      for(TradeSubscriptionStatus status : (List<TradeSubscriptionStatus>)msg.getTradeSubscriptionStatusList())
        onTradeSubscriptionStatus(status);
    }
    
    if (msg.getTradeSnapshotCompletionCount() > 0) {
      for(TradeSnapshotCompletion trades : (List<TradeSnapshotCompletion>)msg.getTradeSnapshotCompletionList()) {
        onTradeSnapshotCompletion(trades);
      }
    }
    
    if (msg.getInformationReportCount() > 0) {
      for(InformationReport report : (List<InformationReport>)msg.getInformationReportList()) {
        onInformationReport(report);
      }
    }
    
    if (msg.getOrderStatusCount() > 0) {
      for(Webapi1.OrderStatus status : (List<Webapi1.OrderStatus>)msg.getOrderStatusList()) {
        onOrderStatus2(status);
      }
    }
    
    if (msg.getOrderRequestRejectCount() > 0) {
      for(OrderRequestReject reject : (List<OrderRequestReject>)msg.getOrderRequestRejectList())
        onOrderRequestReject2(reject);
    }
    
    if (msg.getPositionStatusCount() > 0) {
      for(PositionStatus status : (List<PositionStatus>)msg.getPositionStatusList())
        onPositionStatus2(status);
    }

    if (msg.getUserMessageCount() > 0) {
      for(UserMessage um : (List<UserMessage>)msg.getUserMessageList()) {
        onUserMessage2(um);
      }
    }
  }
  
  
  /**
   * Holds floatValues so a read never interleaves with the compare-and-set in setLastTradeTime.
   */
  protected long getLastTradeTime(String symbol) {
    synchronized(floatValues) {
      return CollectionUtil.longValue((Long)lastTradeTimes.get(symbol));
    }
  }
    
  /**
   * Keeps the maximum: an earlier time never replaces a later one.
   */
  protected void setLastTradeTime(String symbol, long time) {
    synchronized(floatValues) {
      if (time > CollectionUtil.longValue((Long)lastTradeTimes.get(symbol)))
        lastTradeTimes.put(symbol, time);
    }
  }

  /**
   * Adds a frame without blocking. When the queue is full the frame is dropped, and a warning with
   * a thread dump is logged at most once every 2 minutes.
   */
  protected void enqueueMessage(ByteBuffer msg) {
    try {
      if (incomingQueue.remainingCapacity() > 0)
        incomingQueue.add(msg);
      else if (System.currentTimeMillis() - lastQueueWarningTime > 2 * 60 * 1000) {
        CollectionUtil.log.warning("CQGService::postMsg() unable to post command! queue size: " + incomingQueue.size() + " remaining: " + incomingQueue.remainingCapacity());
        try {
          CollectionUtil.logThreadDump();
        }
        catch (Exception ex) {
        }
        lastQueueWarningTime = System.currentTimeMillis();
      }
    }
    catch(Throwable t) {
      t.printStackTrace();
    }
  }
  
  /**
   * Starts a single consumer thread; a call while one exists does nothing.
   */
  void startConsumer() {
    if (this.consumerThread != null) return;

    Thread t = new Thread(this::consumeMessages);

    t.setName("CQG Server Msg consumer");
    t.start();
    this.consumerThread = t;
  }

  /**
   * The consumer thread is nulled so that startConsumer can start a fresh one on the next
   * connect. The queue is cleared so stale frames from the old session are never parsed.
   */
  void stopConsumer() {
    if (this.consumerThread != null) {
      this.consumerThread.interrupt();
      this.consumerThread = null;
    }
    incomingQueue.clear();
  }

  /**
   * Takes frames one at a time, handles logon, logoff and real-time data on this thread, then
   * passes the whole message on with postCommand. A frame that fails to parse is printed and
   * skipped; interruption from stopConsumer ends the loop, and other errors end it only once the
   * service is closed or disconnected.
   */
  void consumeMessages() {
    try {
      while(true) {
        ByteBuffer msg = null;
        try {
          msg = (ByteBuffer)incomingQueue.take();
          if (msg == null) continue;
          try {
            // Parses the whole backing array of the buffer.
            ServerMsg cqgMsg = ServerMsg.parseFrom(msg.array());
            if (cqgMsg.hasLogonResult()) {
              onLogon2(cqgMsg.getLogonResult());
            }
            if (cqgMsg.hasLoggedOff()) {
              onLoggedOff(cqgMsg.getLoggedOff()); 
            }
            if (cqgMsg.getRealTimeMarketDataCount() > 0) {
              for(RealTimeMarketData data : (List<RealTimeMarketData>)cqgMsg.getRealTimeMarketDataList()) {
                onRealTimeMarketData2(data);
              }
            }
            
            postCommand(cqgMsg);
          }
          catch(Exception e) {
            e.printStackTrace();
          }
        }
        catch(InterruptedException ie) {
          return;
        }
        catch(Throwable t) {
          if (!isClosed() && isConnected2()) {
            t.printStackTrace();
            continue;
          }
          return;
        }
      }
    }
    catch(Throwable t) {
      t.printStackTrace();
      return;
    }
    finally {
      CollectionUtil.log.warning("CQGService::consumeMsg() exiting thread");
    }
  }

  /**
   * Limits reported to the base service: at most 200 within 20 seconds.
   */
  @Override
  protected boolean isRateLimited() {
    return true;
  }

  @Override
  protected int getRateLimitSeconds() {
    return 20;
  }

  @Override
  protected int getRateLimitCount() {
    return 200;
  }
  
  /**
   * Sends only on an open socket. Otherwise the message is dropped, with a warning and stack dump
   * unless a disconnect is in progress.
   */
  private void sendMessage(ClientMsg msg) {
    if (socket != null && socket.isOpen()) {
      socket.send(msg.toByteArray());
      return;
    }
    if (!closed) {
      CollectionUtil.log.warning("CQGService::send() connection lost!");
      CollectionUtil.dumpStack();
    }
  }
  
  /**
   * Seconds times 1000 plus the whole milliseconds in the nanos: 1 s and 500,000,000 ns give 1500.
   */
  static long toMillis(Timestamp time) {
    long millis = time.getSeconds() * 1000;
    if (time.hasNanos())
      millis += (long)(time.getNanos() / 1000000);
    return millis;
  }
  
  /**
   * Splits milliseconds into seconds and nanos: 1234 gives 1 s and 234,000,000 ns.
   */
  static Timestamp toTimestamp(long millis) {
    int nanos = ((int)(millis - ((millis / 1000) * 1000)) * 1000000);
    return Timestamp.newBuilder().setSeconds(millis / 1000).setNanos(nanos).build();
  }
}
