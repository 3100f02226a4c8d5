/*
 * Plots Ehlers' smoothed dominant cycle period, in bars, of the input. An EhlersHilbert helper
 * with the prefix "ICyclePeriod" computes every step for the bar and stores the results in the
 * series. Only its SMOOTH_PERIOD result is copied to the plotted line. The helper reads the
 * previous bar's stored PERIOD and other values, so earlier bars must be calculated first for the
 * recursion to carry forward.
 */
package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Ehlers' instantaneous cycle period: the dominant cycle in bars that the homodyne discriminator
 * measures from the Hilbert transform of the input, smoothed (see EhlersHilbert).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ICYCLE_PERIOD",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ICYCLE_PERIOD",
    label="LBL_ICYCLE_PERIOD",
    desc="DESC_ICYCLE_PERIOD",
    overlay=false,
    studyOverlay=true)
public class ICyclePeriod extends StudyBase
{
  enum Values { PERIOD }

  private final EhlersHilbert hilbert = new EhlersHilbert("ICyclePeriod");

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    label(Inputs.INPUT);
    line(Values.PERIOD, "LBL_ICYCLE_PERIOD");
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(50); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    if (!hilbert.compute(s, index, input(Inputs.INPUT))) return;
    // SMOOTH_PERIOD is 0.33 of this bar's PERIOD plus 0.67 of the previous smoothed value. On the
    // first computed bar the previous period is 0, so PERIOD becomes 0.2 * 6 = 1.2 (the 6-bar
    // floor blended with zero), and the line starts near 0.4 and climbs over later bars.
    s.setDouble(index, Values.PERIOD, hilbert.get(s, index, "SMOOTH_PERIOD"));
    s.setComplete(index);
  }
}
