package com.melsanex.platform.ui.console.dock;

import app.chart.Chart;
import app.window.ChartActions;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.common.ui.dock.Dockable;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A chart on a tab of a dock; the tab shows the chart's name. Its factory ("chartFactory") saves
 * the chart and makes it again on the window's chart actions. ChartPanel is the same panel under
 * the console's name, and the factory makes ChartPanels, so both names find it.
 */
public class ChartDockable extends DockablePanel
{
  private final Chart chart;

  public ChartDockable(Chart chart)
  {
    super("", chart);
    this.chart = chart;
    setFactoryName("chartFactory");
    setIcon(Icon.CHART);
    if (chart != null)
    {
      titleProperty().bind(chart.nameProperty());
    }
  }

  public Chart getChart() { return chart; }

  /** The chart follows the window's linked chart. */
  public boolean isLinked() { return chart != null && chart.getChartLink() != null; }

  @Override
  public void destroy()
  {
    titleProperty().unbind();
    if (chart != null) chart.destroy();
  }

  public static DockLayoutStore createFactory(ChartActions context)
  {
    return new PanelFactory()
    {
      @Override
      public Dockable readXml(Element xml)
      {
        Chart c = new Chart(context);
        c.loadFromElement(xml);
        return new ChartPanel(c);
      }

      @Override
      public String writeXml(Dockable panel)
      {
        Chart c = ((ChartDockable)panel).getChart();
        return c == null ? "" : c.toJson();
      }

      @Override
      public Dockable readJson(JSONObject obj)
      {
        Chart c = new Chart(context);
        c.fromJSON(obj);
        return new ChartPanel(c);
      }
    };
  }
}
