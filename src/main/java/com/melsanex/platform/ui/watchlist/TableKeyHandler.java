package com.melsanex.platform.ui.watchlist;

import app.ui.fonts.UIUtil;

import com.melsanex.platform.databean.WatchListDirectory;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

/** Keys of a watch list table: the delete key removes the selected tickers from the list. */
class TableKeyHandler implements EventHandler<KeyEvent> {
  private final WatchListPage page;

  TableKeyHandler(WatchListPage page) {
    this.page = page;
  }

  @Override
  public void handle(KeyEvent e) {
    if (!UIUtil.isDeleteKey(e)) return;
    List selected = new ArrayList(page.getSelectedTickers());
    if (selected.isEmpty()) return;
    e.consume();
    page.watchList.removeTickers(selected);
    WatchListDirectory.update(page.watchList);
  }
}
