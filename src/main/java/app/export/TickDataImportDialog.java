package app.export;

import app.chart.Chart;
import app.window.BaseDialog;
import app.window.TimeZoneCombo;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.service.ServiceHome;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javafx.scene.control.ListView;
import javafx.stage.FileChooser;

/**
 * Imports ticks of one instrument from text files, in the layouts the data export writes: a time
 * ("yyyyMMdd HHmmss" or "dd/MM/yyyy HH:mm:ss"), then the price, ask, bid and volume, separated by
 * commas. Lines that don't parse (such as a header) are skipped. The times are read in the chosen
 * time zone.
 */
public class TickDataImportDialog extends BaseDialog {
  private final MWInstrument instrument;
  private final ListView fileList;
  private final TimeZoneCombo timeZoneCombo;

  public TickDataImportDialog(Chart chart) {
    this(chart == null ? null : chart.getInstrument());
  }

  public TickDataImportDialog(MWInstrument instrument) {
    super(false);
    this.instrument = instrument;
    setTitle(translate("TITLE_IMPORT_TICK_DATA", instrument == null ? "" : instrument.getSymbol()));
    setIcon(Icon.IMPORT_DATA);
    setMessage("MSG_IMPORT_TICK_DATA", 500);
    fileList = createListView(500, 200, true);
    timeZoneCombo = new TimeZoneCombo(AppSettings.getTimeZone());
    getGrid().add(fileList, 0, 0, 2, 1);
    getGrid().addRow(1, createButtonRow(createButton("BTN_ADD", e -> chooseFiles()),
        createButton("BTN_REMOVE", e -> fileList.getItems().removeAll(fileList.getSelectionModel().getSelectedItems()))));
    getGrid().addRow(2, createLabel("LBL_TIME_ZONE"), timeZoneCombo);
    setContent(getGrid());
    setButtons(createOkButton(e -> {
      if (importFiles()) closeDialog(false);
    }), createCancelButton());
    setUpdater(() -> okButton.setDisable(instrument == null || fileList.getItems().isEmpty()));
  }

  private void chooseFiles() {
    FileChooser chooser = new FileChooser();
    File dir = AppSettings.getLastDirectory();
    if (dir != null && dir.isDirectory()) chooser.setInitialDirectory(dir);
    chooser.setTitle(translate("TITLE_CHOOSE_CSV_FILES"));
    chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(translate("MSG_DATA_FILES"), "*.txt", "*.TXT", "*.csv", "*.CSV"));
    List<File> files = chooser.showOpenMultipleDialog(this);
    if (CollectionUtil.isEmpty(files)) return;
    AppSettings.setLastDirectory(files.get(0).getParentFile());
    for (File f : files) if (!fileList.getItems().contains(f)) fileList.getItems().add(f);
    updateOkState();
  }

  /** Reads and stores the ticks of every file; false after an error, which is shown */
  private boolean importFiles() {
    for (Object o : fileList.getItems()) {
      File file = (File)o;
      try {
        ServiceHome.storeTicks(instrument, readTicks(file, timeZoneCombo.getSelectedTimeZone()));
        // ticks are intraday data, as bars under a day are to the bar import
        if (!instrument.hasIntradayData()) {
          instrument.setIntradayData(true);
          MWInstrument.update(instrument);
        }
      }
      catch (Exception ex) {
        showError("TITLE_E_IMPORT_DATA", localize("E_IMPORT_FILE", file.getName(), ex.getMessage()));
        return false;
      }
    }
    return true;
  }

  /** The ticks of the file, in the order of its lines */
  static List<Tick2> readTicks(File file, TimeZone zone) throws Exception {
    SimpleDateFormat compact = new SimpleDateFormat("yyyyMMdd HHmmss"), slashed = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    compact.setTimeZone(zone);
    slashed.setTimeZone(zone);
    compact.setLenient(false);
    slashed.setLenient(false);
    List<Tick2> ticks = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        String[] toks = line.split(",");
        if (toks.length < 5) continue;
        try {
          String time = toks[0].trim();
          long t = (time.indexOf('/') >= 0 ? slashed : compact).parse(time).getTime();
          ticks.add(TickFactory.create(Float.parseFloat(toks[1].trim()), Float.parseFloat(toks[4].trim()),
              Float.parseFloat(toks[3].trim()), Float.parseFloat(toks[2].trim()), t));
        }
        catch (Exception e) {
          // not a tick line
        }
      }
    }
    return ticks;
  }
}
