package com.melsanex.platform.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsanex.platform.databean.ToolGroup;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;

import app.license.License;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppSettingsTest
{
  @TempDir static Path home;

  static String oldHome;
  static Workspace oldWorkspace;

  @BeforeAll
  static void workspaceInTempFolder()
  {
    oldHome = System.getProperty("melsanex.home");
    oldWorkspace = Workspace.current();
    System.setProperty("melsanex.home", home.toString());
    Workspace.setCurrent(new Workspace("test"));
  }

  @AfterAll
  static void restoreWorkspace()
  {
    if (oldHome == null) System.clearProperty("melsanex.home"); else System.setProperty("melsanex.home", oldHome);
    Workspace.setCurrent(oldWorkspace);
  }

  @Test
  void savedConfigurationLoadsBackEqual()
  {
    // The state the program saves from: its configuration as loaded at the start (no file yet: the defaults).
    AppSettings.load();
    AppSettings.setAutoSave(true);
    AppSettings.setTickInterval(25);
    AppSettings.setDefaultTool(Enums.Tool.LINE_TOOL);
    AppSettings.save();
    String saved = new AppSettings().toConfigJson();
    assertTrue(saved.contains("\"autoSave\":true"));

    AppSettings.resetDefaults();
    AppSettings.load();
    assertEquals(saved, new AppSettings().toConfigJson());
  }

  /** Configure > Preferences > Tool groups: a group saved with the settings is back at the next start. */
  @Test
  void aToolGroupComesBackAfterARestart()
  {
    AppSettings.load();
    ToolGroup group = new ToolGroup("grp1");
    group.setName("H18Grp");
    group.setActionIds(new ArrayList(List.of("LINE_TOOL", "FIB_RETRACE_TOOL")));
    AppSettings.setToolGroups(new ArrayList(List.of(group)));
    AppSettings.save();

    AppSettings.resetDefaults();
    AppSettings.load();
    assertEquals(1, AppSettings.getToolGroups().size());
    assertEquals("H18Grp", AppSettings.getToolGroups().get(0).getName());
    assertEquals(List.of("LINE_TOOL", "FIB_RETRACE_TOOL"), AppSettings.getToolGroups().get(0).getActionIds());
  }

  /** A custom tool (Preferences > Custom Tools) saved with the settings is back at the next start. */
  @Test
  void customToolsComeBackAfterARestart()
  {
    AppSettings.load();
    AppSettings.getCustomTools().clear();
    AppSettings.getCustomTools().add(new com.melsanex.platform.databean.CustomTool(new org.json.JSONObject("{\"id\":\"ct1\",\"name\":\"H24Tool\",\"baseTool\":\"LINE_TOOL\"}")));
    AppSettings.save();

    AppSettings.resetDefaults();
    AppSettings.load();
    assertEquals(1, AppSettings.getCustomTools().size());
    assertEquals("H24Tool", AppSettings.getCustomTools().get(0).getName());
    assertEquals(Enums.Tool.LINE_TOOL, AppSettings.getCustomTools().get(0).getBaseTool());
  }

  @Test
  void licenceSettingsSurviveARestart()
  {
    AppSettings.setTrialExpiry(1234567L);
    AppSettings.setExpired(true);
    AppSettings.setEdition(Enums.Edition.CHARTS);
    AppSettings.saveSettings();
    AppSettings.setTrialExpiry(0);
    AppSettings.setExpired(false);
    AppSettings.setEdition(null);

    AppSettings.loadSettings();
    assertEquals(1234567L, AppSettings.getTrialExpiry());
    assertTrue(AppSettings.isExpired());
    assertEquals(Enums.Edition.CHARTS, AppSettings.getEdition());
  }

  @Test
  void settingsLoadedOffTheFxThreadRestyleTheWindowsOnIt() throws Exception
  {
    CompletableFuture<Void> up = new CompletableFuture<>();
    try { Platform.startup(() -> up.complete(null)); }
    catch (IllegalStateException alreadyStarted) { up.complete(null); }
    Platform.setImplicitExit(false);
    up.get(10, TimeUnit.SECONDS);
    // An open window notes on which thread its style is set
    List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
    CompletableFuture<Stage> shown = new CompletableFuture<>();
    Platform.runLater(() -> {
      Stage stage = new Stage();
      stage.setScene(new Scene(new Pane()));
      stage.getScene().getRoot().styleProperty().addListener((o, a, b) -> onFxThread.add(Platform.isFxApplicationThread()));
      stage.show();
      shown.complete(stage);
    });
    Stage stage = shown.get(10, TimeUnit.SECONDS);
    AppSettings.save();

    // Loaded from this thread, as the start's loading task does
    AppSettings.load();
    for (int i = 0; i < 100 && onFxThread.isEmpty(); i++) Thread.sleep(50);
    Platform.runLater(stage::hide);
    assertEquals(List.of(true), onFxThread);
    assertTrue(stage.getScene().getRoot().getStyle().startsWith("-fx-font-size"));
  }

  /** A new workspace, whose config.json holds no "chart" group yet, starts from the defaults the reads give. */
  @Test
  void aNewWorkspacesSettingsHoldTheDefaults()
  {
    AppSettings.setStudyHeight(230); // the workspace used before
    Workspace.setCurrent(new Workspace("h59new"));
    try
    {
      AppSettings.load();
      assertEquals(90, AppSettings.getStudyHeight());
      assertEquals(50, AppSettings.getMinStudyHeight());
      assertEquals(2000, AppSettings.getHoverPopupDelay());
      assertEquals(.75, AppSettings.getDisplayBars());
      assertEquals(.75f, AppSettings.getWatermarkAlpha());
      // and writes no 0 in their place
      org.json.JSONObject saved = new org.json.JSONObject(new AppSettings().toConfigJson());
      assertTrue(!saved.obj("chart").has("studyPrefHeight") && !saved.obj("sdk").has("logMaxEntries"), saved.toString());
    }
    finally { Workspace.setCurrent(new Workspace("test")); }
  }

  /**
   * Preferences: the templates page's CONFIRM_OVERWRITE_STUDIES and the trade history page's boxes,
   * changed and OK'd, are what config.json holds, show as saved after a restart, and the template's
   * question follows its box.
   */
  @Test
  void thePreferencesTemplateAndTradeHistoryBoxesAreKept() throws Exception
  {
    CompletableFuture<Void> up = new CompletableFuture<>();
    try { Platform.startup(() -> up.complete(null)); }
    catch (IllegalStateException alreadyStarted) { up.complete(null); }
    Platform.setImplicitExit(false);
    up.get(10, TimeUnit.SECONDS);
    AppSettings.load();
    List<String> boxes = List.of("LBL_CONFIRM_OVERWRITE_STUDIES", "LBL_SHOW_LABELS", "LBL_SHOW_TH_LINES", "LBL_SHOW_TH_INDICATORS");
    List<Boolean> changed = onFx(() -> {
      preferences.PreferencesDialog d = new preferences.PreferencesDialog();
      List<CheckBox> l = checkBoxes(d, boxes);
      for (CheckBox b : l) b.setSelected(!b.isSelected());
      d.getOkButton().fire();
      return l.stream().map(CheckBox::isSelected).collect(Collectors.toList());
    });
    AppSettings.save();
    org.json.JSONObject saved = new org.json.JSONObject(Files.readString(Workspace.findFile("config").toPath()));
    org.json.JSONObject th = saved.obj("tradeHistory");
    assertEquals(changed, List.of(saved.obj("templates").is("confirmOverwriteStudies"), th.is("labels"), th.is("lines"), th.is("indicators")), "config.json");

    AppSettings.resetDefaults();
    AppSettings.load();
    assertEquals(changed, onFx(() -> checkBoxes(new preferences.PreferencesDialog(), boxes).stream().map(CheckBox::isSelected).collect(Collectors.toList())), "the boxes after a restart");
    assertEquals(changed.get(0), AppSettings.shouldAskOverwrite(), "applying a template asks");
  }

  /** Preferences > TITLE_CHART_SETTINGS, LBL_USE_DEFAULT unticked, America/New_York: the zone stays over another OK of the page and a restart. */
  @Test
  void theChartTimeZoneChosenOnItsPageIsKept() throws Exception
  {
    fxStarted();
    AppSettings.load();
    try {
      onFx(() -> {
        preferences.PreferencesDialog d = new preferences.PreferencesDialog();
        chartPage(d, CheckBox.class, "LBL_USE_DEFAULT").setSelected(false);
        chartPage(d, javafx.scene.control.ComboBox.class, "America/New_York").setValue("America/New_York");
        d.getOkButton().fire();
        // the page opened again, another box changed and OK'd
        d = new preferences.PreferencesDialog();
        chartPage(d, CheckBox.class, "LBL_CALENDAR_DAYS").fire();
        d.getOkButton().fire();
        return null;
      });
      AppSettings.save();
      AppSettings.resetDefaults();
      AppSettings.load();
      assertEquals("America/New_York", AppSettings.getTimeZone().getID());
      assertEquals(List.of(false, "America/New_York"), onFx(() -> {
        preferences.PreferencesDialog d = new preferences.PreferencesDialog();
        return List.of(chartPage(d, CheckBox.class, "LBL_USE_DEFAULT").isSelected(), chartPage(d, javafx.scene.control.ComboBox.class, "America/New_York").getValue());
      }), "the page after a restart");
    }
    // the default zone again (and in config.json), for the tests after this one in the JVM
    finally { AppSettings.setTimeZone(null); AppSettings.save(); }
  }

  /** Preferences > TITLE_CHART_SETTINGS with a stored display share of 0.29, OK'd unchanged: the share stays 0.29. */
  @Test
  void theDisplayBarsShareStaysOverAnOkOfItsPage() throws Exception
  {
    fxStarted();
    AppSettings.load();
    AppSettings.setDisplayBars(.29);
    try {
      onFx(() -> {
        preferences.PreferencesDialog d = new preferences.PreferencesDialog();
        d.get("TITLE_CHART_SETTINGS").build();
        d.getOkButton().fire();
        return null;
      });
      assertEquals(.29, AppSettings.getDisplayBars());
    }
    finally { AppSettings.setDisplayBars(.75); }
  }

  /** Licensed, Preferences > TITLE_CHART_SETTINGS, LBL_BAR_SIZE 15 min -> 1 hour: New Chart offers 1 hour after a restart. */
  @Test
  void theDefaultBarSizeChosenOnTheChartPageIsKept() throws Exception
  {
    fxStarted();
    com.melsanex.platform.service.ConnectorTests.setLicence(Enums.Edition.TRADE);
    try {
      AppSettings.load();
      BarSize hour = BarSize.getBarSize(60);
      onFx(() -> {
        preferences.PreferencesDialog d = new preferences.PreferencesDialog();
        chartPage(d, javafx.scene.control.ComboBox.class, hour).setValue(hour);
        d.getOkButton().fire();
        return null;
      });
      AppSettings.save();
      AppSettings.resetDefaults();
      AppSettings.load();
      assertEquals(hour, onFx(() -> new app.export.NewChartDialog(null, "TITLE_NEW_CHART_WINDOW", true).getBarSize()));
    }
    finally { License.setCurrent(null); }
  }

  /** The chart settings page's check box of the text or combo box offering the item (built as when shown). */
  static <T extends javafx.scene.control.Control> T chartPage(preferences.PreferencesDialog d, Class<T> type, Object textOrItem)
  {
    d.get("TITLE_CHART_SETTINGS").build();
    for (Node n : d.get("TITLE_CHART_SETTINGS").lookupAll(type == CheckBox.class ? ".check-box" : ".combo-box"))
      if (type == CheckBox.class ? textOrItem.equals(((CheckBox)n).getText()) : ((javafx.scene.control.ComboBox)n).getItems().contains(textOrItem)) return (T)n;
    throw new AssertionError(textOrItem + " is not on the page");
  }

  static void fxStarted() throws Exception
  {
    CompletableFuture<Void> up = new CompletableFuture<>();
    try { Platform.startup(() -> up.complete(null)); }
    catch (IllegalStateException alreadyStarted) { up.complete(null); }
    Platform.setImplicitExit(false);
    up.get(10, TimeUnit.SECONDS);
  }

  /** The check boxes of the keys, in their order, on the Preferences pages (built as when shown). */
  static List<CheckBox> checkBoxes(preferences.PreferencesDialog d, List<String> keys)
  {
    List<CheckBox> l = new ArrayList<>();
    for (String key : keys)
      for (String page : List.of("TITLE_CHART_TEMPLATES", "TITLE_TRADE_HISTORY")) {
        d.get(page).build();
        for (Node n : d.get(page).lookupAll(".check-box")) if (key.equals(((CheckBox)n).getText())) l.add((CheckBox)n);
      }
    assertEquals(keys.size(), l.size(), l.toString());
    return l;
  }

  static <T> T onFx(java.util.concurrent.Callable<T> c) throws Exception
  {
    CompletableFuture<T> f = new CompletableFuture<>();
    Platform.runLater(() -> { try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); } });
    return f.get(30, TimeUnit.SECONDS);
  }
}
