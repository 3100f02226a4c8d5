/*
 * Presents the market on one loopback port by relaying raw sockets to two inner servers on free
 * ports. route reads a connection's request head byte by byte until a blank line or 16384 bytes,
 * and picks the websocket server if the head has an upgrade header and the HTTP server otherwise.
 * It then replays the head to that server and pumps bytes both ways on two threads until either
 * side closes. start brings up the HTTP server and the websocket listener before it runs the
 * accept loop. REST and chart requests log in from their headers on each call, while a websocket
 * keeps its logged-in user as its attachment. The market's trades and quotes go to the connections
 * in the channels map, and lastPrices keeps each pair's previous trade price, so a trade at or
 * above it, or the pair's first, is marked BUY.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Zalvadex's servers (zalvadex.ZalvadexService), which can't be had here, on one port of this
 * machine (default 8753), answered from the shared Market:
 * - its REST API, POST /api/v1/<call> with a JSON body and the X-API-KEY and X-API-SECRET headers, a
 *   market user's name and password (a wrong pair: 401): exchanges, markets, ticker, accounts, balances
 *   and data (a market's recent trades); every answer is {"data": ...};
 * - its chart feed, GET /getjson/chart_feed/<exchange>/<symbol>/<minutes or D>/<start s>/<end s>: the
 *   market's bars as [time s, open, low, high, close, volume];
 * - its SocketCluster websocket, /socketcluster/: the handshake, a "login" event with the API key and
 *   secret, and per pair a TRADE-<exchange>--<base>--<quote> channel (each trade) and an ORDER-... channel
 *   (the book at each quote: the asks from the highest down, then the bids from the highest down).
 * The market's crypto pairs are its markets, their exchanges its exchanges; a user's accounts are its
 * authorisations, their cash and positions its balances. Times it writes as text are this machine's.
 * A websocket upgrade and a plain request come to the same port; each connection is handed to the
 * websocket server or the HTTP server behind it.
 * Run it with: java -cp <classes> standin.ZalvadexServer [bars file [port]].
 */
public class ZalvadexServer extends LoopbackWebSocketServer
{
  public static final int DEFAULT_PORT = 8753;
  static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneId.systemDefault());
  static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

  private final HttpServer http;
  private final ServerSocket front;
  private final ExecutorService pool = Executors.newCachedThreadPool(Plumbing.daemons("Zalvadex stand-in"));
  private final Map<String, Set<WebSocket>> channels = new ConcurrentHashMap<>();
  private final Map<String, Double> lastPrices = new ConcurrentHashMap<>();

  private ZalvadexServer(Market market, int port) throws IOException
  {
    super(market, 0);
    http = Plumbing.http(0);
    http.createContext("/api/v1/", this::api);
    http.createContext("/getjson/chart_feed/", this::chart);
    http.setExecutor(pool);
    front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  /** Serves the market on the port (0 picks a free one), once it listens. */
  public static ZalvadexServer start(Market market, int port) throws IOException, InterruptedException
  {
    ZalvadexServer s = new ZalvadexServer(market, port);
    s.http.start();
    s.listen();
    s.pool.execute(s::accept);
    return s;
  }

  /** The URL to put in the server.ZALVADEX setting. */
  public String getUrl() { return "http://localhost:" + front.getLocalPort(); }

  public void close() throws IOException, InterruptedException
  {
    market.removeListener(this);
    front.close();
    http.stop(0);
    stop(1000);
    pool.shutdownNow();
  }

  public static void main(String[] args) throws IOException, InterruptedException
  {
    Market market = Market.fromArgs(args);
    market.start();
    ZalvadexServer s = start(market, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
    System.out.println("Zalvadex stand-in serving on " + s.getUrl());
  }

  //**************************************************************************
  // The port: each connection to the websocket or the HTTP server
  //**************************************************************************

  private void accept()
  {
    Plumbing.accept(front, "Zalvadex stand-in", client -> () -> route(client));
  }

  private void route(Socket client)
  {
    try (client)
    {
      InputStream in = client.getInputStream();
      ByteArrayOutputStream head = new ByteArrayOutputStream();
      int b;
      while (head.size() < 16384 && (b = in.read()) >= 0)
      {
        head.write(b);
        byte[] h = head.toByteArray();
        int n = h.length;
        if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') break;
      }
      boolean upgrade = head.toString(StandardCharsets.ISO_8859_1).toLowerCase().contains("\nupgrade: websocket");
      int port = upgrade ? getPort() : http.getAddress().getPort();
      try (Socket server = new Socket(InetAddress.getLoopbackAddress(), port))
      {
        server.getOutputStream().write(head.toByteArray());
        pool.execute(() -> pump(server, client));
        pump(client, server);
      }
    }
    catch (IOException e)
    {
    }
  }

  /** Copies what one side sends to the other until either closes, then closes both. */
  private static void pump(Socket from, Socket to)
  {
    try
    {
      from.getInputStream().transferTo(to.getOutputStream());
    }
    catch (IOException e)
    {
    }
    try
    {
      from.close();
      to.close();
    }
    catch (IOException e)
    {
    }
  }

  //**************************************************************************
  // REST
  //**************************************************************************

  private Market.User user(HttpExchange ex)
  {
    return market.login(ex.getRequestHeaders().getFirst("X-API-KEY"), ex.getRequestHeaders().getFirst("X-API-SECRET"));
  }

  private void api(HttpExchange ex) throws IOException
  {
    try
    {
      Market.User user = user(ex);
      if (user == null) { reply(ex, 401, new JSONObject().put("error", "invalid API key or secret").toString()); return; }
      String body = Plumbing.body(ex);
      JSONObject req = body.isBlank() ? new JSONObject() : new JSONObject(body);
      Object data;
      switch (ex.getRequestURI().getPath().substring("/api/v1/".length()))
      {
        case "exchanges": data = exchanges(); break;
        case "markets": data = markets(req.str("exchange_code")); break;
        case "ticker": data = ticker(req.str("exchange_code"), req.str("exchange_market")); break;
        case "accounts": data = accounts(user, ex.getRequestHeaders().getFirst("X-API-KEY")); break;
        case "balances": data = balances(user, req.str("auth_ids"), req.getInt("show_nils", 1) != 0); break;
        case "data": data = history(req.str("exchange_code"), req.str("exchange_market")); break;
        default: reply(ex, 404, new JSONObject().put("error", "no such call").toString()); return;
      }
      if (data == null) reply(ex, 404, new JSONObject().put("error", "no such market or account").toString());
      else reply(ex, 200, new JSONObject().put("data", data).toString());
    }
    catch (RuntimeException e)
    {
      reply(ex, 400, new JSONObject().put("error", String.valueOf(e.getMessage())).toString());
    }
  }

  /** The crypto pairs, by their exchange. */
  private Map<String, List<Market.Instrument>> pairs()
  {
    Map<String, List<Market.Instrument>> map = new LinkedHashMap<>();
    for (Market.Instrument i : market.instruments())
      if (i.type() == Market.Type.CRYPTO) map.computeIfAbsent(i.exchange(), k -> new ArrayList<>()).add(i);
    return map;
  }

  /** An exchange's id: its place among the exchanges, from 1. */
  private String exchangeId(String code)
  {
    return String.valueOf(new ArrayList<>(pairs().keySet()).indexOf(code) + 1);
  }

  private JSONArray exchanges()
  {
    JSONArray a = new JSONArray();
    for (String code : pairs().keySet())
      a.put(new JSONObject().put("exch_name", code).put("exch_code", code).put("exch_id", exchangeId(code)).put("exch_fee", "0.0")
          .put("exch_trade_enabled", "1").put("exch_balance_enabled", "1").put("exch_url", "http://localhost/" + code));
    return a;
  }

  private JSONArray markets(String exchange)
  {
    List<Market.Instrument> list = pairs().get(exchange);
    if (list == null) return null;
    JSONArray a = new JSONArray();
    for (Market.Instrument i : list)
      a.put(new JSONObject().put("mkt_name", i.symbol()).put("exch_code", i.exchange()).put("mkt_id", String.valueOf(i.id())));
    return a;
  }

  private Market.Instrument pair(String exchange, String symbol)
  {
    Market.Instrument i = symbol == null ? null : market.instrument(symbol);
    return i == null || i.type() != Market.Type.CRYPTO || !i.exchange().equals(exchange) ? null : i;
  }

  private JSONArray ticker(String exchange, String symbol)
  {
    Market.Instrument i = pair(exchange, symbol);
    Market.Quote q = i == null ? null : market.quote(i.symbol());
    if (q == null) return null;
    return new JSONArray().put(new JSONObject().put("ask", q.ask()).put("bid", q.bid()).put("last_trade", q.last())
        .put("high_trade", q.high()).put("low_trade", q.low()).put("current_volume", q.volume())
        .put("timestamp", STAMP.format(Instant.ofEpochMilli(q.time()))));
  }

  /** The trades of the last day, oldest first. */
  private JSONObject history(String exchange, String symbol)
  {
    Market.Instrument i = pair(exchange, symbol);
    if (i == null) return null;
    long now = System.currentTimeMillis();
    JSONArray a = new JSONArray();
    double previous = 0;
    for (Market.Trade t : market.trades(i.symbol(), now - 86400000L, now))
    {
      a.put(new JSONObject().put("time_local", STAMP.format(Instant.ofEpochMilli(t.time()))).put("quantity", t.size())
          .put("price", t.price()).put("type", t.price() >= previous ? "BUY" : "SELL"));
      previous = t.price();
    }
    return new JSONObject().put("history", a);
  }

  /** The user's accounts, each an authorisation at the first exchange. */
  private JSONArray accounts(Market.User user, String key)
  {
    String exchange = pairs().keySet().stream().findFirst().orElse("");
    JSONArray a = new JSONArray();
    for (String id : user.accounts())
      a.put(new JSONObject().put("auth_id", id).put("auth_nickname", id).put("exch_id", exchangeId(exchange)).put("exch_name", exchange)
          .put("auth_key", key).put("auth_active", "1").put("auth_trade", "1"));
    return a;
  }

  /**
   * The account's currencies: its cash, less what its working buy orders hold, and for each crypto pair
   * it holds the base currency, less what its working sell orders hold; each also in BTC at the last price.
   */
  private JSONArray balances(Market.User user, String account, boolean nils)
  {
    Market.Account acct = account == null ? null : market.account(account);
    if (acct == null || !user.accounts().contains(account)) return null;
    Map<String, double[]> amounts = new LinkedHashMap<>(); // currency -> total, held
    amounts.put(acct.currency(), new double[] { acct.cash(), 0 });
    for (Market.Position p : market.positions(account))
    {
      Market.Instrument i = market.instrument(p.symbol());
      if (i.type() == Market.Type.CRYPTO) amounts.computeIfAbsent(base(i.symbol()), k -> new double[2])[0] += p.quantity();
    }
    for (Market.Order o : market.orders(account))
    {
      Market.Instrument i = market.instrument(o.symbol());
      if (o.status() != Market.Status.WORKING || i.type() != Market.Type.CRYPTO) continue;
      if (o.side() == Market.Side.SELL) amounts.computeIfAbsent(base(i.symbol()), k -> new double[2])[1] += o.quantity();
      else
      {
        double price = o.limitPrice() > 0 ? o.limitPrice() : market.quote(i.symbol()).ask();
        amounts.computeIfAbsent(i.currency(), k -> new double[2])[1] += o.quantity() * price * i.pointValue();
      }
    }
    JSONArray a = new JSONArray();
    for (Map.Entry<String, double[]> e : amounts.entrySet())
    {
      double total = e.getValue()[0], held = e.getValue()[1];
      if (total == 0 && !nils) continue;
      a.put(new JSONObject().put("balance_curr_code", e.getKey()).put("balance_amount_avail", String.valueOf(total - held))
          .put("balance_amount_held", String.valueOf(held)).put("btc_balance", String.valueOf(inBtc(e.getKey(), total))));
    }
    return a;
  }

  private double inBtc(String currency, double amount)
  {
    if (currency.equals("BTC")) return amount;
    Market.Quote btc = market.quote("BTC/" + currency);
    if (btc != null) return amount / btc.last();
    Market.Quote other = market.quote(currency + "/BTC");
    return other == null ? 0 : amount * other.last();
  }

  static String base(String symbol)
  {
    int i = symbol.indexOf('/');
    return i < 0 ? symbol : symbol.substring(0, i);
  }

  static String quoteCurrency(String symbol)
  {
    return symbol.substring(symbol.indexOf('/') + 1);
  }

  //**************************************************************************
  // The chart feed
  //**************************************************************************

  private void chart(HttpExchange ex) throws IOException
  {
    try
    {
      if (user(ex) == null) { reply(ex, 401, "invalid API key or secret"); return; }
      String[] p = ex.getRequestURI().getPath().substring("/getjson/chart_feed/".length()).split("/");
      if (p.length < 5) { reply(ex, 404, "no such chart"); return; }
      Market.Instrument i = pair(p[0], String.join("/", Arrays.copyOfRange(p, 1, p.length - 3)));
      String size = p[p.length - 3];
      long from = Long.parseLong(p[p.length - 2]) * 1000, to = Long.parseLong(p[p.length - 1]) * 1000;
      if (i == null) { reply(ex, 404, "no such market"); return; }
      if (!size.equals("D") && Integer.parseInt(size) <= 0) { reply(ex, 400, "no such bar size"); return; }
      List<Market.Bar> bars = size.equals("D") ? market.bars(i.symbol(), Market.Unit.DAY, 1, from, to)
          : market.bars(i.symbol(), Market.Unit.MINUTE, Integer.parseInt(size), from, to);
      JSONArray a = new JSONArray();
      for (Market.Bar b : bars)
        a.put(new JSONArray().put(b.time() / 1000).put(String.valueOf(b.open())).put(String.valueOf(b.low())).put(String.valueOf(b.high()))
            .put(String.valueOf(b.close())).put(String.valueOf(b.volume())));
      reply(ex, 200, a.toString());
    }
    catch (RuntimeException e)
    {
      reply(ex, 400, String.valueOf(e.getMessage()));
    }
  }

  private static void reply(HttpExchange ex, int status, String text) throws IOException
  {
    Plumbing.send(ex, status, text, "application/json");
  }

  //**************************************************************************
  // The websocket
  //**************************************************************************

  @Override
  public void onOpen(WebSocket conn, ClientHandshake handshake) { }

  @Override
  public void onClose(WebSocket conn, int code, String reason, boolean remote)
  {
    for (Set<WebSocket> set : channels.values()) set.remove(conn);
  }

  @Override
  public void onError(WebSocket conn, Exception ex) { }

  @Override
  public void onMessage(WebSocket conn, String message)
  {
    if (message.equals("#2")) return;
    JSONObject frame = new JSONObject(message);
    Object data = frame.opt("data");
    Integer cid = frame.getInteger("cid");
    switch (String.valueOf(frame.str("event")))
    {
      case "#handshake":
        answer(conn, cid, null, new JSONObject().put("id", UUID.randomUUID().toString()).put("isAuthenticated", false).put("pingTimeout", 20000));
        break;
      case "login":
        JSONObject login = data instanceof JSONObject ? (JSONObject)data : new JSONObject();
        Market.User user = market.login(login.str("apiKey"), login.str("apiSecret"));
        if (user != null) conn.setAttachment(user);
        answer(conn, cid, user == null ? "invalid API key or secret" : null, null);
        break;
      case "#subscribe":
        String channel = data instanceof JSONObject ? ((JSONObject)data).str("channel") : null;
        if (conn.getAttachment() == null) answer(conn, cid, "not logged in", null);
        else if (channelPair(channel) == null) answer(conn, cid, "no such channel: " + channel, null);
        else
        {
          channels.computeIfAbsent(channel, k -> ConcurrentHashMap.newKeySet()).add(conn);
          answer(conn, cid, null, null);
        }
        break;
      case "#unsubscribe":
        Set<WebSocket> set = channels.get(String.valueOf(data));
        if (set != null) set.remove(conn);
        answer(conn, cid, null, null);
        break;
      default:
        answer(conn, cid, "no such event", null);
    }
  }

  /** The answer to a frame sent with a call id; none to one sent without. */
  private static void answer(WebSocket conn, Integer cid, String error, Object data)
  {
    if (cid == null) return;
    JSONObject rid = new JSONObject().put("rid", cid);
    if (error != null) rid.put("error", error);
    if (data != null) rid.put("data", data);
    conn.send(rid.toString());
  }

  /** The pair a TRADE- or ORDER- channel names (KIND-EXCHANGE--BASE--QUOTE), null for any other. */
  private Market.Instrument channelPair(String channel)
  {
    if (channel == null || !(channel.startsWith("TRADE-") || channel.startsWith("ORDER-"))) return null;
    String[] p = channel.substring(6).split("--");
    return p.length == 3 ? pair(p[0], p[1] + "/" + p[2]) : null;
  }

  private static String channel(String kind, Market.Instrument i)
  {
    return kind + "-" + i.exchange() + "--" + base(i.symbol()) + "--" + quoteCurrency(i.symbol());
  }

  private void publish(String channel, Object payload)
  {
    Set<WebSocket> set = channels.get(channel);
    if (set == null || set.isEmpty()) return;
    String frame = new JSONObject().put("event", "#publish").put("data", new JSONObject().put("channel", channel).put("data", payload)).toString();
    for (WebSocket conn : set) if (conn.isOpen()) conn.send(frame);
  }

  @Override
  public void onTrade(Market.Trade trade)
  {
    Market.Instrument i = market.instrument(trade.symbol());
    if (i == null || i.type() != Market.Type.CRYPTO) return;
    Double previous = lastPrices.put(trade.symbol(), trade.price());
    publish(channel("TRADE", i), new JSONObject().put("price", trade.price()).put("quantity", trade.size())
        .put("type", previous == null || trade.price() >= previous ? "BUY" : "SELL").put("time", ISO.format(Instant.ofEpochMilli(trade.time())))
        .put("exchange", i.exchange()));
  }

  @Override
  public void onQuote(Market.Quote quote)
  {
    Market.Instrument i = market.instrument(quote.symbol());
    if (i == null || i.type() != Market.Type.CRYPTO) return;
    JSONArray book = new JSONArray();
    List<Market.Level> asks = new ArrayList<>(quote.asks());
    for (int n = asks.size() - 1; n >= 0; n--)
      book.put(new JSONObject().put("ordertype", "SELL").put("price", asks.get(n).price()).put("quantity", asks.get(n).size()));
    for (Market.Level l : quote.bids())
      book.put(new JSONObject().put("ordertype", "BUY").put("price", l.price()).put("quantity", l.size()));
    publish(channel("ORDER", i), book);
  }
}
