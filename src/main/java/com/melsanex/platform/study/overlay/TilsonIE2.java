package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Tillson's IE/2: the mean of the integral of the linear regression slope (the simple average of
 * the input plus the regression slope) and the end point moving average (the regression line's
 * value at the bar), over the period.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_TILSON_IE2",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_TILSON_IE2",
    label="LBL_TILSON_IE2",
    desc="DESC_TILSON_IE2",
    menu="MENU_MOVING_AVERAGE",
    helpLink="http://www.trading-platform.example/studies/tillson_ie2.htm",
    overlay=true,
    studyOverlay=true)
public class TilsonIE2 extends StudyBase
{
  enum Values { IE2 }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 15);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.IE2, "LBL_TILSON_IE2");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    Object input = input(Inputs.INPUT);
    double[] lr = regression(series, index, period, input);
    Double sma = series.sma(index, period, input);
    if (lr == null || sma == null) return;
    series.setDouble(index, Values.IE2, (sma + lr[1] + lr[0]) / 2);
    series.setComplete(index);
  }
}
