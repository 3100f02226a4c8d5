package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Upside Potential Ratio over the period bars ending at each bar: the mean of the bar returns'
 * gains above the minimum acceptable return divided by the downside deviation (the root mean square
 * of their shortfalls below it).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_UPSIDE_POTENTIAL_RATIO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_UPSIDE_POTENTIAL_RATIO",
    label="LBL_UPR",
    desc="DESC_UPSIDE_POTENTIAL_RATIO",
    overlay=false,
    studyOverlay=true)
public class UpsidePotentialRatio extends StudyBase
{
  enum Values { UPR }

  final static String MAR = "mar";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 36);
    decimal(MAR, "MIN_ACCEPTABLE_RETURN", 0, -100, 100, 0.1);
    label(Inputs.INPUT, Inputs.PERIOD, MAR);
    line(Values.UPR, "LBL_UPR");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    double[] r = returns(s, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    if (r == null) return;
    double mar = decimal(MAR) / 100, up = 0, down = 0;
    for(double x : r)
    {
      if (x > mar) up += x - mar;
      else down += (mar - x) * (mar - x);
    }
    if (down == 0) return;
    s.setDouble(index, Values.UPR, (up / r.length) / Math.sqrt(down / r.length));
    s.setComplete(index);
  }
}
