/*
 * Connects the platform's service layer to a broker's JSON REST API. It logs in through a browser
 * and a local callback listener, keeps the bearer token alive with a scheduled refresh, and then
 * serves instrument searches, option chains, historical and recent bars, quote snapshots, order
 * entry and account data. Every request takes its base URL and headers from getBaseUrl and
 * getHeaders, which read the server, serverMode and authToken fields that connectWith sets, so
 * connectWith has to succeed before the other calls return data. Orders sent out are updated
 * locally from each reply, while pollOrders reconciles the server's order list into OrderDirectory
 * and triggers a position reload after fills.
 */
package app.ralnobex;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OptionInfo;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.AuthToken;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.service.TickType;

import app.ui.fonts.UIUtil;

import task.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.Encoder;
import app.util.Holder;
import net.HttpClient2;
import net.HttpResponse2;

import lombok.SneakyThrows;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.Bar3;
import com.melsanex.platform.databean.TimedBar;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many methods read shared connection state: authToken, server and serverMode decide where
 * requests go and how they are authorised. refreshHandle, orderPoller and subscriptionManager are
 * the background pieces that connectWith and onInitialize start and onDisconnect stops.
 */
public class RalnoBexService extends AbstractService {

  /**
   * The quote manager is created once with this service. connectWith and refreshToken start it and
   * onDisconnect stops it; onLevel1Changes and processSnapshot2 pass it subscription changes and
   * entitlement failures.
   */
  public RalnoBexService() {
    super(new RalnoBexDefinition());
    subscriptionManager = new QuoteManager(this);
  }

  /**
   * Runs only when a connection already exists. It trades the refresh token for a new access
   * token, cancels any pending refresh and schedules the next one, then replaces the order poller
   * with a fresh instance. If any step throws, onDisconnect tears down timers and subscriptions,
   * and the service then disconnects with the exception's message as the reason.
   */
  @Override
  protected void onInitialize() {
    System.err.println("TSService::doWakeup()");
    if (!isConnected2()) return;

    try {
      System.err.println("TSService::doWakeup() refreshing token");
      refreshToken();
      if (refreshHandle != null) CommonContext.getCache().cancel(refreshHandle);
      // For example, an expires_in of 1200 seconds gives 1,200,000 − 60,000 = 1,140,000 ms, so the
      // refresh fires nineteen minutes from now.
      long delay = (authToken.getExpiresIn() * 1000) - (60 * 1000); // a minute before the token expires
      refreshHandle = CommonContext.putCached(tokenRefresh, delay);
      if (orderPoller != null) orderPoller.cancel();
      orderPoller = new OrderPoller(this);
    } catch (Exception e) {
      e.printStackTrace();
      onDisconnect();
      disconnectWithReason(e.getMessage());
    }
  }

  /**
   * Reports no instrument as recently traded, whatever is passed in.
   */
  @Override
  public boolean isRecentlyTraded(MWInstrument instrument) {
    return false;
  }

  /**
   * When no explicit server address is configured, getBaseUrlFor picks SIM_API_URL for the DEMO
   * server mode and LIVE_API_URL for any other mode.
   */
  static final String SIM_API_URL = "https://sim.api.ralnobex.com/v2/";
  static final String LIVE_API_URL = "https://api.ralnobex.com/v2/";

  static final String CLIENT_ID = "YOUR_CLIENT_ID";
  static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
  /**
   * CONNECT_TIMEOUT bounds the history requests in getHistory and the connect phase in
   * getBarsByCount2. SHORT_TIMEOUT bounds the per-account balance and position requests.
   */
  public static final int CONNECT_TIMEOUT = 30 * 1000;
  public static final int SHORT_TIMEOUT = 15 * 1000;

  /** Find a specific instrument */
  @Override
  public MWInstrument findInstrument(String symbol, InstrumentType type, String currency, String exch) {
      // Resolves a symbol in three stages: the instrument cache, then an option built locally when
      // BarSizeUtil can parse the symbol, then a remote search. A stage that finds a new
      // instrument registers it with MWInstrument.create, so later lookups hit the cache.
      MWInstrument inst = MWInstrument.getStrict(symbol, getServiceType());
      if (inst != null) return inst;
      if (type == InstrumentType.OPTION) {
        // The option is built straight from the parsed symbol, with the OPRA exchange, USD, a 0.01
        // tick, and the underlying, put or call, expiry and strike the parser returned. If parsing
        // fails, the warning is logged and the method falls through to the remote search.
        OptionInfo info = BarSizeUtil.parseOptionSymbol(symbol, getServiceType());
        if (info != null) {
          CollectionUtil.logger.warning("TSService::getInstrument() creating option from symbol: " + symbol);
          inst = new MWInstrument(symbol, type, "OPRA", "USD");
          inst.setSource(getConnectionId());
          inst.setUnderlying(info.underlying);
          inst.setMinTick(0.01);
          inst.setOptionType(info.putCall);
          inst.setExpiryDate(new Date(info.expires));
          inst.setStrikePrice(info.strikePrice);
          return MWInstrument.create(inst);
        }
        CollectionUtil.logger.warning("TSService::getInstrument() unable to read option symbol: " + symbol);
      }

      // Results come from searchInstruments. A null or empty list ends the lookup with null.
      List<MWInstrument> matches = searchInstruments(symbol, null, type, currency, exch, true);

      if (CollectionUtil.isEmpty(matches)) return null;

      // A single result is accepted as it is. With several, the first whose symbol equals the
      // request ignoring case wins. If none matches, inst is still null from the cache miss, and
      // the method returns null without registering anything.
      if (matches.size() == 1) {
        inst = matches.get(0);
        MWInstrument.create(inst);
      }
      else {
        for (MWInstrument i : matches) {
          if (CollectionUtil.equalIgnoreCase(i.getSymbol(getServiceType()), symbol)) {
            inst = i;
            break;
          }
        }
        if (inst != null) MWInstrument.create(inst);
      }

      return inst;
  }

  /**
   * With a type, one search is made. Without one, four searches run in turn for futures, cash,
   * stocks and indexes, and their results are appended in that order, skipping any that come back
   * null or empty. Each search is a separate HTTP request.
   */
  @Override
	protected List searchLocal(String filter, String description, InstrumentType type, String currency, String exch, boolean includeExpired) {
    if (type != null) {
      return doSearch2(filter, description, type, currency, exch, includeExpired);
    }

    List l = new ArrayList();
    List items = doSearch2(filter, description, InstrumentType.FUTURE, currency, exch, includeExpired);
    if (!CollectionUtil.isEmpty(items)) l.addAll(items);

    items = doSearch2(filter, description, InstrumentType.CASH, currency, exch, includeExpired);
    if (!CollectionUtil.isEmpty(items)) l.addAll(items);

    items = doSearch2(filter, description, InstrumentType.STOCK, currency, exch, includeExpired);
    if (!CollectionUtil.isEmpty(items)) l.addAll(items);

    items = doSearch2(filter, description, InstrumentType.INDEX, currency, exch, includeExpired);
    if (!CollectionUtil.isEmpty(items)) l.addAll(items);

    return l;
  }

  /**
   * Encodes a value for a URL path or query and turns every '+' in the encoded text into %20, so a
   * space that the encoder wrote as '+' reaches the server as %20.
   */
  static String urlEncode(String param) {
    return CollectionUtil.replace(Encoder.encode(param), "+", "%20");
  }

  /**
   * Builds one symbol-search request for a single instrument type, sends it, and turns each JSON
   * result into an MWInstrument, reusing cached instruments where the symbol is already known. It
   * returns null when the service is not connected and an empty list on an HTTP failure. On an
   * exception while reading results, it returns the instruments gathered before the failing
   * element.
   */
  private List doSearch2(String filter, String description, InstrumentType type, String currency, String exch, boolean includeExpired) {
    List<MWInstrument> results = new ArrayList<MWInstrument>();

    if (!isConnected2()) return null;

    String url = getBaseUrl() + "data/symbols/search/";

    // The category code follows the requested type; any type not listed falls back to the stock
    // code S.
    url += "C=";
    switch (type) {
      case STOCK: url += "S"; break;
      case FUTURE: url += "FU"; break;
      case FUTURE_OPTION: url += "FO"; break;
      case OPTION: url += "SO"; break;
      case INDEX: url += "IDX"; break;
      case CURRENCY_OPTION: url += "CO"; break;
      case MUTUAL_FUND: url += "MF"; break;
      case MM_FUND: url += "MMF"; break;
      case INDEX_OPTION: url += "IO"; break;
      case BOND: url += "B"; break;
      case CASH: url += "FX"; break;
      default: url += "S";
    }

    // Each category adds its own query keys. Stocks send the name filter, the description and
    // includeExpired as Flg. Futures send the root, the description, Cur and Exp. Cash and the
    // other types send only the name and the description.
    if (CollectionUtil.contains(type, InstrumentType.STOCK)) {
      if (!CollectionUtil.isBlank(filter)) url += ("&N=" + urlEncode(filter));
      if (!CollectionUtil.isBlank(description)) url += ("&Desc=" + urlEncode(description));
      url += ("&Flg=" + includeExpired);
    }
    else if (CollectionUtil.contains(type, InstrumentType.FUTURE)) {
      // Only the part of the filter before '@' goes out as the root, so a filter written as ROOT@X
      // searches for ROOT.
      String root = CollectionUtil.substringBefore(filter, "@");
      if (!CollectionUtil.isBlank(filter)) url += ("&R=" + urlEncode(root));
      if (!CollectionUtil.isBlank(description)) url += ("&Desc=" + urlEncode(description));
      if (!CollectionUtil.isBlank(currency)) url += ("&Cur=" + currency);
      url += ("&Exp=" + includeExpired);
    }
    else if (CollectionUtil.contains(type, InstrumentType.CASH)) {
      if (!CollectionUtil.isBlank(filter)) url += ("&N=" + urlEncode(filter));
      if (!CollectionUtil.isBlank(description)) url += ("&Desc=" + urlEncode(description));
    }
    else {
      if (!CollectionUtil.isBlank(filter)) url += ("&N=" + urlEncode(filter));
      if (!CollectionUtil.isBlank(description)) url += ("&Desc=" + urlEncode(description));
    }

    // Sent with the shared headers and a 60-second timeout. A non-OK status is logged with the URL
    // and yields an empty list rather than null.
    HttpResponse2 resp = HttpClient2.get(url, getHeaders(), null, 60 * 1000);
    if (!resp.isOk()) {
      CollectionUtil.logger.warning("TSService::doSearch() status code: " + resp.getStatusCode() + " url: " + url);
      return results;
    }

    try {
      JSONArray arr = new JSONArray(resp.getBody());
      for (int i = 0; i < arr.length(); i++) {
        if (arr.isNull(i)) continue;
        JSONObject obj = arr.getJSONObject(i);

        // Results without a usable Name are dropped before anything else is read.
        String symbol = CollectionUtil.trimSafe(obj.str("Name"));
        if (CollectionUtil.isBlank(symbol)) continue;

        InstrumentType itype = toInstrumentType(CollectionUtil.trimSafe(obj.str("Category")));

        // For futures, the part of the returned symbol before '@' must begin with the caller's
        // filter exactly as typed, so a search for ES drops a returned future whose root is NQ.
        if (itype == InstrumentType.FUTURE) {
          String underlying = CollectionUtil.substringBefore(symbol, '@');
          if (filter != null && !underlying.startsWith(filter)) continue;
        }

        // short stock filters must match the start of the symbol
        if (itype == InstrumentType.STOCK && filter != null && filter.length() <= 2) {
          // For example, a filter of AB keeps ABC but drops XAB. A three-letter or longer filter
          // leaves the matching to the server.
          if (!CollectionUtil.startsWith(symbol, filter)) continue;
        }

        // A missing description or exchange becomes an empty string, the currency defaults to USD,
        // and Root becomes the underlying.
        String name = obj.isNull("Description") ? "" : obj.str("Description");
        String exchange = obj.isNull("Exchange") ? "" : CollectionUtil.trimSafe(obj.str("Exchange"));
        String baseCcy = "USD";
        String underlying = CollectionUtil.trimSafe(obj.str("Root"));
        if (!obj.isNull("Currency")) baseCcy = CollectionUtil.trimSafe(obj.str("Currency"));
        long expires = 0;
        String expdate = obj.str("ExpirationDate");
        if (!CollectionUtil.isBlank(expdate)) expires = parseTime(expdate);
        // Unless expired contracts were asked for, a dated future whose expiry is before the
        // adjusted clock is dropped. Symbols starting with '@' skip this test. A future with no
        // ExpirationDate keeps expires at 0 and is therefore dropped too.
        if (!includeExpired && itype == InstrumentType.FUTURE && !symbol.startsWith("@")) {
          if (expires < getAdjustedTime()) continue;
        }

        // Cash searches keep a 0.01 tick. Other searches use the MinMove field, except that a
        // value of 0 or 1, or any futures search, switches to SymbolUtil's fractional tick for the
        // underlying, with 0.01 as the fallback when that tick is 0. These tests read the
        // requested type, not the category each result reports.
        double minTick = 0.01;

        if (type != InstrumentType.CASH) {
          minTick = obj.getDouble("MinMove");
          if (minTick == 0.0 || minTick == 1.0 || type == InstrumentType.FUTURE) {
            minTick = SymbolUtil.getFractionalTick(underlying);
            if (minTick == 0) {
              if (type == InstrumentType.FUTURE) CollectionUtil.logger.warning("TSService::findInstruments() MinMove undefined for symbol: " + symbol + " underlying: " + underlying);
              minTick = 0.01;
            }
          }
          else {
            // A MinMove of 1 or more is divided by the smallest power of ten not below it: 5
            // becomes 0.5, 25 becomes 0.25, 250 becomes 0.25 and 10 becomes 1.0.
            if (minTick < 1) {
              // do nothing
            }
            else if (minTick <= 10.0) minTick /= 10;
            else if (minTick <= 100.0) minTick /= 100;
            else if (minTick <= 1000.0) minTick /= 1000;
            else if (minTick <= 10000) minTick /= 10000;
            else if (minTick <= 100000.0) minTick /= 100000;
            else if (minTick <= 1000000.0) minTick /= 1000000;
          }
        }

        // A cached instrument is reused untouched apart from the futures fields below. Only a new
        // instrument takes the exchange, currency, tick, description and underlying read here, and
        // a new future also gets a point size of 1.
        MWInstrument inst = MWInstrument.getStrict(symbol, getServiceType());
        if (inst == null) {
          inst = new MWInstrument(symbol, itype, exchange, baseCcy);
          inst.setSource(getConnectionId());
          inst.setMinTick(minTick);
          if (inst.isFuture()) inst.setPointSize(1);
          inst.setSourceDescription(name);
          inst.setUnderlying(underlying);
        }

        // Futures searches refresh the point value, the point size and, when a date was read, the
        // expiry, even on cached instruments.
        if (type == InstrumentType.FUTURE) {
          inst.setPointValue(obj.getDouble("PointValue"));
          inst.setPointSize(1);
          if (expires > 0) inst.setExpiryDate(new Date(expires));
        }

        results.add(inst);
      }
    } catch (Exception e) {
      // Any exception thrown while reading a result ends the loop, and the instruments already
      // added are still returned.
      CollectionUtil.logger.warning("TSService::findInstruments() " + e.getMessage());
    }

    return results;
  }

  /**
   * Lists the future expiry dates of an option root as epoch milliseconds. The root goes out as R
   * together with the category code for the option kind, which defaults to stock options, and the
   * Stk, Exd and ST keys are the same on every call. An HTTP failure gives an empty list.
   */
  @Override
	protected List fetchExpirations(String symbol, InstrumentType type, String exchange) {
    List<Long> dates = new ArrayList<Long>();

    String url = getBaseUrl() + "data/symbols/search/";
    String category = "SO";
    if (type == InstrumentType.FUTURE_OPTION) category = "FO";
    else if (type == InstrumentType.CURRENCY_OPTION) category = "CO";
    else if (type == InstrumentType.INDEX_OPTION) category = "IO";

    url += ("C=" + category + "&R=" + urlEncode(symbol));
    url += "&Stk=1&Exd=100&ST=Both";

    HttpResponse2 resp = HttpClient2.get(url, getHeaders(), null, 60 * 1000);
    if (!resp.isOk()) {
      CollectionUtil.logger.warning("TSService::findOptionExpireDates() status code: " + resp.getStatusCode() + " url: " + url);
      return dates;
    }

    try {
      JSONArray arr = new JSONArray(resp.getBody());
      for (int i = 0; i < arr.length(); i++) {
        if (arr.isNull(i)) continue;
        JSONObject obj = arr.getJSONObject(i);

        String name = CollectionUtil.trimSafe(obj.str("Name"));
        String root = CollectionUtil.trimSafe(obj.str("Root"));

        if (CollectionUtil.isBlank(name) || CollectionUtil.isBlank(root)) continue;

        long expires = 0;
        String expdate = obj.str("ExpirationDate");
        if (!CollectionUtil.isBlank(expdate)) expires = parseTime(expdate);
        // Only dated contracts still in the future count, and each date is added once, so many
        // strikes sharing an expiry collapse to one entry.
        if (expires > 0 && expires > getAdjustedTime() && !dates.contains(expires)) dates.add(expires);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The dates are sorted with CollectionUtil.sortList before returning, so the order does not
    // depend on the server's order.
    CollectionUtil.sortList(dates);
    return dates;
	}
  /**
   * Returns the available option strike prices for the specified symbol
   * and expiration date.
   */
  @Override
	protected List fetchOptions(String symbol, InstrumentType type, String exchange, Long tradeMonth) {
    // Works like fetchExpirations but collects distinct strike prices, sending Stk=200. With a
    // trade month, the search is limited to a one-day expiry window; without one, Exd=1 is sent
    // instead.
    List<Double> strikes = new ArrayList<Double>();

    String url = getBaseUrl() + "data/symbols/search/";
    String category = "SO";
    if (type == InstrumentType.FUTURE_OPTION) category = "FO";
    else if (type == InstrumentType.CURRENCY_OPTION) category = "CO";
    else if (type == InstrumentType.INDEX_OPTION) category = "IO";

    url += ("C=" + category + "&R=" + urlEncode(symbol));
    url += "&Stk=200";
    // The window runs from tradeMonth to tradeMonth plus one day, both written as MM-dd-yyyy in
    // UTC under the format's lock. A tradeMonth at UTC midnight therefore yields that date as Edl
    // and the next date as Edh.
    if (tradeMonth != null) {
      synchronized(strikeDateFormat) {
        url += ("&Edl=" + strikeDateFormat.format(new Date(tradeMonth)));
        url += ("&Edh=" + strikeDateFormat.format(new Date(tradeMonth + 86400000L)));
      }
    }
    else url += "&Exd=1";

    HttpResponse2 resp = HttpClient2.get(url, getHeaders(), null, 60 * 1000);
    if (!resp.isOk()) {
      CollectionUtil.logger.warning("TSService::findOptionStrikePrices() status code: " + resp.getStatusCode() + " url: " + url);
      return strikes;
    }

    try {
      JSONArray arr = new JSONArray(resp.getBody());
      for (int i = 0; i < arr.length(); i++) {
        if (arr.isNull(i)) continue;
        JSONObject obj = arr.getJSONObject(i);

        String name = CollectionUtil.trimSafe(obj.str("Name"));
        String root = CollectionUtil.trimSafe(obj.str("Root"));

        if (CollectionUtil.isBlank(name)) continue;
        
        // A missing or zero strike is logged and skipped, so no 0.0 strike reaches the list.
        double strikePrice = obj.isNull("StrikePrice") ? 0 : obj.getDouble("StrikePrice");
        if (strikePrice == 0) {
          CollectionUtil.logger.warning("TSService::findOptionStrikePrices() Strike price is 0! " + root + " " + name);
          continue;
        }

        long expires = 0;
        if (!CollectionUtil.isBlank(obj.str("ExpirationDate"))) expires = parseTime(obj.str("ExpirationDate"));
        // As with the expiry list, only strikes of contracts not yet expired are kept, each value
        // once.
        if (expires > 0 && expires > getAdjustedTime() && !strikes.contains(strikePrice)) strikes.add(strikePrice);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    CollectionUtil.sortList(strikes);
    return strikes;
	}

  /**
   * Returns a list of Option instruments for the specified symbol with optional
   * PUT/CALL, strike, and expiration filters.
   */
  @Override
	protected List fetchOptionsFiltered(String symbol, InstrumentType type, String exchange, OptionType putCall, Long tradeMonth, Double strike, boolean includeExpired) {
    // Returns null when disconnected, and an empty list for a blank symbol or a failed request.
    // Otherwise every result passing the category and expiry checks becomes an MWInstrument, new
    // or cached. Its tick, expiry, point value, put or call, and strike are refreshed from the
    // reply.
    if (!isConnected2()) return null;
    List<MWInstrument> results = new ArrayList<MWInstrument>();

    if (CollectionUtil.isBlank(symbol)) return results;

    String url = getBaseUrl() + "data/symbols/search/";
    String category = "SO";
    if (type == InstrumentType.FUTURE_OPTION) category = "FO";
    else if (type == InstrumentType.CURRENCY_OPTION) category = "CO";
    else if (type == InstrumentType.INDEX_OPTION) category = "IO";

    url += ("C=" + category + "&R=" + urlEncode(symbol));
    // A trade month narrows the expiry to a one-day UTC window as in fetchOptions; without one,
    // Exd=5 is sent.
    if (tradeMonth != null) {

      synchronized(strikeDateFormat) {
        url += ("&Edl=" + strikeDateFormat.format(new Date(tradeMonth)));
        url += ("&Edh=" + strikeDateFormat.format(new Date(tradeMonth + 86400000L)));
      }
    }
    else url += "&Exd=5";
    // A single strike is sent as both the low and the high bound, so 150.0 gives
    // Spl=150.0&Sph=150.0. With no strike, Stk=100 is sent instead.
    if (strike != null) {
      url += ("&Spl=" + strike);
      url += ("&Sph=" + strike);
    }
    else url += "&Stk=100";
    // A null putCall asks for both sides, and any value other than CALL asks for puts.
    if (putCall != null) {
      if (putCall == OptionType.CALL) url += "&OT=Call";
      else url += "&OT=Put";
    }
    else url += "&OT=Both";

    HttpResponse2 resp = HttpClient2.get(url, getHeaders(), null, 60 * 1000);
    if (!resp.isOk()) {
      CollectionUtil.logger.warning("TSService::findOptions() status code: " + resp.getStatusCode() + " url: " + url);
      return results;
    }

    try {
      JSONArray arr = new JSONArray(resp.getBody());
      for (int i = 0; i < arr.length(); i++) {
        if (arr.isNull(i)) continue;
        JSONObject obj = arr.getJSONObject(i);

        String name = CollectionUtil.trimSafe(obj.str("Name"));
        String root = CollectionUtil.trimSafe(obj.str("Root"));

        if (CollectionUtil.isBlank(name)) continue;

        InstrumentType itype = toInstrumentType(CollectionUtil.trimSafe(obj.str("Category")));
        // Results whose category is not one of the four option kinds are logged and skipped.
        if (!CollectionUtil.contains(itype, InstrumentType.OPTION, InstrumentType.CURRENCY_OPTION, InstrumentType.FUTURE_OPTION, InstrumentType.INDEX_OPTION)) {
          CollectionUtil.logger.warning("TSService::findOptions() invalid category: " + obj.str("Category"));
          continue;
        }

        String description = obj.isNull("Description") ? "" : obj.str("Description");
        String exch = obj.isNull("Exchange") ? "" : CollectionUtil.trimSafe(obj.str("Exchange"));
        String baseCcy = "USD";
        if (!obj.isNull("Currency")) baseCcy = CollectionUtil.trimSafe(obj.str("Currency"));
        long expires = 0;
        if (!CollectionUtil.isBlank(obj.str("ExpirationDate"))) expires = parseTime(obj.str("ExpirationDate"));
        // Unlike the futures search, a result without an expiry date is kept here. The test drops
        // only dated contracts at or before the adjusted clock, and only when expired ones were
        // not requested.
        if (!includeExpired && expires != 0 && expires <= getAdjustedTime()) continue;

        // The option's full Name, not its root, is the instrument symbol.
        MWInstrument inst = MWInstrument.getStrict(name, getServiceType());
        if (inst == null) {
          inst = new MWInstrument(name, itype, exch, baseCcy);
          inst.setSource(getConnectionId());
          inst.setMinTick(0.01);
          inst.setSourceDescription(description);
          inst.setUnderlying(root);
        }

        // The tick follows the same scaling as doSearch2 but also treats a negative MinMove like
        // 0. MinMove 5 gives 0.5, and MinMove 1 falls back to the root's fractional tick or 0.01.
        double minTick = obj.getDouble("MinMove");
        if (minTick <= 0.0 || minTick == 1.0) {
          minTick = SymbolUtil.getFractionalTick(root);
          if (minTick == 0) minTick = 0.01;
        }
        else {
            if (minTick < 1) {
              // do nothing
            }
            else if (minTick <= 10.0) minTick /= 10;
            else if (minTick <= 100.0) minTick /= 100;
            else if (minTick <= 1000.0) minTick /= 1000;
            else if (minTick <= 10000) minTick /= 10000;
            else if (minTick <= 100000.0) minTick /= 100000;
            else if (minTick <= 1000000.0) minTick /= 1000000;
        }

        inst.setMinTick(minTick);
        // An option without an expiry date gets new Date(0) here, because expires stays 0.
        inst.setExpiryDate(new Date(expires));

        if (!obj.isNull("PointValue")) inst.setPointValue(obj.getDouble("PointValue"));

        // Only an OptionType of PUT, in any case, makes a put; every other present value makes a
        // call. A missing field leaves the instrument's earlier setting.
        if (!obj.isNull("OptionType")) {
          if (CollectionUtil.equalIgnoreCase(obj.str("OptionType"), "PUT")) inst.setOptionType(OptionType.PUT);
          else inst.setOptionType(OptionType.CALL);
        }
        inst.setStrikePrice(obj.getDouble("StrikePrice"));

        results.add(inst);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return results;
	}

  /**
   * Writes every response header as name=value at info level. getHistory calls it when it receives
   * an ERROR body.
   */
  private void logHeaders(HttpResponse2 resp) {
    if (resp != null && resp.getResponse() != null && resp.getResponse().getAllHeaders() != null) {
      for (Header h : resp.getResponse().getAllHeaders()) {
        CollectionUtil.logger.info(h.getName() + "=" + h.getValue());
      }
    }
  }

  /**
   * Returns bars for the specified instrument and barSize in the
   * given start/end date range.
   */
  @Override
	public List getHistory(DataRequest dataRequest, long start, long end) throws MWException {
    // Fetches bars for a date range from the bar-chart endpoint and merges them with a recent
    // by-count fetch. A range that starts today for intraday bars goes straight to
    // getBarsByCount2. A range at or before a symbol's recorded history limit returns null, and a
    // final NO DATA answer records a new limit. Bar sizes are in minutes, so 1440 and above are
    // daily requests.
    MWInstrument instrument = dataRequest.getInstrument();
    int barSize = dataRequest.getBarSize();
    boolean useRTH = dataRequest.isRegularHours();

    // nothing older than 100 years
    if (end < getAdjustedTime() - 100 * 31557600000L) {
      return null;
    }

    // intraday bars only for the last 2 years
    if (barSize < 1440 && end <= getAdjustedTime() - 2 * 31557600000L) {
      return null;
    }

    String symbol = instrument.getHistoricalSymbol(getServiceType());

    // When the range starts today on a trading day, the count is the minutes elapsed since today's
    // start divided by the bar size. At 630 minutes past the day start with 5-minute bars, that is
    // 126 bars. Before the first full bar the count is 0, and 10 is used instead.
    long today = CollectionUtil.getDayStart(System.currentTimeMillis());
    if (start >= today && barSize < 1440 && !BarSizeUtil.isNonTradingDay(start)) {
      int count = (int)((getAdjustedTime() - today) / 60000L) / barSize;
      if (count <= 0) count = 10;
      return getBarsByCount2(dataRequest, count, 3);
    }

    // Intraday ranges reaching more than two years back are cut to begin at the start of the day
    // one day before the adjusted clock.
    if (barSize < 1440 && start < getAdjustedTime() - 2 * 31557600000L) {
      start = CollectionUtil.getStartOfDay(getAdjustedTime() - 86400000L);
    }

    // A request whose end is at or before a stored limit for the symbol is not sent again. The
    // limit is stored below when the server reports NO DATA, or keeps failing for a range ending
    // more than 62 days ago.
    Long histLimit = (Long)historyLimitDates.get(symbol);
    if (histLimit != null && end <= histLimit.longValue()) {
      CollectionUtil.logger.warning("TSService::getHistoricalData() history limit reached " + symbol + " start: " + CollectionUtil.formatDate(start) + " end: " + CollectionUtil.formatDate(end) + " limit: " + CollectionUtil.formatDate(histLimit.longValue()));
      return null;
    }

    // The path is symbol/1/Daily/ for daily bars and symbol/N/Minute/ otherwise, with the start
    // and end dates appended below.
    String url = getBaseUrl() + "stream/barchart/";
    url += (urlEncode(symbol)) + "/";
    if (barSize >= 1440) url += "1/Daily/";
    else {
      url += barSize + "/Minute/";
    }

    // isToday is computed before end is clamped to the adjusted clock. A daily request ending on a
    // Friday in the instrument's time zone is moved one day later, but never past now.
    boolean isToday = end >= CollectionUtil.getCutoffTime();
    if (end > getAdjustedTime()) end = getAdjustedTime();
    else if (barSize >= 1440 && CollectionUtil.getDayOfWeek(end, instrument.getTimeZone()) == Calendar.FRIDAY) {
      // daily requests ending on a Friday are extended by a day
      end += 86400000L;
      if (end > getAdjustedTime()) end = getAdjustedTime();
    }

    synchronized(barDateFormat) {
      // When the range reaches today, the end date steps back one day and then past a weekend. A
      // Saturday goes back to Friday, and for stocks a Sunday goes back two more days to Friday.
      // On a Monday, a stock's end becomes the previous Friday, while other instruments stay on
      // Sunday.
      long newdate = isToday ? end - 86400000L : end;
      if (isToday) {
        if (CollectionUtil.getDayOfWeek(newdate) == Calendar.SATURDAY) newdate -= 86400000L;
        else if (CollectionUtil.getDayOfWeek(newdate) == Calendar.SUNDAY && instrument.isStock()) newdate -= 86400000L*2;
      }

      // A start within a day of the end date, or on the same formatted date, is pushed to two days
      // before the end and then further back over non-trading days, so short ranges still cover a
      // couple of days.
      if (start >= (newdate - 86400000L) || CollectionUtil.equal(barDateFormat.format(start), barDateFormat.format(newdate))) {
        start = newdate - 86400000L - 86400000L;
        while (BarSizeUtil.isNonTradingDay(start)) start = start - 86400000L;
      }

      // If start and end still print as the same M-d-yyyy date in UTC, start moves one more day
      // back, so the two URL dates differ.
      if (CollectionUtil.equal(barDateFormat.format(start), barDateFormat.format(newdate))) start = start - 86400000L;

      url += (barDateFormat.format(start) + "/" + barDateFormat.format(newdate));
    }

    // Intraday requests carry a fixed SessionTemplate parameter; daily requests send none.
    if (barSize < 1440) {
      url += "?SessionTemplate=USEQPreAndPost";
    }

    // Bars are collected in a TreeSet, so the history and recent bars come out ordered, and bars
    // that compare equal appear once.
    SortedSet<Bar> all = new TreeSet<Bar>();
    int maxTries = 3;

    // fetch and parse bars
    String content = "";
    // Allows up to three tries. A cancelled request returns what has been collected so far, which
    // before parsing is an empty list. A request that throws is retried, and on the third try it
    // becomes an MWException.
    for(int i=1; i <= maxTries; i++) {
      if (dataRequest.isCancelled()) return new ArrayList<Bar>(all);
      HttpResponse2 resp = null;
      try {
        CollectionUtil.logger.info(url);
        resp = HttpClient2.get(url, getHeaders(), null, CONNECT_TIMEOUT);
      } catch (Exception e) {
        CollectionUtil.logger.warning("TSService::getHistoricalData() " + symbol + " bar size: " + barSize + " error: " + e.getMessage());
        if (i < maxTries) CollectionUtil.logger.warning("TSService::getHistoricalData() exception, trying again(" + i + "): " + url);
        else throw new MWException(ErrorCodes.E_GET_MARKET_DATA, e.getMessage());
        continue;
      }
      content = resp.getBody();
      // A blank body or a 504 or 403 status counts as a failed try. On the last try the method
      // returns an empty list. If the range ended more than 62 days ago, it first stores the end
      // as the symbol's history limit, both locally and through ServiceHome.
      if (CollectionUtil.isBlank(content) || CollectionUtil.contains(resp.getStatusCode(), 504, 403)) {
        if (i >= maxTries) {
          if (end < getAdjustedTime() - 62 * 86400000L) {
            CollectionUtil.logger.warning("TSService::getHistoricalData() marking temp history limit " + symbol + " start: " + CollectionUtil.formatDate(start) + " end: " + CollectionUtil.formatDate(end));
            historyLimitDates.put(symbol, end);
            ServiceHome.setHistoricalLimit2(instrument, barSize, end, useRTH);
          }

          return new ArrayList<Bar>(all);
        }
        if (!resp.isOk()) CollectionUtil.logger.warning("TSService::getHistoricalData() status code: " + resp.getStatusCode() + " trying again(" + i + "): " + url);
        else CollectionUtil.logger.warning("TSService::getHistoricalData() empty content trying again(" + i + "): " + url);
        continue;
      }
      // A body starting with ERROR can still hold bars. When a {"Close": object appears after the
      // error text, everything before it is dropped and the rest is parsed as bars.
      if (content.startsWith("ERROR")) {
        if (content.indexOf("{\"Close\":") > 0) {
          content = content.substring(content.indexOf("{\"Close\":"));
          break;
        }
        CollectionUtil.logger.warning("TSService::getHistoricalData() url: " + url);
        logHeaders(resp);
        String txt = content;
        if (txt.length() > 500) txt = content.substring(0, 500);
        CollectionUtil.logger.warning(txt);
        if (i < maxTries) {
          CollectionUtil.logger.warning("TSService::getHistoricalData() error trying again(" + i + "): " + url); 
          continue;
        }

        // On the last try, the error text is whatever follows the first '-' in the first 500
        // characters. NO DATA there stores a history limit and returns null; anything else becomes
        // an MWException carrying the symbol, the bar size and the text.
        String err = CollectionUtil.trimSafe(txt.substring(txt.indexOf('-') + 1));
        if (err.toUpperCase().startsWith("NO DATA")) {
          CollectionUtil.logger.warning("TSService::getHistoricalData() url: " + url + " NO DATA");
          // mark an end date so we don't go any further back and don't try again
          CollectionUtil.logger.warning("TSService::getHistoricalData() marking temp history limit " + symbol + " start: " + CollectionUtil.formatDate(start) + " end: " + CollectionUtil.formatDate(end));
          historyLimitDates.put(symbol, end);
          ServiceHome.setHistoricalLimit2(instrument, barSize, end, useRTH);
          return null;
        }
        throw new MWException(ErrorCodes.E_TS_GET_HISTORICAL_DATA, symbol, barSize, err);
      }
      break;
    }

    // Parse failures surface as MWException from parseBars.
    List<Bar> bars = parseBars(instrument, symbol, barSize, content);
    if (!CollectionUtil.isEmpty(bars)) all.addAll(bars);

    // combine with recent bars
    long todayEnd = today - 86400000L - 12 * 3600000L;
    // todayEnd is twelve hours before the start of yesterday. If the range ends after it, bars
    // from then to now are fetched by count. At 06:00 today with 60-minute bars, 42 hours have
    // passed, so (42 × 60) / 60 = 42 bars are requested.
    if (end > todayEnd) {
      int count = (int)((getAdjustedTime() - todayEnd) / 60000L) / barSize;
      if (count > 0) {
        List<Bar> recent = getBarsByCount2(dataRequest, count, 3);
        if (!CollectionUtil.isEmpty(recent)) all.addAll(recent);
      }
    }

    bars = new ArrayList<Bar>(all);

    return bars;
	}

  @SneakyThrows
  private List getBarsByCount2(DataRequest dataRequest, int barCount, int maxTries) {
    if (!isConnected2()) return null;
    MWInstrument instrument = dataRequest.getInstrument();
    int barSize = dataRequest.getBarSize();
    String symbol = instrument.getHistoricalSymbol(getServiceType());

    String url = getBaseUrl() + "stream/barchart/";
    url += (urlEncode(symbol)) + "/";
    if (barSize >= 1440) url += "1/Daily/";
    else url += barSize + "/Minute/";
    // The path ends with the bar count, for example symbol/5/Minute/126.
    url += barCount;

    CollectionUtil.logger.info(url);

    String content = "";

    // content lives across tries. Lines read before an exception in a try stay in content, and the
    // loop then treats that content as the result.
    for(int i=1; i <= maxTries && !dataRequest.isCancelled(); i++) {
      HttpURLConnection conn = null;
      BufferedReader reader = null;
      try {
        conn = (HttpURLConnection)new URL(url).openConnection();
        conn.setConnectTimeout(RalnoBexService.CONNECT_TIMEOUT);
        // A three-second read timeout ends the read when the server stops sending. The exception
        // is logged, and the lines already read are kept.
        conn.setReadTimeout(1000 * 3);
        conn.setRequestMethod("GET");
        Map<String, String> headers = getHeaders();
        for (String key : headers.keySet()) {
          conn.setRequestProperty(key, headers.get(key));
        }

        int code = conn.getResponseCode();
        // A non-200 status returns null at once without using the remaining tries; finally still
        // closes the reader and the connection.
        if (code != 200) {
          CollectionUtil.logger.warning("TSService::getBarsByCount() response code: " + code + " url: " + url);
          return null;
        }

        InputStream in = (InputStream)conn.getContent();
        reader = new BufferedReader(new InputStreamReader(in));
        String line = reader.readLine();
        long lastDate = 0;
        int pos = 0;
        long date = getAdjustedTime();
        
        // stop at a repeated time stamp, a bar that starts after now (the one forming now, stamped with its end, is kept:
        // it holds the trades before this answer, a chart takes the later ones live), or after barCount + 1 lines
        while(line != null) {
          if (line.startsWith("ERROR")) {
            content += (line + "\r\n");
            break;
          }
          JSONObject obj = new JSONObject(line);
          long lTime = parseTime(obj.str("TimeStamp"));

          // With 5-minute bars at 10:02, a bar stamped 10:05 starts at 10:00 and is kept. One
          // stamped 10:10 starts at 10:05, which is after now, so it ends the read.
          if (lTime == lastDate || lTime - barSize * 60000L > date) break;
          if (pos >= barCount) {
            content += (line + "\r\n");
            break;
          }
          else content += (line + "\r\n");
          pos++;
          lastDate = lTime;
          line = reader.readLine();
        }

        IOUtils.closeQuietly(reader);
        conn.disconnect();
      } catch (Exception e) {
        CollectionUtil.logger.warning("TSService::getBarsByCount() " + symbol + " bar size: " + barSize + " error: " + e.getMessage());
      } finally {
        IOUtils.closeQuietly(reader);
        if (conn != null) conn.disconnect();
      }

      // Empty content is retried until maxTries is reached, and then null is returned.
      if (CollectionUtil.isBlank(content)) {
        if (i >= maxTries) return null;
        else {
          CollectionUtil.logger.warning("TSService::getBarsByCount() no response, trying again(" + i + ") " + url);
          continue;
        }
      }


      // ERROR handling matches getHistory. Bars after the error text are salvaged and other errors
      // are retried. On the last try, NO DATA gives null and anything else throws.
      if (content.startsWith("ERROR")) {
        if (content.indexOf("{\"Close\":") > 0) {
          content = content.substring(content.indexOf("{\"Close\":"));
          break;
        }
        if (i < maxTries) {
          CollectionUtil.logger.warning("TSService::getBarsByCount() trying again(" + i + "): " + url);
          continue;
        }
        CollectionUtil.logger.warning("TSService::getBarsByCount() url: " + url);
        String txt = content;
        if (txt.length() > 500) txt = content.substring(0, 500);
        CollectionUtil.logger.warning(txt);

        String err = CollectionUtil.trimSafe(txt.substring(txt.indexOf('-') + 1));
        if (err.toUpperCase().startsWith("NO DATA")) {
          CollectionUtil.logger.warning("TSService::getBarsByCount() url: " + url + " NO DATA");
          return null;
        }
        throw new MWException(ErrorCodes.E_TS_GET_HISTORICAL_DATA, symbol, barSize, err);
      }
      break;
    }

    // The TreeSet orders the parsed bars and drops any that compare equal before they are returned
    // as a list.
    SortedSet<Bar> all = new TreeSet<Bar>();
    all.addAll(parseBars(instrument, symbol, barSize, content));
    return new ArrayList<Bar>(all);
  }

  @SneakyThrows
  protected List parseBars(MWInstrument inst, String symbol, int barSize, String content) {
    List<Bar> bars = new ArrayList<Bar>();

    try {
      LineNumberReader reader = new LineNumberReader(new StringReader(content));
      String line = reader.readLine();
      // One linear BarSize is shared by all bars, and chunkInMillis is the bar length, for example
      // 300,000 ms for 5-minute bars.
      BarSize bs = BarSize.getBarSize(BarSizeType.LINEAR, barSize);
      long chunkInMillis = barSize * 60000L;

      while(line != null && !CollectionUtil.equal(line, "END")) {
        JSONObject obj = new JSONObject(line);
        Bar bar = parseBar(inst, bs, barSize, chunkInMillis, obj);
        if (bar != null) bars.add(bar);
        line = reader.readLine();
      }

      reader.close();
    }
    catch (Exception e) {
      String txt = content;
      if (txt.length() > 500) txt = content.substring(0, 500);
      System.out.println(txt);
      e.printStackTrace();
      throw new MWException(ErrorCodes.E_TS_GET_HISTORICAL_DATA, symbol, barSize, e.getMessage());
    }

    return bars;
  }

  /**
   * Converts one JSON bar. Prices are rounded by the instrument, and the TimeStamp is turned into
   * a bar start time. The result is a TimedBar when open interest is positive and a Bar3
   * otherwise. A bar that fails isValidFor or has a zero close gives null.
   */
  private Bar parseBar(MWInstrument inst, BarSize bs, int barSize, long chunkInMillis, JSONObject obj) {
    float open = inst.round((float)obj.getFloat("Open"));
    float high = inst.round((float)obj.getFloat("High"));
    float low = inst.round((float)obj.getFloat("Low"));
    float close = inst.round((float)obj.getFloat("Close"));

    long time = parseTime(obj.str("TimeStamp"));
    long totalVolume = obj.getLong("TotalVolume");
    int openInterest = obj.getInt("OpenInterest");

    boolean isDaily = barSize >= 1440;

    // For intraday bars the stamp marks the bar end, so one bar length is subtracted and 30
    // seconds added before flooring to the minute. A 5-minute bar stamped 10:05:00 maps to 10:00,
    // and one stamped a second early, at 10:04:59, still maps to 10:00.
    if (isDaily) {
      // daily bars start at the start of the day 6 hours before the time stamp
      time = inst.getStartOfDay(time - 6 * 3600000L, false);
    }
    else {
      // the time stamp marks the bar end
      time = CollectionUtil.floorToMinute(time - chunkInMillis + 30000);
    }

    Bar bar = null;
    if (openInterest > 0) {
      bar = new TimedBar(bs, time, high, low, open, close, totalVolume, openInterest, 0, 0);
    }
    else {
      bar = new Bar3(bs, time, high, low, open, close, totalVolume);
    }

    if (!bar.isValidFor(inst)) {
      return null;
    }

    if (bar.getClose() == 0) {
      return null;
    }

    return bar;
  }

  /**
   * Queues one background task that asks the quote endpoint for all given tickers in a single
   * comma-separated request and passes each returned object to processSnapshot2. The list is read
   * when the task runs, not when it is queued, and failures are only logged.
   */
  private void requestSnapshot2(List<LiveTicker> rtData) {
    if (CollectionUtil.isEmpty(rtData)) return;
    CommonContext.addTask(() -> {
        String url = getBaseUrl() + "Data/Quote/";
        boolean first = true;
        for (LiveTicker ticker : rtData) {
          if (first) first = false;
          else url += ",";
          url += urlEncode(ticker.getSymbol(getServiceType()));
        }

        try {
          HttpResponse2 resp = HttpClient2.get(url, getHeaders(), null, 20 * 1000);
          if (resp.isOk()) {
            JSONArray arr = new JSONArray(resp.getBody());
            for (int i = 0; i < arr.length(); i++) processSnapshot2(arr.getJSONObject(i));
          }
          else {
            CollectionUtil.logger.warning("TSService::requestSnapshot() response code: " + resp.getStatusCode() + " url: " + url);
          }
        } catch (Exception e) {
          CollectionUtil.logger.warning("TSService::requestSnapshot() url: " + url + " error: " + e.getMessage());
        }
    });
  }

  /**
   * Finds the ticker by Symbol, or by SymbolRoot when Symbol is missing or unknown, then applies
   * either the Error entry or each present price, size and volume field. A quote whose ticker
   * cannot be found is logged and dropped.
   */
  private void processSnapshot2(JSONObject obj) {
    try {
      String symbol = null;
      if (!obj.isNull("Symbol")) symbol = obj.str("Symbol");
      else if (!obj.isNull("SymbolRoot")) symbol = obj.str("SymbolRoot");
      LiveTicker lt = findTickerBySymbol(symbol);
      if (lt == null) {
        if (!obj.isNull("SymbolRoot")) {
          symbol = obj.str("SymbolRoot");
          lt = findTickerBySymbol(symbol);
        }

        if (lt == null) {
          CollectionUtil.logger.warning("TSService::processSnapshot() ticker not found: " + symbol);
          return;
        }
      }

      if (!obj.isNull("Error")) {
        String error = obj.str("Error");
        // A NOT ENTITLED error makes the quote manager mark the ticker, and other errors are only
        // logged. In both cases no prices are applied.
        if (error.indexOf("NOT ENTITLED") >= 0) {
          CollectionUtil.logger.warning("TSService::processSnapshot() NOT ENTITLED to symbol: " + symbol);
          subscriptionManager.markNotEntitled(lt);
        }
        else {
          CollectionUtil.logger.warning("TSService::processSnapshot() error on symbol: " + symbol + " error: " + error);
        }
        return;
      }


      // The display type may change a non-futures instrument's tick before the prices below are
      // applied.
      if (!obj.isNull("DisplayType")) applyDisplayType(lt.getInstrument(), obj.getInt("DisplayType"));

      if (!obj.isNull("Last")) lt.update(TickType.LAST_PRICE, lt.round((float)obj.getDouble("Last")));
      if (!obj.isNull("Ask")) lt.update(TickType.ASK_PRICE, lt.round((float)obj.getDouble("Ask")));
      if (!obj.isNull("AskSize")) lt.update(TickType.ASK_SIZE, (int)obj.getInt("AskSize"));
      if (!obj.isNull("Bid")) lt.update(TickType.BID_PRICE, lt.round((float)obj.getDouble("Bid")));
      if (!obj.isNull("BidSize")) lt.update(TickType.BID_SIZE, obj.getInt("BidSize"));

      if (!obj.isNull("Open")) lt.update(TickType.OPEN, lt.round((float)obj.getDouble("Open")));
      if (!obj.isNull("High")) lt.update(TickType.HIGH, lt.round((float)obj.getDouble("High")));
      if (!obj.isNull("Low")) lt.update(TickType.LOW, lt.round((float)obj.getDouble("Low")));

      if (!obj.isNull("Close")) lt.update(TickType.CLOSE, lt.round((float)obj.getDouble("Close")));
      // Both fields feed CLOSE, so when both are present, PreviousClose is applied second and is
      // the value that remains.
      if (!obj.isNull("PreviousClose")) lt.update(TickType.CLOSE, lt.round((float)obj.getDouble("PreviousClose")));

      if (!obj.isNull("High52Week")) lt.update(TickType.HIGH_52_WEEK, lt.round((float)obj.getDouble("High52Week")));
      if (!obj.isNull("Low52Week")) lt.update(TickType.LOW_52_WEEK, lt.round((float)obj.getDouble("Low52Week")));

      if (!obj.isNull("Volume")) lt.update(TickType.VOLUME, obj.getLong("Volume"));
      if (!obj.isNull("PreviousVolume")) lt.update(TickType.YESTERDAY_VOLUME, obj.getLong("PreviousVolume"));

    } catch (Exception e) {
      CollectionUtil.logger.warning("TSService::processSnapshot() error: " + e.getMessage());
    }
  }

  /**
   * Maps a quote's DisplayType code to a minimum tick. Codes 1 to 6 give 1 down to 0.00001 in
   * powers of ten, codes 8 to 22 give fractional ticks, and code 23 gives one millionth. Codes 0
   * and 7, and any unknown code, leave the tick alone. Code 3 sets 0.01 and code 16 sets 1/40 =
   * 0.025. Futures are skipped, and the instrument is updated only when the tick actually changes.
   */
  private void applyDisplayType(MWInstrument inst, int type) {
    if (inst.getType() == InstrumentType.FUTURE) return; // never change a futures min tick
    double tick = 0;
    switch(type) {
      case 0: return;
      case 1: tick = 1.0; break;
      case 2: tick = 1.0 / 10; break;
      case 3: tick = 1.0 / 100; break;
      case 4: tick = 1.0 / 1000; break;
      case 5: tick = 1.0 / 10000; break;
      case 6: tick = 1.0 / 100000; break;
      case 7: return;
      case 8: tick = 1.0 / 2; break;
      case 9: tick = 1.0 / 4; break;
      case 10: tick = 1.0 / 8; break;
      case 11: tick = 1.0 / 16; break;
      case 12: tick = 1.0 / 32; break;
      case 13: tick = 1.0 / 64; break;
      case 14: tick = 1.0 / 128; break;
      case 15: tick = 1.0 / 256; break;
      case 16: tick = 1.0 / 40; break;
      case 17: tick = 1.0 / 64; break;
      case 18: tick = 1.0 / 128; break;
      case 19: tick = 1.0 / 256; break;
      case 20: tick = 1.0 / 320; break;
      case 21: tick = 1.0 / 128; break;
      case 22: tick = 1.0 / 640; break;
      case 23: tick = 1.0 / 1000000; break;
      default: return;
    }

    if (tick == 0) return;
    if (tick != inst.getMinTick()) {
      inst.setMinTick(tick);
      MWInstrument.update(inst);
    }
  }

  /**
   * Updates subscriptions first, then requests a one-off snapshot of current values for the
   * level-one tickers.
   */
  @Override
  protected void onLevel1Changes(List levelOne, List levelTwo) {
    subscriptionManager.update(levelOne, levelTwo);
    requestSnapshot2((List<LiveTicker>)levelOne);
  }

  /**
   * Shows the login dialog on the UI thread and blocks until it closes. The Holder carries the
   * dialog out of the lambda so its result can be read here.
   */
  @Override
  public boolean connectWithLogin() {
    final Holder holder = new Holder();
    UIUtil.runAndWait(()->{
      LoginDialog dialog = new LoginDialog(UIUtil.getActiveStage(), this, loginLock, true);
      dialog.showAndWait();
      holder.value = dialog;
    });
    return((LoginDialog)holder.value).isLoggedIn();
  }

  /**
   * Shows the same dialog as connectWithLogin, but passes false where that method passes true.
   * Working offline returns false, quitting throws E_WORKSPACE_QUIT, and cancelling returns false,
   * with the offline and quit checks made before the cancel check.
   */
  @Override
  public boolean connectFromWorkspace() throws MWException  {
    final Holder holder = new Holder();
    UIUtil.runAndWait(()->{
        LoginDialog dialog = new LoginDialog(UIUtil.getActiveStage(), this, loginLock, false);
        dialog.showAndWait();
        holder.value = dialog;
    });
    if (((LoginDialog)holder.value).isWorkOffline()) {
      return false;
    }
    else if (((LoginDialog)holder.value).isQuit()) throw new MWException(ErrorCodes.E_WORKSPACE_QUIT);
    else if (((LoginDialog)holder.value).isCancelled()) return false;
    
    return((LoginDialog)holder.value).isLoggedIn();
  }

  /**
   * Runs the browser authorization-code login. A local HTTP listener receives the redirect
   * carrying the code, the code is exchanged for tokens, the user's accounts are loaded, and the
   * refresh timer, order poller and quote manager are started. A blank code returns false. With
   * isTest, the method returns true once a code arrives, before the server fields or the token
   * change.
   */
  @Override
  @SneakyThrows
  public boolean connectWith(ConnectionInfo connInfo, boolean isTest) throws MWException {
    String savedUserName = userName;
    // The base URL comes from connInfo, because the server and serverMode fields may still hold
    // earlier values at this point.
    String base = getBaseUrlFor(connInfo.getServer(), connInfo.getServerMode());

    // Start an http callback listener
    HttpListener listener = null;
    try { 
      // If the listener cannot be opened, the login ends with false before any browser page opens.
      listener = new HttpListener(loginLock);
    }
    catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    // The local listener has to be running before the browser is opened, so the redirect carrying
    // the login code can reach it. loginLock is held from the listener's start to the wait, so the
    // listener's notify of a login answered before the wait is not lost.
    synchronized(loginLock) {
      new Thread(listener).start();
      // The listener's port is part of the redirect URI. That URI is sent again in the token
      // request below, where the OAuth 2.0 code exchange needs it to match.
      redirectUri = "http://localhost:" + listener.getPort() + "/";

      // Open a browser page to authenticate, will do callback for the login code
      UIUtil.openUrl(base + "authorize?client_id=" + urlEncode(CLIENT_ID) + "&response_type=code&redirect_uri=" + urlEncode(redirectUri));

      try { 
          loginLock.wait();
      }
      catch (Exception e) { e.printStackTrace(); }
    }

    // After the wait, the listener is stopped whether or not a code arrived.
    listener.stop();
    String loginCode = listener.getCode();

    if (CollectionUtil.isBlank(loginCode)) return false;
    if (isTest) return true;

    // These are set before any further request, so getBaseUrl and the Host header from getHeaders
    // point at the server just logged into.
    serverMode = connInfo.getServerMode();
    server = connInfo.getServer();

    String tokenUrl = base + "security/authorize";

    // make a post to get the token
    HttpClient httpClient = HttpClient2.getClient();
    HttpPost httpPost = new HttpPost(tokenUrl);
    String content = "";
    // These are the form fields of the authorization_code grant, using the same redirect URI as
    // the browser flow.
    List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
    pairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
    pairs.add(new BasicNameValuePair("code", loginCode));
    pairs.add(new BasicNameValuePair("client_id", CLIENT_ID));
    pairs.add(new BasicNameValuePair("redirect_uri", redirectUri));
    pairs.add(new BasicNameValuePair("client_secret", CLIENT_SECRET));

    try {
      httpPost.setEntity(new UrlEncodedFormEntity(pairs));
      HttpResponse resp = httpClient.execute(httpPost);

      // The whole body is read before the status is checked, so an error reply's text can be
      // logged and placed in the exception.
      BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
      String line = "", nowLine = "";
      while ((nowLine = reader.readLine()) != null) { line += nowLine; }
      int code = resp.getStatusLine().getStatusCode();
      if (code != 200) {
        CollectionUtil.logger.warning("TSService::connect() error getting auth token: " + code + " url: " + tokenUrl + " content: " + line);
        throw new MWException(ErrorCodes.E_TS_GET_AUTH_TOKEN, code, line);
      }
      content = line;
    }
    catch (IOException ex) {
      ex.printStackTrace();
      throw new MWException(ErrorCodes.E_TS_GET_AUTH_TOKEN_EXC, ex.getMessage());
    }

    // parse json response
    authToken = new AuthToken();
    // A new token object replaces any previous one. expires_in, in seconds, feeds the refresh
    // delay below.
    try {
      JSONObject obj = new JSONObject(content);
      authToken.setAccessToken(obj.str("access_token"));
      authToken.setExpiresIn(obj.getInt("expires_in"));
      authToken.setRefreshToken(obj.str("refresh_token"));
      authToken.setTokenType(obj.str("token_type"));
      authToken.setUserId(obj.str("userid"));
    } catch (JSONException e) {
      e.printStackTrace();
      throw new MWException(ErrorCodes.E_TS_GET_AUTH_TOKEN_EXC, e.getMessage());
    }

    setUsername(authToken.getUserId());

    // This request relies on authToken having just been set, so getHeaders adds the bearer
    // Authorization header.
    String url = base + "users/" + urlEncode(authToken.getUserId()) + "/accounts";
    String accountInfo = HttpClient2.getText(url, getHeaders(), null, 60 * 1000);
    try {
      JSONArray arr = new JSONArray(accountInfo);
      for (int i = 0; i < arr.length(); i++) {
        if (arr.isNull(i)) continue;
        JSONObject obj = arr.getJSONObject(i);

        // a login after a disconnect fills the account the service holds, which the pages show
        Account account = getAccount(obj.str("Key"));
        if (account == null) account = new Account(obj.str("Key"));
        account.setUseAccountName(true);
        account.setAccountName(obj.str("Name"));
        account.setType(obj.str("Type"));
        account.setTypeDesc(obj.str("TypeDescription"));

        // Account type X supports cash, F supports futures and futures options, and M supports
        // stocks and options. Other types get no supported types here.
        if (CollectionUtil.equal(account.getType(), "X")) {
          account.addSupportedType(InstrumentType.CASH);
        }
        else if (CollectionUtil.equal(account.getType(), "F")) {
          account.addSupportedType(InstrumentType.FUTURE);
          account.addSupportedType(InstrumentType.FUTURE_OPTION);
        }
        else if (CollectionUtil.equal(account.getType(), "M")) {
          account.addSupportedType(InstrumentType.STOCK);
          account.addSupportedType(InstrumentType.OPTION);
        }
        addAccount(account);

      }
    } catch (JSONException e) {
      e.printStackTrace();
      throw new MWException(ErrorCodes.E_TS_LOAD_ACCOUNTS, authToken.getUserId(), e.getMessage());
    }

    // connected is set only after the token and the accounts have loaded; a failure above throws
    // and leaves it unchanged.
    connected = true;

    // Scheduled as in onInitialize: any earlier refresh is cancelled, so only one refresh is
    // pending.
    if (refreshHandle != null) CommonContext.getCache().cancel(refreshHandle);
    long delay = (authToken.getExpiresIn() * 1000) - (60 * 1000); // a minute before the token expires
    refreshHandle = CommonContext.putCached(tokenRefresh, delay);

    if (orderPoller != null) orderPoller.cancel();
    orderPoller = new OrderPoller(this);

    subscriptionManager.start();

    return true;
  }

  @SneakyThrows
	protected void refreshToken() {
    CollectionUtil.logger.info("TSService::refreshToken() refreshing token ");

    String tokenUrl = getBaseUrl() + "security/authorize";

    // make a post to get the token
    HttpClient client = HttpClient2.getClient();
    HttpPost httpPost = new HttpPost(tokenUrl);
    String content = "";
    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
    pairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
    pairs.add(new BasicNameValuePair("client_id", CLIENT_ID));
    pairs.add(new BasicNameValuePair("redirect_uri", "http://redirect.example"));
    pairs.add(new BasicNameValuePair("client_secret", CLIENT_SECRET));
    pairs.add(new BasicNameValuePair("refresh_token", authToken.getRefreshToken()));

    try {
      httpPost.setEntity(new UrlEncodedFormEntity(pairs));
      HttpResponse resp = client.execute(httpPost);

      BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
      String line = "", nowLine = "";
      while ((nowLine = reader.readLine()) != null) { line += nowLine; }
      int code = resp.getStatusLine().getStatusCode();
      if (code != 200) {
        throw new MWException(ErrorCodes.E_TS_GET_AUTH_TOKEN, code, line);
      }
      content = line;
    }
    catch (IOException ex) {
      ex.printStackTrace();
      throw new MWException(ErrorCodes.E_TS_GET_AUTH_TOKEN_EXC, ex.getMessage());
    }

    // parse json response
    try {
      CollectionUtil.logger.info("refreshToken() response received");
      JSONObject obj = new JSONObject(content);
      authToken.setAccessToken(obj.str("access_token"));
      authToken.setExpiresIn(obj.getInt("expires_in"));
      // The reply must hold an access token and an expiry. The refresh token, token type and user
      // ID are replaced only when present, so a reply without a new refresh token keeps the
      // current one.
      if (obj.has("refresh_token")) authToken.setRefreshToken(obj.str("refresh_token"));
      if (obj.has("token_type")) authToken.setTokenType(obj.str("token_type"));
      if (obj.has("userid")) authToken.setUserId(obj.str("userid"));
    } catch (JSONException e) {
      e.printStackTrace();
      throw new MWException(ErrorCodes.E_TS_GET_AUTH_TOKEN_EXC, e.getMessage());
    }

    // The quote manager is started again after each refresh.
    subscriptionManager.start();
  }

  /**
   * Handle of the scheduled token refresh in the common cache. It is kept so the refresh can be
   * cancelled before rescheduling and on disconnect.
   */
  Object refreshHandle;
  /**
   * Replaced on every connect or wake-up and cancelled on disconnect.
   */
  private OrderPoller orderPoller;
  /**
   * Task the cache runs when the refresh comes due; the same instance is passed to every schedule.
   */
  private AsyncTask tokenRefresh = new TokenRefreshTask(this);

  

  /**
   * Refreshes each account's balance, cash, equity, buying power, status and currency from its
   * balances endpoint, then calls resetAll. If a reload is already in progress, the call returns
   * at once without calling resetAll. A failing account is logged and skipped, and the flag is
   * cleared in finally.
   */
  @Override
  public void beforeReload() {
    if (balancesLoading) return;
    try {
      balancesLoading = true;
      Map<String, String> headers = getHeaders();
      List<Account> accounts = getAccounts();
      for (Account acct : accounts) {

        HttpResponse2 resp = HttpClient2.get(getBaseUrl() + "accounts/" + acct.getAccountID() + "/balances", headers, null, SHORT_TIMEOUT);
        if (!resp.isOk()) {
          CollectionUtil.logger.warning("TSService::loadAccounts() error loading account: " + acct.getAccountID() + " error code: " + resp.getStatusCode());
          CollectionUtil.logger.warning(resp.getBody());
          continue;
        }

        try {
          JSONArray arr = new JSONArray(resp.getBody());
          // Only the first object of the array is read; an empty array leaves the account
          // unchanged.
          if (arr.length() == 0) continue;
          JSONObject obj = arr.getJSONObject(0);
          acct.setBalance(obj.getDouble("RealTimeAccountBalance"));
          acct.setCashBalance(obj.getDouble("BODNetCash"));
          acct.setEquity(obj.getDouble("RealTimeEquity"));
          acct.setBuyingPower(obj.getDouble("RealTimeBuyingPower"));
          acct.setStatus(obj.str("Status"));
          acct.setStatusDesc(obj.str("StatusDescription"));
          if (!obj.isNull("Currency")) acct.setBaseCurrency(obj.str("Currency"));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      CollectionUtil.logger.warning("TSService::loadAccounts() error loading account balances: " + e.getMessage());
    } finally {
      balancesLoading = false;
    }

    resetAll();
  }

  protected String getBaseUrl() {
    return getBaseUrlFor(server, serverMode);
  }

  /** The server's base URL (ending in a slash), or the API of the mode when no server is given. */
  protected String getBaseUrlFor(String server, String mode) {
    // A configured server ending in v2 gains a trailing slash so that paths can be appended
    // directly; surrounding spaces are trimmed.
    if (!CollectionUtil.isBlank(server)) return server.trim().endsWith("/") ? server.trim() : server.trim() + "/";
    return (CollectionUtil.equalIgnoreCase(mode, "DEMO") ? SIM_API_URL : LIVE_API_URL);
  }

  /**
   * Cancels the token refresh and the order poller, stops the quote manager, and marks the service
   * disconnected. An exception skips the remaining steps and is only printed.
   */
  @Override
	public void onDisconnect() {
    try {
      CommonContext.getCache().cancel(refreshHandle);
      refreshHandle = null;
      if (orderPoller != null) orderPoller.cancel();
      orderPoller = null;
      subscriptionManager.stop();
      connected = false;
    }
    catch (Exception e) { e.printStackTrace(); }
	}

  /**
   * Clears the local timers and subscriptions through onDisconnect before the base class
   * disconnects.
   */
  void resetConnection() {
    onDisconnect();
    disconnect2();
  }

  /** A trailing order's trail in points: its fixed trail where one is set, else its stop's (auxPrice's) distance from the market. */
  private static float trailPoints(MWOrder order) {
    // A market price of 100.00 and a stop of 98.50 give a trail of 1.5 points after rounding to
    // the instrument's tick.
    if (order.isAdjustedTrailFixed()) return order.getAdjustedTrailPoints();
    return order.getInstrument().round(Math.abs(order.getMktPrice() - order.getAdjustedAuxPrice()));
  }

  /**
   * Builds the JSON body for one new order. placeOrder2 uses it for a single order, and
   * onOrdersPlaced uses it for each order in a group. Limit and stop prices are rounded to the
   * instrument's tick.
   */
  private JSONObject buildOrderJson(MWOrder order) {
    MWInstrument inst = order.getInstrument();
    JSONObject json = new JSONObject();
    try {
      json.put("AccountKey", order.getAccountID());
      json.put("AssetType", toApiAssetType(order.getInstrument().getType()));
      json.put("Symbol", inst.getSymbol(getServiceType()));
      // The quantity is sent unsigned and rounded, so −3 becomes 3; the side travels in
      // TradeAction.
      json.put("Quantity", "" + Math.round(Math.abs(order.getAdjustedQuantity())));
      json.put("OrderType", toApiOrderType(order.getType()));
      json.put("Duration", toApiTif(order.getAdjustedTif()));
      // Durations that need a date also send GTDDate as MM/dd/yyyy in Eastern time, under the
      // format's lock.
      if (order.getAdjustedTif().requiresDate()) {
        synchronized(gtdDateFormat) {
          json.put("GTDDate", gtdDateFormat.format(order.getAdjustedGTD()));
        }
      }
      json.put("Route", "Intelligent");

      // stocks and options need the open/close variants depending on the current position
      String action = order.isBuy() ? "BUY" : "SELL";
      // For stocks and options, the action depends on the current position. Selling with a
      // position of 0 or less opens a short (SELLSHORT or SELLTOOPEN), and selling from a long
      // position closes it. Buying with a negative position covers (BUYTOCOVER or BUYTOCLOSE);
      // otherwise it opens. Other instrument types send plain BUY or SELL.
      int pos = PositionDirectory.getPosition(order);
      if (order.getInstrument().getType() == InstrumentType.STOCK) {
        if (order.isSell()) action = (pos <= 0 ? "SELLSHORT" : "SELL");
        else if (order.isBuy()) action = (pos < 0 ? "BUYTOCOVER" : "BUY");
      }
      else if (order.getInstrument().getType() == InstrumentType.OPTION) {
        if (order.isSell()) action = (pos <= 0 ? "SELLTOOPEN" : "SELLTOCLOSE");
        else if (order.isBuy()) action = (pos < 0 ? "BUYTOCLOSE" : "BUYTOOPEN");
      }
      json.put("TradeAction", action);

      // This switch replaces the lower-case OrderType from toApiOrderType with a capitalised name
      // for each priced type, and with Market for all others. Trailing orders are sent as stop
      // orders that carry the trail added below.
      switch(order.getType()) {
        case LMT: json.put("LimitPrice", "" + inst.round((double) order.getAdjustedLimitPrice())); json.put("OrderType", "Limit"); break;
        case STP: json.put("StopPrice", "" + inst.round((double) order.getAdjustedAuxPrice())); json.put("OrderType", "StopMarket"); break;
        case STPLMT: json.put("LimitPrice", "" + inst.round((double) order.getAdjustedLimitPrice()));
                     json.put("StopPrice", "" + inst.round((double) order.getAdjustedAuxPrice()));
                     json.put("OrderType", "StopLimit");
                     break;
        case TRAIL: json.put("StopPrice", order.getAdjustedAuxPrice()); json.put("OrderType", "StopMarket"); break;
        case TRAILLMT: json.put("LimitPrice", "" + inst.round((double) order.getAdjustedLimitPrice()));
                        json.put("StopPrice", "" + inst.round((double) order.getAdjustedAuxPrice()));
                        json.put("OrderType", "StopLimit");
                        break;
        default: json.put("OrderType", "Market");
      }

      // Trailing orders add AdvancedOptions.TrailingStop, with ByPoints set to true and the trail
      // distance from trailPoints.
      if (order.getType() == OrderType.TRAIL || order.getType() == OrderType.TRAILLMT) {
        JSONObject one = new JSONObject();
        JSONObject two = new JSONObject();
        two.put("ByPoints", true);
        two.put("Value", "" + trailPoints(order));
        one.put("TrailingStop", two);
        json.put("AdvancedOptions", one);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return json;
  }

  /**
   * Sends all orders as one OCO group. Reply elements are matched to orders by position. Each OK
   * element commits its order, assigns the server's ID, marks the order submitted and gives it a
   * shared group ID. The first element that is not OK stops the loop and throws, and the orders
   * before it stay submitted.
   */
  @Override
  public void onOrdersPlaced(List orders) throws MWException {
    try {
      JSONObject mainObj = new JSONObject();
      mainObj.put("Type", "OCO");
      List<JSONObject> list = new ArrayList<JSONObject>();
      for (MWOrder order : (List<MWOrder>) orders) list.add(buildOrderJson(order));

      mainObj.put("Orders", new JSONArray(list));

      String url = getBaseUrl() + "orders/groups";
      Map<String, String> headers = getHeaders();
      headers.put("Accept", "application/json");
      headers.put("Content-Type", "application/json");
      headers.put("Expect", "100-continue");
      headers.put("Connection", "Keep-Alive");

      String body = mainObj.toString();
      HttpResponse2 resp = HttpClient2.post(url, headers, body, "application/json", 60 * 1000);

      JSONArray arr = new JSONArray(resp.getBody());
      // An empty reply array is treated as a bad response before the HTTP status is checked.
      if (arr.length() == 0) throw new MWException(ErrorCodes.E_TS_ORDER_BAD_RESPONSE, resp);

      JSONObject obj = arr.getJSONObject(0);
      String message = obj.isNull("Message") ? "" : obj.str("Message");
      // A non-OK HTTP status throws with the first element's message.
      if (!resp.isOk()) throw new MWException(ErrorCodes.E_PLACE_ORDER, message);

      boolean success = true;
      // The group ID is the current time in milliseconds as text, shared by every order accepted
      // from this group.
      String ocaId = "" + System.currentTimeMillis();
      for (int i = 0; i < arr.length(); i++) {
        obj = arr.getJSONObject(i);

        // Reply elements beyond the number of orders are logged and ignored.
        if (i >= orders.size()) {
          CollectionUtil.logger.warning("TSService::placeOCOOrder() objects returned greater than number of orders: " + arr.length() + " orders: " + orders.size());
          break;
        }

        MWOrder o = (MWOrder) orders.get(i);
        message = obj.isNull("Message") ? "" : obj.str("Message");
        if (!CollectionUtil.equalIgnoreCase(obj.isNull("OrderStatus") ? "" : obj.str("OrderStatus"), "OK")) {
          success = false;
          break;
        }
        else {
          o.commitChanges();
          String orderID = obj.str("OrderID");
          OrderDirectory.assignNewOrderId(o, orderID);
          o.setStatus(OrderStatus.SUBMITTED);
          o.setOCAId(ocaId);
          OrderDirectory.orderModified(o.getOrderId());
        }
      }

      if (!success) throw new MWException(ErrorCodes.E_PLACE_ORDER, message);
    }
    catch (JSONException e) {
      throw new MWException(ErrorCodes.E_PLACE_ORDER, e.getMessage());
    }
  }

  @Override
  @SneakyThrows
	public void placeOrder2(MWOrder order) {
    try {
      String url = getBaseUrl() + "orders";
      Map<String, String> headers = getHeaders();
      headers.put("Accept", "application/json");
      headers.put("Content-Type", "application/json");
      headers.put("Expect", "100-continue");
      headers.put("Connection", "Keep-Alive");

      String body = buildOrderJson(order).toString();
      System.out.println(body);

      HttpResponse2 resp = HttpClient2.post(url, headers, body, "application/json", 60 * 1000);
      JSONObject obj = null;
      // the response is either a single object or an array of objects
      String tmp = CollectionUtil.trimSafe(resp.getBody());
      if (tmp.startsWith("[")) {
        JSONArray arr = new JSONArray(tmp);
        if (arr.length() == 0) throw new MWException(ErrorCodes.E_TS_ORDER_BAD_RESPONSE, resp);
        if (arr.length() > 1) CollectionUtil.logger.warning("TSService::doPlaceOrder() multiple order objects returned: " + resp);
        obj = arr.getJSONObject(0);
      }
      else {
        obj = new JSONObject(tmp);
      }

      String message = obj.isNull("Message") ? "" : obj.str("Message");
      String orderStatus = obj.isNull("OrderStatus") ? "" : obj.str("OrderStatus");
      boolean success = resp.isOk() && CollectionUtil.equalIgnoreCase(orderStatus, "OK");

      if (!success) throw new MWException(ErrorCodes.E_PLACE_ORDER, message);
      else {
        order.commitChanges();
        String orderID = obj.str("OrderID");
        OrderDirectory.assignNewOrderId(order, orderID);
        order.setStatus(OrderStatus.SUBMITTED);
        OrderDirectory.orderModified(order.getOrderId());
        // An active order that is not yet tracked gets an OrderTracker listening on its ticker.
        if (order.isActive() && !OrderTracker.isTracked(order)) {
          order.getTicker().addPropertyChangeListener(new OrderTracker(order, this));
        }
      }
    }
    catch (JSONException e) {
      throw new MWException(ErrorCodes.E_PLACE_ORDER, e.getMessage());
    }
	}

  /**
   * Replaces an order's fields with a PUT to its order URL. It builds the same price and trailing
   * fields as buildOrderJson, but sends no asset type, route or trade action.
   */
  @Override
  public void modifyOrder2(MWOrder order) throws MWException {
    try {
      MWInstrument inst = order.getInstrument();
      JSONObject json = new JSONObject();
      json.put("OrderID", order.getOrderId());
      json.put("Symbol", inst.getSymbol(getServiceType()));
      json.put("AccountKey", order.getAccountID());
      json.put("Quantity", "" + Math.round(order.getAdjustedQuantity()));
      json.put("OrderType", toApiOrderType(order.getType()));
      json.put("Duration", toApiTif(order.getAdjustedTif()));

      if (order.getAdjustedTif().requiresDate()) {
        synchronized(gtdDateFormat) {
          json.put("GTDDate", gtdDateFormat.format(order.getAdjustedGTD()));
        }
      }
      
      switch(order.getType()) {
        case LMT: json.put("LimitPrice", "" + inst.round((double) order.getAdjustedLimitPrice())); json.put("OrderType", "Limit"); break;
        case STP: json.put("StopPrice", "" + inst.round((double) order.getAdjustedAuxPrice())); json.put("OrderType", "StopMarket"); break;
        case STPLMT: json.put("LimitPrice", "" + inst.round((double) order.getAdjustedLimitPrice()));
                     json.put("StopPrice", "" + inst.round((double) order.getAdjustedAuxPrice()));
                     json.put("OrderType", "StopLimit");
                     break;
        case TRAIL: json.put("StopPrice", "" + order.getAdjustedAuxPrice()); json.put("OrderType", "StopMarket"); break;
        case TRAILLMT: json.put("LimitPrice", "" + inst.round((double) order.getAdjustedLimitPrice()));
                        json.put("StopPrice", "" + inst.round((double) order.getAdjustedAuxPrice()));
                        json.put("OrderType", "StopLimit");
                        break;
        default: json.put("OrderType", "Market");
      }

      if (order.getType() == OrderType.TRAIL || order.getType() == OrderType.TRAILLMT) {
        JSONObject one = new JSONObject();
        JSONObject two = new JSONObject();
        two.put("ByPoints", true);
        two.put("Value", "" + trailPoints(order));
        one.put("TrailingStop", two);
        json.put("AdvancedOptions", one);
      }

      String body = json.toString();
      String url = getBaseUrl() + "orders/" + order.getOrderId();

      Map<String, String> headers = getHeaders();
      headers.put("Accept", "application/json");
      headers.put("Content-Type", "application/json");
      headers.put("Expect", "100-continue");
      headers.put("Connection", "Keep-Alive");

      HttpResponse2 resp = HttpClient2.put(url, headers, body, "application/json", 60 * 1000);

      JSONObject obj = new JSONObject(resp.getBody());
      String message = obj.isNull("Message") ? "" : obj.str("Message");
      String orderStatus = obj.isNull("OrderStatus") ? "" : obj.str("OrderStatus");

      // If the server says the order is no longer open, the local changes are discarded and a full
      // clearing poll is queued so the order's real state is reloaded. Any other failing status or
      // HTTP error throws.
      if (CollectionUtil.indexOf(message, "Not an open order") >= 0 || CollectionUtil.indexOf(orderStatus, "Not an open order") >= 0) {
        CollectionUtil.logger.warning("TSService::modifyOrder() " + order + " not an open order.  Maybe the order is filled already? Polling for order changes again...");
        order.discardChanges();
        CommonContext.addTask(() -> {pollOrders(true);});
      }
      else if (!resp.isOk() || !CollectionUtil.equalIgnoreCase(orderStatus, "OK")) {
        throw new MWException(ErrorCodes.E_MODIFY_ORDER, message);
      }

      order.commitChanges();
      String newID = obj.str("OrderID");
      // The server may return a different order ID after a change, so the directory is re-keyed to
      // it before the modification is announced.
      if (!CollectionUtil.equal(order.getOrderId(), newID)) OrderDirectory.assignNewOrderId(order, newID);
      OrderDirectory.orderModified(order.getOrderId());
    }
    catch (JSONException e) {
      throw new MWException(ErrorCodes.E_MODIFY_ORDER, e.getMessage());
    }
  }

  /**
   * Cancels with a DELETE on the order URL. On success, the order is re-keyed if the reply's ID
   * differs and is then marked cancelled under that ID. Otherwise E_CANCEL_ORDER carries the
   * reply's message.
   */
  @Override
	public void cancelOrder2(MWOrder order) throws MWException {
    try {
      HttpResponse2 resp = HttpClient2.delete(getBaseUrl() + "orders/" + order.getOrderId(), getHeaders(), null, 60 * 1000);

      JSONObject obj = new JSONObject(resp.getBody());
      String message = obj.isNull("Message") ? "" : obj.str("Message");
      String orderStatus = obj.isNull("OrderStatus") ? "" : obj.str("OrderStatus");
      if (!resp.isOk() || !CollectionUtil.equalIgnoreCase(orderStatus, "OK")) {
        throw new MWException(ErrorCodes.E_CANCEL_ORDER, message);
      }

      String newID = obj.str("OrderID");
      if (!CollectionUtil.equal(order.getOrderId(), newID)) OrderDirectory.assignNewOrderId(order, newID);
      OrderDirectory.cancelOrder(newID);
    }
    catch (JSONException e) {
      throw new MWException(ErrorCodes.E_CANCEL_ORDER, e.getMessage());
    }
	}

  /**
   * A reset is a full poll that clears local orders once the server's list has been received.
   */
  @Override
  public void resetOrders() {
    pollOrders(true);
  }

  /**
   * Throttles order polling. It returns true without polling when disconnected, when a poll is
   * already running, or when a non-clearing poll comes within 1.5 s of the last check. Otherwise
   * it records the check time and returns the result of pollOrders2, or false if that throws.
   */
  boolean pollOrders(boolean clear) {
    if (!isConnected2()) return true;
    if (pollingOrders) return true;

    long diff = System.currentTimeMillis() - lastCheckTime;
    if (!clear && diff < 1500) return true;

    // polled very recently: try again once 500ms have passed
    if (diff < 500) {
      CommonContext.putCached(() -> pollOrders(clear), 500 - diff);
      return true;
    }

    // The check time is recorded before the request, so a slow poll still holds off others for the
    // throttle window counted from its start.
    lastCheckTime = System.currentTimeMillis();

    try {
      pollingOrders = true;
      return pollOrders2(clear);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      pollingOrders = false;
    }

    return false;
  }

  /**
   * Fetches the orders of every account in one request and merges them into OrderDirectory.
   * Unknown orders are created, known ones are updated when a compared field changed, and fills
   * and cancels are announced. It returns false only when the HTTP status is not OK; JSON errors
   * are printed and still return true.
   */
  private boolean pollOrders2(boolean clear) {
    Map<String, String> headers = getHeaders();
    String accountIds = "";
    List<Account> accounts = getAccounts();
    for (Account acct : accounts) {
      if (!CollectionUtil.isBlank(accountIds)) accountIds += ",";
      accountIds += acct.getAccountID();
    }

    // Account IDs are joined with commas, so accounts A1 and A2 give accounts/A1,A2/orders.
    String url = getBaseUrl() + "accounts/" + accountIds + "/orders";

    HttpResponse2 resp = HttpClient2.get(url, headers, null, 60 * 1000);
    if (!resp.isOk()) {
      CollectionUtil.logger.warning("TSService::pollOrders() bad response code: " + resp.getStatusCode() + " url: " + url);
      CollectionUtil.logger.warning(resp.getBody());
      return false;
    }

    // log debugging - 15 minutes
    if (System.currentTimeMillis() - lastOrderLogTime > 1000 * 60 * 15) {
      lastOrderLogTime = System.currentTimeMillis();
      CollectionUtil.logger.info(resp.getBody());
    }


    // Clearing happens only after a good reply, so a failed request keeps the current orders.
    if (clear) OrderDirectory.clearOrders(this);

    boolean loadPositions = false;

    try {
      JSONArray arr = new JSONArray(resp.getBody());
      for (int i = 0; i < arr.length(); i++) {
        JSONObject obj = arr.getJSONObject(i);

        String symbol = obj.str("Symbol");

        InstrumentType itype = obj.isNull("AssetType") ? null : toInstrumentType(obj.str("AssetType"));
        JSONArray legs = obj.isNull("Legs") ? null : obj.getJSONArray("Legs");
        MWInstrument inst = MWInstrument.get(symbol, getServiceType());
        // An option missing from the cache is built from its first leg's base symbol, expiry, put
        // or call, and strike. All four must be present and the strike positive. Otherwise
        // findInstrument is tried with the asset type, and an order whose symbol still cannot be
        // resolved is skipped.
        if (inst == null && itype == InstrumentType.OPTION && legs != null && legs.length() > 0) {
          // build the option from its first leg
          try {
            JSONObject leg = legs.getJSONObject(0);

            String underlying = leg.str("BaseSymbol");
            Date expire = timestampFormat.parse(leg.str("ExpireDate"));
            String putOrCall = leg.str("PutOrCall");
            double strike = leg.isNull("StrikePrice") ? 0 : leg.getDouble("StrikePrice");

            if (!CollectionUtil.isBlank(underlying) && expire != null && !CollectionUtil.isBlank(putOrCall) && strike > 0) {
              inst = new MWInstrument(symbol, itype, "OPRA", "USD");
              inst.setSource(getConnectionId());
              inst.setUnderlying(underlying);
              inst.setMinTick(0.01);
              inst.setOptionType(CollectionUtil.equal(putOrCall, "P") ? OptionType.PUT : OptionType.CALL);
              inst.setExpiryDate(expire);
              inst.setStrikePrice(strike);
              inst = MWInstrument.create(inst);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        if (inst == null) {
          inst = findInstrument(symbol, itype, null, null);
        }

        if (inst == null) {
          CollectionUtil.logger.warning("TSService::loadOrders() symbol not found: " + symbol);
          continue;
        }

        String orderId = "" + obj.getInt("OrderID");
        String action = obj.str("Type");

        OrderType type = null;
        float limit = 0;
        float stop = 0;

        // Type and prices come from the first leg when there are legs, and from LimitPriceText and
        // StopPriceText otherwise. Prices are rounded to the instrument's tick.
        if (legs != null && legs.length() > 0) {
          JSONObject leg = legs.getJSONObject(0);
          if (!leg.isNull("OrderType")) type = toOrderType(leg.str("OrderType"));

          if (!leg.isNull("LimitPrice")) limit = inst.round(CollectionUtil.toFloatValue(leg.getDouble("LimitPrice")));
          if (!leg.isNull("StopPrice")) stop = inst.round(CollectionUtil.toFloatValue(leg.getDouble("StopPrice")));
        }
        else {
          limit = obj.isNull("LimitPriceText") ? 0 : inst.round(CollectionUtil.parseFloatSafe(obj.str("LimitPriceText")));
          stop = obj.isNull("StopPriceText") ? 0 : inst.round(CollectionUtil.parseFloatSafe(obj.str("StopPriceText")));
        }

        // A missing or unknown type is inferred from the prices. Both prices set gives STPLMT,
        // only a limit gives LMT, only a stop gives STP, and neither gives MKT, so type is never
        // null after this.
        if (type == null) {
          if (stop != 0 && limit != 0) type = OrderType.STPLMT;
          else if (limit != 0) type = OrderType.LMT;
          else if (stop != 0) type = OrderType.STP;
          else type = OrderType.MKT;
        }

        String advanced = obj.isNull("AdvancedOptions") ? "" : obj.str("AdvancedOptions");
        int trail = 0;

        // The TRL entry of the semicolon-separated AdvancedOptions holds the trail. A positive
        // trail turns STP into TRAIL and STPLMT into TRAILLMT.
        if (!CollectionUtil.isBlank(advanced)) {
          Map<String, String> map = CollectionUtil.parseKeyValues(advanced, ';');
          String value = map.get("TRL");
          if (!CollectionUtil.isBlank(value)) trail = CollectionUtil.parseIntSafe(value);
        }

        if (trail > 0) {
          if (type == OrderType.STP) type = OrderType.TRAIL;
          else if (type == OrderType.STPLMT) type = OrderType.TRAILLMT;
        }

        TIF tif = toTif(obj.str("Duration"));
        int quantity = obj.getInt("Quantity");
        // rejected and status come from the same code. REJ, EXP and LAT map to BUSTED and TSC maps
        // to CANCELED, while all four count as rejected.
        boolean rejected = isRejectedStatus(obj.str("Status"));
        OrderStatus status = toOrderStatus(obj.str("Status"));
        float avgPrice = obj.isNull("FilledPriceText") ? 0 : inst.round(CollectionUtil.parseFloatSafe(obj.str("FilledPriceText")));
        int remaining = obj.isNull("QuantityLeft") ? 0 : obj.getInt("QuantityLeft");
        int filled = obj.isNull("ExecuteQuantity") ? 0 : obj.getInt("ExecuteQuantity");
        long lastFillTime = obj.isNull("FilledCanceled") ? 0 : parseTime(obj.str("FilledCanceled"));
        String ocaId = obj.isNull("GroupName") ? null : obj.str("GroupName");

        MWOrder order = OrderDirectory.findOrder(orderId);

        // orders that are already filled, cancelled or rejected are left as they are
        if (order != null && (order.isFilled() || order.isCancelled() || order.isRejected())) {
          continue;
        }

        boolean newOrder = false;
        boolean modified = false;

        if (order == null) newOrder = true;
        else {
          // A known order that the server now reports as rejected is marked and announced at once,
          // skipping the field updates.
          if (rejected) {
            order.setRejected(true);
            order.setRejectCode("REJECTED");
            OrderDirectory.orderRejected(order.getOrderId());
            continue;
          }

          // A known order counts as modified when its duration, quantity, status, limit or stop
          // differs. Trailing orders also compare the trail, and filled or partly filled orders
          // compare the fill price, the quantities and the last fill time.
          modified = tif != order.getTif() ||
                     quantity != Math.round(order.getQuantity()) ||
                     status != order.getStatus() ||
                     limit != order.getLimitPrice() ||
                     stop != order.getStopPrice();

          if (type.isTrail()) {
            if (trail != order.getTrailPoints()) modified = true;
          }

          if (!modified && (status == OrderStatus.FILLED || status == OrderStatus.PARTIALLY_FILLED)) {
            modified = avgPrice != order.getAvgFillPrice() ||
                       remaining != order.getRemaining() ||
                       filled != order.getFilled() ||
                       lastFillTime != order.getLastFillTime();
          }
        }

        // A new order is not created when it is filled and already in trade history, when it is
        // cancelled, or when it is rejected.
        if (newOrder) {
          if (status == OrderStatus.FILLED) {
            if (TradeHistoryDirectory.findByOrderId(orderId) != null) continue; // already have it -- not "new"
          }
          else if (status == OrderStatus.CANCELED) continue;

          if (rejected) continue; // don't create rejected orders


          // The reply's AccountID may be an account name; resolveAccountId maps it to the account
          // ID.
          order = new MWOrder(resolveAccountId(obj.str("AccountID")), orderId, LiveTicker.get(inst), toOrderAction(action), type, status);
        }

        if (order.isActive() && !OrderTracker.isTracked(order)) {
          order.getTicker().addPropertyChangeListener(new OrderTracker(order, this));
        }

        if (newOrder || modified) {
          order.setTif(tif);
          order.setOrderDate(new Date(parseTime(obj.str("TimeStamp"))));
          order.setQuantity(quantity);
          order.setStatus(status);
          order.setRejected(rejected);
          order.setCommission(obj.getDouble("CommissionFee"));
          if (!CollectionUtil.isBlank(ocaId)) order.setOCAId(ocaId);
          // Only the prices the order type uses are copied; market orders set none.
          switch(order.getType()) {
            case LMT: order.setLimitPrice(limit); break;
            case STP: order.setAuxPrice(stop); break;
            case STPLMT: order.setLimitPrice(limit); order.setAuxPrice(stop); break;
            case TRAIL: order.setAuxPrice(stop); order.setTrailPoints(trail); break;
            case TRAILLMT: order.setLimitPrice(limit); order.setAuxPrice(stop); order.setTrailPoints(trail); break;
          }

          if (order.isRejected()) {
            order.discardChanges();
            order.setRejectCode("REJECTED");
            order.setRejected(true);
            OrderDirectory.orderRejected(order.getOrderId());
          }
          else {
            // Fills update the fill fields, record trade history and request a position reload.
            // Partial fills also create or update the order, while full fills announce
            // orderFilled. Cancels announce the cancel, and any other status creates or updates
            // the order.
            switch (order.getStatus()) {
              case PARTIALLY_FILLED:
                order.setLastFillPrice(avgPrice);
                order.setAvgFillPrice(avgPrice);
                order.setRemaining(remaining);
                order.setFilled(filled);
                order.setLastFillTime(lastFillTime);
                order.discardChanges();
                if (newOrder) OrderDirectory.createOrder(order);
                else OrderDirectory.orderModified(order.getOrderId());
                loadPositions = true;
                recordTradeHistory(order, order.getFilled());
                break;
              case CANCELED:
                order.discardChanges();
                OrderDirectory.cancelOrder(order.getOrderId());
                break;
              case FILLED:
                order.setLastFillPrice(avgPrice);
                order.setAvgFillPrice(avgPrice);
                order.setRemaining(0);
                order.setFilled(filled);
                order.setLastFillTime(lastFillTime);
                          
                order.discardChanges();
                OrderDirectory.orderFilled(order.getOrderId());
                recordTradeHistory(order, order.getFilled());
                loadPositions = true;
                break;
              default:
                if (newOrder) OrderDirectory.createOrder(order);
                else OrderDirectory.orderModified(order.getOrderId());
                break;
            }
          }
        }
      }

      // Positions are reloaded at most once per poll, after all orders have been processed, if any
      // fill was seen.
      if (loadPositions) {
        scheduleLoadOrders();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    return true;
  }

  /**
   * Returns the ID of the account whose name equals the given value, or the value itself when no
   * account name matches.
   */
  String resolveAccountId(String id) {
    List<Account> accounts = getAccounts();
    for (Account acct : accounts) {
      if (CollectionUtil.equal(id, acct.getAccountName())) return acct.getAccountID();
    }
    return id;
  }


  @Override
  public void onReset() {
  }

  /**
   * Flags that keep a second load of positions or balances from starting while one runs; each is
   * cleared in a finally block.
   */
  private boolean positionsLoading = false;
  private boolean balancesLoading = false;

  /**
   * Rebuilds all positions from each account's positions endpoint. New positions are collected
   * first; the current positions are cleared and the new ones announced only after every account
   * has been read. A parse error in one account skips that account. Any other exception destroys
   * the collected positions and keeps the existing ones.
   */
  @Override
	public void loadOrdersAndPositions() {
    if (!isConnected2()) return;
    if (positionsLoading) return;
    positionsLoading = true;
    List<Position> positions = new ArrayList<Position>();
    boolean success = false;
    try {
      Map<String, String> headers = getHeaders();
      List<Account> accounts = getAccounts();
      for (Account acct : accounts) {
        String url = getBaseUrl() + "accounts/" + acct.getAccountID() + "/positions"; 
        String output = HttpClient2.getText(url, headers, null, SHORT_TIMEOUT);
        try {
          JSONArray arr = new JSONArray(output);
          for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            String symbol = obj.str("Symbol");
            MWInstrument inst = findInstrument(symbol, null, null, null);
            if (inst == null) {
              CollectionUtil.logger.warning("TSService::loadPositions() symbol not found: " + symbol);
              continue;
            }
            LiveTicker ticker = LiveTicker.get(inst);
            String desc = "";
            long posTime = parseTime(obj.str("TimeStamp"));
            int qty = obj.getInt("Quantity");
            // The sign comes from LongShort, not from Quantity. A quantity of 100 with SHORT gives
            // −100, and any value other than LONG counts as short.
            qty = CollectionUtil.equalIgnoreCase(obj.str("LongShort"), "LONG") ? Math.abs(qty) : Math.abs(qty) * -1;
            Position pos = new Position(obj.str("Key"), acct.getAccountID(), desc, LiveTicker.get(inst), true);
            pos.setAvgPrice((float)obj.getDouble("AveragePrice"));
            pos.setOpenTime(posTime);
            pos.setQuantity(qty);
            float ask = obj.isNull("AskPrice") ? 0 : inst.round((float)obj.getDouble("AskPrice"));
            float bid = obj.isNull("BidPrice") ? 0 : inst.round((float)obj.getDouble("BidPrice"));
            // When both ask and bid are present, the ticker gets them and their midpoint as the
            // last price, so 10.00 and 10.02 give 10.01, before P&L and market value are computed.
            if (ask > 0 && bid > 0) {
              ticker.update(TickType.ASK_PRICE, ask);
              ticker.update(TickType.BID_PRICE, bid);
              ticker.update(TickType.LAST_PRICE, inst.round((ask + bid) / 2.0f));
            }
            pos.updateUnrealizedPnL();
            pos.updateMarketValue();
            positions.add(pos);
          }
        } catch (Exception e) { e.printStackTrace(); }
      }
      success = true;
      clearPositions();
      for (Position pos : positions) PositionDirectory.created(pos);
    }
    catch (Exception e) {
      CollectionUtil.logger.warning("TSService::loadPosition() error loading positions: " + e.getMessage());
      if (!success) for (Position pos : positions) pos.destroy();
      return;
    } finally {
      positionsLoading = false;
    }
  }

	/**
	 * Returns the headers for the current server mode as a new map on every call, so callers may
	 * add entries.
	 */
	protected Map getHeaders() {
    return buildHeaders(serverMode);
  }

  /**
   * Builds a fresh map with the bearer token when one exists, a Host matching the mode (the
   * simulation host for DEMO and the live host otherwise), and a JSON Accept header. The order
   * methods add their own content headers to the returned map.
   */
  protected Map buildHeaders(String mode) {
    Map<String, String> headers = new LinkedHashMap<String, String>();
    if (authToken != null) headers.put("Authorization", "Bearer " + authToken.getAccessToken());
    if (CollectionUtil.equalIgnoreCase(mode, "DEMO")) {
      headers.put("Host", "sim.api.ralnobex.com");
    }
    else {
      headers.put("Host", "api.ralnobex.com");
    }
    headers.put("Accept", "application/json");
    return headers;
  }

  /**
   * Maps reply action strings case-insensitively: BUY and BUY TO OPEN give BUY, SELL and SELL TO
   * CLOSE give SELL, BUY TO CLOSE gives BUY_TO_COVER, and SELL TO OPEN gives SHORT. Anything else,
   * including null, logs a warning and gives BUY.
   */
  static OrderAction toOrderAction(String v2String) {
    if (CollectionUtil.equalIgnoreCase(v2String, "BUY")) return OrderAction.BUY;
    if (CollectionUtil.equalIgnoreCase(v2String, "BUY TO OPEN")) return OrderAction.BUY;
    if (CollectionUtil.equalIgnoreCase(v2String, "SELL")) return OrderAction.SELL;
    if (CollectionUtil.equalIgnoreCase(v2String, "SELL TO CLOSE")) return OrderAction.SELL;
    if (CollectionUtil.equalIgnoreCase(v2String, "BUY TO CLOSE")) return OrderAction.BUY_TO_COVER;
    if (CollectionUtil.equalIgnoreCase(v2String, "SELL TO OPEN")) return OrderAction.SHORT;

    CollectionUtil.logger.warning("TSService::convertOrderAction() unknown type: " + v2String);
    return OrderAction.BUY;
  }

  /**
   * Maps the four API order-type names case-insensitively. Anything else logs a warning and
   * returns null, which pollOrders2 replaces with a type inferred from the prices.
   */
  public OrderType toOrderType(String apiString) {
    if (CollectionUtil.equalIgnoreCase(apiString, "Limit")) return OrderType.LMT;
    if (CollectionUtil.equalIgnoreCase(apiString, "Market")) return OrderType.MKT;
    if (CollectionUtil.equalIgnoreCase(apiString, "StopLimit")) return OrderType.STPLMT;
    if (CollectionUtil.equalIgnoreCase(apiString, "StopMarket")) return OrderType.STP;

    CollectionUtil.logger.warning("TSService::convertOrderType() unknown type: " + apiString);
    return null;
  }

  /**
   * Returns lower-case API names, with TRAILLMT and MKT falling to market. buildOrderJson and
   * modifyOrder2 overwrite this value for every priced type.
   */
  String toApiOrderType(OrderType type) {
    switch(type) {
      case LMT: return "limit";
      case STP: return "stopmarket";
      case STPLMT: return "stoplimit";
      case TRAIL: return "stopmarket";
      case MKT: default: return "market";
    }
  }

  /**
   * REJ, TSC, EXP and LAT, in any case, count as rejected; every other code does not.
   */
  boolean isRejectedStatus(String v2String) {
    if (CollectionUtil.equalIgnoreCase(v2String, "REJ")) return true;
    if (CollectionUtil.equalIgnoreCase(v2String, "TSC")) return true;
    if (CollectionUtil.equalIgnoreCase(v2String, "EXP")) return true;
    if (CollectionUtil.equalIgnoreCase(v2String, "LAT")) return true;

    return false;
  }

  /**
   * Maps trimmed, upper-cased status codes to order statuses. A blank or unknown code logs a
   * warning and gives CANCELED, so pollOrders2 skips such orders when they are new and cancels
   * them when they are known and their status changed.
   */
  public OrderStatus toOrderStatus(String v2String) {
    if (CollectionUtil.isBlank(v2String)) {
      CollectionUtil.logger.warning("TSService::convertOrderStatus() status not defined: " + v2String);
      return OrderStatus.CANCELED;
    }

    String status = CollectionUtil.trimSafe(v2String).toUpperCase();
    switch(status) {
      case "ACK": return OrderStatus.SUBMITTED;
      case "OPN": return OrderStatus.SUBMITTED;
      case "DON": return OrderStatus.PENDING_SUBMIT;
      case "FLL": return OrderStatus.FILLED;
      case "FLP": return OrderStatus.FILLED;
      case "FPR": return OrderStatus.PARTIALLY_FILLED;
      case "UCN": return OrderStatus.PENDING_CANCEL;
      case "OUT": return OrderStatus.CANCELED;
      case "TSC": return OrderStatus.CANCELED;
      case "CAN": return OrderStatus.CANCELED;
      case "BRO": return OrderStatus.BUSTED;
      case "REJ": return OrderStatus.BUSTED;
      case "EXP": return OrderStatus.BUSTED;
      case "LAT": return OrderStatus.BUSTED;
      default: {
                CollectionUtil.logger.warning("TSService::convertOrderStatus() unknown status: " + status);
                return OrderStatus.CANCELED;
               }
    }
  }

  /**
   * Maps instrument types to asset codes for order bodies; INDEX and any unlisted type go out as
   * EQ.
   */
  String toApiAssetType(InstrumentType type) {
    switch(type) {
      case STOCK: return "EQ";
      case FUTURE: return "FU";
      case FUTURE_OPTION: return "FO";
      case OPTION: return "OP";
      case CURRENCY_OPTION: return "CO";
      case MUTUAL_FUND: return "MF";
      case MM_FUND: return "MMF";
      case INDEX_OPTION: return "IO";
      case BOND: return "B";
      case CASH: return "FX";
      case INDEX: default: return "EQ";
    }
  }

  /**
   * Accepts both short codes and long names, case-insensitively. Anything else, including null,
   * logs a warning and gives STOCK.
   */
  InstrumentType toInstrumentType(String v2String) {
    if (CollectionUtil.equalIgnoreCase(v2String, "EQ")) return InstrumentType.STOCK;
    if (CollectionUtil.equalIgnoreCase(v2String, "EQUITY")) return InstrumentType.STOCK;
    if (CollectionUtil.equalIgnoreCase(v2String, "OP")) return InstrumentType.OPTION;
    if (CollectionUtil.equalIgnoreCase(v2String, "OPTION")) return InstrumentType.OPTION;
    if (CollectionUtil.equalIgnoreCase(v2String, "FU")) return InstrumentType.FUTURE;
    if (CollectionUtil.equalIgnoreCase(v2String, "FUTURE")) return InstrumentType.FUTURE;
    if (CollectionUtil.equalIgnoreCase(v2String, "FX")) return InstrumentType.CASH;
    if (CollectionUtil.equalIgnoreCase(v2String, "IDX")) return InstrumentType.INDEX;
    if (CollectionUtil.equalIgnoreCase(v2String, "B")) return InstrumentType.BOND;
    if (CollectionUtil.equalIgnoreCase(v2String, "MF")) return InstrumentType.MUTUAL_FUND;
    if (CollectionUtil.equalIgnoreCase(v2String, "MMF")) return InstrumentType.MM_FUND;

    if (CollectionUtil.equalIgnoreCase(v2String, "Stock"))          return InstrumentType.STOCK;
    if (CollectionUtil.equalIgnoreCase(v2String, "StockOption"))    return InstrumentType.OPTION;
    if (CollectionUtil.equalIgnoreCase(v2String, "Forex"))          return InstrumentType.CASH;
    if (CollectionUtil.equalIgnoreCase(v2String, "Future"))         return InstrumentType.FUTURE;
    if (CollectionUtil.equalIgnoreCase(v2String, "FutureOption"))   return InstrumentType.FUTURE_OPTION;
    if (CollectionUtil.equalIgnoreCase(v2String, "Index"))          return InstrumentType.INDEX;
    if (CollectionUtil.equalIgnoreCase(v2String, "IndexOption"))    return InstrumentType.INDEX_OPTION;
    if (CollectionUtil.equalIgnoreCase(v2String, "CurrencyOption")) return InstrumentType.CURRENCY_OPTION;
    if (CollectionUtil.equalIgnoreCase(v2String, "MutualFund"))     return InstrumentType.MUTUAL_FUND;
    if (CollectionUtil.equalIgnoreCase(v2String, "MoneyMarketFund")) return InstrumentType.MM_FUND;
    if (CollectionUtil.equalIgnoreCase(v2String, "Bond"))           return InstrumentType.BOND;
    CollectionUtil.logger.warning("TSService::convertInstrumentType() unknown type: " + v2String);

    return InstrumentType.STOCK;
  }

  /**
   * Matches by prefix, so a value such as GTC+ still maps to GTC. Blank or unmatched values give
   * DAY, and the digit prefixes 1, 3 and 5 map to the minute durations.
   */
  public TIF toTif(String v2String) {
    if (CollectionUtil.isBlank(v2String)) return TIF.DAY;
    if (CollectionUtil.startsWith(v2String, "DAY")) return TIF.DAY;
    if (CollectionUtil.startsWith(v2String, "DYP")) return TIF.DAY_PLUS;
    if (CollectionUtil.startsWith(v2String, "GTC")) return TIF.GTC;
    if (CollectionUtil.startsWith(v2String, "GCP")) return TIF.GTC_PLUS;
    if (CollectionUtil.startsWith(v2String, "GTD")) return TIF.GTD;
    if (CollectionUtil.startsWith(v2String, "GDP")) return TIF.GTD_PLUS;
    if (CollectionUtil.startsWith(v2String, "IOC")) return TIF.IOC;
    if (CollectionUtil.startsWith(v2String, "FOK")) return TIF.FOK;
    if (CollectionUtil.startsWith(v2String, "OPG")) return TIF.OPG;
    if (CollectionUtil.startsWith(v2String, "CLO")) return TIF.CLO;
    if (CollectionUtil.startsWith(v2String, "1")) return TIF.MIN1;
    if (CollectionUtil.startsWith(v2String, "3")) return TIF.MIN3;
    if (CollectionUtil.startsWith(v2String, "5")) return TIF.MIN5;

    return TIF.DAY;
  }

  /**
   * Reverses toTif; any unlisted value gives DAY.
   */
  String toApiTif(TIF tif) {
    switch(tif) {
      case DAY: return "DAY";
      case DAY_PLUS: return "DYP";
      case GTC: return "GTC";
      case GTC_PLUS: return "GCP";
      case GTD: return "GTD";
      case GTD_PLUS: return "GDP";
      case IOC: return "IOC";
      case FOK: return "FOK";
      case OPG: return "OPG";
      case CLO: return "CLO";
      case MIN1: return "1";
      case MIN3: return "3";
      case MIN5: return "5";
      default: return "DAY";
    }
  }

  /**
   * SimpleDateFormat is not thread-safe, so its users lock on the instance. This one writes GTD
   * dates in Eastern time.
   */
  private static SimpleDateFormat gtdDateFormat = new SimpleDateFormat("MM/dd/yyyy");

  /** Reads either a formatted time stamp or one with the millis in parentheses. */
  long parseTime(String s) {
    // Blank input gives the adjusted current time. Text without '(' is parsed with timestampFormat
    // in Eastern time, and a parse failure falls back to the current time. Text with '(' is read
    // as the milliseconds between the parentheses, so (1234) passes 1234 to parseMillis.
    if (CollectionUtil.isBlank(s)) return getAdjustedTime();
    int pos = s.indexOf('(');
    if (pos < 0) {
      try {
        synchronized (timestampFormat) {
          Date d = timestampFormat.parse(s);
          if (d != null) return d.getTime();
        }
      } catch (ParseException e) {
        CollectionUtil.logger.warning("TSService::readOrderTime() invalid time: " + s);
      }
      return getAdjustedTime();
    }
    return CollectionUtil.parseMillis(s.substring(pos + 1, s.indexOf(')')));
  }

  /**
   * timestampFormat reads reply times in Eastern time, while barDateFormat and strikeDateFormat
   * write URL dates in UTC.
   */
  private static SimpleDateFormat timestampFormat = new SimpleDateFormat("M/d/yyyy h:m:s a");
  private static SimpleDateFormat barDateFormat = new SimpleDateFormat("M-d-yyyy");
  private static SimpleDateFormat strikeDateFormat = new SimpleDateFormat("MM-dd-yyyy");

  static {
    // Time zones are set once when the class loads, before any method can use the formats.
    gtdDateFormat.setTimeZone(CollectionUtil.easternTimeZone);
    timestampFormat.setTimeZone(CollectionUtil.easternTimeZone);
    barDateFormat.setTimeZone(CollectionUtil.utcTimeZone);
    strikeDateFormat.setTimeZone(CollectionUtil.utcTimeZone);
  }

  private String userName = null;
  /**
   * Holds the listener address from the last login, which the token exchange sends again.
   */
  private String redirectUri = null;

  /**
   * Set by connectWith and updated by refreshToken; getHeaders adds its access token whenever it
   * is not null.
   */
  AuthToken authToken;

  private QuoteManager subscriptionManager;

  /**
   * Set by connectWith from the connection info; getBaseUrl and getHeaders read them on every
   * request.
   */
  private String serverMode;
  private String server;
  /**
   * A distinct String made with new, so code that locks on the same literal elsewhere cannot share
   * this monitor. connectWith waits on it, and the listener and login dialog receive it.
   */
  private String loginLock = new String("LOGIN_SYNC");
  /**
   * Set while pollOrders2 runs, so overlapping polls return early.
   */
  private boolean pollingOrders = false;
  /**
   * Time the order reply was last logged, used for the 15-minute limit.
   */
  private long lastOrderLogTime = 0;

  public void setSession(String userName, String redirectUri) {
    this.userName = userName;
    this.redirectUri = redirectUri;
  }

  void setUserName(String user) {
    this.userName = user;
  }

  Map accountIdMap = new HashMap();

  List pendingRequests = new ArrayList();

  String statusText;

  /**
   * Maps a symbol to the end time, in milliseconds, of a range that returned no data. getHistory
   * refuses requests ending at or before it. The map is wrapped for synchronized access.
   */
  Map historyLimitDates = Collections.synchronizedMap(new HashMap());
}
