package app.window;

import com.melsanex.platform.sdk.common.Enums.BarData;

import app.util.Destroyable;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;

/**
 * Chooses the data bars are built from: trades (price), bids, asks or the midpoint.
 */
public class BarDataControl extends ComboBox<BarData> implements Destroyable
{
  private ObjectProperty<BarData> bound;

  /** Offers every kind, showing value. */
  public BarDataControl(BarData value)
  {
    super(FXCollections.observableArrayList(BarData.values()));
    setValue(value);
  }

  /** Offers the given kinds, showing the first. */
  public BarDataControl(List<BarData> values)
  {
    super(FXCollections.observableArrayList(values));
    if (!values.isEmpty()) setValue(values.get(0));
  }

  /** Shows and sets property, e.g. the bar data of the current chart. */
  public BarDataControl(ObjectProperty<BarData> property)
  {
    this(property.get());
    bound = property;
    valueProperty().bindBidirectional(property);
  }

  public ObjectProperty<BarData> dataProperty() { return valueProperty(); }

  @Override
  public void destroy()
  {
    if (bound != null) valueProperty().unbindBidirectional(bound);
    bound = null;
  }
}
