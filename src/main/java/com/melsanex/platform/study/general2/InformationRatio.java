package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.study.StudyBase;

/**
 * Information Ratio over the period bars ending at each bar: the mean of the active returns (the
 * bar returns of the input less those of the benchmark instrument) divided by their standard
 * deviation (the tracking error).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_INFORMATION_RATIO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_INFORMATION_RATIO",
    label="LBL_INFORMATION_RATIO",
    desc="DESC_INFORMATION_RATIO",
    multipleInstrument=true,
    overlay=false,
    studyOverlay=true)
public class InformationRatio extends StudyBase
{
  enum Values { IR }

  final static String BENCHMARK = "benchmark";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    instrument(BENCHMARK, "BENCHMARK");
    integer(Inputs.PERIOD, "PERIOD", 36);
    label(Inputs.INPUT, BENCHMARK, Inputs.PERIOD);
    line(Values.IR, "LBL_INFORMATION_RATIO");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    double[] r = returns(s, index, period, input(Inputs.INPUT));
    double[] b = benchmarkReturns(s, index, period, barInput(input(Inputs.INPUT)), getSettings().getInstrument(BENCHMARK));
    if (r == null || b == null) return;
    double[] active = new double[r.length];
    for(int k = 0; k < r.length; k++) active[k] = r[k] - b[k];
    double te = stdDev(active);
    if (te == 0) return;
    s.setDouble(index, Values.IR, mean(active) / te);
    s.setComplete(index);
  }

  /** The bar input the input names; the close for another study's value. */
  static Enums.BarInput barInput(Object input)
  {
    return input instanceof Enums.BarInput ? (Enums.BarInput)input : Enums.BarInput.CLOSE;
  }

  /**
   * The bar returns of the instrument's input over the period bars ending at index; null if one is
   * missing.
   */
  static double[] benchmarkReturns(DataSeries s, int index, int period, Enums.BarInput input, Instrument instrument)
  {
    if (instrument == null) return null;
    double[] r = new double[period];
    for(int k = 0; k < period; k++)
    {
      int i = index - period + 1 + k;
      Double v = s.getDouble(i, input, instrument), prev = s.getDouble(i - 1, input, instrument);
      if (v == null || prev == null || prev == 0) return null;
      r[k] = v / prev - 1;
    }
    return r;
  }
}
