package app.study.modules;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.order_mgmt.OrderContext;
import com.melsanex.platform.study.StudyBase;

/**
 * What the component strategies share: the simple moving average of the input, a buy signal
 * where the input crosses above it and a sell signal where it crosses below, and trades on the
 * signals: a buy covers any short position and goes long by the trade lots, a sell closes any
 * long one and goes short, as far as the position type allows.
 */
abstract class ComponentStrategy extends StudyBase
{
  enum Values { MA }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.MA, "MA");
    signals();
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double ma = series.sma(index, integer(Inputs.PERIOD), input);
    if (ma == null) return;
    series.setDouble(index, Values.MA, ma);
    boolean buy = crossedAbove(series, index, input, Values.MA), sell = crossedBelow(series, index, input, Values.MA);
    double v = series.getDouble(index, input, 0);
    signal(ctx, index, buy, sell, v, get(buy ? "MSG_ABOVE_MA" : "MSG_BELOW_MA", v));
    series.setComplete(index);
  }

  @Override
  public void onSignal(OrderContext ctx, Object signal)
  {
    float pos = ctx.getPositionAsFloat(), lots = getSettings().getTradeLots();
    Enums.PositionType type = getSettings().getPositionType();
    if (signal == Signals.BUY && pos <= 0)
    {
      float qty = -pos + (type == Enums.PositionType.SHORT ? 0 : lots);
      if (qty > 0) ctx.buy(qty);
    }
    else if (signal == Signals.SELL && pos >= 0)
    {
      float qty = pos + (type == Enums.PositionType.LONG ? 0 : lots);
      if (qty > 0) ctx.sell(qty);
    }
  }
}
