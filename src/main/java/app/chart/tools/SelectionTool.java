package app.chart.tools;

import com.melsanex.platform.ui.draw.CompositeGraph;

/**
 * The pointer tool: selects, moves and resizes figures and scrolls the chart. Subclasses add
 * shortcuts on top of it.
 */
public class SelectionTool extends ChartMouseTool
{
  public SelectionTool(CompositeGraph chart)
  {
    super(chart);
  }
}
