package com.melsanex.platform.ui.console.dock;

import app.chart.Chart;

/** A chart on a tab of the console; see ChartDockable. */
public class ChartPanel extends ChartDockable
{
  public ChartPanel(Chart chart)
  {
    super(chart);
  }
}
