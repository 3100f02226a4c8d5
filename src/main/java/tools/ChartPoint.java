package tools;

import app.chart.tools.SnapTarget;

/** A pixel of a graph with the time and price it stands for, as a place a drag can snap to. */
public class ChartPoint extends SnapTarget
{
  public ChartPoint(double x, double y, long time, double price)
  {
    super(x, y, time, price);
  }
}
