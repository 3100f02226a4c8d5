package app.ralnobex;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.service.TickType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the streaming quote readers of the service: its level 1 tickers, less those it is not
 * entitled to, split over readers of at most 46 symbols each (the most one stream's URL lists), and
 * puts each quote a reader reads on its ticker, with the trade of a quote whose day volume changed.
 */
public class QuoteManager {

   static final int TICKERS_PER_READER = 46;

   QuoteManager(RalnoBexService service) {
      this.service = service;
   }

   RalnoBexService getService() {
      return service;
   }

   boolean isExcluded(LiveTicker ticker) {
      return excluded.contains(ticker);
   }

   /** The ticker gets no more quotes: the server refused it. */
   void removeTicker(LiveTicker ticker) {
      excluded.add(ticker);
   }

   void markNotEntitled(LiveTicker ticker) {
      removeTicker(ticker);
   }

   /** Starts a new reader for the tickers in place of one that ended. */
   void restart(QuoteReader reader, List tickers) {
      reader.cancel();
      synchronized (readers) {
         readers.remove(reader);
         if (!running || !service.isConnected2()) return;
         QuoteReader next = new QuoteReader(this, tickers);
         if (next.getTickers().isEmpty()) return;
         readers.add(next);
         next.start3();
      }
   }

   /** Streams the quotes of the service's level 1 tickers, anew (after a login or a token refresh). */
   void start() {
      synchronized (readers) {
         running = true;
         cancelReaders();
         volumes.clear();
         if (!service.isConnected2()) return;
         List<LiveTicker> tickers = new ArrayList<LiveTicker>();
         for (LiveTicker ticker : service.getLevel1Tickers()) {
            if (!isExcluded(ticker)) tickers.add(ticker);
         }
         for (int i = 0; i < tickers.size(); i += TICKERS_PER_READER) {
            QuoteReader reader = new QuoteReader(this, tickers.subList(i, Math.min(tickers.size(), i + TICKERS_PER_READER)));
            readers.add(reader);
            reader.start3();
         }
      }
   }

   void stop() {
      synchronized (readers) {
         running = false;
         cancelReaders();
      }
   }

   /** The level 1 tickers changed: the readers stream the new set. */
   void update(List added, List removed) {
      if (running) start();
   }

   private void cancelReaders() {
      for (QuoteReader reader : readers) reader.cancel();
      readers.clear();
   }

   void onQuote(QuoteData quote) {
      LiveTicker ticker = quote.ticker;
      // a quote whose day volume grew since the stream's last one is a trade of the difference at its last price; one
      // whose day volume fell starts a new day, its day volume that day's trades so far
      Integer before = quote.volume == 0 ? null : volumes.put(ticker, quote.volume);
      if (quote.bid != 0) ticker.update(TickType.BID_PRICE, quote.bid);
      if (quote.bidSize != 0) ticker.update(TickType.BID_SIZE, quote.bidSize);
      if (quote.ask != 0) ticker.update(TickType.ASK_PRICE, quote.ask);
      if (quote.askSize != 0) ticker.update(TickType.ASK_SIZE, quote.askSize);
      if (quote.open != 0) ticker.update(TickType.OPEN, quote.open);
      if (quote.high != 0) ticker.update(TickType.HIGH, quote.high);
      if (quote.low != 0) ticker.update(TickType.LOW, quote.low);
      if (quote.previousClose != 0) ticker.update(TickType.CLOSE, quote.previousClose);
      if (quote.volume != 0) ticker.update(TickType.VOLUME, (long)quote.volume);
      if (quote.previousVolume != 0) ticker.update(TickType.YESTERDAY_VOLUME, (long)quote.previousVolume);
      if (quote.last != 0) ticker.update(TickType.LAST_PRICE, quote.last);
      if (before != null && quote.volume != before && quote.last != 0)
         ticker.recordTick(TickFactory.createTick(quote.last, quote.volume > before ? quote.volume - before : quote.volume, quote.bid, quote.bidSize, quote.ask, quote.askSize, service.getAdjustedTime()));
   }

   private final RalnoBexService service;
   private final List<QuoteReader> readers = new ArrayList<QuoteReader>();
   /** The day volume of each ticker's last streamed quote. */
   private final Map<LiveTicker, Integer> volumes = new ConcurrentHashMap<LiveTicker, Integer>();
   private final Set<LiveTicker> excluded = Collections.synchronizedSet(new HashSet<LiveTicker>());
   private boolean running = false;
}
