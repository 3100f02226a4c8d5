package patterns;

import app.chart.tools.PointsTool;

/** Draws a Crab pattern through five clicks. */
public class CrabTool extends PointsTool
{
  public CrabTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new harmonic.Crab(area)); }
}
