package com.melsanex.platform.ui.draw.component.graph;

import app.config.ChartConfig;

/** The price scale of the price graph: its fixed range comes from the graph's saved settings, if it has one. */
public class PriceScale extends PriceComponent
{
  public PriceScale(ChartConfig config)
  {
    if (config != null && config.getRangeMin() != null && config.getRangeMax() != null) {
      setMinValue(config.getRangeMin());
      setMaxValue(config.getRangeMax());
    }
  }
}
