package com.melsanex.platform.service.rithmic.api;

import com.melsanex.common.MWException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the R|API's REngine, the engine of the native trading library the Rithmic connector
 * was written against, which no registry serves. This one is a pure-Java client of the Rithmic
 * stand-in server (stubs/standin/RithmicServer): every call is a line sent over one socket, and
 * what the server sends is handed to the callbacks, in the order it came, on one thread for each of
 * the engine's parts: market data and reference data, orders, P&L, history. So a callback of one
 * part may wait for an answer of another (an order's line looks up its instrument).
 *
 * The wire, both ways: UTF-8 lines, one message a line; its name, then its fields as key=value,
 * each after a tab; in a value a backslash, tab or line break is written \\, \t, \n. A list comes
 * as its items first, each a line whose name starts with '+' and carries the list's req, then the
 * line that ends the list, with the same req.
 *
 * Engine to server: login user password | logout | accounts | exchanges | routes | account
 * account | route fcm ib | search req exchange text | refdata exchange symbol | options and
 * underlying req exchange symbol expiry | increments exchange symbol | subscribe exchange symbol
 * depth | unsubscribe exchange symbol | book exchange symbol | minutes, days and ticks req
 * exchange symbol from to | order account route exchange symbol side type qty price stop tif tag |
 * cancel account order | modify account exchange symbol order price stop qty | openorders
 * account req | allorders and executions account req from to | pnl account req.
 *
 * Server to engine: login ok [message code] | +account, accounts | exchanges list | +route,
 * routes | route | refdata | +ref, search req | +ref, options and underlying req exchanges
 * expirations symbols | +incr, increments exchange symbol | bid, ask, trade, volume, open, high,
 * low, close exchange symbol price size time | depth exchange symbol side price size | +level,
 * book exchange symbol | +bar, bars req code | line | report kind | +line, openorders and
 * allorders req | +fill, executions req | +pnl, pnlreplay req | pnl. Records carry the fields of
 * the classes of this package under the same names.
 */
public class REngine {
  public static final int SIMULATED = 0;
  public static final int SIMULATED_AGG = 1;
  public static final int PAPER_TRADING = 2;
  public static final int ZEN_FIRE_AGG = 3;
  public static final int ZEN_FIRE_NON_AGG = 4;
  public static final int RITHMIC01_AGG = 5;
  public static final int RITHMIC01_NON_AGG = 6;
  public static final int MES_CAPITAL = 7;
  public static final int TOP_STEP_CHICAGO = 8;
  public static final int TOP_STEP_EUROPE = 9;
  public static final int TOP_STEP_SINGAPORE = 10;
  public static final int TOP_STEP_TOKYO = 11;

  /** Every environment is served by the stand-in on this machine, unless setServer names another. */
  public static final String DEFAULT_SERVER = "localhost:8745";

  private static final Map<String, Integer> QUOTE_TYPES = new HashMap<>();
  static {
    QUOTE_TYPES.put("bid", 1);
    QUOTE_TYPES.put("ask", 3);
    QUOTE_TYPES.put("open", 4);
    QUOTE_TYPES.put("high", 5);
    QUOTE_TYPES.put("low", 6);
    QUOTE_TYPES.put("close", 7);
    QUOTE_TYPES.put("volume", 9);
    QUOTE_TYPES.put("trade", 11);
  }

  private String server = DEFAULT_SERVER;
  private AdmCallbacks adm;
  private RCallbacks callbacks;
  private Socket socket;
  private PrintWriter out;
  private volatile boolean closing;
  private int requestCounter = 0;
  private final Map<String, Integer> symbolIds = new HashMap<>();
  private final Map<String, Integer> exchangeIds = new HashMap<>();
  private final Map<String, List<Map<String, String>>> items = new HashMap<>();
  private final Map<String, ExecutorService> parts = new HashMap<>();

  /** The server as host:port; a value without a port (an environment name) leaves the default. */
  public void setServer(String server) {
    if (server != null && server.indexOf(':') > 0) this.server = server.trim();
  }

  public void createInstance(int env, String installDir, String logPath, String user, String appName, String appVersion, AdmCallbacks adm, RCallbacks callbacks, boolean b) {
    this.adm = adm;
    this.callbacks = callbacks;
  }

  /**
   * Connects and logs in. The answer comes as alerts: ready on the market data (1) and trading (2)
   * connections, or login failed.
   */
  public void login(int env, String user, String password) throws MWException {
    if (callbacks == null) throw new MWException("REngine::login() createInstance was not called");
    try {
      int colon = server.lastIndexOf(':');
      Socket s = new Socket();
      s.connect(new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))), 10000);
      socket = s;
      out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
      closing = false;
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      Thread reader = new Thread(() -> read(s, in), "R|API reader");
      reader.setDaemon(true);
      reader.start();
    }
    catch (IOException | RuntimeException ex) {
      alert(5, 1, "Unable to connect to " + server + ": " + ex.getMessage(), "connect");
      return;
    }
    send("login", "user", user, "password", password);
  }

  public void logout() {
    // Closing first: the server ends the connection on logout, which is then no loss.
    closing = true;
    send("logout");
  }

  public void destroy() {
    closing = true;
    try {
      if (socket != null) socket.close();
    }
    catch (IOException ex) {
    }
    socket = null;
    out = null;
    synchronized (this) {
      for (ExecutorService part : parts.values()) part.shutdown();
      parts.clear();
    }
  }

  public void getAccounts() { send("accounts"); }
  public void listExchanges() { send("exchanges"); }
  public void listTradeRoutes() { send("routes"); }
  public void subscribeAccount(String account) { send("account", "account", account); }
  public void subscribeTradeRoute(String fcmId, String ibId) { send("route", "fcm", fcmId, "ib", ibId); }

  public void searchInstrument(String req, String exchange, String text) { send("search", "req", req, "exchange", exchange, "text", text); }
  public void getRefData(String exchange, String symbol) { send("refdata", "exchange", exchange, "symbol", symbol); }
  public void getOptionList(String exchange, String symbol, String expiry, String req) { send("options", "req", req, "exchange", exchange, "symbol", symbol, "expiry", expiry); }
  public void getInstrumentByUnderlying(String symbol, String exchange, String expiry, String req) { send("underlying", "req", req, "exchange", exchange, "symbol", symbol, "expiry", expiry); }
  public void getPriceIncrInfo(String exchange, String symbol) { send("increments", "exchange", exchange, "symbol", symbol); }

  /** Quotes of the symbol are handed on under this id. */
  public synchronized void mapSymbol(String symbol, int id) { symbolIds.put(symbol, id); }
  public synchronized void mapExchange(String exchange, int id) { exchangeIds.put(exchange, id); }

  public void subscribe(String exchange, String symbol, boolean depth) { send("subscribe", "exchange", exchange, "symbol", symbol, "depth", depth ? "1" : "0"); }
  public void unsubscribe(String exchange, String symbol) { send("unsubscribe", "exchange", exchange, "symbol", symbol); }
  public void rebuildBook(String exchange, String symbol) { send("book", "exchange", exchange, "symbol", symbol); }

  public void replayMinuteBars(String exchange, String symbol, int from, int to, String req) { send("minutes", "req", req, "exchange", exchange, "symbol", symbol, "from", "" + from, "to", "" + to); }
  /** From and to are yyyyMMdd. */
  public void replayDailyBars(String exchange, String symbol, String from, String to, String req) { send("days", "req", req, "exchange", exchange, "symbol", symbol, "from", from, "to", to); }
  public void replayTicks(String exchange, String symbol, int from, int to, String req) { send("ticks", "req", req, "exchange", exchange, "symbol", symbol, "from", "" + from, "to", "" + to); }

  public void marketOrder(String account, String route, String exchange, String symbol, String side, int qty, String tif, String tag) throws MWException {
    order(account, route, exchange, symbol, side, "MKT", qty, 0, 0, tif, tag);
  }
  public void limitOrder(String account, String route, String exchange, String symbol, String side, double price, int qty, String tif, String tag) throws MWException {
    order(account, route, exchange, symbol, side, "LMT", qty, price, 0, tif, tag);
  }
  public void stopOrder(String account, String route, String exchange, String symbol, String side, double stop, int qty, String tif, String tag) throws MWException {
    order(account, route, exchange, symbol, side, "STP", qty, 0, stop, tif, tag);
  }
  public void stopLimitOrder(String account, String route, String exchange, String symbol, String side, double price, double stop, int qty, String tif, String tag) throws MWException {
    order(account, route, exchange, symbol, side, "STPLMT", qty, price, stop, tif, tag);
  }

  private void order(String account, String route, String exchange, String symbol, String side, String type, int qty, double price, double stop, String tif, String tag) throws MWException {
    checkConnected();
    send("order", "account", account, "route", route, "exchange", exchange, "symbol", symbol, "side", side, "type", type,
        "qty", "" + qty, "price", "" + price, "stop", "" + stop, "tif", tif, "tag", tag);
  }

  public void cancelOrder(String account, String orderNum) throws MWException {
    checkConnected();
    send("cancel", "account", account, "order", orderNum);
  }
  public void modifyLimitOrder(String account, String exchange, String symbol, String orderNum, double price, int qty) throws MWException {
    modify(account, exchange, symbol, orderNum, price, 0, qty);
  }
  public void modifyStopOrder(String account, String exchange, String symbol, String orderNum, double stop, int qty) throws MWException {
    modify(account, exchange, symbol, orderNum, 0, stop, qty);
  }
  public void modifyStopLimitOrder(String account, String exchange, String symbol, String orderNum, double price, double stop, int qty) throws MWException {
    modify(account, exchange, symbol, orderNum, price, stop, qty);
  }
  private void modify(String account, String exchange, String symbol, String orderNum, double price, double stop, int qty) throws MWException {
    checkConnected();
    send("modify", "account", account, "exchange", exchange, "symbol", symbol, "order", orderNum, "price", "" + price, "stop", "" + stop, "qty", "" + qty);
  }

  public void replayOpenOrders(String account) throws MWException {
    checkConnected();
    send("openorders", "account", account, "req", nextReq());
  }
  public void replayAllOrders(String account, int from, int to) throws MWException {
    checkConnected();
    send("allorders", "account", account, "req", nextReq(), "from", "" + from, "to", "" + to);
  }
  public void replayExecutions(String account, int from, int to) throws MWException {
    checkConnected();
    send("executions", "account", account, "req", nextReq(), "from", "" + from, "to", "" + to);
  }
  public void replayPnl(String account) throws MWException {
    checkConnected();
    send("pnl", "account", account, "req", nextReq());
  }

  private synchronized String nextReq() { return "R" + (++requestCounter); }

  private void checkConnected() throws MWException {
    if (out == null) throw new MWException("REngine: not connected to " + server);
  }

  private void send(String name, String... fields) {
    StringBuilder b = new StringBuilder(name);
    for (int i = 0; i + 1 < fields.length; i += 2) {
      if (fields[i + 1] == null) continue;
      b.append('\t').append(fields[i]).append('=').append(escape(fields[i + 1]));
    }
    synchronized (this) {
      if (out == null) return;
      out.print(b.append('\n'));
      out.flush();
    }
  }

  public static String escape(String s) {
    return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
  }

  public static String unescape(String s) {
    if (s.indexOf('\\') < 0) return s;
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length()) {
        c = s.charAt(++i);
        b.append(c == 't' ? '\t' : c == 'n' ? '\n' : c);
      }
      else b.append(c);
    }
    return b.toString();
  }

  /** The fields of a line's words after its name (key=value, the value unescaped). */
  public static Map<String, String> fields(String[] words) {
    Map<String, String> f = new LinkedHashMap<>();
    for (int i = 1; i < words.length; i++) {
      int eq = words[i].indexOf('=');
      if (eq > 0) f.put(words[i].substring(0, eq), unescape(words[i].substring(eq + 1)));
    }
    return f;
  }

  private void read(Socket s, BufferedReader in) {
    try {
      String line;
      while ((line = in.readLine()) != null) {
        String[] words = line.split("\t");
        Map<String, String> f = fields(words);
        try {
          if (words[0].startsWith("+")) items.computeIfAbsent(f.get("req"), k -> new ArrayList<>()).add(f);
          else {
            String name = words[0];
            List<Map<String, String>> list = items.remove(f.get("req"));
            part(name).execute(() -> {
              try {
                dispatch(name, f, list);
              }
              catch (RuntimeException ex) {
                ex.printStackTrace();
              }
            });
          }
        }
        catch (RuntimeException ex) {
          ex.printStackTrace();
        }
      }
    }
    catch (IOException ex) {
    }
    // A connection the engine did not close itself was lost.
    if (!closing && socket == s) {
      alert(7, 1, "Connection closed", "");
      alert(7, 2, "Connection closed", "");
    }
  }

  private synchronized ExecutorService part(String name) {
    String part = name.equals("bars") ? "history" : name.startsWith("pnl") ? "P&L"
        : List.of("line", "report", "openorders", "allorders", "executions").contains(name) ? "orders" : "market data";
    return parts.computeIfAbsent(part, k -> Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "R|API " + k);
      t.setDaemon(true);
      return t;
    }));
  }

  private void alert(int type, int connectionId, String message, String code) {
    RAlertInfo info = new RAlertInfo();
    info.type = type;
    info.connectionId = connectionId;
    info.message = message;
    info.codeStr = code;
    if (adm != null) adm.onAlert(info);
  }

  private void dispatch(String name, Map<String, String> f, List<Map<String, String>> list) {
    if (list == null) list = new ArrayList<>();
    String req = f.get("req");
    Integer type = QUOTE_TYPES.get(name);
    if (type != null || name.equals("depth")) {
      Integer symbolId, exchangeId;
      synchronized (this) {
        symbolId = symbolIds.get(f.get("symbol"));
        exchangeId = exchangeIds.get(f.get("exchange"));
      }
      if (symbolId == null) return;
      if (type == null) type = "A".equals(f.get("side")) ? 2 : 0;
      long time = num(f.get("time"));
      callbacks.onQuote(type, 0, 0, symbolId, exchangeId == null ? 0 : exchangeId, dbl(f.get("price")), (int) num(f.get("size")), 0,
          (int) (time / 1000), (int) (time % 1000) * 1000);
      return;
    }
    switch (name) {
      case "login":
        if ("1".equals(f.get("ok"))) {
          alert(4, 1, "Login complete", "");
          alert(4, 2, "Login complete", "");
        }
        else alert(5, 1, f.get("message"), f.get("code"));
        break;
      case "accounts": callbacks.onAccountList(records(list, RAccount.class)); break;
      case "exchanges": callbacks.onExchangeList(texts(f.get("list"))); break;
      case "routes": callbacks.onTradeRouteList(records(list, RTradeRoute.class)); break;
      case "route": callbacks.onTradeRoute(record(f, RTradeRoute.class)); break;
      case "refdata": callbacks.onRefData(record(f, RRefData.class)); break;
      case "search": callbacks.onSearch(req, records(list, RRefData.class)); break;
      case "options":
        callbacks.onOptionList(req, records(list, RRefData.class), texts(f.get("exchanges")), texts(f.get("expirations")), texts(f.get("symbols")));
        break;
      case "underlying":
        callbacks.onInstrumentByUnderlying(req, records(list, RRefData.class), texts(f.get("exchanges")), texts(f.get("expirations")), texts(f.get("symbols")));
        break;
      case "increments": callbacks.onPriceIncrUpdate(f.get("exchange"), f.get("symbol"), records(list, RPriceIncr.class)); break;
      case "book": callbacks.onLimitOrderBook(book(f, list)); break;
      case "bars":
        for (Map<String, String> bar : list) {
          callbacks.onBar(req, bar.get("date"), (int) num(bar.get("seconds")), (int) num(bar.get("usecs")), dbl(bar.get("open")), dbl(bar.get("high")),
              dbl(bar.get("low")), dbl(bar.get("close")), (int) num(bar.get("volume")));
        }
        callbacks.onBarEnd(req, (int) num(f.get("code")));
        break;
      case "line": callbacks.onLineUpdate(record(f, RLineInfo.class)); break;
      case "openorders": callbacks.onOpenOrderReplay(records(list, RLineInfo.class)); break;
      case "allorders": callbacks.onOrderReplay(records(list, RLineInfo.class)); break;
      case "executions": callbacks.onExecutionReplay(records(list, ROrderFillReport.class)); break;
      case "pnlreplay": callbacks.onPnlReplay(records(list, RPnlInfo.class)); break;
      case "pnl": callbacks.onPnlUpdate(record(f, RPnlInfo.class)); break;
      case "report": report(f); break;
    }
  }

  private void report(Map<String, String> f) {
    switch (String.valueOf(f.get("kind"))) {
      case "status": callbacks.onStatusReport(record(f, ROrderStatusReport.class)); break;
      case "fill": callbacks.onFillReport(record(f, ROrderFillReport.class)); break;
      case "cancel": callbacks.onCancelReport(record(f, ROrderCancelReport.class)); break;
      case "modify": callbacks.onModifyReport(record(f, ROrderModifyReport.class)); break;
      case "reject": callbacks.onRejectReport(record(f, ROrderRejectReport.class)); break;
      case "failure": callbacks.onFailureReport(record(f, ROrderFailureReport.class)); break;
      case "notmodified": callbacks.onNotModifiedReport(record(f, ROrderNotModifiedReport.class)); break;
      case "notcancelled": callbacks.onOrderNotCancelled(record(f, ROrderNotCancelledReport.class)); break;
      case "trigger": callbacks.onTriggerReport(record(f, ROrderTriggerReport.class)); break;
      default: callbacks.onOtherReport(record(f, ROrderReport.class)); break;
    }
  }

  private static RLimitOrderBook book(Map<String, String> f, List<Map<String, String>> levels) {
    List<Map<String, String>> bids = new ArrayList<>(), asks = new ArrayList<>();
    for (Map<String, String> level : levels) ("A".equals(level.get("side")) ? asks : bids).add(level);
    RLimitOrderBook book = new RLimitOrderBook();
    book.symbol = f.get("symbol");
    book.exchange = f.get("exchange");
    book.bidPrices = new double[bids.size()];
    book.bidSizes = new int[bids.size()];
    for (int i = 0; i < bids.size(); i++) {
      book.bidPrices[i] = dbl(bids.get(i).get("price"));
      book.bidSizes[i] = (int) num(bids.get(i).get("size"));
    }
    book.askPrices = new double[asks.size()];
    book.askSizes = new int[asks.size()];
    for (int i = 0; i < asks.size(); i++) {
      book.askPrices[i] = dbl(asks.get(i).get("price"));
      book.askSizes[i] = (int) num(asks.get(i).get("size"));
    }
    return book;
  }

  /** The fields of a record, by the names of the class's public fields. */
  private static <T> T record(Map<String, String> f, Class<T> type) {
    try {
      T obj = type.getDeclaredConstructor().newInstance();
      for (Field field : type.getFields()) {
        String v = f.get(field.getName());
        if (v == null || v.isEmpty()) continue;
        Class<?> t = field.getType();
        if (t == String.class) field.set(obj, v);
        else if (t == int.class) field.setInt(obj, (int) num(v));
        else if (t == long.class) field.setLong(obj, num(v));
        else if (t == double.class) field.setDouble(obj, dbl(v));
      }
      return obj;
    }
    catch (ReflectiveOperationException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T[] records(List<Map<String, String>> list, Class<T> type) {
    T[] ret = (T[]) Array.newInstance(type, list.size());
    for (int i = 0; i < ret.length; i++) ret[i] = record(list.get(i), type);
    return ret;
  }

  private static String[] texts(String list) {
    return list == null || list.isEmpty() ? new String[0] : list.split(",");
  }

  private static long num(String v) {
    return v == null || v.isEmpty() ? 0 : Math.round(Double.parseDouble(v));
  }

  private static double dbl(String v) {
    return v == null || v.isEmpty() ? 0 : Double.parseDouble(v);
  }
}
