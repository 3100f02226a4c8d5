package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;

/**
 * The order defaults of an instrument: quantity, order type, TIF, trade route and the offsets (in
 * points) of the target, stop and trailing stop from the entry price.
 */
public class OrderPreset
{
  public static OrderPreset getDefault() { return DEFAULT; }

  public int getQuantity() { return quantity; }
  public void setQuantity(int q) { quantity = q; }
  public OrderType getOrderType() { return orderType; }
  public void setOrderType(OrderType t) { orderType = t; }
  public TIF getTif() { return tif; }
  public void setTif(TIF t) { tif = t; }
  public String getTradeRoute() { return tradeRoute; }
  public void setTradeRoute(String s) { tradeRoute = s; }
  public int getLimitOffset() { return limitOffset; }
  public void setLimitOffset(int i) { limitOffset = i; }
  public int getStopOffset() { return stopOffset; }
  public void setStopOffset(int i) { stopOffset = i; }
  public int getTrailOffset() { return trailOffset; }
  public void setTrailOffset(int i) { trailOffset = i; }

  private static final OrderPreset DEFAULT = new OrderPreset();

  private int quantity = 1, limitOffset = 10, stopOffset = 10, trailOffset = 10;
  private OrderType orderType = OrderType.LMT;
  private TIF tif = TIF.DAY;
  private String tradeRoute;
}
