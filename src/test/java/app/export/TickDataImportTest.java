package app.export;

import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartFrame;
import app.chart.ChartFx;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.SeriesPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;

/** Ticks imported for an instrument make its minute charts. */
class TickDataImportTest
{
  @Test
  void importedTicksMakeOneAndFifteenMinuteBars() throws Exception
  {
    ChartFx.start();
    MWInstrument instr = MWInstrument.create(new MWInstrument("TICKS", InstrumentType.STOCK, null, "USD"));
    // 2 Jan 2024 from 10:00:00 UTC, a tick every 20 seconds for 30 minutes: 10, 10.01, 10.02...
    StringBuilder lines = new StringBuilder("time,price,ask,bid,volume\n");
    for (int i = 0; i < 90; i++)
      lines.append(String.format("20240102 10%02d%02d,%.2f,0,0,%d%n", i / 3, i % 3 * 20, 10 + i * 0.01, 100));
    importTicks(instr, lines);
    BarSize one = BarSize.getBarSize(1), fifteen = BarSize.getBarSize(15);
    List ones = bars(ChartFx.open(instr, one));
    assertEquals(30, ones.size());
    Bar first = (Bar)ones.get(0);
    assertEquals(10f, first.getOpen(), 1e-4);
    assertEquals(10.02f, first.getClose(), 1e-4);
    assertEquals(300, first.getVolume(), 1e-4);
    List fifteens = bars(ChartFx.open(instr, fifteen));
    assertEquals(2, fifteens.size());
    assertEquals(10.44f, ((Bar)fifteens.get(0)).getClose(), 1e-4);
    assertEquals(10.45f, ((Bar)fifteens.get(1)).getOpen(), 1e-4);
    // A 2-minute size chosen in the chart window is kept (it fell back to 10 ticks) and shows 15 bars
    ChartFrame frame = ChartFx.open(instr, one);
    ChartFx.fx(() -> { frame.getChart().getGraph().setBarSize(BarSize.getBarSize(2)); return null; });
    assertEquals(BarSize.getBarSize(2), ChartFx.fx(() -> frame.getChart().getGraph().getSettings().getBarSize()));
    ChartFx.waitFor(() -> frame.getChart().getGraph().getMainGraph().getBarModels().size() == 15);
    // The quit writes the store with the workspace's data; the next start reads it again
    ServiceHome.saveCacheFiles();
    ServiceHome.clearCache(instr);
    ServiceHome.loadCacheFiles();
    assertEquals(30, bars(ChartFx.open(instr, one)).size());
  }

  /** Six ticks of a stock with daily bars only: its 1-tick chart stays at 1 tick and shows them, a bar each. */
  @Test
  void importedTicksOnATickChart() throws Exception
  {
    ChartFx.start();
    MWInstrument instr = ChartFx.store("DAILYTICKS", BarSize.getBarSize(1440), 10, 11, 12);
    instr.setIntradayData(false); // as the import of its daily bars leaves it
    StringBuilder lines = new StringBuilder();
    for (int i = 0; i < 6; i++) lines.append(String.format("20240105 1000%02d,%.2f,0,0,%d%n", i, 12 + i * 0.25, 10 * (i + 1)));
    importTicks(instr, lines);
    BarSize tick = BarSize.getBarSize(BarSizeType.TICK, 1);
    ChartFrame frame = ChartFx.open(instr, tick);
    CompositeGraph graph = frame.getChart().getGraph();
    ChartFx.waitFor(() -> !graph.getMainGraph().getBarModels().isEmpty() || !tick.equals(graph.getSettings().getBarSize()));
    assertEquals(tick, ChartFx.fx(() -> graph.getSettings().getBarSize()));
    List six = bars(frame);
    assertEquals(6, six.size());
    for (int i = 0; i < 6; i++) {
      assertEquals(12 + i * 0.25f, ((Bar)six.get(i)).getClose(), 1e-4);
      assertEquals(10 * (i + 1), ((Bar)six.get(i)).getVolume(), 1e-4);
    }
  }

  /**
   * Ten imported ticks on a 4-range and a 4-Renko chart, in cents from 10.00: 0 2 4 5 3 8 9 1 -1 -9. Range bars of at most
   * 4 cents: 0-4, 5 3, 8 9, 1 -1, -9. Renko bricks of 4 cents, from 0: up to 4 (at 4), up to 8 (at 8), down to 0 (at -1), and
   * at -9 down to -4 and -8. Then live trades: -13 stays in the last range bar and lays a brick down to -12, -14 opens a range bar.
   */
  @Test
  void importedTicksMakeRangeBarsAndRenkoBricksThatTakeLiveTrades() throws Exception
  {
    ChartFx.start();
    MWInstrument instr = MWInstrument.create(new MWInstrument("RNGRENKO", InstrumentType.STOCK, null, "USD"));
    int[] cents = { 0, 2, 4, 5, 3, 8, 9, 1, -1, -9 };
    StringBuilder lines = new StringBuilder();
    for (int i = 0; i < cents.length; i++) lines.append(String.format("20240105 1000%02d,%.2f,0,0,%d%n", i * 5, 10 + cents[i] / 100.0, 10 + i));
    importTicks(instr, lines);
    SeriesPlayer range = ChartFx.open(instr, BarSize.getBarSize(BarSizeType.RANGE, 4)).getChart().getGraph().getDataModel();
    SeriesPlayer renko = ChartFx.open(instr, BarSize.getBarSize(BarSizeType.RENKO, 4)).getChart().getGraph().getDataModel();
    ChartFx.waitFor(() -> range.isDataReady() && range.hasData() && renko.isDataReady() && renko.hasData());
    assertEquals("[10.0 10.04 10.0 10.04, 10.05 10.05 10.03 10.03, 10.08 10.09 10.08 10.09, 10.01 10.01 9.99 9.99, 9.91 9.91 9.91 9.91]", ohlc(range));
    assertEquals("[10.0 10.04 10.0 10.04, 10.04 10.08 10.04 10.08, 10.04 10.04 10.0 10.0, 10.0 10.0 9.96 9.96, 9.96 9.96 9.92 9.92]", ohlc(renko));
    assertEquals(10 + 11 + 12, renko.getFirstBar().getVolume(), "the trades up to the one that laid it");
    LiveTicker ticker = LiveTicker.get(instr);
    ChartFx.fx(() -> { ticker.recordTick(TickFactory.create(9.87f, 5, System.currentTimeMillis())); return null; });
    assertEquals(5, range.getLoadedBars());
    assertEquals(9.87f, range.getLastBar().getLow());
    assertEquals("9.92 9.92 9.88 9.88", ohlc(renko).substring(ohlc(renko).lastIndexOf(", ") + 2, ohlc(renko).length() - 1));
    ChartFx.fx(() -> { ticker.recordTick(TickFactory.create(9.86f, 5, System.currentTimeMillis())); return null; });
    assertEquals(6, range.getLoadedBars());
    assertEquals(7, renko.getLoadedBars(), "the bricks and the bar of the trade since the last");
  }

  static String ohlc(SeriesPlayer player) throws Exception
  {
    List<String> l = new java.util.ArrayList<>();
    for (Bar b : ChartFx.fx(player::getBarList)) l.add(b.getOpen() + " " + b.getHigh() + " " + b.getLow() + " " + b.getClose());
    return l.toString();
  }

  /** The ticks of the lines imported for the instrument through the dialog, in UTC. */
  static void importTicks(MWInstrument instr, CharSequence lines) throws Exception
  {
    File file = Files.createTempFile("ticks", ".csv").toFile();
    Files.write(file.toPath(), lines.toString().getBytes());
    ChartFx.fx(() -> {
      TickDataImportDialog d = new TickDataImportDialog(instr);
      ((ListView)d.getScene().getRoot().lookup(".list-view")).getItems().add(file);
      ((app.window.TimeZoneCombo)d.getScene().getRoot().lookup(".combo-box")).setValue("UTC");
      d.getOkButton().fire();
      return null;
    });
  }

  static List bars(ChartFrame frame) throws Exception
  {
    return ChartFx.fx(() -> frame.getChart().getGraph().getMainGraph().getBarModels());
  }
}
