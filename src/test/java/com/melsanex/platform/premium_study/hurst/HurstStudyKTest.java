/*
 * Checks that HurstStudyK draws each FLD line shifted forward by half its cycle, with cycles 2, 4,
 * 6 and 8 set for FLD1 to FLD4.
 */
package com.melsanex.platform.premium_study.hurst;

import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class HurstStudyKTest
{
  @Test
  void fldsDrawTheInputHalfACycleAhead()
  {
    TestContext ctx = new TestContext(TestSeries.closes(5, 6, 7));
    ctx.load(new HurstStudyK(), s -> {
      for(int k = 1; k <= 4; k++) s.getSettings().setInteger("cycle" + k, 2 * k);
    }).onDataSeriesUpdated(ctx);
    // Cycle 2 is drawn a bar ahead, cycle 8 four bars ahead
    assertEquals(5.0, ctx.series.getDouble(1, HurstStudyK.Values.FLD1), 1e-9);
    assertEquals(7.0, ctx.series.getDouble(3, HurstStudyK.Values.FLD1), 1e-9);
    assertEquals(6.0, ctx.series.getDouble(5, HurstStudyK.Values.FLD4), 1e-9);
    assertNull(ctx.series.getDouble(3, HurstStudyK.Values.FLD4));
  }
}
