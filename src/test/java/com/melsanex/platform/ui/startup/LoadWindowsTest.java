package com.melsanex.platform.ui.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import app.chart.ChartFrame;
import app.chart.ChartFx;

import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.console.Console;

import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * The windows open at quit (BarSizeUtil.saveWindows) come back at the next start
 * (Startup.loadWindows2): a chart window with its instrument, bar size and bars.
 */
class LoadWindowsTest
{
  @Test
  void aChartWindowOpenAtQuitComesBackWithItsInstrumentAndBars() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    MWInstrument instr = ChartFx.store("BACK", daily, 10, 11, 12);
    ChartFrame frame = ChartFx.open(instr, daily);
    List<Window> before = ChartFx.fx(() -> { BarSizeUtil.saveWindows(); return new ArrayList<>(Window.getWindows()); });
    ChartFx.close(frame);
    ChartFx.fx(() -> { Startup.loadWindows2(); return null; });
    List<Window> restored = ChartFx.fx(() -> { List<Window> l = new ArrayList<>(Window.getWindows()); l.removeAll(before); return l; });
    try
    {
      ChartFrame back = null;
      for (Window w : restored) if (w instanceof ChartFrame && instr.equals(((ChartFrame)w).getChart().getInstrument())) back = (ChartFrame)w;
      assertNotNull(back, "the chart window of BACK is restored");
      ChartFrame shown = back;
      ChartFx.waitFor(() -> shown.getChart().getGraph().getMainGraph().getBarModels() != null && shown.getChart().getGraph().getMainGraph().getBarModels().size() == 3);
      assertEquals(daily, back.getChart().getGraph().getBarSize());
    }
    finally
    {
      for (Window w : restored)
        if (w instanceof Console) ChartFx.fx(() -> { ((Console)w).closeWindow(); return null; });
        else ChartFx.close((Stage)w);
    }
  }
}
