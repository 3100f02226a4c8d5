package app.selsarix;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;

/** The ticker a study reads its instrument's prices from (the chart's, or one of its own). */
public class InstrumentHolder
{
  private Ticker ticker;

  public InstrumentHolder(Ticker ticker) { this.ticker = ticker; }

  public Ticker getTicker() { return ticker; }
  public MWInstrument getInstrument() { return ticker == null ? null : ticker.getInstrument(); }

  /** Lets go of the ticker (the owner destroys it, when it made it). */
  public void destroy() { ticker = null; }
}
