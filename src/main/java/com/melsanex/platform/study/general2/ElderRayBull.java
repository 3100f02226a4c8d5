package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Elder Ray Bull Power: the bar's high less the EMA of the input over the period, drawn as bars.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ELDER_RAY_BULL",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ELDER_RAY_BULL",
    label="LBL_ELDER_RAY_BULL",
    desc="DESC_ELDER_RAY_BULL",
    overlay=false,
    studyOverlay=true)
public class ElderRayBull extends StudyBase
{
  enum Values { BULL_POWER }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 13);
    label(Inputs.INPUT, Inputs.PERIOD);
    bars(Values.BULL_POWER, "LBL_ELDER_RAY_BULL");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double ema = s.ma(Enums.MAMethod.EMA, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    if (ema == null) return;
    double power = s.getHigh(index) - ema;
    s.setDouble(index, Values.BULL_POWER, power);
    color(s, index, Values.BULL_POWER, power);
    s.setComplete(index);
  }
}
