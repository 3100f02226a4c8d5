package shapes;

import app.chart.tools.PointsTool;

/** Draws a rounded box between two clicks. */
public class RoundedBoxTool extends PointsTool
{
  public RoundedBoxTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new commentary.RoundedBox(area)); }
}
