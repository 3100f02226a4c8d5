package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Elder's Market Thermometer: the larger of the high's rise above the previous high and the low's
 * fall below the previous low (0 for an inside bar), drawn as bars in the up color above its EMA
 * over the period and the down color at or below it.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ELDERS_THERMOMETER",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ELDERS_THERMOMETER",
    label="LBL_THERMOMETER",
    desc="DESC_ELDERS_THERMOMETER",
    overlay=false,
    studyOverlay=true)
public class EldersThermometer extends StudyBase
{
  enum Values { TEMP, MA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 22);
    label(Inputs.PERIOD);
    bars(Values.TEMP, "LBL_THERMOMETER");
    line(Values.MA, "MA");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    if (index < 1) return;
    DataSeries s = ctx.getDataSeries();
    double temp = Math.max(Math.max(s.getHigh(index) - s.getHigh(index - 1), 0), Math.max(s.getLow(index - 1) - s.getLow(index), 0));
    s.setDouble(index, Values.TEMP, temp);
    Double ma = ema(s, index, integer(Inputs.PERIOD), Values.TEMP);
    if (ma == null) return;
    s.setDouble(index, Values.MA, ma);
    color(s, index, Values.TEMP, temp > ma ? 1 : -1);
    s.setComplete(index);
  }
}
