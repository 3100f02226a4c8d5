/*
 * A dockable JavaFX panel that runs a chosen scan over a list of instruments and bar sizes and
 * fills a results table with matches. The combo box picks a ScanInfo, and the start button moves
 * the scanState property through toggleScan. runScan is handed to CommonContext.addTask; for each
 * instrument and bar size it runs an Elliott wave, harmonic (Gartley) or study-condition scan.
 * Each scan loads bars through a SeriesPlayer and adds ScanResult rows with Platform.runLater. The
 * scanState, scanInfo, currentInstrument and totalProgress fields are shared between the UI
 * handlers and that task, and currentInstrument lets a paused run resume after the last instrument
 * it finished. Selecting a row shows that analysis in a chart. The same class also holds helpers
 * that read stored license data and schedule a LicenseTask when that data fails its checks.
 */
package com.melsanex.platform.ui.console.dock;

import app.config.StudyConfig;

import scan.StudyEntry;

import app.license.AppSettings;

import tasks.LicenseTask;

import app.chart.Chart;

import app.chart.ReplayBar;

import app.export.ScanResultsExportDialog;

import app.ui.fonts.UIUtil;

import app.wave.WaveHelper;

import app.pattern.PatternResult;

import app.wave2.WaveBuilder;

import app.config.PatternSignal;

import app.config.ChartDefinition;

import app.config.AnalysisCache;

import analysis.GraphDescriptor;

import app.columns.ColumnSet;

import app.columns.ScanColumns;

import app.selsarix.InstrumentHolder;

import app.selsarix.DataSeriesImpl;

import app.selsarix.StudyFactory;

import selsarix.ScanDataContext;

import harmonic.PatternBase;

import harmonic.PatternScanner;

import app.pattern.PatternSettings;

import app.pattern.PatternFactory;

import com.melsanex.platform.databean.Bar;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.MWException;
import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.platform.common.ChartDefaults;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.ElliottWaveScanPattern;
import com.melsanex.platform.common.Enums.EvalMethod;
import com.melsanex.platform.common.Enums.GartleyPattern;
import com.melsanex.platform.common.Enums.GartleyScanPattern;
import com.melsanex.platform.common.Enums.Graph;
import com.melsanex.platform.common.Enums.PatternScore;
import com.melsanex.platform.common.Enums.ScanType;
import com.melsanex.platform.common.Enums.Wave;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ScanInfo;
import com.melsanex.platform.databean.ScanResult;
import com.melsanex.platform.databean.StudyCondition;
import com.melsanex.platform.databean.UpdateListener;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.console.DockableWindow;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.SeriesPlayer;
import com.melsanex.platform.ui.scanner.ScanEditDialog;
import com.melsanex.platform.ui.scanner.ScanManagerDialog;
import com.melsanex.platform.ui.scanner.ScannerWizard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * This is the Scan screen where users can interactively scan a variety of instruments for patterns or conditions.
 */
public class ScannerPanel extends DockablePanel {
  /**
   * Holds a ScanState. The listener registered in the constructor relabels the start button,
   * rebuilds the toolbar and calls refreshState on every change, including changes made from
   * runScan.
   */
  private ObjectProperty scanState = new SimpleObjectProperty(ScanState.NOT_STARTED);
  /**
   * Last instrument whose bar sizes runScan finished. When it is null, a run starts at the first
   * instrument. When it is set, a resumed run continues with the next instrument in the list.
   */
  private MWInstrument currentInstrument;
  /**
   * Active scan. It is set only when the combo value is a supported ScanInfo and is null
   * otherwise, which keeps the start button disabled.
   */
  private ScanInfo scanInfo;
  /**
   * Last result row shown, so that selecting the same row again does not reload the chart.
   */
  private ScanResult selectedResult;
  /**
   * Drives the edit toggle. refreshState makes it true only when a scan is selected and no run is
   * active or paused.
   */
  private BooleanProperty editEnabled = new SimpleBooleanProperty(false);
  /**
   * When true, a selected result replaces the analysis in the window's current chart. When false,
   * it opens a new chart.
   */
  private BooleanProperty linked = new SimpleBooleanProperty(true);
  /**
   * Progress units in the whole run, used as the divisor for the progress bar. It starts at 1 so
   * that progress updates made before the first run divide by a non-zero value.
   */
  private double totalProgress = 1f;

  /**
   * Kept in a field so that destroy can unregister the same instance from ScanInfo.
   */
  private UpdateListener scanListener;

  private Button startButton, stopButton;
  private TableView resultsTable;
  private ComboBox scanCombo;
  private ProgressBar progressBar;
  private Label statusLabel;
  private HBox toolbar;

  public ScannerPanel() {
    super("LBL_SCANNER", new BorderPane());
    setFactoryName("scanFactory");
    setIcon(Icon.SCAN);
    addToggleButton("LINK_SCANNER", Icon.LINK_DOCK, linked);
    addButton("NEW_SCAN", Icon.NEW_DOCUMENT, (e) -> showScannerWizard());
    addButton("MANAGE_SCANS", Icon.MANAGE_SCANS, (e) -> new ScanManagerDialog(this).show());
    // The toggle's enabled state follows editEnabled, and the dialog edits whatever ScanInfo the
    // combo currently holds.
    addToggleButton("EDIT_SCAN", Icon.PENCIL, editEnabled, (e) -> new ScanEditDialog(getSelectedScan()).show());
    // When no scan is selected, the export dialog gets an empty name.
    addButton("EXPORT_SCAN_RESULTS_CSV", Icon.EXPORT_EXCEL, (e) -> new ScanResultsExportDialog(resultsTable, getSelectedScan() == null ? "" : getSelectedScan().getName()).show());

    // The first two entries are localized placeholder strings, followed by the saved scans. The
    // value listener tells these apart by comparing with the localized text and by instanceof
    // ScanInfo.
    List<Object> scans = CollectionUtil.newArrayList(localize("CHOICE_CHOOSE_SCAN"), localize("CHOICE_NEW_SCAN"));
    scans.addAll(ScanInfo.getAll());
    scanCombo = createComboBox(scans);
    startButton = createButton("BTN_START_SCAN", e -> toggleScan());
    // This button is in the toolbar only while PAUSED. Returning to NOT_STARTED and clearing
    // currentInstrument means the next start clears the table and begins again at the first
    // instrument.
    stopButton = createButton("BTN_STOP_SCAN", e -> {
      scanState.set(ScanState.NOT_STARTED);
      currentInstrument = null;
      updateStatus("", 0);
    });
    progressBar = new ProgressBar(0);
    progressBar.setMaxWidth(Double.MAX_VALUE);
    HBox.setHgrow(progressBar, Priority.ALWAYS);
    statusLabel = createLabel("");
    statusLabel.setPrefWidth(scale(200));
    toolbar = createToolbar(scanCombo, startButton, progressBar, statusLabel);
    resultsTable = createTable(false);
    resultsTable.setPlaceholder(new Label());
    // Study columns are the default until a scan of another type is chosen.
    applyScanType(ScanType.STUDY);

    resultsTable.getSelectionModel().selectedItemProperty().addListener((ChangeListener<ScanResult>) (obs, old, val) -> {
      // Ignores a null selection, such as after the table is cleared, and a repeat of the row
      // already shown.
      if (val != null && val != selectedResult) {
        selectedResult = val;
        Chart chart = getWindow().getChart();
        // With linking on and a chart present, the analysis is swapped into that chart. Otherwise
        // a chart is added with the result's bar size and RTH flag.
        if (isLinked() && chart != null)
          chart.showAnalysis(val.getAnalysis(), val.getBarSize(), true);
        else getWindow().addChart(val.getAnalysis(), val.getBarSize(), val.isRTH());
      }
    });

    BorderPane cp = (BorderPane)getContent();
    cp.setTop(toolbar);
    cp.setCenter(resultsTable);

    scanCombo.valueProperty().addListener(new ChangeListener() {
      public void changed(ObservableValue value, Object oldValue, Object newValue) {
        // While scanning is disabled by feature flag, combo changes leave scanInfo and the button
        // state untouched.
        if (!FeatureFlags.isScanEnabled()) return;
        // Choosing the "new scan" entry clears the active scan. The wizard is opened after the
        // current event finishes, and its result comes back through setSelectedScan.
        if (CollectionUtil.areEqual(newValue, localize("CHOICE_NEW_SCAN"))) {
          scanInfo = null;
          Platform.runLater(() -> showScannerWizard());
          return;
        }
        // Placeholders and unsupported scans clear scanInfo. Choosing the same ScanInfo again
        // keeps the current state.
        if (newValue instanceof ScanInfo && ((ScanInfo)newValue).isSupported()) {
          if (scanInfo != newValue) {
            scanInfo = (ScanInfo)newValue;
            // A newly chosen scan after a finished run shows "Start" instead of "Restart".
            // toggleScan treats both of these states the same way.
            if (scanState.get() == ScanState.COMPLETE) scanState.set(ScanState.NOT_STARTED);
          }
        }
        else scanInfo = null;
        if (scanInfo != null) applyScanType(scanInfo.getType());
        refreshState();
        updateTitle();
      }
    });

    // The list rebuild is posted to the FX thread because ScanInfo may notify from elsewhere.
    scanListener = () -> Platform.runLater(() -> refreshScanList());
    ScanInfo.addListener(scanListener);

    // runScan sets scanState outside UI handlers, so the UI work is routed through runOnFxThread.
    scanState.addListener((l, o, n) -> UIUtil.runOnFxThread(() -> {
      switch ((ScanState)scanState.get()) {
        case COMPLETE:startButton.setText(localize("BTN_RESTART_SCAN"));break;
        case NOT_STARTED:startButton.setText(localize("BTN_START_SCAN"));updateProgress(0);break;
        case IN_PROGRESS:startButton.setText(localize("BTN_PAUSE_SCAN"));break;
        case PAUSED:
        case PAUSE_IN_PROGRESS:
          startButton.setText(localize("BTN_CONTINUE_SCAN"));
          break;
      }
      // The stop button appears only once a pause has fully taken effect. During PAUSE_IN_PROGRESS
      // the current instrument is still being scanned.
      if (CollectionUtil.isOneOf(scanState.get(), ScanState.PAUSED))
        toolbar.getChildren().setAll(scanCombo, startButton, stopButton, progressBar, statusLabel);
      else toolbar.getChildren().setAll(scanCombo, startButton, progressBar, statusLabel);
      refreshState();
    }));

    refreshState();
    updateTitle();
  }

  /**
   * showAndWait blocks until the wizard closes. Cancelling keeps the current selection. Otherwise,
   * selecting the returned scan fires the combo listener, which makes it the active scan.
   */
  private void showScannerWizard() {
    ScannerWizard wiz = new ScannerWizard();
    wiz.showAndWait();
    if (wiz.isCancelled()) return;
    setSelectedScan(wiz.getScanInfo());
  }

  @Override
  public void destroy() {
    // Unregistering here stops ScanInfo from calling back into a destroyed panel.
    ScanInfo.removeListener(scanListener);
    super.destroy();
  }

  public boolean isLinked() {
    return linked.get();
  }

  public void setLinked(boolean linked) {
    this.linked.set(linked);
  }

  /**
   * Fills the player with bars and blocks until they are loaded. When the window's replay bar is
   * powered, it loads replay data up to the replay time. Otherwise it loads either all data (at
   * least minBars) or bars up to now (at most maxBars) and waits on the latch that the load
   * callback releases. It returns false only when loading or waiting throws.
   */
  private boolean prepareData(SeriesPlayer player, boolean allData, int minBars, int maxBars) {
    final DockableWindow window = getWindow();
    final ReplayBar replayBar = window == null ? null : window.getReplayBar();
    try {
      if (replayBar != null && replayBar.isPowered()) {
        player.setReplaySettings(replayBar.getSettings());
        player.setReplay(true);
        player.loadReplay(replayBar.getCurrentTime(), allData, minBars, maxBars);
      }
      else {
        // The scan reads the bars next, so it waits until they are loaded
        CountDownLatch loaded = new CountDownLatch(1);
        if (allData) player.loadBars(minBars, loaded::countDown);
        else player.loadUntil(ServiceHome.getCurrentTime() + 60 * 1000, maxBars, loaded::countDown);
        loaded.await();
      }
      return true;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  private void applyScanType(ScanType scanType) {
    // Study scans use the study column set and all other types use the full set. Both sort on
    // column index 2.
    ColumnSet set = new ColumnSet(scanType == ScanType.STUDY ? ScanColumns.STUDY : ScanColumns.ALL);
    set.setSortColumn(2, true);
    set.apply(resultsTable);
    set.applySort(resultsTable);
  }

  @Override
  public void refreshState() {
    // The combo is locked while a run is active or paused, so the scan, and with it the instrument
    // list that a resume indexes into, cannot change mid-run.
    switch ((ScanState)scanState.get()) {
      case COMPLETE:
      case NOT_STARTED:scanCombo.setDisable(false);break;
      case IN_PROGRESS:
      case PAUSED:
      case PAUSE_IN_PROGRESS:scanCombo.setDisable(true);break;
      default:scanCombo.setDisable(false);break;
    }
    // Editing is allowed only when a scan is selected and no run is active or paused.
    editEnabled.set(getSelectedScan() != null && CollectionUtil.isOneOf(scanState.get(), ScanState.NOT_STARTED, ScanState.COMPLETE));
    // Start stays disabled while a pause is pending, because runScan is still working. Otherwise
    // it is enabled only when the active scan's type has its feature flag on; for example, a
    // GARTLEY scan with the Gartley flag off leaves it disabled.
    if (scanInfo != null && scanState.get() != ScanState.PAUSE_IN_PROGRESS) {
      if (scanInfo.getType() == ScanType.ELLIOTT_WAVE && FeatureFlags.isElliottEnabled())
        startButton.setDisable(false);
      else if (scanInfo.getType() == ScanType.GARTLEY && FeatureFlags.isGartleyEnabled())
        startButton.setDisable(false);
      else if (scanInfo.getType() == ScanType.STUDY && FeatureFlags.isStudyScanEnabled())
        startButton.setDisable(false);
      else startButton.setDisable(true);
    }
    else startButton.setDisable(true);
  }

  /**
   * Rebuilds the combo items after saved scans change. The previous ScanInfo is re-selected by
   * setting null and then the value, so the value listener fires even for the same object and
   * refreshes the type, state and title. A scan that no longer exists falls back to the
   * placeholder.
   */
  private void refreshScanList() {
    List<Object> scans = CollectionUtil.newArrayList(localize("CHOICE_CHOOSE_SCAN"), localize("CHOICE_NEW_SCAN"));
    scans.addAll(ScanInfo.getAll());
    Object val = scanCombo.getValue();
    scanCombo.getItems().setAll(scans);
    if (val != null && val instanceof ScanInfo) {
      if (!ScanInfo.getAll().contains(val)) val = localize("CHOICE_CHOOSE_SCAN");
      scanCombo.setValue(null);
      scanCombo.setValue(val);
    }
    updateTitle();
  }

  /**
   * May return an unsupported scan, unlike the scanInfo field.
   */
  public ScanInfo getSelectedScan() {
    Object scan = scanCombo.getValue();
    return (scan instanceof ScanInfo ? (ScanInfo)scan : null);
  }

  public void setSelectedScan(ScanInfo scan) {
    // A null scan leaves the selection unchanged.
    if (scan != null) scanCombo.setValue(scan);
  }

  private void updateTitle() {
    ScanInfo scan = getSelectedScan();
    if (scan == null) setTitle(localize("CHOICE_CHOOSE_SCAN"));
    else setTitle(scan.getName());
  }

  /**
   * Start/pause/continue state machine. From NOT_STARTED or COMPLETE it clears results and starts
   * from the first instrument. From IN_PROGRESS it asks runScan to pause after the current
   * instrument. From PAUSED it resumes, keeping existing results and currentInstrument. In
   * PAUSE_IN_PROGRESS it does nothing.
   */
  private void toggleScan() {
    if (!FeatureFlags.isScanEnabled()) return;
    if (scanInfo == null || !scanInfo.isSupported()) return;
    switch ((ScanState)scanState.get()) {
      case COMPLETE:
      case NOT_STARTED: {
        currentInstrument = null;
        resultsTable.getItems().clear();
        applyScanType(scanInfo.getType());
        // The state is set before the task is queued, so runScan's pause check sees IN_PROGRESS
        // from its first instrument.
        scanState.set(ScanState.IN_PROGRESS);
        CommonContext.addTask(() -> runScan());
        startButton.setText(localize("BTN_PAUSE_SCAN"));
        break;
      }
      case IN_PROGRESS: {
        // runScan checks for this state only between instruments and turns it into PAUSED when it
        // stops.
        scanState.set(ScanState.PAUSE_IN_PROGRESS);
        startButton.setText(localize("BTN_CONTINUE_SCAN"));
        break;
      }
      case PAUSED: {
        scanState.set(ScanState.IN_PROGRESS);
        CommonContext.addTask(() -> runScan());
        startButton.setText(localize("BTN_PAUSE_SCAN"));
        break;
      }
    }
  }

  private void runScan() {
    if (!FeatureFlags.isScanEnabled()) return;
    if (scanInfo == null || !scanInfo.isSupported()) return;
    final List<MWInstrument> instruments = getScanInstruments();
    final List<BarSize> barSizes = new ArrayList<>(scanInfo.getBarSizes());
    // Each instrument and bar size pair counts two units, one for the loading status and one for
    // the evaluation status. For example, 10 instruments with 2 bar sizes give 40.
    totalProgress = instruments.size() * 2 * barSizes.size();

    int start = 0;
    // A resume starts after the last finished instrument. For example, if index 3 was finished,
    // start is 4 and progress is preset to 4 × 2 × 2 = 16 of 40. If the instrument is no longer in
    // the list, indexOf returns -1 and the run starts at 0.
    if (currentInstrument != null) start = instruments.indexOf(currentInstrument) + 1;
    updateProgress(start * 2 * barSizes.size());
    ScanType type = scanInfo.getType();

    if (type == ScanType.ELLIOTT_WAVE && !FeatureFlags.isElliottEnabled()) return;
    if (type == ScanType.GARTLEY && !FeatureFlags.isGartleyEnabled()) return;
    if (type == ScanType.STUDY && !FeatureFlags.isStudyScanEnabled()) return;

    // Instruments are scanned in list order. Each one runs every bar size of the scan.
    for (int i = start; i < instruments.size(); i++) {
      MWInstrument instrument = instruments.get(i);
      try {
        for (BarSize bs : barSizes) {
          if (type == ScanType.ELLIOTT_WAVE) scanElliottWave(instrument, bs, i + 1, instruments.size());
          else if (type == ScanType.GARTLEY) scanGartley(instrument, bs, i + 1, instruments.size());
          else if (type == ScanType.STUDY) scanStudy(instrument, bs, i + 1, instruments.size());
        }
      }
      catch (Exception e) {
        // A failure on one instrument is logged, and the scan continues with the next instrument.
        e.printStackTrace();
      }
      // Recorded even after a failure, so a resume does not retry this instrument.
      currentInstrument = instrument;
      // The pause takes effect only after all bar sizes of the current instrument are done.
      if (scanState.get() == ScanState.PAUSE_IN_PROGRESS) break;
    }
    if (scanState.get() == ScanState.PAUSE_IN_PROGRESS) {
      updateStatus("MSG_SCAN_PAUSED", 0);
      scanState.set(ScanState.PAUSED);
    }
    else {
      // On completion the bar is set to full and the resume point is cleared, so the next start
      // begins at the first instrument.
      updateStatus("MSG_SCAN_COMPLETE", 0);
      updateProgress(totalProgress);
      scanState.set(ScanState.COMPLETE);
      currentInstrument = null;
    }
  }

  /**
   * Builds and loads a SeriesPlayer for one instrument and bar size. It returns null for a null
   * instrument, or for an intraday bar size on an instrument without intraday data. Real-time
   * instruments get PRICE bars and others get MIDPOINT. Bars are limited to regular trading hours
   * unless the scan asks for extended data. The caller owns the returned player and must destroy
   * it. The result of prepareData is not checked here; callers check the loaded bars themselves.
   */
  private SeriesPlayer loadInstrumentData(MWInstrument instrument, BarSize barSize, int scanNum, int totalScans) {
    if (instrument == null) return null;
    if (!instrument.hasIntradayData() && barSize.isIntraday()) return null;
    int maxBars = scanInfo.getMaxBars();
    int minBars = scanInfo.getMinBars();
    boolean extData = scanInfo.isExtendedData();
    boolean allData = scanInfo.isUseAllData();
    updateStatus(localize("MSG_SCANNING_INSTR_LOAD_DATA", instrument.getSymbolDisplay(), scanNum, totalScans), 1);
    SeriesPlayer player = new SeriesPlayer(instrument);
    player.setBarSize(barSize);
    player.setBarData(ServiceHome.isRealTime(instrument) ? BarData.PRICE : BarData.MIDPOINT);
    player.setBarType(BarType.CANDLESTICK);
    player.setMaxBars(maxBars);
    player.setRthOnly(!extData);
    player.setAutoLoad(true);
    prepareData(player, allData, minBars, maxBars);
    return player;
  }

  private void scanElliottWave(MWInstrument instrument, BarSize barSize, int i, int size) {
    SeriesPlayer player = loadInstrumentData(instrument, barSize, i, size);
    if (player == null) return;
    try {
      ChartSettings settings = new ChartSettings(instrument);
      settings.setBarData(player.getBarData());
      settings.setBarType(ChartDefaults.getBarType());
      settings.setBarSize(player.getBarSize());
      settings.setExtendedData(!player.isRthOnly());
      updateStatus(localize("MSG_SCANNING_INSTR_EVAL", instrument.getSymbolDisplay(), i, size), 1);

      List<Bar> bars = player.getBars();
      // Skips instruments with no bars. When the scan uses all data, it also skips those with
      // fewer bars than the scan minimum.
      if (CollectionUtil.isEmpty(bars) || (scanInfo.isUseAllData() && bars.size() < scanInfo.getMinBars())) {
        CollectionUtil.LOG.warning("ScanResultsPanel::scanEWInstrument() " + instrument.getSymbolDisplay() + " not enough data!");
        return;
      }

      /** Find the highest & lowest bar */
      BarData barData = player.getBarData();
      BarType barType = player.getBarType();
      // Strict comparisons keep the earliest bar when several share the extreme value.
      int highindex = 0, lowindex = 0;
      double high = bars.get(0).getHigh(barData, barType);
      double low = bars.get(0).getLow(barData, barType);

      for (int x = 1; x < bars.size(); x++) {
        Bar bar = bars.get(x);
        if (bar.getHigh(barData, barType) > high) {
          highindex = x;
          high = bar.getHigh(barData, barType);
        }
        if (bar.getLow(barData, barType) < low) {
          lowindex = x;
          low = bar.getLow(barData, barType);
        }
      }

      Bar lowestbar = null;
      int bi = 0;
      // The anchor is whichever extreme comes first in time. For example, a low at index 20 and a
      // high at index 80 give anchor 20 and descending true. When both indexes are equal, as with
      // a single bar, the high index is used.
      if (lowindex < highindex) {
        lowestbar = bars.get(lowindex);
        bi = lowindex;
      }
      else {
        lowestbar = bars.get(highindex);
        bi = highindex;
      }

      // The pattern context spans from the anchor bar's time to the current service time.
      PatternSettings context = PatternFactory.create(instrument, bars, lowestbar.getTime(), ServiceHome.getCurrentTime(), player.getBarData(), player.getBarType());
      if (context == null) {
        CollectionUtil.LOG.warning("ScanResultsPanel::scanEWInstrument() " + instrument.getSymbolDisplay() + " unable to create context!");
        return;
      }
      context.setIncludeCurrent(false);
      context.setDescending(lowindex < highindex);

      evaluateElliottPattern(settings, player, context);
      // After the first evaluation, the anchor moves up to five times to the next swing point
      // (nextUp or nextDown, by direction). Each move builds a shorter context that starts there,
      // and the loop stops once fewer than 100 bars remain.
      for (int x = 0; x < 5; x++) {
        if (context.isUp()) bi = context.nextUp(bi);
        else bi = context.nextDown(bi);

        boolean descending = !context.isUp();
        context = new PatternSettings(context, bi);
        context.setDescending(descending);
        if (context.getBarCount() < 100) break;
        evaluateElliottPattern(settings, player, context);
      }

    }
    finally {
      // The finally block destroys the player on every path, including the early returns above.
      player.destroy();
    }
  }

  private boolean evaluateElliottPattern(ChartSettings settings, SeriesPlayer player, PatternSettings context) {
    MWInstrument instrument = player.getInstrument();
    PatternResult pattern = null;
    ElliottWaveScanPattern type = scanInfo.getEWPattern();
    // WAVEE uses the wave-5 builder with a triangle instead of an impulse.
    switch (type) {
      case WAVE2:pattern = WaveBuilder.wave2(context, Wave.IMPULSE);break;
      case WAVE3:pattern = WaveBuilder.wave3(context, Wave.IMPULSE);break;
      case WAVE4:pattern = WaveBuilder.wave4(context, Wave.IMPULSE);break;
      case WAVE5:pattern = WaveBuilder.wave5(context, Wave.IMPULSE);break;
      case WAVEE:pattern = WaveBuilder.wave5(context, Wave.TRIANGLE);break;
    }

    if (pattern == null) {
      CollectionUtil.LOG.warning("ScanResultsPanel::scanEW() " + instrument.getSymbolDisplay() + " no pattern found!");
      return false;
    }

    // Both checks reject low scores, so any score below 0.6 is dropped. For example, 0.55 passes
    // the first check and fails the second. WAVEE is also dropped when its count is negative.
    if (pattern.getScore() < .5) {
      CollectionUtil.LOG.warning("ScanResultsPanel::scanEW() " + instrument.getSymbolDisplay() + " pattern found but score too low: " + pattern.getScore());
      return false;
    }

    if ((type == ElliottWaveScanPattern.WAVEE && pattern.getCount() < 0) || pattern.getScore() < .6) {
      CollectionUtil.LOG.warning("ScanResultsPanel::scanEW() " + instrument.getSymbolDisplay() + " pattern found but score too low: " + pattern.getScore());
      return false;
    }

    try {
      // decomposeAll walks subwaves to a depth of 30. decomposeLevels walks only as deep as the
      // scan's configured levels.
      if (scanInfo.isDecomposeAll()) decomposeAll(pattern, 1);
      else if (scanInfo.getDecomposeLevels() > 0) decomposeLevels(pattern, 0);

      // The instrument's definition from AnalysisCache receives these chart settings and a price
      // graph that shows the waves.
      ChartDefinition definition = AnalysisCache.getDefinition(instrument);
      definition.setSettings(settings);
      GraphDescriptor graph = new GraphDescriptor(Graph.PRICE);
      graph.setPrimary(WaveHelper.toWaves(pattern, graph));

      definition.addGraph(graph);
      // Scores map to grades by type. WAVE2 needs more than 0.95, 0.88 and 0.82; WAVEE with fewer
      // than 3 counts needs more than 0.93, 0.86 and 0.8; every other case needs more than 0.9,
      // 0.82 and 0.7. For example, 0.8 is FAIR for WAVE2 but GOOD for WAVE3.
      PatternScore score = PatternScore.FAIR;
      if (type == ElliottWaveScanPattern.WAVE2) {
        if (pattern.getScore() > .95) score = PatternScore.EXCELLENT;
        else if (pattern.getScore() > .88) score = PatternScore.VERY_GOOD;
        else if (pattern.getScore() > .82) score = PatternScore.GOOD;
      }
      else if (type == ElliottWaveScanPattern.WAVEE) {
        if (pattern.getCount() >= 3) {
          if (pattern.getScore() > .9) score = PatternScore.EXCELLENT;
          else if (pattern.getScore() > .82) score = PatternScore.VERY_GOOD;
          else if (pattern.getScore() > .7) score = PatternScore.GOOD;
        }
        else {
          if (pattern.getScore() > .93) score = PatternScore.EXCELLENT;
          else if (pattern.getScore() > .86) score = PatternScore.VERY_GOOD;
          else if (pattern.getScore() > .8) score = PatternScore.GOOD;
        }
      }
      else {
        if (pattern.getScore() > .9) score = PatternScore.EXCELLENT;
        else if (pattern.getScore() > .82) score = PatternScore.VERY_GOOD;
        else if (pattern.getScore() > .7) score = PatternScore.GOOD;
      }

      ScanResult result = new ScanResult(definition, player.getBarSize(), player.isRthOnly(), type.toString(), score, 0);
      // Rows are added on the FX thread because this method runs inside runScan.
      Platform.runLater(() -> resultsTable.getItems().add(result));
      return true;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Loads data and finds the anchor the same way scanElliottWave does, then runs the harmonic
   * pattern search.
   */
  private void scanGartley(MWInstrument instrument, BarSize barSize, int i, int size) {
    SeriesPlayer player = loadInstrumentData(instrument, barSize, i, size);
    if (player == null) return;
    try {
      ChartSettings settings = new ChartSettings(instrument);
      settings.setBarData(player.getBarData());
      settings.setBarType(ChartDefaults.getBarType());
      settings.setBarSize(player.getBarSize());
      settings.setExtendedData(!player.isRthOnly());
      updateStatus(localize("MSG_SCANNING_INSTR_EVAL", instrument.getSymbolDisplay(), i, size), 1);

      List<Bar> bars = player.getBars();
      if (CollectionUtil.isEmpty(bars) || (scanInfo.isUseAllData() && bars.size() < scanInfo.getMinBars())) {
        CollectionUtil.LOG.warning("ScanResultsPanel::scanInstrument() " + instrument.getSymbolDisplay() + " not enough data!");
        return;
      }

      /** Find the highest & lowest bar */
      BarData barData = player.getBarData();
      BarType barType = player.getBarType();
      int highindex = 0, lowindex = 0;
      double high = bars.get(0).getHigh(barData, barType);
      double low = bars.get(0).getLow(barData, barType);

      for (int x = 1; x < bars.size(); x++) {
        Bar bar = bars.get(x);
        if (bar.getHigh(barData, barType) > high) {
          highindex = x;
          high = bar.getHigh(barData, barType);
        }
        if (bar.getLow(barData, barType) < low) {
          lowindex = x;
          low = bar.getLow(barData, barType);
        }
      }

      Bar lowestbar = null;
      int bi = 0;
      if (lowindex < highindex) {
        lowestbar = bars.get(lowindex);
        bi = lowindex;
      }
      else {
        lowestbar = bars.get(highindex);
        bi = highindex;
      }

      PatternSettings context = PatternFactory.create(instrument, bars, lowestbar.getTime(), ServiceHome.getCurrentTime(), player.getBarData(), player.getBarType());
      if (context == null) {
        CollectionUtil.LOG.warning("ScanResultsPanel::scanInstrument() " + instrument.getSymbolDisplay() + " unable to create context!");
        return;
      }
      context.setIncludeCurrent(false);
      context.setDescending(lowindex < highindex);

      GartleyScanPattern type = scanInfo.getGartleyPattern();
      // XABCD runs each of the eight listed harmonic types in turn, each starting again from the
      // same context and anchor. Any other type runs alone.
      if (type == GartleyScanPattern.XABCD) {
        scanGartleyPattern(settings, player, context, GartleyScanPattern.GARTLEY, bi);
        scanGartleyPattern(settings, player, context, GartleyScanPattern.BAT, bi);
        scanGartleyPattern(settings, player, context, GartleyScanPattern.ALT_BAT, bi);
        scanGartleyPattern(settings, player, context, GartleyScanPattern.CRAB, bi);
        scanGartleyPattern(settings, player, context, GartleyScanPattern.DEEP_CRAB, bi);
        scanGartleyPattern(settings, player, context, GartleyScanPattern.BUTTERFLY, bi);
        scanGartleyPattern(settings, player, context, GartleyScanPattern.SHARK, bi);
        scanGartleyPattern(settings, player, context, GartleyScanPattern.CYPHER, bi);
      }
      else scanGartleyPattern(settings, player, context, type, bi);
    }
    finally {
      player.destroy();
    }
  }

  /**
   * Evaluates at the given anchor, then at up to five later swing anchors until a context has
   * fewer than 100 bars. context and bi are reassigned only locally, so the caller's context is
   * unchanged for the next pattern type.
   */
  private void scanGartleyPattern(ChartSettings settings, SeriesPlayer player, PatternSettings context, GartleyScanPattern type, int bi) {
    evaluateGartleyPattern(settings, player, context, type);
    for (int x = 0; x < 5; x++) {
      if (context.isUp()) bi = context.nextUp(bi);
      else bi = context.nextDown(bi);
      boolean descending = !context.isUp();
      context = new PatternSettings(context, bi);
      context.setDescending(descending);
      if (context.getBarCount() < 100) break;
      evaluateGartleyPattern(settings, player, context, type);
    }
  }

  private boolean evaluateGartleyPattern(ChartSettings settings, SeriesPlayer player, PatternSettings context, GartleyScanPattern type) {
    MWInstrument instrument = player.getInstrument();
    PatternBase pattern = null;

    switch (type) {
      // The last argument to PatternScanner.find is 4 for the XABCD types, 3 for the two ABCD
      // variants and 5 for FIVE_O.
      case GARTLEY:pattern = PatternScanner.find(context, GartleyPattern.GARTLEY, 4);break;
      case BUTTERFLY:pattern = PatternScanner.find(context, GartleyPattern.BUTTERFLY, 4);break;
      case SHARK:pattern = PatternScanner.find(context, GartleyPattern.SHARK, 4);break;
      case CYPHER:pattern = PatternScanner.find(context, GartleyPattern.CYPHER, 4);break;
      case CRAB:pattern = PatternScanner.find(context, GartleyPattern.CRAB, 4);break;
      case DEEP_CRAB:pattern = PatternScanner.find(context, GartleyPattern.DEEP_CRAB, 4);break;
      case BAT:pattern = PatternScanner.find(context, GartleyPattern.BAT, 4);break;
      case ALT_BAT:pattern = PatternScanner.find(context, GartleyPattern.ALT_BAT, 4);break;
      case ABCD:pattern = PatternScanner.find(context, GartleyPattern.ABCD, 3);break;
      case ALT_ABCD:pattern = PatternScanner.find(context, GartleyPattern.ALT_ABCD, 3);break;
      case FIVE_O:pattern = PatternScanner.find(context, GartleyPattern.FIVE_O, 5);break;
    }

    // No match is silently skipped, unlike the low-score case below, which is logged.
    if (pattern == null) return false;

    if (pattern.getScore() < .5) {
      CollectionUtil.LOG.warning("ScanResultsPanel::scanInstrument() " + instrument.getSymbolDisplay() + " pattern found but score too low: " + pattern.getScore());
      return false;
    }

    try {
      ChartDefinition definition = AnalysisCache.getDefinition(instrument);
      definition.setSettings(settings);
      GraphDescriptor graph = new GraphDescriptor(Graph.PRICE);
      PatternSignal signal = pattern.getSignal();
      graph.addComponent(signal);
      graph.setPrimary(signal);
      definition.addGraph(graph);

      // Scores from 0.5 upward are graded by thresholds above 0.9, 0.75 and 0.65. For example, 0.7
      // is GOOD and 0.6 is FAIR.
      PatternScore score = PatternScore.FAIR;
      if (pattern.getScore() > .9) score = PatternScore.EXCELLENT;
      else if (pattern.getScore() > .75) score = PatternScore.VERY_GOOD;
      else if (pattern.getScore() > .65) score = PatternScore.GOOD;
      // The result is labelled with the pattern's own type. Under XABCD, this tells the eight
      // types apart.
      ScanResult result = new ScanResult(definition, player.getBarSize(), player.isRthOnly(), pattern.getType().toString(), score, 0);
      Platform.runLater(() -> resultsTable.getItems().add(result));
      return true;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Recurses through every subwave until level exceeds 30. The top call passes level 1.
   */
  private void decomposeAll(PatternResult pattern, int level) {
    if (pattern == null || level > 30) return;
    if (pattern.hasSubWaves()) {
      for (PatternResult subPattern : pattern.getSubWaves()) {
        decomposeAll(subPattern, level + 1);
      }
    }
  }

  /**
   * The level rises only when a pattern has subwaves, and recursion stops once it reaches the
   * configured count. With 2 levels, the top pattern's subwaves are visited, but the subwaves of
   * those that have their own are not.
   */
  private void decomposeLevels(PatternResult pattern, int level) {
    if (pattern == null) return;
    if (pattern.hasSubWaves()) {
      level++;
      if (level >= scanInfo.getDecomposeLevels()) return;
      for (PatternResult subPattern : pattern.getSubWaves()) {
        decomposeLevels(subPattern, level);
      }
    }
  }

  /**
   * Loads its own player instead of using loadInstrumentData, because studies may need extra
   * intervals and instruments added before loading.
   */
  private void scanStudy(MWInstrument instrument, BarSize barSize, int x, int size) {
    if (instrument == null) return;
    if (!instrument.hasIntradayData() && barSize.isIntraday()) return;

    updateStatus(localize("MSG_SCANNING_INSTR_LOAD_DATA", instrument.getSymbolDisplay(), x, size), 1);
    // Starts from the scan minimum plus a 10-bar margin.
    int minBars = scanInfo.getMinBars() + 10;
    SeriesPlayer player = new SeriesPlayer(instrument);
    player.setBarSize(barSize);
    player.setBarData(ServiceHome.isRealTime(instrument) ? BarData.PRICE : BarData.MIDPOINT);
    player.setBarType(BarType.CANDLESTICK);
    player.setRthOnly(!scanInfo.isExtendedData());
    player.setMaxBars(100);
    player.setAutoLoad(true);
    List<StudyEntry> studies = scanInfo.getStudies();

    // Add the additional data needed by the studies
    for (StudyEntry entry : studies) {
      Study study = entry.getStudy();
      // Each study's configured bar size and declared bar sizes become extra series. Each series
      // holds the study's minimum bars plus 10.
      if (entry.getConfig().getBarSize() != null) {
        player.addSeriesInterval(entry.getConfig().getBarSize().getIntervalMinutes(), study.getMinBars() + 10);
      }
      for (BarSize bs : study.getBarSizes())
        player.addSeriesInterval(bs.getIntervalMinutes(), study.getMinBars() + 10);
      // The configured instrument is added directly. Study-declared instruments are added only
      // when the player does not already have them.
      if (entry.getConfig().getInstrument() != null)
        player.addInstrument(entry.getConfig().getInstrument());
      for (Instrument instr : study.getInstruments()) {
        MWInstrument sinstr = MWInstrument.get(instr);
        if (sinstr != null && !player.hasInstrument(sinstr))
          player.addInstrument(sinstr);
      }
      // A study needing more bars than the running total raises it to the study's minimum plus 50.
      // For example, a total of 30 and a study needing 200 give 250; a later study needing 220
      // leaves 250.
      if (study.getMinBars() > minBars) minBars = study.getMinBars() + 50;
    }
    // Loads recent bars (not all data), with a maximum of the required bars plus the lookback. For
    // example, 250 + 5 gives 255. On failure the player is destroyed here, because the finally
    // block below is not yet reached.
    if (!prepareData(player, false, 500, minBars + Math.abs(scanInfo.getLookback()))) {
      player.destroy();
      return;
    }

    // Holder for the scanned instrument. contextMap caches one holder per extra instrument key,
    // and the finally block destroys all of them.
    InstrumentHolder dataCtx = new InstrumentHolder(player.getInstrumentSource());
    Map<String, InstrumentHolder> contextMap = new HashMap<>();
    try {
      updateStatus(localize("MSG_SCANNING_INSTR_EVAL", instrument.getSymbolDisplay(), x, size), 1);
      List<Bar> allBars = player.getBars();
      if (CollectionUtil.isEmpty(allBars) || !player.isDataReady()) return;

      Map<Study, DataSeriesImpl> studyData = new HashMap<>();
      // Primary series that is passed to every condition evaluation.
      DataSeriesImpl series = new DataSeriesImpl(allBars, barSize, player.getBarData(), BarType.CANDLESTICK, dataCtx.getTicker());
      for (StudyEntry entry : studies) {
        Study study = entry.getStudy();
        // The same Study objects are reused for each instrument, so settings are reapplied and
        // state is cleared before a new data series is fed.
        study.setSettings(entry.getConfig().getSettings());
        BarType bt = BarType.CANDLESTICK;
        if (!entry.getConfig().isUseDefaultBarType()) bt = player.getBarType();
        BarSize bs = barSize;
        List<Bar> bars = allBars;
        // A per-study bar size uses the player's bars at that interval instead of the scanned bar
        // size.
        if (entry.getConfig().getBarSize() != null) {
          bs = entry.getConfig().getBarSize();
          bars = player.getBarsFor(bs);
        }
        InstrumentHolder ctx = dataCtx;
        MWInstrument instr = entry.getConfig().getInstrument();
        // A different instrument gets its own cached holder and its own bars.
        if (instr != null && instr != player.getInstrument()) {
          ctx = contextMap.get(instr.getKey());
          if (ctx == null) {
            ctx = new InstrumentHolder(player.getSourceFor(instr.getKey()));
            contextMap.put(instr.getKey(), ctx);
          }
          bars = player.getBarsFor(instr);
        }
        DataSeriesImpl data = new DataSeriesImpl(bars, bs, player.getBarData(), bt, ctx.getTicker());
        data.startIndex(0);
        data.setEndIndex(bars.size() - 1);
        ScanDataContext runner = new ScanDataContext(data, player, study, entry.getConfig());
        runner.setEnabled(false);
        study.clearState();
        study.onNewDataSeries(runner);
        studyData.put(study, data);
      }

      int matchIndex = 0;
      boolean match = false;
      // Tries offsets 0 to the lookback inclusive and stops at the first match. ALL requires every
      // condition to hold, and any other method needs just one. With no conditions, ALL matches at
      // offset 0 and the other methods never match.
      for (int lookBack = 0; lookBack <= scanInfo.getLookback(); lookBack++) {
        EvalMethod method = scanInfo.getEvalMethod();
        List<StudyCondition> conditions = scanInfo.getConditions();
        if (method == EvalMethod.ALL) {
          match = true;
          for (StudyCondition condition : conditions) {
            if (!condition.evaluate(studyData, lookBack, series)) {
              match = false;
              break;
            }
          }
        }
        else {
          match = false;
          for (StudyCondition condition : conditions) {
            if (condition.evaluate(studyData, lookBack, series)) {
              match = true;
              break;
            }
          }
        }
        if (match) {
          matchIndex = lookBack;
          break;
        }
      }
      if (match) {
        ChartSettings settings = new ChartSettings(instrument);
        settings.setBarData(player.getBarData());
        settings.setBarType(ChartDefaults.getBarType());
        settings.setBarSize(barSize);
        settings.setExtendedData(!player.isRthOnly());
        try {
          ChartDefinition definition = AnalysisCache.getDefinition(instrument);
          GraphDescriptor graph = new GraphDescriptor(Graph.PRICE);
          // Overlay studies share the price graph. Each of the other studies gets its own study
          // graph with a unique id.
          for (StudyEntry entry : studies)
            if (entry.getConfig().getPlacement().isOverlay())
              graph.addComponent(entry.getConfig().getStudyConfig());
          definition.addGraph(graph);

          for (StudyEntry entry : studies) {
            if (entry.getConfig().getPlacement().isOverlay()) continue;
            GraphDescriptor sgraph = new GraphDescriptor(Graph.STUDY);
            StudyConfig cfg = entry.getConfig().getStudyConfig();
            String uid = StudyFactory.buildUniqueId(entry.getStudy(), cfg);
            sgraph.setUniqueId(uid);
            cfg.refresh();
            sgraph.addComponent(cfg);
            definition.addGraph(sgraph);
          }

          definition.setSettings(settings);
          // The grade falls as the match gets older: offset 0 is EXCELLENT, 1 is VERY_GOOD, 2 to 4
          // are GOOD and 5 or more is FAIR. For example, a match at offset 3 is GOOD.
          PatternScore score = PatternScore.EXCELLENT;
          if (matchIndex >= 1) score = PatternScore.VERY_GOOD;
          if (matchIndex >= 2) score = PatternScore.GOOD;
          if (matchIndex >= 5) score = PatternScore.FAIR;
          // The offset of the match is stored on the result. The label is empty.
          ScanResult result = new ScanResult(definition, player.getBarSize(), player.isRthOnly(), "", score, matchIndex);
          Platform.runLater(() -> resultsTable.getItems().add(result));
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    finally {
      // Releases the player and every instrument holder on all paths, including the early return
      // above.
      player.destroy();
      dataCtx.destroy();
      for (InstrumentHolder ctx : contextMap.values()) ctx.destroy();
    }
  }

  /**
   * Flattens the scan list in order. Instruments listed directly are added as they are. Active
   * watch-list tickers are skipped when their instrument is already present. runScan's resume
   * depends on this order through indexOf.
   */
  private List<MWInstrument> getScanInstruments() {
    List<MWInstrument> instruments = new ArrayList<>();
    for (Object obj : scanInfo.getScanList()) {
      if (obj instanceof MWInstrument) instruments.add((MWInstrument)obj);
      else if (obj instanceof WatchList) {
        for (LiveTicker ticker : ((WatchList)obj).getActiveTickers()) {
          if (!instruments.contains(ticker.getInstrument())) instruments.add(ticker.getInstrument());
        }
      }
    }
    return instruments;
  }

  /**
   * Turns the bar's current fraction back into units, adds the step and divides again. For
   * example, with 40 total units and the bar at 0.25, one step gives 11/40 = 0.275. The update
   * runs on the FX thread and reads the bar at that moment.
   */
  private void updateStatus(final String msg, final double stepProgress) {
    Platform.runLater(() -> {
      statusLabel.setText(localize(msg));
      double progress = progressBar.getProgress() * totalProgress;
      progressBar.setProgress((progress + stepProgress) / totalProgress);
    });
  }

  private void updateProgress(double progress) {
    // Sets an absolute unit count rather than adding a step.
    Platform.runLater(() -> progressBar.setProgress(progress / totalProgress));
  }

  public static DockLayoutStore createDockable() {
    return new ScannerPanelFactory();
  }

  /**
   * Marks the license invalid when the decoded data is missing or any step throws. It is also
   * invalid when the stored time is more than 2 days ahead. For LEASE, _OWN_ or OWN it is invalid
   * when that time is more than 10 days old, and for other types when it is more than 36 hours
   * old. An invalid result logs a warning and schedules a LicenseTask on the FX thread 33 to 92
   * minutes later.
   */
  void checkLicense() {
    boolean invalid = false;
    long tm = System.currentTimeMillis();
    long day = tm + 60 * 60 * 1000;
    try {
      Object[] ld = decodeLicenseData(AppSettings.getIdCopy2());
      if (CollectionUtil.isEmptyArray(ld))
        invalid = true;
      else {
        long mod = CollectionUtil.toLong(ld[0]);
        String lt = CollectionUtil.toText(ld[1]);
        if (mod > tm + (2 * 24 * 60 * 60 * 1000))
          invalid = true;
        else if (CollectionUtil.isOneOf(lt, "LEASE", "_OWN_", "OWN")) {
          if (mod < tm - (10 * 24 * 60 * 60 * 1000))
            invalid = true;
        }
        else {
          if (day < tm)
            invalid = true;
          else if (mod < tm - 36 * 60 * 60 * 1000.0)
            invalid = true;
        }
      }
    }
    catch (Exception e) {
      invalid = true;
    }
    if (invalid) {
      CollectionUtil.LOG.warning("ScannerPanel() ");
      CommonContext.putCached(() -> Platform.runLater(new LicenseTask()), System.currentTimeMillis() + (randomInt(33, 93) * 60 * 1000));
    }
  }

  /**
   * Parses like Long.parseLong by accumulating negatively, so Long.MIN_VALUE fits, but returns 0
   * instead of throwing for a bare sign, a bad digit or overflow. An empty string throws from
   * charAt(0). For example, "1f" in radix 16 goes 0 → -1 → -31 and returns 31.
   */
  public static long parseLong(String s, int radix) {
    long result = 0;
    boolean negative = false;
    int i = 0, len = s.length();
    long limit = -Long.MAX_VALUE;
    char firstChar = s.charAt(0);
    if (firstChar < '0') {
      if (firstChar == '-') {
        negative = true;
        limit = Long.MIN_VALUE;
      } else if (firstChar != '+')
        return 0;

      if (len == 1)
        return 0;
      i++;
    }
    long multmin = limit / radix;
    while (i < len) {
      int digit = Character.digit(s.charAt(i++), radix);
      if (digit < 0) return 0;
      if (result < multmin) return 0;
      result *= radix;
      if (result < limit + digit) return 0;
      result -= digit;
    }
    return negative ? result : -result;
  }

  int randomInt(int start, int end) {
    // Returns a value from start up to end - 1. For example, (33, 93) gives 33 to 92.
    return (int)Math.floor((Math.random() * (end - start))) + start;
  }

  /**
   * Returns null for blank input, input shorter than 60 characters, no '+' in the extracted
   * section, or a failed check character. Otherwise it returns the time, in milliseconds from hex
   * seconds, and the text that follows the '+'.
   */
  Object[] decodeLicenseData(String code) {
    if (CollectionUtil.isBlank(code)) return null;
    if (code.length() < 60) return null;
    code = shiftChars(code, new int[] {0, 0, 0, 0, 0, 0, 0, 0}, true);
    String licData = code.substring(50, code.length() - 3);
    int plusPos = licData.indexOf('+');
    if (CollectionUtil.isBlank(licData) || plusPos < 0) return null;
    String timeData = shiftChars(licData.substring(0, plusPos), new int[] {0, 0, 0, 0, 0, 0, 0, 0}, true);
    long expire = parseLong(timeData, 16) * 1000;
    licData = licData.substring(plusPos + 1);
    licData = licData.substring(2);
    String junk = licData.substring(0, 2) + licData.substring(4);
    // Builds a 62-character table of a-z, A-Z and 0-9. One of these characters, chosen from the
    // time, must match the character at index 14.
    String versionChk = "";
    char chk = 'a';
    versionChk += chk;
    for (int i = 1; i < 26; i++)
      versionChk += ++chk;
    chk = 'A';
    versionChk += chk;
    for (int i = 1; i < 26; i++)
      versionChk += ++chk;
    chk = '0';
    versionChk += chk;
    for (int i = 1; i < 10; i++)
      versionChk += ++chk;
    if (code.charAt(14) != versionChk.charAt((int)(expire / 24000 % versionChk.length())))
      return null;
    return new Object[] {expire, junk};
  }

  /**
   * Adds codes[i % codes.length] to each character, negated when reverse is set. The char cast
   * wraps the result to 16 bits. Blank text is returned unchanged.
   */
  public static String shiftChars(String text, int[] codes, boolean reverse) {
    if (CollectionUtil.isBlank(text)) return text;
    StringBuffer buf = new StringBuffer();
    int ch = 0;
    for (int i = 0; i < text.length(); i++) {
      int shift = codes[ch];
      if (reverse) shift *= -1;
      char newch = (char)(text.charAt(i) + shift);
      buf.append(newch);
      if (++ch >= codes.length) ch = 0;
    }
    return buf.toString();
  }

}
