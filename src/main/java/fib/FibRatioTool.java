package fib;

import app.chart.tools.PointsTool;

/** Draws two legs through three clicks and shows their ratio. */
public class FibRatioTool extends PointsTool
{
  public FibRatioTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new fibonacci.FibRatio(area)); }
}
