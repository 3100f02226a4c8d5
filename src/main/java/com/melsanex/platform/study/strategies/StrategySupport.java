package com.melsanex.platform.study.strategies;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.TimeFrame;
import com.melsanex.platform.sdk.order_mgmt.OrderContext;
import com.melsanex.platform.study.StudyBase;

/**
 * What the strategies share: they raise buy and sell signals as studies (see StudyBase.signal)
 * and the runtime hands each signal of an active strategy to onSignal, which trades it through the
 * order context. A buy covers a short and goes long, a sell sells a long and goes short, each new
 * position the trade lots in size and only in a direction the position type allows. The position is
 * closed at market on deactivation and at the end of a session when the trade options ask for it.
 */
public abstract class StrategySupport extends StudyBase
{
  @Override
  public void onSignal(OrderContext ctx, Object signal)
  {
    if (signal == Signals.BUY) enter(ctx, true);
    else if (signal == Signals.SELL) enter(ctx, false);
  }

  /**
   * Trades the position to the side of the signal: the opposite position closed, then the new one
   * opened.
   */
  protected void enter(OrderContext ctx, boolean buy)
  {
    Settings s = getSettings();
    float pos = ctx.getPositionAsFloat();
    Enums.PositionType type = s.getPositionType();
    boolean allowed = type == null || type == Enums.PositionType.BOTH || type == (buy ? Enums.PositionType.LONG : Enums.PositionType.SHORT);
    float qty = buy ? Math.max(0, -pos) : Math.max(0, pos);
    if (allowed && (buy ? pos <= 0 : pos >= 0)) qty += s.getTradeLots();
    if (qty <= 0) return;
    if (buy) ctx.buy(qty);
    else ctx.sell(qty);
  }

  @Override
  public void onDeactivate(OrderContext ctx)
  {
    if (getSettings().isCloseOnDeactivate() && ctx.getPositionAsFloat() != 0) ctx.closeAtMarket();
  }

  @Override
  public void onSessionEnded(OrderContext ctx, TimeFrame session)
  {
    if (getSettings().isCloseOnSessionEnd() && ctx.getPositionAsFloat() != 0) ctx.closeAtMarket();
  }
}
