/*
 * Checks how BarSize.getBarSize folds minute counts into larger units and hands out shared
 * instances, and the minute, second and millisecond arithmetic and intraday tests of the resulting
 * sizes.
 */
package com.melsanex.platform.sdk.common;

import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BarSizeTest
{
  @Test
  void minutesAreKeptInTheLargestUnitThatDividesThem()
  {
    // 1440 minutes is exactly a day and 20160 is 14 days, two weeks, so each resolves to the same
    // instance as its explicit form.
    assertSame(BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.DAY, 1), BarSize.getBarSize(1440));
    assertSame(BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.WEEK, 2), BarSize.getBarSize(BarSizeType.LINEAR, 60 * 24 * 14));
    // 120 minutes divides by 60 into 2 hours, while 90 does not, so it stays in minutes.
    BarSize twoHours = BarSize.getBarSize(120);
    assertEquals(IntervalType.HOUR, twoHours.getIntervalType());
    assertEquals(2, twoHours.getInterval());
    assertEquals(IntervalType.MINUTE, BarSize.getBarSize(90).getIntervalType());
    assertEquals("1 day", BarSize.getBarSize(1440).toString());
    // Non-linear sizes keep the interval as a count.
    assertEquals(500, BarSize.getBarSize(BarSizeType.TICK, 500).getInterval());
    // Every field written out by describe reads back to the same shared instance.
    assertSame(BarSize.getBarSize(BarSizeType.RENKO, 4, 2, 1), BarSize.getBarSize(BarSizeType.RENKO, IntervalType.MINUTE, 4, 2, 1, false));
    // Sizes that differ only in the boolean argument are separate instances.
    assertNotSame(BarSize.getBarSize(BarSizeType.OFA, 8, 3, true), BarSize.getBarSize(BarSizeType.OFA, 8, 3, false));
  }

  @Test
  void intervalArithmetic()
  {
    BarSize twoWeeks = BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.WEEK, 2);
    assertEquals(20160, twoWeeks.getIntervalMinutes());
    assertEquals(14 * 86400000L, twoWeeks.getSizeMillis());
    BarSize halfMinute = BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.SECOND, 30);
    // 30 seconds is 0 whole minutes, so a sub-minute size has to be read through
    // getIntervalSeconds.
    assertEquals(0, halfMinute.getIntervalMinutes());
    assertEquals(30, halfMinute.getIntervalSeconds());
    assertTrue(BarSize.getBarSize(60).isIntraday());
    assertFalse(BarSize.getBarSize(1440).isIntraday());
    BarSize ticks = BarSize.getBarSize(BarSizeType.TICK, 100);
    // Tick bars have no fixed length, yet they count as intraday.
    assertFalse(ticks.isFixedSize());
    assertTrue(ticks.isIntraday());
  }
}
