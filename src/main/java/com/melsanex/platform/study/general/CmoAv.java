package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Chande's CMO average: the mean of the Chande Momentum Oscillator over three periods (5, 10 and
 * 20 bars); CmoAbsAv draws its absolute value.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CMO_AV",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CMO_AV",
    label="LBL_CMO_AV",
    desc="DESC_CMO_AV",
    studyOverlay=true)
public class CmoAv extends StudyBase
{
  enum Values { CMO_AV }

  /** The key of the average and whether it is drawn as its absolute value (with no guides). */
  private final Object key;
  private final boolean abs;

  public CmoAv() { this(Values.CMO_AV, false); }

  CmoAv(Object key, boolean abs)
  {
    this.key = key;
    this.abs = abs;
  }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 5);
    integer("period2", "PERIOD2", 10);
    integer("period3", "PERIOD3", 20);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "period3");
    line(key, getHeader().label());
    if (!abs) guides(50, 0, -50);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    double sum = 0;
    for(String key : new String[] { Inputs.PERIOD, "period2", "period3" })
    {
      Double cmo = cmo(series, index, integer(key), input);
      if (cmo == null) return;
      sum += cmo;
    }
    series.setDouble(index, key, abs ? Math.abs(sum / 3) : sum / 3);
    series.setComplete(index);
  }
}
