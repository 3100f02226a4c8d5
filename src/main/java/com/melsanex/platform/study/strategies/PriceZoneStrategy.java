package com.melsanex.platform.study.strategies;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;

/**
 * Price Zone Oscillator strategy. The oscillator (Khalil and Steckler) is 100 times the EMA over
 * the period of the close signed by its direction (the close when it rose from the previous close,
 * minus the close otherwise) divided by the EMA of the close. Crossing up through the oversold
 * level buys, crossing down through the overbought level sells.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PRICE_ZONE_STRATEGY",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PRICE_ZONE_STRATEGY",
    label="LBL_PZO",
    desc="DESC_PRICE_ZONE_STRATEGY",
    overlay=false,
    signals=true,
    strategy=true,
    autoEntry=true,
    showTradeOptions=true,
    supportsTradeLots=true,
    supportsPositionType=true,
    supportsCloseOnDeactivate=true,
    supportsSessions=true,
    supportsCloseOnSessionEnd=true)
public class PriceZoneStrategy extends StrategySupport
{
  enum Values { PZO, SIGNED }

  final static String OVERBOUGHT = "overbought", OVERSOLD = "oversold";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 14);
    decimal(OVERBOUGHT, "OVERBOUGHT", 40, -100, 100, 1);
    decimal(OVERSOLD, "OVERSOLD", -40, -100, 100, 1);
    label(Inputs.PERIOD, OVERBOUGHT, OVERSOLD);
    line(Values.PZO, "LBL_PZO");
    guides(60, 0, -60);
    signals();
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    if (index < 1) return;
    DataSeries s = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    double c = s.getClose(index);
    s.setDouble(index, Values.SIGNED, c > s.getClose(index - 1) ? c : -c);
    Double signed = ema(s, index, period, Values.SIGNED), total = s.ma(Enums.MAMethod.EMA, index, period, Enums.BarInput.CLOSE);
    if (signed == null || total == null || total == 0) return;
    double pzo = 100 * signed / total;
    s.setDouble(index, Values.PZO, pzo);
    Double prev = s.getDouble(index - 1, Values.PZO);
    if (prev == null) return;
    boolean buy = prev <= decimal(OVERSOLD) && pzo > decimal(OVERSOLD), sell = prev >= decimal(OVERBOUGHT) && pzo < decimal(OVERBOUGHT);
    signal(ctx, index, buy, sell, pzo, get(buy ? "MSG_PZO_BUY" : "MSG_PZO_SELL"), true);
    if (s.isBarComplete(index)) s.setComplete(index);
  }
}
