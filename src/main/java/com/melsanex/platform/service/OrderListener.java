package com.melsanex.platform.service;

import com.melsanex.platform.databean.MWOrder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Told by the order directory what happens to orders; a listener implements what it needs. A
 * service may also hand one out from createOrderListener to follow an active order through the
 * price changes of its ticker (propertyChange), as OrderStatusListener does.
 */
public interface OrderListener extends PropertyChangeListener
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
  @Override default void propertyChange(PropertyChangeEvent evt) {}
}
