package app.pattern;

import java.util.ArrayList;
import java.util.List;

import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.SeriesPlayer;

/** Makes the pattern search settings for the bars between two times. */
public class PatternFactory
{
  private PatternFactory() {}

  /**
   * The bars that end after the start time and begin before the end time; null when there are
   * fewer than three, as no swing can be found then.
   */
  public static PatternSettings create(MWInstrument instrument, List<Bar> bars, long startTime, long endTime, BarData barData, BarType barType)
  {
    if (bars == null) return null;
    List<Bar> l = new ArrayList<>();
    for (Bar b : bars) {
      if (b == null) continue;
      if (b.getTime() < startTime && b.getEndTime() <= startTime) continue;
      if (endTime > 0 && b.getTime() > endTime) break;
      l.add(b);
    }
    if (l.size() < 3) return null;
    return new PatternSettings(instrument, l, 0, barData, barType);
  }

  /** The same for the bars loaded in a chart. */
  public static PatternSettings create(CompositeGraph chart, long startTime, long endTime)
  {
    if (chart == null) return null;
    SeriesPlayer player = chart.getDataModel();
    if (player == null) return null;
    return create(chart.getInstrument(), player.getBars(), startTime, endTime, player.getBarData(), player.getBarType());
  }
}
