package jalnozo;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.Quote;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The quote stream of a Jalnozo login: a socket to the first of the ticker server hosts (host:port)
 * the login names that answers, over which the quotes of the subscribed symbols arrive. Plain text,
 * a line a message: the client sends "AUTH token", then "SUB symbol" and "UNSUB symbol"; the server
 * sends "Q symbol time last lastSize bid bidSize ask askSize volume open high low previousClose"
 * (time in epoch milliseconds) for each quote, each one a trade, or "E message" when it refuses.
 * A stream that drops is opened again a few seconds later, until it is closed.
 */
public class TickerStreamer
{
  static final long RETRY_MS = 3000;

  private final JalnozoService service;
  private List<String> hosts = new ArrayList<>();
  private String authToken;
  /** The subscribed symbols, with their instruments and how many subscriptions each has. */
  private final Map<String, MWInstrument> instruments = new HashMap<>();
  private final Map<String, Integer> counts = new HashMap<>();
  private Thread reader;
  private Socket socket;
  private PrintWriter out;

  public TickerStreamer(JalnozoService service)
  {
    this.service = service;
  }

  public void setHosts(List<String> hosts)
  {
    this.hosts = hosts == null ? new ArrayList<>() : new ArrayList<>(hosts);
  }

  /** The token of a new login: the stream is opened with it. */
  public synchronized void setAuthToken(String authToken)
  {
    close();
    this.authToken = authToken;
    reader = new Thread(this::run, "Jalnozo ticker stream");
    reader.setDaemon(true);
    reader.start();
  }

  public void subscribeTicker(LiveTicker ticker)
  {
    subscribeInstrument(ticker.getInstrument());
  }

  public void unsubscribeTicker(LiveTicker ticker)
  {
    unsubscribeInstrument(ticker.getInstrument());
  }

  public synchronized void subscribeInstrument(MWInstrument instrument)
  {
    String symbol = instrument.getSymbol(service.getServiceType());
    if (counts.merge(symbol, 1, Integer::sum) > 1) return;
    instruments.put(symbol, instrument);
    send("SUB " + symbol);
  }

  public synchronized void unsubscribeInstrument(MWInstrument instrument)
  {
    String symbol = instrument.getSymbol(service.getServiceType());
    Integer n = counts.get(symbol);
    if (n == null) return;
    if (n > 1)
    {
      counts.put(symbol, n - 1);
      return;
    }
    counts.remove(symbol);
    instruments.remove(symbol);
    send("UNSUB " + symbol);
  }

  /** Ends the stream; it stays closed until the next login. */
  public synchronized void close()
  {
    reader = null;
    try
    {
      if (socket != null) socket.close();
    }
    catch (Exception e)
    {
    }
    socket = null;
    out = null;
  }

  private synchronized void send(String line)
  {
    if (out != null) out.println(line);
  }

  private synchronized boolean isCurrent()
  {
    return reader == Thread.currentThread();
  }

  private void run()
  {
    while (isCurrent())
    {
      for (String host : hosts)
      {
        int colon = host.lastIndexOf(':');
        try (Socket s = new Socket(host.substring(0, Math.max(colon, 0)).trim(), Integer.parseInt(host.substring(colon + 1).trim())))
        {
          BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
          synchronized (this)
          {
            if (!isCurrent()) return;
            socket = s;
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            out.println("AUTH " + authToken);
            for (String symbol : counts.keySet()) out.println("SUB " + symbol);
          }
          String line;
          while ((line = in.readLine()) != null) handle(line);
        }
        catch (Exception e)
        {
          if (isCurrent()) CollectionUtil.LOG.warning("TickerStreamer::run() " + host + ": " + e.getMessage());
        }
        if (!isCurrent()) return;
      }
      try
      {
        Thread.sleep(RETRY_MS);
      }
      catch (InterruptedException e)
      {
        return;
      }
    }
  }

  private void handle(String line)
  {
    if (line.startsWith("E ")) CollectionUtil.LOG.warning("TickerStreamer: " + line.substring(2));
    if (!line.startsWith("Q ")) return;
    String[] f = line.split(" ");
    MWInstrument instrument;
    synchronized (this)
    {
      instrument = instruments.get(f[1]);
    }
    if (instrument == null || f.length < 14) return;
    Quote quote = new Quote(instrument, Long.parseLong(f[2]), CollectionUtil.parseDouble(f[3]), CollectionUtil.parseDouble(f[4]), CollectionUtil.parseDouble(f[5]),
        CollectionUtil.parseDouble(f[6]), CollectionUtil.parseDouble(f[7]), CollectionUtil.parseDouble(f[8]), CollectionUtil.parseDouble(f[10]), CollectionUtil.parseDouble(f[13]), CollectionUtil.parseDouble(f[11]),
        CollectionUtil.parseDouble(f[12]), CollectionUtil.parseDouble(f[9]), 0);
    quote.trade = true;
    quote.consume(LiveTicker.get(instrument), service);
  }
}
