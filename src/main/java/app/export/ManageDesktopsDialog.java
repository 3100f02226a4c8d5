/*
 * Lists the saved desktops sorted by name and acts on the selected one. Selecting a desktop copies
 * its name into the field, and rename takes the normalized text of that field. The updater enables
 * the buttons only when they can act, and each change reloads the list from DesktopWindow.getAll.
 */
package app.export;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.ui.console.DesktopState;
import com.melsanex.platform.ui.console.DesktopWindow;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

/**
 * Manages the saved desktops: opens, renames (to the name typed in the field) or deletes the one
 * chosen in the list.
 */
class ManageDesktopsDialog extends BaseDialog {
  private final ListView desktopList;
  private final TextField nameField;

  ManageDesktopsDialog() {
    super(false);
    setTitle(translate("TITLE_MANAGE_DESKTOPS"));
    setIcon(Icon.MANAGE);
    desktopList = createListView(300, 250, false);
    nameField = createTextField("", 300, false);
    // When the selection is cleared, the field is emptied as well.
    desktopList.getSelectionModel().selectedItemProperty().addListener((ob, o, n) ->
        nameField.setText(n == null ? "" : ((DesktopState)n).getName()));

    // These actions assume a selection; the updater keeps the buttons disabled while there is
    // none.
    Button openButton = createButton("BTN_OPEN", e -> getSelected().open());
    Button renameButton = createButton("BTN_RENAME", e -> {
      getSelected().rename(CollectionUtil.normalize(nameField.getText()));
      refreshList();
    });
    Button deleteButton = createButton("BTN_DELETE", e -> {
      DesktopState state = getSelected();
      // Nothing is removed unless the user confirms.
      if (!confirm("TITLE_DELETE_DESKTOP", localize("MSG_DELETE_DESKTOP", state.getName()))) return;
      state.remove();
      refreshList();
    });
    refreshList();
    setContent(createVBox(desktopList, createRow(createLabel("LBL_NAME"), nameField)));
    setButtons(openButton, renameButton, deleteButton, createCloseButton());
    setUpdater(() -> {
      DesktopState state = getSelected();
      String name = CollectionUtil.normalize(nameField.getText());
      openButton.setDisable(state == null);
      deleteButton.setDisable(state == null);
      // A new name must be given and must not be taken by another desktop.
      renameButton.setDisable(state == null || CollectionUtil.isBlank(name) || DesktopWindow.find(name) != null);
    });
  }

  private DesktopState getSelected() {
    return (DesktopState)desktopList.getSelectionModel().getSelectedItem();
  }

  private void refreshList() {
    java.util.List list = DesktopWindow.getAll();
    // Sorts the list returned by getAll in place, ignoring case, before it replaces the list
    // view's items.
    list.sort((a, b) -> ((DesktopState)a).getName().compareToIgnoreCase(((DesktopState)b).getName()));
    desktopList.getItems().setAll(list);
  }
}
