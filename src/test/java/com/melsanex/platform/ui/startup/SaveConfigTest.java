package com.melsanex.platform.ui.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.chart.ChartFrame;
import app.chart.ChartFx;

import com.melsanex.platform.common.Messages;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.ProgressListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** File > Shutdown saves the configuration in a task off the JavaFX thread, with the windows still open. */
class SaveConfigTest
{
  @Test
  void shutdownWithAChartWindowOpenCompletesSaveConfig() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    ChartFrame frame = ChartFx.open(ChartFx.store("SHUT", daily, 10, 11), daily);
    List<String> steps = new CopyOnWriteArrayList<>();
    // As Console.quit runs it: the session is marked ready (so windows close without asking), then its task saves
    ServiceHome.setSessionReady(true);
    Startup.saveConfig(new ProgressListener() {
      @Override public void onMessage(String msg, double progress) { steps.add(msg); }
    });
    // The windows were closed and saving went on to its last step
    ServiceHome.setSessionReady(false);
    assertFalse(ChartFx.fx(frame::isShowing));
    assertEquals(Messages.get("MSG_CHECK_UPDATES"), steps.get(steps.size() - 1));
  }
}
