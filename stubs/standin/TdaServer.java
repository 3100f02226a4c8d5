package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

/**
 * Stand-in for TD Ameritrade's XML API server and its streamer, which can't be had here: a front end over
 * the shared market (standin.Market) on this machine, for the app.tda connector, over plain http on one port
 * (default 8743; the connector's server setting, server.TDA, names it).
 * - The API under /apps/100/: LogIn (a form POST of userid and password; the market's users), then with the
 *   session (";jsessionid=" in the path, or the cookie) StreamerInfo, MessageKey, SymbolLookup (the market's US
 *   stocks and indexes), OptionChain (its options of an underlying, as UNDERLYING_REST symbols), PriceHistory
 *   (bars in the binary form the connector reads; an unknown symbol answers 400), BalancesAndPositions,
 *   OrderStatus (open orders), EquityTrade and OptionTrade (an "~"-separated orderstring), EditOrder,
 *   OrderCancel, History (the fills) and LogOut; /apps/KeepAlive. Every answer is XML with result OK or FAIL.
 * - The streamer at /streamer (its host is what StreamerInfo names): a POST of the URL-encoded request, a
 *   prefix with the login's token then "|"-separated commands (S=service&C=SUBS&P=symbols&T=columns), answered
 *   by a binary stream that stays open: QUOTE and OPTION quotes at each step of the market, NYSE_BOOK, OPRA
 *   and TOTAL_VIEW books, NEWS stories, ACCT_ACTIVITY order messages (XML) for the login's accounts, and a
 *   heartbeat every second. S=NEWS&C=GET answers a symbol's news history and ends.
 * An order's activity caused by a request is streamed only after that request's answer (as the connector
 * matches the messages to the order ids the answers give).
 * Start it with: mvn -q exec:java -Dexec.mainClass=standin.TdaServer -Dexec.args="[bars file] [port]"
 */
public class TdaServer implements Market.Listener
{
  public static final int DEFAULT_PORT = 8743;

  private final Market market;
  private final HttpServer server;
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(Plumbing.daemons("tda stand-in timer"));
  private final Map<String, Session> sessions = new ConcurrentHashMap<>(); // session id -> login
  private final List<Stream> streams = new CopyOnWriteArrayList<>();
  private final Set<String> seen = ConcurrentHashMap.newKeySet(); // the ids of the orders heard of
  private final ThreadLocal<List<Runnable>> held = new ThreadLocal<>();

  private static class Session
  {
    String id, token, associated;
    Market.User user;
  }

  private TdaServer(Market market, HttpServer server)
  {
    this.market = market;
    this.server = server;
  }

  /** Serves the market on the port (0 picks a free one); the market's clock is the caller's to start. */
  public static TdaServer start(Market market, int port) throws IOException
  {
    HttpServer http = Plumbing.http(port);
    TdaServer s = new TdaServer(market, http);
    http.setExecutor(Executors.newCachedThreadPool(Plumbing.daemons("tda stand-in")));
    http.createContext("/apps/", s::api);
    http.createContext("/streamer", s::streamer);
    market.addListener(s);
    s.timer.scheduleAtFixedRate(s::heartbeat, 1, 1, TimeUnit.SECONDS);
    http.start();
    return s;
  }

  public int getPort() { return server.getAddress().getPort(); }

  /** The base URL to put in the server.TDA setting. */
  public String getUrl() { return "http://localhost:" + getPort(); }

  public void stop()
  {
    market.removeListener(this);
    for (Stream s : streams) s.close();
    timer.shutdownNow();
    server.stop(0);
  }

  public static void main(String[] args) throws IOException
  {
    Market market = Market.fromArgs(args);
    market.start();
    TdaServer s = start(market, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
    System.out.println("TD Ameritrade stand-in serving on " + s.getUrl());
  }

  //**************************************************************************
  // The XML API
  //**************************************************************************

  private void api(HttpExchange ex) throws IOException
  {
    try {
      String raw = ex.getRequestURI().getRawPath();
      String path = raw.contains(";") ? raw.substring(0, raw.indexOf(';')) : raw;
      String sid = raw.contains(";jsessionid=") ? raw.substring(raw.indexOf(";jsessionid=") + 12) : null;
      String cookie = ex.getRequestHeaders().getFirst("Cookie");
      if ((sid == null || sid.isEmpty() || sid.equals("null")) && cookie != null && cookie.startsWith("jsessionid="))
        sid = cookie.substring(11);
      Map<String, String> q = Plumbing.query(ex.getRequestURI().getRawQuery());
      if (ex.getRequestMethod().equals("POST")) q.putAll(Plumbing.query(Plumbing.body(ex)));
      String name = path.substring(path.lastIndexOf('/') + 1);
      if (name.equals("LogIn")) { reply(ex, logIn(q)); return; }
      Session s = sid == null ? null : sessions.get(sid);
      if (name.equals("KeepAlive")) { Plumbing.send(ex, 200, s == null ? "InvalidSession" : "LoggedOn", "text/plain"); return; }
      if (name.equals("PriceHistory")) { priceHistory(ex, s, q); return; }
      if (s == null) { reply(ex, fail("Invalid Session")); return; }
      held.set(new ArrayList<>());
      try {
        reply(ex, switch (name) {
          case "LogOut" -> { sessions.remove(s.id); for (Stream st : streams) if (st.session == s) st.close(); yield ok(""); }
          case "StreamerInfo" -> streamerInfo(ex, s);
          case "MessageKey" -> ok(el("message-key", el("token", s.token)));
          case "SymbolLookup" -> symbolLookup(q.get("matchstring"));
          case "OptionChain" -> optionChain(q);
          case "BalancesAndPositions" -> balances(s, q.get("accountid"));
          case "OrderStatus" -> orderStatus(s, q);
          case "EquityTrade", "OptionTrade" -> trade(s, q.get("orderstring"));
          case "EditOrder" -> editOrder(s, q.get("orderstring"));
          case "OrderCancel" -> cancel(s, q.get("accountid"), q.get("orderid"));
          case "History" -> history(s, q.get("startdate"));
          default -> fail("Unknown request " + name);
        });
      }
      finally {
        List<Runnable> later = held.get();
        held.remove();
        if (!later.isEmpty()) timer.schedule(() -> later.forEach(Runnable::run), 200, TimeUnit.MILLISECONDS);
      }
    }
    catch (RuntimeException e) {
      e.printStackTrace();
      reply(ex, fail(String.valueOf(e.getMessage())));
    }
  }

  private String logIn(Map<String, String> q)
  {
    Market.User user = market.login(q.get("userid"), q.get("password"));
    if (user == null) return fail("Login failed: unknown user or wrong password");
    Session s = new Session();
    s.id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    s.token = UUID.randomUUID().toString().replace("-", "");
    s.user = user;
    s.associated = user.accounts().isEmpty() ? "" : user.accounts().get(0);
    sessions.put(s.id, s);
    StringBuilder accounts = new StringBuilder();
    for (String a : user.accounts())
      accounts.append(el("account", el("account-id", a) + el("display-name", user.name() + " " + a) + el("cdi", "C" + a)
          + el("company", "AMER") + el("segment", "AMER") + el("associated-account", String.valueOf(a.equals(s.associated)))));
    return ok(el("xml-log-in", el("user-id", user.name()) + el("session-id", s.id) + el("timeout", "55")
        + el("associated-account-id", s.associated) + el("accounts", accounts.toString())));
  }

  private String streamerInfo(HttpExchange ex, Session s)
  {
    String host = ex.getRequestHeaders().getFirst("Host");
    if (host == null) host = "localhost:" + getPort();
    return ok(el("streamer-info", el("streamer-url", host + "/streamer") + el("token", s.token)
        + el("timestamp", String.valueOf(System.currentTimeMillis())) + el("cd-domain-id", "A000000" + s.user.name())
        + el("usergroup", "ACCT") + el("access-level", "ACCT") + el("acl", "AKNSQSTV") + el("app-id", "SBSI")
        + el("authorized", "Y") + el("error", "") + el("error-msg", "")));
  }

  /** The US stocks and indexes whose symbol starts with the text or whose name holds it. */
  private String symbolLookup(String text)
  {
    StringBuilder b = new StringBuilder();
    if (text != null && !text.isBlank())
      for (Market.Instrument i : market.search(text, null))
        if ((i.type() == Market.Type.STOCK || i.type() == Market.Type.INDEX) && "USD".equals(i.currency()))
          b.append(el("symbol-result", el("symbol", i.symbol()) + el("description", esc(i.name()))));
    if (b.length() == 0) return fail("Symbol not found: " + text);
    return ok(el("symbol-lookup-result", el("search-string", esc(text)) + b));
  }

  private static String optionSymbol(Market.Instrument o)
  {
    String u = o.underlying();
    return u + "_" + (o.symbol().startsWith(u) ? o.symbol().substring(u.length()) : o.symbol());
  }

  /** The market's instrument of a symbol as the connector names it: an option's UNDERLYING_REST form too. */
  private Market.Instrument instrument(String symbol)
  {
    if (symbol == null) return null;
    int u = symbol.indexOf('_');
    if (u > 0)
      for (Market.Instrument o : market.search(symbol.substring(0, u), Market.Type.OPTION))
        if (optionSymbol(o).equalsIgnoreCase(symbol)) return o;
    return market.instrument(symbol);
  }

  /** The options of an underlying by expiry and strike, narrowed by type, range, expiry and strike. */
  private String optionChain(Map<String, String> q)
  {
    String symbol = q.get("symbol");
    Market.Instrument under = symbol == null ? null : market.instrument(symbol);
    if (under == null || under.type() == Market.Type.OPTION) return fail("Symbol not found: " + symbol);
    Market.Quote uq = market.quote(under.symbol());
    double last = uq == null ? 0 : uq.last();
    String type = q.get("type"), range = q.get("range"), expire = q.get("expire"), strike = q.get("strike");
    Map<LocalDate, Map<Double, Market.Instrument[]>> chain = new java.util.TreeMap<>();
    for (Market.Instrument o : market.search(under.symbol(), Market.Type.OPTION)) {
      if (!under.symbol().equals(o.underlying()) || o.expiry() == null) continue;
      if (type != null && !type.equalsIgnoreCase(o.right())) continue;
      if (strike != null && Math.abs(Double.parseDouble(strike) - o.strike()) > 1e-9) continue;
      if (expire != null && expire.matches("\\d{5,6}")
          && (o.expiry().getYear() != Integer.parseInt(expire.substring(0, 4)) || o.expiry().getMonthValue() != Integer.parseInt(expire.substring(4)))) continue;
      boolean itm = "C".equals(o.right()) ? o.strike() < last : o.strike() > last;
      if ("I".equals(range) && !itm || "O".equals(range) && itm || "N".equals(range) && Math.abs(o.strike() - last) > 0.1 * last) continue;
      chain.computeIfAbsent(o.expiry(), d -> new java.util.TreeMap<>()).computeIfAbsent(o.strike(), k -> new Market.Instrument[2])
          ["P".equals(o.right()) ? 0 : 1] = o;
    }
    StringBuilder b = new StringBuilder(el("symbol", under.symbol()) + el("description", esc(under.name())));
    for (Map.Entry<LocalDate, Map<Double, Market.Instrument[]>> d : chain.entrySet()) {
      StringBuilder strikes = new StringBuilder();
      for (Map.Entry<Double, Market.Instrument[]> k : d.getValue().entrySet()) {
        String sides = "";
        for (int p = 0; p < 2; p++) {
          Market.Instrument o = k.getValue()[p];
          if (o != null) sides += el(p == 0 ? "put" : "call", el("option-symbol", optionSymbol(o)) + el("underlying-symbol", under.symbol())
              + el("description", esc(o.name())) + el("multiplier", num(o.pointValue())));
        }
        strikes.append(el("option-strike", el("strike-price", num(k.getKey())) + sides));
      }
      b.append(el("option-date", el("date", d.getKey().format(DateTimeFormatter.BASIC_ISO_DATE)) + strikes));
    }
    return ok(el("option-chain-results", b.toString()));
  }

  /**
   * Bars of a symbol in binary: an int, the symbol (length and bytes), an error flag (then a message), the
   * number of bars, and each bar's open, high, low, close, volume in hundreds (floats) and its time. The
   * connector reads the time as this machine's wall clock written as UTC.
   */
  private void priceHistory(HttpExchange ex, Session s, Map<String, String> q) throws IOException
  {
    String symbol = q.get("requestvalue");
    Market.Instrument i = instrument(symbol);
    if (i == null) { Plumbing.send(ex, 400, "Symbol not found", "text/plain"); return; }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(1);
    out.writeShort(symbol.length());
    out.writeBytes(symbol);
    String type = q.get("intervaltype");
    String error = s == null ? "Invalid Session" : !"MINUTE".equals(type) && !"DAILY".equals(type) ? "Invalid interval type " + type : null;
    if (error != null) {
      out.writeByte(1);
      out.writeShort(error.length());
      out.writeBytes(error);
    }
    else {
      out.writeByte(0);
      ZoneId zone = ZoneId.systemDefault();
      LocalDate from = LocalDate.parse(q.get("startdate"), DateTimeFormatter.BASIC_ISO_DATE);
      LocalDate to = LocalDate.parse(q.get("enddate"), DateTimeFormatter.BASIC_ISO_DATE);
      int count = "DAILY".equals(type) ? 1 : Integer.parseInt(q.getOrDefault("intervalduration", "1"));
      List<Market.Bar> bars = market.bars(i.symbol(), "DAILY".equals(type) ? Market.Unit.DAY : Market.Unit.MINUTE, count,
          from.atStartOfDay(zone).toInstant().toEpochMilli(), to.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1);
      out.writeInt(bars.size());
      for (Market.Bar b : bars) {
        out.writeFloat((float)b.open());
        out.writeFloat((float)b.high());
        out.writeFloat((float)b.low());
        out.writeFloat((float)b.close());
        out.writeFloat(b.volume() / 100f);
        out.writeLong(b.time() + zone.getRules().getOffset(Instant.ofEpochMilli(b.time())).getTotalSeconds() * 1000L);
      }
    }
    Plumbing.send(ex, 200, bytes.toByteArray(), "application/octet-stream");
  }

  private String account(Session s, String id)
  {
    return id != null && s.user.accounts().contains(id) ? id : null;
  }

  private String balances(Session s, String accountId)
  {
    String id = account(s, accountId);
    if (id == null) return fail("Invalid account " + accountId);
    Market.Account a = market.account(id);
    String initial = num(a.cash() - a.realizedPnl());
    String balance = el("day-trader", "false") + el("round-trips", "0") + el("option-buying-power", num(a.equity()))
        + el("stock-buying-power", num(a.equity())) + el("day-trading-buying-power", num(a.equity()))
        + el("available-funds-for-trading", num(a.cash())) + el("cash-balance", el("initial", initial) + el("current", num(a.cash())))
        + el("margin-balance", el("initial", "0") + el("current", "0")) + el("margin-equity", el("initial", "0") + el("current", "0"))
        + el("account-value", el("initial", initial) + el("current", num(a.equity())));
    StringBuilder stocks = new StringBuilder(), options = new StringBuilder();
    for (Market.Position p : market.positions(id)) {
      if (p.quantity() == 0) continue;
      Market.Instrument i = market.instrument(p.symbol());
      boolean option = i.type() == Market.Type.OPTION;
      (option ? options : stocks).append(el("position", el("security", el("symbol", option ? optionSymbol(i) : i.symbol())
          + el("asset-type", option ? "O" : "E") + el("description", esc(i.name())) + (option ? el("underlying-symbol", i.underlying()) : ""))
          + el("position-type", p.quantity() < 0 ? "SHORT" : "LONG") + el("quantity", num(Math.abs(p.quantity())))
          + el("average-price", num(p.averagePrice()))));
    }
    return ok(el("account-id", id) + el("balance", balance) + el("positions", el("stocks", stocks.toString()) + el("options", options.toString())
        + el("bonds", "") + el("funds", "")));
  }

  /** The working orders of an account (open); none is ever pending at the market. */
  private String orderStatus(Session s, Map<String, String> q)
  {
    StringBuilder b = new StringBuilder();
    if ("open".equals(q.get("type"))) {
      String id = account(s, q.get("accountid"));
      if (id == null) return fail("Invalid account " + q.get("accountid"));
      for (Market.Order o : market.orders(id))
        if (o.status() == Market.Status.WORKING) b.append(el("orderstatus", el("display-status", "Open") + el("trailing-activation-price", num(o.trail())) + el("order", orderXml(o))));
    }
    return ok(el("orderstatus-list", b.toString()));
  }

  /** The order as OrderStatus and EditOrder give it. Its tag holds the action and session codes it was sent with. */
  private String orderXml(Market.Order o)
  {
    Market.Instrument i = market.instrument(o.symbol());
    boolean option = i.type() == Market.Type.OPTION;
    String[] codes = codes(o);
    String type = switch (o.type()) { case MARKET -> "M"; case LIMIT -> "L"; case STOP -> "S"; case STOP_LIMIT -> "X"; case TRAILING_STOP -> "T"; };
    return el("order-id", o.id()) + el("account-id", o.account()) + el("security", el("symbol", option ? optionSymbol(i) : i.symbol())
        + el("asset-type", option ? "O" : "E") + el("description", esc(i.name()))) + (option ? el("put-call", i.right()) : "")
        + el("order-type", type) + el("action", codes[0]) + el("time-in-force", el("session", codes[1]) + el("expiration", codes[2]))
        + el("limit-price", num(o.limitPrice())) + el("stop-price", num(o.stopPrice())) + el("trailing-activation-price", num(o.trail()))
        + el("quantity", num(o.quantity()));
  }

  private static String[] codes(Market.Order o)
  {
    String[] c = o.tag() == null ? new String[0] : o.tag().split(";", -1);
    return new String[] { c.length > 0 ? c[0] : o.side() == Market.Side.BUY ? "B" : "S",
        c.length > 1 ? c[1] : o.tif() == Market.Tif.GTC ? "G" : "D", c.length > 2 ? c[2] : "" };
  }

  /** The "~"-separated name=value pairs of an orderstring. */
  private static Map<String, String> orderString(String s)
  {
    Map<String, String> m = new HashMap<>();
    if (s != null) for (String kv : s.split("~")) {
      int e = kv.indexOf('=');
      if (e > 0) m.put(kv.substring(0, e), kv.substring(e + 1));
    }
    return m;
  }

  private static Market.OrderType orderType(String ordtype)
  {
    return switch (String.valueOf(ordtype)) {
      case "market" -> Market.OrderType.MARKET;
      case "limit" -> Market.OrderType.LIMIT;
      case "stop_market" -> Market.OrderType.STOP;
      case "stop_limit" -> Market.OrderType.STOP_LIMIT;
      case "tstopdollar" -> Market.OrderType.TRAILING_STOP;
      default -> null;
    };
  }

  private static double price(String s)
  {
    return s == null || s.isBlank() ? 0 : Double.parseDouble(s);
  }

  /** The session code and expiry date of the order's expire field and date. */
  private static String[] session(Map<String, String> o)
  {
    String exyear = o.get("exyear"), session = switch (String.valueOf(o.get("expire"))) {
      case "day_ext" -> "DX"; case "gtc" -> "G"; case "gtc_ext" -> "GX"; case "am" -> "XAM"; case "pm" -> "XPM"; default -> "D";
    };
    if (exyear == null || exyear.isBlank()) return new String[] { session, "" };
    return new String[] { "GTD", String.format("%s-%02d-%02d", exyear, Integer.parseInt(o.get("exmonth")), Integer.parseInt(o.get("exday"))) };
  }

  private String trade(Session s, String orderString)
  {
    Map<String, String> o = orderString(orderString);
    String account = account(s, o.get("accountid"));
    Market.OrderType type = orderType(o.get("ordtype"));
    String action = String.valueOf(o.get("action"));
    String error = account == null ? "Invalid account " + o.get("accountid") : type == null ? "Order type not taken: " + o.get("ordtype")
        : instrument(o.get("symbol")) == null ? "Symbol not found: " + o.get("symbol") : null;
    if (error != null) return ok(el("order-wrapper", el("error", esc(error))));
    String code = switch (action) { case "sellshort" -> "SS"; case "buytocover" -> "BC"; default -> action.startsWith("buy") ? "B" : "S"; };
    String[] session = session(o);
    Market.Order placed = market.place(account, instrument(o.get("symbol")).symbol(), code.startsWith("B") ? Market.Side.BUY : Market.Side.SELL,
        type, price(o.get("quantity")), price(o.get("price")), price(o.get("actprice")), price(o.get("tsparam")),
        session[0].startsWith("G") ? Market.Tif.GTC : Market.Tif.DAY, code + ";" + session[0] + ";" + session[1]);
    if (placed.status() == Market.Status.REJECTED) return ok(el("order-wrapper", el("error", esc("Order rejected: " + placed.reason()))));
    return ok(el("order-wrapper", el("order", orderXml(placed))));
  }

  private String editOrder(Session s, String orderString)
  {
    Map<String, String> o = orderString(orderString);
    Market.Order old = market.order(o.get("orderid"));
    if (old == null || account(s, old.account()) == null) return ok(el("order-wrapper", el("error", esc("Order not found: " + o.get("orderid")))));
    if (orderType(o.get("ordtype")) != old.type()) return ok(el("order-wrapper", el("error", "The order type can't be changed")));
    Market.Order changed = market.modify(old.id(), price(o.get("quantity")), price(o.get("price")), price(o.get("actprice")), price(o.get("tsparam")));
    if (changed == null) return ok(el("order-wrapper", el("error", "The order is not open")));
    return ok(el("order-wrapper", el("order", orderXml(changed))));
  }

  private String cancel(Session s, String accountId, String orderId)
  {
    Market.Order o = market.order(orderId);
    if (o == null || account(s, accountId) == null || !o.account().equals(accountId))
      return ok(el("order", el("order-id", esc(orderId)) + el("error", "Order not found")));
    if (market.cancel(orderId) == null) return ok(el("order", el("order-id", esc(orderId)) + el("error", "The order is not open")));
    return ok(el("order", el("order-id", esc(orderId))));
  }

  /** The login's associated account's fills since the start date. */
  private String history(Session s, String startDate)
  {
    ZoneId zone = ZoneId.systemDefault();
    long from = startDate == null ? 0 : LocalDate.parse(startDate, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(zone).toInstant().toEpochMilli();
    DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z").withZone(zone);
    StringBuilder b = new StringBuilder(el("account-id", s.associated));
    for (Market.Execution e : market.executions(s.associated)) {
      if (e.time() < from) continue;
      Market.Instrument i = market.instrument(e.symbol());
      boolean option = i.type() == Market.Type.OPTION;
      b.append(el("transaction-list", el("type", "TR") + el("assetType", option ? "O" : "S") + el("orderNumber", e.orderId())
          + el("transactionId", e.id()) + el("quantity", num(e.quantity())) + el("buySellCode", e.side() == Market.Side.BUY ? "B" : "S")
          + el("executedDate", f.format(Instant.ofEpochMilli(e.time()))) + el("commission", num(e.commission()))
          + el("price", num(e.price())) + el("symbol", option ? optionSymbol(i) : i.symbol())
          + (option ? el("optionType", i.right()) + el("optionStrike", num(i.strike())) + el("symbolDescription", esc(i.name()))
              + el("OptionExpireDate", f.format(i.expiry().atStartOfDay(zone))) : "")));
    }
    return ok(el("history", b.toString()));
  }

  //**************************************************************************
  // The streamer
  //**************************************************************************

  /** A client's open stream: what it subscribed, and a queue of frames its own thread writes. */
  private class Stream
  {
    final Session session;
    final Set<String> quotes = ConcurrentHashMap.newKeySet(), options = ConcurrentHashMap.newKeySet(),
        nyse = ConcurrentHashMap.newKeySet(), opra = ConcurrentHashMap.newKeySet(), totalView = ConcurrentHashMap.newKeySet();
    String activityKey;
    final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    volatile boolean closed;

    Stream(Session session) { this.session = session; }

    void add(byte[] frame) { if (!closed) queue.add(frame); }

    void close()
    {
      closed = true;
      queue.add(new byte[0]);
    }
  }

  private void streamer(HttpExchange ex) throws IOException
  {
    String body = URLDecoder.decode(Plumbing.body(ex).trim(), StandardCharsets.UTF_8);
    String[] parts = body.split("\\|");
    String token = fields(parts[0]).get("token");
    Session session = null;
    for (Session s : sessions.values()) if (s.token.equals(token)) session = s;
    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
    ex.sendResponseHeaders(200, 0);
    OutputStream out = ex.getResponseBody();
    if (session == null) {
      out.write(response(0, 3, "Login denied"));
      out.close();
      return;
    }
    Stream st = new Stream(session);
    List<String[]> news = new ArrayList<>();
    for (int p = 1; p < parts.length; p++) {
      Map<String, String> c = fields(parts[p]);
      String service = c.get("S"), command = c.get("C"), keys = c.getOrDefault("P", "");
      if ("MONOPOLIZE".equals(command)) {
        for (Stream other : streams) if (other.session == session) other.close();
        continue;
      }
      for (String k : keys.split("\\+")) {
        if (k.isEmpty()) continue;
        switch (service + " " + command) {
          case "QUOTE SUBS" -> st.quotes.add(k);
          case "OPTION SUBS" -> st.options.add(k);
          case "NYSE_BOOK SUBS" -> st.nyse.add(k);
          case "OPRA SUBS" -> st.opra.add(k);
          case "TOTAL_VIEW SUBS" -> st.totalView.add(k);
          case "ACCT_ACTIVITY SUBS" -> st.activityKey = k;
          case "NEWS SUBS", "NEWS GET" -> news.add(new String[] { command, k });
          default -> { }
        }
      }
    }
    boolean history = false;
    for (String[] n : news) {
      if (n[0].equals("GET")) { history = true; st.add(newsHistory(n[1])); }
      else for (Market.News item : market.news(n[1].equals("*HOT*") ? null : n[1], System.currentTimeMillis() - 30 * 86400000L, Long.MAX_VALUE))
        st.add(newsStory(item));
    }
    if (history) {
      for (byte[] f : st.queue) out.write(f);
      out.close();
      return;
    }
    streams.add(st); // before the snapshots: a push of a step taken meanwhile is queued, not lost
    for (String k : st.quotes) snapshot(st, k);
    for (String k : st.options) snapshot(st, k);
    try {
      while (true) {
        byte[] frame = st.queue.poll(5, TimeUnit.SECONDS);
        if (st.closed || frame != null && frame.length == 0) break;
        if (frame == null) continue;
        out.write(frame);
        out.flush(); // a frame a chunk
      }
    }
    catch (IOException | InterruptedException e) {
      // the client went away
    }
    finally {
      streams.remove(st);
      st.closed = true;
      try { out.close(); } catch (IOException ignore) {}
    }
  }

  private void snapshot(Stream st, String key)
  {
    Market.Instrument i = instrument(key);
    synchronized (market) { // the snapshot goes out before the push of a later step, which holds the market
      Market.Quote q = i == null ? null : market.quote(i.symbol());
      if (q != null) st.add(i.type() == Market.Type.OPTION ? optionQuote(key, i, q) : quote(key, i, q));
    }
  }

  private void heartbeat()
  {
    try {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(b);
      out.writeByte('H');
      out.writeByte('T');
      out.writeLong(System.currentTimeMillis());
      for (Stream st : streams) st.add(b.toByteArray());
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void onQuote(Market.Quote q)
  {
    Market.Instrument i = market.instrument(q.symbol());
    for (Stream st : streams) {
      for (String k : st.quotes) if (i.equals(instrument(k))) st.add(quote(k, i, q));
      for (String k : st.options) if (i.equals(instrument(k))) st.add(optionQuote(k, i, q));
      for (String k : st.nyse) if (i.equals(instrument(k))) st.add(book(81, k, q));
      for (String k : st.opra) if (i.equals(instrument(k))) st.add(book(84, k, q));
      for (String k : st.totalView) if (i.equals(instrument(k.replace(">L2", "")))) st.add(totalView(k, q));
    }
  }

  /** Every order change of the login's accounts goes to its streams with account activity, after the answer of the request that made it. */
  @Override
  public void onOrder(Market.Order o)
  {
    boolean first = seen.add(o.id());
    String type = o.status() == Market.Status.CANCELLED ? "OrderCancelRequest"
        : o.status() != Market.Status.WORKING ? null : first ? "OrderEntryRequest" : "OrderCancelReplaceRequest";
    if (type != null) activity(o, type, type.equals("OrderCancelReplaceRequest") ? el("OriginalOrderId", o.id()) : "");
  }

  @Override
  public void onFill(Market.Execution e)
  {
    Market.Order o = market.order(e.orderId());
    activity(o, "OrderFill", el("ExecutionInformation", el("ExecutionPrice", num(e.price())) + el("Quantity", num(e.quantity())))
        + el("RemainingQuantity", "0"));
  }

  private void activity(Market.Order o, String type, String more)
  {
    Market.Instrument i = market.instrument(o.symbol());
    boolean option = i.type() == Market.Type.OPTION;
    String[] codes = codes(o);
    String orderType = switch (o.type()) { case MARKET -> "Market"; case LIMIT -> "Limit"; case STOP -> "Stop"; case STOP_LIMIT -> "Stop Limit"; case TRAILING_STOP -> "Trailing Stop"; };
    String instructions = switch (codes[0]) { case "SS" -> "Short"; case "BC" -> "Buy To Cover"; case "B" -> "Buy"; default -> "Sell"; };
    String xml = "<" + type + "Message>" + el("Order", el("OrderKey", o.id())
        + el("Security", el("Symbol", option ? optionSymbol(i) : i.symbol()) + el("SecurityType", option ? ("C".equals(i.right()) ? "Call Option" : "Put Option") : "Common Stock"))
        + el("OrderType", orderType) + el("OrderInstructions", instructions)
        + el("OrderDuration", codes[1].startsWith("G") ? "Good Till Cancel" : "Day")
        + el("MarketCode", codes[1].endsWith("X") ? "Extended" : "Normal") + el("GoodTilDate", codes[2])
        + el("OrderPricing", el("Limit", num(o.limitPrice())) + el("Amount", num(o.trail())) + el("Stop", num(o.stopPrice())))
        + el("OriginalQuantity", num(o.quantity()))) + more + "</" + type + "Message>";
    Runnable send = () ->
    {
      for (Stream st : streams)
        if (st.activityKey != null && st.session.user.accounts().contains(o.account())) st.add(activityFrame(st.activityKey, o.account(), type, xml));
    };
    List<Runnable> later = held.get();
    if (later != null) later.add(send);
    else send.run();
  }

  //**************************************************************************
  // Frames
  //**************************************************************************

  private interface Body { void write(DataOutputStream out) throws IOException; }

  /** A stream data frame: 'S', its length, the service id, the columns, and the 0xFF '\n' end. */
  private static byte[] frame(int service, Body body)
  {
    try {
      ByteArrayOutputStream columns = new ByteArrayOutputStream();
      DataOutputStream c = new DataOutputStream(columns);
      c.writeShort(service);
      body.write(c);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(b);
      out.writeByte('S');
      out.writeShort(columns.size());
      out.write(columns.toByteArray());
      out.writeByte(0xff);
      out.writeByte('\n');
      return b.toByteArray();
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void text(DataOutputStream out, int column, String s) throws IOException
  {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    out.writeByte(column);
    out.writeShort(b.length);
    out.write(b);
  }

  private static void bytes(DataOutputStream out, int column, byte[] b) throws IOException
  {
    out.writeByte(column);
    out.writeShort(b.length);
    out.write(b);
  }

  /** Seconds since this machine's midnight, as the streamer stamps trades. */
  private static int secondsOfDay(long time)
  {
    return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalTime().toSecondOfDay();
  }

  private static char exchangeCode(String exchange)
  {
    return switch (String.valueOf(exchange)) { case "NASDAQ" -> 'q'; case "NYSE" -> 'n'; case "AMEX" -> 'a'; case "ARCA", "NYSEARCA" -> 'p'; default -> '?'; };
  }

  private static byte[] quote(String key, Market.Instrument i, Market.Quote q)
  {
    return frame(1, out ->
    {
      text(out, 0, key);
      out.writeByte(1); out.writeFloat((float)q.bid());
      out.writeByte(2); out.writeFloat((float)q.ask());
      out.writeByte(3); out.writeFloat((float)q.last());
      out.writeByte(4); out.writeInt((int)q.bidSize());
      out.writeByte(5); out.writeInt((int)q.askSize());
      out.writeByte(8); out.writeLong(q.volume());
      out.writeByte(9); out.writeInt((int)q.lastSize());
      out.writeByte(10); out.writeInt(secondsOfDay(q.time()));
      out.writeByte(12); out.writeFloat((float)q.high());
      out.writeByte(13); out.writeFloat((float)q.low());
      out.writeByte(15); out.writeFloat((float)q.prevClose());
      if (exchangeCode(i.exchange()) != '?') { out.writeByte(16); out.writeChar(exchangeCode(i.exchange())); }
      out.writeByte(28); out.writeFloat((float)q.open());
    });
  }

  private static byte[] optionQuote(String key, Market.Instrument i, Market.Quote q)
  {
    return frame(18, out ->
    {
      text(out, 0, key);
      out.writeByte(2); out.writeFloat((float)q.bid());
      out.writeByte(3); out.writeFloat((float)q.ask());
      out.writeByte(4); out.writeFloat((float)q.last());
      out.writeByte(5); out.writeFloat((float)q.high());
      out.writeByte(6); out.writeFloat((float)q.low());
      out.writeByte(7); out.writeFloat((float)q.prevClose());
      out.writeByte(8); out.writeLong(q.volume());
      out.writeByte(12); out.writeInt(secondsOfDay(q.time()));
      out.writeByte(17); out.writeFloat((float)i.pointValue());
      out.writeByte(19); out.writeFloat((float)q.open());
      out.writeByte(20); out.writeInt((int)q.bidSize());
      out.writeByte(21); out.writeInt((int)q.askSize());
      out.writeByte(22); out.writeInt((int)q.lastSize());
      out.writeByte(24); out.writeFloat((float)i.strike());
      text(out, 26, i.underlying());
      if (i.expiry() != null) { out.writeByte(31); out.writeInt((int)(i.expiry().toEpochDay() - LocalDate.now().toEpochDay())); }
    });
  }

  /** NYSE_BOOK or OPRA: the symbol, a time, and the zlib-packed ';' fields of both sides (count, 0, then exchange;price;size each). */
  private static byte[] book(int service, String key, Market.Quote q)
  {
    StringBuilder s = new StringBuilder();
    for (List<Market.Level> side : List.of(q.bids(), q.asks())) {
      s.append(side.size()).append(";0;");
      for (Market.Level l : side) s.append("MKT;").append(num(l.price())).append(';').append(l.size()).append(';');
    }
    return frame(service, out ->
    {
      text(out, 0, key);
      out.writeByte(1); out.writeInt(secondsOfDay(q.time()));
      bytes(out, 2, deflate(s.toString()));
    });
  }

  /** TOTAL_VIEW: the symbol with ">L2", a time, and each side as ';' fields (0, count, then price;size;1;maker;size;time each). */
  private static byte[] totalView(String key, Market.Quote q)
  {
    String[] sides = new String[2];
    for (int k = 0; k < 2; k++) {
      List<Market.Level> side = k == 0 ? q.bids() : q.asks();
      StringBuilder s = new StringBuilder("0;" + side.size() + ";");
      for (Market.Level l : side)
        s.append(num(l.price())).append(';').append(l.size()).append(";1;MKT;").append(l.size()).append(';').append(q.time()).append(';');
      sides[k] = s.toString();
    }
    return frame(87, out ->
    {
      text(out, 0, key);
      out.writeByte(1); out.writeInt(secondsOfDay(q.time()));
      bytes(out, 2, sides[0].getBytes(StandardCharsets.US_ASCII));
      bytes(out, 3, sides[1].getBytes(StandardCharsets.US_ASCII));
    });
  }

  private static byte[] activityFrame(String key, String account, String type, String xml)
  {
    return frame(90, out ->
    {
      text(out, 0, key);
      text(out, 1, account);
      text(out, 2, type);
      text(out, 3, xml);
    });
  }

  /** A NEWS story: the symbol, its time, and its zlib-packed fields split by byte 2. */
  private static byte[] newsStory(Market.News n)
  {
    String fields = String.join("\u0002", "", n.id(), enc(n.headline()), enc(n.source()), n.text(), "", "");
    return frame(27, out ->
    {
      text(out, 0, n.symbol());
      text(out, 1, String.valueOf(n.time()));
      bytes(out, 2, deflate(fields));
    });
  }

  /** A symbol's news since a time (P=SYMBOL;time, 0: all) as one snapshot "28" of stories. */
  private byte[] newsHistory(String key)
  {
    try {
      String symbol = key.contains(";") ? key.substring(0, key.indexOf(';')) : key;
      long since = key.contains(";") ? Long.parseLong(key.substring(key.indexOf(';') + 1)) : 0;
      StringBuilder s = new StringBuilder();
      for (Market.News n : market.news(symbol, since, System.currentTimeMillis()))
        s.append(String.join("\u0002", n.id(), enc(n.headline()), String.valueOf(n.time()), n.text(), enc(n.source()))).append('\u0001');
      ByteArrayOutputStream payload = new ByteArrayOutputStream();
      DataOutputStream p = new DataOutputStream(payload);
      p.writeShort(28);
      p.writeShort(symbol.length());
      p.writeBytes(symbol);
      if (s.length() == 0) p.writeShort(1);
      else {
        p.writeShort(0);
        byte[] z = deflate(s.toString());
        p.writeShort(z.length);
        p.write(z);
      }
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(b);
      out.writeByte('N');
      out.writeShort(2);
      out.writeBytes("28");
      out.writeInt(payload.size());
      out.write(payload.toByteArray());
      out.writeByte(0xff);
      out.writeByte('\n');
      return b.toByteArray();
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A server response (snapshot "100") to a service's request, with its return code. */
  private static byte[] response(int service, int code, String message) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    out.writeByte('N');
    out.writeShort(3);
    out.writeBytes("100");
    out.writeInt(0);
    out.writeShort(0);
    out.writeByte(1);
    out.writeShort(service);
    out.writeByte(2);
    out.writeShort(code);
    out.writeByte(3);
    out.writeShort(message.length());
    out.writeBytes(message);
    out.writeByte(0xff);
    out.writeByte('\n');
    return b.toByteArray();
  }

  //**************************************************************************
  // Helpers
  //**************************************************************************

  private static byte[] deflate(String s)
  {
    Deflater d = new Deflater();
    d.setInput(s.getBytes(StandardCharsets.UTF_8));
    d.finish();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    while (!d.finished()) out.write(buf, 0, d.deflate(buf));
    d.end();
    return out.toByteArray();
  }

  private static String enc(String s)
  {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /** The name=value pairs of a streamer command, already decoded. */
  private static Map<String, String> fields(String command)
  {
    Map<String, String> m = new LinkedHashMap<>();
    for (String kv : command.split("&")) {
      int e = kv.indexOf('=');
      if (e > 0) m.put(kv.substring(0, e), kv.substring(e + 1));
    }
    return m;
  }

  private static String num(double d)
  {
    return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long)d) : String.valueOf(d);
  }

  private static String el(String name, String content)
  {
    return "<" + name + ">" + content + "</" + name + ">";
  }

  private static String esc(String text)
  {
    return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static String ok(String content)
  {
    return "<?xml version=\"1.0\"?><amtd>" + el("result", "OK") + content + "</amtd>";
  }

  private static String fail(String error)
  {
    return "<?xml version=\"1.0\"?><amtd>" + el("result", "FAIL") + el("error", esc(error)) + "</amtd>";
  }

  private static void reply(HttpExchange ex, String xml) throws IOException
  {
    Plumbing.send(ex, 200, xml, "text/xml; charset=UTF-8");
  }
}
