package app.wave2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.pattern.PatternResult;
import app.pattern.PatternSettings;

import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.Wave;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.TimedBar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A wave drawn over the bars is fitted to their swings only where the rules of its type hold. */
class WaveBuilderTest
{
  /** One bar (high = low) at each price. */
  static PatternSettings bars(double... prices)
  {
    BarSize daily = BarSize.getBarSize(1440);
    List<Bar> l = new ArrayList<>();
    for (double p : prices)
      l.add(new TimedBar(daily, 1704153600000L + l.size() * daily.getSizeMillis(), (float)p, (float)p, (float)p, (float)p, 100, 0, 0, 0));
    return new PatternSettings(null, l, 0, BarData.PRICE, BarType.CANDLESTICK);
  }

  @Test
  void impulseFitsFiveWavesThatKeepTheRules()
  {
    PatternResult r = WaveBuilder.matchPattern(bars(10, 14, 12, 20, 17, 23), null, null, Wave.IMPULSE, false);
    WaveBase w = r.getWave();
    assertEquals(6, w.getCount());
    for (int i = 0; i < 6; i++) assertEquals(i, w.getPoint(i).getIndex());
    assertEquals(17f, w.getPoint(4).getPrice());
  }

  @Test
  void impulseIsRejectedWhenItsRulesBreak()
  {
    // Wave 4 falls into wave 1 (13 below 14)
    assertNull(WaveBuilder.matchPattern(bars(10, 14, 12, 20, 13, 23), null, null, Wave.IMPULSE, false));
    // Wave 3 the shortest (5, between 1 of 6 and 5 of 6.5)
    assertNull(WaveBuilder.matchPattern(bars(10, 16, 12, 17, 16.5, 23), null, null, Wave.IMPULSE, false));
    // A falling correction fits these bars as a correction
    assertEquals(Wave.CORRECTION, WaveBuilder.matchPattern(bars(20, 14, 17, 10), null, null, Wave.CORRECTION, false).getWave().getWave());
  }
}
