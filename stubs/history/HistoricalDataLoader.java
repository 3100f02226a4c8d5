// Stand-in for the outside source of option chains and history that the services fall back on
// (a public web service that can't be reached from here). It knows no option series and no bars,
// so every lookup answers with an empty list, as the real source does for an unknown symbol.
package history;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OptionInfo;

import java.util.ArrayList;
import java.util.List;

public class HistoricalDataLoader
{
  public static List<Long> getOptionExpirations(String symbol, String exchange)
  {
    return new ArrayList<>();
  }

  public static List<MWInstrument> getOptionsForExpiry(String symbol, String exchange, Long expiration)
  {
    return new ArrayList<>();
  }

  public static List<OptionInfo> getOptionInfos(String symbol, String exchange, Long expiration)
  {
    return new ArrayList<>();
  }

  /** The bars of the instrument over the range: none, as the source knows no bars. */
  public static List loadHistorical(MWInstrument instrument, int barSize, long startTime, long endTime, boolean rth, boolean adjusted)
  {
    return new ArrayList();
  }
}
