/*
 * Connects the platform's service layer to an Interactive Brokers gateway through an EClientSocket
 * held by an ApiConnection, and turns platform requests for instruments, option chains, quotes,
 * depth, history, executions and orders into socket calls. Most one-shot queries follow the same
 * path: allocate a request id, put an empty collection under that id in one of the package-visible
 * maps, send through runAndWait or runWithTimeout keyed by ContractMapper.requestKey, then remove
 * the collection and read whatever reached it. Order calls instead register the MWOrder in
 * ordersById and wait on the order's own monitor for up to 30 seconds, treating an entry still
 * present afterwards as no response. ensureConnectedSocket connects on demand, and every
 * successful connect ends in registerService, which clears the live subscription ids and
 * resubscribes every watched ticker.
 */
package ib;

import static com.melsanex.common.CollectionUtil.logger;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.EClientSocket;
import com.ib.client.ExecutionFilter;
import com.ib.client.Order;
import com.ib.client.Types;
import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.IBAccountType;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.common.PlatformConfig;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.ServiceDefinition;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.AbstractService;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.Tick2;
import history.HistoricalDataLoader;
import lombok.SneakyThrows;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public class InteractiveBrokersService extends AbstractService {

  /**
   * Ten minutes; the wait passed to runAndWait for historical bar and historical tick requests,
   * while contract details and option parameters use the default wait of runAndWait or
   * runWithTimeout.
   */
  private static final long REQUEST_TIMEOUT_MS = 600000L;
  static final String ACCOUNT_UPDATES_KEY = "IB_ACCOUNT_UPDATES";
  /**
   * ACCOUNT_SUMMARY_KEY is the key under which beforeReload waits for the account summary request.
   */
  static final String ACCOUNT_SUMMARY_KEY = "IB_ACCOUNT_SUMMARY";
  
  /**
   * Id of the live account-summary subscription: -1 before any was made and 0 after a cancel, and
   * only a value above 0 is cancelled by unregisterService, onDisconnect and beforeReload.
   */
  private int accountSummaryReqId=-1;
  /**
   * Wall-clock millis of the last failed connect, 0 when none; connect refuses to try again until
   * more than 9999 ms have passed since this time.
   */
  private long lastConnectFailure=0;

  /**
   * SimpleDateFormat keeps state between calls, so formatEndDate and formatExecTime each hold the
   * lock of the formatter they use while setting its calendar and formatting.
   */
  private SimpleDateFormat endDateFormat;
  private SimpleDateFormat execTimeFormat;
  private SimpleDateFormat tickTimeFormat;
  /**
   * Next IB order id, handed out by placeOrder2 with post-increment, overwritten through
   * setNextOrderId, and pushed ahead by 5 and then by 1000 when the gateway reports a duplicate
   * id.
   */
  private int nextOrderId=0;
  /**
   * Request ids start at a random value from CollectionUtil.randomInt(1, 100000) and count up;
   * this one counter serves quotes, depth, history, ticks, contract details, option parameters,
   * executions, the account summary and generated OCA names.
   */
  private final AtomicInteger nextRequestId = new AtomicInteger(CollectionUtil.randomInt(1,100000));
  private ApiConnection connection;
  /**
   * LiveTicker to the Integer id of its market-data subscription; each read and write holds this
   * map's own monitor, and the presence of an entry is what marks a ticker as already requested.
   */
  private Map tickerRequestIds = new HashMap();
  /**
   * LiveTicker to the Integer id of its market-depth subscription, guarded by locking this map in
   * the same way.
   */
  private Map depthRequestIds = new HashMap();

  /**
   * Order id string to MWOrder for orders awaiting a gateway reply; an entry is put before each
   * send, and a key still present after the wait is reported as W_IB_ORDER_NO_RESPONSE by the
   * error checks.
   */
  Map ordersById = new HashMap();
  /**
   * Per-request result holders keyed by Integer request id: contract-detail lists, option-chain
   * lists, sorted sets of bars and of ticks, and the DataRequest that owns a history or tick
   * request. Each entry exists only from just before its request is sent until the wait for it
   * ends.
   */
  Map contractDetailsRequests = Collections.synchronizedMap(new HashMap());
  Map optionParamRequests = Collections.synchronizedMap(new HashMap());
  Map historicalBarRequests = Collections.synchronizedMap(new HashMap());
  Map tickRequests = Collections.synchronizedMap(new HashMap());
  Map requestOwners = Collections.synchronizedMap(new HashMap());

  /**
   * Without an argument the service is built on a new IbDefinition.
   */
  public InteractiveBrokersService() {
    this(new IbDefinition());
  }

  public InteractiveBrokersService(ServiceDefinition session) {
    super(session);
    // The pattern ends in a literal ":00", so seconds are dropped: a time of 20:15:47 is written
    // as 20:15:00 followed by the zone name. execTimeFormat keeps the seconds, and tickTimeFormat
    // has no zone text at all.
    endDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:00 z");
    execTimeFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss z");
    tickTimeFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
  }

  /**
   * True only when an instrument of this service's source type can be found for the argument; as a
   * side effect its fields are copied into the argument.
   */
  @Override
  public boolean isAvailable(MWInstrument instrument) { return copyCachedFields(instrument); }

  private boolean copyCachedFields(MWInstrument instrument) {
    // Looks up by this service's own symbol for the instrument, so a cache miss sends a
    // contract-details request to the gateway and blocks until it completes.
    MWInstrument instr = findInstrument(instrument.getSymbol(getServiceType()), instrument.getType(), instrument.getCurrency(), instrument.getExchange());
    if (instr != null && instr.getSourceType() == getServiceType()) {
      instrument.setCurrency(instr.getCurrency());
      // A min tick the user has overridden is kept; every other copied field is replaced from the
      // found instrument, the exchange included.
      if (!instrument.isTickOverride())
        instrument.setMinTick(instr.getMinTick());
      instrument.setPLDivisor(instr.getPLDivisor());
      instrument.setDescription(instr.getDescription());
      instrument.setExpiryDate(instr.getExpiryDate());
      instrument.setPriceMagnifier(instr.getPriceMagnifier());
      instrument.setTitle(instr.getTitle());
      instrument.setUnderlying(instr.getUnderlying());
      instrument.setStrikePrice(instr.getStrikePrice());
      instrument.setExchange(instr.getExchange());
      return true;
    }
    return false;
  }

  @Override
  protected List searchLocal(String symbol, String title, InstrumentType type, String currency, String exchange, boolean includeExpired)
  {
    // Blank currency and exchange are left unset, so the gateway matches across all of them; each
    // matching contract detail becomes one instrument, and no match gives an empty list rather
    // than null.
    Contract contract = new Contract();
    contract.symbol(symbol);
    contract.secType(ContractMapper.toSecType(type));
    contract.includeExpired(includeExpired);
    if (!CollectionUtil.isBlank(currency))
      contract.currency(currency);
    if (!CollectionUtil.isBlank(exchange))
      contract.exchange(exchange);
    List details = requestContractDetails(contract);
    List list = new ArrayList();
    if (CollectionUtil.isEmpty(details)) {
      return list;
    }
    for (Iterator iter = details.iterator(); iter.hasNext();) {
      ContractDetails det = (ContractDetails)iter.next();
      list.add(ContractMapper.toInstrument(det, this));
    }
    return list;
  }

  @Override
  public MWInstrument findInstrument(String localSymbol, InstrumentType type, String currency, String exchange)
  {
    // Locks on an interned string per local symbol, so lookups of the same symbol run one at a
    // time while lookups of different symbols do not block each other.
    synchronized(("INSTRUMENT:" + localSymbol).intern()) {
      MWInstrument instrument = null;
      // Without an exchange, the first related instrument of this service's source and the
      // requested type is taken; with one, only an exact symbol, exchange and source match counts.
      // Either miss falls through to the gateway query below.
      if (CollectionUtil.isBlank(exchange)) {
        List list = MWInstrument.getRelated(localSymbol);
        for (Iterator iter = list.iterator(); iter.hasNext();) {
          MWInstrument instr = (MWInstrument)iter.next();
          if (instr.getSourceType() == getServiceType() && instr.getType() == type) {
            return instr;
          }
        }
      }
      else {
        instrument = MWInstrument.get(localSymbol, exchange, getServiceType());
        if (instrument != null)
          return instrument;
      }

      Contract contract = new Contract();
      contract.localSymbol(localSymbol);
      contract.secType(ContractMapper.toSecType(type));
      // Futures and continuous futures are queried without an exchange even when one is given;
      // every other type passes the exchange through.
      if (!CollectionUtil.isBlank(exchange) && type != InstrumentType.FUTURE && type != InstrumentType.CONT_FUTURE)
        contract.exchange(exchange);
      if (!CollectionUtil.isBlank(currency))
        contract.currency(currency);
      // Expired contracts are included, so a lapsed contract can still be resolved; when several
      // contracts match, the first detail returned is used and the rest are ignored.
      contract.includeExpired(true);
      List details = requestContractDetails(contract);
      if (CollectionUtil.isEmpty(details))
      {
        return null;
      }
      ContractDetails det = (ContractDetails)details.get(0);
      return ContractMapper.toInstrument(det, this);
    }
  }

  @Override
  @SneakyThrows
  protected List fetchExpirations(String localSymbol, InstrumentType type, String exchange)
  {
    // Resolves the underlying of the option root type through a contract-details query; when
    // nothing matches, a warning is logged and E_IB_UNDERLYING_NOT_FOUND is thrown.
    Contract contract = new Contract();
    contract.localSymbol(localSymbol);
    contract.secType(ContractMapper.toSecType(type.getOptionRoot()));
    contract.includeExpired(false);
    if (!CollectionUtil.isBlank(exchange))
      contract.exchange(exchange);
    List details = requestContractDetails(contract);
    if (CollectionUtil.isEmpty(details)) {
      logger.warning("IBService::doFindOptionExpireDates() options not found: " + localSymbol + " type: " + type + " exchange: " + exchange);
      throw new MWException(ErrorCodes.E_IB_UNDERLYING_NOT_FOUND, localSymbol);
    }
    ContractDetails dtl = (ContractDetails)details.get(0);
    // With several matches, the first one listed on exchange "SMART" is preferred; with none on
    // "SMART", the first match stays.
    if (details.size() > 1) {
      for (Iterator iter = details.iterator(); iter.hasNext();) {
        ContractDetails det = (ContractDetails)iter.next();
        if (CollectionUtil.isEqual((Object) det.contract().exchange(), (Object) "SMART")) {
          dtl = det;
          break;
        }
      }
    }

    // Underlying parameters for the option-parameter request: by default the local symbol, an
    // empty exchange and "STK"; future options take the future's own symbol and exchange with
    // "FUT"; currency and index options keep the local symbol with "CASH" or "IND".
    String undSym = localSymbol;
    String undExch = "";
    String sec = "STK";
    if (type == InstrumentType.FUTURE_OPTION) {
      sec = "FUT";
      undSym = dtl.contract().symbol();
      undExch = dtl.contract().exchange();
    }
    if (type == InstrumentType.CURRENCY_OPTION)
      sec = "CASH";
    if (type == InstrumentType.INDEX_OPTION)
      sec = "IND";

    // The conid of the chosen detail identifies the underlying in reqSecDefOptParams.
    int conid = dtl.conid();

    int reqId = allocateRequestId();
    // The empty list must be in place before the send, since the option chains for reqId are
    // collected into it under that key.
    optionParamRequests.put(Integer.valueOf(reqId), new ArrayList());
    final String undSym2 = undSym;
    final String undExch2 = undExch;
    final String sec2 = sec;
    final int conid2 = conid;
    runWithTimeout(ContractMapper.requestKey(reqId), new Runnable() {
      public void run() {ensureConnectedSocket().reqSecDefOptParams(reqId, undSym2, undExch2, sec2, conid2);}
    }
    );

    // Null when no chains arrived. Each expiry string is parsed with ContractMapper.EXPIRY_FORMAT
    // and kept once, so two chains listing the same expiry add one millisecond value; the list is
    // then sorted with CollectionUtil.sort.
    List list = (List)optionParamRequests.remove(Integer.valueOf(reqId));
    if (CollectionUtil.isEmpty(list))
      return null;
    List expires = new ArrayList();
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      OptionChain chain = (OptionChain)iter.next();
      for (Iterator iter2 = chain.expirations.iterator(); iter2.hasNext();) {
        String exp = (String)iter2.next();
        long time = parseTime(exp, ContractMapper.EXPIRY_FORMAT);
        if (!expires.contains(Long.valueOf(time)))
          expires.add(Long.valueOf(time));
      }
    }
    CollectionUtil.sort(expires);
    return expires;
  }

  @Override
  @SneakyThrows
  protected List fetchOptions(String localSymbol, InstrumentType type, String exchange, Long expireTime)
  {
    // Resolves the underlying and picks the "SMART" detail exactly as fetchExpirations does, then
    // collects strikes instead of expirations.
    Contract contract = new Contract();
    contract.localSymbol(localSymbol);
    contract.secType(ContractMapper.toSecType(type.getOptionRoot()));
    contract.includeExpired(false);
    if (!CollectionUtil.isBlank(exchange))
      contract.exchange(exchange);
    List details = requestContractDetails(contract);
    if (CollectionUtil.isEmpty(details)) {
      logger.warning("IBService::doFindOptionStrikePrices() options not found: " + localSymbol + " type: " + type + " exchange: " + exchange);
      throw new MWException(ErrorCodes.E_IB_UNDERLYING_NOT_FOUND, localSymbol);
    }
    ContractDetails dtl = (ContractDetails)details.get(0);
    if (details.size() > 1) {
      for (Iterator iter = details.iterator(); iter.hasNext();) {
        ContractDetails det = (ContractDetails)iter.next();
        if (CollectionUtil.isEqual((Object) det.contract().exchange(), (Object) "SMART")) {
          dtl = det;
          break;
        }
      }
    }

    int reqId = allocateRequestId();
    String undSym = localSymbol;
    String undExch = "";
    String sec = "STK";
    if (type == InstrumentType.FUTURE_OPTION) {
      sec = "FUT";
      undSym = dtl.contract().symbol();
      undExch = dtl.contract().exchange();
    }
    if (type == InstrumentType.CURRENCY_OPTION)
      sec = "CASH";
    if (type == InstrumentType.INDEX_OPTION)
      sec = "IND";

    // The empty list is registered under reqId before runWithTimeout sends the request, for the
    // same reason as in fetchExpirations.
    String reqKey = ContractMapper.requestKey(reqId);
    optionParamRequests.put(Integer.valueOf(reqId), new ArrayList());
    final int reqId2 = reqId;
    final int conid = dtl.conid();
    final String undSym2 = undSym;
    final String undExch2 = undExch;
    final String sec2 = sec;
    runWithTimeout(reqKey, new Runnable() {
      public void run() {ensureConnectedSocket().reqSecDefOptParams(reqId2, undSym2, undExch2, sec2, conid);}
    }
    );

    List chains = (List)optionParamRequests.remove(Integer.valueOf(reqId));
    if (CollectionUtil.isEmpty(chains))
      return null;
    List strikes = new ArrayList();
    // A null expireTime gives an empty filter and every chain's strikes are taken; otherwise only
    // chains whose expirations contain the formatted expiry contribute. Strikes are deduplicated
    // by Double equality, so 100.0 listed by two chains appears once.
    String ds = expireTime == null ? "" : formatTime(expireTime, ContractMapper.EXPIRY_FORMAT);
    for (Iterator iter = chains.iterator(); iter.hasNext();) {
      OptionChain chain = (OptionChain)iter.next();
      if (!CollectionUtil.isBlank(ds) && !chain.expirations.contains(ds)) {
        continue;
      }
      for (Iterator iter2 = chain.strikes.iterator(); iter2.hasNext();) {
        Double strike = (Double)iter2.next();
        if (!strikes.contains(strike))
          strikes.add(strike);
      }
    }
    CollectionUtil.sort(strikes);
    return strikes;
  }

  @Override
  @SneakyThrows
  protected List fetchOptionsFiltered(String localSymbol, InstrumentType type, String exchange, OptionType optionType, Long expireTime, Double strikePrice, boolean includeExpired)
  {
    // Plain options with no exchange default to "SMART"; other types keep the given exchange, even
    // when blank.
    String underlying = localSymbol;
    String exch = CollectionUtil.nullToEmpty(exchange);
    if (CollectionUtil.isBlank(exch) && type == InstrumentType.OPTION)
    {
      exch = "SMART";
    }
    // For future options the local symbol names a future: its details supply the symbol and
    // exchange used in the option query below, and an unknown future throws
    // E_IB_UNDERLYING_NOT_FOUND.
    if (type == InstrumentType.FUTURE_OPTION)
    {
      Contract contract = new Contract();
      contract.localSymbol(localSymbol);
      contract.secType(Types.SecType.FUT);
      if (!CollectionUtil.isBlank(exchange))
        contract.exchange(exchange);
      List details = requestContractDetails(contract);
      if (CollectionUtil.isEmpty(details)) {
        logger.warning("InteractiveBrokersService::doFindOptionStrikePrices() options not found: " + localSymbol + " type: " + type + " exchange: " + exchange);
        throw new MWException(ErrorCodes.E_IB_UNDERLYING_NOT_FOUND, localSymbol);
      }
      ContractDetails dtl = (ContractDetails)details.get(0);
      underlying = dtl.contract().symbol();
      exch = dtl.contract().exchange();
    }

    Contract contract = new Contract();
    contract.symbol(underlying);
    contract.secType(ContractMapper.toSecType(type));
    // Queries by underlying symbol, option security type and formatted expiry, adding the strike
    // only when one is given; includeExpired is passed through unchanged.
    String ds = formatTime(expireTime, ContractMapper.EXPIRY_FORMAT);
    contract.lastTradeDateOrContractMonth(ds);
    if (strikePrice != null)
      contract.strike(strikePrice.doubleValue());
    contract.includeExpired(includeExpired);
    contract.exchange(exch);
    List details = requestContractDetails(contract);
    List result = new ArrayList();
    // A null optionType keeps every contract; otherwise contracts of the other option type are
    // skipped.
    for (Iterator iter = details.iterator(); iter.hasNext();) {
      ContractDetails det = (ContractDetails)iter.next();
      MWInstrument instr = ContractMapper.toInstrument(det, this);
      if (optionType != null && instr.getOptionType() != optionType)
        continue;
      result.add(instr);
    }

    // Future options then get the local symbol of their underlying future as base symbol, searched
    // among all futures that share the first option's symbol and exchange.
    if (type == InstrumentType.FUTURE_OPTION) {
      if (!CollectionUtil.isEmpty(details))
      {
        ContractDetails detail = (ContractDetails)details.get(0);
        Contract ucontract = new Contract();
        ucontract.symbol(detail.contract().symbol());
        ucontract.exchange(detail.contract().exchange());
        ucontract.secType(Types.SecType.FUT);
        List udetails = requestContractDetails(ucontract);
        ContractDetails udet = null;
        // An exact match of the option's underConid wins at once; until then the future with the
        // latest expiry not after the option's own is kept. Example: an option expiring on day 100
        // and futures on days 40, 95 and 130 move prevTime to 40 and then 95, skip 130, and pick
        // the day-95 future unless a conid match comes first.
        long optionTime = parseTime(detail.contract().lastTradeDateOrContractMonth(), ContractMapper.EXPIRY_FORMAT);
        long prevTime = 0L;
        for (Iterator iter = udetails.iterator(); iter.hasNext();) {
          ContractDetails uu = (ContractDetails)iter.next();
          if (uu.conid() == detail.underConid())
          {
            udet = uu;
            break;
          }
          long time = parseTime(uu.contract().lastTradeDateOrContractMonth(), ContractMapper.EXPIRY_FORMAT);
          if (time <= optionTime && time > prevTime)
          {
            udet = uu;
            prevTime = time;
          }
        }

        // Every result receives the base symbol found for the first option's detail; when no
        // future is found, base symbols are left unchanged.
        if (udet != null)
        {
          for (Iterator iter = result.iterator(); iter.hasNext();) {
            MWInstrument instr = (MWInstrument)iter.next();
            instr.setBaseSymbol(udet.contract().localSymbol());
          }
        }
      }
    }
    return result;
  }

  @Override
  protected boolean useQuoteConsumers()
  {
    return false;
  }

  /**
   * Does nothing while disconnected. The work runs later as a CommonContext task and is skipped
   * altogether if the service is batching when the task runs; quotes for each level 1 ticker are
   * requested first, then depth for each level 2 ticker, and the duplicate checks skip tickers
   * whose ids are still recorded.
   */
  private void resubscribe() {

    if (!isConnected2())
      return;
    CommonContext.addTask(new Runnable() {
      public void run() {
        if (isBatching())
          return;
        for (LiveTicker ticker : (List<LiveTicker>) getLevel1Tickers()) {
          requestTickData2(ticker);
        }
        for (LiveTicker ticker : (List<LiveTicker>) getLevel2Tickers()) {
          requestMarketDepth2(ticker);
        }
      }
    });
  }

  /**
   * Each ticker is handled in its own try, so one failing request does not stop the rest, and
   * failures are dropped without logging. The order is new quotes, quote cancels, new depth, depth
   * cancels; the news lists are not used here.
   */
  @Override
  protected void fireAllUpdates(List subQuotes, List unsubQuotes, List subL2, List unsubL2, List subNews, List unsubNews)
  {
    for (Object element : subQuotes) {
      LiveTicker ticker = (LiveTicker)element;
      try {
        requestTickData2(ticker);
      }
      catch (Exception ex)
      {
      }
    }
    for (Object element : unsubQuotes) {
      LiveTicker ticker = (LiveTicker)element;
      try {
        cancelTickData(ticker);
      }
      catch (Exception ex)
      {
      }
    }
    for (Object element : subL2) {
      LiveTicker ticker = (LiveTicker)element;
      try {
        requestMarketDepth2(ticker);
      }
      catch (Exception ex)
      {
      }
    }
    for (Object element : unsubL2) {
      LiveTicker ticker = (LiveTicker)element;
      try {
        cancelMarketDepth(ticker);
      }
      catch (Exception ex)
      {
      }
    }
  }

  private void requestTickData2(LiveTicker ticker)
  {
    // Returns quietly when disconnected rather than connecting, so ensureConnectedSocket below
    // only hands back the live socket.
    if (!isConnected2())
      return;
    EClientSocket socket = ensureConnectedSocket();
    if (socket == null) return;
    // The duplicate check and the recording of the id both happen under the map's lock, so two
    // calls for one ticker cannot both send.
    synchronized (tickerRequestIds) {
      if (tickerRequestIds.containsKey(ticker)) {
        CollectionUtil.logger.warning("IBService::requestTickData() data already requested for: " + ticker.getKey());
        return;
      }
      final int tickerId = allocateRequestId();

      // The RequestContext registered under the id is what ties incoming ticks for that id back to
      // this ticker and instrument.
      RequestContext rc = new RequestContext();
      rc.instrument = ticker.getInstrument();
      rc.ticker = ticker;
      RequestContext.register(tickerId, rc);

      final Contract contract = ContractMapper.toContract(ticker.getInstrument());
      runLimited(new Runnable() {
        public void run() {
          // runLimited runs the send at once on this thread, inside the lock, so the id is
          // recorded before a repeat call can check for it.
          socket.reqMktData(tickerId, contract, "100,101,104,106,165,236,375", false, false, null);
          socket.reqMarketDataType(4);
          tickerRequestIds.put(ticker, Integer.valueOf(tickerId));
        }
      });
    }
  }

  private void cancelTickData(final LiveTicker ticker)
  {
    // Null or unknown tickers are ignored. The mapping is removed even when no socket or id is
    // available to send a cancel, so a later request for the ticker starts fresh.
    if (ticker == null) return;
    if (!isConnected2())
      return;
    synchronized (tickerRequestIds)
    {
      if (!tickerRequestIds.containsKey(ticker)) {
        return;
      }
      final Integer tickerId = (Integer)tickerRequestIds.get(ticker);
      EClientSocket socket = ensureConnectedSocket();
      if ((tickerId != null) && (socket != null)) {
        runLimited(new Runnable() {
          public void run() {
            socket.cancelMktData(tickerId.intValue());
          }
        });
      }
      tickerRequestIds.remove(ticker);
    }
  }

  private void requestMarketDepth2(LiveTicker ticker)
  {
    // Unlike requestTickData2, this connects if needed instead of returning while disconnected,
    // and throws if the connect fails.
    EClientSocket socket = ensureConnectedSocket();
    if (socket == null) return;
    MWInstrument instr = ticker.getInstrument();
    synchronized (depthRequestIds) {
      if (depthRequestIds.containsKey(ticker)) {
        CollectionUtil.logger.warning("requestMarketDepth() depth already requested for: " + instr);
        return;
      }

      // The RequestContext for depth holds only the instrument, without the ticker.
      final int tickerId = allocateRequestId();

      RequestContext rc = new RequestContext();
      rc.instrument = instr;
      RequestContext.register(tickerId, rc);

      if (getBook(ticker) == null)
      {
        setBook(ticker, new DepthBook(ticker));
      }
      else
      {
        // The book of an earlier request (before a reconnect) holds levels that no row of this one
        // clears; it is emptied rather than replaced, as a DOM keeps drawing the book it was given.
        getBook(ticker).clearAsks();
        getBook(ticker).clearBids();
      }

      final Contract contract = ContractMapper.toContract(instr);
      runLimited(new Runnable() {
        public void run() {
          // Ten levels are requested; as with quotes, the id is recorded only once the send has
          // run.
          socket.reqMktDepth(tickerId, contract, 10, null);
          depthRequestIds.put(ticker, Integer.valueOf(tickerId));
        }
      });
    }
  }

  @Override
  public boolean isRecentlyTraded(MWInstrument instr)
  {
    return false;
  }

  @Override
  @SneakyThrows
  public List getHistory(DataRequest request, long startTime, long endTime)
  {
    // Connects if needed; a null socket is reported as E_IB_NOT_CONNECTED.
    EClientSocket socket = ensureConnectedSocket();
    if (socket == null) throw new MWException(ErrorCodes.E_IB_NOT_CONNECTED);

    MWInstrument instr = request.getInstrument();
    int barSize = request.getBarSize();
    boolean rth = request.isRth();
    // Futures without extended data support always ask for all hours, whatever the request says.
    if (instr.isFuture() && !instr.isExtendedDataSupported())
      rth = false;

    String symbol = instr.getHistoricalSymbol(getServiceType());

    logger.warning("IBService::getHistoricalData() symbol: " + symbol + " bs: " + barSize + " start: " + CollectionUtil.formatTimestamp(startTime) + " end: " + CollectionUtil.formatTimestamp(endTime) + " rth: " + rth);

    long diff = endTime - startTime;
    // Equal start and end return an empty list without contacting the gateway.
    if (diff == 0L)
      return new ArrayList();

    // Each count rounds the span up and, except years, adds 1. Months are taken as 31 days and
    // years as 365.25 days. Example: a 200-day span gives days 201, weeks 1 + 29 = 30 and months 1
    // + 7 = 8.
    int days = 1 + (int)Math.ceil(diff / 86400000.0D);
    int seconds = 1 + (int)Math.ceil(diff / 1000.0D);
    int weeks = 1 + (int)Math.ceil(diff / 604800000.0D);
    int months = 1 + (int)Math.ceil(diff / 2678400000.0D);
    int years = (int)Math.ceil(diff / 31557600000.0D);
    int minutes = 1 + (int)Math.ceil(diff / 60000.0D);

    String duration = "";
    // The smallest unit that fits is used. 5 minutes gives minutes 6, below 12, so "301 S"; 3
    // hours gives minutes 181 and days 1 + 1 = 2, so "2 D"; 100 days gives days 101 and weeks 1 +
    // 15 = 16, so "16 W"; 200 days falls through to "8 M". Spans of 6 to 20 years are sent as "20
    // Y".
    if (minutes < 12)
      duration = seconds + " S";
    else if (days <= 60)
      duration = days + " D";
    else if (weeks <= 26)
      duration = weeks + " W";
    else if (months <= 12)
      duration = months + " M";
    else if (years <= 5)
      duration = years + " Y";
    else if (years <= 20)
      duration = "20 Y";
    else {
      // Beyond 20 years the computed year count itself is sent.
      duration = years + " Y";
    }
    final int reqid = allocateRequestId();

    // A separate historical instrument replaces the live one when set; futures using continuous
    // data are sent as "CONTFUT" under their underlying symbol.
    MWInstrument hist = instr;
    if (instr.getHistoricalInstrument() != null)
      hist = instr.getHistoricalInstrument();
    Contract contract = ContractMapper.toContract(hist);
    if ((hist.isFuture()) && (hist.isUseContinuousData())) {
      contract.symbol(hist.getUnderlying());
      contract.secType("CONTFUT");
    }
    final Contract contract2 = contract;
    final int rth2 = rth ? 1 : 0;
    // Bar sizes map as 1 to "1 min", 5 to "5 mins", and anything of 1440 or more to "1 day", so
    // 10080 is also sent as "1 day".
    String bs = barSize + " min";
    if (barSize > 1) bs = bs + "s";
    if (barSize >= 1440) bs = "1 day";
    final String duration2 = duration;
    final String barSize2 = bs;
    // The end is capped at CollectionUtil.getMaxEndTime() before it is formatted.
    endTime = Math.min(CollectionUtil.getMaxEndTime(), endTime);
    // An end within 2 minutes of now is sent as the second it is in or ends (a chart reads up to a
    // whole second and takes the trades from it on live). Other ends are formatted 2 hours later than requested.
    String ds = endTime >= getAdjustedTime() - 120000L ? formatExecTime((endTime + 999) / 1000 * 1000) : formatEndDate(endTime + 7200000L);
    // Example for an end near now: 12:00:00.001 rounds up to 12:00:01.000, while 12:00:00.000
    // stays as it is.
    final String endDate = ds;

    // Cash, commodity and CFD instruments ask for "MIDPOINT" bars; every other type asks for
    // "TRADES".
    String whatToShow = "TRADES";
    if (CollectionUtil.isOneOf(hist.getType(), new Object[] { InstrumentType.CASH, InstrumentType.COMMODITY, InstrumentType.CFD })) {
      whatToShow = "MIDPOINT";
    }

    String dstr = symbol;
    if (instr.getHistoricalInstrument() != null)
      dstr = dstr + "(" + instr.getHistoricalSymbol(getServiceType()) + ":" + instr.getHistoricalExchange() + ")";
    else {
      dstr = dstr + "(" + instr.getHistoricalSymbol(getServiceType()) + ":" + CollectionUtil.nullToEmpty(instr.getExchange()) + ")";
    }
    logger.info("IBService::getHistoricalData() " + dstr + " type: " + contract2.secType() + " reqId: " + reqid + " endDate: " + endDate + " duration: " + duration + " barSize: " + barSize2 + " whatToShow: " + whatToShow + " rth: " + rth2);

    final int rth22 = rth2;

    final String whatToShow2 = whatToShow;

    // The TreeSet keeps bars ordered and drops equal ones, and the code reads first() as the
    // earliest bar; requestOwners ties the request id to its DataRequest while the request is
    // open.
    SortedSet records = new TreeSet();
    final String reqKey = ContractMapper.requestKey(reqid);
    historicalBarRequests.put(Integer.valueOf(reqid), records);
    requestOwners.put(Integer.valueOf(reqid), request);
    long ts = System.currentTimeMillis();
    runAndWait(reqKey, REQUEST_TIMEOUT_MS, new Runnable() {
      public void run() {
        socket.reqHistoricalData(reqid, contract2, endDate, duration2, barSize2, whatToShow2, rth22, 2, false, null);
      }
    });
    // Both map entries are removed before any error check, so neither outlives the call, even when
    // it throws.
    records = (SortedSet)historicalBarRequests.remove(Integer.valueOf(reqid));
    requestOwners.remove(Integer.valueOf(reqid));
    logger.info("IBService::getHistoricalData() records: " + records.size() + " elapsed: " + (System.currentTimeMillis() - ts));
    // A historical-limit error keeps whatever arrived, adds extra data and may move the stored
    // limit. Any other error still returns the bars when the gateway or the extra source supplied
    // some, and is rethrown only when none exist.
    try {
      checkRequestError(reqid);
    }
    catch (MWException e) {
      logger.warning("IBService::getHistoricalData() error: " + e.getMessage());
      if (e.isError(ErrorCodes.E_IB_HISTORICAL_LIMIT))
      {
        addGoogleRecords(records, hist, barSize, startTime, endTime, rth);
        ts = records.isEmpty() ? getAdjustedTime() : ((Bar)records.first()).getTime();
        // The limit is marked only for data starting more than one year minus one week back:
        // 31557600000 - 604800000 = 30952800000 ms, about 358 days. The stored limit only moves
        // earlier, since it is set only when the current value is later than ts.
        if (ts < getAdjustedTime() - 31557600000L + 604800000L)
        {
          logger.info("IBService::getHistoricalData() Marking historical limit(1): " + CollectionUtil.formatTimeMillis(ts) + " symbol: " + instr.getKey() + " barSize: " + barSize);

          if (ServiceHome.getHistoricalLimit(instr, barSize, rth) > ts) {
            ServiceHome.setHistoricalLimit(instr, barSize, ts, rth);
          }
        }
        return new ArrayList(records);
      }
      addGoogleRecords(records, hist, barSize, startTime, endTime, rth);
      if (!records.isEmpty())
        return new ArrayList(records);
      throw e;
    }
    // A successful but empty reply returns an empty list without trying the extra source.
    if (CollectionUtil.isEmpty(records))
      return new ArrayList();
    // If the first bar starts more than 7 days after the requested start, or more than 14 days for
    // daily bars, the gap is filled from the extra source and the limit may be marked as above.
    // Example: 5-minute bars requested from day 0 whose first bar is on day 9 trigger the fill.
    ts = ((Bar)records.first()).getTime() - startTime;
    if (barSize < 1440 ? ts > 604800000L : ts > 1209600000L) {
      addGoogleRecords(records, hist, barSize, startTime, endTime, rth);
      ts = records.isEmpty() ? getAdjustedTime() : ((Bar)records.first()).getTime();
      if (ts < getAdjustedTime() - 31557600000L + 604800000L) {
        logger.info("IBService::getHistoricalData() Marking historical limit(2): " + CollectionUtil.formatTimeMillis(ts) + " symbol: " + instr.getKey() + " barSize: " + barSize);

        if (ServiceHome.getHistoricalLimit(instr, barSize, rth) > ts) {
          ServiceHome.setHistoricalLimit(instr, barSize, ts, rth);
        }
      }
    }
    return new ArrayList(records);
  }


  @SuppressWarnings("unchecked")
  private void addGoogleRecords(SortedSet records, MWInstrument hist, int barSize, long startTime, long endTime, boolean rth) {
    // Runs only when extra data is enabled and the instrument is a stock, index or cash; otherwise
    // the records are left unchanged.
    if (PlatformConfig.isExtraDataEnabled() && (hist.isStock() || hist.isIndex() || hist.isCash())) {
      logger.warning("IBService::loadFromGoogle() loading extra data from Google " + hist.getKey());
      List l2 = HistoricalDataLoader.loadHistorical(hist, barSize, startTime, endTime, rth, false);
      // Loaded bars later than the earliest gateway bar are skipped, so the extra source only
      // fills in before the gateway data; with no gateway bars the cutoff is Long.MAX_VALUE and
      // every loaded bar is added.
      long earliest = records.isEmpty() ? Long.MAX_VALUE : ((Bar)records.first()).getTime();
      if (CollectionUtil.isEmpty(l2)) {
        return;
      }
      for (Iterator iter = l2.iterator(); iter.hasNext();) {
        Bar r = (Bar)iter.next();
        if (r.getTime() > earliest) {
          continue;
        }
        records.add(r);
      }
    }
  }

  @Override
  public List fetchHistory(DataRequest dataRequest, long start, long end) {
    // The first page ends at the requested end. Paging goes on only while a page holds at least
    // 500 ticks and its first tick is after start, and each new page ends at the previous page's
    // first tick.
    List result = new ArrayList();
    List ticks = loadTicks(dataRequest, start, end);
    result.addAll(0, ticks);
    while (ticks.size() >= 500 && ((Tick2)ticks.get(0)).getTime() > start) {
      // A cancelled request returns the ticks gathered so far.
      if (dataRequest.isCancelled())
        return result;
      long first = ((Tick2)ticks.get(0)).getTime();
      ticks = loadTicks(dataRequest, start, first);
      // A page that reaches no earlier than the previous one ends the paging.
      if (ticks.isEmpty() || ((Tick2)ticks.get(0)).getTime() >= first)
        break;
      // The page holds the whole second the previous page started in, so that second is taken from it alone.
      while (!result.isEmpty() && ((Tick2)result.get(0)).getTime() < first / 1000 * 1000 + 1000)
        result.remove(0);
      // Example: first = 10:05:00.300 gives the cutoff 10:05:01.000, so result ticks before it are
      // dropped and the new page is put in front in their place.
      result.addAll(0, ticks);
    }
    // Both branches return result; an empty list comes back when the first page held no ticks.
    if (CollectionUtil.isEmpty(result))
      return result;
    return result;
  }

  @SneakyThrows
  private List loadTicks(final DataRequest request, long start, long end)
  {
    EClientSocket socket = ensureConnectedSocket();
    if (socket == null) throw new MWException(ErrorCodes.E_IB_NOT_CONNECTED);
    final int reqId = allocateRequestId();

    MWInstrument instr = request.getInstrument();
    MWInstrument hist = instr;
    if (instr.getHistoricalInstrument() != null)
      hist = instr.getHistoricalInstrument();
    final Contract contract = ContractMapper.toContract(hist);
    // The end is written with tickTimeFormat: second precision and no zone text.
    final String endTime = formatTime(Long.valueOf(end), tickTimeFormat);
    String whatToShow = "TRADES";
    if (CollectionUtil.isOneOf(hist.getType(), new Object[] { InstrumentType.CASH, InstrumentType.COMMODITY, InstrumentType.CFD })) {
      // Cash, commodity and CFD instruments ask for bid/ask ticks; every other type asks for
      // trades.
      whatToShow = "BID_ASK";
    }

    final String whatToShow2 = whatToShow;
    SortedSet records = new TreeSet();
    final String reqKey = ContractMapper.requestKey(reqId);
    tickRequests.put(Integer.valueOf(reqId), records);
    requestOwners.put(Integer.valueOf(reqId), request);
    runAndWait(reqKey, REQUEST_TIMEOUT_MS, new Runnable() {
      public void run() {
        // Asks for up to 1000 ticks ending at endTime with no start time, all hours, and sizes
        // ignored.
        socket.reqHistoricalTicks(reqId, contract, null, endTime, 1000, whatToShow2, 0, true, null);
      }
    });
    records = (SortedSet)tickRequests.remove(Integer.valueOf(reqId));
    requestOwners.remove(Integer.valueOf(reqId));
    try {
      checkRequestError(reqId);
    } catch (MWException e) {
      logger.warning("IBService::getTicks() error: " + e.getMessage());
      if (e.isError(ErrorCodes.E_IB_HISTORICAL_LIMIT)) {
        // For ticks the limit is stored under bar size 0; ts is the earliest tick, or end when
        // none arrived, and is marked only when more than 14 days (1209600000 ms) before now.
        long ts = CollectionUtil.isEmpty(records) ? end : ((Tick2)records.first()).getTime();
        if (ts < getAdjustedTime() - 1209600000L) {
          logger.info("IBService::getTicks() Marking historical limit: " + CollectionUtil.formatTimeMillis(ts) + " symbol: " + instr.getKey());

          if (ServiceHome.getHistoricalLimit(instr, 0, request.isRth()) > ts) {
            ServiceHome.setHistoricalLimit(instr, 0, ts, request.isRth());
          }
        }
        return new ArrayList(records);
      }
      throw e;
    }
    return new ArrayList(records);
  }


  private void cancelMarketDepth(final LiveTicker ticker)
  {
    EClientSocket socket = ensureConnectedSocket();
    // Connects if needed; a missing socket or a null ticker returns at once. The id is removed
    // before the cancel is sent, and the book is dropped, so the next request builds a new one.
    if ((socket == null) || (ticker == null)) return;
    synchronized (depthRequestIds) {
      if (!depthRequestIds.containsKey(ticker)) {
        return;
      }
      final Integer tickerId = (Integer)depthRequestIds.get(ticker);
      depthRequestIds.remove(ticker);
      runLimited(new Runnable() {
        public void run() {
          socket.cancelMktDepth(tickerId.intValue());
        }
      });
      removeBook(ticker);
    }
  }

  /**
   * isRateLimited, getRateLimitSeconds and getRateLimitCount return true, 1 and 50 respectively.
   */
  @Override
  protected boolean isRateLimited()
  {
    return true;
  }

  @Override
  protected int getRateLimitSeconds()
  {
    return 1;
  }

  @Override
  protected int getRateLimitCount()
  {
    return 50;
  }

  @Override
  public void registerService()
  {
    // Does nothing while disconnected, leaving the recorded ids in place.
    if (!isConnected2()) {
      return;
    }

    EClientSocket socket = connection.getSocket();

    // Ids are cleared so that resubscribe re-requests every ticker instead of skipping them as
    // "already requested".
    synchronized (tickerRequestIds) {
      tickerRequestIds.clear();
    }
    synchronized (depthRequestIds) {
      depthRequestIds.clear();
    }

    // resubscribe queues the re-requests as a task, and the maps are already empty by then, so
    // every ticker is requested again.
    resubscribe();

    runLimited(new Runnable()
    {
      public void run() {
        // A current-time request is sent after the resubscribe has been queued.
        socket.reqCurrentTime();
      }
    });

  }

  @Override
  public void unregisterService()
  {
    // Teardown: the ids are cleared first, so a later connect resubscribes everything; then any
    // account summary is cancelled, the connection is destroyed and dropped, threads stop and the
    // service is marked not connected.
    synchronized (tickerRequestIds) {
      tickerRequestIds.clear();
    }
    synchronized (depthRequestIds) {
      depthRequestIds.clear();
    }

    if (connection != null) {
      EClientSocket socket = connection.getSocket();
      if (accountSummaryReqId > 0) {
        runLimited(new Runnable() {
          public void run() {
            socket.cancelAccountSummary(accountSummaryReqId);
          }
        });
        // Set to 0 rather than -1; every check treats a value of 0 or below as no subscription.
        accountSummaryReqId = 0;
      }

      connection.destroy();
    }

    connection = null;
    stopThreads();
    connected = false;
  }

  @Override
  public void onDisconnect()
  {
    // The same teardown as unregisterService except that the subscription id maps are kept;
    // registerService clears them once a connect succeeds.
    if (connection != null) {
      EClientSocket socket = connection.getSocket();
      if (accountSummaryReqId > 0) {
        runLimited(new Runnable() {
          public void run() {
            socket.cancelAccountSummary(accountSummaryReqId);
          }
        });
        accountSummaryReqId = 0;
      }

      connection.destroy();
    }

    connection = null;
    stopThreads();
    connected = false;
  }

  /**
   * True only when a connection and its socket exist and the socket reports connected; this never
   * tries to connect.
   */
  @Override
  public boolean isConnected2()
  {
    if (connection == null) return false;
    EClientSocket socket = connection.getSocket();
    if (socket == null) return false;
    return socket.isConnected();
  }

  @Override
  @SneakyThrows
  public boolean connectWithLogin()
  {
    // Opens a separate probe connection with client id 12345, waits 500 ms and destroys it in
    // every outcome; the service's own connection field is not touched. A connect error records
    // lastConnectFailure, which throttles connect(), and is thrown; a socket that is simply not
    // connected returns false.
    ApiConnection con = new ApiConnection(this);
    con.setDaemon(true);
    con.connect(getConnectionInfo().getServer(), getConnectionInfo().getPort(), 12345);
    try {
      Thread.sleep(500L);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    MWException error = con.getConnectError();
    if (error != null) {
      lastConnectFailure = System.currentTimeMillis();
      con.destroy();
      throw error;
    }
    if (!con.getSocket().isConnected())
    {
      con.destroy();
      return false;
    }
    con.destroy();

    return true;
  }

  @Override
  public void beforeReload()
  {
    // Returns at once without a connection; otherwise requests go out without checking that the
    // socket is still connected.
    if (connection == null) {
      return;
    }
    EClientSocket socket = connection.getSocket();
    runLimited(new Runnable() {
      public void run() {
        socket.reqManagedAccts();
      }
    });

    runLimited(new Runnable() {
      public void run() {
        socket.requestFA(1);
      }
    });
    runLimited(new Runnable() {
      public void run() {
        socket.requestFA(2);
      }
    });
    runLimited(new Runnable() {
      public void run() {
        socket.requestFA(3);
      }
    });

    // Replaces the account-summary subscription: the old id, if any, is cancelled, a fresh id is
    // allocated, and reqAccountSummary is sent for group "All" with tag "$LEDGER" under
    // ACCOUNT_SUMMARY_KEY before resetAll runs.
    if (accountSummaryReqId > 0) {
      runLimited(new Runnable() {
        public void run() {
          socket.cancelAccountSummary(accountSummaryReqId);
        }
      });
    }
    accountSummaryReqId = allocateRequestId();
    runWithTimeout(ACCOUNT_SUMMARY_KEY, new Runnable() {
      public void run() {
        socket.reqAccountSummary(accountSummaryReqId, "All", "$LEDGER");
      }
    });
    resetAll();

  }

  @Override
  @SneakyThrows
  public boolean connectFromWorkspace()
  {
    // With auto-connect off, the service is disconnected and false is returned. When already
    // connected, a connect error stored on the connection is thrown even though the socket is up;
    // otherwise connect() runs, which returns false inside the retry throttle.
    if (!ServiceHome.isAutoConnect()) {
      connected = false;
      disconnect2();
      return false;
    }

    if (isConnected2()) {
      MWException error = connection.getConnectError();
      if (error != null) {
        throw error;
      }
      return true;
    }

    return connect();
  }

  @Override
  public void onOrdersPlaced(List orders) {
    // The first non-blank OCA id among the orders becomes the group of all of them; without one a
    // name "MWOCO_<seconds>_<request id>" is made, so 5000 ms and request id 42 give "MWOCO_5_42".
    // Every order gets the id before any is sent, so toIBOrder puts all of them in one OCA group.
    String ocaId = null;
    for (Iterator iter = orders.iterator(); iter.hasNext();) {
      MWOrder order = (MWOrder)iter.next();
      if (!CollectionUtil.isBlank(order.getOCAId())) {
        ocaId = order.getOCAId();
        break;
      }
    }
    if (CollectionUtil.isBlank(ocaId))
      ocaId = "MWOCO_" + System.currentTimeMillis() / 1000L + "_" + allocateRequestId();
    for (Object element : orders)
    {
      MWOrder order = (MWOrder)element;
      order.setOCAId(ocaId);
    }
    for (Object element : orders)
    {
      MWOrder order = (MWOrder)element;
      // New orders are placed and existing ones modified, one after another in list order, each
      // call blocking until its reply or timeout.
      if (order.isNew()) {
        placeOrder2(order);
      }
      else
        modifyOrder2(order);
    }
  }

  @Override
  @SneakyThrows
  public void placeOrder2(MWOrder ord)
  {
    EClientSocket socket = ensureConnectedSocket();
    // The client id of this connection is stored on the order as a string.
    ord.setClientId("" + getConnectionInfo().getClientId());
    // The gateway gives no time of an order: it is the time the order is placed.
    ord.setOrderDate(new Date(getAdjustedTime()));
    // Post-increment: with nextOrderId at 100 the order is sent as 100 and the next order gets
    // 101. OrderDirectory records the new id before the send.
    final int orderId = nextOrderId++;
    ord.setIBOrderId(orderId);
    OrderDirectory.assignNewOrderId(ord, "" + orderId);
    MWInstrument instr = ord.getInstrument();
    final Contract contract = ContractMapper.toContract(instr);
    if (instr.getType() == InstrumentType.CONT_FUTURE) {
      contract.secType(ContractMapper.toSecType(InstrumentType.FUTURE));
    }
    // toIBOrder runs after the id is set, so the IB order already carries it in orderId.
    final Order order = toIBOrder(ord);
    try {
      // Registering, sending and waiting all happen under ord's monitor, and wait releases it;
      // another thread can only notify ord while holding that monitor, so a notify issued after
      // the send wakes this wait instead of being missed.
      addLock(ord);
      synchronized (ord) {
        ordersById.put(ord.getOrderId(), ord);
        logger.info("IBService::placeOrder(): " + contract.symbol() + " local symbol:" + contract.localSymbol() + " exchange:" + contract.exchange() + " pExchange:" + contract.primaryExch() + " currency:" + contract.currency() + " outsideRTH:" + order.outsideRth() + " expires:" + contract.lastTradeDateOrContractMonth());

        runLimited(new Runnable()
        {
          public void run() {
            socket.placeOrder(CollectionUtil.toInt(ord.getOrderId()), contract, order);
          }
        });
        // A reqOpenOrders is scheduled 250 ms later through CommonContext.putCached, and is itself
        // rate limited like the send.
        CommonContext.putCached(new Runnable() {
          public void run() {
            runLimited(new Runnable() {
              public void run() {
                socket.reqOpenOrders();
              }
            });
          }
        }
        , 250L);

        // Waits up to 30 s and ends early when ord is notified; a timeout is not detected here but
        // by the ordersById check further down.
        ord.wait(30000L);
      }

      // On a first duplicate id, 5 ids are skipped: with nextOrderId at 101 the order is resent as
      // 106 and the counter becomes 107. A second duplicate skips 1000 more. The IB Order's
      // orderId is updated before each resend.
      if (isDuplicateOrderId()) {
        nextOrderId += 5;
        String oldId2 = ord.getOrderId();
        final int orderId2 = nextOrderId++;
        ord.setIBOrderId(orderId2);
        OrderDirectory.assignNewOrderId(ord, "" + orderId2);
        logger.warning("!!!Duplicate order ID: " + oldId2 + " resubmitting with new ID: " + ord.getOrderId());
        synchronized (ord) {
          ordersById.put(ord.getOrderId(), ord);

          order.orderId(ord.getIBOrderId());
          runLimited(new Runnable()
          {
            public void run() {
              socket.placeOrder(CollectionUtil.toInt(ord.getOrderId()), contract, order);
            }
          });
          ord.wait(30000L);
        }
      }
      if (isDuplicateOrderId()) {
        nextOrderId += 1000;
        String oldId2 = ord.getOrderId();
        final int orderId2 = nextOrderId++;
        ord.setIBOrderId(orderId2);
        OrderDirectory.assignNewOrderId(ord, "" + orderId2);
        logger.warning("!!!Duplicate order ID2: " + oldId2 + " resubmitting with new ID: " + ord.getOrderId());
        synchronized (ord) {
          ordersById.put(ord.getOrderId(), ord);

          order.orderId(CollectionUtil.toInt(ord.getOrderId()));
          runLimited(new Runnable()
          {
            public void run() {
              socket.placeOrder(CollectionUtil.toInt(ord.getOrderId()), contract, order);
            }
          });
          ord.wait(30000L);
        }
      }
      // An INACTIVE order gets a further 2-second wait with its entry restored, and the entry is
      // removed afterwards, so this case is never reported as no response.
      if (ord.getStatus() == OrderStatus.INACTIVE) {
        ordersById.put(ord.getOrderId(), ord);
        synchronized (ord) {
          ord.wait(2000L);
        }
        ordersById.remove(ord.getOrderId());
      }
      // After a half-second pause the general order error is read first, then the error stored for
      // the IB order id; errors whose message ends in "No such order" are ignored.
      Thread.sleep(500L);
      if (connection != null) {
        MWException error = connection.getOrderError();
        if (error == null)
          error = connection.getRequestError(ord.getIBOrderId());
        if ((error != null) && (!error.getMessage().endsWith("No such order"))) {
          logger.warning("checkOrderError()  code: " + error.getCode() + " message: " + error.getMessage());
          // Errors on an already filled order are ignored; a rejection marks the order rejected in
          // the order and in OrderDirectory and returns normally, while any other error is
          // rethrown.
          if (!ord.isFilled()) {
            if (error.isError(ErrorCodes.E_IB_ORDER_REJECTED)) {
              ord.setRejected(true);
              ord.setRejectCode("REJECTED");
              ord.setRejectReason(error.getMessage());
              OrderDirectory.orderRejected(ord.getOrderId());
              return;
            }
            throw new MWException(error);
          }

        }

        if (ordersById.containsKey(ord.getOrderId())) {
          throw new MWException(ErrorCodes.W_IB_ORDER_NO_RESPONSE);
        }
      }
      // An order still new gets a fresh id from OrderDirectory, is resent after 1 s and waited on
      // again; if it is still new after that, E_IB_ORDER_NOT_ACCEPTED is thrown.
      if (ord.isNew()) {
        logger.warning("IBService::placeOrder() !!!!order is still new! ID: " + ord.getOrderId());
        OrderDirectory.assignNewOrderId(ord);
        Thread.sleep(1000L);
        synchronized (ord) {
          ordersById.put(ord.getOrderId(), ord);
          logger.info("IBService::placeOrder() placing order again: " + ord);
          runLimited(new Runnable()
          {
            public void run() {
              socket.placeOrder(CollectionUtil.toInt(ord.getOrderId()), contract, order);
            }
          });
          ord.wait(30000L);
        }
        Thread.sleep(500L);
        checkOrderError2(ord.getOrderId());
        if (ord.isNew())
          throw new MWException(ErrorCodes.E_IB_ORDER_NOT_ACCEPTED);
      }
    }
    catch (InterruptedException ex) {
      // An interrupted wait is printed and swallowed; the lock is released in finally either way.
      ex.printStackTrace();
    }
    finally
    {
      removeLock(ord);
    }
  }

  @Override
  public void cancelOrder2(MWOrder order2) throws MWException
  {
    EClientSocket socket = ensureConnectedSocket();
    // An order without an IB id (0) cannot be cancelled. The entry is keyed by the IB id string
    // here rather than getOrderId, and checkOrderError2 checks that same key.
    final int orderId = order2.getIBOrderId();
    if (orderId == 0) throw new MWException(ErrorCodes.E_IB_CANCEL_ORDER_INVALID_ORDER_ID);

    try {
      addLock(order2);
      synchronized (order2) {
        logger.info("IBService::cancelOrder() cancelling order: " + order2);
        ordersById.put("" + order2.getIBOrderId(), order2);
        runLimited(new Runnable() {
          public void run() {
            socket.cancelOrder(orderId);
          }
        });
        order2.wait(30000L);
      }
      checkOrderError2("" + order2.getIBOrderId());
    }
    catch (InterruptedException ex) {
      ex.printStackTrace();
    }
    finally {
      removeLock(order2);
    }
  }

  @Override
  @SneakyThrows
  public void modifyOrder2(MWOrder ord)
  {
    EClientSocket socket = ensureConnectedSocket();
    MWInstrument instr = ord.getInstrument();
    final Contract contract = ContractMapper.toContract(instr);
    if (instr.getType() == InstrumentType.CONT_FUTURE) {
      contract.secType(ContractMapper.toSecType(InstrumentType.FUTURE));
    }
    final Order order = toIBOrder(ord);
    // oldQty is taken from the adjusted quantity before the send and later compared with the
    // rounded getQuantity(); when the two differ, a further 2-second wait is given before errors
    // are checked.
    int oldQty = Math.round(ord.getAdjustedQuantity());
    // A zero IB id throws before any lock or send.
    if (ord.getIBOrderId() == 0) throw new MWException(ErrorCodes.E_IB_MODIFY_ORDER_INVALID_ORDER_ID);
    try {
      addLock(ord);
      synchronized (ord) {
        ordersById.put(ord.getOrderId(), ord);

        runLimited(new Runnable()
        {
          public void run() {
            socket.placeOrder(CollectionUtil.toInt(ord.getOrderId()), contract, order);
          }
        });
        CommonContext.putCached(new Runnable() {
          public void run() {
            runLimited(new Runnable() {
              public void run() {
                socket.reqOpenOrders();
              }
            });
          }
        }
        , 250L);

        ord.wait(30000L);
      }

      if (isDuplicateOrderId()) {
        logger.warning("!!!Duplicate order ID resubmitting...");
        OrderDirectory.assignNewOrderId(ord);
        order.orderId(ord.getIBOrderId());
        synchronized (ord) {
          ordersById.put(ord.getOrderId(), ord);

          runLimited(new Runnable() {
            public void run() {
              socket.placeOrder(CollectionUtil.toInt(ord.getOrderId()), contract, order);
            }
          });
          ord.wait(30000L);
        }
      }
      if (oldQty != Math.round(ord.getQuantity())) {
        ordersById.put(ord.getOrderId(), ord);
        synchronized (ord) {
          ord.wait(2000L);
        }
        ordersById.remove(ord.getOrderId());
      }

      if (connection != null) {
        // Errors are checked in this order: an error stored for this IB order id is thrown as it
        // is; then the general order error, ignoring "No such order" and marking rejections in
        // OrderDirectory; then a leftover entry means no response; finally checkOrderError2
        // repeats the general checks.
        MWException error = (MWException)connection.orderErrors.remove(Integer.valueOf(ord.getIBOrderId()));
        if (error != null) {
          throw error;
        }
        error = connection.getOrderError();
        if ((error != null) && (!error.getMessage().endsWith("No such order"))) {
          logger.warning("checkOrderError()  code: " + error.getCode() + " message: " + error.getMessage());
          if (error.isError(ErrorCodes.E_IB_ORDER_REJECTED)) {
            OrderDirectory.orderRejected(ord.getOrderId());
          }
          throw new MWException(error);
        }

        if (ordersById.containsKey(ord.getOrderId())) {
          throw new MWException(ErrorCodes.W_IB_ORDER_NO_RESPONSE);
        }
      }
      checkOrderError2(ord.getOrderId());
    }
    catch (InterruptedException ex) {
      ex.printStackTrace();
    }
    finally
    {
      removeLock(ord);
    }
  }

  @Override
  public void resetOrders() throws MWException
  {
    EClientSocket socket = ensureConnectedSocket();
    // A local copy of the connection keeps this call waiting on one object even if the field is
    // set to null meanwhile. ensureConnectedSocket runs before the null check and throws when no
    // connection can be made.
    ApiConnection connection = this.connection;

    if (connection == null) return;
    try {
      // This service's orders are cleared from the directory and the connection's order state is
      // reset before all open orders are requested; the call then waits up to 30 s on
      // connection.lock.
      OrderDirectory.clearOrders(this);
      connection.resetOrderState();
      runLimited(new Runnable() {
        public void run() {
          socket.reqAllOpenOrders();
        }
      });
      addLock(connection.lock);
      synchronized (connection.lock) {
        connection.lock.wait(30000L);
      }
      try {
        // "-10000000" is not a key put into ordersById here, so in effect only the general order
        // error is checked; it is thrown for client id 0 and swallowed for every other client id.
        checkOrderError2("-10000000");
      }
      catch (MWException ex) {
        if (getConnectionInfo().getClientId() == 0) {
          throw ex;
        }
      }

    }
    catch (InterruptedException ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      removeLock(connection.lock);
    }
  }

  @SneakyThrows
  private boolean connect()
  {
    // Throttle: after a failure at time t, calls before t + 10000 ms return false without trying;
    // a call 5 s later returns false, while one 10 s later clears the mark and connects.
    if (lastConnectFailure > 0L) {
      if (System.currentTimeMillis() - lastConnectFailure <= 9999L)
      {
        return false;
      }
      lastConnectFailure = 0L;
    }

    // Any previous connection is destroyed before the new one is made and stored.
    if (connection != null) {
      connection.destroy();
    }

    ConnectionInfo info = getConnectionInfo();
    connection = new ApiConnection(this);
    logger.info("IBService::_connect() " + info.getServer() + ":" + info.getPort() + " client: " + info.getClientId());
    connection.connect(info.getServer(), info.getPort(), info.getClientId());
    // ConnectionMonitor starts watching the service right after the connect is started; the 500 ms
    // sleep that follows lets the connect outcome be read.
    ConnectionMonitor.watch(this);
    try {
      Thread.sleep(500L);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // A connect error records the failure time and is thrown with the new connection left in the
    // field; a socket that is not connected records the failure, is destroyed and cleared, and
    // false is returned.
    MWException error = connection.getConnectError();
    if (error != null) {
      lastConnectFailure = System.currentTimeMillis();
      throw error;
    }
    if (!connection.getSocket().isConnected()) {
      lastConnectFailure = System.currentTimeMillis();
      connection.destroy();
      connection = null;
      return false;
    }
    final EClientSocket socket = connection.getSocket();
    // Startup requests are queued in order, each through runLimited: auto open orders, managed
    // accounts, the three FA requests, the current time and the market data type; then threads
    // start.
    runLimited(new Runnable()
    {
      public void run() {
        socket.reqAutoOpenOrders(true);
      }
    });
    runLimited(new Runnable()
    {
      public void run() {
        socket.reqManagedAccts();
      }
    });

    runLimited(new Runnable() {
      public void run() {
        socket.requestFA(1);
      }
    });
    runLimited(new Runnable() {
      public void run() {
        socket.requestFA(2);
      }
    });
    runLimited(new Runnable() {
      public void run() {
        socket.requestFA(3);
      }
    });
    runLimited(new Runnable()
    {
      public void run() {
        socket.reqCurrentTime();
      }
    });
    runLimited(new Runnable()
    {
      public void run() {
        socket.reqMarketDataType(3);
      }
    });
    startThreads();
    // every connect, a reconnect too, asks again for the quotes and depth of the tickers watched
    registerService();
    return true;
  }

  /**
   * Synchronized on the service so concurrent callers do not both call connect(). Returns the live
   * socket, connects when needed, and throws E_IB_CONNECT_FAILED when connect returns false, which
   * includes calls inside the retry throttle; errors thrown by connect itself pass through.
   */
  @SneakyThrows
  synchronized EClientSocket ensureConnectedSocket()
  {
    if (isConnected2()) {
      return connection.getSocket();
    }
    if (connect()) {
      return connection.getSocket();
    }

    throw new MWException(ErrorCodes.E_IB_CONNECT_FAILED);
  }

  private void checkRequestError(int reqId) throws MWException {
    // Without a connection nothing is checked and no error is thrown.
    if (connection == null) return;
    MWException error = connection.getRequestError(reqId);
    if (error != null) {
      logger.warning("checkError() reqId: " + reqId + " code: " + error.getCode() + " message: " + error.getMessage());

      // The stored error is wrapped in a new MWException before it is thrown.
      throw new MWException(error);
    }
  }

  private void checkOrderError2(String orderId) throws MWException {
    // Reads the connection's general order error rather than one stored for orderId; orderId is
    // used only to mark a rejection and for the ordersById check.
    if (connection == null) return;
    MWException error = connection.getOrderError();
    if (error != null) {
      logger.warning("checkOrderError()  code: " + error.getCode() + " message: " + error.getMessage());
      if (error.isError(ErrorCodes.E_IB_ORDER_REJECTED)) {
        OrderDirectory.orderRejected(orderId);
      }
      throw new MWException(error);
    }

    if (ordersById.containsKey(orderId)) {
      throw new MWException(ErrorCodes.W_IB_ORDER_NO_RESPONSE);
    }
  }

  private boolean isDuplicateOrderId() {
    if (connection == null) return false;
    MWException error = connection.getDuplicateOrderError();
    if (error != null) {
      // Only a duplicate error with code 103 returns true; getOrderError is then called and its
      // result left unused.
      if (error.getCode() == 103) {
        connection.getOrderError();
        return true;
      }
    }
    return false;
  }

  @Override
  public void loadOrdersAndPositions() {
    // Executions are loaded first and waited on; positions are then requested without waiting for
    // them.
    onReset();
    final EClientSocket socket = ensureConnectedSocket();
    runLimited(new Runnable()
    {
      public void run() {
        socket.reqPositions();
      }
    });
  }

  @Override
  public void onReset() {
    // The latest trade's execution time becomes the filter start; with no trade, 0 leaves the time
    // filter unset, so all executions are requested.
    TradeHistory trade = TradeHistoryDirectory.getLatest(getServiceType());
    if (trade != null)
      loadExecutions(trade.getExecTime());
    else
      loadExecutions(0L);
  }
  private void loadExecutions(long startTime) {
    EClientSocket socket = ensureConnectedSocket();
    final RequestContext rc = new RequestContext();
    try {
      addLock(rc);
      // Keeps only IbAccount instances of type ACCOUNT; the loop walks a copy, so removing from
      // accts inside it is allowed.
      List accts = new ArrayList(getAccounts());
      for (Iterator iter = new ArrayList(accts).iterator(); iter.hasNext();) {
        Account account = (Account)iter.next();
        if (!(account instanceof IbAccount)) {
          accts.remove(account);
        }
        else
        {
          IbAccount ibAcct = (IbAccount)account;
          if (ibAcct.getAccountType() != IBAccountType.ACCOUNT) {
            accts.remove(account);
          }
        }
      }
      // With one account or none, a single request is sent without an account code; with several,
      // one request per account is sent in turn, each waiting up to 30 s. Every request shares the
      // one RequestContext, registered under each new id, and filters by this connection's client
      // id.
      if (accts.size() <= 1)
      {
        final ExecutionFilter filter = new ExecutionFilter();
        if (startTime > 0L)
        {
          // The start time is written with formatExecTime, keeping the seconds.
          filter.time(formatExecTime(startTime));
        }
        final int reqReplyKey = allocateRequestId();
        RequestContext.register(reqReplyKey, rc);
        filter.clientId(getConnectionInfo().getClientId());
        synchronized (rc) {
          // waiting is set while holding rc's monitor before the send, and wait releases that
          // monitor for the reply side.
          rc.waiting = true;
          runLimited(new Runnable() { public void run() {
            socket.reqExecutions(reqReplyKey, filter);
          }
          });
          rc.wait(30000L);
        }
      }
      else {
        for (Iterator iter = accts.iterator(); iter.hasNext();) {
          Account acct = (Account)iter.next();
          final ExecutionFilter filter = new ExecutionFilter();
          if (startTime > 0L)
          {
            filter.time(formatExecTime(startTime));
          }
          final int reqReplyKey = allocateRequestId();
          RequestContext.register(reqReplyKey, rc);
          filter.clientId(getConnectionInfo().getClientId());
          logger.info("IBService::loadTradeHistory() requesting executions: " + acct.getAccountID());
          filter.acctCode(acct.getAccountID());
          synchronized (rc) {
            rc.waiting = true;
            runLimited(new Runnable() { public void run() {
              socket.reqExecutions(reqReplyKey, filter);
            }
            });
            rc.wait(30000L);
          }
        }
      }
    }
    catch (InterruptedException ex) {
      ex.printStackTrace();
    }
    finally
    {
      removeLock(rc);
    }
  }


  /**
   * A fresh calendar is made on every call; the lock on endDateFormat serializes callers sharing
   * it.
   */
  public String formatEndDate(long time) {
    Calendar cal = CollectionUtil.newCalendar(CollectionUtil.DEFAULT_TIMEZONE);
    synchronized(endDateFormat) {
    cal.setTimeInMillis(time);
      endDateFormat.setCalendar(cal);
      // Example: a time of 09:41:37 is written with 09:41:00 and the zone name, since the pattern
      // fixes the seconds at ":00".
      return endDateFormat.format(new Date(time));
    }
  }


  private List requestContractDetails(final Contract contract) {
    final int reqId = allocateRequestId();
    // The empty list is registered before the send; the list removed after runAndWait is returned
    // and is empty when no detail arrived. The socket is obtained inside the task, so the request
    // itself connects if needed.
    contractDetailsRequests.put(reqId, new ArrayList());
    runAndWait(ContractMapper.requestKey(reqId), new Runnable() {
      public void run() { ensureConnectedSocket().reqContractDetails(reqId, contract);}
    });
    return (List)contractDetailsRequests.remove(reqId);
  }

  public int allocateRequestId() {
    // getAndIncrement gives each concurrent caller a distinct id; past Integer.MAX_VALUE the
    // counter wraps to negative values, as int arithmetic does.
    return nextRequestId.getAndIncrement();
  }

  public static String describeContract(Contract cont) {
    // Joins symbol, local symbol, primary exchange, exchange and currency with single spaces,
    // whatever the getters return.
    return cont.symbol() + " " + cont.localSymbol() + " " + cont.primaryExch() + " " + cont.exchange() + " " + cont.currency();
  }

  public String formatExecTime(long time) {
    // Same locking as formatEndDate but keeps the seconds: 09:41:37 is written as 09:41:37 with
    // the zone name.
    Calendar cal = CollectionUtil.newCalendar(CollectionUtil.DEFAULT_TIMEZONE);
    synchronized(execTimeFormat) {
      cal.setTimeInMillis(time);
      execTimeFormat.setCalendar(cal);
      return execTimeFormat.format(new Date(time));
    }
  }

  public Order toIBOrder(MWOrder order) {
    final Order res = new Order();

    String acctId = order.getAccountID();
    // The order's account is cast to IbAccount. GROUP accounts route through faGroup with the
    // account's FA method, ALLOCATION through faProfile, and every other type as a plain account.
    IbAccount acct = (IbAccount)order.getAccount();
      switch(acct.getAccountType()) {
        case GROUP:
        {
          res.faGroup(acctId);
          res.faMethod(acct.getFaMethod());
          break;
        }
        case ALLOCATION:
        {
          res.faProfile(acctId);
          break;
        }
        default:
        {
          res.account(acctId);
        }
      }


      res.orderId(order.getIBOrderId());
      res.clientId(CollectionUtil.toInt(order.getClientId()));
      res.permId(CollectionUtil.toInt(order.getPermanentId()));
      // parentId is left out when the order forces client attachment; clientId and permId are
      // parsed from strings with CollectionUtil.toInt.
      if (!order.isForceClientAttached())
        res.parentId(CollectionUtil.toInt(order.getParentId()));
      // An OCA group is set only for a non-blank OCA id, together with ocaType 3.
      if (!CollectionUtil.isBlank(order.getOCAId())) {
        res.ocaGroup(order.getOCAId());
        res.ocaType(3);
      }
      // Actions other than BUY, SELL and SHORT leave the action unset.
      switch (order.getAction())
      {
        case BUY:
          res.action("BUY"); break;
        case SELL:
          res.action("SELL"); break;
        case SHORT:
          res.action("SHORT"); break;
      }
      // The quantity is sent unsigned and rounded: an adjusted quantity of -2.6 becomes 3, and 2.5
      // becomes 3.
      res.totalQuantity(Math.round(Math.abs(order.getAdjustedQuantity())));
      // Each order type is sent under its own enum name; types not listed leave orderType unset.
      switch (order.getType())
      {
        case MKT:
          res.orderType("MKT"); break;
        case MTL:
          res.orderType("MTL"); break;
        case MIT:
          res.orderType("MIT"); break;
        case LIT:
          res.orderType("LIT"); break;
        case MOC:
          res.orderType("MOC"); break;
        case LOC:
          res.orderType("LOC"); break;
        case MKTCLS:
          res.orderType("MKTCLS"); break;
        case LMT:
          res.orderType("LMT"); break;
        case LMTCLS:
          res.orderType("LMTCLS"); break;
        case PEGMKT:
          res.orderType("PEGMKT"); break;
        case SCALE:
          res.orderType("SCALE"); break;
        case STP:
          res.orderType("STP"); break;
        case STPLMT:
          res.orderType("STPLMT"); break;
        case TRAIL:
          res.orderType("TRAIL"); break;
        case TRAILLMT:
          res.orderType("TRAILLMT"); break;
        case TRAILLIT:
          res.orderType("TRAILLIT"); break;
        case TRAILMIT:
          res.orderType("TRAILMIT"); break;
        case BASKET:
          res.orderType("BASKET"); break;
        case COND:
          res.orderType("COND"); break;
        case CONDORDER:
          res.orderType("CONDORDER"); break;
        case REL:
          res.orderType("REL"); break;
        case VWAP:
          res.orderType("VWAP"); break;
      }
      boolean ibPrice = false;

      MWInstrument instr = order.getInstrument();
      ServiceType st = instr.getSourceType();
      // For an instrument from another source, the IB instrument with the same symbol, exchange
      // and type is used instead; its rounding then applies, and the rounded prices are also
      // written back to the order so the order holds the values that were sent.
      if ((st != null) && (!st.isIB())) {
        MWInstrument instrIB = MWInstrument.get(instr.getSymbol(getServiceType()), instr.getExchange(getServiceType()), getServiceType());
        if ((instrIB != null) && (instrIB.getType() == instr.getType())) {
          instr = instrIB;
          ibPrice = true;
        }
      }

      res.lmtPrice(instr.round((double) order.getAdjustedLimitPrice()));
      res.auxPrice(instr.round((double) order.getAdjustedAuxPrice()));

      if (ibPrice) {
        order.setAdjustedLimitPrice(instr.round(order.getAdjustedLimitPrice()));
        order.setAdjustedAuxPrice(instr.round(order.getAdjustedAuxPrice()));
      }

      // A null time in force becomes "GTC" and DTC is sent as "IOC"; a GTD expiry is written with
      // formatEndDate, which drops the seconds.
      if (order.getAdjustedTif() == null) {
        res.tif("GTC");
      }
      else
        switch (order.getAdjustedTif())
      {
        case DAY:
          res.tif("DAY"); break;
        case GTC:
          res.tif("GTC"); break;
        case GTD:
          res.tif("GTD"); break;
        case DTC:
          res.tif("IOC"); break;
      }

      // outsideRth is set only when the settings allow it for the instrument's type, after any
      // replacement above, and for this order type.
      if (getSettings().supportsOutsideRth(instr.getType(), order.getType())) {
        res.outsideRth(order.isAdjustedOutsideRTH());
      }

      if ((order.getAdjustedTif() == TIF.GTD) && (order.getAdjustedGTD() != null))
      {
        res.goodTillDate(formatEndDate(order.getAdjustedGTD().getTime()));
      }



    return res;
  }

  void setNextOrderId(int nextOrderId) {
    // Overwrites the counter, so the next order placed by placeOrder2 is sent with exactly this
    // id.
    this.nextOrderId = nextOrderId;
  }
}
