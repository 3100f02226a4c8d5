package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Elder Ray Bear Power: the bar's low less the EMA of the input over the period, drawn as bars. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ELDER_RAY_BEAR",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ELDER_RAY_BEAR",
    label="LBL_ELDER_RAY_BEAR",
    desc="DESC_ELDER_RAY_BEAR",
    overlay=false,
    studyOverlay=true)
public class ElderRayBear extends StudyBase
{
  enum Values { BEAR_POWER }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 13);
    label(Inputs.INPUT, Inputs.PERIOD);
    bars(Values.BEAR_POWER, "LBL_ELDER_RAY_BEAR");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double ema = s.ma(Enums.MAMethod.EMA, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    if (ema == null) return;
    double power = s.getLow(index) - ema;
    s.setDouble(index, Values.BEAR_POWER, power);
    color(s, index, Values.BEAR_POWER, power);
    s.setComplete(index);
  }
}
