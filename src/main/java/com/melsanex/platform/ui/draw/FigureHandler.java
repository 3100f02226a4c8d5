package com.melsanex.platform.ui.draw;

import java.awt.Point;

/** Passes the figure events of a chart's graphs to the chart: the figure under the pointer feeds the cursor data box. */
public class FigureHandler implements FigureListener
{
  private final CompositeGraph chart;

  public FigureHandler(CompositeGraph chart) { this.chart = chart; }

  /** Any drawing under the pointer, a bar too: the cursor data follow the pointer over bars */
  @Override
  public void onDrawn(DrawableArea area, DrawItem d, Point pt)
  {
    if (chart.isDestroyed()) return;
    chart.figureHovered(d instanceof Figure ? (Figure)d : null);
  }
}
