/*
 * Preferences dialog for a time-and-sales panel, with controls seeded from the panel's current
 * values. Update writes all six values back to the panel and reloads its ticks. Save Defaults
 * stores rows, grid, aggregate and colors in AppSettings. A state listener keeps each button
 * disabled while pressing it would change nothing.
 */
package app.dom;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums;

import app.ui.fonts.UIUtil;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class TimeSalesPreferencesDialog extends BaseDialog {

  public TimeSalesPreferencesDialog(TimeSalesPanel panel) {
    super((Stage)panel.getScene().getWindow(), true);
    setTitle(getString("TITLE_TS_PREFERENCES"));
    setIcon(Icon.PREFERENCES);

    // Row count runs from 10 to 99999 in steps of 1, while the trade size limits below allow 0 to
    // 999999.
    Spinner rowCntSpinner = createSpinner(panel.getRows(), 10, 99999, 1);
    CheckBox showGridBox = createCheckBox("LBL_TS_SHOW_GRID", panel.isShowGrid());
    CheckBox aggregateBox = createCheckBox("LBL_TS_AGGREGATE", panel.isAggregate());
    ComboBox colorBox = createComboBox(Enums.TimeSalesColors.values(), panel.getColors());
    Spinner minSizeSpinner = createSpinner(panel.getMinTrade(), 0, 999999, 1);
    Spinner maxSizeSpinner = createSpinner(panel.getMaxTrade(), 0, 999999, 1);

    GridPane gp = createGridPane();
    gp.setPadding(createInsets(5, 100, 20, 10));

    // The counter is post-incremented, so the six rows land at grid rows 0 to 5 in the order
    // listed.
    int row = 0;
    gp.addRow(row++,createLabel("LBL_TS_ROWS"), rowCntSpinner);
    gp.addRow(row++,createLabel("LBL_TS_COLORS"), colorBox);
    gp.addRow(row++,createLabel("LBL_TS_MIN_TRADE_SIZE"), minSizeSpinner);
    gp.addRow(row++,createLabel("LBL_TS_MAX_TRADE_SIZE"), maxSizeSpinner);
    // Checkboxes sit in the second column, with a spacer in the label column.
    gp.addRow(row++,UIUtil.verticalSpacer(), showGridBox);
    gp.addRow(row++,UIUtil.verticalSpacer(), aggregateBox);
    setContent(gp);

    createDefaultButton("BTN_UPDATE", e -> {
      panel.setRows(CollectionUtil.toInt(rowCntSpinner.getValue()));
      panel.setShowGrid(showGridBox.isSelected());
      panel.setAggregate(aggregateBox.isSelected());
      panel.setMinTrade(CollectionUtil.unbox((Integer)minSizeSpinner.getValue()));
      panel.setMaxTrade(CollectionUtil.unbox((Integer)maxSizeSpinner.getValue()));
      panel.setColors((Enums.TimeSalesColors)colorBox.getValue());
      // The reload runs only after every setter, so it sees all the new values together.
      panel.reloadTicks();
      hideDialog(false);
    });

    Button saveBtn = createActionButton("BTN_SAVE_DEFAULTS", e -> {
      AppSettings.setTimeSalesRows(CollectionUtil.toInt(rowCntSpinner.getValue()));
      AppSettings.setTimeSalesShowGrid(showGridBox.isSelected());
      AppSettings.setTimeSalesAggregate(aggregateBox.isSelected());
      AppSettings.setTimeSalesColors((Enums.TimeSalesColors)colorBox.getValue());
      // Minimum and maximum trade size are not part of the saved defaults, and this button closes
      // through dismiss rather than hideDialog.
      dismiss();
    });

    setButtons(defaultButton, saveBtn, createCancelButton());

    // Buttons stay disabled while the values match what is already applied/saved
    addStateListener(() -> {
      // Update compares all six controls with the panel, while Save checks only the four saved
      // fields. For example, changing only the min trade size enables Update but leaves Save
      // disabled. Color enums compare by identity.
      defaultButton.setDisable(CollectionUtil.toInt(rowCntSpinner.getValue()) == panel.getRows() &&
          showGridBox.isSelected() == panel.isShowGrid() &&
          aggregateBox.isSelected() == panel.isAggregate() &&
          colorBox.getValue() == panel.getColors() &&
          CollectionUtil.unbox((Integer)minSizeSpinner.getValue()) == panel.getMinTrade() &&
          CollectionUtil.unbox((Integer)maxSizeSpinner.getValue()) == panel.getMaxTrade());

      saveBtn.setDisable(CollectionUtil.toInt(rowCntSpinner.getValue()) == AppSettings.getTimeSalesRows() &&
          showGridBox.isSelected() == AppSettings.isTimeSalesShowGrid() &&
          aggregateBox.isSelected() == AppSettings.isTimeSalesAggregate() &&
          colorBox.getValue() == AppSettings.getTimeSalesColors());
    });
  }

}
