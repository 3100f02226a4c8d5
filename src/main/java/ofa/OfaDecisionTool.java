package ofa;

import app.chart.tools.PointsTool;

import com.melsanex.platform.ui.draw.CompositeGraph;

/** Marks a decision price level across the order flow chart. */
public class OfaDecisionTool extends PointsTool
{
  private final boolean active;

  public OfaDecisionTool(CompositeGraph chart, boolean active)
  {
    super(chart, area -> new general.ExtendedHorizontalLine(area));
    this.active = active;
  }

  /** The tool stays on for the next figure after placing one. */
  public boolean isKeepActive() { return active; }
}
