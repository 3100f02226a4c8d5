package patterns;

import app.chart.tools.PointsTool;

/** Draws a Deep Crab pattern through five clicks. */
public class DeepCrabTool extends PointsTool
{
  public DeepCrabTool(com.melsanex.platform.ui.draw.CompositeGraph chart) { super(chart, area -> new harmonic.DeepCrab(area)); }
}
