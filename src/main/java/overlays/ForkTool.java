package overlays;

import app.chart.tools.PointsTool;

/** Draws a pitchfork through three clicks. */
public class ForkTool extends PointsTool
{
  public ForkTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new general.Fork(area)); }
}
