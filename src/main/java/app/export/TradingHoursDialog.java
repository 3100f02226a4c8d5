package app.export;

import app.window.BaseDialog;
import app.window.TimeZoneCombo;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.DailyHours;
import com.melsanex.platform.databean.TradingHours;

import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Edits one set of trading hours in place: its name, time zone and the regular and extended
 * sessions, each given as start and end times of day (HH:mm). The hours change only on OK.
 */
public class TradingHoursDialog extends BaseDialog {
  private final TextField nameField, startField, endField, extStartField, extEndField;
  private final TimeZoneCombo timeZoneCombo;

  public TradingHoursDialog(TradingHours hours) {
    super(false);
    setTitle(translate(hours.getName() == null ? "TITLE_NEW_TRADING_HOURS" : "TITLE_EDIT_TRADING_HOURS"));
    setIcon(hours.getName() == null ? Icon.PLUS : Icon.PENCIL);
    setMessage("MSG_TRADING_HOURS_DIALOG", 450);

    nameField = createTextField(hours.getName() == null ? "" : hours.getName(), 250, true);
    // Built-in hours keep their name, it is how instruments refer to them.
    nameField.setEditable(!hours.isBuiltIn());
    timeZoneCombo = new TimeZoneCombo(hours.getTimeZone());
    DailyHours regular = hours.getRegularHours(null), extended = hours.getExtendedHours(null);
    startField = createTextField(formatMinute(regular.getStartMinute()), 80, true);
    endField = createTextField(formatMinute(regular.getEndMinute()), 80, true);
    extStartField = createTextField(formatMinute(extended.getStartMinute()), 80, true);
    extEndField = createTextField(formatMinute(extended.getEndMinute()), 80, true);

    GridPane grid = getGrid();
    int row = 0;
    grid.addRow(row++, createLabel("LBL_NAME"), nameField);
    grid.addRow(row++, createLabel("LBL_TIME_ZONE"), timeZoneCombo);
    grid.addRow(row++, createLabel("LBL_REGULAR_HOURS"), createRow(startField, createPlainLabel("-"), endField));
    grid.addRow(row++, createLabel("LBL_EXTENDED_HOURS"), createRow(extStartField, createPlainLabel("-"), extEndField));
    setContent(grid);

    setButtons(createOkButton(e -> {
      String name = CollectionUtil.trim(nameField.getText());
      hours.setName(name);
      if (hours.getId() == null) hours.setId(name);
      hours.setTimeZone(timeZoneCombo.getSelectedTimeZone());
      hours.setRegularHours(parseMinute(startField.getText()), parseMinute(endField.getText()));
      hours.setExtendedHours(parseMinute(extStartField.getText()), parseMinute(extEndField.getText()));
      closeDialog(false);
    }), createCancelButton());
    setUpdater(() -> okButton.setDisable(!isValidInput()));
    setInitialFocus(nameField);
  }

  private boolean isValidInput() {
    return !CollectionUtil.isBlank(nameField.getText()) && parseMinute(startField.getText()) >= 0 && parseMinute(endField.getText()) >= 0
        && parseMinute(extStartField.getText()) >= 0 && parseMinute(extEndField.getText()) >= 0;
  }

  /** Minutes after midnight as HH:mm, e.g. 570 as 09:30 */
  static String formatMinute(int minute) {
    return String.format("%02d:%02d", minute / 60, minute % 60);
  }

  /** HH:mm (or H:mm) as minutes after midnight; -1 for text that is no time of day. 24:00 is 1440. */
  static int parseMinute(String text) {
    String[] parts = CollectionUtil.trim(text == null ? "" : text).split(":");
    if (parts.length != 2) return -1;
    try {
      int h = Integer.parseInt(parts[0]), m = Integer.parseInt(parts[1]);
      if (h < 0 || m < 0 || m > 59 || h > 24 || (h == 24 && m > 0)) return -1;
      return h * 60 + m;
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }
}
