package fib;

import app.chart.tools.PointsTool;

/** Draws a Fibonacci expansion through three clicks. */
public class FibExpTool extends PointsTool
{
  public FibExpTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new fibonacci.FibExpansion(area)); }
}
