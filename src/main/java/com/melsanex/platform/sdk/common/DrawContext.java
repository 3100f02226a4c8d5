package com.melsanex.platform.sdk.common;

import java.awt.Rectangle;

/** Where a figure is drawn: the graph's bounds and its time and value scales. */
public interface DrawContext
{
  Rectangle getBounds();

  /** The x coordinate of a time. */
  int translateTime(long time);

  /** The y coordinate of a value. */
  int translateValue(double value);

  /** The value at a y coordinate (the inverse of translateValue). */
  double translate2Value(double y);

  /** The height of one price tick in pixels. */
  double getTickHeight();

  /** Whether the study drawing is selected. */
  boolean isSelected();

  Settings getSettings();

  Defaults getDefaults();

  DataContext getDataContext();
}
