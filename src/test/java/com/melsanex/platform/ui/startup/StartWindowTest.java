package com.melsanex.platform.ui.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.chart.ChartFx;

import com.melsanex.common.CommonContext;

import java.security.Permission;

import org.junit.jupiter.api.Test;

/**
 * The login's Quit gives the start up (Startup.loadWorkspace2 tells the start window onDone), with
 * the scheduler's non-daemon threads already running; the start window closed then ends the program.
 */
class StartWindowTest
{
  @Test
  void closedAfterTheStartGaveUpTheStartWindowEndsTheProgram() throws Exception
  {
    ChartFx.start();
    CommonContext.getCache();
    int[] exit = { -1 };
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(Permission p) { }
      @Override public void checkExit(int status) { exit[0] = status; throw new SecurityException("exit " + status); }
    });
    try
    {
      ChartFx.fx(() -> {
        StartWindow window = new StartWindow();
        window.show();
        window.onDone();
        try { window.close(); } catch (SecurityException e) { }
        return null;
      });
    }
    finally { System.setSecurityManager(null); }
    assertEquals(0, exit[0], "the program exits, not only the JavaFX runtime");
  }
}
