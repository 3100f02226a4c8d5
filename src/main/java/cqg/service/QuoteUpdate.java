package cqg.service;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.BrokerService;
import com.melsanex.platform.service.Quote;

/**
 * The quotes of one real-time market data message that belong together: a trade, the best bid and
 * ask, the depth levels on each side and, from a snapshot, the day's values. Sizes are kept as the
 * server's volumes; volume is the trade's and dayVolume the day's.
 */
class QuoteUpdate extends Quote {
  float bidSize;
  float askSize;
  float prevClose;
  float dayVolume;
  float[] askDepthPrices;
  float[] askDepthSizes;
  int askDepthCount;
  float[] bidDepthPrices;
  float[] bidDepthSizes;
  int bidDepthCount;

  QuoteUpdate(MWInstrument instrument) {
    super(instrument);
  }

  boolean isEmpty() {
    return price == 0 && bidPrice == 0 && askPrice == 0 && bidSize == 0 && askSize == 0 && askDepthCount == 0 && bidDepthCount == 0;
  }

  /**
   * Applies the level 1 fields to the ticker (the previous close as its close, the day's volume as its
   * volume), then the depth levels, if any, to its book.
   */
  @Override
  public void consume(LiveTicker ticker, BrokerService service) {
    super.bidSize = Math.round(bidSize);
    super.askSize = Math.round(askSize);
    close = prevClose;
    volume = (long)dayVolume;
    super.consume(ticker, service);
    if (askDepthCount == 0 && bidDepthCount == 0)
      return;
    askPrices = askDepthPrices;
    askSizes = askDepthSizes;
    askCount = askDepthCount;
    bidPrices = bidDepthPrices;
    bidSizes = bidDepthSizes;
    bidCount = bidDepthCount;
    service.updateBook2(this, ticker);
  }
}
