package overlays;

import app.chart.tools.PointsTool;

/** Puts a price tag where the user clicks. */
public class PriceLabelTool extends PointsTool
{
  public PriceLabelTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new general.CancelChildTask(area)); }
}
