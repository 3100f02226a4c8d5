package cityindex;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.service.InstrumentDef;
import com.melsanex.platform.service.ServiceDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * City Index's definition: a forex broker (service type FOREX) that streams prices, serves bar and tick
 * history and trades, after a login. Its markets are the forex pairs below, each with the market id the
 * trading API knows it by as its service id (the connector finds a market's bars, prices and orders by it).
 */
public class CityIndexDefinition extends ServiceDefinition {

  public CityIndexDefinition() {
    super(Enums.ServiceType.FOREX, "CityIndex", "City Index", null, null, null, false);
  }

  @Override
  public Enums.InstrumentType[] getInstrumentTypes() {
    return new Enums.InstrumentType[] { Enums.InstrumentType.CASH };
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
    return new Enums.OrderType[] { Enums.OrderType.MKT, Enums.OrderType.LMT, Enums.OrderType.STP, Enums.OrderType.TRAIL };
  }

  @Override
  public List<Enums.TIF> getTifs(Object account, Enums.OrderType type) {
    var list = super.getTifs(account, type);
    list.add(Enums.TIF.GTD);
    return list;
  }

  @Override
  public List getDefaultInstruments() {
    List list = new ArrayList();
    list.add(market("EUR/USD", "Euro / US Dollar", .00001, .0001, 0, "400000001"));
    list.add(market("GBP/USD", "British Pound / US Dollar", .00001, .0001, 0, "400000002"));
    list.add(market("USD/JPY", "US Dollar / Japanese Yen", .001, .01, 100, "400000003"));
    list.add(market("USD/CHF", "US Dollar / Swiss Franc", .00001, .0001, 0, "400000004"));
    list.add(market("AUD/USD", "Australian Dollar / US Dollar", .00001, .0001, 0, "400000005"));
    list.add(market("USD/CAD", "US Dollar / Canadian Dollar", .00001, .0001, 0, "400000006"));
    list.add(market("NZD/USD", "New Zealand Dollar / US Dollar", .00001, .0001, 0, "400000007"));
    list.add(market("EUR/GBP", "Euro / British Pound", .00001, .0001, 0, "400000008"));
    list.add(market("EUR/JPY", "Euro / Japanese Yen", .001, .01, 100, "400000009"));
    list.add(market("GBP/JPY", "British Pound / Japanese Yen", .001, .01, 100, "400000010"));
    list.addAll(getCommonInstruments());
    list.addAll(getExtraInstruments());
    list.addAll(getCustomInstruments());
    return list;
  }

  private InstrumentDef market(String symbol, String title, double minTick, double pipSize, double plDivisor, String marketId) {
    var def = plDivisor > 0 ? createForex(symbol, title, "GAIN", minTick, pipSize, plDivisor) : createForex(symbol, title, "GAIN", minTick, pipSize);
    def.setServiceId(marketId);
    return def;
  }
}
