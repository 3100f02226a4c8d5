/*
 * Asks the user to confirm or correct how one data file will be imported: symbol, exchange,
 * trading hours, bar size and, when the service requires login, bar data. The fields are prefilled
 * from the ImportInfo, and the chosen values are written back into that same object, which the
 * caller reads after closing along with isSkipped and isCreateAll. OK resolves the symbol to an
 * instrument and offers to create one when none exists. Folder imports add Skip and Auto-create
 * buttons.
 */
package app.export;

import app.window.BaseDialog;
import app.window.BarDataControl;
import app.window.InstrumentSelector;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.ImportInfo;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TradingHours;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ServiceHome;

import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class ImportConfirmDialog extends BaseDialog {
  /**
   * skipped is set only by Skip and createAll only by Auto-create; each stays false on every other
   * path.
   */
  private boolean skipped = false;
  private boolean createAll = false;
  private InstrumentSelector symbolSelector;
  private ExchangePanel exchangeSelector;
  private TradingHoursPanel tradingHoursSelector;
  @SuppressWarnings("rawtypes")
  private ComboBox barSizeCombo;
  private BarDataControl barDataSelector;
  private TextField fileField;
  private ImportInfo importInfo;

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public ImportConfirmDialog(BulkImportDataDialog importDlg, boolean isFolder, ImportInfo info) {
    super(importDlg);
    this.setTitle(localize("TITLE_CONFIRM_IMPORT"));
    this.setMessage("MSG_CONFIRM_IMPORT", 550);
    this.setIcon(Icon.IMPORT_DATA);
    importInfo = info;

    // OK closes only when resolveInstrument succeeds; a declined or cancelled creation leaves the
    // dialog open for another try.
    createOkButton(e -> {
      if (resolveInstrument()) closeDialog(false);
    });

    createCancelButton("BTN_CANCEL_IMPORT", e -> {
      // Declining the confirmation leaves the dialog open.
      if (!confirm("TITLE_IMPORT_CONFIRM_CANCEL", "MSG_IMPORT_CONFIRM_CANCEL")) return;
      closeDialog(true);
    });

    var skipBtn = createButton("BTN_SKIP", e -> {
      skipped = true;
      closeDialog(true);
    });

    // Auto-create copies the current choices into info but resolves no instrument, so info gets no
    // instrument from this path.
    var autoCreateBtn = createButton("BTN_AUTO_CREATE_INSTRUMENTS", e -> {
      if (!confirm("TITLE_IMPORT_CONFIRM_CREATE_ALL_INSTR", "MSG_IMPORT_CONFIRM_CREATE_ALL_INSTR")) return;
      createAll = true;
      info.setBarSize(getBarSize());
      info.setSymbol(symbolSelector.getSymbol());
      info.setExchange(exchangeSelector.getExchange());
      info.setTradingHoursID(tradingHoursSelector.getTradingHours() == null ? null : tradingHoursSelector.getTradingHours().getName());
      closeDialog(false);
    });

    // Skip and Auto-create are offered only when a whole folder is being imported.
    if (isFolder) this.setButtons(okButton, skipBtn, autoCreateBtn, cancelButton);
    else this.setButtons(okButton, cancelButton);

    try {
      fileField = createTextField(info.getFile().getCanonicalPath(), 400, false);
      fileField.setEditable(false);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    symbolSelector = new InstrumentSelector(false);
    var instr = MWInstrument.get(info.getSymbol());
    // A known symbol selects its instrument; an unknown one is only typed into the selector as
    // text.
    if (instr != null) symbolSelector.setInstrument(instr);
    else symbolSelector.symbolProperty().setValue(info.getSymbol());

    exchangeSelector = new ExchangePanel(info.getExchange());
    tradingHoursSelector = new TradingHoursPanel(TradingHours.get(info.getTradingHoursID()));

    // Only these four sizes (1, 5, 30 and 1440 minutes) are offered. If the file's bar size is
    // none of them, say 60, defBs stays null, the combo starts empty and getBarSize returns -1.
    var barSizes = CollectionUtil.asList(BarSize.getBarSize(1), BarSize.getBarSize(5), BarSize.getBarSize(30), BarSize.getBarSize(1440));
    BarSize defBs = null;
    for (BarSize bs : (List<BarSize>)barSizes) {
      if (bs.getIntervalMinutes() == info.getBarSize()) defBs = bs;
    }
    barSizeCombo = createComboBox(barSizes, defBs);
    barDataSelector = new BarDataControl(AppSettings.getBarData2());

    var grid = getGrid();
    int row = 0;
    grid.addRow(row++, createLabel("LBL_DATA_FILE"), fileField);
    grid.addRow(row++, createLabel("LBL_SYMBOL"), symbolSelector);
    grid.addRow(row++, createLabel("LBL_EXCHANGE"), exchangeSelector);
    grid.addRow(row++, createLabel("LBL_TRADING_HOURS"), tradingHoursSelector);
    grid.addRow(row++, createLabel("LBL_BAR_SIZE"), barSizeCombo);
    // The bar data row is shown only when the service requires login, though the selector is built
    // and destroyed either way.
    if (ServiceHome.requiresLogin((MWInstrument)null))
      grid.addRow(row++, createLabel("LBL_BAR_DATA"), barDataSelector);
    grid.setPadding(makeInsets(10, 10, 5, 10));

    this.setContent(grid);

    symbolSelector.textProperty().addListener((e, old, symbol) -> {
      // Empty text is ignored, so clearing the field keeps the last non-empty symbol in importInfo
      // while OK is re-evaluated.
      if (!CollectionUtil.isEmpty(symbol)) importInfo.setSymbol(symbol);
      updateOkState();
    });

    this.setInitialFocus(symbolSelector);
  }

  @Override
  public void destroy() {
    // Each child control created in the constructor is destroyed along with the dialog.
    super.destroy();
    exchangeSelector.destroy();
    tradingHoursSelector.destroy();
    symbolSelector.destroy();
    barDataSelector.destroy();
  }

  /**
   * Writes the current choices into importInfo, then finds the instrument: the one picked in the
   * selector, else a lookup by the typed symbol, else a new one the user agrees to create. Returns
   * false when creation is declined, cancelled or fails.
   */
  private boolean resolveInstrument() {
    var symbol = symbolSelector.getSymbol();
    var instr = symbolSelector.getInstrument();

    importInfo.setBarSize(getBarSize());
    importInfo.setSymbol(symbol);
    importInfo.setExchange(exchangeSelector.getExchange());
    importInfo.setTradingHoursID(tradingHoursSelector.getTradingHours() == null ? null : tradingHoursSelector.getTradingHours().getName());

    if (instr == null) {
      instr = MWInstrument.get(symbol);
    }
    if (instr == null) {
      if (!confirm(localize("TITLE_CREATE_INSTRUMENT", symbol), localize("MSG_CREATE_INSTRUMENT", symbol))) return false;
      try {
        // The new instrument is preset as local-data-only with no extended data, and the file's
        // min tick serves as both min tick and point size.
        var dlg = new InstrumentDialog(null);
        dlg.setExchange(exchangeSelector.getExchange());
        dlg.setSymbol(symbol);
        if (!CollectionUtil.isEmpty(importInfo.getTitle())) {
          dlg.setInstrumentTitle(importInfo.getTitle());
          dlg.setDescription(importInfo.getTitle());
        }
        dlg.setMinTick(importInfo.getMinTick());
        dlg.setPointSize(importInfo.getMinTick());
        dlg.setLocalDataOnly(true);
        dlg.setSupportsExtendedData(false);
        dlg.setTradingHours(tradingHoursSelector.getTradingHours());
        dlg.showAndWait();
        instr = dlg.getInstrument();
        if (instr == null) return false; // Cancelled
        // Daily bars: the instrument has no intraday data
        if (importInfo.getBarSize() == 1440) {
          instr.setIntradayData(false);
          MWInstrument.update(instr);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    }
    // Replaces the typed text with the resolved instrument's own symbol and attaches the
    // instrument for the import.
    importInfo.setSymbol(instr.getSymbol());
    importInfo.setInstrument(instr);
    return true;
  }

  @SuppressWarnings("rawtypes")
  private int getBarSize() {
    // -1 signals that no bar size is selected.
    if (barSizeCombo.getValue() == null) return -1;
    return ((BarSize)barSizeCombo.getValue()).getIntervalMinutes();
  }

  public boolean isSkipped() {
    return skipped;
  }

  public boolean isCreateAll() {
    return createAll;
  }

  @Override
  public void updateOkState() {
    boolean isValid = true;
    // OK is enabled when either an instrument is selected or some symbol text is present.
    if (symbolSelector.getInstrument() == null && CollectionUtil.isEmpty(symbolSelector.getSymbol())) isValid = false;
    okButton.setDisable(!isValid);
  }
}
