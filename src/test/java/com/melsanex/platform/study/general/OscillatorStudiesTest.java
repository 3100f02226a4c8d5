/*
 * Checks the oscillator studies on short series whose expected values are derived by hand, mostly
 * with simple averages so that the numbers stay exact. Each study is loaded and computed through
 * GeneralStudiesTest.run with its settings as key, value pairs. Each study writes into the series
 * it is given, so studies compared side by side get separate copies of the same closes. Outputs
 * are read by bar index and value key, with null for no value yet; colors are read from the
 * series' colors map and signals from the returned context.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.awt.Color;

import static com.melsanex.platform.study.general.GeneralStudiesTest.hlc;
import static com.melsanex.platform.study.general.GeneralStudiesTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Moving average differences, momentum, stochastics, RSI and CMO forms, on series worked out by hand. */
class OscillatorStudiesTest
{
  /**
   * Passed as the "method" setting to make the averages simple.
   */
  static final Enums.MAMethod SMA = Enums.MAMethod.SMA;

  /** Closes 1, 2, 4, 8, 16, 32: simple averages of 2 bars 6, 12, 24 and of 3 bars 14/3, 28/3, 56/3 from bar 3. */
  static TestSeries doubling() { return TestSeries.closes(1, 2, 4, 8, 16, 32); }

  @Test
  void macdSignalAndHistogram()
  {
    TestSeries s = doubling();
    run(new MACD(), s, "method", SMA, "period", 2, "period2", 3, "period3", 2);
    // SMA(2) - SMA(3): 6 - 14/3, 12 - 28/3, 24 - 56/3
    assertEquals(4 / 3.0, s.getDouble(3, MACD.Values.MACD), 1e-9);
    assertNull(s.getDouble(4, MACD.Values.SIGNAL));
    // the signal EMA(2) starts two bars after the MACD with the mean of 8/3 and 16/3
    assertEquals(4, s.getDouble(5, MACD.Values.SIGNAL), 1e-9);
    // HIST is MACD less signal, 16/3 - 4.
    assertEquals(4 / 3.0, s.getDouble(5, MACD.Values.HIST), 1e-9);
    assertEquals(Color.GREEN, s.colors.get("HIST:5"));

    s = doubling();
    run(new OSMA(), s, "method", SMA, "period", 2, "period2", 3, "period3", 2);
    // OSMA gives the same value as the MACD histogram at bar 5.
    assertEquals(4 / 3.0, s.getDouble(5, OSMA.Values.OSMA), 1e-9);
    s = doubling();
    run(new PPO(), s, "method", SMA, "period", 2, "period2", 3);
    // PPO is the MACD as a percentage of the slow average: 4/3 of 14/3.
    assertEquals(100 * (4 / 3.0) / (14 / 3.0), s.getDouble(3, PPO.Values.PPO), 1e-9);
  }

  @Test
  void fastLessSlowAverageOscillators()
  {
    // Each entry pairs a study with the value key it is read back by.
    Object[][] studies = { { new AbsolutePriceOscillator(), AbsolutePriceOscillator.Values.APO }, { new EWOsc(), EWOsc.Values.EWO },
      { new TfsMobInd(), TfsMobInd.Values.MBO }, { new MADifference(), MADifference.Values.DIFF }, { new DThreeTenOsc(), DThreeTenOsc.Values.OSC } };
    for(Object[] st : studies)
    {
      TestSeries s = doubling();
      // APO's method defaults to EMA; the others average simply
      run((Study)st[0], s, "period", 2, "period2", 3, "method", SMA);
      assertEquals(4 / 3.0, s.getDouble(3, st[1]), 1e-9, st[0].getClass().getSimpleName());
      assertNull(s.getDouble(2, st[1]));
    }
    TestSeries s = doubling();
    run(new DThreeTenOsc(), s, "period", 2, "period2", 3, "period3", 2);
    // SIGNAL averages the oscillator's last two values, 8/3 at bar 4 and 16/3 at bar 5.
    assertEquals((8 / 3.0 + 16 / 3.0) / 2, s.getDouble(5, DThreeTenOsc.Values.SIGNAL), 1e-9);
  }

  @Test
  void detrendedSyntheticPriceIsTheQuarterLessTheHalfCycleEma()
  {
    TestSeries s = doubling();
    // Period 8 is the full cycle, so the two EMAs span its quarter, 2, and its half, 4.
    run(new DetrendedSynPrice(), s, "period", 8);
    // EMA(2): 3, 19/3, 115/9; EMA(4) seeds at bar 4 with (2 + 4 + 8 + 16) / 4
    assertEquals(115 / 9.0 - 7.5, s.getDouble(4, DetrendedSynPrice.Values.DSP), 1e-9);
  }

  @Test
  void momentumAndRatesOfChange()
  {
    // Each study gets its own copy of the closes.
    java.util.function.Supplier<TestSeries> closes = () -> TestSeries.closes(10, 11, 12, 15, 12, 14);
    TestSeries s = closes.get(), roc = closes.get(), start = closes.get(), sroc = closes.get(), cc = closes.get(), kst = closes.get();
    run(new Momentum(), s, "period", 2);
    run(new RateOfChange(), roc, "period", 2);
    run(new RateOfChangeFromStart(), start);
    run(new SmoothedRateOfChange(), sroc, "period", 2, "period2", 1);
    run(new CoppockCurve(), cc, "period", 1, "period2", 2, "period3", 2);
    run(new KST(), kst, "roc1", 1, "roc2", 2, "roc3", 1, "roc4", 2, "ma1", 1, "ma2", 1, "ma3", 1, "ma4", 1, "period", 1);
    // Momentum over 2 bars at bar 2 is 12 - 10.
    assertEquals(2, s.getDouble(2, Momentum.Values.MOMENTUM), 1e-9);
    assertNull(s.getDouble(1, Momentum.Values.MOMENTUM));
    // ROC(2) at bar 3 is (15 - 11) / 11 * 100.
    assertEquals(400 / 11.0, roc.getDouble(3, RateOfChange.Values.ROC), 1e-9);
    // Measured from the first close: (15 - 10) / 10 * 100.
    assertEquals(50, start.getDouble(3, RateOfChangeFromStart.Values.ROC), 1e-9);
    // EMA(2) 11.5 then 83/6; 1 bar change 14/69
    assertEquals(1400 / 69.0, sroc.getDouble(3, SmoothedRateOfChange.Values.SROC), 1e-9);
    // ROC(1) + ROC(2): 25 + 400/11 at bar 3, -20 + 0 at bar 4; WMA(2) weights 2 and 1
    assertEquals((2 * -20 + 25 + 400 / 11.0) / 3, cc.getDouble(4, CoppockCurve.Values.COPPOCK), 1e-9);
    assertNull(cc.getDouble(3, CoppockCurve.Values.COPPOCK));
    // 1 * ROC(1) + 2 * ROC(2) + 3 * ROC(1) + 4 * ROC(2)
    assertEquals(4 * 25 + 6 * 400 / 11.0, kst.getDouble(3, KST.Values.KST), 1e-9);
    assertEquals(4 * -20 + 6 * 0, kst.getDouble(4, KST.Values.SIGNAL), 1e-9);
  }

  @Test
  void trixIsTheRateOfChangeOfATripleEma()
  {
    TestSeries s = TestSeries.closes(10, 11, 12, 15, 12, 14);
    run(new TRIX(), s, "period", 1, "period2", 1);
    // with period 1 each EMA is the close, a bar later than the one before
    assertNull(s.getDouble(3, TRIX.Values.TRIX));
    assertEquals(-20, s.getDouble(4, TRIX.Values.TRIX), 1e-9);
    assertEquals(100 * 2 / 12.0, s.getDouble(5, TRIX.Values.SIGNAL), 1e-9);
  }

  /** Highs, lows and closes whose 2 bar fast %K is 66.7, 66.7, 33.3 and 100 from bar 1. */
  static TestSeries stochSeries() { return hlc(10, 8, 9, 11, 9, 10, 12, 9, 11, 12, 10, 10, 13, 11, 13); }

  @Test
  void stochastics()
  {
    TestSeries s = stochSeries();
    run(new GeneralStudyJ(), s, "period", 2, "period3", 2);
    // K at bar 3 is the fast 33.3, and D is the mean of 66.7 and 33.3.
    assertEquals(100 / 3.0, s.getDouble(3, GeneralStudyJ.Values.K), 1e-9);
    assertEquals(50, s.getDouble(3, GeneralStudyJ.Values.D), 1e-9);
    s = stochSeries();
    run(new GeneralStudyK(), s, "period", 2);
    assertEquals((200 / 3.0 + 100 / 3.0 + 100) / 3, s.getDouble(4, GeneralStudyK.Values.K), 1e-9);
    assertNull(s.getDouble(3, GeneralStudyK.Values.K));
    s = stochSeries();
    run(new StochasticFull(), s, "period", 2, "period2", 2, "period3", 1);
    // K averages the fast %K of bars 2 and 3, 66.7 and 33.3; with period3 at 1, D is K itself, the
    // mean of 33.3 and 100 at bar 4.
    assertEquals(50, s.getDouble(3, StochasticFull.Values.K), 1e-9);
    assertEquals((100 / 3.0 + 100) / 2, s.getDouble(4, StochasticFull.Values.D), 1e-9);
    s = stochSeries();
    TestSeries wr = stochSeries(), sro = stochSeries(), fs = stochSeries();
    run(new StochasticSC(), s, "period", 2);
    run(new WilliamsR(), wr, "period", 2);
    run(new SupportResistanceOsc(), sro, "period", 2);
    run(new FastSlowST(), fs, "period", 2, "period2", 2);
    // closes 10 and 11 bound the stochastic of closes at bar 2, 11 and 10 at bar 3
    assertEquals(100, s.getDouble(2, StochasticSC.Values.K), 1e-9);
    assertEquals(0, s.getDouble(3, StochasticSC.Values.K), 1e-9);
    // WR is the fast %K less 100.
    assertEquals(100 / 3.0 - 100, wr.getDouble(3, WilliamsR.Values.WR), 1e-9);
    assertEquals(200 / 3.0 - 100, sro.getDouble(3, SupportResistanceOsc.Values.SRO), 1e-9);
    // SLOW averages the fast %K of bars 2 and 3.
    assertEquals(50, fs.getDouble(3, FastSlowST.Values.SLOW), 1e-9);
  }

  @Test
  void doubleSmoothedAndMomentumStochastics()
  {
    TestSeries s = stochSeries();
    run(new DSSStoch(), s, "period", 2, "period2", 1);
    TestSeries smi = stochSeries();
    run(new SMI(), smi, "period", 2, "period2", 1, "period3", 1, "period4", 1);
    // the smoothed %K falls from 66.7 to 33.3 (bar 3) and rises to 100 (bar 4)
    assertNull(s.getDouble(3, DSSStoch.Values.DSS));
    assertEquals(100, s.getDouble(4, DSSStoch.Values.DSS), 1e-9);
    // close 10 against the middle 10.5 of the range 9..12
    assertEquals(100 * -0.5 / 1.5, smi.getDouble(3, SMI.Values.SMI), 1e-9);
  }

  @Test
  void stochasticOfTheRegression()
  {
    TestSeries s = TestSeries.closes(1, 2, 4, 3, 5);
    run(new StochReg(), s, "period", 3, "period2", 2, "period3", 1);
    // regression ends 23/6, 3.5 and 4.5
    assertEquals(0, s.getDouble(3, StochReg.Values.K), 1e-9);
    assertEquals(100, s.getDouble(4, StochReg.Values.D), 1e-9);
  }

  @Test
  void slowKDivergenceSignalsAHigherHighWithALowerK()
  {
    TestSeries s = hlc(10, 8, 9, 12, 9, 11.9, 12, 10, 11.5, 12.5, 9, 10);
    TestContext ctx = run(new SlowKDivergence(), s, "period", 2, "period2", 1, "period3", 1);
    // The close 11.5 in the 2 bar range 9..12 gives 250/3; with period2 and period3 at 1, the
    // value is not smoothed.
    assertEquals(250 / 3.0, s.getDouble(2, SlowKDivergence.Values.SLOW_K), 1e-9);
    // Bar 3 makes a higher high, 12.5, while its close 10 sits low in 9..12.5; ctx.signals records
    // each signal as index:name.
    assertEquals(java.util.List.of("3:BEARISH"), ctx.signals);
  }

  /** Closes 10, 11, 10, 12, 9, 11: changes +1, -1, +2, -3, +2. */
  static TestSeries zigzag() { return TestSeries.closes(10, 11, 10, 12, 9, 11); }

  @Test
  void rsiForms()
  {
    TestSeries s = TestSeries.closes(10, 11, 10, 12, 13);
    run(new FastSlowRelativeStrengthIndex(), s, "period", 2, "period2", 2);
    // Wilder's averages of the rises and falls: 0.5/0.5, 1.25/0.25, 1.125/0.125
    assertEquals(250 / 3.0, s.getDouble(3, FastSlowRelativeStrengthIndex.Values.FAST), 1e-9);
    // SLOW averages FAST at bars 3 and 4: 250/3 and 100 * 1.125 / 1.25 = 90.
    assertEquals((250 / 3.0 + 90) / 2, s.getDouble(4, FastSlowRelativeStrengthIndex.Values.SLOW), 1e-9);

    s = zigzag();
    TestSeries alt = zigzag(), rvi = zigzag();
    run(new RelativeMonentumIndex(), s, "period", 2, "period2", 2);
    run(new RelativeMomentumAlternative(), alt, "period", 2, "period2", 2);
    run(new RelativeVolatilityIndex(), rvi, "period", 2, "period2", 2);
    // 2 bar momentum 0, +1, -1, -1: Wilder's 0.25 against 0.5, simple 0.5 against 0.5
    assertEquals(100 / 3.0, s.getDouble(4, RelativeMonentumIndex.Values.RMI), 1e-9);
    assertEquals(50, alt.getDouble(4, RelativeMomentumAlternative.Values.RMI), 1e-9);
    assertEquals(0, alt.getDouble(5, RelativeMomentumAlternative.Values.RMI), 1e-9);
    // 2 bar deviations 0.5 (down), 1 (up), 1.5 (down): Wilder's 0.25 against 0.875
    assertEquals(100 * 0.25 / 1.125, rvi.getDouble(4, RelativeVolatilityIndex.Values.RVI), 1e-9);
  }

  @Test
  void dynamicMomentumIndexKeepsItsPeriodWithinFiveToThirty()
  {
    double[] closes = { 10, 11, 10, 11, 10, 11, 10, 11, 10, 11, 10, 11, 12, 11, 13, 14 };
    TestSeries s = TestSeries.closes(closes);
    run(new DynamicMomentumIndex(), s, "period", 1);
    // 5 bars: rises 1, 1, 2, 1 and a fall of 1
    assertEquals(500 / 6.0, s.getDouble(15, DynamicMomentumIndex.Values.DMI), 1e-9);
    s = TestSeries.closes(closes);
    run(new DynamicMomentumIndex(), s, "period", 100);
    assertNull(s.getDouble(15, DynamicMomentumIndex.Values.DMI));
  }

  @Test
  void demarkerUltimateAndMoneyFlow()
  {
    TestSeries s = hlc(10, 8, 9, 11, 9, 10, 10, 7, 8, 13, 8, 9);
    run(new Demarker(), s, "period", 2);
    // high rises 0 and 3 against low falls 2 and 0
    assertEquals(0.6, s.getDouble(3, Demarker.Values.DEM), 1e-9);

    s = hlc(10, 8, 9, 11, 9, 10, 12, 10, 11, 11, 8, 9);
    run(new UltimateOsc(), s, "period", 1, "period2", 2, "period3", 3);
    // buying pressure 1, 1, 1 over true ranges 2, 2, 3
    assertEquals(100 * (4 / 3.0 + 2 * 0.4 + 3 / 7.0) / 7, s.getDouble(3, UltimateOsc.Values.UO), 1e-9);

    s = new TestSeries().bar(10, 10, 10, 10, 100).bar(11, 11, 11, 11, 200).bar(10, 10, 10, 10, 300).bar(12, 12, 12, 12, 400);
    run(new MFI(), s, "period", 2);
    // Single-price bars make the typical price the close, and money flows are 2200, 3000 and 4800;
    // over 2 bars the rising 4800 is set against 4800 plus the falling 3000.
    assertEquals(100 * 4800 / 7800.0, s.getDouble(3, MFI.Values.MFI), 1e-9);
  }

  @Test
  void chandeMomentumForms()
  {
    java.util.function.Supplier<TestSeries> closes = () -> TestSeries.closes(10, 11, 10, 9, 12);
    TestSeries s = closes.get(), av = closes.get(), absAv = closes.get(), filt = closes.get(), wma = closes.get();
    run(new CmoAbs(), s, "period", 2);
    run(new CmoAv(), av, "period", 1, "period2", 2, "period3", 3);
    run(new CmoAbsAv(), absAv, "period", 1, "period2", 2, "period3", 3);
    run(new CmoFilt(), filt, "period", 2, "period2", 2);
    run(new CmoWma(), wma, "period", 2, "period2", 2);
    // Both 2 bar changes at bar 3 are falls of 1, a CMO of -100, whose size is 100.
    assertEquals(100, s.getDouble(3, CmoAbs.Values.CMO_ABS), 1e-9);
    // CMO(1) -100, CMO(2) -100, CMO(3) -100/3
    assertEquals(-700 / 9.0, av.getDouble(3, CmoAv.Values.CMO_AV), 1e-9);
    // CmoAbsAv averages the sizes of the same three, 100, 100 and 100/3.
    assertEquals(700 / 9.0, absAv.getDouble(3, CmoAbsAv.Values.CMO_ABS_AV), 1e-9);
    // CMO(2) -100 then 50
    assertEquals(-25, filt.getDouble(4, CmoFilt.Values.MA), 1e-9);
    // The CMO(2) values 50 and -100 weighted 2 and 1 give (100 - 100) / 3 = 0.
    assertEquals(0, wma.getDouble(4, CmoWma.Values.MA), 1e-9);
  }
}
