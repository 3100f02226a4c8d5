package com.melsanex.platform.service;

import com.melsanex.platform.databean.MWOrder;

/**
 * Told by the order directory what happens to orders; a listener implements what it needs.
 */
public interface OrderListener
{
  default void orderCreated(MWOrder order) {}
  default void orderModified(MWOrder order) {}
  default void orderAdjusted(MWOrder order) {}
  default void orderFilled(MWOrder order) {}
  default void orderCancelled(MWOrder order) {}
  default void orderRejected(MWOrder order) {}
  default void orderRemoved(MWOrder order) {}
  default void orderIdChanged(String oldId, String newId) {}
  default void removeAllOrders() {}
}
