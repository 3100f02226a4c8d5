package standin;

import static standin.Plumbing.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for FXCM's servers (the master server's host list and the PDAS hosts that trade, price and
 * take orders), which can't be had here: a front end over the shared market (standin.Market) for the
 * fxcm connector, on this machine at one port (default 8744; the connector's server setting, server.FXCM,
 * names it), which is both the master server and the one host its list names.
 * - GET /Hosts.jsp: the host list, a "trading" host and one of the product asked for (PN), both this
 *   server over plain http.
 * - /pdas/servlet: the request is Base64 of the zlib-compressed XML in the PDAS_HEADER_DEFLATE header;
 *   the reply is XML, an fxmsg of m messages, tables as lines of ';' fields in a DAS group (field 9016).
 *   BE logs in (553 the user, 554 the SHA-1 hex of the password; a wrong one is refused with ORA-20101)
 *   and answers a BF with the session (927) and the settings, accounts, instruments and offers (groups
 *   EXTRA.3, .5, .139, .9); a BE naming its session (9089) opens the order session. U54 with 9028=0
 *   polls by its MessageFlags: 1022 the subscribed offers that changed (U60 OFFER lines), the open
 *   positions (U55 10) and those closed since the last poll (U55 67); 0 the order changes (U60 ORDER
 *   lines); 1 the account changes (U60 ACCT lines). U54 9028=34 (or 12) places an order (a market order
 *   without a Rate, else a limit or a stop by BuySell and Side; a stop with TrailUpdatePips trails at its distance
 *   from the price it was sent at, an STE order), 20 modifies and 19 cancels one,
 *   answered by the order's ORDER lines or a U52 refusal; 9, 10 and 67 give the offers, open and closed
 *   positions; an exit tied to an entry (CONTINGENCY_ID; one naming no order is refused) is held (W) until the entry fills, then placed at
 *   its Rate or PRICE_OFFSET_PIPS from the entry's fill price (a pair's pip is ten ticks, a CFD's 1: pip), cancelled if the entry
 *   ends unfilled; when one of an entry's exits fills, the other is cancelled. An order's own limit and stop
 *   (RateL or PRICE_OFFSET_PIPS_L, RateS or PRICE_OFFSET_PIPS_S, a trailing one with TrailUpdatePipsS) are its exits in
 *   the same way. U54.Batch.Req 9028=24
 *   subscribes offers (Status T) or unsubscribes them (V), 34 places
 *   its orders, 46 lists the working orders (a U54.Batch 46 table). V asks bars (9011 1, 2, 3, 4, 5, 6,
 *   7: 1, 5, 15, 30 and 60 minutes, a day, a week) or ticks (0) up to its end (9014/9015 in UTC, else
 *   now), at most 264 of them, answered by a U55 whose subtype is the request id. A request of an unknown
 *   session gets a BF with ORA-20103 (session expired). Other messages are acknowledged (Y).
 * Offers are the market's instruments but options, known by their ids; prices are the market's quotes. A CFD
 * (an offer whose symbol has no '/') is counted at FXCM's point value of it (cfdPointValue), not the file's.
 * Positions are net per account and symbol: each round trip from flat to flat is one trade, open until
 * it is flat again. Accounts are not hedging and take net orders.
 * Start it with: mvn -q exec:java -Dexec.mainClass=standin.FxcmServer -Dexec.args="[bars file] [port]"
 */
public class FxcmServer
{
  public static final int DEFAULT_PORT = 8744;

  private final Market market;
  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool(daemons("fxcm stand-in"));
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final Map<String, Market.Instrument> offers = new LinkedHashMap<>(); // offer id -> instrument
  /** The request a change of the market answers, while the thread that sent it changes the market. */
  private final ThreadLocal<String> request = new ThreadLocal<>();
  /** Exits tied to an entry (CONTINGENCY_ID), by their id: held until it fills; then placed (the market's id in "market"). */
  private final Map<String, Map<String, String>> held = new ConcurrentHashMap<>(), placedExits = new ConcurrentHashMap<>();
  private final AtomicInteger heldIds = new AtomicInteger();

  /** A login: the user's accounts, the offers it watches and the changes not yet polled. */
  private static class Session
  {
    final String id;
    final Market.User user;
    final Map<String, Long> watched = new ConcurrentHashMap<>(); // offer id -> time of the quote last sent
    final List<String> orderLines = new ArrayList<>(), accountLines = new ArrayList<>();
    final Set<String> closedSent = new HashSet<>();

    Session(String id, Market.User user)
    {
      this.id = id;
      this.user = user;
    }

    /** Queues a change; a session that is no longer polled keeps only its last 1000. */
    synchronized void add(List<String> lines, String line)
    {
      lines.add(line);
      if (lines.size() > 1000) lines.remove(0);
    }
  }

  private FxcmServer(Market market, HttpServer server)
  {
    this.market = market;
    this.server = server;
    for (Market.Instrument i : market.instruments())
      if (i.type() != Market.Type.OPTION) {
        // a CFD is FXCM's contract: the market counts it at FXCM's point value, which the connector gives it by its symbol
        if (i.symbol().indexOf('/') <= 0) market.setPointValue(i.symbol(), cfdPointValue(i.symbol()));
        offers.put(String.valueOf(i.id()), market.instrument(i.id()));
      }
    market.addListener(new Market.Listener()
    {
      @Override
      public void onOrder(Market.Order o)
      {
        if (o.status() == Market.Status.REJECTED) return;
        if (o.status() != Market.Status.WORKING) release(o);
        Map<String, String> exit = o.tag() == null || o.status() != Market.Status.FILLED ? null : placedExits.get(o.tag());
        if (exit != null) // one exit filled: the other of its entry is cancelled
          for (Map<String, String> x : placedExits.values())
            if (x != exit && x.get("CONTINGENCY_ID").equals(exit.get("CONTINGENCY_ID"))) daemon("fxcm exit", () -> market.cancel(x.getOrDefault("market", ""))).start();
        String line = orderLine(o);
        for (Session s : sessionsOf(o.account())) s.add(s.orderLines, line);
      }

      @Override
      public void onFill(Market.Execution fill)
      {
        String line = accountLine(market.account(fill.account()));
        for (Session s : sessionsOf(fill.account())) s.add(s.accountLines, line);
      }
    });
  }

  /** FXCM's point value of a CFD (fxcm.FXCMPoller.defineInstrument): the oils 10, JPN225 0.01, SPX500 and USDOLLAR 1, the others 0.1. */
  static double cfdPointValue(String symbol)
  {
    return switch (symbol.toUpperCase()) {
      case "USOIL", "UKOIL" -> 10;
      case "JPN225" -> 0.01;
      case "SPX500", "USDOLLAR" -> 1;
      default -> 0.1;
    };
  }

  /** The pip the connector counts in (fxcm.FXCMPoller.defineInstrument): a pair's is ten ticks, a CFD's 1. */
  static double pip(Market.Instrument i)
  {
    return i.symbol().indexOf('/') > 0 ? i.tickSize() * 10 : 1;
  }

  /** Serves the market on the port (0 picks a free one); the market's clock is the caller's to start. */
  public static FxcmServer start(Market market, int port) throws IOException
  {
    HttpServer http = http(port);
    FxcmServer s = new FxcmServer(market, http);
    http.setExecutor(s.executor);
    http.createContext("/Hosts.jsp", s::hosts);
    http.createContext("/pdas/servlet", s::pdas);
    http.start();
    return s;
  }

  public int getPort() { return server.getAddress().getPort(); }

  /** The master URL to put in the server.FXCM setting. */
  public String getUrl() { return "http://localhost:" + getPort(); }

  public void stop()
  {
    server.stop(0);
    executor.shutdownNow();
  }

  public static void main(String[] args) throws IOException
  {
    Market market = Market.fromArgs(args);
    market.start();
    FxcmServer s = start(market, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
    System.out.println("FXCM stand-in serving on " + s.getUrl());
  }

  //**************************************************************************
  // HTTP
  //**************************************************************************

  private void hosts(HttpExchange ex) throws IOException
  {
    String product = query(ex.getRequestURI().getRawQuery()).getOrDefault("PN", "Demo");
    String url = "http://" + host(ex);
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><hosts>"
        + "<host type=\"trading\" name=\"FXCM-STANDIN\" description=\"Trading\"><urls><url urlString=\"" + url + "\" secure=\"false\"/></urls></host>"
        + "<host type=\"" + esc(product) + "\" name=\"" + esc(product) + "\" description=\"Orders\"><urls><url urlString=\"" + url + "\" secure=\"false\"/></urls></host>"
        + "</hosts>";
    reply(ex, xml);
  }

  private static String host(HttpExchange ex)
  {
    String h = ex.getRequestHeaders().getFirst("Host");
    return h == null ? "localhost:" + ex.getLocalAddress().getPort() : h;
  }

  private void pdas(HttpExchange ex) throws IOException
  {
    ex.getRequestBody().readAllBytes();
    String header = ex.getRequestHeaders().getFirst("PDAS_HEADER_DEFLATE");
    StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><fxmsg>");
    try
    {
      byte[] xml = new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(header.trim()))).readAllBytes();
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
      for (Element m : children(root, "m")) out.append(handle(m, host(ex)));
    }
    catch (Exception e)
    {
      ex.sendResponseHeaders(400, -1);
      ex.close();
      return;
    }
    reply(ex, out.append("</fxmsg>").toString());
  }

  private static void reply(HttpExchange ex, String text) throws IOException
  {
    send(ex, 200, text, "text/xml; charset=UTF-8");
  }

  //**************************************************************************
  // Messages
  //**************************************************************************

  private String handle(Element m, String host)
  {
    String type = m.getAttribute("t");
    String sid = field(m, "SID");
    if (type.equals("BE")) return field(m, "9089") == null ? login(m, host) : orderSession(m);
    Session s = sid == null ? null : sessions.get(sid);
    if (s == null) return "<m t=\"BF\"><f n=\"927\">ORA-20103: session expired</f><l n=\"9016\"></l></m>";
    String kind = field(m, "9028");
    if (type.equals("V")) return history(m);
    if (type.equals("U54")) return u54(s, m, kind);
    if (type.equals("U54.Batch.Req")) {
      if ("46".equals(kind)) return "<m t=\"U54.Batch\"><f n=\"9028\">46</f>" + das(orderTable(s)) + "</m>";
      StringBuilder b = new StringBuilder();
      for (Element g : groups(m, "9036")) b.append("24".equals(kind) ? watch(s, g) : u54(s, g, field(g, "9028")));
      return b.toString();
    }
    return ack(m);
  }

  private static String ack(Element m)
  {
    return "<m t=\"Y\"><f n=\"112\">" + esc(field(m, "112")) + "</f></m>";
  }

  private String login(Element m, String host)
  {
    Market.User user = market.login(field(m, "553"), field(m, "554"), FxcmServer::sha1Hex);
    if (user == null) return "<m t=\"BF\"><f n=\"9029\">ORA-20101: Incorrect user name or password</f><l n=\"9016\"></l></m>";
    Session s = new Session(UUID.randomUUID().toString(), user);
    sessions.put(s.id, s);
    Market.Account first = user.accounts().isEmpty() ? null : market.account(user.accounts().get(0));
    List<String> settings = List.of("CONNECTION_NAME;" + (first == null ? "" : first.user()), "TP_172;N;", "TP_94;N;",
        "BASE_CRNCY;" + (first == null ? "USD" : first.currency()), "BASE_UNIT_SIZE;1", "EXT_PRICE_TERMINAL;PRICES;");
    List<String> accounts = new ArrayList<>();
    for (String a : user.accounts()) accounts.add(accountRow(market.account(a)));
    List<String> instruments = new ArrayList<>();
    for (Map.Entry<String, Market.Instrument> e : offers.entrySet()) instruments.add(instrumentRow(e.getKey(), e.getValue()));
    return "<m t=\"BF\"><f n=\"112\">" + esc(field(m, "112")) + "</f><f n=\"927\">;" + s.id + ";" + esc(user.name()) + ";" + esc(host) + ";</f>"
        + "<l n=\"9016\">" + group("EXTRA.3", "0" + lines(settings)) + group("EXTRA.5", "0" + lines(accounts))
        + group("EXTRA.139", "0" + lines(instruments)) + group("EXTRA.9", "0" + lines(offerRows())) + "</l></m>";
  }

  private String orderSession(Element m)
  {
    if (!sessions.containsKey(field(m, "9089"))) return "<m t=\"BF\"><f n=\"9029\">ORA-20103: session expired</f><l n=\"9016\"></l></m>";
    return ack(m);
  }

  private String u54(Session s, Element m, String kind)
  {
    Map<String, String> p = pairs(m);
    String id = field(m, "112");
    switch (kind == null ? "" : kind) {
      case "0":
        String flags = p.getOrDefault("MessageFlags", "");
        if (flags.equals("0")) return u60(drain(s, s.orderLines));
        if (flags.equals("1")) return u60(drain(s, s.accountLines));
        return u60(offerLines(s)) + u55(id, "10", openRows(s)) + u55(id, "67", closedRows(s, true));
      case "34":
      case "12":
        return place(s, id, p);
      case "20":
      case "19":
        return change(s, id, p, kind.equals("19"));
      case "9":
        return u55(id, "9", offerRows());
      case "10":
        return u55(id, "10", openRows(s));
      case "67":
        return u55(id, "67", closedRows(s, false));
      default:
        return ack(m);
    }
  }

  /** Subscribes the offer of a batch item (Status T) or unsubscribes it (V). */
  private String watch(Session s, Element g)
  {
    Map<String, String> p = pairs(g);
    String offer = p.get("OfferID");
    if (offer == null || !offers.containsKey(offer)) return ack(g);
    if ("V".equals(p.get("Status"))) s.watched.remove(offer);
    else s.watched.put(offer, 0L);
    return u60(offerLines(s));
  }

  private String place(Session s, String id, Map<String, String> p)
  {
    Market.Instrument i = offers.get(p.get("OfferID"));
    String account = p.get("AcctID");
    if (i == null || account == null || !s.user.accounts().contains(account)) return refusal(id, "unknown offer or account");
    Market.Order entry = market.order(p.getOrDefault("CONTINGENCY_ID", ""));
    if (entry != null) return hold(s, id, p, entry);
    if (!p.getOrDefault("CONTINGENCY_ID", "").isEmpty()) return refusal(id, "unknown contingency order");
    Market.Order o = submit(i, account, p, id);
    if (o.status() == Market.Status.REJECTED) return refusal(id, o.reason());
    attach(o, p);
    return u60(drain(s, s.orderLines));
  }

  /** An order's limit and stop (a RateL or PRICE_OFFSET_PIPS_L, a RateS or PRICE_OFFSET_PIPS_S given) are its exits, held until it fills. */
  private void attach(Market.Order o, Map<String, String> p)
  {
    for (String k : new String[] { "L", "S" }) {
      String pips = p.getOrDefault("PRICE_OFFSET_PIPS_" + k, ""), rate = p.getOrDefault("Rate" + k, "");
      if (pips.isEmpty() && rate.isEmpty()) continue;
      String id = "H" + heldIds.incrementAndGet();
      Map<String, String> x = new HashMap<>(Map.of("id", id, "request", id, "OfferID", p.get("OfferID"), "AcctID", o.account(), "Quantity", p.get("Quantity"),
          "GTC", "GTC", "BuySell", o.side() == Market.Side.BUY ? "S" : "B", "Side", (o.side() == Market.Side.SELL) == k.equals("L") ? "-1" : "1",
          "CONTINGENCY_ID", o.id(), pips.isEmpty() ? "Rate" : "PRICE_OFFSET_PIPS", pips.isEmpty() ? rate : pips));
      if (p.containsKey("TrailUpdatePips" + k)) x.put("TrailUpdatePips", p.get("TrailUpdatePips" + k)); // a trailing stop
      held.put(id, x);
      heldLine(x, "W");
    }
    release(o);
  }

  /** Places the order of the request's pairs, its ORDER lines answering the request. */
  private Market.Order submit(Market.Instrument i, String account, Map<String, String> p, String id)
  {
    Market.Side side = "S".equals(p.get("BuySell")) ? Market.Side.SELL : Market.Side.BUY;
    String rate = p.get("Rate");
    boolean atMarket = rate == null || rate.isEmpty() || p.containsKey("AtMarket");
    double price = atMarket ? 0 : Double.parseDouble(rate);
    boolean limit = "-1".equals(p.get("Side")) == (side == Market.Side.BUY);
    Market.OrderType type = atMarket ? Market.OrderType.MARKET : limit ? Market.OrderType.LIMIT : Market.OrderType.STOP;
    // a stop with TrailUpdatePips trails at its distance from the price it was sent at (each pip: dynamic)
    Market.Quote q = market.quote(i.symbol());
    double trail = type != Market.OrderType.STOP || q == null || !(number(p.get("TrailUpdatePips")) > 0) ? 0
        : Math.abs((side == Market.Side.BUY ? q.ask() : q.bid()) - price);
    if (trail > 0) type = Market.OrderType.TRAILING_STOP;
    Market.Tif tif = "DAY".equals(p.get("GTC")) ? Market.Tif.DAY : Market.Tif.GTC;
    request.set(id);
    try
    {
      return market.place(account, i.symbol(), side, type, number(p.get("Quantity")), type == Market.OrderType.LIMIT ? price : 0,
          type == Market.OrderType.LIMIT ? 0 : price, trail, tif, id);
    }
    finally
    {
      request.remove();
    }
  }

  /** Holds an exit of the entry (a limit or a stop by Side, at its Rate or PRICE_OFFSET_PIPS from the entry's fill). */
  private String hold(Session s, String id, Map<String, String> p, Market.Order entry)
  {
    p.put("id", "H" + heldIds.incrementAndGet());
    p.put("request", id);
    held.put(p.get("id"), p);
    heldLine(p, "W");
    release(market.order(entry.id()));
    return u60(drain(s, s.orderLines));
  }

  /** The entry done: its held exits are placed when it filled (pips from its fill price), else cancelled. */
  private void release(Market.Order entry)
  {
    for (Map<String, String> p : held.values()) {
      if (!entry.id().equals(p.get("CONTINGENCY_ID")) || entry.status() == Market.Status.WORKING || held.remove(p.get("id")) == null) continue;
      if (entry.status() != Market.Status.FILLED) { heldLine(p, "C"); continue; }
      Market.Instrument i = offers.get(p.get("OfferID"));
      if (p.containsKey("PRICE_OFFSET_PIPS")) p.put("Rate", String.valueOf(entry.fillPrice() + number(p.get("PRICE_OFFSET_PIPS")) * pip(i)));
      placedExits.put(p.get("id"), p);
      daemon("fxcm exit", () -> p.put("market", submit(i, p.get("AcctID"), p, p.get("id")).id())).start();
    }
  }

  /** Queues a held exit's ORDER line (W waiting, C cancelled): a limit (L), stop (S) or trailing stop (ST), its pips (48) or Rate, its entry (47). */
  private void heldLine(Map<String, String> p, String status)
  {
    String line = row(55, 0, "ORDER", 2, p.get("id"), 4, p.get("request"), 6, time(System.currentTimeMillis()), 9, number(p.get("Rate")),
        13, p.get("AcctID"), 14, p.get("OfferID"), 15, p.get("BuySell"), 16, number(p.get("Quantity")), 31, p.get("GTC"),
        34, heldType(p), 35, status, 45, "N", 47, p.get("CONTINGENCY_ID"),
        48, p.getOrDefault("PRICE_OFFSET_PIPS", ""), 54, "N");
    for (Session x : sessionsOf(p.get("AcctID"))) x.add(x.orderLines, line);
  }

  private static String heldType(Map<String, String> p)
  {
    return "-1".equals(p.get("Side")) == "B".equals(p.get("BuySell")) ? "L" : number(p.get("TrailUpdatePips")) > 0 ? "ST" : "S";
  }

  /** Modifies (the Rate and Quantity of) or cancels a working order. */
  private String change(Session s, String id, Map<String, String> p, boolean cancel)
  {
    Map<String, String> h = held.get(p.getOrDefault("OrderID", ""));
    if (h != null && s.user.accounts().contains(h.get("AcctID"))) {
      if (!cancel) for (String k : new String[] { "Rate", "Quantity", "PRICE_OFFSET_PIPS" }) if (p.containsKey(k)) h.put(k, p.get(k));
      if (cancel && held.remove(h.get("id")) == null) return refusal(id, "the order is not working");
      h.put("request", id);
      heldLine(h, cancel ? "C" : "W");
      return u60(drain(s, s.orderLines));
    }
    Market.Order o = market.order(placedExits.containsKey(p.getOrDefault("OrderID", "")) ? placedExits.get(p.get("OrderID")).getOrDefault("market", "") : p.get("OrderID"));
    if (o == null || !s.user.accounts().contains(o.account())) return refusal(id, "unknown order");
    request.set(id);
    try
    {
      double rate = number(p.get("Rate"));
      Market.Order changed = cancel ? market.cancel(o.id())
          : market.modify(o.id(), number(p.get("Quantity")), o.type() == Market.OrderType.LIMIT ? rate : 0, o.type() == Market.OrderType.LIMIT ? 0 : rate);
      if (changed == null) return refusal(id, "the order is not working");
    }
    finally
    {
      request.remove();
    }
    return u60(drain(s, s.orderLines));
  }

  private static String refusal(String id, String reason)
  {
    return "<m t=\"U52\"><f n=\"112\">" + esc(id) + "</f><f n=\"9029\">ORA-20004: " + esc(reason) + "</f></m>";
  }

  /** Bars (9011 above 0) or ticks of a V request, the last ones up to its end. */
  private String history(Element m)
  {
    String id = field(m, "262");
    String symbol = "";
    for (Element g : groups(m, "146")) symbol = field(g, "55");
    Market.Instrument i = market.instrument(symbol);
    String interval = field(m, "9011");
    int max = (int)number(field(m, "9021"));
    if (max <= 0) max = (int)number(field(m, "264"));
    long end = System.currentTimeMillis();
    if (field(m, "9014") != null) {
      try { end = utc("yyyyMMddHH:mm:ss").parse(field(m, "9014") + field(m, "9015")).getTime(); }
      catch (Exception e) { }
    }
    List<String> rows = new ArrayList<>();
    SimpleDateFormat f = utc("yyyyMMdd-HH:mm:ss");
    if (i != null && "0".equals(interval)) {
      List<Market.Trade> trades = market.trades(i.symbol(), 0, end);
      for (Market.Trade t : trades.subList(Math.max(0, trades.size() - max), trades.size()))
        rows.add(f.format(new Date(t.time())) + ";;" + (t.price() - i.tickSize()) + ";;;;" + (t.price() + i.tickSize()) + ";;;" + t.size());
    }
    else if (i != null) {
      Market.Unit[] units = { null, Market.Unit.MINUTE, Market.Unit.MINUTE, Market.Unit.MINUTE, Market.Unit.MINUTE, Market.Unit.HOUR, Market.Unit.DAY, Market.Unit.WEEK };
      int[] counts = { 0, 1, 5, 15, 30, 1, 1, 1 };
      int code = (int)number(interval);
      List<Market.Bar> bars = code > 0 && code < units.length ? market.bars(i.symbol(), units[code], counts[code], 0, end) : List.of();
      for (Market.Bar b : bars.subList(Math.max(0, bars.size() - max), bars.size())) {
        double bid = -i.tickSize(), ask = i.tickSize();
        rows.add(f.format(new Date(b.time())) + ";" + (b.open() + bid) + ";" + (b.high() + bid) + ";" + (b.low() + bid) + ";" + (b.close() + bid)
            + ";" + (b.open() + ask) + ";" + (b.high() + ask) + ";" + (b.low() + ask) + ";" + (b.close() + ask) + ";" + b.volume());
      }
    }
    return "<m t=\"U55\"><f n=\"112\">" + esc(id) + "</f><f n=\"9028\">" + esc(id) + "</f><l n=\"9016\">" + group("55", symbol)
        + group("9011", interval) + group("DAS", "0" + lines(rows)) + "</l></m>";
  }

  //**************************************************************************
  // Tables and lines
  //**************************************************************************

  private List<Session> sessionsOf(String account)
  {
    List<Session> l = new ArrayList<>();
    for (Session s : sessions.values()) if (s.user.accounts().contains(account)) l.add(s);
    return l;
  }

  private static List<String> drain(Session s, List<String> lines)
  {
    synchronized (s)
    {
      List<String> l = new ArrayList<>(lines);
      lines.clear();
      return l;
    }
  }

  private String offerId(String symbol)
  {
    for (Map.Entry<String, Market.Instrument> e : offers.entrySet()) if (e.getValue().symbol().equals(symbol)) return e.getKey();
    return "";
  }

  /** Account rows: 0 id, 4 balance, 5 usable margin, 7 number, 16 used margin, 34 hedging. */
  private static String accountRow(Market.Account a)
  {
    return row(35, 0, a.id(), 4, a.cash(), 5, a.equity(), 7, a.id(), 16, 0, 34, "N");
  }

  private static String accountLine(Market.Account a)
  {
    return row(19, 0, "ACCT", 6, a.cash(), 7, a.equity(), 9, a.id(), 18, 0);
  }

  /** Instrument rows: 0 offer id, 4/5 rollover, 9 symbol, 10 currency, 12 digits, 13 pip, 15/16 spread adjustments, 17 margin. */
  private static String instrumentRow(String id, Market.Instrument i)
  {
    int digits = Math.max(0, BigDecimal.valueOf(i.tickSize()).stripTrailingZeros().scale());
    return row(18, 0, id, 4, 0, 5, 0, 9, i.symbol(), 10, i.currency(), 12, digits, 13, pip(i), 15, 0, 16, 0, 17, 0);
  }

  /** Offer rows: 0 offer id, 4 time, 5 bid, 6 ask, 15 high, 16 low. */
  private List<String> offerRows()
  {
    List<String> rows = new ArrayList<>();
    for (Map.Entry<String, Market.Instrument> e : offers.entrySet()) {
      Market.Quote q = market.quote(e.getValue().symbol());
      if (q != null) rows.add(row(17, 0, e.getKey(), 4, time(q.time()), 5, q.bid(), 6, q.ask(), 15, q.high(), 16, q.low()));
    }
    return rows;
  }

  /** OFFER lines of the watched offers whose quote changed: 2 id, 6 time, 7 bid, 8 ask, 17 high, 18 low, 19 day volume. */
  private List<String> offerLines(Session s)
  {
    List<String> lines = new ArrayList<>();
    for (Map.Entry<String, Long> e : s.watched.entrySet()) {
      Market.Quote q = market.quote(offers.get(e.getKey()).symbol());
      if (q == null || q.time() == e.getValue()) continue;
      e.setValue(q.time());
      lines.add(row(20, 0, "OFFER", 2, e.getKey(), 6, time(q.time()) + String.format("%03d", q.time() % 1000), 7, q.bid(), 8, q.ask(), 17, q.high(),
          18, q.low(), 19, q.volume()));
    }
    return lines;
  }

  /** ORDER lines: 2 id, 4 request id, 6 time, 9 price, 13 account, 14 offer, 15 side, 16 quantity, 17 opening,
   *  31 time in force, 34 type, 35 status, 40 filled, 43 fill price, 45 entry order, 54 net. */
  private String orderLine(Market.Order o)
  {
    String id = request.get() == null ? o.tag() : request.get();
    boolean filled = o.status() == Market.Status.FILLED;
    String status = filled ? "F" : o.status() == Market.Status.CANCELLED ? "C" : "W";
    double price = o.type() == Market.OrderType.LIMIT ? o.limitPrice() : o.type() == Market.OrderType.MARKET ? o.fillPrice() : o.stopPrice();
    return row(55, 0, "ORDER", 2, id(o), 4, id, 6, time(filled ? o.fillTime() : o.time()), 9, price, 13, o.account(), 14, offerId(o.symbol()),
        15, o.side() == Market.Side.BUY ? "B" : "S", 16, o.quantity(), 17, "O", 29, trailRange(o), 31, o.tif().name(), 34, type(o), 35, status,
        40, filled ? o.quantity() : 0, 43, o.fillPrice(), 45, o.type() == Market.OrderType.MARKET ? "N" : "Y", 54, "N");
  }

  /** The id the connector knows: a placed exit keeps the one it was held with. */
  private String id(Market.Order o)
  {
    return o.tag() != null && placedExits.containsKey(o.tag()) ? o.tag() : o.id();
  }

  private static String type(Market.Order o)
  {
    return o.type() == Market.OrderType.LIMIT ? "LE" : o.type() == Market.OrderType.MARKET ? "OM" : o.type() == Market.OrderType.TRAILING_STOP ? "STE" : "SE";
  }

  /** A trailing stop's trail range: 1, dynamic (it moves with each pip). */
  private static int trailRange(Market.Order o)
  {
    return o.type() == Market.OrderType.TRAILING_STOP ? 1 : 0;
  }

  /** The working orders and the held exits: 0 id, 2 request id, 4 time, 7 price, 9 a placed exit's trade, 10/11 account, 12 offer, 13 side, 14 quantity,
   *  15 opening, 27 trail range, 29 time in force, 32 type, 33 status, 43 entry order, 45 an exit's entry, 46 its pips, 52 net. */
  private List<String> orderTable(Session s)
  {
    List<String> rows = new ArrayList<>();
    for (String a : s.user.accounts())
      for (Market.Order o : market.orders(a)) {
        if (o.status() != Market.Status.WORKING || o.type() == Market.OrderType.MARKET) continue;
        boolean exit = o.tag() != null && placedExits.containsKey(o.tag()); // a placed exit: a stop or limit of the trade its entry opened
        rows.add(row(53, 0, id(o), 2, o.tag(), 4, time(o.time()), 7, o.type() == Market.OrderType.LIMIT ? o.limitPrice() : o.stopPrice(),
            9, exit ? openTrade(a, o.symbol()) : "", 10, a, 11, a, 12, offerId(o.symbol()), 13, o.side() == Market.Side.BUY ? "B" : "S", 14, o.quantity(),
            15, exit ? "C" : "O", 27, trailRange(o), 29, o.tif().name(), 32, type(o), 33, "W", 43, exit ? "N" : "Y", 52, "N"));
      }
    for (Map<String, String> p : held.values())
      if (s.user.accounts().contains(p.get("AcctID")))
        rows.add(row(53, 0, p.get("id"), 2, p.get("request"), 4, time(System.currentTimeMillis()), 7, number(p.get("Rate")), 10, p.get("AcctID"), 11, p.get("AcctID"), 12, p.get("OfferID"),
            13, p.get("BuySell"), 14, number(p.get("Quantity")), 15, "C", 27, number(p.get("TrailUpdatePips")) > 0 ? 1 : 0, 29, p.get("GTC"), 32, heldType(p),
            33, "W", 43, "N", 45, p.get("CONTINGENCY_ID"), 46, p.getOrDefault("PRICE_OFFSET_PIPS", ""), 52, "N"));
    return rows;
  }

  /** The id of the account's open trade in the symbol, "" when it is flat. */
  private String openTrade(String account, String symbol)
  {
    for (Trip t : trips(account, symbol, offerId(symbol))) if (t.closeTime == 0) return t.id;
    return "";
  }

  /** A round trip of an account in a symbol, from flat to flat; closeTime 0 while it is open. */
  private static class Trip
  {
    String id, openOrder, closeOrder;
    Market.Side side;
    double quantity, openCost, closeCost, closedQuantity, left;
    long openTime, closeTime;
  }

  private List<Trip> trips(String account, String symbol, String offer)
  {
    List<Trip> trips = new ArrayList<>();
    Trip t = null;
    for (Market.Execution x : market.executions(account)) {
      if (!x.symbol().equals(symbol)) continue;
      double q = x.quantity();
      while (q > 1e-9) {
        if (t == null) {
          t = new Trip();
          t.id = account + "-" + offer + "-" + trips.size();
          t.side = x.side();
          t.openOrder = x.orderId();
          t.openTime = x.time();
          trips.add(t);
        }
        if (x.side() == t.side) {
          t.quantity += q;
          t.left += q;
          t.openCost += q * x.price();
          q = 0;
        }
        else {
          double n = Math.min(q, t.left);
          t.left -= n;
          t.closedQuantity += n;
          t.closeCost += n * x.price();
          q -= n;
          if (t.left < 1e-9) {
            t.closeOrder = x.orderId();
            t.closeTime = x.time();
            t = null;
          }
        }
      }
    }
    return trips;
  }

  /** Open positions: 0 id, 5 account, 6 offer, 7 rollover, 9 open time, 10 open price, 12 side, 13 quantity, 22 open order. */
  private List<String> openRows(Session s)
  {
    List<String> rows = new ArrayList<>();
    for (String a : s.user.accounts())
      for (Map.Entry<String, Market.Instrument> e : offers.entrySet())
        for (Trip t : trips(a, e.getValue().symbol(), e.getKey()))
          if (t.closeTime == 0)
            rows.add(row(23, 0, t.id, 5, a, 6, e.getKey(), 7, 0, 9, time(t.openTime), 10, t.openCost / t.quantity, 12,
                t.side == Market.Side.BUY ? "B" : "S", 13, t.left, 22, t.openOrder));
    return rows;
  }

  /** Closed positions (those not yet polled, when onlyNew): 0 id, 5 account, 6 offer, 7 rollover, 9 P/L,
   *  10/11 open and close time, 12/14 open and close price, 16 side, 17 quantity, 25/28 open and close order. */
  private List<String> closedRows(Session s, boolean onlyNew)
  {
    List<String> rows = new ArrayList<>();
    for (String a : s.user.accounts())
      for (Map.Entry<String, Market.Instrument> e : offers.entrySet())
        for (Trip t : trips(a, e.getValue().symbol(), e.getKey())) {
          if (t.closeTime == 0 || (onlyNew && !s.closedSent.add(t.id))) continue;
          double open = t.openCost / t.quantity, close = t.closeCost / t.closedQuantity;
          double pnl = (close - open) * t.closedQuantity * (t.side == Market.Side.BUY ? 1 : -1) * e.getValue().pointValue();
          rows.add(row(29, 0, t.id, 5, a, 6, e.getKey(), 7, 0, 9, pnl, 10, time(t.openTime), 11, time(t.closeTime), 12, open, 14, close,
              16, t.side == Market.Side.BUY ? "B" : "S", 17, t.closedQuantity, 25, t.openOrder, 28, t.closeOrder));
        }
    return rows;
  }

  //**************************************************************************
  // Wire format
  //**************************************************************************

  /** A line of n ';' fields, the given ones (position, value pairs) filled in. */
  private static String row(int n, Object... values)
  {
    String[] fields = new String[n];
    java.util.Arrays.fill(fields, "");
    for (int k = 0; k < values.length; k += 2) fields[(Integer)values[k]] = text(values[k + 1]);
    return String.join(";", fields);
  }

  private static String text(Object v)
  {
    if (v instanceof Double d) return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf(d.longValue()) : BigDecimal.valueOf(d).toPlainString();
    return String.valueOf(v);
  }

  private static String lines(List<String> rows)
  {
    return rows.isEmpty() ? "" : "\n" + String.join("\n", rows);
  }

  private static String u60(List<String> lines)
  {
    return lines.isEmpty() ? "" : "<m t=\"U60\"><f n=\"58\">" + esc(String.join("\n", lines)) + "</f></m>";
  }

  private static String u55(String id, String kind, List<String> rows)
  {
    return "<m t=\"U55\"><f n=\"112\">" + esc(id) + "</f><f n=\"9028\">" + kind + "</f>" + das(rows) + "</m>";
  }

  private static String das(List<String> rows)
  {
    return "<l n=\"9016\">" + group("DAS", "0" + lines(rows)) + "</l>";
  }

  private static String group(String name, String value)
  {
    return "<g><f n=\"9017\">" + esc(name) + "</f><f n=\"9018\">" + esc(value) + "</f></g>";
  }

  private static String time(long millis)
  {
    return utc("MMddyyyyHHmmss").format(new Date(millis));
  }

  private static SimpleDateFormat utc(String pattern)
  {
    SimpleDateFormat f = new SimpleDateFormat(pattern);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f;
  }

  private static double number(String s)
  {
    try { return s == null || s.isEmpty() ? 0 : Double.parseDouble(s); }
    catch (NumberFormatException e) { return 0; }
  }

  private static String esc(String s)
  {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  static String sha1Hex(String text)
  {
    try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))); }
    catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
  }

  private static List<Element> children(Element e, String name)
  {
    List<Element> l = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element c && c.getTagName().equals(name)) l.add(c);
    return l;
  }

  /** A field (f) of the message or group; null when it has none. */
  private static String field(Element e, String n)
  {
    for (Element f : children(e, "f")) if (f.getAttribute("n").equals(n)) return f.getTextContent();
    return null;
  }

  /** The groups (g) of the message's list (l) of that number. */
  private static List<Element> groups(Element e, String n)
  {
    List<Element> l = new ArrayList<>();
    for (Element list : children(e, "l")) if (list.getAttribute("n").equals(n)) l.addAll(children(list, "g"));
    return l;
  }

  /** The name (9017) and value (9018) pairs of the message's 9016 list. */
  private static Map<String, String> pairs(Element e)
  {
    Map<String, String> m = new HashMap<>();
    for (Element g : groups(e, "9016")) if (field(g, "9017") != null) m.put(field(g, "9017"), field(g, "9018") == null ? "" : field(g, "9018"));
    return m;
  }
}
