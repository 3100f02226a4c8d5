package com.melsanex.platform.service;

/**
 * A view that sends orders: it shows that it waits while an order is on its way, and enables its
 * order buttons by the state of its account and position.
 */
public interface OrderCallback
{
  void setWaiting(boolean waiting);
  void updateButtons();
}
