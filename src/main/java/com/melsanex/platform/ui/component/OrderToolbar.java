/*
 * Shows the number of open orders in OrderDirectory as a status-bar label. While registered,
 * TradeToolbar's one-second beat calls refresh, and destroy unregisters it.
 */
package com.melsanex.platform.ui.component;

import app.util.Destroyable;

import com.melsanex.platform.common.Messages;
import com.melsanex.platform.databean.OrderDirectory;

import javafx.scene.control.Label;

/** The working orders of all accounts, counted in a window's status bar. */
public class OrderToolbar extends Label implements Destroyable {

  public OrderToolbar() {
    getStyleClass().add("status-orders");
    refresh();
    TradeToolbar.register(this);
  }

  void refresh() {
    setText(Messages.getString("LBL_ORDERS")+": "+OrderDirectory.getOpenOrders().size());
  }

  @Override
  public void destroy() {
    TradeToolbar.unregister(this);
  }
}
