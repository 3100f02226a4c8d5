package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Elder's Bears Power: the low of each bar less an EMA of the input (the close); see BullsPower. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_BEARS_POWER",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_BEARS_POWER",
    label="LBL_BEARS_POWER",
    desc="DESC_BEARS_POWER",
    studyOverlay=true)
public class BearsPower extends StudyBase
{
  enum Values { BEARS }

  /** The key of the power and whether it is the high's (BullsPower) rather than the low's. */
  private final Object key;
  private final boolean high;

  public BearsPower() { this(Values.BEARS, false); }

  BearsPower(Object key, boolean high)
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
    DataSeries series = ctx.getDataSeries();
    Double ema = ema(series, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    if (ema == null) return;
    double power = (high ? series.getHigh(index) : series.getLow(index)) - ema;
    series.setDouble(index, key, power);
    color(series, index, key, power);
    series.setComplete(index);
  }
}
