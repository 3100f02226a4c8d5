/*
 * Checks two bar-pattern studies by the price bar colors they set, reading them back from
 * TestSeries.colors under "price:index".
 */
package com.melsanex.platform.study.bar_pattern;

import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.awt.Color;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BarPatternStudiesTest
{
  @Test
  void rsiPaintsBarsAboveTheTopLevelUpAndBetweenNeutral()
  {
    // RSI(2) 50 at bar 2, 75 at bar 3
    TestContext ctx = new TestContext(TestSeries.closes(1, 2, 1, 2, 1.5));
    ctx.load(new RSIBarPattern(), s -> s.getSettings().setInteger("period", 2)).onDataSeriesUpdated(ctx);
    // RSI 50 at bar 2 sits between the study's levels and is painted gray; 75 at bar 3 is above
    // the top level and painted green.
    assertEquals(Color.GRAY, ctx.series.colors.get("price:2"));
    assertEquals(Color.GREEN, ctx.series.colors.get("price:3"));
  }

  @Test
  void stochasticPaintsBarsAtTheTopOfTheRangeUpAndAtTheBottomDown()
  {
    TestContext ctx = new TestContext(TestSeries.closes(1, 2, 1));
    ctx.load(new StochasticBarPattern(), s -> s.getSettings().setInteger("period", 2)).onDataSeriesUpdated(ctx);
    // The close 2 is the top of the two-bar range 1..2, so K is 100 and bar 1 is green; at bar 2
    // the close 1 is the bottom, so it is red.
    assertEquals(100.0, ctx.series.getDouble(1, StochasticBarPattern.Values.K), 1e-9);
    assertEquals(Color.GREEN, ctx.series.colors.get("price:1"));
    assertEquals(Color.RED, ctx.series.colors.get("price:2"));
  }
}
