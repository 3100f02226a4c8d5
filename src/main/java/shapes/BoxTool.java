package shapes;

import app.chart.tools.PointsTool;

/** Draws a box between two clicks. */
public class BoxTool extends PointsTool
{
  public BoxTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new commentary.Box(area)); }
}
