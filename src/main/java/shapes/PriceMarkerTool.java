package shapes;

import app.chart.tools.PointsTool;

/** Puts a price tag where the user clicks. */
public class PriceMarkerTool extends PointsTool
{
  public PriceMarkerTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new markers.PriceLabelMarker(area)); }
}
