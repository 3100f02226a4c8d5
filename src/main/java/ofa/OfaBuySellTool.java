package ofa;

import app.chart.tools.PointsTool;

import com.melsanex.platform.ui.draw.CompositeGraph;

/** Marks a buying (arrow up) or selling (arrow down) decision on an order flow chart. */
public class OfaBuySellTool extends PointsTool
{
  private final boolean buy;

  public OfaBuySellTool(CompositeGraph chart, boolean buy)
  {
    super(chart, area -> buy ? new markers.ArrowUpMarker(area) : new markers.ArrowDownMarker(area));
    this.buy = buy;
  }

  public boolean isBuy() { return buy; }
}
