/*
 * Connects the platform to a brokerage's XML-over-HTTP API by extending AbstractService:
 * connectWith logs in, stores the session id and login time, rebuilds the accounts, loads streamer
 * details and starts the keep-alive, background threads and quote streamer. Other requests append
 * query parameters to URLs built by buildUrl, which embeds the session id, and send that session
 * as a cookie. checkConnection guards most calls by throwing when there is no session and logging
 * in again once the session passes 23 hours. Symbol search, option chains, binary price history,
 * positions, orders and trade history are parsed from the replies into shared directories such as
 * MWInstrument, LiveTicker, PositionDirectory, OrderDirectory and TradeHistoryDirectory. State
 * shared across calls includes sessionId, connectTime2, streamerInfo, quoteStreamer, the
 * modify-wait maps, and the static symbolMap and dateFormat.
 */
package app.tda;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.ErrorMessages;
import com.melsanex.common.MWException;
import com.melsanex.common.MessageKey;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionExpire;
import com.melsanex.platform.common.Enums.OptionRange;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OptionInfo;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.Credentials;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.ServiceHome;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import lombok.SneakyThrows;

import net.Encoder;
import com.melsanex.platform.common.xml.XmlUtil;

import com.melsanex.platform.databean.Bar3;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TDAService extends AbstractService {
    /**
     * Sent as the source query parameter by buildUrl and keepAliveUrl; connectWith posts the same
     * literal itself and does not read this field.
     */
    private static String sourceId = "SBSI";
    /**
     * Default API base handed to serverUrl by the baseUrl() method; requests go through that
     * method, not through this field.
     */
    private static String baseUrl = "https://apis.tdameritrade.com/apps/100";

    /**
     * Timeout in milliseconds for Encoder calls; symbol search, chain lookups, positions, order
     * status and trade history pass twice this, 120000 ms.
     */
    static int requestTimeout = 60000;

    public TDAService() {
        // A fresh TdaServiceInfo goes to AbstractService; no network work happens until
        // connectWith.
        super(new TdaServiceInfo());
    }

    @Override
    public boolean isRecentlyTraded(MWInstrument inst) {
        // Returns false for every instrument, whatever it is.
        return false;
    }

    @Override
    protected boolean useQuoteConsumers() {
        // Returns false; tickers are instead handed to quoteStreamer in fireAllUpdates.
        return false;
    }

    @Override
    public void setLoginName(String name) {
        super.setLoginName(name);
        // A null name also clears workspaceConnected; a non-null name leaves that flag as it was.
        if(name == null)
            workspaceConnected = false;
    }

    @Override
    public boolean isAvailable(MWInstrument inst) throws MWException {
        // A null instrument gives false before any session check, so it never triggers a reconnect
        // or a request.
        if (inst==null) return false;

        // Throws when there is no session, and may log in again first when the session is older
        // than 23 hours.
        checkConnection();

        String url = buildUrl("/PriceHistory");
        url += "&requestidentifiertype=SYMBOL";

        // encodeSymbol turns the platform symbol into the API's form and records it in symbolMap
        // for decodeSymbol; the result is then URL-encoded.
        url += "&requestvalue=" + Encoder.encode(encodeSymbol(inst.getSymbol(getServiceType())));
        url += "&intervaltype=DAILY";
        url += "&intervalduration=1";


        long endTime = CollectionUtil.todayMillis(getAdjustedTime());
        // One year of daily bars ending today: 31,536,000,000 ms is 365 days, so the start date is
        // 365 days before the end date.
        long startTime = endTime - 31536000000L;
        // A local formatter needs no locking, unlike the static dateFormat, which other methods
        // synchronize on.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        df.setTimeZone(CollectionUtil.timeZone);
        url += "&startdate=" + df.format(new Date(startTime));
        url += "&enddate=" + df.format(new Date(endTime));


        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            addSessionCookie(connection);
            connection.setRequestMethod("GET");
            // Only status 400 counts as unavailable; any other status returns true once the
            // content is opened. For error statuses getContent may itself throw, and that is
            // turned into an MWException below.
            if(connection.getResponseCode() != 400) {
                in = (InputStream)connection.getContent();
                return true;
            }
            else {
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure, including one while opening the connection, becomes an MWException
            // carrying the exception's message.
            throw new MWException(ErrorMessages.E_HTTP_GET, e.getMessage());
        }
        finally {
            // The stream is closed quietly and the connection dropped on every path, including
            // both early returns.
            try {if (in != null) in.close();} catch (Exception ignore) {}
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    @SneakyThrows
    protected List searchLocal(String kw, String title, InstrumentType type, String exchange, String region, boolean tradableOnly) {
        // Throws when there is no session, and may log in again when the session is old.
        checkConnection();

        Map<String,String> headers = new HashMap<String,String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        String url = buildUrl("/SymbolLookup");
        // The keyword is searched when it is present; the title is used only when the keyword is
        // blank.
        url += "&matchstring=" + Encoder.encode(CollectionUtil.isBlank(kw) ? title : kw);

        // The lookup gets twice the normal timeout, 120000 ms, and carries the session cookie.
        Document doc = XmlUtil.parse(Encoder.get(url, headers, sessionCookie(), 2*requestTimeout));
        Element root = doc.getDocumentElement();
        String result = XmlUtil.getText("result", root);

        // The result text is trimmed and compared ignoring case. A "Symbol not found" error gives
        // null rather than an empty list, so callers must handle null; other errors throw with the
        // keyword and error text.
        if(!result.trim().equalsIgnoreCase("OK")) {
            String error = XmlUtil.getText("error", root);
            if(CollectionUtil.indexOf(error, "Symbol not found") >= 0)
                return null;
            throw new MWException(ErrorCodes.E_TDA_SEARCH_SYMBOL, kw, error);
        }

        List<MWInstrument> instrumentList = new ArrayList<MWInstrument>();
        // The XPath //symbol-result matches result nodes at any depth under the root, in document
        // order.
        for(Element node : (List<Element>)XmlUtil.selectNodes("//symbol-result", root)) {
            String symbol = XmlUtil.getText("symbol", node);
            String desc = XmlUtil.getText("description", node);

            // A known instrument is the one found: its key has its exchange once it quoted, so a new one
            // would be a second of the symbol, whose ticker the streamer leaves without quotes.
            MWInstrument inst = MWInstrument.get(symbol, getServiceType());
            if(inst != null) { instrumentList.add(inst); continue; }
            // New search hits are built as STOCK in USD with no exchange and a 0.01 tick, whatever
            // their real kind; only the description comes from the reply.
            inst = new MWInstrument(symbol, InstrumentType.STOCK, null, "USD");
            inst.setSource(getConnectionId());
            inst.setMinTick(0.01);
            inst.setSourceDescription(desc);

            // The list holds the instrument that create returns, not the local object built above.
            instrumentList.add(MWInstrument.create(inst));
        }

        return instrumentList;
    }

    @Override
    @SneakyThrows
    protected List fetchExpirations(String symbol, InstrumentType type, String exchange) {
        // A raw list of epoch-millisecond Long values, one for each distinct expiry date in the
        // reply.
        List expirations = new ArrayList();
        checkConnection();

        String url = buildUrl("/OptionChain");
        url += "&symbol=" + Encoder.encode(symbol);
        // The expire=AL parameter is sent as is; only the date text of each option-date entry is
        // read, and strikes are ignored.
        Document doc = XmlUtil.parse(Encoder.get(url + "&expire=AL", null, sessionCookie(), 2*requestTimeout));
        Element root = doc.getDocumentElement();

        // Failure is detected by a non-blank error element here, not by the result element as in
        // searchLocal; "Symbol not found" gives null.
        String error = XmlUtil.getText("error", root);
        if(!CollectionUtil.isBlank(error)) {
            if(CollectionUtil.indexOf(error, "Symbol not found") >= 0)
                return null;
            throw new MWException(ErrorCodes.E_TDA_SEARCH_OPTION, symbol, error);
        }

        for(Element opt : (List<Element>)XmlUtil.getChildren("option-date", XmlUtil.getChild("option-chain-results", root))) {
            String dateString = XmlUtil.getText("date", opt);
            if(CollectionUtil.isBlank(dateString)) continue;

            Date date = null;
            try {
                // dateFormat is a static SimpleDateFormat shared by all instances and threads;
                // SimpleDateFormat keeps mutable state, so each parse and format locks on it.
                synchronized(dateFormat) {
                    // The date text goes through normalizeDate before it is parsed with the
                    // yyyyMMdd pattern.
                    date = dateFormat.parse(CollectionUtil.normalizeDate(dateString));
                }
            }
            catch(ParseException ex) {
                // A bad date is logged and then skipped by the null check, not thrown.
                CollectionUtil.log.warning("TDAService::doFindOptionExpireDates() invalid expire date: " + dateString);
            }
            if(date == null) continue;
            long expiry = date.getTime();
            // contains compares boxed Long values by equality, so an expiry repeated across
            // entries is kept once, in reply order.
            if(!expirations.contains(expiry)) {
                expirations.add(expiry);
            }
        }
        return expirations;
    }

    @Override
    protected List fetchOptions(String symbol, InstrumentType type, String exchange, Long expiryDate) throws MWException {
        // A null expiry returns null before any session check or request.
        if(expiryDate == null) return null;
        List strikes = new ArrayList();
        checkConnection();

        String url = buildUrl("/OptionChain");
        url += "&symbol=" + Encoder.encode(symbol);

        // The expire parameter is the expiry's year and month, e.g. an expiry in March sends
        // yyyy03. The reply can hold several dates of that month, and the loop keeps only the
        // exact day.
        Document doc = XmlUtil.parse(Encoder.get(url + "&expire=" + CollectionUtil.formatDate(expiryDate.longValue(), "yyyyMM"), null, sessionCookie(), 2*requestTimeout));
        Element root = doc.getDocumentElement();

        String error = XmlUtil.getText("error", root);
        if(!CollectionUtil.isBlank(error)) {
            if(CollectionUtil.indexOf(error, "Symbol not found") >= 0)
                return null;
            throw new MWException(ErrorCodes.E_TDA_SEARCH_OPTION, symbol, error);
        }

        String expiryDate2 = "";
        synchronized(dateFormat) {
            // The requested expiry is formatted as yyyyMMdd under the shared formatter's lock, for
            // the exact match below.
            expiryDate2 = dateFormat.format(new Date(expiryDate));
        }
        for(Element opt : (List<Element>)XmlUtil.getChildren("option-date", XmlUtil.getChild("option-chain-results", root))) {
            String date = XmlUtil.getText("date", opt);
            // The comparison is against the raw date text, without normalizeDate, so only entries
            // whose text already reads yyyyMMdd match.
            if(CollectionUtil.isBlank(date) || !CollectionUtil.equalsSafe(expiryDate2, date)) continue;

            for(Element o : (List<Element>)XmlUtil.getChildren("option-strike", opt)) {
                // An option-strike element is passed whole; isSymbolForUnderlying falls back to
                // its put or call text when it has no option-symbol, and strikes of other
                // underlyings are dropped.
                if(!isSymbolForUnderlying(symbol, o)) continue;
                double strike = XmlUtil.getDouble("strike-price", o);
                // Equality on boxed Double values removes repeated strikes; the list keeps reply
                // order.
                if(!strikes.contains(strike))
                    strikes.add(strike);
            }
        }
        return strikes;
    }

    @Override
    @SneakyThrows
    protected List fetchOptionsFiltered(String symbol, InstrumentType type, String exchange, OptionType optionType, Long expiryDate, Double strike, boolean tradableOnly) {
        // Without a session this returns null, before checkConnection is reached.
        if(!isConnected2()) return null;
        List options = new ArrayList();
        // A blank symbol gives an empty list, not null, and sends no request.
        if(CollectionUtil.isBlank(symbol)) return options;
        checkConnection();

        String url = buildUrl("/OptionChain");
        url += "&symbol=" + Encoder.encode(symbol);

        // encodeOptionType sends C for calls and P for puts.
        if(optionType != null)
            url += "&type=" + encodeOptionType(optionType);

        if(expiryDate != null)
            url += "&expire=" + CollectionUtil.formatDate(expiryDate.longValue(), "yyyyMM");

        // A strike of 0.0 is treated like null and is not sent.
        if(strike != null && strike != 0.0)
            url += "&strike=" + strike;

        // quotes=true is appended to every filtered chain request.
        Document doc = XmlUtil.parse(Encoder.get(url + "&quotes=true", null, sessionCookie(), 2*requestTimeout));
        Element root = doc.getDocumentElement();

        String error = XmlUtil.getText("error", root);
        if(!CollectionUtil.isBlank(error)) {
            if(CollectionUtil.indexOf(error, "Symbol not found") >= 0)
                return null;
            throw new MWException(ErrorCodes.E_TDA_SEARCH_OPTION, symbol, error);
        }

        String expiryDate2 = "";
        // With no expiry, expiryDate2 stays empty and every parsed date passes the date filter
        // below.
        if(expiryDate != null) {
            synchronized(dateFormat) {
                expiryDate2 = dateFormat.format(new Date(expiryDate));
            }
        }
        for(Element opt : (List<Element>)XmlUtil.getChildren("option-date", XmlUtil.getChild("option-chain-results", root))) {
            String dateString = XmlUtil.getText("date", opt);
            Date date = null;
            try {
                synchronized(dateFormat) {
                    date = dateFormat.parse(CollectionUtil.normalizeDate(dateString));
                }
            }
            catch(ParseException ex) {
                CollectionUtil.log.warning("TDAService::doFindOptionExpireDates() invalid expire date: " + dateString);
            }
            // Entries whose date fails to parse are skipped before the expiry filter is applied.
            if(date == null) continue;
            // The filter compares the requested yyyyMMdd text with the raw date text, while date
            // itself was parsed from the normalized form.
            if(!CollectionUtil.isBlank(expiryDate2) && !CollectionUtil.equalsSafe(expiryDate2, dateString)) continue;

            for(Element o : (List<Element>)XmlUtil.getChildren("option-strike", opt)) {
                // The strike price is read once per option-strike element and shared by its put
                // and its call.
                double strikePrice = XmlUtil.getDouble("strike-price", o);
                Element putEl = XmlUtil.getChild("put", o);
                Element callEl = XmlUtil.getChild("call", o);

                if(!CollectionUtil.isNullElement(putEl)) {
                    // a put of another underlying skips the whole strike
                    if(!isSymbolForUnderlying(symbol, putEl)) continue;
                    options.add(createOptionInstrument(OptionType.PUT, date, strikePrice, putEl));
                }
                // The call is kept only when its own option-symbol belongs to the requested
                // underlying.
                if(!CollectionUtil.isNullElement(callEl) && isSymbolForUnderlying(symbol, callEl)) {
                    options.add(createOptionInstrument(OptionType.CALL, date, strikePrice, callEl));
                }
            }
        }
        return options;
    }

    @Override
    @SneakyThrows
    protected List fetchOptionSeries(String symbol, InstrumentType type, OptionType optionType, OptionRange range, OptionExpire expiration, Double strike) {
        // Throws when there is no session, and may log in again when the session is old.
        checkConnection();

        String url = buildUrl("/OptionChain");
        url += "&symbol=" + Encoder.encode(symbol);

        if(optionType != null)
            url += "&type=" + encodeOptionType(optionType);
        if(range != null)
            url += "&range=" + encodeOptionRange(range);

        if(expiration != null)
            url += "&expire=" + encodeOptionExpire(expiration);

        // A strike of 0.0 is treated like null and is not sent.
        if(strike != null && strike != 0.0)
            url += "&strike=" + strike;

        Document doc = XmlUtil.parse(Encoder.get(url + "&quotes=true", null, sessionCookie(), 2*requestTimeout));
        Element root = doc.getDocumentElement();

        String error = XmlUtil.getText("error", root);
        if(!CollectionUtil.isBlank(error)) {
            if(CollectionUtil.indexOf(error, "Symbol not found") >= 0)
                return null;
            throw new MWException(ErrorCodes.E_TDA_SEARCH_OPTION, symbol, error);
        }

        List options = new ArrayList();
        for(Element opt : (List<Element>)XmlUtil.getChildren("option-date", XmlUtil.getChild("option-chain-results", root))) {
            Date date = null;
            try {
                // A date that fails to parse leaves date null after the stack trace, and the
                // options of that entry are still built with a null expiry; fetchOptionsFiltered
                // skips such entries instead.
                date = CollectionUtil.parseDate(XmlUtil.getText("date", opt), "yyyyMMdd");
            }
            catch(ParseException ex) {
                ex.printStackTrace();
            }

            for(Element o : (List<Element>)XmlUtil.getChildren("option-strike", opt)) {
                double strikePrice = XmlUtil.getDouble("strike-price", o);
                Element putEl = XmlUtil.getChild("put", o);
                Element callEl = XmlUtil.getChild("call", o);

                if(!CollectionUtil.isNullElement(putEl)) {
                    // a put of another underlying skips the whole strike
                    if(!isSymbolForUnderlying(symbol, putEl)) continue;
                    options.add(createOptionInstrument(OptionType.PUT, date, strikePrice, putEl));
                }
                if(!CollectionUtil.isNullElement(callEl) && isSymbolForUnderlying(symbol, callEl)) {
                    options.add(createOptionInstrument(OptionType.CALL, date, strikePrice, callEl));
                }
            }
        }
        return options;
    }

    /**
     * Reuses the instrument already registered for the option symbol, overwriting its option
     * fields from the element, or builds a new option in USD; a reused one is saved through
     * MWInstrument.update, a new one is returned without create.
     */
    private MWInstrument createOptionInstrument(OptionType type, Date date, double strike, Element el) {
        String symbol = XmlUtil.getText("option-symbol", el);
        String underlying = XmlUtil.getText("underlying-symbol", el);

        MWInstrument inst = MWInstrument.get(symbol, getServiceType());
        // adding is true only when no instrument was registered for this symbol.
        boolean adding = inst==null;
        if(adding)
            inst = new MWInstrument(symbol, InstrumentType.OPTION, "OPRA", "USD");
        // Source, underlying, expiry, strike, type, tick and exchange are set on both paths, so a
        // reused instrument takes the latest chain values.
        inst.setSource(getConnectionId());
        inst.setUnderlying(underlying);
        inst.setExpiryDate(date);
        inst.setStrikePrice(strike);
        inst.setOptionType(type);
        inst.setMinTick(0.01);
        inst.setExchange("OPRA");

        // A blank multiplier leaves the point value as it was.
        String multiplier = XmlUtil.getText("multiplier", el);
        if(!CollectionUtil.isBlank(multiplier)) {
            // The multiplier (the contract's size) is the option's point value, as at IB.
            inst.setPointValue(CollectionUtil.parseMultiplier(multiplier));
        }

        // genOptionTitle2 reads the symbol, expiry, strike and type set above, so it must run
        // after them; its result fills the title, display symbol and description.
        inst.setTitle(genOptionTitle2(inst));
        inst.setSymbolDisplay(genOptionTitle2(inst));
        inst.setSourceDescription(genOptionTitle2(inst));
        // Only instruments that were already known are updated here; new ones are left for the
        // caller.
        if(!adding)
            MWInstrument.update(inst);
        return inst;
    }

    /**
     * Keeps an option when the text of its symbol before the first underscore equals the requested
     * underlying under CollectionUtil.sameValue; for 'ABC_1' and 'ABC' the prefix is 'ABC' and it
     * matches.
     */
    private boolean isSymbolForUnderlying(String underlying, Element el) {
        // if symbol starts with underlying then keep
        String symbol = XmlUtil.getText("option-symbol", el);
        if(CollectionUtil.isBlank(symbol)) {
            // With no option-symbol, the text of a put child and then of a call child is tried,
            // which covers an option-strike element passed in by fetchOptions.
            symbol = XmlUtil.getText("put", el);
            if(CollectionUtil.isBlank(symbol))
                symbol = XmlUtil.getText("call", el);
            if(CollectionUtil.isBlank(symbol)) {
                CollectionUtil.log.warning("missing symbol! ");
                // No symbol at all is logged and rejected.
                return false;
            }
        }

        // A symbol without an underscore has no prefix to compare, so it is logged and rejected.
        if(symbol.indexOf('_') < 0) {
            CollectionUtil.log.warning("bad symbol! " + symbol);
            return false;
        }

        String underlying2 = symbol.substring(0, symbol.indexOf('_'));
        return CollectionUtil.sameValue(underlying2, underlying);
    }

    /**
     * The LogOut URL and cookie are built from the current session before sessionId is cleared,
     * so isConnected2 reports false at once while the LogOut request still carries the session.
     */
    @Override
    public void disconnect2() {
        String url = buildUrl("/LogOut");
        String cookie = sessionCookie();
        sessionId = null;

        // The streamer is stopped before the logout request goes out.
        quoteStreamer.stop();

        try {
            // The saved URL and cookie still hold the old session; a failed logout is logged and
            // printed only.
            Encoder.get(url, null, cookie, requestTimeout);
        }
        catch(MWException ex) {
            CollectionUtil.log.warning("disconnect() error: " + ex.getMessage());
            ex.printStackTrace();
        }

        // Threads are stopped and connected cleared even when the logout request failed.
        stopThreads();
        connected = false;
    }

    /**
     * Forwards subscription changes to quoteStreamer: quote adds and removes, depth adds and
     * removes, and news adds and removes. Each list is cast to LiveTicker, so an element of
     * another type throws ClassCastException.
     */
    @Override
    protected void fireAllUpdates(List addsM, List removesM, List addsD, List removesD, List addsN, List removesN) {
        for(LiveTicker ticker : (List<LiveTicker>)addsM)
            quoteStreamer.addSymbolTicker(ticker);

        for(LiveTicker ticker : (List<LiveTicker>)removesM)
            quoteStreamer.removeSymbolTicker(ticker);

        for(LiveTicker ticker : (List<LiveTicker>)addsD)
            quoteStreamer.addDepthTicker(ticker);

        for(LiveTicker ticker : (List<LiveTicker>)removesD)
            quoteStreamer.removeDepthTicker(ticker);

        // Outside a live setting the news lists are ignored and no news ticker is added or
        // removed.
        if(AppSettings.isLive()) {

            for(LiveTicker ticker : (List<LiveTicker>)addsN)
                quoteStreamer.addNewsTicker(ticker);

            for(LiveTicker ticker : (List<LiveTicker>)removesN)
                quoteStreamer.removeNewsTicker(ticker);
        }

        // reconnect on queue
        CommonContext.addTask(() -> {
            // The reconnect runs later on the shared task queue, after all the subscription
            // changes above are registered, and it is queued even when every list was empty.
            quoteStreamer.reconnect();
        });
    }

    @Override
    public void loadOrdersAndPositions() throws MWException {
        // Returns without work when there is no session.
        if(!isConnected2()) return;
        // loadingPositions is a plain check-then-set flag: a call made while a load is running
        // returns at once, and the finally clears it even when a request throws.
        if(loadingPositions) return;
        loadingPositions = true;
        try {
            // beginPositionLoad is called once, before any account request.
            beginPositionLoad();

            List<Account> accounts = getAccounts();
            for(Account a : accounts) {
                // Each account is cast to TdaAccount; connectWith adds accounts of that type.
                TdaAccount account2 = (TdaAccount)a;
                String url = buildUrl("/BalancesAndPositions");
                url += "&accountid=" + account2.getAccountID();
                // suppressquotes=true is sent with each account's request, which uses twice the
                // normal timeout; the raw reply is logged.
                String str = Encoder.get(url + "&suppressquotes=true", null, sessionCookie(), 2*requestTimeout);
                CollectionUtil.log.info("BalancesAndPositions: " + str);
                Document doc = XmlUtil.parse(str);
                Element root = doc.getDocumentElement();
                String result = XmlUtil.getText("result", root);
                // A result other than OK is logged and skips only this account; the other accounts
                // still load.
                if(!CollectionUtil.equalsSafe(result, "OK")) {
                    CollectionUtil.log.warning("TDAService::loadPositions() error: " + XmlUtil.getText("error", root));
                    continue;
                }

                // account balance information
                Element balanceEl = XmlUtil.getChild("balance", root);
                // Day-trader status and round trips come from the balance element; round trips
                // fall back to zero when they cannot be parsed.
                account2.setDayTrading(CollectionUtil.parseBoolean(XmlUtil.getText("day-trader", balanceEl)));
                account2.setRoundTrips(CollectionUtil.parseIntOrZero(XmlUtil.getText("round-trips", balanceEl)));

                account2.setOptionBuyingPower(CollectionUtil.parseMoney(XmlUtil.getText("option-buying-power", balanceEl)));
                account2.setStockBuyingPower(CollectionUtil.parseMoney(XmlUtil.getText("stock-buying-power", balanceEl)));
                account2.setDayTradingBuyingPower(CollectionUtil.parseMoney(XmlUtil.getText("day-trading-buying-power", balanceEl)));
                account2.setAvailableFunds(CollectionUtil.parseMoney(XmlUtil.getText("available-funds-for-trading", balanceEl)));

                Element cashBalanceEl = XmlUtil.getChild("cash-balance", balanceEl);
                account2.setInitialCashBalance(CollectionUtil.parseMoney(XmlUtil.getText("initial", cashBalanceEl)));
                account2.setCashBalance(CollectionUtil.parseMoney(XmlUtil.getText("current", cashBalanceEl)));
                // The generic balance is set to the current cash balance just read.
                account2.setBalance(account2.getCashBalance());

                Element marginBalanceEl = XmlUtil.getChild("margin-balance", balanceEl);
                account2.setInitialMarginBalance(CollectionUtil.parseMoney(XmlUtil.getText("initial", marginBalanceEl)));
                account2.setMarginBalance(CollectionUtil.parseMoney(XmlUtil.getText("current", marginBalanceEl)));

                Element marginEquityEl = XmlUtil.getChild("margin-equity", balanceEl);
                account2.setInitialMarginEquity(CollectionUtil.parseMoney(XmlUtil.getText("initial", marginEquityEl)));
                account2.setMarginEquity(CollectionUtil.parseMoney(XmlUtil.getText("current", marginEquityEl)));

                Element accountValueEl = XmlUtil.getChild("account-value", balanceEl);
                account2.setInitialAccountValue(CollectionUtil.parseMoney(XmlUtil.getText("initial", accountValueEl)));
                account2.setAccountValue(CollectionUtil.parseMoney(XmlUtil.getText("current", accountValueEl)));

                Element positionsEl = XmlUtil.getChild("positions", root);

                Element stocksEl = XmlUtil.getChild("stocks", positionsEl);
                List stocks = XmlUtil.getChildren("position", stocksEl);
                // Stocks, options, bonds and mutual funds are loaded in that order, each tied to
                // this account's id.
                loadPositions2(stocks, InstrumentType.STOCK, account2.getAccountID());

                Element optionsEl = XmlUtil.getChild("options", positionsEl);
                List options = XmlUtil.getChildren("position", optionsEl);
                loadPositions2(options, InstrumentType.OPTION, account2.getAccountID());

                // optionsEl and options are reused for the bond group and then the fund group.
                optionsEl = XmlUtil.getChild("bonds", positionsEl);
                options = XmlUtil.getChildren("position", optionsEl);
                loadPositions2(options, InstrumentType.BOND, account2.getAccountID());

                optionsEl = XmlUtil.getChild("funds", positionsEl);
                options = XmlUtil.getChildren("position", optionsEl);
                loadPositions2(options, InstrumentType.MUTUAL_FUND, account2.getAccountID());
            }
        }
        finally {
            loadingPositions = false;
        }
    }

    /**
     * Resolves a position's security element to an instrument: by symbol first, then by asset-type
     * code, where E is stock, F mutual fund, O option, B bond, and any other code stays stock
     * after a warning. Options are looked up in their underlying's chain; every other case is
     * built here.
     */
    protected MWInstrument findOrCreateInstrument2(Element node) {
        // attempt to load exact instrument and check results.
        String symbol = XmlUtil.getText("symbol", node);
        // symbol-with-type-prefix is used only when symbol is blank.
        if(CollectionUtil.isBlank(symbol))
            symbol = XmlUtil.getText("symbol-with-type-prefix", node);
        // if the symbol is not defined this is probably not a position.
        if(CollectionUtil.isBlank(symbol)) {
            CollectionUtil.log.warning("TDAService::findOrCreateInstrument() symbol not defined!");
            return null;
        }

        MWInstrument inst = MWInstrument.get(symbol, getServiceType());
        // found instrument return it
        if (inst != null)
            return inst;

        // prepare to create instrument.
        String typeString = XmlUtil.getText("asset-type", node);
        InstrumentType type = InstrumentType.STOCK;
        if (typeString.equals("E")) {
            // todo: distinghuish FUND, ETF, STOCK
            type = InstrumentType.STOCK;
        }
        else if (typeString.equals("F")) {
            type = InstrumentType.MUTUAL_FUND;
        }
        else if (typeString.equals("O")) {
            type = InstrumentType.OPTION;
        }
        else if (typeString.equals("B")) {
            type = InstrumentType.BOND;
        }
        else {
            CollectionUtil.log.warning("TDAService::findOrCreateInstrument() Unknown Instrument Type: " + typeString);
        }
        
        if(type == InstrumentType.OPTION) {
            String exchange = "OPRA";
            // parseOptionInfo reads the underlying, put or call, expiry and strike from the
            // symbol; null means it could not be read, and a bare option with only a description
            // and an underlying is built.
            OptionInfo info = BarSizeUtil.parseOptionInfo(symbol, getServiceType());
            if(info==null) {
                CollectionUtil.log.warning("TDAService::findOrCreateInstrument() unable to read option symbol <" + symbol + ">");
                inst = new MWInstrument(symbol, type, exchange, "USD");
                inst.setSource(getConnectionId());
                inst.setSourceDescription(XmlUtil.getText("description", node));
                inst.setMinTick(0.01);
                String underlying = XmlUtil.getText("underlying-symbol", node);
                if(!CollectionUtil.isBlank(underlying))
                    inst.setUnderlying(underlying);
            }
            else {
                // look the option up in the chain of its underlying
                try {
                    // The underlying's options of the parsed type and expiry are requested; the
                    // first whose symbol equals the position's symbol is taken.
                    List opts = getOptionsFiltered(info.underlying, InstrumentType.OPTION, exchange, info.putCall, info.expires, null, true);
                    for(Object o : opts) {
                        MWInstrument opt = (MWInstrument)o;
                        if(CollectionUtil.equalsSafe(opt.getSymbol(getServiceType()), symbol)) {
                            inst = opt;
                            break;
                        }
                    }
                }
                catch(Exception ex) {
                    // A failed lookup is logged, and the option is then built from the parsed
                    // fields below.
                    CollectionUtil.log.warning("TDAService::findOrCreateInstrument() " + ex.getMessage());
                }
                // No matching option in the chain means one is built from the parsed underlying,
                // type, expiry and strike.
                if(inst==null) {
                    CollectionUtil.log.warning("TDAService::findOrCreateInstrument() option not found: " + symbol);
                    inst = new MWInstrument(symbol, type, exchange, "USD");
                    inst.setSource(getConnectionId());
                    inst.setUnderlying(info.underlying);
                    inst.setSourceDescription(XmlUtil.getText("description", node));
                    inst.setMinTick(0.01);
                    inst.setOptionType(info.putCall);
                    inst.setExpiryDate(new Date(info.expires));
                    inst.setStrikePrice(info.strikePrice);
                }
            }
        }
        else {
            inst = new MWInstrument(symbol, type, null, "USD");
            inst.setSource(getConnectionId());
            inst.setSourceDescription(XmlUtil.getText("description", node));
            inst.setMinTick(0.01);
            String underlying = XmlUtil.getText("underlying-symbol", node);
            if(!CollectionUtil.isBlank(underlying))
                inst.setUnderlying(underlying);
        }
        // Every path ends in MWInstrument.create, so an option found in the chain also passes
        // through create.
        return MWInstrument.create(inst);
    }

    /**
     * For each position node, resolves the instrument and its LiveTicker, writes the signed
     * quantity and average price to the ticker, then creates or updates the Position keyed
     * '<ticker symbol>:<account id>' in PositionDirectory. Nodes without an instrument or ticker
     * are logged and skipped.
     */
    private void loadPositions2(List nodes, InstrumentType type, String accountId) {
        // A null list, such as one for an absent asset group, does nothing.
        if(nodes == null) return;

        for(Element node : (List<Element>)nodes) {
            Element security = XmlUtil.getChild("security", node);

            MWInstrument inst = null;
            try {
                // Exceptions while resolving the instrument are printed and treated like a null
                // result.
                inst = findOrCreateInstrument2(security);
            }
            catch(Exception ex) { ex.printStackTrace(); }
            if(inst==null) {
                CollectionUtil.log.warning("TDAService::_loadPositions() unable to load instrument: " + XmlUtil.getText("symbol", security));
                continue;
            }

            LiveTicker ticker = LiveTicker.get(inst);
            if(ticker==null) {
                CollectionUtil.log.warning("TDAService::_loadPositions() could not find ticker: " + inst);
                continue;
            }

            String p1 = XmlUtil.getText("position-type", node);
            double p = XmlUtil.getDouble("quantity", node);
            // A SHORT position with a positive quantity is negated, so 100 short becomes -100; a
            // quantity that is already negative is kept.
            if(p1.equals("SHORT") && p > 0)
                p = -p;
            // The ticker gets the quantity rounded to an int; the position below gets Math.round
            // of the double, a long.
            ticker.setPosition((int)Math.round(p));

            float averagePrice = XmlUtil.getFloat("average-price", node);
            ticker.setAvgPrice(averagePrice);

            // The key joins ticker symbol and account id, e.g. 'ABC:123', so one symbol can hold a
            // position in each account.
            String key = ticker.getSymbol() + ":" + accountId;
            Position p2 = PositionDirectory.find(key);
            boolean adding = p2 == null;
            if(p2==null) {
                p2 = new Position(key, accountId, null, ticker, true);
            }
            p2.setAvgPrice(averagePrice);

            // create position quantity
            p2.setQuantity(Math.round(p));

            // Market value is recomputed after the price and quantity are set and before the
            // directory is notified.
            p2.updateMarketValue();

            // New keys are announced as created, existing ones as updated.
            if(adding)
                PositionDirectory.created(p2);
            else
                PositionDirectory.updated(p2);
        }
    }

    /**
     * Clamps the requested range to trading days and per-instrument history limits, requests daily
     * or minute bars, and decodes a binary reply into Bar3 bars, filling gaps inside a day with
     * flat bars at the previous close. Some 400 and 500 replies return null.
     */
    @Override
    public List getHistory(DataRequest req, long start, long end) throws MWException {
        MWInstrument inst = req.getInstrument();
        int barSize = req.getBarSize();
        boolean rth = req.isRegularHours();
        String symbol = inst.getHistoricalSymbol(getServiceType());

        // A symbol equal to a single quote character gives null with no request.
        if(CollectionUtil.equalsSafe(symbol, "'"))
            return null;

        // Bar sizes are in minutes; anything below 1 becomes 1.
        if (barSize < 1)
            barSize = 1;

        TimeZone tz = CollectionUtil.timeZone;
        long adjustedTime = getAdjustedTime();
        // use today if the end time is in the future.
        long daytime = CollectionUtil.dayOf(adjustedTime);
        // An end after the adjusted current time becomes dayOf of that time.
        if(end > adjustedTime)
            end = daytime;

        // start time has to be before end time
        if(start>end)
            start = end;

        // Options don't have price history.
        if (inst.getType() == InstrumentType.OPTION)
            throw new MWException(ErrorCodes.E_PRICE_HISTORY_NOT_SUPPORTED, getLabel("LBL_OPTIONS", new Object[0]));

        // don't allow start and end time to be the same.
        if(start == end)
            start = CollectionUtil.nextDay(start, tz);

        // the start time is not a trading day but the end time is.
        while(BarSizeUtil.isNonTradingDay(start, tz)) {
            // A non-trading start advances one day at a time; once it passes end, null is returned
            // with no request.
            start = CollectionUtil.nextDay(start, tz);
            if(start > end)
                return null;
        }

        // 1440 minutes is the daily bar size; -1 means no limit has been recorded, so fixed
        // defaults are used, with separate values for the listed index symbols.
        long historicalLimit = ServiceHome.getHistoricalLimit(inst, 1440, rth);
        if (historicalLimit == -1) {
            // This is the best guess we have - but these vary from instrument to instrument.
            historicalLimit = CollectionUtil.toEpochMillis(CollectionUtil.makeDate(1, 0, 1993), tz);
            if ((symbol.equals("$DJI")) || (symbol.equals("$RUT.X")) || (symbol.equals("$NDX.X")) || (symbol.equals("$VIX.X"))) {
                historicalLimit = CollectionUtil.toEpochMillis(CollectionUtil.makeDate( 22, 7, 2007), tz);
            }
            else if (symbol.equals("$SPX.X")) {
                historicalLimit = CollectionUtil.toEpochMillis(CollectionUtil.makeDate( 1, 0, 1993), tz);
            }
            else if (symbol.equals("$COMPX")) {
                historicalLimit = CollectionUtil.toEpochMillis(CollectionUtil.makeDate( 2, 0, 1987), tz);
            }

        }

        // The intraday limit is a fixed default unless a limit other than -1 is recorded for this
        // bar size.
        long historicalLimitIntra = CollectionUtil.toEpochMillis(CollectionUtil.makeDate(1, 0, 2010), tz);
        long hl = ServiceHome.getHistoricalLimit(inst, barSize, rth);
        if (hl != -1)
            historicalLimitIntra = hl;

        // A daily request starting before the daily limit starts at the limit; if that passes end,
        // end moves to endOfDay of the new start, so the range is not inverted.
        if((barSize >= 1440) && (start < historicalLimit)) {
            start = historicalLimit;
            if(start > end)
                end = CollectionUtil.endOfDay(start, tz);
        }
        // Intraday requests are clamped the same way against the intraday limit.
        if((barSize < 1440) && (start < historicalLimitIntra)) {
            start = historicalLimitIntra;
            if(start > end)
                end = CollectionUtil.endOfDay(start, tz);
        }

        checkConnection();
        String url = buildUrl("/PriceHistory");
        url += "&requestidentifiertype=SYMBOL";

        url += "&requestvalue=" + Encoder.encode(encodeSymbol(symbol));
        // Below 1440 minutes, MINUTE bars of barSize minutes are asked for; at 1440 or more,
        // one-day DAILY bars, so 10080 still requests daily bars.
        if(barSize < 1440) {
            url += "&intervaltype=MINUTE";
            url += "&intervalduration=" + barSize;
        }
        else if(barSize >= 1440) {
            url += "&intervaltype=DAILY";
            url += "&intervalduration=1";
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        df.setTimeZone(tz);
        // When dayOfWeek gives 7 the start moves back one day (86,400,000 ms); when it gives 1,
        // back two days (172,800,000 ms).
        if(CollectionUtil.dayOfWeek(start, tz) == 7)
            start = start - 86400000L;
        else if (CollectionUtil.dayOfWeek(start, tz) == 1)
            start = start - 172800000L;
        url += "&startdate=" + df.format(new Date(start));
        url += "&enddate=" + df.format(new Date(end));

        // Extended hours are asked for only for intraday bars when regular-hours-only is off.
        if(barSize < 1440 && !rth)
            url += "&extended=true";

        List data = new ArrayList();

        HttpURLConnection connection = null;
        DataInputStream in = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            addSessionCookie(connection);
            connection.setRequestMethod("GET");

            // A 400 for a range ending more than 63,115,200,000 ms (730.5 days) before now stores
            // end through setHistoricalLimit2 for this bar size; a more recent 400 is only logged.
            // Both return null.
            if(connection.getResponseCode() == 400) {
                if(end < (getAdjustedTime() - 63115200000L))
                    ServiceHome.setHistoricalLimit2(inst, barSize, end, rth);
                else
                    CollectionUtil.log.warning("TDAService() 400 code returned for historical data request: " + url);
                connection.disconnect();
                return null;
            }

            in = new DataInputStream((InputStream)connection.getContent());

            // The reply begins with an int, then a block skipped by its unsigned-short length,
            // then a flag byte; flag 1 is followed by an unsigned-short length and that many
            // message bytes, which are thrown as MWException.
            in.readInt();
            int id = in.readUnsignedShort();
            in.skipBytes(id);
            int error = in.readByte();
            if(error == 1) {
                int size = in.readUnsignedShort();
                byte[] el = new byte[size];
                in.readFully(el);
                CollectionUtil.log.warning("TDAService::getHistoricalData() error: " + new String(el));
                throw new MWException(ErrorCodes.E_TDA_PRICE_HISTORY, new String(el));
            }

            // Next comes a bar count, then per bar four floats (open, high, low, close), a float
            // volume and a long time.
            int size = in.readInt();
            Bar3 last = null;
            long minuteMillis = barSize * 60000L;
            for(int i=0; i<size; i++) {
                float open = inst.round(in.readFloat());
                float high = inst.round(in.readFloat());
                float low = inst.round(in.readFloat());
                float close = inst.round(in.readFloat());
                // Volume is multiplied by 100 and rounded, so 12.34 becomes 1234.
                int volume = Math.round(in.readFloat() * 100.0F);
                long bt = in.readLong();
                long time = CollectionUtil.toLocalTime(bt);

                // Bars with an invalid open, high, low or close are dropped and do not become the
                // last bar for gap filling.
                if(!inst.isValueValid(open) || !inst.isValueValid(close) || !inst.isValueValid(high) || !inst.isValueValid(low)) {
                    continue;
                }
                Bar3 b = new Bar3(time);
                // Daily and longer bars are stored with size 1440.
                b.setBarSize(Math.min(barSize, 1440));
                b.setOpen(open);
                b.setHigh(high);
                b.setLow(low);
                b.setClose(close);
                b.setVolume(volume);
                if(!b.isValidFor(inst))
                    continue;

                // When the next bar starts more than one bar length after the last kept bar on the
                // same day, flat bars at the last close fill the gap: with 5-minute bars at 10:00
                // and 10:20, bars at 10:05, 10:10 and 10:15 are added.
                if(last != null && ((last.getTime() + minuteMillis) < b.getTime())) {
                    // fill in missing values
                    if(CollectionUtil.dayOf(last.getTime()) == CollectionUtil.dayOf(b.getTime())) {
                        // Each filler bar becomes the new last, so the loop walks forward one bar
                        // length at a time; filler volume is not set.
                        while((last.getTime() + minuteMillis) < b.getTime()) {
                            float c2 = last.getClose();
                            // An invalid close stops filling, and the real bar is still added.
                            if(!inst.isValueValid(c2))
                                break;
                            last = new Bar3(last.getTime() + minuteMillis);
                            last.setClose(c2);
                            last.setHigh(c2);
                            last.setLow(c2);
                            last.setOpen(c2);
                            last.setBarSize(barSize);
                            data.add(last);
                        }
                    }
                }

                data.add(b);
                last = b;
            }

            // check to verify data is in proper sequence
            CollectionUtil.sortAscending(data);
        }
        catch(MWException ex) {
            CollectionUtil.log.warning("TDAService::getHistoricalData() error: " + ex.getMessage());
            // MWExceptions, including the one raised for the error flag, are logged and rethrown
            // unchanged.
            throw ex;
        }
        catch(Exception ex) {
            try {
                // For other failures the status is read again: 400 stores end as the limit for the
                // daily size 1440, or for size 30 when the request was intraday, and returns null.
                if(connection != null && connection.getResponseCode() == 400) {
                    if(barSize >= 1440) {
                        CollectionUtil.log.info("TDAService::getHistoricalData() Setting historical limit: " + new Date(end));
                        ServiceHome.setHistoricalLimit2(inst, 1440, end, rth);
                    }
                    else {
                        CollectionUtil.log.info("TDAService::getHistoricalData() Setting historical limit: " + new Date(end));
                        ServiceHome.setHistoricalLimit2(inst, 30, end, rth);
                    }
                    connection.disconnect();
                    return null;
                }
                else if(connection != null && connection.getResponseCode() == 500 && end < (ServiceHome.getCurrentTime() - 8035200000L)) {
                    CollectionUtil.log.warning("TDAService::getHistoricalData() 500 error returned for url: " + url);
                    connection.disconnect();
                    return null;
                }
            }
            catch(IOException ex2) { ex2.printStackTrace(); }

            ex.printStackTrace();
            // checkHttpResponse throws for statuses of 400 and up; after a 200 or a lower status
            // control goes on to the generic MWException.
            checkHttpResponse(connection, ErrorCodes.E_TDA_PRICE_HISTORY);
            CollectionUtil.log.warning("TDAService::getHistoricalData() error: " + ex.getMessage());

            throw new MWException(ErrorMessages.E_HTTP_GET, ex.getMessage());
        }
        finally {
            // The stream is closed quietly and the connection dropped whether the method returns,
            // returns null or throws.
            try {if (in != null) in.close();}
            catch (Exception ignore) {}
            if (connection != null) connection.disconnect();
        }

        return data;
    }

    /**
     * Server clock sync is ignored.
     */
    @Override
    public void onClockSync(long serverTime) {}

    /**
     * Posts a news request for the ticker's news symbol and time to the streamer host and feeds
     * the reply to quoteStreamer.readStream. Nothing is sent without a session, outside a live
     * setting, for index or option instruments, or before streamer info is loaded.
     */
    @Override
    public void onQuoteTime(LiveTicker ticker, long time) throws MWException {
        if(!isConnected2() || !AppSettings.isLive()) return;
        MWInstrument inst = ticker.getInstrument();
        if(inst.isIndex() || inst.isOption()) return;
        if(streamerInfo == null) return;

        String body = streamerInfo.buildRequestPrefix();
        // MONOPOLIZE is added to the first request after needsMonopolize is set, and the flag is
        // cleared at once.
        if(streamerInfo.needsMonopolize) {
            streamerInfo.needsMonopolize = false;
            body = body + "|S=QUOTE&C=MONOPOLIZE";
        }

        // The body reads '<prefix>|S=NEWS&C=GET&P=<encoded news symbol>;<time>', before any URL
        // encoding.
        body = body + "|S=NEWS&C=GET&P=";
        body = body + encodeSymbol(inst.getNewsSymbol());
        body = body + ";" + time;

        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            URL url = new URL(streamerUrl());

            connection = (HttpURLConnection) url.openConnection();
            // Reads on the streamer time out after 30000 ms, separate from requestTimeout.
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            OutputStream out = connection.getOutputStream();
            // The whole body is URL-encoded and ended by two newlines; getBytes uses the
            // platform's default charset.
            out.write(Encoder.encode(body).getBytes());
            out.write('\n');
            out.write('\n');
            out.flush();
            out.close();

            in = (InputStream)connection.getContent();
            quoteStreamer.readStream(in);
        }
        catch(Exception e) {
            CollectionUtil.log.warning("TDAService::requestHistoricalNews() error: " + e.getMessage());
            e.printStackTrace();
            // Any failure, including a read timeout, is logged and rethrown as the historical-news
            // MWException.
            throw new MWException(ErrorCodes.E_TDA_GET_HISTORICAL_NEWS.format(e.getMessage()));
        }
        finally {
            try {if(in != null) in.close();}
            catch(Exception ex) {}
            if(connection != null) connection.disconnect();
        }
    }

    /** A news story the stream has sent, by its id, URL-encoded (NewsDirectory.getStory). */
    @Override
    public String resolveSymbol(String storyId, String exchange) {
        String story = quoteStreamer.stories.get(storyId);
        return story == null ? null : Encoder.encode(story);
    }

    @Override
    public boolean isConnected2() {
        // Connected means only that sessionId is not blank; disconnect2 clears it first, and a
        // failed login leaves it null.
        return !CollectionUtil.isBlank(sessionId);
    }

    /**
     * Sends a new order as an option or equity order string, then assigns the returned order id,
     * marks it SUBMITTED and commits its pending changes. A FAIL result or an error inside
     * order-wrapper discards the pending changes and throws.
     */
    @Override
    public void placeOrder2(MWOrder order) throws MWException {
        MWInstrument inst = order.getInstrument();
        if(order.isMarket()) {
            // Market orders are sent as DAY; encodeOrderTif2 also returns day for them.
            order.setTif(TIF.DAY);
            order.setAdjustedTif(TIF.DAY);
        }
        // The current signed position picks the action: for an option, buying while short (e.g.
        // -2) is buytoclose, while flat or long buytoopen; selling while long is selltoclose,
        // otherwise selltoopen.
        int position = PositionDirectory.getPosition(order);

        if(inst.isOption()) {
            String url = buildUrl("/OptionTrade");
            // The option order string starts with the account id; the equity string puts it last.
            String u = "accountid=" + order.getAccountID();

            u = u + "~action=";
            if(order.isBuy()) {
                if(position < 0)
                    u = u + "buytoclose";
                else
                    u = u + "buytoopen";
            }
            else {
                if(position > 0)
                    u = u + "selltoclose";
                else
                    u = u + "selltoopen";
            }

            // The adjusted quantity is sent as a rounded absolute value, so -3.0 sends 3.
            u += "~quantity=" + Math.round(Math.abs(order.getAdjustedQuantity()));
            // Option symbols are uppercased here; equity symbols are sent as they are.
            u = u + "~symbol=" + order.getInstrument().getSymbol(getServiceType()).toUpperCase();

            u = u + "~ordtype=" + encodeOrderType2(order.getType());

            u = u + "~price=";
            // price stays empty unless the order is LMT or STPLMT.
            if(order.getType() == OrderType.LMT || order.getType() == OrderType.STPLMT) {
                String price = inst.formatValue(order.getAdjustedLimitPrice());
                u = u + price;
            }

            u = u + "~actprice=";
            // actprice carries the adjusted aux price only for STP and STPLMT orders.
            if(order.getType() == OrderType.STP || order.getType() == OrderType.STPLMT) {
                String price = inst.formatValue(order.getAdjustedAuxPrice());
                u = u + price;
            }

            u = u + "~expire=" + encodeOrderTif2(order);
            u = u + "~spinstructions=none";
            u = u + "~routing=auto";

            TIF tif = order.getAdjustedTif();
            // GTD adds month, day and year of the adjusted GTD date, the month being monthOf plus
            // one, so monthOf 0 sends 1; any other TIF sends the three fields empty.
            if(tif == TIF.GTD) {
                Date c = order.getAdjustedGTD();
                u = u + "~exmonth=" + (CollectionUtil.monthOf(c) + 1);
                u = u + "~exday=" + CollectionUtil.dayOfMonth(c);
                u = u + "~exyear=" + CollectionUtil.yearOf(c);
            }
            else
                u = u + "~exmonth=~exday=~exyear=";

            // The tilde-separated string is URL-encoded as one orderstring value.
            url += "&orderstring=" + Encoder.encode(u);

            CollectionUtil.log.info("TDAService::placeOrder() (option) " + url);
            String str = Encoder.get(url, null, sessionCookie(), requestTimeout);
            CollectionUtil.log.info("TDAService::placeOrder() (option) response: " + str);

            Document doc = XmlUtil.parse(str);
            Element root = doc.getDocumentElement();

            String result = XmlUtil.getText("result", root);
            // A FAIL result discards the order's pending changes before throwing with the error
            // text.
            if(CollectionUtil.equalsSafe(result, "FAIL")) {
                order.discardChanges();
                CollectionUtil.log.warning("TDAService::placeOrder() error: " + XmlUtil.getText("error", root));
                throw new MWException(ErrorCodes.E_TDA_PLACE_ORDER, XmlUtil.getText("error", root));
            }
            Element resultEl = XmlUtil.getChild("order-wrapper", root);
            String error = XmlUtil.getText("error", resultEl);
            if(!CollectionUtil.isBlank(error)) {
                order.discardChanges();
                CollectionUtil.log.warning("TDAService::placeOrder() error: " + error);
                throw new MWException(ErrorCodes.E_TDA_PLACE_ORDER, error);
            }

            // Update order IDs
            Element orderEl = XmlUtil.getChild("order", resultEl);
            String orderId = XmlUtil.getText("order-id", orderEl);
            // The server's order id replaces the local one in OrderDirectory before the status
            // changes.
            OrderDirectory.assignNewOrderId(order, orderId);

            order.setStatus(OrderStatus.SUBMITTED);
            // Pending changes are committed here, as in the equity path.
            order.commitChanges();
            OrderDirectory.orderModified(order.getOrderId());
        }
        else {
            String url = buildUrl("/EquityTrade");

            String u = "action=";
            if(order.isBuy()) {
                if(position < 0)
                    u = u + "buytocover";
                else
                    u = u + "buy";
            }
            else {
                // An equity sell with a position of zero or less is sellshort; only a long
                // position gives a plain sell, and a buy while short is buytocover.
                if(position <= 0)
                    u = u + "sellshort";
                else
                    u = u + "sell";
            }

            u += "~quantity=" + Math.round(Math.abs(order.getAdjustedQuantity()));
            u = u + "~symbol=" + order.getInstrument().getSymbol(getServiceType());

            u = u + "~ordtype=" + encodeOrderType2(order.getType());

            u = u + "~price=";
            if(order.getType() == OrderType.LMT || order.getType() == OrderType.STPLMT) {
                String price = inst.formatValue(order.getAdjustedLimitPrice());
                u = u + price;
            }

            u = u + "~actprice=";
            if(order.getType() == OrderType.STP || order.getType() == OrderType.STPLMT) {
                String price = inst.formatValue(order.getAdjustedAuxPrice());
                u = u + price;
            }

            u = u + "~tsparam=";
            // For TRAIL orders tsparam carries the adjusted aux price; other types send it empty.
            if(order.getType() == OrderType.TRAIL) {
                String price = inst.formatValue(order.getAdjustedAuxPrice());
                u = u + price;
            }

            u = u + "~expire=" + encodeOrderTif2(order);
            u = u + "~spinstructions=none";
            u = u + "~routing=auto";
            // displaysize is always sent empty.
            u = u + "~displaysize=";

            TIF tif = order.getAdjustedTif();
            if(tif == TIF.GTD) {
                Date c = order.getAdjustedGTD();
                u = u + "~exmonth=" + (CollectionUtil.monthOf(c) + 1);
                u = u + "~exday=" + CollectionUtil.dayOfMonth(c);
                u = u + "~exyear=" + CollectionUtil.yearOf(c);
            }
            else
                u = u + "~exmonth=~exday=~exyear=";

            u = u + "~accountid=" + order.getAccountID();

            url += "&orderstring=" + Encoder.encode(u);

            CollectionUtil.log.info("TDAService::placeOrder() (equity) " + url);
            String str = Encoder.get(url, null, sessionCookie(), requestTimeout);
            CollectionUtil.log.info("TDAService::placeOrder() (equity) response: " + str);

            Document doc = XmlUtil.parse(str);
            Element root = doc.getDocumentElement();

            String result = XmlUtil.getText("result", root);
            if(CollectionUtil.equalsSafe(result, "FAIL")) {
                order.discardChanges();
                CollectionUtil.log.warning("TDAService::placeOrder() error: " + XmlUtil.getText("error", root));
                throw new MWException(ErrorCodes.E_TDA_PLACE_ORDER, XmlUtil.getText("error", root));
            }
            Element resultEl = XmlUtil.getChild("order-wrapper", root);
            String error = XmlUtil.getText("error", resultEl);
            if(!CollectionUtil.isBlank(error)) {
                order.discardChanges();
                CollectionUtil.log.warning("TDAService::placeOrder() error: " + error);
                throw new MWException(ErrorCodes.E_TDA_PLACE_ORDER, error);
            }

            // Update order IDs
            Element orderEl = XmlUtil.getChild("order", resultEl);
            String orderId = XmlUtil.getText("order-id", orderEl);
            OrderDirectory.assignNewOrderId(order, orderId);

            order.setStatus(OrderStatus.SUBMITTED);
            order.commitChanges();
            OrderDirectory.orderModified(order.getOrderId());
        }
    }

    /**
     * Sends OrderCancel for the order's account and id; a FAIL result or an error inside the order
     * element throws, and otherwise the order is cancelled in OrderDirectory.
     */
    @Override
    public void cancelOrder2(MWOrder order) throws MWException {
        // url=/OrderCancel;jsessionid=$SESSION?source=$SESSIONCODE
        //           &accountid=$1&orderid=$2
        String url = buildUrl("/OrderCancel");
        url += "&accountid=" + order.getAccountID();
        url += "&orderid=" + order.getOrderId();

        CollectionUtil.log.info("TDAService::cancelOrder() " + url);
        String str = Encoder.get(url, null, sessionCookie(), requestTimeout);
        CollectionUtil.log.info("TDAService::cancelOrder() response: " + str);

        Document doc = XmlUtil.parse(str);
        Element root = doc.getDocumentElement();

        String result = XmlUtil.getText("result", root);
        if(CollectionUtil.equalsSafe(result, "FAIL")) {
            CollectionUtil.log.warning("TDAService::cancelOrder() " + order.getOrderId() + " error: " + XmlUtil.getText("error", root));
            throw new MWException(ErrorCodes.E_TDA_CANCEL_ORDER, XmlUtil.getText("error", root));
        }
        // Cancel errors sit under order, not under order-wrapper as in the place and modify
        // replies.
        Element resultEl = XmlUtil.getChild("order", root);
        String error = XmlUtil.getText("error", resultEl);
        if(!CollectionUtil.isBlank(error)) {
            CollectionUtil.log.warning("TDAService::cancelOrder() " + order.getOrderId() + " error: " + error);
            throw new MWException(ErrorCodes.E_TDA_CANCEL_ORDER, error);
        }

        OrderDirectory.cancelOrder(order.getOrderId());
    }

    /**
     * Sends EditOrder built from the order's adjusted fields. When the reply already holds the new
     * order it is applied at once; otherwise the caller blocks on the order's monitor for up to 30
     * seconds, then throws a recorded error or a timeout.
     */
    @Override
    @SneakyThrows
    public void modifyOrder2(MWOrder oldOrder) {
        MWInstrument inst = oldOrder.getInstrument();
        String url = buildUrl("/EditOrder");
        String u = "orderid=" + oldOrder.getOrderId();

        // Quantity is sent as a rounded absolute value, as in placeOrder2; the symbol and action
        // are not sent.
        u += "~quantity=" + Math.round(Math.abs(oldOrder.getAdjustedQuantity()));
        u = u + "~ordtype=" + encodeOrderType2(oldOrder.getType());

        u = u + "~price=";
        if(oldOrder.getType() == OrderType.LMT || oldOrder.getType() == OrderType.STPLMT) {
            String price = inst.formatValue(oldOrder.getAdjustedLimitPrice());
            u = u + price;
        }

        u = u + "~actprice=";
        if(oldOrder.getType() == OrderType.STP || oldOrder.getType() == OrderType.STPLMT) {
            String price = inst.formatValue(oldOrder.getAdjustedAuxPrice());
            u = u + price;
        }

        u = u + "~tsparam=";
        if(oldOrder.getType() == OrderType.TRAIL) {
            String price = inst.formatValue(oldOrder.getAdjustedAuxPrice());
            u = u + price;
        }

        u = u + "~expire=" + encodeOrderTif2(oldOrder);

        TIF tif = oldOrder.getAdjustedTif();
        if(tif == TIF.GTD) {
            Date c = oldOrder.getAdjustedGTD();
            u = u + "~exmonth=" + (CollectionUtil.monthOf(c) + 1);
            u = u + "~exday=" + CollectionUtil.dayOfMonth(c);
            u = u + "~exyear=" + CollectionUtil.yearOf(c);
        }
        else
            u = u + "~exmonth=~exday=~exyear=";

        u = u + "~accountid=" + oldOrder.getAccountID();

        url += "&orderstring=" + Encoder.encode(u);

        // Stored under the order id before the request; after the wait, an entry still under this
        // id is reported as a timeout.
        pendingModifies.put(oldOrder.getOrderId(), oldOrder);

        CollectionUtil.log.info("TDAService::modifyOrder() " + url);
        String str = Encoder.get(url, null, sessionCookie(), requestTimeout);
        CollectionUtil.log.info("TDAService::modifyOrder() response: " + str);

        Document doc = XmlUtil.parse(str);
        Element root = doc.getDocumentElement();

        String result = XmlUtil.getText("result", root);
        // A FAIL result or an error inside order-wrapper discards the pending changes and throws.
        if(CollectionUtil.equalsSafe(result, "FAIL")) {
            oldOrder.discardChanges();
            CollectionUtil.log.warning("TDAService::modifyOrder() " + oldOrder.getOrderId() + " error: " + XmlUtil.getText("error", root));
            throw new MWException(ErrorCodes.E_TDA_MODIFY_ORDER, XmlUtil.getText("error", root));
        }
        Element resultEl = XmlUtil.getChild("order-wrapper", root);
        String error = XmlUtil.getText("error", resultEl);
        if(!CollectionUtil.isBlank(error)) {
            oldOrder.discardChanges();
            CollectionUtil.log.warning("TDAService::modifyOrder() " + oldOrder.getOrderId() + " error: " + XmlUtil.getText("error", root));
            throw new MWException(ErrorCodes.E_TDA_MODIFY_ORDER, error);
        }

        // the order may have been performed so quickly we already have the new order.
        Element orderEl = XmlUtil.getChild("order", resultEl);
        if(orderEl != null) {
            // The returned element's id, quantity, type, TIF and prices overwrite the order, and
            // then pending changes are discarded.
            updateOrderFromElement(oldOrder, orderEl);
            oldOrder.discardChanges();
        }
        else {
            // Wait for an activity stream message if this is not already complete.
            try {
                String orderId = oldOrder.getOrderId();
                // wait releases the order's lock for up to 30,000 ms; a notify on the same order
                // object ends it early.
                synchronized(oldOrder) { oldOrder.wait(30 * 1000L); }

                // An error stored under this id is removed and thrown in place of a success.
                MWException ex = (MWException)modifyErrors.remove(oldOrder.getOrderId());
                if(ex != null)
                    throw ex;
                if(pendingModifies.containsKey(orderId)) {
                    CollectionUtil.log.warning("TDAService::modifyOrder() " + oldOrder.getOrderId() + " TIMEOUT");
                    // This timeout is thrown only when the id is still in pendingModifies after
                    // the wait.
                    throw new MWException(ErrorCodes.E_TDA_MODIFY_TIMEOUT, oldOrder.getOrderId());
                }
            }
            catch(InterruptedException ex1) { ex1.printStackTrace(); }
        }
        // Reached after an immediate reply, or after a wait that ended with no error and no
        // pending entry.
        oldOrder.setStatus(OrderStatus.SUBMITTED);
        OrderDirectory.orderModified(oldOrder.getOrderId());
    }

    /**
     * Clears this service's orders in OrderDirectory, then for each account fetches open and
     * pending order status and rebuilds orders with createTdaOrder. A FAIL on the open request
     * also skips that account's pending request.
     */
    @Override
    public void resetOrders() throws MWException {
        if(!isConnected2()) return;
        // Orders are cleared before any request, so a failed request leaves them empty.
        OrderDirectory.clearOrders(this);

        List<Account> accounts = getAccounts();
        for(Account account : accounts) {
            String url = buildUrl("/OrderStatus") + "&type=open";
            url += "&accountid=" + account.getAccountID();
            String str = Encoder.get(url, null, sessionCookie(), 2*requestTimeout);
            CollectionUtil.log.info("getOpenOrders() response: " + str);
            Document doc = XmlUtil.parse(str);
            Element root = doc.getDocumentElement();
            String result = XmlUtil.getText("result", root);
            if(CollectionUtil.equalsSafe(result, "FAIL")) {
                CollectionUtil.log.warning("getOpenOrders() FAIL: " + XmlUtil.getText("error", root) + " url: " + url);
                continue;
            }

            for(Element e : (List<Element>)XmlUtil.selectNodes("//orderstatus", root)) {
                try {
                    // A failure on one order is printed and the remaining orders still load.
                    createTdaOrder(e, account);
                }
                catch(Exception ex) { ex.printStackTrace(); }
            }

            // The pending request carries no accountid, and its orders are still attributed to the
            // current account.
            url = buildUrl("/OrderStatus") + "&type=pending";
            str = Encoder.get(url, null, sessionCookie(), 2*requestTimeout);
            CollectionUtil.log.info("TDAService::loadOrders() response: " + str);
            doc = XmlUtil.parse(str);
            root = doc.getDocumentElement();
            result = XmlUtil.getText("result", root);
            if(CollectionUtil.equalsSafe(result, "FAIL")) {
                CollectionUtil.log.warning("getOpenOrders() FAIL: " + XmlUtil.getText("error", root) + " url: " + url);
                continue;
            }

            for(Element e : (List<Element>)XmlUtil.selectNodes("//orderstatus", root)) {
                try {
                    createTdaOrder(e, account);
                }
                catch(Exception ex) { ex.printStackTrace(); }
            }
        }
    }

    /**
     * Builds or refreshes an MWOrder from an orderstatus element: resolves or creates the
     * instrument, maps the order-type, display-status, action and time-in-force codes, and sets
     * prices and quantity. New orders are registered with OrderDirectory.createOrder; existing
     * ones are changed in place.
     */
    MWOrder createTdaOrder(Element node, Account account) {
        Element orderEl = XmlUtil.getChild("order", node);
        // creates a new order if one does not already exist.
        String orderId = XmlUtil.getText("order-id", orderEl);

        // Lookup by symbol
        Element secEl = XmlUtil.getChild("security", orderEl);
        // symbol-with-type-prefix is tried first here, the reverse of findOrCreateInstrument2.
        String symbol = XmlUtil.getText("symbol-with-type-prefix", secEl);
        if(CollectionUtil.isBlank(symbol))
            symbol = XmlUtil.getText("symbol", secEl);
        MWInstrument inst = MWInstrument.get(symbol, getServiceType());

        if(inst==null) {
            // create 1 instrument.
            String typeString = XmlUtil.getText("asset-type", secEl);
            InstrumentType type = InstrumentType.STOCK;
            if (typeString.equals("E")) {
                // todo: distinghuish FUND, ETF, STOCK
                type = InstrumentType.STOCK;
            }
            else if (typeString.equals("F")) {
                type = InstrumentType.MUTUAL_FUND;
            }
            else if (typeString.equals("O")) {
                type = InstrumentType.OPTION;
            }
            else if (typeString.equals("B")) {
                type = InstrumentType.BOND;
            }
            else {
                CollectionUtil.log.warning("createTDAOrder() Unknown Instrument Type: " + typeString);
            }
            
            inst = new MWInstrument(symbol, type, null, "USD");
            inst.setSource(getConnectionId());
            inst.setMinTick(0.01);
            if(type == InstrumentType.OPTION) {
                // put-call is read first, then put-call-indicator; anything other than P,
                // including blank, makes a call.
                String str = XmlUtil.getText("put-call", orderEl);
                if(CollectionUtil.isBlank(str))
                    str = XmlUtil.getText("put-call-indicator", orderEl);
                if(CollectionUtil.equalsSafe(str, "P"))
                    inst.setOptionType(OptionType.PUT);
                else
                    inst.setOptionType(OptionType.CALL);
                inst.setExchange("OPRA");
            }
            // return a saved instrument if applicable.
            inst = MWInstrument.create(inst);
        }

        // create 1 order type.
        OrderType type = OrderType.LMT;
        // An unknown code keeps LMT after a warning. This type is passed only to new orders; the
        // price switch below reads the order's own type.
        String s = XmlUtil.getText("order-type", orderEl);
        if(s.equals("M"))
            type = OrderType.MKT;
        else if(s.equals("L"))
            type = OrderType.LMT;
        else if(s.equals("S"))
            type = OrderType.STP;
        else if(s.equals("X"))
            type = OrderType.STPLMT;
        else if(s.equals("T"))
            type = OrderType.TRAIL;
        else if(s.equals("D"))
            type = OrderType.DEBIT;
        else if(s.equals("C"))
            type = OrderType.CREDIT;
        else if(s.equals("EX"))
            type = OrderType.EXERCISE_OPTION;
        else if(s.equals("E"))
            type = OrderType.EXERCISED;
        else
            CollectionUtil.log.warning("OrderDirectory::createTDAOrder() Unknown Order Type: " + s);

        // create 1 order status
        OrderStatus status = convertOrderStatus4(XmlUtil.getText("display-status", node));

        // return or create 1 MWOrder.
        String accountId = "";
        // A null account uses the first account's id; with no accounts the id stays empty.
        if(account != null)
            accountId = account.getAccountID();
        else if(!CollectionUtil.isEmpty(getAccounts()))
            accountId = ((Account)getAccounts().get(0)).getAccountID();

        boolean adding = false;
        MWOrder order = OrderDirectory.findOrder(orderId);
        if(order==null) {
            // The action is read only for new orders and defaults to BUY when its code is unknown.
            OrderAction action = OrderAction.BUY;
            String actionCode = XmlUtil.getText("action", orderEl);
            if(actionCode.equals("B"))
                action = OrderAction.BUY;
            else if(actionCode.equals("S"))
                action = OrderAction.SELL;
            else if(actionCode.equals("SS"))
                action = OrderAction.SHORT;
            else if(actionCode.equals("BC"))
                action = OrderAction.BUY_TO_COVER;
            else if(actionCode.equals("E"))
                action = OrderAction.EXCHANGE;
            else if(actionCode.equals("EX"))
                action = OrderAction.EXERCISE_OPTION;
            else
                CollectionUtil.log.warning("OrderDirectory::createTDAOrder() Unknown Order Action: " + actionCode);
            order = new MWOrder(accountId, orderId, LiveTicker.get(inst), action, type, status);
            adding = true;
        }

        // Create 1 time in force object
        order.setStatus(status);
        Element tifEl = XmlUtil.getChild("time-in-force", orderEl);
        String session = XmlUtil.getText("session", tifEl);
        String expires = XmlUtil.getText("expiration", tifEl);
        // An expiration in yyyy-MM-dd form becomes the GTD date; a bad one is logged and ignored.
        if(!CollectionUtil.isBlank(expires)) {
            try {
                Date date = CollectionUtil.parseDate(expires, "yyyy-MM-dd");
                order.setGTD(date);
            }
            catch(Exception ex) {
                CollectionUtil.log.warning("TDAService::createOrder() Invalid Date Format: " + expires);
            }
        }
        // Outside-RTH is reset to false and set back to true only for DX and GX.
        order.setOutsideRTH(false);
        if(session.equals("D"))
            order.setTif(TIF.DAY);
        else if(session.equals("G"))
            order.setTif(TIF.GTC);
        else if(session.equals("GTD"))
            order.setTif(TIF.GTD);
        else if(session.equals("DX")) {
            order.setTif(TIF.DAY);
            order.setOutsideRTH(true);
        }
        else if(session.equals("GX")) {
            order.setTif(TIF.GTC);
            order.setOutsideRTH(true);
        }
        else if(session.equals("XAM"))
            order.setTif(TIF.XAM);
        else if(session.equals("XPM"))
            order.setTif(TIF.XPM);
        else if(session.equals("MOC"))
            order.setTif(TIF.MOC);
        else
            CollectionUtil.log.warning("OrderDirectory::createTDAOrder() Unknown Order TIF: " + session);

        // limit price
        float limit = XmlUtil.getFloat("limit-price", orderEl);
        float stop = XmlUtil.getFloat("stop-price", orderEl);
        // trailing-activation-price is read from the orderstatus node, not from the order element.
        float trail = XmlUtil.getFloat("trailing-activation-price", node);
        switch(order.getType()) {
            case LMT:
                order.setLimitPrice(limit);
                break;
            case STP:
                order.setAuxPrice(stop);
                break;
            case STPLMT:
                order.setAuxPrice(stop);
                order.setLimitPrice(limit);
                break;
            case TRAIL:
                // With no trailing amount, one is derived from stop and last price: stop 47.5 and
                // last 50 give 2.5. When the last price is 0 the aux price stays 0.
                if(trail==0.0) {
                    float lastPrice = order.getTicker().getLastPrice();
                    if(lastPrice!=0.0)
                        trail = Math.abs(stop-lastPrice);
                }
                order.setAuxPrice(trail);
                // For TRAIL orders the stop price becomes the trail stop price.
                order.setTrailStopPrice(stop);
                break;
            default:
                break;
        }

        // quantity
        order.setQuantity(XmlUtil.getQuantity("quantity", orderEl));


        // discardChanges runs after every field is set and before a new order is registered.
        order.discardChanges();
        if(adding) OrderDirectory.createOrder(order);
        return order;
    }

    /**
     * Logs in by form POST with source, version, user id and password. On OK it stores the session
     * and login time, rebuilds accounts, loads streamer info and the message key, replaces the
     * keep-alive and starts the threads and the streamer. Any other result throws with the error
     * text.
     */
    @Override
    public boolean connectWith(Credentials creds, boolean reconnecting) throws MWException {
        Map<String,String> headers = new HashMap<String,String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        Map<String,String> params = new HashMap<String,String>();
        params.put("source", "SBSI");
        params.put("version", "1.0");
        params.put("userid", creds.getUserId());
        params.put("password", creds.getPassword());

        // Posted to baseUrl() + /LogIn directly, since buildUrl needs a session id that does not
        // exist yet.
        String response = Encoder.post(baseUrl() + "/LogIn", headers, params, null, requestTimeout, false);
        CollectionUtil.log.info("TDAService::connect() response: " + response);

        Document doc = XmlUtil.parse(response);
        Element root = doc.getDocumentElement();
        String result = XmlUtil.getText("result", root);

        // Session state is cleared before the result is checked, so a failed login leaves the
        // service disconnected.
        connectTime2 = -1;
        sessionId = null;
        // With reconnecting true, an OK result returns true here, before any of the state below is
        // set.
        if(result.equals("OK") && reconnecting)
            return true;

        if(result.equals("OK")) {
            Element loginEl = XmlUtil.getChild("xml-log-in", root);
            sessionId = XmlUtil.getText("session-id", loginEl);
            // The timeout element is in minutes and is converted to milliseconds: 30 gives
            // 1,800,000.
            long time2 = XmlUtil.getInteger("timeout", loginEl) * 60000L;
            // checkConnection measures the 23-hour limit from this time.
            connectTime2 = System.currentTimeMillis();

            associatedAccountId = XmlUtil.getText("associated-account-id", loginEl);

            // Existing accounts are dropped before the new list is added.
            clearAccounts();
            Element accountsEl = XmlUtil.getChild("accounts", loginEl);
            List accountEls = XmlUtil.getChildren("account", accountsEl);
            for(Object o : accountEls) {
                Element el = (Element)o;
                String accountId = XmlUtil.getText("account-id", el);
                TdaAccount tdaAccount = new TdaAccount(accountId);
                tdaAccount.setAccountName(XmlUtil.getText("display-name", el));
                tdaAccount.setCdi(XmlUtil.getText("cdi", el));
                tdaAccount.setCompany(XmlUtil.getText("company", el));
                tdaAccount.setSegment(XmlUtil.getText("segment", el));
                tdaAccount.setAssociated(CollectionUtil.parseBoolean(XmlUtil.getText("associated-account", el)));
                // An associated account is also marked as the default.
                if(tdaAccount.isAssociated())
                    tdaAccount.setDefault(true);
                addAccount(tdaAccount);
            }

            // Streamer info needs the session id set above, since its URL comes from buildUrl, and
            // must load before company and segment are copied into it.
            retrieveStreamerInfo2();
            // Use the associated account for all quote information coming through the streamer.
            TdaAccount account = null;
            List<Account> accounts = getAccounts();
            for(Account a : accounts) {
                TdaAccount ta = (TdaAccount)a;
                // The first account is the fallback; an associated account replaces it and ends
                // the search.
                if(account==null)
                    account = ta;
                if(ta.isAssociated()) {
                    account = ta;
                    break;
                }
            }
            // With no accounts, company and segment in the streamer info stay unset.
            if(account!=null) {
                streamerInfo.company = account.getCompany();
                streamerInfo.segment = account.getSegment();
            }

            // loadMessageKey writes into streamerInfo, so it must run after retrieveStreamerInfo2.
            loadMessageKey();

            if(keepAlive != null)
                keepAlive.close();
            // Any previous keep-alive is closed first, so one login leaves a single keep-alive.
            keepAlive = new KeepAlive(this);
            startThreads();
            quoteStreamer.start();

            return true;
        }
        else {
            String error = XmlUtil.selectText("//error", root);
            CollectionUtil.log.warning("TDAService::connect() error " + error);
            throw new MWException(ErrorCodes.E_TDA_CONNECT_FAILED, creds.getUserId(), error);
        }
    }

    /**
     * Resumes from the newest stored trade's exec time, or passes 0 so loadTradeHistory2 uses its
     * default window.
     */
    @Override
    public void reloadTradeHistory() throws MWException {
        if(!isConnected2()) return;

        TradeHistory h = TradeHistoryDirectory.getLatest(getServiceType());
        if(h != null)
            loadTradeHistory2(h.getExecTime());
        else
            loadTradeHistory2(0);
    }

    /**
     * Requests History of type 1 from start and registers each transaction of type TR with asset
     * type S or O as a trade; other transactions are skipped.
     */
    private void loadTradeHistory2(long start) throws MWException {
        String url = buildUrl("/History");
        url += "&type=1";
        // A start of 0 becomes 31,557,600,000 ms (365.25 days) before the adjusted current time.
        if(start==0)
            start = getAdjustedTime() - 31557600000L;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setTimeZone(CollectionUtil.timeZone);

        url += "&startdate=" + sdf.format(new Date(start));
        String str = Encoder.get(url, null, sessionCookie(), 2*requestTimeout);
        Document doc = XmlUtil.parse(str);
        Element root = doc.getDocumentElement();
        // A FAIL result throws with the error text; no trades are registered.
        if(CollectionUtil.equalsSafe(XmlUtil.getText("result", root), "FAIL"))
            throw new MWException(ErrorCodes.E_TDA_GET_BP, XmlUtil.getText("error", root));

        Element historyEl = XmlUtil.getChild("history", root);
        List nodes = XmlUtil.getChildren("transaction-list", historyEl);
        // The account id is read once from the history element and applies to every transaction.
        String accountNo = XmlUtil.getText("account-id", historyEl);
        for(Object o : nodes) {
            Element el = (Element)o;
            String type = XmlUtil.getText("type", el);
            if(!CollectionUtil.equalsSafe(type, "TR"))
                continue;

            String assetType = XmlUtil.getText("assetType", el);
            if(!CollectionUtil.inArray(assetType, new String[]{"S", "O"}))
                continue;

            String orderId = XmlUtil.getText("orderNumber", el);
            String tradeId = XmlUtil.getText("transactionId", el);
            double quantity = XmlUtil.getDouble("quantity", el);
            OrderAction action = OrderAction.BUY;
            String act = XmlUtil.getText("buySellCode", el);
            // Only S is a sell; any other code, including blank, is a buy.
            if(act.equals("S"))
                action = OrderAction.SELL;
            String dateStr = XmlUtil.getText("executedDate", el);
            if(CollectionUtil.isBlank(dateStr))
                dateStr = XmlUtil.getText("orderDateTime", el);
            // Time defaults to now when the date is missing or cannot be parsed.
            long time = System.currentTimeMillis();
            try {
                // The executed date, or the order date-time when it is blank, is parsed as
                // 'yyyy-MM-dd HH:mm:ss z'.
                Date date = CollectionUtil.parseDate(dateStr, "yyyy-MM-dd HH:mm:ss z");
                if(date!=null)
                    time = date.getTime();
                else
                    CollectionUtil.log.severe("TDAService::loadTradeHistory() Bad Date String: <" + dateStr + ">");
            }
            catch(ParseException ex) { ex.printStackTrace(); }
            double commission = XmlUtil.getDouble("commission", el);
            double execPrice = XmlUtil.getDouble("price", el);

            String symbol = XmlUtil.getText("symbol", el);

            // create the instrument.
            MWInstrument inst = MWInstrument.get(symbol, getServiceType());
            if(inst == null) {
                // Unknown symbols become stock unless the asset type is O.
                InstrumentType type2 = InstrumentType.STOCK;
                if(assetType.equals("O"))
                    type2 = InstrumentType.OPTION;
                inst = new MWInstrument(symbol, type2, null, "USD");
                inst.setSource(getConnectionId());
                inst.setMinTick(0.01);
                if(type2 == InstrumentType.OPTION) {
                    inst.setExchange("OPRA");
                    // Option fields parsed from the symbol come first; the optionType and
                    // OptionExpireDate elements fill only what is still unset.
                    OptionInfo info = BarSizeUtil.parseOptionInfo(symbol, getServiceType());
                    if(info != null) {
                        inst.setUnderlying(info.underlying);
                        inst.setExpiryDate(new Date(info.expires));
                        inst.setOptionType(info.putCall);
                    }
                    if(inst.getOptionType() == null) {
                        String oType = XmlUtil.getText("optionType", el);
                        if(CollectionUtil.equalsSafe(oType, "P"))
                            inst.setOptionType(OptionType.PUT);
                        else
                            inst.setOptionType(OptionType.CALL);
                    }
                    if(inst.getExpiryDate() == null) {
                        String date = XmlUtil.getText("OptionExpireDate", el);
                        if(!CollectionUtil.isBlank(date)) {
                            try {
                                inst.setExpiryDate(CollectionUtil.parseDate(date, "yyyy-MM-dd hh:mm:ss z"));
                            }
                            catch(ParseException ex) { ex.printStackTrace(); }
                        }
                    }
                    // The strike is always taken from the optionStrike element, even after parsing
                    // the symbol.
                    inst.setStrikePrice(XmlUtil.getDouble("optionStrike", el));
                    // An empty symbolDescription falls back to the generated option title.
                    String title = XmlUtil.getOptionalText("symbolDescription", el);
                    if(!CollectionUtil.isBlank(title))
                        inst.setTitle(title);
                    else
                        inst.setTitle(genOptionTitle2(inst));
                }

                // return a version of the instrument that will be saved or updated.
                inst = MWInstrument.create(inst);
            }

            // fall back to the order number when there is no transaction id
            if(CollectionUtil.isBlank(tradeId) || CollectionUtil.equalsSafe(tradeId, "0")) {
                tradeId = orderId;
            }

            // The id is passed twice, together with the order id; quantity is rounded to an int
            // and price narrowed to float.
            TradeHistoryDirectory.register(inst, tradeId, associatedAccountId, accountNo, tradeId, null, orderId, time,
                    inst.getExchange(getServiceType()), action, (int)Math.round(quantity), (float)execPrice, commission, true, 0.0);
        }
    }

    private void checkConnection() throws MWException {
        // No session throws at once and never triggers a login.
        if(CollectionUtil.isBlank(sessionId))
            throw new MWException(ErrorCodes.E_TDA_NOT_CONNECTED);
        // reconnect when the session is more than 23 hours old
        if((System.currentTimeMillis() - connectTime2) > 82800000L) {
            CollectionUtil.log.info("checkConnection() reconnecting...");
                // Re-login uses the stored connection info with the current login name;
                // connectWith with reconnecting false does the full login, replacing accounts,
                // streamer info and the keep-alive.
                Credentials creds = getConnectionInfo().toCredentials();
                creds.setLoginName(getLoginName());
                connectWith(creds, false);
            return;
        }

    }

    /**
     * Maps display-status text to OrderStatus: Open, Received and Replaced are SUBMITTED, Pending
     * Replace is PENDING_SUBMIT, and Pending and Review/Release are PENDING_REVIEW. Unknown text
     * is logged and returns SUBMITTED; a null argument throws NullPointerException at the first
     * equals.
     */
    public OrderStatus convertOrderStatus4(String s) {
        if(s.equals("Open"))
            return OrderStatus.SUBMITTED;
        if(s.equals("Received"))
            return OrderStatus.SUBMITTED;
        if(s.equals("Replaced"))
            return OrderStatus.SUBMITTED;

        if(s.equals("Expired"))
            return OrderStatus.EXPIRED;
        if(s.equals("Canceled"))
            return OrderStatus.CANCELED;
        if(s.equals("Filled"))
            return OrderStatus.FILLED;

        if(s.equals("Pending Cancel"))
            return OrderStatus.PENDING_CANCEL;
        if(s.equals("Pending Replace"))
            return OrderStatus.PENDING_SUBMIT;
        if(s.equals("Pending"))
            return OrderStatus.PENDING_REVIEW;
        if(s.equals("Review/Release"))
            return OrderStatus.PENDING_REVIEW;


        CollectionUtil.log.warning("convertOrderStatus() Unknown order status: " + s);
        return OrderStatus.SUBMITTED;
    }

    /**
     * Market orders are sent as day whatever their TIF. GTD shares the gtc codes, its date going
     * into the exmonth, exday and exyear fields; the _ext codes mark outside regular hours.
     * Unsupported TIFs are logged and give null.
     */
    private String encodeOrderTif2(MWOrder o) {
        if(o.isMarket())
            return "day";

        TIF tif = o.getAdjustedTif();
        switch(tif) {
            case DAY:
                if(o.isAdjustedOutsideRTH())
                    return "day_ext";
                return "day";
            case GTC:
            case GTD:
                if(o.isAdjustedOutsideRTH())
                    return "gtc_ext";
                return "gtc";
            case XAM:               return "am";
            case XPM:               return "pm";
            default:
                CollectionUtil.log.warning("encodeOrderTif() Unsupported TIF: " + o.getTif());
                return null;
        }
    }

    /**
     * Maps order types to API codes; types without a code are logged and give null.
     */
    private String encodeOrderType2(OrderType type) {
        switch(type) {
            case LMT:   return "limit";
            case STP:   return "stop_market";
            case MKT:   return "market";
            case STPLMT:   return "stop_limit";
            case TRAIL:   return "tstopdollar";
            default:
                break;
        }
        CollectionUtil.log.warning("encodeOrderType() unsupported Order Type: " + type);
        return null;
    }

    /**
     * Reverses encodeOrderType2's codes; other text gives null, and a null argument throws
     * NullPointerException.
     */
    public OrderType decodeOrderType(String str) {
        if(str.equals("market"))
            return OrderType.MKT;
        if(str.equals("limit"))
            return OrderType.LMT;
        if(str.equals("stop_market"))
            return OrderType.STP;
        if(str.equals("stop_limit"))
            return OrderType.STPLMT;
        if(str.equals("tstopdollar"))
            return OrderType.TRAIL;
        return null;
    }

    /**
     * Accepts both DAY and D for TIF.DAY; unknown codes are logged and give null.
     */
    public TIF decodeTif(String s) {
        if(s.equals("DAY"))
            return TIF.DAY;
        if(s.equals("D"))
            return TIF.DAY;
        if(s.equals("GTC"))
            return TIF.GTC;
        if(s.equals("GTD"))
            return TIF.GTD;
        if(s.equals("OPG"))
            return TIF.OPG;
        if(s.equals("DTC"))
            return TIF.DTC;
        if(s.equals("IOC"))
            return TIF.IOC;
        if(s.equals("XAM"))
            return TIF.XAM;
        if(s.equals("XPM"))
            return TIF.XPM;
        if(s.equals("MOC"))
            return TIF.MOC;
        CollectionUtil.log.warning("convertTIF() !Unknown Order Tiff: " + s);
        return null;
    }

    /**
     * CALL gives C and PUT gives P; any other value gives null.
     */
    private static String encodeOptionType(OptionType type) {
        switch(type) {
            case CALL:  return "C";
            case PUT:   return "P";
            default:
                break;
        }
        return null;
    }

    /**
     * Named months resolve to the next occurrence. A month earlier than the current one moves to
     * next year, so requesting MARCH in May gives the following year. The month is
     * zero-padded, so March becomes "<year>03". A case that sets no month
     * leaves it at 0, and 0 is always below the current month, so such a case also takes next
     * year.
     */
    private String encodeOptionExpire(OptionExpire expire) {
        String st = null;
        String tYear = "";
        int tMonth = 0;
        switch(expire) {
            // The fixed codes return at once; only named months go on to the year logic.
            case ALL:               return "al";
            case WEEKLY:            return "w";
            case ALL_STANDARD:      return "a";
            case LEAP:              return "l";
            case JANUARY:           tMonth = 1;break;
            case FEBRUARY:          tMonth = 2;break;
            case MARCH:             tMonth = 3;break;
            case APRIL:             tMonth = 4;break;
            case MAY:               tMonth = 5;break;
            case JUNE:              tMonth = 6;break;
            case JULY:              tMonth = 7;break;
            case AUGUST:            tMonth = 8;break;
            case SEPTEMBER:         tMonth = 9;break;
            case OCTOBER:           tMonth = 10;break;
            case NOVEMBER:          tMonth = 11;break;
            case DECEMBER:          tMonth = 12;break;
            default:                break;
        }

        Date now = new Date(getAdjustedTime());
        tYear = Integer.toString(CollectionUtil.yearOf(now));

        // An equal month stays in this year, so requesting MAY in May gives this year.
        if (tMonth < (CollectionUtil.monthOf(now) + 1)) {
            tYear = Integer.toString(CollectionUtil.yearOf(now) + 1);
        }

        st = tYear + (tMonth < 10 ? "0" : "") + Integer.toString(tMonth);

        return st;
    }

    /**
     * null gives ALL, and a range without a code gives null.
     */
    private static String encodeOptionRange(OptionRange range) {
        if(range==null) return "ALL";
        switch(range) {
            case IN_THE_MONEY:      return "I";
            case NEAR_THE_MONEY:    return "N";
            case OUT_OF_THE_MONEY:  return "O";
            default:                break;
        }
        return null;
    }

    /**
     * Returns for 200 and for any status below 400. From 400 up it reads the body to its end,
     * disconnects and throws with the status; a failure while reading the status or body throws
     * with that exception's message.
     */
    private void checkHttpResponse(HttpURLConnection connection, MessageKey key) throws MWException {
        if(connection == null) return;
        try {
            if(connection.getResponseCode() == 200)
                return;

            CollectionUtil.log.warning("HTTP Response Code: " + connection.getResponseCode());
            if(connection.getResponseCode() < 400) return;

            PushbackInputStream in = new PushbackInputStream((InputStream)connection.getContent());
            StringBuffer sb = new StringBuffer();
            int c;
            while((c = in.read()) != -1)
                sb.append((char)c);
            connection.disconnect();
            throw new MWException(key, Integer.valueOf(connection.getResponseCode()));
        }
        catch(Exception ex) {
            throw new MWException(key, ex.getMessage());
        }
    }

    private String buildUrl(String path) {
        // Builds '<base><path>;jsessionid=<session>?source=<sourceId>'; callers append more
        // parameters with '&'. A null session is written as the text null.
        return baseUrl() + path + ";jsessionid=" + sessionId + "?source=" + sourceId;
    }

    final String keepAliveUrl() {
        String base = baseUrl();
        // The last path segment of the base is dropped, so a base ending '/apps/100' gives
        // '/apps/KeepAlive;jsessionid=...'.
        return base.substring(0, base.lastIndexOf('/')) + "/KeepAlive;jsessionid=" + sessionId + "?source=" + sourceId;
    }

    /**
     * The API's base under the server of the connection (ConnectionInfo.getServer, e.g.
     * http://localhost:8743), the broker's own host when the connection names none.
     */
    private String baseUrl() {
        return serverUrl(baseUrl, "/apps/100");
    }

    /** The streamer host's URL, over http when the API's base is plain http. */
    final String streamerUrl() {
        return (baseUrl().startsWith("http:") ? "http://" : "https://") + streamerInfo.host;
    }

    final String sessionCookie() {
        // An empty string when there is no session, so no session value is sent.
        if(CollectionUtil.isBlank(sessionId))
            return "";
        return "jsessionid=" + sessionId;
    }

    private void addSessionCookie(HttpURLConnection connection) {
        // No Cookie header is set when there is no session.
        if(CollectionUtil.isBlank(sessionId)) return;
        connection.setRequestProperty("Cookie", sessionCookie());
    }

    public StreamerInfo getStreamerInfo() { return streamerInfo; }
    /**
     * Fetches StreamerInfo with a fixed 60000 ms timeout. On FAIL the error-msg text, or else the
     * error text, is thrown; otherwise a new StreamerInfo replaces the old one, filled from the
     * streamer-info element and given the associated account id from login.
     */
    private void retrieveStreamerInfo2() throws MWException {
        String url = buildUrl("/StreamerInfo");

        String str = Encoder.get(url, null, sessionCookie(), 60000);
        CollectionUtil.log.info("retrieveStreamerInfo() " + str);
        Document doc = XmlUtil.parse(str);
        Element root = doc.getDocumentElement();
        String result = XmlUtil.getText("result", root);
        if(CollectionUtil.equalsSafe(result, "FAIL")) {
            CollectionUtil.log.info(url);
            String error = XmlUtil.selectText("//error-msg", root);
            if(CollectionUtil.isBlank(error))
                error = XmlUtil.selectText("//error", root);
            if(CollectionUtil.isBlank(error))
                CollectionUtil.log.info(str);
            throw new MWException(ErrorCodes.E_TDA_GET_STREAMER, error);
        }

        streamerInfo = new StreamerInfo();
        root = XmlUtil.getChild("streamer-info", root);
        streamerInfo.host = XmlUtil.getText("streamer-url", root);
        streamerInfo.token = XmlUtil.getText("token", root);
        streamerInfo.timestamp = XmlUtil.getText("timestamp", root);
        streamerInfo.cdDomainId = XmlUtil.getText("cd-domain-id", root);
        streamerInfo.userGroup = XmlUtil.getText("usergroup", root);
        streamerInfo.accessLevel = XmlUtil.getText("access-level", root);
        streamerInfo.acl = XmlUtil.getText("acl", root);
        streamerInfo.appId = XmlUtil.getText("app-id", root);
        streamerInfo.authorized = XmlUtil.getText("authorized", root);
        streamerInfo.error = XmlUtil.getText("error", root);
        streamerInfo.errorMsg = XmlUtil.getText("error-msg", root);
        streamerInfo.associatedAccountId = associatedAccountId;
    }

    /**
     * Fetches MessageKey and stores its token in streamerInfo; a FAIL result throws with the
     * error-msg text.
     */
    private void loadMessageKey() throws MWException {
        String url = buildUrl("/MessageKey");

        String str = Encoder.get(url, null, sessionCookie(), requestTimeout);
        Document doc = XmlUtil.parse(str);
        Element root = doc.getDocumentElement();
        String result = XmlUtil.getText("result", root);
        if(CollectionUtil.equalsSafe(result, "FAIL")) {
            throw new MWException(ErrorCodes.E_TDA_GET_MESSAGE_KEY, XmlUtil.selectText("//error-msg", root));
        }

        root = XmlUtil.getChild("message-key", root);
        streamerInfo.messageKey = XmlUtil.getText("token", root);
    }

    /**
     * Maps platform symbols to the API's form: '$' symbols are only uppercased; a leading '+' is
     * removed and a dot put before the last two characters ('+ABCPR' gives 'ABC.PR'); a trailing
     * '+' becomes '/WS', a trailing '+A' becomes '/WS/A', and a trailing '^' becomes 'r';
     * otherwise '.' becomes '/' and '-' becomes 'p'. The result is uppercased.
     */
    public static String encodeSymbol(String symbol) {
        String orig = symbol;

        if(!symbol.startsWith("$")) {
            if(symbol.startsWith("+")) {
                symbol = CollectionUtil.removeAll(symbol, "+");
                String post = symbol.substring(symbol.length()-2);
                String pre = symbol.substring(0, symbol.length()-2);
                symbol = pre + '.' + post;
            }
            else if(symbol.endsWith("+")) {
                symbol = CollectionUtil.trimChar(symbol, '+') + "/WS";
            }
            else if(symbol.endsWith("+A")) {
                symbol = symbol.substring(0, symbol.length()-2) + "/WS/A";
            }
            else if(symbol.endsWith("^")) {
                symbol = CollectionUtil.trimChar(symbol, '^') + "r";
            }
            else {
                symbol = CollectionUtil.replace(symbol, ".", "/");
                symbol = CollectionUtil.replace(symbol, "-", "p");
            }
        }
        symbol = symbol.toUpperCase();
        // symbolMap is a static, synchronized map shared by every instance and thread. Two
        // originals that encode to the same key overwrite each other, and the last call wins.
        symbolMap.put(symbol, orig);
        return symbol;
    }

    public String decodeSymbol(String s) {
        // Looks up the uppercased API symbol and returns the platform symbol last encoded to it,
        // or the input unchanged when none was.
        String orig = (String)symbolMap.get(s.toUpperCase());
        if(orig!=null) return orig;
        return s;
    }

    public String decodeSymbolOf(String s) {
        return decodeSymbol(s);
    }

    // update an MWOrder from an order element
    private static void updateOrderFromElement(MWOrder order, Element orderEl) {
        // assign the new id if it differs from the current one.
        String orderId = XmlUtil.getText("order-id", orderEl);
        // A different id in the element replaces the order's id in OrderDirectory.
        if(!CollectionUtil.equalsSafe(orderId, order.getOrderId())) {
            CollectionUtil.log.info("assigning new order id: " + orderId);
            OrderDirectory.assignNewOrderId(order, orderId);
        }

        order.setQuantity(XmlUtil.getQuantity("quantity", orderEl));
        String s = XmlUtil.getText("order-type", orderEl);
        // Unlike createTdaOrder, E is not mapped here, and unknown codes leave the type as it was.
        if(s.equals("M"))
            order.setType(OrderType.MKT);
        else if(s.equals("L"))
            order.setType(OrderType.LMT);
        else if(s.equals("S"))
            order.setType(OrderType.STP);
        else if(s.equals("X"))
            order.setType(OrderType.STPLMT);
        else if(s.equals("T"))
            order.setType(OrderType.TRAIL);
        else if(s.equals("D"))
            order.setType(OrderType.DEBIT);
        else if(s.equals("C"))
            order.setType(OrderType.CREDIT);
        else if(s.equals("EX"))
            order.setType(OrderType.EXERCISE_OPTION);
        else
            CollectionUtil.log.warning("readOrder() Unknown Order Type: " + s);

        Element tifEl = XmlUtil.getChild("time-in-force", orderEl);
        String session = XmlUtil.getText("session", tifEl);
        String expires = XmlUtil.getText("expiration", tifEl);
        if(!CollectionUtil.isBlank(expires)) {
            try {
                Date date = CollectionUtil.parseDate(expires, "yyyy-MM-dd");
                order.setGTD(date);
            }
            catch(Exception ex) {
                CollectionUtil.log.warning("readOrder() Invalid Date Format: " + expires);
            }
        }
        order.setOutsideRTH(false);
        if(session.equals("D"))
            order.setTif(TIF.DAY);
        else if(session.equals("G"))
            order.setTif(TIF.GTC);
        else if(session.equals("GTD"))
            order.setTif(TIF.GTD);
        else if(session.equals("DX")) {
            order.setTif(TIF.DAY);
            order.setOutsideRTH(true);
        }
        else if(session.equals("GX")) {
            order.setTif(TIF.GTC);
            order.setOutsideRTH(true);
        }
        else if(session.equals("XAM"))
            order.setTif(TIF.XAM);
        else if(session.equals("XPM"))
            order.setTif(TIF.XPM);
        else if(session.equals("MOC"))
            order.setTif(TIF.MOC);
        else
            CollectionUtil.log.warning("readOrder() Unknown Order TIF: " + session);

        float limit = XmlUtil.getFloat("limit-price", orderEl);
        float stop = XmlUtil.getFloat("stop-price", orderEl);
        // trailing-activation-price is read from the order element here, not from its parent.
        float trail = XmlUtil.getFloat("trailing-activation-price", orderEl);
        switch(order.getType()) {
            case LMT:
                order.setLimitPrice(limit);
                break;
            case STP:
                order.setAuxPrice(stop);
                break;
            case STPLMT:
                order.setAuxPrice(stop);
                order.setLimitPrice(limit);
                break;
            case TRAIL:
                if(trail==0.0) {
                    float lastPrice = order.getTicker().getLastPrice();
                    if(lastPrice!=0.0)
                        trail = Math.abs(stop-lastPrice);
                }
                // The trailing amount becomes the aux price, as in createTdaOrder, here only when
                // it is non-zero.
                if(trail!=0.0)
                    order.setAuxPrice(trail);
                break;
            default:
                break;
        }
    }

    List pendingOrders = new ArrayList();
    List queuedTickers = new ArrayList();

    /**
     * Maps order ids to orders whose edit awaits confirmation; modifyOrder2 adds entries and
     * reports one still present after its wait as a timeout.
     */
    Map pendingModifies = new HashMap();
    /**
     * Maps order ids to MWExceptions; modifyOrder2 removes and throws the entry found after its
     * wait.
     */
    Map modifyErrors = new HashMap();

    static Map symbolMap = Collections.synchronizedMap(new HashMap());

    /**
     * Set for the whole of loadOrdersAndPositions, so overlapping calls return early.
     */
    private boolean loadingPositions = false;

    /**
     * The session id; a blank value means disconnected, and it is cleared on logout and before
     * each login result is read.
     */
    String sessionId = null;
    /**
     * Login time in milliseconds; checkConnection re-logs once it is more than 23 hours old. It is
     * 0 before the first login and -1 after a failed one.
     */
    private long connectTime2 =0;
    /**
     * Null until a login loads it, so onQuoteTime skips news requests before then.
     */
    private StreamerInfo streamerInfo;
    /**
     * Created with this service when the service is constructed, and started and stopped by login
     * and logout.
     */
    private TdaStreamListener quoteStreamer = new TdaStreamListener(this);
    private KeepAlive keepAlive;
    private String associatedAccountId;

    /**
     * One formatter shared by every instance; all parse and format calls on it lock on it.
     */
    private static java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyyMMdd");

    static {
        // Set once in the static initializer so parsing and formatting use the shared time zone.
        dateFormat.setTimeZone(CollectionUtil.timeZone);
    }

    /**
     * Takes the underlying as the platform symbol up to its first underscore, or as its first
     * three characters when there is none; a symbol no longer than that is used whole with a
     * warning. 'ABC_1' gives 'ABC ' followed by the expiry, strike and type.
     */
    static String genOptionTitle2(MWInstrument inst) {
        if(inst==null) return null;
        String s = inst.getSymbol();
        int size = s.indexOf('_');

        if(size < 0)
            size = 3;
        String s1 = s + " ";
        if(size < s.length())
            s1 = s.substring(0, size) + " ";
        else
            CollectionUtil.log.warning("MWUtil::genOptionTitle() bad symbol: " + s);

        // title format: "<underlying> <MMM dd yyyy> <strike> <Call|Put>"
        s1 = s1 + CollectionUtil.formatDate(inst.getExpiryDate(), "MMM dd yyyy") + " ";
        double d = inst.getStrikePrice();
        // The strike is appended with Java's double formatting, so a strike of 50 gives '50.0'.
        s1 = s1 + d + " ";

        OptionType c = inst.getOptionType();
        // A null option type throws NullPointerException in this switch; other types add no
        // suffix.
        switch (c) {
            case CALL:
                s1 = s1 + "Call";
                break;
            case PUT:
                s1 = s1 + "Put";
                break;
            default:
              break;
        }
        return s1;
    }
}
