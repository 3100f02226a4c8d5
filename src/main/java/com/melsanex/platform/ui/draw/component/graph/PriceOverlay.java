package com.melsanex.platform.ui.draw.component.graph;

import java.awt.Color;
import java.awt.Paint;

import com.melsanex.platform.databean.MWInstrument;

/**
 * The scale of an instrument overlay: its own price range over the price panel, the labels of the
 * overlay's quotes (high, low, bid, ask, last) on it, and the width of its line.
 */
public class PriceOverlay extends PriceComponent
{
  private double scaleValue = 1;
  private int labelPosition = 0;
  private int lineWidth = 1;

  public PriceOverlay(MWInstrument instrument) { super(instrument); }

  public void setScaleValue(double v) { scaleValue = v; }
  public double getScaleValue() { return scaleValue; }
  /** Pixels between the axis and the overlay's value labels. */
  public void setLabelPosition(int px) { labelPosition = px; }
  public int getLabelPosition() { return labelPosition; }
  public void setLineWidth(int w) { lineWidth = Math.max(1, w); }
  public int getLineWidth() { return lineWidth; }

  /** A quote of the overlay's instrument shown as a label on the scale. */
  public void addValue(String key, double value, Color text, Paint outline, Paint background, Object info)
  {
    addIndicator(key, value, outline, text, background, null);
  }

  public boolean hasValue(String key) { return hasIndicator(key); }
  public void setValue(String key, double value) { setIndicatorValue(key, value); }

  /** The range changed (dragged or fitted): the scale is worked out again. */
  public void refresh() { recalc(); }
}
