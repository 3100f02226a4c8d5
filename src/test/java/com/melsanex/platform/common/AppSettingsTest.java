package com.melsanex.platform.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsanex.platform.databean.Workspace;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppSettingsTest
{
  @TempDir static Path home;

  @BeforeAll
  static void workspaceInTempFolder()
  {
    System.setProperty("melsanex.home", home.toString());
    Workspace.setCurrent(new Workspace("test"));
  }

  @Test
  void savedConfigurationLoadsBackEqual()
  {
    AppSettings.resetDefaults();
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
