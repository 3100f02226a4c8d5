package standin;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.json.JSONObject;

/**
 * Stand-in for the Global Data Feeds websocket server (ws://nimblestream.lisuns.com:4526/), which can't be had
 * here: a websocket server on this machine speaking the JSON frames that gdf.GdfService sends and reads (one
 * object a text frame, its kind in "MessageType"), every answer computed from the shared market (standin.Market).
 * - The logon is the opening handshake's Username and Password headers (the market's users): the first frame
 *   is an AuthenticateResult, Complete true, or false with a Message, after which the server closes.
 * - GetExchanges: the market's exchanges. GetInstrumentsOnSearch: the market's instruments on the exchange
 *   found by Search (Market.search). GetInstruments, GetExpiryDates, GetStrikeDates: the options of a
 *   Product (the underlying), their expiries (ddMMMyyyy) and strikes. Each result echoes its Request.
 * - GetHistory: Periodicity TICK (the market's time and sales), MINUTE (Period minutes) or DAY, between From
 *   and To (epoch seconds); a bar's LastTradeTime is its start, a day's its date at midnight UTC.
 * - SubscribeRealtime (Unsubscribe true ends it): a RealtimeResult now and at each quote of the market.
 *   SubscribeSnapshot: a RealtimeSnapshotResult (the day so far) now and at each minute.
 * An instrument's Identifier is its market symbol. Replies go out on one thread of the server's own.
 * Run it with: mvn -q exec:java -Dexec.mainClass=standin.GdfServer -Dexec.args="[bars file] [port]"
 */
public class GdfServer extends LoopbackWebSocketServer
{
  public static final int DEFAULT_PORT = 8750;

  /** A connection's logon and subscriptions (market symbols). */
  private static class Session
  {
    Market.User user;
    final Set<String> realtime = ConcurrentHashMap.newKeySet(), snapshots = ConcurrentHashMap.newKeySet();
  }

  private static final DateTimeFormatter EXPIRY = DateTimeFormatter.ofPattern("ddMMMyyyy", Locale.US);

  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(Plumbing.daemons("GDF stand-in"));

  private GdfServer(Market market, int port)
  {
    super(market, port);
  }

  /** Serves the market on the port (0 picks a free one), once it listens. */
  public static GdfServer start(Market market, int port) throws InterruptedException
  {
    GdfServer s = new GdfServer(market, port);
    s.listen();
    long minute = 60000 - System.currentTimeMillis() % 60000;
    s.worker.scheduleAtFixedRate(s::snapshots, minute, 60000, TimeUnit.MILLISECONDS);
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
    GdfServer s = start(market, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
    System.out.println("Global Data Feeds stand-in on ws://localhost:" + s.getPort());
  }

  //**************************************************************************
  // The websocket
  //**************************************************************************

  @Override
  public void onOpen(WebSocket conn, ClientHandshake handshake)
  {
    Session s = new Session();
    conn.setAttachment(s);
    s.user = market.login(handshake.getFieldValue("Username"), handshake.getFieldValue("Password"));
    JSONObject r = message("AuthenticateResult").put("Complete", s.user != null);
    r.put("Message", s.user != null ? "Welcome!" : "Invalid user name or password");
    conn.send(r.toString());
    if (s.user == null) conn.close();
  }

  @Override
  public void onMessage(WebSocket conn, String text)
  {
    worker.execute(() ->
    {
      try { handle(conn, new JSONObject(text)); }
      catch (RuntimeException e) { e.printStackTrace(); }
    });
  }

  private static void send(WebSocket conn, JSONObject msg)
  {
    if (conn.isOpen()) conn.send(msg.toString());
  }

  private static JSONObject message(String type)
  {
    return new JSONObject().put("MessageType", type);
  }

  /** A result of the request: its Request echoed and its rows. */
  private static JSONObject result(String type, JSONObject req, List<JSONObject> rows)
  {
    return message(type).put("Request", req).put("Result", rows);
  }

  private void handle(WebSocket conn, JSONObject req)
  {
    Session s = conn.getAttachment();
    if (s == null || s.user == null) return;
    switch (req.str("MessageType", "")) {
      case "GetExchanges": {
        Set<String> exchanges = new LinkedHashSet<>();
        for (Market.Instrument i : market.instruments()) if (!i.exchange().isEmpty()) exchanges.add(i.exchange());
        List<JSONObject> rows = new ArrayList<>();
        for (String e : exchanges) rows.add(new JSONObject().put("Value", e));
        send(conn, result("ExchangesResult", req, rows));
        return;
      }
      case "GetInstrumentsOnSearch": {
        List<JSONObject> rows = new ArrayList<>();
        for (Market.Instrument i : market.search(req.str("Search", ""), null))
          if (i.exchange().equalsIgnoreCase(req.str("Exchange", ""))) rows.add(searchRow(i));
        send(conn, result("InstrumentsOnSearchResult", req, rows));
        return;
      }
      case "GetInstruments": {
        List<JSONObject> rows = new ArrayList<>();
        for (Market.Instrument i : derivatives(req)) {
          if (!req.str("OptionType", "").isEmpty() && !req.str("OptionType").equals(optionType(i))) continue;
          if (req.has("StrikePrice") && req.getDouble("StrikePrice") != i.strike()) continue;
          rows.add(new JSONObject().put("Identifier", i.symbol()).put("TradeSymbol", i.symbol()).put("Product", i.underlying())
              .put("OptionType", optionType(i)).put("StrikePrice", i.strike()).put("Expiry", expiry(i.expiry())));
        }
        send(conn, result("InstrumentsResult", req, rows));
        return;
      }
      case "GetExpiryDates": {
        TreeSet<LocalDate> dates = new TreeSet<>();
        for (Market.Instrument i : derivatives(req)) dates.add(i.expiry());
        List<JSONObject> rows = new ArrayList<>();
        for (LocalDate d : dates) rows.add(new JSONObject().put("Value", expiry(d)));
        send(conn, result("ExpiryDatesResult", req, rows));
        return;
      }
      case "GetStrikeDates": {
        TreeSet<Double> strikes = new TreeSet<>();
        for (Market.Instrument i : derivatives(req)) if (i.type() == Market.Type.OPTION) strikes.add(i.strike());
        List<JSONObject> rows = new ArrayList<>();
        for (double k : strikes) rows.add(new JSONObject().put("Value", k));
        send(conn, result("StrikePricesResult", req, rows));
        return;
      }
      case "GetHistory": history(conn, req); return;
      case "SubscribeRealtime": {
        Market.Instrument i = market.instrument(req.str("InstrumentIdentifier"));
        if (i == null) return;
        if (req.is("Unsubscribe")) s.realtime.remove(i.symbol());
        else {
          s.realtime.add(i.symbol());
          synchronized (market) { // the snapshot goes out before the push of a later step, which holds the market
            Market.Quote q = market.quote(i.symbol());
            if (q != null) send(conn, realtime(i, q));
          }
        }
        return;
      }
      case "SubscribeSnapshot": {
        Market.Instrument i = market.instrument(req.str("InstrumentIdentifier"));
        if (i == null) return;
        s.snapshots.add(i.symbol());
        synchronized (market) { // the snapshot goes out before the push of a later step, which holds the market
          Market.Quote q = market.quote(i.symbol());
          if (q != null) send(conn, snapshot(i, q));
        }
        return;
      }
      default:
    }
  }

  //**************************************************************************
  // Instruments
  //**************************************************************************

  private static String expiry(LocalDate d) { return d == null ? null : EXPIRY.format(d).toUpperCase(); }

  private static String optionType(Market.Instrument i)
  {
    return i.type() != Market.Type.OPTION ? "XX" : "C".equalsIgnoreCase(i.right()) ? "CE" : "PE";
  }

  private static JSONObject searchRow(Market.Instrument i)
  {
    JSONObject row = new JSONObject().put("Identifier", i.symbol()).put("TradeSymbol", i.symbol()).put("Name", i.name())
        .put("OptionType", optionType(i));
    if (i.expiry() != null) row.put("Expiry", expiry(i.expiry()));
    if (i.type() == Market.Type.INDEX) row.put("IndexName", i.name());
    return row;
  }

  /** The options and futures of the request's Product (their underlying), on its Exchange and of its Expiry when given. */
  private List<Market.Instrument> derivatives(JSONObject req)
  {
    String product = req.str("Product", ""), exchange = req.str("Exchange", ""), expiry = req.str("Expiry", "");
    List<Market.Instrument> l = new ArrayList<>();
    for (Market.Instrument i : market.instruments()) {
      if (i.expiry() == null || i.underlying() == null || !i.underlying().equalsIgnoreCase(product)) continue;
      if (!exchange.isEmpty() && !exchange.equalsIgnoreCase(i.exchange())) continue;
      if (!expiry.isEmpty() && !expiry.equalsIgnoreCase(expiry(i.expiry()))) continue;
      l.add(i);
    }
    return l;
  }

  //**************************************************************************
  // History and quotes
  //**************************************************************************

  private void history(WebSocket conn, JSONObject req)
  {
    Market.Instrument i = market.instrument(req.str("InstrumentIdentifier"));
    String periodicity = req.str("Periodicity", "");
    long from = req.getLong("From", 0) * 1000, to = req.getLong("To", 0) * 1000;
    if (to <= 0) to = System.currentTimeMillis();
    List<JSONObject> rows = new ArrayList<>();
    if (i != null && periodicity.equals("TICK")) {
      for (Market.Trade t : market.trades(i.symbol(), from, to))
        rows.add(new JSONObject().put("LastTradeTime", t.time() / 1000).put("LastTradePrice", t.price()).put("TradedQty", t.size())
            .put("BuyPrice", t.price() - i.tickSize()).put("BuyQty", 0).put("SellPrice", t.price() + i.tickSize()).put("SellQty", 0));
      int max = req.getInt("Max", 0);
      if (max > 0 && rows.size() > max) rows = rows.subList(rows.size() - max, rows.size());
      send(conn, result("HistoryTickResult", req, rows));
      return;
    }
    boolean day = periodicity.equals("DAY");
    if (i != null)
      for (Market.Bar b : market.bars(i.symbol(), day ? Market.Unit.DAY : Market.Unit.MINUTE, day ? 1 : req.getInt("Period", 1), from, to)) {
        long time = day ? Instant.ofEpochMilli(b.time()).atZone(market.zone()).toLocalDate().atStartOfDay(ZoneOffset.UTC).toEpochSecond()
            : b.time() / 1000;
        rows.add(new JSONObject().put("LastTradeTime", time).put("Open", b.open()).put("High", b.high()).put("Low", b.low())
            .put("Close", b.close()).put("TradedQty", b.volume()).put("OpenInterest", 0));
      }
    send(conn, result("HistoryOHLCResult", req, rows));
  }

  private static JSONObject realtime(Market.Instrument i, Market.Quote q)
  {
    return message("RealtimeResult").put("Exchange", i.exchange()).put("InstrumentIdentifier", i.symbol()).put("TradeSymbol", i.symbol())
        .put("LastTradeTime", q.time() / 1000).put("LastTradePrice", q.last()).put("LastTradeQty", q.lastSize())
        .put("TotalQtyTraded", q.volume()).put("BuyPrice", q.bid()).put("BuyQty", q.bidSize()).put("SellPrice", q.ask())
        .put("SellQty", q.askSize()).put("High", q.high()).put("Low", q.low()).put("Open", q.open()).put("Close", q.prevClose())
        .put("OpenInterest", 0);
  }

  private static JSONObject snapshot(Market.Instrument i, Market.Quote q)
  {
    return message("RealtimeSnapshotResult").put("Exchange", i.exchange()).put("InstrumentIdentifier", i.symbol())
        .put("LastTradeTime", q.time() / 1000).put("TotalQtyTraded", q.volume()).put("High", q.high()).put("Low", q.low())
        .put("Open", q.open()).put("Close", q.prevClose()).put("OpenInterest", 0);
  }

  @Override
  public void onQuote(Market.Quote q)
  {
    worker.execute(() ->
    {
      Market.Instrument i = market.instrument(q.symbol());
      for (WebSocket conn : getConnections()) {
        Session s = conn.getAttachment();
        if (s != null && s.realtime.contains(q.symbol())) send(conn, realtime(i, q));
      }
    });
  }

  /** Each connection's snapshots, at the minute. */
  private void snapshots()
  {
    for (WebSocket conn : getConnections()) {
      Session s = conn.getAttachment();
      if (s == null) continue;
      for (String symbol : s.snapshots) {
        Market.Quote q = market.quote(symbol);
        if (q != null) send(conn, snapshot(market.instrument(symbol), q));
      }
    }
  }
}
