/*
 * Runs cycle, volume, range, momentum and bar studies through the run helper of
 * GeneralStudiesTest, each on a short series whose expected values are traced by hand. Each study
 * writes its outputs into the series it is given, so studies compared side by side get separate
 * copies of the same bars. Values are read back with getDouble by bar index and value key, null
 * meaning no value there yet, and colors from the series' colors map keyed by value name and bar
 * index. Planets.longitude is called directly, without a series.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.util.function.Supplier;

import static com.melsanex.platform.study.general.GeneralStudiesTest.hlc;
import static com.melsanex.platform.study.general.GeneralStudiesTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Blau's and Ehlers' indicators, cycles, volume flows and the plainer studies, on series worked out by hand. */
class CycleAndVolumeStudiesTest
{
  /** Closes 10, 11, 10, 12, 13, 12, 14: momentum +1, -1, +2, +1, -1, +2. */
  static TestSeries closes() { return TestSeries.closes(10, 11, 10, 12, 13, 12, 14); }

  @Test
  void blauTrueStrengthForms()
  {
    // Two series, since both studies write into the series they run on.
    TestSeries tsi = closes(), two = closes();
    run(new ErgodicTrueStrengthIndex(), tsi, "period", 2, "period2", 1, "period3", 1);
    run(new ErgodicTsiTwo(), two, "period", 2, "period2", 1, "period3", 2);
    // EMA(2) of the momentum 1/2, 5/6, -7/18, 65/54 and of its size 3/2, 7/6, 19/18, 91/54
    assertEquals(500 / 7.0, tsi.getDouble(4, ErgodicTrueStrengthIndex.Values.TSI), 1e-9);
    assertEquals(-700 / 19.0, tsi.getDouble(5, ErgodicTrueStrengthIndex.Values.SIGNAL), 1e-9);
    // signal EMA(2) seeds at bar 6 with (-700/19 + 500/7) / 2
    assertEquals(500 / 7.0 - 2300 / 133.0, two.getDouble(6, ErgodicTsiTwo.Values.OSC), 1e-9);
    assertEquals(Color.GREEN, two.colors.get("OSC:6"));

    TestSeries mdi = TestSeries.closes(10, 11, 10, 12, 15);
    run(new ErgodicMeanDevInd(), mdi, "period", 2, "period2", 2);
    // deviations from EMA(2) 10.5, 11.5, 83/6: 1/2 and 7/6
    assertEquals(5 / 6.0, mdi.getDouble(4, ErgodicMeanDevInd.Values.MDI), 1e-9);

    TestSeries dti = hlc(10, 8, 9, 11, 9, 10, 10, 7, 8, 12, 8, 10, 13, 10, 12, 12, 10, 11);
    run(new DirectionalTrendIndex(), dti, "period", 2, "period2", 1, "period3", 1);
    // high rises less low falls 1, -2, 2, 1, 0: EMA(2) 2/9 against 4/9 at bar 5
    assertEquals(50, dti.getDouble(5, DirectionalTrendIndex.Values.DTI), 1e-9);
    // At bar 4 the smoothing has not filled yet, so the first DTI comes at bar 5.
    assertNull(dti.getDouble(4, DirectionalTrendIndex.Values.DTI));
  }

  @Test
  void ehlersFisherAndLeadingIndicator()
  {
    TestSeries s = TestSeries.closes(10, 12, 11);
    run(new FisherTransform(), s, "period", 2);
    // The expected values follow the close's place in its 2 bar range, scaled to -1..1 and
    // weighted 0.33 against 0.67 of the prior value: close 12 tops 10..12 for 0.33, and close 11
    // bottoms 11..12 for -0.33 plus 0.67 of that 0.33.
    double f1 = 0.5 * Math.log(1.33 / 0.67), v2 = -0.33 + 0.67 * 0.33;
    assertEquals(f1, s.getDouble(1, FisherTransform.Values.FISHER), 1e-9);
    // Each FISHER adds half of the previous FISHER, and TRIGGER at bar 2 repeats the FISHER of bar
    // 1.
    assertEquals(0.5 * Math.log((1 + v2) / (1 - v2)) + 0.5 * f1, s.getDouble(2, FisherTransform.Values.FISHER), 1e-9);
    assertEquals(f1, s.getDouble(2, FisherTransform.Values.TRIGGER), 1e-9);

    s = TestSeries.closes(10, 12);
    // Runs with the study's default settings.
    run(new DEhlersLeadingIndicator(), s);
    // lead 2*12 - 1.75*10 + 0.75*10 = 14
    assertEquals(0.33 * 14 + 0.67 * 10, s.getDouble(1, DEhlersLeadingIndicator.Values.NET_LEAD), 1e-9);
    // The EMA at bar 1 is the mean of 10 and 12.
    assertEquals(11, s.getDouble(1, DEhlersLeadingIndicator.Values.EMA), 1e-9);
  }

  @Test
  void detrendedVigorAndSchaff()
  {
    TestSeries s = TestSeries.closes(10, 12, 11, 15);
    run(new DetrendedPriceOscillator(), s, "period", 2);
    // The close 2 bars back against the 2 bar average ending at the current bar: 10 against (12 +
    // 11) / 2 at bar 2, 12 against (11 + 15) / 2 at bar 3.
    assertEquals(10 - 11.5, s.getDouble(2, DetrendedPriceOscillator.Values.DPO), 1e-9);
    assertEquals(12 - 13, s.getDouble(3, DetrendedPriceOscillator.Values.DPO), 1e-9);

    s = new TestSeries().bar(10, 12, 9, 11, 1).bar(11, 13, 10, 12, 1).bar(12, 13, 10, 11, 1).bar(11, 14, 11, 14, 1);
    // Closes less opens are 1, 1, -1, 3 and every range is 3, weighted 1, 2, 2, 1 from the newest
    // bar back.
    run(new RelativeVigorIndex(), s, "period", 1);
    // (3 - 2 + 2 + 1) / 6 over (3 + 6 + 6 + 3) / 6
    assertEquals(2 / 9.0, s.getDouble(3, RelativeVigorIndex.Values.RVI), 1e-9);

    s = TestSeries.closes(10, 11, 13, 12, 15, 14);
    run(new SchaffTrendCycle(), s, "period", 1, "period2", 2, "period3", 2);
    // MACD 1, 0, 1, 0; cycles 0, 100, 0 smoothed to 0, 50, 25; then 100 and 0, smoothed to 100, 50
    assertEquals(100, s.getDouble(4, SchaffTrendCycle.Values.STC), 1e-9);
    assertEquals(50, s.getDouble(5, SchaffTrendCycle.Values.STC), 1e-9);
  }

  @Test
  void efficiencyFractalDimensionAndPhase()
  {
    TestSeries s = TestSeries.closes(10, 11, 13, 10);
    // The PFE is negative because the close 10 at bar 3 lies below the 11 of two bars before.
    run(new PolarizedFractalEfficiency(), s, "period", 2, "period2", 1);
    // straight sqrt(1 + 4) against the path sqrt(4 + 1) + sqrt(9 + 1), falling
    assertEquals(-100 * Math.sqrt(5) / (Math.sqrt(5) + Math.sqrt(10)), s.getDouble(3, PolarizedFractalEfficiency.Values.PFE), 1e-9);

    s = TestSeries.closes(1, 3, 2);
    run(new JRCFractalDim(), s, "period", 3);
    // scaled steps (1/2, 1) and (1/2, -1/2)
    double length = Math.sqrt(1.25) + Math.sqrt(0.5);
    assertEquals(1 + (Math.log(length) + Math.log(2)) / Math.log(4), s.getDouble(2, JRCFractalDim.Values.FD), 1e-9);

    s = TestSeries.closes(1, 2, 3, 4);
    // The phase is the arctangent of imaginary over real, 2 / 2, in degrees, hence 45.
    run(new PhaseCalculation(), s, "period", 4);
    // real 4 - 2, imaginary 3 - 1
    assertEquals(45, s.getDouble(3, PhaseCalculation.Values.PHASE), 1e-9);
  }

  @Test
  void rainbowOscillatorOfALine()
  {
    double[] closes = new double[21];
    for(int i = 0; i < 21; i++) closes[i] = i;
    TestSeries s = TestSeries.closes(closes);
    // With the default settings the first value comes at bar 20, so bar 19 is still null.
    run(new RainbowOscillator(), s);
    // the k-th average of 2 bars lags the line by k/2: mean lag 2.75, spread 4.5, range 11..20
    assertEquals(100 * 2.75 / 9, s.getDouble(20, RainbowOscillator.Values.OSC), 1e-9);
    assertEquals(50, s.getDouble(20, RainbowOscillator.Values.UPPER), 1e-9);
    assertNull(s.getDouble(19, RainbowOscillator.Values.OSC));
  }

  @Test
  void volumeFlows()
  {
    // A Supplier, so each study gets fresh bars with the same prices; each bar has a single price,
    // and volume grows by 100 a bar.
    Supplier<TestSeries> bars = () -> new TestSeries().bar(10, 10, 10, 10, 100).bar(11, 11, 11, 11, 200).bar(10, 10, 10, 10, 300)
        .bar(12, 12, 12, 12, 400);
    TestSeries fi = bars.get(), tmf = bars.get(), obv = bars.get();
    run(new ForceIndex(), fi, "period", 2);
    run(new TwiggsMoneyFlow(), tmf, "period", 2);
    run(new OnBalVolDispInd(), obv, "period", 3, "std", 1.0);
    // forces 200, -300, 800
    assertEquals(250, fi.getDouble(3, ForceIndex.Values.FI), 1e-9);
    // flows +200, -300, +400 smoothed to -50, 175 against volume 250, 325
    assertEquals(175 / 325.0, tmf.getDouble(3, TwiggsMoneyFlow.Values.TMF), 1e-9);
    // on balance volume 200, -100, 300 and closes 11, 10, 12 in their 1 deviation bands
    double m = 400 / 3.0, sd = Math.sqrt((Math.pow(200 - m, 2) + Math.pow(-100 - m, 2) + Math.pow(300 - m, 2)) / 3), p = Math.sqrt(2 / 3.0);
    // obvB places the latest on balance volume 300 in its band m plus or minus one deviation, as a
    // share of the band's width; priceB does the same for close 12 against the mean 11 of 11, 10,
    // 12 and their deviation sqrt(2/3).
    double obvB = (300 - (m - sd)) / (2 * sd), priceB = (12 - (11 - p)) / (2 * p);
    // OBVDI divides 1 plus the volume's place in its band by 1 plus the price's place in its band.
    assertEquals((1 + obvB) / (1 + priceB), obv.getDouble(3, OnBalVolDispInd.Values.OBVDI), 1e-9);
  }

  @Test
  void momentumDerivedStudies()
  {
    TestSeries s = TestSeries.closes(10, 11, 13, 12, 15);
    run(new FastSlowKurtosis(), s, "period", 1, "period2", 2, "period3", 1);
    // momentum 1, 2, -1, 3: kurtosis 1, -3, 4; EMA(2) seeds with (-3 + 4) / 2
    assertEquals(0.5, s.getDouble(4, FastSlowKurtosis.Values.FK), 1e-9);

    s = TestSeries.closes(10, 11, 13, 12, 15, 17);
    run(new TDI(), s, "period", 2);
    // 2 bar momentum 3, 1, 2, 5
    assertEquals(7 - (11 - 7), s.getDouble(5, TDI.Values.TDI), 1e-9);
    // DIRECTION sums the last two momenta, 2 + 5; the 11 in TDI sums the sizes of all four, 3 + 1
    // + 2 + 5, so TDI is 7 less the 4 of the earlier two.
    assertEquals(7, s.getDouble(5, TDI.Values.DIRECTION), 1e-9);

    s = TestSeries.closes(10, 11, 13, 16);
    run(new Wami(), s, "period", 2);
    // The changes 1, 2, 3 averaged with weight 2 for the newest and 1 for the one before: (2 * 3 +
    // 2) / 3.
    assertEquals((2 * 3 + 2) / 3.0, s.getDouble(3, Wami.Values.WAMI), 1e-9);

    s = TestSeries.closes(10, 11, 13, 12);
    run(new MovAvgAdpFilter(), s, "period", 2, "fast", 2, "slow", 3);
    // efficiency 1/3: speed (1/3 * (2/3 - 1/2) + 1/2)^2
    assertEquals(13 - 25 / 81.0, s.getDouble(3, MovAvgAdpFilter.Values.AMA), 1e-9);

    s = TestSeries.closes(10, 11, 13, 12, 12, 10);
    run(new MoveTracker(), s);
    // The rise from 10 to 13 gives 3; after the turn the move counts down from 13, -1 at 12 (held
    // at bar 4) and -3 at 10.
    assertEquals(3, s.getDouble(2, MoveTracker.Values.MOVE), 1e-9);
    assertEquals(-1, s.getDouble(4, MoveTracker.Values.MOVE), 1e-9);
    assertEquals(-3, s.getDouble(5, MoveTracker.Values.MOVE), 1e-9);
  }

  @Test
  void rangeStudies()
  {
    TestSeries s = TestSeries.closes(10, 12, 10, 14);
    run(new MobilityOsc(), s, "period", 4);
    // two of four closes in the lowest tenth of 10..14
    assertEquals(100 * (14 - 10.2) / 4, s.getDouble(3, MobilityOsc.Values.MO), 1e-9);

    s = hlc(10, 8, 9, 11, 9, 10, 12, 10, 11);
    // Upward moves |H - prior L| of 3 and 3 and downward moves |L - prior H| of 1 and 1, over true
    // ranges 2 and 2, give 6 / 4 and 2 / 4 at bar 2.
    run(new VortexIndicator(), s, "period", 2);
    assertEquals(1.5, s.getDouble(2, VortexIndicator.Values.VI_PLUS), 1e-9);
    assertEquals(0.5, s.getDouble(2, VortexIndicator.Values.VI_MINUS), 1e-9);

    s = hlc(11, 9, 10, 10, 8, 9, 9, 7, 8, 10, 8, 9, 11, 9, 10);
    run(new NetLines(), s, "period", 2);
    assertEquals(10, s.getDouble(2, NetLines.Values.NET_HIGH), 1e-9);
    assertNull(s.getDouble(3, NetLines.Values.NET_LOW));
    assertEquals(8, s.getDouble(4, NetLines.Values.NET_LOW), 1e-9);
    assertEquals(10, s.getDouble(4, NetLines.Values.NET_HIGH), 1e-9);

    s = hlc(11, 9, 10, 13, 10, 12, 14, 11, 13);
    TestSeries bears = hlc(11, 9, 10, 13, 10, 12, 14, 11, 13);
    // The 2 bar average at bar 2 is 12.5: the high 14 is 1.5 above it and the low 11 is 1.5 below
    // it.
    run(new BullsPower(), s, "period", 2);
    run(new BearsPower(), bears, "period", 2);
    assertEquals(1.5, s.getDouble(2, BullsPower.Values.BULLS), 1e-9);
    assertEquals(-1.5, bears.getDouble(2, BearsPower.Values.BEARS), 1e-9);

    s = TestSeries.closes(10, 12);
    run(new CCI(), s, "period", 2);
    // Single-price bars make the typical price the close: mean 11, mean deviation 1, and (12 - 11)
    // / (0.015 * 1).
    assertEquals(1 / 0.015, s.getDouble(1, CCI.Values.CCI), 1e-9);
  }

  @Test
  void barStudies()
  {
    TestSeries s = new TestSeries().bar(10, 13, 9, 12, 1).bar(12, 12, 10, 11, 1);
    run(new OcHistogram(), s);
    // OC is close less open, 12 - 10 on bar 0; bar 1 closes 1 under its open and is colored red.
    assertEquals(2, s.getDouble(0, OcHistogram.Values.OC), 1e-9);
    assertEquals(Color.RED, s.colors.get("OC:1"));
    TestSeries t = TestSeries.closes(5, 6);
    run(new BarTimeHistogram(), t);
    assertEquals(60, t.getDouble(1, BarTimeHistogram.Values.SECONDS), 1e-9);
    TestSeries a = TestSeries.closes(5, 6);
    run(new GeneralStudyA(), a);
    assertEquals(6, a.getDouble(1, GeneralStudyA.Values.VALUE), 1e-9);
  }

  @Test
  void planetsLongitudes()
  {
    // at J2000 (2000-01-01 12:00 UT) the earth stands near 100.38 degrees, the sun seen at 280.38
    assertEquals(100.38, Planets.longitude(Planets.Values.EARTH.ordinal(), 946728000000L), 0.01);
    // a year on, it has gone round once
    assertEquals(100.38, Planets.longitude(Planets.Values.EARTH.ordinal(), 946728000000L + 31558149760L), 0.02);
  }
}
