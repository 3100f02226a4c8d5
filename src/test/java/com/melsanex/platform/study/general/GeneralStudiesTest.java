/*
 * Loads every study class in STUDIES through a TestContext on one 300 bar series and checks its
 * StudyHeader, its exported values and its minimum bar count. The run and hlc helpers here are
 * imported by the other test classes of the package. run applies settings given as key, value
 * pairs before computing, and hlc builds bars from high, low, close triples. Each study gets a
 * fresh series from swings, since studies write their values into the series.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Every study of the package the study factory registers, run through the SDK on one series. */
class GeneralStudiesTest
{
  /**
   * The classes the test below creates through their no-argument constructors.
   */
  static final Class[] STUDIES = { AGGZ.class, AbsolutePriceOscillator.class, BBPercentB.class, BBWidth.class, BarTimeHistogram.class,
    BearsPower.class, BullsPower.class, CCI.class, ChaikinVolatility.class, CmoAbs.class, CmoAbsAv.class, CmoAv.class, CmoFilt.class,
    CmoWma.class, CondAcc.class, ContractHiLow.class, CoppockCurve.class, CorrelationCoeff.class, DBAFilter.class,
    DEhlersLeadingIndicator.class, DSSStoch.class, DThreeTenOsc.class, Demarker.class, DetrendedPriceOscillator.class,
    DetrendedSynPrice.class, DirectionalTrendIndex.class, DynamicMomentumIndex.class, EWOsc.class, ErgodicMeanDevInd.class,
    ErgodicTrueStrengthIndex.class, ErgodicTsiTwo.class, FastSlowKurtosis.class, FastSlowRelativeStrengthIndex.class, FastSlowST.class,
    FisherTransform.class, ForceIndex.class, GeneralStudyA.class, GeneralStudyF.class, GeneralStudyJ.class, GeneralStudyK.class,
    GeneralStudyL.class, HistoricalVolatility.class, JRCFractalDim.class, KST.class, LinRegSlope.class, MACD.class, MADifference.class,
    MFI.class, MassIndex.class, MobilityOsc.class, Momentum.class, MovAvgAdpFilter.class, MoveTracker.class, NetLines.class, OSMA.class,
    OcHistogram.class, OnBalVolDispInd.class, PPO.class, PerCentCh.class, PhaseCalculation.class, Planets.class,
    PolarizedFractalEfficiency.class, PolynomialRegCh.class, ProgBandwidth.class, ProjectionOscillator.class, RSquared.class,
    RainbowOscillator.class, RateOfChange.class, RateOfChangeFromStart.class, RelativeMomentumAlternative.class,
    RelativeMonentumIndex.class, RelativeVigorIndex.class, RelativeVolatilityIndex.class, SMI.class, SchaffTrendCycle.class,
    SebAtrBb.class, SlowKDivergence.class, SmiErgodicIndicator.class, SmiErgodicOscillator.class, SmoothedRateOfChange.class,
    StandDev.class, StdErrorPerCentA.class, StochReg.class, StochasticFull.class, StochasticSC.class, SupportResistanceOsc.class,
    TDI.class, TRIX.class, TfsMobInd.class, TrendAnalysisIndex.class, TurboStochasticsFast.class, TurboStochasticsSlow.class,
    TwiggsMoneyFlow.class, UltimateOsc.class, VortexIndicator.class, Wallaby.class, Wami.class, WilliamsR.class };

  /** Loads the study with the settings (key, value pairs) and computes it on the series. */
  static TestContext run(Study study, TestSeries series, Object... settings)
  {
    TestContext ctx = new TestContext(series);
    ctx.load(study, st -> {
      Settings s = st.getSettings();
      // Settings come as key then value, so i steps by two.
      for(int i = 0; i < settings.length; i += 2)
      {
        String key = (String)settings[i];
        Object v = settings[i + 1];
        // The value's runtime type picks the setter: Integer, Double and MAMethod have their own,
        // and any other value goes to setInput.
        if (v instanceof Integer) s.setInteger(key, (Integer)v);
        else if (v instanceof Double) s.setDouble(key, (Double)v);
        else if (v instanceof Enums.MAMethod) s.setMAMethod(key, (Enums.MAMethod)v);
        else s.setInput(key, v);
      }
    });
    // Computes only after load has applied the settings; the context is returned so tests can read
    // the signals it records.
    study.onDataSeriesUpdated(ctx);
    return ctx;
  }

  /** Bars from high, low, close triples, each opening at its close, volume 100. */
  static TestSeries hlc(double... v)
  {
    TestSeries s = new TestSeries();
    for(int i = 0; i < v.length; i += 3) s.bar(v[i + 2], v[i], v[i + 1], v[i + 2], 100);
    return s;
  }

  /** 300 bars swinging around 100 with some noise and varying volume. */
  static TestSeries swings()
  {
    TestSeries s = new TestSeries();
    for(int i = 0; i < 300; i++)
    {
      // A slow swing of 10 around 100 plus a faster one of 3; the open lies within 1 of the close.
      double c = 100 + 10 * Math.sin(i / 7.0) + 3 * Math.sin(i * 1.7), o = c - Math.cos(i * 1.3);
      // Highs and lows lie at least 1 outside open and close, so every bar has a range, and volume
      // cycles from 1000 to 1600.
      s.bar(o, Math.max(o, c) + 1 + (i % 3), Math.min(o, c) - 1 - (i % 2), c, 1000 + 100 * (i % 7));
    }
    return s;
  }

  @Test
  void everyStudyHasItsHeaderAndYieldsItsDeclaredValues() throws Exception
  {
    for(Class cls : STUDIES)
    {
      StudyHeader header = (StudyHeader)cls.getAnnotation(StudyHeader.class);
      assertNotNull(header, cls.getSimpleName());
      assertEquals("com.melsanex", header.namespace());
      assertFalse(header.id().isEmpty());
      TestSeries series = swings();
      TestContext ctx = new TestContext(series);
      // load returns the study, which is then computed on the whole series.
      Study study = ctx.load((Study)cls.getDeclaredConstructor().newInstance(), null);
      study.onDataSeriesUpdated(ctx);
      assertFalse(study.getRuntimeDescriptor().getExportedValues().isEmpty(), cls.getSimpleName());
      for(ValueDescriptor vd : study.getRuntimeDescriptor().getExportedValues())
      {
        // Only DOUBLE values are read back as numbers.
        if (vd.getType() != Enums.ValueType.DOUBLE) continue;
        // Each value must exist and be finite on the last bar, 299; CondAcc is read at 298
        // instead.
        Double v = series.getDouble(cls == CondAcc.class ? 298 : 299, vd.getKey());
        assertNotNull(v, cls.getSimpleName() + " " + vd.getKey());
        assertTrue(Double.isFinite(v), cls.getSimpleName() + " " + vd.getKey());
      }
      // getMinBars must fit within the 300 bars of the series.
      assertTrue(study.getMinBars() <= 300, cls.getSimpleName());
    }
  }
}
