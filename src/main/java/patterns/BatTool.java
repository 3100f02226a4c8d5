package patterns;

import app.chart.tools.PointsTool;

/** Draws a Bat pattern through five clicks. */
public class BatTool extends PointsTool
{
  public BatTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new harmonic.Bat(area)); }
}
