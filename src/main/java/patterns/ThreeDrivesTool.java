package patterns;

import app.chart.tools.PointsTool;

/** Draws a three drives pattern through seven clicks. */
public class ThreeDrivesTool extends PointsTool
{
  public ThreeDrivesTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new harmonic.ThreeDrives(area)); }
}
