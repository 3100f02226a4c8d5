package app.ralnobex;

import com.melsanex.platform.databean.LiveTicker;

/**
 * One quote of the streaming feed for a ticker: the prices and sizes a line carried, 0 for a field
 * the line left out.
 */
public class QuoteData {
   LiveTicker ticker;
   float last;
   float ask;
   int askSize;
   float bid;
   int bidSize;
   float previousClose;
   float open;
   float high;
   float low;
   int volume;
   int previousVolume;
}
