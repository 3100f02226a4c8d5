package com.melsanex.platform.study.strategies;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;

/**
 * Three bar inside bar pattern strategy: a bar inside the range of the bar before it (a lower high
 * and a higher low), then a bar that closes above the inside bar's high buys, one that closes below
 * its low sells.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_THREE_BAR_INSIDE_BAR",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_THREE_BAR_INSIDE_BAR",
    label="LBL_THREE_BAR_INSIDE_BAR",
    desc="DESC_THREE_BAR_INSIDE_BAR",
    overlay=true,
    signals=true,
    strategy=true,
    autoEntry=true,
    showTradeOptions=true,
    supportsTradeLots=true,
    supportsPositionType=true,
    supportsCloseOnDeactivate=true,
    supportsSessions=true,
    supportsCloseOnSessionEnd=true)
public class ThreeBarInsideBarPatternStrategy extends StrategySupport
{
  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    signals();
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(3); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    if (index < 2) return;
    DataSeries s = ctx.getDataSeries();
    boolean inside = s.getHigh(index - 1) < s.getHigh(index - 2) && s.getLow(index - 1) > s.getLow(index - 2);
    float c = s.getClose(index);
    boolean buy = inside && c > s.getHigh(index - 1), sell = inside && c < s.getLow(index - 1);
    signal(ctx, index, buy, sell, buy ? s.getLow(index) : s.getHigh(index), get(buy ? "MSG_INSIDE_BAR_BUY" : "MSG_INSIDE_BAR_SELL"), true);
    if (s.isBarComplete(index)) s.setComplete(index);
  }
}
