package app.chart.tools;

import javafx.geometry.Point2D;
import javafx.scene.control.Label;
import javafx.stage.Popup;

import app.ui.fonts.UIUtil;

/** A small text shown over the chart at a screen point until the mouse moves on. */
abstract class ChartTooltip
{
  /** The text shown. */
  protected abstract String getText();

  public void show(Point2D screen)
  {
    if (screen == null || UIUtil.getActiveStage() == null) return;
    Label l = new Label(getText());
    l.getStyleClass().add("tooltip");
    Popup p = new Popup();
    p.getContent().add(l);
    p.setAutoHide(true);
    p.show(UIUtil.getActiveStage(), screen.getX(), screen.getY() + 18);
  }
}
