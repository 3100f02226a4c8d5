package com.melsanex.platform.study.general3;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Oscar: where the close stands in the high-low range of the period (0 to 100), smoothed as two
 * thirds of the previous Oscar plus a third of the new value.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_OSCAR",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_OSCAR",
    label="LBL_OSCAR",
    desc="DESC_OSCAR",
    overlay=false,
    studyOverlay=true)
public class Oscar extends StudyBase
{
  enum Values { OSCAR }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 8);
    label(Inputs.PERIOD);
    line(Values.OSCAR, "LBL_OSCAR");
    guides(65, 50, 35);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double x = stochastic(s, index, integer(Inputs.PERIOD), Enums.BarInput.CLOSE, Enums.BarInput.HIGH, Enums.BarInput.LOW);
    if (x == null) return;
    Double prev = s.getDouble(index - 1, Values.OSCAR);
    s.setDouble(index, Values.OSCAR, prev == null ? x : prev * 2 / 3 + x / 3);
    s.setComplete(index);
  }
}
