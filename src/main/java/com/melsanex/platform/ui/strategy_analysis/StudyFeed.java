package com.melsanex.platform.ui.strategy_analysis;

import app.selsarix.DataSeriesImpl;
import app.selsarix.StudyDefaults;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.ui.draw.SeriesPlayer;

import java.util.List;

/**
 * What the strategy of a back test computes from: the series of the bars played so far, the time
 * of the bar being played, and the signals it raises, which reach the strategy's order handling
 * while the test runs.
 */
class StudyFeed implements DataContext {
  private final DataSeriesImpl series;
  private final SeriesPlayer chart;
  private final Defaults defaults = new StudyDefaults();
  private BarPlayer tickEvent;

  StudyFeed(Study strategy, DataSeriesImpl series, SeriesPlayer chart) {
    this.series = series;
    this.chart = chart;
  }

  void setTickEvent(BarPlayer tickEvent) { this.tickEvent = tickEvent; }

  /** The last bar played, null before the first */
  Bar getCurrentBar() {
    List bars = series.getBars();
    return bars == null || bars.isEmpty() ? null : (Bar)bars.get(bars.size() - 1);
  }

  @Override
  public DataSeries getDataSeries() { return series; }

  @Override
  public DataSeries getDataSeries(BarSize barSize) {
    return barSize == null || barSize.equals(series.getBarSize()) ? series : null;
  }

  @Override
  public BarSize getChartBarSize() { return series.getBarSize(); }

  @Override
  public Instrument getInstrument() { return series.getInstrument(); }

  @Override
  public long getCurrentTime() { return tickEvent == null ? 0 : tickEvent.getCurrentTime(); }

  @Override
  public boolean isRTH() { return chart.isRthOnly(); }

  @Override
  public Defaults getDefaults() { return defaults; }

  /** A signal at the latest bar is handed to the strategy; signals on older bars are history */
  @Override
  public void signal(int index, Object signal, String message, Object value) {
    if (tickEvent != null && index == series.size() - 1) tickEvent.onSignal(signal);
  }

  void close() {
    tickEvent = null;
  }
}
