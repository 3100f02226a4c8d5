/*
 * Turns a DDF market-data connection into platform updates. A DataMaster parses raw messages:
 * clock messages set the feed's time offset, quotes update LiveTicker fields and record ticks, and
 * book quotes rebuild DepthBook levels. Subscriptions map each instrument to its feed symbol in a
 * primary or a backup map. Futures symbols ending in "*0" or "Y00" are redirected to the nearest
 * contract, and relatedContracts lets that contract's updates fan out to them. Connection loss
 * schedules a stream stop and a feed reconnect on a background task, while updateDataStream2
 * schedules a restart and sets restartingStream so that connection events are ignored meanwhile.
 */
package barchart;

import static com.melsanex.common.CollectionUtil.isEmpty;
import static com.melsanex.common.CollectionUtil.isNullOrEmpty;
import static com.melsanex.common.CollectionUtil.log;
import static com.melsanex.common.CollectionUtil.replace;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.BookLevel;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.TickType;

import ddf.db.BookQuote;
import ddf.db.DataMaster;
import ddf.db.Quote;
import ddf.db.Session;
import ddf.net.Connection;
import ddf.net.IConnectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melsanex.platform.databean.TickFactory;

public class BarChartListener implements IConnectionListener {
    /**
     * Only the feed is stored; no connection exists until attachConnection. The feed supplies
     * depth books, server time, the time offset and reconnects.
     */
    public BarChartListener(ChartFeed feed) {
        this.feed = feed;
    }

    /**
     * Builds the union of primary and backup symbols, each listed once. Example: primary {AAA} and
     * backup {AAA, BBB} give "AAA,!BBB"; a symbol held in both maps appears unmarked.
     */
    public String getWatchList() {
        String ret = "";
        boolean first = true;
        // Keys are copied before the loops. The copy goes through the synchronized key set's
        // toArray, so concurrent subscribe calls do not disturb the iteration.
        List<String> symbols = new ArrayList<String>(tickers.keySet());
        for(String symbol:new ArrayList<String>(backupTickers.keySet()))
            if (!symbols.contains(symbol)) symbols.add(symbol);
        for(String symbol:symbols) {
            if (first) first = false;
            else ret+=",";
            // Backup-only subscriptions are marked with a leading "!" in the comma-separated list,
            // after the primary ones. The order follows the maps' iteration order.
            if (!tickers.containsKey(symbol))
                symbol = "!" + symbol;
            ret+=symbol;
        }
        return ret;
    }

    /**
     * Events are ignored while restartingStream is set or the feed is shut down. Code 1 ends after
     * clearing the cache; codes 2 to 4, and any other code, log and fall through to the reconnect
     * path.
     */
    public void newConnectionEvent(int event) {
        if (restartingStream || feed.isShutdown())
            return;
        switch(event) {
            case 1:
                log.info("connected/login passed!");
                synchronized(valueCache) { valueCache.clear(); } // reset cached last prices on connect
                return;
            case 2:
                log.warning("disconnected!"); break;
            case 3:
                log.warning("connection failed!"); break;
            case 4:
                log.warning("user lockout!"); break;
        }

        log.warning("BarChartListener() Lost connection!");
        try {
            // The connection is captured now, and the task rechecks the restart flag and shutdown
            // state because they can change before it runs. The stop holds this listener's
            // monitor, the same lock the restart task takes around startDataStream, so a stop and
            // a start never overlap.
            Connection conn = connection;
            CommonContext.addTask(() -> {
                if (conn == null || restartingStream || feed.isShutdown()) return;
                synchronized(this) {
                    conn.stopDataStream();
                }
                feed.reconnect();
            });

        } catch(Exception e) { e.printStackTrace(); }
    }

    public void newDDFMessage(String msg) {
        Object o;
        try {
            // A parse failure is logged and the message is dropped; a null result means there is
            // nothing to dispatch.
            o = dataMaster.processMessage(msg);
        } catch(Exception e) {
            log.warning("BarChartListener::newDDFMessage() exception processing message: " + e.getMessage());
            return;
        }

        if (o == null)
            return;

        if (o instanceof Date) {
            Date d = (Date)o;
            // Example: a difference of 3 h 5 min (11,100,000 ms) rounds to 3 hours, leaving
            // 300,000 ms; -2 h 20 min rounds to -2 hours, leaving -20 min. Differences within 30
            // minutes are kept whole, so the stored offset stays within about half an hour of
            // zero.
            long diff = d.getTime() - System.currentTimeMillis();
            // Strip whole-hour differences, keeping only the remaining offset
            if (diff > 30 * 60 * 1000) {
                diff -= (int)Math.round(diff/(60d*60d*1000d)) * 60L * 60 * 1000;
            }
            else if (diff < -30 * 60 * 1000) {
                diff -= (int)Math.round(diff/(60d*60d*1000d)) * 60L * 60 * 1000;
            }
            feed.setTimeOffset(diff);
        }
        else if (o instanceof Quote)
            handleQuote((Quote)o);
        else if (o instanceof BookQuote)
            handleBookQuote((BookQuote)o);
        else
            log.warning("newDDFMessage() Unhandled object: " + o);
    }

    private void handleQuote(Quote q) {
        if (q.getFlag() == 'S' || q.getFlag() == 's') {
            return;
        }

        // Only the primary map is searched, and unsubscribed symbols are ignored. For futures, the
        // same quote is then applied to each instrument registered against this symbol in
        // relatedContracts.
        LiveTicker ticker = tickers.get(q.getSymbol());
        if (ticker == null) return;
        updateTicker(q, ticker);

        if (ticker.getInstrument().isFuture()) {
            List<MWInstrument> related = null;
            synchronized(relatedContracts) {
                // The list is fetched under the lock but iterated outside it. Lists are replaced,
                // never changed in place, so the loop sees a fixed snapshot.
                related = relatedContracts.get(q.getSymbol());
            }
            if (isEmpty(related)) return;
            for(MWInstrument ins:related)
                updateTicker(q, LiveTicker.get(ins));
        }
    }

    private void updateTicker(Quote q, LiveTicker ticker) {
        // The min tick is refreshed first so that the rounding below uses it.
        updateMinTick2(ticker, q.getBaseCode());

        try {
            MWInstrument ins = ticker.getInstrument();

            float ask = ins.round(q.getAsk());
            float bid = ins.round(q.getBid());

            // Sizes are updated only when positive and changed. Prices are updated only when the
            // instrument accepts them as valid and they differ, so unchanged fields raise no
            // update.
            if (q.getAskSize() > 0 && q.getAskSize() != ticker.getAskSize())
                ticker.update(TickType.ASK_SIZE, q.getAskSize());
            if (ins.isValueValid(ask) && ask != ticker.getAskPrice())
                ticker.update(TickType.ASK_PRICE, ask);

            if (q.getBidSize() > 0 && q.getBidSize() != ticker.getBidSize())
                ticker.update(TickType.BID_SIZE, q.getBidSize());
            if (ins.isValueValid(bid) && bid != ticker.getBidPrice())
                ticker.update(TickType.BID_PRICE, bid);

            // The combined session is preferred, then the electronic one. If both are null,
            // s.getLast throws and the catch below ends the update after the bid and ask fields.
            Session s = q.getCombinedSession();
            if (s == null)
                s = q.getElectronicSession();

            float last = ins.round(s.getLast());
            // For quotes, clamp last prices that are far outside the bid-ask spread.
            if (!q.isTick()) {
                // Example: with ask 100.00 and min tick 0.25, a quoted last above 101.25 becomes
                // 100.00; with bid 99.75, a last below 98.50 becomes 99.75. Ticks keep their last
                // price.
                if (last > ask + 5 * ins.getMinTick())
                    last = ask;
                else if (last < bid - 5 * ins.getMinTick())
                    last = bid;
            }
            if (s.getLastSize() != 0 & s.getLastSize() != ticker.getLastSize())
                ticker.update(TickType.LAST_SIZE, s.getLastSize());
            if (ins.isValueValid(last) && last != ticker.getLastPrice())
                ticker.update(TickType.LAST_PRICE, last);

            // Close falls back in order: session close, session previous, session close2, then the
            // previous session's close and close2. CLOSE is sent whenever a valid value is found,
            // even if it is unchanged.
            float close = ins.round(s.getClose());
            if (!ins.isValueValid(close))
                close = ins.round(s.getPrevious());
            if (!ins.isValueValid(close))
                close = ins.round(s.getClose2());
            if (!ins.isValueValid(close)) {
                Session prev = q.getPreviousSession();
                if (prev != null) {
                    close = ins.round(prev.getClose());
                    if (!ins.isValueValid(close))
                        close = ins.round(prev.getClose2());
                }
            }
            if (ins.isValueValid(close))
                ticker.update(TickType.CLOSE, close);

            float low, high, open;
            // Fall back to the previous session when the current one has no valid range
            Session range = s;
            // Validity is checked on the raw low and high. If either is invalid, all three values
            // come from the previous session, and nothing is updated when there is no previous
            // session.
            if (!ins.isValueValid(s.getLow()) || !ins.isValueValid(s.getHigh()))
                range = q.getPreviousSession();
            if (range != null) {
                low = ins.round(range.getLow());
                high = ins.round(range.getHigh());
                open = ins.round(range.getOpen());
                if (ins.isValueValid(low) && low != ticker.getLow())
                    ticker.update(TickType.LOW, low);
                if (ins.isValueValid(high) && high != ticker.getHigh())
                    ticker.update(TickType.HIGH, high);
                if (ins.isValueValid(open) && open != ticker.getOpen())
                    ticker.update(TickType.OPEN, open);
            }

            // Open interest is sent on any change, with no validity check.
            if (s.getOpenInterest() != ticker.getOpenInterest())
                ticker.update(TickType.OPEN_INTEREST, s.getOpenInterest());

            long ts = s.getTradeTimestamp();
            // Per-tick volume is derived before VOLUME is updated below, because it needs the old
            // day volume. Example: a stored day volume of 1,000 and a session volume of 1,250 give
            // 250. With no stored day volume yet, the last trade size is used, and a drop in
            // session volume gives a negative value that is clamped to 0.
            long vol = 0;
            if (ticker.getDayVolume() > 0)
                vol = (long)s.getVolume()-(long)ticker.getDayVolume();
            else
                vol = s.getLastSize();
            if (vol < 0) vol=0;

            // A zero or negative timestamp comes back unchanged, since it is more than 10 hours
            // behind now, so the ts > 0 checks below still detect a missing time.
            ts = normalizeTimestamp(ts);

            if (ts > 0)
                ticker.update(TickType.LAST_TIMESTAMP, ts);
            if (s.getVolume() != ticker.getDayVolume())
                ticker.update(TickType.VOLUME, s.getVolume());

            if (!ins.isValueValid(last)) return;
            // Returns the previous last price for this symbol and stores the new one, keyed by the
            // BARCHART service symbol.
            float lastValue = cacheValue(ins.getSymbol(ServiceType.BARCHART), last);
            // && binds before ||. A tick is recorded when there was volume, or when a previous
            // non-zero last exists and the price moved. After a connect clears the cache, the
            // first price records a tick only if it carries volume.
            if (vol > 0 || lastValue != 0 && lastValue != last) {
                if (ts <= 0) ts = feed.getServerTime();
                // A zero bid or ask falls back to the ticker's stored value.
                if (bid == 0) bid = ticker.getBidPrice();
                if (ask == 0) ask = ticker.getAskPrice();
                ticker.recordTick(TickFactory.createTick(last, (int)vol, bid, q.getBidSize(), ask, q.getAskSize(), ts));
            }

        } catch(Exception exc) {
            // Any exception ends this ticker's update; fields already sent stay applied.
            exc.printStackTrace();
        }
    }

    /**
     * Moves a trade time by whole hours until it lies within half an hour of now. Example: with
     * now 12:00, ts 14:10 steps to 13:10, then 12:10; ts 09:40 steps to 10:40, then 11:40. Times
     * more than 10 hours behind, including 0, are returned unchanged.
     */
    long normalizeTimestamp(long ts) {
        long now = ServiceHome.getCurrentTime();
        if (ts > now) {
            while(ts - now >= 30*60*1000L) // Subtract an hour until its reasonable
                ts -= 60*60*1000L;
        }
        else if (now - ts > 10*60*60*1000) { // More than 10 hours behind, return as is
            return ts; 
        }
        else {
            while(now - ts >= 30*60*1000L) // Add an hour until its reasonable
                ts += 60*60*1000L;
        }
        return ts;
    }

    private void handleBookQuote(BookQuote q) {
        LiveTicker ticker = tickers.get(q.getSymbol());
        if (ticker == null) return;

        // Mirrors handleQuote: the primary ticker is updated first, then each related instrument
        // of a future.
        updateBook(q, ticker);
        if (ticker.getInstrument().isFuture()) {
            List<MWInstrument> related = null;
            synchronized(relatedContracts) {
                related = relatedContracts.get(q.getSymbol());
            }
            if (isEmpty(related)) return;
            for(MWInstrument ins:related)
                updateBook(q, LiveTicker.get(ins));
        }
    }

    private void updateBook(BookQuote q, LiveTicker ticker) {
        DepthBook depth = feed.getDepthBook(ticker);

        // Each side is cleared and rebuilt from the full arrays, so a level absent from the
        // message disappears from the book. Index 0 holds prices and index 1 sizes, read at the
        // same position; entries with zero price or zero size are skipped.
        Object aData[] = q.getAskData();
        float aPrices[] = (float[])aData[0];
        int aSizes[] = (int[])aData[1];
        depth.clearAsks();
        for(int i = 0; i < aPrices.length; i++) {
            if (aPrices[i] == 0 || aSizes[i] == 0) continue;
            depth.addAsk(new BookLevel(aPrices[i], aSizes[i], true));
        }

        Object bData[] = q.getBidData();
        float bPrices[] = (float[])bData[0];
        int bSizes[] = (int[])bData[1];
        depth.clearBids();
        for(int i = 0; i < bPrices.length; i++) {
            if (bPrices[i] == 0 || bSizes[i] == 0) continue;
            depth.addBid(new BookLevel(bPrices[i], bSizes[i], false));
        }
        
        // Listeners are notified once, after both sides have been rebuilt.
        feed.notifyBookUpdate(ticker);
    }

    private String barchartSymbol(MWInstrument ins) {
        // The symbol comes from the feed's own service type. Futures with a matched suffix return
        // before the space removal, so they keep any spaces.
        String usedSymbol = ins.getSymbol(feed.getServiceType());
        if (ins.getType() == InstrumentType.FUTURE) {
            // Two-digit year suffixes 10 through 25 are reduced to their last digit. Example: a
            // suffix of 24 becomes 4. lastIndexOf finds the final occurrence, so only the year
            // suffix itself is cut. Other symbols only lose
            // their spaces.
            if (usedSymbol.endsWith("10")) return usedSymbol.substring(0, usedSymbol.lastIndexOf("10")) + "0";
            if (usedSymbol.endsWith("11")) return usedSymbol.substring(0, usedSymbol.lastIndexOf("11")) + "1";
            if (usedSymbol.endsWith("12")) return usedSymbol.substring(0, usedSymbol.lastIndexOf("12")) + "2";
            if (usedSymbol.endsWith("13")) return usedSymbol.substring(0, usedSymbol.lastIndexOf("13")) + "3";
            if (usedSymbol.endsWith("14")) return usedSymbol.substring(0, usedSymbol.lastIndexOf("14")) + "4";
            if (usedSymbol.endsWith("15")) return usedSymbol.substring(0, usedSymbol.lastIndexOf("15")) + "5";
            if (usedSymbol.endsWith("16")) return usedSymbol.substring(0, usedSymbol.lastIndexOf("16")) + "6";
            if (usedSymbol.endsWith("17")) return usedSymbol.substring(0, usedSymbol.lastIndexOf("17")) + "7";
            if (usedSymbol.endsWith("18")) return usedSymbol.substring(0, usedSymbol.lastIndexOf("18")) + "8";
            if (usedSymbol.endsWith("19")) return usedSymbol.substring(0, usedSymbol.lastIndexOf("19")) + "9";
            if (usedSymbol.endsWith("20")) return usedSymbol.substring(0, usedSymbol.lastIndexOf("20")) + "0";
            if (usedSymbol.endsWith("21")) return usedSymbol.substring(0, usedSymbol.lastIndexOf("21")) + "1";
            if (usedSymbol.endsWith("22")) return usedSymbol.substring(0, usedSymbol.lastIndexOf("22")) + "2";
            if (usedSymbol.endsWith("23")) return usedSymbol.substring(0, usedSymbol.lastIndexOf("23")) + "3";
            if (usedSymbol.endsWith("24")) return usedSymbol.substring(0, usedSymbol.lastIndexOf("24")) + "4";
            if (usedSymbol.endsWith("25")) return usedSymbol.substring(0, usedSymbol.lastIndexOf("25")) + "5";
        }
        return replace(usedSymbol, " ", "");
    }

    /**
     * Skipped for manual overrides, futures, and instruments whose own service reports connected,
     * so base codes from this feed set ticks only while that service is disconnected.
     */
    private void updateMinTick2(LiveTicker ticker, char baseCode) {
        MWInstrument ins = ticker.getInstrument();
        if (ins.isTickOverride()) return; // Manually overridden, don't change.
        if (ServiceHome.findServiceForInstrument(ins).isConnected()) return;
        if (ins.isFuture()) return;

        // An unknown base code logs a warning and keeps the default of 0.1, which is then applied.
        double minTick = .1;
        switch(baseCode) {
            case '1': minTick = .25; break; // 1/4
            case '2': minTick = .125; break; // 1/8
            case '3': minTick = .0625; break; // 1/16
            case '4': minTick = .03125; break; // 1/32
            case '5': minTick = .015625; break; // 1/64
            case '6': minTick = .0078125; break; // 1/128
            case '7': minTick = .00390625; break; // 1/256
            case '8': minTick = 1; break; // 1
            case '9': minTick = .1; break; // .1
            case 'A': minTick = .01; break; // .01
            case 'B': minTick = .001; break; // .001
            case 'C': minTick = .0001; break; // .0001
            case 'D': minTick = .00001; break; // .00001
            case 'E': minTick = .000001; break; // .000001
            case 'F': minTick = .0000001; break; // .0000001
            default:
                log.warning("updateMinTick() Unhandled Base code: " + (int)baseCode); break;
        }

        if (minTick != ins.getMinTick()) {
            // A stock already at 0.01 keeps it. Example: code 'A' on a stock at 0.05 sets 0.01,
            // while code '9' on a stock at 0.01 changes nothing. The tick is set in memory before
            // MWInstrument.update runs, so a failure there is only printed and the new value
            // stays.
            if (ins.isStock() && ins.getMinTick() == .01) return;
            ins.setMinTick(minTick);
            try {
                MWInstrument.update(ins);
            } catch(Exception e) { e.printStackTrace(); }
        }
    }

    public void attachConnection(Connection conn) {
        // The connection is stored even when nothing is subscribed, so a later restart can use it.
        // The stream starts now only if primary tickers exist.
        connection = conn;
        if (isEmpty(tickers) || conn == null) return;
        conn.startDataStream();
    }

    public void detachConnection() {
        if (connection == null) return;
        // The listener is removed before the stream stops; the connection field stays set.
        connection.removeListener(this);
        connection.stopDataStream();
    }

    private MWInstrument registerRelatedInstrument2(MWInstrument ins) {
        // Non-futures, and futures whose feed symbol does not end in "*0" or "Y00", resolve to
        // themselves. Otherwise the nearest contract of the same underlying is returned, and the
        // original instrument is registered under that contract's symbol. Without a nearest
        // contract, the instrument is used as it is.
        String usedSymbol = barchartSymbol(ins);
        if (!ins.isFuture()) return ins;
        if (!usedSymbol.endsWith("*0") && !usedSymbol.endsWith("Y00")) return ins;
        MWInstrument frontIns = MWInstrument.findNearestContract(ins.getUnderlying());
        if (frontIns == null) {
            log.warning("BarChartListener::registerRelatedInstrument() front contract not found for underlying: " + ins.getUnderlying() + " symbol: " + usedSymbol);
            return ins;
        }
        String frontSymbol = barchartSymbol(frontIns);
        synchronized(relatedContracts) {
            List<MWInstrument> list = relatedContracts.get(frontSymbol);
            if (list == null) list = new ArrayList<MWInstrument>();
            else list = new ArrayList<MWInstrument>(list); // Copy on write
            // Duplicates are skipped, so an instrument registered twice still receives each update
            // once.
            if (!list.contains(ins)) list.add(ins);
            relatedContracts.put(frontSymbol, list);
        }
        return frontIns;
    }

    // returns base symbol if this was the last related contract, otherwise null
    private String removeRelatedInstrument2(MWInstrument ins) {
        // Non-futures always return their symbol and are dropped from the map. For "*0" or "Y00"
        // futures, the nearest contract is looked up again to find the shared list. A dated future
        // uses its own symbol, whose list holds the continuous instruments mapped onto it.
        String usedSymbol = barchartSymbol(ins);
        if (!ins.isFuture()) return usedSymbol;
        MWInstrument frontIns = null;
        if (usedSymbol.endsWith("*0") || usedSymbol.endsWith("Y00")) {
            frontIns = MWInstrument.findNearestContract(ins.getUnderlying());
            if (frontIns == null) {
                log.warning("BarChartListener::removeRelatedInstrument() front contract not found for underlying: " + ins.getUnderlying() + " symbol: " + usedSymbol);
            }
            else usedSymbol = barchartSymbol(frontIns);
        }
        synchronized(relatedContracts) {
            List<MWInstrument> list = relatedContracts.get(usedSymbol);
            if (list == null) list = new ArrayList<MWInstrument>();
            else list = new ArrayList<MWInstrument>(list); // Copy on write
            list.remove(ins);
            // The list is stored back even when empty. A non-empty list means another related
            // instrument still needs the symbol.
            relatedContracts.put(usedSymbol, list);
            if (!isEmpty(list)) return null;
        }
        // The front contract stays subscribed while its own LiveTicker has listeners.
        if (frontIns != null && LiveTicker.get(frontIns).hasListeners())
            return null;

        return usedSymbol;
    }

    /**
     * The stored ticker belongs to the resolved instrument, so a continuous future is kept under
     * its nearest contract's symbol. Adding to the map does not start the stream.
     */
    public void subscribe(List<LiveTicker> tickers) {
        for(LiveTicker ticker:tickers) {
            if (ticker == null) continue;
            MWInstrument ins = registerRelatedInstrument2(ticker.getInstrument());
            // A null instrument returns and stops the remaining tickers in the list; an
            // already-subscribed symbol is skipped.
            if (ins == null) return;
            String symbol = barchartSymbol(ins);
            if (this.tickers.containsKey(symbol))
                continue;
            this.tickers.put(symbol, LiveTicker.get(ins));
        }
    }

    public void unsubscribe(List<LiveTicker> tickers) {
        for(LiveTicker ticker:tickers) {
            if (ticker == null) continue;
            // A null or empty result means the feed symbol is still in use.
            String symbol = removeRelatedInstrument2(ticker.getInstrument());
            // A symbol still in use by related contracts
            // is skipped.
            if (isNullOrEmpty(symbol)) continue;
            this.tickers.remove(symbol);
        }
    }

    public void subscribeBackup(List<LiveTicker> tickers) {
        for(LiveTicker ticker:tickers) {
            // Resolution matches subscribe and shares relatedContracts with it, so an instrument
            // appears at most once in a related list whichever map registered it.
            MWInstrument ins = registerRelatedInstrument2(ticker.getInstrument());
            String symbol = barchartSymbol(ins);
            if (this.backupTickers.containsKey(symbol))
                continue;
            this.backupTickers.put(symbol, LiveTicker.get(ins));
        }
    }

    public void unsubscribeBackup(List<LiveTicker> tickers) {
        for(LiveTicker ticker:tickers) {
            String symbol = removeRelatedInstrument2(ticker.getInstrument());
            if (isNullOrEmpty(symbol)) continue;
            this.backupTickers.remove(symbol);
        }
    }

    /**
     * Runs only with a connection, a live feed and at least one symbol in either map.
     * restartingStream is set before scheduling, so connection events are ignored until the task
     * ends; the finally block clears the flag even if the start throws or the task returns early.
     */
    void updateDataStream2() {
        if (connection == null || feed.isShutdown()) return;
        if (isEmpty(tickers) && isEmpty(backupTickers))
            return;
        restartingStream = true;
        CommonContext.addTask(() -> {
            try {
                Connection conn = connection;
                if (conn == null || !restartingStream || feed.isShutdown()) return;
                log.info("updateDataStream() Restarting data stream...");
                synchronized(this) {
                    conn.startDataStream();
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                restartingStream = false;
            }
        });
    }

    /**
     * Example: with 101.5 cached, passing 101.75 returns 101.5 and stores 101.75. A zero last
     * price is never stored, so the cache keeps the last non-zero value.
     */
    float cacheValue(String symbol, float lastValue) {
        float ret = 0;
        synchronized(valueCache) {
            ret = CollectionUtil.toFloat(valueCache.get(symbol));
            if (lastValue != 0) valueCache.put(symbol, lastValue);
        }
        return ret;
    }

    /**
     * Last non-zero price per BARCHART symbol, guarded by synchronizing on the map itself and
     * cleared on each connect.
     */
    private Map valueCache = new HashMap();
    /**
     * Set from scheduling a restart until that task finishes.
     */
    private boolean restartingStream = false;
    private Connection connection;
    /**
     * Turns each raw message into the object that newDDFMessage dispatches on.
     */
    private DataMaster dataMaster = new DataMaster();
    private ChartFeed feed;
    /**
     * Primary subscriptions, from feed symbol to ticker; quote and book lookups use only this map.
     */
    private Map<String, LiveTicker> tickers = Collections.synchronizedMap(new HashMap<String, LiveTicker>());
    /**
     * Backup subscriptions, read by getWatchList and updateDataStream2 but not by quote or book
     * handling.
     */
    private Map<String, LiveTicker> backupTickers = Collections.synchronizedMap(new HashMap<String, LiveTicker>());
    /**
     * Maps a nearest-contract feed symbol to the continuous futures fed from it; lists are
     * replaced whenever they change.
     */
    private Map<String, List<MWInstrument>> relatedContracts = Collections.synchronizedMap(new HashMap<String, List<MWInstrument>>());

}
