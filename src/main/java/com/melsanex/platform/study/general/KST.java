/*
 * For each of four periods, stores the rate of change under its own key, averages it, and weights
 * the four averages 1 to 4 into KST. KST is then averaged into SIGNAL. The ROC and MA arrays hold
 * the parameter keys, and their defaults sit in the matching positions of the DEFAULTS arrays.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Pring's Know Sure Thing: four rates of change (10, 15, 20 and 30 bars), each smoothed by a simple
 * average (10, 10, 10 and 15 bars), weighted 1 to 4 and summed; with a simple average signal line.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_KST",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_KST",
    label="LBL_KST",
    desc="DESC_KST",
    studyOverlay=true)
public class KST extends StudyBase
{
  enum Values { KST, SIGNAL, ROC1, ROC2, ROC3, ROC4 }

  final static String[] ROC = { "roc1", "roc2", "roc3", "roc4" }, MA = { "ma1", "ma2", "ma3", "ma4" };
  final static int[] ROC_DEFAULTS = { 10, 15, 20, 30 }, MA_DEFAULTS = { 10, 10, 10, 15 };

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    for(int i = 0; i < 4; i++)
    {
      integer(ROC[i], "ROC_PERIOD" + (i + 1), ROC_DEFAULTS[i]);
      integer(MA[i], "MA_PERIOD" + (i + 1), MA_DEFAULTS[i]);
    }
    integer(Inputs.PERIOD, "SIGNAL_PERIOD", 9);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.KST, "LBL_KST");
    line(Values.SIGNAL, "SIGNAL");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    // keys[i] is the series where the i-th rate of change is stored, so that its average can read
    // it.
    Values[] keys = { Values.ROC1, Values.ROC2, Values.ROC3, Values.ROC4 };
    double kst = 0;
    boolean all = true;
    for(int i = 0; i < 4; i++)
    {
      Double roc = RateOfChange.roc(series, index, integer(ROC[i]), input);
      // Uses continue rather than return so the other rates are still stored on this bar and build
      // the history their averages need.
      if (roc == null) { all = false; continue; }
      series.setDouble(index, keys[i], roc);
      Double ma = ma(series, Enums.MAMethod.SMA, index, integer(MA[i]), keys[i]);
      // The weight is i + 1. For example, averages of 2, 1, 0.5 and -1 sum to 2 + 2 + 1.5 - 4 =
      // 1.5.
      if (ma == null) all = false;
      else kst += (i + 1) * ma;
    }
    // KST is written only when all four averages exist, since otherwise the sum would lack a term.
    if (!all) return;
    series.setDouble(index, Values.KST, kst);
    // Averages the KST values stored on this and earlier bars, so this must come after the store
    // above.
    Double signal = ma(series, Enums.MAMethod.SMA, index, integer(Inputs.PERIOD), Values.KST);
    if (signal == null) return;
    series.setDouble(index, Values.SIGNAL, signal);
    series.setComplete(index);
  }
}
