package gdf;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.service.MarketSession;

/**
 * Global Data Feeds' definition: a market data feed (no trading) of the Indian exchanges' stocks,
 * indices, futures and options, reached over a websocket after a login; its instruments are found
 * by the server's search.
 */
public class GdfConfig extends MarketSession {

  public GdfConfig() {
    super(Enums.ServiceType.GLOBAL_DATA_FEEDS, "GDF", "Global Data Feeds", null, null, null, false);
  }

  @Override
  public Enums.InstrumentType[] getInstrumentTypes() {
    return new Enums.InstrumentType[] { Enums.InstrumentType.STOCK, Enums.InstrumentType.INDEX, Enums.InstrumentType.FUTURE,
        Enums.InstrumentType.OPTION };
  }
}
