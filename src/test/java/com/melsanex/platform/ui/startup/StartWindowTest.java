/*
 * Drives the start window on the JavaFX thread through ChartFx.fx and checks two outcomes. Closing
 * the window after onDone ends the program with status 0; a security manager turns System.exit
 * into an exception the test can catch. New Workspace under an existing name shows a MessagePane
 * and leaves that workspace's stored service unchanged. The static dialog() finds any showing
 * dialog, so the second test can wait first for one to open and then for it to close.
 */
package com.melsanex.platform.ui.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import app.chart.ChartFx;

import com.melsanex.common.CommonContext;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Workspace;

import java.security.Permission;

import org.junit.jupiter.api.Test;

/**
 * The login's Quit gives the start up (Startup.loadWorkspace tells the start window onDone), with
 * the scheduler's non-daemon threads already running; the start window closed then ends the program.
 */
class StartWindowTest
{
  @Test
  void closedAfterTheStartGaveUpTheStartWindowEndsTheProgram() throws Exception
  {
    ChartFx.start();
    CommonContext.getCache();
    // A one-element array lets the anonymous manager record the status; it stays at -1 if exit is
    // never called, which fails the final assertion.
    int[] exit = { -1 };
    // checkPermission allows everything, while checkExit records the status and throws, so
    // System.exit hands control back to the test instead of stopping the JVM that runs it.
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(Permission p) { }
      @Override public void checkExit(int status) { exit[0] = status; throw new SecurityException("exit " + status); }
    });
    // The finally removes the manager even when the lambda fails, so it does not outlive this
    // test.
    try
    {
      ChartFx.fx(() -> {
        StartWindow window = new StartWindow();
        window.show();
        window.onDone();
        // The SecurityException from checkExit surfaces from close here; swallowing it lets the
        // lambda return normally so the status can be checked.
        try { window.close(); } catch (SecurityException e) { }
        return null;
      });
    }
    finally { System.setSecurityManager(null); }
    assertEquals(0, exit[0], "the program exits, not only the JavaFX runtime");
  }

  /** New Workspace under the name of an existing workspace is refused with a message; that workspace keeps its service. */
  @Test
  void aNewWorkspaceUnderAnExistingNameIsRefused() throws Exception
  {
    ChartFx.start();
    // The workspace is saved under the name the dialog will reuse, with IB as the service the
    // final assertion expects to survive.
    Workspace old = new Workspace("h42b");
    old.setService(Enums.ServiceType.IB);
    old.save();
    StartWindow window = ChartFx.fx(() -> { StartWindow w = new StartWindow(); w.show(); return w; });
    // Posted with runLater instead of ChartFx.fx so the test thread does not wait on the button's
    // handler; the dialog it opens is found by polling. The button is matched by its raw key text.
    javafx.application.Platform.runLater(() -> { for (javafx.scene.Node n : window.getScene().getRoot().lookupAll(".button"))
      if ("BTN_NEW_WORKSPACE".equals(((javafx.scene.control.Button)n).getText())) ((javafx.scene.control.Button)n).fire(); });
    ChartFx.waitFor(() -> dialog() != null);
    ChartFx.fx(() -> {
      javafx.scene.control.DialogPane pane = dialog();
      ((javafx.scene.control.TextField)pane.lookup(".text-field")).setText("h42b");
      javafx.scene.control.ComboBox service = (javafx.scene.control.ComboBox)pane.lookup(".combo-box");
      // Any service will do: the refusal comes from the name, and the final assertion checks that
      // the stored service is still IB.
      service.getSelectionModel().select(0);
      ((javafx.scene.control.Button)pane.lookupButton(javafx.scene.control.ButtonType.OK)).fire();
      return null;
    });
    // Waiting until no dialog shows ensures OK has closed it before the window is searched for the
    // refusal message.
    ChartFx.waitFor(() -> dialog() == null);
    assertNotNull(ChartFx.fx(() -> window.getScene().getRoot().lookupAll("*").stream()
        .filter(n -> n instanceof com.melsanex.platform.ui.component.MessagePane).findFirst().orElse(null)), "the refusal is shown");
    ChartFx.fx(() -> { window.hide(); return null; }); // hidden, not closed: closing it before a start ends the program
    // A fresh Workspace read from storage shows what was written, not what the open window holds.
    Workspace read = new Workspace("h42b");
    read.read();
    assertEquals(Enums.ServiceType.IB, read.getService(), "the existing workspace is not rewritten");
  }

  /**
   * Returns the root of the first showing window whose root is a DialogPane, or null when none is
   * showing.
   */
  static javafx.scene.control.DialogPane dialog()
  {
    for (javafx.stage.Window w : javafx.stage.Window.getWindows())
      if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof javafx.scene.control.DialogPane) return (javafx.scene.control.DialogPane)w.getScene().getRoot();
    return null;
  }
}
