package com.melsanex.platform.ui.draw.component.graph;

import app.config.ChartConfig;

import com.melsanex.platform.common.Prefs;

/** The price scale of the price graph: its fixed range comes from the graph's saved settings, if it has one. */
public class PriceScale extends PriceComponent
{
  public PriceScale(ChartConfig config)
  {
    // The chart's top and bottom space (in pixels) lies between the fitted prices and the pane's edges
    setTopInset(Prefs.getTopInset());
    setBottomInset(Prefs.getBottomInset());
    if (config != null && config.getRangeMin() != null && config.getRangeMax() != null) {
      setMinValue(config.getRangeMin());
      setMaxValue(config.getRangeMax());
    }
  }

  /** The chart's Semi Log puts the prices on a log scale. */
  @Override
  public boolean isLog()
  {
    return super.isLog() || getSettings() != null && getSettings().isSemiLog() && getMin() > 0;
  }
}
