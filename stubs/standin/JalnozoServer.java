package standin;

import static standin.Plumbing.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Jalnozo web service (jalnozo.JalnozoService), which can't be had here: its XML
 * methods under /webservice/userservices.asmx/ (form POSTs: UserLoginApplication, SymbolLookup,
 * GetTrades, GetClosePricesSymbolFormat, NewsBySymbol, GetNewsItem) and its ticker stream, answered
 * from the shared Market. The login gives an Auth token and the ticker host (localhost and the port
 * of the stream, which listens beside the web service). Symbols are Jalnozo's: an index is $SPX, a
 * currency pair FX$EUR.USD. Dates and times are in this machine's time zone, as the connector reads
 * them. The stream is plain text, a line a message (see jalnozo.TickerStreamer): AUTH token, SUB
 * symbol and UNSUB symbol in; "Q symbol time last lastSize bid bidSize ask askSize volume open high
 * low previousClose" out for each quote of a subscribed symbol, or "E message".
 * Run it with: java -cp <classes> standin.JalnozoServer [bars file [port]] (default port 8755).
 */
public class JalnozoServer implements Market.Listener
{
  public static final int DEFAULT_PORT = 8755;
  static final String PATH = "/webservice/userservices.asmx/";

  private final Market market;
  private final ZoneId zone = ZoneId.systemDefault();
  private final DateTimeFormatter date = DateTimeFormatter.ofPattern("yyyy-MM-dd");
  private final DateTimeFormatter time = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(zone);
  private final Map<String, Market.User> sessions = new ConcurrentHashMap<>();
  private final List<Client> clients = new CopyOnWriteArrayList<>();
  private HttpServer http;
  private ServerSocket stream;

  private JalnozoServer(Market market)
  {
    this.market = market;
  }

  /** Serves the market on the port (0 picks a free one); the ticker stream takes a free port. */
  public static JalnozoServer start(Market market, int port) throws IOException
  {
    JalnozoServer s = new JalnozoServer(market);
    s.stream = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    s.http = http(port);
    s.http.createContext(PATH, s::handle);
    s.http.setExecutor(Executors.newCachedThreadPool(JalnozoServer::daemon));
    s.http.start();
    daemon(s::accept).start();
    market.addListener(s);
    return s;
  }

  private static Thread daemon(Runnable r)
  {
    return Plumbing.daemon("Jalnozo stand-in", r);
  }

  public int getPort() { return http.getAddress().getPort(); }

  /** The URL to put in the server.JALNOZO setting. */
  public String getUrl() { return "http://localhost:" + getPort(); }

  public void stop()
  {
    market.removeListener(this);
    http.stop(0);
    try { stream.close(); } catch (IOException e) { }
    for (Client c : clients) c.close();
  }

  public static void main(String[] args) throws IOException
  {
    Market market = Market.fromArgs(args);
    market.start();
    JalnozoServer s = start(market, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
    System.out.println("Jalnozo stand-in serving on " + s.getUrl() + ", ticker stream on localhost:" + s.stream.getLocalPort());
  }

  //**************************************************************************
  // The web service
  //**************************************************************************

  private void handle(HttpExchange ex) throws IOException
  {
    String reply;
    try
    {
      Map<String, String> q = query(body(ex));
      String method = ex.getRequestURI().getPath().substring(PATH.length());
      Market.User user = sessions.get(String.valueOf(q.get("Auth")));
      if (method.equals("UserLoginApplication")) reply = login(q);
      else if (user == null) reply = result(method, 2, "Not logged in", "");
      else if (method.equals("SymbolLookup")) reply = lookup(q);
      else if (method.equals("GetTrades")) reply = trades(q);
      else if (method.equals("GetClosePricesSymbolFormat")) reply = closes(q);
      else if (method.equals("NewsBySymbol")) reply = news(q);
      else if (method.equals("GetNewsItem")) reply = story(q);
      else { reply(ex, 404, result(method, 404, "No such method", "")); return; }
    }
    catch (RuntimeException e)
    {
      reply = result("Error", 1, String.valueOf(e.getMessage()), "");
    }
    reply(ex, 200, reply);
  }

  /** ErrorCode and ErrorMessage at the root; 0 and the Auth token and ticker host when the login is right. */
  private String login(Map<String, String> q)
  {
    Market.User u = market.login(q.get("Id"), q.get("Pw"));
    if (u == null) return "<UserLoginApplicationResult>" + el("ErrorCode", "1") + el("ErrorMessage", "Invalid user id or password") + "</UserLoginApplicationResult>";
    String token = UUID.randomUUID().toString();
    sessions.put(token, u);
    return "<UserLoginApplicationResult>" + el("ErrorCode", "0") + el("ErrorMessage", "") + el("Auth", token)
        + el("TickerServerHosts", "localhost:" + stream.getLocalPort()) + "</UserLoginApplicationResult>";
  }

  /** Sectype 1 equity, 2 equity option, 3 future, 5 currency (na), 8 mutual fund, 10 index; region C is CAD, U the rest. */
  private String lookup(Map<String, String> q)
  {
    String starts = q.getOrDefault("SymbolStartsWith", "").toUpperCase(), contains = q.getOrDefault("Contains", "").toLowerCase();
    int max = Integer.parseInt(q.getOrDefault("NumResults", "100"));
    StringBuilder issues = new StringBuilder();
    int n = 0;
    for (Market.Instrument i : market.instruments())
    {
      if (n >= max) break;
      if (!sectype(i.type()).equals(q.get("Sectype")) || "C".equals(q.get("Region")) != "CAD".equals(i.currency())) continue;
      if (!symbol(i).toUpperCase().startsWith(starts) || !i.name().toLowerCase().contains(contains)) continue;
      issues.append("<Issue>").append(el("Symbol", symbol(i))).append(el("SecurityType", securityType(i.type())))
          .append(el("Market", i.exchange())).append(el("UnderlyingSymobl", i.underlying() == null ? "" : i.underlying()))
          .append(el("Name", i.name())).append("</Issue>");
      n++;
    }
    return result("SymbolLookupResult", 0, "", "<Issues>" + issues + "</Issues>");
  }

  /** The day's one-minute bars, a TradeDate a day: lines of HH:mm,open,high,low,close,trades,volume. */
  private String trades(Map<String, String> q)
  {
    Market.Instrument i = instrument(q.get("Symbol"));
    long from = day(q.get("date1")), to = day(q.get("date2")) + 86400000L - 1;
    StringBuilder dates = new StringBuilder();
    if (i != null)
    {
      List<Market.Trade> trades = market.trades(i.symbol(), from, to);
      DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm").withZone(zone), day = date.withZone(zone);
      String current = null;
      StringBuilder data = new StringBuilder();
      for (Market.Bar b : market.bars(i.symbol(), Market.Unit.MINUTE, 1, from, to))
      {
        String d = day.format(Instant.ofEpochMilli(b.time()));
        if (!d.equals(current))
        {
          if (current != null) dates.append(tradeDate(current, data));
          current = d;
          data.setLength(0);
        }
        data.append(hhmm.format(Instant.ofEpochMilli(b.time()))).append(',').append(num(b.open())).append(',').append(num(b.high()))
            .append(',').append(num(b.low())).append(',').append(num(b.close())).append(',').append(count(trades, b.time(), b.time() + 60000L))
            .append(',').append(b.volume()).append('\n');
      }
      if (current != null) dates.append(tradeDate(current, data));
    }
    return result("GetTradesResult", 0, "", "<Dates>" + dates + "</Dates>");
  }

  private String tradeDate(String day, StringBuilder data)
  {
    return "<TradeDate>" + el("Date", day) + el("TradeData", data.toString()) + "</TradeDate>";
  }

  /** The daily bars from StartDate to EndDate, each written in the Format given ({date:pattern}, {open}, {high}, {low}, {price}, {trades}, {volume}; \r\n a line end). */
  private String closes(Map<String, String> q)
  {
    Market.Instrument i = instrument(q.get("Symbol"));
    long from = day(q.get("StartDate")), to = day(q.get("EndDate")) + 86400000L - 1;
    String format = q.getOrDefault("Format", "").replace("\\r\\n", "\n");
    StringBuilder data = new StringBuilder();
    if (i != null)
    {
      List<Market.Trade> trades = market.trades(i.symbol(), from, to);
      for (Market.Bar b : market.bars(i.symbol(), Market.Unit.DAY, 1, from, to))
      {
        Matcher m = Pattern.compile("\\{date:([^}]*)\\}").matcher(format);
        StringBuilder line = new StringBuilder();
        while (m.find()) m.appendReplacement(line, Matcher.quoteReplacement(DateTimeFormatter.ofPattern(m.group(1)).withZone(zone).format(Instant.ofEpochMilli(b.time()))));
        m.appendTail(line);
        data.append(line.toString().replace("{open}", num(b.open())).replace("{high}", num(b.high())).replace("{low}", num(b.low()))
            .replace("{price}", num(b.close())).replace("{trades}", String.valueOf(count(trades, b.time(), b.time() + 86400000L)))
            .replace("{volume}", String.valueOf(b.volume())));
      }
    }
    return result("GetClosePricesResult", 0, "", el("PriceData", data.toString()));
  }

  private String news(Map<String, String> q)
  {
    Market.Instrument i = instrument(q.get("Symbol"));
    StringBuilder items = new StringBuilder();
    if (i != null)
      for (Market.News n : market.news(i.symbol(), day(q.get("Start")), day(q.get("End")) + 86400000L - 1))
        items.append("<Newsitem>").append(el("Bid", n.id())).append(el("Title", n.headline())).append(el("Date", time.format(Instant.ofEpochMilli(n.time()))))
            .append(el("Source", n.source())).append("</Newsitem>");
    return result("NewsBySymbolResult", 0, "", "<NewsItems>" + items + "</NewsItems>");
  }

  private String story(Map<String, String> q)
  {
    for (Market.News n : market.news(null, 0, Long.MAX_VALUE))
      if (n.id().equals(q.get("Bid"))) return result("GetNewsItemResult", 0, "", "<NewsItem>" + el("TextHtml", n.text()) + "</NewsItem>");
    return result("GetNewsItemResult", 3, "No such news item", "");
  }

  //**************************************************************************
  // The ticker stream
  //**************************************************************************

  /** Each connection is read on the thread Plumbing.accept gives it, its lines written on a second one. */
  private void accept()
  {
    Plumbing.accept(stream, "Jalnozo stand-in", socket ->
    {
      Client c = new Client(socket);
      clients.add(c);
      daemon(c::write).start();
      return c::read;
    });
  }

  @Override
  public void onQuote(Market.Quote q)
  {
    for (Client c : clients) c.quote(q);
  }

  /** A connection of the stream: the symbols it subscribed (the market's, with its own name for each) and its lines to send. */
  private class Client
  {
    final Socket socket;
    final Map<String, String> symbols = new ConcurrentHashMap<>();
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    volatile boolean authorized;

    Client(Socket socket) { this.socket = socket; }

    void read()
    {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)))
      {
        String line;
        while ((line = in.readLine()) != null)
        {
          String[] f = line.trim().split(" ", 2);
          if (f[0].equals("AUTH")) authorized = f.length > 1 && sessions.containsKey(f[1]);
          if (!authorized) { lines.add("E not logged in"); break; }
          Market.Instrument i = f.length > 1 ? instrument(f[1]) : null;
          if (f[0].equals("SUB") && i == null) lines.add("E unknown symbol " + (f.length > 1 ? f[1] : ""));
          else if (f[0].equals("SUB"))
          {
            symbols.put(i.symbol(), f[1]);
            synchronized (market) // the snapshot goes out before the push of a later step, which holds the market
            {
              Market.Quote q = market.quote(i.symbol());
              if (q != null) quote(q);
            }
          }
          else if (f[0].equals("UNSUB") && i != null) symbols.remove(i.symbol());
        }
      }
      catch (IOException e)
      {
      }
      lines.add("");
    }

    void quote(Market.Quote q)
    {
      String name = symbols.get(q.symbol());
      if (name != null) lines.add("Q " + name + " " + q.time() + " " + num(q.last()) + " " + q.lastSize() + " " + num(q.bid()) + " " + q.bidSize() + " "
          + num(q.ask()) + " " + q.askSize() + " " + q.volume() + " " + num(q.open()) + " " + num(q.high()) + " " + num(q.low()) + " " + num(q.prevClose()));
    }

    /** Sends the lines in turn; an empty one (the reader ended) closes the connection. */
    void write()
    {
      try (PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true))
      {
        for (String line = lines.take(); !line.isEmpty(); line = lines.take()) out.println(line);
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

  //**************************************************************************
  // Helpers
  //**************************************************************************

  /** Jalnozo's name of an instrument: $ before an index, FX$ and a dot between the currencies of a pair. */
  private static String symbol(Market.Instrument i)
  {
    if (i.type() == Market.Type.INDEX) return "$" + i.symbol();
    if (i.type() == Market.Type.FOREX || i.type() == Market.Type.CRYPTO) return "FX$" + i.symbol().replace('/', '.');
    return i.symbol();
  }

  private Market.Instrument instrument(String symbol)
  {
    if (symbol == null) return null;
    String s = symbol.startsWith("FX$") ? symbol.substring(3) : symbol.startsWith("$") ? symbol.substring(1) : symbol;
    return market.instrument(s);
  }

  private static String sectype(Market.Type type)
  {
    switch (type)
    {
      case OPTION: return "2";
      case FUTURE: return "3";
      case FOREX: case CRYPTO: return "5";
      case INDEX: return "10";
      default: return "1";
    }
  }

  private static String securityType(Market.Type type)
  {
    switch (type)
    {
      case OPTION: return "equityoption";
      case FUTURE: return "futures";
      case FOREX: case CRYPTO: return "na";
      case INDEX: return "index";
      default: return "equity";
    }
  }

  /** The trades in [from, to). */
  private static int count(List<Market.Trade> trades, long from, long to)
  {
    int n = 0;
    for (Market.Trade t : trades) if (t.time() >= from && t.time() < to) n++;
    return n;
  }

  /** Midnight starting the day yyyy-MM-dd; 0 for none. */
  private long day(String text)
  {
    return text == null || text.isEmpty() ? 0 : LocalDate.parse(text, date).atStartOfDay(zone).toInstant().toEpochMilli();
  }


  private static String result(String root, int code, String message, String body)
  {
    return "<" + root + "><ClientResult>" + el("ErrorCode", String.valueOf(code)) + el("ErrorMessage", message) + "</ClientResult>" + body + "</" + root + ">";
  }

  private static String el(String name, String text)
  {
    return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
  }

  private static void reply(HttpExchange ex, int code, String xml) throws IOException
  {
    send(ex, code, "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml, "text/xml; charset=utf-8");
  }
}
