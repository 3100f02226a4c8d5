package patterns;

import app.chart.tools.PointsTool;

/** Draws a Butterfly pattern through five clicks. */
public class ButterflyTool extends PointsTool
{
  public ButterflyTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new harmonic.Butterfly(area)); }
}
