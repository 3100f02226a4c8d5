/*
 * Declares what a strategy trades through: its data context and defaults, its position and average
 * entry price, its active orders, factories for market, limit and stop orders, and calls to
 * submit, cancel, buy, sell and close. Each create method returns an Order, which submitOrders and
 * cancelOrders take.
 */
package com.melsanex.platform.sdk.order_mgmt;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums.OrderAction;
import com.melsanex.platform.sdk.common.Enums.TIF;
import com.melsanex.platform.sdk.common.Instrument;

import java.util.List;

/** What a strategy trades through: its position and orders in the chart's instrument (or others). */
public interface OrderContext
{
  DataContext getDataContext();
  Defaults getDefaults();
  Instrument getInstrument();

  /** The strategy's position: positive long, negative short. */
  float getPositionAsFloat();
  /**
   * The same sign rule, for the given instrument.
   */
  float getPositionAsFloat(Instrument instrument);
  float getAvgEntryPrice();

  /**
   * A raw List, so the element type is not declared and callers cast each entry.
   */
  List getActiveOrders();
  boolean supportsHedging();

  Order createMarketOrder(OrderAction action, float qty);
  Order createLimitOrder(OrderAction action, TIF timeInForce, float qty, float price);
  /**
   * Unlike the other short forms, this stop order takes an instrument but no reference id.
   */
  Order createStopOrder(Instrument instrument, OrderAction action, TIF timeInForce, float qty, float stopPrice);
  /**
   * These forms add an instrument and a reference id, the id an Order reports through
   * getReferenceID.
   */
  Order createMarketOrder(Instrument instrument, Object referenceId, OrderAction action, float qty);
  Order createLimitOrder(Instrument instrument, Object referenceId, OrderAction action, TIF timeInForce, float qty, float price);
  Order createStopOrder(Instrument instrument, Object referenceId, OrderAction action, TIF timeInForce, float qty, float stopPrice);

  void submitOrders(Order... orders);
  void submitOrders(List orders);
  void cancelOrders(Order... orders);
  void cancelOrders(List orders);
  void cancelOrders();

  void buy(float qty);
  void sell(float qty);
  /** Closes the position with a market order. */
  void closeAtMarket();
}
