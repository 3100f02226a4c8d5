package com.melsanex.platform.ui.watchlist;

import app.ui.fonts.UIUtil;

import com.melsanex.platform.databean.LiveTicker;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import task.Task;

/**
 * Refreshes a watch list page once, a little after it opened: every active ticker sends all its
 * properties again, so cells that were built before the first quotes arrived show them, and the
 * rows are sorted again by those values (a sort restored at the start was applied before them).
 */
class RefreshTask implements Task {
  private final WatchListPage page;

  RefreshTask(WatchListPage page) {
    this.page = page;
  }

  @Override
  public void execute() {
    if (page.destroyed) return;
    List tickers = new ArrayList(page.activeTickers);
    Platform.runLater(() -> {
      if (page.destroyed) return;
      for (Object ticker : tickers) if (ticker != null) ((LiveTicker)ticker).notifyAllProperties();
      UIUtil.sortTable(page.table);
      UIUtil.sortTable(page.treeTable);
    });
  }
}
