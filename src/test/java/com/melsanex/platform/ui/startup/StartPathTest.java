package com.melsanex.platform.ui.startup;

import static org.junit.jupiter.api.Assertions.*;

import app.license.AppSettings;
import app.license.FeatureGate;
import app.ui.fonts.UIUtil;

import boot.Bootstrap;

import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.ui.console.Console;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.LicenseServer;

/**
 * A new user's start, as main prepares it and JavaFX runs it: the wizard takes the key and the
 * first workspace's name, the start window loads the workspace, the licence server refuses the
 * key, and the console opens unlicensed.
 */
class StartPathTest
{
  @TempDir
  Path home;

  @Test
  void aNewUserGoesFromTheWizardThroughTheStartWindowToTheUnlicensedConsole() throws Exception
  {
    System.setProperty("melsanex.home", home.toString());
    LicenseServer server = LicenseServer.start(0);
    try
    {
      AppSettings.loadSettings();
      AppSettings.setLicenseServer(server.getUrl());
      Bootstrap.initialize();
      Workspace.load();

      CountDownLatch fx = new CountDownLatch(1);
      Platform.startup(fx::countDown);
      assertTrue(fx.await(10, TimeUnit.SECONDS));
      Platform.setImplicitExit(false);

      UIUtil.runAndWait(() ->
      {
        assertFalse(FeatureGate.isActivated(), "a new user has no licence key");
        StartupWizard wizard = new StartupWizard();
        wizard.keyField.setText("ab12-cd34-ef56-gh78-ij90-kl12");
        wizard.workspaceField.setText("Trading");
        wizard.finish();
        assertFalse(wizard.isExitRequested());
        assertTrue(FeatureGate.isActivated());
        StartWindow window = new StartWindow();
        window.show();
        window.start("Trading");
      });

      long end = System.currentTimeMillis() + 90000;
      while (System.currentTimeMillis() < end && (Console.getInstance() == null || !Console.getInstance().isShowing())) Thread.sleep(200);
      assertNotNull(Console.getInstance(), "the console opened");
      assertTrue(Console.getInstance().isShowing());
      assertFalse(FeatureFlags.isLicensed(), "the refused key grants nothing");
      assertTrue(new File(Workspace.getWorkspacesDir(), "Trading").isDirectory());
      assertEquals("Trading", Workspace.current().getName());
    }
    finally
    {
      server.stop();
    }
  }
}
