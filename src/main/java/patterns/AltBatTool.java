package patterns;

import app.chart.tools.PointsTool;

/** Draws an alternate Bat pattern through five clicks. */
public class AltBatTool extends PointsTool
{
  public AltBatTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new harmonic.AltBat(area)); }
}
