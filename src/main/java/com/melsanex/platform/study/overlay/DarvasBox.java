package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Darvas Box (Nicolas Darvas): a new high not exceeded for three bars becomes the top of a box
 * and the lowest low after it, not broken for three bars, its bottom; a close above the box is a
 * buy signal and a close below it a sell signal, and either starts the search for a new box.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_DARVAS_BOX",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_DARVAS_BOX",
    label="LBL_DARVAS_BOX",
    desc="DESC_DARVAS_BOX",
    helpLink="http://www.trading-platform.example/studies/darvas_box.htm",
    overlay=true,
    studyOverlay=true,
    signals=true)
public class DarvasBox extends StudyBase
{
  enum Values { STATE, TOP_CANDIDATE, BOTTOM_CANDIDATE, COUNT, TOP, BOTTOM }

  static final int SEEK_TOP = 0, SEEK_BOTTOM = 1, BOX = 2;

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    line(Values.TOP, "BOX_TOP", defaults.getGreen());
    line(Values.BOTTOM, "BOX_BOTTOM", defaults.getRed());
    signals();
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    double high = series.getHigh(index), low = series.getLow(index), close = series.getClose(index);
    int state = (int)series.getDouble(index - 1, Values.STATE, SEEK_TOP), count = (int)series.getDouble(index - 1, Values.COUNT, 0);
    double top = series.getDouble(index - 1, Values.TOP_CANDIDATE, high), bottom = series.getDouble(index - 1, Values.BOTTOM_CANDIDATE, low);
    boolean buy = false, sell = false;
    if (state == BOX)
    {
      buy = close > top;
      sell = close < bottom;
      if (buy || sell) { state = SEEK_TOP; top = high; count = 0; }
    }
    else if (high > top) { state = SEEK_TOP; top = high; count = 0; }
    else if (state == SEEK_TOP)
    {
      if (++count == 3) { state = SEEK_BOTTOM; bottom = series.lowest(index, 3, Enums.BarInput.LOW); count = 0; }
    }
    else if (low < bottom) { bottom = low; count = 0; }
    else if (++count == 3) state = BOX;
    series.setDouble(index, Values.STATE, (double)state);
    series.setDouble(index, Values.COUNT, (double)count);
    series.setDouble(index, Values.TOP_CANDIDATE, top);
    series.setDouble(index, Values.BOTTOM_CANDIDATE, bottom);
    series.setDouble(index, Values.TOP, state == BOX ? (Double)top : null);
    series.setDouble(index, Values.BOTTOM, state == BOX ? (Double)bottom : null);
    signal(ctx, index, buy, sell, close, get(buy ? "MSG_ABOVE_BOX" : "MSG_BELOW_BOX", close));
    series.setComplete(index);
  }
}
