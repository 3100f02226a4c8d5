package com.melsanex.platform.ui.draw.component.graph;

/** A value scale: how values map to pixels, and how much value one pixel stands for. */
public interface ValueScale
{
  double getPixelScale();
  /** The pixel height of the value. */
  double toY(double value);
  /** Whether higher values are drawn lower. */
  boolean isInverted();
  /** The pixel height of one tick of the instrument. */
  double getTickOffset();

  /** The value change of a vertical move already scaled to values: down lowers it unless the scale is inverted. */
  default double pixelsToValue(double scaled) { return isInverted() ? scaled : -scaled; }
}
