/*
 * Builds one streaming URL from up to 46 non-excluded tickers and reads its newline-separated JSON
 * objects. Each object is matched to a ticker by SymbolRoot or Symbol, turned into a QuoteData,
 * and passed to manager.onQuote. start3 runs the read on a new thread; the running flag and
 * syncLock keep two reads from overlapping. cancel sets a flag that every stage checks, interrupts
 * the thread and disconnects. Bursts, entitlement errors and too many bad lines hand a restart to
 * the manager, while stream failures restart this reader with growing delays.
 */
package app.ralnobex;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.LiveTicker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Streams quote snapshots for a fixed set of tickers over one HTTP connection, keyed by their
 * RalnoBex symbol, and passes each parsed quote to the manager.
 */
public class QuoteReader {

   QuoteReader(QuoteManager manager, List tickers) {
      this.manager = manager;
      // Keyed by the TRADE_STATION symbol in insertion order; a later ticker with the same symbol
      // replaces the earlier one.
      for(LiveTicker ticker : (List<LiveTicker>)tickers) {
         if (manager.isExcluded(ticker)) continue;
         this.tickers.put(ticker.getSymbol(ServiceType.TRADE_STATION), ticker);
      }
   }
   
   List getTickers() {
      // Returns a new list, so callers changing it do not touch the map.
      return new ArrayList(tickers.values());
   }

   /**
    * Reading runs on a new thread; when a previous read is still running it waits for that read's
    * notify until it stops running and gives up if it is still running afterwards.
    */
   void start3() {
      new Thread(() -> {
         if (running) {
            try {
               CollectionUtil.logger.warning("QuoteReader::readQuotes() already running, waiting for thread to finish..."); //##NLS##
               synchronized (syncLock) {
                  while (running) syncLock.wait();
               }
            }
            catch (Exception ex) {
               ex.printStackTrace();
            }
         }
         if (running) {
            CollectionUtil.logger.severe("QuoteReader::readQuotes() still running!"); //##NLS##
            return;
         }
         // Stored so that cancel can interrupt this read.
         thread = Thread.currentThread();
         running = true;
         try {
            readQuotes2();
         }
         catch (Exception e) {
            if (!cancelled) e.printStackTrace();
         }
         finally {
            // Cleared before notifying so the waiting loop sees false and can proceed.
            running = false;
            synchronized (syncLock) {
               syncLock.notify();
            }
         }
      }).start();
   }

   void cancel() {
      cancelled = true;
      if (thread != null) {
         try {
            thread.interrupt();
         }
         catch (Exception ex) {
            ex.printStackTrace();
         }
      }
      if (connection != null) {
         HttpURLConnection conn = connection;
         // The disconnect is handed to CommonContext.addTask instead of being run inline by the
         // caller.
         CommonContext.addTask(() -> {
            conn.disconnect();
         });
      }
      connection = null;
      // Resetting the error state means a later failure starts the backoff from its first step
      // again. cancelled itself is never set back to false here.
      errorCount = 0;
      lastErrorTime = System.currentTimeMillis();
   }

   private void readQuotes2() throws IOException, InterruptedException {
      // With no tickers there is nothing to request, and the method returns without opening a
      // connection.
      if (CollectionUtil.isEmpty(tickers)) return;
      if (connection != null) {
         connection.disconnect();
         connection = null;
      }
      String url = manager.getService().getBaseUrl() + "stream/quote/snapshots/";
      boolean first = true;
      int count = 0;
      // Iterates over a copy of the values. With tickers "A" and "B" the URL ends in
      // "snapshots/A,B".
      for(LiveTicker ticker : new ArrayList<LiveTicker>(tickers.values())) {
         if (manager.isExcluded(ticker)) continue;
         if (first) {
            first = false;
         }
         else {
            url += ",";
         }
         url += RalnoBexService.urlEncode(ticker.getSymbol(ServiceType.TRADE_STATION));
         count++;
         // count is raised after each symbol is appended, so the loop stops once 46 symbols are in
         // the URL.
         if (count > 45) break;
      }
      CollectionUtil.logger.info(url);
      URL pr = new URL(url);
      // cancel may run at any moment, so each setup step checks the flag first.
      if (cancelled) return;
      connection = (HttpURLConnection)pr.openConnection();
      if (cancelled) return;
      // A stream silent for 180000 ms (three minutes) throws, and the catch below handles it.
      connection.setReadTimeout(180000);
      if (cancelled) return;
      connection.setRequestMethod("GET");
      Map hdrs = manager.getService().getHeaders();
      for (String key : (Set<String>)hdrs.keySet()) {
         if (cancelled) return;
         connection.setRequestProperty(key, (String)hdrs.get(key));
      }
      if (cancelled) return;
      int responseCode = connection.getResponseCode();
      if (responseCode != 200) {
         CollectionUtil.logger.warning("QuoteReader::readQuotes() unable to request quotes.  Response code: " + responseCode + " url: " + url); //##NLS##
         // A non-200 reply sets cancelled, which is never cleared, so this reader makes no further
         // requests.
         cancelled = true;
      }
      if (cancelled) return;
      // cancel may have cleared the connection while the response code was being read.
      if (connection == null) return;
      InputStream is = (InputStream)connection.getContent();
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      String line = reader.readLine();
      int errors = 0;
      int restartCounter = 0;
      long time = System.currentTimeMillis();
      try {
         while (line != null && !cancelled) {
            // Guards against bursts. If the 1001st line, blank lines included, arrives within 5000
            // ms of the window start, the manager restarts the reader. Otherwise the window and
            // counter reset.
            if (++restartCounter > 1000) {
               if (System.currentTimeMillis() - time < 5000) {
                  CollectionUtil.logger.warning("QuoteReader::readQuotes() too many quotes (" + restartCounter + ") restarting..."); //##NLS##
                  manager.restart(this, getTickers());
                  break;
               }
               time = System.currentTimeMillis();
               restartCounter = 0;
            }
            if (CollectionUtil.isBlank(line.trim())) {
               line = reader.readLine();
               continue;
            }
            try {
               JSONObject q = new JSONObject(line);
               // Looks the ticker up by normalized SymbolRoot first, then by raw Symbol.
               String symRoot = null;
               if (!q.isNull("SymbolRoot")) {
                  symRoot = q.str("SymbolRoot");
               }
               else if (!q.isNull("Symbol")) {
                  symRoot = q.str("Symbol"); 
               }
               String symbol = CollectionUtil.normalizeSymbol(symRoot);
                        
               LiveTicker ticker = (LiveTicker)tickers.get(symbol);
               if (ticker == null) {
                  if (!q.isNull("Symbol")) {
                     symbol = q.str("Symbol");
                     ticker = (LiveTicker)tickers.get(symbol);
                  }
                  if (ticker == null) {
                     // Each unknown symbol is logged and counted only once. The continue and break
                     // here still pass through the finally that reads the next line.
                     if (!unknownSymbols.contains(symbol)) {
                        CollectionUtil.logger.warning("QuoteReader::readQuotes() ticker not found: " + symbol + " " + line); //##NLS##
                        unknownSymbols.add(symbol);
                        errors++;
                     }
                     if (errors > 20) {
                        break;
                     }
                     continue;
                  }
               }
               // Apart from a not-entitled error, which drops the ticker and restarts with the
               // rest, an Error line is skipped.
               if (!q.isNull("Error")) {
                  String errFid = q.str("Error");
                  // The check uses >= 0, so "NOT ENTITLED" anywhere in the message is matched.
                  if (errFid.indexOf("NOT ENTITLED") >= 0) {
                     CollectionUtil.logger.warning("QuoteReader::readQuotes() not entitled to symbol: " + symbol + " restarting"); //##NLS##
                     manager.removeTicker(ticker);
                     manager.restart(this, getTickers());
                     break;
                  }
                  continue;
               }       
               // Fields absent or null stay at their QuoteData defaults. Prices are cast to float
               // and rounded by the ticker.
               QuoteData quote = new QuoteData();
               quote.ticker = ticker;
               if (!q.isNull("Last")) quote.last = ticker.round((float)q.getDouble("Last")); //##NLS##
               if (!q.isNull("Ask")) quote.ask = ticker.round((float)q.getDouble("Ask")); //##NLS##
               if (!q.isNull("AskSize")) quote.askSize = q.getInt("AskSize"); //##NLS##
               if (!q.isNull("Bid")) quote.bid = ticker.round((float)q.getDouble("Bid")); //##NLS##
               if (!q.isNull("BidSize")) quote.bidSize = q.getInt("BidSize"); //##NLS##
               if (!q.isNull("PreviousClose")) quote.previousClose = ticker.round((float)q.getDouble("PreviousClose")); //##NLS##
               if (!q.isNull("Open")) quote.open = ticker.round((float)q.getDouble("Open")); //##NLS##
               if (!q.isNull("High")) quote.high = ticker.round((float)q.getDouble("High")); //##NLS##
               if (!q.isNull("Low")) quote.low = ticker.round((float)q.getDouble("Low")); //##NLS##
               if (!q.isNull("Volume")) quote.volume = q.getInt("Volume"); //##NLS##
               if (!q.isNull("PreviousVolume")) quote.previousVolume = q.getInt("PreviousVolume"); //##NLS##
               manager.onQuote(quote);
            }
            catch (Exception e) {
               CollectionUtil.logger.severe("QuoteReader::readQuotes() " + line); //##NLS##
               CollectionUtil.logger.severe(e.getMessage()); //##NLS##
               // Unparseable lines count toward the same limit of 20 as unknown symbols.
               errors++;
            }
            finally {
               line = reader.readLine();
            }
            if (errors > 20) {
               break;
            }
         }
         if (errors > 20) {
            CollectionUtil.logger.warning("QuoteReader::readQuotes() too many errors restarting"); //##NLS##
            // The restart reuses this reader's current tickers and is handed to
            // CommonContext.putCached.
            CommonContext.putCached(() -> manager.restart(QuoteReader.this, getTickers()), 10000);
         }
      }
      catch (Exception ex2) {
         // Failures caused by cancel, such as an interrupted read, are ignored.
         if (cancelled) return;
         CollectionUtil.logger.warning("QuoteReader::readQuotes() error reading quotes: " + ex2.getMessage()); //##NLS##
         long now = System.currentTimeMillis();
         // errorCount resets when the last error was over 600000 ms ago. The first error restarts
         // at once, the second waits 10000 ms, the third 15000 and the fifth 25000; a sixth within
         // the window only logs.
         if (now - lastErrorTime > 600000) {
            errorCount = 0;
         }
         errorCount++;
         if (errorCount > 5) {
            CollectionUtil.logger.warning("QuoteReader::readQuotes() error limit reached!"); //##NLS##
         }
         else {
            if (errorCount >= 2) {
               long waitTime = 5000*errorCount;
               CollectionUtil.logger.warning("QuoteReader::readQuotes() waiting " + waitTime + " ms before restarting"); //##NLS##
               Thread.sleep(waitTime);
            }
            lastErrorTime = System.currentTimeMillis();
            // running is still true here, so the new thread waits for this thread's finally to
            // notify before it starts reading.
            start3();
         }
      }
      finally {
         CollectionUtil.logger.info("QuoteReader::Exiting LOOP: " + url); //##NLS##
      }
   }
   
   /**
    * Never cleared by this class, so a symbol already reported is not counted again after a
    * restart.
    */
   private Set unknownSymbols = Collections.synchronizedSet(new HashSet());
   private Map tickers = Collections.synchronizedMap(new LinkedHashMap());
   private HttpURLConnection connection;
   private QuoteManager manager;
   private boolean cancelled = false;
   private boolean running = false;
   /**
    * A new String object, so no other code holds this monitor.
    */
   private Object syncLock = new String("START_SYNC:" + System.currentTimeMillis());
   private int errorCount = 0;
   private long lastErrorTime = System.currentTimeMillis();
   private Thread thread;
}
