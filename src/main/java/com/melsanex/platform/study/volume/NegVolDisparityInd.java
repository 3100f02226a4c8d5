package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Negative Volume Disparity Indicator: (1 + %B of the negative volume index) / (1 + %B of the
 * input), each %B taken in Bollinger Bands (simple average plus and minus the standard deviations)
 * over the period; above 1 when the index runs ahead of price.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_NVDI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_NVDI",
    label="LBL_NVDI",
    desc="DESC_NVDI",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class NegVolDisparityInd extends StudyBase
{
  enum Values { NVDI, NVI }

  final static String STD = "std";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 33);
    decimal(STD, "STD_DEV", 2, 0.1, 99, 0.1);
    label(Inputs.INPUT, Inputs.PERIOD, STD);
    line(Values.NVDI, "LBL_NVDI");
    middle(1);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    if (NegativeVolumeIndex.index(s, index, input, Values.NVI, true) == null) return;
    int period = integer(Inputs.PERIOD);
    Double nviB = percentB(s, index, period, Values.NVI, decimal(STD)), priceB = percentB(s, index, period, input, decimal(STD));
    if (nviB == null || priceB == null || priceB == -1) return;
    s.setDouble(index, Values.NVDI, (1 + nviB) / (1 + priceB));
    s.setComplete(index);
  }

  /** Where the value stands between the lower (0) and upper (1) band; 0.5 when they meet. */
  static Double percentB(DataSeries s, int index, int period, Object key, double std)
  {
    if (s.getDouble(index - period, key) == null) return null;
    Double mid = s.sma(index, period, key), sd = s.std(index, period, key);
    if (mid == null || sd == null) return null;
    return sd == 0 ? 0.5 : (s.getDouble(index, key) - (mid - std * sd)) / (2 * std * sd);
  }
}
