package overlays;

import app.chart.tools.PointsTool;

/** Draws the volume profile of the bars between two clicks. */
public class VolumeProfileTool extends PointsTool
{
  public VolumeProfileTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new general.VolumeProfile(area)); }
}
