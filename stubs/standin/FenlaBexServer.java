package standin;

import static standin.Plumbing.num;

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
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the FenlaBex feed program (the one app.fenlabex.FenlaBexListener reads), which can't
 * be had here: its level 1 and depth sockets on this machine, answered from the shared Market. Both
 * speak comma-separated text lines ending in CR LF; times are UTC, as the listener reads them. No
 * login: the feed program is taken to be logged in.
 * - Level 1 (default port 5009). In: "S,SELECT UPDATE FIELDS,name,..." (the fields of a Q line, in
 *   that order: Last, Total Volume, Incremental Volume, High, Low, Bid, Ask, Bid Size, Ask Size, Last
 *   Trade Time, Open Interest, Open, Close (the previous close), Extended Trading Last; others are
 *   blank), "S,NEWSON", "w<symbol>" to watch, "r<symbol>" to stop. Out: "S,SERVER CONNECTED" and
 *   "S,CURRENT UPDATE FIELDNAMES,..."; on a watch its fundamentals "F,symbol,..." (52-week and
 *   calendar-year highs and lows with their dates and the average volume from the daily bars, the
 *   tick code and exponent, security type and exchange codes, an expiry and strike; what the market
 *   has not is blank) and a summary "P,symbol,..." (last at 3, volume 6, last size 7, high 8, low 9,
 *   bid 10, ask 11, their sizes 12 and 13, trade time 17, open 19, previous close 20 and 23, the
 *   extended last 32, trade size 49, trade date 61), then "Q,symbol,fields..." at every quote;
 *   "E,symbol Not Found" for a symbol it has not; once the news is on, "N,source,story
 *   id,symbol,yyyyMMdd HHmmss,headline" for each of the market's news as it comes due; "T,yyyyMMdd
 *   HH:mm:ss" every second. A trade time is HH:mm:ss and the trade marker t.
 * - Depth (default port 9200). In: "c", "S,SET PROTOCOL,5.1", "S,SET CLIENT NAME,name", "w<symbol>",
 *   "r<symbol>", "x" to close. Out: "S,CURRENT PROTOCOL,5.1"; for a watched symbol its five levels a
 *   side at each quote, a line a level (the level's market maker MD01..MD05): "Z,symbol,MD0n,bid,
 *   ask,bid size,ask size,bid time,date,condition,ask time,bid valid T|F,ask valid T|F,end T", a
 *   tenth of a second after the quote (the listener takes the top of book from level 1); "n,symbol"
 *   for a symbol it has not.
 * Symbols are the feed's: a stock's own, a continuous future @ES#, an index SPX.XO (others INDU.X),
 * a currency pair EURUSD.FXCM.
 * Run it with: java -cp <classes> standin.FenlaBexServer [bars file [level 1 port [depth port]]].
 */
public class FenlaBexServer implements Market.Listener
{
  public static final int LEVEL1_PORT = 5009, DEPTH_PORT = 9200;
  static final List<String> DEFAULT_FIELDS = List.of("Last", "Total Volume", "Incremental Volume", "High", "Low", "Bid", "Ask",
      "Bid Size", "Ask Size", "Last Trade Time", "Open Interest", "Open", "Close", "Extended Trading Last", "Previous Day Volume");
  /** The feed's security type codes (1 EQUITY, 2 IEOPTION, 6 INDEX, 8 FUTURE, 16 FOREX) and exchange codes. */
  static final Map<Market.Type, String> TYPE_CODES = Map.of(Market.Type.STOCK, "1", Market.Type.OPTION, "2", Market.Type.INDEX, "6",
      Market.Type.FUTURE, "8", Market.Type.FOREX, "16", Market.Type.CRYPTO, "16");
  static final Map<String, String> EXCHANGE_CODES = Map.of("NASDAQ", "5", "AMEX", "6", "NYSE", "7", "ARCA", "11", "CBOE", "13",
      "CBOT", "30", "CME", "34", "NYMEX", "36", "COMEX", "37");
  /** Tick sizes by the feed's tick code; a tick that is none of them is code 6, 1/10^exponent. */
  static final double[] TICK_CODES = { 0.01, 0.125, 0.25, 0.03125, 0.015625, 0.0078125, 0, 1 / 64d, 1 / 128d, 1 / 128d, 1 / 256d,
      0.1, 0.01, 0.001, 0.0001, 0.00001, 0.000001, 0.0000001, 0.00000001, 0.000000001 };

  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC);
  private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy").withZone(ZoneOffset.UTC);
  private static final DateTimeFormatter ISO_DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);
  private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss").withZone(ZoneOffset.UTC);
  private static final DateTimeFormatter NEWS_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd HHmmss").withZone(ZoneOffset.UTC);

  private final Market market;
  private final List<Client> clients = new CopyOnWriteArrayList<>();
  private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(FenlaBexServer::daemon);
  private ServerSocket level1, depth;

  private FenlaBexServer(Market market)
  {
    this.market = market;
  }

  /** Serves the market on the two ports (0 picks a free one). */
  public static FenlaBexServer start(Market market, int level1Port, int depthPort) throws IOException
  {
    FenlaBexServer s = new FenlaBexServer(market);
    s.level1 = new ServerSocket(level1Port, 50, InetAddress.getLoopbackAddress());
    s.depth = new ServerSocket(depthPort, 50, InetAddress.getLoopbackAddress());
    daemon(() -> s.accept(s.level1, false)).start();
    daemon(() -> s.accept(s.depth, true)).start();
    s.clock.scheduleAtFixedRate(s::second, 1, 1, TimeUnit.SECONDS);
    market.addListener(s);
    return s;
  }

  private static Thread daemon(Runnable r)
  {
    return Plumbing.daemon("FenlaBex stand-in", r);
  }

  /** The addresses to put in the server.FENLABEX setting: level 1, then depth. */
  public String getServer()
  {
    return "localhost:" + level1.getLocalPort() + ",localhost:" + depth.getLocalPort();
  }

  public void stop()
  {
    market.removeListener(this);
    clock.shutdownNow();
    try { level1.close(); } catch (IOException e) { }
    try { depth.close(); } catch (IOException e) { }
    for (Client c : clients) c.close();
  }

  public static void main(String[] args) throws IOException
  {
    Market market = Market.fromArgs(args);
    market.start();
    FenlaBexServer s = start(market, args.length > 1 ? Integer.parseInt(args[1]) : LEVEL1_PORT,
        args.length > 2 ? Integer.parseInt(args[2]) : DEPTH_PORT);
    System.out.println("FenlaBex feed stand-in serving level 1 and depth on " + s.getServer());
    // Serves until the process is stopped (its threads are daemons).
    try { Thread.currentThread().join(); } catch (InterruptedException e) { }
  }

  /** Each connection is read on the thread Plumbing.accept gives it, its lines written on a second one. */
  private void accept(ServerSocket server, boolean depth)
  {
    Plumbing.accept(server, "FenlaBex stand-in", socket ->
    {
      Client c = new Client(socket, depth);
      clients.add(c);
      daemon(c::write).start();
      return c::read;
    });
  }

  @Override
  public void onQuote(Market.Quote q)
  {
    for (Client c : clients)
    {
      if (!c.watched.containsKey(q.symbol())) continue;
      if (c.depth) clock.schedule(() -> c.book(q), 100, TimeUnit.MILLISECONDS);
      else c.lines.add(c.update(q));
    }
  }

  /** Each second: the feed's clock, and the news that came due, to each level 1 connection. */
  private void second()
  {
    long now = System.currentTimeMillis();
    for (Client c : clients)
    {
      if (c.depth) continue;
      c.lines.add("T," + STAMP.format(Instant.ofEpochMilli(now)));
      c.news(now);
    }
  }

  /** The market's instrument of a feed symbol. */
  Market.Instrument instrument(String symbol)
  {
    Market.Instrument i = market.instrument(symbol);
    if (i != null) return i;
    String s = symbol.toUpperCase();
    if (s.startsWith("@") && s.endsWith("#")) s = s.substring(1, s.length() - 1);
    else if (s.endsWith(".FXCM")) s = s.substring(0, s.length() - 5);
    else if (s.endsWith(".XO")) s = s.substring(0, s.length() - 3);
    else if (s.endsWith(".X")) s = s.substring(0, s.length() - 2);
    else return null;
    return market.instrument(s);
  }

  /** The feed's symbol of an instrument. */
  static String symbol(Market.Instrument i)
  {
    switch (i.type())
    {
      case FUTURE: return "@" + i.symbol() + "#";
      case INDEX: return i.symbol().equals("SPX") ? "SPX.XO" : i.symbol() + ".X";
      case FOREX:
      case CRYPTO: return i.symbol().replace("/", "") + ".FXCM";
      default: return i.symbol();
    }
  }

  /** A connection to one of the sockets: the symbols it watches (the market's, with the name it gave) and its lines to send. */
  private class Client
  {
    final Socket socket;
    final boolean depth;
    final Map<String, String> watched = new ConcurrentHashMap<>();
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    volatile List<String> fields = DEFAULT_FIELDS;
    /** The news sent up to this time; -1 while the news is off. */
    long newsSent = -1;

    Client(Socket socket, boolean depth)
    {
      this.socket = socket;
      this.depth = depth;
      if (!depth) lines.add("S,SERVER CONNECTED");
    }

    void read()
    {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)))
      {
        String line;
        while ((line = in.readLine()) != null && !line.equals("x"))
        {
          if (line.startsWith("S,")) command(line);
          else if (line.startsWith("w") && line.length() > 1) watch(line.substring(1));
          else if (line.startsWith("r") && line.length() > 1)
          {
            Market.Instrument i = instrument(line.substring(1));
            if (i != null) watched.remove(i.symbol());
          }
        }
      }
      catch (IOException e)
      {
      }
      lines.add("");
    }

    void command(String line)
    {
      List<String> f = Arrays.asList(line.split(",", -1));
      String cmd = f.size() > 1 ? f.get(1) : "";
      if (cmd.equals("SELECT UPDATE FIELDS"))
      {
        fields = List.copyOf(f.subList(2, f.size()));
        lines.add("S,CURRENT UPDATE FIELDNAMES,Symbol," + String.join(",", fields));
      }
      else if (cmd.equals("NEWSON"))
      {
        synchronized (this) { if (newsSent < 0) newsSent = 0; }
        news(System.currentTimeMillis());
      }
      else if (cmd.equals("NEWSOFF")) synchronized (this) { newsSent = -1; }
      else if (cmd.equals("SET PROTOCOL") && f.size() > 2) lines.add("S,CURRENT PROTOCOL," + f.get(2));
    }

    void watch(String symbol)
    {
      Market.Instrument i = instrument(symbol);
      synchronized (market) // the snapshot goes out before the push of a later step, which holds the market
      {
        Market.Quote q = i == null ? null : market.quote(i.symbol());
        if (q == null)
        {
          lines.add(depth ? "n," + symbol : "E," + symbol + " Not Found");
          return;
        }
        watched.put(i.symbol(), symbol);
        if (depth) book(q);
        else
        {
          lines.add(fundamentals(i, symbol));
          lines.add(summary(q, symbol));
        }
      }
    }

    String update(Market.Quote q)
    {
      StringBuilder sb = new StringBuilder("Q,").append(watched.get(q.symbol()));
      for (String field : fields) sb.append(',').append(field(field, q));
      return sb.toString();
    }

    String field(String name, Market.Quote q)
    {
      switch (name)
      {
        case "Last":
        case "Extended Trading Last": return num(q.last());
        case "Total Volume": return String.valueOf(q.volume());
        case "Incremental Volume": return String.valueOf(q.lastSize());
        case "High": return num(q.high());
        case "Low": return num(q.low());
        case "Bid": return num(q.bid());
        case "Ask": return num(q.ask());
        case "Bid Size": return String.valueOf(q.bidSize());
        case "Ask Size": return String.valueOf(q.askSize());
        case "Last Trade Time": return TIME.format(Instant.ofEpochMilli(q.time())) + "t";
        case "Open": return num(q.open());
        case "Close": return num(q.prevClose());
        default: return "";
      }
    }

    String summary(Market.Quote q, String symbol)
    {
      String[] f = blank(62);
      f[0] = "P";
      f[1] = symbol;
      f[3] = f[32] = num(q.last());
      f[6] = String.valueOf(q.volume());
      f[7] = f[49] = String.valueOf(q.lastSize());
      f[8] = num(q.high());
      f[9] = num(q.low());
      f[10] = num(q.bid());
      f[11] = num(q.ask());
      f[12] = String.valueOf(q.bidSize());
      f[13] = String.valueOf(q.askSize());
      f[17] = TIME.format(Instant.ofEpochMilli(q.time())) + "t";
      f[19] = num(q.open());
      f[20] = f[23] = num(q.prevClose());
      f[61] = DAY.format(Instant.ofEpochMilli(q.time()));
      return String.join(",", f);
    }

    /** The fundamentals the market gives: highs and lows of the daily bars, the tick, type, exchange and expiry. */
    String fundamentals(Market.Instrument i, String symbol)
    {
      String[] f = blank(56);
      f[0] = "F";
      f[1] = symbol;
      long now = System.currentTimeMillis(), yearStart = LocalDate.now(market.zone()).withDayOfYear(1).atStartOfDay(market.zone()).toInstant().toEpochMilli();
      List<Market.Bar> year = market.bars(i.symbol(), Market.Unit.DAY, 1, now - 365L * 86400000L, now);
      List<Market.Bar> calendar = new ArrayList<>(), before = market.bars(i.symbol(), Market.Unit.DAY, 1, 0, yearStart - 1);
      long volume = 0;
      for (Market.Bar b : year)
      {
        volume += b.volume();
        if (b.time() >= yearStart) calendar.add(b);
      }
      if (!year.isEmpty()) f[4] = String.valueOf(volume / year.size());
      extremes(year, f, 5, 6, 45, 46);
      extremes(calendar, f, 7, 8, 47, 48);
      if (!before.isEmpty()) f[49] = num(before.get(before.size() - 1).close());
      int code = 6;
      for (int c = 0; c < TICK_CODES.length; c++) if (TICK_CODES[c] == i.tickSize() && code == 6) code = c;
      f[39] = String.valueOf(code);
      f[40] = String.valueOf(Math.max(0, BigDecimal.valueOf(i.tickSize()).stripTrailingZeros().scale()));
      f[43] = TYPE_CODES.getOrDefault(i.type(), "");
      f[44] = EXCHANGE_CODES.getOrDefault(i.exchange(), "");
      if (i.expiry() != null) f[50] = f[52] = DAY.format(i.expiry().atStartOfDay(ZoneOffset.UTC));
      if (i.strike() != 0) f[51] = f[53] = num(i.strike());
      return String.join(",", f);
    }

    /** The highest and lowest of the bars and their dates into the fields given. */
    void extremes(List<Market.Bar> bars, String[] f, int high, int low, int highDate, int lowDate)
    {
      Market.Bar hi = null, lo = null;
      for (Market.Bar b : bars)
      {
        if (hi == null || b.high() > hi.high()) hi = b;
        if (lo == null || b.low() < lo.low()) lo = b;
      }
      if (hi == null) return;
      f[high] = num(hi.high());
      f[low] = num(lo.low());
      f[highDate] = DAY.format(Instant.ofEpochMilli(hi.time()).atZone(market.zone()).toLocalDate().atStartOfDay(ZoneOffset.UTC));
      f[lowDate] = DAY.format(Instant.ofEpochMilli(lo.time()).atZone(market.zone()).toLocalDate().atStartOfDay(ZoneOffset.UTC));
    }

    /** The news that came due since the last sent, while the news is on. */
    synchronized void news(long now)
    {
      if (newsSent < 0) return;
      for (Market.News n : market.news(null, newsSent + 1, now))
      {
        Market.Instrument i = market.instrument(n.symbol());
        lines.add("N," + n.source() + "," + n.id() + "," + (i == null ? n.symbol() : symbol(i)) + ","
            + NEWS_STAMP.format(Instant.ofEpochMilli(n.time())) + "," + n.headline());
      }
      newsSent = now;
    }

    /** The book of a quote, a line a level. */
    void book(Market.Quote q)
    {
      String symbol = watched.get(q.symbol());
      if (symbol == null) return;
      String time = TIME.format(Instant.ofEpochMilli(q.time())), day = ISO_DAY.format(Instant.ofEpochMilli(q.time()));
      for (int n = 0; n < q.bids().size() && n < q.asks().size(); n++)
      {
        Market.Level b = q.bids().get(n), a = q.asks().get(n);
        lines.add("Z," + symbol + ",MD0" + (n + 1) + "," + num(b.price()) + "," + num(a.price()) + "," + b.size() + "," + a.size() + ","
            + time + "," + day + ",," + time + ",T,T,T");
      }
    }

    /** Sends the lines in turn; an empty one (the reader ended) closes the connection. */
    void write()
    {
      try (Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII))
      {
        for (String line = lines.take(); !line.isEmpty(); line = lines.take())
        {
          out.write(line + "\r\n");
          if (lines.isEmpty()) out.flush();
        }
      }
      catch (IOException | InterruptedException e)
      {
      }
      close();
    }

    void close()
    {
      clients.remove(this);
      try { socket.close(); } catch (IOException e) { }
    }
  }

  private static String[] blank(int n)
  {
    String[] f = new String[n];
    Arrays.fill(f, "");
    return f;
  }

}
