package com.melsanex.platform.ui.component;

import app.util.Destroyable;
import app.window.DialogHelper;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.Ticker;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

/**
 * The quotes of the ticker instruments (AppSettings.getLiveTickers) side by side, one price box
 * each, as a window's status bar shows them.
 */
public class TickerBar extends HBox implements DialogHelper, Destroyable {

  public TickerBar() {
    super(10);
    setAlignment(Pos.CENTER_LEFT);
    getStyleClass().add("ticker-bar");
    // It takes the room a status bar has left, not its boxes' width (a service's hundreds of
    // tickers made a window thousands of pixels wide): the boxes that don't fit are cut at its end
    setMinWidth(0);
    Rectangle clip = new Rectangle();
    clip.widthProperty().bind(widthProperty());
    clip.heightProperty().bind(heightProperty());
    setClip(clip);
    refresh();
  }

  /** Shows a box for each ticker instrument, in their order. */
  public void refresh() {
    clear();
    for(Ticker t:(List<Ticker>)AppSettings.getLiveTickers()) {
      PriceBox box = new PriceBox(this, t);
      // Each box keeps its own width; those past the bar's end are cut by the clip
      box.setMinWidth(Region.USE_PREF_SIZE);
      getChildren().add(box);
    }
  }

  private void clear() {
    for(Node n:getChildren()) {
      if (n instanceof PriceBox) ((PriceBox)n).destroy();
    }
    getChildren().clear();
  }

  @Override
  public void destroy() {
    clear();
  }
}
