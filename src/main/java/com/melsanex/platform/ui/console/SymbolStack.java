/*
 * Hands out watch lists and instruments in turn from two lists given at construction, each with
 * its own cursor that wraps to the start after passing the end. Both getters log a warning and
 * return null when their list is null or empty.
 */
package com.melsanex.platform.ui.console;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.WatchList;

import app.license.AppSettings;

import java.util.List;

public class SymbolStack {
  private List symbols;
  private List watchLists;

  public SymbolStack(List symbols, List watchLists) {
    this.symbols = symbols;
    this.watchLists = watchLists;
    AppSettings.getId();
    AppSettings.getCypher();
  }

  public WatchList getNextWatchList() {
    if (CollectionUtil.isEmpty(watchLists)) {
      CollectionUtil.log.warning("SymbolStack::getNextWatchList() no watch lists available");
      return null;
    }
    if (watchListIndex >= watchLists.size()) watchListIndex = 0;
    return (WatchList) watchLists.get(watchListIndex++);
  }

  public MWInstrument getNextInstrument() {
    if (CollectionUtil.isEmpty(symbols)) {
      CollectionUtil.log.warning("SymbolStack::getNextInstrument() no symbols available");
      return null;
    }
    if (symbolIndex >= symbols.size()) symbolIndex = 0;
    MWInstrument i = MWInstrument.get((String) symbols.get(symbolIndex++));
    // Unknown symbols are skipped by reading on toward the end without wrapping. Example: for A,
    // B, C with the cursor at B and B unknown, C is returned and the cursor ends at 3, so the next
    // call restarts at A. If every remaining symbol is unknown the result is null.
    while (i == null && symbolIndex < symbols.size()) {
      String sym = (String) symbols.get(symbolIndex++);
      i = MWInstrument.get(sym);
      if (i == null) {
        CollectionUtil.log.severe("DockableChartFactory::getNextInstrument() instrument not found: " + sym);
      }
    }
    return i;
  }

  private int symbolIndex = 0;
  private int watchListIndex = 0;

}
