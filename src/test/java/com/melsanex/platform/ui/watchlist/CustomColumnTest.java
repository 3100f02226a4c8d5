package com.melsanex.platform.ui.watchlist;

import static app.chart.ChartFx.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.columns.Column;
import app.license.License;
import app.selsarix.StudyFactory;

import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.CustomColumn;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TimedBar;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.console.dock.WatchListPanel;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A custom column of a watch list shows, for each ticker, the last value of its study over the ticker's bars. */
class CustomColumnTest
{
  @BeforeAll
  static void start() throws Exception
  {
    System.setProperty("melsanex.home", Files.createTempDirectory("columns").toString());
    Workspace.setCurrent(new Workspace("test"));
    try { Platform.startup(() -> {}); } catch (IllegalStateException e) { /* already running */ }
    Platform.setImplicitExit(false);
  }

  @Test
  void aCustomColumnShowsItsStudysLastValue() throws Exception
  {
    MWInstrument instr = new MWInstrument("CCOL", InstrumentType.STOCK, null, "USD");
    instr.setLocalDataOnly(true);
    instr = MWInstrument.create(instr);
    BarSize daily = BarSize.getBarSize(1440);
    List<Bar> bars = new ArrayList<>();
    for (int i = 1; i <= 25; i++) bars.add(new TimedBar(daily, 1704153600000L + (i - 1) * 86400000L, i + 1, i - 1, i, i, 1000, 0, 0, 0));
    ServiceHome.storeBars(instr, bars, true);

    // The column as its dialog defines it: a 20 bar simple moving average of the daily closes
    CustomColumn cc = fx(() -> {
      CustomColumn c = new CustomColumn("SMA 20");
      CustomColumnDialog d = new CustomColumnDialog(c);
      d.studyBox.setValue(StudyFactory.getStudyInfo("com.melsanex", "SMA"));
      d.barSizeBox.setValue(daily);
      d.getOkButton().fire();
      return c;
    });
    assertEquals(CustomColumn.findById(cc.getId()), cc);
    // as custom_columns.json keeps it for the next start
    CustomColumn saved = new CustomColumn(new JSONObject(cc.toJson()));
    assertEquals("SMA", saved.getStudy().getId());
    assertEquals(daily, saved.getStudy().getBarSize());
    assertEquals(20, saved.getStudy().getSettings().getInteger("period"));
    assertEquals("MA", saved.getValueKey());

    WatchList wl = new WatchList();
    wl.setName("Columns");
    LiveTicker ticker = LiveTicker.get(instr);
    wl.addTicker(0, ticker);
    // Custom columns come with a licence
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    License.setCurrent(lic);
    try {
      fx(() -> {
        TableView table = (TableView)new CustomToolsPage(wl).getCenter();
        for (Object c : table.getColumns())
          if (((Column)((TableColumn)c).getUserData()).getId().equals(cc.getId())) ((TableColumn)c).setVisible(true);
        return null;
      });
    }
    finally { License.setCurrent(null); }
    // the closes 6 to 25
    String expected = instr.formatValue(15.5);
    long until = System.currentTimeMillis() + 20000;
    while (!expected.equals(ticker.format(cc.getId())) && System.currentTimeMillis() < until) Thread.sleep(50);
    assertEquals(expected, ticker.format(cc.getId()));
  }

  @Test
  void aCustomColumnKeepsItsPlaceAfterARestartOfTheSettings() throws Exception
  {
    CustomColumn cc = new CustomColumn("Kept");
    CustomColumn.update(cc);
    WatchList wl = new WatchList();
    wl.setName("Restart");
    WatchListDirectory.register(wl);
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    License.setCurrent(lic);
    try {
      // The watch list's tab with the column shown first, as the quit saves it
      String saved = fx(() -> {
        WatchListPanel panel = new WatchListPanel(new CustomToolsPage(wl));
        List columns = ((TableView)panel.getPage().getCenter()).getColumns();
        TableColumn kept = column(panel, cc.getId());
        columns.remove(kept);
        columns.add(0, kept);
        kept.setVisible(true);
        return WatchListPanel.createFactory().serialize(panel);
      });
      CustomColumn.save();
      // The next start reads the custom columns and the list, then shows the tab again
      CustomColumn.read();
      WatchListDirectory.replace(new WatchList(new JSONObject(wl.toJson())));
      TableColumn first = fx(() -> (TableColumn)((TableView)((WatchListPanel)WatchListPanel.createFactory()
          .fromJson(new JSONObject(saved))).getPage().getCenter()).getColumns().get(0));
      assertEquals(cc.getId(), ((Column)first.getUserData()).getId());
      assertTrue(first.isVisible());
    }
    finally { License.setCurrent(null); }
  }

  static TableColumn column(WatchListPanel panel, String id)
  {
    for (Object c : ((TableView)panel.getPage().getCenter()).getColumns())
      if (((Column)((TableColumn)c).getUserData()).getId().equals(id)) return (TableColumn)c;
    return null;
  }
}
