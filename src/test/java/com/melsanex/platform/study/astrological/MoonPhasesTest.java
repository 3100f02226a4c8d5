/*
 * Runs MoonPhases over thirty flat daily bars and checks that each bar holds a Boolean for both
 * phases, true on one bar each, and that the study adds two figures.
 */
package com.melsanex.platform.study.astrological;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MoonPhasesTest
{
  @Test
  void marksTheDaysOfTheMeanFullAndNewMoons()
  {
    // Daily bars from 2023-11-14 22:14 UTC: the mean full moon falls on 2023-11-28 01:10 (bar 13)
    // and the mean new moon on 2023-12-12 19:32 (bar 27).
    TestSeries series = TestSeries.closes(new double[30]).barSize(BarSize.getBarSize(Enums.BarSizeType.LINEAR, Enums.IntervalType.DAY, 1));
    // The closes are all 0; only the bar times matter, and they follow from the daily bar size.
    TestContext ctx = new TestContext(series);
    MoonPhases moon = ctx.load(new MoonPhases(), null);
    moon.onDataSeriesUpdated(ctx);
    for(int i = 0; i < 30; i++)
    {
      // assertEquals compares a boxed Boolean with the stored object, so every other bar must hold
      // false rather than be left unset.
      assertEquals(i == 13, series.getValue(i, MoonPhases.Values.FULL_MOON), "bar " + i);
      assertEquals(i == 27, series.getValue(i, MoonPhases.Values.NEW_MOON), "bar " + i);
    }
    assertEquals(2, moon.getFigures().size());
  }
}
