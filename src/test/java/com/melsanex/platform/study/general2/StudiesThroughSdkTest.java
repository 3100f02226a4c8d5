/*
 * Checks every study listed in STUDIES through the SDK, one at a time, on a fresh copy of the same
 * 300-bar series. Each study is made by reflection, its header is checked, and any instrument
 * setting is pointed at the series' own instrument. After one onDataSeriesUpdated pass, the study
 * must export at least one value. Except for the skipped studies, each DOUBLE value must be
 * present and finite on the last bar, and the study's minimum bar count must fit the series.
 * Header ids are collected across the loop, so a duplicate id in any two listed studies fails the
 * test.
 */
package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.desc.InstrumentDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingDescriptor;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestInstrument;
import com.melsanex.platform.study.TestSeries;
import com.melsanex.platform.study.general3.*;
import com.melsanex.platform.study.strategies.*;
import com.melsanex.platform.study.volume.*;
import com.melsanex.platform.study.wilder.*;
import com.melsanex.platform.study.williams.*;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every study written in the general2, general3, volume, wilder, williams and strategies
 * packages for the study factory to register, run through the SDK on one series whose instrument
 * is also the one its instrument settings name and which traded on its last bar.
 */
class StudiesThroughSdkTest
{
  /**
   * Studies are created with getDeclaredConstructor().newInstance(), so each listed class needs a
   * no-argument constructor. Adding a class here also puts its header id into the duplicate check
   * against all the others.
   */
  static final Class[] STUDIES = { AccumulativeSwingIndex.class, CalmarRatio.class, CenterOfGravity.class, DecisionPointPMO.class,
    ElderForceIndex.class, ElderRayBear.class, ElderRayBull.class, EldersThermometer.class, ErgodicMacD.class,
    FishTranStochOsc.class, HalloweenInd.class, HeikinAshiCOLT.class, HilbertTransform.class, ICyclePeriod.class,
    InformationRatio.class, InverseFisherCyberCycle.class, InverseFisherTrans.class, MartinRatio.class, McGinleyDynamic.class,
    OmegaRatio.class, RsiDivergence.class, SharpeRatio.class, SignalToNoiseRatio.class, SmartMoneyIndex.class,
    SwissArmyKnife.class, TechnicalRank.class, TreynorRatio.class, UlcerIndex.class, UpsidePotentialRatio.class,
    VerticalHorizontalFilter.class, VolatilityRatio.class, ABillWAc.class, EaseOfMovement.class, KlingerVolume.class,
    LaguerreCombo.class, LaguerreRSI.class, LinearRegCurve.class, MultiLevelInd.class, Oscar.class, SectorRotationModel.class,
    SpearmanInd.class, VIXTradingSystem.class, WilliamsADLine.class, BetterVolumeIndicator.class, BidAskVolume.class,
    ChoppinessIndex.class, CumulativeDelta.class, DOMPower.class, DeltaVolume.class, MultVoteObv.class, NegVolDisparityInd.class,
    NegativeVolumeIndex.class, OnBalanceVolume.class, OpenInterest.class, PVO.class, PositiveVolumeIndex.class, SpeedGauge.class,
    SpeedOfTape.class, Volume.class, VolumeAccumPerCent.class, VolumeOsc.class, VolumePriceTrend.class, VolumeStudyAc.class,
    VolumeStudyD.class, VolumeStudyH.class, VolumeZoneOsc.class, Vpci.class, ADX.class, ATR.class, DMI.class, ParabolicSAR.class,
    RSI.class, VolatilityIndex.class, WilderStudyA.class, WilderStudyD.class, Abillw3Lines.class, AccelerationOsc.class,
    Alligator.class, AwesomeOsc.class, DivergentBars.class, GatorOsc.class, MarketFaciliationIndex.class, WilliamsStudyA.class,
    PriceZoneStrategy.class, RsiWithRsiStrategy.class, ThreeBarInsideBarPatternStrategy.class, StrategyAi.class, StrategyAk.class,
    StrategyAo.class, StrategyAq.class, StrategyA.class, StrategyC.class, StrategyE.class, StrategyG.class,
    StrategyI.class, StrategyK.class, StrategyM.class, StrategyO.class, StrategyQ.class, StrategyS.class, StrategyU.class,
    StrategyW.class, StrategyY.class, StrategyAa.class, StrategyAc.class, StrategyAe.class, StrategyAg.class, StrategyAm.class,
    StrategyAt.class, StrategyAv.class, StrategyAx.class, StrategyAz.class };

  /** Values that only live data gives: the market depth and the live ticks. */
  static final Set<Class> LIVE = Set.of(DOMPower.class, SpeedGauge.class);

  /**
   * 300 bars swinging around 100 with some noise and varying volume, of an instrument that traded
   * on the last bar.
   */
  static TestSeries swings()
  {
    TestSeries s = new TestSeries();
    for(int i = 0; i < 300; i++)
    {
      // A slow sine of amplitude 10 plus a fast one of amplitude 3 keeps the closes between 87 and
      // 113, and the open sits within 1 of the close; at i = 0 the close is 100 and the open 99.
      double c = 100 + 10 * Math.sin(i / 7.0) + 3 * Math.sin(i * 1.7), o = c - Math.cos(i * 1.3);
      // The high clears the body by 1 to 3 and the low by 1 to 2, so no bar has zero range; volume
      // cycles from 1000 to 1600. At i = 0 this gives high 101, low 98 and volume 1000.
      s.bar(o, Math.max(o, c) + 1 + (i % 3), Math.min(o, c) - 1 - (i % 2), c, 1000 + 100 * (i % 7));
    }
    // Both trades are stamped from the start time of bar 299, which places them on the last bar.
    long t = s.getStartTime(299);
    return s.instrument(new TestInstrument().trade(t, 100, 5, true).trade(t + 1000, 100.25, 2, false));
  }

  @Test
  void everyStudyHasItsHeaderAndYieldsItsDeclaredValues() throws Exception
  {
    // Set.add returns false for an id already seen, which fails the assertion and names the study
    // and the id.
    Set<String> ids = new HashSet<>();
    for(Class cls : STUDIES)
    {
      String name = cls.getSimpleName();
      StudyHeader header = (StudyHeader)cls.getAnnotation(StudyHeader.class);
      assertNotNull(header, name);
      assertEquals("com.melsanex", header.namespace());
      assertTrue(ids.add(header.id()), name + " " + header.id());
      // A fresh series is built for each study because each study writes its values into the
      // series it runs on.
      TestSeries series = swings();
      TestContext ctx = new TestContext(series);
      // The context's clock is set to the end of the last bar.
      ctx.currentTime = series.getEndTime(299);
      // Every setting described as an instrument is pointed at the series' own instrument, so a
      // study that reads another instrument reads this series and its trades.
      Study study = ctx.load((Study)cls.getDeclaredConstructor().newInstance(), st -> {
        for(SettingDescriptor sd : st.getSettingsDescriptor().getSettings())
          if (sd instanceof InstrumentDescriptor) st.getSettings().setInstrument(sd.getName(), series.getInstrument());
      });
      study.onDataSeriesUpdated(ctx);
      List<ValueDescriptor> values = study.getRuntimeDescriptor().getExportedValues();
      assertFalse(values.isEmpty(), name);
      // The studies in LIVE and InformationRatio still have to export values, but their values are
      // not checked.
      if (LIVE.contains(cls) || cls == InformationRatio.class) continue;
      for(ValueDescriptor vd : values)
      {
        if (vd.getType() != Enums.ValueType.DOUBLE) continue;
        Double v = series.getDouble(299, vd.getKey());
        // WilliamsStudyA may leave a DOUBLE value empty on the last bar; any other study fails on
        // a missing value.
        if (v == null && cls == WilliamsStudyA.class) continue;
        assertNotNull(v, name + " " + vd.getKey());
        assertTrue(Double.isFinite(v), name + " " + vd.getKey());
      }
      // A study that asks for more than 300 bars could not have been fully computed on this
      // series.
      assertTrue(study.getMinBars() <= 300, name);
    }
  }
}
