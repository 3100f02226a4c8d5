package com.melsanex.platform.ui.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.chart.ChartFrame;
import app.chart.ChartFx;

import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.ProgressListener;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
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

  @Test
  void aShutdownWithoutOfaOrTemplatesReadLeavesTheirFilesAsTheyWere() throws Exception
  {
    ChartFx.start();
    assertFalse(FeatureFlags.isOfaEnabled());
    JSONObject row = new JSONObject();
    for (String p : new String[] { "symbol", "accountID", "barSize", "longTrade", "entry", "entryPrice", "stopPrice", "riskPercent", "quantity", "openQuantity", "pnl" })
      row.put(p, p.equals("symbol") ? "ES" : "1");
    // A workspace of its own, whose history and templates no earlier save in this run has read
    Workspace was = Workspace.current();
    Workspace.setCurrent(new Workspace("ofa-history"));
    try {
      File f = new File(Workspace.findDir("ofa_history.json"), "ofa_history.json");
      String before = new JSONArray().put(row).toString();
      Files.write(f.toPath(), before.getBytes("UTF-8"));
      File templates = new File(Workspace.findDir("templates.json"), "templates.json");
      Files.write(templates.toPath(), "[{\"id\":7,\"name\":\"T94D\",\"data\":\"{}\"}]".getBytes("UTF-8"));
      ServiceHome.setSessionReady(true);
      Startup.saveConfig(new ProgressListener() { @Override public void onMessage(String msg, double progress) { } });
      ServiceHome.setSessionReady(false);
      assertEquals(before, new String(Files.readAllBytes(f.toPath()), "UTF-8"));
      assertEquals("T94D", new JSONArray(new String(Files.readAllBytes(templates.toPath()), "UTF-8")).getJSONObject(0).str("name"));
    }
    finally { Workspace.setCurrent(was); }
  }
}
