/*
 * Tests Wilder's studies through Runs.run on a few hand-made bars, mostly with a period of 2. With
 * that period his smoothing reduces to (previous + new) / 2, which the traces below use. Values
 * are read per bar, and signals from ctx.signals as "index:SIDE".
 */
package com.melsanex.platform.study.wilder;

import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.util.List;

import static com.melsanex.platform.study.general2.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class WilderStudiesTest
{
  /**
   * Highs, lows and closes that give +DM 2, 0, 2, -DM 0, 2, 0 and true ranges 3, 4, 5 from bar 1.
   */
  static TestSeries directional()
  {
    // Six bars of high, low and close, each with a volume of 100.
    return new TestSeries().bar(9, 10, 8, 9, 100).bar(11, 12, 9, 11, 100).bar(8, 11, 7, 8, 100).bar(12, 13, 10, 12, 100)
        .bar(13, 14, 12, 13, 100).bar(12, 13, 11, 12, 100);
  }

  @Test
  void rsiSmoothsRisesAndFallsByWildersMethod()
  {
    // The closes rise by 1, then by 2, then fall by 1.
    TestSeries s = TestSeries.closes(1, 2, 4, 3);
    run(new RSI(), s, "period", 2);
    assertNull(s.getDouble(1, RSI.Values.RSI));
    // No falls over the first two changes, so the index is at its ceiling of 100.
    assertEquals(100, s.getDouble(2, RSI.Values.RSI), 1e-9);
    // rises (1.5 + 0) / 2, falls (0 + 1) / 2
    assertEquals(60, s.getDouble(3, RSI.Values.RSI), 1e-9);
  }

  @Test
  void atrSmoothsTheTrueRange()
  {
    // The bars are flat, so the true ranges from bar 1 are 2, 1 and 4.
    TestSeries s = TestSeries.closes(10, 12, 11, 15);
    run(new ATR(), s, "period", 2);
    // (2 + 1) / 2 at bar 2.
    assertEquals(1.5, s.getDouble(2, ATR.Values.ATR), 1e-9);
    // (1.5 + 4) / 2 at bar 3.
    assertEquals(2.75, s.getDouble(3, ATR.Values.ATR), 1e-9);
  }

  @Test
  void directionalMovementDxAndAdx()
  {
    TestSeries s = directional();
    run(new DMI(), s, "period", 2);
    // smoothed +DM (1 + 2) / 2, -DM (1 + 0) / 2, TR (3.5 + 5) / 2
    assertEquals(150 / 4.25, s.getDouble(3, DMI.Values.PDI), 1e-9);
    assertEquals(50 / 4.25, s.getDouble(3, DMI.Values.NDI), 1e-9);
    run(new WilderStudyD(), s = directional(), "period", 2);
    // At bar 2 the smoothed +DM (2 + 0) / 2 equals the smoothed -DM (0 + 2) / 2, so DX is 0.
    assertEquals(0, s.getDouble(2, WilderStudyD.Values.DX), 1e-9);
    // 100 * |PDI - NDI| / (PDI + NDI) = 100 * 100 / 200.
    assertEquals(50, s.getDouble(3, WilderStudyD.Values.DX), 1e-9);
    TestSeries adx = directional();
    run(new ADX(), adx, "period", 2);
    // The DX values 0 and 50 smoothed: (0 + 50) / 2.
    assertEquals(25, adx.getDouble(3, ADX.Values.ADX), 1e-9);
    run(new WilderStudyA(), s = directional(), "period", 2);
    // ADXR averages bar 5's ADX with that of bar 3, two bars back.
    assertEquals((adx.getDouble(5, ADX.Values.ADX) + 25) / 2, s.getDouble(5, WilderStudyA.Values.ADXR), 1e-9);
  }

  @Test
  void parabolicSarAcceleratesAndReversesAtTheExtreme()
  {
    // Four rising bars, then bar 4 drops its low to 8.
    TestSeries s = new TestSeries().bar(9.5, 10, 9, 9.5, 100).bar(10.5, 11, 10, 10.5, 100).bar(11.5, 12, 11, 11.5, 100)
        .bar(12.5, 13, 12, 12.5, 100).bar(8.5, 12, 8, 8.5, 100);
    TestContext ctx = run(new ParabolicSAR(), s);
    // The first SAR sits at bar 0's low.
    assertEquals(9, s.getDouble(1, ParabolicSAR.Values.SAR), 1e-9);
    // 9 + 0.02 * 2 held at the low two bars back
    assertEquals(9, s.getDouble(2, ParabolicSAR.Values.SAR), 1e-9);
    // The AF has risen to 0.04, and the extreme is bar 2's high of 12: 9 + 0.04 * (12 - 9).
    assertEquals(9.12, s.getDouble(3, ParabolicSAR.Values.SAR), 1e-9);
    // The low of 8 crosses the SAR, which reverses to the up trend's extreme high of 13.
    assertEquals(13, s.getDouble(4, ParabolicSAR.Values.SAR), 1e-9);
    assertEquals(List.of("4:SELL"), ctx.signals);
  }

  @Test
  void volatilityIndexStopsTrailTheSignificantClose()
  {
    // Flat bars with true ranges 1, 2, 1 and 3 from bar 1, a period of 2 and a constant of 1.
    TestSeries s = TestSeries.closes(10, 11, 13, 12, 9);
    TestContext ctx = run(new VolatilityIndex(), s, "period", 2, VolatilityIndex.CONSTANT, 1.0);
    // ARC (1 + 2) / 2 = 1.5 below the highest close, 13.
    assertEquals(11.5, s.getDouble(2, VolatilityIndex.Values.SAR), 1e-9);
    // ARC (1.5 + 1) / 2 = 1.25, so 13 - 1.25.
    assertEquals(11.75, s.getDouble(3, VolatilityIndex.Values.SAR), 1e-9);
    // the close 9 went through 11.75: short from 9 with an ARC of (1.25 + 3) / 2
    assertEquals(11.125, s.getDouble(4, VolatilityIndex.Values.SAR), 1e-9);
    assertEquals(List.of("4:SELL"), ctx.signals);
  }
}
