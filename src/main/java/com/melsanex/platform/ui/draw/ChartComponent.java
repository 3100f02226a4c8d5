package com.melsanex.platform.ui.draw;

import java.awt.Point;
import java.util.TimeZone;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.ui.draw.component.graph.ValueFormatter;

/**
 * Something on a chart that follows its bars (a label, an order line): the graph tells it of every
 * bar update, new bar and removed bar. A component that is itself a drawing area also turns its
 * pixels into time and value, for the crosshair label.
 */
public interface ChartComponent
{
  /** The bar changed (or a new one came); a component shows the new values here. */
  default void onDataChanged(Bar bar) {}
  default void update(Bar bar) { onDataChanged(bar); }
  default void append(Bar bar) {}
  default void removeBar(Bar bar) {}

  default Anchor toDataPoint(Point p) { return null; }
  default ValueFormatter getValueFormatter() { return null; }
  default TimeZone getTimeZone() { return TimeZone.getDefault(); }
}
