/*
 * Stores each bar's log return under RETURN, then turns the deviation of the last period returns
 * into an annualized percent under HV. Each return depends on the bar before, so onLoad asks for
 * period + 1 bars.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Historical volatility: the sample standard deviation of the log returns of the input over the
 * period, annualized by the root of the periods per year, as a percent.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_HISTORICAL_VOLATILITY",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_HISTORICAL_VOLATILITY",
    label="LBL_HISTORICAL_VOLATILITY",
    desc="DESC_HISTORICAL_VOLATILITY",
    studyOverlay=true)
public class HistoricalVolatility extends StudyBase
{
  enum Values { HV, RETURN }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    integer("period2", "PERIODS_PER_YEAR", 252);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.HV, "LBL_HISTORICAL_VOLATILITY");
  }

  @Override
  public void onLoad(Defaults defaults)
  {
    setMinBars(integer(Inputs.PERIOD) + 1);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double v = series.getDouble(index, input), prev = series.getDouble(index - 1, input);
    // Both prices must exist and be positive, because the log of v / prev is taken.
    if (v == null || prev == null || v <= 0 || prev <= 0) return;
    series.setDouble(index, Values.RETURN, Math.log(v / prev));
    // A period of 1 would divide by zero below. The check also waits until a return exists period
    // bars back.
    if (period < 2 || series.getDouble(index - period, Values.RETURN) == null) return;
    Double std = series.std(index, period, Values.RETURN);
    if (std == null) return;
    // Multiplies by sqrt(period / (period - 1)), about 1.026 for a period of 20. This turns a
    // deviation divided by period into one divided by period - 1.
    double sample = std * Math.sqrt(period / (period - 1.0));
    // With 252 periods a year the factor is sqrt(252) ≈ 15.87. A sample deviation of 0.01
    // therefore becomes 0.01 * 15.87 * 100 ≈ 15.9 percent.
    series.setDouble(index, Values.HV, 100 * sample * Math.sqrt(integer("period2")));
    series.setComplete(index);
  }
}
