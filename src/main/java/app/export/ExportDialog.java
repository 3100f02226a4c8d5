/*
 * Collects export options for one instrument and writes historical bars, recent ticks, or a
 * chart's bars with indicator columns to a text file. initUi builds the controls and layout, then
 * derives a default file name and the list of formats. Changing the bar size refreshes the allowed
 * formats, and changes to the instrument or bar data call notifyChanged, while onChange rebuilds
 * the file name. On OK, handleOk saves the choices to AppSettings and runs one of three writers as
 * a background task behind a progress dialog. Each writer flushes and checks for errors before
 * closing, so a failed write becomes an IOException.
 */
package app.export;

import app.chart.Chart;
import app.ui.fonts.UIUtil;
import app.window.BarDataControl;
import app.window.BaseDialog;
import app.window.InstrumentSelector;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.InstrumentHome;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.ProgressDialog;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Graph;

import app.util.Holder;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.Tick2;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import javax.swing.filechooser.FileSystemView;

public class ExportDialog extends BaseDialog {
  private InstrumentSelector instrumentSelector;
  private Spinner barCountSpinner;
  private CheckBox allAvailableCheck;
  private CheckBox rthCheck;
  private CheckBox chartDataCheck;
  private ComboBox barSizeCombo;
  private ComboBox formatCombo;
  private BarDataControl barDataSelector;
  private TextField fileField;
  /**
   * Set only by the Chart constructor. While it is null, the chart-data row is never added and
   * handleOk never picks writeChart.
   */
  private Chart chartContext;
  /**
   * Starting instrument, which decides the bar sizes, tick support and bar-data row. Export reads
   * the selector's current instrument instead.
   */
  private MWInstrument instrument;

  /**
   * A null chart leaves both chartContext and instrument null, so the dialog opens with no
   * instrument.
   */
  public ExportDialog(Chart chart) {
    super((Stage)null);
    chartContext = chart;
    this.instrument = chart == null ? null : chart.getInstrument();
    initUi();
  }

  public ExportDialog(MWInstrument instrument) {
    super((Stage)null);
    this.instrument = instrument;
    initUi();
  }

  /**
   * Must run after the fields are assigned, because the bar-size list, tick entry and optional
   * rows all depend on instrument and chartContext.
   */
  private void initUi() {
    setTitle(getString("TITLE_EXPORT_DATA"));
    setIcon(Icon.EXPORT_DATA);
    setButtons(
        createOkButton(e -> handleOk((ActionEvent)e)), createCancelButton()
    );

    instrumentSelector = new InstrumentSelector(instrument);
    List besList = new ArrayList();
    // The tick pseudo size is added before the linear sizes, so when ticks are supported it heads
    // the list. getSelectedInterval maps it to 0, which routes the export to writeTicks.
    if(ServiceHome.supportsTickData(instrument)) besList.add(BarSize.getBarSize(BarSizeType.TICK, -1));
    // Uses the chart's own bar size when the dialog comes from a chart, otherwise the app default
    // for the instrument.
    BarSize defaultBarSize = chartContext == null ? BarSize.getBarSize(AppSettings.getDefaultBarInterval(instrument)) : chartContext.getCompositeGraph().getBarSize();
    for(BarSize bar : AppSettings.getBarSizes(instrument)) {
      if(bar.isLinear()) besList.add(bar);
      // Runs for every size, not only linear ones, so the last size whose interval equals the
      // preferred minutes replaces the default, even one taken from a chart.
      if(bar.getIntervalMinutes()== AppSettings.getPreferredIntervalMinutes()) defaultBarSize = bar; // set default to prefs
    }
    barSizeCombo = createComboBox(besList, defaultBarSize);
    barSizeCombo.valueProperty().addListener((obs, o, n)-> updateFormats());

    barDataSelector = new BarDataControl(AppSettings.getBarDataTypes());
    // Count range is 1 to 1,000,000 with step 1, starting at the saved default.
    barCountSpinner = createSpinner(AppSettings.getDefaultBarCount(), 1, 1000000, 1);
    allAvailableCheck = createCheckBox("LBL_ALL_AVAILABLE", false);
    rthCheck = createCheckBox("LBL_RTH_DATA", true);
    chartDataCheck = createCheckBox("LBL_CHART_DATA", false);
    fileField = createTextField("", 400, true);
    // Read-only, so the path only changes through Browse or updateFileName.
    fileField.setEditable(false);
    Button browseBtn = createButton("BTN_BROWSE", e-> {
      FileChooser chooser = new FileChooser();
      chooser.setTitle(getString("TITLE_CHOOSE_DATA_FILE"));
      File selDir = AppSettings.getLastDataDirectory();
      // Falls back to the home directory when no last directory is stored or it no longer exists.
      if(selDir == null || !selDir.exists()) selDir = FileSystemView.getFileSystemView().getHomeDirectory();
      // Built only to take the last name segment of the current path, which becomes the suggested
      // file name.
      File file = new File(selDir, fileField.getText());
      chooser.setInitialDirectory(selDir);
      chooser.setInitialFileName(file.getName());
      chooser.getExtensionFilters().add(new ExtensionFilter(getString("MSG_DATA_FILES"), "*.txt", "*.TXT", "*.csv", "*.CSV"));
      file = chooser.showSaveDialog(ExportDialog.this);
      // Cancelling the chooser leaves the path and saved directories unchanged.
      if(file == null) return;
      AppSettings.setLastDirectory(file.getParentFile());
      AppSettings.setLastExportDirectory(file.getParentFile());
      fileField.setText(file.getAbsolutePath());
      updateControlStates();
    });
    formatCombo = createComboBox(Enums.DataFormat.values(), AppSettings.getDefaultFormat());
    instrumentSelector.instrumentProperty().addListener((obs, o, n)-> notifyChanged());
    barDataSelector.dataProperty().addListener((obs, o, n)-> notifyChanged());

    GridPane grid = createGridPane();
    int index = 0;
    grid.addRow(index++, createLabel("LBL_SYMBOL"), instrumentSelector);
    grid.addRow(index++, createLabel("LBL_BAR_SIZE"), barSizeCombo);
    // Decided from the starting instrument. handleOk checks the selected instrument again and uses
    // PRICE when it has no bar-data options.
    if(ServiceHome.hasBarDataOptions(instrument)) grid.addRow(index++, createLabel("LBL_BAR_DATA"), barDataSelector);
    grid.addRow(index++, createLabel("LBL_BAR_COUNT"), createHBox(barCountSpinner, allAvailableCheck));
    grid.addRow(index++, createPlainLabel(""), rthCheck);
    if(chartContext != null) grid.addRow(index++, createPlainLabel(""), chartDataCheck);
    grid.addRow(index++, createLabel("LBL_DATA_FILE"), createHBox(fileField, browseBtn));
    grid.addRow(index++, createLabel("LBL_FORMAT"), formatCombo);
    setContent(grid);
    setInitialFocus(instrumentSelector);
    // updateFileName runs before updateFormats, so the first name is based on the saved default
    // format.
    updateFileName();
    updateFormats();
  }

  /**
   * Replaces the format list whenever the bar size changes. The current choice is kept if the new
   * list still holds it, otherwise it falls back to the first plain CSV format. For example,
   * switching from 5 minutes to ticks while a NinjaTrader format is selected yields TICK_CSV1 if
   * the tick list lacks that format. With no selection the interval is -1, so the tick list is
   * used.
   */
  private void updateFormats() {
    if(getSelectedInterval() > 0) {
      formatCombo.getItems().setAll(Enums.DataFormat.linearFormats());
      if(!formatCombo.getItems().contains(formatCombo.getValue())) formatCombo.setValue(Enums.DataFormat.CSV1);
    }
    else {
      formatCombo.getItems().setAll(Enums.DataFormat.tickFormats());
      if(!formatCombo.getItems().contains(formatCombo.getValue())) formatCombo.setValue(Enums.DataFormat.TICK_CSV1);
    }
  }

  // -1 when nothing is selected, 0 for tick data, otherwise the bar interval in minutes
  private int getSelectedInterval() {
    BarSize bs = (BarSize)barSizeCombo.getValue();
    if(bs == null) return -1;
    return bs.isTick() ? 0 : bs.getIntervalMinutes();
  }

  private void handleOk(ActionEvent e) {
    MWInstrument inst = instrumentSelector.getInstrument();
    // With no instrument the dialog simply stays open.
    if(inst == null) return;
    BarData barData = ServiceHome.hasBarDataOptions(inst) ? barDataSelector.getValue() : BarData.PRICE;
    // Settings are stored before the export starts, so they persist even if writing fails.
    AppSettings.setExportInterval(getSelectedInterval());
    AppSettings.setExportBarCount(CollectionUtil.toInt(barCountSpinner.getValue()));
    AppSettings.setExportBarData(barData);
    AppSettings.setExportFormat((Enums.DataFormat)formatCombo.getValue());
    File file = new File(fileField.getText());
    AppSettings.setExportLocation(inst, file.getParentFile());
    AppSettings.setLastDirectory(file.getParentFile());
    final ProgressDialog dlg = new ProgressDialog();
    // If getCanonicalPath throws, the progress dialog is shown without a message.
    try { dlg.setMessage(getString("MSG_EXPORTING_DATA", file.getCanonicalPath())); } catch(Exception exc) {}
    final Holder<Boolean> success = new Holder<>(true);
    // Chart export wins over the bar-size choice. A positive interval writes bars, and anything
    // else (0 for ticks, -1 for no selection) writes ticks.
    CommonContext.addTask(()-> {
      try {
        if(chartDataCheck.isSelected() && chartContext != null) writeChart(file, chartContext.getCompositeGraph());
        else if(getSelectedInterval() > 0) writeBars(file, inst, barData, CollectionUtil.toInt(barCountSpinner.getValue()), allAvailableCheck.isSelected());
        else writeTicks(file, inst, (Enums.DataFormat)formatCombo.getValue(), barData, CollectionUtil.toInt(barCountSpinner.getValue()));
      }
      catch(Exception ex) {
        // Recording the failure keeps the export dialog open after the progress dialog closes.
        success.set(false);
        ex.printStackTrace();
        showError("TITLE_E_EXPORT_DATA", ex.getMessage());
      }
      // Closes the progress dialog on the UI thread 50 ms later, whether or not the writer threw.
      UIUtil.runLaterDelayed(()-> closeProgress(), 50);
    });
    showDialog(dlg);
    // Read once showDialog returns, so only an export that did not throw dismisses this dialog.
    if(success.get()) dismiss(false);
  }

  /**
   * With all set, bars are fetched from time 0 up to now. Otherwise the count most recent bars
   * ending now are fetched, filtered by the RTH checkbox.
   */
  private void writeBars(File file, MWInstrument instrument, BarData barData, int count, boolean all) throws Exception {
    int interval = getSelectedInterval();
    Enums.DataFormat fmt = (Enums.DataFormat)formatCombo.getValue();
    // A missing format is treated as CSV1.
    if (fmt == null) fmt = Enums.DataFormat.CSV1;
    DataRequest req = new DataRequest(null, instrument, interval, rthCheck.isSelected());
    List<Bar> bars = null;
    if (all) bars = InstrumentHome.getData(req, 0, ServiceHome.getCurrentTime());
    else bars = InstrumentHome.getDataByCount(req, ServiceHome.getCurrentTime(), count);
    // FileWriter replaces any existing file at this path.
    PrintWriter out = new PrintWriter(new FileWriter(file));
    // The pattern depends on whether the interval is intraday, and times are shown in the app's
    // time zone.
    SimpleDateFormat sdf = getDateFormat(fmt, BarSize.getBarSize(interval));
    sdf.setTimeZone(AppSettings.getTimeZone());
    // CSV rows use commas and the bar start time. NinjaTrader rows use semicolons, with the end or
    // start time as named. Prices are rounded by the instrument and volume is written as is. A
    // format with no case here leaves the file empty.
    switch (fmt) {
      case CSV1:
      case CSV2: {
        for (Bar bar : bars) {
          out.println(sdf.format(bar.getStartTime()) + "," + instrument.round(bar.getOpen(barData)) + "," + instrument.round(bar.getHigh(barData)) + "," + instrument.round(bar.getLow(barData)) + "," + instrument.round(bar.getClose(barData)) + "," + bar.getVolume());
        }
        break;
      }
      case NINJA_TRADER_END: {
        for (Bar bar : bars) {
          out.println(sdf.format(bar.getEndTime()) + ";" + instrument.round(bar.getOpen(barData)) + ";" + instrument.round(bar.getHigh(barData)) + ";" + instrument.round(bar.getLow(barData)) + ";" + instrument.round(bar.getClose(barData)) + ";" + bar.getVolume());
        }
        break;
      }
      case NINJA_TRADER_START: {
        for (Bar bar : bars) {
          out.println(sdf.format(bar.getStartTime()) + ";" + instrument.round(bar.getOpen(barData)) + ";" + instrument.round(bar.getHigh(barData)) + ";" + instrument.round(bar.getLow(barData)) + ";" + instrument.round(bar.getClose(barData)) + ";" + bar.getVolume());
        }
        break;
      }
    }
    // PrintWriter does not throw on I/O failure, so checkError after the flush is the only way to
    // detect one. The error is raised after close so the file is still released.
    out.flush();
    boolean writeError = out.checkError();
    out.close();
    if (writeError) throw new IOException("Unable to write " + file.getAbsolutePath());
  }

  /**
   * CSV2 uses day/month/year with colon-separated time, and every other format uses compact
   * yyyyMMdd. For example, an intraday 09:30 bar under CSV1 prints as the date digits, a space,
   * then 093000.
   */
  private SimpleDateFormat getDateFormat(Enums.DataFormat fmt, BarSize barSize) {
    switch(fmt) {
      case CSV2: return barSize.isIntraday() ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss") : new SimpleDateFormat("dd/MM/yyyy");
      default: return barSize.isIntraday() ? new SimpleDateFormat("yyyyMMdd HHmmss") : new SimpleDateFormat("yyyyMMdd");
    }
  }

  /**
   * The header comes from each graph's indicator map at bar index 50, with the map used as a probe
   * for column names. Each row then reloads the maps for that bar and appends values in key order.
   * LinkedHashMap keeps insertion order, so values line up under the header as long as each bar
   * yields the same keys.
   */
  private void writeChart(File file, CompositeGraph cg) throws Exception {
    List<Bar> bars = cg.getBars();
    MWInstrument instrument = cg.getInstrument();
    PrintWriter out = new PrintWriter(new FileWriter(file));
    BarData barData = cg.getSettings().getBarData();
    // Uses the chart's own time zone and a day/month/year pattern, not the app setting or the
    // chosen format.
    SimpleDateFormat sdf = cg.getBarSize().isIntraday() ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss") : new SimpleDateFormat("dd/MM/yyyy");
    sdf.setTimeZone(cg.getSettings().getTimeZone());
    String line = "Date/Time, Open, High, Low, Close";
    // headers
    Map<String, String> cmap = new LinkedHashMap<>();
    for(Graph g : (List<Graph>)cg.getGraphs()) {
      // A graph that fails is logged and skipped, so the other graphs still add their columns.
      try { g.loadIndicatorMap(cmap, 50); }
      catch(Exception e) { e.printStackTrace(); }
      if(g.isPercentChart()) {
        // Percent charts add their own time and OHLC entries, which would repeat the fixed leading
        // columns, so those keys are dropped.
        cmap.remove(getString("LBL_TIME"));
        cmap.remove(getString("LBL_HIGH"));
        cmap.remove(getString("LBL_LOW"));
        cmap.remove(getString("LBL_OPEN"));
        cmap.remove(getString("LBL_CLOSE"));
      }
    }
    for(Iterator<String> iter = cmap.keySet().iterator(); iter.hasNext();) {
      // Header names are CSV-escaped, but row values below are appended unescaped.
      line += "," + CollectionUtil.csvEscape(iter.next());
    }
    out.println(line);

    for(int i = 0; i < bars.size(); i++) {
      Bar bar = bars.get(i);
      Map<String, String> lmap = new LinkedHashMap<>();
      for(Graph g : (List<Graph>)cg.getGraphs()) {
        try { g.loadIndicatorMap(lmap, i); }
        catch(Exception e) { e.printStackTrace(); }
        if(g.isPercentChart()) {
          lmap.remove(getString("LBL_TIME"));
          lmap.remove(getString("LBL_HIGH"));
          lmap.remove(getString("LBL_LOW"));
          lmap.remove(getString("LBL_OPEN"));
          lmap.remove(getString("LBL_CLOSE"));
        }
      }
      line = sdf.format(bar.getStartTime()) + "," + instrument.round(bar.getOpen(barData)) + "," + instrument.round(bar.getHigh(barData)) + "," + instrument.round(bar.getLow(barData)) + "," + instrument.round(bar.getClose(barData));
      for(Iterator<String> iter = lmap.keySet().iterator(); iter.hasNext();) {
        String val = lmap.get(iter.next());
        line += "," + val;
      }
      out.println(line);
    }

    out.flush();
    boolean writeError = out.checkError();
    out.close();
    if (writeError) throw new IOException("Unable to write " + file.getAbsolutePath());
  }

  /**
   * Writes the count most recent ticks up to now, one row each with time, price, ask, bid and
   * volume. The two tick formats differ only in the date pattern.
   */
  private void writeTicks(File file, MWInstrument instrument, Enums.DataFormat fmt, BarData barData, int count) throws Exception {
    List<Tick2> ticks = LiveTicker.get(instrument).getTicksByCount(ServiceHome.getCurrentTime(), count, false);
    PrintWriter out = new PrintWriter(new FileWriter(file));
    SimpleDateFormat sdf = null;
    switch(fmt) {
      case TICK_CSV1: {
        sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
        sdf.setTimeZone(AppSettings.getTimeZone());
        for(Tick2 tick : ticks) out.println(sdf.format(tick.getTime()) + "," + instrument.round(tick.getPrice()) + "," + instrument.round(tick.getAskPrice()) + "," + instrument.round(tick.getBidPrice()) + "," + tick.getVolume());
        break;
      }
      case TICK_CSV2: {
        sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        sdf.setTimeZone(AppSettings.getTimeZone());
        for(Tick2 tick : ticks) out.println(sdf.format(tick.getTime()) + "," + instrument.round(tick.getPrice()) + "," + instrument.round(tick.getAskPrice()) + "," + instrument.round(tick.getBidPrice()) + "," + tick.getVolume());
        break;
      }
    }
    out.flush();
    boolean writeError = out.checkError();
    out.close();
    if (writeError) throw new IOException("Unable to write " + file.getAbsolutePath());
  }

  /**
   * NinjaTrader formats get a name like "$EURUSD.Last.txt" for cash instruments, with slashes
   * removed. A future with an expiry becomes the underlying plus " MM-yy", and other instruments
   * use the plain symbol. The suffix is Ask, Bid, or Last for any other bar data. All other
   * formats produce "symbol - barsize - RTH.csv" or the same ending in ETH.
   */
  private void updateFileName() {
    String name = "";
    MWInstrument inst = instrumentSelector.getInstrument();
    if(formatCombo.getValue() == Enums.DataFormat.NINJA_TRADER_END || formatCombo.getValue() == Enums.DataFormat.NINJA_TRADER_START) {
      SimpleDateFormat sdf;
      if(inst != null) {
        if(inst.getType() == InstrumentType.CASH) name = "$" + CollectionUtil.replace(inst.getSymbol(), "/", "");
        else if(inst.getType() == InstrumentType.FUTURE) {
          Date date = inst.getExpiryDate();
          if(date != null) {
            sdf = new SimpleDateFormat("MM-yy");
            name = inst.getUnderlying() + " " + sdf.format(date);
          }
          else name = inst.getSymbol();
        }
        else name = inst.getSymbol();
      }
      BarData barData = barDataSelector.getValue();
      if(barData == BarData.ASK) name += ".Ask.txt";
      else if(barData == BarData.BID) name += ".Bid.txt";
      else name += ".Last.txt";
    }
    else {
      if(inst != null) name = CollectionUtil.replace(inst.getSymbol(), "/", "");
      BarSize bs = (BarSize)barSizeCombo.getValue();
      // When chart data is chosen, the chart's bar size and paused state replace the dialog's bar
      // size and RTH checkbox in the name.
      if(chartContext != null && chartDataCheck.isSelected()) bs = chartContext.getCompositeGraph().getBarSize();
      name = name + " - " + bs;
      boolean rthOnly = rthCheck.isSelected();
      if(chartContext != null && chartDataCheck.isSelected()) rthOnly = chartContext.getCompositeGraph().isPaused();
      if(rthOnly) name += " - RTH";
      else name += " - ETH";
      name += ".csv";
    }
    // use the directory of the current file if present
    File dir = AppSettings.getExportDirectory(inst);
    // The directory of the current path wins over the saved export directory, and the home
    // directory is used when neither gives one.
    if(!CollectionUtil.isBlank(fileField.getText())) dir = new File(fileField.getText()).getParentFile();
    if(dir == null) dir = FileSystemView.getFileSystemView().getHomeDirectory();
    File file = new File(dir, name);
    fileField.setText(file.getAbsolutePath());
  }

  @Override public void onChange() {
    updateFileName();
  }

  /**
   * OK is enabled only with an instrument and a non-blank path. Chart data disables the controls
   * the chart supplies itself. "All available" is off for ticks, and the count spinner is disabled
   * when "all available" applies to bars.
   */
  @Override public void updateControlStates() {
    boolean ok = true;
    if(instrumentSelector.getInstrument() == null) ok = false;
    if(CollectionUtil.isBlank(fileField.getText())) ok = false;
    int interval = getSelectedInterval();

    barSizeCombo.setDisable(chartDataCheck.isSelected());
    rthCheck.setDisable(chartDataCheck.isSelected());
    allAvailableCheck.setDisable(interval == 0 || chartDataCheck.isSelected());
    formatCombo.setDisable(chartDataCheck.isSelected());
    barCountSpinner.setDisable((interval > 0 && allAvailableCheck.isSelected()) || chartDataCheck.isSelected());
    okButton.setDisable(!ok);
  }
}
