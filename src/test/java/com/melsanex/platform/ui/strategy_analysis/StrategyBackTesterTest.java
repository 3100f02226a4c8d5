/*
 * Each test stores daily bars for an instrument under its own symbol in a temporary home, builds a
 * StrategyAnalysis, and runs StrategyBackTester on it with a ProgressDialog created on the JavaFX
 * thread. The fills, trades and reports the analysis then holds are compared with values worked
 * out by hand from the bar table. UpDownStrategy's rule makes those fills predictable from the
 * opens and closes; StopCancelStrategy exercises order cancelling. Other tests save analyses and
 * read them back, and drive the licensed optimizer panel's list, trade table, reload and export
 * buttons. start() must run first: it sets the home directory and the current workspace and brings
 * up JavaFX.
 */
package com.melsanex.platform.ui.strategy_analysis;

import static app.chart.ChartFx.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.config.StudyConfig;
import app.export.ExecutionReportDialog;
import app.license.License;
import app.selsarix.StudyFactory;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.BackTestType;
import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.Module;
import com.melsanex.platform.common.Enums.ReplayData;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.DataSettings;
import com.melsanex.platform.databean.ExecutionReport;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.StrategyAnalysis;
import com.melsanex.platform.databean.TimedBar;
import com.melsanex.platform.databean.Trade;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.OrderAction;
import com.melsanex.platform.sdk.order_mgmt.Execution;
import com.melsanex.platform.sdk.order_mgmt.OrderContext;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.ProgressDialog;
import com.melsanex.platform.ui.console.dock.OptimizerPanel;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A back test plays the stored bars to the strategy and reports the fills and trades its rules imply. */
class StrategyBackTesterTest {
  /**
   * DAY is one day in milliseconds; bar i starts at START + i * DAY, and a fill at a bar's close
   * is stamped one DAY after that bar's start.
   */
  static final long DAY = 86400000L, START = 1704153600000L; // 2 Jan 2024 00:00 UTC

  /** Goes long its "qty" (one unit without it) at the close of an up bar when flat; sells it at the close of a down bar. */
  @StudyHeader(namespace = "test", id = "UPDOWN", name = "Up Down", strategy = true)
  public static class UpDownStrategy extends Study {
    @Override
    public void initialize(Defaults defaults) {
      // Declares the "qty" setting that onBarClose reads and that the optimize tests vary.
      createSD().addTab("t").addGroup("g").addRow(new com.melsanex.platform.sdk.common.desc.IntegerDescriptor("qty", "qty", 1, 1, 9, 1));
    }

    @Override
    public void onBarClose(OrderContext ctx) {
      DataSeries series = ctx.getDataContext().getDataSeries();
      // The last index is the bar that has just closed.
      int i = series.size() - 1;
      int qty = getSettings().getInteger("qty", 1);
      // A bar whose close equals its open does nothing, so flat bars neither buy nor sell.
      if (ctx.getPositionAsFloat() == 0 && series.getClose(i) > series.getOpen(i)) ctx.buy(qty);
      else if (ctx.getPositionAsFloat() > 0 && series.getClose(i) < series.getOpen(i)) ctx.sell(qty);
    }
  }

  @BeforeAll
  static void start() throws Exception {
    // A fresh temporary home keeps stored bars and saved analyses from earlier runs out of these
    // tests.
    System.setProperty("melsanex.home", Files.createTempDirectory("backtest").toString());
    Workspace.setCurrent(new Workspace("test"));
    CompletableFuture<Void> up = new CompletableFuture<>();
    // Platform.startup throws IllegalStateException when JavaFX already runs, for example started
    // by another test class; the future is then completed directly.
    try { Platform.startup(() -> up.complete(null)); }
    catch (IllegalStateException alreadyStarted) { up.complete(null); }
    // Without this, closing the last window would shut JavaFX down for the remaining tests.
    Platform.setImplicitExit(false);
    up.get(10, TimeUnit.SECONDS);
  }

  /**
   * Each row is open, high, low, close. The closes 11, 12, 11.5, 11, 13, 14 make bars 0, 1, 4 and
   * 5 up bars and bars 2 and 3 down bars.
   */
  static final float[][] OHLC = { {10, 11.5f, 9.5f, 11}, {11, 12.5f, 10.5f, 12}, {12, 12.5f, 11, 11.5f}, {11.5f, 12, 10.5f, 11},
      {11, 13.5f, 10.5f, 13}, {13, 14.5f, 12.5f, 14} };

  static MWInstrument instrument(String symbol) throws Exception { return instrument(symbol, OHLC); }

  /**
   * Registers a stock under the given symbol and stores one daily bar per row, each with volume
   * 1000. The row's values are passed in the order high, low, open, close.
   */
  static MWInstrument instrument(String symbol, float[][] OHLC) throws Exception {
    MWInstrument instr = MWInstrument.create(new MWInstrument(symbol, InstrumentType.STOCK, null, "USD"));
    BarSize daily = BarSize.getBarSize(1440);
    List<Bar> bars = new ArrayList<>();
    for (int i = 0; i < OHLC.length; i++)
      bars.add(new TimedBar(daily, START + i * DAY, OHLC[i][1], OHLC[i][2], OHLC[i][0], OHLC[i][3], 1000, 0, 0, 0));
    ServiceHome.storeBars(instr, bars, true);
    return instr;
  }

  @Test
  void backTestReportsTheFillsOfTheStrategy() throws Exception {
    MWInstrument instr = instrument("BTEST");
    float[][] ohlc = OHLC;
    BarSize daily = BarSize.getBarSize(1440);

    List reports = new ArrayList();
    // The override captures the list the tester hands over, so the test sees exactly what one run
    // reported.
    StrategyAnalysis analysis = new StrategyAnalysis(new UpDownStrategy(), new StudyConfig(), BackTestType.BACKTEST) {
      @Override
      public void setBackTestReports(List l) { reports.addAll(l); }
    };
    // The range START to START + 6 * DAY covers all six bars.
    analysis.setDataSettings(new DataSettings(daily, BarData.PRICE, ReplayData.BAR, START, START + ohlc.length * DAY));
    analysis.getInstruments().add(instr);

    CompletableFuture<ProgressDialog> dialog = new CompletableFuture<>();
    // The dialog is built on the JavaFX thread and handed back through the future; run itself
    // blocks the test thread until the test ends.
    Platform.runLater(() -> dialog.complete(new ProgressDialog()));
    new StrategyBackTester(analysis).run(dialog.get(10, TimeUnit.SECONDS));

    assertEquals(1, reports.size());
    List<Execution> fills = ((ExecutionReport)reports.get(0)).getExecutions();
    // Up bar 1: buy at its close; down bar 3: sell at its close; down bar 4: flat, nothing;
    // up bar 5: buy again, still open at the end.
    assertEquals(3, fills.size());
    // Bar 0 opens at START and closes at START + DAY, so its close of 11 is the first buy.
    assertFill(fills.get(0), OrderAction.BUY, 11, START + DAY);
    assertFill(fills.get(1), OrderAction.SELL, 11.5f, START + 3 * DAY);
    assertFill(fills.get(2), OrderAction.BUY, 13, START + 5 * DAY);
    // The round trip the report pairs from the first two fills; the last buy is still open.
    List<Trade> trades = ((ExecutionReport)reports.get(0)).getTrades();
    assertEquals(1, trades.size());
    // The PnL is the sell at 11.5 minus the buy at 11, for one unit.
    assertEquals(0.5, trades.get(0).getPnl(), 1e-6);
    assertEquals(CollectionUtil.formatDateTime(START + DAY), trades.get(0).format("entryTime"));
    assertEquals(CollectionUtil.formatDateTime(START + 3 * DAY), trades.get(0).format("exitTime"));
    // Held over bars 1 and 2 (lows 10.5 and 11, highs 12.5) from 11 to 11.5: worst -0.5, best 1.5, 1 given back from the best
    assertEquals(List.of("-0.50", "1.50", "1.00", "2"), List.of("MAEPnl", "MFEPnl", "ETDPnl", "bars").stream().map(trades.get(0)::format).toList());
  }

  /** A bar that starts at the test's end is not in the test: the up bar there buys nothing. */
  @Test
  void aBackTestEndsBeforeTheBarThatStartsAtItsEnd() throws Exception {
    StrategyAnalysis analysis = new StrategyAnalysis(new UpDownStrategy(), new StudyConfig(), BackTestType.BACKTEST);
    // The end START + 4 * DAY keeps bars 0 to 3. The up bar 4 starting there is dropped, leaving
    // the buy on bar 0 and the sell on bar 2.
    analysis.setDataSettings(new DataSettings(BarSize.getBarSize(1440), BarData.PRICE, ReplayData.BAR, START, START + 4 * DAY));
    analysis.getInstruments().add(instrument("BEND"));
    new StrategyBackTester(analysis).run(fx(ProgressDialog::new));
    assertEquals(2, analysis.getBackTestReports().get(0).getExecutions().size());
  }

  /**
   * A saved analysis opens again at the start; its back test from the optimizer panel (which the
   * licence's strategy module gates) shows its trades and exports its execution report.
   */
  @Test
  void aSavedAnalysisIsBackTestedFromTheOptimizerPanelAndItsReportExported() throws Exception {
    MWInstrument instr = instrument("BSAVE");
    // Registering the class lets StudyInfo be found by the header's namespace "test" and id
    // "UPDOWN", which the saved file needs in order to recreate the strategy.
    StudyFactory.registerStudy(UpDownStrategy.class);
    BarSize daily = BarSize.getBarSize(1440);
    StudyConfig model = new StudyConfig(StudyFactory.getStudyInfo("test", "UPDOWN"));
    StrategyAnalysis saved = new StrategyAnalysis(new UpDownStrategy(), model, BackTestType.BACKTEST);
    saved.setName("updown");
    saved.setDataSettings(new DataSettings(daily, BarData.PRICE, ReplayData.BAR, START, START + OHLC.length * DAY));
    saved.getInstruments().add(instr);
    saved.save();

    // Reloading replaces the in-memory list with what was written, so the assertions check the
    // file, not the object saved.
    StrategyAnalysis.load();
    assertEquals(1, StrategyAnalysis.getAll().size());
    StrategyAnalysis analysis = StrategyAnalysis.getAll().get(0);
    assertEquals("updown", analysis.getName());
    assertEquals(List.of(instr), analysis.getInstruments());
    assertEquals(START + OHLC.length * DAY, analysis.getDataSettings().getEndDate());
    assertEquals(UpDownStrategy.class, analysis.getStrategy().getClass());
    // Nothing read back counts as modified.
    assertEquals(List.of(), StrategyAnalysis.getModified());

    License.setCurrent(null);
    // With no licence the factory yields no panel, which shows that the strategy module is checked
    // when the panel is created.
    assertNull(OptimizerPanel.createFactory().fromJson(new JSONObject()), "no optimizer without the strategy module");
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    lic.addModule(Module.STRATEGY);
    License.setCurrent(lic);
    OptimizerPanel panel;
    try { panel = fx(() -> (OptimizerPanel)OptimizerPanel.createFactory().fromJson(new JSONObject())); }
    finally { License.setCurrent(null); }

    ProgressDialog progress = fx(ProgressDialog::new);
    new StrategyBackTester(analysis).run(progress);
    // The centre split holds the list of analyses first and the table of the selected analysis's
    // trades second.
    List<javafx.scene.Node> parts = ((SplitPane)((BorderPane)panel.getContent()).getCenter()).getItems();
    TableView trades = fx(() -> {
      ((ListView)parts.get(0)).getSelectionModel().select(analysis);
      return (TableView)parts.get(1);
    });
    // One trade: the round trip from bar 0 to bar 2. The buy on bar 4 is still open at the end.
    assertEquals(1, trades.getItems().size());

    File dir = Files.createTempDirectory("report").toFile();
    // The export dialog is pointed at this fresh folder, so exactly the one report file is found
    // there.
    AppSettings.setLastDirectory(dir);
    fx(() -> {
      ((Button)((HBox)((BorderPane)panel.getNode()).getTop()).getChildren().get(2)).fire();
      // A copy of the window list is walked because firing OK may close a dialog while the loop
      // runs.
      for (Window w : new ArrayList<>(Window.getWindows())) if (w instanceof ExecutionReportDialog) ((ExecutionReportDialog)w).getOkButton().fire();
      return null;
    });
    File[] written = dir.listFiles((d, n) -> n.startsWith("updown") && n.endsWith(".xls"));
    assertEquals(1, written.length);
    try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(written[0]))) {
      Sheet tradeSheet = wb.getSheet("LBL_TRADES");
      // getLastRowNum is zero-based, so 1 means rows 0 and 1.
      assertEquals(1, tradeSheet.getLastRowNum(), "a header and the one trade");
      assertEquals("BSAVE", tradeSheet.getRow(1).getCell(1).getStringCellValue());
    }
  }

  /** A report that can't be written, its folder gone since the dialog opened, keeps the export dialog open. */
  @Test
  void aFailedReportExportKeepsItsDialogOpen() throws Exception {
    StudyFactory.registerStudy(UpDownStrategy.class);
    StrategyAnalysis a = new StrategyAnalysis(new UpDownStrategy(), new StudyConfig(StudyFactory.getStudyInfo("test", "UPDOWN")), BackTestType.BACKTEST);
    a.setDataSettings(new DataSettings(BarSize.getBarSize(1440), BarData.PRICE, ReplayData.BAR, START, START + DAY));
    ExecutionReport report = new ExecutionReport(a, BackTestType.BACKTEST, null, 0, START, START + DAY, null, List.of(), List.of());
    File dir = Files.createTempDirectory("gone").toFile();
    AppSettings.setLastDirectory(dir);
    ExecutionReportDialog dialog = fx(() -> new ExecutionReportDialog(report, "gone"));
    // The folder is deleted after the dialog was built on it, so writing on OK fails.
    assertTrue(dir.delete());
    assertTrue(fx(() -> {
      dialog.show();
      dialog.getOkButton().fire();
      // Still showing, with panes present, is how the test sees the dialog kept open with its
      // error.
      return dialog.isShowing() && dialog.hasPanes();
    }), "the dialog stays open and shows the error");
    fx(() -> { dialog.close(); return null; });
  }

  /** Reload on the optimizer panel lists an analysis file put in the workspace's folder after the start. */
  @Test
  void reloadListsAnAnalysisFilePutInTheFolder() throws Exception {
    StudyFactory.registerStudy(UpDownStrategy.class);
    StrategyAnalysis a = new StrategyAnalysis(new UpDownStrategy(), new StudyConfig(StudyFactory.getStudyInfo("test", "UPDOWN")), BackTestType.BACKTEST);
    a.setName("fresh");
    a.save();
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    lic.addModule(Module.STRATEGY);
    License.setCurrent(lic);
    OptimizerPanel panel;
    try { panel = fx(() -> (OptimizerPanel)OptimizerPanel.createFactory().fromJson(new JSONObject())); }
    finally { License.setCurrent(null); }
    // Saved analyses live as <name>.json in a strategy_analysis folder under the directory
    // Workspace.findDir returns.
    File dir = new File(Workspace.findDir("strategy_analysis"), "strategy_analysis"), put = new File(dir, "put.json");
    try {
      // The copy differs from fresh.json only in its quoted name, so it is written as an analysis
      // named "put" that the panel has not read yet.
      Files.writeString(put.toPath(), Files.readString(new File(dir, "fresh.json").toPath()).replace("\"fresh\"", "\"put\""));
      ListView list = (ListView)((SplitPane)((BorderPane)panel.getContent()).getCenter()).getItems().get(0);
      List names = fx(() -> {
        ((Button)((HBox)((BorderPane)panel.getNode()).getTop()).getChildren().get(1)).fire();
        return new ArrayList<>(list.getItems()).stream().map(String::valueOf).toList();
      });
      assertTrue(names.contains("put"), names.toString());
    }
    finally {
      // Removing both files and reloading leaves the shared list of analyses without them for
      // later tests.
      put.delete();
      new File(dir, "fresh.json").delete();
      StrategyAnalysis.load();
    }
  }

  /** An optimize analysis saved and read back keeps its parameter ranges, its search and its metric. */
  @Test
  void anOptimizeAnalysisReadBackKeepsItsParameterRanges() throws Exception {
    StudyFactory.registerStudy(UpDownStrategy.class);
    StrategyAnalysis a = new StrategyAnalysis(new UpDownStrategy(), new StudyConfig(StudyFactory.getStudyInfo("test", "UPDOWN")), BackTestType.OPTIMIZE);
    a.setName("ranges");
    OptimizeSettings o = new OptimizeSettings();
    // The names period, factor and method are not settings of UpDownStrategy; this test only
    // checks that they are written and read back.
    o.setParameters(new ArrayList<>(List.of(new com.melsanex.common.NameValuePair("period", new IntegerRange(10, 20, 5)),
        new com.melsanex.common.NameValuePair("factor", new DoubleRange(1, 2, 0.5)),
        new com.melsanex.common.NameValuePair("method", List.of(com.melsanex.platform.sdk.common.Enums.MAMethod.SMA, com.melsanex.platform.sdk.common.Enums.MAMethod.EMA)))));
    o.setOptimizer(com.melsanex.platform.common.Enums.Optimizer.GENETIC);
    o.setMetric(com.melsanex.platform.common.Enums.OptimizeMetric.DRAWDOWN);
    a.setOptimizeSettings(o);
    a.save();
    try {
      StrategyAnalysis.load();
      OptimizeSettings read = StrategyAnalysis.getAll().stream().filter(x -> "ranges".equals(x.getName())).findFirst().get().getOptimizeSettings();
      List<com.melsanex.common.NameValuePair> params = read.getParameters();
      assertEquals(List.of("period", "factor", "method"), params.stream().map(com.melsanex.common.NameValuePair::getName).toList());
      // A range from 10 to 20 in steps of 5 expands to 10, 15, 20; the double range from 1 to 2 in
      // steps of 0.5 expands to 1.0, 1.5, 2.0.
      assertEquals(List.of(10, 15, 20), ((IntegerRange)params.get(0).getValue()).getValues());
      assertEquals(List.of(1.0, 1.5, 2.0), ((DoubleRange)params.get(1).getValue()).getValues());
      assertEquals(List.of(com.melsanex.platform.sdk.common.Enums.MAMethod.SMA, com.melsanex.platform.sdk.common.Enums.MAMethod.EMA), params.get(2).getValue());
      assertEquals(com.melsanex.platform.common.Enums.Optimizer.GENETIC, read.getOptimizer());
      assertEquals(com.melsanex.platform.common.Enums.OptimizeMetric.DRAWDOWN, read.getMetric());
    }
    finally {
      new File(new File(Workspace.findDir("strategy_analysis"), "strategy_analysis"), "ranges.json").delete();
      StrategyAnalysis.load();
    }
  }

  /** Each report lists the values its run used; a walk-forward period runs with the best of its optimization. */
  @Test
  void aReportListsItsRunsParametersWalkForwardsBest() throws Exception {
    // Twice (days 0-5, the optimization, and 6-11, the walk): an up bar, a lower close (a loss of 1 a unit), still bars
    float[][] ohlc = new float[12][];
    // Bars 0 and 6 go 10 to 11 (buy at 11), bars 1 and 7 go 11 to 10 (sell at 10), and the rest
    // are flat, so each half has one trade losing qty.
    for (int i = 0; i < 12; i++) ohlc[i] = i % 6 == 0 ? new float[] {10, 11, 10, 11} : i % 6 == 1 ? new float[] {11, 11, 10, 10} : new float[] {10, 10, 10, 10};
    StudyFactory.registerStudy(UpDownStrategy.class);
    StudyConfig model = new StudyConfig(StudyFactory.getStudyInfo("test", "UPDOWN"));
    model.initialize();
    StrategyAnalysis analysis = new StrategyAnalysis(new UpDownStrategy(), model, BackTestType.WALKFORWARD);
    DataSettings data = new DataSettings(BarSize.getBarSize(1440), BarData.PRICE, ReplayData.BAR, START, START + 12 * DAY);
    // Six bars of optimization followed by six of walk, matching the two halves of the table.
    data.setWalkForward(6, 6, false);
    analysis.setDataSettings(data);
    analysis.setOptimizeSettings(new OptimizeSettings());
    // Trying qty 1, 2 and 3 gives losses of 1, 2 and 3, so qty 1 is best.
    analysis.getOptimizeSettings().getParameters().add(new com.melsanex.common.NameValuePair("qty", new IntegerRange(1, 3, 1)));
    analysis.getInstruments().add(instrument("BWALK", ohlc));
    new StrategyBackTester(analysis).run(fx(ProgressDialog::new));
    // The least loss is 1 a trade, the optimizer's first try, not its last (3)
    assertEquals("qty=1", analysis.getOptimizeReports().get(0).getParameters());
    ExecutionReport walk = analysis.getWalkForwardReports().get(0);
    assertEquals("qty=1", walk.getParameters());
    // The walk's buy and sell each fill one unit, the best qty.
    assertEquals(List.of(1f, 1f), walk.getExecutions().stream().map(Execution::getQuantity).toList());
  }

  /** An optimization leaves the analysis's own settings as they were, not at the last value it tried */
  @Test
  void anOptimizationLeavesTheAnalysisSettings() throws Exception {
    StudyFactory.registerStudy(UpDownStrategy.class);
    StudyConfig model = new StudyConfig(StudyFactory.getStudyInfo("test", "UPDOWN"));
    model.initialize();
    // The model's own qty of 2 lies inside the tried range 1 to 3, so the check below would fail
    // if the last try, 3, were left behind.
    model.getSettings().setInteger("qty", 2);
    StrategyAnalysis analysis = new StrategyAnalysis(new UpDownStrategy(), model, BackTestType.OPTIMIZE);
    analysis.setDataSettings(new DataSettings(BarSize.getBarSize(1440), BarData.PRICE, ReplayData.BAR, START, START + OHLC.length * DAY));
    analysis.setOptimizeSettings(new OptimizeSettings());
    analysis.getOptimizeSettings().getParameters().add(new com.melsanex.common.NameValuePair("qty", new IntegerRange(1, 3, 1)));
    analysis.getInstruments().add(instrument("BOPT"));
    new StrategyBackTester(analysis).run(fx(ProgressDialog::new));
    // One report per tried value: 1, 2 and 3.
    assertEquals(3, analysis.getOptimizeReports().size());
    assertEquals(2, analysis.getModel().getSettings().getInteger("qty"));
  }

  /** A cross on the first bar of the tested range trades: the bars before the start that the strategy needs give the bar before it its averages. */
  @Test
  void aCrossOnTheRangesFirstBarTrades() throws Exception {
    float[][] ohlc = { {10, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {10, 14, 10, 14}, {14, 14, 14, 14} };
    StudyConfig model = new StudyConfig(StudyFactory.getStudyInfo("com.melsanex", "ID_STRATEGY_A"));
    model.initialize();
    model.getSettings().setInteger("period", 2);
    model.getSettings().setInteger("period2", 3);
    StrategyAnalysis analysis = new StrategyAnalysis(StudyFactory.createStudy(model.getStudyInfo()), model, BackTestType.BACKTEST);
    // The range covers only bars 4 and 5, while bars 0 to 3 still feed the averages.
    analysis.setDataSettings(new DataSettings(BarSize.getBarSize(1440), BarData.PRICE, ReplayData.BAR, START + 4 * DAY, START + 6 * DAY));
    analysis.getInstruments().add(instrument("BFIRST", ohlc));
    new StrategyBackTester(analysis).run(fx(ProgressDialog::new));
    // The averages of 2 and 3 closes, 10 and 10 on the bar before, are 12 and 11.33 on the first: a buy at its close
    List<Execution> fills = analysis.getBackTestReports().get(0).getExecutions();
    // On bar 5 the averages are 14 and about 12.67, already crossed, so no second fill follows.
    assertEquals(1, fills.size());
    assertFill(fills.get(0), OrderAction.BUY, 14, START + 5 * DAY);
  }

  /** Places a buy stop at 14 on its first bar and cancels what waits on the next with ctx.cancelOrders() */
  public static class StopCancelStrategy extends Study {
    /**
     * Per instance, so a new strategy object submits on its first close and cancels on every later
     * one.
     */
    boolean placed;
    @Override
    public void initialize(Defaults defaults) {}

    @Override
    public void onBarClose(OrderContext ctx) {
      if (placed) ctx.cancelOrders();
      else ctx.submitOrders(ctx.createStopOrder(null, OrderAction.BUY, com.melsanex.platform.sdk.common.Enums.TIF.DAY, 1, 14));
      placed = true;
    }
  }

  /** The strategy's cancelOrders() cancels its waiting stop: the last bar, which reaches 14, fills nothing. */
  @Test
  void cancelOrdersCancelsAWaitingStop() throws Exception {
    StrategyAnalysis analysis = new StrategyAnalysis(new StopCancelStrategy(), new StudyConfig(), BackTestType.BACKTEST);
    analysis.setDataSettings(new DataSettings(BarSize.getBarSize(1440), BarData.PRICE, ReplayData.BAR, START, START + OHLC.length * DAY));
    analysis.getInstruments().add(instrument("BCANCEL"));
    new StrategyBackTester(analysis).run(fx(ProgressDialog::new));
    assertEquals(List.of(), analysis.getBackTestReports().get(0).getExecutions());
  }

  /**
   * Quantity 1 is checked because every caller runs the default qty; the price is compared as an
   * exact float.
   */
  private static void assertFill(Execution fill, OrderAction action, float price, long time) {
    assertEquals(action, fill.getAction());
    assertEquals(1f, fill.getQuantity());
    assertEquals(price, fill.getPrice());
    assertEquals(time, fill.getTime());
  }
}
