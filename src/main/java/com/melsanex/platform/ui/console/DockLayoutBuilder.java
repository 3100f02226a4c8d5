/*
 * Clears a dock page, splits new stations from its first one, and fills them with charts, watch
 * lists and factory-made panels in the order the chosen layout lists. Charts and watch lists each
 * take the next item from the SymbolStack, so the order of the calls decides which instrument or
 * list lands where. A station whose draw or factory gives nothing stays empty.
 */
package com.melsanex.platform.ui.console;

import app.chart.Chart;
import app.config.AnalysisCache;

import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.common.ui.dock.DockHandler;
import com.melsanex.common.ui.dock.DockStation;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.Enums.DockLayout;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.ui.console.dock.ChartPanel;
import com.melsanex.platform.ui.console.dock.WatchListPanel;
import com.melsanex.platform.ui.watchlist.WatchListPage;

import javafx.geometry.Side;

import org.json.JSONObject;

/**
 * Lays out a page of a console window as a DockLayout says: the stations, and in each the charts
 * (on the next instruments of the symbol stack), watch lists (the next watch lists) or panels
 * (made by the window's DockFactory with their defaults; a panel whose feature is off is left out).
 */
class DockLayoutBuilder
{
  static void load(DockableWindow window, DockHandler page, DockLayout layout, SymbolStack stack)
  {
    // A null layout falls back to three charts.
    new DockLayoutBuilder(window, stack).build(page, layout == null ? DockLayout.CHART3 : layout);
  }

  private final DockableWindow window;
  private final SymbolStack stack;

  private DockLayoutBuilder(DockableWindow window, SymbolStack stack)
  {
    this.window = window;
    this.stack = stack;
  }

  private void build(DockHandler page, DockLayout layout)
  {
    page.clear();
    // After clear, this first station is the root the other stations are split from.
    DockStation a = page.getStations().get(0);
    switch (layout)
    {
      case CHART6:
      {
        // Splitting right twice gives three columns, and then each column is split at its bottom.
        // Java evaluates the arguments left to right, so the top row takes the first three
        // instruments and the bottom row takes the next three.
        DockStation b = page.split(a, Side.RIGHT), c = page.split(b, Side.RIGHT);
        charts(a, b, c, page.split(a, Side.BOTTOM), page.split(b, Side.BOTTOM), page.split(c, Side.BOTTOM));
        break;
      }
      case CHART3_BOTTOM_RIGHT:
      {
        DockStation b = page.split(a, Side.RIGHT);
        charts(a, b, page.split(a, Side.BOTTOM));
        // The watch list and the trading panels share the bottom right station as tabs.
        accountPanels(page.split(b, Side.BOTTOM), true);
        break;
      }
      case CHART_BOTTOM2:
      {
        DockStation b = page.split(a, Side.BOTTOM);
        charts(a);
        watchList(b);
        // The watch list keeps the left part of the bottom station, and the trading panels go to
        // its right.
        accountPanels(page.split(b, Side.RIGHT), false);
        break;
      }
      case TSU_CHARTS:
      {
        DockStation b = page.split(a, Side.RIGHT);
        charts(a, b);
        watchList(page.split(b, Side.BOTTOM));
        break;
      }
      case ACCOUNT_TOPLEFT:
      {
        DockStation b = page.split(a, Side.RIGHT);
        panels(a, "accountPanelFactory", "balancesPanelFactory");
        panels(b, "positionsPanelFactory");
        panels(page.split(a, Side.BOTTOM), "orderPanelFactory");
        panels(page.split(b, Side.BOTTOM), "tradeHistoryPanelFactory", "journalPanelFactory");
        break;
      }
      case OPTION2A:
        panels(a, "optionChainFactory");
        charts(page.split(a, Side.RIGHT));
        break;
      case SCAN2_CHART_BOTTOM:
        panels(a, "scanFactory");
        watchList(page.split(a, Side.RIGHT));
        // The chart goes to a station docked at the page's bottom edge rather than one split from
        // a.
        charts(page.dockAtEdge(Side.BOTTOM));
        break;
      case OPTIMIZE:
        panels(a, "optimizerFactory");
        charts(page.dockAtEdge(Side.BOTTOM));
        break;
      case NEWS:
        panels(a, "newsPanelFactory");
        charts(page.dockAtEdge(Side.BOTTOM));
        break;
      case CHART3:
      default:
      {
        DockStation b = page.split(a, Side.RIGHT);
        charts(a, b, page.split(b, Side.BOTTOM));
        break;
      }
    }
  }

  /** A chart on the next instrument in each station. */
  private void charts(DockStation... stations)
  {
    for (DockStation s : stations)
    {
      MWInstrument i = stack.getNextInstrument();
      // Once the stack is used up, the station is left empty.
      if (i == null) continue;
      Chart chart = Chart.create(window, AnalysisCache.create("Primary Analysis", i), null, false, null);
      add(s, new ChartPanel(chart));
    }
  }

  private void watchList(DockStation s)
  {
    WatchList wl = stack.getNextWatchList();
    if (wl != null) add(s, new WatchListPanel(new WatchListPage(wl)));
  }

  /** The watch list (when asked) and the trading panels: positions, orders, trades. */
  private void accountPanels(DockStation s, boolean withWatchList)
  {
    if (withWatchList) watchList(s);
    panels(s, "positionsPanelFactory", "orderPanelFactory", "tradeHistoryPanelFactory");
  }

  private void panels(DockStation s, String... names)
  {
    DockFactory factory = window.getDock().getFactory();
    // Without a factory no panel is made, and the station stays empty.
    if (factory == null) return;
    for (String name : names)
    {
      Dockable d = factory.create(name, new JSONObject());
      // The factory gives null for a name it does not make, and that panel is left out.
      if (d != null) add(s, d);
    }
  }

  private static void add(DockStation s, Dockable d)
  {
    s.addDockable(d);
    // The first dockable added to a station becomes its selected tab; later ones are added without
    // taking the selection.
    if (s.getSelectedDockable() == null) s.setSelectedDockable(d);
  }
}
