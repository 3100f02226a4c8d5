/*
 * Connects the trading platform to a broker's REST trading API and its streaming push server, and
 * converts between the platform's order, position, account, bar and tick types and the API's JSON.
 * connectWith must run first: it opens a session whose token every later REST call sends as a
 * header and the push login uses as its password, then subscribes to the order and margin streams
 * and schedules a refresh. Placing, changing and cancelling build JSON with buildOrderJson, check
 * replies with extractError2 and apply them with applyOrderUpdate, while parseOrder rebuilds
 * orders, their IfDone exits and their OCO partners from server records. While a symbol is being
 * placed it sits in pendingSymbols, and orders recorded in pushedWhilePlacing for that symbol are
 * loaded once the last placing of it ends. The history methods page backwards through the bar and
 * tick endpoints and merge separate BID and ASK replies by timestamp.
 */
package cityindex;

import com.lightstreamer.ls_client.ConnectionInfo;
import com.lightstreamer.ls_proxy.Item;
import com.lightstreamer.ls_proxy.LSProxy;
import com.lightstreamer.ls_proxy.ProxyInfo;
import com.lightstreamer.ls_proxy.PushErrorListener;
import com.lightstreamer.ls_proxy.PushStatusListener;
import com.lightstreamer.ls_proxy.UpdateListener;
import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.BrokerService;
import com.melsanex.platform.service.Credentials;
import com.melsanex.platform.service.TickType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.HttpClient2;
import net.HttpResponse2;

import lombok.SneakyThrows;

import com.melsanex.platform.databean.Bar2;
import com.melsanex.platform.databean.IBar;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TickFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import task.AsyncTask;

public class CityIndexService extends BrokerService {
  /**
   * Base of the REST API; post and get pass it with its path to serverUrl and append each
   * endpoint, such as order/cancel or market/<id>/barhistorybetween, to the result.
   */
  private static final String apiBaseUrl = "https://ciapi.cityindex.com/TradingAPI/";
  /**
   * Base of the streaming push server; connectWith passes it to serverUrl with the path "/" to get
   * the push connection URL.
   */
  private static final String pushServerUrl = "https://push.cityindex.com/";

  /**
   * Re-entry guards: onReset, loadOrdersAndPositions and resetOrders each return at once while
   * their own flag is set, and each clears its flag in a finally block so that a failed load does
   * not block the next one.
   */
  private boolean tradeHistoryLoading = false;
  private boolean positionsLoading = false;
  private boolean ordersLoading = false;

  /**
   * Holds the price items subscribed in fireAllUpdates, keyed "PRICE." plus the instrument's
   * service id, so that an item key maps back to its ticker.
   */
  Map<String, LiveTicker> tickersByKey = Collections.synchronizedMap(new HashMap<>());
  /**
   * Holds the latest quote for each market service id. buildOrderJson sends that quote's bid,
   * offer and audit id with each order, and falls back to the ticker's prices when the market has
   * no entry.
   */
  Map<String, Quote2> quotesByServiceId = Collections.synchronizedMap(new HashMap<>());
  /**
   * Holds the symbols that have a placing in flight. It is a list rather than a set, so two
   * concurrent placings of one symbol add it twice and each removes only one occurrence, which
   * keeps contains true until both have ended. Access is synchronized on the list itself, and the
   * same lock guards lastPlaced and pushedWhilePlacing in loadPushedWhilePlacing and loadPushed.
   */
  List<String> pendingSymbols = new ArrayList<>();
  /** The orders pushed while their symbol was being placed and not known then (id -> symbol), loaded when the placing ends. */
  Map<String, String> pushedWhilePlacing = new HashMap<>();
  /** By symbol, the order placed last, whose exits its reply may not name (placed at once as it filled). */
  private final Map<String, MWOrder> lastPlaced = new HashMap<>();
  /**
   * Holds the session token from the login reply. buildHeaders sends it on every REST call, and
   * connectWith passes it as the push connection's password. If the reply cannot be parsed the
   * token keeps its earlier value, and while it is blank no Session header is sent.
   */
  private String sessionToken;
  /**
   * Holds the cache handle returned when connectWith schedules refreshTask; closePushConnection
   * removes this entry from the common cache.
   */
  Object refreshHandle;
  /**
   * The task is created once per service, so every reconnect schedules the same task object.
   */
  private AsyncTask refreshTask = new RefreshTask(this);

  /**
   * Holds the push proxy for the current session. It is null before the first login and after
   * closePushConnection, and a null proxy makes a later close return at once.
   */
  private LSProxy proxy;
  /**
   * These listeners are created once and used by every new proxy: prices for the PRICE items of
   * fireAllUpdates, orders for the ORDERS item and margin for the CLIENTACCOUNTMARGIN item.
   */
  private UpdateListener priceListener = new PriceListener(this);
  private UpdateListener orderListener = new OrderListener(this);
  private UpdateListener marginListener = new MarginListener(this);
  private PushErrorListener pushErrorListener = new PushErrorHandler(this);
  private PushStatusListener pushStatusListener = new PushStatusHandler(this);

  public CityIndexService() {
    super(new CityIndexDefinition());
  }

  /**
   * Always returns false, so this service reports no instrument as recently traded.
   */
  @Override
  public boolean isRecentlyTraded(MWInstrument wi) {
    return false;
  }

  /**
   * Logs in over REST and, unless testOnly is set, starts the push session. The order of steps
   * matters: the session token from the login reply is needed by buildHeaders and as the push
   * password, instruments are migrated before later calls look them up by service id, and
   * connected is set only after both push subscriptions succeed. A refused login throws
   * E_CONNECTION_FAILED, and a failure while starting the push connection or subscribing throws
   * E_FOREX_CONNECT_FAILED before connected is set. With testOnly, only the login is tried and
   * nothing is stored.
   */
  @Override
  @SneakyThrows
  public boolean connectWith(Credentials credentials, boolean testOnly) {
    var loginParamters = new JSONObject();
    loginParamters.put("UserName", credentials.getUserName());
    loginParamters.put("Password", credentials.getPassword());
    loginParamters.put("AppKey", "MelsaNex");
    loginParamters.put("AppVersion", 1);
    loginParamters.put("AppComments", "");
    // Sends the user's credentials with a fixed application key and version. On success the reply
    // carries the session token; on failure it carries an ErrorMessage.
    var apiResponse = post("session", loginParamters);

    if (!apiResponse.isOk()) {
      String body = apiResponse.getBody();
      // When the failure body is JSON, its ErrorMessage becomes the exception text; otherwise the
      // raw body is used.
      try {
        var json = new JSONObject(apiResponse.getBody());
        body = json.str("ErrorMessage");
      } catch (Exception ignore) {}
      throw new MWException(ErrorCodes.E_CONNECTION_FAILED, body);
    }

    // only the credentials are checked
    if (testOnly) return true;

    // The user name is stored only for a real connect, and buildHeaders sends it as the UserName
    // header.
    setUsername(credentials.getUserName());

    // If this reply cannot be parsed, sessionToken keeps its previous value, and the push login
    // below then uses that value.
    try {
      var json = new JSONObject(apiResponse.getBody());
      sessionToken = json.str("Session");
    } catch (Exception e) {
      e.printStackTrace();
    }

    // A stored EUR/USD instrument without a service id is taken as the sign that instruments still
    // lack ids, so all configured instruments are migrated. After one migration the id is present
    // and this check finds nothing to do.
    var inst = MWInstrument.get("EUR/USD", getServiceType());
    if (inst != null && CollectionUtil.isBlank(inst.getServiceId(getServiceType()))) {
      CollectionUtil.logger.info("GFXService::connect() migrating instruments");
      migrateInstruments();
    }

    // Clears any push connection left from an earlier login before a new proxy replaces the field.
    if (proxy != null) proxy.clearConnection();

    var proxyInfo = new ProxyInfo();
    proxy = new LSProxy(proxyInfo, pushErrorListener, pushStatusListener);
    var connection = new ConnectionInfo();
    connection.pushServerUrl = serverUrl(pushServerUrl, "/");
    connection.user = credentials.getUserName();
    // The push server is logged into with the user name and the REST session token, so the token
    // must already be read at this point.
    connection.password = sessionToken;
    connection.adapter = "STREAMINGALL";

    try {
      proxy.startPushConnection(connection);
      // initialize order listener
      proxy.subscribeItems(orderListener, new Item[]{new Item("ORDERS", "ORDERS", "RAW")}, new String[] { "OrderId", "MarketId", "ClientAccountId",
          "TradingAccountId", "CurrencyId", "CurrencyISO", "Direction", "AutoRollover", "ExecutionPrice", "LastChangedTime", "OpenPrice",
          "OriginalLastChangedDateTime", "OriginalQuantity", "PositionMethodId", "Quantity", "Type", "Status", "ReasonId" });

      // initialize margin listener
      proxy.subscribeItems(marginListener, new Item[]{new Item("CLIENTACCOUNTMARGIN", "CLIENTACCOUNTMARGIN", "RAW")}, new String[]{"Cash",
        "Margin", "MarginIndicator", "NetEquity", "OpenTradeEquity", "TradeableFunds",
        "PendingFunds", "TradingResource", "TotalMarginRequirement", "CurrencyId", "CurrencyISO" });
    } catch (Exception e) {
      e.printStackTrace();
      throw new MWException(ErrorCodes.E_FOREX_CONNECT_FAILED, e.getMessage());
    }

    // Marking the service connected, starting its threads and firing pending updates happen only
    // after both streams are subscribed.
    connected = true;

    startThreads();

    fireUpdates();

    // Schedules refreshTask for five minutes (300000 ms) after the current bar time, and keeps the
    // handle so that closePushConnection can remove the entry.
    refreshHandle = CommonContext.putCached(refreshTask, CollectionUtil.toBarTime(System.currentTimeMillis()) + 300000L);

    syncTimeNtp();

    return true;
  }

  /**
   * For each configured instrument, copies the service id, and the tick when it is positive, onto
   * the stored instrument and saves it. A configured symbol with no stored instrument is logged
   * and skipped, so the remaining instruments are still migrated.
   */
  private void migrateInstruments() {
    for (var si : getSettings().getInstruments()) {
      var wi = MWInstrument.get(si.getSymbol(), getServiceType());
      if (wi == null) {
        CollectionUtil.logger.warning("GFXService::migrateInstruments() instrument not found: " + si.getSymbol());
        continue;
      }
      wi.setServiceId(si.getServiceId());
      // the market's tick too, or an instrument registered before the definition prices its orders at 2 decimals
      if (si.getMinTick() > 0) wi.setMinTick(si.getMinTick());
      MWInstrument.update(wi);
    }
  }

  /**
   * When the connection drops or ends, the push side is torn down in the same way as when the
   * service is unregistered; the REST session token is kept.
   */
  @Override
  public void onDisconnect() {
    closePushConnection();
  }

  @Override
  protected void unregisterService() {
    closePushConnection();
    super.unregisterService();
  }

  /**
   * Returns at once when there is no proxy, so repeated closes do nothing. Otherwise it clears the
   * connection, then in the finally block, which runs even if clearConnection throws, marks the
   * service disconnected, drops the proxy, removes the scheduled refresh entry and stops the
   * threads.
   */
  private void closePushConnection() {
    if (proxy == null) return;

    // closed is held true only while the connection is being torn down, and the finally block
    // resets it together with the rest of the state.
    closed = true;
    try {
      if (proxy != null) {
        proxy.clearConnection();
      }
    } finally {
      connected = false;
      proxy = null;
      CommonContext.getCache().remove(refreshHandle);
      stopThreads();
      closed = false;
    }
  }

  /**
   * Refreshes accounts with two REST calls: first the client and trading accounts, then the client
   * margin. If either call fails, it is logged and the method returns with the accounts left as
   * they were. Parse errors are printed and not passed on.
   */
  @Override
  public void beforeReload() {
    var apiResponse = get("useraccount/ClientAndTradingAccount");
    if (!apiResponse.isOk()) {
      CollectionUtil.logger.warning("GFXService::loadAccounts() error loading accounts: " + apiResponse.getStatusCode());
      CollectionUtil.logger.warning("useraccount/ClientAndTradingAccount");
      CollectionUtil.logger.warning(apiResponse.getBody());
      return;
    }

    try {
      System.err.println(apiResponse.getBody());
      var json = new JSONObject(apiResponse.getBody());

      // Every trading account created below takes the client account's currency as its base
      // currency.
      var currency = json.str("ClientAccountCurrency");
      var apiAccounts = json.getJSONArray("TradingAccounts");

      // confirm the account id's are the same, otherwise update the list
      List<String> newIds = new ArrayList<>();
      for (int i = 0; i < apiAccounts.length(); i++) {
        newIds.add(apiAccounts.getJSONObject(i).str("TradingAccountId"));
      }
      var existingIds = getAccountIds();
      CollectionUtil.sort(existingIds);
      newIds = new ArrayList<>(newIds);
      CollectionUtil.sort(newIds);
      // The comparison uses sorted id lists, so the order of accounts in the reply does not
      // matter. Existing ids [A, B] against a reply of [B, A] keep the accounts; a reply of [A, C]
      // clears them and re-adds both from the reply.
      if (!CollectionUtil.sameElements(existingIds, newIds)) {
        clearAccounts();

        for (int i = 0; i < apiAccounts.length(); i++) {
          var a = apiAccounts.getJSONObject(i);
          var account = new Account(a.str("TradingAccountId"));
          account.setAccountName(a.str("TradingAccountCode"));
          account.setStatus(a.str("TradingAccountStatus"));
          account.setType(a.str("TradingAccountType"));
          account.setBaseCurrency(currency);
          addAccount(account);
        }
      }

      // The margin reply is a single object, so the same cash, margin and equity figures are
      // written into every trading account. The balance mirrors cash, unrealized P/L mirrors open
      // trade equity, and the base currency is replaced by the reply's currency code.
      apiResponse = get("margin/ClientAccountMargin");
      System.err.println(apiResponse.getBody());
      if (!apiResponse.isOk()) {
        CollectionUtil.logger.warning("GFXService::pollAccountUpdates() error loading accounts: " + apiResponse.getStatusCode());
        CollectionUtil.logger.warning(apiResponse.getBody());
        return;
      }

      json = new JSONObject(apiResponse.getBody());
      for (var account : getAccounts()) {
        account.setCashBalance(json.getDouble("Cash"));
        account.setBalance(account.getCashBalance());
        account.setMarginAvailable(json.getDouble("Margin"));
        account.setNetEquity(json.getDouble("NetEquity"));
        account.setOpenTradeEquity(json.getDouble("OpenTradeEquity"));
        account.setUnrealizedPL(account.getOpenTradeEquity());
        account.setTradableFunds(json.getDouble("TradableFunds"));
        account.setTotalMarginRequirement(json.getDouble("TotalMarginRequirement"));
        account.setBaseCurrency(json.str("CurrencyIsoCode"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds the position list from the active orders. An active order whose StatusId is 3 or 9
   * becomes one Position; every other order, and every order of an unknown market, is skipped. The
   * whole list goes to PositionDirectory together with all accounts in a single call. An exception
   * anywhere stops the method before that call, so the directory is left unchanged.
   */
  @Override
  public void loadOrdersAndPositions() {
    if (positionsLoading) return;
    positionsLoading = true;
    List<Position> positions = new ArrayList<>();
    try {
      for (var order : getActiveOrders2()) {
        var inst = instrumentFor(order);
        if (inst == null) continue;

        // status 3 or 9 is treated as a position
        var isPosition = CollectionUtil.contains(order.getInt("StatusId"), new Object[]{3, 9});

        if (!isPosition) continue;

        // Quantities are signed by direction, and the closed part is the original quantity minus
        // the open one. A SELL with OriginalQuantity 10 and Quantity 4 gives quantity -10, open -4
        // and closed -6. A BUY of 10 with Quantity 0 gives open 0 and closed 10, and false is then
        // passed to Position.
        var quantity = order.getInt("OriginalQuantity");
        var openQuantity = order.getInt("Quantity");
        if (!CollectionUtil.equal(order.str("Direction"), "BUY")) {
          openQuantity *= -1;
          quantity *= -1;
        }

        var id = order.str("TradingAccountId");

        // A position id joins the trading account id and the order id with a colon, so account 401
        // and order 77 give "401:77", and the same order keeps the same id on every reload.
        var posId = id + ":" + order.str("OrderId");
        var position = new Position(posId, id, "", LiveTicker.get(inst), openQuantity != 0);
        position.setOpenTime(parseTimeMillis(order.str("ExecutedDateTimeUtc")));
        // The average open and close prices both come from the order's Price field, and
        // updateUnrealizedPnL runs only after all the fields are set.
        position.setAvgPrice(order.getFloat("Price"));
        position.setQuantity(openQuantity);
        position.setClosedQuantity(quantity - openQuantity);
        position.setPnl(order.getDouble("RealisedPnl"));
        position.setAvgClosePrice(order.getFloat("Price"));
        position.updateUnrealizedPnL();
        positions.add(position);
      }

      PositionDirectory.updatePositions(positions, getAccounts());
    } catch (Exception e) {
      CollectionUtil.logger.warning("GFXService::loadPositions() error loading positions: " + e.getMessage());
    } finally {
      positionsLoading = false;
    }
  }

  /**
   * Loads the trade history of each account and passes every record to handleTradeHistoryRecord.
   * The start time is five minutes (300000 ms) before the latest recorded execution, in seconds: a
   * latest execution at 900,000 ms gives from=600. With no history, from is 0 and no from
   * parameter is sent, so each account gets its latest 2000 records. The five-minute overlap adds
   * no duplicates, because records already registered are skipped.
   */
  @Override
  public void onReset() {
    if (tradeHistoryLoading) return;

    tradeHistoryLoading = true;


    try {
      var hist = TradeHistoryDirectory.getLatest(getServiceType());
      long from = (hist == null) ? 0 : (hist.getExecTime() - 300000L) / 1000L;

      for (var account : getAccounts()) {
        String url = "order/tradehistory?TradingAccountId=" + account.getAccountID() + "&maxResults=2000";
        if (from > 0) url = url + "&from=" + from;
        var apiResponse = get(url);

        // A failed reply for one account returns from the whole method, so the accounts after it
        // are not loaded in this pass.
        if (!apiResponse.isOk()) {
          CollectionUtil.logger.warning("GFXService::loadTradeHistory() error requesting positions HTTP Code: " + apiResponse.getStatusCode() + " " + apiResponse.getBody());
          return;
        }

        var json = new JSONObject(apiResponse.getBody());

        for (var fill : json.getObjList("TradeHistory")) {
          handleTradeHistoryRecord(fill);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      CollectionUtil.logger.warning("OANDAV20Service::loadTradeHistory() error loading trades: " + e.getMessage());
    } finally {
      tradeHistoryLoading = false;
    }
  }

  /**
   * Clears this service's orders and re-creates the working ones from the active order list. Only
   * orders that map to SUBMITTED, PRE_SUBMITTED or SUSPENDED are parsed: status codes 1, 2, 6 and
   * 8, plus unknown codes. parseOrder also brings in their IfDone exits and OCO partners. Orders
   * with status 3 or 9 are left to loadOrdersAndPositions.
   */
  @Override
  public void resetOrders() {
    if (ordersLoading) return;
    // The clear happens before the fetch, so a failed fetch, which returns an empty list from
    // getActiveOrders2, leaves this service with no orders in the directory.
    OrderDirectory.clearOrders(this);
    ordersLoading = true;
    try {
      for (var order : getActiveOrders2()) {
        var status = convertOrderStatus(order.getInt("StatusId"));
        if (!CollectionUtil.contains(status, new Object[]{Enums.OrderStatus.SUBMITTED, Enums.OrderStatus.PRE_SUBMITTED, Enums.OrderStatus.SUSPENDED})) continue;

        parseOrder(order, null);

      }
    } catch (Exception e) {
      e.printStackTrace();
      CollectionUtil.logger.warning("GFXService::loadOrders() error: " + e.getMessage());
    } finally {
      ordersLoading = false;
    }
  }

  /**
   * Applies one fill record from the trade history or from an order reply. A known order that is
   * still active is first marked fully filled at the record's price. Then, unless a trade with
   * this account and execution id is already registered for the instrument, a trade is registered,
   * and its realised P/L is added to the account's session P/L when it happened since midnight.
   * The order id doubles as the execution id, so repeated records of one order register only one
   * trade.
   */
  private void handleTradeHistoryRecord(JSONObject json) {
    var inst = instrumentFor(json);
    if (inst == null) return;

    String accountId = json.str("TradingAccountId");
    String clOrderId = json.str("OrderId");
    String execId = clOrderId;
    float fillPrice = json.getFloat("Price");
    int quantity = json.getInt("Quantity");
    // A Quantity of 0 falls back to OriginalQuantity, so Quantity 0 with OriginalQuantity 5
    // records 5.
    if (quantity == 0) quantity = json.getInt("OriginalQuantity");
    long time = parseTimeMillis(json.str(json.has("ExecutedDateTimeUtc") ? "ExecutedDateTimeUtc":"LastChangedDateTimeUTC"));

    var order = OrderDirectory.findOrder(clOrderId);
    // The fill is applied before the duplicate check, so a record that is already in the history
    // still completes an order that is active here.
    if (order != null && order.isActive()) {
      order.setFilled(quantity);
      order.setRemaining(0);
      order.setAvgFillPrice(fillPrice);
      order.setLastFillPrice(fillPrice);
      order.setLastFillTime(time);
      OrderDirectory.orderFilled(order.getOrderId());
    }

    if (TradeHistoryDirectory.exists(inst, accountId, execId)) return;

    var action = convertOrderAction(json.str("Direction"));
    double pnl = json.getDouble("RealisedPnl");
    boolean opening = false;
    // A record with a StatusId counts as opening only for status 3. A record without one is
    // opening when its OpeningOrderIds list contains its own order id, compared as strings: ids
    // [12, 15] with OrderId "15" give true.
    if (json.has("StatusId")) {
      opening = json.getInt("StatusId") == 3;
    } else if (!json.isEmpty("OpeningOrderIds")) {
      var ids = json.getList("OpeningOrderIds");
      for (var id : ids) {
        if (id == null) continue;
        if (CollectionUtil.sameValue(id.toString(), clOrderId)) opening = true;
      }
    }

    TradeHistoryDirectory.register(inst, execId, getUsername(), accountId, null, null, clOrderId, time, inst.getExchange(), action,
        quantity, fillPrice, 0.0, opening, pnl, 0.0);
    var account = getAccount(accountId);
    // Only fills at or after midnight add to the session P/L.
    if (account != null && time >= CollectionUtil.getMidnight()) account.setSessionPL(account.getSessionPL() + pnl);
  }

  /**
   * Builds or updates an MWOrder from one API order record, recurses into its IfDone exits and its
   * OCO partner, and registers each of them with OrderDirectory. An existing order is found by
   * OrderId and updated in place. A new order takes its account, ticker, direction and type from
   * the record. Returns null and creates nothing when the market id maps to no instrument.
   */
  private MWOrder parseOrder(JSONObject apiOrder, MWOrder parent) {
    var account = getAccount(apiOrder.str("TradingAccountId"));
    var status = convertOrderStatus(apiOrder.getInt("StatusId"));
    var id = apiOrder.str("OrderId");
    var instrument = instrumentFor(apiOrder);
    if (instrument == null) return null;

    var type = Enums.OrderType.MKT;
    // TypeId 2 is a stop, or a trailing stop when TrailingDistance rounded to 2 decimals is
    // non-zero: 0.004 stays STP, while 0.25 gives TRAIL. TypeId 3 is a limit, and any other value
    // is a market order. The type is only used when the order is new.
    int apiType = apiOrder.getInt("TypeId");

    if (apiType == 2) {
      type = Enums.OrderType.STP;
      if (CollectionUtil.roundTo(apiOrder.getFloat("TrailingDistance"), 2) != 0) {
        type = Enums.OrderType.TRAIL;
      }
    } else if (apiType == 3) {
      type = Enums.OrderType.LMT;
    }

    // lookup order to update
    MWOrder order = null;
    order = OrderDirectory.findOrder(id);
    if (order == null) {
      order = new MWOrder(account.getAccountID(), LiveTicker.get(instrument), convertOrderAction(apiOrder.str("Direction")), type);
    }

    if (!order.isMarket()) {
      // TriggerPrice is rounded to the instrument's tick and becomes the limit price, the stop
      // price, or, for trailing orders, the current trail stop level.
      float price = instrument.round(apiOrder.getFloat("TriggerPrice"));

      if (order.isLimit()) {
        order.setLimitPrice(price);
      } else {
        if (order.isStop()) {
          order.setAuxPrice(price);
        } else if (order.isTrail()) {

          // The trailing distance is stored as a negative value for sells, so 0.5 becomes -0.5.
          // buildOrderJson sends Math.abs of it, so the sign never reaches the server.
          float trailPrice = CollectionUtil.roundTo(apiOrder.getFloat("TrailingDistance"), 2);
          if (order.isSell()) trailPrice *= -1;
          order.setAuxPrice(trailPrice);
          order.setTrailStopPrice(price);
        }
      }
    }

    order.setStatus(status);
    order.setQuantity(apiOrder.getInt("Quantity"));
    // A missing Applicability becomes GTC through convertTif, and only GTD orders read an expiry.
    order.setTif(convertTif(apiOrder.str("Applicability")));

    if (order.getTif() == Enums.TIF.GTD) {
      order.setGTD(parseJsonDate(apiOrder.str("ExpiryDateTimeUTC")));
    }

    // The order date prefers CreatedDateTimeUTC and falls back to LastChangedDateTimeUTC; with
    // neither field, the order keeps its previous date.
    if (apiOrder.has("CreatedDateTimeUTC")) {
      order.setOrderDate(parseJsonDate(apiOrder.str("CreatedDateTimeUTC")));
    } else if (apiOrder.has("LastChangedDateTimeUTC")) {
      order.setOrderDate(parseJsonDate(apiOrder.str("LastChangedDateTimeUTC")));
    }


    // handle children orders
    if (parent != null) {
      // A child exit is linked to its parent and takes the parent's order id as its OCA id, so a
      // trade's stop and limit exits share one OCA id.
      parent.setChildOrder(order);
      order.setOCAId(parent.getOrderId());
    }

    // The id is set before createOrder registers the order, and the order is registered before its
    // IfDone and OCO records are parsed.
    order.setOrderId(id);

    OrderDirectory.createOrder(order);

    // Each IfDone element may hold a Stop, a Limit or both, and each one is parsed with this order
    // as its parent.
    if (!apiOrder.isEmpty("IfDone")) {
      var array = apiOrder.getObjList("IfDone");
      for (var pair : array) {

        // process stop
        var child = pair.obj("Stop");
        if (child != null) parseOrder(child, order);

        // process limit
        child = pair.obj("Limit");
        if (child != null) parseOrder(child, order);
      }
    }

    // handle OCO
    if (!apiOrder.isEmpty("OcoOrder") && parent == null) {
      // Only a top-level order links an OCO partner. A partner already in the directory is reused;
      // otherwise it is parsed as a top-level order. Both then get a fresh shared OCA id unless
      // both already have one.
      var oco = apiOrder.obj("OcoOrder");
      var ocoOrder = OrderDirectory.findOrder(oco.str("OrderId"));
      if (ocoOrder == null) {
        ocoOrder = parseOrder(oco, parent); // parent is currently null
      }

      if (CollectionUtil.isBlank(order.getOCAId()) || CollectionUtil.isBlank(ocoOrder.getOCAId())) {
        var id2 = OrderDirectory.genOCOID();
        order.setOCAId(id2);
        ocoOrder.setOCAId(id2);
      }
    }

    return order;
  }

  /**
   * Fetches the working orders with an empty POST body and unwraps each entry's TradeOrder, or its
   * StopLimitOrder when there is no TradeOrder; entries with neither are dropped. An HTTP error, a
   * missing ActiveOrders field or a parse failure all give an empty list, so callers cannot tell
   * "no orders" from a failed call.
   */
  private List<JSONObject> getActiveOrders2() {
    try {
      var apiResponse = post("order/activeorders", new JSONObject());
      if (!apiResponse.isOk()) {
        CollectionUtil.logger.severe("GFXService::getActiveOrders() error loading orders: " + apiResponse.getStatusCode() + " " + apiResponse.getBody());
        return Collections.emptyList();
      }

      var json = new JSONObject(apiResponse.getBody());
      if (json.isEmpty("ActiveOrders")) return Collections.emptyList();

      List<JSONObject> list = new ArrayList<>();
      for (var pair : json.getObjList("ActiveOrders")) {

        var order = pair.obj("TradeOrder");
        if (order == null) order = pair.obj("StopLimitOrder");
        if (order != null) list.add(order);
      }
      return list;
    } catch (Exception e) {
      e.printStackTrace();
    }

    return Collections.emptyList();
  }

  /**
   * Maps a record's MarketId to this service's stored instrument. An unmapped id is logged along
   * with the market name and the whole record, and failNotFound is called. If that call returns,
   * null comes back, and every caller in this class then skips the record.
   */
  private com.melsanex.platform.databean.MWInstrument instrumentFor(JSONObject apiOrder) {
    var inst = MWInstrument.get(getServiceType(), apiOrder.str("MarketId"));
    if (inst == null) {
      CollectionUtil.logger.severe("GFXService::getInstrument() unable to find instrument, unmapped market id: " + apiOrder.str("MarketId") + " (" + apiOrder.str("MarketName") + ") " + apiOrder);
      CollectionUtil.failNotFound();
    }
    return inst;
  }

  /**
   * Places a single order on its own, or sends the first two orders as one stop/limit order with
   * the second as its OCO partner; any further orders in the list are not sent. If the server
   * refuses the pair, both orders are rejected with the same error. The first order's symbol stays
   * in pendingSymbols for the whole call, and the finally block removes it and loads the orders
   * pushed for that symbol, whether the call succeeded or threw.
   */
  @Override
  public void onOrdersPlaced(List orders) throws MWException {
    if (CollectionUtil.isEmpty(orders)) return;

    if (orders.size() == 1) {
      placeOrder2((MWOrder) orders.get(0));
      return;
    }

    var order1 = (MWOrder) orders.get(0);
    var order2 = (MWOrder) orders.get(1);

    try {
      synchronized (pendingSymbols) {
        pendingSymbols.add(order1.getInstrument().getSymbol(getServiceType()));
      }

      JSONObject json = buildOrderJson(order1);
      // The partner is nested as the OcoOrder of the first order's JSON, replacing the null value
      // that buildOrderJson put there.
      json.put("OcoOrder", buildOrderJson(order2));
      var apiResponse = post("order/newstoplimitorder", json);
      json = new JSONObject(apiResponse.getBody());
      var error = extractError2(apiResponse, json);

      if (!CollectionUtil.isBlank(error)) {
        order1.setRejected(true);
        order1.setRejectReason(error);
        order2.setRejected(true);
        order2.setRejectReason(error);
        throw new MWException(ErrorCodes.E_PLACE_ORDER, error);
      }

      // The reply lists only the first order, with the partner under its OCO key. Both orders get
      // their server ids and a shared new OCA id before their statuses are applied.
      var jsonOrder1 = json.getObjList("Orders").get(0);
      var jsonOrder2 = jsonOrder1.obj("OCO");
      OrderDirectory.assignNewOrderId(order1, jsonOrder1.str("OrderId"));
      OrderDirectory.assignNewOrderId(order2, jsonOrder2.str("OrderId"));
      var ocoId = OrderDirectory.genOCOID();
      order1.setOCAId(ocoId);
      order2.setOCAId(ocoId);

      applyOrderUpdate(order2, jsonOrder2);
      applyOrderUpdate(order1, jsonOrder1);

    } catch (MWException mwe) {
      throw mwe;
    } catch (Exception e) {
      e.printStackTrace();
      throw new MWException(ErrorCodes.E_PLACE_ORDER, e.getMessage());
    } finally {
      synchronized (pendingSymbols) {
        pendingSymbols.remove(order1.getInstrument().getSymbol(getServiceType()));
      }
      loadPushedWhilePlacing(order1);
    }
  }

  /**
   * Places one order. Market orders go to newtradeorder and all other types to newstoplimitorder,
   * each carrying any IfDone exits built by buildOrderJson. If the server refuses, the request,
   * status and body are printed and the order is marked rejected before E_PLACE_ORDER is thrown.
   * Other failures, including a reply body that is not JSON, are also wrapped as E_PLACE_ORDER. On
   * success the server id is assigned and the reply's status is applied, which may load the fill
   * or refresh positions.
   */
  @Override
  public void placeOrder2(MWOrder order) throws MWException {
    try {
      synchronized (pendingSymbols) {
        pendingSymbols.add(order.getInstrument().getSymbol(getServiceType()));
      }

      JSONObject json = buildOrderJson(order);

      var url = "order/";
      url += (order.isMarket() ? "newtradeorder" : "newstoplimitorder");
      var apiResponse = post(url, json);

      var result = new JSONObject(apiResponse.getBody());
      var error = extractError2(apiResponse, result);

      if (!CollectionUtil.isBlank(error)) {
        System.err.println(json);
        System.err.println(apiResponse.getStatusCode());
        System.err.println(apiResponse.getBody());
        order.setRejected(true);
        order.setRejectReason(error);
        throw new MWException(ErrorCodes.E_PLACE_ORDER, error);
      }

      json = result.getObjList("Orders").get(0);

      // OrderId is read as a number and turned into a string for the directory, so 5821 becomes
      // "5821".
      OrderDirectory.assignNewOrderId(order, "" + json.getInt("OrderId"));

      applyOrderUpdate(order, json);
    } catch (MWException mwe) {
      throw mwe;
    } catch (Exception e) {
      e.printStackTrace();
      throw new MWException(ErrorCodes.E_PLACE_ORDER, e.getMessage());
    } finally {
      // The symbol is removed before loadPushedWhilePlacing runs, so that call can tell whether
      // another placing of the same symbol is still running.
      synchronized (pendingSymbols) {
        pendingSymbols.remove(order.getInstrument().getSymbol(getServiceType()));
      }
      loadPushedWhilePlacing(order);
    }
  }

  /** Loads the orders pushed while the order was placed that its reply did not make known. */
  private void loadPushedWhilePlacing(MWOrder order) {
    // Runs after every placing, whether it succeeded or failed.
    var symbol = order.getInstrument().getSymbol(getServiceType());
    var ids = new ArrayList<String>();
    synchronized (pendingSymbols) {
      // another placing of the symbol still in flight loads them when it ends
      if (pendingSymbols.contains(symbol)) return;
      // Only an order that was not rejected is remembered as the symbol's last placed order, so a
      // rejected placing leaves the earlier order as the parent candidate for loadPushed.
      if (!order.isRejected()) lastPlaced.put(symbol, order);
      // removeIf both drains this symbol's entries and collects their ids, because ids.add returns
      // true for each one; entries for other symbols stay. For EURUSD, the map {7=EURUSD,
      // 9=GBPUSD} becomes {9=GBPUSD} and ids becomes [7].
      pushedWhilePlacing.entrySet().removeIf(e -> symbol.equals(e.getValue()) && ids.add(e.getKey()));
    }
    // Loading happens outside the lock, and ids already in the directory, such as those assigned
    // from the placing reply, are skipped.
    for (var id : ids) if (OrderDirectory.findOrder(id) == null) loadPushed(id, symbol);
  }

  /**
   * Loads a pushed order not known here: while an exit of the order placed last on its symbol has no id (the reply of an
   * entry that filled at once names none), it is that exit, its child.
   */
  final void loadPushed(String id, String symbol) {
    MWOrder parent;
    // lastPlaced is read under the same lock that loadPushedWhilePlacing uses when writing it.
    synchronized (pendingSymbols) { parent = lastPlaced.get(symbol); }
    // The last placed order is used as the parent only while its limit exit or its stop/trail exit
    // still has a null id. Once every exit it has carries an id, or when no order was placed last,
    // the pushed order loads as a standalone order.
    boolean unnamed = parent != null && java.util.stream.Stream.of(parent.getLimitOrder(), parent.getStopTrailOrder()).anyMatch(c -> c != null && c.getOrderId() == null);
    loadOrder2(id, unnamed ? parent : null);
  }

  /**
   * Sends a change to the server. When the changed order is an exit whose parent is still active,
   * the parent is sent instead, carrying the exits in its IfDone, and after success the exit's own
   * pending changes are committed locally. Market and trailing orders use updatetradeorder; other
   * orders use updatestoplimitorder. If the server refuses, the sent order's changes are discarded
   * and it is marked rejected. The method then returns quietly when a cancel is already in
   * progress, and otherwise throws E_MODIFY_ORDER.
   */
  @Override
  public void modifyOrder2(MWOrder orig) throws MWException {
    try {
      var order = orig;

      var parent = order.getParentOrder();
      if (parent != null && parent.isActive()) order = parent;

      var json = buildOrderJson(order);

      var url = "order/";
      url += (order.isMarket() || order.isTrail() ? "updatetradeorder" : "updatestoplimitorder");
      var apiResponse = post(url, json);

      var result = new JSONObject(apiResponse.getBody());
      var error = extractError2(apiResponse, result);

      if (!CollectionUtil.isBlank(error)) {
        System.err.println(json);
        System.err.println(apiResponse.getStatusCode());
        System.err.println(apiResponse.getBody());
        order.discardChanges();
        order.setRejected(true);
        order.setRejectReason(error);
        if (order.isCancelInProgress()) return;
        throw new MWException(ErrorCodes.E_MODIFY_ORDER, error);
      }

      json = result.getObjList("Orders").get(0);

      if (orig != order) {
        orig.commitChanges();
        orig.setOrderDate(new Date(getAdjustedTime()));
      }
      applyOrderUpdate(order, json);
      // a parent that filled at once placed its exits as they were held: the child's change goes out on its own
      if (orig != order && order.isFilled()) modifyOrder2(orig);
    } catch (MWException mwe) {
      throw mwe;
    } catch (Exception e) {
      e.printStackTrace();
      throw new MWException(ErrorCodes.E_MODIFY_ORDER, e.getMessage());
    }
  }

  /**
   * Applies a placing or change reply to the order it was sent for: local changes are committed,
   * the order date is set from the adjusted clock, and the reply's Status is acted on. Status 3
   * reloads the order from the server so that its fill is recorded. Status 9 refreshes positions
   * and trade history through CommonContext.execute. Any other status is mapped and published as a
   * modification. The exits are then updated from the reply's IfDone, unless they are attached on
   * the client side.
   */
  private void applyOrderUpdate(MWOrder order, JSONObject json) {
    order.commitChanges();
    order.setOrderDate(new Date(getAdjustedTime()));
    int status = json.getInt("Status");

    if (status == 3) {
      loadOrder2(order.getOrderId());
    } else if (status == 9) {
      reloadPositionsAndTrades();
    } else {
      order.setStatus(convertOrderStatus(status));
      OrderDirectory.orderModified(order.getOrderId());
    }

    if (json.isEmpty("IfDone")) return;

    // Only the first IfDone element is read, which matches buildOrderJson, since it sends exactly
    // one element.
    json = json.getJSONArray("IfDone").getJSONObject(0);

    MWOrder child = order.getLimitOrder();
    // If the reply has no Limit (or, below, no Stop) for an existing exit, this is logged and the
    // exit is left as it was.
    if (child != null && !order.isForceClientAttached()) {
      var child2 = json.obj("Limit");
      if (child2 == null) {
        CollectionUtil.logger.severe("GFXService::handleOrder() limit json is null!");
      } else {
        child.commitChanges();
        child.setStatus(convertOrderStatus(child2.getInt("Status")));
        OrderDirectory.assignNewOrderId(child, child2.str("OrderId"));
        // A StatusReason above 1 marks the exit rejected with its description, so 49 gives "49 -
        // Trigger level does not conform to minimum distance requirements specified for the
        // market."; the values 0 and 1 publish the exit as modified. The exit's server id is
        // assigned in either case.
        int rejectCode = child2.getInt("StatusReason");
        if (rejectCode > 1) {
          child.setRejected(true);
          child.setRejectReason(formatErrorCode(rejectCode));
          OrderDirectory.orderRejected(child.getOrderId());
        } else {
          OrderDirectory.orderModified(child.getOrderId());
        }
      }
    }

    child = order.getStopTrailOrder();
    if (child != null && !order.isForceClientAttached()) {
      var child2 = json.obj("Stop");
      if (child2 == null) {
        CollectionUtil.logger.severe("GFXService::handleOrder() stop json is null!");
      } else {
        child.commitChanges();
        child.setStatus(convertOrderStatus(child2.getInt("Status")));
        OrderDirectory.assignNewOrderId(child, child2.str("OrderId"));
        int rejectCode = child2.getInt("StatusReason");
        if (rejectCode > 1) {
          child.setRejected(true);
          child.setRejectReason(formatErrorCode(rejectCode));
          OrderDirectory.orderRejected(child.getOrderId());
        } else {
          OrderDirectory.orderModified(child.getOrderId());
        }
      }
    }
  }

  /**
   * Hands both loads to CommonContext.execute as a single task that loads positions first and then
   * the trade history.
   */
  private void reloadPositionsAndTrades() {
    CommonContext.execute(() -> {
      loadOrdersAndPositions();
      onReset();
    });
  }

  /**
   * Loads an order with no parent; any exits it has come from its own IfDone record.
   */
  final void loadOrder2(String orderId) { loadOrder2(orderId, null); }

  /** Loads an order from the server; a parent given takes it as its child (an exit of its IfDone). */
  private void loadOrder2(String orderId, MWOrder parent) {
    // An order that is already filled here is not fetched again. Otherwise the order is fetched
    // and parsed; a reply that holds neither a trade order nor a stop/limit order triggers a
    // position and history refresh instead. A filled order then gets its full quantity at the
    // record's Price rounded to the tick, a fill time from the adjusted clock, a trade-history
    // entry and a scheduled reload of orders. HTTP errors are logged, and other exceptions are
    // printed.
    var order = OrderDirectory.findOrder(orderId);
    if (order != null && order.isFilled()) return;

    try {
      var apiResponse = get("order/" + orderId);
      if (!apiResponse.isOk()) {
        CollectionUtil.logger.warning("GFXService::loadOrder() unable to load order: " + orderId + " " + apiResponse.getStatusCode() + " " + apiResponse.getBody());
        return;
      }

      var json = new JSONObject(apiResponse.getBody());

      var trade = json.obj("TradeOrder");
      if (trade == null) trade = json.obj("StopLimitOrder");

      if (trade == null) {
        reloadPositionsAndTrades();
        return;
      }

      order = parseOrder(trade, parent);

      if (!order.isFilled()) return;

      int quantity = trade.getInt("Quantity");
      if (quantity == 0) quantity = trade.getInt("OriginalQuantity");
      float fillPrice = order.getInstrument().round(trade.getFloat("Price"));

      order.setFilled(quantity);
      order.setRemaining(0);
      order.setAvgFillPrice(fillPrice);
      order.setLastFillPrice(fillPrice);
      order.setLastFillTime(getAdjustedTime());

      OrderDirectory.orderFilled(order.getOrderId());

      handleTradeHistoryRecord(trade);
      scheduleLoadOrders();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the JSON body for placing or updating an order from the order's getAdjusted... values.
   * The exits go into a single IfDone element unless the order is force-client-attached, in which
   * case an empty IfDone is sent. OcoOrder is always null here; onOrdersPlaced sets it for pairs.
   */
  private JSONObject buildOrderJson(MWOrder order) {
    var json = new JSONObject();
    var ticker = order.getTicker();
    var inst = order.getInstrument();

    // The last pushed quote for the market supplies the bid, offer and audit id. Without one, the
    // ticker's bid and ask are sent with a fixed audit id.
    Quote2 quote = quotesByServiceId.get(inst.getServiceId(getServiceType()));
    if (quote == null) {
      quote = new Quote2(ticker.getBidPrice(), ticker.getAskPrice(), "xxxxxxxxxxx");
    }

    json.put("BidPrice", quote.getBid());
    json.put("OfferPrice", quote.getOffer());
    json.put("AuditId", quote.getAuditId());
    json.put("TradingAccountId", CollectionUtil.toStr(order.getAccountID()));

    json.put("MarketName", inst.getSymbol(getServiceType()));
    json.put("MarketId", CollectionUtil.toStr(inst.getServiceId(getServiceType())));

    // New orders carry no OrderId; orders that are not new name their server id.
    if (!order.isNew()) {
      json.put("OrderId", CollectionUtil.toStr(order.getOrderId()));
    }

    json.put("Quantity", order.getAdjustedQuantity());
    json.put("Direction", order.isBuy() ? "buy" : "sell");
    // Market orders carry no Applicability or expiry; GTD orders add ExpiryDateTimeUTC in the
    // escaped Date(millis) form.
    if (!order.isMarket()) {
      json.put("Applicability", tifToString(order.getAdjustedTif()));
      if (order.getAdjustedTif() == TIF.GTD) {
        json.put("ExpiryDateTimeUTC", formatJsonDate(order.getAdjustedGTD()));
      }
    }
    json.put("PositionMethodId", 1);
    json.put("AutoRollover", false);
    json.put("Guaranteed", false);
    json.put("Currency", null);
    json.put("Reference", null);
    json.put("QuoteId", null);
    json.put("AllocationProfileId", null);


    // child orders
    if (order.hasChildren() && !order.isForceClientAttached()) {
      var jo = new JSONObject();
      jo.put("Limit", buildChildOrderJson(order.getLimitOrder()));
      jo.put("Stop", buildChildOrderJson(order.getStopTrailOrder()));

      var ja = new JSONArray();
      ja.put(jo);
      json.put("IfDone", ja);
    } else {
      json.put("IfDone", new JSONArray());
    }

    json.put("OcoOrder", null);

    // Every order that is not a limit order, whether market, stop or trailing, carries a
    // PriceTolerance of 100.
    if (!order.isLimit()) {
      json.put("PriceTolerance", 100);
    }

    // set price
    if (order.isLimit()) {
      // The trigger price is the limit price for limits and the aux price for stops. Trailing
      // orders send only the unsigned distance, so an aux of -0.5 on a sell sends 0.5.
      json.put("TriggerPrice", order.getAdjustedLimitPrice());
    } else if (order.isStop()) {
      json.put("TriggerPrice", order.getAdjustedAuxPrice());
    } else if (order.isTrail()) {
      json.put("TrailingDistance", Math.abs(order.getAdjustedAuxPrice()));
    }
    return json;
  }

  /**
   * Builds one exit of the IfDone element with only its id, size, direction, time in force and
   * price. A missing exit gives null, so the matching IfDone key gets a null value.
   */
  private JSONObject buildChildOrderJson(MWOrder order) {
    if (order == null) return null;
    var json = new JSONObject();
    if (!order.isNew()) {
      json.put("OrderId", CollectionUtil.toStr(order.getOrderId()));
    }
    json.put("Quantity", order.getAdjustedQuantity());
    json.put("Direction", order.isBuy() ? "buy" : "sell");
    json.put("Guaranteed", false);

    if (!order.isMarket()) {
      json.put("Applicability", tifToString(order.getAdjustedTif()));
      if (order.getAdjustedTif() == TIF.GTD) {
        json.put("ExpiryDateTimeUTC", formatJsonDate(order.getAdjustedGTD()));
      }
    }

    // set price
    if (order.isLimit()) {
      json.put("TriggerPrice", order.getAdjustedLimitPrice());
    } else if (order.isStop()) {
      json.put("TriggerPrice", order.getAdjustedAuxPrice());
    } else if (order.isTrail()) {
      json.put("TrailingDistance", Math.abs(order.getAdjustedAuxPrice()));
    }
    return json;
  }

  /**
   * Returns null when the reply confirms the order, and a message otherwise. A failed HTTP status
   * gives the ErrorMessage, or the body when that is blank. A success without Orders gives the
   * formatted StatusReason, or a fixed message when there is no StatusReason. With Orders, a first
   * OrderId of 0 or a top-level StatusReason other than 1 is an error, so StatusReason 63 gives
   * "63 - Insufficient Funds.". Callers treat any result that is not blank as a rejection.
   */
  private String extractError2(HttpResponse2 response, JSONObject json) {
    String errorReason = null;
    if (!response.isOk()) {
      errorReason = json.str("ErrorMessage");
      if (CollectionUtil.isBlank(errorReason)) errorReason = response.getBody();
    } else {
      if (json.isEmpty("Orders")) {
        if (json.has("StatusReason")) {
          int errorCode = json.getInt("StatusReason");
          errorReason = formatErrorCode(errorCode);
        } else {
          CollectionUtil.logger.severe("GFXService::extractError() unexpected response: ");
          CollectionUtil.logger.severe(response.getBody());
          return "Unexpected response from server";
        }
      } else {
        var order = json.getObjList("Orders").get(0);
        int orderId = order.getInt("OrderId");
        int errorCode = json.getInt("StatusReason");
        if (orderId == 0 || errorCode != 1) {
          errorReason = formatErrorCode(errorCode);
        }
      }
    }
    return errorReason;
  }

  /**
   * Cancels the order on the server and then in OrderDirectory. A failed HTTP status throws
   * E_CANCEL_ORDER with the body's ErrorMessage, and a successful status with a non-blank
   * ErrorMessage is also a failure. The local order is marked cancelled only after both checks
   * pass, so a refused cancel leaves the order working here.
   */
  @Override
  public void cancelOrder2(MWOrder order) throws MWException {
    try {
      var json = new JSONObject();
      json.put("OrderId", CollectionUtil.toStr(order.getOrderId()));
      json.put("TradingAccountId", CollectionUtil.toStr(order.getAccountID()));
      var response = post("order/cancel", json);

      if (!response.isOk()) {
        CollectionUtil.logger.severe("GFXService::cancelOrder() error cancelling order " + json + " " + response.getStatusCode() + " " + response.getBody());
        json = new JSONObject(response.getBody());
        throw new MWException(ErrorCodes.E_CANCEL_ORDER, json.str("ErrorMessage"));
      }
      var error = new JSONObject(response.getBody()).str("ErrorMessage");

      if (!CollectionUtil.isBlank(error)) {
        throw new MWException(ErrorCodes.E_CANCEL_ORDER, error);
      }

      OrderDirectory.cancelOrder(order.getOrderId());
    } catch (MWException mwe) {
      throw mwe;
    } catch (Exception e) {
      e.printStackTrace();
      throw new MWException(ErrorCodes.E_CANCEL_ORDER, e.getMessage());
    }
  }

  /**
   * Loads bars from fromOpenTime to toOpenTime by walking backwards in windows whose length
   * depends on the bar minutes: 2 days by default, 12 days for 5, 70 days for 30, 365.25 days for
   * 120 and 3000 days for 1440. The results go into a TreeSet, so bars from several windows end up
   * in one list ordered by IBar. An instrument without a service id throws E_INVALID_INSTRUMENT,
   * and a cancelled request returns an empty list.
   */
  @Override
  public List getHistory(DataRequest barRequest, long fromOpenTime, long toOpenTime) throws MWException {
    var barSize = barRequest.getBarMinutes();
    var inst = barRequest.getInstrument();

    if (barRequest.isCancelled()) return Collections.emptyList();
    if (CollectionUtil.isBlank(inst.getServiceId(getServiceType()))) {
      throw new MWException(ErrorCodes.E_INVALID_INSTRUMENT, inst.getSymbol(getServiceType()));
    }


    long from = CollectionUtil.alignDown(fromOpenTime);
    long to = CollectionUtil.toBarTime(toOpenTime);

    long rangeMs = 172800000L;
    if (barSize == 5) rangeMs = 1036800000L;
    else if (barSize == 30) rangeMs = 6048000000L;
    else if (barSize == 120) rangeMs = 31557600000L;
    else if (barSize == 1440) rangeMs = 259200000000L;

    // With 30-minute bars requested over the last 100 days, the first window is [to - 70 days, to]
    // and the second is [from, to - 70 days], clipped at from.
    long t = to;
    long f = t - rangeMs;

    long now = getAdjustedTime();
    if (barSize < 1440) {
      // for recent intraday requests, don't start before the current trading day
      if (to > (now - 300000L)) {
        // Uses the start of the trading day at to; a start later than now is moved back one day
        // (86400000 ms). The window start only ever moves forward from to - rangeMs.
        long start = barRequest.getInstrument().getStartOfDay(to, false);
        if (start > now) { // future
          start -= 86400000L;
        }
        if (start > f) {
          f = start;
        }
      }
    }

    if (f < from) f = from; // ensure we don't go past the requested start time

    var fetched = new TreeSet<IBar>();

    // Empty windows are counted in total, not in a row. With maxTries 2 the third empty window
    // ends the loop; 1-minute bars allow 4 and stop at the fifth. A window that reaches from ends
    // the loop in any case.
    int tries = 0;
    int maxTries = 2;
    if (barSize <= 1) maxTries = 4;

    while (true) {
      var bars = loadBars(barRequest, f, t);
      if (CollectionUtil.isEmpty(bars)) {
        if (tries >= maxTries) break;
        tries++;
      } else {
        fetched.addAll(bars);
      }

      // Each next window ends where the previous one began and is clipped at from, so the windows
      // meet without gaps.
      if (f <= from) break;

      t = f;
      f = t - rangeMs;
      if (f < from) f = from; // ensure we don't go past the requested start time
    }

    return new ArrayList<IBar>(fetched);
  }

  /**
   * Fetches one window of bars with two calls, BID and then ASK, whose URLs differ only in
   * priceType. The BID reply creates the bars; the ASK reply updates the bar with the same BarDate
   * through setOpen, setHigh, setLow and setClose, and ASK rows with no matching BID bar are
   * logged and skipped. Bar sizes of a day or more request DAY bars of span 1; smaller sizes
   * request MINUTE bars of span barSize, so 240 gives MINUTE with span 240.
   */
  @SneakyThrows
  private List loadBars(DataRequest barRequest, long from, long to) {
    var inst = barRequest.getInstrument();
    var barSize = barRequest.getBarMinutes();

    var barType = barSize >= 1440 ? "DAY":"MINUTE";
    var span = barSize >= 1440 ? 1 : barSize;

    List<IBar> bars = new ArrayList<>();

    if (barRequest.isCancelled()) return bars;

    // from is aligned down for the request, but bars earlier than the caller's unaligned from are
    // dropped, so the alignment never adds bars earlier than requested.
    var originalFrom = from;
    from = CollectionUtil.alignDown(from);
    to = CollectionUtil.toBarTime(to);

    String url = "market/" + inst.getServiceId(getServiceType());

    // A window that ends within the last hour (3600000 ms) asks for everything after from, which
    // also includes bars formed after to. Older windows ask for the range between from and to.
    if (to > (getAdjustedTime() - 3600000L)) {
        url = url +  "/barhistoryafter?interval=" + barType + "&span=" + span + "&fromTimestampUTC=" + (from / 1000L);
    } else {
      url = url + "/barhistorybetween?interval=" + barType + "&span=" + span + "&fromTimestampUTC=" + (from / 1000L) + "&toTimestampUTC="
        + (to / 1000L);
    }
    url = url + "&maxResults=4000";
    var apiResponse = get(url + "&priceType=BID");

    if (!apiResponse.isOk()) {
      // A 400 for a start more than 365.25 days (31557600000 ms) old is logged as a possible
      // history limit, and the method returns the bars read so far without an error. Other
      // failures throw E_HTTP_GET_CODE with the URL and the status.
      if (apiResponse.getStatusCode() == 400 && from < getAdjustedTime() - 31557600000L) {
        CollectionUtil.logger.warning("GFXService::getBars() 400 error, historical limit? " + url);
        return bars; // don't send error to UI
      }
      CollectionUtil.logger.warning("getBars() error loading bars: " + CollectionUtil.formatDate(from) + " - " + CollectionUtil.formatDate(to));
      CollectionUtil.logger.warning("getBars() " + url);
      CollectionUtil.logger.warning("getBars() response code: " + apiResponse.getStatusCode());
      CollectionUtil.logger.warning("getBars() content: " + apiResponse.getBody());
      throw new MWException(apiResponse.getStatusCode(), ErrorCodes.E_HTTP_GET_CODE, new Object[]{url, apiResponse.getStatusCode()});
    }

    Map<Long, Bar2> times = new HashMap<>();

    try {
      var json = new JSONObject(apiResponse.getBody());

      var array = json.getJSONArray("PriceBars");

      var barSizeUtil = BarSize.getBarSize(BarSizeType.LINEAR, barSize);
      for (int i = 0; i < array.length(); i++) {
        var bar = array.obj(i);
        long time = parseTimeMillis(bar.str("BarDate"));
        if (time < originalFrom) continue;

        float open = inst.round(bar.getFloat("Open"));
        float high = inst.round(bar.getFloat("High"));
        float low = inst.round(bar.getFloat("Low"));
        float close = inst.round(bar.getFloat("Close"));

        // Volume is 0 because no volume is read, and each price is rounded to the instrument's
        // tick.
        var b = new Bar2(barSizeUtil, time, high, low, open, close, high, low, open, close, 0, inst);
        // Only bars that pass validateFor are returned, but every bar is kept in times, so the ASK
        // pass can still match a bar that was not returned.
        if (b.validateFor(inst)) bars.add(b);
        times.put(time, b);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    apiResponse = get(url + "&priceType=ASK");

    if (!apiResponse.isOk()) {
      if (apiResponse.getStatusCode() == 400 && from < getAdjustedTime() - 31557600000L) {
        CollectionUtil.logger.warning("GFXService::getBars() 400 error, historical limit? " + url);
        return bars; // don't send error to UI
      }
      CollectionUtil.logger.warning("getBars() error loading bars: " + CollectionUtil.formatDate(from) + " - " + CollectionUtil.formatDate(to));
      CollectionUtil.logger.warning("getBars() " + url);
      CollectionUtil.logger.warning("getBars() response code: " + apiResponse.getStatusCode());
      CollectionUtil.logger.warning("getBars() content: " + apiResponse.getBody());
      throw new MWException(apiResponse.getStatusCode(), ErrorCodes.E_HTTP_GET_CODE, new Object[]{url, apiResponse.getStatusCode()});
    }

    try {
      var json = new JSONObject(apiResponse.getBody());

      var array = json.getJSONArray("PriceBars");

      for (int i = 0; i < array.length(); i++) {
        var bar = array.obj(i);
        long time = parseTimeMillis(bar.str("BarDate"));
        if (time < originalFrom) continue;
        var b = times.get(time);
        if (b == null) {
          CollectionUtil.logger.warning("GFXService::getBars() bar not found for time: " + CollectionUtil.formatDate(time));
          continue;
        }

        float open = inst.round(bar.getFloat("Open"));
        float high = inst.round(bar.getFloat("High"));
        float low = inst.round(bar.getFloat("Low"));
        float close = inst.round(bar.getFloat("Close"));

        b.setOpen(open);
        b.setHigh(high);
        b.setLow(low);
        b.setClose(close);
        b.validateFor(inst);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return bars;
  }

  /**
   * Loads ticks for [from, to] by paging backwards from to: each next page ends at the earliest
   * tick fetched so far and is put in front of the list. This stops when the earliest tick is at
   * or before from, when a page comes back empty, or after 200 extra pages. Requests ending more
   * than 15 days (1296000000 ms) ago return an empty list without calling the server.
   */
  @Override
  public List fetchHistory(DataRequest barRequest, long from, long to) {
    long now = getAdjustedTime();

    if (to < (now - 1296000000L)) {
      return new ArrayList<>();
    }

    List<Tick2> fetched = new ArrayList<>();

    var ticks = loadTicks(barRequest, to);
    if (CollectionUtil.isEmpty(ticks)) return ticks;

    fetched = ticks;
    int tries = 1;
    while (fetched.get(0).getTime() > from) {
      ticks = loadTicks(barRequest, fetched.get(0).getTime());
      if (CollectionUtil.isEmpty(ticks)) break;
      fetched.addAll(0, ticks);
      tries++;


      // allow to fetch 200 extra pages
      if (tries > 200) break;
    }

    return fetched;
  }

  /**
   * Fetches up to 4000 ticks ending at to, BID and then ASK, merged by exact timestamp: an ASK row
   * at a BID time sets that tick's ask, and an ASK row at any other time becomes an ask-only tick.
   * When to is within the last minute (60000 ms), the latest ticks are requested instead. HTTP
   * errors throw E_HTTP_GET_CODE, while parse errors are printed and keep whatever ticks were
   * read.
   */
  @SneakyThrows
  private List<Tick2> loadTicks(DataRequest barRequest, long to) {
    var inst = barRequest.getInstrument();
    var symbol = inst.getServiceId(getServiceType());

    List<Tick2> ticks = new ArrayList<>();
    if (barRequest.isCancelled()) return ticks;

    String url = "market/" + symbol;

    if (to > getAdjustedTime() - 60000L) {
      url = url + "/tickhistory?PriceTicks=4000";
    } else {
      url = url +  "/tickhistorybefore?toTimestampUTC=" + (to / 1000L) + "&maxResults=4000";
    }

    var apiResponse = get(url + "&priceType=BID");

    if (!apiResponse.isOk()) {
      CollectionUtil.logger.warning("getTicks() error loading bars: " + CollectionUtil.formatDate(to));
      CollectionUtil.logger.warning("getTicks() " + url);
      CollectionUtil.logger.warning("getTicks() response code: " + apiResponse.getStatusCode());
      CollectionUtil.logger.warning("getTicks() content: " + apiResponse.getBody());
      throw new MWException(apiResponse.getStatusCode(), ErrorCodes.E_HTTP_GET_CODE, new Object[]{url, apiResponse.getStatusCode()});
    }

    Map<Long, Tick2> times = new HashMap<>();

    try {
      var json = new JSONObject(apiResponse.getBody());

      var array = json.getJSONArray("PriceTicks");

      for (int i = 0; i < array.length(); i++) {
        var bar = array.obj(i);
        long time = parseTimeMillis(bar.str("TickDate"));
        float bid = bar.getFloat("Price");
        // Each tick starts bid-only with an ask of 0 until the ASK pass sets its ask.
        var tick = TickFactory.create(bid, 0f, time);
        ticks.add(tick);
        times.put(time, tick);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    apiResponse = get(url + "&priceType=ASK");

    if (!apiResponse.isOk()) {
      CollectionUtil.logger.warning("getTicks() error loading bars: " + CollectionUtil.formatDate(to));
      CollectionUtil.logger.warning("getTicks() " + url);
      CollectionUtil.logger.warning("getTicks() response code: " + apiResponse.getStatusCode());
      CollectionUtil.logger.warning("getTicks() content: " + apiResponse.getBody());
      throw new MWException(apiResponse.getStatusCode(), ErrorCodes.E_HTTP_GET_CODE, new Object[]{url, apiResponse.getStatusCode()});
    }

    try {
      var json = new JSONObject(apiResponse.getBody());

      var array = json.getJSONArray("PriceTicks");

      for (int i = 0; i < array.length(); i++) {
        var bar = array.obj(i);
        long time = parseTimeMillis(bar.str("TickDate"));
        float ask = bar.getFloat("Price");
        var tick = times.get(time);

        //add tick
        if (tick != null) {
          tick.update(tick.getBidPrice(), 0, ask, 0);
        } else {
          var t = TickFactory.create(0, ask, time);
          ticks.add(t);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Sorting puts the ask-only ticks, which were appended at the end, in order among the others.
    Collections.sort(ticks);
    // The carried values are the already-filled ones, so a run of invalid prices keeps repeating
    // the last valid bid or ask. A leading invalid price becomes 0.
    float ltp = 0, lastLastAsk = 0;
    var ticker = LiveTicker.get(inst);
    for (var tick : ticks) {
      // a row of the time and sales writes its prices as its ticker's instrument does (1.04831, not 1.0483100414)
      tick.setLiveTicker(ticker);
      // fill invalid prices from the previous tick
      if (!inst.isValueValid(tick.getAskPrice())) tick.update(tick.getBidPrice(), 0, lastLastAsk, 0);
      if (!inst.isValueValid(tick.getBidPrice())) tick.update(ltp, 0, tick.getAskPrice(), 0);
      tick.setLastPrice(tick.getBidPrice());
      ltp = tick.getBidPrice();
      lastLastAsk = tick.getAskPrice();
    }
    return ticks;
  }

  /**
   * Every REST call waits on throttle first, then sends with the session headers and a 60-second
   * timeout; a null body is sent as null.
   */
  private HttpResponse2 post(String url, JSONObject json) {
    throttle();
    return HttpClient2.post2(serverUrl(apiBaseUrl, "/TradingAPI/") + url, buildHeaders(), json == null ? null : json.toString(), null, 60000);
  }

  private HttpResponse2 get(String url) {
    throttle();
    return HttpClient2.get2(serverUrl(apiBaseUrl, "/TradingAPI/") + url, buildHeaders(), null, 60000);
  }

  /**
   * Always sends a JSON content type. The Session and UserName headers are added only when they
   * are set, so a first login goes out without them.
   */
  private Map buildHeaders() {
    var map = new LinkedHashMap();
    map.put("Content-Type", "application/json");
    if (!CollectionUtil.isBlank(sessionToken)) {
      map.put("Session", sessionToken);
    }
    if (!CollectionUtil.isBlank(getUsername())) {
      map.put("UserName", getUsername());
    }
    return map;
  }

  /**
   * Refreshes open, high, low and close for every level-1 ticker, and does nothing while
   * disconnected.
   */
  final void updateAllOhlc() {
    if (!isConnected()) return;
    for (var ticker : getLevel1Tickers()) {
      updateOhlc(ticker);
    }
  }

  /**
   * Derives a ticker's session figures from the daily bars of the past week. The second-to-last
   * bar gives the previous close and volume, the last bar gives the open, and the high and low
   * widen to include the last price: a bar high of 1.10 with a last price of 1.12 sets HIGH to
   * 1.12, while an invalid last price uses the bar's high. The close comes from the last bar only
   * when it is the only bar or isAfterClose holds. Errors are logged for each ticker separately.
   */
  private void updateOhlc(LiveTicker ticker) {
    if (!isConnected()) return;

    var inst = ticker.getInstrument();

    try {
      var bars = loadDailyBars(inst);
      if (CollectionUtil.isEmpty(bars)) return;
      Collections.sort(bars);

      if (bars.size() > 1) {
        var prev = bars.get(bars.size() - 2);
        ticker.update(TickType.CLOSE, prev.getClose());
        ticker.update(TickType.YESTERDAY_VOLUME, prev.getVolume());
      }

      var lastBar = bars.get(bars.size() - 1);
      float ltp = ticker.getLastPrice();


      // handle high
      if (lastBar.getHigh() >= ltp || !inst.isValueValid(ltp)) {
        ticker.update(TickType.HIGH, lastBar.getHigh());
      } else {
        ticker.update(TickType.HIGH, ltp);
      }

      // handle low
      if (lastBar.getLow() <= ltp || !inst.isValueValid(ltp)) {
        ticker.update(TickType.LOW, lastBar.getLow());
      } else {
        ticker.update(TickType.LOW, ltp);
      }

      ticker.update(TickType.OPEN, lastBar.getOpen());

      if (bars.size() == 1 || BarSizeUtil.isAfterClose(getAdjustedTime())) {
        ticker.update(TickType.CLOSE, lastBar.getClose());
      }
    } catch (Exception e) {
      CollectionUtil.logger.warning("OandaService::updateOHLC() error getting history for: " + inst.getSymbol(getServiceType()) + " " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Requests daily bars from the start of the trading day seven days (604800000 ms) ago up to now,
   * through loadBars with a 1440-minute request.
   */
  private List<IBar> loadDailyBars(MWInstrument inst) {
    long now = getAdjustedTime();
    var barRequest = new DataRequest(null, inst, 1440, false);
    return loadBars(barRequest, inst.getStartOfDay(now - 604800000L, false), now);
  }

  /**
   * Subscribes the given tickers to merged PRICE.<service id> items in a single call, storing each
   * key in tickersByKey first so that the key maps back to its ticker, and then refreshes OHLC for
   * all level-1 tickers through CommonContext.execute. Tickers in errors are unsubscribed using
   * the same item keys and fields. A ticker whose key cannot be built is printed and skipped, and
   * nothing is sent when a list yields no items.
   */
  @Override
  protected void fireAllUpdates(List tickers, List errors, List untradeableMarkets, List nonTimeZone, List subscribed, List newTickers) {
    var fields = new String[]{"TickDate", "Bid", "Offer", "Price", "High", "Low", "Direction", "AuditId"};

    List<Item> subs = new ArrayList<>();
    for (var ticker : (List<LiveTicker>) tickers) {
      try {
        String key = "PRICE." + ticker.getInstrument().getServiceId(getServiceType());
        tickersByKey.put(key, ticker);
        subs.add(new Item(key, "PRICES", "MERGE"));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (!CollectionUtil.isEmpty(subs)) {
      proxy.subscribeItems(priceListener, subs.toArray(new Item[0]), fields);
      CommonContext.execute(() -> updateAllOhlc());
    }

    subs = new ArrayList<>();
    for (var ticker : (List<LiveTicker>) errors) {
      try {
        subs.add(new Item("PRICE." + ticker.getInstrument().getServiceId(getServiceType()), "PRICES", "MERGE"));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if (!CollectionUtil.isEmpty(subs)) {
      proxy.unsubscribeItems(priceListener, subs.toArray(new Item[0]), fields);
    }
  }

  /**
   * A null date gives null; otherwise the date is formatted from its milliseconds.
   */
  private static String formatJsonDate(Date date) {
    return date == null ? null : formatJsonDateMillis(date.getTime());
  }

  /**
   * Produces the escaped JSON date form, so 1500 ms gives \/Date(1500)\/; each doubled backslash
   * in the literal is a Java escape for one backslash.
   */
  private static String formatJsonDateMillis(long millis) {
    return "\\/Date(" + millis + ")\\/";
  }

  /**
   * A blank value gives null; otherwise CollectionUtil.parseMillis reads the text.
   */
  private static Date parseJsonDate(String value) {
    return CollectionUtil.isBlank(value) ? null : new Date(CollectionUtil.parseMillis(value));
  }

  /**
   * A blank value gives 0, and callers such as handleTradeHistoryRecord use that 0 as the time.
   */
  static long parseTimeMillis(String str) {
    return CollectionUtil.isBlank(str) ? 0 : CollectionUtil.parseMillis(str);
  }

  /**
   * The direction "BUY" or "1" is a buy; every other value is a sell.
   */
  private static Enums.OrderAction convertOrderAction(String direction) {
    if (CollectionUtil.equal(direction, "BUY") || CollectionUtil.sameValue(direction, "1")) {
      return Enums.OrderAction.BUY;
    }
    return Enums.OrderAction.SELL;
  }

  /**
   * Maps the numeric API statuses: 3 and 9 are both FILLED, 4, 5 and 10 are CANCELED, 6 and 8 are
   * SUSPENDED, and 11 is TRIGGERED. Unlisted codes, 7 among them, are logged and treated as
   * SUBMITTED, so resetOrders counts them as working orders.
   */
  private static Enums.OrderStatus convertOrderStatus(int status) {
    switch (status) {
      case 1: // pending
        return Enums.OrderStatus.PRE_SUBMITTED;
      case 2: // accepted
        return Enums.OrderStatus.SUBMITTED;
      case 3:
        return Enums.OrderStatus.FILLED;
      case 4: // rejected
      case 5: // cancelled
        return Enums.OrderStatus.CANCELED;
      case 6: // suspended
      case 8:
        return Enums.OrderStatus.SUSPENDED;
      case 9: // closed
        return Enums.OrderStatus.FILLED;
      case 10:
        return Enums.OrderStatus.CANCELED;
      case 11:
        return Enums.OrderStatus.TRIGGERED;

    }
    CollectionUtil.logger.warning("GFXService::convertOrderStatus() unknown status: " + status);
    return Enums.OrderStatus.SUBMITTED;
  }

  /**
   * Applies the same mapping by status name; an unknown name is logged and treated as SUBMITTED. A
   * null name throws NullPointerException from the string switch.
   */
  static Enums.OrderStatus convertOrderStatusByName(String status) {
    switch (status) {
      case "Pending": // open (pending)
        return Enums.OrderStatus.PRE_SUBMITTED;
      case "Accepted": // accepted
        return Enums.OrderStatus.SUBMITTED;
      case "Open": // trade
        return Enums.OrderStatus.FILLED;
      case "Rejected": // rejected
      case "Cancelled": // cancelled
        return Enums.OrderStatus.CANCELED;
      case "Suspended": // suspended
      case "Yellow Card": // yellow card
        return Enums.OrderStatus.SUSPENDED;
      case "Closed": // closed
        return Enums.OrderStatus.FILLED;
      case "Red Card": // red card
        return Enums.OrderStatus.CANCELED;
      case "Triggered": //triggered
        return Enums.OrderStatus.TRIGGERED;
    }
    CollectionUtil.logger.warning("GFXService::convertOrderStatus() unknown status: " + status);
    return Enums.OrderStatus.SUBMITTED;
  }

  /**
   * null means GTC and GFD means DAY, but any other unknown text is logged and becomes DAY.
   */
  private static TIF convertTif(String sTIF) {
    if (sTIF == null) return TIF.GTC;
    switch (sTIF) {
      case "GFD":
        return TIF.DAY;
      case "GTC":
        return TIF.GTC;
      case "GTD":
        return TIF.GTD;
    }
    CollectionUtil.logger.warning("GFXService::convertTif() unknown tif: " + sTIF);
    return TIF.DAY;
  }

  /**
   * Works as the inverse of convertTif: DAY is sent as GFD. Null goes out as GTC, and any other
   * unlisted value is logged and also goes out as GTC.
   */
  private static String tifToString(TIF tif) {
    if (tif == null) return "GTC";
    switch (tif) {
      case DAY -> {
        return "GFD";
      }
      case GTC -> {
        return "GTC";
      }
      case GTD -> {
        return "GTD";
      }
    }
    CollectionUtil.logger.warning("GFXService::convertTif() unknown tif: " + tif);
    return "GTC";
  }

  /**
   * Joins the code and its description, so 10 gives "10 - Market Closed.".
   */
  private static String formatErrorCode(int code) {
    return code + " - " + errorDescription(code);
  }

  /**
   * Describes the API StatusReason codes 1 to 160, several of which share the same text. Code 1 is
   * "OK", which extractError2 and applyOrderUpdate treat as success.
   */
  private static String errorDescription(int code) {
    switch (code) {
      case 1:
        return "OK";
      case 2:
        return "This Market does not currently allow guaranteed orders.";
      case 3:
        return "This Market is currently not available on the Trading Platform.";
      case 4:
        return "Limit Down.";
      case 5:
        return "Limit Up.";
      case 6:
        return "Oversize.";
      case 7:
        return "Oversize.";
      case 8:
        return "Below the minimum quantity.";
      case 9:
        return "This Market has expired.";
      case 10:
        return "Market Closed.";
      case 11:
        return "Market is Phone Only.";
      case 12:
        return "The Quantity, when divided by the market lot size, should be a whole number.";
      case 13:
        return "Market Suspended.";
      case 14:
        return "Trades on this market can not have linked Stop and/or Limit orders.";
      case 15:
        return "Market does not allow Stop orders.";
      case 16:
        return "Market does not allow orders to trigger against Our Price.";
      case 17:
        return "Market type must be Binary or Spread Bet.";
      case 18:
        return "Market is currently set to not trade on the web.";
      case 19:
        return "Market GTD Order Exposure Exceeded.";
      case 20:
        return "The Quantity decimal places exceed the maximum allowed for the market.";
      case 21:
        return "The expiry date/time should not be set with Good Till Cancelled orders.";
      case 22:
        return "A Guaranteed Stop Loss order must always be set to Good Till Cancelled.";
      case 23:
        return "A Guaranteed order cannot be a Limit order.";
      case 24:
        return "Stop Loss order must be guaranteed.";
      case 25:
        return "Trigger price is not correct given the order direction and type.";
      case 26:
        return "Order must be set to trigger against Our Price.";
      case 27:
        return "Oversize trade for Binary market.";
      case 28:
        return "When the order Quantity is within our size, the target type must be set to Our Price.";
      case 29:
        return "This Market is set to not allow clients to place trades.";
      case 30:
        return "Cannot open a new short position as the market is currently set to Long Only.";
      case 31:
        return "This account is not allowed to trade in the supplied currency.";
      case 32:
        return "This account is currently suspended.";
      case 33:
        return "This account is not open.";
      case 34:
        return "Cannot place guaranteed stop order.";
      case 35:
        return "The Quantity is below the minimum allowed for the Trading Academy account.";
      case 36:
        return "Cannot accept order that is not on yellow card.";
      case 37:
        return "Cannot amend trade or order that is not active.";
      case 38:
        return "Cannot trigger this order as it is not active.";
      case 39:
        return "Cannot reset order that has not triggered.";
      case 40:
        return "An Order in an If Done relationship must be of type trade.";
      case 41:
        return "An Order in an If Done relationship must be of type stop or limit.";
      case 42:
        return "Orders in an OCO relationship must be of type stop or limit.";
      case 43:
        return "The order currency must match the currency of the underlying.";
      case 44:
        return "The Market does not allow limited risk guaranteed orders to be placed.";
      case 45:
        return "A Guaranteed Order cannot be set to trigger against external price.";
      case 46:
        return "Orders in a closing stop/limit relationship must have opposing directions.";
      case 47:
        return "Cannot trade against market that has a bet per of zero.";
      case 48:
        return "A Linked order in an If Done relationship must have an amount less than or equal to the original order.";
      case 49:
        return "Trigger level does not conform to minimum distance requirements specified for the market.";
      case 50:
        return "Cannot close trade with triggered order.";
      case 51:
        return "Cannot fill this order as it is not active.";
      case 52:
        return "Cannot amend order that is not active.";
      case 53:
        return "Unable to calculate equity CFD commission due to missing or incorrect settings.";
      case 54:
        return "Order cannot be linked to other orders for the same link type.";
      case 55:
        return "Unable to calculate the guaranteed order premium due to missing or incorrect settings.";
      case 56:
        return "The Market must be of type: Binary.";
      case 57:
        return "All orders must be associated with the same trading account.";
      case 58:
        return "Trade to close is no longer open.";
      case 59:
        return "Speed Bump.";
      case 60:
        return "The Market must be of type: Cash.";
      case 61:
        return "The bid/offer price entered does not overlap the current bid/offer price.";
      case 62:
        return "The bid/offer price entered is not valid within the last three seconds.";
      case 63:
        return "Insufficient Funds.";
      case 64:
        return "The Market underlying currency is not supported by the trading account.";
      case 65:
        return "The Market must be of type: CFD.";
      case 66:
        return "Unable to add guaranteed stop loss order as the market does not have the necessary settings.";
      case 67:
        return "Supplied price is in an indicative state.";
      case 68:
        return "Supplied price is in an unavailable state.";
      case 69:
        return "The Clients account is currently suspended.";
      case 70:
        return "This Market does not allow orders to be linked in an OCO relationship.";
      case 71:
        return "This Market does not allow limit orders.";
      case 72:
        return "This Market does not allow orders to trigger against external price.";
      case 73:
        return "The total quantity of linked stop orders must not exceed opening order quantity.";
      case 74:
        return "The total quantity of linked limit orders must not exceed opening order quantity.";
      case 75:
        return "The total quantity of guaranteed stop orders must be equal to trade order quantity.";
      case 76:
        return "New position cannot be opened as the market is set to Close only.";
      case 77:
        return "Cannot create new position when closing specific order serial number(s).";
      case 78:
        return "The Total Margin Requirement limit has been exceeded.";
      case 79:
        return "The quantity will cause the account to exceed the market maximum limited risk order exposure.";
      case 80:
        return "The order target is set to trigger off the external price but the market prices out of hours.";
      case 81:
        return "Insufficient Funds.";
      case 82:
        return "The trigger price is not valid for the market pricing rules.";
      case 83:
        return "The Bid price is not valid for the market pricing rules.";
      case 84:
        return "Insufficient Funds.";
      case 85:
        return "Insufficient Funds.";
      case 86:
        return "Insufficient Funds.";
      case 87:
        return "Insufficient Funds.";
      case 88:
        return "Order has passed expired date/time.";
      case 89:
        return "Insufficient Funds.";
      case 90:
        return "Closing Price Used For Margin.";
      case 91:
        return "Closing Price Used For Margin.";
      case 92:
        return "ALERT! OBMS has triggered order as it was being loaded.";
      case 93:
        return "Closing Price Used For Margin.";
      case 94:
        return "Closing Price Used For Margin.";
      case 95:
        return "The Offer price is not valid for the market pricing rules.";
      case 96:
        return "The expiry date/time should be provided with Good Till Date orders.";
      case 97:
        return "Closing Price Used For Margin.";
      case 98:
        return "Closing Price Used For Margin.";
      case 99:
        return "Closing Price Used For Margin.";
      case 100:
        return "Another order has closed trade.";
      case 101:
        return "Cancelled by client.";
      case 102:
        return "Order has been rejected.";
      case 103:
        return "Other OCO order has filled.";
      case 104:
        return "The trade was placed against the wrong trading account.";
      case 105:
        return "The trade was placed at an incorrect price.";
      case 106:
        return "The trade was placed against the wrong market.";
      case 107:
        return "The trade was placed twice.";
      case 108:
        return "The trade was placed with an incorrect quantity.";
      case 109:
        return "The expiry date/time should not be provided with Good For Day orders.";
      case 110:
        return "The Guaranteed order must always be set to trigger out of hours.";
      case 111:
        return "The Guaranteed order quantity cannot be increased.";
      case 112:
        return "The expiry date/time cannot be changed if order is Good For Day.";
      case 113:
        return "Cannot cancel a guaranteed stop loss order on a Limited Risk trade.";
      case 114:
        return "The order status must be set to one of the following: Triggered; Yellow Card.";
      case 115:
        return "Unable to calculate non-equity CFD commission due to missing or incorrect settings.";
      case 116:
        return "Dealer has triggered order.";
      case 117:
        return "Unable to determine a price when performing margin simulation for this instruction.";
      case 118:
        return "Unable to determine a price when performing margin simulation for this instruction.";
      case 119:
        return "Unable to determine a price when performing margin simulation for this instruction.";
      case 120:
        return "Unable to determine a price when performing margin simulation for this instruction.";
      case 121:
        return "Unable to determine a price when performing margin simulation for this instruction.";
      case 122:
        return "Unable to determine a price when performing margin simulation for this instruction.";
      case 123:
        return "Unable to determine a price when performing margin simulation for this instruction.";
      case 124:
        return "Total Margin Requirement Limit has been exceeded.";
      case 125:
        return "Total Margin Requirement Limit has been exceeded.";
      case 126:
        return "Total Margin Requirement Limit has been exceeded.";
      case 127:
        return "Total Margin Requirement Limit has been exceeded.";
      case 128:
        return "Total Margin Requirement Limit has been exceeded.";
      case 129:
        return "Total Margin Requirement Limit has been exceeded.";
      case 130:
        return "A broker is not allowed to trade against this market via the client trade ticket.";
      case 131:
        return "This account is not allowed to trade against this market via the hedge ticket.";
      case 132:
        return "Referral Spread.";
      case 133:
        return "This Market does not support the trading client type.";
      case 134:
        return "OCO link can only be between the following order pairs: Buy Limit/Stop; Buy/Sell Limit; Sell Limit/Stop; Buy/Sell Stop.";
      case 135:
        return "Account academy status cannot be set to New Account.";
      case 136:
        return "Market rollover date has passed.";
      case 137:
        return "Market last trading date has passed.";
      case 138:
        return "Quantity exceeds the maximum allowed for the market.";
      case 139:
        return "Market expiry has passed.";
      case 140:
        return "Watch List Client.";
      case 141:
        return "Watch List Client.";
      case 142:
        return "Client is currently not allowed to accept new business.";
      case 143:
        return "Client is currently not allowed online access.";
      case 144:
        return "Client is currently not allowed to trade online.";
      case 145:
        return "Account is currently not allowed to accept new business.";
      case 146:
        return "Account is currently not allowed online access.";
      case 147:
        return "Account is currently not allowed to trade online.";
      case 148:
        return "Gap Tolerance Exceeded.";
      case 149:
        return "Cannot close existing positions on different books.";
      case 150:
        return "Trigger prices of orders in If Done link must be valid.";
      case 151:
        return "Market Quote Order.";
      case 152:
        return "Order(s) for same account/market must be approved in the order they triggered.";
      case 153:
        return "ALERT! OBMS has triggered order at different level to current.";
      case 154:
        return "Other OCO order has been rejected.";
      case 155:
        return "ALERT! OBMS has triggered order due to problem filling it.";
      case 156:
        return "Cannot reject order that has not triggered.";
      case 157:
        return "Auto Closeout.";
      case 158:
        return "Price tolerance exceeded.";
      case 159:
        return "We are unable to process this request due to a failed Customer Knowledge Assessment, please contact Customer Services.";
      case 160:
        return "Market specification blocked for account operator.";
    }

    // Codes outside the table are logged and described with the code itself, so 161 gives "Unknown
    // response code: 161, please Contact Customer Services".
    CollectionUtil.logger.warning("GFXService::convertOrderStatus() unknown status: " + code);
    return "Unknown response code: " + code + ", please Contact Customer Services";
  }

}
