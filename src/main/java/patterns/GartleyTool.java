package patterns;

import app.chart.tools.PointsTool;

/** Draws a Gartley pattern through five clicks. */
public class GartleyTool extends PointsTool
{
  public GartleyTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new harmonic.Gartley(area)); }
}
