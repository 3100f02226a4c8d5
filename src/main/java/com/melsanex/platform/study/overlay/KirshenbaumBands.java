package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Kirshenbaum Bands (Paul Kirshenbaum): an exponential moving average of the input with bands the
 * factor times the standard error of the input's linear regression over the period above and
 * below it.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_KIRSHENBAUM_BANDS",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_KIRSHENBAUM_BANDS",
    label="LBL_KIRSHENBAUM_BANDS",
    desc="DESC_KIRSHENBAUM_BANDS",
    helpLink="http://www.trading-platform.example/studies/kirshenbaum_bands.htm",
    overlay=true,
    studyOverlay=true)
public class KirshenbaumBands extends StudyBase
{
  enum Values { TOP, MID, BOTTOM }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "EMA_PERIOD", 20);
    integer("period2", "REGRESSION_PERIOD", 20);
    decimal("factor", "FACTOR", 1.75, 0.1, 99, 0.05);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "factor");
    line(Values.TOP, "TOP");
    line(Values.MID, "MIDDLE");
    line(Values.BOTTOM, "BOTTOM");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    int n = integer("period2");
    Double ma = series.ma(Enums.MAMethod.EMA, index, integer(Inputs.PERIOD), input);
    double[] lr = regression(series, index, n, input);
    if (ma == null || lr == null || n < 3) return;
    // The standard error of the estimate: the squared distances from the line over n - 2.
    double err = decimal("factor") * Math.sqrt(lr[2] / (n - 2));
    series.setDouble(index, Values.MID, ma);
    series.setDouble(index, Values.TOP, ma + err);
    series.setDouble(index, Values.BOTTOM, ma - err);
    series.setComplete(index);
  }
}
