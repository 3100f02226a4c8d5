/*
 * Plots the spread between the closing ask and the closing bid of each bar as the single SPREAD
 * line, using the bid and ask history the header requires.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Bid/Ask Spread: each bar's closing ask less its closing bid, from the bid and ask history; bars
 * without both are left empty.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_BID_ASK_SPREAD",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_BID_ASK_SPREAD",
    label="LBL_BID_ASK_SPREAD",
    desc="DESC_BID_ASK_SPREAD",
    helpLink="http://www.trading-platform.example/studies/bid_ask_spread.htm",
    requiresBidAskHistory=true,
    studyOverlay=true)
public class BidAskSpread extends StudyBase
{
  enum Values { SPREAD }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    line(Values.SPREAD, "LBL_BID_ASK_SPREAD");
  }

  /**
   * On load the minimum bar count is set to 1, since the spread uses only the current bar.
   */
  @Override
  public void onLoad(Defaults defaults) { setMinBars(1); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    float ask = series.getAskClose(index), bid = series.getBidClose(index);
    // A zero ask or bid counts as missing, so that bar stays empty and is not completed.
    if (ask == 0 || bid == 0) return;
    series.setDouble(index, Values.SPREAD, (double)(ask - bid));
    // Completion mirrors the bar's own state rather than being set unconditionally.
    series.setComplete(index, series.isBarComplete(index));
  }
}
