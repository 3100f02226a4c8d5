package app.settings.ui;

import java.time.LocalTime;
import java.time.format.DateTimeParseException;

import com.melsanex.platform.common.Messages;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.TimeFrame;

import callback.ChangeCallback;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * Edits one trading session of a study: whether it is on and its start and end time of day
 * (HH:mm). The session itself changes only on applyChanges; each edit is told to the change
 * callback.
 */
class RatioLevel extends HBox {

  private static final long DAY_MS=24L*60*60*1000;

  private final TimeFrame session;
  private final CheckBox enabled=new CheckBox();
  private final TextField start=new TextField(), end=new TextField();
  private ChangeCallback onChange;

  RatioLevel(TimeFrame session, Defaults defaults) {
    super(5);
    this.session=session;
    setAlignment(Pos.CENTER_LEFT);
    enabled.setSelected(session.isEnabled());
    start.setText(format(session.getStartTime()));
    end.setText(format(session.getEndTime()));
    start.setPrefColumnCount(5);
    end.setPrefColumnCount(5);
    start.disableProperty().bind(enabled.selectedProperty().not());
    end.disableProperty().bind(enabled.selectedProperty().not());
    enabled.selectedProperty().addListener((p, o, n) -> changed(n));
    start.textProperty().addListener((p, o, n) -> changed(n));
    end.textProperty().addListener((p, o, n) -> changed(n));
    getChildren().setAll(enabled, start, new Label(Messages.getString("LBL_TO")), end);
  }

  void setOnChange(ChangeCallback onChange) {
    this.onChange=onChange;
  }

  private void changed(Object value) {
    if (onChange!=null) onChange.onChange(value);
  }

  /** Whether the controls hold something other than the session. */
  boolean isDirty() {
    return enabled.isSelected()!=session.isEnabled() || parse(start.getText(), session.getStartTime())!=session.getStartTime()
        || parse(end.getText(), session.getEndTime())!=session.getEndTime();
  }

  /** Writes the controls into the session; a time that can't be read keeps the session's. */
  void applyChanges() {
    session.setEnabled(enabled.isSelected());
    session.setStartTime(parse(start.getText(), session.getStartTime()));
    session.setEndTime(parse(end.getText(), session.getEndTime()));
  }

  /** Whether the session is used at all: a session left off is as a study has it by default. */
  boolean differsFromDefaults() {
    return enabled.isSelected();
  }

  static String format(long offset) {
    LocalTime t=LocalTime.ofSecondOfDay(Math.floorMod(offset, DAY_MS)/1000);
    return String.format("%02d:%02d", t.getHour(), t.getMinute());
  }

  static long parse(String text, long fallback) {
    try {
      LocalTime t=LocalTime.parse(text.trim());
      return t.toSecondOfDay()*1000L;
    } catch (DateTimeParseException | NullPointerException e) {
      return fallback;
    }
  }
}
