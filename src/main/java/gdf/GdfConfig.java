package gdf;

import com.melsanex.common.NameValuePair;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.service.ServiceDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Global Data Feeds' definition: a market data feed (no trading) of the Indian exchanges' stocks,
 * indices, futures and options, reached over a websocket after a login; its instruments are found
 * by the server's search, on the exchanges the service searches when none is chosen, or on any the
 * server lists.
 */
public class GdfConfig extends ServiceDefinition {

  public GdfConfig() {
    super(Enums.ServiceType.GLOBAL_DATA_FEEDS, "GDF", "Global Data Feeds", null, null, null, false);
  }

  @Override
  public Enums.InstrumentType[] getInstrumentTypes() {
    return new Enums.InstrumentType[] { Enums.InstrumentType.STOCK, Enums.InstrumentType.INDEX, Enums.InstrumentType.FUTURE,
        Enums.InstrumentType.OPTION };
  }

  @Override
  public List getExchanges() {
    List list = new ArrayList();
    list.add(new NameValuePair("NSE", "National Stock Exchange"));
    list.add(new NameValuePair("NSE_IDX", "NSE indices"));
    list.add(new NameValuePair("CDS", "NSE currency derivatives"));
    list.add(new NameValuePair("NFO", "NSE futures and options"));
    list.add(new NameValuePair("MCX", "Multi Commodity Exchange"));
    return list;
  }
}
