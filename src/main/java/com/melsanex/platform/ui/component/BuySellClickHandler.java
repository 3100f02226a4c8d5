/*
 * Turns a mouse click on a buy/sell control into an order request. The click is ignored unless the
 * owner has a ticker whose instrument is tradable and order entry is enabled both in the settings
 * and on the owner. A click in the sell area uses the bid price and a click in the buy area uses
 * the ask price. The click kind is then matched against the primary and secondary mouse-click
 * settings, and the owner's placeOrder is called with primary true or false.
 */
package com.melsanex.platform.ui.component;

import static com.melsanex.platform.common.AppSettings.getPrimaryMouseClick;
import static com.melsanex.platform.common.AppSettings.getSecondaryMouseClick;
import static com.melsanex.platform.common.AppSettings.isOrderEntryEnabled;

import com.melsanex.common.ui.fx.MouseHandler;
import com.melsanex.common.ui.fx.MouseHandler.ClickType;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.service.ServiceHome;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

class BuySellClickHandler extends MouseHandler
{
  final BuySellControl owner;

  BuySellClickHandler(BuySellControl owner, boolean detectDoubleClick)
  {
    super(detectDoubleClick);
    this.owner=owner;
  }

  @Override
  protected void handleClick(MouseEvent e, ClickType clickType)
  {
    if (owner.getTicker()==null || !isOrderEntryEnabled() || !owner.getEnabled() || !ServiceHome.isInstrumentTradable(owner.getTicker().getInstrument())) return;
    Point2D p=owner.screenToLocal(e.getScreenX(), e.getScreenY());

    float price=0;
    if (owner.pricePane.isInSellArea(p)) price=owner.getTicker().getBidPrice();
    else if (owner.pricePane.isInBuyArea(p)) price=owner.getTicker().getAskPrice();
    // Zero means the click was outside both areas or the quote on that side is zero; either way
    // nothing is ordered.
    if (price==0) return;

    if (clickType==ClickType.DOUBLE)
    {
      // When both settings name the same click kind, only the primary branch runs because the
      // secondary check sits in the else.
      if (getPrimaryMouseClick()==Enums.MouseClick.DOUBLE_CLICK) owner.placeOrder(price, true);
      else if (getSecondaryMouseClick()==Enums.MouseClick.DOUBLE_CLICK) owner.placeOrder(price, false);
    }
    else if (clickType==ClickType.RIGHT)
    {
      if (getPrimaryMouseClick()==Enums.MouseClick.RIGHT_CLICK) owner.placeOrder(price, true);
      else if (getSecondaryMouseClick()==Enums.MouseClick.RIGHT_CLICK) owner.placeOrder(price, false);
    }
    else if (clickType==ClickType.SINGLE)
    {
      if (getPrimaryMouseClick()==Enums.MouseClick.SINGLE_CLICK) owner.placeOrder(price, true);
      else if (getSecondaryMouseClick()==Enums.MouseClick.SINGLE_CLICK) owner.placeOrder(price, false);
    }
  }
}
