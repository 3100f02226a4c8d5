package com.melsanex.platform.ui.startup;

import app.license.License;
import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.Workspace;

import java.io.FileNotFoundException;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * The first start: it asks for the licence key (kept in the licence file; the licence server
 * decides at the start what it grants) and, when there is no workspace yet, the name of the first
 * one and the service it connects to, and creates it. The key may be left empty; Exit ends the
 * program.
 */
public class StartupWizard extends BaseDialog
{
  final TextField keyField;
  final TextField workspaceField;
  final ComboBox serviceChoice;
  private boolean exitRequested = false;

  public StartupWizard()
  {
    super(false);
    setTitle(getString("TITLE_STARTUP_WIZARD"));
    setMessage("MSG_STARTUP_WIZARD", 420);

    keyField = createTextField(License.isLicensed() ? License.getCurrentKey() : "", 300, false);
    keyField.setPromptText("XXXX-XXXX-XXXX-XXXX-XXXX-XXXX");
    GridPane grid = getGridPane();
    grid.addRow(0, createLabel("LBL_LICENSE_KEY"), keyField);
    boolean hasWorkspace = !CollectionUtil.isEmpty(Workspace.getSupportedWorkspaces());
    workspaceField = createTextField("Default", 300, false);
    serviceChoice = StartWindow.createServiceChoice(this);
    if (!hasWorkspace) grid.addRow(1, createLabel("LBL_WORKSPACE_NAME"), workspaceField);
    if (!hasWorkspace) grid.addRow(2, createLabel("LBL_SERVICE"), serviceChoice);
    setContent(grid);

    Button exit = createButton("BTN_EXIT", e ->
    {
      exitRequested = true;
      closeDialog(true);
    });
    setButtons(new ButtonBase[] { createOkButton(e -> finish()), exit });
    setInitialFocus(keyField);
  }

  /** Keeps the key and makes the first workspace; a key in the wrong form is refused. */
  void finish()
  {
    String key = keyField.getText() == null ? "" : keyField.getText().trim().toUpperCase();
    if (!key.isEmpty())
    {
      if (!License.isValidFormat(key))
      {
        showErrorMessage("TITLE_INVALID_LICENSE", "MSG_INVALID_LICENSE_FORMAT");
        return;
      }
      License.setCurrent(new License(key));
      try { License.save(); }
      catch (FileNotFoundException e) { e.printStackTrace(); }
    }
    if (CollectionUtil.isEmpty(Workspace.getSupportedWorkspaces()))
    {
      String name = CollectionUtil.isBlank(workspaceField.getText()) ? "Default" : workspaceField.getText().trim();
      Workspace ws = new Workspace(name);
      ws.setService(StartWindow.getService(serviceChoice));
      ws.save();
    }
    closeDialog(false);
  }

  /** Exit was chosen: the program ends instead of going on to the start window. */
  public boolean isExitRequested() { return exitRequested; }
}
