package standin;

import static standin.Plumbing.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for RalnoBex's web API server (REST and streams, JSON), which can't be had here: a front end over the
 * shared market (standin.Market) on this machine, for the app.ralnobex connector. It listens on one port (default
 * 8752; the connector's server setting, server.TRADE_STATION, names it) and serves at its root what the API serves
 * under /v2/:
 * - authorize: the OAuth login page a browser is sent to (client_id, redirect_uri). It asks for the market's user
 *   name and password; the right ones redirect the browser to redirect_uri?code=..., a wrong one is refused (401)
 *   with the page again. security/authorize (a form POST) gives a token for that code (grant_type
 *   authorization_code, once, to the same client and redirect_uri) or for a refresh token (grant_type
 *   refresh_token): access_token, expires_in (1200 s), refresh_token, token_type and userid. Every other request
 *   needs "Authorization: Bearer <access token>".
 * - users/{user}/accounts (each market account, as a margin account "M"), accounts/{ids}/balances, /positions
 *   (the open ones) and /orders (all of the accounts' orders, with their fills); orders (POST a new one), orders/groups
 *   (an OCO group: when one fills the others are cancelled), orders/{id} (PUT modifies, DELETE cancels). A market,
 *   limit, stop (StopMarket) or stop limit order, DAY or GTC (GTD as GTC); a StopMarket with AdvancedOptions'
 *   TrailingStop by points trails by that many (its order list's AdvancedOptions "TRL=n"); other advanced options
 *   and durations are refused. An order's side is its TradeAction (BUY, SELL, SELLSHORT, BUYTOCOVER, BUYTOOPEN...), which its Type in
 *   the order list gives back as BUY, SELL, SELL TO OPEN (a short sale), BUY TO CLOSE (a cover), BUY TO OPEN or
 *   SELL TO CLOSE; its Status is OPN while it works, then FLL, CAN or REJ.
 * - data/symbols/search/C=..&N=..&R=..&Desc=.. (categories S, FU, FX (forex and crypto pairs), IDX, SO (options of
 *   the root R: Exd nearest expiries, Stk strikes nearest the underlying's price, Edl/Edh expiry dates, Spl/Sph
 *   strikes, OT Call, Put or Both)), data/quote/{symbols} (snapshots), stream/quote/snapshots/{symbols} (a quote a
 *   line at each of the market's steps, until the client closes), stream/barchart/{symbol}/{n}/{Minute|Daily|Weekly|
 *   Monthly}/{M-d-yyyy}/{M-d-yyyy} (the bars of those days, then END) and .../{bars back} (the last bars, then the
 *   newest one again as its update, then END). A bar's TimeStamp is its end, /Date(millis)/; "ERROR - NO DATA" when
 *   the symbol has no bars up to the range's end. Other times are M/d/yyyy h:mm:ss a, US Eastern.
 * Symbols are the market's own (AAPL, ES, EUR/USD, AAPL270115C185).
 * Start it with: mvn -q exec:java -Dexec.mainClass=standin.RalnoBexServer -Dexec.args="[bars file] [port]"
 */
public class RalnoBexServer
{
  public static final int DEFAULT_PORT = 8752;
  static final int TOKEN_SECONDS = 1200;
  static final ZoneId EASTERN = ZoneId.of("America/New_York");
  static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US).withZone(EASTERN);
  static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("M-d-yyyy", Locale.US);

  private final Market market;
  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool(daemons("ralnobex stand-in"));
  private record Grant(Market.User user, String clientId, String redirectUri, long expires) {}
  private record Token(Market.User user, long expires) {}
  private final Map<String, Grant> codes = new ConcurrentHashMap<>();
  private final Map<String, Token> tokens = new ConcurrentHashMap<>();
  private final Map<String, Market.User> refreshTokens = new ConcurrentHashMap<>();
  private final Map<String, List<String>> groups = new ConcurrentHashMap<>(); // order id -> the orders of its OCO group
  private volatile boolean stopped;

  private RalnoBexServer(Market market, HttpServer server)
  {
    this.market = market;
    this.server = server;
    market.addListener(new Market.Listener()
    {
      @Override
      public void onOrder(Market.Order o)
      {
        List<String> group = groups.get(o.id());
        if (o.status() == Market.Status.FILLED && group != null) {
          executor.execute(() -> { for (String id : group) if (!id.equals(o.id())) market.cancel(id); });
        }
      }
    });
  }

  /** Serves the market on the port (0 picks a free one); the market's clock is the caller's to start. */
  public static RalnoBexServer start(Market market, int port) throws IOException
  {
    HttpServer http = http(port);
    RalnoBexServer s = new RalnoBexServer(market, http);
    http.setExecutor(s.executor);
    http.createContext("/", s::handle);
    http.start();
    return s;
  }

  public int getPort() { return server.getAddress().getPort(); }

  /** The base URL to put in the server.TRADE_STATION setting. */
  public String getUrl() { return "http://localhost:" + getPort(); }

  public void stop()
  {
    stopped = true;
    server.stop(0);
    executor.shutdownNow();
  }

  public static void main(String[] args) throws Exception
  {
    Market market = Market.fromArgs(args);
    market.start();
    RalnoBexServer s = start(market, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
    System.out.println("RalnoBex stand-in serving on " + s.getUrl());
    Thread.currentThread().join();
  }

  private void handle(HttpExchange ex) throws IOException
  {
    List<String> p = new ArrayList<>();
    for (String part : ex.getRequestURI().getRawPath().split("/")) if (!part.isEmpty()) p.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
    String method = ex.getRequestMethod().toUpperCase(Locale.US);
    String body = body(ex);
    try {
      String first = p.isEmpty() ? "" : p.get(0).toLowerCase(Locale.US);
      if (first.equals("authorize")) { authorize(ex, method, body); return; }
      if (first.equals("security") && p.size() == 2 && p.get(1).equalsIgnoreCase("authorize")) {
        send(ex, 200, token(query(body)).toString(), "application/json");
        return;
      }
      Market.User u = user(ex);
      if (first.equals("stream") && p.size() >= 4 && p.get(1).equalsIgnoreCase("quote")) { streamQuotes(ex, p.get(3)); return; }
      if (first.equals("stream") && p.size() >= 6 && p.get(1).equalsIgnoreCase("barchart")) { streamBars(ex, p); return; }
      Object reply = answer(u, method, p, body);
      send(ex, 200, reply.toString(), "application/json");
    } catch (Refused r) {
      send(ex, r.status, new JSONObject().put("OrderStatus", "Failed").put("Message", r.getMessage()).toString(), "application/json");
    } catch (RuntimeException e) {
      send(ex, 400, new JSONObject().put("OrderStatus", "Failed").put("Message", String.valueOf(e.getMessage())).toString(), "application/json");
    }
  }

  private Object answer(Market.User u, String method, List<String> p, String body)
  {
    String first = p.get(0).toLowerCase(Locale.US);
    if (first.equals("users") && p.size() == 3 && p.get(2).equalsIgnoreCase("accounts")) {
      if (!p.get(1).equals(u.name())) throw new Refused(403, "Not the user of the token");
      return accounts(u);
    }
    if (first.equals("accounts") && p.size() == 3) {
      List<String> ids = List.of(p.get(1).split(","));
      for (String id : ids) if (!u.accounts().contains(id)) throw new Refused(403, "Unknown account " + id);
      switch (p.get(2).toLowerCase(Locale.US)) {
        case "balances": return balances(ids);
        case "positions": return positions(ids);
        case "orders": return orders(ids);
      }
    }
    if (first.equals("data") && p.size() == 4 && p.get(1).equalsIgnoreCase("symbols") && p.get(2).equalsIgnoreCase("search")) return search(criteria(p.get(3)));
    if (first.equals("data") && p.size() == 3 && p.get(1).equalsIgnoreCase("quote")) {
      JSONArray list = new JSONArray();
      for (String symbol : p.get(2).split(",")) list.put(snapshot(symbol));
      return list;
    }
    if (first.equals("orders")) {
      if (p.size() == 1 && method.equals("POST")) return new JSONArray().put(place(u, new JSONObject(body)));
      if (p.size() == 2 && p.get(1).equalsIgnoreCase("groups") && method.equals("POST")) return placeGroup(u, new JSONObject(body));
      if (p.size() == 2 && method.equals("PUT")) return modify(u, p.get(1), new JSONObject(body));
      if (p.size() == 2 && method.equals("DELETE")) return cancel(u, p.get(1));
    }
    throw new Refused(404, "No such request: " + method + " " + String.join("/", p));
  }

  //**************************************************************************
  // Login
  //**************************************************************************

  private void authorize(HttpExchange ex, String method, String body) throws IOException
  {
    Map<String, String> q = method.equals("POST") ? query(body) : query(ex.getRequestURI().getRawQuery());
    String client = q.getOrDefault("client_id", ""), redirect = q.getOrDefault("redirect_uri", "");
    if (client.isEmpty() || !redirect.startsWith("http://localhost:")) {
      send(ex, 400, page("RalnoBex login", "<p>The request names no client or no local redirect address.</p>", q), "text/html");
      return;
    }
    if (!method.equals("POST")) {
      send(ex, 200, page("RalnoBex login", "", q), "text/html");
      return;
    }
    Market.User u = market.login(q.get("username"), q.get("password"));
    if (u == null) {
      send(ex, 401, page("RalnoBex login", "<p>The user name or the password is wrong.</p>", q), "text/html");
      return;
    }
    String code = UUID.randomUUID().toString().replace("-", "");
    codes.put(code, new Grant(u, client, redirect, System.currentTimeMillis() + 300000));
    ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
    send(ex, 302, "", "text/html");
  }

  private static String page(String title, String message, Map<String, String> q)
  {
    return "<html><body><h2>" + title + "</h2>" + message + "<form method=\"post\" action=\"/authorize\">"
        + "<input type=\"hidden\" name=\"client_id\" value=\"" + html(q.getOrDefault("client_id", "")) + "\">"
        + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + html(q.getOrDefault("redirect_uri", "")) + "\">"
        + "<p>User name <input name=\"username\"></p><p>Password <input type=\"password\" name=\"password\"></p>"
        + "<p><input type=\"submit\" value=\"Log in\"></p></form></body></html>";
  }

  private static String html(String s)
  {
    return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
  }

  private JSONObject token(Map<String, String> f)
  {
    Market.User u;
    if ("authorization_code".equals(f.get("grant_type"))) {
      Grant g = codes.remove(String.valueOf(f.get("code")));
      if (g == null || g.expires < System.currentTimeMillis() || !g.clientId.equals(f.get("client_id")) || !g.redirectUri.equals(f.get("redirect_uri"))) {
        throw new Refused(400, "invalid_grant");
      }
      u = g.user;
    }
    else if ("refresh_token".equals(f.get("grant_type"))) {
      u = refreshTokens.get(String.valueOf(f.get("refresh_token")));
      if (u == null) throw new Refused(400, "invalid_grant");
    }
    else throw new Refused(400, "unsupported_grant_type");
    String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
    tokens.put(access, new Token(u, System.currentTimeMillis() + TOKEN_SECONDS * 1000L));
    refreshTokens.remove(String.valueOf(f.get("refresh_token")));
    refreshTokens.put(refresh, u);
    return new JSONObject().put("access_token", access).put("expires_in", TOKEN_SECONDS).put("refresh_token", refresh)
        .put("token_type", "Bearer").put("userid", u.name());
  }

  private Market.User user(HttpExchange ex)
  {
    String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
    Token t = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
    if (t == null || t.expires < System.currentTimeMillis()) throw new Refused(401, "The access token is not valid");
    return t.user;
  }

  //**************************************************************************
  // Accounts, positions and orders
  //**************************************************************************

  private JSONArray accounts(Market.User u)
  {
    JSONArray list = new JSONArray();
    for (String id : u.accounts()) list.put(new JSONObject().put("Key", id).put("Name", id).put("Type", "M").put("TypeDescription", "Margin"));
    return list;
  }

  /** The market keeps no margin: all of the equity buys. */
  private JSONArray balances(List<String> ids)
  {
    JSONArray list = new JSONArray();
    for (String id : ids) {
      Market.Account a = market.account(id);
      list.put(new JSONObject().put("Key", id).put("RealTimeAccountBalance", a.cash()).put("BODNetCash", a.cash())
          .put("RealTimeEquity", a.equity()).put("RealTimeBuyingPower", a.equity()).put("Status", "A")
          .put("StatusDescription", "Active").put("Currency", a.currency()));
    }
    return list;
  }

  private JSONArray positions(List<String> ids)
  {
    JSONArray list = new JSONArray();
    for (String id : ids) {
      for (Market.Position pos : market.positions(id)) {
        if (pos.quantity() == 0) continue;
        long time = 0;
        for (Market.Execution e : market.executions(id)) if (e.symbol().equals(pos.symbol())) time = Math.max(time, e.time());
        Market.Quote q = market.quote(pos.symbol());
        JSONObject json = new JSONObject().put("Key", id + ":" + pos.symbol()).put("AccountID", id).put("Symbol", pos.symbol())
            .put("TimeStamp", TIME.format(Instant.ofEpochMilli(time))).put("Quantity", (long)Math.abs(pos.quantity()))
            .put("LongShort", pos.quantity() > 0 ? "Long" : "Short").put("AveragePrice", pos.averagePrice());
        if (q != null) json.put("AskPrice", q.ask()).put("BidPrice", q.bid());
        list.put(json);
      }
    }
    return list;
  }

  private JSONArray orders(List<String> ids)
  {
    JSONArray list = new JSONArray();
    for (String id : ids) {
      Map<String, Double> commission = new HashMap<>();
      for (Market.Execution e : market.executions(id)) commission.merge(e.orderId(), e.commission(), Double::sum);
      for (Market.Order o : market.orders(id)) list.put(orderJson(o, commission.getOrDefault(o.id(), 0.0)));
    }
    return list;
  }

  private JSONObject orderJson(Market.Order o, double commission)
  {
    Market.Instrument i = market.instrument(o.symbol());
    String type = apiType(o.type());
    JSONObject leg = new JSONObject().put("Symbol", o.symbol()).put("OrderType", type).put("Quantity", (long)o.quantity())
        .put("LimitPrice", o.limitPrice()).put("StopPrice", o.stopPrice());
    if (i != null && i.type() == Market.Type.OPTION) {
      leg.put("BaseSymbol", i.underlying()).put("ExpireDate", TIME.format(expiry(i))).put("PutOrCall", i.right()).put("StrikePrice", i.strike());
    }
    boolean filled = o.status() == Market.Status.FILLED;
    JSONObject json = new JSONObject().put("OrderID", Long.parseLong(o.id())).put("AccountID", o.account()).put("Symbol", o.symbol())
        .put("AssetType", assetType(i)).put("Type", sideText(o)).put("Legs", new JSONArray().put(leg))
        .put("LimitPriceText", o.limitPrice() > 0 ? String.valueOf(o.limitPrice()) : "")
        .put("StopPriceText", o.stopPrice() > 0 ? String.valueOf(o.stopPrice()) : "").put("Duration", o.tif().name())
        .put("Quantity", (long)o.quantity()).put("Status", status(o.status())).put("StatusDescription", o.reason() == null ? o.status().name() : o.reason())
        .put("QuantityLeft", filled ? 0 : (long)o.quantity()).put("ExecuteQuantity", filled ? (long)o.quantity() : 0)
        .put("TimeStamp", TIME.format(Instant.ofEpochMilli(o.time()))).put("CommissionFee", commission);
    if (filled) json.put("FilledPriceText", String.valueOf(o.fillPrice())).put("FilledCanceled", TIME.format(Instant.ofEpochMilli(o.fillTime())));
    List<String> group = groups.get(o.id());
    if (group != null) json.put("GroupName", "OCO-" + group.get(0));
    if (o.type() == Market.OrderType.TRAILING_STOP) json.put("AdvancedOptions", "TRL=" + (long)o.trail());
    return json;
  }

  private static String status(Market.Status s)
  {
    switch (s) {
      case WORKING: return "OPN";
      case FILLED: return "FLL";
      case CANCELLED: return "CAN";
      default: return "REJ";
    }
  }

  private static String apiType(Market.OrderType t)
  {
    switch (t) {
      case LIMIT: return "Limit";
      case STOP: case TRAILING_STOP: return "StopMarket";
      case STOP_LIMIT: return "StopLimit";
      default: return "Market";
    }
  }

  /** The order's side, kept as the TradeAction it was placed with (its tag), in the order list's words. */
  private static String sideText(Market.Order o)
  {
    String action = o.tag() == null ? o.side().name() : o.tag();
    switch (action) {
      case "SELLSHORT": case "SELLTOOPEN": return "SELL TO OPEN";
      case "BUYTOCOVER": case "BUYTOCLOSE": return "BUY TO CLOSE";
      case "BUYTOOPEN": return "BUY TO OPEN";
      case "SELLTOCLOSE": return "SELL TO CLOSE";
      default: return o.side().name();
    }
  }

  private static String assetType(Market.Instrument i)
  {
    if (i == null) return "EQ";
    switch (i.type()) {
      case FUTURE: return "FU";
      case OPTION: return "OP";
      case FOREX: case CRYPTO: return "FX";
      case INDEX: return "IDX";
      default: return "EQ";
    }
  }

  private Market.Order ownOrder(Market.User u, String id)
  {
    Market.Order o = market.order(id);
    if (o == null || !u.accounts().contains(o.account())) throw new Refused(404, "Unknown order " + id);
    return o;
  }

  /** Checks an order's fields and places it: the reply of one order. */
  private JSONObject place(Market.User u, JSONObject in)
  {
    String account = in.str("AccountKey");
    if (!u.accounts().contains(account)) throw new Refused(403, "Unknown account " + account);
    double trail = trail(in);
    String action = in.str("TradeAction", "").toUpperCase(Locale.US);
    Market.Side side = action.startsWith("BUY") ? Market.Side.BUY : action.startsWith("SELL") ? Market.Side.SELL : null;
    if (side == null) throw new Refused(400, "Unknown TradeAction " + action);
    Market.OrderType type = orderType(in.str("OrderType"));
    if (trail > 0 && type != Market.OrderType.STOP) throw new Refused(400, "A trailing stop is a StopMarket order");
    if (trail > 0) type = Market.OrderType.TRAILING_STOP;
    Market.Tif tif = tif(in.str("Duration"));
    Market.Order o = market.place(account, in.str("Symbol"), side, type, in.getDouble("Quantity", 0), in.getDouble("LimitPrice", 0),
        trail > 0 ? 0 : in.getDouble("StopPrice", 0), trail, tif, action);
    if (o.status() == Market.Status.REJECTED) throw new Refused(400, "Order rejected: " + o.reason());
    return new JSONObject().put("OrderStatus", "Ok").put("OrderID", o.id()).put("Message", "Sent order: " + action + " " + o.quantity() + " " + o.symbol());
  }

  /** The trail of AdvancedOptions' TrailingStop, in points of price (0 without one); other advanced options are refused. */
  private static double trail(JSONObject in)
  {
    if (in.isNull("AdvancedOptions")) return 0;
    JSONObject options = in.obj("AdvancedOptions"), trailing = options == null ? null : options.obj("TrailingStop");
    if (trailing == null || options.length() != 1 || !Boolean.TRUE.equals(trailing.getBoolean("ByPoints")) || !(trailing.getDouble("Value", 0) > 0))
      throw new Refused(400, "Advanced options other than a trailing stop by points are not served by this stand-in");
    return trailing.getDouble("Value", 0);
  }

  private static Market.OrderType orderType(String s)
  {
    switch (String.valueOf(s).toLowerCase(Locale.US)) {
      case "market": return Market.OrderType.MARKET;
      case "limit": return Market.OrderType.LIMIT;
      case "stopmarket": return Market.OrderType.STOP;
      case "stoplimit": return Market.OrderType.STOP_LIMIT;
      default: throw new Refused(400, "Unknown OrderType " + s);
    }
  }

  private static Market.Tif tif(String s)
  {
    switch (String.valueOf(s).toUpperCase(Locale.US)) {
      case "DAY": case "DYP": return Market.Tif.DAY;
      case "GTC": case "GCP": case "GTD": case "GDP": return Market.Tif.GTC;
      default: throw new Refused(400, "Duration " + s + " is not served by this stand-in");
    }
  }

  /** An OCO group: each order is placed; once one fills the others are cancelled. */
  private JSONArray placeGroup(Market.User u, JSONObject in)
  {
    if (!"OCO".equalsIgnoreCase(in.str("Type"))) throw new Refused(400, "Group type " + in.str("Type") + " is not served by this stand-in");
    JSONArray orders = in.getJSONArray("Orders");
    for (int i = 0; i < orders.length(); i++) {
      JSONObject o = orders.getJSONObject(i);
      if (!u.accounts().contains(o.str("AccountKey"))) throw new Refused(403, "Unknown account " + o.str("AccountKey"));
    }
    JSONArray replies = new JSONArray();
    List<String> ids = new ArrayList<>();
    for (int i = 0; i < orders.length(); i++) {
      JSONObject reply;
      try {
        reply = place(u, orders.getJSONObject(i));
        ids.add(reply.str("OrderID"));
      } catch (Refused r) {
        reply = new JSONObject().put("OrderStatus", "Failed").put("Message", r.getMessage());
      }
      replies.put(reply);
    }
    for (String id : ids) groups.put(id, ids);
    for (String id : ids) {
      Market.Order o = market.order(id);
      if (o.status() == Market.Status.FILLED) for (String other : ids) if (!other.equals(id)) market.cancel(other);
    }
    return replies;
  }

  private JSONObject modify(Market.User u, String id, JSONObject in)
  {
    Market.Order o = ownOrder(u, id);
    boolean trailing = o.type() == Market.OrderType.TRAILING_STOP;
    if (trailing != trail(in) > 0) throw new Refused(400, "A trailing stop stays one, and another order can't become one");
    Market.Order m = market.modify(o.id(), in.getDouble("Quantity", 0), in.getDouble("LimitPrice", 0), trailing ? 0 : in.getDouble("StopPrice", 0));
    if (m == null) throw new Refused(400, "Not an open order");
    return new JSONObject().put("OrderStatus", "Ok").put("OrderID", o.id()).put("Message", "Order " + o.id() + " changed");
  }

  private JSONObject cancel(Market.User u, String id)
  {
    Market.Order o = ownOrder(u, id);
    if (market.cancel(o.id()) == null) throw new Refused(400, "Not an open order");
    return new JSONObject().put("OrderStatus", "Ok").put("OrderID", o.id()).put("Message", "Cancel request sent");
  }

  //**************************************************************************
  // Symbols and quotes
  //**************************************************************************

  /** The pairs of a search's path part, C=S&N=AA&Flg=false. */
  private static Map<String, String> criteria(String s)
  {
    Map<String, String> m = new HashMap<>();
    for (String pair : s.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) m.put(pair.substring(0, eq).toUpperCase(Locale.US), pair.substring(eq + 1));
    }
    return m;
  }

  private JSONArray search(Map<String, String> c)
  {
    String category = c.getOrDefault("C", "S").toUpperCase(Locale.US);
    String name = c.getOrDefault("N", ""), root = c.getOrDefault("R", ""), desc = c.getOrDefault("DESC", "").toLowerCase(Locale.US);
    boolean expired = Boolean.parseBoolean(c.getOrDefault("EXP", c.getOrDefault("FLG", "false")));
    List<Market.Instrument> found = new ArrayList<>();
    if (category.equals("SO")) found = options(root, c);
    else {
      for (Market.Instrument i : market.instruments()) {
        if (!inCategory(i, category)) continue;
        if (category.equals("FU") ? !root(i).startsWith(root.toUpperCase(Locale.US)) : !name.isEmpty() && !market.search(name, i.type()).contains(i)) continue;
        if (!desc.isEmpty() && !i.name().toLowerCase(Locale.US).contains(desc)) continue;
        if (!expired && i.expiry() != null && expiry(i).isBefore(Instant.now())) continue;
        found.add(i);
      }
    }
    JSONArray list = new JSONArray();
    for (Market.Instrument i : found) {
      JSONObject json = new JSONObject().put("Name", i.symbol()).put("Category", category(i)).put("Description", i.name())
          .put("Exchange", i.exchange()).put("Root", root(i)).put("Currency", i.currency()).put("MinMove", i.tickSize())
          .put("PointValue", i.pointValue()).put("DisplayType", displayType(i.tickSize()));
      if (i.expiry() != null) json.put("ExpirationDate", TIME.format(expiry(i)));
      if (i.type() == Market.Type.OPTION) json.put("OptionType", "C".equals(i.right()) ? "Call" : "Put").put("StrikePrice", i.strike());
      list.put(json);
    }
    return list;
  }

  private static boolean inCategory(Market.Instrument i, String category)
  {
    switch (category) {
      case "S": return i.type() == Market.Type.STOCK;
      case "FU": return i.type() == Market.Type.FUTURE;
      case "FX": return i.type() == Market.Type.FOREX || i.type() == Market.Type.CRYPTO;
      case "IDX": return i.type() == Market.Type.INDEX;
      default: return false;
    }
  }

  private static String category(Market.Instrument i)
  {
    switch (i.type()) {
      case FUTURE: return "Future";
      case OPTION: return "StockOption";
      case FOREX: case CRYPTO: return "Forex";
      case INDEX: return "Index";
      default: return "Stock";
    }
  }

  /** A future's root is its symbol less a month code and year (ESH27 -> ES); an option's, its underlying. */
  private static String root(Market.Instrument i)
  {
    if (i.type() == Market.Type.OPTION && i.underlying() != null) return i.underlying();
    if (i.type() == Market.Type.FUTURE) return i.symbol().replaceFirst("[FGHJKMNQUVXZ]\\d{1,2}$", "");
    return i.symbol();
  }

  /** An expiry's moment: 4 pm US Eastern on its day. */
  private static Instant expiry(Market.Instrument i)
  {
    return i.expiry().atTime(16, 0).atZone(EASTERN).toInstant();
  }

  /** The options of the root R: the nearest Exd expiries or those from Edl to Edh, the Stk strikes nearest the underlying's price or those from Spl to Sph, OT. */
  private List<Market.Instrument> options(String root, Map<String, String> c)
  {
    String right = c.getOrDefault("OT", "Both").toUpperCase(Locale.US);
    LocalDate from = date(c.get("EDL"), "MM-dd-yyyy"), to = date(c.get("EDH"), "MM-dd-yyyy");
    double low = Double.parseDouble(c.getOrDefault("SPL", "0")), high = Double.parseDouble(c.getOrDefault("SPH", "1e12"));
    List<Market.Instrument> all = new ArrayList<>();
    for (Market.Instrument i : market.search(root, Market.Type.OPTION)) {
      if (!root.equalsIgnoreCase(i.underlying()) || expiry(i).isBefore(Instant.now())) continue;
      if (right.startsWith("C") && !"C".equals(i.right()) || right.startsWith("P") && !"P".equals(i.right())) continue;
      if (from != null && i.expiry().isBefore(from) || to != null && i.expiry().isAfter(to)) continue;
      if (i.strike() < low || i.strike() > high) continue;
      all.add(i);
    }
    TreeSet<LocalDate> expiries = new TreeSet<>();
    for (Market.Instrument i : all) expiries.add(i.expiry());
    if (from == null && c.containsKey("EXD")) {
      List<LocalDate> nearest = new ArrayList<>(expiries).subList(0, Math.min(expiries.size(), Integer.parseInt(c.get("EXD"))));
      all.removeIf(i -> !nearest.contains(i.expiry()));
    }
    if (c.containsKey("STK")) {
      Market.Quote q = market.quote(root);
      double price = q == null ? 0 : q.last();
      List<Double> strikes = new ArrayList<>();
      for (Market.Instrument i : all) if (!strikes.contains(i.strike())) strikes.add(i.strike());
      strikes.sort(Comparator.comparingDouble(s -> Math.abs(s - price)));
      List<Double> nearest = strikes.subList(0, Math.min(strikes.size(), Integer.parseInt(c.get("STK"))));
      all.removeIf(i -> !nearest.contains(i.strike()));
    }
    all.sort(Comparator.comparing(Market.Instrument::expiry).thenComparingDouble(Market.Instrument::strike).thenComparing(Market.Instrument::right));
    return all;
  }

  private static LocalDate date(String s, String pattern)
  {
    return s == null || s.isEmpty() ? null : LocalDate.parse(s, DateTimeFormatter.ofPattern(pattern, Locale.US));
  }

  /** The display type of a tick: 3 for 0.01, 6 for 0.00001 (a power of ten: its decimals plus one), 8 for 1/2, 9 for 1/4; 0 for another. */
  static int displayType(double tick)
  {
    for (int d = 0; d <= 6; d++) if (Math.abs(tick - Math.pow(10, -d)) < 1e-12) return d + 1;
    if (tick == 0.5) return 8;
    if (tick == 0.25) return 9;
    return 0;
  }

  private JSONObject snapshot(String symbol)
  {
    Market.Instrument i = market.instrument(symbol);
    Market.Quote q = i == null ? null : market.quote(symbol);
    if (q == null) return new JSONObject().put("Symbol", symbol).put("Error", i == null ? "INVALID SYMBOL" : "NO QUOTE");
    double high52 = 0, low52 = 0;
    long now = System.currentTimeMillis();
    for (Market.Bar b : market.bars(i.symbol(), Market.Unit.DAY, 1, now - 365L * 86400000L, now)) {
      high52 = Math.max(high52, b.high());
      low52 = low52 == 0 ? b.low() : Math.min(low52, b.low());
    }
    return quoteJson(symbol, q).put("DisplayType", displayType(i.tickSize())).put("High52Week", high52).put("Low52Week", low52);
  }

  private static JSONObject quoteJson(String symbol, Market.Quote q)
  {
    return new JSONObject().put("Symbol", symbol).put("Last", q.last()).put("Ask", q.ask()).put("AskSize", q.askSize())
        .put("Bid", q.bid()).put("BidSize", q.bidSize()).put("Open", q.open()).put("High", q.high()).put("Low", q.low())
        .put("PreviousClose", q.prevClose()).put("Volume", q.volume());
  }

  /** The quotes of the symbols, each as it stands, then each new one, until the client closes or the server stops. */
  private void streamQuotes(HttpExchange ex, String symbols) throws IOException
  {
    Map<String, String> wanted = new LinkedHashMap<>(); // market symbol -> the symbol as asked
    List<String> unknown = new ArrayList<>();
    for (String s : symbols.split(",")) {
      Market.Instrument i = market.instrument(s);
      if (i == null) unknown.add(s);
      else wanted.put(i.symbol(), s);
    }
    LinkedBlockingQueue<Market.Quote> queue = new LinkedBlockingQueue<>();
    Market.Listener listener = new Market.Listener()
    {
      @Override
      public void onQuote(Market.Quote q)
      {
        if (wanted.containsKey(q.symbol())) queue.add(q);
      }
    };
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(200, 0);
    market.addListener(listener);
    try (OutputStream out = ex.getResponseBody()) {
      for (String s : unknown) out.write((new JSONObject().put("Symbol", s).put("Error", "INVALID SYMBOL") + "\n").getBytes(StandardCharsets.UTF_8));
      synchronized (market) { // the snapshots are queued before the push of a later step, which holds the market
        for (String s : wanted.keySet()) {
          Market.Quote q = market.quote(s);
          if (q != null) queue.add(q);
        }
      }
      while (!stopped) {
        Market.Quote q = queue.poll(1, TimeUnit.SECONDS);
        if (q != null) out.write((quoteJson(wanted.get(q.symbol()), q) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (IOException e) {
      // the client closed the stream
    } finally {
      market.removeListener(listener);
    }
  }

  /** stream/barchart/{symbol}/{n}/{unit}/{from}/{to} or .../{bars back}. */
  private void streamBars(HttpExchange ex, List<String> p) throws IOException
  {
    Market.Instrument i = market.instrument(p.get(2));
    int n = Integer.parseInt(p.get(3));
    Market.Unit unit;
    switch (p.get(4).toLowerCase(Locale.US)) {
      case "minute": unit = Market.Unit.MINUTE; break;
      case "daily": unit = Market.Unit.DAY; break;
      case "weekly": unit = Market.Unit.WEEK; break;
      case "monthly": unit = Market.Unit.MONTH; break;
      default: unit = null;
    }
    StringBuilder out = new StringBuilder();
    long now = System.currentTimeMillis();
    if (i == null) out.append("ERROR - Invalid symbol: ").append(p.get(2)).append("\r\n");
    else if (unit == null) out.append("ERROR - Invalid unit: ").append(p.get(4)).append("\r\n");
    else if (p.size() >= 7) {
      long from = LocalDate.parse(p.get(5), DAY).atStartOfDay(market.zone()).toInstant().toEpochMilli();
      long to = Math.min(now, LocalDate.parse(p.get(6), DAY).plusDays(1).atStartOfDay(market.zone()).toInstant().toEpochMilli() - 1);
      if (market.bars(i.symbol(), unit, n, 0, to).isEmpty()) out.append("ERROR - NO DATA\r\n");
      else {
        for (Market.Bar b : market.bars(i.symbol(), unit, n, from, to)) out.append(barJson(b, unit, n)).append("\r\n");
        out.append("END\r\n");
      }
    }
    else {
      List<Market.Bar> bars = market.bars(i.symbol(), unit, n, 0, now);
      if (bars.isEmpty()) out.append("ERROR - NO DATA\r\n");
      else {
        List<Market.Bar> last = bars.subList(Math.max(0, bars.size() - Integer.parseInt(p.get(5))), bars.size());
        for (Market.Bar b : last) out.append(barJson(b, unit, n)).append("\r\n");
        out.append(barJson(bars.get(bars.size() - 1), unit, n)).append("\r\nEND\r\n");
      }
    }
    send(ex, 200, out.toString(), "application/json");
  }

  /** A bar stamped with its end: its start plus n units. */
  private JSONObject barJson(Market.Bar b, Market.Unit unit, int n)
  {
    ZonedDateTime start = Instant.ofEpochMilli(b.time()).atZone(market.zone());
    ZonedDateTime end = unit == Market.Unit.MINUTE ? start.plusMinutes(n) : unit == Market.Unit.DAY ? start.plusDays(n)
        : unit == Market.Unit.WEEK ? start.plusWeeks(n) : start.plusMonths(n);
    return new JSONObject().put("Open", b.open()).put("High", b.high()).put("Low", b.low()).put("Close", b.close())
        .put("TimeStamp", "/Date(" + end.toInstant().toEpochMilli() + ")/").put("TotalVolume", b.volume()).put("OpenInterest", 0);
  }
}
