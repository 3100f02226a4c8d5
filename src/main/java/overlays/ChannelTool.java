package overlays;

import app.chart.tools.PointsTool;

/** Draws a channel. */
public class ChannelTool extends PointsTool
{
  public ChannelTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new general.Channel(area)); }
}
