package jalnozo;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.service.ServiceDefinition;

/**
 * What the Jalnozo service is (its definition, which JalnozoService is built on): a data feed
 * reached by login, with history, streamed quotes and news by symbol, and no trading.
 */
public class JalnozoDefinition extends ServiceDefinition
{
  public JalnozoDefinition()
  {
    super(Enums.ServiceType.JALNOZO, "jalnozo", "Jalnozo", "HELP_JALNOZO", null, null, false);
  }

  /** The types its symbol lookup asks for. */
  @Override
  public Enums.InstrumentType[] getInstrumentTypes()
  {
    return new Enums.InstrumentType[] { Enums.InstrumentType.STOCK, Enums.InstrumentType.INDEX, Enums.InstrumentType.CASH,
        Enums.InstrumentType.FUTURE, Enums.InstrumentType.OPTION, Enums.InstrumentType.MUTUAL_FUND };
  }

  @Override
  public boolean supportsNews()
  {
    return true;
  }
}
