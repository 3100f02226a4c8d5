/*
 * Checks BarSizeUtil: bar sizes survive a round trip through their names, one-minute bars merge
 * into longer bars and can be found by time, and numbers and text are formatted for display. Every
 * test calls static methods only, and the aggregation test also sets the JVM default time zone.
 */
package com.melsanex.platform.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class BarSizeUtilTest
{
  @Test
  void barSizeNamesParseBack()
  {
    // Covers one minute size, one tick count and one hybrid renko size with two parameters;
    // comparing names rather than objects lets parseBarSize return a new instance.
    for (BarSize size : new BarSize[] { BarSize.getBarSize(5), BarSize.getBarSize(BarSizeType.TICK, 500),
        BarSize.getBarSize(BarSizeType.HYBRID_RENKO, 3, 8) })
      assertEquals(size.getName(), BarSizeUtil.parseBarSize(size.getName()).getName());
    // A bare number is read as minutes, and text that is not a bar size gives null rather than an
    // exception.
    assertEquals(15, BarSizeUtil.parseBarSize("15").getIntervalMinutes());
    assertNull(BarSizeUtil.parseBarSize("fifteen"));
    assertFalse(BarSizeUtil.isValid(null));
    assertTrue(BarSizeUtil.isValid(BarSize.getBarSize(1)));
  }

  /**
   * Each test bar is stamped as a one-minute bar starting at t milliseconds.
   */
  private static Bar bar(long t, float o, float h, float l, float c, long v)
  {
    Bar b = new Bar(BarSize.getBarSize(1), t);
    b.setOpen(o); b.setHigh(h); b.setLow(l); b.setClose(c); b.setVolume(v);
    return b;
  }

  @Test
  void minuteBarsJoinIntoLongerBars()
  {
    // The expected bar boundaries are worked out in UTC.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    List<Bar> bars = new ArrayList<>();
    // Bar i starts at minute i, with open 10+i, high 11+i, low 9+i, close 10.5+i and volume 100.
    for (int i = 0; i < 7; i++) bars.add(bar(i * 60000L, 10 + i, 11 + i, 9 + i, 10.5f + i, 100));
    // Minutes 0 to 4 form the first five-minute bar: open 10 and low 9 come from bar 0, high 15
    // and close 14.5 come from bar 4, and volume is 5 × 100. Minutes 5 and 6 form a second,
    // partial bar.
    List<Bar> joined = BarSizeUtil.aggregate(bars, 1, 5, false, null);
    assertEquals(2, joined.size());
    Bar first = joined.get(0);
    assertEquals(10f, first.getOpen());
    assertEquals(15f, first.getHigh());
    assertEquals(9f, first.getLow());
    assertEquals(14.5f, first.getClose());
    assertEquals(500, first.getVolume());
    assertEquals(5 * 60000L, joined.get(1).getStartTime());
    // A time 5 ms into minute 3 falls in bar 3; a time before the first bar gives -1.
    assertEquals(3, BarSizeUtil.findBarIndex(bars, 3 * 60000L + 5));
    assertEquals(-1, BarSizeUtil.findBarIndex(bars, -1));
  }

  @Test
  void textFormats()
  {
    // PnL shows its sign, thousands grouping and two decimals; large numbers are cut to two
    // decimals with a suffix; escape puts a backslash before a pipe.
    assertEquals("+1,234.50", BarSizeUtil.formatPnL(1234.5));
    assertEquals("-3.00", BarSizeUtil.formatPnL(-3));
    assertEquals("1.23M", BarSizeUtil.formatLargeNumber(1234567));
    assertEquals("A\\|B", BarSizeUtil.escape("A|B"));
  }
}
