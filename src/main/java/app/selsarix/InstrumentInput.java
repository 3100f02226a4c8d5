package app.selsarix;

import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.Instrument;

/**
 * A bar input of another instrument, as a key of a data series: averages and other functions of
 * the series read this input of that instrument's bars.
 */
public class InstrumentInput
{
  private final BarInput key;
  private final Instrument instrument;

  public InstrumentInput(BarInput key, Instrument instrument)
  {
    this.key = key;
    this.instrument = instrument;
  }

  public BarInput getKey() { return key; }
  public Instrument getInstrument() { return instrument; }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof InstrumentInput)) return false;
    InstrumentInput p = (InstrumentInput)o;
    return key == p.key && java.util.Objects.equals(instrument, p.instrument);
  }

  @Override
  public int hashCode() { return java.util.Objects.hash(key, instrument); }

  @Override
  public String toString() { return key + "@" + (instrument == null ? "" : instrument.getSymbol()); }
}
