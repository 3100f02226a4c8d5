package com.melsanex.platform.service;

import com.melsanex.platform.databean.MWOrder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Watches an active order through the price changes of its ticker: while it works, the service
 * reloads its orders at most every check interval; once the order is done the watch ends.
 */
public class OrderStatusListener implements PropertyChangeListener
{
  public OrderStatusListener(MWOrder order, BrokerService service)
  {
    this.order=order;
    this.service=service;
  }

  public static boolean isComplete(MWOrder order)
  {
    return order.isFilled() || order.isCancelled() || order.isRejected();
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    if (isComplete(order))
    {
      order.getTicker().removePropertyChangeListener(this);
      return;
    }
    long now=System.currentTimeMillis();
    if (now-lastCheck<service.getCheckInterval()) return;
    lastCheck=now;
    service.scheduleLoadOrders();
  }

  private final MWOrder order;
  private final BrokerService service;
  private long lastCheck=System.currentTimeMillis();
}
