package com.melsanex.platform.ui.console;

import app.chart.ChartFx;
import app.license.License;

import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.service.ConnectorTests;

import export.WatchListJsonWriter;

import javafx.application.Platform;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** File > New > NEWPAGE asks for the new page's title, type and layout, as the page's "+" does (both licensed). */
class NewPageTest
{
  @Test
  void fileNewPageAsksForThePagesTitle() throws Exception
  {
    ChartFx.start();
    ConnectorTests.setLicence(Edition.CHARTS);
    DockableWindow console = ChartFx.fx(DockableWindow::new);
    Platform.runLater(() -> console.getActionRegistry().get(Action.NEW_PAGE).fire());
    ChartFx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof WatchListJsonWriter && w.isShowing()));
    WatchListJsonWriter dialog = ChartFx.fx(() -> (WatchListJsonWriter)Window.getWindows().stream().filter(w -> w instanceof WatchListJsonWriter).findFirst().get());
    ChartFx.fx(() -> { dialog.getCancelButton().fire(); console.close(); return null; });
    License.setCurrent(null);
  }
}
