package com.melsanex.platform.sdk.order_mgmt;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Instrument;

/** An order a strategy placed through its order context. */
public interface Order
{
  Instrument getInstrument();
  Enums.OrderType getType();
  Enums.OrderAction getAction();
  boolean isBuy();
  boolean isSell();
  /** The reference id the strategy gave the order. */
  Object getReferenceID();
  float getQuantityAsFloat();
  float getFilledAsFloat();
  float getAvgFillPrice();
  float getLastFillPrice();
  long getLastFillTime();
  /** Null unless it is a limit order. */
  Float getLimitPrice();
  /** Null unless it is a stop order. */
  Float getStopPrice();
  void setAdjStopPrice(Float price);
  void setAdjQuantity(float quantity);
  boolean exists();
  boolean isActive();
  boolean isFilled();
  boolean isCancelled();
}
