package com.melsanex.platform.ui.draw.component.graph;

import app.chart2.PriceGraph;

/** A chart label placed on the price graph (see ChartLabel); the graph lays the labels out by corner. */
public class ChartLabelFigure extends ChartLabel
{
  public ChartLabelFigure(PriceGraph chart, app.config.ChartLabelDefinition definition)
  {
    super(chart, definition);
  }

  /** The bars changed: the label shows the new value. */
  public void updateValue() { refresh(); }
}
