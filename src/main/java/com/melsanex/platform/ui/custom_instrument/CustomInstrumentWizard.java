package com.melsanex.platform.ui.custom_instrument;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.Currency;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.ServiceHome;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Defines a custom instrument (a null instrument) or edits one: its symbol, description, tick,
 * point value and currency. OK registers it as a CUSTOM instrument, saves the instrument list and
 * writes its definition file where MWInstrument.loadDefinition reads it back.
 */
public class CustomInstrumentWizard extends BaseDialog
{
  private final MWInstrument instrument;
  private final TextField symbolField, minTickField, pointValueField;
  private final TextArea descriptionArea;
  private final ComboBox currencyCombo;

  public CustomInstrumentWizard(MWInstrument instrument)
  {
    super(null, true);
    this.instrument = instrument;
    setTitle(instrument == null ? translate("TITLE_NEW_CUSTOM_INSTRUMENT") : translate("TITLE_EDIT_CUSTOM_INSTRUMENT", instrument.getSymbolDisplay()));
    setIcon(instrument == null ? Icon.PLUS : Icon.PENCIL);
    symbolField = createTextField(instrument == null ? "" : instrument.getSymbol(), 180, true);
    // The symbol makes the instrument's key, so it is typed only for a new instrument.
    symbolField.setEditable(instrument == null);
    descriptionArea = createTextArea(instrument == null ? "" : instrument.getDescription(), 350, 80, false);
    minTickField = createDecimalField(instrument == null ? "0.01" : instrument.getMinTickAsString(), true);
    pointValueField = createDecimalField(instrument == null ? 1.0 : instrument.getPointValue(), true);
    currencyCombo = createComboBox(Currency.getAllSymbols(), instrument == null ? "USD" : instrument.getCurrency());

    GridPane grid = getGridPane();
    grid.addRow(0, createLabel("LBL_SYMBOL"), symbolField);
    grid.addRow(1, createTopLabel("LBL_DESCRIPTION"), descriptionArea);
    grid.addRow(2, createLabel("LBL_MIN_TICK"), minTickField);
    grid.addRow(3, createLabel("LBL_POINT_VALUE"), pointValueField);
    grid.addRow(4, createLabel("LBL_CURRENCY"), currencyCombo);

    setButtons(createOkButton(e -> { if (apply()) closeDialog(false); }), createCancelButton());
    addUpdater(() -> okButton.setDisable(hasErrors() || CollectionUtil.isBlank(symbolField.getText())));
    setInitialFocus(instrument == null ? symbolField : descriptionArea);
  }

  /** Registers the instrument with the values shown and stores it; false when a new symbol is taken. */
  private boolean apply()
  {
    String symbol = symbolField.getText().trim();
    MWInstrument inst = instrument;
    if (inst == null) {
      if (MWInstrument.getByKey(MWInstrument.getKey(symbol, null)) != null) {
        showError("TITLE_NEW_CUSTOM_INSTRUMENT", "MSG_INSTRUMENT_EXISTS");
        return false;
      }
      inst = new MWInstrument(symbol, InstrumentType.CUSTOM, null, (String)currencyCombo.getValue());
    }
    inst.setType(InstrumentType.CUSTOM);
    inst.setDescription(descriptionArea.getText());
    inst.setMinTick(MWInstrument.parseDouble(minTickField.getText()));
    inst.setPointValue(MWInstrument.parseDouble(pointValueField.getText()));
    inst.setCurrency((String)currencyCombo.getValue());
    if (instrument == null) MWInstrument.create(inst);
    else MWInstrument.update(inst);
    MWInstrument.save();
    saveDefinition(inst);
    return true;
  }

  /** Writes the instrument's definition to its symbol dir, or the workspace's custom dir. */
  private static void saveDefinition(MWInstrument inst)
  {
    File dir = inst.getSymbolDir() == null ? null : new File(inst.getSymbolDir());
    if (dir == null) {
      Workspace ws = ServiceHome.getWorkspace();
      if (ws == null) return;
      dir = new File(ws.getConfigDir(), "custom");
    }
    try {
      dir.mkdirs();
      Files.write(new File(dir, inst.getKey() + ".json").toPath(), inst.toJSON().toString().getBytes(StandardCharsets.UTF_8));
    }
    catch (Exception e) {
      CollectionUtil.logger.warning("CustomInstrumentWizard::saveDefinition() " + inst.getKey() + ": " + e.getMessage());
    }
  }
}
