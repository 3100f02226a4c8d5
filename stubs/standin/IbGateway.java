package standin;

import com.ib.client.Bar;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.EMessage;
import com.ib.client.Execution;
import com.ib.client.ExecutionFilter;
import com.ib.client.HistoricalTick;
import com.ib.client.Order;
import com.ib.client.TickType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the broker's trading gateway (the desktop program the ib connector's client library
 * talks to), which can't be had here: a front end over the shared Market, speaking the plain wire
 * format of the com.ib.client stand-in (one EMessage a line) on a TCP port of this machine. It is
 * logged in as one user of the market (the system properties ib.user and ib.password, default demo
 * and demo: the sample's user), whose accounts are its managed accounts. It answers contract
 * lookups, option parameters, quotes and depth that follow the market's clock, bars and ticks, and
 * places, changes and cancels orders in the market, reporting their states, fills, positions and the
 * account summary from it. An order is known by the client id and order id the client gave it,
 * kept as the market order's tag. An order whose parentId names a working order of its client is
 * held (PreSubmitted) until that order fills, then placed; it is cancelled when the parent ends unfilled. When an
 * order of an OCA group (ocaGroup) fills, the group's other orders are cancelled. Run it with:
 * mvn -q exec:java -Dexec.mainClass=standin.IbGateway -Dexec.args="[bars file] [port]" (default the
 * sample file and port 8741).
 */
public class IbGateway
{
  public static final int DEFAULT_PORT = 8741;
  static final String DATE = "yyyyMMdd";
  static final String TIME = "yyyyMMdd HH:mm:ss z";

  private final Market market;
  private final List<String> accounts;
  private final ServerSocket server;
  private final List<Client> clients = new CopyOnWriteArrayList<>();
  /** Each client id's held orders, OCA groups and cancelled OCA members (a Client's own maps), kept over its connections. */
  private final Map<Integer, Object[]> kept = new ConcurrentHashMap<>();

  private IbGateway(Market market, ServerSocket server, String user, String password)
  {
    this.market = market;
    this.server = server;
    Market.User u = market.login(user, password);
    accounts = u == null ? List.of() : u.accounts();
  }

  /** Serves the market on the port (0 picks a free one), logged in as ib.user. */
  public static IbGateway start(Market market, int port) throws IOException
  {
    ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    IbGateway g = new IbGateway(market, ss, System.getProperty("ib.user", "demo"), System.getProperty("ib.password", "demo"));
    market.addListener(g.events);
    Plumbing.daemon("ib gateway", g::accept).start();
    return g;
  }

  public int port() { return server.getLocalPort(); }

  public void stop() throws IOException
  {
    market.removeListener(events);
    server.close();
    for (Client c : clients) c.close();
  }

  public static void main(String[] args) throws IOException
  {
    Market m = Market.fromArgs(args);
    m.start();
    IbGateway g = start(m, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
    System.out.println("IB gateway stand-in on port " + g.port() + ", accounts " + g.accounts);
    // Serves until the process is stopped.
    try {
      Thread.currentThread().join();
    }
    catch (InterruptedException e) { }
  }

  private void accept()
  {
    Plumbing.accept(server, "ib gateway client", socket ->
    {
      Client c = new Client(socket);
      clients.add(c);
      return c;
    });
  }

  //**************************************************************************
  // Contracts
  //**************************************************************************

  static String secType(Market.Type type)
  {
    switch (type) {
      case STOCK: return "STK";
      case FUTURE: return "FUT";
      case FOREX: return "CASH";
      case INDEX: return "IND";
      case OPTION: return "OPT";
      default: return "CRYPTO";
    }
  }

  Contract contract(Market.Instrument i)
  {
    Contract c = new Contract();
    c.conid(i.id());
    c.symbol(i.underlying() != null ? i.underlying() : i.symbol());
    c.localSymbol(i.symbol());
    c.secType(secType(i.type()));
    c.exchange(i.exchange());
    c.primaryExch(i.exchange());
    c.currency(i.currency());
    c.multiplier(String.valueOf(i.pointValue()));
    if (i.expiry() != null) c.lastTradeDateOrContractMonth(i.expiry().format(DateTimeFormatter.ofPattern(DATE)));
    c.strike(i.strike());
    c.right(i.right());
    return c;
  }

  ContractDetails details(Market.Instrument i)
  {
    ContractDetails d = new ContractDetails();
    d.contract(contract(i));
    d.longName(i.name());
    d.minTick(i.tickSize());
    if (i.underlying() != null) {
      d.underSymbol(i.underlying());
      Market.Instrument u = market.instrument(i.underlying());
      if (u != null) d.underConid(u.id());
    }
    return d;
  }

  /** The instrument a request names: by contract id, else by local symbol, else the first match. */
  Market.Instrument resolve(Contract c)
  {
    if (c.conid() > 0) return market.instrument(c.conid());
    if (!blank(c.localSymbol())) return market.instrument(c.localSymbol());
    List<Market.Instrument> l = matches(c);
    return l.isEmpty() ? null : l.get(0);
  }

  /**
   * The instruments a contract describes: its symbol (a prefix of the market's symbols or a part
   * of their names) or local symbol (exact), of its kind when it names one, its exchange (SMART: any)
   * and currency when given, and an option's expiry, strike and right when given; a CONTFUT is the
   * future of that symbol. Options are found by their underlying's symbol only when asked for.
   */
  List<Market.Instrument> matches(Contract c)
  {
    String type = "CONTFUT".equals(c.secType()) ? "FUT" : c.secType();
    List<Market.Instrument> found = new ArrayList<>();
    if (!blank(c.localSymbol())) {
      Market.Instrument i = market.instrument(c.localSymbol());
      if (i != null) found.add(i);
    }
    else if (!blank(c.symbol())) found.addAll(market.search(c.symbol(), null));
    List<Market.Instrument> l = new ArrayList<>();
    for (Market.Instrument i : found) {
      String st = secType(i.type());
      if (!blank(type) ? !st.equals(type) && !(type.equals("FOP") && st.equals("OPT")) : st.equals("OPT") && blank(c.localSymbol())) continue;
      if (!blank(c.exchange()) && !"SMART".equals(c.exchange()) && !c.exchange().equalsIgnoreCase(i.exchange())) continue;
      if (!blank(c.currency()) && !c.currency().equalsIgnoreCase(i.currency())) continue;
      Contract ic = contract(i);
      if (!blank(c.lastTradeDateOrContractMonth()) && (ic.lastTradeDateOrContractMonth() == null || !ic.lastTradeDateOrContractMonth().startsWith(c.lastTradeDateOrContractMonth()))) continue;
      if (c.strike() > 0 && Math.abs(c.strike() - i.strike()) > 1e-9) continue;
      if (!blank(c.right()) && !c.right().substring(0, 1).equalsIgnoreCase(String.valueOf(i.right()))) continue;
      if (st.equals("OPT") && !blank(c.symbol()) && blank(c.localSymbol()) && !c.symbol().equalsIgnoreCase(i.underlying())) continue;
      l.add(i);
    }
    return l;
  }

  static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

  static long parseTime(String s, String pattern)
  {
    try {
      return new SimpleDateFormat(pattern).parse(s.trim()).getTime();
    }
    catch (Exception e) {
      return -1;
    }
  }

  static String formatTime(long time)
  {
    return new SimpleDateFormat(TIME).format(new Date(time));
  }

  //**************************************************************************
  // The market's events, handed to the clients they concern
  //**************************************************************************

  private final Market.Listener events = new Market.Listener()
  {
    @Override
    public void onQuote(Market.Quote q)
    {
      for (Client c : clients) c.quote(q);
    }

    @Override
    public void onOrder(Market.Order o)
    {
      for (Client c : clients)
        if (c.owns(o)) {
          c.order(o);
          if (o.status() != Market.Status.WORKING) c.release(o);
          if (o.status() == Market.Status.FILLED) c.cancelGroup(o);
        }
    }

    @Override
    public void onFill(Market.Execution e)
    {
      Market.Order o = market.order(e.orderId());
      for (Client c : clients) c.fill(e, o);
    }
  };

  //**************************************************************************
  // One client connection
  //**************************************************************************

  private class Client implements Runnable
  {
    final Socket socket;
    final LinkedBlockingQueue<EMessage> out = new LinkedBlockingQueue<>();
    int clientId;
    boolean positions;
    /** Market data and depth subscriptions: request id to symbol. */
    final Map<Integer, String> quotes = new ConcurrentHashMap<>(), depth = new ConcurrentHashMap<>();
    final Set<Integer> depthSent = ConcurrentHashMap.newKeySet();
    final Map<Integer, Boolean> summaries = new ConcurrentHashMap<>();
    /** Orders whose parent (an order of this client) works, by their order id: held until it fills. */
    Map<Integer, Object[]> held = new ConcurrentHashMap<>();
    /** The OCA group of each order that names one, by its order id. */
    Map<Integer, String> groups = new ConcurrentHashMap<>();
    /** The orders of an OCA group another of whose orders filled, by their order id: one that comes (is released) later is cancelled; a new order of the group goes in. */
    Set<Integer> cancelledMembers = ConcurrentHashMap.newKeySet();

    Client(Socket socket) { this.socket = socket; }

    void send(EMessage m) { out.add(m); }

    void close()
    {
      try {
        socket.close();
      }
      catch (IOException e) { }
    }

    @Override
    public void run()
    {
      Thread writer = Plumbing.daemon("ib gateway writer", this::write);
      writer.start();
      try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
        EMessage m;
        while ((m = EMessage.read(in)) != null) {
          try {
            handle(m);
          }
          catch (RuntimeException e) {
            e.printStackTrace();
            send(new EMessage("error").add(-1).add(320).add("Error reading request " + m.name() + ": " + e));
          }
        }
      }
      catch (IOException e) { }
      clients.remove(this);
      writer.interrupt();
      close();
    }

    private void write()
    {
      try (Writer w = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
        while (true) {
          EMessage m = out.take();
          w.write(m.encode());
          w.write('\n');
          if (out.isEmpty()) w.flush();
        }
      }
      catch (IOException | InterruptedException e) {
        close();
      }
    }

    void error(int id, int code, String text)
    {
      send(new EMessage("error").add(id).add(code).add(text));
    }

    void handle(EMessage m)
    {
      switch (m.name()) {
        case "startApi":
          clientId = m.nextInt();
          Object[] k = kept.computeIfAbsent(clientId, id -> new Object[] { held, groups, cancelledMembers });
          held = (Map<Integer, Object[]>)k[0];
          groups = (Map<Integer, String>)k[1];
          cancelledMembers = (Set<Integer>)k[2];
          send(new EMessage("nextValidId").add(nextOrderId()));
          send(new EMessage("managedAccounts").add(String.join(",", accounts)));
          break;
        case "reqCurrentTime": send(new EMessage("currentTime").add(System.currentTimeMillis() / 1000L)); break;
        case "reqManagedAccts": send(new EMessage("managedAccounts").add(String.join(",", accounts))); break;
        // A plain login has no advisor groups, profiles or aliases.
        case "requestFA": send(new EMessage("receiveFA").add(m.nextInt()).add("")); break;
        // Orders placed outside the API (bound to client 0) and the kind of market data: the stand-in has one of each.
        case "reqAutoOpenOrders":
        case "reqMarketDataType": break;
        case "reqContractDetails": {
          int reqId = m.nextInt();
          List<Market.Instrument> l = matches(m.nextContract());
          if (l.isEmpty()) error(reqId, 200, "No security definition has been found for the request");
          else {
            for (Market.Instrument i : l) send(new EMessage("contractDetails").add(reqId).add(details(i)));
            send(new EMessage("contractDetailsEnd").add(reqId));
          }
          break;
        }
        case "reqSecDefOptParams": optionParams(m.nextInt(), m.nextString()); break;
        case "reqMktData": {
          int id = m.nextInt();
          Market.Instrument i = resolve(m.nextContract());
          if (i == null) error(id, 200, "No security definition has been found for the request");
          else synchronized (market) { // the snapshot goes out before the push of a later step, which holds the market
            quotes.put(id, i.symbol());
            Market.Quote q = market.quote(i.symbol());
            if (q != null) quote(id, q);
          }
          break;
        }
        case "cancelMktData": quotes.remove(m.nextInt()); break;
        case "reqMktDepth": {
          int id = m.nextInt();
          Market.Instrument i = resolve(m.nextContract());
          if (i == null) error(id, 200, "No security definition has been found for the request");
          else depth.put(id, i.symbol());
          break;
        }
        case "cancelMktDepth": {
          int id = m.nextInt();
          depth.remove(id);
          depthSent.remove(id);
          break;
        }
        case "reqHistoricalData": history(m); break;
        case "reqHistoricalTicks": ticks(m); break;
        case "reqAccountSummary": {
          int reqId = m.nextInt();
          summaries.put(reqId, true);
          summary(reqId);
          break;
        }
        case "cancelAccountSummary": summaries.remove(m.nextInt()); break;
        case "placeOrder": place(m.nextInt(), m.nextContract(), m.nextOrder()); break;
        case "cancelOrder": {
          int id = m.nextInt();
          Market.Order o = find(clientId, id);
          if (held.remove(id) != null) heldStatus(id, null, "Cancelled");
          else if (o == null) error(id, 135, "Can't find order with id = " + id + ": No such order");
          else if (market.cancel(o.id()) == null) error(id, 161, "Cancel attempted when order is not in a cancellable state: " + o.status());
          break;
        }
        case "reqOpenOrders": openOrders(false); break;
        case "reqAllOpenOrders": openOrders(true); break;
        case "reqPositions":
          positions = true;
          for (String a : accounts)
            for (Market.Position p : market.positions(a)) position(p);
          send(new EMessage("positionEnd"));
          break;
        case "reqExecutions": executions(m.nextInt(), m.nextExecutionFilter()); break;
        default: error(-1, 321, "Unknown request " + m.name());
      }
    }

    /** One chain per exchange and expiry: its expiry and the strikes listed for it. */
    void optionParams(int reqId, String underlying)
    {
      Market.Instrument u = market.instrument(underlying);
      Map<String, TreeSet<Double>> chains = new TreeMap<>();
      for (Market.Instrument i : market.search(underlying, Market.Type.OPTION)) {
        if (!underlying.equalsIgnoreCase(i.underlying()) || i.expiry() == null) continue;
        String key = i.exchange() + "\t" + i.expiry().format(DateTimeFormatter.ofPattern(DATE)) + "\t" + i.pointValue();
        chains.computeIfAbsent(key, k -> new TreeSet<>()).add(i.strike());
      }
      for (Map.Entry<String, TreeSet<Double>> e : chains.entrySet()) {
        String[] key = e.getKey().split("\t");
        EMessage msg = new EMessage("securityDefinitionOptionalParameter").add(reqId).add(key[0]).add(u == null ? 0 : u.id()).add(key[2]).add(1).add(key[1]);
        msg.add(e.getValue().size());
        for (Double s : e.getValue()) msg.add(s);
        send(msg);
      }
      send(new EMessage("securityDefinitionOptionalParameterEnd").add(reqId));
    }

    void history(EMessage m)
    {
      int reqId = m.nextInt();
      Market.Instrument i = resolve(m.nextContract());
      String end = m.nextString(), duration = m.nextString(), barSize = m.nextString();
      if (i == null) {
        error(reqId, 200, "No security definition has been found for the request");
        return;
      }
      long to = blank(end) ? System.currentTimeMillis() : parseTime(end, TIME);
      String[] d = duration.trim().split(" +");
      String[] b = barSize.trim().split(" +");
      if (to < 0 || d.length != 2 || b.length != 2) {
        error(reqId, 321, "Error validating request: end '" + end + "', duration '" + duration + "', bar size '" + barSize + "'");
        return;
      }
      long unit = d[1].startsWith("S") ? 1000L : d[1].startsWith("D") ? 86400000L : d[1].startsWith("W") ? 604800000L : d[1].startsWith("M") ? 2678400000L : 31557600000L;
      long from = to - Long.parseLong(d[0]) * unit;
      int count = Integer.parseInt(b[0]);
      Market.Unit u = b[1].startsWith("min") ? Market.Unit.MINUTE : b[1].startsWith("hour") ? Market.Unit.HOUR : b[1].startsWith("day") ? Market.Unit.DAY
          : b[1].startsWith("week") ? Market.Unit.WEEK : Market.Unit.MONTH;
      List<Market.Bar> bars = market.bars(i.symbol(), u, count, from, to);
      if (bars.isEmpty()) {
        error(reqId, 162, "Historical Market Data Service error message:HMDS query returned no data: " + i.symbol());
        return;
      }
      for (Market.Bar x : bars)
        send(new EMessage("historicalData").add(reqId).add(new Bar(String.valueOf(x.time() / 1000L), x.open(), x.high(), x.low(), x.close(), x.volume())));
      send(new EMessage("historicalDataEnd").add(reqId).add(formatTime(from)).add(formatTime(to)));
    }

    /** The last trades up to the end; for BID_ASK the quote around each (a tick either side, as the market quotes). */
    void ticks(EMessage m)
    {
      int reqId = m.nextInt();
      Market.Instrument i = resolve(m.nextContract());
      m.nextString();
      String end = m.nextString();
      int n = m.nextInt();
      boolean quotes = "BID_ASK".equals(m.nextString());
      if (i == null) {
        error(reqId, 200, "No security definition has been found for the request");
        return;
      }
      // The end names a second; its trades all go out, as every tick is stamped with its second.
      long to = blank(end) ? System.currentTimeMillis() : parseTime(end, "yyyyMMdd HH:mm:ss") + 999;
      List<Market.Trade> trades = market.trades(i.symbol(), 0, to);
      trades = trades.subList(Math.max(0, trades.size() - n), trades.size());
      EMessage msg = new EMessage(quotes ? "historicalTicksBidAsk" : "historicalTicksLast").add(reqId).add(true).add(trades.size());
      for (Market.Trade t : trades) {
        double tick = i.tickSize();
        msg.add(quotes ? new HistoricalTick(t.time() / 1000L, 0, 0, t.price() - tick, t.size(), t.price() + tick, t.size())
            : new HistoricalTick(t.time() / 1000L, t.price(), t.size(), 0, 0, 0, 0));
      }
      send(msg);
    }

    void quote(Market.Quote q)
    {
      for (Map.Entry<Integer, String> e : quotes.entrySet())
        if (e.getValue().equals(q.symbol())) quote(e.getKey(), q);
      for (Map.Entry<Integer, String> e : depth.entrySet())
        if (e.getValue().equals(q.symbol())) depth(e.getKey(), q);
    }

    void quote(int id, Market.Quote q)
    {
      price(id, TickType.BID, q.bid());
      size(id, TickType.BID_SIZE, q.bidSize());
      price(id, TickType.ASK, q.ask());
      size(id, TickType.ASK_SIZE, q.askSize());
      price(id, TickType.OPEN, q.open());
      price(id, TickType.HIGH, q.high());
      price(id, TickType.LOW, q.low());
      price(id, TickType.CLOSE, q.prevClose());
      size(id, TickType.VOLUME, q.volume());
      // A trade's size and time first, then its price.
      size(id, TickType.LAST_SIZE, q.lastSize());
      send(new EMessage("tickString").add(id).add(TickType.LAST_TIMESTAMP).add(q.time() / 1000L));
      price(id, TickType.LAST, q.last());
    }

    void price(int id, TickType field, double price) { send(new EMessage("tickPrice").add(id).add(field).add(price)); }
    void size(int id, TickType field, long size) { send(new EMessage("tickSize").add(id).add(field).add(size)); }

    /** Every row of both sides: inserted the first time, updated after. */
    void depth(int id, Market.Quote q)
    {
      int op = depthSent.add(id) ? 0 : 1;
      for (int p = 0; p < q.asks().size(); p++)
        send(new EMessage("updateMktDepth").add(id).add(p).add(op).add(0).add(q.asks().get(p).price()).add(q.asks().get(p).size()));
      for (int p = 0; p < q.bids().size(); p++)
        send(new EMessage("updateMktDepth").add(id).add(p).add(op).add(1).add(q.bids().get(p).price()).add(q.bids().get(p).size()));
    }

    void summary(int reqId)
    {
      for (String a : accounts) {
        Market.Account acct = market.account(a);
        if (acct == null) continue;
        summaryValue(reqId, acct, "CashBalance", acct.cash());
        summaryValue(reqId, acct, "NetLiquidationByCurrency", acct.equity());
        summaryValue(reqId, acct, "RealizedPnL", acct.realizedPnl());
        summaryValue(reqId, acct, "UnrealizedPnL", acct.openPnl());
      }
      send(new EMessage("accountSummaryEnd").add(reqId));
    }

    void summaryValue(int reqId, Market.Account acct, String tag, double value)
    {
      send(new EMessage("accountSummary").add(reqId).add(acct.id()).add(tag).add(value).add(acct.currency()));
    }

    // Orders

    int nextOrderId()
    {
      int next = 1;
      for (String a : accounts)
        for (Market.Order o : market.orders(a)) {
          int[] key = key(o);
          if (key != null && key[0] == clientId) next = Math.max(next, key[1] + 1);
        }
      for (int id : held.keySet()) next = Math.max(next, id + 1);
      return next;
    }

    /** The client id and order id an order was placed under, from its tag; null for another front end's. */
    int[] key(Market.Order o)
    {
      String[] t = o.tag() == null ? new String[0] : o.tag().split(":");
      if (t.length != 2) return null;
      return new int[] { Integer.parseInt(t[0]), Integer.parseInt(t[1]) };
    }

    boolean owns(Market.Order o)
    {
      int[] key = key(o);
      return key != null && key[0] == clientId;
    }

    Market.Order find(int client, int orderId)
    {
      for (String a : accounts)
        for (Market.Order o : market.orders(a)) {
          int[] key = key(o);
          if (key != null && key[0] == client && key[1] == orderId) return o;
        }
      return null;
    }

    void place(int id, Contract c, Order order)
    {
      if (cancelledMembers.contains(id)) {
        heldStatus(id, null, "Cancelled");
        return;
      }
      if (!blank(order.ocaGroup())) groups.put(id, order.ocaGroup());
      Market.Order parent = order.parentId() == 0 ? null : find(clientId, order.parentId());
      if (held.containsKey(id) || parent != null && parent.status() == Market.Status.WORKING) {
        held.put(id, new Object[] { c, order });
        heldStatus(id, order, "PreSubmitted");
        return;
      }
      Market.Order old = find(clientId, id);
      if (old != null) {
        if (old.status() != Market.Status.WORKING) error(id, 104, "Can't modify a filled order");
        else if (market.modify(old.id(), order.totalQuantity(), order.lmtPrice(), old.type() == Market.OrderType.TRAILING_STOP ? 0 : order.auxPrice()) == null)
          error(id, 103, "Duplicate order id");
        return;
      }
      Market.Instrument i = resolve(c);
      Market.OrderType type = "MKT".equals(order.orderType()) ? Market.OrderType.MARKET : "LMT".equals(order.orderType()) ? Market.OrderType.LIMIT
          : "STP".equals(order.orderType()) ? Market.OrderType.STOP : "STPLMT".equals(order.orderType()) ? Market.OrderType.STOP_LIMIT
          : "TRAIL".equals(order.orderType()) ? Market.OrderType.TRAILING_STOP : null;
      String account = blank(order.account()) && !accounts.isEmpty() ? accounts.get(0) : order.account();
      if (i == null) error(id, 200, "No security definition has been found for the request");
      else if (type == null) error(id, 201, "Order rejected - reason: the order type " + order.orderType() + " is not supported");
      else if (!accounts.contains(account)) error(id, 201, "Order rejected - reason: unknown account " + account);
      else {
        Market.Side side = "BUY".equals(order.action()) ? Market.Side.BUY : Market.Side.SELL;
        Market.Tif tif = "GTC".equals(order.tif()) ? Market.Tif.GTC : Market.Tif.DAY;
        // a trailing stop's auxPrice is its trailing amount
        boolean trail = type == Market.OrderType.TRAILING_STOP;
        Market.Order placed = market.place(account, i.symbol(), side, type, order.totalQuantity(), order.lmtPrice(), trail ? 0 : order.auxPrice(),
            trail ? order.auxPrice() : 0, tif, clientId + ":" + id);
        // its group's other order filled while it was placed
        if (cancelledMembers.contains(id)) market.cancel(placed.id());
      }
    }

    /** A held order's state (an order null: its status only). */
    void heldStatus(int id, Order order, String status)
    {
      if (order != null) send(new EMessage("openOrder").add(id).add((Contract)held.get(id)[0]).add(order).add(status));
      send(new EMessage("orderStatus").add(id).add(status).add(0).add(order == null ? 0 : order.totalQuantity()).add(0).add(0)
          .add(order == null ? 0 : order.parentId()).add(0).add(clientId));
    }

    /** The parent done: its held orders go to the market when it filled, else they are cancelled. */
    void release(Market.Order parent)
    {
      int[] key = key(parent);
      for (Map.Entry<Integer, Object[]> e : held.entrySet())
        if (((Order)e.getValue()[1]).parentId() == key[1] && held.remove(e.getKey()) != null) {
          if (parent.status() != Market.Status.FILLED) heldStatus(e.getKey(), null, "Cancelled");
          else Plumbing.daemon("ib gateway child", () -> place(e.getKey(), (Contract)e.getValue()[0], (Order)e.getValue()[1])).start();
        }
    }

    /** An order of an OCA group filled: the group's other orders, working, held or released after it, are cancelled. */
    void cancelGroup(Market.Order filled)
    {
      String group = groups.remove(key(filled)[1]);
      for (Map.Entry<Integer, String> e : groups.entrySet())
        if (e.getValue().equals(group) && groups.remove(e.getKey()) != null) {
          cancelledMembers.add(e.getKey());
          if (held.remove(e.getKey()) != null) heldStatus(e.getKey(), null, "Cancelled");
          Market.Order o = find(clientId, e.getKey());
          if (o != null) Plumbing.daemon("ib gateway oca", () -> market.cancel(o.id())).start();
        }
    }

    void openOrders(boolean all)
    {
      for (Map.Entry<Integer, Object[]> e : held.entrySet()) heldStatus(e.getKey(), (Order)e.getValue()[1], "PreSubmitted");
      for (String a : accounts)
        for (Market.Order o : market.orders(a))
          if (o.status() == Market.Status.WORKING && (all || owns(o))) order(o);
      send(new EMessage("openOrderEnd"));
    }

    /** An order's state: openOrder and orderStatus, and the reason of a reject. */
    void order(Market.Order o)
    {
      int[] key = key(o);
      Market.Instrument i = market.instrument(o.symbol());
      if (key == null || i == null) return;
      String status = o.status() == Market.Status.WORKING ? "Submitted" : o.status() == Market.Status.FILLED ? "Filled"
          : o.status() == Market.Status.CANCELLED ? "Cancelled" : "Inactive";
      if (o.status() == Market.Status.REJECTED) error(key[1], 201, "Order rejected - reason: " + o.reason());
      Order order = new Order();
      order.orderId(key[1]);
      order.clientId(key[0]);
      order.permId(Integer.parseInt(o.id()));
      order.account(o.account());
      order.action(o.side().name());
      order.totalQuantity(o.quantity());
      order.orderType(o.type() == Market.OrderType.MARKET ? "MKT" : o.type() == Market.OrderType.LIMIT ? "LMT" : o.type() == Market.OrderType.STOP ? "STP"
          : o.type() == Market.OrderType.TRAILING_STOP ? "TRAIL" : "STPLMT");
      order.lmtPrice(o.limitPrice());
      order.auxPrice(o.type() == Market.OrderType.TRAILING_STOP ? o.trail() : o.stopPrice());
      order.tif(o.tif().name());
      send(new EMessage("openOrder").add(key[1]).add(contract(i)).add(order).add(status));
      boolean filled = o.status() == Market.Status.FILLED;
      send(new EMessage("orderStatus").add(key[1]).add(status).add(filled ? o.quantity() : 0).add(filled ? 0 : o.quantity()).add(o.fillPrice())
          .add(o.id()).add(0).add(o.fillPrice()).add(key[0]));
    }

    void fill(Market.Execution e, Market.Order o)
    {
      if (!accounts.contains(e.account())) return;
      if (o != null && owns(o)) send(new EMessage("execDetails").add(-1).add(contract(market.instrument(e.symbol()))).add(execution(e, o)));
      if (positions)
        for (Market.Position p : market.positions(e.account()))
          if (p.symbol().equals(e.symbol())) position(p);
      for (Integer reqId : summaries.keySet()) summary(reqId);
    }

    Execution execution(Market.Execution e, Market.Order o)
    {
      Execution x = new Execution();
      int[] key = o == null ? null : key(o);
      x.execId(e.id());
      x.orderId(key == null ? 0 : key[1]);
      x.clientId(key == null ? 0 : key[0]);
      x.permId(Integer.parseInt(e.orderId()));
      x.time(formatTime(e.time()));
      x.acctNumber(e.account());
      x.side(e.side() == Market.Side.BUY ? "BOT" : "SLD");
      x.shares(e.quantity());
      x.price(e.price());
      x.cumQty(e.quantity());
      x.avgPrice(e.price());
      return x;
    }

    void position(Market.Position p)
    {
      Market.Instrument i = market.instrument(p.symbol());
      if (i != null) send(new EMessage("position").add(p.account()).add(contract(i)).add(p.quantity()).add(p.averagePrice()));
    }

    void executions(int reqId, ExecutionFilter f)
    {
      long since = blank(f.time()) ? 0 : parseTime(f.time(), TIME);
      Set<String> accts = new LinkedHashSet<>(blank(f.acctCode()) ? accounts : List.of(f.acctCode()));
      for (String a : accts) {
        if (!accounts.contains(a)) continue;
        for (Market.Execution e : market.executions(a)) {
          Market.Order o = market.order(e.orderId());
          int[] key = o == null ? null : key(o);
          if (e.time() < since || f.clientId() != 0 && (key == null || key[0] != f.clientId())) continue;
          send(new EMessage("execDetails").add(reqId).add(contract(market.instrument(e.symbol()))).add(execution(e, o)));
        }
      }
      send(new EMessage("execDetailsEnd").add(reqId));
    }
  }
}
