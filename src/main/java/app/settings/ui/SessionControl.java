package app.settings.ui;

import java.time.LocalTime;
import java.time.format.DateTimeParseException;

import com.melsanex.platform.common.Messages;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * Edits a session of the day: whether it is on, and its start and end time of day (HH:mm), kept
 * as millisecond offsets from the start of the day. A time that can't be read keeps the one given.
 */
public class SessionControl extends HBox {

  private static final long DAY_MS=24L*60*60*1000;

  private final CheckBox enabled=new CheckBox();
  private final TextField start=new TextField(), end=new TextField();
  private final long initialStart, initialEnd;

  public SessionControl(long sessionStart, long sessionEnd, boolean sessionEnabled) {
    super(5);
    initialStart=sessionStart;
    initialEnd=sessionEnd;
    setAlignment(Pos.CENTER_LEFT);
    enabled.setSelected(sessionEnabled);
    start.setText(format(sessionStart));
    end.setText(format(sessionEnd));
    start.setPrefColumnCount(5);
    end.setPrefColumnCount(5);
    start.disableProperty().bind(enabled.selectedProperty().not());
    end.disableProperty().bind(enabled.selectedProperty().not());
    getChildren().setAll(enabled, start, new Label(Messages.getString("LBL_TO")), end);
  }

  public BooleanProperty sessionEnabledProperty() { return enabled.selectedProperty(); }

  public boolean isSessionEnabled() { return enabled.isSelected(); }

  public long getSessionStart() { return read(start.getText(), initialStart); }

  public long getSessionEnd() { return read(end.getText(), initialEnd); }

  /** The time in the text; the time given keeps its seconds while its text is not edited. */
  private static long read(String text, long initial) {
    return format(initial).equals(text) ? initial : parse(text, initial);
  }

  /** Told of every edit: the on/off box and both times. */
  void addEditListener(Runnable r) {
    enabled.selectedProperty().addListener((p, o, n) -> r.run());
    start.textProperty().addListener((p, o, n) -> r.run());
    end.textProperty().addListener((p, o, n) -> r.run());
  }

  static String format(long offset) {
    LocalTime t=LocalTime.ofSecondOfDay(Math.floorMod(offset, DAY_MS)/1000);
    return String.format("%02d:%02d", t.getHour(), t.getMinute());
  }

  static long parse(String text, long fallback) {
    try {
      return LocalTime.parse(text.trim()).toSecondOfDay()*1000L;
    } catch (DateTimeParseException | NullPointerException e) {
      return fallback;
    }
  }
}
