package com.melsanex.platform.ui.watchlist;

import static org.junit.jupiter.api.Assertions.*;

import app.columns.Column;
import app.ui.fonts.UIUtil;

import com.melsanex.platform.databean.WatchList;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NewWatchListTest
{
  @BeforeAll
  static void startFx()
  {
    try { Platform.startup(() -> {}); } catch (IllegalStateException e) { /* already running */ }
    Platform.setImplicitExit(false);
  }

  /** A new list, as the wizard makes it and the console shows it, has the quote columns of its instruments. */
  @Test
  void aNewWatchListShowsTheDefaultQuoteColumns()
  {
    WatchList wl=new WatchList();
    wl.setName("New");
    List<String> ids=new ArrayList<>();
    UIUtil.runAndWait(() -> { for (Object c : new CustomToolsPage(wl).getVisibleColumns()) ids.add(((Column)c).getId()); });
    assertTrue(ids.containsAll(List.of("symbolDisplay", "bidPrice", "askPrice", "lastPrice")), ids.toString());
  }
}
