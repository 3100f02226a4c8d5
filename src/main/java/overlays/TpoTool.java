package overlays;

import app.chart.tools.PointsTool;

/** Draws the time-at-price profile of the bars between two clicks. */
public class TpoTool extends PointsTool
{
  public TpoTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new general.TPOProfile(area)); }
}
