package standin;

import com.melsanex.platform.service.rithmic.api.REngine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the Rithmic servers (login, reference data, quotes and depth, bar and tick replay,
 * accounts, trade routes, orders, fills and P&L), which can't be had here. A front end over the shared
 * market (standin.Market): it speaks the line protocol of the R|API stand-in client
 * (stubs/com/melsanex/platform/service/rithmic/api/REngine, whose top describes the wire) on this
 * machine, and computes every answer from the market. Each exchange has one trade route, "STANDIN",
 * through FCM and IB "STANDIN". Run it with
 * mvn -q exec:java -Dexec.mainClass=standin.RithmicServer -Dexec.args="[bars file] [port]"
 * (default: the sample market on port 8745, the connector's default server setting).
 */
public class RithmicServer
{
  public static final int DEFAULT_PORT = 8745;
  private static final int MAX_TICKS = 10000;
  private static final String ROUTE = "STANDIN", FCM = "STANDIN", IB = "STANDIN";
  private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

  private final Market market;
  private final ServerSocket server;

  private RithmicServer(Market market, ServerSocket server)
  {
    this.market = market;
    this.server = server;
  }

  /** Serves the market on the port (0 picks a free one) until close(). */
  public static RithmicServer start(Market market, int port) throws IOException
  {
    ServerSocket ss = new ServerSocket();
    ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    RithmicServer s = new RithmicServer(market, ss);
    Plumbing.daemon("Rithmic stand-in", s::accept).start();
    return s;
  }

  public int getPort() { return server.getLocalPort(); }

  public void close() throws IOException { server.close(); }

  public static void main(String[] args) throws Exception
  {
    Market market = Market.fromArgs(args);
    market.start();
    RithmicServer s = start(market, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
    System.out.println("Rithmic stand-in listening on localhost:" + s.getPort());
    Thread.currentThread().join();
  }

  private void accept()
  {
    Plumbing.accept(server, "Rithmic stand-in session", socket -> new Session(socket)::run);
  }

  private static String num(double v)
  {
    return v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.valueOf(v);
  }

  /** One client: its login, subscriptions and the accounts whose orders it follows. */
  private class Session implements Market.Listener
  {
    private final Socket socket;
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private Market.User user;
    /** symbol -> depth subscribed */
    private final Map<String, Boolean> quotes = new ConcurrentHashMap<>();
    /** symbol -> the depth levels last sent, "B price" or "A price" -> size */
    private final Map<String, Map<String, Long>> depth = new ConcurrentHashMap<>();
    private final Set<String> accounts = ConcurrentHashMap.newKeySet();
    private final Set<String> working = ConcurrentHashMap.newKeySet();
    private final Map<String, String> routes = new ConcurrentHashMap<>();

    Session(Socket socket) { this.socket = socket; }

    void run()
    {
      Thread writer = Plumbing.daemon("Rithmic stand-in writer", this::write);
      writer.start();
      try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = in.readLine()) != null) {
          String[] parts = line.split("\t");
          try {
            if (!handle(parts[0], REngine.fields(parts))) break;
          }
          catch (RuntimeException e) {
            e.printStackTrace();
          }
        }
      }
      catch (IOException e) {
      }
      market.removeListener(this);
      writer.interrupt();
      try { socket.close(); } catch (IOException e) {}
    }

    private void write()
    {
      try {
        OutputStream out = socket.getOutputStream();
        while (true) {
          StringBuilder b = new StringBuilder(queue.take());
          for (String more; (more = queue.poll()) != null; ) b.append(more);
          out.write(b.toString().getBytes(StandardCharsets.UTF_8));
          out.flush();
        }
      }
      catch (IOException | InterruptedException e) {
      }
    }

    private void send(String name, Object... fields)
    {
      StringBuilder b = new StringBuilder(name);
      for (int i = 0; i + 1 < fields.length; i += 2) {
        Object v = fields[i + 1];
        if (v == null) continue;
        b.append('\t').append(fields[i]).append('=').append(REngine.escape(v instanceof Double ? num((Double) v) : v.toString()));
      }
      queue.add(b.append('\n').toString());
    }

    /** False once the client logs out. */
    private boolean handle(String name, Map<String, String> f)
    {
      if (name.equals("login")) {
        user = market.login(f.get("user"), f.get("password"));
        if (user == null) send("login", "ok", "0", "message", "Invalid user name or password", "code", "login failed");
        else {
          send("login", "ok", "1");
          market.addListener(this);
        }
        return true;
      }
      if (name.equals("logout")) return false;
      if (user == null) return true;
      String req = f.get("req"), symbol = f.get("symbol"), exchange = f.get("exchange"), account = f.get("account");
      switch (name) {
        case "accounts":
          for (String id : user.accounts()) {
            Market.Account a = market.account(id);
            send("+account", "req", "accounts", "id", id, "fcmId", FCM, "status", "active", "cashOnHand", a.cash());
          }
          send("accounts", "req", "accounts");
          break;
        case "exchanges":
          send("exchanges", "list", String.join(",", exchanges()));
          break;
        case "routes":
          for (String ex : exchanges()) send("+route", "req", "routes", "tradeRoute", ROUTE, "exchange", ex, "fcmId", FCM, "ibId", IB, "type", "direct", "status", "UP");
          send("routes", "req", "routes");
          break;
        case "route":
          if (FCM.equals(f.get("fcm")) && IB.equals(f.get("ib")))
            for (String ex : exchanges()) send("route", "tradeRoute", ROUTE, "exchange", ex, "fcmId", FCM, "ibId", IB, "type", "direct", "status", "UP");
          break;
        case "account":
          if (user.accounts().contains(account)) accounts.add(account);
          break;
        case "search":
          for (Market.Instrument i : market.search(f.get("text"), null))
            if (blank(exchange) || i.exchange().equalsIgnoreCase(exchange)) send("+ref", ref(req, i));
          send("search", "req", req);
          break;
        case "refdata": {
          Market.Instrument i = instrument(symbol, exchange);
          if (i != null && i.symbol().equalsIgnoreCase(symbol)) send("refdata", ref(null, i));
          else send("refdata", "symbol", symbol, "exchange", exchange);
          break;
        }
        case "options":
        case "underlying":
          referenceList(name, req, exchange, symbol, f.get("expiry"));
          break;
        case "increments": {
          Market.Instrument i = instrument(symbol, exchange);
          String key = "incr:" + symbol + ":" + exchange;
          if (i != null) send("+incr", "req", key, "firstPrice", 0.0, "increment", i.tickSize());
          send("increments", "req", key, "exchange", exchange, "symbol", symbol);
          break;
        }
        case "subscribe": {
          Market.Instrument i = instrument(symbol, exchange);
          synchronized (market) { // the snapshot goes out before the push of a later step, which holds the market
            Market.Quote q = i == null ? null : market.quote(i.symbol());
            if (q == null) break;
            quotes.put(i.symbol(), "1".equals(f.get("depth")));
            send("open", "exchange", i.exchange(), "symbol", i.symbol(), "price", q.open());
            send("close", "exchange", i.exchange(), "symbol", i.symbol(), "price", q.prevClose());
            // no trade: the connector records every trade message as a new trade (RithmicService.onQuote)
            level1(q);
          }
          break;
        }
        case "unsubscribe": {
          Market.Instrument i = instrument(symbol, exchange);
          if (i != null) { quotes.remove(i.symbol()); depth.remove(i.symbol()); }
          break;
        }
        case "book": {
          Market.Instrument i = instrument(symbol, exchange);
          String key = "book:" + symbol + ":" + exchange;
          // the levels last sent, or the quote's for a first book; sent whole before a change of them
          // (onQuote, which the market calls holding its own lock, as here: no step comes between q and its levels)
          synchronized (market) {
            Market.Quote q = i == null ? null : market.quote(i.symbol());
            if (q != null) synchronized (depth) {
              Map<String, Long> levels = depth.computeIfAbsent(i.symbol(), s -> levels(q));
              for (Map.Entry<String, Long> e : levels.entrySet())
                send("+level", "req", key, "side", e.getKey().substring(0, 1), "price", e.getKey().substring(2), "size", e.getValue());
            }
          }
          send("book", "req", key, "exchange", exchange, "symbol", symbol);
          break;
        }
        case "minutes":
        case "days":
          bars(name.equals("days"), req, instrument(symbol, exchange), f.get("from"), f.get("to"));
          break;
        case "ticks": {
          Market.Instrument i = instrument(symbol, exchange);
          // to is a second, whose trades are all in it (as an execution's)
          List<Market.Trade> trades = i == null ? List.of() : market.trades(i.symbol(), millis(f.get("from")), millis(f.get("to")) + 999);
          for (int n = 0; n < trades.size() && n < MAX_TICKS; n++) {
            Market.Trade t = trades.get(n);
            send("+bar", "req", req, "seconds", t.time() / 1000, "usecs", t.time() % 1000 * 1000, "close", t.price(), "volume", t.size());
          }
          send("bars", "req", req, "code", trades.size() > MAX_TICKS ? 7 : 0);
          break;
        }
        case "order":
          order(f);
          break;
        case "cancel": {
          Market.Order o = market.order(f.get("order"));
          if (o != null && user.accounts().contains(o.account()) && market.cancel(o.id()) != null) break;
          report("notcancelled", o, "orderNum", f.get("order"), "text", "The order is not working");
          break;
        }
        case "modify": {
          Market.Order o = market.order(f.get("order"));
          if (o != null && user.accounts().contains(o.account())
              && market.modify(o.id(), number(f.get("qty")), number(f.get("price")), number(f.get("stop"))) != null) break;
          report("notmodified", o, "orderNum", f.get("order"), "text", "The order is not working");
          break;
        }
        case "openorders":
        case "allorders":
          if (user.accounts().contains(account))
            for (Market.Order o : market.orders(account))
              if (name.equals("allorders") || o.status() == Market.Status.WORKING) send("+line", line(req, o));
          send(name, "req", req);
          break;
        case "executions":
          if (user.accounts().contains(account))
            for (Market.Execution e : market.executions(account)) {
              if (e.time() < millis(f.get("from")) || e.time() > millis(f.get("to")) + 999) continue;
              Market.Order o = market.order(e.orderId());
              send("+fill", "req", req, "orderNum", e.orderId(), "tag", o == null ? null : o.tag(), "symbol", e.symbol(), "exchange", exchangeOf(e.symbol()),
                  "acctId", e.account(), "seconds", e.time() / 1000, "usecs", e.time() % 1000 * 1000, "buySellType", side(e.side()),
                  "fillSize", e.quantity(), "fillPrice", e.price());
            }
          send("executions", "req", req);
          break;
        case "pnl":
          if (user.accounts().contains(account)) {
            for (Market.Position p : market.positions(account)) send("+pnl", pnl(req, p));
            send("+pnl", pnl(req, market.account(account)));
          }
          send("pnlreplay", "req", req);
          break;
      }
      return true;
    }

    private void referenceList(String name, String req, String exchange, String symbol, String expiry)
    {
      List<Object> refs = new ArrayList<>();
      Set<String> expirations = new LinkedHashSet<>(), symbols = new LinkedHashSet<>();
      for (Market.Instrument i : market.instruments()) {
        if (!i.exchange().equalsIgnoreCase(exchange)) continue;
        if (blank(symbol)) { symbols.add(i.symbol()); continue; }
        boolean option = i.type() == Market.Type.OPTION;
        // an option list gives the options of the underlying, the other the contracts of the product
        if (name.equals("options") != option || i.expiry() == null) continue;
        if (!symbol.equalsIgnoreCase(i.underlying()) && !(!option && symbol.equalsIgnoreCase(i.symbol()))) continue;
        String month = DAY.format(i.expiry()).substring(0, 6);
        expirations.add(month);
        if (blank(expiry) || expiry.equals(month)) refs.add(i);
      }
      for (Object i : refs) send("+ref", ref(req, (Market.Instrument) i));
      send(name, "req", req, "exchanges", exchange, "expirations", String.join(",", expirations), "symbols", String.join(",", symbols));
    }

    private void bars(boolean daily, String req, Market.Instrument i, String from, String to)
    {
      List<Market.Bar> bars = List.of();
      if (i != null && daily) {
        long begin = LocalDate.parse(from, DAY).atStartOfDay(market.zone()).toInstant().toEpochMilli();
        long end = LocalDate.parse(to, DAY).plusDays(1).atStartOfDay(market.zone()).toInstant().toEpochMilli() - 1;
        bars = market.bars(i.symbol(), Market.Unit.DAY, 1, begin, end);
      }
      else if (i != null) bars = market.bars(i.symbol(), Market.Unit.MINUTE, 1, millis(from), millis(to));
      for (Market.Bar b : bars)
        send("+bar", "req", req, "date", daily ? DAY.format(Instant.ofEpochMilli(b.time()).atZone(market.zone())) : null, "seconds", b.time() / 1000,
            "open", b.open(), "high", b.high(), "low", b.low(), "close", b.close(), "volume", b.volume());
      send("bars", "req", req, "code", 0);
    }

    private void order(Map<String, String> f)
    {
      String type = String.valueOf(f.get("type"));
      Market.OrderType t = type.equals("MKT") ? Market.OrderType.MARKET : type.equals("LMT") ? Market.OrderType.LIMIT
          : type.equals("STP") ? Market.OrderType.STOP : type.equals("STPLMT") ? Market.OrderType.STOP_LIMIT : null;
      Market.Instrument i = instrument(f.get("symbol"), f.get("exchange"));
      String account = user.accounts().contains(f.get("account")) ? f.get("account") : null;
      if (f.get("tag") != null) routes.put(f.get("tag"), String.valueOf(f.get("route")));
      market.place(account, i == null ? f.get("symbol") : i.symbol(), "B".equals(f.get("side")) ? Market.Side.BUY : Market.Side.SELL, t,
          number(f.get("qty")), number(f.get("price")), number(f.get("stop")), "GTC".equals(f.get("tif")) ? Market.Tif.GTC : Market.Tif.DAY, f.get("tag"));
    }

    private void report(String kind, Market.Order o, Object... fields)
    {
      List<Object> l = new ArrayList<>(List.of("kind", kind));
      if (o != null) {
        l.addAll(List.of("orderNum", o.id(), "symbol", o.symbol(), "exchange", exchangeOf(o.symbol()), "acctId", o.account()));
        if (o.tag() != null) l.addAll(List.of("tag", o.tag()));
        if (!List.of(fields).contains("seconds")) l.addAll(List.of("seconds", o.time() / 1000, "usecs", o.time() % 1000 * 1000));
      }
      l.addAll(List.of(fields));
      send("report", l.toArray());
    }

    /** The order as a line: O working, F filled, C cancelled, R rejected. */
    private Object[] line(String req, Market.Order o)
    {
      String status = o.status() == Market.Status.FILLED ? "F" : o.status() == Market.Status.CANCELLED ? "C" : o.status() == Market.Status.REJECTED ? "R" : "O";
      boolean filled = o.status() == Market.Status.FILLED;
      return new Object[] {"req", req, "orderNum", o.id(), "tag", o.tag(), "status", status, "completionReason", status.equals("O") ? null : status,
          "symbol", o.symbol(), "exchange", exchangeOf(o.symbol()), "accountId", o.account(), "tradeRoute", o.tag() == null ? ROUTE : routes.getOrDefault(o.tag(), ROUTE),
          "buySellType", side(o.side()), "orderType", orderType(o.type()), "orderDuration", o.tif().name(),
          "seconds", o.time() / 1000, "usecs", o.time() % 1000 * 1000, "quantityToFill", filled ? 0 : o.quantity(), "filled", filled ? o.quantity() : 0,
          "triggerPrice", o.stopPrice(), "priceToFill", o.limitPrice(), "avgFillPrice", o.fillPrice()};
    }

    private Object[] pnl(String req, Market.Position p)
    {
      return new Object[] {"req", req, "accountId", p.account(), "symbol", p.symbol(), "exchange", exchangeOf(p.symbol()),
          "usePosition", 1, "position", p.quantity(), "useAvgOpenFillPrice", 1, "avgOpenFillPrice", p.averagePrice(),
          "useOpenPnl", 1, "openPnl", p.openPnl(), "useClosedPnl", 1, "closedPnl", p.realizedPnl()};
    }

    private Object[] pnl(String req, Market.Account a)
    {
      return new Object[] {"req", req, "accountId", a.id(), "useAccountBalance", 1, "accountBalance", a.equity(), "useCashOnHand", 1,
          "cashOnHand", a.cash(), "useOpenPnl", 1, "openPnl", a.openPnl(), "useClosedPnl", 1, "closedPnl", a.realizedPnl()};
    }

    private Object[] ref(String req, Market.Instrument i)
    {
      String type;
      switch (i.type()) {
        case STOCK: type = "Equity"; break;
        case FUTURE: type = "Future"; break;
        case OPTION:
          Market.Instrument u = i.underlying() == null ? null : market.instrument(i.underlying());
          type = u != null && u.type() == Market.Type.FUTURE ? "Future Option" : "Option";
          break;
        default: type = i.type().name().charAt(0) + i.type().name().substring(1).toLowerCase();
      }
      return new Object[] {"req", req, "symbol", i.symbol(), "exchange", i.exchange(), "instrumentType", type, "currency", i.currency(),
          "description", i.name(), "underlying", i.underlying(), "productCode", i.type() == Market.Type.FUTURE ? i.symbol() : null,
          "expiration", i.expiry() == null ? null : DAY.format(i.expiry()),
          "putCallIndicator", i.right() == null ? null : i.right().startsWith("P") ? "PUT" : "CALL",
          "singlePointValue", i.pointValue(), "strikePrice", i.strike()};
    }

    private void level1(Market.Quote q)
    {
      String symbol = q.symbol(), exchange = exchangeOf(symbol);
      send("bid", "exchange", exchange, "symbol", symbol, "price", q.bid(), "size", q.bidSize());
      send("ask", "exchange", exchange, "symbol", symbol, "price", q.ask(), "size", q.askSize());
      send("high", "exchange", exchange, "symbol", symbol, "price", q.high());
      send("low", "exchange", exchange, "symbol", symbol, "price", q.low());
      send("volume", "exchange", exchange, "symbol", symbol, "size", q.volume());
    }

    private Map<String, Long> levels(Market.Quote q)
    {
      Map<String, Long> m = new LinkedHashMap<>();
      for (Market.Level l : q.bids()) m.put("B " + num(l.price()), l.size());
      for (Market.Level l : q.asks()) m.put("A " + num(l.price()), l.size());
      return m;
    }

    @Override
    public void onQuote(Market.Quote q)
    {
      Boolean withDepth = quotes.get(q.symbol());
      if (withDepth == null) return;
      level1(q);
      if (!withDepth) return;
      synchronized (depth) { // with the book's levels (the "book" request), in the order they are sent
        Map<String, Long> old = depth.get(q.symbol());
        if (old == null) return;
        Map<String, Long> now = levels(q);
        String exchange = exchangeOf(q.symbol());
        for (String k : old.keySet())
          if (!now.containsKey(k)) send("depth", "exchange", exchange, "symbol", q.symbol(), "side", k.substring(0, 1), "price", k.substring(2), "size", 0);
        for (Map.Entry<String, Long> e : now.entrySet())
          if (!e.getValue().equals(old.get(e.getKey())))
            send("depth", "exchange", exchange, "symbol", q.symbol(), "side", e.getKey().substring(0, 1), "price", e.getKey().substring(2), "size", e.getValue());
        depth.put(q.symbol(), now);
      }
    }

    @Override
    public void onTrade(Market.Trade t)
    {
      if (quotes.containsKey(t.symbol()))
        send("trade", "exchange", exchangeOf(t.symbol()), "symbol", t.symbol(), "price", t.price(), "size", t.size(), "time", t.time());
    }

    @Override
    public void onOrder(Market.Order o)
    {
      if (o.account() == null ? !routes.containsKey(String.valueOf(o.tag())) : !accounts.contains(o.account())) return;
      switch (o.status()) {
        case WORKING:
          if (working.add(o.id()))
            report("status", o, "confirmedSize", o.quantity(), "orderDuration", o.tif().name(), "triggerPrice", o.stopPrice(), "priceToFill", o.limitPrice());
          else report("modify", o, "newSize", o.quantity(), "orderDuration", o.tif().name(), "triggerPrice", o.stopPrice(), "priceToFill", o.limitPrice());
          break;
        case CANCELLED: report("cancel", o); break;
        case REJECTED: report("reject", o, "text", o.reason()); break;
        default: break;
      }
      send("line", line(null, o));
    }

    @Override
    public void onFill(Market.Execution e)
    {
      if (!accounts.contains(e.account())) return;
      Market.Order o = market.order(e.orderId());
      report("fill", o, "buySellType", side(e.side()), "fillSize", e.quantity(), "fillPrice", e.price(), "avgFillPrice", e.price(),
          "totalFilled", e.quantity(), "totalUnfilled", 0, "seconds", e.time() / 1000, "usecs", e.time() % 1000 * 1000);
      for (Market.Position p : market.positions(e.account())) if (p.symbol().equals(e.symbol())) send("pnl", pnl(null, p));
      send("pnl", pnl(null, market.account(e.account())));
    }
  }

  private List<String> exchanges()
  {
    Set<String> s = new LinkedHashSet<>();
    for (Market.Instrument i : market.instruments()) s.add(i.exchange());
    return new ArrayList<>(s);
  }

  /** The market's instrument of the symbol, when it trades on the exchange (any, when blank). */
  private Market.Instrument instrument(String symbol, String exchange)
  {
    Market.Instrument i = symbol == null ? null : market.instrument(symbol);
    return i != null && (blank(exchange) || i.exchange().equalsIgnoreCase(exchange)) ? i : null;
  }

  private String exchangeOf(String symbol)
  {
    Market.Instrument i = market.instrument(symbol);
    return i == null ? null : i.exchange();
  }

  private static String side(Market.Side side) { return side == Market.Side.BUY ? "B" : "S"; }

  private static String orderType(Market.OrderType type)
  {
    switch (type) {
      case MARKET: return "MKT";
      case LIMIT: return "LMT";
      case STOP: return "STP";
      default: return "STPLMT";
    }
  }

  private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

  /** Epoch seconds as milliseconds. */
  private static long millis(String seconds) { return blank(seconds) ? 0 : Long.parseLong(seconds) * 1000; }

  private static double number(String s) { return blank(s) ? 0 : Double.parseDouble(s); }
}
