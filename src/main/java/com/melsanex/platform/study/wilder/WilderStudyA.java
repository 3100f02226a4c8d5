/*
 * Computes the ADXR. ADX.adx gives the ADX at each bar, which is stored here so later bars can
 * read it. The ADXR is the average of that ADX and the stored ADX one period back.
 */
package com.melsanex.platform.study.wilder;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Wilder's Average Directional Movement Rating (ADXR): the average of the ADX and the ADX one
 * period earlier.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ADXR",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ADXR",
    label="LBL_ADXR",
    desc="DESC_ADXR",
    menu="MENU_WELLES_WILDER",
    overlay=false,
    studyOverlay=true)
public class WilderStudyA extends StudyBase
{
  enum Values { ADXR, ADX }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.PERIOD);
    line(Values.ADXR, "LBL_ADXR");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    Double adx = ADX.adx(series, index, period);
    if (adx == null) return;
    // The ADX is stored before the look-back so that, period bars on, this value is there to be
    // read.
    series.setDouble(index, Values.ADX, adx);
    Double before = series.getDouble(index - period, Values.ADX);
    if (before == null) return;
    // For example, with period 14 at bar 40, an ADX of 30 and a stored ADX of 20 at bar 26 give
    // (30 + 20) / 2 = 25.
    series.setDouble(index, Values.ADXR, (adx + before) / 2);
    series.setComplete(index);
  }
}
