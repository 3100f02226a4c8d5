package com.melsanex.platform.ui.startup;

import app.license.License;
import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.Workspace;

import java.io.FileNotFoundException;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * The first start: it asks for the licence key (kept in the licence file; the licence server
 * decides at the start what it grants) and, when there is no workspace yet, the name of the first
 * one, which it creates. The key may be left empty; Exit ends the program.
 */
public class StartupWizard extends BaseDialog
{
  final TextField keyField;
  final TextField workspaceField;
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
    if (!hasWorkspace) grid.addRow(1, createLabel("LBL_WORKSPACE_NAME"), workspaceField);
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
      new Workspace(name).save();
    }
    closeDialog(false);
  }

  /** Exit was chosen: the program ends instead of going on to the start window. */
  public boolean isExitRequested() { return exitRequested; }
}
