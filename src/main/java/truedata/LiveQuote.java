package truedata;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.Quote;

/**
 * What one line of TrueData's feed tells of an instrument: a trade (T, or an index's price), the bid and ask
 * (B), the day's open, high, low, previous close or net change. The service posts it to the instrument's
 * ticker unless the line set nothing.
 */
class LiveQuote extends Quote {
  /** The day's change, as the feed gives it. */
  float netChange;
  /** A trade of the polled feed, not a snapshot's last one: the ticker records it as a tick. */
  boolean live;

  LiveQuote(MWInstrument instrument) {
    super(instrument);
  }

  @Override
  public boolean isTrade() {
    return live || super.isTrade();
  }

  /** The line set none of the quote's fields. */
  boolean isEmpty() {
    return time == 0 && price == 0 && size == 0 && volume == 0 && openInterest == 0 && bid == 0 && bidSize == 0 && ask == 0
        && askSize == 0 && open == 0 && high == 0 && low == 0 && close == 0 && netChange == 0;
  }
}
