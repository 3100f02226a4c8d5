package com.melsanex.platform.ui.strategy_analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.config.StudyConfig;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.BackTestType;
import com.melsanex.platform.common.Enums.InstrumentType;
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
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.ProgressDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A back test plays the stored bars to the strategy and reports the fills and trades its rules imply. */
class StrategyBackTesterTest {
  static final long DAY = 86400000L, START = 1704153600000L; // 2 Jan 2024 00:00 UTC

  /** Goes long one unit at the close of an up bar when flat; sells it at the close of a down bar. */
  public static class UpDownStrategy extends Study {
    @Override
    public void initialize(Defaults defaults) {}

    @Override
    public void onBarClose(OrderContext ctx) {
      DataSeries series = ctx.getDataContext().getDataSeries();
      int i = series.size() - 1;
      if (ctx.getPositionAsFloat() == 0 && series.getClose(i) > series.getOpen(i)) ctx.buy(1);
      else if (ctx.getPositionAsFloat() > 0 && series.getClose(i) < series.getOpen(i)) ctx.sell(1);
    }
  }

  @BeforeAll
  static void start() throws Exception {
    System.setProperty("melsanex.home", Files.createTempDirectory("backtest").toString());
    Workspace.setCurrent(new Workspace("test"));
    CompletableFuture<Void> up = new CompletableFuture<>();
    try { Platform.startup(() -> up.complete(null)); }
    catch (IllegalStateException alreadyStarted) { up.complete(null); }
    Platform.setImplicitExit(false);
    up.get(10, TimeUnit.SECONDS);
  }

  @Test
  void backTestReportsTheFillsOfTheStrategy() throws Exception {
    MWInstrument instr = MWInstrument.create(new MWInstrument("BTEST", InstrumentType.STOCK, null, "USD"));
    float[][] ohlc = { {10, 11.5f, 9.5f, 11}, {11, 12.5f, 10.5f, 12}, {12, 12.5f, 11, 11.5f}, {11.5f, 12, 10.5f, 11},
        {11, 13.5f, 10.5f, 13}, {13, 14.5f, 12.5f, 14} };
    BarSize daily = BarSize.getBarSize(1440);
    List<Bar> bars = new ArrayList<>();
    for (int i = 0; i < ohlc.length; i++)
      bars.add(new TimedBar(daily, START + i * DAY, ohlc[i][1], ohlc[i][2], ohlc[i][0], ohlc[i][3], 1000, 0, 0, 0));
    ServiceHome.storeBars(instr, bars, true);

    List reports = new ArrayList();
    StrategyAnalysis analysis = new StrategyAnalysis(new UpDownStrategy(), new StudyConfig(), BackTestType.BACKTEST) {
      @Override
      public void setBackTestReports(List l) { reports.addAll(l); }
    };
    analysis.setDataSettings(new DataSettings(daily, BarData.PRICE, ReplayData.BAR, START, START + ohlc.length * DAY));
    analysis.getInstruments().add(instr);

    CompletableFuture<ProgressDialog> dialog = new CompletableFuture<>();
    Platform.runLater(() -> dialog.complete(new ProgressDialog()));
    new StrategyBackTester(analysis).run(dialog.get(10, TimeUnit.SECONDS));

    assertEquals(1, reports.size());
    List<Execution> fills = ((ExecutionReport)reports.get(0)).getExecutions();
    // Up bar 1: buy at its close; down bar 3: sell at its close; down bar 4: flat, nothing;
    // up bar 5: buy again, still open at the end.
    assertEquals(3, fills.size());
    assertFill(fills.get(0), OrderAction.BUY, 11, START + DAY);
    assertFill(fills.get(1), OrderAction.SELL, 11.5f, START + 3 * DAY);
    assertFill(fills.get(2), OrderAction.BUY, 13, START + 5 * DAY);
    // The round trip the report pairs from the first two fills; the last buy is still open.
    List<Trade> trades = ((ExecutionReport)reports.get(0)).getTrades();
    assertEquals(1, trades.size());
    assertEquals(0.5, trades.get(0).getPnl(), 1e-6);
    assertEquals(CollectionUtil.formatDateTime(START + DAY), trades.get(0).format("entryTime"));
    assertEquals(CollectionUtil.formatDateTime(START + 3 * DAY), trades.get(0).format("exitTime"));
  }

  private static void assertFill(Execution fill, OrderAction action, float price, long time) {
    assertEquals(action, fill.getAction());
    assertEquals(1f, fill.getQuantity());
    assertEquals(price, fill.getPrice());
    assertEquals(time, fill.getTime());
  }
}
