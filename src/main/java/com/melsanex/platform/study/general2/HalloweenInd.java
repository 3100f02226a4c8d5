package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

import java.util.Calendar;

/**
 * The Halloween indicator: 1 for bars from November through April (the half year the seasonal
 * rule is invested), 0 from May through October, by the bar's start time in the local time zone.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_HALLOWEEN",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_HALLOWEEN",
    label="LBL_HALLOWEEN",
    desc="DESC_HALLOWEEN",
    overlay=false,
    studyOverlay=true)
public class HalloweenInd extends StudyBase
{
  enum Values { HALLOWEEN }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    bars(Values.HALLOWEEN, "LBL_HALLOWEEN");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(s.getStartTime(index));
    int month = cal.get(Calendar.MONTH);
    double v = month >= Calendar.NOVEMBER || month <= Calendar.APRIL ? 1 : 0;
    s.setDouble(index, Values.HALLOWEEN, v);
    color(s, index, Values.HALLOWEEN, v);
    s.setComplete(index);
  }
}
