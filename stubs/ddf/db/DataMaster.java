package ddf.db;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the old Barchart ddf client's message reader (ddf.db.DataMaster), which no registry serves:
 * it reads a message of the feed (in this stand-in's own line format, which standin.BarChartServer sends)
 * into what it tells, and keeps each symbol's Quote up to date:
 *   T millis                          the server's clock: a Date
 *   Q symbol key=value ...            a quote: the Quote of the symbol with the values given
 *   B symbol ask=p:s;p:s bid=p:s;...  the order book: a BookQuote
 * Quote keys: flag, base (characters), bid, ask, bidsize, asksize, tick (1 a trade); the session's last,
 * lastsize, open, high, low, close, close2, prev, oi, time (epoch ms), volume; the previous session's
 * p.open, p.high, p.low, p.close, p.close2. Any other message gives null; a malformed one throws.
 */
public class DataMaster
{
  private final Map<String, Quote> quotes = new HashMap<>();

  public synchronized Object processMessage(String message)
  {
    if (message == null || message.length() < 2) return null;
    String[] parts = message.trim().split(" ");
    switch (parts[0]) {
      case "T": return new Date(Long.parseLong(parts[1]));
      case "Q": return quote(parts);
      case "B": return book(parts);
      default: return null;
    }
  }

  private Quote quote(String[] parts)
  {
    Quote q = quotes.computeIfAbsent(parts[1], Quote::new);
    q.tick = false;
    for (int i = 2; i < parts.length; i++) {
      int eq = parts[i].indexOf('=');
      if (eq < 0) continue;
      String key = parts[i].substring(0, eq), v = parts[i].substring(eq + 1);
      Session s = key.startsWith("p.") ? q.previous : q.combined;
      if (key.startsWith("p.")) {
        q.hasPrevious = true;
        key = key.substring(2);
      }
      switch (key) {
        case "flag": q.flag = v.charAt(0); break;
        case "base": q.baseCode = v.charAt(0); break;
        case "bid": q.bid = Float.parseFloat(v); break;
        case "ask": q.ask = Float.parseFloat(v); break;
        case "bidsize": q.bidSize = Integer.parseInt(v); break;
        case "asksize": q.askSize = Integer.parseInt(v); break;
        case "tick": q.tick = v.equals("1"); break;
        case "last": s.last = Float.parseFloat(v); break;
        case "lastsize": s.lastSize = Integer.parseInt(v); break;
        case "open": s.open = Float.parseFloat(v); break;
        case "high": s.high = Float.parseFloat(v); break;
        case "low": s.low = Float.parseFloat(v); break;
        case "close": s.close = Float.parseFloat(v); break;
        case "close2": s.close2 = Float.parseFloat(v); break;
        case "prev": s.previous = Float.parseFloat(v); break;
        case "oi": s.openInterest = Integer.parseInt(v); break;
        case "time": s.tradeTimestamp = Long.parseLong(v); break;
        case "volume": s.volume = Long.parseLong(v); break;
        default:
      }
    }
    return q;
  }

  private static BookQuote book(String[] parts)
  {
    String asks = "", bids = "";
    for (int i = 2; i < parts.length; i++) {
      if (parts[i].startsWith("ask=")) asks = parts[i].substring(4);
      if (parts[i].startsWith("bid=")) bids = parts[i].substring(4);
    }
    String[] a = asks.isEmpty() ? new String[0] : asks.split(";"), b = bids.isEmpty() ? new String[0] : bids.split(";");
    float[] ap = new float[a.length], bp = new float[b.length];
    int[] as = new int[a.length], bs = new int[b.length];
    for (int i = 0; i < a.length; i++) {
      ap[i] = Float.parseFloat(a[i].substring(0, a[i].indexOf(':')));
      as[i] = Integer.parseInt(a[i].substring(a[i].indexOf(':') + 1));
    }
    for (int i = 0; i < b.length; i++) {
      bp[i] = Float.parseFloat(b[i].substring(0, b[i].indexOf(':')));
      bs[i] = Integer.parseInt(b[i].substring(b[i].indexOf(':') + 1));
    }
    return new BookQuote(parts[1], ap, as, bp, bs);
  }
}
