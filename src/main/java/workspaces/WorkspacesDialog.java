/*
 * Lists the workspace names returned by Workspace.getSupportedWorkspaces and lets the user create
 * or delete workspaces. The updater re-evaluates both buttons. Create is disabled when the trimmed
 * name is blank or already listed. Delete is disabled when nothing is selected or the selection is
 * the workspace in use. create and delete repeat these same checks themselves, so calling them
 * while the buttons are out of date does nothing. After either change, the list is refilled from
 * the stored workspaces rather than edited in place.
 */
package workspaces;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.ServiceHome;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

/**
 * The workspaces of this machine: a new one is created under the name typed in the field; one
 * that is not open can be deleted with its folder. The open workspace is switched from the start
 * window, at the next start.
 */
public class WorkspacesDialog extends BaseDialog
{
  final ListView<String> list;
  final TextField nameField;

  public WorkspacesDialog()
  {
    super(false);
    setTitle(getString("TITLE_WORKSPACES"));
    setIcon(Icon.MANAGE);
    list = createListView(300, 220, false);
    nameField = createTextField("", 300, false);
    Button createButton = createButton("BTN_CREATE", e -> create());
    Button deleteButton = createButton("BTN_DELETE", e -> delete());
    refreshList();
    setContent(createVBox(list, createRow(createLabel("LBL_NAME"), nameField)));
    setButtons(new ButtonBase[] { createButton, deleteButton, createCloseButton() });
    setUpdater(() ->
    {
      String name = CollectionUtil.trim(nameField.getText());
      createButton.setDisable(CollectionUtil.isBlank(name) || Workspace.getSupportedWorkspaces().contains(name));
      String selected = list.getSelectionModel().getSelectedItem();
      deleteButton.setDisable(selected == null || selected.equals(currentName()));
    });
  }

  /**
   * Returns the name of the workspace in use: the service's workspace when one is set, and
   * Workspace.current() otherwise.
   */
  private static String currentName()
  {
    return ServiceHome.getWorkspace() != null ? ServiceHome.getWorkspace().getName() : Workspace.current().getName();
  }

  private void refreshList() { list.getItems().setAll(Workspace.getSupportedWorkspaces()); }

  void create()
  {
    String name = CollectionUtil.trim(nameField.getText());
    if (CollectionUtil.isBlank(name) || Workspace.getSupportedWorkspaces().contains(name)) return;
    new Workspace(name).save();
    // The field is cleared only after saving, so the next updater pass sees a blank name and
    // disables Create.
    nameField.setText("");
    refreshList();
  }

  void delete()
  {
    String name = list.getSelectionModel().getSelectedItem();
    if (name == null || name.equals(currentName())) return;
    // Nothing is removed unless the user confirms a message that names the workspace. The
    // workspace's whole directory is then deleted.
    if (!confirm("TITLE_DELETE_WORKSPACE", localize("MSG_DELETE_WORKSPACE", name))) return;
    CollectionUtil.deleteDirectory(new Workspace(name).getDir());
    refreshList();
  }
}
