package com.melsanex.platform.sdk.order_mgmt;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Instrument;

/**
 * One fill of a strategy's order, as recorded at the time of the fill. Executions of a strategy
 * that is not enabled (not trading) are simulated.
 */
public class Execution
{
  private long time;
  private Instrument instrument;
  private Enums.OrderAction action;
  private float quantity;
  private float price;
  private Object referenceID;
  private boolean enabled;

  public Execution(OrderContext ctx, Order order, boolean enabled)
  {
    this.time = order.getLastFillTime() > 0 ? order.getLastFillTime() : ctx.getDataContext().getCurrentTime();
    this.instrument = order.getInstrument();
    this.action = order.getAction();
    this.quantity = order.getFilledAsFloat();
    this.price = order.getLastFillPrice();
    this.referenceID = order.getReferenceID();
    this.enabled = enabled;
  }

  public long getTime() { return time; }
  public Instrument getInstrument() { return instrument; }
  public Enums.OrderAction getAction() { return action; }
  public boolean isBuy() { return action == Enums.OrderAction.BUY; }
  public float getQuantity() { return quantity; }
  public float getPrice() { return price; }
  public Object getReferenceID() { return referenceID; }
  public boolean isEnabled() { return enabled; }
}
