package com.melsanex.platform.sdk.common;

/**
 * What a study computes from: its data series (the chart's, or another bar size's), the
 * instrument, the current time and the chart defaults, and where it raises its signals.
 */
public interface DataContext
{
  /** The series of the chart's instrument and bar size. */
  DataSeries getDataSeries();

  /** The chart instrument's series in the given bar size. */
  DataSeries getDataSeries(BarSize barSize);

  BarSize getChartBarSize();

  Instrument getInstrument();

  long getCurrentTime();

  /** Whether only regular trading hours are charted. */
  boolean isRTH();

  Defaults getDefaults();

  /** Raises a signal at the bar: the signal key, its message and the value it fired at. */
  void signal(int index, Object signal, String message, Object value);
}
