package tordaria;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.service.ServiceDefinition;

/**
 * What the TordaRia service is (it runs as the DRIVE_WEALTH service type, as its error keys and log
 * prefixes say): a stock broker reached over REST, with a login, history bars and trading, and no
 * quotes.
 */
public class TordaRiaConfig extends ServiceDefinition {
	public TordaRiaConfig() {
		super(Enums.ServiceType.DRIVE_WEALTH, "tordaRia", "TordaRia", "HELP_DRIVE_WEALTH", null, null, false);
	}

	/** Every instrument it finds is a stock. */
	@Override
	public Enums.InstrumentType[] getInstrumentTypes() {
		return new Enums.InstrumentType[] { Enums.InstrumentType.STOCK };
	}

	@Override
	public boolean supportsQuotes() {
		return false;
	}

	@Override
	public boolean supportsTrading() {
		return true;
	}

	/** The order types it places: market, limit and stop. */
	@Override
	public Enums.OrderType[] getOrderTypes() {
		return new Enums.OrderType[] { Enums.OrderType.MKT, Enums.OrderType.LMT, Enums.OrderType.STP };
	}
}
