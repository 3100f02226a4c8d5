package com.melsanex.platform.ui.watchlist;

import app.ui.fonts.UIUtil;

import com.melsanex.platform.databean.GroupInfo;
import com.melsanex.platform.databean.WatchListDirectory;

import java.util.ArrayList;

import javafx.event.EventHandler;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyEvent;

/** Keys of a quote sheet: the delete key removes the selected tickers from their groups. */
class QuoteSheetKeyHandler implements EventHandler<KeyEvent> {
  private final WatchListPage page;

  QuoteSheetKeyHandler(WatchListPage page) {
    this.page = page;
  }

  @Override
  public void handle(KeyEvent e) {
    if (!UIUtil.isDeleteKey(e) || page.treeTable == null) return;
    boolean removed = false;
    for (TreeItem item : new ArrayList<TreeItem>(page.treeTable.getSelectionModel().getSelectedItems())) {
      // Group rows and the placeholder of an empty group are not tickers.
      if (item == null || !item.isLeaf() || item.getValue() == null || item.getParent() == null) continue;
      GroupInfo group = (GroupInfo)item.getParent().getValue();
      if (group != null) removed |= group.getTickers().remove(item.getValue());
    }
    if (!removed) return;
    e.consume();
    WatchListDirectory.update(page.watchList);
  }
}
