/*
 * Connects the platform's broker-service model to the Zalvadex API: authenticated JSON POSTs for
 * exchanges, markets, accounts, balances and ticker snapshots, chart-feed GETs for bars, and a
 * socketcluster socket that streams trades and order books per ticker. connectWith must run first,
 * because it stores the key and secret used in every request header, opens the socket, and loads
 * the exchange map that searches and account loads look up. Live data takes two paths into
 * postQuote2: subscribe3 channels feed handleTickerMessage, and updateTickers polls snapshots when
 * subscriptions change. History is fetched in chunks working backwards from the end time.
 */
package zalvadex;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Balance;
import com.melsanex.platform.databean.BalanceDirectory;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.BrokerService;
import com.melsanex.platform.service.Credentials;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.Quote;
import com.melsanex.platform.service.SymbolUtil;

import io.github.sac.Socket;
import io.github.sac.Channel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.SneakyThrows;

import net.HttpClient2;
import net.HttpResponse2;
import app.util.JsonText;

import com.melsanex.platform.databean.Bar3;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TickFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZalvadexService extends BrokerService implements JsonText {
   /**
    * Default socket address; connectWith passes it through serverUrl and then turns any http/https
    * prefix into ws/wss, so an overridden server URL can be given as either form.
    */
   static final String SOCKET_URL = "wss://sc-02.zalvadex.com/socketcluster/";

   /**
    * Credentials taken from the pane in connectWith; getAuthHeaders sends them on every REST and
    * chart request, so they must be set before any request is made.
    */
   String apiKey;
   String apiSecret;

   /**
    * Replaced on each connect and nulled in onDisconnect; subscribe3 creates its channels on
    * whichever socket is current.
    */
   Socket socket;


   public ZalvadexService() {
      super(new ZalvadexDefinition());
   }

   @Override
   public boolean connectWith(Credentials pane, boolean validateOnly) throws MWException {
      try {
         marketsByExchange.clear();
         apiKey = pane.getKey();
         apiSecret = pane.getSecret();
         connected = false;

         try {
            // An error closing the old socket is only printed so that it cannot block the new
            // connection.
            if (socket != null) socket.disconnect();
         }
         catch (Exception e) {
            e.printStackTrace();
         }

         synchronized (connectLock) {
            connectionError = null;
            socket = new Socket(serverUrl(SOCKET_URL, "/socketcluster/").replaceFirst("^http", "ws"));
            socket.disableLogging();
            socket.setListener(new SocketListener(this));
            socket.connect();
            // Waits up to 60 seconds to be notified on connectLock. A wait that times out is not
            // treated as an error: the method goes on unless connectionError was set.
            connectLock.wait(60000);
         }
      }
      catch (Exception e) {
         throw new MWException(ErrorCodes.E_CONNECTION_FAILED, e.getMessage());
      }

      // connectionError is cleared just before connecting, so only an error recorded during this
      // attempt fails the call.
      if (connectionError != null)
         throw new MWException(ErrorCodes.E_CONNECTION_FAILED, connectionError);

      // A validation-only call stops once the socket is up and leaves connected false, so no
      // exchanges are loaded and no threads are started.
      if (validateOnly)
         return true;

      connected = true;
      // Exchanges load before updates fire and threads start, because account and market loading
      // look them up in the exchanges map.
      loadExchanges2();
      fireUpdates();
      startThreads();
      syncTimeNtp();
      return true;
   }

   @Override
   protected List searchLocal(String sym, String des, InstrumentType type, String exch, String exKey, boolean optionsAllowed) {
      List<MWInstrument> result = super.searchLocal(sym, des, type, exch, exKey, optionsAllowed);

      // Markets are fetched once per exchange code while the cache is empty. A failed request or
      // unparseable reply stops the loop, so the exchanges already loaded stay cached.
      if (CollectionUtil.isEmpty(marketsByExchange)) {
         try {
            for (Exchange2 x : exchanges.values()) {
               JSONObject req = new JSONObject();
               req.put("exchange_code", x.code);
               HttpResponse2 resp = request("markets", req, 60_000);
               if (resp != null && resp.isSuccess()) {
                  System.err.println(resp.getContent());
                  List<JSONObject> rows = parseDataList(resp);
                  if (rows == null)
                     break;
                  List<Market> m = new ArrayList<>();
                  for (JSONObject mk : rows)
                     m.add(new Market(mk.str("mkt_name"), mk.str("exch_code"), mk.str("mkt_id")));
                  marketsByExchange.put(x.code, m);
               }
               else
                  break;
            }
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (!CollectionUtil.isBlank(sym))
         sym = sym.toUpperCase();

      if (!CollectionUtil.isBlank(des))
         des = des.toUpperCase();

      for (String code : new ArrayList<>(marketsByExchange.keySet())) {
         // A non-blank exKey limits the scan to the exchange code it matches.
         if (!CollectionUtil.isBlank(exKey) && !CollectionUtil.isMatch(exKey, code)) continue;
         for (Market m : marketsByExchange.get(code)) {
            String desc = SymbolUtil.getDescription(m.name);
            if (!CollectionUtil.isBlank(desc))
               desc = desc.toUpperCase();

            // Example: searching "eth" becomes "ETH", which matches the market "ETH/BTC" by
            // prefix. A description search such as "ETHER" matches when SymbolUtil's description
            // for the market contains it.
            if ((!CollectionUtil.isBlank(sym) && m.name.toUpperCase().startsWith(sym)) ||
                ((!CollectionUtil.isBlank(des) && !CollectionUtil.isBlank(desc) && desc.indexOf(des) >= 0))) {

               MWInstrument inst = MWInstrument.getStrict(m.name, getServiceType());
               // An instrument registered under another exchange is not reused. The lookup retries
               // with this market's exchange code, and only an instrument built here is added to
               // the results.
               if (inst == null || !CollectionUtil.isMatch(inst.getExchange(), m.exchangeCode)) {
                  inst = MWInstrument.get(m.name, m.exchangeCode, getServiceType());
                  if (inst == null) {
                     String tradeCur = "USD";
                     // The trade currency is the text after the slash, so "ETH/BTC" gives "BTC". A
                     // name without a slash falls back to USD.
                     if (m.name.indexOf('/') > 0)
                        tradeCur = m.name.substring(m.name.indexOf('/')+1);

                     inst = new MWInstrument(m.name, InstrumentType.CRYPTO_CURRENCY, m.exchangeCode, tradeCur);
                     inst.setSourceDescription(SymbolUtil.getDescription(m.name));
                     inst.setTitle(SymbolUtil.getDescription(m.name));
                     inst.setMinTick(SymbolUtil.getMinTick(m.name));
                     inst.setSource(getSourceName());

                     result.add(inst);
                  }
               }
            }
         }
      }

      return result;
   }

   @Override
   public void beforeReload() {
      HttpResponse2 resp = request("accounts", null, 60_000);
      if (resp == null || !resp.isSuccess()) {
         CollectionUtil.LOG.warning("ZalvadexService::loadAccounts() error loading accounts: " + (resp == null ? "not connected" : resp.getCode()));
         return;
      }

      System.err.println(resp.getContent());

      boolean accountsAdded = false;
      List<JSONObject> list = parseDataList(resp);
      if (list == null) {
         CollectionUtil.LOG.warning("ZalvadexService::loadAccounts() error parsing accounts: " + resp.getContent());
         return;
      }
      List<String> ids = new ArrayList<>();
      for (JSONObject a : list)
         ids.add(a.str("auth_id"));

      // Both id lists are sorted before comparing, so a change in the order the server returns
      // them does not count as a change.
      List<String> current = getAccountIds();
      CollectionUtil.sort(current);
      List<String> newIds = new ArrayList<>(ids);
      CollectionUtil.sort(newIds);
      if (!CollectionUtil.isSameList(current, newIds)) {
         accountsAdded = true;
         clearAccounts();
         for (String id : ids)
            addAccount(new ZalvadexAccount(id));
      }

      for (JSONObject a : list) {
         // Every returned row is then applied to its account. A missing account is logged and
         // skipped rather than failing the reload.
         ZalvadexAccount acct = (ZalvadexAccount)getAccount(a.str("auth_id"));
         if (acct == null) {
            CollectionUtil.LOG.warning("ZalvadexService::loadAccounts() account missing: " + a.str("auth_id"));
            continue;
         }

         acct.setAccountName(a.str("auth_nickname"));
         // exch_id is the key of the exchanges map; if the exchange is unknown, the name given in
         // the row is used.
         Exchange2 e = exchanges.get(a.str("exch_id"));
         acct.setExchangeName(e == null ? a.str("exch_name") : e.name);
         acct.setAuthKey(a.str("auth_key"));
         // The active and trading flags are true only for the exact string "1".
         acct.setActive(CollectionUtil.isEqual(a.str("auth_active"), "1"));
         acct.setTradingEnabled(CollectionUtil.isEqual(a.str("auth_trade"), "1"));
      }

      pollAccountBalances();

      // resetAll runs after balances are polled, so the new accounts already carry their balances.
      if (accountsAdded)
         resetAll();
   }


   /**
    * Makes one balances request per account, with nil balances excluded. A failed request ends the
    * whole pass, while an unparseable reply skips only that account.
    */
   private void pollAccountBalances() {
      for (Account acct : getAccounts()) {
         JSONObject req = new JSONObject();
         req.put("show_nils", 0);
         req.put("auth_ids", acct.getAccountID());
         HttpResponse2 resp = request("balances", req, 60_000);
         if (resp == null || !resp.isSuccess()) {
            CollectionUtil.LOG.warning("ZalvadexService::pollAccountUpdates() error: " + (resp == null ? "not connected" : resp.getCode() + " " + resp.getContent()));
            return;
         }

         System.err.println(resp.getContent());

         ZalvadexAccount cAcct = (ZalvadexAccount)acct;
         // Existing Balance objects are indexed by currency and updated in place. A new Balance is
         // created only for a currency the directory does not yet hold for this account.
         Map<String, Balance> cBal = new LinkedHashMap<>();
         for (Balance b : BalanceDirectory.getByAccount(acct.getAccountID()))
            cBal.put(b.getCurrency(), b);

         List<Balance> list = new ArrayList<>();

         List<JSONObject> rows = parseDataList(resp);
         if (rows == null) {
            CollectionUtil.LOG.warning("ZalvadexService::pollAccountUpdates() error parsing balances: " + resp.getContent());
            continue;
         }
         for (JSONObject b : rows) {
            Balance bx = cBal.get(b.str("balance_curr_code"));
            bx = bx == null ? new Balance(acct.getAccountID(), b.str("balance_curr_code")) : bx;
            bx.setAvailable(CollectionUtil.toDouble(b.str("balance_amount_avail")));
            bx.setHeld(CollectionUtil.toDouble(b.str("balance_amount_held")));
            bx.setTotalBTC(CollectionUtil.toDouble(b.str("btc_balance")));
            bx.setExchange(cAcct.getExchangeName());
            list.add(bx);
         }

         // The directory is given the full list for the account at once, including the
         // BTC-equivalent total from each row.
         BalanceDirectory.update(list, acct.getAccountID());
      }
   }


   /**
    * Two kinds of payload arrive on a ticker's channels: a JSONObject is a single trade, and a
    * JSONArray is a set of order-book rows. Each payload becomes one quote.
    */
   private void handleTickerMessage(LiveTicker ticker, Object obj) {
      if (obj instanceof JSONObject) {
         JSONObject json = (JSONObject)obj;
         Quote quote = new Quote(ticker.getInstrument());
         quote.lastPrice = json.getFloat("price");
         quote.lastSize = json.getFloat("quantity");
         quote.buy = CollectionUtil.isEqual(json.str("type"), "BUY");
         // Trade times use the ISO format without a zone, read in CollectionUtil.TIME_ZONE.
         quote.time = parseTime(json.str("time"), isoDateFormat);
         quote.exchange = json.str("exchange");
         quote.trade = true;

         postQuote2(quote);
      }
      else if (obj instanceof JSONArray) {  // best bid/ask
         JSONArray json = (JSONArray)obj;
         Quote quote = new Quote(ticker.getInstrument());

         // With level 2 subscribed, every row goes into depth arrays. SELL rows are asks and all
         // other rows are bids.
         if (isSubscribedLevel2(ticker)) {
            List<PriceLevel> asks = new ArrayList<>();
            List<PriceLevel> bids = new ArrayList<>();
            for (JSONObject level : json.asObjList()) {
               if (CollectionUtil.isMatch(level.str("ordertype"), "SELL"))
                  asks.add(new PriceLevel(level.getFloat("price"), level.getFloat("quantity")));
               else
                  bids.add(new PriceLevel(level.getFloat("price"), level.getFloat("quantity")));
            }

            if (!CollectionUtil.isEmpty(asks)) {
               // The last SELL row becomes the top ask, and the ask arrays are filled in reverse
               // arrival order so that index 0 holds that same row. Bids keep arrival order, with
               // their first row on top.
               quote.askPrice = asks.get(asks.size()-1).price;
               quote.askSize = asks.get(asks.size()-1).size;
               quote.askCount = asks.size();
               quote.askPrices = new float[asks.size()];
               quote.askSizes = new float[asks.size()];
               int i = 0;
               for (PriceLevel l : CollectionUtil.reversed(asks)) {
                  quote.askPrices[i] = l.price;
                  quote.askSizes[i++] = l.size;
               }
            }

            if (!CollectionUtil.isEmpty(bids)) {
               quote.bidPrice = bids.get(0).price;
               quote.bidSize = bids.get(0).size;
               quote.bidCount = bids.size();
               quote.bidPrices = new float[bids.size()];
               quote.bidSizes = new float[bids.size()];
               int i = 0;
               for (PriceLevel l : bids) {
                  quote.bidPrices[i] = l.price;
                  quote.bidSizes[i++] = l.size;
               }
            }
         }
         else {
            // Without level 2, only the best of each side is kept: the lowest SELL price and the
            // highest other price. Example: SELL 101, SELL 100, BUY 99, BUY 98 gives ask 100 and
            // bid 99.
            PriceLevel ask = null;
            PriceLevel bid = null;
            for (JSONObject o : json.asObjList()) {
               float price = o.getFloat("price");
               float q = o.getFloat("quantity");
               if (CollectionUtil.isMatch(o.str("ordertype"), "SELL")) {
                  if (ask == null || price < ask.price)
                     ask = new PriceLevel(price, q);
               }
               else {
                  if (bid == null || price > bid.price)
                     bid = new PriceLevel(price, q);
               }

            }
            if (ask != null) {
               quote.askPrice = ask.price;
               quote.askSize = ask.size;
            }
            if (bid != null) {
               quote.bidPrice = bid.price;
               quote.bidSize = bid.size;
            }
         }
         // Book quotes are marked as non-trades, unlike the trade path above.
         quote.trade = false;

         postQuote2(quote);
      }
   }

   @Override
   public void onDisconnect() {
      try {
         socket.disconnect();
      }
      finally {
         socket = null;
         // the channels went with the socket: the next connect subscribes the tickers again
         synchronized (subscriptions) {
            subscriptions.clear();
         }
         connected = false;
         stopThreads();
         closed = false;
      }
      connected = false;
   }

   /**
    * YEAR is also the cutoff in fetchBars for treating an HTTP 400 on old data as an empty result.
    */
   private static final long DAY = 1000L * 60 * 60 * 24;
   private static final long YEAR = 31557600000L; // 365.25 days

   /**
    * Width of each history chunk by bar size in minutes. Other sizes, such as 1-minute bars, use 3
    * days, so fine bars are fetched in short windows and daily bars in windows of about 11 years.
    */
   private static final long DURATION_DEFAULT = DAY * 3;
   private static final long DURATION_5 = DAY * 15;
   private static final long DURATION_30 = DAY * 90;
   private static final long DURATION_120 = YEAR;
   private static final long DURATION_1440 = DAY * 4000;



   @Override
   public List getHistory(DataRequest req, long startTime, long endTime) {
      int bt = req.getBarMinutes();

      if (req.isCancelled())
         return Collections.emptyList();

      // Both bounds are normalized before any window is computed.
      startTime = CollectionUtil.normalizeStart(startTime);
      endTime = CollectionUtil.normalizeEnd(endTime);

      long duration = DURATION_DEFAULT;
      switch(bt) {
         case 1440:
            duration = DURATION_1440; break;
         case 120:
            duration = DURATION_120; break;
         case 30:
            duration = DURATION_30; break;
         case 5:
            duration = DURATION_5; break;
      }

      long et = endTime;
      long st = et - duration;

      long now = getAdjustedTime();
      // An intraday request whose end is within 5 minutes of the adjusted clock is live. Its first
      // window is narrowed to begin at the instrument's start of day, stepped back one day if that
      // start lies in the future.
      if (bt < 1440 && endTime > now - 1000*60*5) { // then we are live
         long start = req.getInstrument().getStartOfDay(endTime, false);
         if (start > now) {
            start = start - (1000L*60*60*24);
         }

         if (start > st)
            st = start;
      }
      if (st < startTime)
         st = startTime;

      // A sorted set merges the chunks, so a bar returned by two adjacent windows appears once, in
      // time order.
      SortedSet<Bar3> bars = new TreeSet<>();
      int tries = 0;
      int maxTries = 2;
      // tries counts every empty chunk, not only consecutive ones. With a limit of 2 the third
      // empty chunk ends the loop, and with 4 for bars of 1 minute or less it is the fifth.
      if (bt <= 1 ) maxTries = 4;
      while (true) {
         List<Bar3> list = fetchBars(req, st, et);
         if (CollectionUtil.isEmpty(list)) {
            if (tries < maxTries) {
               tries++;
            }
            else break;
         }
         else {
            bars.addAll(list);
         }
         // The loop also ends after the chunk that reaches startTime. Each later window ends where
         // the previous one began and is clamped to startTime.
         if (st <= startTime)
            break;

         et = st;
         st = et - duration;

         if (st < startTime)
            st = startTime;
      }
      return new ArrayList<>(bars);
   }




   @SneakyThrows
   private List fetchBars(DataRequest req, long startTime, long endTime) {
      MWInstrument inst = req.getInstrument();
      int barType = req.getBarMinutes();
      long o_st = startTime;
      // Example: for 5-minute bars the request starts 300000 ms earlier.
      startTime -= (barType * 60000);
      List result = new ArrayList();
      if (req.isCancelled()) return result;

      String t = barType + "";
      // Daily bars use "D" as the interval in the URL; every other size sends its minute count.
      if (barType == 1440) t = "D";

      String url = serverUrl("https://www.zalvadex.com/getjson/chart_feed/", "/getjson/chart_feed/") + CollectionUtil.encode(inst.getExchange()) + "/" + inst.getSymbol() + "/" + t + "/" + (startTime/1000) + "/" + (endTime/1000);

      HttpResponse2 resp = HttpClient2.get(url, getAuthHeaders(), null, 60_000);
      if (!resp.isSuccess()) {
         // A failed GET is retried up to five more times, 500 ms apart, so a window makes at most
         // six attempts.
         for (int i = 0; i < 5; i++) {
            try {
               Thread.sleep(500);
            }
            catch (Exception e) {}
            resp = HttpClient2.get(url, getAuthHeaders(), null, 60_000);   // try again
            if (resp.isSuccess())
               break;
         }
      }

      if (!resp.isSuccess()) {
         // A 400 returns an empty list for bar size 0 and for windows starting more than YEAR ago.
         // Every other failure is logged and thrown with the HTTP code.
         if (resp.getCode() == 400) {
            if (barType == 0) return result;
            if (startTime < getAdjustedTime() - YEAR) {
               CollectionUtil.LOG.warning("ZalvadexService::getBars() 400 error, historical limit? " + url);
               return result;
            }
         }

         CollectionUtil.LOG.warning("getBars() error loading bars: " + CollectionUtil.formatTime(startTime) + " - " + CollectionUtil.formatTime(endTime));
         CollectionUtil.LOG.warning("getBars() " + url);
         CollectionUtil.LOG.warning("getBars() response code: " + resp.getCode());
         CollectionUtil.LOG.warning("getBars() content: " + resp.getContent());

         throw new MWException(resp.getCode(), ErrorCodes.E_HTTP_GET_CODE, url, resp.getCode());
      }
      try {
         JSONArray bars = new JSONArray(resp.getContent());

         BarSize b = BarSize.getBarSize(BarSizeType.LINEAR, barType);
         // Each row is [seconds, open, low, high, close, volume] with prices as strings; rows that
         // fail Bar3.isValid for the instrument are dropped.
         for (JSONArray a : bars.asArrayList()) { // TIME, open, low, high, close, volume
            long time = a.getInt(0) * 1000L;
            if (time < o_st) continue;
            float o = CollectionUtil.toFloat(a.getString(1));
            float lo = CollectionUtil.toFloat(a.getString(2));
            float hi = CollectionUtil.toFloat(a.getString(3));
            float c = CollectionUtil.toFloat(a.getString(4));
            float v = CollectionUtil.toFloat(a.getString(5));
            Bar3 bi = new Bar3(b, time, hi, lo, o, c, v);
            if (bi.isValid(inst)) result.add(bi);
         }
      }
      catch (Exception exc) {
         exc.printStackTrace();
         throw new MWException(ErrorCodes.E_GET_HISTORICAL_DATA, inst.getSymbol(), exc.getMessage());
      }
      return result;
   }

   @Override
   public List fetchHistory(DataRequest req, long start, long end) throws MWException {
      List ticks = new ArrayList();

      MWInstrument inst = req.getInstrument();

      JSONObject json = new JSONObject();
      json.put("exchange_code", CollectionUtil.encode(inst.getExchange()));
      json.put("exchange_market", inst.getSymbol());
      json.put("type", "history");
      HttpResponse2 resp = request("data", json, 60_000);
      if (resp == null)
         return ticks;

      if (!resp.isSuccess()) {
         throw new MWException(ErrorCodes.E_GET_TICK_DATA, inst.getSymbol(), resp.getContent());
      }

      try {
         JSONObject body = new JSONObject(resp.getContent());

         JSONObject data = body.obj("data");
         Collection<JSONObject> histData = data.getObjList("history");

         for (JSONObject h : histData) {
            // time_local uses the space-separated timestamp format in CollectionUtil.TIME_ZONE;
            // each row becomes a tick carrying only price, quantity, time, exchange and side.
            long ts = parseTime(h.str("time_local"), timestampFormat);
            float q = h.getFloat("quantity");
            float price = h.getFloat("price");
            boolean buy = CollectionUtil.isMatch(h.str("type"), "BUY");

            Tick2 tick = TickFactory.create(price, q, 0, 0, 0, 0, ts);
            tick.setExchange(inst.getExchange());
            tick.setBuy(buy);

            ticks.add(tick);
         }
      }
      catch (Exception e) {
         e.printStackTrace();
         throw new MWException(ErrorCodes.E_GET_TICK_DATA, inst.getSymbol(), e.getMessage());
      }

      return ticks;
   }


   /**
    * Returns the part before the slash, so "BTC/USD" gives "BTC". A symbol without a slash is
    * returned whole.
    */
   private String getBaseCurrency(MWInstrument inst) {
      String sym = inst.getSymbol();
      int i = sym.indexOf('/');
      if (i < 0)
         return sym;
      return sym.substring(0, i);
   }

   /**
    * Returns the part after the slash, so "BTC/USD" gives "USD".
    */
   private String getQuoteCurrency(MWInstrument inst) {
      String sym = inst.getSymbol();
      return sym.substring(sym.indexOf('/') + 1);
   }


   /**
    * Polls one ticker snapshot per level-1 ticker and posts a quote for each returned row. Only
    * fields present in the row are set, and the pass stops as soon as the connection drops.
    */
   private void updateTickers() {
      for (LiveTicker t : getLevel1Tickers()) {
         if (!isConnected2())
            return;
         JSONObject json = new JSONObject();
         json.put("exchange_code", t.getExchangeSymbol());
         json.put("exchange_market", t.getSymbol(getServiceType()));
         try {
            HttpResponse2 resp = request("ticker", json, 60_000);
            if (resp != null && resp.isSuccess()) {
               for (JSONObject tick : parseDataList(resp)) {
                  Quote quote = new Quote(t.getInstrument());
                  if (tick.has("ask"))
                     quote.askPrice = tick.getFloat("ask");
                  if (tick.has("bid"))
                     quote.bidPrice = tick.getFloat("bid");
                  if (tick.has("last_trade"))
                     quote.lastPrice = tick.getFloat("last_trade");
                  if (tick.has("high_trade"))
                     quote.high = tick.getFloat("high_trade");
                  if (tick.has("low_trade"))
                     quote.low = tick.getFloat("low_trade");
                  if (tick.has("current_volume"))
                     quote.volume = tick.getFloat("current_volume");

                  if (tick.has("timestamp"))
                     quote.time = parseTime(tick.str("timestamp"), timestampFormat);

                  postQuote2(quote);
               }
            }
         }
         catch(Exception e) {
            e.printStackTrace();
         }
      }
   }


   /**
    * Reads the "data" array of a JSON reply as a list of objects. It returns null when the body
    * cannot be parsed or has no array, and callers treat that as a failed load.
    */
   private List<JSONObject> parseDataList(HttpResponse2 resp) {
      try {
         JSONObject json = new JSONObject(resp.getContent());
         JSONArray arr = json.getJSONArray("data");
         return arr == null ? null : arr.asObjList();
      }
      catch (Exception exc) {
         exc.printStackTrace();
      }
      return null;
   }


   /**
    * Every REST call goes through here. It returns null when not connected, waits on throttle
    * before sending, and resolves names like "accounts" against the API base, while full http URLs
    * pass through unchanged.
    */
   private HttpResponse2 request(String api, JSONObject params, int timeout) {
      if (!isConnected2())
         return null;
      throttle();
      if (!api.startsWith("http"))
         api = serverUrl("https://api.zalvadex.com/api/v1/", "/api/v1/") + api;
      return HttpClient2.post(api, getAuthHeaders(), params ==null ? null : params.toString(), null, timeout);
   }

   /**
    * The key and secret go in the headers of the REST POSTs and of the chart GETs in fetchBars.
    */
   Map getAuthHeaders() {
      Map<String, String> map = new LinkedHashMap<>();
      map.put("Content-Type", "application/json");
      map.put("X-API-KEY", apiKey);
      map.put("X-API-SECRET", apiSecret);

      return map;
   }


   /**
    * Opens the TRADE and ORDER channels for a ticker, both feeding handleTickerMessage. Channel
    * names join the exchange code, base currency and quote currency with "--".
    */
   private void subscribe3(LiveTicker ticker) {
      synchronized (subscriptions) {
         // A ticker already in the map is not subscribed twice.
         if (subscriptions.containsKey(ticker))
            return;

         List<Channel> subs = new ArrayList<>();

         //    TRADE-BFNX--BTC--USD
         String channel = "TRADE-" + ticker.getExchangeSymbol() + "--" + getBaseCurrency(ticker.getInstrument()) + "--" + getQuoteCurrency(ticker.getInstrument());
         Channel m = socket.createChannel(channel);
         m.subscribe((n, e, o) -> {
            // A subscribe error removes the ticker from the map, so a later subscribe3 call can
            // create its channels again.
            if (e != null) {
               CollectionUtil.LOG.warning("ZalvadexService::subscribe() error subscribing to ticker: " + ticker.getSymbol() + ":" + ticker.getExchangeSymbol() + " " + e);
               synchronized (subscriptions) {
                  subscriptions.remove(ticker);
               }
            }
         });
         m.onMessage((n, o) -> {
            handleTickerMessage(ticker, o);
         });
         subs.add(m);

         channel = "ORDER-" + ticker.getExchangeSymbol() + "--" + getBaseCurrency(ticker.getInstrument()) + "--" + getQuoteCurrency(ticker.getInstrument());
         m = socket.createChannel(channel);
         m.subscribe((n, e, o) -> {
            if (e != null) {
               CollectionUtil.LOG.warning("ZalvadexService::subscribe() error subscribing to ticker: " + ticker.getSymbol() + ":" + ticker.getExchangeSymbol() + " " + e);
               synchronized (subscriptions) {
                  subscriptions.remove(ticker);
               }
            }
         });
         m.onMessage((n, o) -> {
            handleTickerMessage(ticker, o);
         });
         subs.add(m);

         // Both channels are registered together under the ticker, which lets unsubscribe close
         // them as a pair.
         subscriptions.put(ticker, subs);
      }
   }

   private void unsubscribe(LiveTicker ticker) {
      synchronized (subscriptions) {
         // Removing the entry first makes a repeated unsubscribe for the same ticker a no-op.
         List<Channel> subs = subscriptions.remove(ticker);
         if (subs == null)
            return;

         for (Channel sub : subs) {
            sub.unsubscribe();
         }
      }
   }



   @Override
   protected void fireAllUpdates(List<LiveTicker> addLevel1, List<LiveTicker> removeLevel1, List<LiveTicker> addLevel2, List<LiveTicker> removeLevel2,
                                 List<LiveTicker> addedBars, List<LiveTicker> removedBars) {
      for (LiveTicker x : addLevel1) {
         subscribe3(x);
      }
      updateTickers();

      for (LiveTicker x : removeLevel1) {
         unsubscribe(x);
      }
   }

   @Override
   protected boolean isRateLimited() {
      return true;
   }

   @Override
   protected int getRateLimitSeconds() {
      return 1;
   }

   @Override
   protected int getRateLimitCount() {
      return 2;
   }


   /**
    * Replaces the exchange map from the exchanges endpoint. The map is cleared only after the
    * reply parses, so a failed load keeps the previous entries.
    */
   private void loadExchanges2() {
      try {
         HttpResponse2 resp = request("exchanges", null, 60_000);
         if (resp == null || !resp.isSuccess()) {
            CollectionUtil.LOG.warning("ZalvadexService::loadExchanges() error requesting exchanges: " + (resp == null ? "not connected" : resp.getCode() +  " " + resp.getContent()));
            return;
         }

         List<JSONObject> rows = parseDataList(resp);
         if (rows == null)
            return;
         exchanges.clear();

         for (JSONObject e : rows) {
            Exchange2 x = new Exchange2(e.str("exch_name"), e.str("exch_code"), e.str("exch_id"));
            x.fee = CollectionUtil.toDouble(e.str("exch_fee"));
            x.tradeEnabled = CollectionUtil.isEqual(e.str("exch_trade_enabled"), "1");
            x.balanceEnabled = CollectionUtil.isEqual(e.str("exch_balance_enabled"), "1");
            x.url = e.str("exch_url");
            // Exchanges are keyed by exch_id, which account rows refer to; market loading reads
            // each exchange's code.
            exchanges.put(x.id, x);
         }

      }
      catch (Exception e) {
         e.printStackTrace();
      }

   }


   /**
    * exchanges is keyed by exchange id. subscriptions maps each ticker to its two channels and is
    * guarded by its own monitor, which the socket callbacks also take. marketsByExchange is keyed
    * by exchange code.
    */
   private Map<String, Exchange2> exchanges = new HashMap<>();
   private Map<LiveTicker, List<Channel>> subscriptions = new HashMap<>();
   private Map<String, List<Market>> marketsByExchange = new HashMap<>();

   /**
    * Trade messages use the ISO pattern and REST timestamps the space-separated one; both are read
    * in CollectionUtil.TIME_ZONE.
    */
   private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
   static {
      isoDateFormat.setTimeZone(CollectionUtil.TIME_ZONE);
   }
   private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   static {
      timestampFormat.setTimeZone(CollectionUtil.TIME_ZONE);
   }

   /**
    * Monitor that connectWith waits on while the socket connects.
    */
   String connectLock = "ZALVADEX_CONN_SYNC";
   String connectionError;




}
