/*
 * Checks the static directories that hold positions, watch lists, live tickers and trade history:
 * what they return after adds, removes and reloads, and which listeners they tell and in what
 * order. The directories outlive each test, so each test uses its own DT_ symbols and removes in
 * finally any listener it added. The watch list test also needs a current workspace to read and
 * write its file.
 */
package com.melsanex.platform.databean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.listeners.PositionListener;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.WatchListObserver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import org.junit.jupiter.api.Test;

class DirectoryTest
{
  @Test
  void positionsAreAddedFoundAndRemovedAndTheListenersTold()
  {
    List<String> calls = new ArrayList<>();
    PositionListener l = new PositionListener() {
      @Override public void addPosition(Position p) { calls.add("add " + p.getId()); }
      @Override public void updatePosition(Position p) { calls.add("update " + p.getId()); }
      @Override public void removePosition(Position p) { calls.add("remove " + p.getId()); }
    };
    MWInstrument cl = MWInstrument.create(new MWInstrument("DT_CL", InstrumentType.FUTURE, "NYMEX", "USD"));
    PositionDirectory.addListener(l);
    try {
      // A fill of 3 at 70 is what getPosition then reports for this instrument and account DA.
      Position p = new Position("DT1", "DA", null, LiveTicker.get(cl), true);
      p.fill(3, 70f);
      PositionDirectory.created(p);
      assertSame(p, PositionDirectory.find("DT1"));
      assertSame(p, PositionDirectory.findByInstrument(cl, "DA"));
      assertEquals(3f, PositionDirectory.getPosition(cl, new Account("DA")));

      // Each call tells the listener once, giving the add, update, remove order checked at the
      // end.
      PositionDirectory.updated(p);
      PositionDirectory.remove(p);
      assertNull(PositionDirectory.find("DT1"));
      // A second remove finds nothing and tells nobody.
      PositionDirectory.remove(p);
      assertEquals(List.of("add DT1", "update DT1", "remove DT1"), calls);
    }
    finally { PositionDirectory.removeListener(l); }
  }

  @Test
  void readingTheWatchListsAgainTellsTheObserversOfTheListTheyShow() throws Exception
  {
    // A workspace left by an earlier test is reused; otherwise one is made in a temporary home.
    if (Workspace.current() == null) {
      System.setProperty("melsanex.home", Files.createTempDirectory("lists").toString());
      Workspace.setCurrent(new Workspace("test"));
    }
    // The instrument must exist so the symbol written into the file resolves to a ticker on read.
    MWInstrument.create(new MWInstrument("DT_WL", InstrumentType.STOCK, null, "USD"));
    WatchList shown = new WatchList(new JSONObject("{\"name\":\"DT list\",\"tickers\":[]}"));
    WatchListDirectory.register(shown);
    List<WatchList> told = new ArrayList<>();
    // told records each list an observer is told about.
    WatchListObserver o = told::add;
    WatchListDirectory.addListener(o);
    try {
      // A restore writes the lists back, this one holding an instrument
      Path file = new File(Workspace.findDir("watchlists.json"), "watchlists.json").toPath();
      // The replace relies on the saved file holding the tickers straight after the name with no
      // space. If the saved text differs, nothing is replaced and the ticker check fails.
      Files.writeString(file, Files.readString(file).replace("\"DT list\",\"tickers\":[]", "\"DT list\",\"tickers\":[\"DT_WL\"]"));
      WatchListDirectory.read();
      // read updates the same WatchList object rather than replacing it, so an observer holding it
      // sees the new tickers.
      assertSame(shown, WatchListDirectory.get("DT list"));
      assertTrue(told.contains(shown));
      assertEquals("DT_WL", ((Ticker)shown.getTickers().get(0)).getSymbol());
    }
    finally { WatchListDirectory.removeListener(o); }
  }

  @Test
  void theLateReleaseOfADeletedTickerLeavesTheTickerNowServingItsInstrument() throws Exception
  {
    MWInstrument instr = new MWInstrument("DT_RELEASE", InstrumentType.STOCK, "NYSE", "USD");
    // The first ticker has a listener before it is deleted; the ticker get hands out afterwards
    // gets a listener of its own.
    LiveTicker.get(instr).addPropertyChangeListener(e -> {});
    LiveTicker.deleteTicker(instr);
    LiveTicker watched = LiveTicker.get(instr);
    watched.addPropertyChangeListener(e -> {});
    // The deleted ticker's release runs five seconds after its listeners went
    Thread.sleep(6000);
    assertSame(watched, LiveTicker.get(instr), "the quotes still reach the ticker the watch list shows");
  }

  /** A position opened and closed within one second, as FXCM's two rows of it ("id|open", "id|close") come. */
  @Test
  void sameSecondOpenAndCloseRowsListTheOpenFirst()
  {
    MWInstrument pair = new MWInstrument("DT_EUR/USD", InstrumentType.CASH, null, "USD");
    // Both rows share one timestamp to the millisecond, so sorting must order them by something
    // other than time.
    long time = 1765000000000L;
    TradeHistory open = TradeHistoryDirectory.register(pair, "7|open", "u", "DT1", null, "7", "1", time, null, OrderAction.BUY, 5000, 1.2f, 0, true, 0);
    TradeHistory close = TradeHistoryDirectory.register(pair, "7|close", "u", "DT1", null, "7", "2", time, null, OrderAction.SELL, 5000, 1.19999f, 0, false, -0.05);
    List<TradeHistory> rows = TradeHistoryDirectory.getByInstrument(pair);
    Collections.sort(rows);
    assertEquals(List.of(open, close), rows);
    assertEquals("OPEN", open.getType());
    // Buying 5000 and then selling 5000 leaves a position of 0.
    assertEquals(0, close.positionProperty().getValue(), "the close leaves no position");
  }
}
