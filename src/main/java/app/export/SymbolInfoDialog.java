/*
 * Builds a SymbolInfo from a form: each field starts from the edited row when there is one,
 * otherwise from the instrument, otherwise empty. OK creates the result from the trimmed fields
 * and closes the dialog, while Cancel leaves the result null. The updater allows OK only when a
 * service is chosen and a symbol is typed.
 */
package app.export;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.SymbolInfo;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Edits how one service names an instrument: the service, symbol, exchange, primary exchange,
 * currency and underlying. A new row starts from the instrument's own values. The result is a new
 * SymbolInfo, or null when cancelled.
 */
public class SymbolInfoDialog extends BaseDialog {
  private final ComboBox serviceCombo;
  private final TextField symbolField, exchangeField, primaryExchangeField, currencyField, underlyingField;
  private SymbolInfo result;

  public SymbolInfoDialog(InstrumentDialog owner, List serviceTypes, MWInstrument instrument, SymbolInfo info) {
    super(owner);
    setTitle(translate(info == null ? "TITLE_ADD_SYMBOL_INFO" : "TITLE_EDIT_SYMBOL_INFO"));
    setIcon(info == null ? Icon.PLUS : Icon.PENCIL);

    // The row's own service stays choosable when editing it.
    List types = new ArrayList(serviceTypes);
    // Put first in the list, so the edited row's service can still be chosen even when the
    // caller's list lacks it.
    if (info != null && !types.contains(info.getServiceType())) types.add(0, info.getServiceType());
    // The service defaults to the row's own, then to the first type; with no types it is null, and
    // OK stays disabled.
    serviceCombo = createComboBox(types, info != null ? info.getServiceType() : types.isEmpty() ? null : types.get(0));
    // For example, a new row on an instrument shows the instrument's symbol, while a new row with
    // no instrument shows an empty field.
    symbolField = createTextField(info != null ? info.getSymbol() : instrument == null ? "" : instrument.getSymbol(), 150, true);
    exchangeField = createTextField(info != null ? info.getExchange() : instrument == null ? "" : instrument.getExchange(), 100, false);
    // Unlike the other fields, the primary exchange is never taken from the instrument, so it
    // starts empty on a new row.
    primaryExchangeField = createTextField(info != null ? info.getPrimaryExchange() : "", 100, false);
    currencyField = createTextField(info != null ? info.getCurrency() : instrument == null ? "" : instrument.getCurrency(), 60, false);
    underlyingField = createTextField(info != null ? info.getUnderlying() : instrument == null ? "" : instrument.getUnderlying(), 100, false);

    GridPane grid = getGrid();
    int row = 0;
    grid.addRow(row++, createLabel("LBL_SERVICE"), serviceCombo);
    grid.addRow(row++, createLabel("LBL_SYMBOL"), symbolField);
    grid.addRow(row++, createLabel("LBL_EXCHANGE"), exchangeField);
    grid.addRow(row++, createLabel("LBL_PRIMARY_EXCHANGE"), primaryExchangeField);
    grid.addRow(row++, createLabel("LBL_CURRENCY"), currencyField);
    grid.addRow(row++, createLabel("LBL_UNDERLYING"), underlyingField);
    setContent(grid);

    setButtons(createOkButton(e -> {
      // trimToNull turns blank fields into null, so an empty exchange or currency is stored as
      // absent rather than as an empty string.
      result = new SymbolInfo((ServiceType)serviceCombo.getValue(), CollectionUtil.trimToNull(symbolField.getText()),
          CollectionUtil.trimToNull(exchangeField.getText()), CollectionUtil.trimToNull(primaryExchangeField.getText()),
          CollectionUtil.trimToNull(currencyField.getText()), CollectionUtil.trimToNull(underlyingField.getText()));
      closeDialog(false);
    }), createCancelButton());
    // A symbol made only of spaces counts as blank and keeps OK disabled.
    setUpdater(() -> okButton.setDisable(serviceCombo.getValue() == null || CollectionUtil.isBlank(symbolField.getText())));
    setInitialFocus(symbolField);
  }

  /**
   * Null until OK is pressed, and it stays null when the dialog is cancelled.
   */
  public SymbolInfo getResult() { return result; }
}
