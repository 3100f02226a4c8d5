/*
 * Tests the Williams studies on small series run through Runs.run. Alligator's period and shift
 * keys are reused to configure GatorOsc. hlc builds bars from consecutive high, low, close
 * triples. Each test reads values per bar, colours from TestSeries.colors or signals from
 * ctx.signals.
 */
package com.melsanex.platform.study.williams;

import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.util.List;

import static com.melsanex.platform.study.general2.Runs.hlc;
import static com.melsanex.platform.study.general2.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class WilliamsStudiesTest
{
  @Test
  void alligatorLinesAreShiftedSmoothedAverages()
  {
    TestSeries s = TestSeries.closes(1, 2, 3, 4, 5);
    // The lips use a period of 1, which is the close itself.
    run(new Alligator(), s, Alligator.JAW_PERIOD, 2, Alligator.JAW_SHIFT, 1, Alligator.TEETH_PERIOD, 2, Alligator.TEETH_SHIFT, 0,
        Alligator.LIPS_PERIOD, 1, Alligator.LIPS_SHIFT, 0);
    // smoothed (2 + 3) / 2 = 2.5, then (2.5 + 4) / 2, then (3.25 + 5) / 2
    assertEquals(3.25, s.getDouble(4, Alligator.Values.JAW), 1e-9);
    // Unshifted teeth at bar 4: (3.25 + 5) / 2.
    assertEquals(4.125, s.getDouble(4, Alligator.Values.TEETH), 1e-9);
    assertEquals(5, s.getDouble(4, Alligator.Values.LIPS), 1e-9);
  }

  @Test
  void awesomeOscillatorIsColoredByItsDirection()
  {
    // The bars are flat, so the median price is the close.
    TestSeries s = TestSeries.closes(1, 2, 4, 7, 9);
    run(new AwesomeOsc(), s, "period", 2, "period2", 3);
    // At bar 3: the 2-bar average (4 + 7) / 2 less the 3-bar average (2 + 4 + 7) / 3.
    assertEquals(5.5 - 13 / 3.0, s.getDouble(3, AwesomeOsc.Values.AO), 1e-9);
    assertEquals(8 - 20 / 3.0, s.getDouble(4, AwesomeOsc.Values.AO), 1e-9);
    // The AO rose from about 1.17 at bar 3 to about 1.33 at bar 4.
    assertEquals(Color.GREEN, s.colors.get("AO:4"));
  }

  @Test
  void accelerationIsTheAwesomeOscillatorLessItsAverage()
  {
    TestSeries s = TestSeries.closes(1, 2, 4, 7, 11);
    run(new AccelerationOsc(), s, "period", 1, "period2", 2, "period3", 2);
    // AO 1, 1.5, 2 from bar 2
    assertNull(s.getDouble(3, AccelerationOsc.Values.AC));
    // 2 less the 2-bar average of the AO values 1.5 and 2.
    assertEquals(0.25, s.getDouble(4, AccelerationOsc.Values.AC), 1e-9);
  }

  @Test
  void gatorShowsTheJawTeethAndTeethLipsGaps()
  {
    TestSeries s = TestSeries.closes(1, 2, 4, 7);
    // Every line has a period of 1, so each is a shifted close. At bar 3 the jaw is the close at
    // bar 1 (2), the teeth the close at bar 2 (4) and the lips the close at bar 3 (7).
    run(new GatorOsc(), s, Alligator.JAW_PERIOD, 1, Alligator.JAW_SHIFT, 2, Alligator.TEETH_PERIOD, 1, Alligator.TEETH_SHIFT, 1,
        Alligator.LIPS_PERIOD, 1, Alligator.LIPS_SHIFT, 0);
    // |2 - 4| above zero.
    assertEquals(2, s.getDouble(3, GatorOsc.Values.UPPER), 1e-9);
    // |4 - 7| shown below zero.
    assertEquals(-3, s.getDouble(3, GatorOsc.Values.LOWER), 1e-9);
  }

  @Test
  void marketFacilitationIndexColorsByIndexAndVolume()
  {
    TestSeries s = new TestSeries().bar(9, 10, 8, 9, 100).bar(9, 11, 8, 9, 100).bar(11, 12, 11, 11, 200);
    run(new MarketFaciliationIndex(), s);
    // (11 - 8) / 100.
    assertEquals(0.03, s.getDouble(1, MarketFaciliationIndex.Values.MFI), 1e-9);
    // the index rose on the same volume (fake), then fell on more volume (squat)
    assertEquals(Color.BLUE, s.colors.get("MFI:1"));
    // Bar 2's (12 - 11) / 200 = 0.005 fell as volume doubled.
    assertEquals(Color.PINK, s.colors.get("MFI:2"));
  }

  @Test
  void divergentBarsCloseAgainstTheirNewExtreme()
  {
    // Bars (high, low, close): (10, 8, 9), (10, 7, 9.5), (11, 8, 8.5). Bar 1 makes a new low of 7
    // but closes in the upper part of its range. Bar 2 makes a new high of 11 but closes in the
    // lower part.
    TestContext ctx = run(new DivergentBars(), hlc(10, 8, 9, 10, 7, 9.5, 11, 8, 8.5));
    assertEquals(List.of("1:BUY", "2:SELL"), ctx.signals);
  }

  @Test
  void fractalsStandOutOfTheTwoBarsOnEachSide()
  {
    // Highs 4, 3, 5, 3, 2, 3, 4 and lows 3, 2, 4, 2, 1, 2, 3 over seven bars.
    TestSeries s = hlc(4, 3, 3, 3, 2, 2, 5, 4, 4, 3, 2, 2, 2, 1, 1, 3, 2, 2, 4, 3, 3);
    run(new WilliamsStudyA(), s);
    // Bar 2's high of 5 is above the highs of both bars on each side (4, 3 and 3, 2).
    assertEquals(5, s.getDouble(2, WilliamsStudyA.Values.UP), 1e-9);
    // Bar 4's low of 1 is below the lows of bars 2, 3, 5 and 6.
    assertEquals(1, s.getDouble(4, WilliamsStudyA.Values.DOWN), 1e-9);
    assertNull(s.getDouble(3, WilliamsStudyA.Values.UP));
  }
}
