package app.window;

import com.melsanex.platform.common.Enums.BarType;

import app.util.Destroyable;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;

/**
 * Chooses how a chart draws its bars (bars, candles, lines...).
 */
public class BarTypeControl extends ComboBox<BarType> implements Destroyable
{
  private ObjectProperty<BarType> bound;

  /** Shows value; with supportedOnly the types a chart picks itself are left out. */
  public BarTypeControl(BarType value, boolean supportedOnly)
  {
    for (BarType t : BarType.values()) if (!supportedOnly || t.isSupported()) getItems().add(t);
    setValue(value);
  }

  /** Shows and sets property, e.g. the bar type of the current chart. */
  public BarTypeControl(ObjectProperty<BarType> property)
  {
    this(property.get(), true);
    bound = property;
    valueProperty().bindBidirectional(property);
  }

  @Override
  public void destroy()
  {
    if (bound != null) valueProperty().unbindBidirectional(bound);
    bound = null;
  }
}
