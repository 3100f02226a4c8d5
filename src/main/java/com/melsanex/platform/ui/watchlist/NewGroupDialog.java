package com.melsanex.platform.ui.watchlist;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.WatchList;

import javafx.scene.control.TextField;

/** Asks for the name of a new group of a quote sheet; a name the sheet already has is refused. */
class NewGroupDialog extends BaseDialog {
  private final TextField nameField;

  NewGroupDialog(WatchList watchList) {
    super(false);
    setTitle(translate("TITLE_NEW_GROUP"));
    setIcon(Icon.NEW_DOCUMENT);
    nameField = createTextField("", 250, true);
    setContent(createRow(createLabel("LBL_NAME"), nameField));
    setButtons(createOkButton(e -> closeDialog(false)), createCancelButton());
    setUpdater(() -> okButton.setDisable(CollectionUtil.isBlank(getName()) || watchList.getGroup(getName()) != null));
    setInitialFocus(nameField);
  }

  /** The trimmed name typed */
  public String getName() { return CollectionUtil.trim(nameField.getText()); }
}
