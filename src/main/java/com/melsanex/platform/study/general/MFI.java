/*
 * Splits each bar's flow (the TP input times volume) into POS or NEG, depending on whether TP rose
 * or fell from the bar before. Both are then summed over the period into an index from 0 to 100.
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
 * Money Flow Index: the typical price times volume summed over the period on bars whose typical
 * price rose, as a percent of that summed on bars where it rose or fell.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MFI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MFI",
    label="LBL_MFI",
    desc="DESC_MFI",
    requiresVolume=true,
    studyOverlay=true)
public class MFI extends StudyBase
{
  enum Values { MFI, POS, NEG }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.PERIOD);
    line(Values.MFI, "LBL_MFI");
    guides(80, 50, 20);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    if (index < 1) return;
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    double tp = series.getDouble(index, Enums.BarInput.TP), prev = series.getDouble(index - 1, Enums.BarInput.TP);
    double flow = tp * series.getVolume(index);
    // A bar with unchanged TP puts 0 in both, so it counts on neither side.
    series.setDouble(index, Values.POS, tp > prev ? flow : 0);
    series.setDouble(index, Values.NEG, tp < prev ? flow : 0);
    // Only the POS window is checked, because NEG is written on the same bars and fills at the
    // same time.
    if (!full(series, index, period, Values.POS)) return;
    double pos = series.sum(index, period, Values.POS), neg = series.sum(index, period, Values.NEG);
    // A pos of 3000 and neg of 1000 give 75. A window with no change in TP gives 50 rather than 0
    // / 0.
    series.setDouble(index, Values.MFI, pos + neg == 0 ? 50 : 100 * pos / (pos + neg));
    series.setComplete(index);
  }
}
