package com.melsanex.platform.ui.startup;

import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartFx;
import app.license.AppSettings;
import app.license.FeatureGate;
import app.ui.fonts.UIUtil;

import boot.Bootstrap;

import com.melsanex.common.ui.util.DynamicMenu;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ConnectorTable;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.console.Console;
import com.melsanex.platform.ui.console.dock.ActionablePanel;
import com.melsanex.platform.ui.console.dock.ChartDock;
import com.melsanex.platform.ui.console.dock.WatchListPanel;
import com.melsanex.platform.ui.watchlist.NewWatchListWizard;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.LicenseServer;

/**
 * A new user's start, as main prepares it and JavaFX runs it: the wizard takes the key and the
 * first workspace's name, the start window loads the workspace, the licence server refuses the
 * key, and the console opens unlicensed with no connection (no service chosen), laid out with
 * its menus and dock; its menu items open the windows they name, and a new watch list shows in the
 * console and again after a restart.
 */
// The new user's start comes first: the licence key the wizard takes stays activated in this JVM
@TestMethodOrder(MethodOrderer.MethodName.class)
class StartPathTest
{
  @TempDir
  Path home;

  @Test
  void aNewUserGoesFromTheWizardThroughTheStartWindowToTheUnlicensedConsole() throws Exception
  {
    assertFalse(FeatureGate.isActivated(), "a new user has no licence key");
    LicenseServer server = LicenseServer.start(0);
    try
    {
      start(server, null);
      assertTrue(FeatureGate.isActivated());
      assertFalse(FeatureFlags.isLicensed(), "the refused key grants nothing");
      assertTrue(new File(Workspace.getWorkspacesDir(), "Trading").isDirectory());
      assertEquals("Trading", Workspace.current().getName());
      assertNull(ServiceHome.getWorkspace().getService(), "the wizard's workspace connects to no service unless one is chosen");
      assertTrue(ServiceHome.getServices().isEmpty(), "no service leaves no connection");

      Console console = Console.getInstance();
      List<String> menus = new ArrayList<>(), opened = new ArrayList<>();
      List<MenuItem> items = new ArrayList<>();
      boolean[] docked = new boolean[1];
      int[] separators = new int[1];
      UIUtil.runAndWait(() ->
      {
        docked[0] = console.getContentPane().getChildren().contains(console.getDock()) && console.getDock().getSelectedHandler() != null;
        for (Node n : console.getContentPane().getChildren())
          if (n instanceof MenuBar) for (Menu m : ((MenuBar)n).getMenus()) { menus.add(m.getText()); find(m, items); for (MenuItem i : m.getItems()) if (i instanceof SeparatorMenuItem) separators[0]++; }
      });
      // Each item is fired on its own; a dialog it shows modally is noted and closed from here.
      for (MenuItem item : items)
      {
        List<Window> before = new ArrayList<>();
        UIUtil.runAndWait(() -> before.addAll(Window.getWindows()));
        Platform.runLater(item::fire);
        Thread.sleep(1500);
        UIUtil.runAndWait(() ->
        {
          for (Window w : new ArrayList<>(Window.getWindows())) if (!before.contains(w)) { opened.add(w.getClass().getSimpleName()); w.hide(); }
        });
      }
      // File > New > Watch List: the list named in the wizard opens in a panel of the console
      UIUtil.runAndWait(() -> console.getActionRegistry().perform(Enums.Action.NEW_WATCH_LIST));
      Thread.sleep(1000);
      UIUtil.runAndWait(() ->
      {
        for (Window w : new ArrayList<>(Window.getWindows()))
          if (w instanceof NewWatchListWizard)
          {
            ((TextField)w.getScene().lookup(".text-field")).setText("Futures");
            ((NewWatchListWizard)w).updateOkState();
            for (Node b : w.getScene().getRoot().lookupAll(".button")) if ("BTN_OK".equals(((Button)b).getText())) ((Button)b).fire();
          }
      });
      boolean[] shown = new boolean[1];
      UIUtil.runAndWait(() -> { for (Object d : console.getDock().getDockables()) shown[0] |= d instanceof WatchListPanel && "Futures".equals(((WatchListPanel)d).getPage().getWatchList().getName()); });
      assertTrue(shown[0], "the new watch list shows in the console");
      // Shutdown saves the windows and the next start loads them: the console comes back with the panel
      UIUtil.runAndWait(() -> { BarSizeUtil.saveWindows(); console.closeWindow(); Startup.loadWindows(); });
      boolean[] restored = new boolean[1];
      UIUtil.runAndWait(() -> { for (Object d : Console.getInstance().getDock().getDockables()) restored[0] |= d instanceof WatchListPanel && "Futures".equals(((WatchListPanel)d).getPage().getWatchList().getName()); });
      assertNotSame(console, Console.getInstance());
      assertTrue(restored[0], "the restarted console shows the panel the user left");
      assertTrue(separators[0] > 0, "the menus separate their groups");
      assertTrue(docked[0], "the console shows its dock with the default page");
      assertEquals(List.of("LBL_FILE", "LBL_VIEW", "LBL_CONFIGURE", "LBL_WINDOW", "LBL_HELP"), menus, "the menus of a console without a chart");
      assertTrue(opened.containsAll(List.of("NewChartDialog", "WorkspacesDialog", "InstrumentSearchDialog", "StudyLogWindow", "AboutDialog")), opened.toString());
    }
    finally
    {
      server.stop();
    }
  }

  /**
   * The program's start as main prepares it in this test's home, and a new user's: the wizard given a key, the
   * workspace "Trading" and the service (null for none), the start window starting it. The new console, once it shows.
   */
  Console start(LicenseServer server, Enums.ServiceType service) throws Exception
  {
    System.setProperty("melsanex.home", home.toString());
    AppSettings.loadSettings();
    AppSettings.setLicenseServer(server.getUrl());
    Bootstrap.initialize();
    Workspace.load();

    CountDownLatch fx = new CountDownLatch(1);
    try { Platform.startup(fx::countDown); }
    catch (IllegalStateException started) { fx.countDown(); }
    assertTrue(fx.await(10, TimeUnit.SECONDS));
    Platform.setImplicitExit(false);

    Console before = Console.getInstance();
    UIUtil.runAndWait(() ->
    {
      StartupWizard wizard = new StartupWizard();
      wizard.keyField.setText("ab12-cd34-ef56-gh78-ij90-kl12");
      wizard.workspaceField.setText("Trading");
      if (service != null) wizard.serviceChoice.getSelectionModel().select(ConnectorTable.getServiceTypes().indexOf(service) + 1);
      wizard.finish();
      assertFalse(wizard.isExitRequested());
      StartWindow window = new StartWindow();
      window.show();
      window.start("Trading");
    });

    long end = System.currentTimeMillis() + 90000;
    while (System.currentTimeMillis() < end && (Console.getInstance() == before || !Console.getInstance().isShowing())) Thread.sleep(200);
    assertNotSame(before, Console.getInstance(), "the console opened");
    assertTrue(Console.getInstance().isShowing());
    return Console.getInstance();
  }

  /** A start whose service's connect fails (IB, no gateway at its server setting): the File menu on a chart page offers its items, Connect among them. */
  @Test
  void afterAFailedConnectTheFileMenuOffersConnect() throws Exception
  {
    int closed;
    try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
    Files.writeString(home.resolve("melsanex.properties"), "server.IB=localhost:" + closed + "\n");
    LicenseServer server = LicenseServer.start(0);
    try
    {
      Console console = start(server, Enums.ServiceType.IB);
      MWInstrument instr = ChartFx.store("FAILED", BarSize.getBarSize(1440), 10, 11, 12);
      List<String> items = new ArrayList<>();
      UIUtil.runAndWait(() ->
      {
        console.setInstrument(instr);
        ((ActionablePanel)((ChartDock)console.getDock().getSelectedHandler()).getStations().get(0)).applyAction(Enums.Action.NEW_CHART_TAB);
      });
      // the chart's menus shown once its page's chart is active
      ChartFx.waitFor(() -> console.getContentPane().getChildren().stream().anyMatch(n -> n instanceof MenuBar && ((MenuBar)n).getMenus().stream().anyMatch(m -> "LBL_EDIT".equals(m.getText()))));
      UIUtil.runAndWait(() ->
      {
        for (Node n : console.getContentPane().getChildren())
          if (n instanceof MenuBar) for (Menu m : ((MenuBar)n).getMenus())
            if ("LBL_FILE".equals(m.getText()))
            {
              ((DynamicMenu)m).rebuild(); // as its opening does
              for (MenuItem i : m.getItems()) items.add(i.getText());
            }
      });
      assertTrue(items.containsAll(List.of("LBL_CHART", "CONNECT", "SHUTDOWN")), "the File menu: " + items);
    }
    finally
    {
      server.stop();
    }
  }

  static final List<String> ITEMS = List.of("NEW_CHART_WINDOW", "WORKSPACES", "INSTRUMENTS", "SHOW_STUDY_LOG_WINDOW", "HELP_ABOUT");

  /** The menu's items named in ITEMS, in its sub-menus too. */
  private static void find(Menu menu, List<MenuItem> items)
  {
    for (MenuItem item : menu.getItems())
    {
      if (item instanceof Menu) find((Menu)item, items);
      else if (ITEMS.contains(String.valueOf(item.getText()))) items.add(item);
    }
  }
}
