package app.oec;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.service.ServiceDefinition;

import java.util.List;

/**
 * The OEC service's definition: a broker that trades and serves quotes, depth and history for the
 * contract types its server looks up, asking for a login. Its order types and times in force are
 * those OECService writes order lines for.
 */
public class OECDefinition extends ServiceDefinition {

  public OECDefinition() {
    super(ServiceType.OEC, "OEC", "OEC", "HELP_OEC", null, null, false);
  }

  @Override
  public boolean supportsTrading() {
    return true;
  }

  @Override
  public InstrumentType[] getInstrumentTypes() {
    return new InstrumentType[] { InstrumentType.FUTURE, InstrumentType.FUTURE_OPTION, InstrumentType.CASH,
        InstrumentType.STOCK, InstrumentType.OPTION, InstrumentType.SPREAD };
  }

  @Override
  public OrderType[] getOrderTypes() {
    return new OrderType[] { OrderType.MKT, OrderType.LMT, OrderType.STP, OrderType.STPLMT, OrderType.MIT,
        OrderType.MKTLMT, OrderType.MKTOPEN, OrderType.MKTCLS, OrderType.MKTPITOPEN, OrderType.MKTPITCLS,
        OrderType.TRAIL, OrderType.ICEBERG };
  }

  @Override
  public List<TIF> getTifs(Object account, OrderType type) {
    List<TIF> list = super.getTifs(account, type);
    list.add(TIF.FOK);
    list.add(TIF.IOC);
    return list;
  }
}
