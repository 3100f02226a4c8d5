package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the OEC API server (sim.gainfutures.com, prod.gainfutures.com, port 9200), which can't be had
 * here: a plain socket server on this machine speaking the text lines app.oec.OECService sends and reads
 * through app.oec.OECConnection, every answer computed from the shared market (standin.Market). One command
 * a line in, one row a line out; fields are split at spaces and commas, a field holding either (or empty)
 * is written in double quotes with a quote inside doubled. Times are epoch milliseconds.
 * - LOGIN user password, the first line: LOGIN_OK user, or LOGIN_FAILED reason and the socket closed. Then
 *   CURRENT_TIME now, again each minute. DISCONNECT closes the session.
 * - LOOKUP text (the market's search) and FIND symbol: CONTRACT rows, then LOOKUP_END with the text asked;
 *   an unknown symbol gets NOT_FOUND first. CONTRACT: request, type (EQUITY, FUTURE, FOREX for currency
 *   pairs and crypto, OPTION, FUTURE_OPTION; indices are not served), count, base (the underlying, else
 *   the symbol), base symbol, symbol, description, exchange, currency, expiry, tick, tick value, price
 *   scale (0: prices are whole currency units), point value, strike, P or C.
 * - OPTIONS contract: OPTIONS_COUNT underlying contract count series..., then per series (the options of
 *   one expiry) its OPTION rows (the CONTRACT layout) and OPTIONS_END series.
 * - QUOTES ON|OFF switches the session's pushed rows; SUB/UNSUB symbol: a U row now (with a HIST row, the
 *   day's volume at each price), then U at each quote and T at each trade; SUBL2/UNSUBL2 symbol: L2 rows
 *   (five levels a side). U: symbol time bid ask last bidSize askSize lastSize openInterest volume status
 *   high low open previousClose. T: symbol time price bid ask size volume openInterest.
 * - BARS symbol minutes from to (1440 a day, 10080 a week, multiples of 43200 months) and TICKS symbol
 *   from to (at most the last 60000 trades): D START, D BAR symbol minutes time open high low close volume
 *   or D TICK symbol T time price bid ask size, D END symbol minutes|T.
 * - ACCOUNTS, POSITIONS, ORDERS, TRADES: the user's ACCOUNT, POSITION and CLOSED_POSITION (one for each
 *   fill that closed quantity), ORDER and TRADE rows, each list closed by its _END row. Fills push
 *   ORDER_FILLED, POS_UPDATE, BALANCE_CHANGED, TRADE and CLOSED_POSITION rows; order changes ORDER (working)
 *   or ORDER_STATE (cancelled C, rejected R) rows.
 * - SUBMIT_ORDER line, SUBMIT_OSO_ORDER "entry" "target" "stop" and SUBMIT_OCO_ORDER "line"...; an order
 *   line is account contract tag side(B BC S SS) type tif quantity [prices]. The market takes MKT and MKTLMT
 *   as market orders, LMT and ICEBERG as limits, STP, STPLMT (limit then stop), TRAIL (stop then the market
 *   price it was sent at: a trailing stop by their distance, the stop its first); other types, an account not
 *   the user's, an unknown contract, a quantity or price missing get ORDER_REJECTED tag bitmask (0x01
 *   account, 0x02 side, 0x04 quantity, 0x08 contract, 0x10 type, 0x20 price, 0x40 second price). An order
 *   the market takes is answered ORDER_CONFIRM (the ORDER layout), one it refuses ORDER_COMMAND id 0 2
 *   reason. IOC and FOK orders not filled at once are cancelled. An OSO entry's target and stop are kept
 *   here, held (H), until it fills, then go to the market as one-cancels-other; an OCO group's first fill
 *   cancels the rest. CANCEL_ORDER id and REPLACE_ORDER id tif quantity [prices] are answered ORDER_COMMAND
 *   id 2|1 1 (done) or 2 (refused, with the reason).
 * ORDER rows: account symbol id placed modified status(W H F C R) tif side type quantity price price2
 * remaining exchange currency fillPrice filled ocaId _ parentId reason tag; price is the limit (LMT), stop
 * (STP, STPLMT) and price2 the limit of a STPLMT.
 */
public class OecServer implements Market.Listener
{
  public static final int DEFAULT_PORT = 8746;
  private static final int MAX_TICKS = 60000;

  private final Market market;
  private final ServerSocket server;
  private final List<Session> sessions = new CopyOnWriteArrayList<>();
  /** Compound orders and the clock's CURRENT_TIME, off the market's threads. */
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(Plumbing.daemons("OEC stand-in worker"));
  /** The target and stop of OSO entries not yet filled, by their own ids (numbered from 900001). */
  private final Map<String, Held> held = new LinkedHashMap<>();
  private final Map<String, List<String>> ocoGroups = new ConcurrentHashMap<>();
  private final Map<String, String> parents = new ConcurrentHashMap<>();
  private long nextHeld = 900001;

  private OecServer(Market market, int port) throws IOException
  {
    this.market = market;
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  public static OecServer start(Market market, int port) throws IOException
  {
    OecServer s = new OecServer(market, port);
    market.addListener(s);
    Plumbing.daemon("OEC stand-in", s::accept).start();
    s.worker.scheduleAtFixedRate(() -> s.sessions.forEach(x -> x.emit(row("CURRENT_TIME", System.currentTimeMillis()))),
        60, 60, TimeUnit.SECONDS);
    return s;
  }

  public int getPort() { return server.getLocalPort(); }

  public void close() throws IOException
  {
    market.removeListener(this);
    server.close();
    for (Session s : sessions) s.close();
    worker.shutdownNow();
  }

  public static void main(String[] args) throws IOException, InterruptedException
  {
    Market market = Market.fromArgs(args);
    market.start();
    OecServer s = start(market, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
    System.out.println("OEC stand-in on localhost:" + s.getPort());
    Thread.currentThread().join();
  }

  private void accept()
  {
    Plumbing.accept(server, "OEC stand-in session", socket -> new Session(socket)::run);
  }

  //**************************************************************************
  // Rows
  //**************************************************************************

  /** One line: numbers plain, text quoted where it holds a separator or a quote, or is empty. */
  static String row(Object... fields)
  {
    StringBuilder b = new StringBuilder();
    for (Object f : fields) {
      if (b.length() > 0) b.append(' ');
      String s = f == null ? "" : f instanceof Double || f instanceof Float ? num(((Number)f).doubleValue()) : f.toString();
      if (s.isEmpty() || s.matches(".*[ \t,\"].*")) s = "\"" + s.replace("\"", "\"\"") + "\"";
      b.append(s);
    }
    return b.toString();
  }

  static String num(double d)
  {
    if (Double.isNaN(d) || Double.isInfinite(d)) return "0";
    return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
  }

  /** The fields of a line, as app.oec.OECConnection splits them. */
  static List<String> split(String line)
  {
    List<String> fields = new ArrayList<>();
    int i = 0, n = line.length();
    while (i < n) {
      char c = line.charAt(i);
      if (c == ' ' || c == '\t' || c == ',') { i++; continue; }
      StringBuilder f = new StringBuilder();
      if (c == '"') {
        for (i++; i < n; i++) {
          c = line.charAt(i);
          if (c != '"') f.append(c);
          else if (i + 1 < n && line.charAt(i + 1) == '"') f.append(line.charAt(++i));
          else { i++; break; }
        }
      }
      else for (; i < n && " \t,".indexOf(line.charAt(i)) < 0; i++) f.append(line.charAt(i));
      fields.add(f.toString());
    }
    return fields;
  }

  private static String type(Market.Instrument i)
  {
    switch (i.type()) {
      case STOCK: return "EQUITY";
      case FUTURE: return "FUTURE";
      case FOREX: case CRYPTO: return "FOREX";
      case OPTION: return "OPTION";
      default: return null;
    }
  }

  private String contract(String kind, String request, int count, Market.Instrument i)
  {
    String base = i.underlying() != null ? i.underlying() : i.symbol();
    long expiry = i.expiry() == null ? 0 : i.expiry().atStartOfDay(market.zone()).toInstant().toEpochMilli();
    String right = i.right() == null ? "" : i.right().startsWith("P") ? "P" : "C";
    return row(kind, request, typeOf(i), count, base, base, i.symbol(), i.name(), i.exchange(), i.currency(), expiry,
        i.tickSize(), i.tickSize() * i.pointValue(), 0, i.pointValue(), i.strike(), right);
  }

  /** OPTION on a future is FUTURE_OPTION. */
  private String typeOf(Market.Instrument i)
  {
    if (i.type() == Market.Type.OPTION && i.underlying() != null) {
      Market.Instrument u = market.instrument(i.underlying());
      return u != null && u.type() == Market.Type.FUTURE ? "FUTURE_OPTION" : "OPTION";
    }
    return type(i);
  }

  private Market.Instrument served(String symbol)
  {
    Market.Instrument i = market.instrument(symbol);
    return i == null || type(i) == null ? null : i;
  }

  private String quoteRow(Market.Quote q)
  {
    return row("U", q.symbol(), q.time(), q.bid(), q.ask(), q.last(), q.bidSize(), q.askSize(), q.lastSize(), 0, q.volume(), 0,
        q.high(), q.low(), q.open(), q.prevClose());
  }

  private String depthRow(Market.Quote q)
  {
    List<Object> f = new ArrayList<>(List.of("L2", q.symbol(), q.time(), q.bids().size()));
    for (Market.Level l : q.bids()) { f.add(l.price()); f.add(l.size()); }
    f.add("B");
    for (Market.Level l : q.asks()) { f.add(l.price()); f.add(l.size()); }
    return row(f.toArray());
  }

  private String accountRow(String kind, Market.Account a)
  {
    return row(kind, a.id(), a.id(), a.user(), a.currency(), 1, "Customer", 0, a.cash(), 0.0, 0.0, a.equity(),
        a.realizedPnl() + a.openPnl());
  }

  private String positionRow(String kind, Market.Position p)
  {
    Market.Instrument i = market.instrument(p.symbol());
    Market.Quote q = market.quote(p.symbol());
    double commission = 0;
    for (Market.Execution e : market.executions(p.account())) if (e.symbol().equals(p.symbol())) commission += e.commission();
    return row(kind, p.account() + ":" + p.symbol(), p.account(), i.id(), p.symbol(), i.currency(), i.pointValue(), p.averagePrice(),
        p.quantity(), p.realizedPnl(), p.openPnl(), 0.0, 0.0, q == null ? 0.0 : q.last(), commission);
  }

  private static String status(Market.Status s)
  {
    switch (s) {
      case WORKING: return "W";
      case FILLED: return "F";
      case CANCELLED: return "C";
      default: return "R";
    }
  }

  private static String typeName(Market.OrderType t)
  {
    switch (t) {
      case MARKET: return "MKT";
      case LIMIT: return "LMT";
      case STOP: return "STP";
      case TRAILING_STOP: return "TRAIL";
      default: return "STPLMT";
    }
  }

  private String orderRow(String kind, Market.Order o, String status)
  {
    Market.Instrument i = market.instrument(o.symbol());
    double price = o.type() == Market.OrderType.LIMIT ? o.limitPrice() : o.type() == Market.OrderType.MARKET ? 0 : o.stopPrice();
    double price2 = o.type() == Market.OrderType.STOP_LIMIT ? o.limitPrice() : 0;
    boolean filled = "F".equals(status);
    return row(kind, o.account(), o.symbol(), o.id(), o.time(), filled ? o.fillTime() : o.time(), status, o.tif(),
        o.side() == Market.Side.BUY ? "B" : "S", typeName(o.type()), o.quantity(), price, price2, filled ? 0.0 : o.quantity(),
        i == null ? "" : i.exchange(), i == null ? "" : i.currency(), filled ? o.fillPrice() : 0.0, filled ? o.quantity() : 0.0,
        ocaOf(o.id()), 0, parents.getOrDefault(o.id(), "0"), o.reason(), o.tag());
  }

  private String ocaOf(String id)
  {
    List<String> group = ocoGroups.get(id);
    if (group == null) return "0";
    for (String other : group) if (!other.equals(id)) return other;
    return "0";
  }

  private String tradeRow(Market.Execution e)
  {
    Market.Order o = market.order(e.orderId());
    return row("TRADE", e.account(), o == null ? "" : o.tag(), e.orderId(), e.side() == Market.Side.BUY ? "B" : "S", e.symbol(),
        e.time(), e.commission(), e.price(), e.quantity());
  }

  /**
   * The CLOSED_POSITION rows of an account's fills on a symbol, one for each fill that closed quantity:
   * id (the fill's), order, account, instrument id, symbol, time, point value, closed quantity, P/L,
   * commission, buy price, quantity, sell price. OECService tells a long from a short by whether the sell
   * price is above the buy price and the closed quantity's sign agree, so the sign is set that way.
   */
  private List<String> closedRows(String account, String symbol, String onlyFill)
  {
    List<String> rows = new ArrayList<>();
    Market.Instrument i = market.instrument(symbol);
    double[] h = new double[2];
    for (Market.Execution e : market.executions(account)) {
      if (!e.symbol().equals(symbol)) continue;
      double q = e.side() == Market.Side.BUY ? e.quantity() : -e.quantity();
      double pos = h[0], avg = h[1], pnl = Market.net(h, q, e.price(), i.pointValue());
      if (pos != 0 && Math.signum(q) != Math.signum(pos)) {
        double closed = Math.min(Math.abs(q), Math.abs(pos));
        boolean isLong = pos > 0;
        double buy = isLong ? avg : e.price(), sell = isLong ? e.price() : avg;
        double signed = (sell >= buy) == isLong ? closed : -closed;
        if (onlyFill == null || onlyFill.equals(e.id()))
          rows.add(row("CLOSED_POSITION", e.id(), e.orderId(), account, i.id(), symbol, e.time(), i.pointValue(), signed, pnl,
              e.commission(), buy, closed, sell));
      }
    }
    return rows;
  }

  //**************************************************************************
  // The market's changes
  //**************************************************************************

  private List<Session> sessionsOf(String account)
  {
    List<Session> l = new ArrayList<>();
    for (Session s : sessions) if (s.user != null && s.user.accounts().contains(account)) l.add(s);
    return l;
  }

  @Override
  public void onQuote(Market.Quote q)
  {
    for (Session s : sessions) {
      if (!s.quotes) continue;
      if (s.level1.contains(q.symbol())) s.emit(quoteRow(q));
      if (s.level2.contains(q.symbol())) s.emit(depthRow(q));
    }
  }

  @Override
  public void onTrade(Market.Trade t)
  {
    Market.Quote q = null;
    for (Session s : sessions) {
      if (!s.quotes || !s.level1.contains(t.symbol())) continue;
      if (q == null) q = market.quote(t.symbol());
      s.emit(row("T", t.symbol(), t.time(), t.price(), q.bid(), q.ask(), t.size(), t.volume(), 0));
    }
  }

  @Override
  public void onOrder(Market.Order o)
  {
    String line;
    switch (o.status()) {
      case WORKING: line = orderRow("ORDER", o, "W"); break;
      case FILLED: line = orderRow("ORDER_FILLED", o, "F"); break;
      default: line = orderRow("ORDER_STATE", o, status(o.status()));
    }
    for (Session s : sessionsOf(o.account())) s.emit(line);
    if (o.status() == Market.Status.CANCELLED || o.status() == Market.Status.REJECTED) worker.execute(() -> dropChildren(o.id()));
  }

  @Override
  public void onFill(Market.Execution e)
  {
    List<String> lines = new ArrayList<>();
    for (Market.Position p : market.positions(e.account())) if (p.symbol().equals(e.symbol())) lines.add(positionRow("POS_UPDATE", p));
    lines.addAll(closedRows(e.account(), e.symbol(), e.id()));
    lines.add(accountRow("BALANCE_CHANGED", market.account(e.account())));
    lines.add(tradeRow(e));
    for (Session s : sessionsOf(e.account())) lines.forEach(s::emit);
    worker.execute(() -> filled(e.orderId()));
  }

  //**************************************************************************
  // Orders
  //**************************************************************************

  /** An order line parsed; mask holds the ORDER_REJECTED bits of what is wrong with it. */
  private class OrderLine
  {
    String account, symbol, tag, side, type, tif;
    double quantity, limit, stop, trail;
    int mask;
    Market.OrderType marketType;

    OrderLine(String text, Market.User user)
    {
      List<String> f = split(text);
      while (f.size() < 7) f.add("");
      account = f.get(0); symbol = f.get(1); tag = f.get(2); side = f.get(3); type = f.get(4); tif = f.get(5);
      quantity = parse(f.get(6));
      double p1 = f.size() > 7 ? parse(f.get(7)) : 0, p2 = f.size() > 8 ? parse(f.get(8)) : 0;
      if (!user.accounts().contains(account)) mask |= 0x01;
      if (!List.of("B", "BC", "S", "SS").contains(side)) mask |= 0x02;
      if (!(quantity > 0)) mask |= 0x04;
      if (served(symbol) == null) mask |= 0x08;
      switch (type) {
        case "MKT": case "MKTLMT": marketType = Market.OrderType.MARKET; break;
        case "LMT": case "ICEBERG": marketType = Market.OrderType.LIMIT; limit = p1; break;
        case "STP": marketType = Market.OrderType.STOP; stop = p1; break;
        case "STPLMT": marketType = Market.OrderType.STOP_LIMIT; limit = p1; stop = p2; break;
        case "TRAIL": marketType = Market.OrderType.TRAILING_STOP; stop = p1; trail = Math.abs(p2 - p1); break;
        default: mask |= 0x10;
      }
      if (marketType != null && marketType != Market.OrderType.MARKET && !(p1 > 0)) mask |= 0x20;
      if ((marketType == Market.OrderType.STOP_LIMIT || marketType == Market.OrderType.TRAILING_STOP) && !(p2 > 0)) mask |= 0x40;
    }

    Market.Order place()
    {
      Market.Side s = side.startsWith("B") ? Market.Side.BUY : Market.Side.SELL;
      Market.Order o = market.place(account, market.instrument(symbol).symbol(), s, marketType, quantity, limit, stop, trail,
          "GTC".equals(tif) ? Market.Tif.GTC : Market.Tif.DAY, tag);
      if (o.status() == Market.Status.WORKING && ("IOC".equals(tif) || "FOK".equals(tif))) market.cancel(o.id());
      return o;
    }
  }

  private static double parse(String s)
  {
    try { return Double.parseDouble(s); }
    catch (NumberFormatException e) { return 0; }
  }

  /** The target or stop of an OSO entry, kept here until the entry fills. */
  private class Held
  {
    final String id, parent;
    final OrderLine line;
    final long time = System.currentTimeMillis();

    Held(String id, String parent, OrderLine line) { this.id = id; this.parent = parent; this.line = line; }

    String row(String kind, String status)
    {
      Market.Instrument i = market.instrument(line.symbol);
      double price = line.marketType == Market.OrderType.LIMIT ? line.limit : line.stop;
      double price2 = line.marketType == Market.OrderType.STOP_LIMIT ? line.limit : 0;
      return OecServer.row(kind, line.account, i.symbol(), id, time, System.currentTimeMillis(), status, line.tif,
          line.side.startsWith("B") ? "B" : "S", line.type, line.quantity, price, price2, line.quantity, i.exchange(), i.currency(),
          0.0, 0.0, ocaOf(id), 0, parent, "", line.tag);
    }
  }

  /** A fill: an OSO entry sends its held target and stop to the market, an OCO member cancels the rest. */
  private synchronized void filled(String orderId)
  {
    List<Held> children = new ArrayList<>();
    for (Held h : held.values()) if (h.parent.equals(orderId)) children.add(h);
    List<String> placed = new ArrayList<>();
    for (Held h : children) {
      held.remove(h.id);
      ocoGroups.remove(h.id);
      Market.Order o = h.line.place();
      parents.put(o.id(), orderId);
      if (o.status() != Market.Status.REJECTED) placed.add(o.id());
    }
    if (placed.size() > 1) for (String id : placed) ocoGroups.put(id, placed);
    // their rows again, now with the parent and the other side
    for (String id : placed) {
      Market.Order o = market.order(id);
      if (o.status() == Market.Status.WORKING) for (Session s : sessionsOf(o.account())) s.emit(orderRow("ORDER", o, "W"));
    }
    List<String> group = ocoGroups.remove(orderId);
    if (group == null) return;
    for (String id : group) {
      ocoGroups.remove(id);
      if (!id.equals(orderId)) market.cancel(id);
    }
  }

  /** An entry cancelled or rejected drops its held target and stop. */
  private synchronized void dropChildren(String orderId)
  {
    for (Held h : new ArrayList<>(held.values())) {
      if (!h.parent.equals(orderId)) continue;
      held.remove(h.id);
      ocoGroups.remove(h.id);
      for (Session s : sessionsOf(h.line.account)) s.emit(h.row("ORDER_STATE", "C"));
    }
  }

  //**************************************************************************
  // A client
  //**************************************************************************

  private class Session
  {
    final Socket socket;
    final LinkedBlockingQueue<String> outbox = new LinkedBlockingQueue<>();
    final Set<String> level1 = ConcurrentHashMap.newKeySet(), level2 = ConcurrentHashMap.newKeySet();
    volatile Market.User user;
    volatile boolean quotes;
    /** The rows pushed while a command is answered, sent after its answer. */
    private List<String> pending;
    private final List<String> reply = new ArrayList<>();

    Session(Socket socket) { this.socket = socket; }

    synchronized void emit(String line)
    {
      if (pending != null) pending.add(line);
      else outbox.add(line);
    }

    void close()
    {
      sessions.remove(this);
      try { socket.close(); }
      catch (IOException e) {}
    }

    void run()
    {
      Thread writer = Plumbing.daemon("OEC stand-in writer", this::write);
      writer.start();
      try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) {
          List<String> cmd = split(line);
          if (cmd.isEmpty()) continue;
          synchronized (this) { pending = new ArrayList<>(); }
          reply.clear();
          try {
            if (!handle(cmd)) break;
          }
          catch (RuntimeException e) {
            e.printStackTrace();
            reply.add(row("ERROR", cmd.get(0) + ": " + e));
          }
          finally {
            synchronized (this) {
              outbox.addAll(reply);
              outbox.addAll(pending);
              pending = null;
            }
          }
        }
      }
      catch (IOException e) {}
      outbox.add("");
      try { writer.join(5000); }
      catch (InterruptedException e) {}
      close();
    }

    private void write()
    {
      try (Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
        while (true) {
          String line = outbox.take();
          if (line.isEmpty()) break;
          out.write(line + "\r\n");
          if (outbox.isEmpty()) out.flush();
        }
        out.flush();
      }
      catch (IOException | InterruptedException e) {}
    }

    private boolean handle(List<String> cmd)
    {
      String c = cmd.get(0).toUpperCase();
      String a1 = cmd.size() > 1 ? cmd.get(1) : "";
      if (user == null) {
        if (c.equals("LOGIN")) user = market.login(a1, cmd.size() > 2 ? cmd.get(2) : "");
        if (user == null) {
          reply.add(row("LOGIN_FAILED", c.equals("LOGIN") ? "Invalid user name or password" : "Not logged in"));
          return false;
        }
        sessions.add(this);
        reply.add(row("LOGIN_OK", user.name()));
        reply.add(row("CURRENT_TIME", System.currentTimeMillis()));
        return true;
      }
      switch (c) {
        case "DISCONNECT": return false;
        case "QUOTES": quotes = a1.equalsIgnoreCase("ON"); break;
        case "EXCHANGES":
          for (String x : new java.util.TreeSet<>(market.instruments().stream().map(Market.Instrument::exchange).toList()))
            reply.add(row("EXCHANGE", x));
          reply.add(row("EXCHANGE_END"));
          break;
        case "LOOKUP": case "FIND": lookup(c, a1); break;
        case "OPTIONS": options(a1); break;
        case "SUB": case "SUBL2": subscribe(c, a1); break;
        case "UNSUB": level1.remove(symbolOf(a1)); break;
        case "UNSUBL2": level2.remove(symbolOf(a1)); break;
        case "BARS": bars(a1, (int)parse(cmd.get(2)), (long)parse(cmd.get(3)), (long)parse(cmd.get(4))); break;
        case "TICKS": ticks(a1, (long)parse(cmd.get(2)), (long)parse(cmd.get(3))); break;
        case "ACCOUNTS":
          for (String id : user.accounts()) reply.add(accountRow("ACCOUNT", market.account(id)));
          reply.add(row("ACCOUNT_END"));
          break;
        case "POSITIONS":
          for (String id : user.accounts()) {
            for (Market.Position p : market.positions(id)) {
              if (p.quantity() != 0) reply.add(positionRow("POSITION", p));
              reply.addAll(closedRows(id, p.symbol(), null));
            }
          }
          reply.add(row("POSITION_END"));
          break;
        case "ORDERS":
          for (String id : user.accounts()) for (Market.Order o : market.orders(id)) reply.add(orderRow("ORDER", o, status(o.status())));
          synchronized (OecServer.this) {
            for (Held h : held.values()) if (user.accounts().contains(h.line.account)) reply.add(h.row("ORDER", "H"));
          }
          reply.add(row("ORDER_END"));
          break;
        case "TRADES":
          for (String id : user.accounts()) for (Market.Execution e : market.executions(id)) reply.add(tradeRow(e));
          reply.add(row("TRADE_END"));
          break;
        case "SUBMIT_ORDER": submit(List.of(String.join(" ", quoted(cmd.subList(1, cmd.size())))), false, false); break;
        case "SUBMIT_OSO_ORDER": submit(cmd.subList(1, cmd.size()), true, false); break;
        case "SUBMIT_OCO_ORDER": submit(cmd.subList(1, cmd.size()), false, true); break;
        case "CANCEL_ORDER": cancel(a1); break;
        case "REPLACE_ORDER": replace(cmd); break;
        default: reply.add(row("ERROR", "Unknown command: " + cmd.get(0)));
      }
      return true;
    }

    private List<String> quoted(List<String> fields)
    {
      List<String> l = new ArrayList<>();
      for (String f : fields) l.add(row(f));
      return l;
    }

    private String symbolOf(String symbol)
    {
      Market.Instrument i = served(symbol);
      return i == null ? symbol : i.symbol();
    }

    private void lookup(String c, String text)
    {
      List<Market.Instrument> found = new ArrayList<>();
      if (c.equals("FIND")) { if (served(text) != null) found.add(served(text)); }
      else for (Market.Instrument i : market.search(text, null)) if (type(i) != null) found.add(i);
      if (found.isEmpty() && c.equals("FIND")) reply.add(row("NOT_FOUND", text));
      for (Market.Instrument i : found) reply.add(contract("CONTRACT", text, found.size(), i));
      reply.add(row("LOOKUP_END", text));
    }

    private void options(String contract)
    {
      Market.Instrument u = served(contract);
      if (u == null) { reply.add(row("NOT_FOUND", contract)); return; }
      Map<LocalDate, List<Market.Instrument>> series = new TreeMap<>();
      for (Market.Instrument i : market.search(u.symbol(), Market.Type.OPTION))
        if (u.symbol().equals(i.underlying()) && i.expiry() != null) series.computeIfAbsent(i.expiry(), d -> new ArrayList<>()).add(i);
      List<Object> head = new ArrayList<>(List.of("OPTIONS_COUNT", u.symbol(), contract, series.size()));
      for (LocalDate d : series.keySet()) head.add(u.symbol() + "." + d.format(DateTimeFormatter.BASIC_ISO_DATE));
      reply.add(row(head.toArray()));
      for (Map.Entry<LocalDate, List<Market.Instrument>> e : series.entrySet()) {
        String name = u.symbol() + "." + e.getKey().format(DateTimeFormatter.BASIC_ISO_DATE);
        for (Market.Instrument i : e.getValue()) reply.add(contract("OPTION", name, e.getValue().size(), i));
        reply.add(row("OPTIONS_END", name));
      }
    }

    private void subscribe(String c, String symbol)
    {
      Market.Instrument i = served(symbol);
      if (i == null) { reply.add(row("NOT_FOUND", symbol)); return; }
      (c.equals("SUB") ? level1 : level2).add(i.symbol());
      Market.Quote q = market.quote(i.symbol());
      if (q == null || !quotes) return;
      if (c.equals("SUBL2")) { reply.add(depthRow(q)); return; }
      reply.add(quoteRow(q));
      Map<Double, Long> volumes = new TreeMap<>();
      long dayStart = LocalDate.now(market.zone()).atStartOfDay(market.zone()).toInstant().toEpochMilli();
      for (Market.Trade t : market.trades(i.symbol(), dayStart, System.currentTimeMillis())) volumes.merge(t.price(), t.size(), Long::sum);
      if (volumes.isEmpty()) return;
      List<Object> f = new ArrayList<>(List.of("HIST", i.symbol()));
      volumes.forEach((p, v) -> { f.add(p); f.add(v); });
      reply.add(row(f.toArray()));
    }

    private void bars(String symbol, int minutes, long from, long to)
    {
      Market.Instrument i = served(symbol);
      if (i == null || minutes < 1) { reply.add(row("NOT_FOUND", symbol)); return; }
      Market.Unit unit = Market.Unit.MINUTE;
      int count = minutes;
      if (minutes % 43200 == 0) { unit = Market.Unit.MONTH; count = minutes / 43200; }
      else if (minutes % 10080 == 0) { unit = Market.Unit.WEEK; count = minutes / 10080; }
      else if (minutes % 1440 == 0) { unit = Market.Unit.DAY; count = minutes / 1440; }
      else if (minutes % 60 == 0) { unit = Market.Unit.HOUR; count = minutes / 60; }
      reply.add(row("D", "START", symbol, minutes));
      for (Market.Bar b : market.bars(i.symbol(), unit, count, from, to))
        reply.add(row("D", "BAR", symbol, minutes, b.time(), b.open(), b.high(), b.low(), b.close(), b.volume()));
      reply.add(row("D", "END", symbol, minutes));
    }

    private void ticks(String symbol, long from, long to)
    {
      Market.Instrument i = served(symbol);
      if (i == null) { reply.add(row("NOT_FOUND", symbol)); return; }
      List<Market.Trade> trades = market.trades(i.symbol(), from, to);
      reply.add(row("D", "START", symbol, "T"));
      for (Market.Trade t : trades.subList(Math.max(0, trades.size() - MAX_TICKS), trades.size()))
        reply.add(row("D", "TICK", symbol, "T", t.time(), t.price(), t.price() - i.tickSize(), t.price() + i.tickSize(), t.size()));
      reply.add(row("D", "END", symbol, "T"));
    }

    /**
     * Places single orders, an OSO entry with its target and stop (held here until the entry fills), or an
     * OCO group; a group with a line in error is refused whole. The server's lock keeps a fill's filled()
     * from running before the group is known.
     */
    private void submit(List<String> lines, boolean oso, boolean oco)
    {
      List<OrderLine> orders = new ArrayList<>();
      int all = 0;
      for (String l : lines) {
        OrderLine o = new OrderLine(l, user);
        orders.add(o);
        all |= o.mask;
      }
      if (all != 0) {
        for (OrderLine o : orders) reply.add(row("ORDER_REJECTED", o.tag, o.mask != 0 ? o.mask : all));
        return;
      }
      synchronized (OecServer.this) {
        List<Market.Order> placed = new ArrayList<>();
        for (OrderLine line : oso ? orders.subList(0, 1) : orders) placed.add(line.place());
        List<String> group = new ArrayList<>();
        for (Market.Order o : placed) if (o.status() != Market.Status.REJECTED) group.add(o.id());
        if (oco && group.size() > 1) for (String id : group) ocoGroups.put(id, group);
        for (Market.Order o : placed) {
          if (o.status() == Market.Status.REJECTED) reply.add(row("ORDER_COMMAND", o.id(), 0, 2, o.reason(), o.reason(), o.tag()));
          else reply.add(orderRow("ORDER_CONFIRM", o, "W"));
        }
        if (!oso) return;
        Market.Order entry = placed.get(0);
        List<Held> children = new ArrayList<>();
        for (OrderLine line : orders.subList(1, orders.size())) children.add(new Held(String.valueOf(nextHeld++), entry.id(), line));
        if (entry.status() == Market.Status.REJECTED) {
          String reason = "Entry order rejected: " + entry.reason();
          for (Held h : children) reply.add(row("ORDER_COMMAND", h.id, 0, 2, reason, reason, h.line.tag));
          return;
        }
        List<String> ids = new ArrayList<>();
        for (Held h : children) { held.put(h.id, h); ids.add(h.id); }
        if (ids.size() > 1) for (String id : ids) ocoGroups.put(id, ids);
        for (Held h : children) reply.add(h.row("ORDER_CONFIRM", "H"));
      }
    }

    private boolean owns(String account) { return user.accounts().contains(account); }

    private void cancel(String id)
    {
      synchronized (OecServer.this) {
        Held h = held.get(id);
        if (h != null && owns(h.line.account)) {
          held.remove(id);
          ocoGroups.remove(id);
          reply.add(row("ORDER_COMMAND", id, 2, 1, "", "", h.line.tag));
          reply.add(h.row("ORDER_STATE", "C"));
          return;
        }
      }
      Market.Order o = market.order(id);
      if (o == null || !owns(o.account())) { reply.add(row("ORDER_COMMAND", id, 2, 2, "Unknown order", "Unknown order", "")); return; }
      if (market.cancel(id) == null) reply.add(row("ORDER_COMMAND", id, 2, 2, "Order is not working", "Order is not working", o.tag()));
      else reply.add(row("ORDER_COMMAND", id, 2, 1, "", "", o.tag()));
    }

    /** REPLACE_ORDER id tif quantity [prices]: the prices as the order's type takes them. */
    private void replace(List<String> cmd)
    {
      String id = cmd.size() > 1 ? cmd.get(1) : "";
      double qty = cmd.size() > 3 ? parse(cmd.get(3)) : 0, p1 = cmd.size() > 4 ? parse(cmd.get(4)) : 0, p2 = cmd.size() > 5 ? parse(cmd.get(5)) : 0;
      synchronized (OecServer.this) {
        Held h = held.get(id);
        if (h != null && owns(h.line.account)) {
          if (qty > 0) h.line.quantity = qty;
          if (h.line.marketType == Market.OrderType.LIMIT && p1 > 0) h.line.limit = p1;
          if ((h.line.marketType == Market.OrderType.STOP || h.line.marketType == Market.OrderType.TRAILING_STOP) && p1 > 0) h.line.stop = p1;
          if (h.line.marketType == Market.OrderType.TRAILING_STOP && p2 > 0) h.line.trail = Math.abs(p2 - p1);
          if (h.line.marketType == Market.OrderType.STOP_LIMIT) { if (p1 > 0) h.line.limit = p1; if (p2 > 0) h.line.stop = p2; }
          reply.add(row("ORDER_COMMAND", id, 1, 1, "", "", h.line.tag));
          reply.add(h.row("ORDER", "H"));
          return;
        }
      }
      Market.Order o = market.order(id);
      if (o == null || !owns(o.account())) { reply.add(row("ORDER_COMMAND", id, 1, 2, "Unknown order", "Unknown order", "")); return; }
      double limit = 0, stop = 0;
      switch (o.type()) {
        case LIMIT: limit = p1; break;
        case STOP: case TRAILING_STOP: stop = p1; break;
        case STOP_LIMIT: limit = p1; stop = p2; break;
        default:
      }
      if (market.modify(id, qty, limit, stop) == null) reply.add(row("ORDER_COMMAND", id, 1, 2, "Order is not working", "Order is not working", o.tag()));
      else reply.add(row("ORDER_COMMAND", id, 1, 1, "", "", o.tag()));
    }
  }
}
