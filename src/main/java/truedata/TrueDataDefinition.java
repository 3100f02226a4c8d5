package truedata;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.service.ServiceDefinition;

/**
 * TrueData's definition: a data feed (service type TRUEDATA) for the Indian exchanges, reached after a login,
 * with quotes polled from its feed and tick, minute and daily history; it does not trade. Its instruments are
 * those of its two master files (stocks, indexes, futures and their continuous series, and options), which
 * the service downloads and searches itself.
 */
public class TrueDataDefinition extends ServiceDefinition {

  public TrueDataDefinition() {
    super(Enums.ServiceType.TRUEDATA, "TrueData", "TrueData", null, null, null, false);
  }

  @Override
  public Enums.InstrumentType[] getInstrumentTypes() {
    return new Enums.InstrumentType[] { Enums.InstrumentType.STOCK, Enums.InstrumentType.INDEX, Enums.InstrumentType.FUTURE,
        Enums.InstrumentType.OPTION, Enums.InstrumentType.INDEX_OPTION, Enums.InstrumentType.CURRENCY_OPTION };
  }
}
