/*
 * Sums the bodies of the window's up bars and down bars separately and stores the up share as a
 * percentage from 0 to 100.
 */
package com.melsanex.platform.study.chande;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Intraday Momentum Index (Tushar Chande): 100 * the sum of (close - open) of the up bars / (that
 * sum + the sum of (open - close) of the down bars) over the period.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_IMI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_IMI",
    label="LBL_IMI",
    desc="DESC_IMI",
    helpLink="http://www.trading-platform.example/studies/intraday_momentum_index.htm",
    studyOverlay=true)
public class IMI extends StudyBase
{
  enum Values { IMI }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.PERIOD);
    line(Values.IMI, "LBL_IMI");
    guides(70, 50, 30);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    // The window reaches back period - 1 bars, so earlier bars are skipped; with period 14, the
    // first value is at index 13.
    if (index < period - 1) return;
    DataSeries series = ctx.getDataSeries();
    double up = 0, down = 0;
    for(int i = index - period + 1; i <= index; i++)
    {
      double d = series.getClose(i) - series.getOpen(i);
      // A bar whose close equals its open adds 0 to down, so it counts toward neither sum;
      // subtracting a negative body keeps down positive.
      if (d > 0) up += d;
      else down -= d;
    }
    // When every bar in the window has close equal to open, both sums are 0 and 50 is stored
    // instead of dividing by zero. Up 3 and down 1 give 75.
    series.setDouble(index, Values.IMI, up + down == 0 ? 50 : 100 * up / (up + down));
    series.setComplete(index);
  }
}
