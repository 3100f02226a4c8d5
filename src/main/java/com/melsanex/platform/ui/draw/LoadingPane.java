/*
 * Builds the overlay shown while a chart loads: a spinner above a label from the chart's strings,
 * centred in a stack pane styled by its loading-pane class.
 */
package com.melsanex.platform.ui.draw;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/** Shown over a chart while its bars load. */
public class LoadingPane extends StackPane
{
  public LoadingPane(CompositeGraph chart)
  {
    ProgressIndicator p = new ProgressIndicator();
    p.setMaxSize(48, 48);
    VBox box = new VBox(8, p, new Label(chart.getString("LBL_LOADING_DATA")));
    box.setAlignment(Pos.CENTER);
    getChildren().add(box);
    // Not mouse transparent, so clicks over the overlay land on it and not on the chart beneath
    // while its bars load.
    setMouseTransparent(false);
    getStyleClass().add("loading-pane");
  }
}
