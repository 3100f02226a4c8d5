package model;

import com.melsanex.platform.databean.MWOrder;

/** The model of an order line on a chart: the order it shows (not saved with the analysis). */
public class OrderLineModel extends app.config.ComponentSettings
{
  private transient MWOrder order;

  public OrderLineModel() {}

  public OrderLineModel(MWOrder order)
  {
    this.order = order;
    if (order != null && order.getOrderId() != null) setId("order:" + order.getOrderId());
    setPersistent(false);
  }

  public MWOrder getOrder() { return order; }

  /** Drops the order when its line is destroyed. */
  public void release() { order = null; }
}
