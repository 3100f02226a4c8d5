package app.window;

import java.util.Arrays;
import java.util.TimeZone;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;

/**
 * Chooses a time zone by its id, or the default zone (null) shown first.
 */
public class TimeZoneCombo extends ComboBox<String> implements Localized
{
  public TimeZoneCombo(TimeZone zone)
  {
    getItems().add(null);
    String[] ids = TimeZone.getAvailableIDs();
    Arrays.sort(ids);
    getItems().addAll(ids);
    setCellFactory(lv -> new ZoneCell());
    setButtonCell(new ZoneCell());
    setValue(zone == null ? null : zone.getID());
  }

  /** The chosen zone, or null for the default. */
  public TimeZone getTimeZone() { return getValue() == null ? null : TimeZone.getTimeZone(getValue()); }
  public TimeZone getSelectedTimeZone() { return getTimeZone(); }

  private class ZoneCell extends ListCell<String>
  {
    @Override
    protected void updateItem(String id, boolean empty)
    {
      super.updateItem(id, empty);
      setText(empty ? "" : id == null ? getString("LBL_DEFAULT_TIME_ZONE") : id);
    }
  }
}
