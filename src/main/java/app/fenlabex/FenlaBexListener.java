/*
 * Connects to two local text feeds over sockets, parses their comma-separated lines into quotes,
 * fundamentals, news and depth-of-book updates, and hands the results to the owning
 * FenlaBexService. start2 opens both sockets, and each connection gets its own reader thread that
 * loops in readLevel1Data2 or readLevel2Data2 until the stream ends or fails. A failure reconnects
 * that one feed and resubscribes its symbols; if the reconnect also fails, the service is
 * disconnected. The reader threads and the subscribe calls share the ticker map, the level 2
 * symbol list, the per-symbol last price, volume and summary maps, and the depth-position map. The
 * date formats are shared as well and are locked around each use.
 */
package app.fenlabex;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.NewsDirectory;
import com.melsanex.platform.service.Quote;
import com.melsanex.platform.service.BookLevel;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.ui.console.Console;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import util.WindowsRegistry;

import org.apache.commons.io.IOUtils;

public class FenlaBexListener {
    /**
     * Last valid price per symbol, filled by swapLastPrice; only non-zero prices are stored, and
     * start2 clears it.
     */
    private Map lastPrices = new HashMap();
    /**
     * Last total volume per symbol, filled by swapLastVolume; only positive volumes are stored,
     * and the map is not cleared on restart.
     */
    private Map lastVolumes = new HashMap();
    /**
     * Last changed quote per symbol, kept only for cash instruments, so the next trade can be
     * compared with it to set the up-tick flag.
     */
    private Map lastSummaries = new HashMap();
    /**
     * Keys are the symbol plus ",A" or ",B", and each value maps a depth position name to the one
     * BookLevel it currently holds on that side.
     */
    private Map depthPositions = new HashMap();
    private BufferedReader level1Reader;
    private BufferedWriter level1Writer;
    private Socket level1Socket;
    private BufferedReader level2Reader;
    private BufferedWriter level2Writer;
    private Socket level2Socket;
    /**
     * Adjusted time of the last line read on either feed; both reader threads and both start
     * methods write it.
     */
    private long lastMessageTime;
    private FenlaBexService provider;
    /**
     * Set by stop before the sockets close, so the read errors that closing causes do not trigger
     * a reconnect.
     */
    private boolean disconnecting = false;
    /**
     * Count of reconnect attempts without a success; each start method resets it to zero once it
     * completes, and reaching five only logs a warning.
     */
    private int level1Attempts = 0;
    private int level2Attempts = 0;
    /**
     * Level 1 subscriptions keyed by the service-specific symbol that the feed echoes in field 1;
     * synchronized because reader threads look it up while subscribe and unsubscribe modify it.
     */
    private Map tickers = Collections.synchronizedMap(new HashMap());
    /**
     * Level 2 symbols to resend when the level 2 socket is reopened.
     */
    private List level2Symbols = new ArrayList();
    /**
     * SimpleDateFormat is not thread-safe, so every use of these formats below is wrapped in a
     * synchronized block on the format itself.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timestampFormat;
    private SimpleDateFormat newsDateFormat;
    private SimpleDateFormat isoDateTimeFormat;
    private SimpleDateFormat isoDateFormat;
    private long lastTickerLimitWarning = 0;

    /**
     * Every format is fixed to the UTC zone, so parsed times are UTC instants and the date prefix
     * built from the adjusted time is the UTC date.
     */
    public FenlaBexListener(FenlaBexService provider) {
        this.provider = provider;
        dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        dateFormat.setTimeZone(CollectionUtil.utcTimeZone);

        timestampFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        timestampFormat.setTimeZone(CollectionUtil.utcTimeZone);

        newsDateFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
        newsDateFormat.setTimeZone(CollectionUtil.utcTimeZone);

        isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        isoDateTimeFormat.setTimeZone(CollectionUtil.utcTimeZone);

        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        isoDateFormat.setTimeZone(CollectionUtil.utcTimeZone);
    }

    /**
     * Closes any earlier connection, then opens level 1 before level 2; a failure in either is
     * wrapped in an MWException with the socket-creation error code, and level 1 may already be
     * running when level 2 fails.
     */
    public void start2() throws MWException {
        if (level1Socket != null) stop();
        // Must be cleared before the readers start, or their first read error would be ignored
        // instead of reconnecting.
        disconnecting = false;
        level1Attempts = 0;
        level2Attempts = 0;
        lastPrices.clear();
        try {
            startLevel1Reader2();
            startLevel2Reader2();
        } catch (Exception e) {
            throw new MWException(ErrorCodes.E_FENLABEX_CREATE_SOCKETS, e.getMessage());
        }
    }

    /**
     * Called from start2 and again by the level 1 reader thread after a read error; it replaces
     * the socket, reader and writer, starts a new reader thread, and resubscribes every ticker.
     */
    private void startLevel1Reader2() throws IOException {
        if (level1Attempts >= 5) {
            CollectionUtil.logger.warning("FenlaBexListener::startLevel1Reader() max attempts exceeded: " + level1Attempts);
        }
        level1Attempts++;
        if (level1Socket != null) {
            // The socket is closed first: it ends a read in progress, which holds the reader's
            // lock that closing the reader waits for.
            try {
                level1Socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (level1Reader != null) IOUtils.closeQuietly(level1Reader);
            if (level1Writer != null) IOUtils.closeQuietly(level1Writer);
        }
        // The port comes from a registry value and defaults to 5009 when the value is absent;
        // getFeedAddress with index 0 may replace the loopback host and port.
        int port = WindowsRegistry.readRegistryInt("SOFTWARE\\DTN\\IQFEED\\Startup", "Level1Port", 5009);
        InetSocketAddress address = provider.getFeedAddress(0, "127.0.0.1", port);
        level1Socket = new Socket(address.getAddress(), address.getPort());
        level1Reader = new BufferedReader(new InputStreamReader(level1Socket.getInputStream()));
        level1Writer = new BufferedWriter(new OutputStreamWriter(level1Socket.getOutputStream()));
        // The reader thread is started before the field selection is sent, so it is already
        // reading when the feed answers these commands.
        new Thread(new Level1Reader(this)).start();
        if (level1Writer == null) return;

        // Chooses which fields, and in what order, the Q update lines carry; processUpdate reads
        // them by position, so this list and those indexes must change together.
        level1Writer.write(
                        "S," + "SELECT UPDATE FIELDS," +
                                "Last," +
                                "Total Volume," +
                                "Incremental Volume," +
                                "High," +
                                "Low," +
                                "Bid," +
                                "Ask," +
                                "Bid Size," +
                                "Ask Size," +
                                "Last Trade Time," +
                                "Open Interest," +
                                "Open," +
                                "Close," +
                                "Extended Trading Last," +
                                "Previous Day Volume" +
                                "\r\n"
        );
        level1Writer.write("S,NEWSON\r\n");
        level1Writer.flush();
        lastMessageTime = provider.getAdjustedTime();

        // Iterates a copy of the ticker values, so subscribe or unsubscribe on another thread
        // cannot break the loop; every symbol is written before the single flush.
        for (Iterator it = new ArrayList(tickers.values()).iterator(); it.hasNext(); ) {
            LiveTicker ticker = (LiveTicker) it.next();
            String symbol = ticker.getSymbol(provider.getServiceType());
            level1Writer.write("w" + symbol + "\r\n");
        }
        level1Writer.flush();
        // Reached only when every write succeeded; an IOException leaves the count raised for the
        // next attempt.
        level1Attempts = 0;
    }

    /**
     * The level 2 counterpart of startLevel1Reader2: it sends the session setup lines before
     * starting the reader thread and then resends every symbol in level2Symbols.
     */
    private void startLevel2Reader2() throws IOException {
        if (level2Attempts >= 5) {
            CollectionUtil.logger.warning("FenlaBexListener::startLevel2Reader() max attempts exceeded: " + level2Attempts);
        }
        level2Attempts++;
        if (level2Socket != null) {
            // The socket is closed first: it ends a read in progress, which holds the reader's
            // lock that closing the reader waits for.
            try {
                level2Socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (level2Reader != null) IOUtils.closeQuietly(level2Reader);
            if (level2Writer != null) IOUtils.closeQuietly(level2Writer);
        }
        // The port defaults to 9200, and index 1 selects the level 2 address in getFeedAddress.
        int port = WindowsRegistry.readRegistryInt("SOFTWARE\\DTN\\IQFEED\\Startup", "Level2Port", 9200);
        InetSocketAddress address = provider.getFeedAddress(1, "127.0.0.1", port);
        level2Socket = new Socket(address.getAddress(), address.getPort());
        level2Reader = new BufferedReader(new InputStreamReader(level2Socket.getInputStream()));
        level2Writer = new BufferedWriter(new OutputStreamWriter(level2Socket.getOutputStream()));
        level2Writer.write("c\r\n");
        level2Writer.write("S,SET PROTOCOL,5.1\r\n");
        level2Writer.write("S,SET CLIENT NAME," + AppSettings.getClientAppName() + "\r\n");
        level2Writer.flush();
        new Thread(new Level2Reader(this)).start();
        lastMessageTime = provider.getAdjustedTime();

        // Iterates a copy of the list, so a concurrent subscribeLevel2 cannot break the loop.
        for (Iterator it = new ArrayList(level2Symbols).iterator(); it.hasNext(); ) {
            String symbol = (String) it.next();
            level2Writer.write("w" + symbol + "\r\n");
        }
        level2Writer.flush();
        level2Attempts = 0;
    }

    /**
     * Closes both sockets and nulls their streams; exceptions are swallowed, so stop always
     * completes and leaves both sockets null.
     */
    public void stop() {
        disconnecting = true;
        if (level1Socket != null) {
            try {
                level1Socket.close();
            } catch (Exception e) {
            } finally {
                level1Socket = null;
                level1Reader = null;
                level1Writer = null;
            }
        }
        if (level2Socket != null) {
            try {
                // A final command is written and flushed before the level 2 socket closes; if that
                // write fails, the finally block still closes the socket.
                level2Writer.write("x\r\n");
                level2Writer.flush();
                level2Socket.close();
            } catch (Exception e) {
            } finally {
                IOUtils.closeQuietly(level2Socket);
                level2Socket = null;
                level2Reader = null;
                level2Writer = null;
            }
        }
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    /**
     * Duplicate symbols are ignored; when there is no writer or the service is not connected, the
     * ticker is only recorded and is requested on the next startLevel1Reader2.
     */
    void subscribe(LiveTicker ticker) {
        if (ticker == null) return;
        String symbol = ticker.getSymbol(provider.getServiceType());
        if (tickers.containsKey(symbol)) return;
        tickers.put(symbol, ticker);
        if (level1Writer != null && provider.isConnected()) {
            try {
                level1Writer.write("w" + symbol + "\r\n");
                level1Writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the ticker and, when connected, asks the feed to stop the symbol; symbols that were
     * never subscribed are ignored.
     */
    void unsubscribe(LiveTicker ticker) {
        if (ticker == null) return;
        String symbol = ticker.getSymbol(provider.getServiceType());
        if (!tickers.containsKey(symbol)) return;
        tickers.remove(symbol);
        if (level1Writer != null && provider.isConnected()) {
            try {
                level1Writer.write("r" + symbol + "\r\n");
                level1Writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same contract as subscribe, for the level 2 list; a write failure is printed and the symbol
     * stays in the list.
     */
    void subscribeLevel2(String symbol) {
        if (level2Symbols.contains(symbol)) return;
        level2Symbols.add(symbol);
        if (level2Writer != null && provider.isConnected()) {
            try {
                level2Writer.write("w" + symbol + "\r\n");
                level2Writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the symbol from the level 2 list and sends the removal command only while connected.
     */
    void unsubscribeLevel2(String symbol) {
        if (!level2Symbols.contains(symbol)) return;
        level2Symbols.remove(symbol);
        if (level2Writer != null && provider.isConnected()) {
            try {
                level2Writer.write("r" + symbol + "\r\n");
                level2Writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the level 1 thread: each line refreshes lastMessageTime, and its first field selects
     * the handler. P, Q, S and T lines are handled inline, so quotes are posted in arrival order;
     * F and N lines are queued through CommonContext.addTask.
     */
    protected void readLevel1Data2() {
        String data;
        // The reader of this thread's socket: once stop or a restart has replaced it, its closing
        // error neither restarts the feed nor disconnects the service.
        BufferedReader reader = level1Reader;
        try {
            while ((data = reader.readLine()) != null) {
                lastMessageTime = provider.getAdjustedTime();
                // Blank lines still count as traffic for lastMessageTime, but they are skipped
                // before parsing.
                if (CollectionUtil.isBlank(data)) continue;
                if (data.indexOf("Not Found") >= 0) {
                    CollectionUtil.logger.warning(data);
                    continue;
                }
                // A malformed line, for example one with too few fields, is logged with its text
                // and skipped, and the loop keeps reading.
                try {
                    List fields = CollectionUtil.split(data, ',');
                    String cmd = (String) fields.get(0);
                    if (cmd.equals("F")) {
                        // fields is effectively final, so the lambda captures this line's list
                        // rather than a later one.
                        CommonContext.addTask(() -> processFundamental(fields));
                    } else if (cmd.equals("P")) {
                        processSummary(fields);
                    } else if (cmd.equals("Q")) {
                        processUpdate(fields);
                    } else if (cmd.equals("N")) {
                        CommonContext.addTask(() -> processNews(fields));
                    } else if (cmd.equals("S")) {
                        processSystem(fields);
                    } else if (cmd.equals("T")) {
                        processTimestamp(fields);
                    } else if (cmd.equals("E")) {
                        CollectionUtil.logger.warning("FenlaBexListener::readLevel1Data() error: " + data);
                    }
                } catch (Throwable e) {
                    CollectionUtil.logger.warning("FenlaBexListener::readLevel1Data() Error! " + data);
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            if (!disconnecting && reader == level1Reader) {
                CollectionUtil.logger.warning("FenlaBexListener::readLevel1Data() Exception reading from socket");
                e.printStackTrace();
                try {
                    // A successful restart starts a new reader thread, and this thread then
                    // returns; if the restart throws, the service is told of the disconnect and
                    // disconnected.
                    startLevel1Reader2();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    provider.onDisconnect();
                    provider.disconnect();
                }
            }
        }
    }

    /**
     * Maps fields of an F line onto ticker values by fixed position and then updates the
     * instrument definition from the contract fields; a symbol that is not subscribed is logged
     * and dropped.
     */
    private void processFundamental(List fields) {
        String symbol = (String) fields.get(1);
        LiveTicker ticker = (LiveTicker) tickers.get(symbol);
        if (ticker == null) {
            CollectionUtil.logger.severe("Instrument not found! " + symbol);
            return;
        }
        double priceMagnifier = 1.0d;
        // Only magnifiers above 1 apply, so a magnifier of 0 or a negative one cannot zero or flip
        // prices; for example, with magnifier 100 a 52-week high of 1.2345 becomes 123.45 before
        // rounding.
        if (ticker.getPriceMagnifier() > 1.0d) priceMagnifier = ticker.getPriceMagnifier();

        ticker.update(TickType.PE, CollectionUtil.parseFloat((String) fields.get(3)));
        ticker.update(TickType.AVG_VOLUME, CollectionUtil.parseInt((String) fields.get(4)));
        ticker.update(TickType.HIGH_52_WEEK, (float) ticker.round(CollectionUtil.parseNumber((String) fields.get(5)) * priceMagnifier));
        ticker.update(TickType.LOW_52_WEEK, (float) ticker.round(CollectionUtil.parseNumber((String) fields.get(6)) * priceMagnifier));
        ticker.update(TickType.HIGH_CAL_YEAR, (float) ticker.round(CollectionUtil.parseNumber((String) fields.get(7)) * priceMagnifier));
        ticker.update(TickType.LOW_CAL_YEAR, (float) ticker.round(CollectionUtil.parseNumber((String) fields.get(8)) * priceMagnifier));
        ticker.update(TickType.DIVIDEND_YIELD, CollectionUtil.parseFloat((String) fields.get(9)));
        ticker.update(TickType.DIVIDEND_AMT, CollectionUtil.parseFloat((String) fields.get(10)));
        ticker.update(TickType.DIVIDEND_RATE, CollectionUtil.parseFloat((String) fields.get(11)));
        ticker.update(TickType.DIVIDEND_PAY_DATE, parseDate((String) fields.get(12)));
        ticker.update(TickType.DIVIDEND_EX_DATE, parseDate((String) fields.get(13)));
        ticker.update(TickType.SHORT_INTEREST, CollectionUtil.parseInt((String) fields.get(17)));
        ticker.update(TickType.EPS, CollectionUtil.parseFloat((String) fields.get(19)));
        ticker.update(TickType.NEXT_YEAR_EPS, CollectionUtil.parseFloat((String) fields.get(20)));
        ticker.update(TickType.EPS_GROWTH_5_YEAR, CollectionUtil.parseFloat((String) fields.get(21)));
        ticker.update(TickType.PERCENT_HELD, CollectionUtil.parseFloat((String) fields.get(26)));
        ticker.update(TickType.BETA, CollectionUtil.parseFloat((String) fields.get(27)));
        ticker.update(TickType.LEAPS, fields.get(28));
        ticker.update(TickType.CURRENT_ASSETS, CollectionUtil.parseFloat((String) fields.get(29)));
        ticker.update(TickType.CURRENT_LIABILITIES, CollectionUtil.parseFloat((String) fields.get(30)));
        ticker.update(TickType.BALANCE_SHEET_DATE, parseDate((String) fields.get(31)));
        ticker.update(TickType.LONG_TERM_DEBT, CollectionUtil.parseFloat((String) fields.get(32)));
        ticker.update(TickType.COMMON_SHARES_OUTSTANDING, CollectionUtil.parseFloat((String) fields.get(33)));
        ticker.update(TickType.HISTORICAL_VOLATILITY, CollectionUtil.parseFloat((String) fields.get(42)));
        ticker.update(TickType.HIGH_52_WEEK_DATE, parseDate((String) fields.get(45)));
        ticker.update(TickType.LOW_52_WEEK_DATE, parseDate((String) fields.get(46)));
        ticker.update(TickType.HIGH_CAL_YEAR_DATE, parseDate((String) fields.get(47)));
        ticker.update(TickType.LOW_CAL_YEAR_DATE, parseDate((String) fields.get(48)));
        ticker.update(TickType.YEAR_END_CLOSE, ticker.round(CollectionUtil.parseNumber((String) fields.get(49))));
        // These values are passed on to updateInstrument in its parameter order, which decides the
        // tick size, exchange, strike and expiry.
        int tradeFlag = CollectionUtil.parseInt((String) fields.get(22));
        int expDate = CollectionUtil.parseInt((String) fields.get(40));
        String type = (String) fields.get(43);
        String exchange = (String) fields.get(44);
        String tickSize = (String) fields.get(39);
        Date expiry = parseDate((String) fields.get(50));
        float strikePrice = CollectionUtil.parseNumber((String) fields.get(51));
        Date strikeDate = parseDate((String) fields.get(52));
        float strikeValue = CollectionUtil.parseNumber((String) fields.get(53));
        int factor = CollectionUtil.parseInt((String) fields.get(41));
        int reserved = CollectionUtil.parseInt((String) fields.get(54));
        updateInstrument(ticker.getInstrument(), type, exchange, tickSize, expDate, tradeFlag, strikeValue, strikeDate, expiry, strikePrice, factor, reserved);
    }

    /**
     * Builds a full Quote from a P summary line, scaling every price by the magnifier and rounding
     * it with the ticker, and posts it with changed set to false.
     */
    private void processSummary(List fields) {
        String symbol = (String) fields.get(1);
        LiveTicker ticker = (LiveTicker) tickers.get(symbol);
        if (ticker == null) {
            CollectionUtil.logger.severe("FenlaBexListener::readSummary() Instrument not found! " + symbol);
            return;
        }
        float priceMagnifier = 1.0f;
        if (ticker.getPriceMagnifier() > 1.0f) priceMagnifier = (float) ticker.getPriceMagnifier();

        float price = ticker.round(CollectionUtil.parseNumber((String) fields.get(3)) * priceMagnifier);
        float ext = ticker.round(CollectionUtil.parseNumber((String) fields.get(32)) * priceMagnifier);
        //use the extended trading price when it is non-zero and differs from the last price
        if (ext != 0 && ext != price) price = ext;

        Quote quote = new Quote(ticker.getInstrument());
        quote.price = price;
        quote.totalVolume = CollectionUtil.parseInt((String) fields.get(6));
        quote.incrementalVolume = CollectionUtil.parseInt((String) fields.get(7));
        quote.high = ticker.round(CollectionUtil.parseNumber((String) fields.get(8)) * priceMagnifier);
        quote.low = ticker.round(CollectionUtil.parseNumber((String) fields.get(9)) * priceMagnifier);
        quote.bid = ticker.round(CollectionUtil.parseNumber((String) fields.get(10)) * priceMagnifier);
        quote.ask = ticker.round(CollectionUtil.parseNumber((String) fields.get(11)) * priceMagnifier);
        quote.bidSize = CollectionUtil.parseInt((String) fields.get(12));
        quote.askSize = CollectionUtil.parseInt((String) fields.get(13));
        // Field 17 holds only a time of day; its last character is dropped, the UTC date of the
        // adjusted current time is put in front, and the combined string is parsed, so a
        // nine-character value keeps its first eight characters as HH:mm:ss.
        String time = (String) fields.get(17);
        if (!CollectionUtil.isBlank(time)) {
            time = time.substring(0, time.length() - 1);
            // The lock on isoDateFormat is held across the inner lock on isoDateTimeFormat;
            // processUpdate takes them in the same order, so the two cannot deadlock.
            synchronized (isoDateFormat) {
                time = isoDateFormat.format(provider.getAdjustedTime()) + " " + time;
                try {
                    synchronized (isoDateTimeFormat) {
                        quote.timestamp = isoDateTimeFormat.parse(time).getTime();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        quote.openInterest = CollectionUtil.parseInt((String) fields.get(18));
        quote.open = ticker.round(CollectionUtil.parseNumber((String) fields.get(19)) * priceMagnifier);
        quote.close = ticker.round(CollectionUtil.parseNumber((String) fields.get(20)) * priceMagnifier);
        quote.previousDay = ticker.round(CollectionUtil.parseNumber((String) fields.get(23)) * priceMagnifier);
        quote.dividendYield = CollectionUtil.parseFloat((String) fields.get(27));
        quote.historicalVolatility = CollectionUtil.parseFloat((String) fields.get(35));
        quote.beta = CollectionUtil.parseFloat((String) fields.get(28));
        quote.eps = CollectionUtil.parseFloat((String) fields.get(29));
        quote.nextYearEps = CollectionUtil.parseFloat((String) fields.get(38));
        quote.epsGrowth = CollectionUtil.parseFloat((String) fields.get(39));
        quote.percentHeld = CollectionUtil.parseFloat((String) fields.get(44));
        quote.shortInterest = CollectionUtil.parseFloat((String) fields.get(45));
        quote.tradeSize = CollectionUtil.parseInt((String) fields.get(49));
        quote.lastTradeDate = parseDate((String) fields.get(61));
        quote.changed = false;

        provider.postQuote2(quote);
    }

    /**
     * Turns a Q update line, whose field order is set by the SELECT UPDATE FIELDS command, into a
     * Quote. It also decides whether the quote counts as a change, and for cash instruments it
     * tracks the up-tick direction.
     */
    private void processUpdate(List fields) {
        String symbol = (String) fields.get(1);
        LiveTicker ticker = (LiveTicker) tickers.get(symbol);
        if (ticker == null) {
            CollectionUtil.logger.severe("FenlaBexListener::readUpdate() Ticker not found! " + symbol);
            return;
        }
        float priceMagnifier = 1.0f;
        if (ticker.getPriceMagnifier() > 1.0f) priceMagnifier = (float) ticker.getPriceMagnifier();
        MWInstrument inst = ticker.getInstrument();
        Quote quote = new Quote(inst);
        // Unlike processSummary, rounding here uses the instrument, not the ticker.
        quote.price = inst.round(CollectionUtil.parseNumber((String) fields.get(2)) * priceMagnifier);
        quote.totalVolume = CollectionUtil.parseInt((String) fields.get(3));
        quote.incrementalVolume = CollectionUtil.parseInt((String) fields.get(4));
        quote.high = inst.round(CollectionUtil.parseNumber((String) fields.get(5)) * priceMagnifier);
        quote.low = inst.round(CollectionUtil.parseNumber((String) fields.get(6)) * priceMagnifier);
        quote.bid = inst.round(CollectionUtil.parseNumber((String) fields.get(7)) * priceMagnifier);
        quote.ask = inst.round(CollectionUtil.parseNumber((String) fields.get(8)) * priceMagnifier);
        quote.bidSize = CollectionUtil.parseInt((String) fields.get(9));
        quote.askSize = CollectionUtil.parseInt((String) fields.get(10));
        quote.openInterest = CollectionUtil.parseInt((String) fields.get(12));
        quote.open = inst.round(CollectionUtil.parseNumber((String) fields.get(13)) * priceMagnifier);
        quote.close = inst.round(CollectionUtil.parseNumber((String) fields.get(14)) * priceMagnifier);
        float ext = inst.round(CollectionUtil.parseNumber((String) fields.get(15)) * priceMagnifier);
        // Any extended trading price that the instrument reports as valid overrides the last
        // price.
        if (inst.isValueValid(ext)) quote.price = ext;

        long dtValue = 0;
        // Field 11 is a time of day, completed with the current UTC date the same way as in
        // processSummary.
        String dt = (String) fields.get(11);
        if (!CollectionUtil.isBlank(dt)) {
            dt = dt.substring(0, dt.length() - 1);
            synchronized (isoDateFormat) {
                dt = isoDateFormat.format(provider.getAdjustedTime()) + " " + dt;
                try {
                    synchronized (isoDateTimeFormat) {
                        dtValue = isoDateTimeFormat.parse(dt).getTime();
                    }
                } catch (ParseException e) {
                    CollectionUtil.logger.warning("FenlaBexListener::readUpdate() unable to parse date: " + dt);
                }
            }
            // a time more than an hour ahead belongs to the previous weekday
            long now = ServiceHome.getCurrentTime() + 60 * 60 * 1000l;
            // The current time here comes from ServiceHome, not the provider's adjusted clock; for
            // example, a trade stamped 23:50 that arrives at 00:10 parses as later today, more
            // than an hour ahead, so one day is taken off, and more days are taken off while
            // BarSizeUtil.isWeekend holds for the value.
            if (dtValue > now) {
                dtValue -= 24 * 60 * 60 * 1000;
                while (BarSizeUtil.isWeekend(dtValue)) {
                    dtValue -= 24 * 60 * 60 * 1000;
                }
            }
        }
        // A blank, unparseable or non-positive trade time falls back to the adjusted current time,
        // so every quote carries a timestamp.
        if (dtValue <= 0) dtValue = provider.getAdjustedTime();
        quote.timestamp = dtValue;
        // Invalid prices skip the change tracking entirely, so they never overwrite the stored
        // last price or volume, yet the quote is still posted.
        if (inst.isValueValid(quote.price)) {
            // Both swaps must run before the comparison below, since each returns the value stored
            // before this update.
            float lastPrice = swapLastPrice(symbol, quote.price);
            float lastVolume = swapLastVolume(symbol, quote.totalVolume);
            // volume traded since the previous update
            float volumeChange = 0f;
            // For example, a stored volume of 1000 and a new total of 1200 give 200; a first
            // update with nothing stored, or a total that fell below the stored one, uses the
            // incremental volume field instead.
            if (lastVolume == 0f || (quote.totalVolume - lastVolume) < 0f) {
                volumeChange = quote.incrementalVolume;
            } else if ((quote.totalVolume - lastVolume) > 0f) {
                volumeChange = (int) (quote.totalVolume - lastVolume);
            }
            // A quote is marked changed only when volume traded or the price moved from a valid
            // earlier price; otherwise it is still stored, but unchanged.
            if (volumeChange > 0 || (inst.isValueValid(lastPrice) && lastPrice != quote.price)) {
                quote.changed = true;
                quote.volumeChange = volumeChange;
                if (inst.isCash()) {
                    // The previous summary gives the direction: a higher price sets upTick, a
                    // lower one clears it, and an equal price keeps the previous flag.
                    Quote lastSum = getLastSummary(inst.getSymbol(provider.getServiceType()));
                    if (lastSum != null) {
                        Boolean upTick = lastSum.upTick;
                        if (lastSum.price > quote.price) {
                            upTick = false;
                        } else if (lastSum.price < quote.price) {
                            upTick = true;
                        }
                        quote.upTick = upTick;
                    }
                    // Only changed quotes are stored, so the next comparison is always against the
                    // last trade that moved volume or price.
                    storeLastSummary(inst.getSymbol(provider.getServiceType()), quote);
                }
            }
        }
        provider.postQuote2(quote);
    }

    /**
     * Registers an N headline with NewsDirectory; colons in the topic list become pipes, and a
     * date that cannot be parsed leaves the time at 0.
     */
    private void processNews(List fields) {
        String id = (String) fields.get(1);
        // This local variable shadows the provider field, which is why the service type below is
        // read through this.provider.
        String provider = (String) fields.get(2);
        String topics = (String) fields.get(3);
        topics = CollectionUtil.replace(topics, ":", "|");
        long dt = 0;
        try {
            synchronized (newsDateFormat) {
                dt = newsDateFormat.parse((String) fields.get(4)).getTime();
            }
        } catch (Exception e) {
            CollectionUtil.logger.warning("FenlaBexListener::readNews() unable to parse date: " + (String) fields.get(4));
        }
        String headline = (String) fields.get(5);
        NewsDirectory.register(topics, provider, headline, dt, id, "", "", this.provider.getServiceType());
    }

    /**
     * Handles S lines from both feeds; most known commands only log or are ignored, and any other
     * command is logged as undefined.
     */
    private void processSystem(List fields) {
        String cmd = (String) fields.get(1);
        if (cmd.equals("SERVER DISCONNECTED")) {
            CollectionUtil.logger.info("Server Disconnected");
        } else if (cmd.equals("SERVER CONNECTED")) {
            CollectionUtil.logger.info("Server connected");
        } else if (cmd.equals("KEY") || cmd.equals("KEYOK")) {
            //NOP
        } else if (cmd.equals("SERVER RECONNECT FAILED")) {
            CollectionUtil.logger.warning("Server reconnect failed");
        } else if (cmd.equals("SYMBOL LIMIT REACHED")) {
            CollectionUtil.logger.warning("Symbol Limit Reached");
            // The warning is logged every time, but the dialog appears at most once every 15
            // seconds; lastTickerLimitWarning is shared by both reader threads.
            if (System.currentTimeMillis() - lastTickerLimitWarning > 15000) {
                lastTickerLimitWarning = System.currentTimeMillis();
                Console.getInstance().showMessage("TITLE_MAX_TICKERS_REACHED", "MSG_MAX_TICKERS_REACHED");
            }
        } else if (cmd.equals("IP")) {
            //NOP
        } else if (cmd.equals("CUST")) {
            //NOP
        } else if (cmd.equals("STATS")) {
            //NOP
        } else if (cmd.equals("FUNDAMENTAL FIELDNAMES")) {
            //NOP
        } else if (cmd.equals("UPDATE FIELDNAMES")) {
            //NOP
        } else if (cmd.equals("CURRENT UPDATE FIELDNAMES")) {
            //NOP
        } else if (cmd.equals("CURRENT LOG LEVELS")) {
            //NOP
        } else if (cmd.equals("CURRENT PROTOCOL")) {
            //NOP
        } else if (cmd.equals("WATCHES")) {
            //NOP
        } else {
            CollectionUtil.logger.warning("FenlaBexListener::readSystem() Undefined System Command: " + cmd);
        }
    }

    /**
     * Derives the clock offset as server time minus local time; for example, a server time of
     * 12:00:05 read at a local 12:00:00 sets an offset of +5000 ms, which getAdjustedTime
     * presumably applies.
     */
    private void processTimestamp(List fields) {
        String rawTs = (String) fields.get(1);
        try {
            // The brackets are stripped before parsing, because the format expects a bare date and
            // time.
            rawTs = CollectionUtil.stripChars(rawTs, "[");
            rawTs = CollectionUtil.stripChars(rawTs, "]");
            synchronized (timestampFormat) {
                Date ts = timestampFormat.parse(rawTs);
                provider.setClockOffset(ts.getTime() - System.currentTimeMillis());
            }
        } catch (Exception e) {
            CollectionUtil.logger.warning("FenlaBexListener::readTimestamp() invalid ts: " + rawTs);
            e.printStackTrace();
        }
    }

    /**
     * Parses MM/dd/yyyy as a UTC date; blank input gives null without a warning, and unparseable
     * input is logged and also gives null.
     */
    private Date parseDate(String s) {
        if (CollectionUtil.isBlank(s)) return null;
        try {
            synchronized (dateFormat) {
                return dateFormat.parse(s);
            }
        } catch (Exception e) {
            CollectionUtil.logger.warning("FenlaBexListener::readDate() invalid date: " + s);
        }
        return null;
    }

    //check if the price is at or below the bid
    private boolean isAtOrBelowBid(float price, LiveTicker ticker) {
        // A level whose price is invalid is rejected; when the ticker has no valid bid to compare
        // with, any valid price is accepted.
        MWInstrument inst = ticker.getInstrument();
        if (!inst.isValueValid(price)) return false;
        float bid = ticker.getBidPrice();
        if (!inst.isValueValid(bid)) return true;
        return price <= bid;
    }

    //check if the price is at or above the ask
    private boolean isAtOrAboveAsk(float price, LiveTicker ticker) {
        // Mirrors isAtOrBelowBid for the ask side.
        MWInstrument inst = ticker.getInstrument();
        if (!inst.isValueValid(price)) return false;
        float ask = ticker.getAskPrice();
        if (!inst.isValueValid(ask)) return true;
        return price >= ask;
    }

    /**
     * A depth position (MD01, MD02...) holds one level a side: the side is made again of its
     * positions' levels, so the book carries over from one delivery to the next and a position's
     * new level replaces the one it held.
     */
    private void moveLevel(DepthBook book, String symbol, String position, BookLevel level) {
        // The map is chosen by side through the key suffix; for example, MD01 at 10.00 followed by
        // MD01 at 9.99 leaves one bid from MD01, at 9.99, next to the other positions' bids.
        Map positions = (Map) depthPositions.computeIfAbsent(symbol + (level.isAsk() ? ",A" : ",B"), k -> new HashMap());
        positions.put(position, level);
        // The side is cleared and rebuilt from every stored position, so each book update carries
        // every known position, not only the one that changed.
        if (level.isAsk()) book.clearAsks(); else book.clearBids();
        for (Object l : positions.values()) if (level.isAsk()) book.addAsk((BookLevel) l); else book.addBid((BookLevel) l);
    }

    /**
     * Runs on the level 2 thread: Z and 2 lines update the depth book of a subscribed ticker and
     * post it, while n, S and E lines are logged or handed to processSystem. Lines for unknown
     * tickers, or for tickers without a book, are skipped.
     */
    protected void readLevel2Data2() {
        String data;
        // The reader of this thread's socket: once stop or a restart has replaced it, its closing
        // error neither restarts the feed nor disconnects the service.
        BufferedReader reader = level2Reader;
        try {
            while ((data = reader.readLine()) != null) {
                try {
                    List fields = CollectionUtil.split(data, ',');
                    String cmd = (String) fields.get(0);
                    if (cmd.equals("Z") || cmd.equals("2")) {
                        String symbol = (String) fields.get(1);
                        LiveTicker ticker = (LiveTicker) tickers.get(symbol);
                        if (ticker == null) continue;
                        MWInstrument inst = ticker.getInstrument();
                        DepthBook book = provider.getBook(ticker);
                        if (book == null) continue;
                        String marketMaker = (String) fields.get(2);
                        // Depth prices are rounded but not scaled by the price magnifier, unlike
                        // the level 1 prices.
                        float bid = inst.round(CollectionUtil.parseNumber((String) fields.get(3)));
                        float ask = inst.round(CollectionUtil.parseNumber((String) fields.get(4)));
                        int bidSize = CollectionUtil.parseInt((String) fields.get(5));
                        int askSize = CollectionUtil.parseInt((String) fields.get(6));
                        // A side is applied only when its flag field is exactly T, so a line may
                        // update the bid, the ask, both or neither.
                        boolean bidDirty = CollectionUtil.equalsSafe(fields.get(11), "T");
                        boolean askDirty = CollectionUtil.equalsSafe(fields.get(12), "T");
                        // Futures and MD-prefixed positions go by position through moveLevel;
                        // other market makers add their size into a shared price level.
                        if (inst.isFuture() || marketMaker.startsWith("MD")) {
                            if (bidDirty && isAtOrBelowBid(bid, ticker)) {
                                moveLevel(book, symbol, marketMaker, new BookLevel(bid, bidSize, false));
                            }
                            if (askDirty && isAtOrAboveAsk(ask, ticker)) {
                                moveLevel(book, symbol, marketMaker, new BookLevel(ask, askSize, true));
                            }
                        } else {
                            // aggregate the market maker's size into the price level
                            if (bidDirty && isAtOrBelowBid(bid, ticker)) {
                                // An existing level at this price is reused, so several market
                                // makers at one price end up in the same BookLevel.
                                BookLevel level = book.findBid(bid);
                                if (level == null) {
                                    level = new BookLevel(bid, bidSize, false);
                                    book.addLevel(level);
                                }
                                level.update(marketMaker, bidSize);
                            }
                            if (askDirty && isAtOrAboveAsk(ask, ticker)) {
                                BookLevel level = book.findAsk(ask);
                                if (level == null) {
                                    level = new BookLevel(ask, askSize, true);
                                    book.addLevel(level);
                                }
                                level.update(marketMaker, askSize);
                            }
                        }
                        // The book is posted for every Z or 2 line that reaches this point, even
                        // when neither side passed its checks.
                        provider.postBookUpdate(ticker);
                    } else if (cmd.equals("n")) {
                        CollectionUtil.logger.warning("FenlaBexListener::readLevel2Data() level2 Symbol not found: " + (String) fields.get(1));
                    } else if (cmd.equals("S")) {
                        processSystem(fields);
                    } else if (cmd.equals("E")) {
                        if (data.indexOf("Account not authorized for Level II") >= 0) {
                            CollectionUtil.logger.warning("FenlaBexListener::readLevel2Data() error: " + data);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Unlike level 1, lastMessageTime is refreshed after each line, including lines
                // that failed to parse.
                lastMessageTime = provider.getAdjustedTime();
            }
        } catch (Throwable e) {
            if (!disconnecting && reader == level2Reader) {
                CollectionUtil.logger.warning("FenlaBexListener::readLevel2Data() Exception reading from socket");
                e.printStackTrace();
                try {
                    startLevel2Reader2();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    provider.onDisconnect();
                    provider.disconnect();
                }
            }
        }
    }


    /**
     * Applies contract details to the instrument and saves it through MWInstrument.update only
     * when something changed. The type and expiry are always taken; the tick size, exchange and
     * strike are taken only when no service for the instrument has an active connection.
     */
    private void updateInstrument(MWInstrument inst, String type, String exchange, String tickSize, int exchangeFlag, int tradeFlag, double strike, Date expiry, Date strikeDate, double observationPrice, int factor, int reserved) {
        boolean changed = false;
        // Instruments that belong to a different service type are left untouched.
        if (inst.getSourceType() != provider.getServiceType()) return;

        if (!CollectionUtil.isBlank(type)) {
            Enums.InstrumentType newType = FenlaBexService.parseInstrumentType(type);
            if (newType != inst.getType()) {
                inst.setType(newType);
                changed = true;
            }
        }
        boolean autoUpdate = !ServiceHome.findServiceForInstrument(inst).hasActiveConnection2();
        if (!CollectionUtil.isBlank(tickSize)) {
            int t = CollectionUtil.parseInt(tickSize);
            // The tick code picks the minimum tick; code 0 and any code outside the cases keep the
            // 0.01 default.
            double newTick = 0.01;
            switch (t) {
                case 0:
                    break;
                case 1:
                    newTick = 0.125;
                    break;
                case 2:
                    newTick = 0.25;
                    break;
                case 3:
                    newTick = 0.03125;
                    break;
                case 4:
                    newTick = 0.015625;
                    break;
                case 5:
                    newTick = 0.0078125;
                    break;
                case 6:    //DYNAMIC
                    // With code 6 the tick depends on the decimal count passed as exchangeFlag;
                    // for example, a value of 4 gives 1/10^4 = 0.0001.
                    newTick = 1.0 / Math.pow(10, exchangeFlag);
                    break;
                case 7:
                    newTick = (1 / 64d);
                    break;
                case 8:
                    newTick = (1 / 128d);
                    break;
                case 9:
                    newTick = (1 / 128d);
                    break;
                case 10:
                    newTick = (1 / 256d);
                    break;
                case 11:
                    newTick = (1 / 10d);
                    break;
                case 12:
                    newTick = (1 / 100d);
                    break;
                case 13:
                    newTick = (1 / 1000d);
                    break;
                case 14:
                    newTick = (1 / 10000d);
                    break;
                case 15:
                    newTick = (1 / 100000d);
                    break;
                case 16:
                    newTick = (1 / 1000000d);
                    break;
                case 17:
                    newTick = (1 / 10000000d);
                    break;
                case 18:
                    newTick = (1 / 100000000d);
                    break;
                case 19:
                    newTick = (1 / 1000000000d);
                    break;
            }
            // Stocks never get a tick below 0.01, and an index tick below 0.001 is replaced by
            // 0.01, so 0.0001 becomes 0.01 but 0.001 stays.
            if (inst.isStock() && newTick < 0.01) newTick = 0.01;
            if (inst.isIndex() && newTick < 0.001) newTick = 0.01;
            if (inst.isFuture()) {
                double newPointSize = 1;
                double futureTick = SymbolUtil.getMinTickForExchange(inst.getSymbol(provider.getServiceType()), inst.getExchange(provider.getServiceType()), Enums.ServiceType.FENLABEX);
                double futurePtValue = SymbolUtil.getPointValueForExchange(inst.getSymbol(provider.getServiceType()), inst.getExchange(provider.getServiceType()), Enums.ServiceType.FENLABEX);
                // A symbol table tick that differs from 0.01 overrides the code-based tick for
                // futures, and a change also resets the point size to 1 and sets the table's point
                // value.
                if (futureTick != 0.01) newTick = futureTick;
                // An instrument whose tick has been overridden keeps its tick, point size and
                // point value.
                if (autoUpdate && newTick != inst.getMinTick() && !inst.isTickOverride()) {
                    inst.setMinTick(newTick);
                    inst.setPointSize(newPointSize);
                    inst.setPointValue(futurePtValue);
                    changed = true;
                }
            } else if (autoUpdate && newTick != inst.getMinTick() && !inst.isTickOverride()) {
                inst.setMinTick(newTick);
                changed = true;
            }
        }

        if (autoUpdate && !CollectionUtil.isBlank(exchange)) {
            String newExchange = (String) FenlaBexService.exchangeNames.get(exchange);
            // The exchange code is translated through exchangeNames and set only when the
            // instrument has no exchange yet, so an existing value is never replaced.
            if (CollectionUtil.isBlank(inst.getExchange()) && !CollectionUtil.isBlank(newExchange) && inst.getSourceType() == provider.getServiceType()) { //only update exchange if empty
                inst.setExchange(newExchange);
                changed = true;
            }
        }
        // A strike of 0 means none was given and never clears an existing strike.
        if (autoUpdate && strike != 0d && !CollectionUtil.equalsSafe(strike, inst.getStrikePrice())) {
            inst.setStrikePrice(strike);
            changed = true;
        }
        if (expiry != null && !CollectionUtil.equalsSafe(expiry, inst.getExpiryDate())) {
            inst.setExpiryDate(expiry);
            changed = true;
        }
        if (!changed) return;
        try {
            // A failed save is printed, and the in-memory instrument keeps the new values.
            MWInstrument.update(inst);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //This method sets the last price in the underlying data structure and returns the
    //prior price.
    private float swapLastPrice(String key, float lastPrice) {
        // A symbol seen for the first time returns whatever CollectionUtil.toFloat gives for a
        // missing entry, and a new price of 0 is not stored, so the previous price is kept.
        float oldLastPrice = 0f;
        synchronized (lastPrices) {
            oldLastPrice = CollectionUtil.toFloat(lastPrices.get(key));
            if (lastPrice != 0f) {
                lastPrices.put(key, lastPrice);
            }
        }
        return oldLastPrice;
    }

    /**
     * Stores only positive volumes, so a zero total does not reset the baseline that processUpdate
     * subtracts from.
     */
    private float swapLastVolume(String key, float lastVolume) {
        long oldLastPrice = 0l;
        synchronized (lastVolumes) {
            oldLastPrice = CollectionUtil.toLong(lastVolumes.get(key));
            if (lastVolume > 0) {
                lastVolumes.put(key, lastVolume);
            }
        }
        return oldLastPrice;
    }

    /**
     * Returns null until a changed quote for a cash instrument has been stored under this key.
     */
    private Quote getLastSummary(String key) {
        synchronized (lastSummaries) {
            return (Quote) lastSummaries.get(key);
        }
    }

    private void storeLastSummary(String key, Quote lastSum) {
        synchronized (lastSummaries) {
            lastSummaries.put(key, lastSum);
        }
    }

}
