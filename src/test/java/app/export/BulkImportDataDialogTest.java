package app.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.chart.ChartFrame;
import app.chart.ChartFx;
import app.config.AnalysisCache;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.CompositeGraph;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Importing a text file of daily bars stores its bars for the instrument it is named after. */
class BulkImportDataDialogTest {
  @TempDir Path dir;

  @BeforeAll
  static void start() throws Exception { Fx.start(); }

  @Test
  void storesTheBarsOfTheFileAndSkipsMalformedLines() throws Exception {
    MWInstrument instr = MWInstrument.create(new MWInstrument("BIMPT", InstrumentType.STOCK, null, "USD"));
    File file = dir.resolve("BIMPT.csv").toFile();
    Files.write(file.toPath(), List.of(
        "Date,Open,High,Low,Close,Volume",
        "20240102,10.5,11.0,10.0,10.75,1000",
        "2024-13-45,10.75,11.5,10.5,11.25,1500",   // no such date: skipped
        "20240103,0,0,0,0,0",                      // junk bar: skipped
        "20240104,11.25,12.0,11.0,11.5,1200"));

    importWith(() -> new BulkImportDataDialog(instr), file);

    List<Bar> bars = List.of();
    for (int i = 0; i < 100 && bars.size() < 2; i++) {
      bars = ServiceHome.getBars(new DataRequest(null, instr, 1440, true), 0, Long.MAX_VALUE);
      if (bars.size() < 2) Thread.sleep(100);
    }
    assertEquals(2, bars.size());
    SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
    day.setTimeZone(AppSettings.getTimeZone());
    assertEquals(day.parse("20240102").getTime(), bars.get(0).getStartTime());
    assertEquals(day.parse("20240104").getTime(), bars.get(1).getStartTime());
    Bar first = bars.get(0), last = bars.get(1);
    assertEquals(10.5f, first.getOpen());
    assertEquals(11.0f, first.getHigh());
    assertEquals(10.0f, first.getLow());
    assertEquals(10.75f, first.getClose());
    assertEquals(1000, (long)first.getVolume());
    assertEquals(11.5f, last.getClose());
    assertEquals(1440, last.getBarSizeValue());
  }

  /** A daily volume over 2^24 is the file's after the import and after the store is written and read back, as at a restart. */
  @Test
  void aVolumeOver2To24SurvivesTheImportAndTheStore() throws Exception {
    MWInstrument instr = MWInstrument.create(new MWInstrument("BIGVOL", InstrumentType.STOCK, null, "USD"));
    File file = dir.resolve("BIGVOL.csv").toFile();
    Files.write(file.toPath(), List.of("Date,Open,High,Low,Close,Volume", "20240102,10,11,9,10.5,3123456785"));
    importWith(() -> new BulkImportDataDialog(instr), file);
    DataRequest daily = new DataRequest(null, instr, 1440, true);
    for (int i = 0; i < 100 && ServiceHome.getBars(daily, 0, Long.MAX_VALUE).isEmpty(); i++) Thread.sleep(100);
    assertEquals(3123456785L, ((Bar)ServiceHome.getBars(daily, 0, Long.MAX_VALUE).get(0)).getVolume(), "imported");
    ServiceHome.saveCacheFiles();
    ServiceHome.loadCacheFiles();
    assertEquals(3123456785L, ((Bar)ServiceHome.getBars(daily, 0, Long.MAX_VALUE).get(0)).getVolume(), "stored and read back");
  }

  /** A chart opened before its bars are imported (it falls back to ticks) shows them at its chosen size. */
  @Test
  void aChartOpenedBeforeTheImportShowsTheBarsAtItsChosenSize() throws Exception {
    MWInstrument instr = MWInstrument.create(new MWInstrument("BEFORE", InstrumentType.STOCK, null, "USD"));
    BarSize daily = BarSize.getBarSize(1440);
    ChartFrame frame = ChartFx.fx(() -> new ChartFrame(AnalysisCache.get("Primary Analysis", instr), daily));
    ChartFx.fx(() -> { frame.show(); return null; });
    CompositeGraph graph = ChartFx.fx(() -> frame.getChart().getGraph());
    ChartFx.waitFor(() -> graph.getDataModel() != null);
    assertEquals(BarSize.getBarSize(BarSizeType.TICK, 10), ChartFx.fx(() -> graph.getSettings().getBarSize()), "no bars yet");
    File file = dir.resolve("BEFORE.csv").toFile();
    Files.write(file.toPath(), List.of("Date,Open,High,Low,Close,Volume", "20240102,10,11,9,10.5,100",
        "20240103,10.5,12,10,11.5,100", "20240104,11.5,12,11,11.75,100"));
    importInto(frame.getChart(), file);
    ChartFx.waitFor(() -> daily.equals(graph.getSettings().getBarSize()) && graph.getMainGraph().getBarModels().size() == 3);
    assertEquals(11.75f, ((Bar)graph.getMainGraph().getBarModels().get(2)).getClose());
    ChartFx.close(frame);
  }

  /** A chart that fell back from 1 minute to ticks before any data takes an import of another instrument's daily bars and shows them. */
  @Test
  void aChartOpenedBeforeAnyDataShowsTheImportOfAnotherInstrument() throws Exception {
    MWInstrument empty = MWInstrument.create(new MWInstrument("NODATA", InstrumentType.STOCK, null, "USD"));
    MWInstrument other = MWInstrument.create(new MWInstrument("OTHERDAILY", InstrumentType.STOCK, null, "USD"));
    other.setIntradayData(false); // as the import's confirmation makes an instrument of daily bars
    ChartFrame frame = ChartFx.fx(() -> new ChartFrame(AnalysisCache.get("Primary Analysis", empty), BarSize.getBarSize(1)));
    ChartFx.fx(() -> { frame.show(); return null; });
    CompositeGraph graph = ChartFx.fx(() -> frame.getChart().getGraph());
    ChartFx.waitFor(() -> graph.getDataModel() != null);
    assertEquals(BarSize.getBarSize(BarSizeType.TICK, 10), ChartFx.fx(() -> graph.getSettings().getBarSize()), "no bars yet");
    File file = dir.resolve("OTHERDAILY.csv").toFile();
    Files.write(file.toPath(), List.of("Date,Open,High,Low,Close,Volume", "20240102,10,11,9,10.5,100",
        "20240103,10.5,12,10,11.5,100", "20240104,11.5,12,11,11.75,100"));
    importInto(frame.getChart(), file);
    ChartFx.waitFor(() -> graph.getInstrument() == other && BarSize.getBarSize(1440).equals(graph.getSettings().getBarSize())
        && graph.getMainGraph().getBarModels().size() == 3);
    ChartFx.close(frame);
  }

  /** A 1-minute chart, or one at the new-chart dialog's 15 min, of an instrument defined before any data (Configure > Instruments) shows its daily import. */
  @ParameterizedTest
  @ValueSource(ints = { 1, 15 })
  void aDailyImportReachesADefinedInstrumentsChart(int minutes) throws Exception {
    MWInstrument instr = MWInstrument.create(new MWInstrument("DEFINED" + minutes, InstrumentType.STOCK, null, "USD"));
    ChartFrame frame = ChartFx.fx(() -> new ChartFrame(AnalysisCache.get("Primary Analysis", instr), BarSize.getBarSize(minutes)));
    ChartFx.fx(() -> { frame.show(); return null; });
    CompositeGraph graph = ChartFx.fx(() -> frame.getChart().getGraph());
    ChartFx.waitFor(() -> graph.getDataModel() != null);
    File file = dir.resolve("DEFINED" + minutes + ".csv").toFile();
    Files.write(file.toPath(), List.of("Date,Open,High,Low,Close,Volume", "20240102,10,11,9,10.5,100", "20240103,10.5,12,10,11.5,100"));
    importInto(frame.getChart(), file);
    ChartFx.waitFor(() -> BarSize.getBarSize(1440).equals(graph.getSettings().getBarSize()) && graph.getMainGraph().getBarModels() != null
        && graph.getMainGraph().getBarModels().size() == 2);
    ChartFx.close(frame);
  }

  @Test
  void aFileOfTwoSymbolsAtEachMinuteStoresOneMinuteBarsOfEach() throws Exception {
    MWInstrument a = MWInstrument.create(new MWInstrument("BIMPA", InstrumentType.STOCK, null, "USD"));
    MWInstrument b = MWInstrument.create(new MWInstrument("BIMPB", InstrumentType.STOCK, null, "USD"));
    File file = dir.resolve("minutes.csv").toFile();
    // The first two rows share a time
    Files.write(file.toPath(), List.of(
        "Symbol,Date,Time,Open,High,Low,Close,Volume",
        "BIMPA,20240304,09:30,50.00,50.25,49.75,50.10,100",
        "BIMPB,20240304,09:30,120.00,120.50,119.50,120.20,200",
        "BIMPA,20240304,09:31,50.10,50.30,50.00,50.20,110",
        "BIMPB,20240304,09:31,120.20,120.60,120.00,120.40,210",
        "BIMPA,20240304,09:32,50.20,50.40,50.10,50.30,120",
        "BIMPB,20240304,09:32,120.40,120.80,120.30,120.70,220"));

    importWith(() -> new BulkImportDataDialog(a), file);

    for (MWInstrument instr : List.of(a, b)) {
      List<Bar> bars = List.of();
      for (int i = 0; i < 100 && bars.size() < 3; i++) {
        bars = ServiceHome.getBars(new DataRequest(null, instr, 1, true), 0, Long.MAX_VALUE);
        if (bars.size() < 3) Thread.sleep(100);
      }
      assertEquals(3, bars.size(), instr.getSymbol());
      assertEquals(1, bars.get(2).getBarSizeValue());
      assertEquals(60000L, bars.get(1).getStartTime() - bars.get(0).getStartTime());
      assertEquals(instr == a ? 50.30f : 120.70f, bars.get(2).getClose());
    }
  }

  /** A file of two symbols, newest day first, one of them split 2 for 1: with adjust-splits (checked) its bars before the split are halved. */
  @Test
  void aFileOfTwoSymbolsIsAdjustedForSplits() throws Exception {
    MWInstrument a = MWInstrument.create(new MWInstrument("SPLITA", InstrumentType.STOCK, null, "USD"));
    MWInstrument.create(new MWInstrument("SPLITB", InstrumentType.STOCK, null, "USD"));
    File file = dir.resolve("split.csv").toFile();
    Files.write(file.toPath(), List.of("Symbol,Date,Open,High,Low,Close,Volume",
        "SPLITA,20240103,50,51,49,50.5,100", "SPLITB,20240103,20,21,19,20.5,100",
        "SPLITA,20240102,100,102,98,100,100", "SPLITB,20240102,20,21,19,20,100"));
    importAsync(a, file).get(30, TimeUnit.SECONDS);
    List<Bar> bars = ServiceHome.getBars(new DataRequest(null, a, 1440, true), 0, Long.MAX_VALUE);
    assertEquals(List.of(50f, 50.5f), bars.stream().map(Bar::getClose).toList());
  }

  /** A file of minutes with a symbol column, of an instrument of daily bars so far: it now has intraday data, as a file of its minutes gives it. */
  @Test
  void aSymbolFileOfMinutesGivesADailyInstrumentIntradayData() throws Exception {
    MWInstrument a = MWInstrument.create(new MWInstrument("MINSA", InstrumentType.STOCK, null, "USD"));
    a.setIntradayData(false); // as the import's confirmation makes an instrument of daily bars
    File file = dir.resolve("minsa.csv").toFile();
    Files.write(file.toPath(), List.of("Symbol,Date,Time,Open,High,Low,Close,Volume",
        "MINSA,20240304,09:30,50,51,49,50.5,100", "MINSA,20240304,09:31,50.5,52,50,51.5,100"));
    importAsync(a, file).get(30, TimeUnit.SECONDS);
    assertTrue(a.hasIntradayData());
  }

  /**
   * The watch list's Import Data (no chart) of a file of three symbols, the first defined, with the confirmation's create-all at the
   * second: each symbol's rows reach its own instrument, and one made of daily bars has no intraday data.
   */
  @Test
  void eachSymbolOfACreateAllImportReachesItsOwnInstrument() throws Exception {
    MWInstrument.create(new MWInstrument("CALLA", InstrumentType.STOCK, null, "USD"));
    File file = dir.resolve("three.csv").toFile();
    Files.write(file.toPath(), List.of("Symbol,Date,Open,High,Low,Close,Volume",
        "CALLA,20240102,10,11,9,10.5,100", "CALLA,20240103,10.5,12,10,11.5,100",
        "CALLB,20240102,50,51,49,50.5,100", "CALLB,20240103,50.5,52,50,51.5,100",
        "CALLC,20240102,90,91,89,90.5,100", "CALLC,20240103,90.5,92,90,91.5,100"));
    // The import waits on the confirmation of the second symbol
    CompletableFuture<Void> imported = CompletableFuture.runAsync(() -> {
      try { importWith(() -> new BulkImportDataDialog((MWInstrument)null), file); } catch (Exception e) { throw new CompletionException(e); }
    });
    press("BTN_AUTO_CREATE_INSTRUMENTS");
    press("BTN_YES");
    imported.get(30, TimeUnit.SECONDS);
    for (String symbol : List.of("CALLA", "CALLB", "CALLC")) {
      ChartFx.waitFor(() -> MWInstrument.get(symbol) != null);
      List<Bar> bars = List.of();
      for (int i = 0; i < 100 && bars.size() < 2; i++) {
        bars = ServiceHome.getBars(new DataRequest(null, MWInstrument.get(symbol), 1440, true), 0, Long.MAX_VALUE);
        if (bars.size() < 2) Thread.sleep(100);
      }
      assertEquals(2, bars.size(), symbol);
      assertEquals(symbol.equals("CALLA") ? 11.5f : symbol.equals("CALLB") ? 51.5f : 91.5f, bars.get(1).getClose(), symbol);
    }
    assertFalse(MWInstrument.get("CALLB").hasIntradayData());
  }


  /** A chart of an instrument of daily bars only with none stored settles at 1 day, opened and at a pick of 5 minutes, and says it has no bars. */
  @Test
  void aDailyOnlyChartWithNoBarsSettles() throws Exception {
    MWInstrument instr = MWInstrument.create(new MWInstrument("DAILYONLY", InstrumentType.STOCK, null, "USD"));
    instr.setIntradayData(false); // as the import's confirmation makes an instrument of daily bars
    BarSize daily = BarSize.getBarSize(1440);
    ChartFrame frame = ChartFx.fx(() -> new ChartFrame(AnalysisCache.get("Primary Analysis", instr), daily));
    ChartFx.fx(() -> { frame.show(); return null; });
    CompositeGraph graph = ChartFx.fx(() -> frame.getChart().getGraph());
    ChartFx.waitFor(() -> graph.getDataModel() != null);
    ChartFx.fx(() -> { graph.setBarSize(BarSize.getBarSize(5)); return null; });
    ChartFx.waitFor(() -> frame.getScene().getRoot().lookup(".popup-pane-title") != null);
    assertEquals("TITLE_NO_DATA", ChartFx.fx(() -> ((javafx.scene.control.Label)frame.getScene().getRoot().lookup(".popup-pane-title")).getText()));
    assertEquals(daily, ChartFx.fx(() -> graph.getSettings().getBarSize()));
    assertEquals(0, ChartFx.fx(() -> graph.getDataModel().getBars().size()));
    ChartFx.close(frame);
  }

  /** A MetaStock security that no instrument has yet: its confirmation shows the database's file, and the instrument defined there gets its bars. */
  @Test
  void aMetaStockSecurityNotYetListedIsConfirmedAndImported() throws Exception {
    CompletableFuture<BulkImportDataDialog> run = importAsync(null, metaStock(dir.resolve("msnew").toFile(), "MSNEW"));
    press(MetaStockRecordsDialog.class, "BTN_OK");
    press(ImportConfirmDialog.class, "BTN_OK");
    press(ImportConfirmDialog.class, "BTN_YES");
    press(InstrumentDialog.class, "BTN_OK");
    run.get(30, TimeUnit.SECONDS);
    assertEquals(1, ServiceHome.getBars(new DataRequest(null, MWInstrument.get("MSNEW"), 1440, true), 0, Long.MAX_VALUE).size());
  }

  /** A folder that holds no MetaStock database, then a file of daily bars: the warning on the folder leaves the file to import. */
  @Test
  void anInvalidMetaStockFolderLeavesTheNextFileToImport() throws Exception {
    MWInstrument instr = MWInstrument.create(new MWInstrument("AFTERBAD", InstrumentType.STOCK, null, "USD"));
    File file = dir.resolve("AFTERBAD.csv").toFile();
    Files.write(file.toPath(), List.of("Date,Open,High,Low,Close,Volume", "20240102,10,11,9,10.5,100"));
    CompletableFuture<BulkImportDataDialog> run = importAsync(instr, Files.createDirectories(dir.resolve("empty")).toFile(), file);
    press(Window.class, "OK");
    run.get(30, TimeUnit.SECONDS);
    assertEquals(1, ServiceHome.getBars(new DataRequest(null, instr, 1440, true), 0, Long.MAX_VALUE).size());
  }

  /** A MetaStock database whose securities are all skipped, then a file of daily bars: the file imports. */
  @Test
  void skippingAllOfAMetaStockDatabaseLeavesTheNextFileToImport() throws Exception {
    MWInstrument instr = MWInstrument.create(new MWInstrument("AFTERSKIP", InstrumentType.STOCK, null, "USD"));
    File file = dir.resolve("AFTERSKIP.csv").toFile();
    Files.write(file.toPath(), List.of("Date,Open,High,Low,Close,Volume", "20240102,10,11,9,10.5,100"));
    CompletableFuture<BulkImportDataDialog> run = importAsync(instr, metaStock(dir.resolve("ms").toFile(), "MSSKIPPED"), file);
    press(MetaStockRecordsDialog.class, "BTN_SKIP_ALL");
    run.get(30, TimeUnit.SECONDS);
    assertEquals(1, ServiceHome.getBars(new DataRequest(null, instr, 1440, true), 0, Long.MAX_VALUE).size());
  }

  /** A zipped MetaStock database imports the bars of its security. */
  @Test
  void aZippedMetaStockDatabaseImportsItsBars() throws Exception {
    MWInstrument instr = MWInstrument.create(new MWInstrument("MSZIPPED", InstrumentType.STOCK, null, "USD"));
    File db = metaStock(dir.resolve("mszip").toFile(), "MSZIPPED"), zip = dir.resolve("ms.zip").toFile();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (File f : db.listFiles()) { out.putNextEntry(new ZipEntry(f.getName())); out.write(Files.readAllBytes(f.toPath())); }
    }
    CompletableFuture<BulkImportDataDialog> run = importAsync(instr, zip);
    press(MetaStockRecordsDialog.class, "BTN_OK");
    run.get(30, TimeUnit.SECONDS);
    List<Bar> bars = ServiceHome.getBars(new DataRequest(null, instr, 1440, true), 0, Long.MAX_VALUE);
    assertEquals(1, bars.size());
    assertEquals(10.5f, bars.get(0).getClose());
  }

  /** After a zip that holds no MetaStock database, the dialog (left open by the warning) lists the zip, to import again. */
  @Test
  void aZipThatFailedStaysListedForTheNextImport() throws Exception {
    File zip = dir.resolve("notms.zip").toFile();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) { out.putNextEntry(new ZipEntry("readme.txt")); }
    CompletableFuture<BulkImportDataDialog> run = importAsync(null, zip);
    press(Window.class, "OK");
    BulkImportDataDialog dialog = run.get(30, TimeUnit.SECONDS);
    Field fileList = BulkImportDataDialog.class.getDeclaredField("fileList");
    fileList.setAccessible(true);
    assertEquals(List.of(zip.getPath()), Fx.run(() -> ((javafx.scene.control.ListView<?>)fileList.get(dialog)).getItems().stream().map(String::valueOf).toList()));
  }

  /** A MetaStock database of a security's daily bars, then a file of its later minutes: its daily bars go on to the minutes' day. */
  @Test
  void aFileOfMinutesAfterAMetaStockDatabaseGetsItsDailyBars() throws Exception {
    MWInstrument instr = MWInstrument.create(new MWInstrument("MINAFTERMS", InstrumentType.STOCK, null, "USD"));
    File file = dir.resolve("MINAFTERMS.csv").toFile();
    Files.write(file.toPath(), List.of("Date,Time,Open,High,Low,Close,Volume", "20240304,09:30,50,51,49,50.5,100", "20240304,09:31,50.5,52,50,51.5,100"));
    CompletableFuture<BulkImportDataDialog> run = importAsync(instr, metaStock(dir.resolve("msdaily").toFile(), "MINAFTERMS"), file);
    press(MetaStockRecordsDialog.class, "BTN_OK");
    run.get(30, TimeUnit.SECONDS);
    List<Bar> days = ServiceHome.getBars(new DataRequest(null, instr, 1440, true), 0, Long.MAX_VALUE);
    assertEquals(List.of(10.5f, 51.5f), days.stream().map(Bar::getClose).toList());
  }

  /** A MetaStock database in the folder: the security of the symbol with one daily bar, 2 Jan 2024 (O 10, H 11, L 9, C 10.5, V 100). */
  static File metaStock(File folder, String symbol) throws Exception {
    folder.mkdirs();
    byte[] master = new byte[106];
    master[53] = 1; master[57] = 6; master[86] = 'D'; // file F1.DAT, 6 fields, daily
    System.arraycopy(symbol.getBytes(StandardCharsets.ISO_8859_1), 0, master, 89, symbol.length());
    Files.write(new File(folder, "MASTER").toPath(), master);
    ByteBuffer dat = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
    dat.position(24); // after the header record
    for (float f : new float[] { 1240102, 10, 11, 9, 10.5f, 100 }) { // Microsoft Binary Format
      int bits = Float.floatToIntBits(f);
      dat.putInt((bits & 0x7fffff) | (bits >>> 31 << 23) | ((bits >>> 23 & 0xff) + 2) << 24);
    }
    Files.write(new File(folder, "F1.DAT").toPath(), dat.array());
    return folder;
  }

  /** The files imported on a task by a dialog without a chart, which waits on the windows it shows */
  static CompletableFuture<BulkImportDataDialog> importAsync(MWInstrument instr, File... files) {
    return CompletableFuture.supplyAsync(() -> {
      try { return importWith(() -> new BulkImportDataDialog(instr), files); } catch (Exception e) { throw new CompletionException(e); }
    });
  }

  /** Presses the button of that text of the import's confirmation once it shows (without waiting, as it may ask a question of its own). */
  static void press(String text) throws Exception { press(ImportConfirmDialog.class, text); }

  /** Presses the button of that text of a window of that class once it shows */
  static void press(Class<?> of, String text) throws Exception {
    Button[] button = new Button[1];
    ChartFx.waitFor(() -> {
      for (Window w : Window.getWindows())
        if (of.isInstance(w)) for (Node n : w.getScene().getRoot().lookupAll(".button")) if (text.equals(((Button)n).getText()) && n.isVisible()) button[0] = (Button)n;
      return button[0] != null;
    });
    Platform.runLater(button[0]::fire);
  }

  /** File > Import Data of the file from the chart's window. */
  static void importInto(app.chart.Chart chart, File file) throws Exception {
    importWith(() -> new BulkImportDataDialog(chart), file);
  }

  /** The files added to the import dialog made (on the FX thread), and its Import button pressed. */
  static BulkImportDataDialog importWith(java.util.concurrent.Callable<BulkImportDataDialog> dialogOf, File... files) throws Exception {
    return Fx.run(() -> {
      BulkImportDataDialog dialog = dialogOf.call();
      Method addFiles = BulkImportDataDialog.class.getDeclaredMethod("addFiles", List.class);
      addFiles.setAccessible(true);
      addFiles.invoke(dialog, List.of(files));
      Field importButton = BulkImportDataDialog.class.getDeclaredField("importButton");
      importButton.setAccessible(true);
      ((Button)importButton.get(dialog)).fire();
      return dialog;
    });
  }
}
