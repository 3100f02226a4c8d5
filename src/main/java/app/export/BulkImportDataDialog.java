/*
 * Collects text and MetaStock data files into a list, then imports them on a background task and
 * stores the bars for each instrument. Text and CSV files are parsed into bars and pooled per
 * instrument and bar size in pendingBars until every file has been read, then stored in one pass
 * by commitPendingBars. MetaStock databases are read by MetaStockReader, which calls onDataParsed
 * once per security, and those bars are stored at once through commitBars. Both paths create or
 * confirm missing instruments, adjust stock bars for splits and store coarser resampled series.
 * Per-run state in the fields (pending bars, imported instruments, error and zip flags, the
 * current database's bar sizes) is reset by importFiles and shared by these methods, so they rely
 * on running inside one importFiles call, after which the charts and tickers of the imported
 * instruments are refreshed.
 */
package app.export;

import app.window.BaseDialog;
import app.window.TimeZoneCombo;
import app.chart.Chart;
import app.ui.fonts.UIUtil;
import app.util.Holder;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.Bar2;
import com.melsanex.platform.databean.TimedBar;
import app.metastock.DataParseCallback;
import app.metastock.MetaStockReader;
import app.metastock.MetaStockRecord;
import app.metastock.ParsedInstrument;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.MWException;
import com.melsanex.common.Tasks;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.Exchange;
import com.melsanex.platform.databean.ImportFormat;
import com.melsanex.platform.databean.ImportInfo;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.DataFileEntry;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.ProgressDialog;
import com.melsanex.platform.ui.draw.CompositeGraph;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import static com.melsanex.common.Util.*;

/**
 * Implements DataParseCallback because importMetastock2 passes this dialog to
 * MetaStockReader.importRecords, which hands each parsed security's bars back to onDataParsed.
 */
public class BulkImportDataDialog extends BaseDialog implements DataParseCallback {
  private ListView fileList;
  private CheckBox adjustSplitsBox, replaceExistingBox, autoCreateBox;
  private CheckBox monitorFileBox;
  private TimeZoneCombo timeZoneCombo;
  private TradingHoursPanel tradingHoursCombo;
  private Button removeButton, importButton;
  private ExchangePanel exchangeCombo;
  private MenuButton addButton;
  /**
   * instrumentGroups caches one BarGroup per instrument and bar size under a string key, so the
   * same group object is the pendingBars key for every file in a run; importFiles does not clear
   * it. pendingBars keeps insertion order, so groups are committed in the order they were first
   * filled.
   */
  private Map instrumentGroups = new HashMap(), pendingBars = new LinkedHashMap(), rthByInstrument = new HashMap();
  private Chart chartContext;
  private MWInstrument fallbackInstrument;
  private ProgressDialog progressDialog;
  /**
   * Both are set anew for each MetaStock database: importResult holds the info of the last
   * security stored, and autoCreateFlag says whether missing instruments are created without
   * asking; onDataParsed reads and updates both.
   */
  private Holder importResult = new Holder<>(), autoCreateFlag = new Holder<>();
  /**
   * Set by a failed file or an invalid MetaStock database; a true value keeps the dialog open
   * after the import.
   */
  private boolean hadError = false;
  /**
   * Bar sizes read from the current MetaStock database; commitBars does not resample to any size
   * listed here, and commitPendingBars empties it before storing text-file bars.
   */
  private List barSizes = new ArrayList();
  /**
   * True while the entry being imported is a zip; the import paths then register no
   * file-monitoring listener, since the extracted copy is deleted afterwards.
   */
  private boolean fromZipSource = false;
  /**
   * Each instrument stored in this run, added once; used afterwards to reload charts and notify
   * tickers.
   */
  private List importedInstruments = new ArrayList();

  /**
   * Opens with no chart, so getTargetInstrument falls back to this instrument for text files that
   * name no symbol.
   */
  public BulkImportDataDialog(MWInstrument instrument) {
    this((Chart)null);
    fallbackInstrument = instrument;
  }

  /**
   * Builds the form; chart may be null. When exactly one file is imported, its result is shown in
   * this chart afterwards.
   */
  public BulkImportDataDialog(Chart chart) {
    super(null, false);
    setTitle(getString("TITLE_IMPORT_DATA"));
    setMessage("MSG_BULK_IMPORT_DATA", 500);
    setIcon(Icon.IMPORT_DATA);

    this.chartContext = chart;

    // Import closes the dialog only when doImport2 reports neither a cancel nor an error;
    // otherwise the dialog stays open with its list.
    setButtons(new ButtonBase[]{importButton = createButton("BTN_IMPORT", e -> {
      if (doImport2())
        close(false);
    }), getCancelButton()});

    // file list
    fileList = createListView(600,200,true);
    // Clicking the list while it is empty opens the text-file chooser.
    fileList.setOnMouseClicked(e -> {
      if(isEmpty(fileList.getItems()))
        chooseCsvFiles();
    });

    // add
    addButton = new MenuButton(getString("BTN_ADD"));
    addButton.getItems().add(createMenuItem("BTN_ADD_DATA_FILES", e -> chooseCsvFiles()));
    addButton.getItems().add(createMenuItem("BTN_ADD_MS_FILES", e -> chooseMetaStockFiles()));
    addButton.getItems().add(createMenuItem("BTN_ADD_MS_DIRECTORY", e -> chooseMetaStockDirectory()));

    // remove
    removeButton = createIconButton("BTN_REMOVE",e -> fileList.getItems().removeAll(fileList.getSelectionModel().getSelectedItems()));

    // time zone
    timeZoneCombo = new TimeZoneCombo(AppSettings.getTimeZone());

    // main exchange
    exchangeCombo = new ExchangePanel();

    // trading hours
    tradingHoursCombo = new TradingHoursPanel();

    // Defaults: split adjustment and file monitoring on, replacing stored bars and auto-creating
    // instruments off.
    adjustSplitsBox = createCheckBox("LBL_ADJUST_SPLITS", true);
    replaceExistingBox = createCheckBox("LBL_REPLACE_EXISTING", false);
    autoCreateBox = createCheckBox("LBL_AUTO_CREATE_INSTR", false);
    monitorFileBox = createCheckBox("LBL_IMPORT_MONITOR_FILE", true);

    GridPane gridPane = createGridPane(); int row = 0;
    gridPane.add(createHeaderLabel(getString("LBL_DATA_FILES")+":"), 0, row++);
    gridPane.add(fileList, 0, row,2,1);
    VBox vbox = new VBox(createGap(),addButton,removeButton);
    vbox.setAlignment(Pos.TOP_LEFT);
    gridPane.add(vbox, 2, row++);

    gridPane.addRow(row++, createLabel("LBL_TIME_ZONE"), timeZoneCombo);
    // The exchange row is shown only when the service supports exchanges, but exchangeCombo is
    // still created and read by the import code either way.
    if(ServiceHome.supportsExchanges())
      gridPane.addRow(row++, createLabel("LBL_EXCHANGE"), exchangeCombo);
    gridPane.addRow(row++, createLabel("LBL_TRADING_HOURS"), tradingHoursCombo);

    GridPane opts = createGridPane();row = 0;
    opts.addRow(row++, adjustSplitsBox,replaceExistingBox);
    opts.addRow(row++, autoCreateBox,monitorFileBox);
    opts.setPadding(makeInsets(10, 10, 5, 10));
    setContent(new VBox(createVerticalSpacer(5), gridPane, opts));
  }

  private void chooseCsvFiles() {
    FileChooser fileChooser = new FileChooser();
    File lastDir = AppSettings.getLastDirectory();
    // The remembered directory is used only if it still exists as a directory.
    if(lastDir != null && lastDir.isDirectory()&& lastDir.exists())
      fileChooser.setInitialDirectory(lastDir);
    fileChooser.setTitle(getString("TITLE_CHOOSE_CSV_FILES"));
    fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(getString("MSG_DATA_FILES"), "*.txt","*.TXT","*.csv","*.CSV","*.prn","*.PRN"));
    addFiles(fileChooser.showOpenMultipleDialog(this));
  }

  private void chooseMetaStockFiles() {
    FileChooser fileChooser = new FileChooser();
    File lastDir = AppSettings.getLastDirectory();
    if(lastDir != null && lastDir.isDirectory())
      fileChooser.setInitialDirectory(lastDir);
    fileChooser.setTitle(getString("TITLE_CHOOSE_MS_FILES"));
    // MetaStock data is added here as zip archives; unpacked databases are added through the
    // directory chooser.
    fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(getString("MSG_METASTOCK_ZIP"), "*.zip","*.ZIP"));
    addFiles(fileChooser.showOpenMultipleDialog(this));
  }

  private void chooseMetaStockDirectory() {
    DirectoryChooser dirChooser = new DirectoryChooser();
    dirChooser.setInitialDirectory(AppSettings.getLastDirectory());
    dirChooser.setTitle(getString("TITLE_CHOOSE_MS_DIRECTORY"));
    File dir = dirChooser.showDialog(this);
    // A cancelled chooser returns null, and addFiles adds nothing in that case.
    addFiles(asList(dir));
  }

  /**
   * Adds each chosen file that exists as an ImportEntry marked as exactly one of zip, directory or
   * data file, and remembers its parent as both the last and the last-import directory.
   */
  private void addFiles(List<File> list) {
    if(isEmpty(list)) return;
    for(int i=0,n=list.size();i<n;i++) {
      File f = list.get(i);
      if(f==null || !f.exists()) continue;
      AppSettings.setLastDirectory(f.getParentFile());
      AppSettings.setLastImportDirectory(f.getParentFile());
      ImportEntry entry = new ImportEntry(f);
      // The .ZIP test ignores case and comes first, so a zip is never read as a text file; any
      // other file that is not a directory is read as text.
      if(f.getName().toUpperCase().endsWith(".ZIP"))
        entry.zip = true;
      else if(f.isDirectory())
        entry.directory = true;
      else entry.dataFile = true;
      // An entry the list already contains, by ImportEntry's equality, is not added twice.
      if(!fileList.getItems().contains(entry)) fileList.getItems().add(entry);
    }
    updateButtonStates();
  }

  @Override
  public void updateButtonStates() {
    // Remove needs a selection; Import needs at least one entry.
    removeButton.setDisable(isEmpty(fileList.getSelectionModel().getSelectedItems()));
    importButton.setDisable(isZero(fileList.getItems().size()));
  }

  /**
   * Starts the import of the listed entries on a background task and returns true only if the run
   * was neither cancelled nor hit an error.
   */
  private boolean doImport2() {
    hadError = false;
    List<ImportEntry> files = new ArrayList();
    for(Object o:fileList.getItems()) {
      ImportEntry entry = (ImportEntry)o;
      // Entries whose file has vanished since being added are logged and left out, so the progress
      // total counts only the files that are read.
      if(!entry.file.exists())
        log.warning("BulkImportDataDialog::doImport() file does not exist: "+entry);
      else files.add(entry);
    }

    progressDialog = new ProgressDialog(files.size(),true);
    progressDialog.setTitle("TITLE_IMPORTING_DATA");
    // importFiles runs on the task thread; each dialog it needs is shown through
    // UIUtil.runAndWait, and the task reads the dialog's choice once that call returns.
    Tasks.addTask(()->{
      importFiles(files);
      // The progress dialog is closed 50 ms after importFiles returns, through
      // UIUtil.runLaterDelayed.
      UIUtil.runLaterDelayed(()->updateProgress(),50);
    });

    showProgress(progressDialog);
    return !progressDialog.isCancelled() && !hadError;
  }

  /** Note, may be called on a separate thread */
  private void importFiles(List<ImportEntry> files) {
    // Reads every entry, stores the pooled text-file bars, refreshes affected charts and tickers,
    // and for a single file with a chart context shows the result in that chart. The per-run
    // collections are cleared first so nothing pooled in an earlier run is committed again.
    ImportInfo info = null;
    pendingBars.clear();
    rthByInstrument.clear(); importedInstruments.clear();
    for (ImportEntry entry : files) {
      try {
        info = importEntry(entry);
        if(info == null) return; // null if cancelled
        // A cancel returns before commitPendingBars, so text-file bars pooled in this run are not
        // stored, while MetaStock securities already committed by onDataParsed stay stored.
        if(progressDialog.isCancelled()) return;
      }
      catch (Exception e) {
        // A failing file shows an error dialog and sets hadError, and the loop goes on with the
        // next entry; stack traces are printed only for exceptions other than MWException.
        hadError = true;
        UIUtil.showErrorDialog(this, getString("TITLE_E_IMPORT_DATA"), getString("E_IMPORT_FILE", entry.file.getName(), e.getMessage()));
        if(!(e instanceof MWException))
          e.printStackTrace();
      }
    }
    // commit the bars collected for all files at once
    commitPendingBars();
    pendingBars.clear();
    rthByInstrument.clear();
    // Every graph of every chart showing an imported instrument reloads, not only the chart this
    // dialog was opened from.
    for(MWInstrument instr : (List<MWInstrument>)importedInstruments) {
      List<Chart> list = BarSizeUtil.getChartsFor(instr);
      for(Chart chart : list)
        for (CompositeGraph g : chart.getGraphs())
          g.reloadAfter(null);
    }
    // and tells their tickers, whose custom columns and gauges work their values out again
    for (LiveTicker t : LiveTicker.getAllLoaded()) if (importedInstruments.contains(t.getInstrument())) t.firePropertyChange("bars", null, t.getInstrument());

    //Only load the last import into the chart when a single file was imported
    if (info != null && info.getInstrument() != null) {
      // info is the result of the last entry that returned one; an empty ImportInfo from a skipped
      // or invalid entry has no instrument, so nothing is shown.
      MWInstrument instr = info.getInstrument();
      if(files.size() == 1 && chartContext != null) {
        BarSize bs = BarSize.getBarSize(BarSizeType.LINEAR, info.getBarSize());
        // Example: a chart on this instrument at linear bar size 60 and an imported file of bar
        // size 60 only reloads the main graph; a file of bar size 5 instead switches the main
        // graph to size 5 on the FX thread.
        if (chartContext.getInstrument() == instr && isEqual(chartContext.getMainGraph().getBarSize(), bs)) {
          chartContext.getMainGraph().reloadAfter(null);
        }
        else if (chartContext.getInstrument() == instr) {
          UIUtil.runOnFxThread(() -> chartContext.getMainGraph().setBarSize(bs));
        }
        else {
          // A different instrument replaces the chart's instrument.
          chartContext.setInstrument(instr);
        }
      }
    }
  }

  /**
   * Imports one list entry: text files directly, MetaStock zips after unpacking into a temporary
   * directory, MetaStock directories in place. Returns null only when the user cancels, which ends
   * importFiles.
   */
  private ImportInfo importEntry(ImportEntry entry) throws Exception {
    this.fromZipSource = entry.zip;

    if(entry.dataFile)
      return importTextFile(entry.file);
    else { //MetaStock
      File file = entry.file;
      if (entry.zip) {
        // The zip is extracted into a randomly suffixed temporary directory under the download dir.
        // Any stale directory with the same name is removed first, and the extracted copy is
        // deleted again once the import finishes.
        File root = new File(Workspace.getDownloadDir(), "metastock_tmp" + randomInt(0, 1000));
        if(root.exists()) {
          log.info("BulkImportDataDialog::read() deleting existing metastock directory");
          deleteRecursively(root);
        }
        // entry.file points at the extracted directory while the database is read, so
        // importMetastock2 and the reader see a plain directory.
        unzip(file, root);
        entry.file = root;
      }
      // The extracted copy is deleted, also on an error, and the list entry is the zip again, so
      // another run of the dialog reads it again.
      try {
        return importMetastock2(entry);
      }
      finally {
        if (entry.zip) {
          deleteRecursively(entry.file);
          entry.file = file;
        }
      }
    }
  }

  /**
   * Reads one MetaStock database, lets the user pick its securities, then imports them through
   * MetaStockReader, which calls onDataParsed for each. Returns null on cancel, otherwise the info
   * of the last security stored or an empty one.
   */
  private ImportInfo importMetastock2(ImportEntry entry) {
    progressDialog.setStatus(getString("MSG_METASTOCK_DB", entry.file.getName()),0);
    List<MetaStockRecord> records  = new ArrayList<>();
    barSizes.clear();
    // Fills records with the database's securities and barSizes with the bar sizes it holds;
    // commitBars reads barSizes later on.
    MetaStockReader.readDatabase(entry.file, records, barSizes);
    // An empty or unreadable database counts as an error, so the dialog stays open, but the
    // remaining entries are still imported.
    if(isEmpty(records)) {
      hadError = true;
      UIUtil.showWarningDialog(this, getString("TITLE_NOT_VALID_METASTOCK_DB"), getString("MSG_NOT_VALID_METASTOCK_DB", entry.file.getName()));
      return new ImportInfo(); // not null, so the other files go on
    }

    sortAscending(records);

    Holder<MetaStockRecordsDialog> holder = new Holder<>();
    // The selection dialog runs on the FX thread while this task thread waits, and the holder
    // carries the dialog back so its choices can be read here.
    UIUtil.runAndWait(()-> {
      MetaStockRecordsDialog recordsDialog = new MetaStockRecordsDialog(records);
      holder.set(recordsDialog);
      recordsDialog.showAndWait();
    });

    if(holder.get().isCancelled()) {
      progressDialog.setCancelled(true);
      return null;
    }

    // Unless all are skipped, only the securities ticked in the dialog are imported.
    if(!holder.get().isSkipAll()) {
      records.clear();
      for(MetaStockRecord rec : holder.get().getSelectedRecords())
        records.add(rec);
    }

    // recalculate total number before importing
    progressDialog.setTotal(records.size() * barSizes.size());

    // Skip all leaves an empty list, so importRecords gets nothing and the empty info set below is
    // returned.
    if(holder.get().isSkipAll())
      records.clear();

    log.info("BulkImportDataDialog::importMetastock() file: "+entry.file.getName());
    // Starts with an empty info, not null: a database whose securities are all skipped lets the
    // other files go on.
    importResult = new Holder<>(new ImportInfo());
    // autoCreateFlag starts from the checkbox for each database; a Create all answer in
    // onDataParsed turns it on for the rest of this database only.
    autoCreateFlag = new Holder<>(autoCreateBox.isSelected());
    MetaStockReader.importRecords(records, entry.file, this, progressDialog);

    return (ImportInfo)importResult.get();
  }

  /** Special handling for MetaStock data files */
  @Override
  public void onDataParsed(ParsedInstrument pi, List bars) {
    // Stores one parsed security's bars: finds or creates its instrument, optionally registers
    // file monitoring, derives bid/ask prices when the instrument keeps them, adjusts for splits
    // and commits at once. The finally block advances the progress by one in every case, early
    // returns included.
    try {
      if (isEmpty(bars)) return;

      // The instrument is looked up by symbol alone; the exchange chosen in the dialog only goes
      // into the info and into instruments created here.
      MWInstrument instr = MWInstrument.get(pi.getSymbol());
      ImportInfo info = new ImportInfo(instr,pi.getSymbol(),null,pi.getName(), pi.getBarSize(),pi.getFile(),pi.getOptions(),0.01);
      info.setExchange(exchangeCombo.getSelectedExchange());
      info.setTradingHoursID(getTradingHoursId());

      if (instr == null) {
        // Auto-created instruments are local-only stocks priced in USD with a 0.01 tick and point
        // size 1, taking the dialog's time zone, exchange and trading hours.
        if ((Boolean)autoCreateFlag.get()) {
          instr = new MWInstrument(pi.getSymbol(), InstrumentType.STOCK, null, "USD");
          instr.setSourceDescription(pi.getName());
          instr.setTitle(pi.getName());
          instr.setMinTick(0.01);
          instr.setPointSize(1);
          instr.setLocalDataOnly(true);
          instr.setSupportsExtendedData(false);
          instr.setTimeZone(timeZoneCombo.getSelectedTimeZone());
          instr.setExchange(exchangeCombo.getSelectedExchange() == null ? null : exchangeCombo.getSelectedExchange().getSymbol());
          instr.setTradingHoursID(getTradingHoursId());

           instr = MWInstrument.create(instr);
          info.setInstrument(instr);
        }
        else {

          // Otherwise the user confirms on the FX thread; the instrument the dialog leaves in info
          // is used below, and a null one means nothing is stored.
          Holder<ImportConfirmDialog> holder = new Holder<>();
          UIUtil.runAndWait(()-> {
            ImportConfirmDialog d = new ImportConfirmDialog(this, true, info);
            holder.set(d);
            d.showAndWait();
          });

          if (holder.get().isCancelled()) {
            progressDialog.setCancelled(true);
            return;
          }
          // Create all switches auto-creation on for the remaining securities of this database;
          // the current one still takes its instrument from info.
          if (holder.get().isCreateAll()) autoCreateFlag.set(true);
          if (holder.get().isSkipped()) return;
          instr = info.getInstrument();
        }
      }
      if (progressDialog.isCancelled() || instr == null) return;
      try {
        // Monitoring is registered only for entries not from a zip, with the option on and bar
        // sizes up to 1440 (daily).
        if(!fromZipSource && monitorFileBox.isSelected() && pi.getBarSize() <= 1440)
          ServiceHome.addInstrumentListener(instr, new DataFileEntry(pi));
        //Since intraday data was imported to this instrument, make sure the flag is set
        if (pi.getBarSize() < 1440 && !instr.hasIntradayData()) {
          instr.setIntradayData(true);
          MWInstrument.update(instr);
        }
      }
      catch (Exception e) { e.printStackTrace(); }

      // if historical bid/ask data, derive bid/ask prices with a spread around each price
      if (instr.hasHistoricalBidAskData()) {
        // Half the average range in ticks, at least one tick, gives the spread on each side.
        // Example: an average range of 9 ticks gives 9/2 = 4 by integer division; with a 0.01 tick
        // the spread is 0.04, so a close of 20.00 gets an ask of 20.04 and a bid of 19.96. A range
        // of 0 or 1 gives 0, raised to 1.
        int i = ServiceHome.getAverageRangeTicks(instr)/2;
        if (i == 0) i = 1; // probably some bad junk
        float spread = tickSpread(i *  instr.getMinTick());
        // Each bar is copied into a Bar2 that keeps the original OHLC, volume, open interest,
        // source and extra alongside the derived bid and ask prices.
        List newBars = new ArrayList();
        for (int j = 0, n = bars.size(); j < n; j++) {
          Bar b = (Bar)bars.get(j);
          Bar2 b2 = new Bar2(b.getTime(), b.getBarSize());
          b2.setOpenAsk(instr.round(b.getOpen() + spread));
          b2.setHighAsk(instr.round(b.getHigh() + spread));
          b2.setLowAsk(instr.round(b.getLow() + spread));
          b2.setCloseAsk(instr.round(b.getClose() + spread));
          b2.setOpenBid(instr.round(b.getOpen() - spread));
          b2.setHighBid(instr.round(b.getHigh() - spread));
          b2.setLowBid(instr.round(b.getLow() - spread));
          b2.setCloseBid(instr.round(b.getClose() - spread));
          b2.setOpen(b.getOpen());
          b2.setHigh(b.getHigh());
          b2.setLow(b.getLow());
          b2.setClose(b.getClose());
          b2.setVolume(b.getVolume());
          b2.setOpenInterest(b.getOpenInterest());
          b2.setSource(b.getSource());
          b2.setExtra(b.getExtra());
          newBars.add(b2);
        }
        bars = newBars;
      }

      adjustForSplits(instr, bars);
      if(isEmpty(bars)) return;

      // MetaStock bars are committed per security right away, while barSizes still holds this
      // database's sizes, so no size the database already has is resampled; importResult then
      // reports this security.
      commitBars(instr, bars);
      importResult.set(info);
    }
    finally { progressDialog.advance(1);}
  }

  /**
   * Stores one instrument's bars, replacing stored ones when the checkbox asks, then stores
   * resampled copies at 5, 30, 120 and 1440 for each size that is coarser than the source,
   * supported for the instrument and not supplied by the current MetaStock database. Example:
   * text-file bars of size 1 produce all four series; daily bars of size 1440 produce none.
   */
  private void commitBars(MWInstrument instr, List bars) {
    if(isEmpty(bars)) return;

    long st = System.currentTimeMillis();
    // The source size is taken from the first bar, so the list must hold bars of one size, as each
    // BarGroup's list does.
    int bs = ((Bar)bars.get(0)).getBarSizeValue();
    progressDialog.setTitle(getString("MSG_IMPORTING_DATA", instr.getSymbol()));

    boolean replaceExisting = replaceExistingBox.isSelected();
    ServiceHome.storeBars(instr, bars, replaceExisting);

    // barSizes holds the sizes read from the current MetaStock database. For text files, committed
    // at the end of the run, it is empty.
    if (!barSizes.contains(5) && bs < 5 && ServiceHome.supportsFlag(instr, 5))
      ServiceHome.storeBars(instr, BarSizeUtil.resampleBars(bars, bs, 5, false, instr), replaceExisting);

    if (!barSizes.contains(30) && bs < 30 && ServiceHome.supportsFlag(instr, 30))
      ServiceHome.storeBars(instr, BarSizeUtil.resampleBars(bars, bs, 30, false, instr), replaceExisting);

    if (!barSizes.contains(120) && bs < 120 && ServiceHome.supportsFlag(instr, 120))
      ServiceHome.storeBars(instr, BarSizeUtil.resampleBars(bars, bs, 120, false, instr), replaceExisting);

    if (!barSizes.contains(1440) && bs < 1440 && ServiceHome.supportsFlag(instr, 1440))
      ServiceHome.storeBars(instr, BarSizeUtil.resampleBars(bars, bs, 1440, true, instr), replaceExisting);

    // Added once per instrument for the refresh in importFiles.
    if(!importedInstruments.contains(instr))
      importedInstruments.add(instr);

    log.warning("BulkImportData::commitData() "+instr.getSymbol() + " committed: "+bars.size() +" records (bar size: "+bs+") elapsed: " + (System.currentTimeMillis() - st));
  }

  /**
   * Detects the file's layout, fills in a missing symbol from the target instrument and hands off
   * to the multi- or single-symbol reader. A file with no symbol and no target instrument is
   * logged, counted in the progress and skipped with an empty info.
   */
  private ImportInfo importTextFile(File file) throws Exception {
    // detect format
    ImportFormat format = new ImportFormat(timeZoneCombo.getSelectedTimeZone());

    // detect file format
    format.detectFormat(file);
    progressDialog.setStatus(getString("MSG_READING_FILE", file.getName()), 0);

    // check symbol
    if(isBlank(format.getSymbol())) {
      // use the target instrument by default
      if(getTargetInstrument() == null) {
        log.warning("BulkImportDataDialog::importFile() "+file.getPath()+" symbol not found");
        progressDialog.advance(1);
        return new ImportInfo(); // not null
      }
      // A file with no symbol imports into the chart's instrument, or into the instrument given to
      // the constructor.
      format.setSymbol(getTargetInstrument().getSymbol());
    }

    return format.isMultiSymbol() ? importMultiSymbolFile(file, format) : importSingleSymbolFile(file, format);
  }

  /** Imports a file that contains bars for multiple symbols */
  private ImportInfo importMultiSymbolFile(File file, ImportFormat format) {
    // Resolves each row's symbol to an instrument (cache, lookup, auto-create or asking the user)
    // and pools the bars per instrument and bar size; nothing is stored here. Any exception,
    // including an empty file whose first readLine is null, ends this file with an empty
    // ImportInfo and no error dialog, while bars pooled before it stay in pendingBars and are
    // committed later.
    try {
      BufferedReader reader = new BufferedReader(new FileReader(file));
      // The first line is upper-cased for the header test; a line containing DATE or OPEN is taken
      // as a header and skipped, otherwise this upper-cased line is the first data row.
      String line = reader.readLine().toUpperCase();
      //first line is usually a header so we check for that
      if (line.indexOf("DATE") >= 0 || line.indexOf("OPEN") >= 0)
        line = reader.readLine();
      format.tokenize(line);

      // A local copy of the checkbox, so a Create all answer turns auto-creation on for the rest
      // of this file without changing the checkbox.
      boolean autoCreate = autoCreateBox.isSelected();
      Map instrMap = new HashMap(); // map for symbols whose instruments previously found or created.

      BarSize barSize = BarSize.getBarSize(BarSizeType.LINEAR, format.getBarSize());
      log.info("BulkImportDataDialog::importMultiSymbol() bs: " + format.getBarSize() + " File: " + file.getName());
      // The last closes carry across rows of every symbol in the file and stand in for a missing
      // open.
      float lastClose = 0, lastBidClose = 0, lastAskClose = 0;
      while (line != null) {
        if (progressDialog.isCancelled()) {
          reader.close();
          return null;
        }
        List toks = format.tokenize(line);
        long dt = format.getTime(toks);
        if (dt == -1 || isEmpty(toks)) { // invalid date format
          line = reader.readLine();
          continue;
        }

        String symbol = format.getSymbol(toks);
        String name = format.getName(toks);
        // Symbols resolved earlier in this file come from instrMap; the others are looked up with
        // the format's exchange.
        MWInstrument instr = (MWInstrument) instrMap.get(symbol);
        if (instr == null)
          instr = MWInstrument.get(symbol,format.getExchange());
        format.setSymbol(instr == null ? symbol : instr.getSymbol());
        // isNew is recorded in the BarGroup only if this call makes the group for this instrument
        // and bar size.
        boolean isNew = (instr == null);
        if (instr == null) { // ask to create the instrument if not exists
          ImportInfo info = new ImportInfo(format);
          info.setTitle(name);
          info.setExchange(exchangeCombo.getSelectedExchange());
          info.setTradingHoursID(getTradingHoursId());
          // Auto-created instruments are local-only stocks priced in USD whose tick and point size
          // come from the format, flagged intraday for bar sizes below 1440.
          if (autoCreate) {
            instr = new MWInstrument(symbol, InstrumentType.STOCK, format.getExchange(), "USD");
            instr.setMinTick(format.getMinTick());
            instr.setPointSize(format.getMinTick());
            instr.setLocalDataOnly(true);
            instr.setSupportsExtendedData(false);
            instr.setTimeZone(timeZoneCombo.getSelectedTimeZone());
            instr.setIntradayData(format.getBarSize() < 1440);
            Exchange exchange = exchangeCombo.getSelectedExchange();
            if (exchange != null)
              instr.setExchange(exchange.getSymbol());
            String id = getTradingHoursId();
            if (!isBlank(id))
              instr.setTradingHoursID(id);

            instr = MWInstrument.create(instr);
            format.setInstrument(instr);
          } else {
            // Otherwise the user confirms on the FX thread; the instrument the dialog leaves in
            // info is used, and a null one makes the row be skipped below.
            Holder<ImportConfirmDialog> holder = new Holder<>();
            UIUtil.runAndWait(()-> {
              ImportConfirmDialog dlg = new ImportConfirmDialog(this, true, info);
              holder.value = dlg;
              dlg.showAndWait();
            });

            if (holder.value.isCancelled()) {
              progressDialog.setCancelled(true);
              reader.close();
              return null;
            }
            if (holder.value.isCreateAll()) {
              autoCreate = true; // will also auto create following instruments
              continue; // and this row's, read again
            }
            if (holder.value.isSkipped()) {
              line = reader.readLine();
              continue;
            }
            instr = info.getInstrument();
          }
        }

        if(instr == null) {
          line = reader.readLine();
          continue;
        }

        // Cached by the file's symbol, so later rows of the same symbol neither look up nor ask
        // again.
        instrMap.put(symbol, instr);
        format.setInstrument(instr);
        // intraday bars: the instrument has intraday data, as a single-symbol file's sets it
        if (format.getBarSize() < 1440 && !instr.hasIntradayData()) {
          instr.setIntradayData(true);
          MWInstrument.update(instr);
        }

        //Rather than storing the bars immediately, we collect records for ALL instruments first and commit them at the end.
        BarGroup bg = getBarGroup(instr, format.getBarSize(), isNew);
        //Get bars from pending list
        List bars = (List)pendingBars.get(bg);
        // The list is shared with any earlier file of this run for the same instrument and bar
        // size.
        if(bars == null) {
          bars = new ArrayList();
          pendingBars.put(bg,bars);
        }
        // The latest format's RTH flag is kept per instrument; importFiles clears the map before
        // and after each run.
        rthByInstrument.put(instr, format.isRTH());

        if (format.isBidAskData()) { // bid / ask
          float openBid = format.getOpenBid(toks), openAsk = format.getOpenAsk(toks), highBid = format.getHighBid(toks);
          float highAsk = format.getHighAsk(toks), lowBid = format.getLowBid(toks), lowAsk = format.getLowAsk(toks);
          float closeBid = format.getCloseBid(toks), closeAsk = format.getCloseAsk(toks);
          // A missing open bid or ask falls back to the previous row's close, or to this bar's own
          // close when no close has been read yet.
          if (openBid == 0) openBid = (lastBidClose != 0) ? lastBidClose : closeBid;
          if (openAsk == 0) openAsk = (lastAskClose != 0) ? lastAskClose : closeAsk;
          // ignore junk bars
          if (((openBid == 0 && highBid == 0) && closeBid == 0))
            log.warning("MWUtil::readCSVFile() invalid bar2!");
          else {
            Bar2 b = new Bar2(dt);
            b.setBarSize(format.getBarSize());
            b.setHighBid(highBid);
            b.setHighAsk(highAsk);
            b.setLowBid(lowBid);
            b.setLowAsk(lowAsk);
            b.setOpenBid(openBid);
            b.setOpenAsk(openAsk);
            b.setCloseBid(closeBid);
            b.setCloseAsk(closeAsk);
            b.setVolume(format.getVolume(toks));
            b.setOpenInterest((int)format.getOpenInterest(toks));
            b.setInstrument(instr);
            // Bars that fail isValid are dropped, yet the row's closes still update the fallback
            // values.
            if (b.isValid(instr))
              bars.add(b);
            lastBidClose = closeBid;
            lastAskClose = closeAsk;
          }
        } else {
          float open = format.getOpen(toks), high = format.getHigh(toks), low = format.getLow(toks), close = format.getClose(toks);
          // Example: a first row with open 0 and close 10.5 gets open 10.5; a later row with open
          // 0 gets the last close read, whichever symbol that row had.
          if (open == 0) open = (lastClose != 0) ? lastClose : close;

          // ignore junk bars
          if (((high == 0 && low == 0) && close == 0))
            log.warning("BulkImportDataDialog::importFile() invalid bar!");
          else {
            Bar b = new TimedBar(barSize,dt);
            b.setHigh(high);
            b.setLow(low);
            b.setOpen(open);
            b.setClose(close);
            b.setVolume(format.getVolume(toks));
            b.setOpenInterest((int)format.getOpenInterest(toks));
            // Instruments keeping historical bid/ask get prices one spread above and below each
            // OHLC value, the spread worked out as in onDataParsed for every row.
            if(instr.hasHistoricalBidAskData()) {
              int i = ServiceHome.getAverageRangeTicks(instr)/2;
              if(i == 0) i = 1; // some bad junk
              float spread = tickSpread(i * instr.getMinTick());
              b.setOpenAsk(instr.round(open + spread));
              b.setHighAsk(instr.round(high + spread));
              b.setLowAsk(instr.round(low + spread));
              b.setCloseAsk(instr.round(close + spread));
              b.setOpenBid(instr.round(open - spread));
              b.setHighBid(instr.round(high - spread));
              b.setLowBid(instr.round(low - spread));
              b.setCloseBid(instr.round(close - spread));
            }

            if (b.isValid(instr))
              bars.add(b);
            lastClose = close;
          }
        }

        line = reader.readLine();
        // Monitoring is registered for each row that reaches this point, for entries not from a
        // zip, with the option on and bar sizes up to 1440.
        if(!fromZipSource && monitorFileBox.isSelected() && format.getBarSize() <= 1440)
          ServiceHome.addInstrumentListener(instr, new DataFileEntry(format));
      }

      reader.close();
      // Each instrument's pooled bars are sorted and adjusted for splits, as a single-symbol file's are
      for (Object o : instrMap.values()) {
        // Once the whole file is read, each instrument's pooled list is sorted by time and
        // adjusted for splits; the group is found again by instrument and the file's bar size, and
        // the false argument has no effect on an existing group.
        List bars = (List)pendingBars.get(getBarGroup((MWInstrument)o, format.getBarSize(), false));
        sortAscending(bars);
        adjustForSplits((MWInstrument)o, bars);
      }
      progressDialog.setStatus(getString("MSG_READING_FILE", file.getName()), 1);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return new ImportInfo();
    }

    // The info describes the format, whose instrument is the one resolved for the last row.
    ImportInfo info = new ImportInfo(format);
    info.setExchange(exchangeCombo.getSelectedExchange());
    info.setTradingHoursID(getTradingHoursId());
    return info;
  }

  /**
   * Reads a file for one instrument, asking the user first when no instrument was detected or
   * format.isValidNameFormat() is false. Returns null on cancel, an empty ImportInfo when skipped
   * or when no valid bar is read, else an info for the format; the bars join the pooled list of
   * this instrument and bar size and are stored later by commitPendingBars.
   */
  private ImportInfo importSingleSymbolFile(File file, ImportFormat format) throws Exception {
    MWInstrument instr = format.getInstrument();
    ImportInfo info = new ImportInfo(format);
    info.setExchange(exchangeCombo.getSelectedExchange());
    info.setTradingHoursID(getTradingHoursId());
    boolean isNew = (instr == null);
    if(instr == null || !format.isValidNameFormat()) {
      Holder<ImportConfirmDialog> holder = new Holder<>();
      UIUtil.runAndWait(()-> {
        ImportConfirmDialog d = new ImportConfirmDialog(this,false,info);
        holder.set(d);
        d.showAndWait();
      });

      if (holder.get().isCancelled()) {
        progressDialog.setCancelled(true);
        return null;
      }

      if (holder.get().isSkipped()) return new ImportInfo(); // not null
      instr = info.getInstrument();
      format.setInstrument(instr);
    }

    if(progressDialog.isCancelled()) return null;

    // seems like a valid csv file
    BufferedReader reader = new BufferedReader(new FileReader(file));
    // An empty file makes readLine return null and this call throw; the exception reaches
    // importFiles, which reports the file and sets hadError.
    String line = reader.readLine().toUpperCase();
    //first line is usually a header so we check for that
    if (line.indexOf("DATE") >= 0 || line.indexOf("OPEN") >= 0)
      line = reader.readLine();
    format.tokenize(line);
    log.info("BulkImportDataDialogFX::importTextOrCSV() " + instr.getSymbol() + " bs: " + format.getBarSize()+" File: "+file.getName());
    // check if intra-day data
    if (format.getBarSize() < 1440 && !instr.hasIntradayData()) {
      instr.setIntradayData(true);
      MWInstrument.update(instr);
    }
    // Daily bars the first of an instrument (none stored or served, none read in this run): it has no intraday data, as one the import creates
    else if (format.getBarSize() == 1440 && instr.hasIntradayData() && !ServiceHome.supportsHistoricalData(instr)
        && pendingBars.keySet().stream().noneMatch(g -> ((BarGroup)g).instrument == format.getInstrument())) {
      // The pendingBars check covers groups of any bar size, so when this run already pooled bars
      // for the instrument, such as an earlier file of size 5, the intraday flag is kept.
      instr.setIntradayData(false);
      MWInstrument.update(instr);
    }

    //Rather than storing the bars immediately, we collect records for ALL instruments first and commit them at the end.
    BarGroup bg = getBarGroup(instr, format.getBarSize(), isNew);

    // The spread is worked out once per file and used for every bar below, with the same
    // arithmetic as in onDataParsed.
    int i = ServiceHome.getAverageRangeTicks(instr)/2;
    if(i == 0) i = 1; // some bad junk
    float spread = tickSpread(i * instr.getMinTick());
    //Get bars from pending list
    List bars = (List)pendingBars.get(bg);
    // The group's list may already hold bars from earlier files of this run; new bars are appended
    // to it.
    if(bars == null) {
      bars = new ArrayList();
      pendingBars.put(bg,bars);
    }

    float lastClose = 0, lastBidClose = 0, lastAskClose = 0;
    BarSize barSize = BarSize.getBarSize(BarSizeType.LINEAR, format.getBarSize());

    // Rows with no time (getTime returns -1) or no tokens are skipped; a cancel closes the reader
    // and returns null.
    while (line != null) {
      if(progressDialog.isCancelled()) {
        reader.close(); return null;
      }

      List toks = format.tokenize(line);
      long dt = format.getTime(toks);
      if (dt == -1 || isEmpty(toks))
        line = reader.readLine();
      else {

        if(format.isBidAskData()) { // bid / ask
          float openBid = format.getOpenBid(toks), openAsk = format.getOpenAsk(toks), highBid = format.getHighBid(toks);
          float highAsk = format.getHighAsk(toks), lowBid = format.getLowBid(toks), lowAsk = format.getLowAsk(toks);
          float closeBid = format.getCloseBid(toks), closeAsk = format.getCloseAsk(toks);
          if(openBid == 0) openBid = (lastBidClose != 0) ? lastBidClose : closeBid;
          if(openAsk == 0) openAsk = (lastAskClose != 0) ? lastAskClose : closeAsk;
          // ignore junk bars
          if (((openBid == 0 && highBid == 0) && closeBid == 0))
            log.warning("BulkImportDataDialog::importFile() invalid bar2!");
          else {
            Bar2 b = new Bar2(dt);
            b.setBarSize(format.getBarSize());
            b.setHighBid(highBid);
            b.setHighAsk(highAsk);
            b.setLowBid(lowBid);
            b.setLowAsk(lowAsk);
            b.setOpenBid(openBid);
            b.setOpenAsk(openAsk);
            b.setCloseBid(closeBid);
            b.setCloseAsk(closeAsk);
            b.setVolume(format.getVolume(toks));
            b.setOpenInterest((int)format.getOpenInterest(toks));
            b.setInstrument(instr);
            if (b.isValid(instr))
              bars.add(b);
            lastBidClose = closeBid; lastAskClose = closeAsk;
          }
        }
        else { // regular OHLC
          float open = format.getOpen(toks), high = format.getHigh(toks), low = format.getLow(toks), close = format.getClose(toks);
          // Example: a row with open 0 after a row closing at 12.30 gets open 12.30; with no
          // earlier close it takes its own close.
          if(open == 0) open = (lastClose != 0) ? lastClose : close;

          // ignore junk bars
          if (((high == 0 && low == 0) && close == 0))
            log.warning("BulkImportDataDialog::importFile() invalid bar!");
          else {
            Bar b = new TimedBar(barSize,dt);
            b.setBarSize(format.getBarSize());
            b.setHigh(high);
            b.setLow(low);
            b.setOpen(open);
            b.setClose(close);
            b.setVolume(format.getVolume(toks));
            b.setOpenInterest((int)format.getOpenInterest(toks));
            if(instr.hasHistoricalBidAskData()) {
              b.setOpenAsk(instr.round(open + spread));
              b.setHighAsk(instr.round(high + spread));
              b.setLowAsk(instr.round(low + spread));
              b.setCloseAsk(instr.round(close + spread));
              b.setOpenBid(instr.round(open - spread));
              b.setHighBid(instr.round(high - spread));
              b.setLowBid(instr.round(low - spread));
              b.setCloseBid(instr.round(close - spread));
            }

            if (b.isValid(instr))
              bars.add(b);
            lastClose = close;
          }
        }

        line = reader.readLine();
      }
    }

    reader.close();
    // The empty list stays registered in pendingBars; commitPendingBars skips empty lists.
    if(isEmpty(bars)) { // no data
      progressDialog.setStatus(getString("MSG_READING_FILE", file.getName()), 1);
      return new ImportInfo(); // not null
    }

    // Sorting and split adjustment act on the whole pooled list, so bars pooled from earlier files
    // of the same group are included.
    sortAscending(bars);
    adjustForSplits(instr,bars);
    rthByInstrument.put(instr, format.isRTH());
    // Monitoring is registered only when at least one valid bar was read, the entry is not from a
    // zip, the option is on and the bar size is at most 1440.
    if(!fromZipSource && monitorFileBox.isSelected() && format.getBarSize() <= 1440)
      ServiceHome.addInstrumentListener(instr, new DataFileEntry(format));
    progressDialog.setStatus(getString("MSG_READING_FILE", file.getName()), 1);

    ImportInfo finfo = new ImportInfo(format);
    finfo.setExchange(exchangeCombo.getSelectedExchange());
    finfo.setTradingHoursID(getTradingHoursId());
    return finfo;
  }

  /**
   * Rescales older stock bars across gaps that look like splits or reverse splits, walking from
   * the newest bar back, so the newest prices stay as stored. The list must be sorted ascending by
   * time; nothing happens when the option is off or the instrument is not a stock.
   */
  private void adjustForSplits(MWInstrument instr, List bars) {
    if(!adjustSplitsBox.isSelected()) return;
    if(!instr.isStock()) return;

    // The array holds the same Bar objects as the list, so the changes made here show in the list.
    Bar[] barArray = (Bar[])bars.toArray(new Bar[0]);
    Bar prev = null;
    int i = ServiceHome.getAverageRangeTicks(instr)/2;
    if(i == 0) i = 1; // some bad junk
    float spread = tickSpread(i * instr.getMinTick());
    // multiplier applies to every older bar until another gap sets a new value, which replaces the
    // old one rather than multiplying with it.
    float multiplier = 1;
    // adjust for stock splits
    for(int k=barArray.length-1;k>=0;k--) {
      // The newest bar is never rescaled; it only seeds prev.
      if(prev == null) {
        prev = barArray[k];
        continue;
      }

      Bar bar = barArray[k];
      // Bars older than a detected gap are scaled first, and their bid/ask prices rebuilt around
      // the new OHLC with the spread.
      if(multiplier != 1) {
        bar.setHigh(instr.round(bar.getHigh() * multiplier));
        bar.setLow(instr.round(bar.getLow() * multiplier));
        bar.setOpen(instr.round(bar.getOpen() * multiplier));
        bar.setClose(instr.round(bar.getClose() * multiplier));
        if(instr.hasHistoricalBidAskData()) {
          bar.setOpenAsk(instr.round(bar.getOpen() + spread));
          bar.setHighAsk(instr.round(bar.getHigh() + spread));
          bar.setLowAsk(instr.round(bar.getLow() + spread));
          bar.setCloseAsk(instr.round(bar.getClose() + spread));
          bar.setOpenBid(instr.round(bar.getOpen() - spread));
          bar.setHighBid(instr.round(bar.getHigh() - spread));
          bar.setLowBid(instr.round(bar.getLow() - spread));
            bar.setCloseBid(instr.round(bar.getClose() - spread));
        }
        bar.isValid(instr);
      }
      // gap between the next bar's open and this bar's close
      double ratio = (prev.getOpen()) / bar.getClose();
      // ratio compares the newer bar's open with this bar's close, both after any scaling.
      // Example: a 2-for-1 split gives a close of 100 and a next open of 50, ratio 0.5, multiplier
      // 0.5, so this bar and the older ones are halved.
      prev = bar;
      // Ratios between 0.68 and 1.5, both excluded, are normal moves and leave the multiplier as
      // it is.
      if(ratio < 1.5 && ratio > .68) continue;

      // Ratios of 1.5 and up pick a reverse-split factor from 1.5 to 10; at 10.3 or more no branch
      // matches and the previous multiplier stays. Example: ratio 3.0 lies between 2.4 and 3.3,
      // giving 3.
      if(ratio >= 1.5) {
        if(ratio < 1.8)
          multiplier = 1.5f;
        else if(ratio < 2.4)
          multiplier = 2;
        else if(ratio < 3.3)
          multiplier = 3;
        else if(ratio < 4.3)
          multiplier = 4;
        else if(ratio < 5.3)
          multiplier = 5;
        else if(ratio < 6.3)
          multiplier = 6;
        else if(ratio < 7.3)
          multiplier = 7;
        else if(ratio < 8.3)
          multiplier = 8;
        else if(ratio < 9.3)
          multiplier = 9;
        else if(ratio < 10.3)
          multiplier = 10;
      }
      else if(ratio < .68) {
        // Ratios below 0.68 pick a split factor from 2/3 down to 0.1; at 0.09 or less no branch
        // matches and the previous multiplier stays. Example: ratio 0.26 is above 0.235 but not
        // above 0.3, giving 0.25.
        if(ratio > 0.6)
          multiplier = 2f/3f;
        else if(ratio > 0.4)
          multiplier = 0.5f;
        else if(ratio > 0.3)
          multiplier = 1f/3f;
        else if(ratio > 0.235)
          multiplier = 0.25f;
        else if(ratio > 0.18)
          multiplier = 0.2f;
        else if(ratio > 0.155)
          multiplier = 1f/6f;
        else if(ratio > 0.155)
          multiplier = 1f/6f;
        else if(ratio > 0.115)
          multiplier = 0.125f;
        else if(ratio > 0.09)
          multiplier = 0.1f;
      }
      // The gap bar itself is scaled by the new multiplier; if the previous multiplier already
      // scaled it above, both apply to it.
      bar.setHigh(instr.round(bar.getHigh() * multiplier));
      bar.setLow(instr.round(bar.getLow() * multiplier));
      bar.setOpen(instr.round(bar.getOpen() * multiplier));
      bar.setClose(instr.round(bar.getClose() * multiplier));

      bar.isValid(instr);
    }
  }

  /**
   * Stores every pooled group in insertion order, one progress step each; a cancel stops before
   * the next group and leaves the rest unstored.
   */
  private void commitPendingBars() {
    // The pooled bars are the text files': no database's sizes hold back their resampled series
    barSizes.clear();
    progressDialog.setCount(pendingBars.size());
    for(Iterator i = pendingBars.keySet().iterator(); i.hasNext();) {
      BarGroup bg = (BarGroup)i.next();
      if(progressDialog.isCancelled()) return;
      List bars = (List)pendingBars.get(bg);
      MWInstrument instr = bg.instrument;
      if(isEmpty(bars)) continue;
      commitBars(instr, bars);
      progressDialog.setStatus(getString("MSG_IMPORTING_DATA", instr.getSymbol()), 1);
    }
  }

   /**
    * Returns the cached group for the instrument's string form and bar size, making it on first
    * use; isNew is recorded only then.
    */
   private BarGroup getBarGroup(MWInstrument instr, int barSize, boolean isNew) {
    String key = instr+" barSize: "+barSize;
    BarGroup bg = (BarGroup)instrumentGroups.get(key);
    if(bg != null) return bg;
    bg = new BarGroup(instr, barSize, isNew);
    instrumentGroups.put(key, bg);
    return bg;
  }

  /** Closes the progress dialog once the import task has finished */
  private void updateProgress() {
    closeProgress();
  }

  /** The spread on each side of a price, as a float */
  private static float tickSpread(double spread) {
    return (float)spread;
  }

  /**
   * The selected trading hours' name, or null when none is selected.
   */
  private String getTradingHoursId() {
    return tradingHoursCombo.getSelectedTradingHours() == null ? null : tradingHoursCombo.getSelectedTradingHours().getName();
  }

  /**
   * The chart's instrument when opened from a chart, otherwise the instrument given to the
   * constructor, which may be null.
   */
  private MWInstrument getTargetInstrument() {
    return chartContext == null ? fallbackInstrument : chartContext.getInstrument();
  }
}
