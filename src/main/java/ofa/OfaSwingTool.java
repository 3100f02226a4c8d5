package ofa;

import app.chart.tools.PointsTool;

import com.melsanex.platform.ui.draw.CompositeGraph;

/** Draws a swing line through two turns of the order flow chart. */
public class OfaSwingTool extends PointsTool
{
  private final boolean active;

  public OfaSwingTool(CompositeGraph chart, boolean active)
  {
    super(chart, area -> new general.ExtendedLine(area));
    this.active = active;
  }

  /** The tool stays on for the next figure after placing one. */
  public boolean isKeepActive() { return active; }
}
