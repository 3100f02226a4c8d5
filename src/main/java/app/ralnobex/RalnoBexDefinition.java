package app.ralnobex;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.NameValuePair;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.ServiceDefinition;
import com.melsanex.platform.service.ServiceHome;

import java.util.ArrayList;
import java.util.List;

/**
 * RalnoBex's definition: a broker (service type TRADE_STATION, as its quote reader names it) that
 * looks up stocks, options, futures, indices and currencies, serves quotes and bar history and
 * trades, after an OAuth login in the browser. Its servers are the API's base URLs: the server of
 * its connection (the server setting, server.TRADE_STATION) when it has one, then the live and the
 * simulation API.
 */
public class RalnoBexDefinition extends ServiceDefinition {

  public RalnoBexDefinition() {
    super(Enums.ServiceType.TRADE_STATION, "RalnoBex", "RalnoBex", null, null, null, false);
  }

  @Override
  public Enums.InstrumentType[] getInstrumentTypes() {
    return new Enums.InstrumentType[] { Enums.InstrumentType.STOCK, Enums.InstrumentType.OPTION, Enums.InstrumentType.FUTURE,
        Enums.InstrumentType.FUTURE_OPTION, Enums.InstrumentType.INDEX, Enums.InstrumentType.CASH };
  }

  @Override
  public boolean supportsTrading() {
    return true;
  }

  @Override
  public boolean supportsStreaming() {
    return true;
  }

  @Override
  public Enums.OrderType[] getOrderTypes() {
    return new Enums.OrderType[] { Enums.OrderType.MKT, Enums.OrderType.LMT, Enums.OrderType.STP, Enums.OrderType.STPLMT,
        Enums.OrderType.TRAIL, Enums.OrderType.TRAILLMT };
  }

  @Override
  public List getServers() {
    List list = new ArrayList();
    for (ServiceConnection cs : ServiceHome.getServices()) {
      String server = cs.getConnection().getServer();
      if (cs.getDefinition() == this && !CollectionUtil.isBlank(server)) list.add(new NameValuePair(server, server));
    }
    list.add(new NameValuePair("Live", RalnoBexService.LIVE_API_URL));
    list.add(new NameValuePair("Simulation", RalnoBexService.SIM_API_URL));
    return list;
  }
}
