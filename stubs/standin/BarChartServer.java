package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Barchart's ddf market data feed server, which can't be had here: a TCP server on this machine
 * speaking the line format of the ddf client stand-in (stubs/ddf: ddf.net.Connection, ddf.db.DataMaster) over
 * the shared market (standin.Market), one line a message:
 * - LOGIN user password: "OK" and the server's clock ("T millis", again each minute), or "LOCKOUT reason"
 *   and the connection closed, for a user or password the market does not know.
 * - GO symbols (commas; a leading '!' marks a backup, streamed alike): the symbols streamed from now on, each
 *   at once and then at each of the market's quotes, as a quote line ("Q symbol key=value ...": the price
 *   format, bid, ask and their sizes, the trade, the day's open, high, low and volume, the previous close)
 *   and an order book line ("B symbol ask=price:size;... bid=..."). STOP ends the stream.
 * Symbols are Barchart's: a market symbol, '$' before an index, '^' before a currency pair ("^EURUSD").
 * Run it with: mvn -q exec:java -Dexec.mainClass=standin.BarChartServer -Dexec.args="[bars file] [port]"
 */
public class BarChartServer implements Market.Listener
{
  public static final int DEFAULT_PORT = 8751;

  /** A logged-in client: where its lines go and what it streams (its symbol -> the market's). */
  private static class Client
  {
    final PrintWriter out;
    final Map<String, String> symbols = new ConcurrentHashMap<>();

    Client(PrintWriter out) { this.out = out; }

    void send(String line)
    {
      synchronized (out) { out.println(line); }
    }
  }

  private final Market market;
  private final ServerSocket server;
  private final CopyOnWriteArrayList<Client> clients = new CopyOnWriteArrayList<>();
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(Plumbing.daemons("Barchart stand-in"));

  private BarChartServer(Market market, int port) throws IOException
  {
    this.market = market;
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  /** Serves the market on the port (0 picks a free one). */
  public static BarChartServer start(Market market, int port) throws IOException
  {
    BarChartServer s = new BarChartServer(market, port);
    market.addListener(s);
    Plumbing.daemon("Barchart stand-in accept", s::accept).start();
    s.worker.scheduleAtFixedRate(() -> { for (Client c : s.clients) c.send("T " + System.currentTimeMillis()); }, 1, 1, TimeUnit.MINUTES);
    return s;
  }

  public int getPort() { return server.getLocalPort(); }

  public void close() throws IOException
  {
    market.removeListener(this);
    server.close();
    worker.shutdownNow();
  }

  public static void main(String[] args) throws IOException, InterruptedException
  {
    Market market = Market.fromArgs(args);
    market.start();
    BarChartServer s = start(market, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
    System.out.println("Barchart feed stand-in on localhost:" + s.getPort());
    Thread.currentThread().join();
  }

  private void accept()
  {
    Plumbing.accept(server, "Barchart stand-in client", socket -> () -> serve(socket));
  }

  private void serve(Socket socket)
  {
    Client client = null;
    try (socket) {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
      String[] login = String.valueOf(in.readLine()).split(" ");
      if (login.length < 3 || !login[0].equals("LOGIN") || market.login(login[1], login[2]) == null) {
        out.println("LOCKOUT wrong user name or password");
        return;
      }
      client = new Client(out);
      client.send("OK");
      client.send("T " + System.currentTimeMillis());
      clients.add(client);
      for (String line; (line = in.readLine()) != null; ) {
        if (line.equals("STOP")) client.symbols.clear();
        else if (line.startsWith("GO")) stream(client, line.substring(2).trim());
      }
    }
    catch (IOException e) { }
    finally {
      if (client != null) clients.remove(client);
    }
  }

  private void stream(Client client, String list)
  {
    client.symbols.clear();
    for (String symbol : list.split(",")) {
      symbol = symbol.trim();
      if (symbol.startsWith("!")) symbol = symbol.substring(1);
      Market.Instrument i = market.instrument(symbol.startsWith("$") || symbol.startsWith("^") ? symbol.substring(1) : symbol);
      if (symbol.isEmpty() || i == null) continue;
      client.symbols.put(symbol, i.symbol());
      synchronized (market) { // the snapshot goes out before the push of a later step, which holds the market
        Market.Quote q = market.quote(i.symbol());
        if (q != null) send(client, symbol, i, q);
      }
    }
  }

  @Override
  public void onQuote(Market.Quote q)
  {
    worker.execute(() ->
    {
      Market.Instrument i = market.instrument(q.symbol());
      for (Client c : clients)
        for (Map.Entry<String, String> e : c.symbols.entrySet()) if (e.getValue().equals(q.symbol())) send(c, e.getKey(), i, q);
    });
  }

  private static void send(Client c, String symbol, Market.Instrument i, Market.Quote q)
  {
    c.send("Q " + symbol + " base=" + baseCode(i.tickSize()) + " bid=" + text(q.bid()) + " bidsize=" + q.bidSize() + " ask=" + text(q.ask())
        + " asksize=" + q.askSize() + " tick=1 last=" + text(q.last()) + " lastsize=" + q.lastSize() + " open=" + text(q.open())
        + " high=" + text(q.high()) + " low=" + text(q.low()) + " prev=" + text(q.prevClose()) + " volume=" + q.volume() + " time=" + q.time()
        + " p.close=" + text(q.prevClose()));
    c.send("B " + symbol + " ask=" + levels(q.asks()) + " bid=" + levels(q.bids()));
  }

  private static String levels(Iterable<Market.Level> levels)
  {
    StringBuilder sb = new StringBuilder();
    for (Market.Level l : levels) sb.append(sb.length() > 0 ? ";" : "").append(text(l.price())).append(':').append(l.size());
    return sb.toString();
  }

  private static String text(double v) { return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString(); }

  /** The ddf price format of a tick size: '1'-'7' the fractions 1/4 to 1/256, else '8' and on by the decimals ('A' two). */
  private static char baseCode(double tick)
  {
    for (int k = 1; k <= 7; k++) if (tick == 1.0 / (2 << k)) return (char)('0' + k);
    int decimals = Math.max(0, BigDecimal.valueOf(tick).stripTrailingZeros().scale());
    return "89ABCDEF".charAt(Math.min(decimals, 7));
  }
}
