package standin;

import static standin.Plumbing.*;

import cityindex.CityIndexDefinition;

import com.melsanex.platform.service.InstrumentDef;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for City Index's trading API server (REST, JSON) and its push server, which can't be had here:
 * a front end over the shared market (standin.Market) on this machine, for the cityindex connector. Both
 * sides listen on one port (default 8747; the connector's server setting, server.FOREX, names it):
 * - REST under /TradingAPI/: session (login), useraccount/ClientAndTradingAccount, margin/ClientAccountMargin,
 *   order/activeorders, order/newtradeorder, order/newstoplimitorder, order/updatestoplimitorder,
 *   order/updatetradeorder, order/cancel, order/tradehistory, order/{id}, market/{id}/barhistorybetween,
 *   barhistoryafter, tickhistory and tickhistorybefore. Every request but the login needs the Session and
 *   UserName headers of a login. Markets are known by a MarketId: the one the connector's definition gives the
 *   symbol (cityindex.CityIndexDefinition), else the shared market's instrument id; a market of the definition that
 *   the file has no bars for has an empty history and no prices. Prices are the market's: BID
 *   one tick under the last price, ASK (Offer) one tick over it. A stop/limit order is a limit when its
 *   trigger is at or better than the quote, else a stop. A new entry's IfDone exits (a Limit and a Stop, at
 *   their TriggerPrice) are held, pending (StatusId 1) in its IfDone, until it fills, then placed in the
 *   market under the ids they were held with; cancelled if it ends unfilled; once placed, when one fills the
 *   other is cancelled. A modify of the entry changes its held exits. A stop (or a Stop exit) with a
 *   TrailingDistance and no trigger is a trailing stop at that distance, in points (a pip, ten ticks). OCO orders are refused.
 *   Positions are net per market (one open trade a market, known by the order that opened it).
 * - Push at /stream and /control, in the wire format of the stand-in push client (com.lightstreamer.ls_proxy.
 *   LSProxy): the user and the REST session token log in; items PRICE.{MarketId} (TickDate, Bid, Offer,
 *   Price, High, Low, Direction, AuditId), ORDERS (an account's order at each change, its Status by name) and
 *   CLIENTACCOUNTMARGIN (the user's accounts summed, when it changes).
 * Start it with: mvn -q exec:java -Dexec.mainClass=standin.CityIndexServer -Dexec.args="[bars file] [port]"
 */
public class CityIndexServer
{
  public static final int DEFAULT_PORT = 8747;

  private final Market market;
  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool(daemons("cityindex stand-in"));
  private final Map<String, Market.User> sessions = new ConcurrentHashMap<>(); // REST session token -> its user
  private final Map<String, Push> pushes = new ConcurrentHashMap<>(); // push session id -> its stream
  private final Map<String, String> marketIds = new HashMap<>(); // symbol -> MarketId
  private final Map<String, Market.Instrument> byMarketId = new HashMap<>();
  private final Set<String> listed = new HashSet<>(); // the definition's markets, with bars in the file or not
  /** Entries' IfDone exits by their ids (the entry's id as tag), held or placed; a placed one's id -> the market's ("" while placing). */
  private final Map<String, Market.Order> exits = new ConcurrentHashMap<>();
  private final Map<String, String> placed = new ConcurrentHashMap<>();
  private final AtomicInteger nextExit = new AtomicInteger(900001);
  private final Market.Listener exitListener = new Market.Listener()
  {
    @Override
    public void onOrder(Market.Order o) { release(o); }
  };

  private CityIndexServer(Market market, HttpServer server)
  {
    this.market = market;
    this.server = server;
    Map<String, String> defined = new HashMap<>();
    for (InstrumentDef def : new CityIndexDefinition().getInstruments()) {
      Market.Instrument i = market.instrument(def.getSymbol());
      if (i != null && def.getServiceId() != null) defined.put(i.symbol(), def.getServiceId());
      if (def.getServiceId() != null) listed.add(def.getServiceId());
    }
    for (Market.Instrument i : market.instruments()) {
      String id = defined.getOrDefault(i.symbol(), String.valueOf(i.id()));
      marketIds.put(i.symbol(), id);
      byMarketId.put(id, i);
    }
  }

  /** Serves the market on the port (0 picks a free one); the market's clock is the caller's to start. */
  public static CityIndexServer start(Market market, int port) throws IOException
  {
    HttpServer http = http(port);
    CityIndexServer s = new CityIndexServer(market, http);
    http.setExecutor(s.executor);
    http.createContext("/TradingAPI/", s::rest);
    http.createContext("/stream", s::stream);
    http.createContext("/control", s::control);
    market.addListener(s.exitListener);
    http.start();
    return s;
  }

  public int getPort() { return server.getAddress().getPort(); }

  /** The base URL to put in the server.FOREX setting. */
  public String getUrl() { return "http://localhost:" + getPort(); }

  public void stop()
  {
    for (Push p : pushes.values()) p.closed = true;
    market.removeListener(exitListener);
    server.stop(0);
    executor.shutdownNow();
  }

  public static void main(String[] args) throws IOException
  {
    Market market = Market.fromArgs(args);
    market.start();
    CityIndexServer s = start(market, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
    System.out.println("City Index stand-in serving on " + s.getUrl());
  }

  //**************************************************************************
  // REST
  //**************************************************************************

  private void rest(HttpExchange ex) throws IOException
  {
    int status = 200;
    JSONObject reply;
    try {
      String body = body(ex);
      JSONObject in = body.isBlank() ? new JSONObject() : new JSONObject(body);
      String path = ex.getRequestURI().getPath().substring("/TradingAPI/".length());
      Map<String, String> q = query(ex.getRequestURI().getRawQuery());
      if (path.equals("session")) reply = login(in);
      else reply = answer(path, q, in, user(ex));
    } catch (Refused r) {
      status = r.status;
      reply = new JSONObject().put("ErrorMessage", r.getMessage());
    } catch (RuntimeException e) {
      status = 400;
      reply = new JSONObject().put("ErrorMessage", String.valueOf(e.getMessage()));
    }
    send(ex, status, reply.toString(), "application/json");
  }

  private JSONObject login(JSONObject in)
  {
    Market.User u = market.login(in.str("UserName"), in.str("Password"));
    if (u == null) throw new Refused(401, "Invalid Username or Password");
    String token = UUID.randomUUID().toString();
    sessions.put(token, u);
    return new JSONObject().put("Session", token);
  }

  private Market.User user(HttpExchange ex)
  {
    Market.User u = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("Session")));
    if (u == null || !u.name().equals(ex.getRequestHeaders().getFirst("UserName"))) throw new Refused(401, "Session is not valid");
    return u;
  }

  private JSONObject answer(String path, Map<String, String> q, JSONObject in, Market.User u)
  {
    String[] p = path.split("/");
    switch (path) {
      case "useraccount/ClientAndTradingAccount": return accounts(u);
      case "margin/ClientAccountMargin": return margin(u);
      case "order/activeorders": return activeOrders(u);
      case "order/newtradeorder": return place(u, in, true);
      case "order/newstoplimitorder": return place(u, in, false);
      case "order/updatestoplimitorder":
      case "order/updatetradeorder": return modify(u, in);
      case "order/cancel": return cancel(u, in);
      case "order/tradehistory": return tradeHistory(u, q);
    }
    if (p.length == 2 && p[0].equals("order")) return order(u, p[1]);
    if (p.length == 3 && p[0].equals("market")) {
      Market.Instrument i = byMarketId.get(p[1]);
      if (i == null && listed.contains(p[1])) return new JSONObject().put(p[2].startsWith("bar") ? "PriceBars" : "PriceTicks", new JSONArray());
      if (i == null) throw new Refused(404, "Unknown market " + p[1]);
      if (p[2].startsWith("barhistory")) return bars(i, p[2], q);
      if (p[2].startsWith("tickhistory")) return ticks(i, p[2], q);
    }
    throw new Refused(404, "No such request: " + path);
  }

  private JSONObject accounts(Market.User u)
  {
    JSONArray list = new JSONArray();
    String currency = null;
    for (String id : u.accounts()) {
      Market.Account a = market.account(id);
      if (currency == null) currency = a.currency();
      list.put(new JSONObject().put("TradingAccountId", id).put("TradingAccountCode", id).put("TradingAccountStatus", "Open")
          .put("TradingAccountType", "CFD"));
    }
    return new JSONObject().put("ClientAccountId", u.name()).put("ClientAccountCurrency", currency).put("TradingAccounts", list);
  }

  /** The user's accounts summed; the market keeps no margin, so all of the equity is free. */
  private JSONObject margin(Market.User u)
  {
    double cash = 0, equity = 0, open = 0;
    String currency = null;
    for (String id : u.accounts()) {
      Market.Account a = market.account(id);
      cash += a.cash();
      equity += a.equity();
      open += a.openPnl();
      if (currency == null) currency = a.currency();
    }
    return new JSONObject().put("Cash", cash).put("Margin", equity).put("MarginIndicator", 0).put("NetEquity", equity)
        .put("OpenTradeEquity", open).put("TradableFunds", equity).put("PendingFunds", 0).put("TradingResource", equity)
        .put("TotalMarginRequirement", 0).put("CurrencyIsoCode", currency);
  }

  private JSONObject activeOrders(Market.User u)
  {
    JSONArray list = new JSONArray();
    for (String account : u.accounts()) {
      for (Market.Order o : market.orders(account)) {
        if (o.status() == Market.Status.WORKING) list.put(new JSONObject().put("StopLimitOrder", orderJson(o, null)));
      }
      Trades t = trades(account);
      for (Market.Position pos : market.positions(account)) {
        if (pos.quantity() == 0) continue;
        Market.Order opener = market.order(t.open.get(pos.symbol()));
        JSONObject json = common(opener).put("StatusId", 3).put("TypeId", 1).put("Quantity", Math.abs(pos.quantity()))
            .put("OriginalQuantity", Math.abs(pos.quantity())).put("Direction", pos.quantity() > 0 ? "BUY" : "SELL")
            .put("Price", pos.averagePrice()).put("RealisedPnl", pos.realizedPnl()).put("ExecutedDateTimeUtc", date(opener.fillTime()));
        list.put(new JSONObject().put("TradeOrder", json));
      }
    }
    return new JSONObject().put("ActiveOrders", list);
  }

  private Market.Order ownOrder(Market.User u, String id)
  {
    Market.Order o = exits.containsKey(id) && !placed.containsKey(id) ? exits.get(id) : market.order(placed.getOrDefault(id, id));
    if (o == null || !u.accounts().contains(o.account())) throw new Refused(404, "Unknown order " + id);
    return o;
  }

  private JSONObject order(Market.User u, String id)
  {
    Market.Order o = ownOrder(u, id);
    if (o.status() != Market.Status.FILLED) return new JSONObject().put("StopLimitOrder", orderJson(o, null));
    return new JSONObject().put("TradeOrder", orderJson(o, trades(o.account()).fills.get(o.id())));
  }

  private JSONObject place(Market.User u, JSONObject in, boolean market)
  {
    String account = in.str("TradingAccountId");
    if (!u.accounts().contains(account)) throw new Refused(400, "Unknown trading account " + account);
    if (!in.isEmpty("OcoOrder")) throw new Refused(400, "OCO orders are not served by this stand-in");
    Market.Instrument i = byMarketId.get(in.str("MarketId"));
    if (i == null) return new JSONObject().put("StatusReason", 3).put("Orders", new JSONArray());
    if (!(in.getDouble("Quantity", 0) > 0)) return new JSONObject().put("StatusReason", 8).put("Orders", new JSONArray());
    Market.Side side = "buy".equalsIgnoreCase(in.str("Direction")) ? Market.Side.BUY : Market.Side.SELL;
    Market.OrderType type = Market.OrderType.MARKET;
    double trigger = 0, trail = in.getDouble("TrailingDistance", 0) * point(i);
    ifDone(in);
    if (!market && trail > 0) type = Market.OrderType.TRAILING_STOP;
    else if (!market) {
      if (!(in.getDouble("TriggerPrice", 0) > 0)) throw new Refused(400, "No trigger price or trailing distance");
      trigger = in.getDouble("TriggerPrice");
      Market.Quote quote = this.market.quote(i.symbol());
      boolean limit = quote == null || (side == Market.Side.BUY ? trigger <= quote.ask() : trigger >= quote.bid());
      type = limit ? Market.OrderType.LIMIT : Market.OrderType.STOP;
    }
    Market.Tif tif = "GFD".equals(in.str("Applicability")) ? Market.Tif.DAY : Market.Tif.GTC;
    Market.Order o = this.market.place(account, i.symbol(), side, type, in.getDouble("Quantity"), type == Market.OrderType.LIMIT ? trigger : 0,
        type == Market.OrderType.STOP ? trigger : 0, trail, tif, null);
    if (o.status() == Market.Status.REJECTED) throw new Refused(400, o.reason());
    hold(o, in);
    return result(this.market.order(o.id()));
  }

  /** A point of a market's price, the unit of a trailing distance: a pip, ten ticks. */
  private static double point(Market.Instrument i)
  {
    return i.tickSize() * 10;
  }

  /** The exits of the request's IfDone pairs ("Limit" or "Stop" as key; a stop with a trailing distance trails). */
  private static List<JSONObject> ifDone(JSONObject in)
  {
    List<JSONObject> list = new ArrayList<>();
    for (JSONObject pair : in.isEmpty("IfDone") ? List.<JSONObject>of() : in.getObjList("IfDone")) {
      for (String key : new String[] { "Limit", "Stop" }) {
        JSONObject x = pair.obj(key);
        if (x == null) continue;
        if (!(x.getDouble("TriggerPrice", 0) > 0 || x.getDouble("TrailingDistance", 0) > 0)) throw new Refused(400, "No trigger price or trailing distance");
        list.add(x.put("key", key));
      }
    }
    return list;
  }

  /** Holds the entry's IfDone exits for its fill: new ones under new ids, held ones (by OrderId) as changed. */
  private void hold(Market.Order entry, JSONObject in)
  {
    for (JSONObject x : ifDone(in)) {
      String id = x.isEmpty("OrderId") ? String.valueOf(nextExit.getAndIncrement()) : x.str("OrderId");
      Market.Order h = exits.get(id);
      if (!x.isEmpty("OrderId") && (h == null || !entry.id().equals(h.tag()) || placed.containsKey(id))) continue;
      boolean limit = x.str("key").equals("Limit");
      double trigger = x.getDouble("TriggerPrice", 0), trail = x.getDouble("TrailingDistance", 0) * point(market.instrument(entry.symbol()));
      exits.put(id, new Market.Order(id, entry.account(), entry.symbol(), "buy".equalsIgnoreCase(x.str("Direction")) ? Market.Side.BUY : Market.Side.SELL,
          limit ? Market.OrderType.LIMIT : trail > 0 ? Market.OrderType.TRAILING_STOP : Market.OrderType.STOP, x.getDouble("Quantity"), limit ? trigger : 0, limit ? 0 : trigger,
          "GFD".equals(x.str("Applicability")) ? Market.Tif.DAY : Market.Tif.GTC, Market.Status.WORKING, 0, 0, System.currentTimeMillis(), entry.id(), null, trail));
    }
    release(market.order(entry.id())); // it may have filled at once
  }

  /** An entry done: its held exits are placed when it filled, else cancelled; a placed exit filled: the other is cancelled. */
  private void release(Market.Order o)
  {
    if (o.status() == Market.Status.FILLED && o.tag() != null && placed.containsKey(o.tag())) {
      for (Market.Order x : exits.values()) {
        if (!x.id().equals(o.tag()) && x.tag().equals(exits.get(o.tag()).tag())) daemon("cityindex exit", () -> market.cancel(placed.getOrDefault(x.id(), ""))).start();
      }
    }
    if (o.status() == Market.Status.WORKING) return;
    for (Market.Order h : exits.values()) {
      if (!o.id().equals(h.tag()) || placed.containsKey(h.id())) continue;
      if (o.status() != Market.Status.FILLED) ended(h);
      else if (placed.putIfAbsent(h.id(), "") == null) daemon("cityindex exit", () -> placed.put(h.id(),
          market.place(h.account(), h.symbol(), h.side(), h.type(), h.quantity(), h.limitPrice(), h.stopPrice(), h.trail(), h.tif(), h.id()).id())).start();
    }
  }

  /** A held exit cancelled, pushed as such. */
  private void ended(Market.Order h)
  {
    if (exits.remove(h.id()) == null) return;
    Market.Order c = new Market.Order(h.id(), h.account(), h.symbol(), h.side(), h.type(), h.quantity(), h.limitPrice(), h.stopPrice(), h.tif(),
        Market.Status.CANCELLED, 0, 0, h.time(), h.tag(), null, h.trail());
    for (Push p : pushes.values()) p.onOrder(c);
  }

  /** An order's id as the connector knows it: a placed exit's is the id it was held with. */
  private String idOf(Market.Order o)
  {
    return o.tag() != null && placed.containsKey(o.tag()) ? o.tag() : o.id();
  }

  private JSONObject modify(Market.User u, JSONObject in)
  {
    Market.Order o = ownOrder(u, in.str("OrderId"));
    double trigger = in.getDouble("TriggerPrice", 0);
    Market.Order m = market.modify(o.id(), in.getDouble("Quantity", 0), o.type() == Market.OrderType.LIMIT ? trigger : 0,
        o.type() == Market.OrderType.STOP ? trigger : 0, in.getDouble("TrailingDistance", 0) * point(market.instrument(o.symbol())));
    if (m == null) throw new Refused(400, "Order " + o.id() + " is not working");
    hold(m, in);
    return result(market.order(o.id()));
  }

  private JSONObject cancel(Market.User u, JSONObject in)
  {
    Market.Order o = ownOrder(u, in.str("OrderId"));
    if (exits.containsKey(o.id())) ended(o);
    else if (market.cancel(o.id()) == null) throw new Refused(400, "Order " + o.id() + " is not working");
    return new JSONObject().put("StatusReason", 1);
  }

  private JSONObject result(Market.Order o)
  {
    JSONObject order = new JSONObject().put("OrderId", Integer.parseInt(idOf(o))).put("Status", statusId(o, true)).put("StatusReason", 1)
        .put("IfDone", held(o));
    return new JSONObject().put("StatusReason", 1).put("Status", statusId(o, true)).put("OrderId", Integer.parseInt(idOf(o)))
        .put("Orders", new JSONArray().put(order));
  }

  private JSONObject tradeHistory(Market.User u, Map<String, String> q)
  {
    String account = q.get("TradingAccountId");
    if (!u.accounts().contains(account)) throw new Refused(400, "Unknown trading account " + account);
    long from = Long.parseLong(q.getOrDefault("from", "0")) * 1000L;
    int max = Integer.parseInt(q.getOrDefault("maxResults", "2000"));
    List<JSONObject> list = new ArrayList<>();
    for (Fill f : trades(account).fills.values()) {
      Market.Execution e = f.execution;
      if (e.time() < from) continue;
      String id = idOf(market.order(e.orderId()));
      list.add(new JSONObject().put("OrderId", id).put("MarketId", marketIds.get(e.symbol())).put("MarketName", e.symbol())
          .put("TradingAccountId", account).put("Price", e.price()).put("Quantity", e.quantity()).put("OriginalQuantity", e.quantity())
          .put("ExecutedDateTimeUtc", date(e.time())).put("Direction", e.side().name()).put("RealisedPnl", f.pnl)
          .put("OpeningOrderIds", f.opening ? new JSONArray().put(id) : new JSONArray()));
    }
    return new JSONObject().put("TradeHistory", new JSONArray(list.subList(Math.max(0, list.size() - max), list.size())));
  }

  /** What an order and a trade share. */
  private JSONObject common(Market.Order o)
  {
    return new JSONObject().put("OrderId", idOf(o)).put("MarketId", marketIds.get(o.symbol())).put("MarketName", o.symbol())
        .put("TradingAccountId", o.account()).put("Direction", o.side().name()).put("Applicability", o.tif() == Market.Tif.DAY ? "GFD" : "GTC")
        .put("CreatedDateTimeUTC", date(o.time())).put("IfDone", held(o));
  }

  /** The IfDone pair of an entry's held exits, each an order pending (StatusId 1) with the Status and StatusReason of a reply. */
  private JSONArray held(Market.Order entry)
  {
    JSONObject pair = new JSONObject();
    for (Market.Order h : exits.values()) {
      if (entry.id().equals(h.tag()) && !placed.containsKey(h.id()))
        pair.put(h.type() == Market.OrderType.LIMIT ? "Limit" : "Stop", orderJson(h, null).put("StatusId", 1).put("Status", 1).put("StatusReason", 1));
    }
    return pair.isEmpty() ? new JSONArray() : new JSONArray().put(pair);
  }

  /** An order; a filled one as the trade it made (fill given). */
  private JSONObject orderJson(Market.Order o, Fill fill)
  {
    int typeId = o.type() == Market.OrderType.MARKET ? 1 : o.type() == Market.OrderType.LIMIT ? 3 : 2;
    JSONObject json = common(o).put("StatusId", statusId(o, fill == null || fill.stillOpen)).put("TypeId", typeId)
        .put("TriggerPrice", o.type() == Market.OrderType.LIMIT ? o.limitPrice() : o.stopPrice()).put("TrailingDistance", o.trail() / point(market.instrument(o.symbol())))
        .put("Quantity", o.quantity()).put("OriginalQuantity", o.quantity()).put("Price", o.fillPrice()).put("RealisedPnl", 0);
    if (fill == null) return json;
    return json.put("Quantity", fill.stillOpen ? o.quantity() : 0).put("RealisedPnl", fill.pnl).put("ExecutedDateTimeUtc", date(o.fillTime()));
  }

  /** The trading API's StatusId: 2 accepted, 3 open (a trade), 4 rejected, 5 cancelled, 9 closed. */
  private static int statusId(Market.Order o, boolean stillOpen)
  {
    switch (o.status()) {
      case WORKING: return 2;
      case FILLED: return stillOpen ? 3 : 9;
      case REJECTED: return 4;
      default: return 5;
    }
  }

  private static String statusName(int statusId)
  {
    switch (statusId) {
      case 2: return "Accepted";
      case 3: return "Open";
      case 4: return "Rejected";
      case 5: return "Cancelled";
      default: return "Closed";
    }
  }

  /** A fill as a trade: its P/L, whether it opened or added to the position, and whether that position is open now. */
  private static class Fill
  {
    Market.Execution execution;
    double pnl;
    boolean opening, stillOpen;
    String run; // the order that opened the position it belongs to
  }

  /** An account's fills by order id, and the order that opened each open position by symbol. */
  private static class Trades
  {
    final Map<String, Fill> fills = new LinkedHashMap<>();
    final Map<String, String> open = new HashMap<>();
  }

  /** Walks the account's fills as the market nets them (average price), one position a symbol. */
  private Trades trades(String account)
  {
    Trades t = new Trades();
    Map<String, double[]> held = new HashMap<>(); // symbol -> quantity, average price
    for (Market.Execution e : market.executions(account)) {
      double[] h = held.computeIfAbsent(e.symbol(), s -> new double[2]);
      double q = e.side() == Market.Side.BUY ? e.quantity() : -e.quantity(), before = h[0];
      Fill f = new Fill();
      f.execution = e;
      boolean adds = before == 0 || Math.signum(before) == Math.signum(q);
      f.opening = adds || Math.abs(q) > Math.abs(before);
      f.pnl = Market.net(h, q, e.price(), market.instrument(e.symbol()).pointValue());
      if (f.opening && (before == 0 || !adds)) t.open.put(e.symbol(), e.orderId());
      if (h[0] == 0) t.open.remove(e.symbol());
      f.run = f.opening ? t.open.get(e.symbol()) : null;
      t.fills.put(e.orderId(), f);
    }
    for (Fill f : t.fills.values()) f.stillOpen = f.run != null && f.run.equals(t.open.get(f.execution.symbol()));
    return t;
  }

  private JSONObject bars(Market.Instrument i, String request, Map<String, String> q)
  {
    Market.Unit unit = Market.Unit.valueOf(q.getOrDefault("interval", "MINUTE").toUpperCase());
    int span = Integer.parseInt(q.getOrDefault("span", "1"));
    long from = Long.parseLong(q.getOrDefault("fromTimestampUTC", "0")) * 1000L;
    long to = request.equals("barhistoryafter") ? Long.MAX_VALUE : Long.parseLong(q.getOrDefault("toTimestampUTC", "0")) * 1000L;
    int max = Integer.parseInt(q.getOrDefault("maxResults", "4000"));
    double shift = shift(i, q);
    List<Market.Bar> bars = market.bars(i.symbol(), unit, span, from, to);
    JSONArray list = new JSONArray();
    for (Market.Bar b : bars.subList(Math.max(0, bars.size() - max), bars.size())) {
      list.put(new JSONObject().put("BarDate", date(b.time())).put("Open", b.open() + shift).put("High", b.high() + shift)
          .put("Low", b.low() + shift).put("Close", b.close() + shift));
    }
    return new JSONObject().put("PriceBars", list);
  }

  private JSONObject ticks(Market.Instrument i, String request, Map<String, String> q)
  {
    boolean before = request.equals("tickhistorybefore");
    long to = before ? Long.parseLong(q.getOrDefault("toTimestampUTC", "0")) * 1000L - 1 : Long.MAX_VALUE;
    int max = Integer.parseInt(q.getOrDefault(before ? "maxResults" : "PriceTicks", "4000"));
    double shift = shift(i, q);
    List<Market.Trade> trades = market.trades(i.symbol(), 0, to);
    JSONArray list = new JSONArray();
    for (Market.Trade t : trades.subList(Math.max(0, trades.size() - max), trades.size())) {
      list.put(new JSONObject().put("TickDate", date(t.time())).put("Price", t.price() + shift));
    }
    return new JSONObject().put("PriceTicks", list);
  }

  /** BID prices are a tick under the market's, ASK a tick over. */
  private static double shift(Market.Instrument i, Map<String, String> q)
  {
    return "ASK".equalsIgnoreCase(q.get("priceType")) ? i.tickSize() : -i.tickSize();
  }

  private static String date(long millis)
  {
    return "/Date(" + millis + ")/";
  }

  //**************************************************************************
  // Push
  //**************************************************************************

  /** A push session: its user, the items subscribed and the fields of each, and the lines to send. */
  private class Push implements Market.Listener
  {
    final String id = UUID.randomUUID().toString();
    final Market.User user;
    final Map<String, String[]> items = new ConcurrentHashMap<>();
    final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    final Map<String, Double> lastPrices = new ConcurrentHashMap<>();
    volatile boolean closed;
    volatile String lastMargin;

    Push(Market.User user) { this.user = user; }

    @Override
    public void onQuote(Market.Quote quote)
    {
      String item = "PRICE." + marketIds.get(quote.symbol());
      if (items.containsKey(item)) lines.add(update(item, priceValues(quote)));
    }

    @Override
    public void onOrder(Market.Order o)
    {
      if (items.containsKey("ORDERS") && user.accounts().contains(o.account())) lines.add(update("ORDERS", orderValues(o)));
    }

    Map<String, Object> priceValues(Market.Quote quote)
    {
      Double previous = lastPrices.put(quote.symbol(), quote.last());
      Map<String, Object> v = new LinkedHashMap<>();
      v.put("TickDate", date(quote.time()));
      v.put("Bid", quote.bid());
      v.put("Offer", quote.ask());
      v.put("Price", quote.last());
      v.put("High", quote.high());
      v.put("Low", quote.low());
      v.put("Direction", previous == null || quote.last() >= previous ? 1 : 0);
      v.put("AuditId", marketIds.get(quote.symbol()) + "-" + quote.time());
      return v;
    }

    Map<String, Object> orderValues(Market.Order o)
    {
      Map<String, Object> v = new LinkedHashMap<>();
      Market.Account a = market.account(o.account());
      v.put("OrderId", idOf(o));
      v.put("MarketId", marketIds.get(o.symbol()));
      v.put("ClientAccountId", user.name());
      v.put("TradingAccountId", o.account());
      v.put("CurrencyISO", a.currency());
      v.put("Direction", o.side().name());
      v.put("AutoRollover", false);
      v.put("ExecutionPrice", o.fillPrice());
      v.put("LastChangedTime", date(System.currentTimeMillis()));
      v.put("OpenPrice", o.fillPrice());
      v.put("OriginalQuantity", o.quantity());
      v.put("PositionMethodId", 1);
      v.put("Quantity", o.quantity());
      v.put("Type", o.type().name());
      v.put("Status", statusName(statusId(o, true)));
      v.put("ReasonId", o.status() == Market.Status.REJECTED ? 0 : 1);
      return v;
    }

    /** The margin line when it changed since the last one sent, else null. */
    String marginUpdate()
    {
      if (!items.containsKey("CLIENTACCOUNTMARGIN")) return null;
      JSONObject m = margin(user);
      Map<String, Object> v = new LinkedHashMap<>();
      for (String key : m.keySet()) v.put(key.equals("TradableFunds") ? "TradeableFunds" : key.equals("CurrencyIsoCode") ? "CurrencyISO" : key, m.get(key));
      String line = update("CLIENTACCOUNTMARGIN", v);
      if (line.equals(lastMargin)) return null;
      lastMargin = line;
      return line;
    }

    /** An UPDATE line of the fields subscribed. */
    String update(String item, Map<String, Object> values)
    {
      StringBuilder sb = new StringBuilder("UPDATE ").append(encode(item)).append(' ');
      String[] fields = items.get(item);
      for (String f : fields == null ? new String[0] : fields) {
        if (!values.containsKey(f)) continue;
        if (sb.charAt(sb.length() - 1) != ' ') sb.append('&');
        sb.append(encode(f)).append('=').append(encode(String.valueOf(values.get(f))));
      }
      return sb.toString();
    }
  }

  /** The stream: a push session's lines until the client goes or the server stops; the margin at most each second, a PROBE each idle one. */
  private void stream(HttpExchange ex) throws IOException
  {
    Map<String, String> q = query(ex.getRequestURI().getRawQuery());
    Market.User u = sessions.get(q.getOrDefault("password", ""));
    if (u == null || !u.name().equals(q.get("user"))) {
      send(ex, 401, "Invalid user or session", "text/plain");
      return;
    }
    Push p = new Push(u);
    pushes.put(p.id, p);
    market.addListener(p);
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    ex.sendResponseHeaders(200, 0);
    try (OutputStream out = ex.getResponseBody()) {
      String line = "SESSION " + p.id;
      long marginChecked = 0;
      while (!p.closed) {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        if (System.currentTimeMillis() - marginChecked >= 1000) {
          marginChecked = System.currentTimeMillis();
          String margin = p.marginUpdate();
          if (margin != null) out.write((margin + "\n").getBytes(StandardCharsets.UTF_8));
        }
        out.flush();
        line = p.lines.poll(1, TimeUnit.SECONDS);
        if (line == null) line = "PROBE";
      }
    } catch (IOException | InterruptedException e) {
      // the client went
    } finally {
      market.removeListener(p);
      pushes.remove(p.id);
    }
  }

  private void control(HttpExchange ex) throws IOException
  {
    Map<String, String> q = query(body(ex));
    Push p = pushes.get(q.getOrDefault("session", ""));
    if (p == null) {
      send(ex, 404, "Unknown push session", "text/plain");
      return;
    }
    String[] fields = q.getOrDefault("fields", "").split(",");
    for (String item : q.getOrDefault("items", "").split(",")) {
      if (!"add".equals(q.get("op"))) {
        p.items.remove(item);
        continue;
      }
      boolean price = item.startsWith("PRICE.") && byMarketId.containsKey(item.substring(6));
      if (!price && !item.equals("ORDERS") && !item.equals("CLIENTACCOUNTMARGIN") && !listed.contains(item.substring(item.indexOf('.') + 1))) {
        send(ex, 400, "Unknown item " + item, "text/plain");
        return;
      }
      p.items.put(item, fields);
      if (item.equals("CLIENTACCOUNTMARGIN")) p.lastMargin = null;
      synchronized (market) { // the snapshot is queued before the push of a later step, which holds the market
        Market.Quote quote = price ? market.quote(byMarketId.get(item.substring(6)).symbol()) : null;
        if (quote != null && "MERGE".equals(q.get("mode"))) p.lines.add(p.update(item, p.priceValues(quote)));
      }
    }
    send(ex, 200, "OK", "text/plain");
  }

  //**************************************************************************
  // HTTP
  //**************************************************************************

  private static String encode(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
