package standin;

import static standin.Plumbing.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for TrueData's servers (its subscription status page, the login and master-file host, and the
 * live and history hosts the login names), which can't be had here: a front end over the shared market
 * (standin.Market) on this machine, for the truedata connector. All of them answer on one port (default
 * 8749; the connector's server setting, server.TRUEDATA, names it), in TrueData's plain text:
 * - getstatus2.php?userid=&serialkey=: true|MACHINE|DAYS LEFT. A user is bound to the first machine id (serial
 *   key) asked with, and MACHINE is false for another; the subscription runs SUBSCRIPTION_DAYS from the
 *   stand-in's start (the market keeps none).
 * - IDAUTH/Login.aspx (form UserId, Password against the market's users): the lines token, OK, days left,
 *   user, expiry yyyyMMdd, the most instruments a feed takes, the exchanges, then PUB|host and IDH|host,
 *   this server as the client reached it; a refusal is the user and IV. Logout.aspx ends the user's
 *   sessions (LX), Heartbeat.aspx answers CN for a live session. Every other request needs the login's
 *   token in the X-Authz header.
 * - IM/1.Nmaster1.zip and IM/1.Nmaster2.zip: the master files (1.NMaster1.txt, 1.NMaster2.txt), CSV lines
 *   of 17 fields: token (the market's instrument id), symbol, description (an option's: its symbol, the
 *   symbol field its underlying), exchange, -, -, strike, lot (the point value), CE|PE, expiry yyyyMMdd, -,
 *   -, type (0 index, 1 stock, 2 future, 3 stock option, 5 index option, 7 currency option), -, tick size,
 *   -, and in master2 the continuous series (ROOT-I, its token 1000000 + the front future's id) of each
 *   future root. The market's forex and crypto instruments have no TrueData type and are not listed.
 * - mxds/idmdata.aspx?cmd=SUB,USER (the body: the tokens to take quotes of), cmd=MDATA,USER[,TOKENS] (what
 *   changed since the last poll; a session that has had no SUB, as after a reconnect, takes the tokens the
 *   poll echoes, and its first poll tells their quotes and last trades) and cmd=SNAPM,USER (the body's
 *   tokens whole): lines S (the session's tokens, when the poll's differ), I token,symbol,
 *   T token,HHmmss,price,size,0 (a trade), i token,price (an index's), B token,bid,size,ask,size, O, H, L,
 *   C (the previous close) and N (the change) token,value; an error is a line starting with !.
 * - mxds/idticks.aspx?t=&nd=0&p=CURSOR (today's trades after the cursor) or &sd=&ed= (yyyyMMdd): lines
 *   yyyyMMdd HH:mm:ss,price,size,day volume, then #CURSOR. mxds/id1min.aspx?t= (today's minute bars),
 *   iddataservice/idIntra.aspx?cmd=hmin|hmcf&t=&min=&sd=&ed= (minute bars of the days before today) and
 *   iddataservice/idDataservice.aspx?cmd=hdly|hdcf&t=&sd=&ed= (daily bars): lines date,open,high,low,
 *   close,volume,0. Times are in this machine's zone, where the connector reads them; a daily bar's date
 *   is its trading day in the market's zone.
 * Start it with: mvn -q exec:java -Dexec.mainClass=standin.TrueDataServer -Dexec.args="[bars file] [port]"
 */
public class TrueDataServer
{
  public static final int DEFAULT_PORT = 8749;
  static final int SUBSCRIPTION_DAYS = 365, MAX_SUBSCRIPTIONS = 200, CONTINUOUS = 1000000, KEEP_LINES = 5000;

  private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd"),
      MINUTE = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm"), SECOND = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"),
      TIME = DateTimeFormatter.ofPattern("HHmmss");

  private final Market market;
  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool(daemons("truedata stand-in"));
  private final ZoneId local = ZoneId.systemDefault(); // the connector's zone
  private final LocalDate expiry = LocalDate.now().plusDays(SUBSCRIPTION_DAYS);
  private final Map<String, Market.Instrument> byToken = new LinkedHashMap<>();
  private final Map<String, Market.Instrument> continuous = new TreeMap<>(); // continuous series -> its front future
  private final Map<String, String> machines = new ConcurrentHashMap<>(); // user -> the machine id it is bound to
  private final Map<String, Session> sessions = new ConcurrentHashMap<>(); // token -> session

  private TrueDataServer(Market market, HttpServer server)
  {
    this.market = market;
    this.server = server;
    Map<String, Market.Instrument> fronts = new HashMap<>();
    for (Market.Instrument i : market.instruments()) {
      if (type(i) < 0) continue;
      byToken.put(String.valueOf(i.id()), i);
      if (i.type() != Market.Type.FUTURE) continue;
      String root = i.underlying() != null ? i.underlying() : i.symbol();
      Market.Instrument front = fronts.get(root);
      if (front == null || nearer(i, front)) fronts.put(root, i);
    }
    for (Map.Entry<String, Market.Instrument> e : fronts.entrySet()) {
      continuous.put(e.getKey() + "-I", e.getValue());
      byToken.put(String.valueOf(CONTINUOUS + e.getValue().id()), e.getValue());
    }
  }

  /** The unexpired future that expires first, else the last to expire. */
  private static boolean nearer(Market.Instrument a, Market.Instrument b)
  {
    LocalDate today = LocalDate.now();
    if (a.expiry() == null || b.expiry() == null) return b.expiry() == null && a.expiry() != null;
    boolean aLive = !a.expiry().isBefore(today), bLive = !b.expiry().isBefore(today);
    if (aLive != bLive) return aLive;
    return aLive ? a.expiry().isBefore(b.expiry()) : a.expiry().isAfter(b.expiry());
  }

  /** Serves the market on the port (0 picks a free one); the market's clock is the caller's to start. */
  public static TrueDataServer start(Market market, int port) throws IOException
  {
    HttpServer http = http(port);
    TrueDataServer s = new TrueDataServer(market, http);
    http.setExecutor(s.executor);
    http.createContext("/", s::handle);
    http.start();
    return s;
  }

  public int getPort() { return server.getAddress().getPort(); }

  /** The base URL to put in the server.TRUEDATA setting. */
  public String getUrl() { return "http://localhost:" + getPort(); }

  public void stop()
  {
    for (Session s : sessions.values()) market.removeListener(s);
    sessions.clear();
    server.stop(0);
    executor.shutdownNow();
  }

  public static void main(String[] args) throws IOException
  {
    Market market = Market.fromArgs(args);
    market.start();
    TrueDataServer s = start(market, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
    System.out.println("TrueData stand-in serving on " + s.getUrl());
  }

  //**************************************************************************
  // Requests
  //**************************************************************************

  private void handle(HttpExchange ex) throws IOException
  {
    int status = 200;
    String type = "text/plain";
    byte[] reply;
    try {
      String path = ex.getRequestURI().getPath();
      Map<String, String> q = query(ex.getRequestURI().getRawQuery());
      String body = body(ex);
      if (path.startsWith("/IM/")) type = "application/zip";
      reply = answer(ex, path, q, body);
    } catch (Refused r) {
      status = r.status;
      type = "text/plain";
      reply = r.getMessage().getBytes(StandardCharsets.UTF_8);
    } catch (RuntimeException e) {
      status = 400;
      type = "text/plain";
      reply = ("!" + e.getMessage()).getBytes(StandardCharsets.UTF_8);
    }
    send(ex, status, reply, type);
  }

  private byte[] answer(HttpExchange ex, String path, Map<String, String> q, String body)
  {
    switch (path) {
      case "/getstatus2.php": return text(status(q.getOrDefault("userid", ""), q.getOrDefault("serialkey", "")));
      case "/IDAUTH/Login.aspx": return text(login(query(body), ex.getRequestHeaders().getFirst("Host")));
      case "/IDAUTH/Logout.aspx": return text(logout(query(body)));
      case "/IDAUTH/Heartbeat.aspx": return text(heartbeat(ex, query(body)));
    }
    Session s = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Authz")));
    if (s == null) throw new Refused(401, "!Not logged in");
    switch (path) {
      case "/IM/1.Nmaster1.zip": return zip("1.NMaster1.txt", master(false));
      case "/IM/1.Nmaster2.zip": return zip("1.NMaster2.txt", master(true));
      case "/mxds/idmdata.aspx": return text(feed(s, q.getOrDefault("cmd", ""), body));
      case "/mxds/idticks.aspx": return text(ticks(instrument(q), q));
      case "/mxds/id1min.aspx": return text(bars(instrument(q), Market.Unit.MINUTE, 1, today(), System.currentTimeMillis()));
      case "/iddataservice/idIntra.aspx":
        return text(bars(instrument(q), Market.Unit.MINUTE, Integer.parseInt(q.getOrDefault("min", "1")), dayStart(q.get("sd")),
            Math.min(dayStart(q.get("ed")) + 86400000L, today()) - 1));
      case "/iddataservice/idDataservice.aspx": return text(dailyBars(instrument(q), q.get("sd"), q.get("ed")));
    }
    throw new Refused(404, "!No such request: " + path);
  }

  private String status(String user, String machine)
  {
    String bound = machines.putIfAbsent(user, machine);
    boolean sameMachine = bound == null || bound.equals(machine);
    return "true|" + sameMachine + "|" + ChronoUnit.DAYS.between(LocalDate.now(), expiry);
  }

  private String login(Map<String, String> form, String host)
  {
    String user = form.getOrDefault("UserId", "");
    Market.User u = market.login(user, form.get("Password"));
    if (u == null) return user + "\nIV\n";
    Session s = new Session(u);
    sessions.put(s.token, s);
    market.addListener(s);
    String self = host == null ? "localhost:" + getPort() : host;
    List<String> exchanges = new ArrayList<>();
    for (Market.Instrument i : byToken.values()) if (!exchanges.contains(i.exchange())) exchanges.add(i.exchange());
    return String.join("\n", s.token, "OK", String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(), expiry)), user,
        expiry.format(DAY), String.valueOf(MAX_SUBSCRIPTIONS), String.join(",", exchanges), "PUB|" + self, "IDH|" + self) + "\n";
  }

  private String logout(Map<String, String> form)
  {
    String user = form.getOrDefault("UserId", "");
    if (market.login(user, form.get("Password")) == null) return "IV\n";
    for (Session s : sessions.values()) {
      if (!s.user.name().equals(user)) continue;
      sessions.remove(s.token);
      market.removeListener(s);
    }
    return "LX\n";
  }

  private String heartbeat(HttpExchange ex, Map<String, String> form)
  {
    Session s = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Authz")));
    return s != null && s.user.name().equals(form.get("UserId")) ? "CN\n" : "IV\n";
  }

  private Market.Instrument instrument(Map<String, String> q)
  {
    Market.Instrument i = byToken.get(q.getOrDefault("t", ""));
    if (i == null) throw new Refused(404, "!Unknown token " + q.get("t"));
    return i;
  }

  //**************************************************************************
  // Master files
  //**************************************************************************

  /** TrueData's type of an instrument; -1 for one it has none for. */
  private int type(Market.Instrument i)
  {
    switch (i.type()) {
      case INDEX: return 0;
      case STOCK: return 1;
      case FUTURE: return 2;
      case OPTION:
        Market.Instrument u = i.underlying() == null ? null : market.instrument(i.underlying());
        if (u != null && u.type() == Market.Type.INDEX) return 5;
        return u != null && u.type() == Market.Type.FOREX ? 7 : 3;
      default: return -1;
    }
  }

  private String master(boolean continuousSeries)
  {
    StringBuilder sb = new StringBuilder();
    if (continuousSeries) {
      for (Map.Entry<String, Market.Instrument> e : continuous.entrySet())
        line(sb, String.valueOf(CONTINUOUS + e.getValue().id()), e.getValue(), e.getKey());
    }
    else {
      for (Market.Instrument i : market.instruments()) if (type(i) >= 0) line(sb, String.valueOf(i.id()), i, "");
    }
    return sb.toString();
  }

  private void line(StringBuilder sb, String token, Market.Instrument i, String series)
  {
    boolean option = i.type() == Market.Type.OPTION;
    String[] f = new String[17];
    Arrays.fill(f, "");
    f[0] = token;
    f[1] = option ? i.underlying() : i.symbol();
    f[2] = (option ? i.symbol() : i.name()).replace(',', ' ');
    f[3] = i.exchange();
    f[6] = number(i.strike());
    f[7] = String.valueOf(Math.max(1, Math.round(i.pointValue())));
    f[8] = option ? ("P".equalsIgnoreCase(i.right()) ? "PE" : "CE") : "";
    f[9] = i.expiry() == null ? "" : i.expiry().format(DAY);
    f[12] = String.valueOf(type(i));
    f[14] = number(i.tickSize());
    f[16] = series;
    sb.append(String.join(",", f)).append('\n');
  }

  private static byte[] zip(String name, String content)
  {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
      return bytes.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  //**************************************************************************
  // The feed
  //**************************************************************************

  /** A login: the tokens it takes quotes of, and what happened to them since its last poll. */
  private class Session implements Market.Listener
  {
    final String token = UUID.randomUUID().toString();
    final Market.User user;
    volatile List<String> subscribed = List.of();
    boolean subscribedOnce;
    final ConcurrentLinkedQueue<Market.Trade> trades = new ConcurrentLinkedQueue<>();
    final Map<String, Market.Quote> quotes = new ConcurrentHashMap<>(); // symbol -> its latest quote since the last poll
    final Map<String, Market.Quote> sent = new HashMap<>(); // token -> the quote last sent

    Session(Market.User user) { this.user = user; }

    boolean watches(String symbol)
    {
      for (String t : subscribed) if (byToken.get(t).symbol().equals(symbol)) return true;
      return false;
    }

    @Override
    public void onTrade(Market.Trade trade)
    {
      if (!watches(trade.symbol())) return;
      trades.add(trade);
      if (trades.size() > KEEP_LINES) trades.poll();
    }

    @Override
    public void onQuote(Market.Quote quote)
    {
      if (watches(quote.symbol())) quotes.put(quote.symbol(), quote);
    }
  }

  private String feed(Session s, String cmd, String body)
  {
    List<String> args = Arrays.asList(cmd.split(","));
    if (args.size() < 2 || !args.get(1).equals(s.user.name())) return "!Invalid user\n";
    switch (args.get(0)) {
      case "SUB": return subscribe(s, body);
      case "MDATA": return poll(s, args.subList(2, args.size()));
      case "SNAPM": return snapshot(s, body);
      default: return "!Unknown command " + args.get(0) + "\n";
    }
  }

  private static List<String> tokenList(String text)
  {
    List<String> l = new ArrayList<>();
    for (String t : text.split(",")) if (!t.isBlank() && !l.contains(t.trim())) l.add(t.trim());
    return l;
  }

  private String subscribe(Session s, String body)
  {
    List<String> l = new ArrayList<>();
    for (String t : tokenList(body)) if (byToken.containsKey(t) && l.size() < MAX_SUBSCRIPTIONS) l.add(t);
    synchronized (s) {
      s.subscribedOnce = true;
      s.subscribed = List.copyOf(l);
      s.sent.keySet().retainAll(l);
    }
    return "S" + String.join(",", l) + "\n";
  }

  private String poll(Session s, List<String> echoed)
  {
    StringBuilder sb = new StringBuilder();
    synchronized (s) {
      if (!s.subscribedOnce && !echoed.isEmpty()) resume(s, echoed);
      if (!echoed.equals(s.subscribed)) sb.append("S").append(String.join(",", s.subscribed)).append('\n');
      List<Market.Quote> changed = new ArrayList<>(s.quotes.values());
      s.quotes.clear();
      for (Market.Quote q : changed) {
        for (String t : s.subscribed) {
          if (!byToken.get(t).symbol().equals(q.symbol())) continue;
          Market.Quote before = s.sent.put(t, q);
          if (!index(t)) quoteLines(sb, t, q, before);
          dayLines(sb, t, q, before);
        }
      }
      for (Market.Trade trade = s.trades.poll(); trade != null; trade = s.trades.poll()) {
        for (String t : s.subscribed) if (byToken.get(t).symbol().equals(trade.symbol())) tradeLine(sb, t, trade.time(), trade.price(), trade.size());
      }
    }
    return sb.toString();
  }

  /** A new session takes the tokens its client echoes; its first poll tells their quotes and last trades. */
  private void resume(Session s, List<String> echoed)
  {
    synchronized (market) { // no step comes between: its trades follow these
      subscribe(s, String.join(",", echoed));
      for (String t : s.subscribed) {
        Market.Quote q = market.quote(byToken.get(t).symbol());
        if (q == null) continue;
        s.quotes.put(q.symbol(), q);
        s.trades.add(new Market.Trade(q.symbol(), q.time(), q.last(), q.lastSize(), q.volume()));
      }
    }
  }

  private String snapshot(Session s, String body)
  {
    StringBuilder sb = new StringBuilder();
    for (String t : tokenList(body)) {
      Market.Instrument i = byToken.get(t);
      if (i == null) continue;
      sb.append('I').append(t).append(',').append(i.symbol()).append('\n');
      Market.Quote q = market.quote(i.symbol());
      if (q == null) continue;
      if (!index(t)) quoteLines(sb, t, q, null);
      tradeLine(sb, t, q.time(), q.last(), q.lastSize());
      dayLines(sb, t, q, null);
    }
    return sb.toString();
  }

  private boolean index(String token)
  {
    return byToken.get(token).type() == Market.Type.INDEX;
  }

  /** The bid and ask, when they changed. */
  private void quoteLines(StringBuilder sb, String t, Market.Quote q, Market.Quote before)
  {
    if (before != null && before.bid() == q.bid() && before.ask() == q.ask() && before.bidSize() == q.bidSize() && before.askSize() == q.askSize()) return;
    sb.append('B').append(t).append(',').append(number(q.bid())).append(',').append(q.bidSize()).append(',').append(number(q.ask()))
        .append(',').append(q.askSize()).append('\n');
  }

  /** A trade; an index's price. */
  private void tradeLine(StringBuilder sb, String t, long time, double price, long size)
  {
    if (index(t)) sb.append('i').append(t).append(',').append(number(price)).append('\n');
    else sb.append('T').append(t).append(',').append(TIME.format(Instant.ofEpochMilli(time).atZone(local))).append(',').append(number(price))
        .append(',').append(size).append(",0\n");
  }

  /** The day's open, high, low, previous close and change, those that changed. */
  private void dayLines(StringBuilder sb, String t, Market.Quote q, Market.Quote before)
  {
    dayLine(sb, 'O', t, q.open(), before == null ? Double.NaN : before.open());
    dayLine(sb, 'H', t, q.high(), before == null ? Double.NaN : before.high());
    dayLine(sb, 'L', t, q.low(), before == null ? Double.NaN : before.low());
    dayLine(sb, 'C', t, q.prevClose(), before == null ? Double.NaN : before.prevClose());
    dayLine(sb, 'N', t, q.last() - q.prevClose(), before == null ? Double.NaN : before.last() - before.prevClose());
  }

  private static void dayLine(StringBuilder sb, char kind, String t, double value, double before)
  {
    if (value != before) sb.append(kind).append(t).append(',').append(number(value)).append('\n');
  }

  //**************************************************************************
  // History
  //**************************************************************************

  private String ticks(Market.Instrument i, Map<String, String> q)
  {
    long from, to;
    if (q.containsKey("nd")) {
      from = Math.max(today(), Long.parseLong(q.getOrDefault("p", "0")) + 1);
      to = System.currentTimeMillis();
    }
    else {
      from = dayStart(q.get("sd"));
      to = dayStart(q.get("ed")) + 86400000L - 1;
    }
    List<Market.Trade> trades = new ArrayList<>(market.trades(i.symbol(), from, to));
    trades.sort((a, b) -> Long.compare(a.time(), b.time()));
    StringBuilder sb = new StringBuilder();
    for (Market.Trade t : trades) {
      sb.append(SECOND.format(Instant.ofEpochMilli(t.time()).atZone(local))).append(',').append(number(t.price())).append(',')
          .append(t.size()).append(',').append(t.volume()).append('\n');
    }
    if (q.containsKey("nd")) sb.append('#').append(trades.isEmpty() ? from - 1 : trades.get(trades.size() - 1).time()).append('\n');
    return sb.toString();
  }

  private String bars(Market.Instrument i, Market.Unit unit, int count, long from, long to)
  {
    StringBuilder sb = new StringBuilder();
    for (Market.Bar b : market.bars(i.symbol(), unit, count, from, to)) bar(sb, MINUTE.format(Instant.ofEpochMilli(b.time()).atZone(local)), b);
    return sb.toString();
  }

  /** The daily bars whose trading day (in the market's zone) is from the first day to the last. */
  private String dailyBars(Market.Instrument i, String first, String last)
  {
    LocalDate from = LocalDate.parse(first, DAY), to = LocalDate.parse(last, DAY);
    StringBuilder sb = new StringBuilder();
    for (Market.Bar b : market.bars(i.symbol(), Market.Unit.DAY, 1, 0, Long.MAX_VALUE)) {
      LocalDate day = Instant.ofEpochMilli(b.time()).atZone(market.zone()).toLocalDate();
      if (!day.isBefore(from) && !day.isAfter(to)) bar(sb, day.format(DAY), b);
    }
    return sb.toString();
  }

  private static void bar(StringBuilder sb, String date, Market.Bar b)
  {
    sb.append(date).append(',').append(number(b.open())).append(',').append(number(b.high())).append(',').append(number(b.low()))
        .append(',').append(number(b.close())).append(',').append(b.volume()).append(",0\n");
  }

  /** The start of today on this machine. */
  private long today()
  {
    return LocalDate.now(local).atStartOfDay(local).toInstant().toEpochMilli();
  }

  private long dayStart(String yyyyMMdd)
  {
    return LocalDate.parse(yyyyMMdd, DAY).atStartOfDay(local).toInstant().toEpochMilli();
  }

  //**************************************************************************
  // Text
  //**************************************************************************

  private static String number(double d)
  {
    return BigDecimal.valueOf(d).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
  }

  private static byte[] text(String s)
  {
    return s.getBytes(StandardCharsets.UTF_8);
  }
}
