package com.melsanex.platform.ui.watchlist;

import static app.chart.ChartFx.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.columns.Column;
import app.columns.ColumnSetTest;
import app.config.StudyConfig;
import app.license.License;
import app.selsarix.StudyFactory;

import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.CustomColumn;
import com.melsanex.platform.databean.FormatRule;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TimedBar;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ConnectorTests;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.console.dock.WatchListPanel;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.paint.Color;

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
    MWInstrument instr = daily("CCOL", 1);
    BarSize daily = BarSize.getBarSize(1440);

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
        TableView table = (TableView)new WatchListPage(wl).getCenter();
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

  /** A stock of 25 daily bars, closing at first, first + 1... (their last 20 average first + 14.5), stored as imported. */
  static MWInstrument daily(String symbol, int first)
  {
    MWInstrument instr = new MWInstrument(symbol, InstrumentType.STOCK, null, "USD");
    instr.setLocalDataOnly(true);
    instr = MWInstrument.create(instr);
    List<Bar> bars = new ArrayList<>();
    for (int i = first; i < first + 25; i++) bars.add(new TimedBar(BarSize.getBarSize(1440), 1704153600000L + (i - first) * 86400000L, i + 1, i - 1, i, i, 1000, 0, 0, 0));
    ServiceHome.storeBars(instr, bars, true);
    return instr;
  }

  @Test
  void aCustomColumnsCellTakesItsRulesColours() throws Exception
  {
    // 20 day averages of 15.5 and 14.5, and the rule "above 15: light green, dark green text"
    LiveTicker high = LiveTicker.get(daily("CRULEH", 1)), low = LiveTicker.get(daily("CRULEL", 0));
    CustomColumn cc = greenAbove15("Rule");
    WatchListPanel panel = shown(cc, high, low);
    TableView table = (TableView)panel.getPage().getCenter();
    TableCell cell = fx(() -> ColumnSetTest.cellOf(table, table.getColumns().indexOf(column(panel, cc.getId())), 0));
    assertEquals(GREEN, cell.getStyle());
    fx(() -> { cell.getTableRow().updateIndex(1); cell.updateIndex(1); return null; });
    assertEquals("", cell.getStyle(), "the cell of a value no rule matches has none of its colours");
  }

  /** A column of the 20 day SMA with the rule "above 15: light green, dark green text". */
  static CustomColumn greenAbove15(String name)
  {
    CustomColumn cc = new CustomColumn(name);
    cc.getRules().add(new FormatRule(FormatRule.Comparison.ABOVE, 15, Color.LIGHTGREEN, Color.DARKGREEN));
    StudyConfig sma = StudyFactory.createConfig(StudyFactory.createStudy(StudyFactory.getStudyInfo("com.melsanex", "SMA")));
    sma.setBarSize(BarSize.getBarSize(1440));
    cc.setStudy(sma);
    cc.setValueKey("MA");
    CustomColumn.update(cc);
    return cc;
  }

  static final String GREEN = "-fx-background-color: rgb(144,238,144); -fx-text-fill: rgb(0,100,0);";

  /** The rule edited in the column's dialog (above 15 made below 15) colours the cells, and so it does after a restart. */
  @Test
  void aCustomColumnsCellFollowsAnEditedRuleAlsoAfterARestart() throws Exception
  {
    LiveTicker high = LiveTicker.get(daily("CEDITH", 1)), low = LiveTicker.get(daily("CEDITL", 0));
    CustomColumn cc = greenAbove15("Edited");
    WatchListPanel panel = shown(cc, high, low);
    assertEquals(GREEN, style(panel, cc.getId(), 0));
    fx(() -> {
      CustomColumnDialog d = new CustomColumnDialog(cc);
      ((ListView)d.getScene().getRoot().lookup(".list-view")).getItems().setAll(new FormatRule(FormatRule.Comparison.BELOW, 15, Color.LIGHTGREEN, Color.DARKGREEN));
      d.getOkButton().fire();
      return null;
    });
    assertEquals(List.of("", GREEN), List.of(style(panel, cc.getId(), 0), style(panel, cc.getId(), 1)));
    // the quit saves the columns; the next start reads them and shows them for its tickers
    CustomColumn.save();
    CustomColumn.read();
    WatchListPanel next = shown(CustomColumn.findById(cc.getId()), LiveTicker.get(daily("CNEXTH", 1)), LiveTicker.get(daily("CNEXTL", 0)));
    assertEquals(List.of("", GREEN), List.of(style(next, cc.getId(), 0), style(next, cc.getId(), 1)));
  }

  /** A list showing two custom columns is closed: its tickers leave both columns' properties. */
  @Test
  void aListShowingTwoCustomColumnsCloses() throws Exception
  {
    LiveTicker high = LiveTicker.get(daily("CTWOH", 1)), low = LiveTicker.get(daily("CTWOL", 0));
    CustomColumn first = greenAbove15("First"), second = greenAbove15("Second");
    WatchListPanel panel = shown(first, high, low);
    fx(() -> { column(panel, second.getId()).setVisible(true); return null; });
    ConnectorTests.waitFor("the second column's average", () -> high.format(second.getId()).equals("15.50"));
    fx(() -> { panel.getPage().destroy(); return null; });
    assertEquals(Arrays.asList(null, null), Arrays.asList(high.getProperty(first.getId()), high.getProperty(second.getId())));
  }

  /** A list of the tickers with the column shown (licensed), once their averages 15.50 and 14.50 are worked out. */
  static WatchListPanel shown(CustomColumn cc, LiveTicker high, LiveTicker low) throws Exception
  {
    WatchList wl = new WatchList();
    wl.addTicker(0, high);
    wl.addTicker(1, low);
    ConnectorTests.setLicence(Edition.CHARTS);
    WatchListPanel panel;
    try { panel = fx(() -> { WatchListPanel p = new WatchListPanel(new WatchListPage(wl)); column(p, cc.getId()).setVisible(true); return p; }); }
    finally { License.setCurrent(null); }
    ConnectorTests.waitFor("both averages", () -> high.format(cc.getId()).equals("15.50") && low.format(cc.getId()).equals("14.50"));
    return panel;
  }

  static String style(WatchListPanel panel, String id, int row) throws Exception
  {
    TableView table = (TableView)panel.getPage().getCenter();
    return fx(() -> ColumnSetTest.cellOf(table, table.getColumns().indexOf(column(panel, id)), row).getStyle());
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
        WatchListPanel panel = new WatchListPanel(new WatchListPage(wl));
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

  /** A list sorted by its symbols comes back so sorted after a restart. */
  @Test
  void aListsSortIsRestored() throws Exception
  {
    WatchList wl = new WatchList();
    wl.setName("Sorted");
    wl.addTicker(0, LiveTicker.get(daily("SORTZ", 1)));
    wl.addTicker(1, LiveTicker.get(daily("SORTA", 1)));
    WatchListDirectory.register(wl);
    String saved = fx(() -> {
      WatchListPanel panel = new WatchListPanel(new WatchListPage(wl));
      panel.getPage().setSort(true, "symbolDisplay", true);
      return WatchListPanel.createFactory().serialize(panel);
    });
    LiveTicker first = fx(() -> (LiveTicker)((TableView)((WatchListPanel)WatchListPanel.createFactory()
        .fromJson(new JSONObject(saved))).getPage().getCenter()).getItems().get(0));
    assertEquals("SORTA", first.getSymbol());
  }

  /** A list sorted by its last prices comes back so sorted once the quotes come after the start. */
  @Test
  void aListsSortByPriceIsRestoredOnceTheQuotesCome() throws Exception
  {
    WatchList wl = new WatchList();
    wl.setName("SortedByPrice");
    LiveTicker p30 = LiveTicker.get(daily("SORTP30", 1)), p10 = LiveTicker.get(daily("SORTP10", 1));
    wl.addTicker(0, p30);
    wl.addTicker(1, p10);
    WatchListDirectory.register(wl);
    String saved = fx(() -> {
      WatchListPanel panel = new WatchListPanel(new WatchListPage(wl));
      panel.getPage().setSort(true, LiveTicker.F_LAST_PRICE, true);
      return WatchListPanel.createFactory().serialize(panel);
    });
    TableView table = fx(() -> (TableView)((WatchListPanel)WatchListPanel.createFactory().fromJson(new JSONObject(saved))).getPage().getCenter());
    p30.setLastPrice(30f);
    p10.setLastPrice(10f);
    ConnectorTests.waitFor("the rows by their prices", () -> fx(() -> table.getItems().get(0)) == p10);
  }

  static TableColumn column(WatchListPanel panel, String id)
  {
    for (Object c : ((TableView)panel.getPage().getCenter()).getColumns())
      if (((Column)((TableColumn)c).getUserData()).getId().equals(id)) return (TableColumn)c;
    return null;
  }
}
