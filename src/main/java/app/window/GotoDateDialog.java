package app.window;


import java.time.LocalDate;
import java.util.TimeZone;

import javafx.scene.control.DatePicker;

/**
 * Asks for the date a chart should scroll to.
 */
public class GotoDateDialog extends BaseDialog
{
  private final DatePicker datePicker = new DatePicker(LocalDate.now());

  public GotoDateDialog()
  {
    super(false);
    setTitle(getString("TITLE_GOTO_DATE"));
    setMessage("MSG_GOTO_DATE", 300);
    setContent(createRow(createLabel("LBL_DATE"), datePicker));
    setButtons(createOkButton(), createCancelButton());
    setInitialFocus(datePicker);
  }

  public void setDate(LocalDate date) { datePicker.setValue(date); }

  /** The end of the chosen day in tz (its last millisecond): the chart shows the bars up to it. */
  public long getDate(TimeZone tz)
  {
    LocalDate d = datePicker.getValue() == null ? LocalDate.now() : datePicker.getValue();
    return d.plusDays(1).atStartOfDay((tz == null ? TimeZone.getDefault() : tz).toZoneId()).toInstant().toEpochMilli() - 1;
  }
}
