package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongUnaryOperator;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the markets and brokers behind the connectors' servers, which can't be had here: one small
 * market on this machine that every connector's stand-in server (a protocol front end per connector, e.g.
 * standin.JalnozoServer) is built over. It reads instruments and bars from a text file, walks their prices
 * along those bars as quotes and trades, and keeps users, accounts, orders, fills and positions; a front end
 * computes every answer from it. Thread-safe: any method may be called from any thread.
 *
 * THE FILE
 * The sample, stubs/standin/market.csv (Market.sample()), is a random walk, not real prices: stocks AAPL,
 * MSFT (NASDAQ) and RELIANCE (NSE, INR), the ES future (CME, tick 0.25, point value 50), the SPX index,
 * EUR/USD (FOREX) and BTC/USD (CRYPTO); three months of daily bars, and one day of 1-minute bars for AAPL
 * and ES; user demo, password demo, accounts DEMO1 (100,000 USD) and DEMO2 (25,000 USD). Any file works:
 * - Bars in the layout that File > Import Data reads (ImportFormat): a header line naming the columns
 *   (Symbol or Ticker, Date, Time, Open, High, Low, Close or Last, Volume or Vol; any order; separated by
 *   commas, semicolons or tabs), then a bar a row. Dates yyyyMMdd, yyyy-MM-dd, MM/dd/yyyy or dd.MM.yyyy;
 *   times HHmm, HHmmss or HH:mm[:ss], the bar's start. A row without a time is a daily bar; rows with a
 *   time are intraday bars of the smallest step between one symbol's rows. Without a Symbol column the
 *   file holds one symbol, its name up to the first '_' or '.' (AAPL_1min.csv).
 * - Lines starting with '#' are the market's own:
 *     #instrument SYMBOL,NAME,TYPE,EXCHANGE,CURRENCY,TICK,POINTVALUE[,EXPIRY yyyyMMdd[,UNDERLYING,STRIKE,RIGHT C|P]]
 *     #account USER,PASSWORD,ACCOUNT,CASH,CURRENCY    a line an account; a user may have several
 *     #news SYMBOL,SOURCE,DATE,TIME,HEADLINE,TEXT     the text may hold commas
 *     #timezone ZONE                                  of the file's dates and times (default the machine's)
 *   Any other '#' line is a comment. TYPE is one of Type. A symbol with bars and no #instrument line is a
 *   STOCK in USD, its tick one unit of the most decimals of its prices, point value 1. A file without
 *   #account lines gets user demo, password demo, account DEMO1 with 100,000 USD.
 * - Every date (bars, news, expiries) is moved on by whole weeks so that the file's last day falls in the
 *   seven days before today: weekdays stay weekdays, a request for the last few days finds bars, none lies
 *   ahead of the clock, and a request that ends the day before today finds the last day's bars.
 *
 * THE API (times are epoch milliseconds in UTC; prices doubles on the instrument's tick; what is returned
 * is an immutable record, a snapshot, or an unmodifiable list)
 * - Start: load(path), sample(), fromArgs(args) (the file named by args[0], else the sample: what a front
 *   end's main calls), then start() the clock. zone() is the file's time zone (its days and sessions),
 *   dayStart(t) the start of t's day there.
 * - Instruments: instruments(); instrument(symbol) (ignoring case, and '/', '-', '.' and spaces: "EURUSD"
 *   finds EUR/USD); search(text, type): symbols starting with the text, names containing it, or options of
 *   that underlying, of one Type or of any (null). Instrument.id() is a number for protocols that want one;
 *   instrument(id) finds it; setPointValue(symbol, value) counts it at another point value.
 * - Bars: bars(symbol, unit, count, from, to), e.g. bars("ES", Unit.MINUTE, 5, from, to): the file's bars
 *   aggregated to count x unit, MINUTE and HOUR from the intraday bars whose size divides it, DAY, WEEK and
 *   MONTH from the daily bars (else the intraday ones by day); each stamped with its start (a week's Monday,
 *   a month's first day), those starting within [from, to]. From the clock's first trade on, the bars are
 *   made of the trades it has made before to (as a server's history holds the day's trades; the last 20000
 *   of an instrument are kept), not of the file's. Empty when there are no such bars.
 * - Quotes: quote(symbol) is the current Quote: last, bid = last - 1 tick, ask = last + 1 tick, their sizes,
 *   the walk's day volume, open, high and low, the previous close, and 5 levels a side (bids(), asks(), best
 *   first); null for an instrument without bars. trades(symbol, from, to) is time and sales: the points of
 *   the file's finest bars (at the quarters of each bar) and then the trades the clock has made.
 * - The clock: a step moves every instrument to the next point of its bars (open, low, high, close of a bar
 *   that rose; open, high, low, close of one that fell) and makes a Trade there of a quarter of the bar's
 *   volume, then a new Quote. It walks the finest bars of the file's last day (of an instrument with daily
 *   bars only: its last daily bar), then starts that day again, its volume, high and low reset; the previous
 *   close is the close before that day. start() steps every setStepMillis(ms) (default 250, or the system
 *   property market.stepMillis) on a thread of its own, stop() stops it; step() makes one step by hand (for
 *   tests). Trades and quotes carry the time of their step (the clock's, not the file's).
 * - Users and accounts: login(user, password) gives the User with its account ids, null for an unknown user
 *   or a wrong password; login(user, sent, digest) the same for a protocol that sends a digest of the
 *   password (the user when digest(password) is the text sent); addAccount(user, password, account, cash,
 *   currency) adds one. account(id): cash
 *   (starting cash plus realised P/L less commission), realised and open P/L, equity (cash + open P/L).
 *   positions(account): every symbol the account has traded, flat ones too: signed quantity, average price,
 *   realised P/L, open P/L at the last price (price change x quantity x point value; no currency
 *   conversion, no margin).
 * - Orders: place(account, symbol, side, type, quantity, limitPrice, stopPrice, tif, tag) (a price the type
 *   does not use: 0; tag: the front end's own id, kept on the order). It rests WORKING until the quote
 *   reaches it, checked at once and at every step, then fills whole at the ask (buy) or bid (sell) of that
 *   quote: MARKET at once; LIMIT when ask <= limit (buy) or bid >= limit (sell); STOP when the last trade
 *   reaches the stop (last >= stop buying, last <= stop selling), then as MARKET; STOP_LIMIT the same, then
 *   as LIMIT; TRAILING_STOP (placed with its trail, the offset) as STOP, its stop the best last price since it
 *   was placed (the highest selling, the lowest buying) less or plus the trail, moving only that way (a stop
 *   price given to it is its first). Prices are rounded to the tick. REJECTED, with Order.reason(), for an unknown account or
 *   symbol, a quantity <= 0, a missing price or trail, or a MARKET order without a quote. DAY and GTC both rest until
 *   filled or cancelled (the walk has no session end). modify(id, quantity, limitPrice, stopPrice[, trail]) (0 keeps
 *   a value) and cancel(id) act on a WORKING order and give null for any other. order(id), orders(account)
 *   (in the order placed), executions(account). setCommission(perUnit) is per unit of quantity (default 0).
 * - News: news(symbol, from, to) (symbol null: all), in time order.
 * - Listeners, addListener(l) / removeListener(l): onQuote and onTrade at each step; onOrder at each change
 *   of an order (placed, modified, filled, cancelled, rejected); onFill at each fill, after its onOrder
 *   FILLED, when the account already shows it. They are called on the thread that made the change with the
 *   market locked: keep them short, and hand slow work (writes to a slow client) to a thread of your own.
 */
public class Market
{
  public enum Type { STOCK, FUTURE, FOREX, INDEX, OPTION, CRYPTO }
  public enum Unit { MINUTE, HOUR, DAY, WEEK, MONTH }
  public enum Side { BUY, SELL }
  public enum OrderType { MARKET, LIMIT, STOP, STOP_LIMIT, TRAILING_STOP }
  public enum Tif { DAY, GTC }
  public enum Status { WORKING, FILLED, CANCELLED, REJECTED }

  /** Expiry null, underlying null, strike 0 and right null unless the file gives them. */
  public record Instrument(int id, String symbol, String name, Type type, String exchange, String currency, double tickSize,
      double pointValue, LocalDate expiry, String underlying, double strike, String right) {}
  public record Bar(long time, double open, double high, double low, double close, long volume) {}
  public record Level(double price, long size) {}
  /** volume, open, high and low are the walk's day so far. */
  public record Quote(String symbol, long time, double last, long lastSize, double bid, long bidSize, double ask, long askSize,
      long volume, double open, double high, double low, double prevClose, List<Level> bids, List<Level> asks) {}
  /** volume is the day's volume with this trade. */
  public record Trade(String symbol, long time, double price, long size, long volume) {}
  public record News(String id, String symbol, long time, String source, String headline, String text) {}
  public record User(String name, List<String> accounts) {}
  public record Account(String id, String user, String currency, double cash, double realizedPnl, double openPnl, double equity) {}
  /** quantity is signed: negative is short. */
  public record Position(String account, String symbol, double quantity, double averagePrice, double realizedPnl, double openPnl) {}
  /** fillPrice and fillTime are 0 until FILLED; time is when it was placed; trail is a TRAILING_STOP's offset (else 0). */
  public record Order(String id, String account, String symbol, Side side, OrderType type, double quantity, double limitPrice,
      double stopPrice, Tif tif, Status status, double fillPrice, long fillTime, long time, String tag, String reason, double trail) {}
  public record Execution(String id, String orderId, String account, String symbol, Side side, double quantity, double price,
      long time, double commission) {}

  public interface Listener
  {
    default void onQuote(Quote quote) {}
    default void onTrade(Trade trade) {}
    default void onOrder(Order order) {}
    default void onFill(Execution fill) {}
  }

  /** The sample file, from the project folder (where the stand-ins are started). */
  public static final Path SAMPLE = Path.of("stubs", "standin", "market.csv");

  private static final int DEPTH = 5, DAILY = 1440, KEEP_TRADES = 20000;

  public static Market sample() throws IOException { return load(SAMPLE); }

  /** The file named by the first argument, else the sample. */
  public static Market fromArgs(String[] args) throws IOException
  {
    return args != null && args.length > 0 ? load(Path.of(args[0])) : sample();
  }

  public static Market load(Path file) throws IOException
  {
    Market m = new Market();
    m.read(file);
    return m;
  }

  //**************************************************************************
  // Instruments, bars, quotes and news
  //**************************************************************************

  public ZoneId zone() { return zone; }

  public synchronized List<Instrument> instruments()
  {
    List<Instrument> l = new ArrayList<>();
    for (Book b : books.values()) l.add(b.instrument);
    return List.copyOf(l);
  }

  public synchronized Instrument instrument(String symbol)
  {
    Book b = book(symbol);
    return b == null ? null : b.instrument;
  }

  /** The instrument of the id (Instrument.id()), null for none. */
  public synchronized Instrument instrument(int id)
  {
    for (Book b : books.values()) if (b.instrument.id() == id) return b.instrument;
    return null;
  }

  /** Counts the instrument at another point value from now on (a front end whose server makes its own contract of it). */
  public synchronized void setPointValue(String symbol, double pointValue)
  {
    Instrument i = book(symbol).instrument;
    book(symbol).instrument = new Instrument(i.id(), i.symbol(), i.name(), i.type(), i.exchange(), i.currency(), i.tickSize(), pointValue,
        i.expiry(), i.underlying(), i.strike(), i.right());
  }

  public synchronized List<Instrument> search(String text, Type type)
  {
    String key = text == null ? "" : plain(text), lower = text == null ? "" : text.trim().toLowerCase();
    List<Instrument> l = new ArrayList<>();
    for (Book b : books.values()) {
      Instrument i = b.instrument;
      if (type != null && i.type() != type) continue;
      if (plain(i.symbol()).startsWith(key) || i.name().toLowerCase().contains(lower)
          || (i.underlying() != null && plain(i.underlying()).equals(key))) l.add(i);
    }
    return List.copyOf(l);
  }

  public synchronized List<Bar> bars(String symbol, Unit unit, int count, long from, long to)
  {
    Book b = book(symbol);
    if (b == null || b.series.isEmpty() || unit == null || count < 1) return List.of();
    List<Bar> bars;
    if (unit == Unit.MINUTE || unit == Unit.HOUR) {
      int minutes = unit == Unit.HOUR ? count * 60 : count;
      Integer size = null;
      for (int s : b.series.keySet()) if (s < DAILY && minutes % s == 0) size = s;
      bars = merge(published(b, size == null ? List.of() : b.series.get(size), to), t -> {
        ZonedDateTime z = Instant.ofEpochMilli(t).atZone(zone);
        return dayStart(t) + (z.getHour() * 60 + z.getMinute()) / minutes * minutes * 60000L;
      });
    }
    else {
      List<Bar> days = merge(published(b, b.series.containsKey(DAILY) ? b.series.get(DAILY) : b.series.firstEntry().getValue(), to), this::dayStart);
      if (unit == Unit.WEEK) days = merge(days, t -> startOf(Instant.ofEpochMilli(t).atZone(zone).toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))));
      if (unit == Unit.MONTH) days = merge(days, t -> startOf(Instant.ofEpochMilli(t).atZone(zone).toLocalDate().withDayOfMonth(1)));
      bars = new ArrayList<>();
      for (int i = 0; i < days.size(); i += count) {
        long start = days.get(i).time();
        bars.addAll(merge(days.subList(i, Math.min(i + count, days.size())), t -> start));
      }
    }
    List<Bar> l = new ArrayList<>();
    for (Bar x : bars) if (x.time() >= from && x.time() <= to) l.add(x);
    return List.copyOf(l);
  }

  /** The current quote; null for an instrument without bars or an unknown symbol. */
  public synchronized Quote quote(String symbol)
  {
    Book b = book(symbol);
    return b == null || b.walk == null ? null : quote(b);
  }

  public synchronized List<Trade> trades(String symbol, long from, long to)
  {
    Book b = book(symbol);
    if (b == null || b.walk == null) return List.of();
    List<Trade> l = new ArrayList<>();
    Map.Entry<Integer, List<Bar>> finest = b.series.firstEntry();
    long quarter = finest.getKey() * 60000L / 4, day = -1, volume = 0;
    for (Bar x : finest.getValue()) {
      if (x.time() > to) break;
      if (dayStart(x.time()) != day) { day = dayStart(x.time()); volume = 0; }
      for (int p = 0; p < 4; p++) {
        volume += size(x);
        long t = x.time() + p * quarter;
        if (t >= from && t <= to) l.add(new Trade(b.instrument.symbol(), t, point(x, p), size(x), volume));
      }
    }
    for (Trade t : b.trades) if (t.time() >= from && t.time() <= to) l.add(t);
    return List.copyOf(l);
  }

  public synchronized List<News> news(String symbol, long from, long to)
  {
    List<News> l = new ArrayList<>();
    for (News n : news)
      if ((symbol == null || n.symbol().equalsIgnoreCase(symbol)) && n.time() >= from && n.time() <= to) l.add(n);
    return List.copyOf(l);
  }

  //**************************************************************************
  // The clock
  //**************************************************************************

  public synchronized void start()
  {
    if (clock != null) return;
    ScheduledExecutorService c = clock = Executors.newSingleThreadScheduledExecutor(Plumbing.daemons("market clock"));
    c.scheduleAtFixedRate(() ->
    {
      // a step that waited for the lock while stop() ran is not made: after stop() returns the market is still
      try { synchronized (this) { if (clock == c) step(); } }
      catch (RuntimeException e) { e.printStackTrace(); }
    }, stepMillis, stepMillis, TimeUnit.MILLISECONDS);
  }

  public synchronized void stop()
  {
    if (clock != null) clock.shutdownNow();
    clock = null;
  }

  public synchronized void setStepMillis(long millis)
  {
    stepMillis = Math.max(1, millis);
    if (clock != null) { stop(); start(); }
  }

  /** Moves every instrument to the next point of its bars. */
  public synchronized void step()
  {
    long now = System.currentTimeMillis();
    for (Book b : books.values()) {
      if (b.walk == null) continue;
      if (++b.point == 4) {
        b.point = 0;
        if (++b.bar == b.walk.size()) b.bar = 0;
      }
      Bar x = b.walk.get(b.bar);
      double price = point(x, b.point);
      if (b.bar == 0 && b.point == 0) { b.volume = 0; b.open = b.high = b.low = price; }
      b.last = price;
      b.lastSize = size(x);
      b.volume += b.lastSize;
      b.high = Math.max(b.high, price);
      b.low = Math.min(b.low, price);
      b.time = now;
      for (int i = 0; i < DEPTH; i++) {
        b.bidSizes[i] = (1 + b.random.nextInt(20)) * (i + 1L);
        b.askSizes[i] = (1 + b.random.nextInt(20)) * (i + 1L);
      }
      Trade t = new Trade(b.instrument.symbol(), now, price, b.lastSize, b.volume);
      b.trades.addLast(t);
      if (b.trades.size() > KEEP_TRADES) b.trades.removeFirst();
      Quote q = quote(b);
      fire(l -> l.onTrade(t));
      fire(l -> l.onQuote(q));
      for (Working o : new ArrayList<>(working)) if (o.symbol.equals(b.instrument.symbol())) match(o, b);
    }
  }

  //**************************************************************************
  // Users, accounts and orders
  //**************************************************************************

  public synchronized User login(String user, String password)
  {
    String pw = passwords.get(user);
    if (pw == null || !pw.equals(password)) return null;
    List<String> ids = new ArrayList<>();
    for (Holder a : accounts.values()) if (a.user.equals(user)) ids.add(a.id);
    return new User(user, List.copyOf(ids));
  }

  /** The login of a protocol that sends a digest of the password: the user when digest(password) is the text sent. */
  public synchronized User login(String user, String sent, UnaryOperator<String> digest)
  {
    String pw = passwords.get(user);
    return pw == null || sent == null || !sent.equals(digest.apply(pw)) ? null : login(user, pw);
  }

  /** Adds an account (and its user, whose password this sets). */
  public synchronized void addAccount(String user, String password, String account, double cash, String currency)
  {
    passwords.put(user, password);
    accounts.put(account, new Holder(account, user, currency, cash));
  }

  public synchronized Account account(String id)
  {
    Holder a = accounts.get(id);
    if (a == null) return null;
    double open = 0, realized = 0;
    for (Position p : positions(a)) { open += p.openPnl(); realized += p.realizedPnl(); }
    return new Account(a.id, a.user, a.currency, a.cash, realized, open, a.cash + open);
  }

  public synchronized List<Position> positions(String account)
  {
    Holder a = accounts.get(account);
    return a == null ? List.of() : positions(a);
  }

  public synchronized Order order(String id)
  {
    Working o = orders.get(id);
    return o == null ? null : o.snapshot();
  }

  public synchronized List<Order> orders(String account)
  {
    List<Order> l = new ArrayList<>();
    for (Working o : orders.values()) if (o.account.equals(account)) l.add(o.snapshot());
    return List.copyOf(l);
  }

  public synchronized List<Execution> executions(String account)
  {
    Holder a = accounts.get(account);
    return a == null ? List.of() : List.copyOf(a.executions);
  }

  public synchronized void setCommission(double perUnit) { commission = perUnit; }

  public synchronized Order place(String account, String symbol, Side side, OrderType type, double quantity, double limitPrice,
      double stopPrice, Tif tif, String tag)
  {
    return place(account, symbol, side, type, quantity, limitPrice, stopPrice, 0, tif, tag);
  }

  /** As above, with a TRAILING_STOP's trail. */
  public synchronized Order place(String account, String symbol, Side side, OrderType type, double quantity, double limitPrice,
      double stopPrice, double trail, Tif tif, String tag)
  {
    Book b = book(symbol);
    Working o = new Working();
    o.id = String.valueOf(nextOrder++);
    o.account = account;
    o.symbol = b == null ? symbol : b.instrument.symbol();
    o.side = side;
    o.type = type;
    o.quantity = quantity;
    o.limitPrice = b == null || !(limitPrice > 0) ? 0 : round(b, limitPrice);
    o.stopPrice = b == null || !(stopPrice > 0) ? 0 : round(b, stopPrice);
    o.trail = trail;
    o.tif = tif == null ? Tif.DAY : tif;
    o.tag = tag;
    o.time = System.currentTimeMillis();
    o.status = Status.WORKING;
    if (!accounts.containsKey(account)) o.reason = "unknown account";
    else if (b == null) o.reason = "unknown symbol";
    else if (side == null || type == null) o.reason = "no side or type";
    else if (!(quantity > 0)) o.reason = "quantity must be above 0";
    else if ((type == OrderType.LIMIT || type == OrderType.STOP_LIMIT) && o.limitPrice <= 0) o.reason = "no limit price";
    else if ((type == OrderType.STOP || type == OrderType.STOP_LIMIT) && o.stopPrice <= 0) o.reason = "no stop price";
    else if (type == OrderType.TRAILING_STOP && !(trail > 0)) o.reason = "no trail";
    else if (type == OrderType.MARKET && b.walk == null) o.reason = "no quote";
    if (o.reason != null) o.status = Status.REJECTED;
    orders.put(o.id, o);
    Order placed = o.snapshot();
    fire(l -> l.onOrder(placed));
    if (o.status == Status.WORKING) {
      working.add(o);
      if (b.walk != null) match(o, b);
    }
    return o.snapshot();
  }

  public synchronized Order modify(String id, double quantity, double limitPrice, double stopPrice)
  {
    return modify(id, quantity, limitPrice, stopPrice, 0);
  }

  /** As above, with a TRAILING_STOP's new trail: its stop then trails the best last price since it was placed by that. */
  public synchronized Order modify(String id, double quantity, double limitPrice, double stopPrice, double trail)
  {
    Working o = orders.get(id);
    if (o == null || o.status != Status.WORKING) return null;
    Book b = book(o.symbol);
    if (quantity > 0) o.quantity = quantity;
    if (limitPrice > 0) o.limitPrice = round(b, limitPrice);
    if (stopPrice > 0) o.stopPrice = round(b, stopPrice);
    if (trail > 0 && o.type == OrderType.TRAILING_STOP) {
      if (o.stopPrice > 0 && !o.triggered) o.stopPrice = round(b, o.side == Side.BUY ? o.stopPrice - o.trail + trail : o.stopPrice + o.trail - trail);
      o.trail = trail;
    }
    Order modified = o.snapshot();
    fire(l -> l.onOrder(modified));
    if (b.walk != null) match(o, b);
    return o.snapshot();
  }

  public synchronized Order cancel(String id)
  {
    Working o = orders.get(id);
    if (o == null || o.status != Status.WORKING) return null;
    o.status = Status.CANCELLED;
    working.remove(o);
    Order cancelled = o.snapshot();
    fire(l -> l.onOrder(cancelled));
    return cancelled;
  }

  public void addListener(Listener l) { listeners.addIfAbsent(l); }

  public void removeListener(Listener l) { listeners.remove(l); }

  //**************************************************************************
  // Inside
  //**************************************************************************

  /** An instrument, its bars and where the clock stands on them. */
  private static class Book
  {
    Instrument instrument;
    final TreeMap<Integer, List<Bar>> series = new TreeMap<>(); // bar size in minutes (1440 daily) -> bars by time
    List<Bar> walk; // the bars the clock walks: the finest of the last day
    int bar, point;
    double last, open, high, low, prevClose;
    long lastSize, volume, time;
    final long[] bidSizes = new long[DEPTH], askSizes = new long[DEPTH];
    final ArrayDeque<Trade> trades = new ArrayDeque<>();
    Random random;
  }

  /** An account: its cash, holdings by symbol and fills. */
  private static class Holder
  {
    final String id, user, currency;
    double cash;
    final Map<String, double[]> holdings = new LinkedHashMap<>(); // symbol -> quantity, average price, realised P/L
    final List<Execution> executions = new ArrayList<>();

    Holder(String id, String user, String currency, double cash)
    {
      this.id = id;
      this.user = user;
      this.currency = currency;
      this.cash = cash;
    }
  }

  private static class Working
  {
    String id, account, symbol, tag, reason;
    Side side;
    OrderType type;
    Tif tif;
    Status status;
    double quantity, limitPrice, stopPrice, fillPrice, trail;
    long time, fillTime;
    boolean triggered; // a stop reached

    Order snapshot()
    {
      return new Order(id, account, symbol, side, type, quantity, limitPrice, stopPrice, tif, status, fillPrice, fillTime, time, tag, reason, trail);
    }
  }

  private final Map<String, Book> books = new LinkedHashMap<>();
  private final Map<String, String> passwords = new HashMap<>();
  private final Map<String, Holder> accounts = new LinkedHashMap<>();
  private final Map<String, Working> orders = new LinkedHashMap<>();
  private final List<Working> working = new ArrayList<>();
  private final List<News> news = new ArrayList<>();
  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
  private ZoneId zone = ZoneId.systemDefault();
  private ScheduledExecutorService clock;
  private long stepMillis = Long.getLong("market.stepMillis", 250);
  private double commission;
  private long nextOrder = 1001, nextFill = 1;

  private Market() {}

  private void fire(Consumer<Listener> event)
  {
    for (Listener l : listeners) {
      try { event.accept(l); }
      catch (RuntimeException e) { e.printStackTrace(); }
    }
  }

  /** Fills the order when the book's quote reaches it. */
  private void match(Working o, Book b)
  {
    boolean buy = o.side == Side.BUY;
    double bid = round(b, b.last - b.instrument.tickSize()), ask = round(b, b.last + b.instrument.tickSize());
    if (o.type == OrderType.TRAILING_STOP && !o.triggered) {
      double stop = round(b, buy ? b.last + o.trail : b.last - o.trail);
      if (o.stopPrice <= 0 || (buy ? stop < o.stopPrice : stop > o.stopPrice)) o.stopPrice = stop;
    }
    if (o.type == OrderType.STOP || o.type == OrderType.STOP_LIMIT || o.type == OrderType.TRAILING_STOP) {
      if (!o.triggered) o.triggered = buy ? b.last >= o.stopPrice : b.last <= o.stopPrice;
      if (!o.triggered) return;
    }
    if ((o.type == OrderType.LIMIT || o.type == OrderType.STOP_LIMIT) && (buy ? ask > o.limitPrice : bid < o.limitPrice)) return;

    long now = System.currentTimeMillis();
    o.status = Status.FILLED;
    o.fillPrice = buy ? ask : bid;
    o.fillTime = now;
    working.remove(o);
    Holder a = accounts.get(o.account);
    double[] h = a.holdings.computeIfAbsent(o.symbol, s -> new double[3]);
    double pnl = net(h, buy ? o.quantity : -o.quantity, o.fillPrice, b.instrument.pointValue());
    h[2] += pnl;
    a.cash += pnl;
    Execution e = new Execution(String.valueOf(nextFill++), o.id, o.account, o.symbol, o.side, o.quantity, o.fillPrice, now, commission * o.quantity);
    a.cash -= e.commission();
    a.executions.add(e);
    Order filled = o.snapshot();
    fire(l -> l.onOrder(filled));
    fire(l -> l.onFill(e));
  }

  /**
   * Nets a fill into a holding as the market counts positions: h[0] the signed quantity, h[1] the average
   * price. A fill of signed quantity q with the position (or from flat) averages in; one against it closes
   * at the average, and past flat opens the rest at its price. Gives the P/L it realised (0 for none), the
   * price change x quantity closed x point value. For a front end that walks an account's fills.
   */
  static double net(double[] h, double q, double price, double pointValue)
  {
    double held = h[0], pnl = 0;
    if (held == 0 || Math.signum(held) == Math.signum(q)) h[1] = (h[1] * Math.abs(held) + price * Math.abs(q)) / (Math.abs(held) + Math.abs(q));
    else {
      pnl = (price - h[1]) * Math.min(Math.abs(q), Math.abs(held)) * Math.signum(held) * pointValue;
      if (Math.abs(q) > Math.abs(held)) h[1] = price;
    }
    h[0] = held + q;
    if (h[0] == 0) h[1] = 0;
    return pnl;
  }

  private List<Position> positions(Holder a)
  {
    List<Position> l = new ArrayList<>();
    for (Map.Entry<String, double[]> e : a.holdings.entrySet()) {
      double[] h = e.getValue();
      Book b = books.get(e.getKey());
      double open = h[0] == 0 ? 0 : (b.last - h[1]) * h[0] * b.instrument.pointValue();
      l.add(new Position(a.id, e.getKey(), h[0], h[1], h[2], open));
    }
    return List.copyOf(l);
  }

  private Quote quote(Book b)
  {
    double tick = b.instrument.tickSize();
    List<Level> bids = new ArrayList<>(), asks = new ArrayList<>();
    for (int i = 0; i < DEPTH; i++) {
      bids.add(new Level(round(b, b.last - (i + 1) * tick), b.bidSizes[i]));
      asks.add(new Level(round(b, b.last + (i + 1) * tick), b.askSizes[i]));
    }
    return new Quote(b.instrument.symbol(), b.time, b.last, b.lastSize, bids.get(0).price(), bids.get(0).size(), asks.get(0).price(),
        asks.get(0).size(), b.volume, b.open, b.high, b.low, b.prevClose, List.copyOf(bids), List.copyOf(asks));
  }

  private Book book(String symbol)
  {
    if (symbol == null) return null;
    for (Book b : books.values()) if (b.instrument.symbol().equalsIgnoreCase(symbol.trim())) return b;
    for (Book b : books.values()) if (plain(b.instrument.symbol()).equals(plain(symbol))) return b;
    return null;
  }

  private static String plain(String s) { return s.replaceAll("[/\\-. ]", "").toUpperCase(); }

  private static double round(Book b, double price)
  {
    BigDecimal tick = BigDecimal.valueOf(b.instrument.tickSize());
    return BigDecimal.valueOf(Math.round(price / tick.doubleValue())).multiply(tick).doubleValue();
  }

  /** A bar's points in the order the walk takes them: open, low, high, close when it rose, else open, high, low, close. */
  private static double point(Bar x, int p)
  {
    boolean up = x.close() >= x.open();
    return p == 0 ? x.open() : p == 3 ? x.close() : (p == 1) == up ? x.low() : x.high();
  }

  private static long size(Bar x) { return Math.max(1, x.volume() / 4); }

  public long dayStart(long t) { return startOf(Instant.ofEpochMilli(t).atZone(zone).toLocalDate()); }

  private long startOf(LocalDate d) { return d.atStartOfDay(zone).toInstant().toEpochMilli(); }

  /** The file's bars from before the clock's first trade, then a 1-minute bar a minute of its trades before the time. */
  private static List<Bar> published(Book b, List<Bar> file, long to)
  {
    long first = b.trades.isEmpty() ? Long.MAX_VALUE : b.trades.getFirst().time();
    List<Bar> l = new ArrayList<>(), trades = new ArrayList<>();
    for (Bar x : file) if (x.time() < first) l.add(x);
    for (Trade t : b.trades) if (t.time() < to) trades.add(new Bar(t.time(), t.price(), t.price(), t.price(), t.price(), t.size()));
    l.addAll(merge(trades, t -> t - t % 60000));
    return l;
  }

  /** Joins bars of the same start (given by the function) into one, stamped with that start. */
  private static List<Bar> merge(List<Bar> bars, LongUnaryOperator start)
  {
    List<Bar> l = new ArrayList<>();
    Bar m = null;
    for (Bar x : bars) {
      long t = start.applyAsLong(x.time());
      if (m != null && m.time() == t) m = new Bar(t, m.open(), Math.max(m.high(), x.high()), Math.min(m.low(), x.low()), x.close(), m.volume() + x.volume());
      else {
        if (m != null) l.add(m);
        m = new Bar(t, x.open(), x.high(), x.low(), x.close(), x.volume());
      }
    }
    if (m != null) l.add(m);
    return l;
  }

  //**************************************************************************
  // Reading the file
  //**************************************************************************

  private static final DateTimeFormatter[] DATES = { DateTimeFormatter.ofPattern("yyyyMMdd"), DateTimeFormatter.ISO_LOCAL_DATE,
      DateTimeFormatter.ofPattern("M/d/yyyy"), DateTimeFormatter.ofPattern("dd.MM.yyyy") };

  private static LocalDate date(String s)
  {
    for (DateTimeFormatter f : DATES) {
      try { return LocalDate.parse(s, f); }
      catch (RuntimeException e) { }
    }
    return null;
  }

  /** HHmm, HHmmss or HH:mm[:ss]; null when blank. */
  private static LocalTime time(String s)
  {
    if (s == null || s.isEmpty()) return null;
    if (s.contains(":")) return LocalTime.parse(s.length() < 5 || s.indexOf(':') == 1 ? "0" + s : s);
    int v = Integer.parseInt(s);
    return s.length() > 4 ? LocalTime.of(v / 10000, v / 100 % 100, v % 100) : LocalTime.of(v / 100, v % 100);
  }

  private static List<String> tokenize(String line)
  {
    List<String> l = new ArrayList<>();
    for (String t : line.split("[,;\\t]")) {
      t = t.trim();
      if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) t = t.substring(1, t.length() - 1).trim();
      l.add(t);
    }
    return l;
  }

  private static String get(List<String> toks, Map<String, Integer> cols, String... names)
  {
    for (String n : names) {
      Integer i = cols.get(n);
      if (i != null) return i < toks.size() ? toks.get(i) : "";
    }
    return null;
  }

  private static double number(String s) { return s == null || s.isEmpty() ? 0 : Double.parseDouble(s); }

  private static int decimals(String s) { return s == null || s.indexOf('.') < 0 ? 0 : s.length() - s.indexOf('.') - 1; }

  /** A row of the file, before its date is moved on. */
  private record Row(String symbol, LocalDate date, LocalTime time, double open, double high, double low, double close, long volume) {}

  private void read(Path file) throws IOException
  {
    String name = file.getFileName().toString().replaceAll("[._].*", "").toUpperCase();
    Map<String, Integer> cols = null;
    List<Row> rows = new ArrayList<>();
    Map<String, Integer> decimals = new LinkedHashMap<>();
    List<String[]> instrumentLines = new ArrayList<>(), newsLines = new ArrayList<>();
    for (String line : Files.readAllLines(file)) {
      line = line.trim();
      if (line.isEmpty()) continue;
      if (line.startsWith("#")) {
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        if (line.startsWith("#instrument ")) instrumentLines.add(rest.split(",", -1));
        else if (line.startsWith("#news ")) newsLines.add(rest.split(",", 6));
        else if (line.startsWith("#timezone ")) zone = ZoneId.of(rest);
        else if (line.startsWith("#account ")) {
          String[] f = rest.split(",");
          addAccount(f[0].trim(), f[1].trim(), f[2].trim(), Double.parseDouble(f[3].trim()), f.length > 4 ? f[4].trim() : "USD");
        }
        continue;
      }
      List<String> toks = tokenize(line);
      if (cols == null) {
        cols = new HashMap<>();
        for (int i = 0; i < toks.size(); i++) cols.put(toks.get(i).toUpperCase().replaceAll("[^A-Z]", ""), i);
        if (!cols.containsKey("DATE") || !(cols.containsKey("CLOSE") || cols.containsKey("LAST")))
          throw new IOException(file + ": the first line is not a header naming Date and Close columns");
        continue;
      }
      LocalDate date = date(get(toks, cols, "DATE"));
      if (date == null) continue;
      String symbol = get(toks, cols, "SYMBOL", "TICKER");
      symbol = symbol == null || symbol.isEmpty() ? name : symbol.toUpperCase();
      String o = get(toks, cols, "OPEN"), h = get(toks, cols, "HIGH"), l = get(toks, cols, "LOW"), c = get(toks, cols, "CLOSE", "LAST");
      double close = number(c), open = number(o) == 0 ? close : number(o);
      rows.add(new Row(symbol, date, time(get(toks, cols, "TIME")), open, h == null ? Math.max(open, close) : number(h),
          l == null ? Math.min(open, close) : number(l), close, (long) number(get(toks, cols, "VOLUME", "VOL"))));
      decimals.merge(symbol, Math.max(Math.max(decimals(o), decimals(h)), Math.max(decimals(l), decimals(c))), Math::max);
    }

    // Whole weeks that bring the file's last day into the seven days before today: on that day's weekday it
    // is the one a week back, so that no bar lies ahead of the clock, the walk's day (today) is not the
    // file's, and the days before today, which a connector asks by date apart from today, hold its minutes.
    LocalDate last = rows.stream().map(Row::date).max(Comparator.naturalOrder()).orElse(LocalDate.now(zone));
    long weeks = Math.floorDiv(ChronoUnit.DAYS.between(last, LocalDate.now(zone)) - 1, 7);

    for (String[] f : instrumentLines) {
      LocalDate expiry = f.length > 7 && !f[7].isBlank() ? date(f[7].trim()).plusWeeks(weeks) : null;
      add(new Instrument(books.size() + 1, f[0].trim(), f[1].trim(), Type.valueOf(f[2].trim().toUpperCase()), f[3].trim(), f[4].trim(),
          Double.parseDouble(f[5].trim()), Double.parseDouble(f[6].trim()), expiry, f.length > 8 ? f[8].trim() : null,
          f.length > 9 ? Double.parseDouble(f[9].trim()) : 0, f.length > 10 ? f[10].trim() : null));
    }
    for (Map.Entry<String, Integer> e : decimals.entrySet())
      if (book(e.getKey()) == null)
        add(new Instrument(books.size() + 1, e.getKey(), e.getKey(), Type.STOCK, "", "USD", BigDecimal.ONE.movePointLeft(e.getValue()).doubleValue(),
            1, null, null, 0, null));

    // Bars: daily rows, and intraday rows of the smallest step between one symbol's times.
    Map<String, List<Bar>> intraday = new HashMap<>();
    for (Row r : rows) {
      Book b = book(r.symbol());
      long t = LocalDateTime.of(r.date().plusWeeks(weeks), r.time() == null ? LocalTime.MIDNIGHT : r.time()).atZone(zone).toInstant().toEpochMilli();
      Bar x = new Bar(t, r.open(), r.high(), r.low(), r.close(), r.volume());
      if (r.time() == null) b.series.computeIfAbsent(DAILY, k -> new ArrayList<>()).add(x);
      else intraday.computeIfAbsent(b.instrument.symbol(), k -> new ArrayList<>()).add(x);
    }
    for (Map.Entry<String, List<Bar>> e : intraday.entrySet()) {
      List<Bar> bars = e.getValue();
      bars.sort(Comparator.comparingLong(Bar::time));
      long step = Long.MAX_VALUE;
      for (int i = 1; i < bars.size(); i++) if (bars.get(i).time() > bars.get(i - 1).time()) step = Math.min(step, bars.get(i).time() - bars.get(i - 1).time());
      int minutes = step == Long.MAX_VALUE ? 1 : (int) Math.max(1, Math.min(DAILY - 1, step / 60000));
      book(e.getKey()).series.put(minutes, bars);
    }

    for (Book b : books.values()) {
      if (b.series.isEmpty()) continue;
      for (List<Bar> bars : b.series.values()) bars.sort(Comparator.comparingLong(Bar::time));
      List<Bar> finest = b.series.firstEntry().getValue();
      long lastDay = dayStart(finest.get(finest.size() - 1).time());
      int first = 0;
      while (dayStart(finest.get(first).time()) != lastDay) first++;
      b.walk = finest.subList(first, finest.size());
      Bar before = null;
      for (Bar x : b.series.getOrDefault(DAILY, finest)) if (x.time() < lastDay) before = x;
      if (before == null && first > 0) before = finest.get(first - 1);
      b.last = b.open = b.high = b.low = b.walk.get(0).open();
      b.prevClose = before == null ? b.last : before.close();
      b.time = System.currentTimeMillis();
      b.random = new Random(b.instrument.symbol().hashCode());
      for (int i = 0; i < DEPTH; i++) b.bidSizes[i] = b.askSizes[i] = 10 * (i + 1L);
    }

    for (String[] f : newsLines) {
      if (f.length < 5) continue;
      LocalTime t = time(f[3].trim());
      long at = LocalDateTime.of(date(f[2].trim()).plusWeeks(weeks), t == null ? LocalTime.MIDNIGHT : t).atZone(zone).toInstant().toEpochMilli();
      news.add(new News(String.valueOf(news.size() + 1), f[0].trim().toUpperCase(), at, f[1].trim(), f[4].trim(), f.length > 5 ? f[5].trim() : ""));
    }
    news.sort(Comparator.comparingLong(News::time));
    if (accounts.isEmpty()) addAccount("demo", "demo", "DEMO1", 100000, "USD");
  }

  private void add(Instrument i)
  {
    Book b = new Book();
    b.instrument = i;
    books.put(i.symbol(), b);
  }
}
