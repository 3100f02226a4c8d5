package com.melsanex.platform.ui.strategy_analysis;

import app.config.StudyConfig;
import app.selsarix.DataSeriesImpl;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.sdk.common.Enums.StrategyState;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.ui.draw.SeriesPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the bars of a back test to its strategy. The bars the chart loaded before the start of the
 * test are history, in the series from the beginning; resume then plays the others one at a time:
 * the broker fills the waiting orders the bar reaches, the bar joins the series, and at its close
 * the strategy computes (its signals reach its order handling) and then acts on the bar.
 */
class BarPlayer {
  private final Study strategy;
  private final DataSeriesImpl series;
  private final BackTestBroker connection;
  private final List<Bar> toPlay = new ArrayList<>();
  private long currentTime;

  BarPlayer(Study strategy, StudyConfig model, SeriesPlayer chart, DataSeriesImpl series, StudyFeed feed, BackTestBroker connection) {
    this.strategy = strategy;
    this.series = series;
    this.connection = connection;
    long start = chart.getStartTime();
    List played = series.getBars();
    for (Object o : chart.getBars()) {
      Bar bar = (Bar)o;
      if (bar.getStartTime() < start) {
        played.add(bar);
        currentTime = bar.getEndTime();
      }
      else toPlay.add(bar);
    }
    series.setBars(played, series.getBarSize());
  }

  long getCurrentTime() { return currentTime; }

  /** Activates the strategy; it may stay inactive, then nothing is played */
  void start() {
    strategy.setState(StrategyState.ACTIVE);
    strategy.onActivate(connection);
  }

  void resume() {
    List played = series.getBars();
    for (Bar bar : toPlay) {
      if (strategy.getState() == StrategyState.INACTIVE) break;
      currentTime = bar.getStartTime();
      connection.onBarOpen(bar);
      played.add(bar);
      series.setBars(played, series.getBarSize());
      strategy.onBarOpen(connection);
      currentTime = bar.getEndTime();
      strategy.onBarClose(connection.getDataContext());
      strategy.onBarClose(connection);
    }
  }

  /** A signal raised while playing reaches the active strategy */
  void onSignal(Object signal) {
    if (strategy.getState() == StrategyState.ACTIVE) strategy.onSignal(connection, signal);
  }
}
