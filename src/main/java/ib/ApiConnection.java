package ib;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.EClientSocket;
import com.ib.client.EWrapper;
import com.ib.client.Execution;
import com.ib.client.HistoricalTick;
import com.ib.client.Order;
import com.ib.client.TickType;
import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.common.MessageKey;
import com.melsanex.platform.common.Enums.IBAccountType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.service.BookLevel;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.Quote;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.IntStream;

/**
 * The service's link to the broker's gateway: it owns the client socket, reads the gateway's
 * messages on its own thread and hands each to the service: replies into the buffers the service's
 * waiters registered (waking them by their request key), quotes and depth to the tickers, and the
 * state of orders, fills, positions, accounts and errors. Orders, fills and positions are handled
 * on a worker thread of their own, in the order they came, as they may need a contract looked up.
 */
class ApiConnection extends Thread implements EWrapper
{
  private final InteractiveBrokersService service;
  private final EClientSocket socket;
  private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "IB orders");
    t.setDaemon(true);
    return t;
  });
  /** Woken when the open orders have all been sent (openOrderEnd). */
  final Object lock = new Object();
  /** The error of each order id, until the service takes it. */
  final Map orderErrors = Collections.synchronizedMap(new HashMap());
  private final Map requestErrors = Collections.synchronizedMap(new HashMap());
  private volatile MWException connectError, orderError, duplicateOrderError;
  private volatile boolean destroyed;

  ApiConnection(InteractiveBrokersService service)
  {
    super("IB API reader");
    this.service = service;
    socket = new EClientSocket(this);
  }

  /**
   * Connects to the gateway and starts reading. The server setting may give host:port; its port
   * then wins over the connection's own.
   */
  void connect(String host, int port, int clientId)
  {
    if (host != null && host.lastIndexOf(':') > 0 && CollectionUtil.isNumeric(host.substring(host.lastIndexOf(':') + 1))) {
      port = Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
      host = host.substring(0, host.lastIndexOf(':'));
    }
    socket.eConnect(CollectionUtil.isBlank(host) ? "localhost" : host, port, clientId);
    if (socket.isConnected()) {
      ConnectionMonitor.opened(service, this);
      start();
    }
  }

  @Override
  public void run()
  {
    socket.processMsgs();
  }

  EClientSocket getSocket() { return socket; }

  MWException getConnectError() { return connectError; }

  /** The last order error, taken (a second call gives null). */
  MWException getOrderError()
  {
    MWException e = orderError;
    orderError = null;
    return e;
  }

  MWException getDuplicateOrderError()
  {
    MWException e = duplicateOrderError;
    duplicateOrderError = null;
    return e;
  }

  MWException getRequestError(int reqId)
  {
    return (MWException)requestErrors.remove(Integer.valueOf(reqId));
  }

  void resetOrderState()
  {
    orderError = null;
    duplicateOrderError = null;
    orderErrors.clear();
  }

  /** Closes the link on purpose: no reconnect follows. */
  void destroy()
  {
    destroyed = true;
    socket.eDisconnect();
    worker.shutdown();
  }

  /** The gateway closed the link. */
  boolean isDropped() { return !destroyed && !socket.isConnected(); }

  boolean isDestroyed() { return destroyed; }

  //**************************************************************************
  // Waiters
  //**************************************************************************

  private static void wake(Object key)
  {
    if (key == null) return;
    synchronized (key) {
      key.notifyAll();
    }
  }

  private static void wakeRequest(int reqId)
  {
    wake(ContractMapper.requestKey(reqId).intern());
  }

  /** Ends the wait of the one waiting on a request's context (a list of fills). */
  private static void release(RequestContext rc)
  {
    synchronized (rc) {
      rc.waiting = false;
      rc.notifyAll();
    }
  }

  //**************************************************************************
  // Connection and errors
  //**************************************************************************

  private static MessageKey errorKey(int code)
  {
    switch (code) {
      case 103: return ErrorCodes.E_IB_DUPLICATE_ORDER_ID;
      case 104: return ErrorCodes.E_IB_MODIFY_ORDER;
      case 135: case 161: return ErrorCodes.E_IB_CANCEL_ORDER;
      case 162: return ErrorCodes.E_IB_HISTORY_NOT_AVAILABLE;
      case 200: return ErrorCodes.E_IB_INVALID_INSTRUMENT;
      case 201: return ErrorCodes.E_IB_ORDER_REJECTED;
      case EClientSocket.CONNECT_FAIL: return ErrorCodes.E_IB_CONNECT_FAILED;
      case EClientSocket.NOT_CONNECTED: return ErrorCodes.E_IB_NOT_CONNECTED;
      default: return ErrorCodes.E_IB_BAD_REQUEST;
    }
  }

  private static boolean isOrderError(int code)
  {
    return code == 103 || code == 104 || code == 135 || code == 161 || code == 201;
  }

  /** The gateway's non-fatal warnings: an order they name stays live. */
  private static boolean isWarning(int code)
  {
    return code == 399 || (code >= 2100 && code < 2200);
  }

  /**
   * A connection error is kept for the connect; an order's error for the order's placing, which is
   * woken; a request's error for the request, whose waiter is woken.
   */
  @Override
  public void error(int id, int code, String msg)
  {
    CollectionUtil.logger.warning("IBService::error() id: " + id + " code: " + code + " " + msg);
    MWException ex = new MWException(code, errorKey(code), msg);
    if (code == EClientSocket.CONNECT_FAIL || code == EClientSocket.NOT_CONNECTED) {
      connectError = ex;
      return;
    }
    MWOrder order = id < 0 ? null : waitingOrder(id);
    if (order != null && isWarning(code)) return;
    if (order != null || isOrderError(code)) {
      orderErrors.put(Integer.valueOf(id), ex);
      orderError = ex;
      if (code == 103) duplicateOrderError = ex;
      if (order != null) {
        synchronized (service.ordersById) {
          service.ordersById.remove(order.getOrderId());
        }
        wake(order);
      }
      return;
    }
    if (id >= 0) {
      requestErrors.put(Integer.valueOf(id), ex);
      wakeRequest(id);
      RequestContext rc = RequestContext.get(id);
      if (rc != null && rc.waiting) release(rc);
    }
  }

  /** The gateway dropped the link (a close of our own is not reported): the monitor connects again. */
  @Override
  public void connectionClosed()
  {
    CollectionUtil.logger.warning("IBService::connectionClosed() the gateway closed the connection");
    service.notifyLocks();
  }

  @Override
  public void nextValidId(int orderId)
  {
    service.setNextOrderId(orderId);
  }

  @Override
  public void currentTime(long time)
  {
    long offset = time * 1000L - System.currentTimeMillis();
    // The gateway gives whole seconds: a second's difference is rounding.
    if (Math.abs(offset) > 2000L) service.setClockOffset(offset);
  }

  @Override
  public void managedAccounts(String accountsList)
  {
    for (String id : CollectionUtil.nullToEmpty(accountsList).split(","))
      addAccount(id.trim(), IBAccountType.ACCOUNT, null);
  }

  /** Groups (1, with their allocation method) and allocation profiles (2) are accounts orders may name. */
  @Override
  public void receiveFA(int faDataType, String entries)
  {
    if (faDataType != 1 && faDataType != 2) return;
    for (String entry : CollectionUtil.nullToEmpty(entries).split(",")) {
      String[] nv = entry.split("=", 2);
      addAccount(nv[0].trim(), faDataType == 1 ? IBAccountType.GROUP : IBAccountType.ALLOCATION, nv.length > 1 ? nv[1].trim() : null);
    }
  }

  private void addAccount(String id, IBAccountType type, String faMethod)
  {
    if (CollectionUtil.isBlank(id) || service.getAccount(id) != null) return;
    service.addAccount(new IbAccount(id, type, faMethod));
  }

  //**************************************************************************
  // Replies to requests
  //**************************************************************************

  @Override
  public void contractDetails(int reqId, ContractDetails details)
  {
    List list = (List)service.contractDetailsRequests.get(Integer.valueOf(reqId));
    if (list != null) list.add(details);
  }

  @Override
  public void contractDetailsEnd(int reqId)
  {
    wakeRequest(reqId);
  }

  @Override
  public void securityDefinitionOptionalParameter(int reqId, String exchange, int underlyingConId, String multiplier, Set<String> expirations, Set<Double> strikes)
  {
    List list = (List)service.optionParamRequests.get(Integer.valueOf(reqId));
    if (list != null) list.add(new OptionChain(exchange, expirations, strikes));
  }

  @Override
  public void securityDefinitionOptionalParameterEnd(int reqId)
  {
    wakeRequest(reqId);
  }

  /** A bar of format 2 starts at its time in seconds; it is of the size its request asked for, a day at most (larger sizes are asked as days). */
  @Override
  public void historicalData(int reqId, com.ib.client.Bar bar)
  {
    Collection records = (Collection)service.historicalBarRequests.get(Integer.valueOf(reqId));
    if (records == null) return;
    Bar b = new Bar(Long.parseLong(bar.time()) * 1000L);
    Object owner = service.requestOwners.get(Integer.valueOf(reqId));
    if (owner instanceof DataRequest) b.setBarSize(Math.min(((DataRequest)owner).getBarSize(), 1440));
    b.setOpen((float)bar.open());
    b.setHigh((float)bar.high());
    b.setLow((float)bar.low());
    b.setClose((float)bar.close());
    b.setVolume(bar.volume());
    records.add(b);
  }

  @Override
  public void historicalDataEnd(int reqId, String startDate, String endDate)
  {
    wakeRequest(reqId);
  }

  @Override
  public void historicalTicksLast(int reqId, List<HistoricalTick> ticks, boolean done)
  {
    historicalTicks(reqId, ticks, done, false);
  }

  @Override
  public void historicalTicksBidAsk(int reqId, List<HistoricalTick> ticks, boolean done)
  {
    historicalTicks(reqId, ticks, done, true);
  }

  private void historicalTicks(int reqId, List<HistoricalTick> ticks, boolean done, boolean quotes)
  {
    Collection records = (Collection)service.tickRequests.get(Integer.valueOf(reqId));
    Object owner = service.requestOwners.get(Integer.valueOf(reqId));
    if (records != null) {
      for (HistoricalTick t : ticks) {
        long time = t.time() * 1000L;
        Tick2 tick = quotes ? TickFactory.createTick((float)((t.priceBid() + t.priceAsk()) / 2), 0, (float)t.priceBid(), t.sizeBid(), (float)t.priceAsk(), t.sizeAsk(), time)
            : TickFactory.createTick((float)t.price(), t.size(), 0, 0, 0, 0, time);
        // on its instrument's ticker, so the time and sales writes its price as the instrument does (40.6, not 40.5999984741)
        if (owner instanceof DataRequest) tick.attach(LiveTicker.get(((DataRequest)owner).getInstrument()));
        records.add(tick);
      }
    }
    if (done) wakeRequest(reqId);
  }

  //**************************************************************************
  // Quotes and depth
  //**************************************************************************

  /** A trade's size and time come before its price, which posts the trade. */
  @Override
  public void tickPrice(int tickerId, TickType field, double price)
  {
    RequestContext rc = RequestContext.get(tickerId);
    if (rc == null || rc.ticker == null) return;
    Quote q = new Quote(rc.instrument);
    float p = (float)price;
    switch (field) {
      case BID: q.bidPrice = p; break;
      case ASK: q.askPrice = p; break;
      case OPEN: q.open = p; break;
      case HIGH: q.high = p; break;
      case LOW: q.low = p; break;
      case CLOSE: q.close = p; break;
      case LAST:
        q.price = p;
        q.size = rc.lastSize;
        q.time = rc.lastTime;
        q.trade = true;
        break;
      default: return;
    }
    q.consume(rc.ticker, service);
  }

  @Override
  public void tickSize(int tickerId, TickType field, long size)
  {
    RequestContext rc = RequestContext.get(tickerId);
    if (rc == null || rc.ticker == null) return;
    Quote q = new Quote(rc.instrument);
    switch (field) {
      case BID_SIZE: q.bidSize = size; break;
      case ASK_SIZE: q.askSize = size; break;
      case VOLUME: q.volume = size; break;
      case LAST_SIZE: rc.lastSize = size; return;
      default: return;
    }
    q.consume(rc.ticker, service);
  }

  @Override
  public void tickString(int tickerId, TickType field, String value)
  {
    RequestContext rc = RequestContext.get(tickerId);
    if (rc != null && field == TickType.LAST_TIMESTAMP && CollectionUtil.isNumeric(value))
      rc.lastTime = Long.parseLong(value) * 1000L;
  }

  /** A row's price moves the size off its old price, unless another row holds that price now; the book is shown after each change. */
  @Override
  public void updateMktDepth(int tickerId, int position, int operation, int side, double price, long size)
  {
    RequestContext rc = RequestContext.get(tickerId);
    if (rc == null || position < 0 || position >= rc.askRows.length) return;
    LiveTicker ticker = LiveTicker.get(rc.instrument);
    DepthBook book = service.getBook(ticker);
    if (book == null) return;
    boolean ask = side == 0;
    float[] rows = ask ? rc.askRows : rc.bidRows;
    synchronized (book) {
      float old = rows[position];
      rows[position] = operation == 2 ? 0 : (float)price;
      if (old != 0 && IntStream.range(0, rows.length).noneMatch(i -> rows[i] == old)) book.applyLevel(new BookLevel(old, 0, ask));
      if (operation != 2) book.applyLevel(new BookLevel((float)price, size, ask));
      book.finish();
    }
    service.postBookUpdate(ticker);
  }

  //**************************************************************************
  // Orders, fills, positions and accounts
  //**************************************************************************

  /** The order the service waits on under this id, else the one the program knows by it. */
  private MWOrder waitingOrder(int orderId)
  {
    synchronized (service.ordersById) {
      return (MWOrder)service.ordersById.get(String.valueOf(orderId));
    }
  }

  private MWOrder findOrder(int orderId)
  {
    MWOrder o = waitingOrder(orderId);
    return o != null ? o : OrderDirectory.findOrder(String.valueOf(orderId));
  }

  /** The instrument of a contract: the one known by its id, else looked up at the gateway. */
  private MWInstrument instrumentOf(Contract c)
  {
    MWInstrument instr = MWInstrument.get(service.getServiceType(), String.valueOf(c.conid()));
    if (instr == null)
      instr = service.findInstrument(c.localSymbol(), ContractMapper.toInstrumentType(c.secType()), c.currency(), c.exchange());
    return instr == null ? null : MWInstrument.create(instr);
  }

  @Override
  public void openOrder(int orderId, Contract contract, Order order, String status)
  {
    worker.execute(() -> onOpenOrder(orderId, contract, order));
  }

  /**
   * An order the program does not know yet (placed in an earlier session) is made from the gateway's;
   * a known one takes the gateway's quantity and prices, and a change of them is told as a modify.
   */
  private void onOpenOrder(int orderId, Contract contract, Order order)
  {
    MWOrder o = findOrder(orderId);
    boolean isNew = o == null;
    if (isNew) {
      MWInstrument instr = instrumentOf(contract);
      if (instr == null) return;
      OrderType type = OrderType.MKT;
      for (OrderType t : OrderType.values())
        if (t.name().equals(order.orderType())) type = t;
      OrderAction action = "BUY".equals(order.action()) ? OrderAction.BUY : "SHORT".equals(order.action()) ? OrderAction.SHORT : OrderAction.SELL;
      o = new MWOrder(order.account(), String.valueOf(orderId), LiveTicker.get(instr), action, type);
      o.setIBOrderId(orderId);
      o.setClientId(String.valueOf(order.clientId()));
      o.setOCAId(CollectionUtil.isBlank(order.ocaGroup()) ? null : order.ocaGroup());
      if (order.parentId() != 0) o.setParentId(String.valueOf(order.parentId()));
      for (TIF t : TIF.values())
        if (t.name().equals(order.tif())) o.setTif(t);
    }
    boolean changed = o.getQuantity() != Math.round(order.totalQuantity()) || o.getLimitPrice() != (float)order.lmtPrice()
        || o.getAuxPrice() != (float)order.auxPrice();
    o.setPermanentId(String.valueOf(order.permId()));
    o.setQuantity(order.totalQuantity());
    o.setLimitPrice((float)order.lmtPrice());
    o.setAuxPrice((float)order.auxPrice());
    o.discardChanges();
    if (isNew) {
      o.setStatus(OrderStatus.SUBMITTED);
      OrderDirectory.createOrder(o);
    }
    else if (changed) OrderDirectory.orderModified(o.getOrderId());
  }

  @Override
  public void orderStatus(int orderId, String status, double filled, double remaining, double avgFillPrice, int permId, int parentId, double lastFillPrice, int clientId)
  {
    worker.execute(() -> onOrderStatus(orderId, status, filled, remaining, avgFillPrice, lastFillPrice));
  }

  private static OrderStatus toStatus(String status)
  {
    switch (status) {
      case "PendingSubmit": return OrderStatus.PENDING_SUBMIT;
      case "PreSubmitted": return OrderStatus.PRE_SUBMITTED;
      case "PendingCancel": return OrderStatus.PENDING_CANCEL;
      case "Filled": return OrderStatus.FILLED;
      case "Cancelled": case "ApiCancelled": return OrderStatus.CANCELED;
      case "Inactive": return OrderStatus.INACTIVE;
      default: return OrderStatus.SUBMITTED;
    }
  }

  /** Moves the order to its state at the gateway, tells the program, and wakes the service's waiter. */
  private void onOrderStatus(int orderId, String status, double filled, double remaining, double avgFillPrice, double lastFillPrice)
  {
    MWOrder o = findOrder(orderId);
    if (o == null) return;
    OrderStatus st = toStatus(status);
    if (remaining > 0 && filled > 0) st = OrderStatus.PARTIALLY_FILLED;
    boolean changed = st != o.getStatus() || filled != o.getFilled();
    o.setFilled(filled);
    o.setRemaining(remaining);
    if (avgFillPrice > 0) o.setAvgFillPrice((float)avgFillPrice);
    if (lastFillPrice > 0) o.setLastFillPrice((float)lastFillPrice);
    if (changed) {
      if (st == OrderStatus.FILLED) {
        o.setLastFillTime(service.getAdjustedTime());
        OrderDirectory.orderFilled(o);
      }
      else if (st == OrderStatus.CANCELED) OrderDirectory.cancelOrder(o.getOrderId());
      else {
        o.setStatus(st);
        OrderDirectory.orderModified(o.getOrderId());
      }
    }
    synchronized (service.ordersById) {
      service.ordersById.remove(o.getOrderId());
    }
    wake(o);
  }

  @Override
  public void openOrderEnd()
  {
    worker.execute(() -> wake(lock));
  }

  @Override
  public void execDetails(int reqId, Contract contract, Execution execution)
  {
    worker.execute(() -> onExecution(contract, execution));
  }

  /** A fill joins the trade history once. */
  private void onExecution(Contract contract, Execution x)
  {
    MWInstrument instr = instrumentOf(contract);
    if (instr == null || TradeHistoryDirectory.exists(instr, x.acctNumber(), x.execId())) return;
    long time = service.parseTime(x.time(), new SimpleDateFormat("yyyyMMdd HH:mm:ss z"));
    OrderAction action = "BOT".equals(x.side()) ? OrderAction.BUY : OrderAction.SELL;
    TradeHistoryDirectory.register(instr, x.execId(), service.getUsername2(), x.acctNumber(), String.valueOf(x.permId()), null,
        String.valueOf(x.orderId()), time, contract.exchange(), action, (float)x.shares(), (float)x.price(), 0.0, true, 0.0);
  }

  @Override
  public void execDetailsEnd(int reqId)
  {
    worker.execute(() -> {
      RequestContext rc = RequestContext.get(reqId);
      if (rc != null) release(rc);
    });
  }

  @Override
  public void position(String account, Contract contract, double pos, double avgCost)
  {
    worker.execute(() -> onPosition(account, contract, pos, avgCost));
  }

  /** One position an account and contract, with the day's realised P&L; a flat one leaves the open positions. */
  private void onPosition(String account, Contract contract, double pos, double avgCost)
  {
    MWInstrument instr = instrumentOf(contract);
    if (instr == null) return;
    String id = account + ":" + contract.conid();
    Position p = PositionDirectory.find(id);
    boolean isNew = p == null;
    if (isNew) {
      if (pos == 0) return;
      p = new Position(id, account, id, LiveTicker.get(instr), true);
    }
    p.setQuantity(Math.round(pos));
    p.setAvgPrice((float)avgCost);
    p.setPnl(realizedToday(instr, account));
    p.updateUnrealizedPnL();
    p.updateMarketValue();
    if (isNew) PositionDirectory.created(p);
    else if (pos == 0) PositionDirectory.remove(p);
    else PositionDirectory.updated(p);
  }

  /** The realised P&L of the day's trades of an account in an instrument, from the trade history: a position message carries none. */
  private static double realizedToday(MWInstrument instr, String account)
  {
    long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    double pl = 0;
    for (TradeHistory t : TradeHistoryDirectory.getByInstrument(instr))
      if (account.equals(t.getAccountId()) && t.getExecTime() >= today) pl += t.getPnl();
    return pl;
  }

  @Override
  public void positionEnd()
  {
    worker.execute(service::resetAll);
  }

  /** The ledger's values of an account: cash, net liquidation, realised and open P&L. */
  @Override
  public void accountSummary(int reqId, String account, String tag, String value, String currency)
  {
    Account a = service.getAccount(account);
    if (a == null || !CollectionUtil.isNumeric(value)) return;
    double v = Double.parseDouble(value);
    if (!CollectionUtil.isBlank(currency) && !currency.equals(a.getCurrency())) a.setBaseCurrency(currency);
    switch (tag) {
      case "CashBalance":
        a.setCashBalance(v);
        a.setBalance(v);
        break;
      case "NetLiquidationByCurrency":
        a.setNetLiquidationValue(v);
        a.setEquity(v);
        break;
      case "RealizedPnL":
        a.setClosed(v);
        a.setSessionPL(v);
        break;
      case "UnrealizedPnL":
        a.setOpen(v);
        a.setUnrealizedPL(v);
        break;
      default: break;
    }
  }

  @Override
  public void accountSummaryEnd(int reqId)
  {
    wake(InteractiveBrokersService.ACCOUNT_SUMMARY_KEY.intern());
    service.resetAll();
  }
}
