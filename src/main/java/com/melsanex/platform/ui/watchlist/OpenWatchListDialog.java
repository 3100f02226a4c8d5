package com.melsanex.platform.ui.watchlist;

import app.window.BaseDialog;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;

import javafx.scene.control.ListView;

/**
 * Opens a saved watch list or quote sheet: the user picks one of the lists by name (a double click
 * picks it at once); after OK getSelectedWatchList is the one chosen.
 */
public class OpenWatchListDialog extends BaseDialog {
  private final ListView list;

  public OpenWatchListDialog() {
    super(false);
    setTitle(translate("TITLE_OPEN_WATCH_LIST"));
    setIcon(Icon.GRID);
    setMessage("MSG_OPEN_WATCH_LIST", 350);
    list = createList(350, 250, false);
    list.getItems().setAll(WatchListDirectory.getWatchLists());
    if (!list.getItems().isEmpty()) list.getSelectionModel().select(0);
    list.setOnMouseClicked(e -> {
      if (e.getClickCount() == 2 && getSelectedWatchList() != null) closeDialog(false);
    });
    setContent(list);
    setButtons(createOkButton(e -> closeDialog(false)), createCancelButton());
    setUpdater(() -> okButton.setDisable(getSelectedWatchList() == null));
    setInitialFocus(list);
  }

  /** The list chosen, null when there is none */
  public WatchList getSelectedWatchList() { return (WatchList)list.getSelectionModel().getSelectedItem(); }
}
