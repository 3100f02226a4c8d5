/*
 * Plots how strong the Chande Momentum Oscillator of the input is, whatever its direction.
 * calculate takes cmo over the period and stores its absolute value, so readings of 40 and -40
 * both show as 40; no guides are declared.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Chande's CMO absolute: the absolute value of the Chande Momentum Oscillator, 0 to 100. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CMO_ABS",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CMO_ABS",
    label="LBL_CMO_ABS",
    desc="DESC_CMO_ABS",
    studyOverlay=true)
public class CmoAbs extends StudyBase
{
  enum Values { CMO_ABS }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.CMO_ABS, "LBL_CMO_ABS");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double cmo = cmo(series, index, integer(Inputs.PERIOD), input(Inputs.INPUT));
    // A null cmo means there is no value yet; nothing is stored and the bar stays incomplete.
    if (cmo == null) return;
    series.setDouble(index, Values.CMO_ABS, Math.abs(cmo));
    series.setComplete(index);
  }
}
