package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Elder Ray Bear Power: the bar's low less the EMA of the input over the period, drawn as bars;
 * see ElderRayBull.
 */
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

  /** The key of the power and whether it is the high's (ElderRayBull) rather than the low's. */
  private final Object key;
  private final boolean high;

  public ElderRayBear() { this(Values.BEAR_POWER, false); }

  ElderRayBear(Object key, boolean high)
  {
    this.key = key;
    this.high = high;
  }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 13);
    label(Inputs.INPUT, Inputs.PERIOD);
    bars(key, getHeader().label());
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double ema = s.ma(Enums.MAMethod.EMA, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    if (ema == null) return;
    double power = (high ? s.getHigh(index) : s.getLow(index)) - ema;
    s.setDouble(index, key, power);
    color(s, index, key, power);
    s.setComplete(index);
  }
}
