package patterns;

import app.chart.tools.PointsTool;

/** Draws an AB=CD pattern through four clicks. */
public class AbcdTool extends PointsTool
{
  public AbcdTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new harmonic.Abcd(area)); }
}
