package fib;

import app.chart.tools.PointsTool;

/** Draws Fibonacci time lines of the span between two clicks. */
public class FibTimeTool extends PointsTool
{
  public FibTimeTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new fibonacci.FibRatioTimeline(area)); }
}
