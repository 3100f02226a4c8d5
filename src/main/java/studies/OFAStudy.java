package studies;

import com.melsanex.platform.databean.ofa.OFAEnums;
import com.melsanex.platform.databean.ofa.OFAStrategy;

/**
 * The order flow study selected on a chart: it keeps the strategies started from it and gives the
 * price of one of its volume profile variables, a number of ticks away.
 */
public interface OFAStudy
{
  void addStrategy(OFAStrategy strategy);
  void removeStrategy(OFAStrategy strategy);
  float resolveValue(OFAEnums.VPVariable variable, int offset);
}
