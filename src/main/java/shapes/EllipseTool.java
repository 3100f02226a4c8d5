package shapes;

import app.chart.tools.PointsTool;

/** Draws an ellipse in the box between two clicks. */
public class EllipseTool extends PointsTool
{
  public EllipseTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new commentary.Ellipse(area)); }
}
