package app.tda;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.service.ServiceDefinition;

/**
 * The TD Ameritrade service's definition: US stocks, indexes, options, funds and bonds, quotes,
 * depth and news over its streamer, and trading with the order types TDAService sends, after a
 * login with the user's name and password.
 */
public class TdaServiceInfo extends ServiceDefinition {

    public TdaServiceInfo() {
        super(ServiceType.TDA, "TDA", "TD Ameritrade", null, null, null, false);
    }

    @Override
    public InstrumentType[] getInstrumentTypes() {
        return new InstrumentType[] { InstrumentType.STOCK, InstrumentType.INDEX, InstrumentType.OPTION,
            InstrumentType.MUTUAL_FUND, InstrumentType.BOND };
    }

    @Override
    public boolean supportsTrading() { return true; }

    @Override
    public boolean supportsStreaming() { return true; }

    @Override
    public boolean supportsNews() { return true; }

    @Override
    public OrderType[] getOrderTypes() {
        return new OrderType[] { OrderType.MKT, OrderType.LMT, OrderType.STP, OrderType.STPLMT, OrderType.TRAIL };
    }
}
