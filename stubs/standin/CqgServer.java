package standin;

import WebAPI_1.Webapi1.AccountsReport;
import WebAPI_1.Webapi1.Balance;
import WebAPI_1.Webapi1.Brokerage;
import WebAPI_1.Webapi1.CancelOrder;
import WebAPI_1.Webapi1.ClientMsg;
import WebAPI_1.Webapi1.CollateralStatus;
import WebAPI_1.Webapi1.CompoundOrder;
import WebAPI_1.Webapi1.CompoundOrderEntry;
import WebAPI_1.Webapi1.CompoundOrderStructure;
import WebAPI_1.Webapi1.CompoundOrderStructureEntry;
import WebAPI_1.Webapi1.ContractMetadata;
import WebAPI_1.Webapi1.InformationReport;
import WebAPI_1.Webapi1.InformationRequest;
import WebAPI_1.Webapi1.LastStatementBalancesReport;
import WebAPI_1.Webapi1.LoggedOff;
import WebAPI_1.Webapi1.Logon;
import WebAPI_1.Webapi1.LogonResult;
import WebAPI_1.Webapi1.MarketDataSubscription;
import WebAPI_1.Webapi1.MarketDataSubscriptionStatus;
import WebAPI_1.Webapi1.MarketValues;
import WebAPI_1.Webapi1.MatchedTrade;
import WebAPI_1.Webapi1.ModifyOrder;
import WebAPI_1.Webapi1.OpenPosition;
import WebAPI_1.Webapi1.Order;
import WebAPI_1.Webapi1.OrderRequest;
import WebAPI_1.Webapi1.OrderRequestReject;
import WebAPI_1.Webapi1.OrderStatus;
import WebAPI_1.Webapi1.PositionStatus;
import WebAPI_1.Webapi1.PurchaseAndSalesGroup;
import WebAPI_1.Webapi1.RealTimeMarketData;
import WebAPI_1.Webapi1.SalesSeries;
import WebAPI_1.Webapi1.ServerMsg;
import WebAPI_1.Webapi1.SymbolResolutionReport;
import WebAPI_1.Webapi1.TimeAndSalesReport;
import WebAPI_1.Webapi1.TimeAndSalesRequest;
import WebAPI_1.Webapi1.TimeBar;
import WebAPI_1.Webapi1.TimeBarReport;
import WebAPI_1.Webapi1.TimeBarRequest;
import WebAPI_1.Webapi1.TradeSnapshotCompletion;
import WebAPI_1.Webapi1.TradeSubscription;
import WebAPI_1.Webapi1.TradeSubscriptionStatus;
import WebAPI_1.Webapi1.TransactionStatus;
import google.protobuf.TimestampProto.Timestamp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;

/**
 * Stand-in for the CQG web API server (wss://api.cqg.com, wss://demoapi.cqg.com), which can't be had here: a
 * websocket server on this machine speaking the protobuf messages of stubs/proto/WebAPI/webapi_1.proto (one
 * ClientMsg or ServerMsg a binary frame) that cqg.service.CqgService sends and reads, every answer computed
 * from the shared market (standin.Market). Plain ws://, no TLS.
 * - Logon with the market's users; a wrong password gets a LogonResult with a non-zero code. Every time
 *   field is milliseconds since the logon's base time (the day's start, UTC); prices are integer ticks of the
 *   contract's correct_price_scale (its tick size). A contract's tick_value is a tick's value, but a forex
 *   pair's is a tenth of its value per 1.0 of price and unit, which the connector takes ten of (a pip of ten ticks).
 * - Symbol resolution: the market's symbol, with or without the contract symbol's prefix ("S." stocks,
 *   indices and crypto, "X." forex, "F." futures, "C."/"P." options); contract id is Instrument.id().
 * - Market data subscriptions (level 3, 4 with depth, 0 off): a snapshot, then the market's trades and
 *   quotes as they step. Time bars (daily, 1-minute) and time and sales (the market's trades).
 * - Accounts (ids numbered 1, 2... in the order the users' accounts are met; names are the market's ids),
 *   their last statement balance (the starting cash), and a trade subscription: the orders, positions
 *   (average price, each closing fill a purchase and sales group) and collateral, then their changes.
 * - Orders placed, modified and cancelled in the market; the order id is the market's, the chain id too
 *   (a held child's chain id is its own until placed). A compound order of type 2 (one cancels others) puts
 *   all its orders in the market and cancels the rest when one fills; of type 1 (one sends others) it puts
 *   the first, holds the others (status 9, suspended) and puts them when the first fills, or cancels them
 *   with it. A trailing stop (a stop with exec instruction 4) trails by its trail_offset, its stop price the first stop. Logoff answers LoggedOff and closes.
 * Everything runs on one thread of its own, in the order it came: requests, and the market's changes.
 * Run it with: mvn -q exec:java -Dexec.mainClass=standin.CqgServer -Dexec.args="[bars file] [port]"
 */
public class CqgServer extends LoopbackWebSocketServer
{
  public static final int DEFAULT_PORT = 8742;

  /** A session's state: who logged on, the base of its times, what it subscribed to. */
  private static class Session
  {
    Market.User user;
    long base;
    final Map<Integer, Integer> levels = new HashMap<>(); // contract id -> market data level
    boolean trades;
  }

  /** An order the server was asked for: its chain id, the order as sent, and what hangs on it. */
  private static class Entry
  {
    String chain, marketId, account;
    int accountId;
    Market.Instrument instrument;
    Order order; // as sent, its client id, quantity and prices kept up to date
    CompoundOrderStructure structure;
    boolean held, cancelled;
    final List<Entry> released = new ArrayList<>(); // put in the market when this fills (one sends others)
    final List<Entry> peers = new ArrayList<>(); // cancelled when this fills (one cancels others)
  }

  private static final DateTimeFormatter BASE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

  private final ExecutorService worker = Executors.newSingleThreadExecutor(Plumbing.daemons("CQG stand-in"));
  private final Map<String, Integer> accountIds = new LinkedHashMap<>();
  private final Map<String, Entry> entries = new HashMap<>(); // by chain id
  private final Map<String, Entry> byMarketId = new HashMap<>();
  private int nextChain = 1;

  private CqgServer(Market market, int port)
  {
    super(market, port);
  }

  /** Serves the market on the port (0 picks a free one), once it listens. */
  public static CqgServer start(Market market, int port) throws InterruptedException
  {
    CqgServer s = new CqgServer(market, port);
    s.listen();
    return s;
  }

  public void close() throws InterruptedException
  {
    market.removeListener(this);
    stop(1000);
    worker.shutdownNow();
  }

  public static void main(String[] args) throws IOException, InterruptedException
  {
    Market market = Market.fromArgs(args);
    market.start();
    CqgServer s = start(market, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
    System.out.println("CQG stand-in on ws://localhost:" + s.getPort());
  }

  //**************************************************************************
  // The websocket
  //**************************************************************************

  @Override
  public void onOpen(WebSocket conn, ClientHandshake handshake) { conn.setAttachment(new Session()); }

  @Override
  public void onMessage(WebSocket conn, String message) { }

  @Override
  public void onMessage(WebSocket conn, ByteBuffer bytes)
  {
    try {
      ClientMsg msg = ClientMsg.parseFrom(bytes);
      worker.execute(() ->
      {
        try { handle(conn, msg); }
        catch (RuntimeException e) { e.printStackTrace(); }
      });
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void send(WebSocket conn, ServerMsg.Builder msg)
  {
    if (conn.isOpen()) conn.send(msg.build().toByteArray());
  }

  private void handle(WebSocket conn, ClientMsg msg)
  {
    Session s = conn.getAttachment();
    if (msg.hasLogon()) logon(conn, s, msg.getLogon());
    if (s.user == null) return;
    if (msg.hasLogoff()) {
      send(conn, ServerMsg.newBuilder().setLoggedOff(LoggedOff.newBuilder().setTextMessage("Logged off")));
      conn.close();
      return;
    }
    for (InformationRequest r : msg.getInformationRequestList()) information(conn, s, r);
    for (MarketDataSubscription r : msg.getMarketDataSubscriptionList()) marketData(conn, s, r);
    for (TimeBarRequest r : msg.getTimeBarRequestList()) timeBars(conn, s, r);
    for (TimeAndSalesRequest r : msg.getTimeAndSalesRequestList()) timeAndSales(conn, s, r);
    for (TradeSubscription r : msg.getTradeSubscriptionList()) {
      s.trades = r.getSubscribe();
      if (s.trades) tradeSnapshot(conn, s);
    }
    for (OrderRequest r : msg.getOrderRequestList()) order(conn, s, r);
  }

  private void logon(WebSocket conn, Session s, Logon logon)
  {
    Market.User user = market.login(logon.getUserName(), logon.getPassword());
    LogonResult.Builder r = LogonResult.newBuilder();
    if (user == null) r.setResultCode(103).setTextMessage("Wrong user name or password");
    else {
      s.user = user;
      s.base = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
      for (String a : user.accounts()) accountIds.putIfAbsent(a, accountIds.size() + 1);
      r.setResultCode(0).setBaseTime(BASE_TIME.format(Instant.ofEpochMilli(s.base))).setSessionToken(Long.toHexString(System.nanoTime()));
    }
    send(conn, ServerMsg.newBuilder().setLogonResult(r));
  }

  //**************************************************************************
  // Contracts and market data
  //**************************************************************************

  private static String prefix(Market.Instrument i)
  {
    switch (i.type()) {
      case FUTURE: return "F.";
      case FOREX: return "X.";
      case OPTION: return "C".equalsIgnoreCase(i.right()) ? "C." : "P.";
      default: return "S.";
    }
  }

  private static long ticks(Market.Instrument i, double price) { return Math.round(price / i.tickSize()); }

  private static double price(Market.Instrument i, long ticks) { return ticks * i.tickSize(); }

  private static Timestamp timestamp(long millis)
  {
    return Timestamp.newBuilder().setSeconds(Math.floorDiv(millis, 1000)).setNanos((int) Math.floorMod(millis, 1000) * 1000000).build();
  }

  /** The market's symbol, or the part after the contract symbol's prefix. */
  private Market.Instrument resolve(String symbol)
  {
    Market.Instrument i = market.instrument(symbol);
    if (i == null && symbol.indexOf('.') > 0) i = market.instrument(symbol.substring(symbol.indexOf('.') + 1));
    if (i == null && symbol.indexOf('.') > 0) i = market.instrument(symbol.substring(symbol.lastIndexOf('.') + 1));
    return i;
  }

  private ContractMetadata contract(Session s, Market.Instrument i)
  {
    String group = i.type() == Market.Type.OPTION && i.underlying() != null ? "F." + i.underlying() : prefix(i) + i.symbol();
    ContractMetadata.Builder c = ContractMetadata.newBuilder().setContractId(i.id()).setContractSymbol(prefix(i) + i.symbol())
        .setInstrumentGroupName(group).setCurrency(i.currency()).setTickSize(i.tickSize())
        .setTickValue(i.type() == Market.Type.FOREX ? i.pointValue() / 10 : i.tickSize() * i.pointValue()).setCorrectPriceScale(i.tickSize())
        .setDescription(i.type() == Market.Type.OPTION ? i.name() + " at " + ticks(i, i.strike()) : i.name());
    if (i.expiry() != null) c.setLastTradingDate(i.expiry().atStartOfDay(market.zone()).toInstant().toEpochMilli() - s.base);
    return c.build();
  }

  private void information(WebSocket conn, Session s, InformationRequest r)
  {
    InformationReport.Builder report = InformationReport.newBuilder().setId(r.getId()).setStatusCode(0);
    if (r.hasSymbolResolutionRequest()) {
      Market.Instrument i = resolve(r.getSymbolResolutionRequest().getSymbol());
      if (i == null) report.setStatusCode(104).setTextMessage("Symbol not found: " + r.getSymbolResolutionRequest().getSymbol());
      else report.setSymbolResolutionReport(SymbolResolutionReport.newBuilder().setContractMetadata(contract(s, i)));
    }
    if (r.hasAccountsRequest()) {
      SalesSeries.Builder series = SalesSeries.newBuilder();
      for (String a : s.user.accounts())
        series.addAccount(WebAPI_1.Webapi1.Account.newBuilder().setAccountId(accountIds.get(a)).setName(a));
      report.setAccountsReport(AccountsReport.newBuilder().addBrokerage(Brokerage.newBuilder().setName("Stand-in").addSalesSeries(series)));
    }
    ServerMsg.Builder msg = ServerMsg.newBuilder();
    if (r.hasLastStatementBalancesRequest()) {
      // a report an account: the connector applies only the largest balance of a report
      for (String a : s.user.accounts()) {
        Market.Account acct = market.account(a);
        double commission = 0;
        for (Market.Execution e : market.executions(a)) commission += e.commission();
        double statement = acct.cash() - acct.realizedPnl() + commission;
        msg.addInformationReport(InformationReport.newBuilder().setId(r.getId()).setStatusCode(0).setLastStatementBalancesReport(
            LastStatementBalancesReport.newBuilder().addBalance(Balance.newBuilder().setAccountId(accountIds.get(a)).setCurrency(acct.currency())
            .setBalance(statement).setTotalValue(acct.equity()).setOte(acct.openPnl()).setUpl(acct.openPnl()).setCashExcess(acct.cash()))));
      }
    }
    send(conn, msg.addInformationReport(report));
  }

  private void marketData(WebSocket conn, Session s, MarketDataSubscription r)
  {
    Market.Instrument i = market.instrument(r.getContractId());
    MarketDataSubscriptionStatus.Builder status = MarketDataSubscriptionStatus.newBuilder().setContractId(r.getContractId());
    if (i == null) {
      send(conn, ServerMsg.newBuilder().addMarketDataSubscriptionStatus(status.setStatusCode(104).setTextMessage("Unknown contract")));
      return;
    }
    if (r.getLevel() == 0) s.levels.remove(i.id());
    else s.levels.put(i.id(), r.getLevel());
    ServerMsg.Builder msg = ServerMsg.newBuilder().addMarketDataSubscriptionStatus(status.setStatusCode(0));
    Market.Quote q = market.quote(i.symbol());
    if (r.getLevel() != 0 && q != null) {
      RealTimeMarketData.Builder data = RealTimeMarketData.newBuilder().setContractId(i.id()).setIsSnapshot(true);
      // The trade first: the client posts the quotes after it with the day's values.
      data.addQuote(WebAPI_1.Webapi1.Quote.newBuilder().setType(0).setPrice(ticks(i, q.last())).setVolume(q.lastSize()).setQuoteUtcTime(q.time() - s.base));
      quotes(data, s, i, q, r.getLevel());
      data.addMarketValues(MarketValues.newBuilder().setOpenPrice(ticks(i, q.open())).setHighPrice(ticks(i, q.high()))
          .setLowPrice(ticks(i, q.low())).setYesterdayClose(ticks(i, q.prevClose())).setTotalVolume(q.volume()));
      msg.addRealTimeMarketData(data);
    }
    send(conn, msg);
  }

  /** Best bid (1) and ask (2), then with level 4 the ask (3) and bid (4) levels. */
  private static void quotes(RealTimeMarketData.Builder data, Session s, Market.Instrument i, Market.Quote q, int level)
  {
    long t = q.time() - s.base;
    data.addQuote(WebAPI_1.Webapi1.Quote.newBuilder().setType(1).setPrice(ticks(i, q.bid())).setVolume(q.bidSize()).setQuoteUtcTime(t));
    data.addQuote(WebAPI_1.Webapi1.Quote.newBuilder().setType(2).setPrice(ticks(i, q.ask())).setVolume(q.askSize()).setQuoteUtcTime(t));
    if (level < 4) return;
    for (Market.Level l : q.asks()) data.addQuote(WebAPI_1.Webapi1.Quote.newBuilder().setType(3).setPrice(ticks(i, l.price())).setVolume(l.size()).setQuoteUtcTime(t));
    for (Market.Level l : q.bids()) data.addQuote(WebAPI_1.Webapi1.Quote.newBuilder().setType(4).setPrice(ticks(i, l.price())).setVolume(l.size()).setQuoteUtcTime(t));
  }

  private void timeBars(WebSocket conn, Session s, TimeBarRequest r)
  {
    Market.Instrument i = market.instrument(r.getTimeBarParameters().getContractId());
    TimeBarReport.Builder report = TimeBarReport.newBuilder().setRequestId(r.getRequestId()).setIsReportComplete(true);
    int unit = r.getTimeBarParameters().getBarUnit();
    if (i == null) report.setStatusCode(104).setTextMessage("Unknown contract");
    else if (unit != 6 && unit != 8) report.setStatusCode(101).setTextMessage("Bar unit not served: " + unit);
    else {
      long from = s.base + r.getTimeBarParameters().getFromUtcTime(), to = s.base + r.getTimeBarParameters().getToUtcTime();
      for (Market.Bar b : market.bars(i.symbol(), unit == 6 ? Market.Unit.DAY : Market.Unit.MINUTE, 1, from, to))
        report.addTimeBar(TimeBar.newBuilder().setBarUtcTime(b.time() - s.base).setOpenPrice(ticks(i, b.open())).setHighPrice(ticks(i, b.high()))
            .setLowPrice(ticks(i, b.low())).setClosePrice(ticks(i, b.close())).setVolume(b.volume()));
    }
    send(conn, ServerMsg.newBuilder().addTimeBarReport(report));
  }

  private void timeAndSales(WebSocket conn, Session s, TimeAndSalesRequest r)
  {
    Market.Instrument i = market.instrument(r.getTimeAndSalesParameters().getContractId());
    TimeAndSalesReport.Builder report = TimeAndSalesReport.newBuilder().setRequestId(r.getRequestId()).setIsReportComplete(true);
    if (i == null) report.setResultCode(104).setTextMessage("Unknown contract");
    else {
      long from = s.base + r.getTimeAndSalesParameters().getFromUtcTime(), to = s.base + r.getTimeAndSalesParameters().getToUtcTime();
      for (Market.Trade t : market.trades(i.symbol(), from, to))
        report.addQuote(WebAPI_1.Webapi1.Quote.newBuilder().setType(0).setPrice(ticks(i, t.price())).setVolume(t.size()).setQuoteUtcTime(t.time() - s.base));
    }
    send(conn, ServerMsg.newBuilder().addTimeAndSalesReport(report));
  }

  //**************************************************************************
  // The market's changes, handed to the server's thread
  //**************************************************************************

  @Override
  public void onTrade(Market.Trade trade) { worker.execute(() -> realTime(trade.symbol(), null, trade)); }

  @Override
  public void onQuote(Market.Quote quote) { worker.execute(() -> realTime(quote.symbol(), quote, null)); }

  @Override
  public void onOrder(Market.Order order) { worker.execute(() -> orderChanged(order)); }

  @Override
  public void onFill(Market.Execution fill) { worker.execute(() -> filled(fill)); }

  private void realTime(String symbol, Market.Quote q, Market.Trade t)
  {
    Market.Instrument i = market.instrument(symbol);
    for (WebSocket conn : getConnections()) {
      Session s = conn.getAttachment();
      Integer level = s == null ? null : s.levels.get(i.id());
      if (level == null) continue;
      RealTimeMarketData.Builder data = RealTimeMarketData.newBuilder().setContractId(i.id());
      if (t != null) data.addQuote(WebAPI_1.Webapi1.Quote.newBuilder().setType(0).setPrice(ticks(i, t.price())).setVolume(t.size()).setQuoteUtcTime(t.time() - s.base));
      else quotes(data, s, i, q, level);
      send(conn, ServerMsg.newBuilder().addRealTimeMarketData(data));
    }
  }

  /** Sends each session subscribed to the account's trades the message made for it. */
  private void toTraders(String account, Function<Session, ServerMsg.Builder> msg)
  {
    for (WebSocket conn : getConnections()) {
      Session s = conn.getAttachment();
      if (s != null && s.trades && s.user != null && s.user.accounts().contains(account)) send(conn, msg.apply(s));
    }
  }

  private void tell(Entry e, Market.Order o, Market.Execution fill)
  {
    toTraders(e.account, s -> ServerMsg.newBuilder().addOrderStatus(status(s, e, o, fill)));
  }

  private void orderChanged(Market.Order o)
  {
    // A refused order is answered to its request (OrderRequestReject); a fill with its execution.
    if (o.status() == Market.Status.REJECTED || o.status() == Market.Status.FILLED) return;
    Entry e = entry(o);
    tell(e, o, null);
    if (o.status() == Market.Status.CANCELLED)
      for (Entry c : e.released) cancelHeld(c);
  }

  private void filled(Market.Execution fill)
  {
    Market.Order o = market.order(fill.orderId());
    Entry e = entry(o);
    tell(e, o, fill);
    toTraders(o.account(), s -> ServerMsg.newBuilder().addPositionStatus(position(s, o.account(), e.instrument)).addCollateralStatus(collateral(o.account())));
    for (Entry p : e.peers) {
      if (p.held) cancelHeld(p);
      else if (p.marketId != null) market.cancel(p.marketId);
    }
    for (Entry c : e.released) {
      if (!c.held || c.cancelled || put(c) == null) continue;
      tell(c, null, null); // refused by the market: cancelled
    }
  }

  //**************************************************************************
  // Orders
  //**************************************************************************

  /** The entry of a market order, made up for one the server did not put there. */
  private Entry entry(Market.Order o)
  {
    Entry e = byMarketId.get(o.id());
    if (e != null) return e;
    e = new Entry();
    e.chain = e.marketId = o.id();
    e.account = o.account();
    e.accountId = accountIds.computeIfAbsent(o.account(), a -> accountIds.size() + 1);
    e.instrument = market.instrument(o.symbol());
    int type = o.type() == Market.OrderType.MARKET ? 1 : o.type() == Market.OrderType.LIMIT ? 2 : o.type() == Market.OrderType.STOP || o.type() == Market.OrderType.TRAILING_STOP ? 3 : 4;
    e.order = Order.newBuilder().setAccountId(e.accountId).setContractId(e.instrument.id()).setClOrderId(o.tag() == null ? o.id() : o.tag())
        .setOrderType(type).setDuration(o.tif() == Market.Tif.GTC ? 2 : 1).setSide(o.side() == Market.Side.BUY ? 1 : 2)
        .setQty((int) Math.round(o.quantity())).setWhenUtcTimestamp(timestamp(o.time())).build();
    entries.put(e.chain, e);
    byMarketId.put(o.id(), e);
    return e;
  }

  /**
   * The entry's status: of its market order o (with the fill, if any), or, with o null, held (9) or
   * cancelled before it was put (7).
   */
  private OrderStatus.Builder status(Session s, Entry e, Market.Order o, Market.Execution fill)
  {
    Market.Instrument i = e.instrument;
    Order.Builder order = e.order.toBuilder();
    OrderStatus.Builder status = OrderStatus.newBuilder().setChainOrderId(e.chain).setAccountId(e.accountId).addContractMetadata(contract(s, i));
    if (e.structure != null) status.setCompoundOrderStructure(e.structure);
    if (o == null)
      return status.setOrderId(e.chain).setStatus(e.cancelled ? 7 : 9).setRemainingQty(e.cancelled ? 0 : e.order.getQty())
          .setStatusUtcTimestamp(timestamp(System.currentTimeMillis())).setOrder(order);

    int qty = (int) Math.round(o.quantity());
    order.setQty(qty);
    if (o.limitPrice() > 0) order.setLimitPrice(ticks(i, o.limitPrice()));
    if (o.stopPrice() > 0) order.setStopPrice(ticks(i, o.stopPrice()));
    boolean filled = o.status() == Market.Status.FILLED;
    int code = filled ? 8 : o.status() == Market.Status.CANCELLED ? 7 : o.status() == Market.Status.REJECTED ? 2 : 3;
    Timestamp time = timestamp(filled ? o.fillTime() : System.currentTimeMillis());
    status.setOrderId(o.id()).setStatus(code).setOrder(order).setFillQty(filled ? qty : 0)
        .setRemainingQty(o.status() == Market.Status.WORKING ? qty : 0).setStatusUtcTimestamp(time);
    if (filled) status.setAvgFillPrice(ticks(i, o.fillPrice()));
    TransactionStatus.Builder t = TransactionStatus.newBuilder().setStatus(code).setTransUtcTimestamp(time);
    if (o.reason() != null) t.setTextMessage(o.reason());
    if (fill != null)
      t.addTrade(WebAPI_1.Webapi1.Trade.newBuilder().setTradeId(fill.id()).setContractId(i.id()).setPrice(ticks(i, fill.price()))
          .setQty((int) Math.round(fill.quantity())).setSide(fill.side() == Market.Side.BUY ? 1 : 2).setTradeUtcTimestamp(timestamp(fill.time())));
    return status.addTransactionStatus(t);
  }

  private void reject(WebSocket conn, OrderRequest r, int code, String text)
  {
    send(conn, ServerMsg.newBuilder().addOrderRequestReject(OrderRequestReject.newBuilder().setRequestId(r.getRequestId()).setRejectCode(code).setTextMessage(text)));
  }

  private String account(Session s, int accountId)
  {
    for (String a : s.user.accounts()) if (accountIds.get(a) == accountId) return a;
    return null;
  }

  /** The entry of an order id the client names: a chain id, or the market's id. */
  private Entry find(String id)
  {
    Entry e = entries.get(id);
    return e != null ? e : byMarketId.get(id);
  }

  private void order(WebSocket conn, Session s, OrderRequest r)
  {
    String refused = null;
    if (r.hasNewOrder()) {
      Entry e = newEntry(s, r.getNewOrder().getOrder(), false, false);
      refused = e == null ? "Unknown account or contract" : put(e);
    }
    else if (r.hasNewCompoundOrder()) {
      List<Entry> all = new ArrayList<>();
      CompoundOrderStructure structure = compound(s, r.getNewCompoundOrder().getCompoundOrder(), false, all, new ArrayList<>());
      if (all.contains(null)) refused = "Unknown account or contract";
      else {
        for (Entry e : all) e.structure = structure;
        // The first order is put first: refused, the request gets the reject alone and its held orders are dropped untold.
        for (Entry e : all) if (!e.held && refused == null) refused = put(e);
        for (Entry e : all) if (e.held) { if (refused == null) tell(e, null, null); else e.cancelled = true; }
      }
    }
    else if (r.hasModifyOrder()) {
      ModifyOrder m = r.getModifyOrder();
      Entry e = find(m.getOrderId());
      if (e == null || e.cancelled || (!e.held && e.marketId == null)) refused = "Order " + m.getOrderId() + " not found";
      else {
        Order before = e.order;
        Order.Builder b = e.order.toBuilder().setClOrderId(m.getClOrderId());
        if (m.getQty() > 0) b.setQty(m.getQty());
        if (m.hasLimitPrice()) b.setLimitPrice(m.getLimitPrice());
        if (m.hasStopPrice()) b.setStopPrice(m.getStopPrice());
        if (m.hasDuration()) b.setDuration(m.getDuration());
        e.order = b.build();
        if (e.held) tell(e, null, null);
        else if (market.modify(e.marketId, m.getQty(), m.hasLimitPrice() ? price(e.instrument, m.getLimitPrice()) : 0,
            m.hasStopPrice() ? price(e.instrument, m.getStopPrice()) : 0) == null) {
          e.order = before;
          refused = "Order " + m.getOrderId() + " is not working";
        }
      }
    }
    else if (r.hasCancelOrder()) {
      Entry e = find(r.getCancelOrder().getOrderId());
      if (e != null && e.held && !e.cancelled) cancelHeld(e);
      else if (e == null || e.marketId == null || market.cancel(e.marketId) == null) refused = "Order " + r.getCancelOrder().getOrderId() + " is not working";
    }
    if (refused != null) reject(conn, r, 1, refused);
  }

  /**
   * An entry for the order, held or not, its chain id given now when named (a compound's orders, which
   * its structure names) else the market's id when put; null for an unknown account or contract.
   */
  private Entry newEntry(Session s, Order order, boolean held, boolean named)
  {
    String account = account(s, order.getAccountId());
    Market.Instrument i = market.instrument(order.getContractId());
    if (account == null || i == null) return null;
    Entry e = new Entry();
    e.account = account;
    e.accountId = order.getAccountId();
    e.instrument = i;
    e.order = order;
    e.held = held;
    if (named) {
      e.chain = "C" + nextChain++;
      entries.put(e.chain, e);
    }
    return e;
  }

  /**
   * Makes the entries of a compound order into all: held when the compound is, or when they follow the
   * first of a one-sends-others; adds to roots those that fill first (the first of a one-sends-others, all
   * of a one-cancels-others). Gives its structure, naming each order by chain id.
   */
  private CompoundOrderStructure compound(Session s, CompoundOrder c, boolean held, List<Entry> all, List<Entry> roots)
  {
    CompoundOrderStructure.Builder structure = CompoundOrderStructure.newBuilder().setType(c.getType()).setClCompoundId(c.getClCompoundId());
    List<List<Entry>> members = new ArrayList<>();
    for (CompoundOrderEntry ce : c.getCompoundOrderEntryList()) {
      boolean hold = held || (c.getType() == 1 && !members.isEmpty());
      List<Entry> first = new ArrayList<>();
      if (ce.hasOrder()) {
        Entry e = newEntry(s, ce.getOrder(), hold, true);
        all.add(e);
        if (e == null) return structure.build();
        first.add(e);
        structure.addCompoundOrderEntry(CompoundOrderStructureEntry.newBuilder().setChainOrderId(e.chain));
      }
      else structure.addCompoundOrderEntry(CompoundOrderStructureEntry.newBuilder().setCompoundOrderStructure(compound(s, ce.getCompoundOrder(), hold, all, first)));
      members.add(first);
    }
    if (c.getType() == 1 && !members.isEmpty()) {
      for (Entry e : members.get(0))
        for (List<Entry> m : members.subList(1, members.size())) e.released.addAll(m);
      roots.addAll(members.get(0));
    }
    else
      for (List<Entry> m : members) {
        roots.addAll(m);
        for (Entry e : m) for (List<Entry> other : members) if (other != m) e.peers.addAll(other);
      }
    return structure.build();
  }

  /** Puts the entry's order in the market; the reason it was refused, or null. */
  private String put(Entry e)
  {
    Order o = e.order;
    Market.OrderType type = o.getOrderType() == 1 ? Market.OrderType.MARKET : o.getOrderType() == 2 ? Market.OrderType.LIMIT
        : o.getOrderType() == 3 ? Market.OrderType.STOP : o.getOrderType() == 4 ? Market.OrderType.STOP_LIMIT : null;
    // a stop with exec instruction 4 trails by its offset in ticks, its stop price the first stop
    boolean trailing = type == Market.OrderType.STOP && o.getExecInstructionList().contains(4);
    if (trailing) type = Market.OrderType.TRAILING_STOP;
    e.held = false;
    Market.Order placed = market.place(e.account, e.instrument.symbol(), o.getSide() == 2 ? Market.Side.SELL : Market.Side.BUY, type, o.getQty(),
        o.hasLimitPrice() ? price(e.instrument, o.getLimitPrice()) : 0, o.hasStopPrice() ? price(e.instrument, o.getStopPrice()) : 0,
        trailing ? Math.abs(price(e.instrument, o.getTrailOffset())) : 0, o.getDuration() == 2 ? Market.Tif.GTC : Market.Tif.DAY, o.getClOrderId());
    if (placed.status() == Market.Status.REJECTED) {
      e.cancelled = true;
      return placed.reason();
    }
    e.marketId = placed.id();
    if (e.chain == null) {
      e.chain = placed.id();
      entries.put(e.chain, e);
    }
    byMarketId.put(placed.id(), e);
    return null;
  }

  private void cancelHeld(Entry e)
  {
    if (!e.held || e.cancelled) return;
    e.cancelled = true;
    tell(e, null, null);
    for (Entry c : e.released) cancelHeld(c);
  }

  //**************************************************************************
  // Positions and collateral
  //**************************************************************************

  private CollateralStatus.Builder collateral(String account)
  {
    Market.Account a = market.account(account);
    return CollateralStatus.newBuilder().setAccountId(accountIds.get(account)).setPurchasingPower(a.equity()).setTotalMargin(0);
  }

  /**
   * The account's position in the instrument, from its fills as the market counts them (average price;
   * a fill against the position closes at that average): the open quantity, and a purchase and sales
   * group for each closing fill.
   */
  private PositionStatus.Builder position(Session s, String account, Market.Instrument i)
  {
    PositionStatus.Builder p = PositionStatus.newBuilder().setAccountId(accountIds.get(account)).setContractId(i.id()).setContractMetadata(contract(s, i));
    double[] h = new double[2]; // quantity, average price
    long opened = 0;
    int group = 1;
    for (Market.Execution x : market.executions(account)) {
      if (!x.symbol().equals(i.symbol())) continue;
      double q = x.side() == Market.Side.BUY ? x.quantity() : -x.quantity(), held = h[0], average = h[1];
      double pnl = Market.net(h, q, x.price(), i.pointValue());
      if (held == 0) opened = x.time();
      else if (Math.signum(held) != Math.signum(q)) {
        double closed = Math.min(Math.abs(q), Math.abs(held));
        p.addPurchaseAndSalesGroup(PurchaseAndSalesGroup.newBuilder().setId(group++).setRealizedProfitLoss(pnl)
            .addMatchedTrade(MatchedTrade.newBuilder().setQty((int) Math.round(closed)).setIsShort(held < 0).setPrice(average).setTradeUtcTimestamp(timestamp(opened)))
            .addMatchedTrade(MatchedTrade.newBuilder().setQty((int) Math.round(closed)).setIsShort(held > 0).setPrice(x.price()).setTradeUtcTimestamp(timestamp(x.time()))));
        if (Math.abs(q) > Math.abs(held)) opened = x.time();
      }
    }
    p.addOpenPosition(OpenPosition.newBuilder().setId(i.id()).setQty((int) Math.round(Math.abs(h[0]))).setIsShort(h[0] < 0)
        .setPriceCorrect(h[1]).setTradeUtcTimestamp(timestamp(opened)));
    return p;
  }

  /** The orders, positions and collateral of the session's accounts, then the snapshot's end. */
  private void tradeSnapshot(WebSocket conn, Session s)
  {
    ServerMsg.Builder msg = ServerMsg.newBuilder().addTradeSubscriptionStatus(TradeSubscriptionStatus.newBuilder());
    for (String a : s.user.accounts()) {
      for (Market.Order o : market.orders(a)) {
        if (o.status() == Market.Status.REJECTED) continue;
        Market.Execution fill = null;
        for (Market.Execution x : market.executions(a)) if (x.orderId().equals(o.id())) fill = x;
        msg.addOrderStatus(status(s, entry(o), o, fill));
      }
      for (Entry e : entries.values()) if (e.held && !e.cancelled && e.account.equals(a)) msg.addOrderStatus(status(s, e, null, null));
      for (Market.Position p : market.positions(a)) {
        PositionStatus.Builder ps = position(s, a, market.instrument(p.symbol()));
        if (p.quantity() == 0) ps.clearOpenPosition(); // a flat position is told only by its closed groups
        msg.addPositionStatus(ps);
      }
      msg.addCollateralStatus(collateral(a));
    }
    msg.addTradeSnapshotCompletion(TradeSnapshotCompletion.newBuilder());
    send(conn, msg);
  }
}
