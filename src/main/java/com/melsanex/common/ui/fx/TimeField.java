package com.melsanex.common.ui.fx;

import com.melsanex.common.CollectionUtil;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.TimeZone;

import javafx.geometry.Pos;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * Edits a point in time as a date and a time of day (HH:mm). The value is read in the program's
 * time zone, or in another zone with toMillis. A time that does not parse keeps the last good one.
 */
public class TimeField extends HBox
{
  private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

  private final DatePicker datePicker = new DatePicker();
  private final TextField timeText = new TextField();
  private LocalTime time = LocalTime.MIDNIGHT;

  public TimeField(long millis)
  {
    super(4);
    setAlignment(Pos.CENTER_LEFT);
    datePicker.setPrefWidth(120);
    timeText.setPrefColumnCount(5);
    timeText.focusedProperty().addListener((o, oldValue, focused) -> { if (!focused) commitTime(); });
    timeText.setOnAction(e -> commitTime());
    getChildren().addAll(datePicker, timeText);
    setTime(millis);
  }

  private void commitTime()
  {
    try {
      time = LocalTime.parse(timeText.getText().trim(), TIME_FORMAT);
    }
    catch (DateTimeParseException e) {
      // keeps the previous time
    }
    timeText.setText(TIME_FORMAT.format(time));
  }

  public void setTime(long millis)
  {
    ZonedDateTime t = Instant.ofEpochMilli(millis).atZone(CollectionUtil.TIME_ZONE.toZoneId());
    datePicker.setValue(t.toLocalDate());
    time = t.toLocalTime().withSecond(0).withNano(0);
    timeText.setText(TIME_FORMAT.format(time));
  }

  /** The date and time shown, in the program's time zone. */
  public long getTime() { return toMillis(CollectionUtil.TIME_ZONE); }

  /** The date and time shown, read as a wall-clock time in tz (the program's zone when null). */
  public long toMillis(TimeZone tz)
  {
    commitTime();
    LocalDate date = datePicker.getValue() == null ? LocalDate.now() : datePicker.getValue();
    return date.atTime(time).atZone((tz == null ? CollectionUtil.TIME_ZONE : tz).toZoneId()).toInstant().toEpochMilli();
  }
}
