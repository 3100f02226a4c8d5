package app.config;

import config.GraphModel;

/**
 * The saved model of a graph that shows prices: its drawings and studies plus its price scale
 * (fixed range or automatic).
 */
public class ChartConfig extends GraphModel
{
  private Double rangeMin, rangeMax;

  public ChartConfig() {}

  /** The price scale settings of the graph. */
  public ChartConfig getScaleConfig() { return this; }

  public Double getRangeMin() { return rangeMin; }
  public Double getRangeMax() { return rangeMax; }

  public void setRange(Double min, Double max)
  {
    rangeMin = min;
    rangeMax = max;
  }
}
