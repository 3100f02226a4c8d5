package com.melsanex.platform.ui.draw;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TickData;

/** Told of what happens to a chart's bar data: loads, new and updated bars, ticks. */
public interface DataModelListener
{
  void loadingStarted();
  void loadingEnd();
  void dataLoaded(int start, int end, boolean success);
  void loadingError(String title, String msg);
  void dataCleared();
  void onBarOpen(Bar bar);
  void onBarUpdate(Bar bar);
  void onBarClose(Bar bar);
  void onTick(TickData tick);
  void instrumentUpdated(MWInstrument instrument);
}
