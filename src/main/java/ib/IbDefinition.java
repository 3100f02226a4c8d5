package ib;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.service.ServiceDefinition;

/**
 * The Interactive Brokers service's definition, which an InteractiveBrokersService made without one
 * is given: it trades stocks, options, futures, future options, indices and currencies through the
 * broker's gateway, which holds the login itself, so the connection asks for none.
 */
public class IbDefinition extends ServiceDefinition
{
  public IbDefinition()
  {
    super(Enums.ServiceType.IB, "IB", "Interactive Brokers", null, null, null, false);
  }

  @Override
  public boolean requiresCredentials() { return false; }

  @Override
  public boolean supportsTrading() { return true; }

  /** The gateway streams trades and serves their ticks (fetchHistory) */
  @Override
  public boolean supportsStreaming() { return true; }

  @Override
  public Enums.InstrumentType[] getInstrumentTypes()
  {
    return new Enums.InstrumentType[] { Enums.InstrumentType.STOCK, Enums.InstrumentType.OPTION, Enums.InstrumentType.FUTURE,
        Enums.InstrumentType.FUTURE_OPTION, Enums.InstrumentType.INDEX, Enums.InstrumentType.CASH };
  }
}
