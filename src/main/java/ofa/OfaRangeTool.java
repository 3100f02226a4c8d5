package ofa;

import app.chart.tools.PointsTool;

import com.melsanex.platform.ui.draw.CompositeGraph;

/** Marks a range with its price change and bar count. */
public class OfaRangeTool extends PointsTool
{
  private final boolean active;

  public OfaRangeTool(CompositeGraph chart, boolean active)
  {
    super(chart, area -> new general.InstrumentChangeListener(area));
    this.active = active;
  }

  /** The tool stays on for the next figure after placing one. */
  public boolean isKeepActive() { return active; }
}
