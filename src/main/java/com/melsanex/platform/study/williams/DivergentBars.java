package com.melsanex.platform.study.williams;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Bill Williams' divergent bars: a bullish divergent bar makes a lower low than the bar before and
 * closes in the upper half of its range; a bearish one makes a higher high and closes in the lower
 * half. Each is marked below (above) the bar and raises its buy (sell) signal.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_DIVERGENT_BARS",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_DIVERGENT_BARS",
    label="LBL_DIVERGENT_BARS",
    desc="DESC_DIVERGENT_BARS",
    menu="MENU_BILL_WILLIAMS",
    overlay=true,
    signals=true,
    studyOverlay=true)
public class DivergentBars extends StudyBase
{
  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    signals();
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(2); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    if (index < 1) return;
    DataSeries s = ctx.getDataSeries();
    float h = s.getHigh(index), l = s.getLow(index), c = s.getClose(index), mid = (h + l) / 2;
    boolean bull = l < s.getLow(index - 1) && c > mid, bear = h > s.getHigh(index - 1) && c < mid;
    signal(ctx, index, bull, bear, bull ? l : h, get(bull ? "BULLISH_DIVERGENT_BAR" : "BEARISH_DIVERGENT_BAR"), true);
    if (s.isBarComplete(index)) s.setComplete(index);
  }
}
