package com.melsanex.platform.ui.component;

import app.util.Destroyable;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;

import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;

/**
 * The open positions of all accounts in a window's status bar: their profit or loss, and with
 * showCount how many there are, marked as a gain or a loss.
 */
public class PositionToolbar extends Label implements Destroyable {

  private final boolean showCount;

  public PositionToolbar(ObservableValue chartLink, boolean showCount) {
    this.showCount=showCount;
    getStyleClass().add("status-positions");
    refresh();
    TradeToolbar.register(this);
  }

  void refresh() {
    List<Position> open=PositionDirectory.getOpen();
    double pl=0;
    for(Position p:open) pl+=p.getUnrealizedPnL();
    String text=Messages.getString("LBL_PNL")+": "+CollectionUtil.format(pl, 2);
    if (showCount) text=Messages.getString("LBL_POSITIONS")+": "+open.size()+"  "+text;
    setText(text);
    getStyleClass().removeAll("profit", "loss");
    if (pl>0) getStyleClass().add("profit");
    else if (pl<0) getStyleClass().add("loss");
  }

  @Override
  public void destroy() {
    TradeToolbar.unregister(this);
  }
}
