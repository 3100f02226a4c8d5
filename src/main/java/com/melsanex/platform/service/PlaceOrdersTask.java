/*
 * Holds one order and its service as a Job whose execute hands the order to placeOrder2, letting
 * any MWException it throws pass out of execute.
 */
package com.melsanex.platform.service;

import com.melsanex.common.MWException;
import com.melsanex.platform.databean.MWOrder;

import task.Job;

/**
 * Places one order of a batch with its service.
 */
class PlaceOrdersTask implements Job
{
  PlaceOrdersTask(BrokerService service, MWOrder order)
  {
    this.service=service;
    this.order=order;
  }

  @Override
  public void execute() throws MWException
  {
    service.placeOrder2(order);
  }

  private final BrokerService service;
  private final MWOrder order;
}
