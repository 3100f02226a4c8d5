package app.gauge;

import javafx.scene.canvas.Canvas;

/** The canvas a gauge draws on; it takes the gauge's size as the gauge is laid out. */
class GaugeCanvas extends Canvas {

  GaugeCanvas(GaugeWidget gauge) {
    widthProperty().bind(gauge.widthProperty());
    heightProperty().bind(gauge.heightProperty());
  }

  @Override
  public boolean isResizable() {
    return false;
  }
}
