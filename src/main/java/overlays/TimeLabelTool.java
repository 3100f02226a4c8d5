package overlays;

import app.chart.tools.PointsTool;

/** Puts a time line with its time where the user clicks. */
public class TimeLabelTool extends PointsTool
{
  public TimeLabelTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new general.TimeLabelBottom(area)); }
}
