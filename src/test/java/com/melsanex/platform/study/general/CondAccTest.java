/*
 * Checks that CondAcc counts, bar by bar, the bars whose low reaches the previous bar's high, with
 * no value on bar 0.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class CondAccTest
{
  @Test
  void countsBarsWhoseLowReachesThePriorHigh()
  {
    // Bars are open, high, low, close, volume: lows 10 and 13 meet the prior highs 10 and 13 at
    // bars 1 and 3, while 11 stays under 12 and 13 under 15.
    TestSeries series = new TestSeries().bar(9, 10, 9, 10, 1).bar(11, 12, 10, 11, 1).bar(12, 13, 11, 12, 1)
        .bar(14, 15, 13, 14, 1).bar(14, 15, 13, 14, 1);
    TestContext ctx = new TestContext(series);
    ctx.load(new CondAcc(), null).onDataSeriesUpdated(ctx);

    assertNull(series.getDouble(0, CondAcc.Values.COND_ACC));
    assertEquals(1.0, series.getDouble(1, CondAcc.Values.COND_ACC));
    assertEquals(1.0, series.getDouble(2, CondAcc.Values.COND_ACC));
    assertEquals(2.0, series.getDouble(3, CondAcc.Values.COND_ACC));
    assertEquals(2.0, series.getDouble(4, CondAcc.Values.COND_ACC));
  }

}
