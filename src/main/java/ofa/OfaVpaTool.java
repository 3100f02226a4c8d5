package ofa;

import app.chart.tools.PointsTool;

import com.melsanex.platform.ui.draw.CompositeGraph;

/** Draws the volume at price of the bars between two clicks (volume price analysis). */
public class OfaVpaTool extends PointsTool
{
  private final boolean active;

  public OfaVpaTool(CompositeGraph chart, boolean active)
  {
    super(chart, area -> new general.VolumeProfile(area));
    this.active = active;
  }

  /** The tool stays on for the next figure after placing one. */
  public boolean isKeepActive() { return active; }
}
