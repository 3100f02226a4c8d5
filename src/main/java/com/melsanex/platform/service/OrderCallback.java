package com.melsanex.platform.service;

/**
 * A view that sends orders: it shows that it waits while an order is on its way.
 */
public interface OrderCallback
{
  void setWaiting(boolean waiting);
}
