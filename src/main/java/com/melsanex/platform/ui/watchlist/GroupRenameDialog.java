/*
 * Changes the group's name in place and saves the whole watch list through
 * WatchListDirectory.update.
 */
package com.melsanex.platform.ui.watchlist;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.GroupInfo;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;

import javafx.scene.control.TextField;

/** Renames a group of a quote sheet and saves the sheet; a name the sheet already has is refused. */
class GroupRenameDialog extends BaseDialog {

  GroupRenameDialog(WatchList watchList, GroupInfo group) {
    super(false);
    setTitle(translate("TITLE_RENAME_GROUP"));
    setIcon(Icon.PENCIL);
    TextField nameField = createTextField(group.getName(), 250, true);
    setContent(createRow(createLabel("LBL_NAME"), nameField));
    setButtons(createOkButton(e -> {
      // The name is trimmed the same way as in the updater, so the stored name is the one that
      // passed the check.
      group.setName(CollectionUtil.trim(nameField.getText()));
      WatchListDirectory.update(watchList);
      closeDialog(false);
    }), createCancelButton());
    setUpdater(() -> {
      String name = CollectionUtil.trim(nameField.getText());
      // The group's own current name is found by getGroup too, so OK stays disabled until the name
      // is actually changed.
      okButton.setDisable(CollectionUtil.isBlank(name) || watchList.getGroup(name) != null);
    });
    setInitialFocus(nameField);
  }
}
