package com.melsanex.platform.ui.draw;

/** Run once a chart's data request has finished loading. */
public interface Callback2
{
  void loadingEnd();
}
