/*
 * Shows the stored custom columns in a list beside add, edit and delete buttons. Each button
 * changes a column through CustomColumnDialog or CustomColumn and then reloads the whole list from
 * CustomColumn.getAll, so the list reflects the store after every action. Edit and delete work on
 * the selected column, and the updater disables them while nothing is selected.
 */
package com.melsanex.platform.ui.watchlist;

import app.window.BaseDialog;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.CustomColumn;

import javafx.scene.control.ListView;

/** Lists the custom watch list columns and adds, edits and deletes them. */
public class ColumnManagerDialog extends BaseDialog {
  private final ListView columnList;

  public ColumnManagerDialog() {
    super(false);
    setTitle(translate("TITLE_MANAGE_CUSTOM_COLUMNS"));
    setIcon(Icon.MANAGE);
    columnList = createListView(300, 250, false);
    refreshList();
    var addButton = createButton("BTN_ADD", e -> {
      // A new column starts with a translated default name; OK in the dialog stores it through
      // CustomColumn.update, and the list is reloaded whether or not it was stored.
      CustomColumnDialog dialog = new CustomColumnDialog(new CustomColumn(translate("LBL_NEW_COLUMN")));
      dialog.showAndWait();
      refreshList();
    });
    var editButton = createButton("BTN_EDIT", e -> {
      new CustomColumnDialog(getSelected()).showAndWait();
      refreshList();
    });
    var deleteButton = createButton("BTN_DELETE", e -> {
      CustomColumn column = getSelected();
      if (!confirm("TITLE_DELETE_CUSTOM_COLUMN", localize("MSG_DELETE_CUSTOM_COLUMN", column.getName()))) return;
      CustomColumn.delete(column);
      refreshList();
    });
    // A click reuses the edit button's action, but only when a column is selected, because the
    // edit dialog reads the selected column's name.
    setMouseClickHandler(columnList, e -> { if (getSelected() != null) editButton.fire(); });
    setContent(createRow(columnList, createVBox(addButton, editButton, deleteButton)));
    setButtons(createCloseButton());
    setUpdater(() -> {
      editButton.setDisable(getSelected() == null);
      deleteButton.setDisable(getSelected() == null);
    });
  }

  private CustomColumn getSelected() {
    return (CustomColumn)columnList.getSelectionModel().getSelectedItem();
  }

  private void refreshList() {
    columnList.getItems().setAll(CustomColumn.getAll());
  }
}
