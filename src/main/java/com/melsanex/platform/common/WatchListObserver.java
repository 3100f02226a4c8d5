package com.melsanex.platform.common;

import com.melsanex.platform.databean.WatchList;

/**
 * A window or page told when a watch list changes (WatchListDirectory).
 */
public interface WatchListObserver
{
  void onWatchListChanged(WatchList watchList);
}
