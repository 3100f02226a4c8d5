/*
 * Measures how far the chosen volatility instrument's close stands from its simple average over
 * PERIOD bars, in percent. It signals when that value crosses the PERCENT limit. An upward cross
 * of +limit is a buy and a downward cross of −limit is a sell, handed to StrategySupport.signal
 * with the value and a message. For example, with the last ten closes averaging 20 and a close of
 * 21.5, the value is 7.5. If the previous value was 4 and the limit is 5, that bar buys.
 */
package com.melsanex.platform.study.general3;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.study.strategies.StrategySupport;

/**
 * VIX trading system: the percent the volatility index instrument's close stands from its simple
 * average over the period. The index stretching the percent above its average (fear) buys the
 * chart's instrument, stretching it below (complacency) sells.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_VIX_TRADING_SYSTEM",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_VIX_TRADING_SYSTEM",
    label="LBL_VIX_TS",
    desc="DESC_VIX_TRADING_SYSTEM",
    overlay=false,
    multipleInstrument=true,
    signals=true,
    strategy=true,
    autoEntry=true,
    showTradeOptions=true,
    supportsTradeLots=true,
    supportsPositionType=true,
    supportsCloseOnDeactivate=true,
    supportsSessions=true,
    supportsCloseOnSessionEnd=true)
public class VIXTradingSystem extends StrategySupport
{
  enum Values { VIX_PCT }

  final static String VIX = "vix", PERCENT = "percent";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    instrument(VIX, "VIX_INSTRUMENT");
    integer(Inputs.PERIOD, "PERIOD", 10);
    decimal(PERCENT, "PERCENT", 5, 0.1, 100, 0.1);
    label(VIX, Inputs.PERIOD, PERCENT);
    line(Values.VIX_PCT, "LBL_VIX_TS");
    guides(5, 0, -5);
    signals();
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Instrument vix = getSettings().getInstrument(VIX);
    int period = integer(Inputs.PERIOD);
    // The check needs an instrument and a full window of PERIOD bars ending at this one.
    if (vix == null || index - period + 1 < 0) return;
    double sum = 0;
    for(int i = index - period + 1; i <= index; i++)
    {
      Double c = s.getDouble(i, Enums.BarInput.CLOSE, vix);
      // Any missing close in the window leaves the bar without a value.
      if (c == null) return;
      sum += c;
    }
    // A zero sum would make the average zero and the division undefined.
    if (sum == 0) return;
    // The close at index was already checked non-null inside the loop, so unboxing it here is
    // covered.
    double pct = 100 * (s.getDouble(index, Enums.BarInput.CLOSE, vix) / (sum / period) - 1), limit = decimal(PERCENT);
    s.setDouble(index, Values.VIX_PCT, pct);
    Double prev = s.getDouble(index - 1, Values.VIX_PCT);
    // The first bar with a value has nothing to cross from, so it is stored but never signals.
    if (prev == null) return;
    // The limit is at least 0.1, so buy needs a positive value and sell a negative one. The two
    // can never both be true.
    boolean buy = prev < limit && pct >= limit, sell = prev > -limit && pct <= -limit;
    signal(ctx, index, buy, sell, pct, get(buy ? "MSG_VIX_ABOVE" : "MSG_VIX_BELOW"), true);
    // A bar still forming is left incomplete, so it is recomputed and can still signal as it
    // changes.
    if (s.isBarComplete(index)) s.setComplete(index);
  }
}
