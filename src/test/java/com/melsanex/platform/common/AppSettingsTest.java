package com.melsanex.platform.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsanex.platform.databean.Workspace;

import java.nio.file.Path;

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
}
