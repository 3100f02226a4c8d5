package patterns;

import app.chart.tools.PointsTool;

/** Draws an alternate AB=CD pattern through four clicks. */
public class AltAbcdTool extends PointsTool
{
  public AltAbcdTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new harmonic.AltAbcd(area)); }
}
