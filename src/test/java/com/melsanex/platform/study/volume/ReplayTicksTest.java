/*
 * Checks against a live chart that replay gives each played tick to a study that takes ticks. Six
 * hourly bars are stored and opened, and replay is set to start at the fourth bar. A trade-count
 * study is then added and stepped one tick at a time. Chart and replay calls run inside
 * ChartFx.fx. Each waitFor on the series player holds the next step until loading has caught up.
 */
package com.melsanex.platform.study.volume;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.chart.ChartFrame;
import app.chart.ChartFx;
import app.chart.ReplayBar;
import app.selsarix.StudyFactory;
import app.selsarix.StudyWrapper;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.SeriesPlayer;

import org.junit.jupiter.api.Test;

/** During replay the studies of the chart that take ticks get each tick played. */
class ReplayTicksTest
{
  /**
   * One hour in milliseconds; it places the replay start three bars after ChartFx.START.
   */
  static final long HOUR = 3600000L;

  @Test
  void eachTickPlayedCountsInTheBarBeingPlayed() throws Exception
  {
    ChartFx.start();
    BarSize hourly = BarSize.getBarSize(60);
    MWInstrument instr = ChartFx.store("TICKS", hourly, 10, 11, 12, 13, 14, 15);
    ChartFrame frame = ChartFx.open(instr, hourly);
    ReplayBar replay = ChartFx.fx(() -> { frame.setReplayMode(true); return frame.getReplayController(); });
    SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
    // Replay is only configured once all six stored bars (closes 10 to 15) are loaded.
    ChartFx.waitFor(() -> sp.getLoadedBars() == 6);
    ChartFx.fx(() -> { replay.setStartTime(ChartFx.START + 3 * HOUR); replay.pressPower(); return null; });
    // After power is pressed the controller must be enabled again and the player must hold three
    // bars before the study is added.
    ChartFx.waitFor(() -> !replay.isDisable() && sp.getLoadedBars() == 3);

    // The trade count of each bar, on the chart
    Graph g = frame.getChart().getGraph().getMainGraph();
    // The study is created and added to the main graph on the FX thread; the wrapper is handed
    // back so its data series can be read after each step.
    StudyWrapper sw = ChartFx.fx(() -> {
      StudyWrapper w = StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "ID_TRADE_COUNT"), g, true);
      g.addFigure(w);
      return w;
    });
    // Play steps one tick: the bar played counts each
    for (int n = 1; n <= 4; n++) {
      // Each pass plays one tick. The last bar of the study's series must still start at START + 3
      // hours. Its TRADES value must equal the ticks played so far, e.g. 3 after the third pass.
      ChartFx.playTick(replay, sp);
      DataSeries s = sw.getDataContext().getDataSeries();
      assertEquals(ChartFx.START + 3 * HOUR, s.getStartTime(s.size() - 1));
      assertEquals(n, s.getDouble(s.size() - 1, VolumeStudyD.Values.TRADES, 0), "ticks played: " + n);
    }
  }
}
