package patterns;

import app.chart.tools.PointsTool;

/** Draws a 5-0 pattern through five clicks. */
public class Five0Tool extends PointsTool
{
  public Five0Tool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new harmonic.FiveO(area)); }
}
