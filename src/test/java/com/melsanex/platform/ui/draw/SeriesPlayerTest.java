package com.melsanex.platform.ui.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.chart.ChartFx;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;

import java.util.List;

import org.junit.jupiter.api.Test;

class SeriesPlayerTest
{
  static final long DAY = 86400000L;

  /** A back test's load: the bars from its start to its end, and the strategy's minimum bars before the start as history. */
  @Test
  void loadFromAStartKeepsTheMinimumBarsBeforeIt() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    MWInstrument instr = ChartFx.store("HIST", daily, 10, 11, 12, 13, 14, 15, 16);
    SeriesPlayer player = new SeriesPlayer(instr);
    player.setBarSize(daily);
    List<Bar> bars = player.load(ChartFx.START + 3 * DAY, ChartFx.START + 5 * DAY, 2);
    assertEquals(5, bars.size());
    assertEquals(ChartFx.START + DAY, bars.get(0).getStartTime());
    assertEquals(ChartFx.START + 5 * DAY, bars.get(4).getStartTime());
    assertEquals(ChartFx.START + 3 * DAY, player.getStartTime());
    // Without a start, the count is of the last bars
    assertEquals(3, player.load(0, ChartFx.START + 6 * DAY, 3).size());
    assertEquals(ChartFx.START + 4 * DAY, player.getFirstBar().getStartTime());
  }
}
