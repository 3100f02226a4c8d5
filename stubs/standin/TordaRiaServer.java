package standin;

import static standin.Plumbing.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the TordaRia broker's REST server (the DRIVE_WEALTH service, tordaria.TordaRiaService),
 * which can't be had here: the JSON API under /v1/ that the connector polls, answered from the shared
 * Market. A login (POST userSessions) gives a session key, which every other call sends in the
 * x-mysolomeo-session-key header; the market's stocks are its instruments (numbered by Instrument.id),
 * its bars the market's bars, and orders are placed in, read from and deleted from the market, with
 * the accounts' cash and positions following the fills. Times are UTC, yyyy-MM-dd'T'HH:mm:ss'Z'.
 * Run it with: java -cp <classes> standin.TordaRiaServer [bars file [port]] (default port 8754).
 */
public class TordaRiaServer
{
  public static final int DEFAULT_PORT = 8754;
  static final String SESSION_HEADER = "x-mysolomeo-session-key";
  static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

  private final Market market;
  private final HttpServer server;
  private final Map<String, Market.User> sessions = new ConcurrentHashMap<>();

  private TordaRiaServer(Market market, HttpServer server)
  {
    this.market = market;
    this.server = server;
  }

  /** Serves the market on the port (0 picks a free one). */
  public static TordaRiaServer start(Market market, int port) throws IOException
  {
    HttpServer http = http(port);
    TordaRiaServer s = new TordaRiaServer(market, http);
    http.createContext("/v1/", s::handle);
    http.setExecutor(Executors.newCachedThreadPool(daemons("TordaRia stand-in")));
    http.start();
    return s;
  }

  public int getPort() { return server.getAddress().getPort(); }

  /** The URL to put in the server.DRIVE_WEALTH setting. */
  public String getUrl() { return "http://localhost:" + getPort(); }

  public void stop() { server.stop(0); }

  public static void main(String[] args) throws IOException
  {
    Market market = Market.fromArgs(args);
    market.start();
    TordaRiaServer s = start(market, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
    System.out.println("TordaRia stand-in serving on " + s.getUrl());
  }

  //**************************************************************************
  // Requests
  //**************************************************************************

  private void handle(HttpExchange ex) throws IOException
  {
    try
    {
      String body = body(ex);
      String[] path = ex.getRequestURI().getPath().substring("/v1/".length()).split("/");
      Map<String, String> query = query(ex.getRequestURI().getRawQuery());
      String method = ex.getRequestMethod();
      if (path[0].equals("userSessions") && method.equals("POST")) { login(ex, new JSONObject(body)); return; }
      Market.User user = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst(SESSION_HEADER)));
      if (user == null) { reply(ex, 401, message("no session")); return; }
      if (path[0].equals("instruments")) reply(ex, 200, instruments(query.get("symbol"), query.get("name")).toString());
      else if (path[0].equals("bars")) reply(ex, 200, bars(query).toString());
      else if (path[0].equals("users") && path.length >= 3 && path[2].equals("accounts"))
      {
        if (!path[1].equals(user.name())) reply(ex, 403, message("not this session's user"));
        else if (path.length == 3) reply(ex, 200, accounts(user).toString());
        else if (!owns(user, path[3])) reply(ex, 404, message("no such account"));
        else reply(ex, 200, positionsAndOrders(path[3]).toString());
      }
      else if (path[0].equals("orders") && path.length == 1 && method.equals("POST")) place(ex, user, new JSONObject(body));
      else if (path[0].equals("orders") && path.length == 2)
      {
        Market.Order o = market.order(path[1]);
        if (o == null || !owns(user, o.account())) reply(ex, 404, message("no such order"));
        else if (method.equals("DELETE")) cancel(ex, o);
        else reply(ex, 200, order(o).toString());
      }
      else reply(ex, 404, message("no such call"));
    }
    catch (RuntimeException e)
    {
      reply(ex, 400, message(String.valueOf(e.getMessage())));
    }
  }

  /** A 404 for an unknown user or a wrong password, as the connector reads it. */
  private void login(HttpExchange ex, JSONObject req) throws IOException
  {
    Market.User u = market.login(req.str("username"), req.str("password"));
    if (u == null) { reply(ex, 404, message("invalid username or password")); return; }
    String key = UUID.randomUUID().toString();
    sessions.put(key, u);
    JSONObject json = new JSONObject();
    json.put("userID", u.name());
    json.put("sessionKey", key);
    json.put("commissionRate", 0.0);
    json.put("accounts", accounts(u));
    reply(ex, 200, json.toString());
  }

  private JSONArray instruments(String symbol, String name)
  {
    JSONArray list = new JSONArray();
    for (Market.Instrument i : market.instruments())
    {
      if (i.type() != Market.Type.STOCK) continue;
      if (symbol != null && !i.symbol().toUpperCase().startsWith(symbol.toUpperCase())) continue;
      if (name != null && !i.name().toLowerCase().contains(name.toLowerCase())) continue;
      JSONObject o = new JSONObject();
      o.put("symbol", i.symbol());
      o.put("instrumentID", String.valueOf(i.id()));
      o.put("name", i.name());
      o.put("exchangeID", i.exchange());
      o.put("currencyID", i.currency());
      list.put(o);
    }
    return list;
  }

  /** compression 1, 4, 8 and 102 are 1, 5, 30 and 120 minutes; any other, days. */
  private JSONObject bars(Map<String, String> q)
  {
    Market.Instrument i = byId(q.get("instrumentID"));
    int minutes;
    switch (String.valueOf(q.get("compression")))
    {
      case "1": minutes = 1; break;
      case "4": minutes = 5; break;
      case "8": minutes = 30; break;
      case "102": minutes = 120; break;
      default: minutes = 0;
    }
    long from = q.containsKey("dateStart") ? Instant.parse(q.get("dateStart")).toEpochMilli() : 0;
    long to = q.containsKey("dateEnd") ? Instant.parse(q.get("dateEnd")).toEpochMilli() : Long.MAX_VALUE;
    StringBuilder data = new StringBuilder();
    if (i != null)
    {
      List<Market.Bar> bars = minutes == 0 ? market.bars(i.symbol(), Market.Unit.DAY, 1, from, to) : market.bars(i.symbol(), Market.Unit.MINUTE, minutes, from, to);
      for (Market.Bar b : bars)
      {
        if (data.length() > 0) data.append('|');
        data.append(TIME.format(Instant.ofEpochMilli(b.time()))).append(',').append(num(b.open())).append(',').append(num(b.high()))
            .append(',').append(num(b.low())).append(',').append(num(b.close())).append(',').append(b.volume());
      }
    }
    JSONObject json = new JSONObject();
    json.put("data", data.toString());
    return json;
  }

  private JSONArray accounts(Market.User user)
  {
    JSONArray list = new JSONArray();
    for (String id : user.accounts())
    {
      Market.Account a = market.account(id);
      JSONObject o = new JSONObject();
      o.put("accountID", a.id());
      o.put("accountNo", a.id());
      o.put("cash", a.cash());
      o.put("accountType", 1);
      o.put("status", 2);
      o.put("margin", 0.0);
      o.put("currencyID", a.currency());
      o.put("longOnly", false);
      o.put("interestFree", false);
      o.put("freeTradeBalance", 0);
      list.put(o);
    }
    return list;
  }

  /** The account's open positions and its working orders. */
  private JSONObject positionsAndOrders(String account)
  {
    JSONArray positions = new JSONArray(), orders = new JSONArray();
    for (Market.Position p : market.positions(account))
    {
      if (p.quantity() == 0) continue;
      JSONObject o = new JSONObject();
      o.put("instrumentID", String.valueOf(market.instrument(p.symbol()).id()));
      o.put("openQty", Math.round(Math.abs(p.quantity())));
      o.put("costBasis", p.averagePrice() * Math.abs(p.quantity()));
      o.put("side", p.quantity() > 0 ? "B" : "S");
      positions.put(o);
    }
    for (Market.Order o : market.orders(account))
    {
      if (o.status() != Market.Status.WORKING) continue;
      orders.put(new JSONObject().put("orderID", o.id()));
    }
    JSONObject json = new JSONObject();
    json.put("positions", positions);
    json.put("orders", orders);
    return json;
  }

  /** ordType 1 market, 2 limit (limitPrice), 3 stop (price), 4 stop limit; side B or S. */
  private void place(HttpExchange ex, Market.User user, JSONObject req) throws IOException
  {
    String account = req.str("accountID");
    if (!owns(user, account)) { reply(ex, 403, message("not this session's account")); return; }
    Market.Instrument i = byId(req.str("instrumentID"));
    Market.OrderType type;
    switch (String.valueOf(req.str("ordType")))
    {
      case "2": type = Market.OrderType.LIMIT; break;
      case "3": type = Market.OrderType.STOP; break;
      case "4": type = Market.OrderType.STOP_LIMIT; break;
      default: type = Market.OrderType.MARKET;
    }
    Market.Order o = market.place(account, i == null ? req.str("instrumentID") : i.symbol(), "S".equals(req.str("side")) ? Market.Side.SELL : Market.Side.BUY,
        type, parse(req.str("orderQty")), parse(req.str("limitPrice")), parse(req.str("price")), Market.Tif.DAY, null);
    reply(ex, 200, new JSONObject().put("orderID", o.id()).toString());
  }

  /** A DELETE cancels a working order; for any other the message says why not. */
  private void cancel(HttpExchange ex, Market.Order o) throws IOException
  {
    Market.Order c = market.cancel(o.id());
    JSONObject json = new JSONObject().put("orderID", o.id());
    if (c == null) reply(ex, 409, json.put("message", "order is " + market.order(o.id()).status()).toString());
    else reply(ex, 200, json.put("message", "").toString());
  }

  /** ordStatus 0 new, 2 filled, 4 cancelled, 8 rejected. */
  private JSONObject order(Market.Order o)
  {
    boolean filled = o.status() == Market.Status.FILLED;
    double commission = 0;
    for (Market.Execution e : market.executions(o.account())) if (e.orderId().equals(o.id())) commission += e.commission();
    JSONObject json = new JSONObject();
    json.put("orderID", o.id());
    json.put("orderNo", o.id());
    json.put("ordType", String.valueOf(o.type().ordinal() + 1));
    json.put("ordStatus", switch (o.status()) { case WORKING -> "0"; case FILLED -> "2"; case CANCELLED -> "4"; case REJECTED -> "8"; });
    json.put("side", o.side() == Market.Side.BUY ? "B" : "S");
    Market.Instrument i = market.instrument(o.symbol());
    json.put("instrumentID", i == null ? "" : String.valueOf(i.id()));
    json.put("orderQty", Math.round(o.quantity()));
    json.put("leavesQty", o.status() == Market.Status.WORKING ? Math.round(o.quantity()) : 0);
    json.put("cumQty", filled ? Math.round(o.quantity()) : 0);
    json.put("timeInForce", o.tif() == Market.Tif.GTC ? "1" : "0");
    json.put("createdWhen", TIME.format(Instant.ofEpochMilli(o.time())));
    json.put("executedWhen", filled ? TIME.format(Instant.ofEpochMilli(o.fillTime())) : "");
    json.put("limitPrice", o.limitPrice());
    json.put("price", o.stopPrice());
    json.put("grossTradeAmt", filled ? o.fillPrice() * o.quantity() : 0.0);
    json.put("lastPx", o.fillPrice());
    json.put("commission", commission);
    json.put("ordRejReason", o.reason() == null ? "" : o.reason());
    return json;
  }

  //**************************************************************************
  // Helpers
  //**************************************************************************

  private static boolean owns(Market.User user, String account)
  {
    return account != null && user.accounts().contains(account);
  }

  private Market.Instrument byId(String id)
  {
    for (Market.Instrument i : market.instruments()) if (String.valueOf(i.id()).equals(id)) return i;
    return null;
  }

  private static double parse(String text)
  {
    return text == null || text.isEmpty() ? 0 : Double.parseDouble(text.replace(",", ""));
  }


  private static String message(String text)
  {
    return new JSONObject().put("message", text).toString();
  }

  private static void reply(HttpExchange ex, int code, String json) throws IOException
  {
    send(ex, code, json, "application/json");
  }
}
