package com.melsanex.platform.ui.draw;

import java.awt.Point;

/** Passes the figure events of a chart's graphs to the chart: the figure under the pointer feeds the cursor data box. */
public class FigureHandler implements FigureListener
{
  private final CompositeGraph chart;

  public FigureHandler(CompositeGraph chart) { this.chart = chart; }

  @Override
  public void onDrawn(DrawableArea area, Figure f, Point pt)
  {
    if (chart.isDestroyed()) return;
    chart.figureHovered(f);
  }
}
