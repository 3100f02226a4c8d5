/*
 * JavaFX tests of the console's pages and stations, started through ChartFx. Every window or node
 * access runs on the FX thread through ChartFx.fx or Platform.runLater, and waitFor polls until a
 * dialog or state appears. Actions that open a PageDialog are fired with runLater so the test
 * thread is free to poll for the dialog, and then reaches it through Window.getWindows. Each test
 * closes what it opened, in finally where it can fail, and the licensed tests reset the licence to
 * null.
 */
package com.melsanex.platform.ui.console;

import app.chart.Chart;
import app.chart.ChartFrame;
import app.chart.ChartFx;
import app.license.License;

import com.melsanex.platform.common.Enums.Action;
import com.melsanex.common.ui.dock.DockHandler;
import com.melsanex.common.ui.dock.DockStation;
import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.console.dock.ActionablePanel;
import com.melsanex.platform.ui.console.dock.ChartPanel;
import com.melsanex.platform.ui.draw.SeriesPlayer;
import com.melsanex.platform.service.ConnectorTests;

import export.PageDialog;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** File > New > NEWPAGE asks for the new page's title, type and layout, as the page's "+" does (both licensed). */
class NewPageTest
{
  @Test
  void fileNewPageAsksForThePagesTitle() throws Exception
  {
    ChartFx.start();
    // The new-page action is licensed, so a CHARTS licence is set before firing it.
    ConnectorTests.setLicence(Edition.CHARTS);
    DockableWindow console = ChartFx.fx(DockableWindow::new);
    Platform.runLater(() -> console.getActionRegistry().get(Action.NEW_PAGE).fire());
    ChartFx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof PageDialog && w.isShowing()));
    // The dialog is found among the open windows, since the action does not hand it back.
    PageDialog dialog = ChartFx.fx(() -> (PageDialog)Window.getWindows().stream().filter(w -> w instanceof PageDialog).findFirst().get());
    // Cancel adds no page; then the console is closed.
    ChartFx.fx(() -> { dialog.getCancelButton().fire(); console.close(); return null; });
    // Clears the licence so it does not carry into later tests.
    License.setCurrent(null);
  }

  /** A new page, OK in its dialog, reloads no open chart. */
  @Test
  void aNewPageReloadsNoChart() throws Exception
  {
    ChartFx.start();
    ConnectorTests.setLicence(Edition.CHARTS);
    // A stored daily instrument with three bars.
    ChartFrame frame = ChartFx.open(ChartFx.store("PAGE", BarSize.getBarSize(1440), 10, 11, 12), BarSize.getBarSize(1440));
    SeriesPlayer model = frame.getChart().getGraph().getDataModel();
    ChartFx.waitFor(() -> model.hasData() && !model.isLoading());
    // The list reference is kept: the check below compares by identity, so any reload that
    // replaces the list counts.
    List bars = model.getBars();
    Console console = ChartFx.fx(() -> { Console w = new Console(); w.show(); return w; });
    try {
      Platform.runLater(() -> console.getActionRegistry().get(Action.NEW_PAGE).fire());
      ChartFx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof PageDialog && w.isShowing()));
      PageDialog dialog = ChartFx.fx(() -> (PageDialog)Window.getWindows().stream().filter(w -> w instanceof PageDialog).findFirst().get());
      // The first text field the lookup finds is set to the title.
      ChartFx.fx(() -> { ((TextField)dialog.getScene().lookup(".text-field")).setText("Second"); return null; });
      // OK is only pressed once the dialog has enabled it.
      ChartFx.waitFor(() -> !dialog.getOkButton().isDisabled());
      ChartFx.fx(() -> { dialog.getOkButton().fire(); return null; });
      // Fails if the model's bar list is replaced at any point within 7000 ms of OK.
      assertFalse(ConnectorTests.within(7000, () -> model.getBars() != bars), "the chart loaded its bars again");
    }
    finally {
      ChartFx.fx(() -> { console.closeWindow(); return null; });
      ChartFx.close(frame);
      License.setCurrent(null);
    }
  }

  /** A station's "+" > Chart opens the chart in that station, not in the station of the panel selected. */
  @Test
  void aStationsNewChartOpensInThatStation() throws Exception
  {
    ChartFx.start();
    MWInstrument zeta = ChartFx.store("ZETA", BarSize.getBarSize(1440), 10, 11, 12);
    // The default layout gives the page at least two stations.
    DockableWindow console = ChartFx.fx(() -> { DockableWindow w = new Console(); w.loadDefaultLayout(); w.show(); return w; });
    try {
      ChartFx.fx(() -> {
        // Station 0 is made the selected one, and a watch list with ZETA goes into it. The
        // selected panel's station then differs from station 1, whose "+" is used.
        List<DockStation> stations = console.getDock().getSelectedHandler().getStations();
        // a watch list's panel in the first station, selected, with ZETA its row selected
        console.getDock().getSelectedHandler().selectedStationProperty().set(stations.get(0));
        console.onWatchListChanged(new WatchList());
        console.setInstrument(zeta);
        int before = stations.get(0).getDockables().size(), there = stations.get(1).getDockables().size();
        ((ActionablePanel)stations.get(1)).applyAction(Action.NEW_CHART_TAB);
        assertEquals(there + 1, stations.get(1).getDockables().size(), "the chart in the station whose + was pressed");
        assertTrue(stations.get(1).getSelectedDockable() instanceof ChartPanel);
        // Station 0, where the selection is, must not grow.
        assertEquals(before, stations.get(0).getDockables().size(), "nothing more in the watch list's station");
        return null;
      });
    }
    finally {
      ChartFx.fx(() -> { ((Console)console).closeWindow(); return null; });
    }
  }

  /** The active chart's symbol changed in the chart: the console's instrument, which its panels follow, is the new one. */
  @Test
  void theActiveChartsNewSymbolIsTheConsolesInstrument() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    MWInstrument first = ChartFx.store("INSA", daily, 10, 11, 12), second = ChartFx.store("INSB", daily, 20, 21, 22);
    DockableWindow console = ChartFx.fx(() -> { DockableWindow w = new Console(); w.loadDefaultLayout(); w.show(); return w; });
    try {
      // The chart is opened into station 0 and taken back as the console's chart.
      Chart chart = ChartFx.fx(() -> { console.openChart(first, console.getDock().getSelectedHandler().getStations().get(0)); return console.getChart(); });
      ChartFx.fx(() -> { chart.setInstrument(second); return null; });
      // The console's instrument must follow the symbol change made in the chart itself.
      assertEquals(second, ChartFx.fx(() -> console.instrumentProperty().get()));
    }
    finally {
      ChartFx.fx(() -> { ((Console)console).closeWindow(); return null; });
    }
  }

  /** Edit Page with only a new title keeps the page's stations and what they show. */
  @Test
  void editPageWithANewTitleKeepsTheStations() throws Exception
  {
    ChartFx.start();
    DockableWindow console = ChartFx.fx(() -> { DockableWindow w = new Console(); w.loadDefaultLayout(); w.show(); return w; });
    try {
      DockHandler page = ChartFx.fx(() -> console.getDock().getSelectedHandler());
      // Copies are taken so that the check after the edit compares against the stations as they
      // were, not the live list.
      List<DockStation> stations = ChartFx.fx(() -> List.copyOf(page.getStations()));
      List<Object> shown = ChartFx.fx(() -> stations.stream().map(DockStation::getSelectedDockable).collect(java.util.stream.Collectors.toList()));
      // editDockable is called through runLater so the test can poll for the dialog it opens.
      Platform.runLater(() -> console.getDock().editDockable(page));
      ChartFx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof PageDialog && w.isShowing()));
      PageDialog dialog = ChartFx.fx(() -> (PageDialog)Window.getWindows().stream().filter(w -> w instanceof PageDialog).findFirst().get());
      ChartFx.fx(() -> { ((TextField)dialog.getScene().lookup(".text-field")).setText("Renamed"); return null; });
      ChartFx.waitFor(() -> !dialog.getOkButton().isDisabled());
      ChartFx.fx(() -> { dialog.getOkButton().fire(); return null; });
      // Waits until the new title is applied before checking the stations.
      ChartFx.waitFor(() -> "Renamed".equals(page.getTitle()));
      // The same stations in the same order.
      assertEquals(stations, ChartFx.fx(() -> List.copyOf(page.getStations())));
      // Each station still shows the same dockable.
      assertEquals(shown, ChartFx.fx(() -> stations.stream().map(DockStation::getSelectedDockable).collect(java.util.stream.Collectors.toList())));
    }
    finally {
      ChartFx.fx(() -> { ((Console)console).closeWindow(); return null; });
    }
  }
}
